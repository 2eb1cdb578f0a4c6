/*
 * Pulls only modelDescription.xml out of the FMU archive into a new temporary folder, parses it as
 * an FMI 2.0 description, and then removes the extracted file and the folder.
 */
package eu.lanletix.daccosim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.javafmi.kernel.Unzipper;
import org.javafmi.modeldescription.ModelDescriptionDeserializer;
import org.javafmi.modeldescription.v2.ModelDescription;

public class DaccosimUtils {

    /**
     * Reads the model description of an FMU without loading its binaries.
     */
    public static ModelDescription getModelDescription(File fmu) {
        try {
            File folder = Files.createTempDirectory("md").toFile();
            File xml = new Unzipper(fmu).unzip("modelDescription.xml", folder);
            ModelDescription description = ModelDescriptionDeserializer.deserialize(xml).asV2();
            // The file is deleted before its folder, since deleting a directory fails while it
            // still holds entries.
            xml.delete();
            folder.delete();
            return description;
        } catch (IOException e) {
            // The IOException becomes an unchecked error naming the FMU; the original cause is not
            // attached.
            throw new DaccosimException("Model description of " + fmu.getName() + " cannot be read");
        }
    }
}
