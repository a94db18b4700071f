/* Stand-in for the tax authority's client library, which no registry serves: the reception service's answer. */
package ec.gob.sri.comprobantes.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RespuestaSolicitud {

    protected String estado;
    protected Comprobantes comprobantes = new Comprobantes();

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public Comprobantes getComprobantes() {
        return comprobantes;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Comprobantes {

        protected List<Comprobante> comprobante = new ArrayList<>();

        public List<Comprobante> getComprobante() {
            return comprobante;
        }
    }
}
