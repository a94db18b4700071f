/*
 * Integration tests of the company services and of objResponse. activar_empresa and activa_correo
 * store a service's answer in sis.empresa, and activation also writes it encoded into config.ini.
 * enviar_correo mails an invoice zip to the operation's client once and records a repeat or a
 * missing address. Dates are compared with today's in dd/MM/yyyy form. The mail test reads the
 * message the local server saved as an .eml file under target/standin/correos.
 */
package sri;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/** activar_empresa, activa_correo and enviar_correo against the stand-in of the vendor's services. */
class ServiciosEmpresaIT {

    /**
     * Today's date in the same day/month/year form the tests expect in the database and in
     * config.ini, for example 31/12/2030.
     */
    private static final String HOY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    private static Map<String, String> empresa(Programa programa) throws Exception {
        return Programa.filas("select * from sis.empresa where codigo = ?", programa.empresa).get(0);
    }

    @Test
    void activarEmpresaGuardaLaRespuestaDelServicio() throws Exception {
        Programa programa = new Programa();
        programa.empresa("1790011223001", "clave123");

        // The trailing "1" and "0" fill the operation code and access key positions, which these
        // actions do not use.
        String salida = programa.accion("activar_empresa", "1", "0");

        assertEquals("N", empresa(programa).get("activado"), salida);
        assertEquals(HOY, empresa(programa).get("activado_hasta"));
        // desencriptar_ini decodes config.ini, so this checks the answer was also written there,
        // not only to the database.
        salida = programa.accion("desencriptar_ini", programa.dir.toString());
        assertTrue(salida.contains("Sistema activo: Sistema activado=N\n"), salida);
        assertTrue(salida.contains("Fecha hasta: " + HOY + "\n"), salida);
    }

    @Test
    void activarEmpresaSinRucNoCambiaNada() throws Exception {
        Programa programa = new Programa();
        // With an empty ruc, activar_empresa leaves activado null and config.ini exactly as
        // copied, with its three empty keys.
        programa.empresa("", "clave123");

        String salida = programa.accion("activar_empresa", "1", "0");

        assertNull(empresa(programa).get("activado"), salida);
        assertEquals("para1:\npara2:\npara5:\n", Files.readString(programa.dir.resolve("config.ini")));
    }

    @Test
    void activaCorreoGuardaLaRespuestaDelServicio() throws Exception {
        Programa programa = new Programa();
        programa.empresa("1790011223001", "clave123");

        String salida = programa.accion("activa_correo", "1", "0");

        assertEquals("N", empresa(programa).get("puede_enviar_correo"), salida);
        assertEquals(HOY, empresa(programa).get("correo_hasta"));
    }

    @Test
    void unCampoVacioAlFinalEsVacio() {
        objResponse respuesta = new objResponse();
        // Here activado_hasta's value is the empty piece after the last ▲. getValor on row 0 must
        // give "" for it, not null or an exception.
        respuesta.setDatos("activado▲activado_hasta▼N▲");
        assertEquals("", respuesta.getValor(0, "activado_hasta"));
    }

    /** A company with a client of this mail address, an operacion 300 of that client and its zip in temp/. */
    private static byte[] prepararCorreo(Programa programa, String clave, String email) throws Exception {
        programa.empresa("1790011223001", "clave123");
        // Operation 300 refers to client 7, inserted next with the given address, so enviar_correo
        // can find where to send.
        programa.operacion("300", "7");
        Programa.sql("insert into fact.cliente_proveedor(empresa, codigo, nombre, apellido, email) values (?, '7', 'José', 'Núñez', ?)",
                programa.empresa, email);
        Path zip = programa.dir.resolve("temp/" + clave + ".zip");
        // The zip holds one entry, the invoice named by the key. Its bytes are returned so the
        // attachment can be compared byte for byte.
        try (ZipOutputStream salida = new ZipOutputStream(Files.newOutputStream(zip))) {
            salida.putNextEntry(new ZipEntry(clave + ".xml"));
            salida.write(Programa.factura(clave).getBytes("UTF-8"));
        }
        return Files.readAllBytes(zip);
    }

    @Test
    void enviarCorreoEnviaElZipUnaSolaVez() throws Exception {
        Programa programa = new Programa();
        String clave = Programa.claveAcceso();
        byte[] zip = prepararCorreo(programa, clave, "jose@cliente.ec");

        String salida = programa.accion("enviar_correo", "300", clave);

        assertEquals("S", programa.operacion("300").get("enviado_correo"), salida);
        // The local mail server saves each received message under the access key, which is how the
        // test finds this one.
        Path eml = Programa.PROYECTO.resolve("target/standin/correos/" + clave + ".eml");
        try (InputStream entrada = Files.newInputStream(eml)) {
            MimeMessage correo = new MimeMessage(null, entrada);
            assertEquals("jose@cliente.ec", correo.getAllRecipients()[0].toString());
            // Part 0 is the body and part 1 the attachment, which must keep both the zip's name
            // and its exact bytes.
            assertEquals(clave + ".zip", ((MimeMultipart) correo.getContent()).getBodyPart(1).getFileName());
            assertArrayEquals(zip, ((MimeMultipart) correo.getContent()).getBodyPart(1).getInputStream().readAllBytes());
        }

        // A second run sends nothing and records "Correo ya fue enviado" in estado_detalle.
        salida = programa.accion("enviar_correo", "300", clave);
        assertEquals("Correo ya fue enviado", programa.operacion("300").get("estado_detalle"), salida);
    }

    @Test
    void enviarCorreoSinDireccionRegistraElError() throws Exception {
        Programa programa = new Programa();
        String clave = Programa.claveAcceso();
        // An empty address leaves enviado_correo at N and adds one error whose message starts with
        // the client mail field's name.
        prepararCorreo(programa, clave, "");

        String salida = programa.accion("enviar_correo", "300", clave);

        assertEquals("N", programa.operacion("300").get("enviado_correo"), salida);
        List<Map<String, String>> errores = programa.errores("300");
        assertEquals(1, errores.size(), salida);
        assertTrue(errores.get(0).get("mensaje").startsWith("Correo no enviado : correo_cli"), errores.toString());
    }
}
