package sri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the program as its users do, through README's start command, on a dir_raiz of its own. */
class Programa {

    static final Path PROYECTO = Paths.get("").toAbsolutePath();
    static final String BASE = "sri";

    final Path dir;

    Programa() throws IOException {
        dir = Files.createTempDirectory("sri");
        for (String sub : new String[]{"certificados", "generados", "firmados", "autorizados", "no_autorizados", "temp"}) {
            Files.createDirectory(dir.resolve(sub));
        }
        Files.copy(PROYECTO.resolve("src/main/config.ini"), dir.resolve("config.ini"));
    }

    /** The output of ./run.sh with these arguments. */
    static String ejecutar(String... args) throws Exception {
        List<String> comando = new ArrayList<>(List.of(PROYECTO.resolve("run.sh").toString()));
        comando.addAll(Arrays.asList(args));
        return esperar(new ProcessBuilder(comando));
    }

    static String esperar(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An action that needs only its first argument or dir_raiz. */
    String accion(String accion, String primero) throws Exception {
        return ejecutar(accion, primero, "127.0.0.1", "5432", BASE, "1", "1", "2026", "2", "1", "0", "FCT-VENTA");
    }

    /** A PKCS12 certificate made with keytool; inicio as keytool's -startdate, or null for now. */
    void certificado(String archivo, String clave, String inicio, int dias) throws Exception {
        List<String> comando = new ArrayList<>(List.of("keytool", "-genkeypair", "-alias", "firma", "-keyalg", "RSA",
                "-dname", "CN=Prueba", "-validity", String.valueOf(dias), "-storetype", "PKCS12",
                "-keystore", dir.resolve("certificados").resolve(archivo).toString(), "-storepass", clave));
        if (inicio != null) {
            comando.addAll(List.of("-startdate", inicio));
        }
        esperar(new ProcessBuilder(comando));
    }

    /** An invoice with id comprobante, the ruc and the claveAcceso (none when null). */
    static String factura(String claveAcceso) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura id=\"comprobante\" version=\"1.0.0\">"
                + "<infoTributaria><ambiente>2</ambiente><ruc>1790011223001</ruc>"
                + (claveAcceso == null ? "" : "<claveAcceso>" + claveAcceso + "</claveAcceso>")
                + "</infoTributaria><infoFactura><razonSocialComprador>José Núñez</razonSocialComprador></infoFactura></factura>";
    }
}
