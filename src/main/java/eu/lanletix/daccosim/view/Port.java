package eu.lanletix.daccosim.view;

import eu.lanletix.daccosim.DataType;

import java.io.Serializable;

/**
 * A named variable of a node, with its type and start value.
 */
public class Port implements Serializable {
    /**
     * A port cannot be changed once built. Its start value is kept as text, for every type.
     */
    private final String name;
    private final DataType type;
    private final String value;

    public Port(String name, DataType type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public DataType type() {
        return type;
    }

    public String value() {
        return value;
    }
}
