/*
 * Integration tests of actions that need no tax service. They cover the password encoding round
 * trip, the encoded fields of config.ini, the disabled enviar action, signing a template with a
 * freshly generated certificate, and the argument-count check. Each test runs the program through
 * Programa on its own temporary directory and compares printed output or written files.
 */
package sri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The actions that need no server. */
class AccionesIT {

    @Test
    void encriptarYDesencriptarDevuelvenLaClave() throws Exception {
        Programa programa = new Programa();
        // The ñ checks that encoding and decoding keep non-ASCII text intact across the process
        // boundary.
        String codificada = programa.accion("encriptar", "clave ñ 123");
        assertEquals("clave ñ 123", programa.accion("desencriptar", codificada));
    }

    @Test
    void desencriptarIniLeeLoQueEncriptarIniEscribe() throws Exception {
        Programa programa = new Programa();
        // encriptar_ini prints two lines, the clear text and then its encoded form, read here as
        // [0] and [1].
        String[] activado = programa.accion("encriptar_ini", "Sistema activado=S").split("\n");
        assertEquals("Sistema activado=S", activado[0]);
        String hasta = programa.accion("encriptar_ini", "31/12/2030").split("\n")[1];
        // Rewrites config.ini with para1 and para2 holding the encoded values and para5 empty, the
        // layout desencriptar_ini decodes back.
        Files.writeString(programa.dir.resolve("config.ini"), "para1:" + activado[1] + "\npara2:" + hasta + "\npara5:\n");

        String salida = programa.accion("desencriptar_ini", programa.dir.toString());
        assertTrue(salida.contains("Sistema activo: Sistema activado=S\n"), salida);
        assertTrue(salida.contains("Fecha hasta: 31/12/2030\n"), salida);
    }

    @Test
    void enviarEstaDesabilitado() throws Exception {
        assertEquals("DESABILITADO", new Programa().accion("enviar", "x"));
    }

    @Test
    void firmarFirmaLaPlantilla() throws Exception {
        Programa programa = new Programa();
        programa.certificado("propio.p12", "clave123", null, 365);
        Files.writeString(programa.dir.resolve("generados/plantilla_firmada.xml"), Programa.factura("1"), StandardCharsets.UTF_8);
        String codificada = programa.accion("encriptar", "clave123");

        // firmar takes the directory second, the encoded password third and the certificate file
        // fourth. The rest only fill the twelve positions the program expects.
        String salida = Programa.ejecutar("firmar", programa.dir.toString(), codificada, "propio.p12", Programa.BASE,
                "1", "1", "2026", "2", "1", "0", "FCT-VENTA");

        assertEquals("OK", salida);
        String firmado = Files.readString(programa.dir.resolve("firmados/plantilla_firmada_firmado.xml"), StandardCharsets.UTF_8);
        assertTrue(firmado.contains("<ds:Reference URI=\"#comprobante\">"), firmado);
        assertTrue(firmado.contains("http://uri.etsi.org/01903#SignedProperties"), firmado);
        assertTrue(firmado.contains("José Núñez"), firmado);
    }

    @Test
    void onceArgumentosEsUnError() throws Exception {
        // Ten arguments after the action make eleven in all, and the expected message ends with
        // that count.
        assertEquals("Error: Nuemro de argumentos incompletos11\n",
                Programa.ejecutar("enviar", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
    }
}
