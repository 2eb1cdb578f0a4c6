/*
 * Validates the editor's block graph before it is used. graphNotCheck returns true when the editor
 * is null or any check fails, and false only when every check passes. It first prunes stale export
 * and stepper variable names from the configuration, then runs the checks in a fixed order and
 * stops at the first failure. Each failing check shows one error dialog, so the user sees one
 * problem at a time. The graph and configuration come from EditorUtils static accessors; the
 * editor argument is only passed to the error dialog.
 */
package eu.lanletix.editor;

import eu.lanletix.daccosim.DaccosimUtils;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConnectionSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javafmi.modeldescription.v2.Capabilities;

class GraphChecker {

	/**
	 * Positive checks (fmuPathsExist, thereAreVertexes, arrows…) return true when the graph is
	 * fine, and negative ones return true on failure, which is why some calls are negated.
	 */
	static boolean graphNotCheck(Editor editor) {
		if (editor == null) {
			return true;
		}
		// Pruning runs before the empty-list checks below, so a list whose entries were all stale
		// is then reported as empty.
		removeVariablesToExportIfTheyDontExist();
		removeStepperVariablesIfTheyDontExist();
		// With no vertexes no FMU is found and this passes, so the empty graph is reported by
		// thereAreVertexes instead.
		if (!fmuPathsExist(editor)) {
			return true;
		}
		if (!thereAreVertexes(editor)) {
			return true;
		}
		if (idsAreRepeated(editor)) {
			return true;
		}
		if (!arrowsAreConnected(editor)) {
			return true;
		}
		if (!arrowsHaveConnections(editor)) {
			return true;
		}
		if (connectionsAreIncorrect(editor)) {
			return true;
		}
		if (operatorInputNotConnected(editor)) {
			return true;
		}
		if (operatorOutputNotConnected(editor)) {
			return true;
		}
		if (externalOutputNotConnected(editor)) {
			return true;
		}
		if (externalInputNotConnected(editor)) {
			return true;
		}
		if (exportEnabledWithEmptyVarList(editor)) {
			return true;
		}
		if (dynamicStepperEnabledWithEmptyVarList(editor)) {
			return true;
		}
		if (dynamicStepperEnabledWithNonValidFmus(editor)) {
			return true;
		}
		return false;
	}

	private static boolean fmuPathsExist(Editor editor) {
		// Finds the first FMU with a blank file name or a missing file; the || short-circuits, so
		// file() is not consulted when the name is empty.
		Spec spec = EditorUtils.vertexesOf().stream()
				.filter(v -> isAnFmu(v) && (((FmuSpec) v).fileName().isEmpty() || !((FmuSpec) v).file().exists()))
				.findFirst().orElse(null);
		if (spec == null) {
			return true;
		}
		EditorUtils.showErrorDialog(editor, "Path of fmu " + spec.getLabel() + " is wrong");
		return false;
	}

	private static boolean thereAreVertexes(Editor editor) {
		if (EditorUtils.vertexesOf().size() > 0) {
			return true;
		}
		EditorUtils.showErrorDialog(editor, "Graph does not have any block");
		return false;
	}

	/**
	 * Operators are skipped, so two operators with the same label pass here. For non-operator
	 * labels "a", "b", "a", the dialog names "a" when it reaches the third block.
	 */
	private static boolean idsAreRepeated(Editor editor) {
		Set<String> ids = new HashSet<>();
		for (Spec spec : EditorUtils.vertexesOf()) {
			String label = spec.getLabel();
			if (isAnOperator(spec)) {
				continue;
			}
			if (!ids.contains(label)) {
				ids.add(label);
			} else {
				EditorUtils.showErrorDialog(editor, "Some blocks have the same id: " + label);
				return true;
			}
		}
		return false;
	}

	private static boolean arrowsAreConnected(Editor editor) {
		// allMatch is true on an empty list, so a graph without arrows passes.
		boolean match = EditorUtils.arrowsOf().stream().allMatch(ArrowSpec::isConnected);
		if (!match) {
			EditorUtils.showErrorDialog(editor, "Some arrows are not connected");
		}
		return match;
	}

	private static boolean arrowsHaveConnections(Editor editor) {
		// An arrow needs at least one variable connection; noneMatch is true when there are no
		// arrows.
		boolean match = EditorUtils.arrowsOf().stream().noneMatch(a -> a.getConnections().isEmpty());
		if (!match) {
			EditorUtils.showErrorDialog(editor, "Some arrows have no connections defined");
		}
		return match;
	}

	private static boolean connectionsAreIncorrect(Editor editor) {
		List<ArrowSpec> arrows = EditorUtils.arrowsOf();
		for (ArrowSpec arrow : arrows) {
			if (connectionsAreIncorrect(editor, arrow)) {
				return true;
			}
		}
		return false;
	}

	private static boolean connectionsAreIncorrect(Editor editor, ArrowSpec arrow) {
		// anyMatch stops at the first bad connection, so at most one dialog is shown per arrow.
		return arrow.getConnections().stream().anyMatch(c -> connectionIsIncorrect(editor, arrow, c));
	}

