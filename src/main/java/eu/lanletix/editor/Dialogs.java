/*
 * Builds the modal Swing forms through which the editor changes the specs behind its blocks and
 * arrows, the run settings and flow variables, plus the FMU information, FMU export and run
 * progress windows. Most forms go through showForm, which lays out label and field pairs and
 * reports OK or Cancel, and write back to a spec only after OK. A cancelled form never changes a
 * spec. The active editor and its file come from EditorUtils, FMUs are loaded through
 * SimulationProvider, and a run is shown while an ExecutionThread works.
 */
package eu.lanletix.editor;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxResources;

import eu.lanletix.SimulationProvider;
import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DaccosimUtils;
import eu.lanletix.daccosim.DataType;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.daccosim.view.Operator;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ConnectionSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.ExternalSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;
import eu.lanletix.editor.specs.VariableSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.javafmi.builder.Platform;
import org.javafmi.modeldescription.v2.Capabilities;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.modeldescription.v2.ScalarVariable;
import org.javafmi.wrapper.Simulation;

/**
 * Only static helpers. Each opens its dialog on the calling thread, except showExecDisplay, which
 * queues its work on the event thread.
 */
class Dialogs {

    /**
     * Shows rows of two items (a text becomes a label) above an optional component. OK marks the
     * graph modified.
     */
    private static boolean showForm(Component parent, String title, JComponent below, Object... rows) {
        // With 0 rows and 2 columns the grid wraps items two per line, so rows should come in
        // label and field pairs. For example, "Label", field, "FMU file", field, "", button gives
        // three lines.
        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        // Anything not a Component is shown through toString as a label. An empty string gives a
        // blank cell, which puts a lone button in the field column.
        for (Object item : rows) fields.add(item instanceof Component ? (Component) item : new JLabel(item.toString()));
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(fields, BorderLayout.NORTH);
        // Added to the centre of the BorderLayout, so a table or list takes the space left under
        // the fields.
        if (below != null) panel.add(below);
        boolean ok = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
        // OK alone sets the flag, before the caller checks what was entered.
        if (ok) EditorUtils.getEditor().setModified(true);
        return ok;
    }

    private static boolean setLabel(Component parent, Spec spec, String label) {
        // A label of only spaces counts as empty. Otherwise the trimmed text is stored, so " Pump
        // " becomes "Pump".
        if (label.trim().isEmpty()) {
            EditorUtils.showErrorDialog(parent, "A block needs a label");
            return false;
        }
        spec.setLabel(label.trim());
        return true;
    }

