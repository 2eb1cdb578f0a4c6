/*
 * Offset operator block holding a constant value, "0.0" by default, and its own output list, with
 * a label built from the "offset" prefix. getLabel replaces the label when another block shares
 * it. toString draws "v" for Boolean blocks or "+" for others, with the value on a second line.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class OffsetSpec extends OperatorSpec {

	private static final String ID_PREFIX = "offset";

	private String label = EditorUtils.newLabel(ID_PREFIX);
	private String value = "0.0";
	/**
	 * getOutputs returns this live list, not a copy.
	 */
	private List<VariableSpec> outputs = new ArrayList<>();

	public OffsetSpec() {
	}

	/**
	 * Copies the value and builds a new VariableSpec from each output; the label is fresh from the
	 * initializer.
	 */
	public OffsetSpec(OffsetSpec toBeCloned) {
		super(toBeCloned);
		value = toBeCloned.value;
		toBeCloned.outputs.forEach(i -> outputs.add(new VariableSpec(i)));
	}

	@Override
	public List<VariableSpec> getOutputs() {
		return outputs;
	}

	@Override
	public String getLabel() {
		if (EditorUtils.labelCount(label) > 1) {
			label = EditorUtils.newLabel(ID_PREFIX);
		}
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public String toString() {
		if (DataType.valueOf(type).equals(DataType.Boolean)) {
			return "v\n" + value;
		}
		// Values longer than five characters are shown in scientific notation, so "0.00012"
		// becomes "1.2e-04" while "3" stays as typed. A longer non-numeric value makes parseDouble
		// throw.
		return "+\n"
				+ (value.length() > 5
						? new Formatter(Locale.ENGLISH).format("%1.1e", Double.parseDouble(value)).toString()
						: value);
	}

}
