/*
 * A named, typed value owned by a node. Its path joins the parent id and the name with a dot, so
 * "a" and "x" give "a.x".
 */
package eu.lanletix.daccosim.model;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.view.Port;

public class Variable {
    private final GraphNode parent;
    private final String id;
    private final DataType type;
    private Object value;

    public Variable(GraphNode parent, Port port) {
        this.parent = parent;
        this.id = port.name();
        this.type = port.type();
        // The start value is parsed from the port's text by type, so an empty text gives the
        // type's zero.
        this.value = type.parse(port.value());
    }

    public String id() {
        return id;
    }

    public String path() {
        return parent.id() + "." + id;
    }

    public GraphNode parent() {
        return parent;
    }

    public DataType type() {
        return type;
    }

    public Object value() {
        return value;
    }

    /**
     * Stores any object as given; the type is not checked.
     */
    public void value(Object value) {
        this.value = value;
    }
}
