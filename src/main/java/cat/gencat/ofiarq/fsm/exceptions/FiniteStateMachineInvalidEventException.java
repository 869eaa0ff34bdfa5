package cat.gencat.ofiarq.fsm.exceptions;

/**
 * An event is not compliant with the model or is unknown
 */
public class FiniteStateMachineInvalidEventException extends FiniteStateMachineException {
	private static final long serialVersionUID = 2451239877823594123L;

	public FiniteStateMachineInvalidEventException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as the cause, so its stack trace stays visible in logs.
	 */
	public FiniteStateMachineInvalidEventException(String message, Throwable exception) {
		super(message, exception);
	}
}
