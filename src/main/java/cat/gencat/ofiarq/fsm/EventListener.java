package cat.gencat.ofiarq.fsm;

/**
 * Observer of a {@link ListenableFiniteStateMachine}
 *
 * @param <C> The context of the supervised object
 * @param <S> The state of supervised object
 *
 * @see ListenableFiniteStateMachine
 */
public interface EventListener<C, S> {
    /**
     * This method receives the events from the associated finite state machine
     *
     * @param event Event name or identifier
     * @param context Supervised object (until now the context of the event)
     * @param previousState The state before triggering the event
     */
    public void processEvent(final String event, final C context, final S previousState);
}
