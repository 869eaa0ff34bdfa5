package cat.gencat.ofiarq.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * This annotation is intended to be applied to classes containing the logic the
 * finite state machine will apply at each state.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface FiniteStateMachineRules {
	/**
	 * Finite state machine name.
	 */
	String value();
}
