package cat.gencat.ofiarq.fsm.example;

import cat.gencat.ofiarq.fsm.AbstractEventDispatcher;
import cat.gencat.ofiarq.fsm.annotations.EventProcessor;

/**
 * Prints what the order machine tells it.
 */
public class OrderListener extends AbstractEventDispatcher<Order, String> {

    /**
     * @param order The order just created
     */
    @EventProcessor("@Initiator")
    public void created(Order order) {
        // The previous state may be left out of a processor's parameters.
        System.out.println("  listener: created " + order);
    }

    /**
     * @param order The order just paid
     * @param previousState Its state before
     */
    @EventProcessor("pay")
    public void paid(Order order, String previousState) {
        System.out.println("  listener: paid " + order + ", was " + previousState);
    }

    @Override
    public void defaultEventHandler(String event, Order order, String previousState) {
        // Gets every event without a processor here, such as ship and cancel.
        System.out.println("  listener: " + event + " on " + order + ", was " + previousState);
    }
}
