/*
 * Tests GraphChecker on the two-FMU graph. A correct graph passes and loses the export variables
 * that do not exist. For each rule, one change to a fresh graph makes the check log exactly that
 * rule's message.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mxgraph.view.mxGraph;

import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidateTest {

    /**
     * Receives the editor, its graph and the first two blocks, a and b.
     */
    interface Change {
        void apply(Editor editor, mxGraph graph, Object a, Object b) throws Exception;
    }

    private static List<String> check(Editor editor) throws Exception {
        // The logged messages are the check's result; graphNotCheck returns true when a fault is
        // found.
        return TestGraphs.logged(editor, () -> GraphChecker.graphNotCheck(editor));
    }

    @Test
    void aCorrectGraphPassesAndMissingExportVariablesArePruned() throws Exception {
        Editor editor = TestGraphs.twoFmusAndAGain();
        EditorUtils.configuration().setExport(true);
        // "b.gone" names no variable, and "b.x" is an output of FMU b.
        EditorUtils.configuration().variablesToExport().addAll(List.of("b.gone", "b.x"));
        assertEquals(List.of(), check(editor));
        assertFalse(GraphChecker.graphNotCheck(editor));
        // The missing name is dropped and the existing one is kept.
        assertEquals(List.of("b.x"), EditorUtils.configuration().variablesToExport());
    }

    @Test
    void eachRuleReportsTheFirstFault() throws Exception {
        // LinkedHashMap runs the faults in the order written, which makes a failing case easy to
        // find.
        Map<String, Change> faults = new LinkedHashMap<>();
        // An FMU spec with no file gets the default label fmu0 and fails on its path.
        faults.put("Path of fmu fmu0 is wrong", (e, g, a, b) -> e.insertBlock(new FmuSpec(), 0, 0));
        faults.put("Graph does not have any block", (e, g, a, b) -> g.removeCells(g.getChildCells(g.getDefaultParent())));
        // The clone carries label a, so two blocks share that id.
        faults.put("Some blocks have the same id: a", (e, g, a, b) -> g.addCells(g.cloneCells(new Object[]{a})));
        faults.put("Some arrows are not connected", (e, g, a, b) -> TestGraphs.arrow(e, a, null, "y", "u"));
        faults.put("Some arrows have no connections defined", (e, g, a, b) -> TestGraphs.arrow(e, a, b));
        faults.put("a.z used in a connection does not exist", (e, g, a, b) -> TestGraphs.arrow(e, a, b, "z", "u"));
        // A Boolean variable connected to FMU b's Real input u.
        faults.put("Type mismatch in connection: input0.on -> b.u", (e, g, a, b) -> {
            ExternalInputSpec input = new ExternalInputSpec();
            input.getVariables().add(new VariableSpec("on", "Boolean", "true"));
            TestGraphs.arrow(e, e.insertBlock(input, 0, 0), b, "on", "u");
        });
        // An adder with no arrow into it.
        faults.put("Some operators have no input connected", (e, g, a, b) -> e.insertBlock(new AdderSpec(), 0, 0));
        faults.put("Simulation is marked for exportation but variable list is empty", (e, g, a, b) -> EditorUtils.configuration().setExport(true));
        // The only stepper variable does not exist, and the check reports the list as empty.
        faults.put("Simulation is using a dynamic stepper but stepper variable list is empty", (e, g, a, b) -> {
            EditorUtils.configuration().setStepperMethod("Euler");
            EditorUtils.configuration().stepperVariables().put("b.gone", 0.1);
        });
        faults.put("Simulation is using a dynamic stepper but there are non-compatible FMUs", (e, g, a, b) -> {
            EditorUtils.configuration().setStepperMethod("Euler");
            EditorUtils.configuration().stepperVariables().put("b.x", 0.1);
            // c's FMU declares canGetAndSetFMUstate false, which Euler stepping does not accept.
            TestGraphs.arrow(e, TestGraphs.fmu(e, "c", TestGraphs.fmu("stateless", false, null)), a, "x", "u");
        });
        for (Map.Entry<String, Change> fault : faults.entrySet()) {
            // Each fault starts from a new graph, so no change carries over to the next rule.
            Editor editor = TestGraphs.twoFmusAndAGain();
            mxGraph graph = editor.getGraphComponent().getGraph();
            // Child vertices come in insertion order: a, b, then the gain.
            Object[] fmus = graph.getChildVertices(graph.getDefaultParent());
            fault.getValue().apply(editor, graph, fmus[0], fmus[1]);
            // Exactly one message is expected, so a single change must not trip any other rule.
            assertEquals(List.of(fault.getKey()), check(editor));
        }
    }
}
