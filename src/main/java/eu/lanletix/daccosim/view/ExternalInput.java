package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.model.GraphNode;

/**
 * Its variables, outputs, are fed from outside the graph.
 */
public class ExternalInput extends Node {

    public ExternalInput(String id) {
        super(id);
    }

    @Override
    GraphNode commit() {
        return new eu.lanletix.daccosim.model.nodes.ExternalInput(this);
    }
}
