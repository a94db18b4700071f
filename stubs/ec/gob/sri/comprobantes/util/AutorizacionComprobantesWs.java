/* Stand-in for the tax authority's client library, which no registry serves: a JAX-WS client of the authorization service. */
package ec.gob.sri.comprobantes.util;

import ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.aut.RespuestaComprobante;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class AutorizacionComprobantesWs {

    private final AutorizacionComprobantesOffline puerto;

    /** Reads the WSDL at the URL: a server that does not answer gives WebServiceException. */
    public AutorizacionComprobantesWs(String wsdlLocation) throws MalformedURLException {
        QName servicio = new QName(AutorizacionComprobantesOffline.NAMESPACE, AutorizacionComprobantesOffline.SERVICIO);
        puerto = Service.create(new URL(wsdlLocation), servicio).getPort(AutorizacionComprobantesOffline.class);
    }

    public RespuestaComprobante llamadaWSAutorizacionInd(String claveDeAcceso) {
        return puerto.autorizacionComprobante(claveDeAcceso);
    }
}
