/*
 * The executable operator built from a view operator. evaluate writes outputs from the current
 * input values, and combine chooses sum or product from the kind and the data type.
 */
package eu.lanletix.daccosim.model.nodes;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.model.GraphNode;
import eu.lanletix.daccosim.model.Input;
import eu.lanletix.daccosim.view.Operator.Kind;

/**
 * Adder (sum; Boolean: or), Multiplier (product; Boolean: and), Gain (output_i = value * input_i;
 * Boolean: and) and Offset (output_i = value + input_i; Boolean: or).
 */
public class Operator extends GraphNode {
    private final Kind kind;
    private final DataType type;
    private final Object value;

    public Operator(eu.lanletix.daccosim.view.Operator operator) {
        super(operator);
        kind = operator.kind();
        type = operator.type();
        // The constant is parsed once, at construction.
        value = type.parse(operator.value());
    }

    @Override
    public void evaluate() {
        if (kind == Kind.Gain || kind == Kind.Offset) {
            // Gain and Offset map input i to output i, so they need at least as many outputs as
            // inputs.
            for (int i = 0; i < inputs().size(); i++) outputs().get(i).value(combine(value, inputs().get(i).value()));
        } else if (!inputs().isEmpty()) {
            Object result = inputs().get(0).value();
            for (Input input : inputs().subList(1, inputs().size())) result = combine(result, input.value());
            outputs().get(0).value(result);
        }
    }

    private Object combine(Object a, Object b) {
        // Gain counts as a product and Offset as a sum.
        boolean sum = kind == Kind.Adder || kind == Kind.Offset;
        if (type == DataType.Boolean) return sum ? (Boolean) a || (Boolean) b : (Boolean) a && (Boolean) b;
        double x = ((Number) a).doubleValue();
        double y = ((Number) b).doubleValue();
        double result = sum ? x + y : x * y;
        // Integer results are rounded, so 7.5 becomes 8. Real results stay doubles.
        return type == DataType.Integer ? (Object) (int) Math.round(result) : (Object) result;
    }
}
