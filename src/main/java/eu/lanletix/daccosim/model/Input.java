package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.view.Port;

/**
 * A variable that arrows write to.
 */
public class Input extends Variable {

    /**
     * Only this type can be the target of Graph.connect.
     */
    public Input(GraphNode parent, Port port) {
        super(parent, port);
    }
}
