/*
 * Tests that copying blocks the way a paste does gives new specs. The copied arrow points at the
 * copied blocks, and a copied label that is taken is replaced. A second test checks that each
 * operator's text symbol depends on its type, and how gain and offset values are shown.
 */
package eu.lanletix.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxGraph;

import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.MultiplierSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;

import org.junit.jupiter.api.Test;

class EditTest {

    @Test
    void copiedBlocksHaveTheirOwnSpecsAndLabels() throws Exception {
        Editor editor = TestGraphs.editor();
        mxGraph graph = editor.getGraphComponent().getGraph();
        Object adder = editor.insertBlock(new AdderSpec(), 0, 0);
        Object gain = TestGraphs.gain(editor, "2");
        ArrowSpec arrow = TestGraphs.arrow(editor, adder, gain, "output", "input_0");
        // as a paste does
        Object[] copies = editor.getGraphComponent().importCells(new Object[]{adder, gain, graph.getEdges(adder)[0]}, 10, 10, null, null);
        // The copies come back in the order they were passed in: adder, gain, then the edge.
        AdderSpec original = (AdderSpec) ((mxICell) adder).getValue();
        AdderSpec copy = (AdderSpec) ((mxICell) copies[0]).getValue();
        ArrowSpec arrowCopy = (ArrowSpec) ((mxICell) copies[2]).getValue();
        assertNotSame(original, copy);
        // The original keeps adder0, so the copy is renumbered.
        assertEquals("adder1", copy.label());
        assertNotSame(arrow, arrowCopy);
        // The copied arrow's source is the copied adder, not the original.
        assertSame(copy, arrowCopy.source());
        assertEquals("output -> input_0", arrowCopy.getConnections().get(0).toString());
        // a label counted twice is replaced when it is read
        copy.setLabel("adder0");
        // Reading the label gives adder1 again, because adder0 belongs to the original.
        assertEquals("adder1", copy.getLabel());
        assertEquals("adder0", original.getLabel());
    }

    @Test
    void operatorSymbolsFollowTheirType() {
        AdderSpec adder = new AdderSpec();
        MultiplierSpec multiplier = new MultiplierSpec();
        GainSpec gain = new GainSpec();
        OffsetSpec offset = new OffsetSpec();
        gain.setValue("123456.0");
        offset.setValue("2.5");
        // Real types give "+" for adder and offset and "x" for multiplier and gain. The gain's
        // value 123456.0 is shortened to 1.2e+05, and gain and offset values follow a line break.
        assertEquals("+ x x\n1.2e+05 +\n2.5", adder + " " + multiplier + " " + gain + " " + offset);
        for (OperatorSpec spec : new OperatorSpec[]{adder, multiplier, gain, offset}) spec.setType("Boolean");
        // Boolean types give "v" and "^", and the gain's value is then shown as stored.
        assertEquals("v ^ ^\n123456.0 v\n2.5", adder + " " + multiplier + " " + gain + " " + offset);
    }
}
