package cat.gencat.ofiarq.fsm;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;
import cat.gencat.ofiarq.fsm.annotations.Event;
import cat.gencat.ofiarq.fsm.annotations.FiniteStateMachineRules;
import cat.gencat.ofiarq.fsm.annotations.Initiator;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInitializingException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInvalidEventException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInvalidStateException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineSecurityException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineUnknownStateException;
import cat.gencat.ofiarq.fsm.scxml.ObjectFactory;
import cat.gencat.ofiarq.fsm.scxml.Scxml;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.util.MethodInvocationUtils;

/**
 * The actual engine that intercepts the singleton calls and process the FSM 
 * logic. In order to have a full capability of security rules it is mandatory 
 * to register a <code>MethodSecurityExpressionHandler</code> in the 
 * configuration file (spring class <code>DefaultMethodSecurityExpressionHandler
 * </code> or similar). In case of not having the 
 * <code>MethodSecurityExpressionHandler</code> the library will expect the 
 * user to have a higher level of security implemented.
 *
 */
public class FiniteStateMachineEngine implements ApplicationContextAware {

    /** The logger */
    private static final ExtendedLogger LOG = ExtendedLogger.getLogger(FiniteStateMachineEngine.class);
    /** Mapping of states for managing transitions */
    private Map<String, Scxml.State> stateMap = new HashMap<String, Scxml.State>();
    private String initialStateId = null;
    private String initialCond = null;
    /** Autowired {@link MethodSecurityExpressionHandler} */
    @Autowired(required = true)
    private MethodSecurityExpressionHandler expressionHandler;

    /**
     * Gets the xml filename from the <code>@FiniteStateMachineRules</code> annotation and 
     * load the file in memory.
     * 
     * @param finiteStateMachineClass Class of the FSM singleton that holds 
     * in its annotation the scxml rules filename.
     */
    public FiniteStateMachineEngine(Class<?> finiteStateMachineClass) {
        // Fails fast when the annotation is missing, so a machine without rules never gets a
        // proxy.
        FiniteStateMachineRules rulesAnnotation =
                finiteStateMachineClass.getAnnotation(FiniteStateMachineRules.class);
        if (rulesAnnotation == null) {
            throw new FiniteStateMachineInitializingException(
                    "Can't find @FiniteStateMachineRules annotation in class [" +
                     finiteStateMachineClass.getCanonicalName() + "]");
        }
        
        String rules = rulesAnnotation.value();
        try {
            LOG.debug("Loading FSM Rules from [{0}]", new Object[]{rules});
            // Resolved relative to the class's package unless the path starts with "/". For
            // example, "rules.xml" on a class in package a.b reads a/b/rules.xml.
            InputStream rulesIs = finiteStateMachineClass.getResourceAsStream(rules);
            
            JAXBContext jaxbCtx = JAXBContext.newInstance(Scxml.class);
            Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();
            // DTDs and external entities are not resolved
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Reading through a StAX reader lets the DTD and entity settings above apply to JAXB
            // unmarshalling.
            XMLStreamReader rulesReader = xmlInputFactory.createXMLStreamReader(rulesIs);
            Scxml scxmlDoc = (Scxml)unmarshaller.unmarshal(rulesReader);
            ObjectFactory objFactory = new ObjectFactory();
            // A repeated state id replaces the earlier state.
            for (Scxml.State state : scxmlDoc.getState()) {
                stateMap.put(state.getId(), state);
            }
            // Final states are stored as plain states with no transitions, so any event in a final
            // state raises FiniteStateMachineInvalidEventException.
            for (Scxml.Final finalState : scxmlDoc.getFinal()) {
                Scxml.State state = objFactory.createScxmlState();
                state.setId(finalState.getId());
                stateMap.put(state.getId(), state);
            }
            initialStateId = scxmlDoc.getInitial();
            initialCond = scxmlDoc.getCond();
        } catch (Throwable ex) {
            throw new FiniteStateMachineInitializingException(
                    "Can't parse scxml rules file [" + rules + "] annotated in class [" +
                    finiteStateMachineClass.getCanonicalName() + "]", ex);
        }
    }

