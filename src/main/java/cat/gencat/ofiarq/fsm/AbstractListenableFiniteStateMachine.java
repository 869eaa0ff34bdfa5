package cat.gencat.ofiarq.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * Useful for implementing a {@link ListenableFiniteStateMachine}
 *
 * @param <CONTEXT> Context of the supervised object
 * @param <STATE> State of the supervised object
 */
public abstract class AbstractListenableFiniteStateMachine<CONTEXT, STATE> implements ListenableFiniteStateMachine<CONTEXT, STATE> {
    /** The list of event listeners */
    private List<EventListener<CONTEXT, STATE>> eventListeners = new ArrayList<EventListener<CONTEXT, STATE>>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventListener(EventListener<CONTEXT, STATE> listener) {
        // Duplicates are kept, so a listener added twice gets every event twice. Removing it drops
        // one occurrence.
        this.eventListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEventListener(EventListener<CONTEXT, STATE> listener) {
        this.eventListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendEvent(String eventName, CONTEXT context, STATE previousState) {
        // Listeners are called synchronously, in registration order. A listener that adds or
        // removes listeners from processEvent makes this iterator throw
        // ConcurrentModificationException.
        for (EventListener<CONTEXT, STATE> listener : eventListeners) {
            listener.processEvent(eventName, context, previousState);
        }
    }
}
