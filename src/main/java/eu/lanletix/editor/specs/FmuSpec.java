/*
 * The value of an FMU block: its label, the file name of its FMU in the working folder, its input,
 * output and other variables, and its flow variable names. A new block takes the first free "fmu"
 * label by scanning the editor graph. The copy constructor gives the clone its own VariableSpec
 * objects. An empty file name means no FMU has been chosen, and save() leaves such blocks out of
 * the archive.
 */
package eu.lanletix.editor.specs;

import eu.lanletix.editor.EditorUtils;
import eu.lanletix.editor.Spec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FmuSpec implements Spec {

	private static final String ID_PREFIX = "fmu";

	/**
	 * This initializer also runs before the copy constructor's body, so a copy first scans for a
	 * new label and then overwrites it.
	 */
	private String label = EditorUtils.newLabel(ID_PREFIX);
	private String fileName = "";
	private List<VariableSpec> inputs = new ArrayList<>();
	private List<VariableSpec> outputs = new ArrayList<>();
	private List<VariableSpec> variables = new ArrayList<>();
	/**
	 * Names only, not VariableSpec objects.
	 */
	private List<String> flowVariables = new ArrayList<>();

	public FmuSpec() {
	}

	/**
	 * The label is copied: a repeated FMU label is reported by the validation.
	 */
	public FmuSpec(FmuSpec toBeCloned) {
		label = toBeCloned.label;
		fileName = toBeCloned.fileName;
		toBeCloned.inputs.forEach(i -> inputs.add(new VariableSpec(i)));
		toBeCloned.outputs.forEach(i -> outputs.add(new VariableSpec(i)));
		toBeCloned.variables.forEach(i -> variables.add(new VariableSpec(i)));
		// The name strings are shared, but the list is the clone's own.
		flowVariables.addAll(toBeCloned.flowVariables);
	}

	/**
	 * The copy of the FMU inside the editor's current file.
	 */
	public File file() {
		// Needs an editor with an open file; the returned file is not checked for existence.
		return EditorUtils.getEditor().getFile().fmuFile(fileName);
	}

	public String fileName() {
		return fileName;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<VariableSpec> getInputs() {
		return inputs;
	}

	public void setInputs(List<VariableSpec> inputs) {
		this.inputs = inputs;
	}

	public List<VariableSpec> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<VariableSpec> outputs) {
		this.outputs = outputs;
	}

	public List<VariableSpec> getVariables() {
		return variables;
	}

	public void setVariables(List<VariableSpec> variables) {
		this.variables = variables;
	}

	public List<String> getFlowVariables() {
		return flowVariables;
	}

	public void setFlowVariables(List<String> flowVariables) {
		this.flowVariables = flowVariables;
	}

	@Override
	public String toString() {
		return label;
	}

}
