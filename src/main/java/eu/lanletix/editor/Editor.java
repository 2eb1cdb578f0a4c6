/*
 * Builds the main editor window around a JGraphX graph whose vertex and edge values are specs. It
 * wires menus, toolbar, palette, popup and double click to shared actions, and tracks the open
 * file, its modified flag, the undo history and the recent files. The constructor registers itself
 * as EditorUtils.editor, which the dialogs use to find the editor and its file. Every action runs
 * through run with the graph component as its source. Graph model changes mark the editor modified
 * and feed the undo manager, and the frame title shows the file name and that flag.
 */
package eu.lanletix.editor;

import com.mxgraph.io.mxCodecRegistry;
import com.mxgraph.model.mxICell;
import com.mxgraph.swing.handler.mxGraphHandler;
import com.mxgraph.swing.handler.mxKeyboardHandler;
import com.mxgraph.swing.handler.mxRubberband;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventSource.mxIEventListener;
import com.mxgraph.util.mxResources;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.view.mxGraph;

import eu.lanletix.editor.specs.AdderSpec;
import eu.lanletix.editor.specs.ArrowSpec;
import eu.lanletix.editor.specs.ExternalInputSpec;
import eu.lanletix.editor.specs.ExternalOutputSpec;
import eu.lanletix.editor.specs.FmuSpec;
import eu.lanletix.editor.specs.GainSpec;
import eu.lanletix.editor.specs.MultiplierSpec;
import eu.lanletix.editor.specs.OffsetSpec;
import eu.lanletix.editor.specs.OperatorSpec;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The editor panel: menus, toolbar, palette, the graph, the notes and a status line.
 */
public class Editor extends JPanel {

    static {
        // EditorActions reads these resources when it is first used
        mxResources.add("eu/lanletix/editor/resources/editor");
        // Lets the codec resolve spec classes by this package when a graph is encoded or decoded
        // as XML.
        mxCodecRegistry.addPackage("eu.lanletix.editor.specs");
    }

    /**
     * Preferences key under which the recent file paths are kept.
     */
    private static final String RECENT = "recent";

    final mxGraphComponent graphComponent;
    final JTextArea notes = new JTextArea(4, 40);
    private final JLabel status = new JLabel(" ");
    private final mxUndoManager undoManager = new mxUndoManager();
    private final JMenu recentMenu = new JMenu("Open Recent");
    private final Preferences preferences = Preferences.userNodeForPackage(Editor.class);
    /**
     * Starts untitled, with a relative path that marks it as unsaved.
     */
    private SimxFile file = untitledFile();
    private boolean modified;

