package cat.gencat.ofiarq.fsm.example;

import cat.gencat.ofiarq.fsm.ListenableFiniteStateMachine;

/**
 * The machine of orders, as callers reach it through its proxy.
 */
public interface OrderMachine extends ListenableFiniteStateMachine<Order, String> {
    /**
     * @param id Identifier of the order
     * @return A new order
     */
    Order create(String id);

    /**
     * @param order The order that is paid
     */
    void pay(Order order);

    /**
     * @param order The order that is shipped
     */
    void ship(Order order);

    /**
     * @param order The order that is cancelled
     */
    void cancel(Order order);
}
