/*
 * Like its sibling exceptions, it adds only a distinct type; both constructors forward directly to
 * the general state machine exception.
 */
package cat.gencat.ofiarq.fsm.exceptions;

/** 
 * State is unknown
 */
public class FiniteStateMachineUnknownStateException extends FiniteStateMachineException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineUnknownStateException(String message) {
		super(message);
	}

	public FiniteStateMachineUnknownStateException(String message, Throwable exception) {
		super(message, exception);
	}
}
