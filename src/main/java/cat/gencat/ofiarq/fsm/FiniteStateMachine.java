package cat.gencat.ofiarq.fsm;

/**
 * Interface that must be implemented by any finite state machine
 *
 * @param <CONTEXT> Context of the supervised object
 * @param <STATE> State of the supervised object (it can be the same as being
 * the same of the context object)
 */
public interface FiniteStateMachine<CONTEXT, STATE> {
    /**
     * Get the current state of a concrete context object
     *
     * @param context Context of the supervised object
     * @return The state of the supervised object
     */
    public STATE getContextState(CONTEXT context);

    /**
     * Sets the state of a concrete context object. This method is intended to
     * be implemented by the generator implementation, there is no possible
     * any "natural" implementation for any context and any state
     * generator.
     *
     * @param context Context of the supervised object
     * @param state Logical representation of the state
     */
    public void setContextState(CONTEXT context, STATE state);

    /**
     * Generate the <code>String</code> representation of the state.
     *
     * @param state Logical representation of the state
     * @return A <code>String</code> representation of the state.
     *
     */
    public String objectToStateId(STATE state);

    /**
     * Generate a object representation of the state.
     *
     * @param stateId  Logical representation of the state
     * @return State of the supervised object
     */
    public STATE stateIdToObject(String stateId);

    // Spring Security
    /**
     * This method should be secured for allowed roles. The class that
     * implements the {@link FiniteStateMachine} should delegate the security
     * checks to the objects calling invoked by this method, using the
     * SPEL <code>@MethodSecurity</code> expressions. It is recommended that
     * the delegating objects use the <code>@Transactional</code> annotations.
     * The intended effect is to compound and rollback as necessary all
     * transactions that the delegated objects execute.
     *
     * @param event This is the event name or identifier that the object
     * receives
     * @param state This is the state of the supervised object
     *
     * @return <b>true</b> if the state is allowed and the user has permissions
     */
    public boolean isAllowed(String event, String state);
}
