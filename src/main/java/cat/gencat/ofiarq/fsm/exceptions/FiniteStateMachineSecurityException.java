/*
 * Subtype of the general state machine exception that forwards message and cause unchanged, so
 * base-type handlers also catch it.
 */
package cat.gencat.ofiarq.fsm.exceptions;

/**
 * FSM security exception
 */
public class FiniteStateMachineSecurityException extends FiniteStateMachineException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineSecurityException(String message) {
		super(message);
	}

	public FiniteStateMachineSecurityException(String message, Throwable exception) {
		super(message, exception);
	}
}
