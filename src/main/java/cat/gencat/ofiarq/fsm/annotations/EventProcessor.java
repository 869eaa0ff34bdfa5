package cat.gencat.ofiarq.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Indicates that the method can process a specific event.
 * 
 * @see FiniteStateMachineRules
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface EventProcessor {
	/**
	 * Event name
	 */
	String value();
}
