package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.model.GraphNode;

/**
 * Values handed out of the graph: its variables are inputs.
 */
public class ExternalOutput extends Node {

    public ExternalOutput(String id) {
        super(id);
    }

    @Override
    GraphNode commit() {
        return new eu.lanletix.daccosim.model.nodes.ExternalOutput(this);
    }
}
