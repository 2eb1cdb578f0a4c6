/*
 * Swing actions for a co-simulation graph editor built on JGraphX: they create, open, save,
 * import, export, run and validate the graph, and edit its cells. A saved .sim text is the mxCodec
 * XML of the graph model, then CONFIG_SEPARATOR, then the serialized configuration; simFileOf
 * builds it and readSimFile splits it at the first separator. Opening a file and importing a dngx
 * both run through EditorUtils.doInBackground. Each decodes or builds the graph, then loads every
 * FMU of the SimxFile with a parallel stream, and again one by one if that throws. Actions that
 * save, run, validate or export first call GraphChecker.graphNotCheck and stop when it returns
 * true.
 */
package eu.lanletix.editor;

import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxResources;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxGraph;

import eu.lanletix.DsgToMxGraph;
import eu.lanletix.SimulationProvider;
import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DngFile;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.view.FMU;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ConfigurationSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.javafmi.kernel.Unzipper;
import org.w3c.dom.Document;

/**
 * Holds the static helpers that the nested action classes share, so every action reads and writes
 * the same file format and the same editor state.
 */
class EditorActions {
    static final String SIM_EXT = "sim";
    static final String DNG_EXT = "dng";
    static final String DSG_EXT = "dsg";
    static final String SIMX_EXT = "simx";
    private static final String DNGX_EXT = "dngx";
    private static final String FMU_EXT = "fmu";
    /**
     * Marks where the model XML ends and the configuration text begins. readSimFile splits at the
     * first occurrence, so the XML part must not contain this exact sequence.
     */
    private static final String CONFIG_SEPARATOR = "\n@@@@@@\n";
    /**
     * The filters are built once, when the class is initialised, and are reused by every chooser;
     * their descriptions come from mxResources.
     */
    private static final FileNameExtensionFilter fmuFilter = new FileNameExtensionFilter(mxResources.get("fmuFile"), FMU_EXT);
    private static final FileNameExtensionFilter simxFilter = new FileNameExtensionFilter(mxResources.get("simxFile"), SIMX_EXT);
    private static final FileNameExtensionFilter dngxFilter = new FileNameExtensionFilter(mxResources.get("dngxFile"), DNGX_EXT);

    /**
     * Encodes the current model with a fresh mxCodec and appends the separator and the
     * configuration. For example "<mxGraphModel>…</mxGraphModel>" becomes
     * "<mxGraphModel>…</mxGraphModel>\n@@@@@@\n" followed by the configuration text.
     */
    static String simFileOf(mxGraph graph) {
        mxCodec codec = new mxCodec();
        String xml = mxXmlUtils.getXml(codec.encode(graph.getModel()));
        xml += CONFIG_SEPARATOR + EditorUtils.serializedConfiguration();
        return xml;
    }

    /**
     * Renames and saves the SimxFile of EditorUtils.getEditor() rather than the one of the editor
     * argument; only the modified flag is cleared on the argument.
     */
    private static void saveFile(Editor editor, String path) {
        EditorUtils.getEditor().getFile().rename(path).save();
        EditorUtils.getEditor().updateTitle();
        editor.setModified(false);
        GraphExecutor.logger().info("Saved file:" + path);
    }

