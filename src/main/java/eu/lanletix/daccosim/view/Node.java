/*
 * Holds the shared state of every node description: a fixed id and three live port lists (inputs,
 * outputs and other variables) that subclasses fill before commit turns the node into an
 * executable GraphNode.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.model.GraphNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Node implements Serializable {
    private final String id;
    private final List<Port> inputs = new ArrayList<>();
    private final List<Port> outputs = new ArrayList<>();
    private final List<Port> variables = new ArrayList<>();

    /**
     * Package-private, so only node kinds in this package can be created.
     */
    Node(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public List<Port> inputs() {
        return inputs;
    }

    public List<Port> outputs() {
        return outputs;
    }

    public List<Port> variables() {
        return variables;
    }

    /**
     * The executable node, built without loading anything.
     */
    abstract GraphNode commit();
}
