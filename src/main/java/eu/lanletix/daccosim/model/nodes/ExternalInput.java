package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.view.Node;

/**
 * Its outputs hold the values set from outside the graph.
 */
public class ExternalInput extends GraphNode {

    /**
     * Has no behaviour: its outputs keep their parsed start values unless they are set from
     * outside.
     */
    public ExternalInput(Node node) {
        super(node);
    }
}
