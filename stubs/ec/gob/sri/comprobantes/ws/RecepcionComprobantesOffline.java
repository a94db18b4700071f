/* Stand-in for the tax authority's client library, which no registry serves: the reception service's SOAP interface. */
package ec.gob.sri.comprobantes.ws;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "RecepcionComprobantesOffline", targetNamespace = RecepcionComprobantesOffline.NAMESPACE)
public interface RecepcionComprobantesOffline {

    String NAMESPACE = "http://ec.gob.sri.ws.recepcion";
    String SERVICIO = "RecepcionComprobantesOfflineService";

    @WebResult(name = "RespuestaRecepcionComprobante")
    RespuestaSolicitud validarComprobante(@WebParam(name = "xml") byte[] xml);
}
