/*
 * Subtype of the general state machine exception that adds only its own type, so catching the base
 * type also catches it.
 */
package cat.gencat.ofiarq.fsm.exceptions;

/**
 * FSM initializing exception
 */
public class FiniteStateMachineInitializingException extends FiniteStateMachineException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineInitializingException(String message) {
		super(message);
	}

	public FiniteStateMachineInitializingException(String message, Throwable exception) {
		super(message, exception);
	}
}
