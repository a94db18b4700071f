/* Stand-in for the tax authority's client library, which no registry serves: the authorization service's answer. */
package ec.gob.sri.comprobantes.ws.aut;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RespuestaComprobante {

    protected Autorizaciones autorizaciones = new Autorizaciones();

    public Autorizaciones getAutorizaciones() {
        return autorizaciones;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Autorizaciones {

        protected List<Autorizacion> autorizacion = new ArrayList<>();

        public List<Autorizacion> getAutorizacion() {
            return autorizacion;
        }
    }
}
