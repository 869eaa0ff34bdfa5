/*
 * Unchecked base exception for the state machine whose constructors pass a message, and optionally
 * a cause, to RuntimeException.
 */
package cat.gencat.ofiarq.fsm.exceptions;

/** 
 * General FSM exception
 */
public class FiniteStateMachineException extends RuntimeException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineException(String message) {
		super(message);
	}

	public FiniteStateMachineException(String message, Throwable exception) {
		super(message, exception);
	}
}
