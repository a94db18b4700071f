/*
 * Stand-in for the vendor's licence and subscription service (/ws/login_emp.php). It always refuses:
 * for a ruc of 13 digits it answers the one record <ruc>▲N▲<today>▲N▲<today>, for any other ruc the
 * field names alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginEmp implements HttpHandler {

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        String ruc = Servidor.formulario(intercambio).getOrDefault("ruc", "");
        String respuesta = "ruc▲activado▲activado_hasta▲enviar_correo▲hasta_correo";
        if (ruc.matches("[0-9]{13}")) {
            String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            respuesta += "▼" + ruc + "▲N▲" + hoy + "▲N▲" + hoy;
        }
        Servidor.responder(intercambio, respuesta);
    }
}
