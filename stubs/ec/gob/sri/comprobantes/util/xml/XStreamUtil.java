/* Stand-in for the tax authority's client library, which no registry serves: the XStream that writes an authorization. */
package ec.gob.sri.comprobantes.util.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import ec.gob.sri.comprobantes.ws.aut.Autorizacion;
import ec.gob.sri.comprobantes.ws.aut.Mensaje;

import java.io.Writer;

import javax.xml.datatype.XMLGregorianCalendar;

public class XStreamUtil {

    /**
     * Writes an Autorizacion as plain XML: the date in its XML form, and a text that is already a
     * CDATA section (the comprobante) as it is, so that it stays one.
     */
    public static XStream getRespuestaXStream() {
        XStream xstream = new XStream(new XppDriver() {
            @Override
            public HierarchicalStreamWriter createWriter(Writer out) {
                return new PrettyPrintWriter(out) {
                    @Override
                    protected void writeText(QuickWriter writer, String text) {
                        if (text.startsWith("<![CDATA[")) {
                            writer.write(text);
                        } else {
                            super.writeText(writer, text);
                        }
                    }
                };
            }
        });
        xstream.aliasSystemAttribute(null, "class");
        xstream.alias("autorizacion", Autorizacion.class);
        xstream.alias("mensaje", Mensaje.class);
        xstream.addImplicitCollection(Autorizacion.Mensajes.class, "mensaje");
        xstream.registerConverter(new AbstractSingleValueConverter() {
            @Override
            public boolean canConvert(Class type) {
                return type != null && XMLGregorianCalendar.class.isAssignableFrom(type);
            }

            @Override
            public String toString(Object obj) {
                return ((XMLGregorianCalendar) obj).toXMLFormat();
            }

            @Override
            public Object fromString(String str) {
                throw new UnsupportedOperationException("solo escribe");
            }
        });
        return xstream;
    }
}
