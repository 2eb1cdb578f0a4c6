/*
 * Serializable name, type and value of one block variable, all kept as strings. The type text
 * names a DataType constant and defaults to Real. dataType() turns it back into the enum.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.view.Port;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

public class VariableSpec implements Serializable {

	private String name = "";
	private String type = DataType.Real.toString();
	private String value = "";

	public VariableSpec() {
	}

	public VariableSpec(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public VariableSpec(VariableSpec toBeCloned) {
		// Strings are immutable, so sharing them gives a copy that is independent of the original.
		this(toBeCloned.name, toBeCloned.type, toBeCloned.value);
	}

	public static List<VariableSpec> listOf(List<Port> ports) {
		// Keeps the ports' order and stores each port's type as its enum name.
		return ports.stream().map(p -> new VariableSpec(p.name(), p.type().toString(), p.value())).collect(Collectors.toList());
	}

	public DataType dataType() {
		// A type text that is not exactly a DataType constant name makes valueOf throw
		// IllegalArgumentException.
		return DataType.valueOf(type);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Only the name is shown, which is why a list of these prints as "[x, y]".
		return name;
	}

}