    public Editor() {
        super(new BorderLayout());
        // Set first, so that actions and dialogs reaching the editor through EditorUtils find this
        // one; a later Editor would replace it there.
        EditorUtils.editor = this;
        graphComponent = new mxGraphComponent(new mxGraph() {
            // Every copy of a block or an arrow gets its own spec
            @Override
            public Object[] cloneCells(Object[] cells, boolean allowInvalidEdges) {
                // The value class must have a public constructor taking its own type; without one,
                // copying a block or arrow fails with IllegalStateException.
                Object[] clones = super.cloneCells(cells, allowInvalidEdges);
                for (Object clone : clones) {
                    Object value = ((mxICell) clone).getValue();
                    if (value instanceof Spec || value instanceof ArrowSpec) {
                        try {
                            ((mxICell) clone).setValue(value.getClass().getConstructor(value.getClass()).newInstance(value));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                return clones;
            }

            @Override
            public Object createEdge(Object parent, String id, Object value, Object source, Object target, String style) {
                // An edge drawn by the user arrives without an ArrowSpec value, so it gets a new
                // empty one; an existing ArrowSpec is kept.
                return super.createEdge(parent, id, value instanceof ArrowSpec ? value : new ArrowSpec(), source, target, style);
            }
        }) {
            @Override
            protected mxGraphHandler createGraphHandler() {
                return new mxGraphHandler(this) {
                    // Without a display there is no drag and drop, and the editor still works
                    @Override
                    protected void installDragGestureHandler() {
                        if (!GraphicsEnvironment.isHeadless()) super.installDragGestureHandler();
                    }
                };
            }
        };
        mxGraph graph = graphComponent.getGraph();
        // Labels are not edited in place; block properties change through the forms instead.
        graph.setCellsEditable(false);
        // The model and the view both emit undoable edits, and both feed the same manager.
        mxIEventListener undoHandler = (sender, event) -> undoManager.undoableEditHappened((mxUndoableEdit) event.getProperty("edit"));
        graph.getModel().addListener(mxEvent.UNDO, undoHandler);
        graph.getView().addListener(mxEvent.UNDO, undoHandler);
        // Any change to the graph model sets the modified flag and so updates the title.
        graph.getModel().addListener(mxEvent.CHANGE, (sender, event) -> setModified(true));
        // Constructing these handlers installs them on the component, so the objects need not be
        // kept.
        new mxRubberband(graphComponent);
        new mxKeyboardHandler(graphComponent);
        // Each arrow key is bound to MoveCells with a unit offset in its direction, for example
        // LEFT gives (-1, 0).
        key("LEFT", -1, 0);
        key("RIGHT", 1, 0);
        key("UP", 0, -1);
        key("DOWN", 0, 1);
        // Each action is wrapped once, so the menu and toolbar share the same named Action object.
        Action newFile = action("New", new EditorActions.NewAction());
        Action open = action("Open", new EditorActions.OpenAction());
        Action save = action("Save", new EditorActions.SaveAction(false));
        Action undo = action("Undo", new EditorActions.HistoryAction(true));
        Action redo = action("Redo", new EditorActions.HistoryAction(false));
        Action settings = action("Settings", new EditorActions.ShowSettingsAction());
        Action validate = action("Validate", new EditorActions.ValidateAction());
        Action run = action("Run", new EditorActions.RunAction());
        // cellActions[0], Edit properties, is also what a double click runs.
        Action[] cellActions = {action("Edit properties", new EditorActions.EditPropertiesAction()),
                action("Fill colour", new EditorActions.ColorAction("Fill colour", mxConstants.STYLE_FILLCOLOR)),
                action("Line colour", new EditorActions.ColorAction("Line colour", mxConstants.STYLE_STROKECOLOR))};
        Action fixArrowPoints = action("Fix arrow points", new EditorActions.FixArrowPointsAction());
        Action[] fmuActions = {action("FMU info", new EditorActions.FmuInfoAction()), action("Define flow variables", new EditorActions.DefineFlowVariables()),
                action("Save FMU", new EditorActions.SaveFmuAction())};

        graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Depending on the platform the popup trigger comes on press or on release, so
                // both go through the same check.
                mouseReleased(e);
            }

            // The cell popup menu holds what applies to the cell
            @Override
            public void mouseReleased(MouseEvent e) {
                mxICell cell = (mxICell) graphComponent.getCellAt(e.getX(), e.getY());
                if (!e.isPopupTrigger() || cell == null) return;
                // A right click on an unselected cell selects only that cell so the actions apply
                // to it; a click inside the selection keeps it.
                if (!graph.isCellSelected(cell)) graph.setSelectionCell(cell);
                JPopupMenu popup = new JPopupMenu();
                Arrays.stream(cellActions).forEach(popup::add);
                // Arrows also get Fix arrow points, and FMU blocks get the FMU actions.
                if (cell.isEdge()) popup.add(fixArrowPoints);
                if (cell.getValue() instanceof FmuSpec) Arrays.stream(fmuActions).forEach(popup::add);
                popup.show(graphComponent.getGraphControl(), e.getX(), e.getY());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && graphComponent.getCellAt(e.getX(), e.getY()) != null) {
                    // The wrapper ignores its event and runs the action with its own, so passing
                    // null is enough.
                    cellActions[0].actionPerformed(null);
                }
            }
        });

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu("File", newFile, open, recentMenu, save, action("Save As", new EditorActions.SaveAction(true)),
                action("Import dngx", new EditorActions.DngxImportAction()), action("Export FMU", new EditorActions.FmuExportAction()),
                action("Exit", new EditorActions.ExitAction())));
        menuBar.add(menu("Edit", undo, redo, cellActions[0], cellActions[1], cellActions[2], fixArrowPoints));
        // The cast passes the array as the varargs array itself rather than as a single item.
        menuBar.add(menu("FMU", (Object[]) fmuActions));
        menuBar.add(menu("Simulation", settings, validate, run));
        menuBar.add(menu("Help", action("About", new EditorActions.ShowAboutAction())));
        // Fills the Open Recent menu from the stored paths, and also trims the stored list to ten
        // entries.
        storeRecent(recent());

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (Action action : new Action[]{newFile, open, save, undo, redo, settings, validate, run}) {
            toolBar.add(action);
        }
        // Two grid rows put the menu bar above the toolbar; the menu bar is a plain component
        // here, not the frame's menu bar.
        JPanel top = new JPanel(new GridLayout(2, 1));
        top.add(menuBar);
        top.add(toolBar);

        JToolBar palette = new JToolBar(JToolBar.VERTICAL);
        palette.setFloatable(false);
        palette.add(block("FMU", FmuSpec::new));
        palette.add(block("Adder", AdderSpec::new));
        palette.add(block("Multiplier", MultiplierSpec::new));
        palette.add(block("Gain", GainSpec::new));
        palette.add(block("Offset", OffsetSpec::new));
        palette.add(block("External input", ExternalInputSpec::new));
        palette.add(block("External output", ExternalOutputSpec::new));

        JPanel notesPanel = new JPanel(new BorderLayout());
        notesPanel.add(new JLabel("Notes"), BorderLayout.NORTH);
        notesPanel.add(new JScrollPane(notes));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, graphComponent, notesPanel);
        // The graph takes 85% of any extra height and the notes the rest.
        split.setResizeWeight(0.85);
        add(top, BorderLayout.NORTH);
        add(palette, BorderLayout.WEST);
        add(split);
        add(status, BorderLayout.SOUTH);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            Editor editor = new Editor();
            frame.setContentPane(editor);
            // The frame does not close by itself; closing runs ExitAction instead.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    editor.run(new EditorActions.ExitAction());
                }
            });
            frame.setSize(1100, 750);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            // The constructor runs before the editor is in a frame, so the title can only be set
            // here, once the window can be found.
            editor.updateTitle();
        });
    }

    /**
     * Runs the action with the graph component as the event source, which every action accepts.
     */
    void run(Action action) {
        action.actionPerformed(new ActionEvent(graphComponent, ActionEvent.ACTION_PERFORMED, null));
    }

    /**
     * Gives an action a display name; the wrapper discards the incoming event and always goes
     * through run.
     */
    private Action action(String name, Action action) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run(action);
            }
        };
    }

    private static JMenu menu(String name, Object... items) {
        JMenu menu = new JMenu(name);
        for (Object item : items) {
            // Anything that is not an Action must be a JMenu, such as the recent files menu; any
            // other item fails the cast.
            if (item instanceof Action) menu.add((Action) item);
            else menu.add((JMenu) item);
        }
        return menu;
    }

    private void key(String key, double dx, double dy) {
        graphComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), key);
        // The key name also serves as the key in the action map.
        graphComponent.getActionMap().put(key, new EditorActions.MoveCells(dx, dy));
    }

    private Action block(String name, Supplier<Spec> spec) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Blocks are placed on a grid six wide, 160 apart across and 120 down, by the
                // number of vertices present. With 7 vertices, 7 % 6 = 1 and 7 / 6 = 1, so the new
                // block goes to (190, 150).
                int count = EditorUtils.vertexesOf().size();
                graphComponent.getGraph().setSelectionCell(insertBlock(spec.get(), 30 + 160 * (count % 6), 30 + 120 * (count / 6)));
            }
        };
    }

    public Object insertBlock(Spec spec, double x, double y) {
        mxGraph graph = graphComponent.getGraph();
        // Operators are 40 by 40 ellipses, FMUs 100 by 60 rounded boxes, and any other spec an 80
        // by 50 rhombus.
        if (spec instanceof OperatorSpec) return graph.insertVertex(graph.getDefaultParent(), null, spec, x, y, 40, 40, "shape=ellipse;perimeter=ellipsePerimeter");
        if (spec instanceof FmuSpec) return graph.insertVertex(graph.getDefaultParent(), null, spec, x, y, 100, 60, "rounded=1");
        return graph.insertVertex(graph.getDefaultParent(), null, spec, x, y, 80, 50, "shape=rhombus;perimeter=rhombusPerimeter");
    }

    public mxGraphComponent getGraphComponent() {
        return graphComponent;
    }

    public SimxFile getFile() {
        return file;
    }

    public void setFile(SimxFile file) {
        this.file = file;
        updateTitle();
    }

    /**
     * An untitled file has a relative path until it is saved.
     */
    public static SimxFile untitledFile() {
        // The name has no folder, so the path stays relative, which isFileUntitled depends on.
        return new SimxFile("untitled." + EditorActions.SIMX_EXT);
    }

    public boolean isFileUntitled() {
        // A saved file carries an absolute path; any relative path counts as untitled.
        return !file.simxFile().isAbsolute();
    }

    public File getWorkingDirectory() {
        // Used as the starting folder of file choosers.
        return isFileUntitled() ? new File(System.getProperty("user.dir")) : file.simxFile().getAbsoluteFile().getParentFile();
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        // Every change of the flag refreshes the title, which gets " *" while modified.
        updateTitle();
    }

    public void updateTitle() {
        Window window = SwingUtilities.windowForComponent(this);
        if (window instanceof JFrame) {
            ((JFrame) window).setTitle(file.simxFile().getName() + (modified ? " *" : "") + " - Co-simulation editor");
        }
    }

    mxUndoManager undoManager() {
        return undoManager;
    }

    public void setStatusLabel(String text) {
        // Queued on the event thread, so background tasks can call it.
        SwingUtilities.invokeLater(() -> status.setText(text));
    }

    void addRecent(String path) {
        List<String> recent = recent();
        // Moves the path to the front without duplicating it; storeRecent then keeps the first
        // ten.
        recent.remove(path);
        recent.add(0, path);
        storeRecent(recent);
    }

    void removeRecent(String path) {
        List<String> recent = recent();
        recent.remove(path);
        storeRecent(recent);
    }

    private List<String> recent() {
        // Kept as one string joined with the platform path separator. With nothing stored, the
        // split yields a single empty entry, which the next line removes.
        List<String> recent = new ArrayList<>(Arrays.asList(preferences.get(RECENT, "").split(File.pathSeparator)));
        recent.remove("");
        return recent;
    }

    private void storeRecent(List<String> recent) {
        // Only the first ten paths are persisted, but the menu is rebuilt from the whole list
        // passed in.
        preferences.put(RECENT, String.join(File.pathSeparator, recent.subList(0, Math.min(10, recent.size()))));
        recentMenu.removeAll();
        // Each entry becomes an action named by its path.
        recent.forEach(path -> recentMenu.add(action(path, new EditorActions.OpenRecentAction(path))));
    }

    void resetNotes() {
        notes.setText("");
    }

    void setNotes(String text) {
        notes.setText(text);
    }

    void exit() {
        Window window = SwingUtilities.windowForComponent(this);
        // The window is disposed before System.exit, which ends the process whether or not other
        // windows remain.
        if (window != null) window.dispose();
        System.exit(0);
    }
}
