/*
 * Multiplier operator block that starts with two Real inputs, input_0 and input_1, both defaulting
 * to "0.0", and takes a label built from the "multiplier" prefix. getLabel replaces a label shared
 * by more than one block. toString gives the drawn symbol.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.editor.EditorUtils;

public class MultiplierSpec extends OperatorSpec {

	private static final String ID_PREFIX = "multiplier";

	private String label = EditorUtils.newLabel(ID_PREFIX);

	public MultiplierSpec() {
		inputs.add(new VariableSpec("input_0", DataType.Real.toString(), "0.0"));
		inputs.add(new VariableSpec("input_1", DataType.Real.toString(), "0.0"));
	}

	/**
	 * The label is not copied; the field initializer gives the clone a fresh one.
	 */
	public MultiplierSpec(MultiplierSpec toBeCloned) {
		super(toBeCloned);
	}

	@Override
	public String getLabel() {
		// Unlike label(), this may change the label as a side effect.
		if (EditorUtils.labelCount(label) > 1) {
			label = EditorUtils.newLabel(ID_PREFIX);
		}
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public String toString() {
		// "^" for Boolean blocks, otherwise "x".
		if (DataType.valueOf(type).equals(DataType.Boolean)) {
			return "^";
		}
		return "x";
	}

}
