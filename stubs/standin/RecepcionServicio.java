/*
 * Stand-in for the tax authority's reception service: keeps each well-formed voucher under its
 * claveAcceso and answers RECIBIDA, or DEVUELTA with the reason.
 */
package standin;

import ec.gob.sri.comprobantes.ws.Comprobante;
import ec.gob.sri.comprobantes.ws.Mensaje;
import ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.RespuestaSolicitud;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

@WebService(endpointInterface = "ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline",
        targetNamespace = RecepcionComprobantesOffline.NAMESPACE, serviceName = RecepcionComprobantesOffline.SERVICIO)
public class RecepcionServicio implements RecepcionComprobantesOffline {

    /** Vouchers received, by claveAcceso. */
    static final Map<String, byte[]> RECIBIDOS = new ConcurrentHashMap<>();

    @Override
    public RespuestaSolicitud validarComprobante(byte[] xml) {
        String claveAcceso;
        try {
            // Only well-formedness and a non-empty claveAcceso are checked here; the real
            // reception service also validates the voucher against its XML schema and returns it
            // as DEVUELTA when it does not match.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            claveAcceso = XPathFactory.newInstance().newXPath().evaluate("/*/infoTributaria/claveAcceso", doc).trim();
        } catch (Exception e) {
            return devuelta(null, "ARCHIVO NO CUMPLE ESTRUCTURA XML", e.getMessage());
        }
        if (claveAcceso.isEmpty()) {
            return devuelta(null, "CLAVE ACCESO NO ENCONTRADA", "El comprobante no tiene infoTributaria/claveAcceso");
        }
        if (RECIBIDOS.putIfAbsent(claveAcceso, xml) != null) {
            return devuelta(claveAcceso, "CLAVE ACCESO REGISTRADA", null);
        }
        RespuestaSolicitud respuesta = new RespuestaSolicitud();
        respuesta.setEstado("RECIBIDA");
        return respuesta;
    }

    private static RespuestaSolicitud devuelta(String claveAcceso, String texto, String informacionAdicional) {
        Mensaje mensaje = new Mensaje();
        mensaje.setMensaje(texto);
        mensaje.setInformacionAdicional(informacionAdicional);
        Comprobante comprobante = new Comprobante();
        comprobante.setClaveAcceso(claveAcceso);
        comprobante.getMensajes().getMensaje().add(mensaje);
        RespuestaSolicitud respuesta = new RespuestaSolicitud();
        respuesta.setEstado("DEVUELTA");
        respuesta.getComprobantes().getComprobante().add(comprobante);
        return respuesta;
    }
}
