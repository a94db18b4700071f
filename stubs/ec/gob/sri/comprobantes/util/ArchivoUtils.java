/* Stand-in for the tax authority's client library, which no registry serves: file helpers. */
package ec.gob.sri.comprobantes.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ArchivoUtils {

    /** Writes the text to the file as UTF-8. */
    public static void stringToArchivo(String rutaArchivo, String contenido) throws IOException {
        Files.write(Paths.get(rutaArchivo), contenido.getBytes(StandardCharsets.UTF_8));
    }
}
