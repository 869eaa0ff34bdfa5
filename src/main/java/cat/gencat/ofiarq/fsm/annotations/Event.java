package cat.gencat.ofiarq.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method with the name of an event of the finite state machine.
 * 
 * @see FiniteStateMachineRules
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface Event {
	/**
	 * Event name.
	 */
	String value();
}
