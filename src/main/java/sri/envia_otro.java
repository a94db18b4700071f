/*
 * Sends one XML document through a web service client built from a WSDL URL and keeps the reply
 * for later reads. Callers set the URL with seturlWsdl_envio, plus the path and ruc, before
 * ejecutarEnvio; getEstado and obtenerMensajeRespuesta read the stored reply, so they need a prior
 * send.
 */
package sri;

import ec.gob.sri.comprobantes.util.EnvioComprobantesWs;
import ec.gob.sri.comprobantes.ws.Comprobante;
import ec.gob.sri.comprobantes.ws.Mensaje;
import ec.gob.sri.comprobantes.ws.RespuestaSolicitud;

import java.io.File;
import java.net.MalformedURLException;

public class envia_otro {

    public envia_otro() {
        super();
    }

    public void ejecutarEnvio() {
        File xmlFile = new File(pathXml);
        // Passes the ruc and file with two empty strings, and the reply replaces any earlier one.
        respuesta = servicioenvio.enviarComprobante(ruc, xmlFile, "", "");
    }

    public void seturlWsdl_envio(String urlWsdl) throws MalformedURLException  {
        urlWsdl_envio = urlWsdl;
        // If the constructor throws, urlWsdl_envio already holds the new URL while servicioenvio
        // keeps the old client.
        servicioenvio = new EnvioComprobantesWs(urlWsdl_envio);
    }

    public String getEstado() {
        return respuesta.getEstado();
    }

    public String obtenerMensajeRespuesta() {
        StringBuilder mensajeDesplegable = new StringBuilder();
        // The separator starts empty and becomes <br> after the first message, so the text has no
        // leading break.
        String br = "";

        // Any other state returns an empty string.
        if (respuesta.getEstado().equals("DEVUELTA")) {
            RespuestaSolicitud.Comprobantes comprobantes = respuesta.getComprobantes();
            for (Comprobante comp : comprobantes.getComprobante()) {
                for (Mensaje m : comp.getMensajes().getMensaje()) {
                    mensajeDesplegable.append(br).append(m.getMensaje());
                    mensajeDesplegable.append(m.getInformacionAdicional() == null ? "" : m.getInformacionAdicional());
                    br = "<br>";
                }
            }
        }

        return mensajeDesplegable.toString();
    }

    public void setPathXml(String pathXml) {
        this.pathXml = pathXml;
    }
    public void setRuta_destino(String ruta_destino) {
        this.ruta_destino = ruta_destino;
    }

    public String getAmbiente() {
        return Ambiente;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    String Ambiente = "";
    String ruc = "";
    String pathXml = "";
    String ruta_destino = "";
    String urlWsdl_envio = "";
    RespuestaSolicitud respuesta = null;
    EnvioComprobantesWs servicioenvio = null;
}
