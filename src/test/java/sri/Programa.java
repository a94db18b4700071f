/*
 * Test helper that runs the program as a separate process and prepares and reads the data it works
 * on. Each instance makes a temporary root directory with the subfolders the program uses and a
 * copy of src/main/config.ini. It also gets a company code made unique from System.nanoTime.
 * certificado creates a keystore, while empresa and operacion insert rows into the shared
 * PostgreSQL database. filas and the readers built on it return rows as maps from column name to
 * string value. All database work opens its own connection per call.
 */
package sri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** Runs the program as its users do, through README's start command, on a dir_raiz of its own. */
class Programa {

    /**
     * Resolved against the working directory, so tests must run from the project root for run.sh,
     * config.ini and target/ to be found.
     */
    static final Path PROYECTO = Paths.get("").toAbsolutePath();
    static final String BASE = "sri";

    final Path dir;
    /** sis.empresa.codigo of this test's company. */
    final String empresa = "E" + System.nanoTime();

    Programa() throws IOException {
        // Every instance gets a new directory, so the files one test writes never meet another
        // test's.
        dir = Files.createTempDirectory("sri");
        for (String sub : new String[]{"certificados", "generados", "firmados", "autorizados", "no_autorizados", "temp"}) {
            Files.createDirectory(dir.resolve(sub));
        }
        // Files.copy fails if the target already exists; the directory is new, so the target never
        // exists here.
        Files.copy(PROYECTO.resolve("src/main/config.ini"), dir.resolve("config.ini"));
    }

    /** The output of ./run.sh with these arguments. */
    static String ejecutar(String... args) throws Exception {
        // The script path goes first, followed by the arguments unchanged, as a user would type
        // them.
        List<String> comando = new ArrayList<>(List.of(PROYECTO.resolve("run.sh").toString()));
        comando.addAll(Arrays.asList(args));
        return esperar(new ProcessBuilder(comando));
    }

    static String esperar(ProcessBuilder pb) throws Exception {
        // Standard error is merged into the returned text. Input comes from /dev/null, so a
        // program that reads stdin gets end of file instead of waiting.
        Process p = pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start();
        // After 120 seconds the process is killed and whatever it printed is still returned. The
        // exit code is never checked, so failures show only in the output.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An action on this company's operacion codigo (tipo FCT-VENTA, ambiente 2). */
    String accion(String accion, String codigo, String claveAcceso) throws Exception {
        // The order is action, dir_raiz, database host, port and name, company, then 1, 2026 and
        // 2, then the operation code, access key and type. The 1, 2026 and 2 match the sucursal,
        // periodo and ambiente that operacion inserts.
        return ejecutar(accion, dir.toString(), "127.0.0.1", "5432", BASE, empresa, "1", "2026", "2", codigo, claveAcceso, "FCT-VENTA");
    }

    /** An action that needs only its first argument or dir_raiz. */
    String accion(String accion, String primero) throws Exception {
        // Fixed values fill the other ten positions so the count stays at twelve including the
        // action.
        return ejecutar(accion, primero, "127.0.0.1", "5432", BASE, "1", "1", "2026", "2", "1", "0", "FCT-VENTA");
    }

    /** A PKCS12 certificate made with keytool; inicio as keytool's -startdate, or null for now. */
    void certificado(String archivo, String clave, String inicio, int dias) throws Exception {
        // Store and key share the password clave, which XAdESBESSignature opens with one password
        // for both.
        List<String> comando = new ArrayList<>(List.of("keytool", "-genkeypair", "-alias", "firma", "-keyalg", "RSA",
                "-dname", "CN=Prueba", "-validity", String.valueOf(dias), "-storetype", "PKCS12",
                "-keystore", dir.resolve("certificados").resolve(archivo).toString(), "-storepass", clave));
        if (inicio != null) {
            comando.addAll(List.of("-startdate", inicio));
        }
        // keytool's output is discarded, so a failure shows up only later, when the keystore is
        // missing.
        esperar(new ProcessBuilder(comando));
    }

    /** An invoice with id comprobante, the ruc and the claveAcceso (none when null). */
    static String factura(String claveAcceso) {
        // The root id is comprobante so "#comprobante" resolves. The buyer name has accented
        // letters, letting tests check UTF-8 survives signing and authorization.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura id=\"comprobante\" version=\"1.0.0\">"
                + "<infoTributaria><ambiente>2</ambiente><ruc>1790011223001</ruc>"
                + (claveAcceso == null ? "" : "<claveAcceso>" + claveAcceso + "</claveAcceso>")
                + "</infoTributaria><infoFactura><razonSocialComprador>José Núñez</razonSocialComprador></infoFactura></factura>";
    }

    static String claveAcceso() {
        StringBuilder clave = new StringBuilder();
        Random azar = new Random();
        // 49 independent random digits with no check digit or structure. Two calls could repeat
        // only by chance.
        for (int i = 0; i < 49; i++) {
            clave.append(azar.nextInt(10));
        }
        return clave.toString();
    }

    static Connection bd() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + BASE, "DB_USER", "DB_PASSWORD");
    }

    static void sql(String sql, String... valores) throws Exception {
        try (Connection conn = bd(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            // JDBC connections default to auto-commit, so the row is visible to the program's own
            // connection as soon as this returns.
            ps.executeUpdate();
        }
    }

    /** The rows of a query, each column by its name. */
    static List<Map<String, String>> filas(String sql, String... valores) throws Exception {
        List<Map<String, String>> filas = new ArrayList<>();
        try (Connection conn = bd(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, String> fila = new HashMap<>();
                // Keys are the driver's column names and every value is read as a string; SQL NULL
                // becomes a null map value.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    fila.put(rs.getMetaData().getColumnName(c), rs.getString(c));
                }
                filas.add(fila);
            }
        }
        return filas;
    }

    /** This company, with the encoded password of certificados/certificado.p12. */
    void empresa(String ruc, String claveCertificado) throws Exception {
        // The certificate password is stored encoded by the program's own encriptar action, so
        // this call runs the program once.
        sql("insert into sis.empresa(codigo, nombre, ruc, directorio, clave_certificado, correo_fact) values (?, 'Empresa de Prueba', ?, ?, ?, 'ventas@empresa.ec')",
                empresa, ruc, dir.toString(), accion("encriptar", claveCertificado));
    }

    void operacion(String codigo, String cliente) throws Exception {
        // A null cliente stores NULL. Every operation starts with enviado_correo N, which the mail
        // tests expect to change.
        sql("insert into inv.operacion(empresa, sucursal, periodo, ambiente, codigo, cliente_proveedor, enviado_correo) values (?, '1', '2026', '2', ?, ?, 'N')",
                empresa, codigo, cliente);
    }

    Map<String, String> operacion(String codigo) throws Exception {
        // get(0) throws IndexOutOfBoundsException when no row matches this company and code.
        return filas("select * from inv.operacion where empresa = ? and codigo = ?", empresa, codigo).get(0);
    }

    List<Map<String, String>> errores(String codigo) throws Exception {
        return filas("select * from fact.errores_operacion where empresa = ? and operacion = ?", empresa, codigo);
    }
}
