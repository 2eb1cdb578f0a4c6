/*
 * Describes an arithmetic block whose kind, data type and value text are fixed at construction;
 * ports adds its ports afterwards, and commit hands the whole description to the executable
 * operator.
 */
package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.GraphNode;

public class Operator extends Node {
    public enum Kind { Adder, Multiplier, Gain, Offset }

    private final Kind kind;
    private final DataType type;
    private final String value;

    public Operator(String id, Kind kind, DataType type, String value) {
        super(id);
        this.kind = kind;
        this.type = type;
        this.value = value;
    }

    /**
     * Adds the inputs "input_i"; adders and multipliers get one "output", gains and offsets one
     * "output_i" per input.
     */
    public Operator ports(int count) {
        // Each call appends to the lists, so calling it twice doubles the ports. Example: a Gain
        // with count 2 gets input_0, input_1, output_0 and output_1, while an Adder with count 2
        // gets input_0, input_1 and output.
        for (int i = 0; i < count; i++) {
            inputs().add(new Port("input_" + i, type, "0.0"));
            if (kind == Kind.Gain || kind == Kind.Offset) outputs().add(new Port("output_" + i, type, "0.0"));
        }
        // Runs whatever the count, so with a count of 0 an adder or multiplier still gets its
        // single output and no inputs.
        if (kind == Kind.Adder || kind == Kind.Multiplier) outputs().add(new Port("output", type, "0.0"));
        return this;
    }

    public Kind kind() {
        return kind;
    }

    public DataType type() {
        return type;
    }

    public String value() {
        return value;
    }

    @Override
    GraphNode commit() {
        return new eu.lanletix.daccosim.model.nodes.Operator(this);
    }
}
