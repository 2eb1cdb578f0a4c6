/*
 * The view node for an FMU, holding its id and path. The second constructor fills the ports from a
 * model description by causality, and commit turns the node into an FMULocal for execution.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.nodes.v2.FMULocal;

import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.modeldescription.v2.ScalarVariable;

public class FMU extends Node {
    private String path;

    public FMU(String id, String path) {
        super(id);
        this.path = path;
    }

    /**
     * Inputs and outputs follow the variables' causality; every other variable is kept apart.
     */
    public FMU(String id, String path, ModelDescription description) {
        this(id, path);
        for (ScalarVariable variable : description.getModelVariables()) {
            // A start value is kept as text through String.valueOf. Without one the text is empty,
            // which parses to the type's zero.
            Port port = new Port(variable.getName(), DataType.of(variable), variable.hasStartValue() ? String.valueOf(variable.getStart()) : "");
            // Causality "input" goes to inputs and "output" to outputs. Any other causality, such
            // as parameter or local, goes to variables.
            if ("input".equals(variable.getCausality())) inputs().add(port);
            else if ("output".equals(variable.getCausality())) outputs().add(port);
            else variables().add(port);
        }
    }

    public String path() {
        return path;
    }

    public void path(String path) {
        this.path = path;
    }

    @Override
    GraphNode commit() {
        return new FMULocal(this);
    }
}
