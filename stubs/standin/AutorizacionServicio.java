/*
 * Stand-in for the tax authority's authorization service: a voucher received is AUTORIZADO when
 * its XML signature verifies with the certificate in its KeyInfo and that certificate is within its
 * validity dates, else NO AUTORIZADO; a claveAcceso not received gives no autorizaciones.
 */
package standin;

import ec.gob.sri.comprobantes.ws.aut.Autorizacion;
import ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline;
import ec.gob.sri.comprobantes.ws.aut.Mensaje;
import ec.gob.sri.comprobantes.ws.aut.RespuestaComprobante;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.jws.WebService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@WebService(endpointInterface = "ec.gob.sri.comprobantes.ws.aut.AutorizacionComprobantesOffline",
        targetNamespace = AutorizacionComprobantesOffline.NAMESPACE, serviceName = AutorizacionComprobantesOffline.SERVICIO)
public class AutorizacionServicio implements AutorizacionComprobantesOffline {

    @Override
    public RespuestaComprobante autorizacionComprobante(String claveAccesoComprobante) {
        RespuestaComprobante respuesta = new RespuestaComprobante();
        byte[] xml = RecepcionServicio.RECIBIDOS.get(claveAccesoComprobante);
        if (xml == null) {
            return respuesta;
        }
        Autorizacion autorizacion = new Autorizacion();
        autorizacion.setComprobante(new String(xml, StandardCharsets.UTF_8));
        try {
            autorizacion.setFechaAutorizacion(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String motivo = motivoRechazo(xml);
        if (motivo == null) {
            autorizacion.setEstado("AUTORIZADO");
            autorizacion.setNumeroAutorizacion(claveAccesoComprobante);
        } else {
            autorizacion.setEstado("NO AUTORIZADO");
            Mensaje mensaje = new Mensaje();
            mensaje.setMensaje("FIRMA INVALIDA");
            mensaje.setInformacionAdicional(motivo);
            autorizacion.getMensajes().getMensaje().add(mensaje);
        }
        respuesta.getAutorizaciones().getAutorizacion().add(autorizacion);
        return respuesta;
    }

    /** Why the voucher's signature is not accepted, or null when it is. */
    private static String motivoRechazo(byte[] xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            NodeList certificados = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            if (firmas.getLength() == 0 || certificados.getLength() == 0) {
                return "El comprobante no tiene firma con certificado";
            }
            byte[] der = Base64.getMimeDecoder().decode(certificados.item(0).getTextContent());
            X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            // The key comes from the certificate inside the voucher, and no issuer or revocation
            // check follows, so a self-signed certificate passes here; the real service accepts
            // only certificates from accredited issuers.
            DOMValidateContext contexto = new DOMValidateContext(certificado.getPublicKey(), firmas.item(0));
            // el esquema del SRI firma con SHA-1, que la validacion segura del JDK rechaza
            contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            NodeList elementos = doc.getElementsByTagName("*");
            for (int i = 0; i < elementos.getLength(); i++) {
                Element elemento = (Element) elementos.item(i);
                for (String atributo : new String[]{"id", "Id"}) {
                    if (elemento.hasAttribute(atributo)) {
                        contexto.setIdAttributeNS(elemento, null, atributo);
                    }
                }
            }
            if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto)) {
                return "La firma no corresponde al comprobante";
            }
            certificado.checkValidity();
            return null;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return "El certificado no esta vigente: " + e.getMessage();
        } catch (Exception e) {
            return "La firma no se pudo verificar: " + e.getMessage();
        }
    }
}