	/**
	 * Variables are looked up by name on the arrow's source and target blocks; a missing source is
	 * reported before a missing target, and both must exist before their data types are compared.
	 */
	private static boolean connectionIsIncorrect(Editor editor, ArrowSpec arrow, ConnectionSpec connection) {
		VariableSpec fromVariable = EditorUtils.variableOf(arrow.source(), connection.getFrom());
		VariableSpec toVariable = EditorUtils.variableOf(arrow.target(), connection.getTo());
		if (fromVariable == null) {
			EditorUtils
					.showErrorDialog(editor,
							arrow.source().label() + "." + connection.getFrom()
									+ " used in a connection does not exist");
			return true;
		}
		if (toVariable == null) {
			EditorUtils.showErrorDialog(editor,
					arrow.target().label() + "." + connection.getTo() + " used in a connection does not exist");
			return true;
		}
		if (fromVariable.dataType() != toVariable.dataType()) {
			EditorUtils
					.showErrorDialog(editor,
							"Type mismatch in connection: " + arrow.source().label() + "." + connection.getFrom()
									+ " -> " + arrow.target().label() + "." + connection.getTo());
			return true;
		}
		return false;
	}

	private static boolean operatorInputNotConnected(Editor editor) {
		Set<Spec> specSet = EditorUtils.arrowTargets();
		// Each operator must be the target of at least one arrow, that is, have some input wired.
		boolean match = EditorUtils.vertexesOf().stream().anyMatch(c -> isAnOperator(c) && !specSet.contains(c));
		if (match) {
			EditorUtils.showErrorDialog(editor, "Some operators have no input connected");
		}
		return match;
	}

	private static boolean isAnOperator(Spec spec) {
		return spec instanceof OperatorSpec;
	}

	private static boolean isAnFmu(Spec spec) {
		return spec instanceof FmuSpec;
	}

	private static boolean operatorOutputNotConnected(Editor editor) {
		Set<Spec> specSet = EditorUtils.arrowSources();
		// Each operator must also be the source of at least one arrow.
		boolean match = EditorUtils.vertexesOf().stream().anyMatch(c -> isAnOperator(c) && !specSet.contains(c));
		if (match) {
			EditorUtils.showErrorDialog(editor, "Some operators have no output connected");
		}
		return match;
	}

	private static boolean externalInputNotConnected(Editor editor) {
		Set<Spec> specSet = EditorUtils.arrowSources();
		// An external input feeds the graph, so it must be the source of some arrow.
		boolean match = EditorUtils.vertexesOf().stream()
				.anyMatch(c -> c instanceof ExternalInputSpec && !specSet.contains(c));
		if (match) {
			EditorUtils.showErrorDialog(editor, "Some external inputs are not connected");
		}
		return match;
	}

	private static boolean externalOutputNotConnected(Editor editor) {
		Set<Spec> specSet = EditorUtils.arrowTargets();
		// An external output receives from the graph, so it must be the target of some arrow.
		boolean match = EditorUtils.vertexesOf().stream()
				.anyMatch(c -> c instanceof ExternalOutputSpec && !specSet.contains(c));
		if (match) {
			EditorUtils.showErrorDialog(editor, "Some external outputs are not connected");
		}
		return match;
	}

	private static void removeVariablesToExportIfTheyDontExist() {
		if (!EditorUtils.configuration().export()) {
			return;
		}
		// The list from the configuration is edited in place.
		List<String> variables = EditorUtils.configuration().variablesToExport();
		// Iterates over a copy so removing from the live list does not disturb the stream; each
		// copied entry triggers its own remove, so duplicated stale names are all removed.
		new ArrayList<>(variables).stream().filter(v -> !EditorUtils.variableIsDefined(v))
				.forEach(variables::remove);
	}

	private static void removeStepperVariablesIfTheyDontExist() {
		// Pruning is skipped only when export is off and the stepper is "Constant".
		if (!EditorUtils.configuration().export() && EditorUtils.configuration().stepperMethod().equals("Constant")) {
			return;
		}
		Map<String, Double> variables = EditorUtils.configuration().stepperVariables();
		// Key set copied for the same reason as above; stale keys are removed from the live map.
		new ArrayList<>(variables.keySet()).stream().filter(v -> !EditorUtils.variableIsDefined(v))
				.forEach(variables::remove);
	}

	private static boolean exportEnabledWithEmptyVarList(Editor editor) {
		// Fails only when export is on and no variables remain after pruning.
		boolean result = EditorUtils.configuration().export() && EditorUtils.configuration().variablesToExport().isEmpty();
		if (result) {
			EditorUtils.showErrorDialog(editor, "Simulation is marked for exportation but variable list is empty");
		}
		return result;
	}

	private static boolean dynamicStepperEnabledWithEmptyVarList(Editor editor) {
		// Any stepper method other than "Constant" counts as dynamic.
		boolean result = !EditorUtils.configuration().stepperMethod().equals("Constant")
				&& EditorUtils.configuration().stepperVariables().isEmpty();
		if (result) {
			EditorUtils.showErrorDialog(editor,
					"Simulation is using a dynamic stepper but stepper variable list is empty");
		}
		return result;
	}

	private static boolean dynamicStepperEnabledWithNonValidFmus(Editor editor) {
		if (EditorUtils.configuration().stepperMethod().equals("Constant")) {
			return false;
		}
		// Each FMU's model description is read from its file, and anyMatch stops at the first FMU
		// lacking either state get/set or variable step-size support.
		boolean result = EditorUtils.getCellSpecs().filter(b -> b instanceof FmuSpec).map(b -> (FmuSpec) b)
				.map(f -> DaccosimUtils.getModelDescription(f.file()))
				.map(m -> m.getCoSimulation().capabilities())
				.anyMatch(c -> !c.check(Capabilities.CanGetAndSetFMUState)
						|| !c.check(Capabilities.CanHandleVariableCommunicationStepSize));
		if (result) {
			EditorUtils.showErrorDialog(editor,
					"Simulation is using a dynamic stepper but there are non-compatible FMUs");
		}
		return result;
	}

}
