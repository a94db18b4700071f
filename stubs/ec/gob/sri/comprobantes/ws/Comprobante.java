/* Stand-in for the tax authority's client library, which no registry serves: a voucher of the reception answer. */
package ec.gob.sri.comprobantes.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Comprobante {

    protected String claveAcceso;
    protected Mensajes mensajes = new Mensajes();

    public void setClaveAcceso(String claveAcceso) {
        this.claveAcceso = claveAcceso;
    }

    public Mensajes getMensajes() {
        return mensajes;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Mensajes {

        protected List<Mensaje> mensaje = new ArrayList<>();

        public List<Mensaje> getMensaje() {
            return mensaje;
        }
    }
}
