package cat.gencat.ofiarq.fsm.example;

import cat.gencat.ofiarq.fsm.AbstractListenableFiniteStateMachine;
import cat.gencat.ofiarq.fsm.annotations.Event;
import cat.gencat.ofiarq.fsm.annotations.FiniteStateMachineRules;
import cat.gencat.ofiarq.fsm.annotations.Initiator;

/**
 * The machine of orders, driven by the rules of <code>order.scxml</code>. The
 * engine moves each order to the target state after its event method.
 */
@FiniteStateMachineRules("order.scxml")
public class DefaultOrderMachine extends AbstractListenableFiniteStateMachine<Order, String>
        implements OrderMachine {

    @Initiator
    @Override
    public Order create(String id) {
        // The new order's state is null; the engine sets the initial state of the rules after this
        // returns.
        return new Order(id);
    }

    /**
     * The bodies are empty: the engine checks the transition and then sets the target state
     * itself.
     */
    @Event("pay")
    @Override
    public void pay(Order order) {
    }

    @Event("ship")
    @Override
    public void ship(Order order) {
    }

    @Event("cancel")
    @Override
    public void cancel(Order order) {
    }

    @Override
    public String getContextState(Order order) {
        return order.getState();
    }

    @Override
    public void setContextState(Order order, String state) {
        order.setState(state);
    }

    @Override
    public String objectToStateId(String state) {
        // State objects are their own ids.
        return state;
    }

    @Override
    public String stateIdToObject(String stateId) {
        return stateId;
    }

    /**
     * Answered by the engine on the proxy; the bean itself is never asked.
     */
    @Override
    public boolean isAllowed(String event, String state) {
        return false;
    }
}