    /**
     * This enters the logic to call to an the event method and then call to 
     * the listeners.
     *
     * @param bean     The target 
     * @param method   The method that is invoked and intercepted
     * @param params   The actual parameters
     *
     * @return The results of the method invocation
     *
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public Object invoke (final Object bean, final Method method, final Object[] params) 
            throws Throwable  {
        
        Object retObj;
        // The proxied method comes from an interface. It is looked up again on the bean class so
        // annotations on the implementation are read. Annotations on the interface method are not
        // consulted, and only public methods are found.
        Method beanMethod = bean.getClass().getMethod(method.getName(), method.getParameterTypes());

        Event annotation = 
                beanMethod.getAnnotation(Event.class); 
        // @Event takes precedence over @Initiator when a method has both.
        if (null != annotation) {
            String eventId = annotation.value();
            retObj = invokeEvent(bean, method, params, eventId);
        } else if (null != beanMethod.getAnnotation(Initiator.class)) {
            retObj = invokeInitiator(bean, method, params);
        } else if (beanMethod.getName().equals("isAllowed")) {
            retObj = interceptIsAllowed(bean, method, params);   
        } else {
            retObj = invokeUnmanaged(bean, method, params);
        }
            
        return retObj;
    }
    
    /**
     * This enters the logic to call to an the event (<code>@Event</code>) 
     * method and then call to the listeners.
     *
     * @param bean     The target 
     * @param method   The method that is invoked and intercepted
     * @param params   The actual parameters
     * @param eventId  The name of the event
     *
     * @return The results of the method invocation
     *
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public Object invokeEvent(final Object bean, final Method method, final Object[] params, final String eventId) 
            throws Throwable  {
        FiniteStateMachine<Object, Object> fsm = (FiniteStateMachine<Object, Object>) bean;

        // The first argument of an @Event method is taken as the context.
        Object context = params[0];
        // Gets the current state id
        String prevContextStateId = getStateId(fsm, context);
        Object prevCtxState = fsm.getContextState(context);

        // Finds the transition for the event from the current state
        Scxml.State.Transition trans = findTransition(fsm, prevContextStateId, eventId);
        // Security is checked before the method runs. A failed condition throws, and the method is
        // never called.
        evalSecurityRules(fsm, method, params, trans.getCond());
        String expectedStateId = trans.getTarget(); 
        // Invoke the event (i.e. change the state) before sending messages
        LOG.debug("Before invoking @Event(\"{0}\") method {1}", new Object[]{eventId, method});
        // An exception from the method propagates wrapped in InvocationTargetException, and the
        // state is left as the method left it.
        Object retObj = method.invoke(bean, params);
        LOG.debug("After invoking @Event(\"{0}\") method {1} => {2}", new Object[]{eventId, method, context});

        // If no state is set or the state is equal to previous (not changed), change
        if (null == getStateId(fsm, context) 
            || prevContextStateId.equals(getStateId(fsm, context))) {
            setStateId(fsm, context, expectedStateId);
        }

        // Check that the state is the expected one and only then send message
        if (expectedStateId.equals(getStateId(fsm, context))) {
            // Send messages
            if (bean instanceof ListenableFiniteStateMachine) {
                ListenableFiniteStateMachine<Object, Object> lfsm = 
                        (ListenableFiniteStateMachine<Object, Object>) bean;
                // Listeners receive the state object read before the call, not its id.
                lfsm.sendEvent(eventId, context, prevCtxState);
            }
        } else {
            // If an automatic change has been overriden we stop with exception
            throw new FiniteStateMachineInvalidStateException(
                    "Invalid state [" + getStateId(fsm, context) + "] expected [" + expectedStateId + "] after event [" + eventId + "]");
        }
        return retObj;
    }
    
    /**
     * This enters the logic to call to an the event (<code>@Initiator</code>) 
     * method and then call to the listeners.
     *
     * @param bean     The target 
     * @param method   The method that is invoked and intercepted
     * @param params   The actual parameters
     *
     * @return The results of the method invocation
     *
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public Object invokeInitiator(final Object bean, final Method method, final Object[] params) 
            throws Throwable  {
        FiniteStateMachine<Object, Object>  fsm = (FiniteStateMachine<Object, Object>) bean;
        // Initiators have no transition, so the scxml-level condition applies.
        evalSecurityRules(fsm, method, params, initialCond);

        // Invoke the event (i.e. change the state) before sending messages
        LOG.debug("Before invoking @Initiator method {0}", new Object[]{method});
        // The value returned by an @Initiator method is taken as the new context.
        Object context = method.invoke(bean, params);
        LOG.debug("After invoking @Initiator method {0} => {1}", new Object[]{method, context});

        // Get the first state after starting
        String expectedStateId = initialStateId; 

        // If no state is set, change
        if (null == getStateId(fsm, context)) {
            setStateId(fsm, context, expectedStateId);
        }

        // Check that the state is the expected one and only then send message
        if (expectedStateId.equals(getStateId(fsm, context))) {
            // Send messages
            if (bean instanceof ListenableFiniteStateMachine) {
                ListenableFiniteStateMachine<Object, Object> lfsm = 
                        (ListenableFiniteStateMachine<Object, Object>) bean;
                        // Listeners receive the event name "@Initiator" with a null previous
                        // state. An @EventProcessor("@Initiator") handler can match it.
                        lfsm.sendEvent("@Initiator", context, null);
            }
        } else {
            // If an automatic change has been overriden we stop with exception
            throw new FiniteStateMachineInvalidStateException(
                    "Invalid state [" + getStateId(fsm, context) + "] expected [" + expectedStateId + "] after initiation");
        }
        return context;
    }

    /**
     * Intercepts the call {@link FiniteStateMachine#isAllowed(java.lang.String, java.lang.String)
     * } in order to promote the Spring Security properly
     *
     * @param bean     The target of the method
     * @param method   The method that is invoked and intercepted
     * @param params   The actual parameters
     *
     * @return <b>true</b> if the state is allowed and the user has permissions
     *
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public Object interceptIsAllowed (final Object bean, final Method method, final Object[] params) 
            throws Throwable  {
        // The bean's own isAllowed is never called. The answer comes only from the scxml
        // conditions.
        Boolean isAllowed = false;

        FiniteStateMachine<Object, Object> fsm = (FiniteStateMachine<Object, Object>) bean;

        if (params[1] == null) {
            // A null state becomes "" and is looked up as a state id rather than falling back to
            // the initial condition. The replaced value also reaches the expression through
            // params.
            params[1] = "";
        }
        String eventName = (String) params[0];
        String stateId = (String) params[1];

        LOG.debug("Intercepted {0}({1},{2})", new Object[]{method, eventName, stateId});

        // Check security if configured
        try {
            // "@Initiator" is checked against the initial condition, matching the name sent to
            // listeners by invokeInitiator.
            if (!eventName.equals("@Initiator") && stateId != null) {
                Scxml.State.Transition trans = findTransition(fsm, stateId, eventName);
                isAllowed = evalSecurityRules(fsm,  method, params, trans.getCond());
            } else {
                isAllowed = evalSecurityRules(fsm,  method, params, initialCond);
            }
        } catch (FiniteStateMachineException ex) {
            // FiniteStateMachineException (unknown state, unexpected event or failed condition)
            // becomes false instead of being thrown. Other exceptions propagate.
            isAllowed = false;
        }
        
        return isAllowed;
    }
    
    /**
     * Plain pass-through with no state check, no security and no listener events.
     */
    public Object invokeUnmanaged (final Object bean, final Method method, final Object[] params) 
            throws Throwable  {
        Object ret;
        LOG.debug("Before invoking unmanaged method {0}", new Object[]{method});
        ret = method.invoke(bean, params);
        LOG.debug("After invoking unmanaged method {0} => {1}", new Object[]{method, ret});
        
        return ret;       
    }
    