    static void showFmuForm(Component parent, FmuSpec spec) {
        JTextField label = new JTextField(spec.label(), 20);
        JTextField fileName = new JTextField(spec.fileName());
        fileName.setEditable(false);
        // A one-element array lets the button's lambda hand the chosen file back, since a captured
        // local must be effectively final.
        File[] chosen = {null};
        JButton choose = new JButton("Choose FMU...");
        choose.addActionListener(e -> {
            // Opens in the folder of the saved file, or in the current working directory while the
            // file is untitled.
            JFileChooser chooser = new JFileChooser(EditorUtils.getEditor().getWorkingDirectory());
            chooser.setFileFilter(new FileNameExtensionFilter(mxResources.get("fmuFile"), "fmu"));
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                chosen[0] = chooser.getSelectedFile();
                // Only the name is shown here; the FMU is not copied or loaded until the form is
                // confirmed.
                fileName.setText(chosen[0].getName());
            }
        });
        // The label is stored before the FMU is loaded, so if the load fails the new label stays
        // in place.
        if (!showForm(parent, "FMU", null, "Label", label, "FMU file", fileName, "", choose) || !setLabel(parent, spec, label.getText())) {
            return;
        }
        // Without a new choice the spec keeps its current FMU. A spec that never had one gets an
        // error but keeps the label just set.
        if (chosen[0] != null) {
            try {
                chooseFmu(spec, chosen[0]);
            } catch (RuntimeException e) {
                EditorUtils.showErrorDialog(parent, e.getMessage());
            }
        } else if (spec.fileName().isEmpty()) {
            EditorUtils.showErrorDialog(parent, "No FMU chosen for " + spec.label());
        }
    }

    /**
     * Copies the FMU into the editor's file, loads it and takes its ports.
     */
    static void chooseFmu(FmuSpec spec, File chosen) {
        // An empty file name means no FMU was chosen yet; otherwise the provider forgets the
        // simulation of the previous file first.
        if (!spec.fileName().isEmpty()) SimulationProvider.removeSimulation(spec.file());
        // From here on the copy inside the editor's file is what gets loaded and named in the
        // spec, not the file the user picked.
        File copy = EditorUtils.getEditor().getFile().addFmu(chosen);
        Simulation simulation = SimulationProvider.getSimulation(copy);
        // A null simulation means the provider could not load the copy, and the spec's name and
        // ports have not been changed yet.
        if (simulation == null) throw new DaccosimException("Invalid FMU: " + chosen.getName());
        // A view FMU is built only to read the ports from the model description; it is not kept.
        FMU fmu = new FMU(spec.label(), copy.getPath(), (ModelDescription) simulation.getModelDescription());
        // The name and the three port lists are set only after the load has succeeded.
        spec.setFileName(copy.getName());
        spec.setInputs(VariableSpec.listOf(fmu.inputs()));
        spec.setOutputs(VariableSpec.listOf(fmu.outputs()));
        spec.setVariables(VariableSpec.listOf(fmu.variables()));
    }

    static void showOffsetForm(Component parent, OffsetSpec spec) {
        // Gains and offsets carry a value, so they pass its current text and its setter.
        showOperatorForm(parent, spec, spec.getValue(), spec::setValue);
    }

    static void showGainForm(Component parent, GainSpec spec) {
        showOperatorForm(parent, spec, spec.getValue(), spec::setValue);
    }

    static void showOperatorForm(Component parent, OperatorSpec spec) {
        // A null setter disables the value field and skips both the value check and the output
        // rebuild.
        showOperatorForm(parent, spec, null, null);
    }

    /**
     * Label, type, value (gains and offsets) and number of inputs; the ports are made anew.
     */
    private static void showOperatorForm(Component parent, OperatorSpec spec, String value, Consumer<String> setValue) {
        JTextField label = new JTextField(spec.label(), 20);
        JComboBox<DataType> type = new JComboBox<>(new DataType[]{DataType.Real, DataType.Integer, DataType.Boolean});
        // The spec keeps its type as a name, turned back into a DataType here; valueOf throws if
        // the name matches no constant.
        type.setSelectedItem(DataType.valueOf(spec.getType()));
        JTextField valueField = new JTextField(value);
        // Starts at the current input count, raised to at least 1, within the range 1 to 100.
        JSpinner inputs = new JSpinner(new SpinnerNumberModel(Math.max(1, spec.getInputs().size()), 1, 100, 1));
        valueField.setEnabled(setValue != null);
        if (!showForm(parent, "Operator", null, "Label", label, "Type", type, "Value", valueField, "Inputs", inputs)) return;
        DataType dataType = (DataType) type.getSelectedItem();
        try {
            // Parsing only checks the text against the chosen type. The parsed result is
            // discarded, and the text is what gets stored.
            if (setValue != null) dataType.parse(valueField.getText());
        } catch (NumberFormatException e) {
            EditorUtils.showErrorDialog(parent, "Value " + valueField.getText() + " is not " + dataType);
            return;
        }
        if (!setLabel(parent, spec, label.getText())) return;
        // A temporary view Operator, built with the new label, type and count, generates the port
        // lists and is then dropped.
        Operator operator = new Operator(spec.label(), spec.kind(), dataType, valueField.getText())
                .ports((Integer) inputs.getValue());
        spec.setType(dataType.toString());
        spec.setInputs(VariableSpec.listOf(operator.inputs()));
        // Only gains and offsets rebuild their outputs, which number one per input; adders and
        // multipliers keep their existing output list.
        if (setValue != null) {
            setValue.accept(valueField.getText());
            // Cleared and refilled in place rather than replaced, so the spec's own list object
            // stays the same.
            spec.getOutputs().clear();
            spec.getOutputs().addAll(VariableSpec.listOf(operator.outputs()));
        }
    }

    static void showExternalInputForm(Component parent, ExternalInputSpec spec) {
        // External inputs get a Value column for start values; external outputs have only name and
        // type.
        showVariablesForm(parent, spec, "External input", true);
    }

    static void showExternalOutputForm(Component parent, ExternalOutputSpec spec) {
        showVariablesForm(parent, spec, "External output", false);
    }

    private static void showVariablesForm(Component parent, ExternalSpec spec, String title, boolean withValues) {
        JTextField label = new JTextField(spec.label(), 20);
        // The table starts with no rows; the third column exists only when values are shown.
        DefaultTableModel model = new DefaultTableModel(withValues ? new String[]{"Variable", "Type", "Value"} : new String[]{"Variable", "Type"}, 0);
        // Each row is built with three items; DefaultTableModel trims a row to the column count,
        // so the value is dropped when there are only two columns.
        spec.getVariables().forEach(v -> model.addRow(new Object[]{v.getName(), v.getType(), v.getValue()}));
        JTable table = new JTable(model);
        // Type cells are edited with a combo box of every DataType name.
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(Arrays.stream(DataType.values()).map(Enum::name).toArray(String[]::new))));
        JButton add = new JButton("Add variable");
        // A new row starts as an unnamed Real, so it is dropped on OK unless it is given a name.
        add.addActionListener(e -> model.addRow(new Object[]{"", DataType.Real.toString(), "0.0"}));
        JButton remove = new JButton("Remove selected");
        remove.addActionListener(e -> {
            int[] rows = table.getSelectedRows();
            // getSelectedRows is ascending, so removal runs from the highest index down. With rows
            // 1 and 3 selected, row 3 goes first; removing row 1 first would shift the other to
            // index 2.
            for (int i = rows.length - 1; i >= 0; i--) model.removeRow(rows[i]);
        });
        if (!showForm(parent, title, new JScrollPane(table), "Label", label, add, remove)) return;
        // Commits a cell still being edited, otherwise the text typed into it would not reach the
        // model.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        List<VariableSpec> variables = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            // Names are trimmed here, before the empty-name check below.
            VariableSpec variable = new VariableSpec(String.valueOf(model.getValueAt(row, 0)).trim(), String.valueOf(model.getValueAt(row, 1)),
                    withValues ? String.valueOf(model.getValueAt(row, 2)) : "");
            try {
                // The first value that fails to parse ends the method before the label or the
                // variables are stored.
                variable.dataType().parse(variable.getValue());
            } catch (NumberFormatException e) {
                EditorUtils.showErrorDialog(parent, "Value " + variable.getValue() + " of " + variable.getName() + " is not " + variable.getType());
                return;
            }
            // Rows left without a name are skipped without a message.
            if (!variable.getName().isEmpty()) variables.add(variable);
        }
        // Variables are stored only if the label is accepted.
        if (setLabel(parent, spec, label.getText())) spec.setVariables(variables);
    }

    /**
     * The connections of an arrow: an output of its source to an input of its target.
     */
    static void showArrowForm(Component parent, ArrowSpec arrow) {
        Spec source = arrow.source();
        Spec target = arrow.target();
        // An arrow with a loose end has no block to list ports from.
        if (source == null || target == null) {
            EditorUtils.showErrorDialog(parent, "Connect both ends of the arrow to blocks first");
            return;
        }
        // The choices come from EditorUtils.outputsOf the source and inputsOf the target.
        JComboBox<VariableSpec> from = new JComboBox<>(EditorUtils.outputsOf(source).toArray(new VariableSpec[0]));
        JComboBox<VariableSpec> to = new JComboBox<>(EditorUtils.inputsOf(target).toArray(new VariableSpec[0]));
        // The dialog edits a copy of the connections, so Cancel leaves the arrow as it was.
        DefaultListModel<ConnectionSpec> connections = new DefaultListModel<>();
        arrow.getConnections().forEach(connections::addElement);
        JList<ConnectionSpec> list = new JList<>(connections);
        JButton add = new JButton("Add connection");
        add.addActionListener(e -> {
            // Nothing is added while either side has no port to offer. A connection stores the
            // text of both variables, and the same pair can be added more than once.
            if (from.getSelectedItem() != null && to.getSelectedItem() != null) {
                connections.addElement(new ConnectionSpec(from.getSelectedItem().toString(), to.getSelectedItem().toString()));
            }
        });
        JButton remove = new JButton("Remove selected");
        remove.addActionListener(e -> list.getSelectedValuesList().forEach(connections::removeElement));
        if (showForm(parent, "Connections", new JScrollPane(list), "From " + source.label(), from, "To " + target.label(), to, add, remove)) {
            // A new list is stored rather than the list model, so the arrow no longer depends on
            // the dialog.
            arrow.setConnections(new ArrayList<>(Collections.list(connections.elements())));
        }
    }

    /**
     * Shows the bend points of an arrow, which can be cleared.
     */
    static void showFixArrowPointsDisplay(Editor editor, mxICell edge) {
        mxGeometry geometry = edge.getGeometry();
        // Geometry may have no point list at all, which shows as an empty list.
        List<mxPoint> points = geometry.getPoints() == null ? Collections.emptyList() : geometry.getPoints();
        JList<String> list = new JList<>(points.stream().map(p -> p.getX() + ", " + p.getY()).toArray(String[]::new));
        String[] options = {"Clear points", "Close"};
        // Only index 0, Clear points, acts; Close or closing the window changes nothing.
        if (JOptionPane.showOptionDialog(editor, new JScrollPane(list), "Arrow points", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]) == 0) {
            // Cloned and set through the model instead of being changed in place, so the change
            // passes through the model's change and undo events.
            mxGeometry fixed = (mxGeometry) geometry.clone();
            fixed.setPoints(null);
            editor.getGraphComponent().getGraph().getModel().setGeometry(edge, fixed);
        }
    }

    static void showConfiguration(Component parent) {
        // Rows cover every variable already exported or used by the stepper, plus every input and
        // output of every block as label.variable, for example "Pump.flow". The TreeSet sorts them
        // and drops duplicates.
        ConfigurationSpec configuration = EditorUtils.configuration();
        JTextField start = new JTextField(String.valueOf(configuration.getStartTime()));
        JTextField stop = new JTextField(String.valueOf(configuration.getStopTime()));
        JTextField step = new JTextField(String.valueOf(configuration.getStep()));
        JTextField minStep = new JTextField(String.valueOf(configuration.getMinStep()));
        JTextField maxStep = new JTextField(String.valueOf(configuration.getMaxStep()));
        JComboBox<String> method = new JComboBox<>(new String[]{"Constant", "Euler"});
        // Selects the stored method by name; a name not among the two choices leaves the first one
        // selected.
        method.setSelectedItem(configuration.stepperMethod());
        JCheckBox export = new JCheckBox("Export to CSV", configuration.export());
        Set<String> variables = new TreeSet<>(configuration.variablesToExport());
        variables.addAll(configuration.stepperVariables().keySet());
        EditorUtils.vertexesOf().forEach(s -> Stream.concat(EditorUtils.inputsOf(s).stream(), EditorUtils.outputsOf(s).stream())
                                                    .forEach(v -> variables.add(s.label() + "." + v.getName())));
        DefaultTableModel model = new DefaultTableModel(new String[]{"Variable", "Export", "Stepper variable", "Tolerance"}, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                // Boolean columns make JTable draw checkboxes for the two flags, and Double gives
                // a number editor for the tolerance.
                return column == 0 ? String.class : column == 3 ? Double.class : Boolean.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the variable name column is read-only.
                return column > 0;
            }
        };
        variables.forEach(v -> model.addRow(new Object[]{v, configuration.variablesToExport().contains(v),
                configuration.stepperVariables().containsKey(v), configuration.stepperVariables().getOrDefault(v, 0.01)}));
        JTable table = new JTable(model);
        if (!showForm(parent, "Settings", new JScrollPane(table), "Start time", start, "Stop time", stop, "Step size", step,
                "Stepper", method, "Minimum step (Euler)", minStep, "Maximum step (Euler)", maxStep, "", export)) {
            return;
        }
        // Commits an unfinished cell edit so that the loop below reads it.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        double[] times;
        try {
            // All five fields are parsed before anything is stored, so one bad field leaves the
            // whole configuration unchanged. The order fixes the indexes: start 0, stop 1, step 2,
            // minimum 3, maximum 4.
            times = Stream.of(start, stop, step, minStep, maxStep).mapToDouble(f -> Double.parseDouble(f.getText().trim())).toArray();
        } catch (NumberFormatException e) {
            EditorUtils.showErrorDialog(parent, "Times and steps must be numbers");
            return;
        }
        configuration.setStartTime(times[0]);
        configuration.setStopTime(times[1]);
        configuration.setStep(times[2]);
        configuration.setMinStep(times[3]);
        configuration.setMaxStep(times[4]);
        configuration.setStepperMethod((String) method.getSelectedItem());
        configuration.setExport(export.isSelected());
        // Both collections are rebuilt from the table, so a variable unticked in a column is
        // removed from it.
        configuration.variablesToExport().clear();
        configuration.stepperVariables().clear();
        for (int row = 0; row < model.getRowCount(); row++) {
            String variable = (String) model.getValueAt(row, 0);
            if ((Boolean) model.getValueAt(row, 1)) configuration.variablesToExport().add(variable);
            // A cleared tolerance cell reads as null and falls back to 0.01.
            if ((Boolean) model.getValueAt(row, 2)) configuration.stepperVariables().put(variable, model.getValueAt(row, 3) == null ? 0.01 : (Double) model.getValueAt(row, 3));
        }
    }

    /**
     * Starts the run and shows its progress and log, with a button to stop it.
     */
    static void showExecDisplay(Editor editor, ExecutionThread thread) {
        // All the work is queued on the event thread, so the method can be called from any thread.
        SwingUtilities.invokeLater(() -> {
            JDialog dialog = new JDialog(SwingUtilities.windowForComponent(editor), "Co-simulation");
            // The bar runs from 0 to 1000 and the timer scales thread.progress() by 1000, so a
            // progress of 0.25 shows as 250, a quarter of the bar.
            JProgressBar progress = new JProgressBar(0, 1000);
            progress.setStringPainted(true);
            JTextArea log = new JTextArea(15, 70);
            log.setEditable(false);
            JButton stop = new JButton("Stop");
            // Stop only asks the thread to halt; the timer notices when it has actually ended.
            stop.addActionListener(e -> thread.halt());
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    // publish runs on whichever thread logs, so the append is queued onto the
                    // event thread.
                    SwingUtilities.invokeLater(() -> log.append(record.getLevel() + ": " + record.getMessage() + "\n"));
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            // Attached before the thread starts, so the first records of the run appear in the
            // log.
            GraphExecutor.logger().addHandler(handler);
            // Polls the thread every 200 ms instead of being called back by it.
            Timer timer = new Timer(200, null);
            timer.addActionListener(e -> {
                progress.setValue((int) (1000 * thread.progress()));
                // Once the thread has ended, polling stops, Stop is disabled, the bar shows the
                // thread's result text and the log handler is detached.
                if (!thread.isAlive()) {
                    timer.stop();
                    stop.setEnabled(false);
                    progress.setString(thread.result());
                    GraphExecutor.logger().removeHandler(handler);
                }
            });
            dialog.add(progress, BorderLayout.NORTH);
            dialog.add(new JScrollPane(log));
            dialog.add(stop, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(editor);
            dialog.setVisible(true);
            // Started only after the dialog is shown and the handler attached.
            thread.start();
            timer.start();
        });
    }

    static void showAbout(Component parent) {
        JOptionPane.showMessageDialog(parent, "Co-simulation editor\n\nGraphs of FMI 2.0 co-simulation FMUs and operators:\ndraw, validate, run, export as one FMU.",
                "About", JOptionPane.INFORMATION_MESSAGE);
    }

    static void showFmuInfo(Editor editor, FmuSpec spec) {
        // An empty file name means no FMU is chosen, so there is no model description to read.
        if (spec.fileName().isEmpty()) {
            EditorUtils.showErrorDialog(editor, "No FMU chosen for " + spec.label());
            return;
        }
        ModelDescription description = DaccosimUtils.getModelDescription(spec.file());
        // Capabilities are read from the co-simulation part of the description.
        Capabilities capabilities = description.getCoSimulation().capabilities();
        StringBuilder text = new StringBuilder("Model name: " + description.getModelName() + "\nGUID: " + description.getGuid()
                + "\nFMI version: " + description.getFmiVersion() + "\nGeneration tool: " + description.getGenerationTool()
                + "\nCan get and set FMU state: " + capabilities.check(Capabilities.CanGetAndSetFMUState)
                + "\nCan handle variable communication step size: " + capabilities.check(Capabilities.CanHandleVariableCommunicationStepSize)
                + "\n\nVariables:\n");
        for (ScalarVariable variable : description.getModelVariables()) {
            // Each variable is listed by name, causality and type name, one per line.
            text.append(variable.getName()).append(" (").append(variable.getCausality()).append(", ").append(variable.getTypeName()).append(")\n");
        }
        JTextArea area = new JTextArea(text.toString(), 20, 50);
        area.setEditable(false);
        JOptionPane.showMessageDialog(editor, new JScrollPane(area), "FMU info", JOptionPane.INFORMATION_MESSAGE);
    }

    static void defineFlowVariables(Editor editor, FmuSpec spec) {
        // Names are gathered from inputs, outputs and other variables, in that order.
        String[] names = Stream.of(spec.getInputs(), spec.getOutputs(), spec.getVariables()).flatMap(List::stream).map(VariableSpec::getName).toArray(String[]::new);
        JList<String> list = new JList<>(names);
        // Preselects the names already marked as flow variables.
        list.setSelectedIndices(IntStream.range(0, names.length).filter(i -> spec.getFlowVariables().contains(names[i])).toArray());
        if (showForm(editor, "Flow variables of " + spec.label(), new JScrollPane(list))) {
            // The selection replaces the whole list, in the list's order.
            spec.setFlowVariables(new ArrayList<>(list.getSelectedValuesList()));
        }
    }

    /**
     * Asks for the platforms and exports in the background.
     */
    static void showFmuExportDisplay(Editor editor, File file) {
        // One ticked checkbox per platform, created in the order of Platform.values().
        List<JCheckBox> boxes = Arrays.stream(Platform.values()).map(p -> new JCheckBox(p.name(), true)).collect(Collectors.toList());
        JPanel panel = new JPanel();
        boxes.forEach(panel::add);
        if (JOptionPane.showConfirmDialog(editor, panel, "Export FMU for", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // boxes was built in the same values() order, so a platform's ordinal is also the index of
        // its checkbox.
        List<Platform> platforms = Arrays.stream(Platform.values()).filter(p -> boxes.get(p.ordinal()).isSelected()).collect(Collectors.toList());
        // The status is set now and set again once the background export has finished.
        editor.setStatusLabel("Exporting FMU...");
        EditorUtils.doInBackground(editor, () -> {
            try {
                FmuExporter.exportFmu(file, platforms);
            } catch (IOException e) {
                // Wrapped as unchecked so the exception can leave the lambda.
                throw new UncheckedIOException(e);
            }
            editor.setStatusLabel("FMU exported");
            // This runs in the background, so the message dialog is queued on the event thread.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(editor, "FMU exported: " + file.getAbsolutePath()));
        });
    }
}
