/*
 * Wires the order machine into Spring and, from main, walks two orders through it, printing each
 * step. The static post-processor bean puts the DefaultOrderMachine bean behind a proxy, and main
 * works only through that proxy. It creates both orders, pays the first, asks isAllowed, then
 * tries ship and cancel on the second order, which are refused and caught. It then authenticates
 * as ROLE_ADMIN so the cancel condition passes, and ships the first order.
 */
package cat.gencat.ofiarq.fsm.example;

import cat.gencat.ofiarq.fsm.FiniteStateMachineAutoProxyCreator;
import cat.gencat.ofiarq.fsm.exceptions.FiniteStateMachineException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A caller's Spring configuration, and a run of two orders through it.
 */
@Configuration
public class OrderExample {

    /**
     * @return The post-processor that puts the machines behind their proxies
     */
    @Bean
    public static FiniteStateMachineAutoProxyCreator fsmAutoProxyCreator() {
        // Static, so Spring can create this post-processor without first building the
        // configuration instance, and it is in place before the machine bean is made.
        return new FiniteStateMachineAutoProxyCreator();
    }

    /**
     * @return The machine of orders
     */
    @Bean
    public OrderMachine orderMachine() {
        return new DefaultOrderMachine();
    }

    /**
     * Starts the context and moves two orders along.
     *
     * @param args Unused
     */
    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(OrderExample.class)) {
            OrderMachine machine = context.getBean(OrderMachine.class);
            machine.addEventListener(new OrderListener());

            Order first = machine.create("A-1");
            Order second = machine.create("B-2");
            System.out.println("created: " + first + ", " + second);
            machine.pay(first);
            System.out.println("pay A-1: " + first);
            System.out.println("isAllowed(ship, PAID): " + machine.isAllowed("ship", "PAID"));
            System.out.println("isAllowed(cancel, NEW): " + machine.isAllowed("cancel", "NEW"));
            try {
                // ship has no transition from NEW; catching the common FiniteStateMachineException
                // also covers the security refusal in the next block.
                machine.ship(second);
            } catch (FiniteStateMachineException ex) {
                System.out.println("ship B-2 refused: " + ex.getMessage() + "; " + second);
            }
            try {
                machine.cancel(second);
            } catch (FiniteStateMachineException ex) {
                System.out.println("cancel B-2 refused: " + ex.getMessage() + "; " + second);
            }
            // The authentication stays on this thread until main ends.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                    "admin", null, AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
            machine.cancel(second);
            System.out.println("cancel B-2 as ROLE_ADMIN: " + second);
            machine.ship(first);
            System.out.println("ship A-1: " + first);
        }
    }
}
