package cat.gencat.ofiarq.fsm;

/**
 * Interface that must implement a listenable by any other objects
 * finite state machine
 *
 * @param <CONTEXT> Context of the supervised object
 * @param <STATE> State of the supervised object
 */
public interface ListenableFiniteStateMachine<CONTEXT, STATE> extends FiniteStateMachine<CONTEXT, STATE> {
    /**
     * Adds an event listener to the finite state machine that will receive the events
     *
     * @param listener An observer implementing {@link EventListener}
     */
    public void addEventListener(final EventListener<CONTEXT, STATE> listener);

    /**
     * Removes an event listener from the finite state machine
     *
     * @param listener An observer implementing {@link EventListener}
     */
    public void removeEventListener(final EventListener<CONTEXT, STATE> listener);

    /**
     * Dispatch an event to all listeners
     *
     * @param eventName Event name or identifier
     * @param context Supervised object (until now the context of the event)
     * @param previousState The state before triggering the event
     */
    public void sendEvent(String eventName, CONTEXT context, STATE previousState);
}