    /**
     * Get the state id from a context object. The default behavior is to get the
     * state and then the state id of the state.
     *
     * @param fsm The finite state machine
     * @param context The context of the state
     * 
     * @return The state identifier of the context.
     */
    String getStateId(final FiniteStateMachine<Object, Object> fsm, final Object context) {
        String stateId = null;
        Object state = fsm.getContextState(context);
        // objectToStateId is never called with a null state. A null state yields a null id.
        if (state != null) {
            stateId = fsm.objectToStateId(state);
        }
        return stateId;
    }

    /**
     * Sets the state id of a context. The user (i.e. the person implementing the 
     * FiniteStateMachine) should have some knowledge of the actual logical 
     * structure of the context and/or subcontexts to modify the state id 
     * accordingly
     *
     * @param fsm The finite state machine
     * @param context The context of the state
     * @param stateId State identifier
     */
    void setStateId(final FiniteStateMachine<Object, Object> fsm, final Object context, final String stateId) {
        fsm.setContextState(context, fsm.stateIdToObject(stateId));
    }    
    
    /**
     * Finds the transition from the current state <code>previousStateId</code> and the 
     * event name <code>eventName</code>.
     *
     * @param fsm The finite state machine
     * @param previousStateId Current state
     * @param eventName Event identificator
     * 
     * @return A transition
     */    
    Scxml.State.Transition findTransition(final FiniteStateMachine<Object, Object> fsm, final String previousStateId, final String eventName) {
        Scxml.State.Transition transition = null;
        Scxml.State state = stateMap.get(previousStateId);
        if (state == null)
            throw new FiniteStateMachineUnknownStateException("Unknown stateId=[" + previousStateId + "]");

        // The first transition whose event matches wins. A transition without an event never
        // matches.
        for (Scxml.State.Transition tr : state.getTransition()) {
            if (eventName.equals(tr.getEvent())) {
                transition = tr;
                break;
            }
        }
        if (transition == null)
            throw new FiniteStateMachineInvalidEventException("Unexpected event [" + eventName + "] " + "when state is [" + previousStateId + "]");
                    
        return transition;
    }

