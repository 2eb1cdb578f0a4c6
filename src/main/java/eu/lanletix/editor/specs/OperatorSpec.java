/*
 * Base spec for operator blocks. It holds a list of input variables and a type name that defaults
 * to Real. The copy constructor copies every input. The operator kind and the single output are
 * derived from the subclass and from that type.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.editor.Spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OperatorSpec implements Spec {

	protected List<VariableSpec> inputs = new ArrayList<>();
	protected String type = DataType.Real.toString();

	public OperatorSpec() {
	}

	public OperatorSpec(OperatorSpec toBeCloned) {
		type = toBeCloned.type;
		// Each input goes through VariableSpec's copy constructor, so editing a copy's inputs
		// leaves the original's untouched.
		toBeCloned.inputs.forEach(i -> inputs.add(new VariableSpec(i)));
	}

	public List<VariableSpec> getInputs() {
		return inputs;
	}

	public void setInputs(List<VariableSpec> inputs) {
		this.inputs = inputs;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Adder, Multiplier, Gain or Offset, after the class name.
	 */
	public Operator.Kind kind() {
		// The kind is the simple class name with "Spec" removed, so AdderSpec gives Adder. Any
		// subclass whose stripped name is not a Kind constant makes valueOf throw
		// IllegalArgumentException.
		return Operator.Kind.valueOf(getClass().getSimpleName().replace("Spec", ""));
	}

	/**
	 * One output of the operator's type.
	 */
	public List<VariableSpec> getOutputs() {
		// A new list is built on every call from the current type, so the output follows setType.
		// The returned list is immutable.
		return Collections.singletonList(new VariableSpec("output", type, "0.0"));
	}

}
