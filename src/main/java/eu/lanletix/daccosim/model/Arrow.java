/*
 * Links one variable to one input: transfer copies the source's current value object onto the
 * input, with no conversion.
 */
package eu.lanletix.daccosim.model;

public class Arrow {
    private final Variable from;
    private final Input to;

    public Arrow(Variable from, Input to) {
        this.from = from;
        this.to = to;
    }

    public Variable from() {
        return from;
    }

    public Input to() {
        return to;
    }

    public void transfer() {
        to.value(from.value());
    }
}
