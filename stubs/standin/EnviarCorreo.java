/*
 * Stand-in for the vendor's mail service (/ws/empresa_enviar_correo.php): instead of sending the mail
 * it writes it, with the zip attached, as <nombre_zip>.eml into its folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class EnviarCorreo implements HttpHandler {

    private final Path carpeta;

    public EnviarCorreo(Path carpeta) {
        this.carpeta = carpeta;
    }

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        Map<String, String> form = Servidor.formulario(intercambio);
        String nombreZip = form.getOrDefault("nombre_zip", "");
        String correoCli = form.getOrDefault("correo_cli", "");
        String respuesta = "enviado▲mensaje▼";
        try {
            InternetAddress destino = new InternetAddress(correoCli, true);
            byte[] zip = Base64.getDecoder().decode(form.getOrDefault("archivozip", ""));
            try (ZipInputStream entrada = new ZipInputStream(new ByteArrayInputStream(zip))) {
                if (entrada.getNextEntry() == null) {
                    throw new IllegalArgumentException("archivozip no es un zip");
                }
            }
            MimeMessage correo = new MimeMessage(Session.getInstance(new Properties()));
            correo.setRecipient(Message.RecipientType.TO, destino);
            correo.setReplyTo(InternetAddress.parse(form.getOrDefault("correo_emp", "")));
            correo.setSubject("Comprobante electronico " + nombreZip + " de " + form.get("nombre_emp"), "UTF-8");
            MimeBodyPart texto = new MimeBodyPart();
            texto.setText("Estimado(a) " + form.get("nombre_cli") + ", adjuntamos su comprobante electronico "
                    + nombreZip + " emitido por " + form.get("nombre_emp") + ".", "UTF-8");
            MimeBodyPart adjunto = new MimeBodyPart();
            adjunto.setDataHandler(new DataHandler(new ByteArrayDataSource(zip, "application/zip")));
            adjunto.setFileName(nombreZip + ".zip");
            correo.setContent(new MimeMultipart(texto, adjunto));
            try (OutputStream salida = Files.newOutputStream(carpeta.resolve(nombreZip + ".eml"))) {
                correo.writeTo(salida);
            }
            respuesta += "S▲Correo enviado a " + correoCli;
        } catch (AddressException e) {
            respuesta += "N▲correo_cli no es una direccion de correo: " + e.getMessage();
        } catch (IllegalArgumentException e) {
            respuesta += "N▲archivozip no es un zip: " + e.getMessage();
        } catch (Exception e) {
            respuesta += "N▲" + e;
        }
        Servidor.responder(intercambio, respuesta);
    }
}