    /**
     * Evaluates the security rules configured.
     *
     * @param fsm The finite state machine
     * @param method  Method that has been invoked
     * @param params  Parameters of the invocation
     * @param condition  Condition to be evaluated or a pass-by value
     * @return <b>true</b> if the condition is empty or satisfied
     * @throws RuntimeException if the condition is not satisfied
     */
    boolean evalSecurityRules (final FiniteStateMachine<Object, Object> fsm, final Method method, final Object[] params, final String condition) {

        // With no handler, or a null or blank condition, the check always passes. The result is
        // always true, and failure is signalled only by the exception.
        if ((expressionHandler != null) && (condition != null) && (condition.trim().length() > 0)) {
            // Built on the raw machine with the actual arguments, so the expression is evaluated
            // against the invoked method and its parameters.
            MethodInvocation mi = MethodInvocationUtils.create(fsm, method.getName(), params);
            Authentication auth = 
                    SecurityContextHolder.getContext().getAuthentication();
            if (auth == null) {
                auth = new DummyAuthentication();
            }
            EvaluationContext evalContext =  
                    expressionHandler.createEvaluationContext(auth, mi);
            ExpressionParser parser = expressionHandler.getExpressionParser();
            Expression exp = parser.parseExpression(condition);

            boolean exprBoolean = exp.getValue(evalContext, Boolean.class);
            if (!exprBoolean) {
                throw new FiniteStateMachineSecurityException(
                    "Condition [" + condition + "] not satisfied");
            }
        }
        return true;
    }

    /**  Gets an instance of {@link MethodSecurityExpressionHandler}, the 
     * generator of Security Expressions and Evaluation Contexts (generated
     * from the expressions. This method is just a substitution that behaves
     * like <code>@Autowired</code> annotation. This appplication context can 
     * not be autowired as the {@link FiniteStateMachineAutoProxyCreator} 
     * is implementing the <code>org.springframework.beans.factory.
     * BeanPostProcessor</code> interface, through which any interception is 
     * processed and then finalized. This is one way of using the knowledge of 
     * the Spring Framework Administrator to correctly create an expression 
     * handler. If not found, it will be lazily created (although it can be a 
     * bit late in the processing, perhaps at only runtime but it will be 
     * created). The action of this method has no sense unless that the 
     * intention is to not use Spring Security as engine for security rules 
     * checking.
     * 
     * @param appContext ApplicationContext that was autowired
     */    
    public void setApplicationContext(ApplicationContext appContext) {
        // Uses the handler declared in the context when there is one.
        try {
            expressionHandler = appContext.getBean(MethodSecurityExpressionHandler.class);
        } catch (NoSuchBeanDefinitionException ex) {
            // initializeBean only applies callbacks and does not register the object. Each engine
            // that reaches this branch builds its own default handler.
            expressionHandler = (MethodSecurityExpressionHandler )
                    appContext.getAutowireCapableBeanFactory().initializeBean(
                     new DefaultMethodSecurityExpressionHandler(), "MethodSecurityExpressionHandler");         
        }
    }
    
    /**
     * Not authenticated, with no principal, credentials or authorities. setAuthenticated is
     * ignored.
     */
    private class DummyAuthentication implements Authentication {
        public String getName() {
            return "dummyAuthentication";
        }

        public void setAuthenticated(boolean isAuthenticated) {
        }

        public boolean isAuthenticated() {
            return false;
        }

        public Object getPrincipal() {
            return null;
        }

        public Object getDetails() {
            return null;
        }

        public Object getCredentials() {
            return null;
        }

        public Collection<GrantedAuthority> getAuthorities() {
            return new ArrayList<GrantedAuthority>();
        }
    }
}
