package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.view.Node;

/**
 * Its inputs hold the values handed out of the graph.
 */
public class ExternalOutput extends GraphNode {

    /**
     * Has no behaviour: its inputs only hold what arrows write.
     */
    public ExternalOutput(Node node) {
        super(node);
    }
}
