/*
 * Runs one co-simulation of the editor's graph on its own thread, while other threads poll
 * progress() and result() and may call halt(). run() converts the graph, opens a CSV writer only
 * when the export list is not empty, builds the executor and runs it. The fields it shares with
 * other threads are volatile.
 */
package eu.lanletix.editor;

import eu.lanletix.MxGraphToDsg;
import eu.lanletix.daccosim.GraphExecutor;
import eu.lanletix.daccosim.view.Graph;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Runs the editor's graph; with export on, the CSV is written beside the .simx file.
 */
class ExecutionThread extends Thread {
    /**
     * Captured when the thread object is built, not when it starts.
     */
    private final Editor editor = EditorUtils.getEditor();
    private volatile GraphExecutor executor;
    private volatile boolean halted;
    private volatile String result = "Running";
    private double startTime;
    private double stopTime;

    @Override
    public void run() {
        try {
            Graph graph = MxGraphToDsg.toDaccosimGraph(editor);
            startTime = graph.settings().startTime();
            stopTime = graph.settings().stopTime();
            // A trailing ".simx" is swapped for ".csv", so "/a/model.simx" gives "/a/model.csv",
            // while "model.zip" gives "model.zip.csv".
            File csv = new File(editor.getFile().getAbsolutePath().replaceAll("\\.simx$", "") + ".csv");
            GraphExecutor.logger().info("Co-simulation started");
            // A null resource is allowed here and simply not closed; a real writer is closed, and
            // so flushed, after the run.
            try (Writer writer = graph.export().isEmpty() ? null : Files.newBufferedWriter(csv.toPath())) {
                executor = new GraphExecutor(graph.commit()).csv(writer);
                // A halt() that arrived before the executor was assigned is applied here.
                if (halted) executor.stop();
                executor.run();
            }
            // The executor's time at the end is the simulated time reached.
            result = (halted ? "Stopped at " : "Finished at ") + executor.time();
            GraphExecutor.logger().info(result + (graph.export().isEmpty() ? "" : ", results in " + csv.getAbsolutePath()));
        } catch (Throwable throwable) {
            result = "Failed";
            GraphExecutor.logger().severe(throwable.getMessage() == null ? EditorUtils.stackToString(throwable) : throwable.getMessage());
        }
    }

    double progress() {
        // Example: start 0, stop 10 and time 2.5 give 0.25. Returns 0 before the executor exists
        // and when the stop time is not after the start time, which avoids dividing by zero.
        return executor == null || stopTime <= startTime ? 0 : (executor.time() - startTime) / (stopTime - startTime);
    }

    void halt() {
        // The flag is set first, so run() still stops the executor when it is created after this
        // call.
        halted = true;
        if (executor != null) executor.stop();
    }

    String result() {
        return result;
    }
}