    /**
     * Returns the absolute path to save to, or null when the user cancels or refuses to overwrite.
     * Callers treat null as "do not save".
     */
    private static String saveFileChooser(Editor editor) {
        JFileChooser fc = new JFileChooser(editor.getWorkingDirectory());

        // Preselects the current file and adds file filter and choosable file filter
        if (!editor.isFileUntitled()) {
            // An untitled file has no real location, so nothing is preselected and the chooser
            // opens in the working directory.
            fc.setSelectedFile(editor.getFile().simxFile());
        }

        fc.addChoosableFileFilter(simxFilter);
        fc.setFileFilter(simxFilter);

        // Shows dialog box
        int rc = fc.showDialog(editor, mxResources.get("save"));

        if (rc != JFileChooser.APPROVE_OPTION) {
            return null;
        } else {
            String path = fc.getSelectedFile().getAbsolutePath();
            // The check is case-insensitive and has no dot: "model" becomes "model.simx", while
            // "MODEL.SIMX" is kept as it is.
            if (!path.toLowerCase().endsWith(SIMX_EXT)) {
                path += "." + SIMX_EXT;
            }

            if (new File(path).exists()) {
                // Only an explicit Yes continues; No, Cancel or closing the dialog all return
                // null.
                if (JOptionPane.showConfirmDialog(editor, mxResources.get("overwriteExistingFile"), "Choose an option", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            return path;
        }
    }

    /**
     * Tries the parallel load first. On any exception it shows the message and reloads every FMU
     * sequentially, starting again from zero. Failures of the second pass are shown, not rethrown,
     * so callers always go on.
     */
    private static void checkFmus(SimxFile file, Editor editor) {
        try {
            checkFmus(file, editor, true);
        } catch (Exception e) {
            EditorUtils.showErrorDialog(editor, "Multi-core loaded failed. Trying single-core\n" + e.getMessage());
            try {
                checkFmus(file, editor, false);
            } catch (Exception e1) {
                EditorUtils.showErrorDialog(editor, e1.getMessage());
            }
        }

    }

    private static void checkFmus(SimxFile file, Editor editor, boolean parallel) {
        // Uses a one-element array because a lambda cannot assign to a captured local; the lambda
        // increments the array element in place.
        int[] loadedFmus = {0};

        // Loads one FMU, then updates the status label. With 5 FMUs the third load shows "FMUs
        // loaded 3/5". An exception from unsafeGetSimulation leaves forEach and reaches the
        // caller.
        Consumer<File> consumer = fmu -> {
            SimulationProvider.unsafeGetSimulation(fmu);
            loadedFmus[0]++;
            editor.setStatusLabel("FMUs loaded " + loadedFmus[0] + "/" + file.fmus().size());
        };

        if (parallel) {
            file.fmus().parallelStream().forEach(consumer);
        } else {
            file.fmus().forEach(consumer);
        }
    }

    /**
     * Called after the graph has been replaced. It clears the undo history so the user cannot undo
     * back into the previous graph, and it clears notes and the modified flag.
     */
    private static void resetEditor(Editor editor) {
        editor.resetNotes();
        editor.setModified(false);
        editor.undoManager().clear();
        editor.getGraphComponent().zoomAndCenter();
    }

    /**
     * The steps run in this order in the background: open the simx, decode its sim part into the
     * graph, attach the file to the editor, then load the FMUs. Any throwable is printed and
     * shown; its message is used, or the stack text when the message is null.
     */
    private static void openFile(Editor editor, String path) {
        EditorUtils.doInBackground(editor, () -> {
            try {
                SimxFile file = new SimxFile(path).open();
                // readSimFile handles its own IOException and returns normally, so after a read
                // error setFile and checkFmus still run.
                readSimFile(editor, file.simFile());
                editor.setFile(file);
                checkFmus(file, editor);
                editor.setStatusLabel("Simx file loaded");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                EditorUtils.showErrorDialog(editor, throwable.getMessage() == null ? EditorUtils.stackToString(throwable) : throwable.getMessage());
            }
        });
    }

    /**
     * Splits the file at the separator, decodes the XML part into the existing graph model, and
     * installs the configuration part. resetEditor clears notes, so the notes from the new
     * configuration are set only after it.
     */
    private static void readSimFile(Editor editor, File selectedFile) {
        try {
            String fileContent = mxUtils.readFile(selectedFile.getAbsolutePath());
            // When the separator is missing, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. That exception is not an IOException, so it reaches
            // the Throwable handler in openFile.
            String xml = fileContent.substring(0, fileContent.indexOf(CONFIG_SEPARATOR));
            Document document = mxXmlUtils.parseXml(xml);
            mxCodec codec = new mxCodec(document);
            // Decodes into the model already owned by the graph component, so the component keeps
            // its model instance.
            codec.decode(document.getDocumentElement(), editor.graphComponent.getGraph().getModel());
            // The configuration starts right after the separator; with the eight-character
            // separator, a separator found at index 100 gives a configuration starting at index
            // 108.
            EditorUtils.setConfiguration(fileContent.substring(fileContent.indexOf(CONFIG_SEPARATOR) + CONFIG_SEPARATOR.length()));
            resetEditor(editor);
            editor.setNotes(EditorUtils.configuration().notes());
        } catch (IOException ex) {
            GraphExecutor.logger().info("Error opening file: " + selectedFile.getAbsolutePath());
            ex.printStackTrace();
            JOptionPane.showMessageDialog(editor.getGraphComponent(),
                    ex.toString(), mxResources.get("error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Exits when there are no unsaved changes, or when the save-changes dialog ends with anything
     * other than Cancelled.
     */
    public static class ExitAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            // A null editor means the event did not come from an editor, so nothing happens.
            if (editor != null &&
                    (!editor.isModified() || EditorUtils.saveChangesDialog(editor) != EditorUtils.SaveChangesResult.Cancelled)) {
                editor.exit();
            }
        }
    }

    /**
     * Moves the whole selection by a fixed offset per invocation, such as one arrow-key step.
     */
    public static class MoveCells extends AbstractAction {

        private final double dx;
        private final double dy;

        MoveCells(double dx, double dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            mxGraph graph = editor.graphComponent.getGraph();

            // A lone selected edge is not moved. A selection that mixes edges with other cells is
            // moved as a whole.
            if (graph.getSelectionCount() == 1 &&
                    ((mxCell) graph.getSelectionCell()).isEdge()) {
                return;
            }

            graph.moveCells(graph.getSelectionCells(), dx, dy);
        }
    }

    /**
     * With showDialog true it always asks for a path (save as). Otherwise it reuses the current
     * file's path unless the file is untitled.
     */
    public static class SaveAction extends AbstractAction {
        final boolean showDialog;

        SaveAction(boolean showDialog) {
            this.showDialog = showDialog;
        }

        public void actionPerformed(ActionEvent e) {
            GraphExecutor.logger().info("Starting saving file");

            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            // An invalid graph is never written to disk.
            if (GraphChecker.graphNotCheck(editor)) {
                return;
            }

            String path = !showDialog && !editor.isFileUntitled() ? editor.getFile().getAbsolutePath() : saveFileChooser(editor);
            if (path == null) return;
            // The path is added to the recent list before the save runs.
            editor.addRecent(path);
            EditorActions.saveFile(editor, path);
        }
    }

    /**
     * A single class serves both directions; the flag picks undo or redo on the editor's shared
     * undo manager.
     */
    public static class HistoryAction extends AbstractAction {
        final boolean undo;

        HistoryAction(boolean undo) {
            this.undo = undo;
        }

        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor != null) {
                if (undo) {
                    editor.undoManager().undo();
                } else {
                    editor.undoManager().redo();
                }
            }
        }
    }

    /**
     * Replaces the graph with an empty one, then gives the editor an untitled file and a fresh
     * configuration. Unsaved changes are offered for saving first.
     */
    public static class NewAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            if (editor.isModified()) {
                if (EditorUtils.saveChangesDialog(editor) == EditorUtils.SaveChangesResult.Cancelled) {
                    return;
                }
            }

            mxGraph graph = editor.getGraphComponent().getGraph();
            // An empty JGraphX model is a root cell with one child layer; new cells are inserted
            // into that layer.
            mxCell root = new mxCell();
            root.insert(new mxCell());
            graph.getModel().setRoot(root);
            // Runs after setRoot, so the root replacement is also dropped from the undo history.
            resetEditor(editor);
            editor.setFile(Editor.untitledFile());
            EditorUtils.setConfiguration(new ConfigurationSpec());
        }
    }

    /**
     * Asks for a simx file and loads it in the background.
     */
    public static class OpenAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {

            GraphExecutor.logger().info("Starting opening file");

            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            String path = showFileChooser(editor);
            if (path == null) return;
            // openFile only starts background work, so the path is added to the recent list and
            // "File opened" is logged even if loading later fails.
            openFile(editor, path);
            editor.addRecent(path);

            GraphExecutor.logger().info("File opened " + path);
        }

        /**
         * Offers to save unsaved changes before showing the chooser. Returns null if the user
         * cancels either dialog.
         */
        private String showFileChooser(Editor editor) {
            if (editor.isModified() && EditorUtils.saveChangesDialog(editor) == EditorUtils.SaveChangesResult.Cancelled) {
                return null;
            }

            JFileChooser fc = new JFileChooser(editor.getWorkingDirectory());

            // Adds file filter and choosable file filter
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(simxFilter);
            fc.setFileFilter(simxFilter);

            // Shows dialog box
            int rc = fc.showDialog(editor, mxResources.get("openFile"));

            if (rc != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            return fc.getSelectedFile().getAbsolutePath();
        }
    }


    /**
     * Opens a path from the recent-files menu without showing a chooser.
     */
    public static class OpenRecentAction extends AbstractAction {

        private String filepath;

        OpenRecentAction(String filepath) {
            this.filepath = filepath;
        }

        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);
            if (editor == null) {
                return;
            }

            if (editor.isModified()) {
                if (EditorUtils.saveChangesDialog(editor) == EditorUtils.SaveChangesResult.Cancelled) {
                    return;
                }
            }

            GraphExecutor.logger().info("Starting opening file");


            // A recent entry whose file no longer exists is removed from the list, so the error
            // appears only once for that path.
            if (!new File(filepath).exists()) {
                EditorUtils.showErrorDialog(editor, "File not found " + filepath);
                editor.removeRecent(filepath);
                return;
            }

            openFile(editor, filepath);
            GraphExecutor.logger().info("File opened " + filepath);
        }
    }

    /**
     * name is the title of the color dialog; key is the style key set on the selected cells. The
     * chosen color is written to each selected cell as a hex string.
     */
    public static class ColorAction extends AbstractAction {

        final String name;

        final String key;

        ColorAction(String name, String key) {
            this.name = name;
            this.key = key;
        }

        public void actionPerformed(ActionEvent e) {
            // Acts only when the event comes from a graph component, because it needs that
            // component's graph and selection.
            if (e.getSource() instanceof mxGraphComponent) {
                mxGraphComponent graphComponent = (mxGraphComponent) e
                        .getSource();
                mxGraph graph = graphComponent.getGraph();

                if (graph.isSelectionEmpty()) {
                    return;
                }

                Color newColor = JColorChooser.showDialog(graphComponent,
                        name, null);

                // A null color means the dialog was cancelled, so the styles stay as they are.
                if (newColor != null) {
                    graph.setCellStyles(key, mxUtils.hexString(newColor));
                }
            }
        }

    }

    /**
     * Opens the form that matches the type of the single selected cell's value. Values of any
     * other type only cause a refresh.
     */
    public static class EditPropertiesAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof mxGraphComponent) {
                mxGraphComponent graphComponent = (mxGraphComponent) e.getSource();
                mxGraph graph = graphComponent.getGraph();
                if (graph.getSelectionCount() != 1) {
                    return;
                }


                if (((mxICell) graph.getSelectionCell()).getValue() instanceof FmuSpec) {
                    Dialogs.showFmuForm(graphComponent, (FmuSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof OffsetSpec) {
                    Dialogs.showOffsetForm(graphComponent, (OffsetSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof GainSpec) {
                    Dialogs.showGainForm(graphComponent, (GainSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof OperatorSpec) {
                    Dialogs.showOperatorForm(graphComponent, (OperatorSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof ExternalInputSpec) {
                    Dialogs.showExternalInputForm(graphComponent, (ExternalInputSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof ExternalOutputSpec) {
                    Dialogs.showExternalOutputForm(graphComponent, (ExternalOutputSpec) ((mxICell) graph.getSelectionCell()).getValue());
                } else if (((mxICell) graph.getSelectionCell()).getValue() instanceof ArrowSpec) {
                    Dialogs.showArrowForm(graphComponent, (ArrowSpec) ((mxICell) graph.getSelectionCell()).getValue());
                }

                // Redraws the graph so that changes made in the form, such as a new label, become
                // visible.
                graph.refresh();
            }
        }

    }

    /**
     * Opens the point-fixing dialog only when exactly one edge is selected.
     */
    public static class FixArrowPointsAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof mxGraphComponent) {
                mxGraphComponent graphComponent = (mxGraphComponent) e.getSource();
                mxGraph graph = graphComponent.getGraph();
                if (graph.getSelectionCount() != 1 || !((mxICell) graph.getSelectionCell()).isEdge()) {
                    return;
                }

                Dialogs.showFixArrowPointsDisplay(EditorUtils.getEditor(e), (mxICell) graph.getSelectionCell());
            }
        }
    }

    /**
     * The event source is cast to Component and used as the parent of the dialog.
     */
    static class ShowSettingsAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Dialogs.showConfiguration((Component) e.getSource());
        }
    }


    /**
     * Saves the graph if needed and opens the execution display. A graph that fails the check is
     * not run.
     */
    static class RunAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            if (GraphChecker.graphNotCheck(editor)) {
                return;
            }

            if (editor.isFileUntitled()) {
                int dialog = JOptionPane.showConfirmDialog(editor, "Co-simulation graph must be saved to be executed. Do you want to save it?", "Choose an option", JOptionPane.YES_NO_OPTION);
                // Only an explicit No stops here. Closing the dialog returns CLOSED_OPTION, so the
                // save chooser still appears.
                if (dialog == JOptionPane.NO_OPTION) {
                    return;
                }

                String path = saveFileChooser(editor);

                if (path == null) {
                    JOptionPane.showMessageDialog(editor, "Co-simulation graph was not saved", "Impossible to run", JOptionPane.ERROR_MESSAGE);
                } else {
                    doExecute(editor, path);
                }
            } else {
                // Takes the path from EditorUtils.getEditor() rather than from the editor resolved
                // from the event.
                doExecute(editor, EditorUtils.getEditor().getFile().getAbsolutePath());
            }
        }

        /**
         * In the background, writes the graph to path only when it has unsaved changes, then shows
         * the execution display with a new ExecutionThread.
         */
        private void doExecute(Editor editor, String path) {
            EditorUtils.doInBackground(editor, () -> {
                if (editor.isModified()) {
                    saveFile(editor, path);
                }
                Dialogs.showExecDisplay(editor, new ExecutionThread());
            });
        }

    }

    /**
     * Runs only the graph check and reports success in a dialog. The check's own failure handling
     * covers the other case.
     */
    static class ValidateAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {

            GraphExecutor.logger().info("Starting co-simulation validation");

            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            if (GraphChecker.graphNotCheck(editor)) {
                return;
            }

            JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(editor),
                    "Graph is correctly validated", "Info",
                    JOptionPane.INFORMATION_MESSAGE);

            GraphExecutor.logger().info("Finished co-simulation validation");

        }

    }

    static class ShowAboutAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Dialogs.showAbout((Component) e.getSource());
        }

    }

    /**
     * Requires the selected cell to hold an FmuSpec; the value is cast without a type check.
     */
    static class FmuInfoAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }
            Dialogs.showFmuInfo(editor, (FmuSpec) ((mxCell) editor.getGraphComponent().getGraph().getSelectionCell()).getValue());
        }

    }


    /**
     * Also requires an FmuSpec as the value of the selected cell, and passes it to the
     * flow-variable dialog.
     */
    static class DefineFlowVariables extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            Dialogs.defineFlowVariables(editor, (FmuSpec) ((mxCell) editor.getGraphComponent().getGraph().getSelectionCell()).getValue());
        }

    }

    /**
     * The chooser runs on the event thread and the import in the background. The "imported" log
     * line is written before the background work ends.
     */
    public static class DngxImportAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            GraphExecutor.logger().info("Starting importing dngx file");

            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            String path = showFileChooser(editor);
            if (path == null) return;
            EditorUtils.doInBackground(editor, () -> importDngx(editor, path));
            GraphExecutor.logger().info("Dng file imported " + path);
        }

        /**
         * Unzips the archive into a new temporary directory, parses the first top-level file whose
         * name ends in "dng", and copies the referenced FMUs into a new untitled SimxFile. It then
         * loads the FMUs and builds the editor graph from the parsed graph.
         */
        void importDngx(Editor editor, String path) {
            try {
                SimxFile file = Editor.untitledFile();

                // The new file is attached before anything is parsed, so the editor stays on the
                // untitled file even if the import throws.
                editor.setFile(file);

                Path directory = Files.createTempDirectory("zip");

                new Unzipper(new File(path))
                        .unzipAll(directory.toFile());

                // listFiles only covers the top level of the unzipped folder, and its order is not
                // specified, so with several dng files any one of them may be taken.
                File dngFile = Arrays.stream(Objects.requireNonNull(directory.toFile().listFiles()))
                                     .filter(f -> f.getName().endsWith(DNG_EXT))
                                     .findFirst().orElse(null);

                if (dngFile == null) {
                    throw new DaccosimException("Dng file not found in " + path);
                }

                eu.lanletix.daccosim.view.Graph graph = DngFile.importDng(dngFile);
                importFmus(dngFile, file, graph);
                checkFmus(file, editor);
                DsgToMxGraph.importInEditor(editor, graph);
                resetEditor(editor);
                // Set after resetEditor, which clears the flag, so the imported graph counts as
                // unsaved.
                editor.setModified(true);
                editor.setStatusLabel("Dngx file imported");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                EditorUtils.showErrorDialog(editor, throwable.getMessage() == null ? EditorUtils.stackToString(throwable) : throwable.getMessage());
            }
        }

        /**
         * Resolves each FMU node's path against the folder of the dng file and adds that file to
         * the simx. For example "fmus/a.fmu" next to "/tmp/zip1/model.dng" becomes
         * "/tmp/zip1/fmus/a.fmu".
         */
        private void importFmus(File dngFile, SimxFile simxFile, eu.lanletix.daccosim.view.Graph graph) {
            graph.nodes().stream()
                 .filter(n -> n instanceof FMU)
                 .map(n -> (FMU) n)
                 .forEach(fmu -> {
                     File fmuFile = new File(dngFile.getParentFile(), fmu.path());
                     if (!fmuFile.exists()) {
                         // Throwing stops the forEach. FMUs already added stay in the SimxFile,
                         // and importDngx reports the error.
                         throw new DaccosimException("Fmu " + fmuFile.getName() + " not found inside dngx");
                     }
                     simxFile.addFmu(fmuFile);
                 });
        }

        /**
         * Offers to save unsaved changes first, then shows a dngx-only chooser; returns null on
         * any cancel.
         */
        private String showFileChooser(Editor editor) {
            if (editor.isModified() && EditorUtils.saveChangesDialog(editor) == EditorUtils.SaveChangesResult.Cancelled) {
                return null;
            }

            JFileChooser fc = new JFileChooser(editor.getWorkingDirectory());

            // Adds file filter and choosable file filter
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(dngxFilter);
            fc.setFileFilter(dngxFilter);
            fc.setDialogTitle(mxResources.get("importDng"));

            // Shows dialog box
            int rc = fc.showDialog(editor, "Import");

            if (rc != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            return fc.getSelectedFile().getAbsolutePath();
        }
    }

    /**
     * Asks for a target .fmu path and passes it to the export display. A graph that fails the
     * check is not exported.
     */
    static class FmuExportAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            Editor editor = EditorUtils.getEditor(e);

            if (editor == null) {
                return;
            }

            if (GraphChecker.graphNotCheck(editor)) {
                return;
            }

            String file = showFileChooser(editor, editor.graphComponent);

            if (file != null) {
                Dialogs.showFmuExportDisplay(editor, new File(file));
            }
        }

        private String showFileChooser(Editor editor, mxGraphComponent graphComponent) {
            JFileChooser fc = new JFileChooser(editor.getWorkingDirectory());

            // Adds file filter and choosable file filter
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(EditorActions.fmuFilter);

            if (editor.getFile() != null) {
                // replaceAll treats ".simx" as a regular expression, so every dot-and-simx match
                // in the path is replaced: "/a/model.simx" becomes "/a/model.fmu".
                fc.setSelectedFile(new File(editor.getFile().getAbsolutePath()
                        .replaceAll(".simx", ".fmu")));
            }

            fc.setFileFilter(EditorActions.fmuFilter);

            // Shows dialog box
            int rc = fc.showDialog(editor, mxResources.get("exportFmu"));

            if (rc != JFileChooser.APPROVE_OPTION) {
                return null;
            } else {

                String filename = fc.getSelectedFile().getAbsolutePath();
                // Appends ".fmu" unless the name already ends in "fmu", ignoring case.
                if (!filename.toLowerCase().endsWith(FMU_EXT)) {
                    filename += "." + FMU_EXT;
                }

                // Only an explicit Yes allows overwriting; any other answer returns null.
                if (new File(filename).exists()) {
                    if (JOptionPane.showConfirmDialog(graphComponent, mxResources.get("overwriteExistingFile"), "Choose an option", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                        return null;
                    }
                }

                return filename;
            }
        }

    }

    /**
     * Copies the FMU file of the selected cell to a path the user picks. The event source must be
     * a graph component with a selected cell.
     */
    public static class SaveFmuAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            GraphExecutor.logger().info("Saving fmu");
            Editor editor = EditorUtils.getEditor(e);
            if (editor == null) return;
            mxGraphComponent graphComponent = (mxGraphComponent) e.getSource();
            mxGraph graph = graphComponent.getGraph();

            Object spec = ((mxICell) graph.getSelectionCell()).getValue();
            if (!(spec instanceof FmuSpec)) {
                return;
            }

            FmuSpec fmuSpec = (FmuSpec) spec;

            // An empty file name or a missing file shows an error, and the chooser is not opened.
            if (fmuSpec.fileName().isEmpty() || !fmuSpec.file().exists()) {
                EditorUtils.showErrorDialog(editor, "Fmu filename is empty or file cannot be found");
                return;
            }

            String file = showFileChooser(editor, editor.graphComponent, fmuSpec);

            if (file == null) return;

            try {
                // REPLACE_EXISTING is needed because the chooser has already confirmed
                // overwriting; without it the copy would fail on an existing file.
                Files.copy(fmuSpec.file().toPath(), new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e1) {
                EditorUtils.showErrorDialog(editor, e1.toString());
                return;
            }

            GraphExecutor.logger().info("Fmu saved on " + file);
        }

        private String showFileChooser(Editor editor, mxGraphComponent graphComponent, FmuSpec fmuSpec) {
            JFileChooser fc = new JFileChooser(editor.getWorkingDirectory());

            // Adds file filter and choosable file filter
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(EditorActions.fmuFilter);

            if (editor.getFile() != null) {
                fc.setSelectedFile(new File(editor.getFile().getAbsolutePath()
                        .replaceAll(".sim", ".fmu")));
            }

            fc.setFileFilter(EditorActions.fmuFilter);
            // This second call replaces the earlier preselection, so the chooser starts with the
            // cell's label: label "boiler" gives "boiler.fmu" in the working directory.
            fc.setSelectedFile(new File(editor.getWorkingDirectory(), fmuSpec.label() + "." + EditorActions.FMU_EXT));

            // Shows dialog box
            int rc = fc.showDialog(editor, mxResources.get("exportFmu"));

            if (rc != JFileChooser.APPROVE_OPTION) {
                return null;
            }

            String filename = fc.getSelectedFile().getAbsolutePath();
            // Appends ".fmu" unless the name already ends in "fmu", ignoring case.
            if (!filename.toLowerCase().endsWith(EditorActions.FMU_EXT)) {
                filename += "." + EditorActions.FMU_EXT;
            }

            // Only an explicit Yes allows overwriting; any other answer returns null and nothing
            // is copied.
            if (new File(filename).exists()) {
                if (JOptionPane.showConfirmDialog(graphComponent, mxResources.get("overwriteExistingFile"), "Choose an option", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            return filename;
        }
    }

}
