/*
 * Adds no behaviour to the general state machine exception, so a handler for the base type catches
 * it as well.
 */
package cat.gencat.ofiarq.fsm.exceptions;

/** 
 * Illegal state
 */
public class FiniteStateMachineInvalidStateException extends FiniteStateMachineException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineInvalidStateException(String message) {
		super(message);
	}

	public FiniteStateMachineInvalidStateException(String message, Throwable exception) {
		super(message, exception);
	}
}
