/*
 * Base of the executable nodes. The constructor copies the view node's id and turns its ports, in
 * order, into Inputs for inputs and plain Variables otherwise, each owned by this node so that
 * paths read id.name. initialize and terminate do nothing here, and subclasses override what they
 * need.
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.view.Node;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphNode {
    private final String id;
    private final List<Input> inputs = new ArrayList<>();
    private final List<Variable> outputs = new ArrayList<>();
    private final List<Variable> variables = new ArrayList<>();

    protected GraphNode(Node node) {
        id = node.id();
        node.inputs().forEach(p -> inputs.add(new Input(this, p)));
        node.outputs().forEach(p -> outputs.add(new Variable(this, p)));
        node.variables().forEach(p -> variables.add(new Variable(this, p)));
    }

    public String id() {
        return id;
    }

    public List<Input> inputs() {
        return inputs;
    }

    public List<Variable> outputs() {
        return outputs;
    }

    public List<Variable> variables() {
        return variables;
    }

    public void initialize(double startTime) {
    }

    /**
     * Computes the outputs from the inputs; only operators do.
     */
    public void evaluate() {
    }

    public void terminate() {
    }
}
