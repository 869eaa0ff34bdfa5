/*
 * Drives the order machine through a fresh Spring context in each test and checks what callers and
 * listeners see. The start method builds the context from the given classes and fetches the
 * OrderMachine bean, which is a JDK proxy around the machine. It also registers the shared
 * RecordingListener, so the events the proxy fires land in listener.heard. Conditions are tested
 * by putting an authentication on the thread's SecurityContextHolder, which stop clears after each
 * test before it closes the context. The nested classes are fixtures: listeners whose processors
 * fit, fail or don't fit an event, and machines whose rules are absent, unreadable, stricter or
 * judged by another expression handler.
 */
package cat.gencat.ofiarq.fsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.ofiarq.fsm.annotations.Event;
import cat.gencat.ofiarq.fsm.annotations.EventProcessor;
import cat.gencat.ofiarq.fsm.annotations.FiniteStateMachineRules;
import cat.gencat.ofiarq.fsm.example.DefaultOrderMachine;
import cat.gencat.ofiarq.fsm.example.Order;
import cat.gencat.ofiarq.fsm.example.OrderExample;
import cat.gencat.ofiarq.fsm.example.OrderMachine;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInitializingException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInvalidEventException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineInvalidStateException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineSecurityException;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineUnknownStateException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class FiniteStateMachineTest {

    /**
     * Set by start and closed after each test; it stays null when the context constructor throws,
     * so stop then skips closing.
     */
    private AnnotationConfigApplicationContext context;
    /**
     * Registered on the machine that start returns, before any order exists, so it records the
     * events of the whole test, creation included.
     */
    private final RecordingListener listener = new RecordingListener();

    @AfterEach
    void stop() {
        // Keeps an authentication set by one test from granting conditions in a later test that
        // runs on the same thread.
        SecurityContextHolder.clearContext();
        if (context != null) {
            context.close();
        }
    }

    private OrderMachine start(Class<?>... components) {
        // The constructor registers and refreshes in one step, so a machine whose rules can't be
        // read fails here with BeanCreationException, before getBean is reached.
        context = new AnnotationConfigApplicationContext(components);
        OrderMachine machine = context.getBean(OrderMachine.class);
        machine.addEventListener(listener);
        return machine;
    }

    private static void authenticate(String authority) {
        // A token built with a list of authorities counts as authenticated, so conditions are
        // judged against the single authority given.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                "user", null, AuthorityUtils.createAuthorityList(authority)));
    }

    @Test
    void wrapsMachinesInProxiesAndLeavesOtherBeans() {
        OrderMachine machine = start(OrderExample.class);
        assertTrue(Proxy.isProxyClass(machine.getClass()));
        // The configuration bean itself stays a plain class; only the machine bean is replaced by
        // a proxy.
        assertFalse(Proxy.isProxyClass(context.getBean(OrderExample.class).getClass()));
    }

    @Test
    void initiatorPutsNewContextInInitialState() {
        Order order = start(OrderExample.class).create("A");
        assertEquals("NEW", order.getState());
        // RecordingListener has no processor for the creation event, so it falls to the default
        // handler with a null previous state.
        assertEquals(List.of("default @Initiator A null"), listener.heard);
    }

    @Test
    void eventMovesContextToTarget() {
        OrderMachine machine = start(OrderExample.class);
        Order order = machine.create("A");
        machine.pay(order);
        assertEquals("PAID", order.getState());
        assertEquals(List.of("default @Initiator A null", "paid A from NEW"), listener.heard);
    }

    @Test
    void isAllowedAnswersFromRulesAndConditions() {
        OrderMachine machine = start(OrderExample.class);
        assertTrue(machine.isAllowed("pay", "NEW"));
        assertTrue(machine.isAllowed("@Initiator", null));
        // An unknown state gives false here, while sending an event from that state throws, as the
        // refusal test shows.
        assertFalse(machine.isAllowed("pay", "LOST"));
        assertFalse(machine.isAllowed("ship", "NEW"));
        assertFalse(machine.isAllowed("cancel", "NEW"));
        authenticate("ROLE_ADMIN");
        assertTrue(machine.isAllowed("cancel", "NEW"));
    }

    @Test
    void conditionIsEvaluatedAgainstAuthentication() {
        OrderMachine machine = start(OrderExample.class);
        Order order = machine.create("A");
        // A refused condition leaves the order in NEW; the state changes only after a granted
        // event.
        assertThrows(FiniteStateMachineSecurityException.class, () -> machine.cancel(order));
        assertEquals("NEW", order.getState());
        authenticate("ROLE_ADMIN");
        machine.cancel(order);
        assertEquals("CANCELLED", order.getState());
    }

    @Test
    void conditionIsEvaluatedByTheContextsHandler() {
        // UnprefixedHandler, found in the context, is used instead of the default handler, so
        // ROLE_ADMIN no longer satisfies the cancel condition and the bare authority ADMIN does.
        OrderMachine machine = start(OrderExample.class, UnprefixedHandler.class);
        Order order = machine.create("A");
        authenticate("ROLE_ADMIN");
        assertThrows(FiniteStateMachineSecurityException.class, () -> machine.cancel(order));
        authenticate("ADMIN");
        machine.cancel(order);
        assertEquals("CANCELLED", order.getState());
    }

    @Test
    void dispatcherRoutesEventsAndKeepsListenerFailuresFromTheMachine() {
        OrderMachine machine = start(OrderExample.class);
        StartListener starting = new StartListener();
        machine.addEventListener(starting);
        Order first = machine.create("A");
        // The @Initiator processor of StartListener takes the creation, so this listener's default
        // handler is not called for A.
        assertEquals("created A from null", starting.heard.get(0));
        machine.pay(first);
        // RecordingListener's ship processor throws, yet this call returns normally and the order
        // still reaches SHIPPED.
        machine.ship(first);
        assertEquals("SHIPPED", first.getState());
        Order second = machine.create("B");
        authenticate("ROLE_ADMIN");
        // The cancel processor takes an Integer and doesn't fit; as the expected list shows,
        // neither it nor the default handler records this event.
        machine.cancel(second);
        machine.removeEventListener(listener);
        // After removal the listener hears nothing more, so C is missing from its list.
        machine.create("C");
        assertEquals(List.of("default @Initiator A null", "paid A from NEW", "shipped A",
                "default @Initiator B null"), listener.heard);
    }

    @Test
    void otherMethodsRunOnTheBean() {
        OrderMachine machine = start(OrderExample.class);
        RecordingListener second = new RecordingListener();
        machine.addEventListener(second);
        Order order = new Order("A");
        order.setState("PAID");
        // getContextState is not an event method, so the proxy hands it to the bean, which reads
        // the state set by hand.
        assertEquals("PAID", machine.getContextState(order));
        // audit has no processor, so each listener's default handler records it with the previous
        // state passed here.
        machine.sendEvent("audit", order, "NEW");
        assertEquals(List.of("default audit A NEW"), listener.heard);
        assertEquals(listener.heard, second.heard);
    }

    @Test
    void machineWithoutReadableRulesStopsTheContext() {
        for (Class<?> machine : List.of(NoRulesMachine.class, MissingRulesMachine.class)) {
            // The auto-proxy creator is listed explicitly because these machines come without
            // OrderExample; the missing annotation and the absent file both surface as an
            // initializing exception wrapped by Spring.
            BeanCreationException ex = assertThrows(BeanCreationException.class,
                    () -> start(FiniteStateMachineAutoProxyCreator.class, machine));
            assertInstanceOf(FiniteStateMachineInitializingException.class, ex.getCause());
        }
    }

    @Test
    void eventFromUnknownStateOrWithoutTransitionIsRefused() {
        OrderMachine machine = start(OrderExample.class);
        Order order = machine.create("A");
        // ship has no transition from NEW, which is an invalid event; a state absent from the
        // rules gives the unknown-state error instead.
        assertThrows(FiniteStateMachineInvalidEventException.class, () -> machine.ship(order));
        order.setState("LOST");
        assertThrows(FiniteStateMachineUnknownStateException.class, () -> machine.pay(order));
    }

    @Test
    void rootConditionGuardsInitiatorAndMethodMustReachTarget() {
        OrderMachine machine = start(FiniteStateMachineAutoProxyCreator.class, StrictOrderMachine.class);
        // The root condition of strict.scxml already refuses creation without authentication.
        assertFalse(machine.isAllowed("@Initiator", null));
        assertThrows(FiniteStateMachineSecurityException.class, () -> machine.create("A"));
        authenticate("ROLE_CLERK");
        Order order = machine.create("A");
        // StrictOrderMachine's pay leaves the order in SHIPPED, which is not pay's target, so the
        // engine refuses the result.
        assertThrows(FiniteStateMachineInvalidStateException.class, () -> machine.pay(order));
    }

    /** Records what it hears; its "ship" processor fails, its "cancel" one doesn't fit. */
    public static class RecordingListener extends AbstractEventDispatcher<Order, String> {
        final List<String> heard = new ArrayList<>();

        @EventProcessor("pay")
        public void paid(Order order, String previousState) {
            // Takes the previous state next to the order, so A paid after creation records "from
            // NEW".
            heard.add("paid " + order.getId() + " from " + previousState);
        }

        @EventProcessor("ship")
        public void shipped(Order order) {
            heard.add("shipped " + order.getId());
            // Shows that a failing processor does not undo the transition or reach the caller.
            throw new IllegalStateException("listener failure");
        }

        @EventProcessor("cancel")
        public void cancelled(Integer notAnOrder) {
            heard.add("cancelled " + notAnOrder);
        }

        @Override
        public void defaultEventHandler(String event, Order order, String previousState) {
            // Reached for events without a fitting processor, such as @Initiator and audit.
            heard.add("default " + event + " " + order.getId() + " " + previousState);
        }
    }

    /** Takes the previous state, null for a new context, beside the context. */
    public static class StartListener extends RecordingListener {
        @EventProcessor("@Initiator")
        public void created(Order order, String previousState) {
            heard.add("created " + order.getId() + " from " + previousState);
        }
    }

    /** Needs ROLE_CLERK to start; its "pay" leaves the order in another state than the target. */
    @FiniteStateMachineRules("strict.scxml")
    public static class StrictOrderMachine extends DefaultOrderMachine {
        @Event("pay")
        @Override
        public void pay(Order order) {
            // Moves the order past pay's target, which triggers the invalid-state check.
            order.setState("SHIPPED");
        }
    }

    /** Has no rules annotation. */
    public static class NoRulesMachine extends DefaultOrderMachine {
    }

    /** Names a rules file that doesn't exist. */
    @FiniteStateMachineRules("missing.scxml")
    public static class MissingRulesMachine extends DefaultOrderMachine {
    }

    /** A handler of the context that takes roles without the ROLE_ prefix. */
    public static class UnprefixedHandler extends DefaultMethodSecurityExpressionHandler {
        public UnprefixedHandler() {
            // An empty prefix makes role checks compare the authority exactly as given.
            setDefaultRolePrefix("");
        }
    }
}
