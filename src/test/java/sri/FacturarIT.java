/*
 * Integration tests of facturar and anular against a local server answering as the tax authority's
 * reception and authorization services, with results read from the PostgreSQL database. preparar
 * creates a certificate, a company, operation 100 and the unsigned invoice under generados/, named
 * by its access key. Each test then runs an action and reads back the row in inv.operacion and any
 * rows in fact.errores_operacion. The estado_autorizacion letters checked are A, D, N, F and C.
 * sinServidor kills the server process to check what the program stores when no answer comes.
 */
package sri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/** facturar and anular against the stand-in of the tax authority's services. */
class FacturarIT {

    /** A company with a certificate valid from inicio for dias, and an invoice generated under clave. */
    private static Programa preparar(String clave, String inicio, int dias) throws Exception {
        Programa programa = new Programa();
        // A null inicio lets keytool start the validity now, so 365 days gives a certificate valid
        // throughout the test.
        programa.certificado("certificado.p12", "clave123", inicio, dias);
        programa.empresa("1790011223001", "clave123");
        programa.operacion("100", null);
        // The file is named by the same access key later passed to the action, so facturar can
        // find it under generados/.
        Files.writeString(programa.dir.resolve("generados/" + clave + ".xml"), Programa.factura(clave), StandardCharsets.UTF_8);
        return programa;
    }

    @Test
    void facturarAutorizaYAnularNoAnulaUnAutorizado() throws Exception {
        // A fresh random 49-digit key per test keeps file names and service answers from clashing
        // between tests.
        String clave = Programa.claveAcceso();
        Programa programa = preparar(clave, null, 365);

        String salida = programa.accion("facturar", "100", clave);

        Map<String, String> operacion = programa.operacion("100");
        assertEquals("A", operacion.get("estado_autorizacion"), salida);
        assertEquals(clave, operacion.get("clave_generada"));
        assertFalse(operacion.get("fecha_autorizacion").isEmpty());
        Path autorizado = programa.dir.resolve("autorizados/" + clave + ".xml");
        // The authorized file holds the signed invoice as text inside a comprobante element. The
        // signature reference and the buyer's name are therefore searched in that text, not in the
        // outer XML.
        String comprobante = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(autorizado.toFile())
                .getElementsByTagName("comprobante").item(0).getTextContent();
        assertTrue(comprobante.contains("<ds:Reference URI=\"#comprobante\">"), comprobante);
        assertTrue(comprobante.contains("José Núñez"), comprobante);

        // Sending the same key a second time gets a reception message containing "Documento
        // recibido 2" and leaves the state at A.
        salida = programa.accion("facturar", "100", clave);
        assertTrue(salida.contains("Documento recibido 2"), salida);
        assertEquals("A", programa.operacion("100").get("estado_autorizacion"), salida);

        // anular on an authorized key only records a detail message and keeps state A.
        salida = programa.accion("anular", "100", clave);
        assertEquals("Documeto aun se encuentra autorizado", programa.operacion("100").get("estado_detalle"), salida);
        assertEquals("A", programa.operacion("100").get("estado_autorizacion"));
    }

    @Test
    void facturarSinClaveAccesoQuedaDevuelto() throws Exception {
        String clave = Programa.claveAcceso();
        Programa programa = preparar(clave, null, 365);
        // Replaces the prepared invoice with one lacking the claveAcceso element. The service
        // returns it with exactly one error naming that field, stored with operation type
        // FCT-VENTA.
        Files.writeString(programa.dir.resolve("generados/" + clave + ".xml"), Programa.factura(null), StandardCharsets.UTF_8);

        String salida = programa.accion("facturar", "100", clave);

        assertEquals("D", programa.operacion("100").get("estado_autorizacion"), salida);
        List<Map<String, String>> errores = programa.errores("100");
        assertEquals(1, errores.size());
        assertTrue(errores.get(0).get("mensaje").contains("claveAcceso"), errores.toString());
        assertEquals("FCT-VENTA", errores.get(0).get("tipo_operacion"));
    }

