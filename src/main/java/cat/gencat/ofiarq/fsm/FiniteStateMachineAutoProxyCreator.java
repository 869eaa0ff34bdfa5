package cat.gencat.ofiarq.fsm;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This is a standard Spring's post-processor. It generate dynamic proxies for
 * any bean that implements {@link FiniteStateMachine} interface. In order to intercept calls to
 * the class, a single proxy implementing all the interfaces of the bean is
 * generated, whose invocation handler delegates every call to the
 * {@link FiniteStateMachineEngine} of the bean class. Calls to non FSM methods
 * are simply delegated.
 */
public class FiniteStateMachineAutoProxyCreator
        implements BeanPostProcessor, ApplicationContextAware {

    /** The logger */
    private static final ExtendedLogger LOG = ExtendedLogger.getLogger(FiniteStateMachineAutoProxyCreator.class);
    /** Map with engines for machines indexed with their class objects*/
    private Map<Class<?>, FiniteStateMachineEngine> enginesMap = Collections.synchronizedMap(new HashMap<Class<?>, FiniteStateMachineEngine>());
    /** The spring <code>ApplicationContext</code> wired to this instance */
    private ApplicationContext appContext;

    /**
     * Wraps any {@link FiniteStateMachine} bean in a proxy supervised by its engine.
     *
     * @param unproxyfiedBean Bean to be post-processed.
     * @param beanName Name of the bean.
     * @return The proxy for finite state machines, otherwise the same bean as input.
     */
    @Override
    public Object postProcessAfterInitialization(Object unproxyfiedBean, String beanName) {
        LOG.debug("postProcessing bean [{0}] class [{1}]",
                new Object[]{beanName, unproxyfiedBean.getClass().getCanonicalName()});
        
        // Engines are keyed by bean class, so all beans of one class share one engine and one
        // parsed rules file. Only the first bean's name is used for the engine name.
        Class beanClass = unproxyfiedBean.getClass();
        Object beanObject = unproxyfiedBean;
        if (unproxyfiedBean instanceof FiniteStateMachine) {        
            if (!enginesMap.containsKey(beanClass)) {
                FiniteStateMachineEngine fsmEng = new FiniteStateMachineEngine(beanClass);
                String engBeanName = beanName + "Engine";
                // initializeBean runs the aware callbacks and post-processors on the engine. This
                // is how it receives the ApplicationContext and its
                // MethodSecurityExpressionHandler.
                enginesMap.put(beanClass, (FiniteStateMachineEngine) 
                         appContext.getAutowireCapableBeanFactory().initializeBean(fsmEng, engBeanName));
            }

            // Engine for the class
            FiniteStateMachineEngine engine = enginesMap.get(beanClass);

            // Associate the proper interceptor to the bean
            List<Class<?>> interfaceList = getAllInterfaces(beanClass);
            Class[] interfaces = interfaceList.toArray(new Class[interfaceList.size()]);

            LOG.debug("Creating proxy class for bean {0} class {1}",
                    new Object[]{beanName, unproxyfiedBean.getClass().getCanonicalName()});
            // The handler keeps the raw bean. Calls the bean makes on itself through this bypass
            // the proxy, so they get no state checks and no listener events.
            MethodInvocationHandler handler = new MethodInvocationHandler(engine, unproxyfiedBean);
            // Every interface must be visible from the bean's class loader. A JDK proxy also
            // routes equals, hashCode and toString through the handler.
            beanObject = Proxy.newProxyInstance(beanClass.getClassLoader(), interfaces, handler);
        }    
        return beanObject;
    }

    /**
     * Invocation handler to process unproxified bean method calls.
     */    
    private class MethodInvocationHandler implements InvocationHandler {
        private FiniteStateMachineEngine engine;
        private Object unproxyfiedBean;
        
        public MethodInvocationHandler(FiniteStateMachineEngine engine, Object unproxyfiedBean) {
            this.engine = engine;
            this.unproxyfiedBean = unproxyfiedBean;
        }

        @Override
        public Object invoke(Object proxyfiedBean, Method method, Object[] params) throws Throwable {
            LOG.debug("Invoking supervised method [{0}]", new Object[]{method.getName()});
            // All calls, including non-FSM ones, go through the engine, which decides from the
            // annotations how to treat them.
            return engine.invoke(unproxyfiedBean, method, params);
        }    
    }
    
    /**
     * Don't post-process anything before initialization.
     *
     * @param bean Bean to be post-processed.
     * @return Same bean as input.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        return bean;
    }

    /**
     * Gets all the interfaces of a class (including the ones inherited 
     * from other interfaces and super-classes)
     */
    private List<Class<?>> getAllInterfaces(final Class<?> cls) {
        // LinkedHashSet keeps discovery order and drops repeats. Proxy.newProxyInstance rejects an
        // interface listed twice.
        LinkedHashSet<Class<?>> interfacesFound = new LinkedHashSet<Class<?>>();
        getAllInterfaces(cls, interfacesFound);
        return new ArrayList<Class<?>>(interfacesFound);
    }

    /**
     * Helper method to collect the interfaces of a class (method used in
     * {@link #getAllInterfaces(java.lang.Class) }.
     *
     * @param clazz The class whose interfaces are needed
     * @param interfacesFound The interfaces collected so far
     */
    private void getAllInterfaces(Class<?> clazz, Set<Class<?>> interfacesFound) {
        // For an interface, getSuperclass is null, so the loop makes one pass and recursion covers
        // super-interfaces.
        while (clazz != null) {
            Class<?>[] interfaces = clazz.getInterfaces();
            for (Class<?> i : interfaces) {
                // add returns false for an interface already seen. This stops repeated descent
                // into shared super-interfaces.
                if (interfacesFound.add(i)) {
                    getAllInterfaces(i, interfacesFound);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Sets the <code>ApplicationContext</code> wired to this instance.
     *
     * @param appContext The <code>ApplicationContext</code> wired to this instance.
     */
    @Override
    public void setApplicationContext(ApplicationContext appContext) {
        // Used when creating engines. It is expected to be set before any bean is post-processed.
        this.appContext = appContext;
    }
}
