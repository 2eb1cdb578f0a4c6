package eu.lanletix.editor.specs;

import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of named variables exchanged with the outside of the graph.
 */
public abstract class ExternalSpec implements Spec {

	private String label;
	private List<VariableSpec> variables = new ArrayList<>();

	ExternalSpec(String prefix) {
		// The first free label among the blocks of the current graph, such as "input0".
		label = EditorUtils.newLabel(prefix);
	}

	/**
	 * The label is copied: a repeated label is reported by the validation.
	 */
	ExternalSpec(ExternalSpec toBeCloned) {
		label = toBeCloned.label;
		// Variables are copied one by one, so the clone's list can change without touching the
		// original.
		toBeCloned.variables.forEach(v -> variables.add(new VariableSpec(v)));
	}

	@Override
	public String getLabel() {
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

	public List<VariableSpec> getVariables() {
		return variables;
	}

	public void setVariables(List<VariableSpec> variables) {
		this.variables = variables;
	}

	@Override
	public String toString() {
		return label;
	}

}
