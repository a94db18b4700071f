/* Stand-in for the tax authority's client library, which no registry serves: a JAX-WS client of the reception service. */
package ec.gob.sri.comprobantes.util;

import ec.gob.sri.comprobantes.ws.RecepcionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.RespuestaSolicitud;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class EnvioComprobantesWs {

    private final RecepcionComprobantesOffline puerto;

    /** Reads the WSDL at the URL: a server that does not answer gives WebServiceException. */
    public EnvioComprobantesWs(String wsdlLocation) throws MalformedURLException {
        QName servicio = new QName(RecepcionComprobantesOffline.NAMESPACE, RecepcionComprobantesOffline.SERVICIO);
        puerto = Service.create(new URL(wsdlLocation), servicio).getPort(RecepcionComprobantesOffline.class);
    }

    /** Sends the file's bytes; the last two arguments are not used by this replacement. */
    public RespuestaSolicitud enviarComprobante(String ruc, File xmlFile, String parametro3, String parametro4) {
        try {
            return puerto.validarComprobante(Files.readAllBytes(xmlFile.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
