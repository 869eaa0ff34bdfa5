package cat.gencat.ofiarq.fsm.example;

/**
 * An order, which keeps its state in a field.
 */
public class Order {
    private final String id;
    /**
     * Null until a new order is given the initial state; the machine reaches it through
     * getContextState and setContextState.
     */
    private String state;

    /**
     * @param id Identifier of the order
     */
    public Order(String id) {
        this.id = id;
    }

    /**
     * @return The identifier of the order
     */
    public String getId() {
        return id;
    }

    /**
     * @return The state of the order
     */
    public String getState() {
        return state;
    }

    /**
     * @param state The new state of the order
     */
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "order " + id + " [" + state + "]";
    }
}
