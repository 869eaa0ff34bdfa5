package cat.gencat.ofiarq.fsm;

import cat.gencat.ofiarq.core.logging.ExtendedLogger;
import cat.gencat.ofiarq.fsm.annotations.EventProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple class to dispatch events on a Finite State Machine
 *
 * @param <C> The context of the method
 * @param <S> The state of the context
 */
public abstract class AbstractEventDispatcher<C, S> implements EventListener<C, S> {
    static final ExtendedLogger LOG = ExtendedLogger.getLogger(AbstractEventDispatcher.class);

    /**
     * Process logic and calls to the event handler. This method should not be
     * overriden.
     *
     * @param event Event name or identifier
     * @param context Supervised object (until now the context of the event)
     * @param previousState The state before triggering the event
     */
    @Override
    public void processEvent(final String event, final C context, final S previousState) {
        LOG.debug("Received event \"{0}\" on {1}", new Object[]{event, this.getClass().getSimpleName()});
        Method methodFound = null;
        // getDeclaredMethods sees only methods declared on the concrete subclass, not inherited
        // ones. The JVM returns them in no particular order, so if two methods carry the same
        // event, which one handles it is not fixed.
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method method : methods) {
            EventProcessor annotation = method.getAnnotation(EventProcessor.class);
            if (annotation != null) {
                String eventConsumed = annotation.value();
                // A null event never equals an annotation value, so it always goes to
                // defaultEventHandler.
                if (eventConsumed.equals(event)) {
                    methodFound = method;
                    break;
                }
            }
        }
        try {
            if (methodFound == null) {
                defaultEventHandler(event, context, previousState);
            } else {
                // Check the method arguments
                Class[] params = methodFound.getParameterTypes();
                // Annotated handlers take (context) or (context, previousState), in that order. A
                // null argument skips the type check below.
                Object[] args = new Object[]{context, previousState};
                boolean areParamsAssignable = true;
                for (int i = 0; i < params.length; ++i) {
                    if (args[i] != null && !params[i].isAssignableFrom(args[i].getClass())) {
                        LOG.error("Not assignable argument {0} as {1}",
                                new Object[]{args[i].getClass(), params[i].getName()});
                        areParamsAssignable = false;
                    }
                }
                // Invoke only if all the arguments are assignable
                if (areParamsAssignable) {
                    // Method with only one parameter
                    if (params.length == 1) {
                        LOG.debug("Routing event \"{0}\" to {1}.{2}({3})", new Object[]{event, this.getClass().getSimpleName(),
                                methodFound.getName(), context.getClass().getSimpleName()});
                        methodFound.invoke(this, context);
                        LOG.debug("Dispatched event \"{0}\" to {1}.{2}({3})", new Object[]{event, this.getClass().getSimpleName(),
                                methodFound.getName(), context.getClass().getSimpleName()});
                    } else {
                        // Method with two parameters
                        LOG.debug("Routing event \"{0}\" to {1}.{2}({3}, {4})", new Object[]{event, this.getClass().getSimpleName(),
                                methodFound.getName(), context.getClass().getSimpleName(),
                                previousState == null ? null : previousState.getClass().getSimpleName()});
                        methodFound.invoke(this, context, previousState);
                        LOG.debug("Dispatched event \"{0}\" to {1}.{2}({3}, {4})", new Object[]{event, this.getClass().getSimpleName(),
                                methodFound.getName(), context.getClass().getSimpleName(),
                                previousState == null ? null : previousState.getClass().getSimpleName()});
                    }
                }
            }
        // Exceptions just shown to logger and not raised to the FSM
        } catch (IllegalArgumentException e) {
            // An exception thrown inside a handler arrives wrapped in InvocationTargetException
            // and is only logged. It never reaches the engine, so a failing listener does not undo
            // the state change or stop later listeners.
            LOG.error("Exception executing method on listener", new Object[]{e});
        } catch (IllegalAccessException e) {
            LOG.error("Exception executing method on listener", new Object[]{e});
        } catch (InvocationTargetException e) {
            LOG.error("Exception executing method on listener", new Object[]{e});
        }
    }

    /**
     * Default event handler called when an event has no matching method in the
     * listener.
     *
     * @param event Event name or identifier
     * @param context Supervised object (until now the context of the event)
     * @param previousState The state before triggering the event
     */
    public void defaultEventHandler(final String event, final C context, final S previousState) {
        // Only logs. Override this to react to events that have no @EventProcessor method.
        LOG.debug("Unhandled event \"{0}\" on {1}", new Object[]{event, this.getClass()});
    }
}
