/* Stand-in for the tax authority's client library, which no registry serves: the authorization service's SOAP interface. */
package ec.gob.sri.comprobantes.ws.aut;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "AutorizacionComprobantesOffline", targetNamespace = AutorizacionComprobantesOffline.NAMESPACE)
public interface AutorizacionComprobantesOffline {

    String NAMESPACE = "http://ec.gob.sri.ws.autorizacion";
    String SERVICIO = "AutorizacionComprobantesOfflineService";

    @WebResult(name = "RespuestaAutorizacionComprobante")
    RespuestaComprobante autorizacionComprobante(@WebParam(name = "claveAccesoComprobante") String claveAccesoComprobante);
}
