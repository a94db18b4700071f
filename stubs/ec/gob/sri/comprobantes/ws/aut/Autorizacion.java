/* Stand-in for the tax authority's client library, which no registry serves: one authorization of a voucher. */
package ec.gob.sri.comprobantes.ws.aut;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class Autorizacion {

    protected String estado;
    protected String numeroAutorizacion;
    protected XMLGregorianCalendar fechaAutorizacion;
    protected String comprobante;
    /**
     * Starts as an empty Mensajes, so getMensajes never gives null in this stub, whereas a
     * JAXB-generated class leaves the field null until it is set.
     */
    protected Mensajes mensajes = new Mensajes();

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setNumeroAutorizacion(String numeroAutorizacion) {
        this.numeroAutorizacion = numeroAutorizacion;
    }

    public XMLGregorianCalendar getFechaAutorizacion() {
        return fechaAutorizacion;
    }

    public void setFechaAutorizacion(XMLGregorianCalendar fechaAutorizacion) {
        this.fechaAutorizacion = fechaAutorizacion;
    }

    public String getComprobante() {
        return comprobante;
    }

    public void setComprobante(String comprobante) {
        this.comprobante = comprobante;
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