    @Test
    void facturarConCertificadoVencidoNoSeAutoriza() throws Exception {
        String clave = Programa.claveAcceso();
        // keytool's "-2y" starts validity two years back, so 30 days of validity ended about 23
        // months before the test runs.
        Programa programa = preparar(clave, "-2y", 30);

        String salida = programa.accion("facturar", "100", clave);

        assertEquals("N", programa.operacion("100").get("estado_autorizacion"), salida);
        List<Map<String, String>> errores = programa.errores("100");
        assertEquals(1, errores.size());
        assertTrue(errores.get(0).get("mensaje").contains("certificado no esta vigente"), errores.toString());
        // Even a rejected authorization is written to disk, under no_autorizados/ with the key as
        // its name.
        assertTrue(Files.exists(programa.dir.resolve("no_autorizados/" + clave + ".xml")));
    }

    @Test
    void facturarSinRespuestaDelSri() throws Exception {
        String clave = Programa.claveAcceso();
        Programa programa = preparar(clave, null, 365);

        // With no server the action still ends the operation as Finalizado, carrying a retry
        // message in estado_detalle.
        String salida = sinServidor(programa, "facturar", "100", clave);

        Map<String, String> operacion = programa.operacion("100");
        assertEquals("Finalizado", operacion.get("estado"), salida);
        assertEquals("SRI no responde intente mas tarde... ", operacion.get("estado_detalle"), salida);

        // The server is still down here, so anular gets the same message and the state is F.
        salida = sinServidor(programa, "anular", "100", clave);
        operacion = programa.operacion("100");
        assertEquals("SRI no responde intente mas tarde... ", operacion.get("estado_detalle"), salida);
        assertEquals("F", operacion.get("estado_autorizacion"));
    }

    /** The action run straight from the jar with the stand-in server stopped. */
    private static String sinServidor(Programa programa, String accion, String codigo, String clave) throws Exception {
        // target/standin holds the server's pid file and the trust store its TLS certificate is
        // checked against.
        Path estado = Programa.PROYECTO.resolve("target/standin");
        Programa.esperar(new ProcessBuilder("kill", Files.readString(estado.resolve("pid")).trim()));
        // Gives the killed process a moment to exit before the action tries to connect.
        Thread.sleep(1000);
        // Starts the jar directly instead of run.sh so it can pass a hosts file for name
        // resolution and the trust store. The arguments keep run.sh's order.
        return Programa.esperar(new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts",
                "-Djavax.net.ssl.trustStore=" + estado.resolve("confianza.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-jar", "target/sri.jar", accion, programa.dir.toString(), "127.0.0.1", "5432", Programa.BASE,
                programa.empresa, "1", "2026", "2", codigo, clave, "FCT-VENTA"));
    }

    @Test
    void anularUnaClaveNoEnviadaLaAnula() throws Exception {
        Programa programa = new Programa();
        programa.empresa("1790011223001", "clave123");
        programa.operacion("200", null);

        // A key that was never sent is cancelled at once: state C with "Documento anulado".
        String salida = programa.accion("anular", "200", Programa.claveAcceso());

        Map<String, String> operacion = programa.operacion("200");
        assertEquals("C", operacion.get("estado_autorizacion"), salida);
        assertEquals("Documento anulado", operacion.get("estado_detalle"));

        programa.operacion("201", null);
        // The same through run.sh for operation 201 with type FCT-NC instead of FCT-VENTA, which
        // also ends in C.
        salida = Programa.ejecutar("anular", programa.dir.toString(), "127.0.0.1", "5432", Programa.BASE, programa.empresa,
                "1", "2026", "2", "201", Programa.claveAcceso(), "FCT-NC");
        assertEquals("C", programa.operacion("201").get("estado_autorizacion"), salida);
    }
}
