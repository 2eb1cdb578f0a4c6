/*
 * Caches FMU simulations, keyed both by a path-plus-modification-time id and by model GUID, so
 * files sharing a GUID reuse one instance. A lookup returns null for missing files or names
 * without an .fmu extension, checks the archive has binaries for this OS and architecture, then
 * builds and trial-runs a Simulation before caching it. getSimulation turns failures other than
 * DaccosimException into null, while unsafeGetSimulation lets them propagate.
 */
package eu.lanletix;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DaccosimUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.javafmi.kernel.OS;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.wrapper.Simulation;

public class SimulationProvider {

    private static final Map<String, Simulation> simulationMap = new ConcurrentHashMap<>();

    public static Simulation getSimulation(File selectedFile) {
        try {
            return doGetSimulation(selectedFile);
        } catch (Exception e) {
            if (e instanceof DaccosimException) throw e;
            else return null;
        }
    }

    public static Simulation unsafeGetSimulation(File selectedFile) {
        return doGetSimulation(selectedFile);
    }

    private static Simulation doGetSimulation(File selectedFile) {
        if (!selectedFile.exists() || !selectedFile.getName().matches("(?i).+\\.fmu")) return null;
        // Editing the file changes its id, so it misses here and is resolved again by GUID,
        // reusing the old instance if the GUID is unchanged.
        if (simulationMap.containsKey(fileId(selectedFile))) return simulationMap.get(fileId(selectedFile));
        // Files with the same model GUID share one simulation instance
        ModelDescription description = DaccosimUtils.getModelDescription(selectedFile);
        simulationMap.computeIfAbsent(description.getGuid(), guid -> simulationOf(selectedFile));
        // Aliases the file id to the GUID entry so later calls return at the id check without
        // reading the model description.
        simulationMap.put(fileId(selectedFile), simulationMap.get(description.getGuid()));
        return simulationMap.get(description.getGuid());
    }

    private static String fileId(File selectedFile) {
        // A file /m/a.fmu last modified at 1000 gets the id "/m/a.fmu_1000".
        return selectedFile.getAbsolutePath() + "_" + selectedFile.lastModified();
    }

    private static Simulation simulationOf(File selectedFile) {
        if (!isSystemCompatible(selectedFile)) throw new DaccosimException("Invalid FMU: " + selectedFile.getName() + "\nBinaries for " + osSystem() + OS.architecture() + " not found");
        try {
            Simulation simulation = new Simulation(selectedFile.getAbsolutePath());
            // Starting at time 0 and terminating makes an FMU that cannot start fail here, as a
            // DaccosimException.
            simulation.init(0.0);
            simulation.terminate();
            return simulation;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new DaccosimException(e.getMessage());
        }
    }

    private static boolean isSystemCompatible(File selectedFile) {
        try(ZipFile zipFile = new ZipFile(selectedFile)) {
            // Both sides are lowercased, so entry name case does not matter.
            final String folderToFind = ("binaries/" + osSystem() + OS.architecture()).toLowerCase();
            return zipFile.stream().anyMatch(z -> z.getName().toLowerCase().startsWith(folderToFind));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String osSystem() {
        return OS.name().equalsIgnoreCase("windows") ? "win" : OS.name();
    }

    public static void removeSimulation(File file) {
        // Only the file id entry is removed; the GUID entry stays cached.
        simulationMap.remove(fileId(file));
    }
}
