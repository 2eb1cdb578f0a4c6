/*
 * A settings bean: getters and setters for mxCodec, and short accessors for readers. Defaults are
 * a run from 0 to 10 with a step of 0.1, a minimum step of 1e-4, a maximum step of 1.0, the
 * Constant stepper, no stepper variables, export off and empty notes.
 */
package eu.lanletix.editor.specs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The run settings of a graph, with its notes.
 */
public class ConfigurationSpec implements Serializable {

	private double startTime = 0.0;
	private double stopTime = 10.0;
	private double step = 0.1;
	private double minStep = 1e-4;
	private double maxStep = 1.0;
	/** "Constant" or "Euler" */
	private String stepperMethod = "Constant";
	/**
	 * A LinkedHashMap keeps variables in the order they were added.
	 */
	private Map<String, Double> stepperVariables = new LinkedHashMap<>();
	private boolean export = false;
	/**
	 * The paths of the variables to write to the CSV.
	 */
	private List<String> variablesToExport = new ArrayList<>();
	private String notes = "";

	public boolean export() {
		return export;
	}

	public List<String> variablesToExport() {
		return variablesToExport;
	}

	/**
	 * Variable -> tolerance. mxCodec reads the tolerances back as text, so they are turned into
	 * numbers here.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Map<String, Double> stepperVariables() {
		((Map<String, Object>) (Map) stepperVariables).replaceAll((k, v) -> Double.valueOf(v.toString()));
		// A text value "0.01" becomes the Double 0.01, and values that are already numbers parse
		// back unchanged. Non-numeric text throws NumberFormatException, and a null value throws
		// NullPointerException. The map is converted in place, while getStepperVariables() returns
		// it as stored.
		return stepperVariables;
	}

	public String stepperMethod() {
		return stepperMethod;
	}

	public String notes() {
		return notes;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public double getStopTime() {
		return stopTime;
	}

	public void setStopTime(double stopTime) {
		this.stopTime = stopTime;
	}

	public double getStep() {
		return step;
	}

	public void setStep(double step) {
		this.step = step;
	}

	public double getMinStep() {
		return minStep;
	}

	public void setMinStep(double minStep) {
		this.minStep = minStep;
	}

	public double getMaxStep() {
		return maxStep;
	}

	public void setMaxStep(double maxStep) {
		this.maxStep = maxStep;
	}

	public String getStepperMethod() {
		return stepperMethod;
	}

	public void setStepperMethod(String stepperMethod) {
		this.stepperMethod = stepperMethod;
	}

	public Map<String, Double> getStepperVariables() {
		return stepperVariables;
	}

	public void setStepperVariables(Map<String, Double> stepperVariables) {
		this.stepperVariables = stepperVariables;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public List<String> getVariablesToExport() {
		return variablesToExport;
	}

	public void setVariablesToExport(List<String> variablesToExport) {
		this.variablesToExport = variablesToExport;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

}
