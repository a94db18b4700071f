/*
 * Runs one step of electronic-document processing, chosen by the first command-line argument; the
 * other eleven arguments give the root folder, the PostgreSQL location, the record keys, the
 * environment and the access key. The main path, facturar, takes the XML from generados and passes
 * it to XAdESBESSignature, which writes into firmados. It then hands the signed file to envia_otro
 * for reception and polls autorizarComprobanteIndividual, writing each stage into a status row
 * through prepara and ejecutaActualizacion. A background timer ends a stalled facturar or anular
 * run. Other actions encode or decode strings, rewrite config.ini lines, or post form data to a
 * remote service and store its reply.
 */
package sri;

import com.thoughtworks.xstream.XStream;

import ec.gob.sri.comprobantes.util.ArchivoUtils;
import ec.gob.sri.comprobantes.util.AutorizacionComprobantesWs;
import ec.gob.sri.comprobantes.util.xml.XStreamUtil;
import ec.gob.sri.comprobantes.ws.aut.Autorizacion;
import ec.gob.sri.comprobantes.ws.aut.Mensaje;
import ec.gob.sri.comprobantes.ws.aut.RespuestaComprobante;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.WebServiceException;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Comprobante: El ejecutable recibe como argumentos los siguientes parámetros:
 *
 * accion, directorio raiz, direccion ip de la bdd, puerto de la bdd, nombre
 * de la base de datos, empresa_codigo de la base, sucursal_codigo de la base,
 * periodo_codigo de la base, ambiente_numerico 1 es pruebas, 2 es produccion,
 * codigo, clave_acceso, tipo de documento.
 *
 * Segun la accion firma el comprobante, lo envia al SRI y consulta su
 * autorizacion, entre otras tareas.
 *
 */
public class Sri {

    /**
     * Checks the argument count, picks endpoints and wait settings from the environment, builds
     * folder paths under the root, starts the watchdog, then runs the first matching action. The
     * finishing branches call System.exit, so the later if tests are reached only when an earlier
     * branch did not exit.
     */
    public static void main(String[] args) throws CertificateException, SAXException, ParserConfigurationException, SQLException, ParseException, Exception {

        // Exactly twelve arguments are required; any other count prints the count and exits with
        // status 0, the same status the successful paths use.
        if (args.length != 12) {
            System.out.println("Error: Nuemro de argumentos incompletos" + args.length);
            System.exit(0);
        }
        // Several actions reuse these positions for other meanings: firmar reads the encoded
        // password from p_host and the certificate file name from p_puerto, and the encoding
        // actions take their input text from p_dir_raiz.
        String accion = args[0];
        String p_dir_raiz = args[1];
        String p_host = args[2];
        String p_puerto = args[3];
        String p_base = args[4];
        String p_empresa = args[5];
        String p_sucursal = args[6];
        String p_periodo = args[7];
        String p_ambiente = args[8];
        String p_codigo = args[9];
        String p_clave_acceso = args[10];
        String p_tipo_doc = args[11];
        
        
        String urlWsdl_envio = "";
        String urlWsdl_auto = "";

        // Defaults of 10 ms and 3 cycles, with empty service URLs, remain only when p_ambiente is
        // neither "1" nor "2".
        long tiempo = 10;
        int ciclos = 3;

        // Created before any action runs, so the watchdog covers the whole run, including signing
        // and the first contact with the service.
        Timer timer = new Timer();
        boolean entro = false;

        // Environment "1" waits 30000 ms before each of up to 10 authorization queries, 300 s of
        // sleeping in all; environment "2" waits 5000 ms before each of up to 3 queries, 15 s in
        // all.
        if (p_ambiente.equals("1")) {
            tiempo = 30000;
            ciclos = 10;
            urlWsdl_envio = "https://celcer.sri.gob.ec/comprobantes-electronicos-ws/RecepcionComprobantesOffline?wsdl";
            urlWsdl_auto = "https://celcer.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline?wsdl";
        }
        if (p_ambiente.equals("2")) {
            tiempo = 5000;
            ciclos = 3;
            urlWsdl_envio = "https://cel.sri.gob.ec/comprobantes-electronicos-ws/RecepcionComprobantesOffline?wsdl";
            urlWsdl_auto = "https://cel.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline?wsdl";
        }
        // Files follow a fixed layout under the root: the unsigned XML is generados/<access
        // key>.xml, the certificate store is certificados/certificado.p12, and the signed copy
        // keeps the same file name in firmados.
        String input_file_path = p_dir_raiz + "/generados/" + p_clave_acceso + ".xml";
        String key_store_path = p_dir_raiz + "/certificados/certificado.p12";
        String output_path = p_dir_raiz + "/firmados/";
        String out_file_name = p_clave_acceso + ".xml";
        String v_tabla = "";
        // Holds the encoded certificate password as read from sis.empresa; it is decoded with
        // desencripta just before signing.
        String v_clave_p12 = "";
        
        desencripta_ini(get_parametro_ini(p_dir_raiz , "para5:"));
        String clave_acceso = p_clave_acceso;
        String v_ruc_empresa="";
        // Placeholder sender RUC, replaced by the text of the first ruc element of the signed XML
        // before sending.
        String rucEmisor = "9999999999001";
        String key_store_password = "";
        String v_txtsql="";
        // Step counter written into the act column. It is 1 for the first update and is
        // incremented before each later one, so a run that is received and then authorized on the
        // first query writes act 1, 2, 3, 4, 5, 6.
        int nivel = 1;

        // Watchdog task; its own field tiempo counts runs and is separate from the outer tiempo
        // used as the sleep between queries.
        TimerTask tarea = new TimerTask() {
            int tiempo = 0;

            @Override
            public void run() {
                // Only facturar and anular runs are cut off. With a 10000 ms delay and a 30000 ms
                // period, the 20th run, which triggers the cut-off, comes about 10 + 19 × 30 = 580
                // s after the start.
                tiempo++;
                if (accion.equals("facturar") || accion.equals("anular")) {
                    if (tiempo == 20) {
                    
            // Opens a separate connection because the connections in main are locals of the
            // branches and are not in scope inside this task.
            try {
                Class.forName("org.postgresql.Driver");
                String v_tabla = "";
                Connection conn2 = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                Statement st2 = conn2.createStatement();
                // The table follows the document type: the sale, debit note, credit note and
                // withholding types use inv.operacion, FCT-GUIA uses fact.guia_cabecera, and any
                // other type leaves the name empty.
                if (p_tipo_doc.equals("FCT-VENTA") || p_tipo_doc.equals("FCT-ND") || p_tipo_doc.equals("FCT-NC") || p_tipo_doc.equals("FCT-RET")) {
                    v_tabla = " inv.operacion ";
                }
                if (p_tipo_doc.equals("FCT-GUIA")) {
                    v_tabla = " fact.guia_cabecera ";
                }
                // Marks the record finished with the retry-later message and clears act. The exit
                // that follows stops the whole process, including a main thread still sleeping or
                // waiting on the service.
                ejecutaActualizacion(conn2, "update " + v_tabla + " set estado='Finalizado',estado_detalle='SRI no responde intente mas tarde... ',act='' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                st2.close();
                conn2.close();
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SQLException ex) {
                Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
            }
                        
                        System.out.println("SRI NO RESPONDE a :" + System.currentTimeMillis());
                        System.exit(0);
                    }
                    // Prints a trace on runs 1 to 19; run 20 exits before reaching this line.
                    System.out.println("timer " + tiempo + " tiempo " + System.currentTimeMillis());
                }
            }

        };

        try {
            // The first watchdog run comes after 10 s, then one every 30 s. new Timer() uses a
            // non-daemon thread, so the JVM keeps running until System.exit is called.
            timer.schedule(tarea, 10000, 30000);
            if (accion.equals("facturar")) {
                try {
                    if (args.length != 12) {
                        System.out.println("Error: Nuemro de argumentos incompletos");
                        System.exit(0);
                    }
                    // A missing driver is only printed; the following getConnection then fails
                    // with an SQLException that leaves main.
                    Class.forName("org.postgresql.Driver");
                    System.out.println("existe driver postgres");
                } catch (ClassNotFoundException ex) {
                    System.out.println("Error al registrar el driver de PostgreSQL: " + ex);
                }
                Connection conn = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                // isValid takes its timeout in seconds; the result is only printed, and the run
                // continues even when the test fails.
                boolean valid = conn.isValid(50000);
                System.out.println(valid ? "TEST OK" : "TEST FAIL");

                Statement st = conn.createStatement();
                if (p_tipo_doc.equals("FCT-VENTA") || p_tipo_doc.equals("FCT-ND") || p_tipo_doc.equals("FCT-NC") || p_tipo_doc.equals("FCT-RET")) {
                    v_tabla = " inv.operacion ";
                }
                if (p_tipo_doc.equals("FCT-GUIA")) {
                    v_tabla = " fact.guia_cabecera ";
                }
                // Stage G records the access key in clave_generada. The filter values bind as
                // ambiente, codigo, sucursal, periodo, empresa, the order every status-row update
                // here uses after any leading set values.
                ejecutaActualizacion(conn, "update " + v_tabla + " set estado_autorizacion='G',estado='Procesando.',estado_detalle='conectando',clave_generada=?,act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_clave_acceso, p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                // If several rows match, the last row's values win; if none match, the password
                // stays empty and desencripta then returns an empty string.
                ResultSet rs = prepara(conn, "select clave_certificado,directorio,ruc from sis.empresa where codigo=?", p_empresa).executeQuery();
                while (rs.next()) {
                    System.out.println(rs.getString("directorio"));
                    v_clave_p12 = rs.getString("clave_certificado");
                    v_ruc_empresa = rs.getString("ruc");
                }
                System.out.println("consulta datos");

                // The decoded password goes to the signer together with the certificate store
                // path, the generados input and the firmados output location.
                key_store_password = desencripta(v_clave_p12);
                XAdESBESSignature.firmar(input_file_path, key_store_path, key_store_password, output_path, out_file_name);
                System.out.println("doc firmado");
                // Stage F is recorded once signing has returned.
                nivel = nivel + 1;
                ejecutaActualizacion(conn, "update " + v_tabla + " set estado_autorizacion='F',estado='Procesando..',estado_detalle='Inciando proceso',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                System.out.println("enviamos el documento");

                // Setting the reception URL can fail. An IOException exits without touching the
                // record, while a WebServiceException marks it finished with the retry-later
                // message before exiting.
                envia_otro enviar = new envia_otro();
                try {
                    enviar.seturlWsdl_envio(urlWsdl_envio);
                } catch (IOException e) {
                    System.out.println("Error: " + e.getMessage());
                    System.exit(0);
                } catch (WebServiceException ex) {
                    nivel = nivel + 1;
                    ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Finalizado',estado_detalle='SRI no responde intente mas tarde... ',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                    st.close();
                    conn.close();
                    Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
                    System.out.println("Error SRI No responde: " + ex.getMessage());
                    System.exit(0);
                }
                // Stage E is written before ejecutarEnvio is called.
                nivel = nivel + 1;
                ejecutaActualizacion(conn, "update " + v_tabla + " set estado_autorizacion='E',estado='Procesando..',estado_detalle='Documento enviado al SRI...',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                System.out.println("Documento recibido 1");

                System.out.println("enviando");
                // Same path the signer wrote to, firmados/<access key>.xml.
                String filePath = p_dir_raiz + "/firmados/" + p_clave_acceso + ".xml";

                // Parses the signed file only to read the text of its first ruc element, which
                // becomes the sender RUC given to envia_otro.
                File archivo = new File(filePath);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(archivo);
                doc.getDocumentElement().normalize();

                rucEmisor = doc.getElementsByTagName("ruc").item(0).getTextContent();
                enviar.setRuc(rucEmisor);
                enviar.setPathXml(filePath);
                enviar.ejecutarEnvio();
                System.out.println("doc enviado");

                // RECIBIDA moves the record to stage R. DEVUELTA ends the run unless the returned
                // message is exactly CLAVE ACCESO REGISTRADA, which is handled like a receipt. Any
                // other state goes straight to polling with no update.
                if (enviar.getEstado().equals("RECIBIDA")) {
                    nivel = nivel + 1;
                    v_txtsql="update " + v_tabla + " set estado_autorizacion='R',estado='Procesando..',estado_detalle='Documento recibido por el SRI',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?";
                    System.out.println("recibi SQL: "+v_txtsql);
                    ejecutaActualizacion(conn, v_txtsql, p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                    System.out.println("Documento recibido 1");
                }
                if (enviar.getEstado().equals("DEVUELTA")) {
                    if (!enviar.obtenerMensajeRespuesta().equals("CLAVE ACCESO REGISTRADA")) {
                        nivel = nivel + 1;
                        v_txtsql = "update " + v_tabla + " set estado_autorizacion='D',estado='Finalizado',estado_detalle='Documento devuelto por el SRI revisar errores',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?";
                        ejecutaActualizacion(conn, v_txtsql, p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                        // Error-row values bind as codigo, empresa, sucursal, periodo, message,
                        // document type; single quotes are stripped from the message before it is
                        // stored.
                        v_txtsql = "INSERT INTO fact.errores_operacion(operacion, empresa, sucursal, periodo, mensaje,fecha_reg,tipo_operacion)"
                        +"VALUES (?,?,?,?,?,CURRENT_TIMESTAMP,?)";
                        ejecutaActualizacion(conn, v_txtsql, p_codigo, p_empresa, p_sucursal, p_periodo, enviar.obtenerMensajeRespuesta().replace("'", ""), p_tipo_doc);
                        
                        st.close();
                        conn.close();
                        System.exit(0);
                    } else {
                        nivel = nivel + 1;
                        ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Procesando..',estado_detalle='Documento recibido por el SRI',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                        System.out.println("Documento recibido 2");
                    }
                }

                System.out.println("respuesta envio");
                // Each cycle sleeps, records the attempt number, then queries once. A
                // WebServiceException or an empty state moves on to the next cycle, and so do
                // states other than AUTORIZADO and NO AUTORIZADO, such as EN PROCESO.
                for (int c = 1; c <= ciclos; c++) {
                    System.out.println("esperando " + c + " vez " + tiempo + " milisengundos");
                    try {
                        Thread.sleep(tiempo);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    System.out.println("finalizaron tiempo " + c + " vez");
                    nivel = nivel + 1;
                    // The detail text carries the attempt number c, so the row shows "intento 1"
                    // up to "intento 10" in environment "1".
                    ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Procesando..',estado_detalle='Consulta estado al SRI... intento " + c + "',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                    // resultado[0] is the state; resultado[1] is the authorization date or the
                    // joined messages, as filled by autorizarComprobanteIndividual.
                    final String[] resultado;
                    try {
                        resultado = autorizarComprobanteIndividual(clave_acceso, p_dir_raiz,urlWsdl_auto);
                    } catch (WebServiceException ex) {
                        System.out.println("Error: " + ex.getMessage());
                        continue;
                    }
                    System.out.println("consultado");
                    // An empty state means no authorization came back on this query, so the cycle
                    // simply ends.
                    if (!resultado[0].equals("")) {
                        System.out.println("Resultado=" + resultado[0]);
                        System.out.println("mensaje=" + resultado[1]);
                        if (resultado[0].equals("AUTORIZADO")) {
                            nivel = nivel + 1;
                            // Stage A stores the authorization date text from resultado[1] in
                            // fecha_autorizacion; it binds before the five filter values.
                            ejecutaActualizacion(conn, "update " + v_tabla + " set estado_autorizacion='A',fecha_autorizacion=?,estado='Finalizado',act='" + nivel + "',estado_detalle= 'Documeto Autorizado por el SRI ' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", resultado[1], p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                            st.close();
                            conn.close();
                            System.out.println("proceso finalizado autorizado");
                            System.exit(0);

                        }
                        // Stage N finishes the record and also inserts the service messages,
                        // quotes stripped, into fact.errores_operacion.
                        if (resultado[0].equals("NO AUTORIZADO")) {
                            nivel = nivel + 1;
                            v_txtsql = "update " + v_tabla + " set estado_autorizacion='N',estado='Finalizado',act='" + nivel + "',estado_detalle='Documeto No Autorizado por el SRI ' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?";
                            ejecutaActualizacion(conn, v_txtsql, p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                            v_txtsql = "INSERT INTO fact.errores_operacion(operacion, empresa, sucursal, periodo, mensaje,fecha_reg,tipo_operacion)"
                            +"VALUES (?,?,?,?,?,CURRENT_TIMESTAMP,?)";
                            ejecutaActualizacion(conn, v_txtsql, p_codigo, p_empresa, p_sucursal, p_periodo, resultado[1].replace("'", ""), p_tipo_doc);                            
                            st.close();
                            conn.close();
                            System.out.println("proceso finalizado");
                            System.exit(0);
                        }
                    }
                }
                // Reached only after every cycle has ended without AUTORIZADO or NO AUTORIZADO.
                nivel = nivel + 1;
                ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Finalizado',estado_detalle='SRI no responde intente mas tarde... ',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                st.close();
                conn.close();
                System.out.println("proceso finalizado");
                System.exit(0);
            }
            // firmar signs generados/plantilla_firmada.xml into
            // firmados/plantilla_firmada_firmado.xml. It uses args[2] as the encoded password and
            // args[3] as the certificate file name under certificados, and it touches no database.
            if (accion.equals("firmar")) {
                entro = true;

                input_file_path = p_dir_raiz + "/generados/plantilla_firmada.xml";
                out_file_name = "plantilla_firmada_firmado.xml";
                v_clave_p12 = p_host;
                key_store_path = p_dir_raiz + "/certificados/" + p_puerto;
                key_store_password = desencripta(v_clave_p12);
                XAdESBESSignature.firmar(input_file_path, key_store_path, key_store_password, output_path, out_file_name);
                System.out.print("OK");
                System.exit(0);
            }

            // encriptar and desencriptar print only the result, with print and no trailing
            // newline.
            if (accion.equals("encriptar")) {
                entro = true;

                String clave_firma = p_dir_raiz;
                System.out.print(encripta(clave_firma));
                System.exit(0);

            }
            if (accion.equals("desencriptar")) {
                entro = true;
                String clave_firma = p_dir_raiz;
                // Applied to a value produced by encriptar, this returns the original text, since
                // both use the same key string.
                System.out.print(desencripta(clave_firma));
                System.exit(0);
            }
            // Echoes the plain text on its own line, then prints its encripta_ini form.
            if (accion.equals("encriptar_ini")) {
                entro = true;
                String clave_firma = p_dir_raiz;
                System.out.println(clave_firma);
                System.out.print(encripta_ini(clave_firma));
                System.exit(0);
            }
            // Prints the encoded form of a fixed date string, then the decoded para1 and para2
            // values from config.ini.
            if (accion.equals("desencriptar_ini")) {
                entro = true;
                System.out.println("Sistema activo: "+ encripta_ini("31/12/2020"));
                System.out.println("Sistema activo: "+ desencripta_ini(get_parametro_ini(p_dir_raiz , "para1:")));
                System.out.println("Fecha hasta: "+ desencripta_ini(get_parametro_ini(p_dir_raiz , "para2:")));
                System.exit(0);
            }
            
            // Prints the disabled marker and exits; entro stays false, but the exit comes before
            // the check.
            if (accion.equals("enviar")) {
                System.out.print("DESABILITADO");
                System.exit(0);

            }

            // Looks up the company RUC and sends it to the remote login service. When objResponse
            // reports at least one row, it copies activado and activado_hasta into sis.empresa and
            // writes encoded copies into the para1 and para2 lines of config.ini.
            if (accion.equals("activar_empresa")) {

                objResponse objEmpresa = new objResponse();

                try {
                    Class.forName("org.postgresql.Driver");
                    System.out.println("existe driver postgres");
                } catch (ClassNotFoundException ex) {
                    System.out.println("Error al registrar el driver de PostgreSQL: " + ex);
                }
                Connection conn = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                boolean valid = conn.isValid(50000);
                System.out.println(valid ? "TEST OK" : "TEST FAIL");

                Statement st = conn.createStatement();
                ResultSet rs = prepara(conn, "select clave_certificado,directorio,ruc from sis.empresa where codigo=?", p_empresa).executeQuery();
                while (rs.next()) {
                    System.out.println(rs.getString("directorio"));
                    v_clave_p12 = rs.getString("clave_certificado");
                    v_ruc_empresa = rs.getString("ruc");
                }
                // The reply body is handed to objResponse, and only row 0 is read from it.
                objEmpresa.setDatos(getDatosRucPost(v_ruc_empresa));
                if (objEmpresa.getrows() > 0) {
                    String sqlCorreo = "update sis.empresa set activado=? , activado_hasta=? where codigo=?";
                    ejecutaActualizacion(conn, sqlCorreo, objEmpresa.getValor(0, "activado"), objEmpresa.getValor(0, "activado_hasta"), p_empresa);
                    System.out.println("Se actualizo estado del sistema");
                    // para1 stores the prefix "Sistema activado=" followed by the flag, while
                    // para2 stores only the date. Both go through encripta_ini and
                    // set_parametro_ini, which only rewrites lines that already contain the key.
                    set_parametro_ini(p_dir_raiz,"para1:",encripta_ini("Sistema activado="+objEmpresa.getValor(0, "activado")));
                    set_parametro_ini(p_dir_raiz,"para2:",encripta_ini(objEmpresa.getValor(0, "activado_hasta")));
                }
                st.close();
                conn.close();
                System.out.println("finalizo el proceso");
                System.exit(0);
            }
            // Same lookup and remote call as activar_empresa, but it copies enviar_correo and
            // hasta_correo into puede_enviar_correo and correo_hasta and leaves config.ini alone.
            if (accion.equals("activa_correo")) {

                objResponse objEmpresa = new objResponse();

                try {
                    Class.forName("org.postgresql.Driver");
                    System.out.println("existe driver postgres");
                } catch (ClassNotFoundException ex) {
                    System.out.println("Error al registrar el driver de PostgreSQL: " + ex);
                }
                Connection conn = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                boolean valid = conn.isValid(50000);
                System.out.println(valid ? "TEST OK" : "TEST FAIL");

                Statement st = conn.createStatement();
                ResultSet rs = prepara(conn, "select clave_certificado,directorio,ruc from sis.empresa where codigo=?", p_empresa).executeQuery();
                while (rs.next()) {
                    System.out.println(rs.getString("directorio"));
                    v_clave_p12 = rs.getString("clave_certificado");
                    v_ruc_empresa = rs.getString("ruc");
                }
                objEmpresa.setDatos(getDatosRucPost(v_ruc_empresa));
                if (objEmpresa.getrows() > 0) {
                    String sqlCorreo = "update sis.empresa set puede_enviar_correo=?, correo_hasta=? where codigo=?";
                    System.out.println(sqlCorreo);
                    ejecutaActualizacion(conn, sqlCorreo, objEmpresa.getValor(0, "enviar_correo"), objEmpresa.getValor(0, "hasta_correo"), p_empresa);
                    System.out.println("Se actualizo fecha de envio de correos");
                }

                st.close();
                conn.close();
                System.exit(0);
            }

            // Sends the zipped document by email through the remote service. enviado_correo
            // decides whether to send, and after a successful send the flag returned by the
            // service is stored back.
            if (accion.equals("enviar_correo")) {

                objResponse objEmpresa = new objResponse();

                String vnombre_zip=p_clave_acceso;
                String vnombre_emp="";
                String vnombre_cli="";
                String vcorreo_cli="";
                String vcorreo_emp="";
                
                String vmsg_error="";
                String venviado_correo="";
                
                try {
                    Class.forName("org.postgresql.Driver");
                    System.out.println("existe driver postgres");
                } catch (ClassNotFoundException ex) {
                    System.out.println("Error al registrar el driver de PostgreSQL: " + ex);
                }
                Connection conn = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                boolean valid = conn.isValid(50000);
                System.out.println(valid ? "TEST OK" : "TEST FAIL");

                Statement st = conn.createStatement();
                // Besides the RUC, reads the company name and billing address, which are sent as
                // the sender fields.
                ResultSet rs = prepara(conn, "select clave_certificado,directorio,ruc,nombre,correo_fact from sis.empresa where codigo=?", p_empresa).executeQuery();
                while (rs.next()) {
                    System.out.println(rs.getString("directorio"));
                    v_clave_p12 = rs.getString("clave_certificado");
                    v_ruc_empresa = rs.getString("ruc");
                    vnombre_emp=rs.getString("nombre");
                    vcorreo_emp=rs.getString("correo_fact");
                }
                rs.close();
                // coalesce gives an empty address and the name CONSUMIDOR FINAL when no client
                // matches. If no operation row matches, venviado_correo stays empty.
                rs = prepara(conn, "select coalesce((SELECT email FROM fact.cliente_proveedor where empresa=op.empresa and codigo=op.cliente_proveedor),'') as correo_electronico,coalesce((SELECT apellido || ' ' || nombre FROM fact.cliente_proveedor where empresa=op.empresa and codigo=op.cliente_proveedor),'CONSUMIDOR FINAL') as nombre_razon_social,op.enviado_correo from inv.operacion op where  op.ambiente=? and op.periodo=? and op.codigo=? and op.sucursal=? and op.empresa=?", p_ambiente, p_periodo, p_codigo, p_sucursal, p_empresa).executeQuery();
                while (rs.next()) {
                    vcorreo_cli=rs.getString("correo_electronico");
                    vnombre_cli=rs.getString("nombre_razon_social");
                    venviado_correo=rs.getString("enviado_correo");
                }
                // Only "N" triggers a send; any other value, including the empty default, takes
                // the already-sent branch.
                if (venviado_correo.equals("N")) {
                    objEmpresa.setDatos(enviarCorreo(v_ruc_empresa ,p_dir_raiz,vnombre_zip,vnombre_emp,vcorreo_cli,vcorreo_emp,vnombre_cli));
                    if (objEmpresa.getrows() > 0) {
                        System.out.println("respuesta del web service");
                        System.out.println("Mensaje: " + objEmpresa.getValor(0, "mensaje"));
                        vmsg_error=objEmpresa.getValor(0, "mensaje");
                        venviado_correo=objEmpresa.getValor(0, "enviado");
                        // On a failed send, a message longer than 295 characters is cut to its
                        // first 290. A 300-character message is stored as 290 characters after the
                        // prefix, while a 293-character one is kept whole.
                        if (objEmpresa.getValor(0, "enviado").equals("N")) {
                            
                            if (objEmpresa.getValor(0, "mensaje").length()>295){
                                vmsg_error=objEmpresa.getValor(0, "mensaje").substring(0,290);
                                
                            }
                            v_txtsql = "INSERT INTO fact.errores_operacion(operacion, empresa, sucursal, periodo, mensaje,fecha_reg,tipo_operacion)"
                                    +"VALUES (?,?,?,?,?,CURRENT_TIMESTAMP,?)";
                            ejecutaActualizacion(conn, v_txtsql, p_codigo, p_empresa, p_sucursal, p_periodo, "Correo no enviado : " + vmsg_error.replace("'", ""), p_tipo_doc);
                            
                        } else {
                            // Stores the enviado flag returned by the service rather than a fixed
                            // value.
                            ejecutaActualizacion(conn, "update inv.operacion set enviado_correo=? where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", venviado_correo, p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                        }
                    }
                }else{
                    System.out.println("Correo ya fue enviado");
                    // Only estado_detalle changes; the flag is left as found.
                    ejecutaActualizacion(conn, "update inv.operacion set estado_detalle='Correo ya fue enviado' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                }

                st.close();
                conn.close();
                System.exit(0);
            }

            // anular queries the authorization state once. AUTORIZADO finishes the record as still
            // authorized, and an empty state marks it C. Any other non-empty state falls through
            // to a finished update that leaves estado_autorizacion unchanged. This branch also
            // maps FCT-DEVCO and FCT-DEVVE to inv.operacion.
            if (accion.equals("anular")) {
                entro = true;
                clave_acceso = p_clave_acceso;
                nivel = 1;
                String[] resultado = null;
                try {
                    Class.forName("org.postgresql.Driver");
                    System.out.println("inicio de proceso de anulacion");
                    Connection conn = DriverManager.getConnection("jdbc:postgresql://" + p_host + ":" + p_puerto + "/" + p_base, "DB_USER", "DB_PASSWORD");
                    Statement st = conn.createStatement();
                    if (p_tipo_doc.equals("FCT-VENTA") || p_tipo_doc.equals("FCT-ND") || p_tipo_doc.equals("FCT-NC") || p_tipo_doc.equals("FCT-DEVCO") || p_tipo_doc.equals("FCT-DEVVE") || p_tipo_doc.equals("FCT-RET")) {
                        v_tabla = " inv.operacion ";
                    }
                    if (p_tipo_doc.equals("FCT-GUIA")) {
                        v_tabla = " fact.guia_cabecera ";
                    }
                    try {
                        System.out.println("consultando estado");
                        resultado = autorizarComprobanteIndividual(clave_acceso, p_dir_raiz,urlWsdl_auto);
                    } catch (WebServiceException ex) {
                        nivel = nivel + 1;
                        ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Finalizado',estado_detalle='SRI no responde intente mas tarde... ',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                        st.close();
                        conn.close();
                        Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
                        System.out.println("Error SRI No responde: " + ex.getMessage());
                        System.exit(0);
                    }
                    // Unlike facturar, an empty state here is the case that completes the
                    // cancellation.
                    if (!resultado[0].equals("")) {
                        System.out.println("Resultado=" + resultado[0]);
                        if (resultado[0].equals("AUTORIZADO")) {
                            nivel = nivel + 1;
                            ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Finalizado',act='" + nivel + "',estado_detalle= 'Documeto aun se encuentra autorizado' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                            st.close();
                            conn.close();
                            System.out.println("proceso finalizado aun autorizado");
                            System.exit(0);
                        }
                    } else {
                        nivel = nivel + 1;
                        // fecha_autorizacion is set to an empty string.
                        ejecutaActualizacion(conn, "update " + v_tabla + " set estado_autorizacion='C',fecha_autorizacion='',estado='Finalizado',act='" + nivel + "',estado_detalle= 'Documento anulado' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                        st.close();
                        conn.close();
                        System.out.println("documento anulado");
                        System.exit(0);
                    }

                    nivel = nivel + 1;
                    // Reached for non-empty states other than AUTORIZADO, such as NO AUTORIZADO or
                    // EN PROCESO.
                    ejecutaActualizacion(conn, "update " + v_tabla + " set estado='Finalizado',estado_detalle='Documento Anulado',act='" + nivel + "' where ambiente=? and codigo=? and sucursal=? and periodo=? and  empresa=?", p_ambiente, p_codigo, p_sucursal, p_periodo, p_empresa);
                    System.out.println("proceso finalizado sin respuesta");
                    st.close();
                    conn.close();
                    System.exit(0);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SQLException ex) {
                    Logger.getLogger(Sri.class.getName()).log(Level.SEVERE, null, ex);
                }

            }

            // Only firmar, the encoding actions and anular set entro; the other known actions end
            // with System.exit on their usual path, so an unknown action lands here.
            if (entro == false) {
                System.out.print("Error accion no permititda");
                System.exit(0);

            }
        } catch (IOException e) {
                System.out.println("Error: " + e.getMessage());
                System.exit(0);
        }
    }

    /**
     * Queries the authorization service for one access key and returns {state, detail, ""}. The
     * detail is the authorization date for AUTORIZADO, or the joined messages for NO AUTORIZADO
     * and EN PROCESO. A state of "" means no authorization came back, including after a printed
     * exception other than WebServiceException. WebServiceException is rethrown to the caller,
     * whose loops catch it.
     */
    public static String[] autorizarComprobanteIndividual(final String claveDeAcceso, final String dir_raiz, String urlWsdl) {

        final StringBuilder mensaje = new StringBuilder();
        final String[] resultado = {"", "", ""};
        AutorizacionComprobantesWs auto;

        try {
            auto = new AutorizacionComprobantesWs(urlWsdl);
            final String dirAutorizados = dir_raiz + "/autorizados";
            final String dirNoAutorizados = dir_raiz + "/no_autorizados";
            final String nombreArchivo = claveDeAcceso + ".xml";
            RespuestaComprobante respuesta = null;

            int i = 0;

            // Reintenta la consulta hasta obtener alguna autorizacion
            for (i = 0; i < 10; i++) {
                // Up to 10 calls, each empty answer followed by a 300 ms sleep, so ten empty
                // answers cost 3 s of sleeping before the last response is used as it is.
                respuesta = auto.llamadaWSAutorizacionInd(claveDeAcceso);
                if (!respuesta.getAutorizaciones().getAutorizacion().isEmpty()) {
                    break;
                }
                Thread.sleep(300);
            }

            // i now counts items, so AUTORIZADO is accepted only as the first authorization. NO
            // AUTORIZADO and EN PROCESO are accepted at any position, and other states just leave
            // their name in resultado[0].
            if (respuesta != null) {
                i = 0;
                for (Autorizacion item : respuesta.getAutorizaciones().getAutorizacion()) {
                    mensaje.append(item.getEstado() + "|");
                    resultado[0] = item.getEstado();
                    // The comprobante text is wrapped in a CDATA section before XStream serializes
                    // the whole authorization, after an explicit UTF-8 XML declaration written to
                    // the same writer.
                    item.setComprobante("<![CDATA[" + item.getComprobante() + "]]>");
                    final XStream xstream = XStreamUtil.getRespuestaXStream();
                    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The writer encodes as UTF-8, and toString reads the buffer back with the
                    // same charset.
                    Writer writer = new OutputStreamWriter(outputStream, "UTF-8");
                    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    xstream.toXML(item, writer);
                    final String xmlAutorizacion = outputStream.toString("UTF-8");
                    // An AUTORIZADO answer is saved to autorizados/<key>.xml and a NO AUTORIZADO
                    // answer to no_autorizados/<key>.xml; EN PROCESO is returned without writing a
                    // file.
                    if (i == 0 && item.getEstado().equals("AUTORIZADO")) {
                        ArchivoUtils.stringToArchivo(dirAutorizados + File.separator + nombreArchivo, xmlAutorizacion);
                        mensaje.append(item.getFechaAutorizacion().toString() + "|");
                        resultado[1] = item.getFechaAutorizacion().toString();
                        return resultado;
                         
                    } else if (item.getEstado().equals("NO AUTORIZADO")) {
                        ArchivoUtils.stringToArchivo(dirNoAutorizados + File.separator + nombreArchivo, xmlAutorizacion);
                        mensaje.append(obtieneMensajesAutorizacion(item));
                        resultado[1] = obtieneMensajesAutorizacion(item);
                        return resultado;
                    } else if (item.getEstado().equals("EN PROCESO")) {
                        resultado[1] = obtieneMensajesAutorizacion(item);
                        return resultado;
                    }

                    i++;
                }
                // If no item ended the loop, resultado holds the name of the last state seen and
                // an empty detail.
                return resultado;
            } else {
                return resultado;
            }
        } catch (WebServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            // Newlines in the error text become <br>, the same markup obtieneMensajesAutorizacion
            // produces; String.valueOf turns a null message into "null".
            System.out.print("Error: " + String.valueOf(ex.getMessage()).replace("\n", "<br>"));
        }

        return resultado;
    }

    /**
     * Binds the values in the given order, the first to placeholder 1, each with Types.OTHER, so
     * PostgreSQL infers the parameter type from its use in the statement.
     */
    private static PreparedStatement prepara(Connection conn, String sql, String... valores) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            ps.setObject(i + 1, valores[i], Types.OTHER);
        }
        return ps;
    }

    /**
     * Wraps prepara so that the statement is closed even when the update throws, and returns the
     * affected row count; a filter that matches nothing returns 0 without error.
     */
    private static int ejecutaActualizacion(Connection conn, String sql, String... valores) throws SQLException {
        try (PreparedStatement ps = prepara(conn, sql, valores)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Reads the whole file as UTF-8 text and re-encodes it as UTF-8, so the bytes of a valid UTF-8
     * file come back unchanged.
     */
    public static byte[] archivoToByte(final File file) throws IOException {
        final String archivo = FileUtils.readFileToString(file, "UTF-8");
        return archivo.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Appends each message as "<br>message", adding "<br>additional info" when that is present,
     * and turns newlines into <br>; an authorization with no messages gives "".
     */
    public static String obtieneMensajesAutorizacion(final Autorizacion autorizacion) {
        final StringBuilder mensaje = new StringBuilder();
        for (Mensaje m : autorizacion.getMensajes().getMensaje()) {
            if (m.getInformacionAdicional() != null) {
                mensaje.append(("<br>" + m.getMensaje() + "<br>" + m.getInformacionAdicional()).replace("\n", "<br>"));
            } else {
                mensaje.append(("<br>" + m.getMensaje()).replace("\n", "<br>"));
            }
        }
        return mensaje.toString();
    }

    /**
     * Encodes each character as the three-digit decimal sum of its code and the code of the key
     * character at the same position, then swaps each digit for a letter. A sum of 132 becomes
     * "132" and then "ngF"; a sum of 95 is padded to "095" and becomes "Alz". Input longer than
     * the key string throws StringIndexOutOfBoundsException from charAt.
     */
    private static String encripta(String clave) {

        String resultado = "";
        String cadena_base = "SISTEMA DE FACTURACION ELECTORNICA FASIS DESARROLLADO POR CARLOS PEREZ";
        Integer valor = 0;
        String letra = "";
        for (int c = 0; c < clave.toCharArray().length; c++) {
            valor = clave.charAt(c) + cadena_base.charAt(c);
            letra = valor.toString();
            if (valor < 10) {
                letra = "00" + valor.toString();
            }
            if (valor < 100) {
                letra = "0" + valor.toString();
            }
            resultado = resultado + letra;
        }

        // The swaps run one after another over the whole string; no output letter is a digit, so
        // later swaps never alter earlier results.
        resultado = resultado.replace("0", "A");
        resultado = resultado.replace("1", "n");
        resultado = resultado.replace("2", "F");
        resultado = resultado.replace("3", "g");
        resultado = resultado.replace("4", "i");
        resultado = resultado.replace("5", "z");
        resultado = resultado.replace("6", "k");
        resultado = resultado.replace("7", "d");
        resultado = resultado.replace("8", "y");
        resultado = resultado.replace("9", "l");

        return resultado;

    }

    /**
     * Reverses encripta: letters map back to digits, the string is read in three-digit groups, and
     * each group minus the key character at the same index gives one character. With a key
     * character code of 80, "ngF" gives 132 − 80 = 52, the character '4'. A length that is not a
     * multiple of three makes substring throw.
     */
    private static String desencripta(String clave) {

        String resultado = "";
        String cadena_base = "SISTEMA DE FACTURACION ELECTORNICA FASIS DESARROLLADO POR CARLOS PEREZ";
        String new_clave = clave;
        int valor = 0;
        int j = 0;

        char letra = 0;
        new_clave = new_clave.replace("A", "0");
        new_clave = new_clave.replace("n", "1");
        new_clave = new_clave.replace("F", "2");
        new_clave = new_clave.replace("g", "3");
        new_clave = new_clave.replace("i", "4");
        new_clave = new_clave.replace("z", "5");
        new_clave = new_clave.replace("k", "6");
        new_clave = new_clave.replace("d", "7");
        new_clave = new_clave.replace("y", "8");
        new_clave = new_clave.replace("l", "9");

        for (int c = 0; c < new_clave.toCharArray().length; c = c + 3) {
            valor = Integer.parseInt(new_clave.substring(c, c + 3));
            valor = valor - cadena_base.charAt(j);
            letra = (char) valor;

            resultado = resultado + letra;
            j++;
        }

        return resultado;
    }

    /**
     * Same scheme as encripta but with a longer key string, and before the single-digit swaps each
     * repeated digit pair, 99 down to 00, becomes one letter, which shortens the output. "099"
     * becomes "0R" and then "AR"; "100" becomes "1m" and then "nm".
     */
    private static String encripta_ini(String clave) {

        String resultado = "";
        String cadena_base = "BLOQUEDETEXTODEVALIDACIONDECADENASDECARACTERESENVIADOSALSISTMAPARAEVITARPLAGIODELSISTEMA";
        Integer valor = 0;
        String letra = "";
        for (int c = 0; c < clave.toCharArray().length; c++) {
            valor = clave.charAt(c) + cadena_base.charAt(c);
            letra = valor.toString();
            if (valor < 10) {
                letra = "00" + valor.toString();
            }
            if (valor < 100) {
                letra = "0" + valor.toString();
            }
            resultado = resultado + letra;
        }
        
        // Pairs must be replaced before single digits; in the other order every digit would
        // already be a letter and no pair would be left to match.
        resultado = resultado.replace("99", "R");
        resultado = resultado.replace("88", "q");
        resultado = resultado.replace("77", "P");
        resultado = resultado.replace("66", "o");
        resultado = resultado.replace("55", "J");
        resultado = resultado.replace("44", "e");
        resultado = resultado.replace("33", "C");
        resultado = resultado.replace("22", "b");
        resultado = resultado.replace("11", "H");
        resultado = resultado.replace("00", "m");
        resultado = resultado.replace("0", "A");
        resultado = resultado.replace("1", "n");
        resultado = resultado.replace("2", "F");
        resultado = resultado.replace("3", "g");
        resultado = resultado.replace("4", "i");
        resultado = resultado.replace("5", "z");
        resultado = resultado.replace("6", "k");
        resultado = resultado.replace("7", "d");
        resultado = resultado.replace("8", "y");
        resultado = resultado.replace("9", "l");

        return resultado;

    }

    /**
     * Expands the pair letters back to two digits before the single letters; the two letter sets
     * share no letter, so the expansions do not interfere. It then decodes three-digit groups as
     * desencripta does. A malformed value, such as one of wrong length, is caught: its message is
     * printed and the characters decoded so far are returned.
     */
    private static String desencripta_ini(String clave) {

        String resultado = "";
        String cadena_base = "BLOQUEDETEXTODEVALIDACIONDECADENASDECARACTERESENVIADOSALSISTMAPARAEVITARPLAGIODELSISTEMA";
        String new_clave = clave;
        int valor = 0;
        int j = 0;

        char letra = 0;
        
        new_clave = new_clave.replace("R", "99");
        new_clave = new_clave.replace("q", "88");
        new_clave = new_clave.replace("P", "77");
        new_clave = new_clave.replace("o", "66");
        new_clave = new_clave.replace("J", "55");
        new_clave = new_clave.replace("e", "44");
        new_clave = new_clave.replace("C", "33");
        new_clave = new_clave.replace("b", "22");
        new_clave = new_clave.replace("H" , "11");
        new_clave = new_clave.replace("m", "00");
        
        new_clave = new_clave.replace("A", "0");
        new_clave = new_clave.replace("n", "1");
        new_clave = new_clave.replace("F", "2");
        new_clave = new_clave.replace("g", "3");
        new_clave = new_clave.replace("i", "4");
        new_clave = new_clave.replace("z", "5");
        new_clave = new_clave.replace("k", "6");
        new_clave = new_clave.replace("d", "7");
        new_clave = new_clave.replace("y", "8");
        new_clave = new_clave.replace("l", "9");
        
        try {
        for (int c = 0; c < new_clave.toCharArray().length; c = c + 3) {
            valor = Integer.parseInt(new_clave.substring(c, c + 3));
            valor = valor - cadena_base.charAt(j);
            letra = (char) valor;

            resultado = resultado + letra;
            j++;
        }  } catch (Exception e) {
                System.out.println(e.getMessage());
            }

        return resultado;
    }
    
    /**
     * Returns the rest of the first config.ini line that contains the key, with the key removed. A
     * line "para2:XYZ" read for key "para2:" gives "XYZ". A missing key or an unreadable file
     * gives "".
     */
    private static String get_parametro_ini(String dir_raiz, String para) {

        String resultado = "";
        String aux = "";
        String nombre = dir_raiz + "/config.ini";
        File f;
        FileReader lectorArchivo = null;
        BufferedReader br = null;
        try {
            f = new File(nombre);
            lectorArchivo = new FileReader(f);
            br = new BufferedReader(lectorArchivo);
            String l = "";

            while ((aux = br.readLine()) != null) {
                // Procesamos la línea
                if (aux.indexOf(para) >= 0) {
                    // replace removes every occurrence, so a key text that appears again later in
                    // the line is removed there too.
                    l = aux.replace(para, "");
                    break;
                }
            }

            br.close();
            lectorArchivo.close();
            resultado = l;
        } catch (IOException e) {
        }
        return resultado;
    }
    
    /**
     * Rewrites config.ini with CRLF line ends, replacing each line that contains the key with the
     * key followed by the value. A key with no line is not added. An IOException is ignored, which
     * leaves the file as it was unless the failure comes while writing.
     */
    private static void set_parametro_ini(String dir_raiz, String para, String valor) {

        String resultado = "";
        String aux = "";
        String nombre = dir_raiz + "/config.ini";
        File f;
        FileReader lectorArchivo = null;
        BufferedReader br = null;
        ArrayList<String> datos = new ArrayList<String>();
        try {
            f = new File(nombre);
            lectorArchivo = new FileReader(f);
            br = new BufferedReader(lectorArchivo);

            // The whole file is read into memory first, because the FileWriter opened below
            // truncates that same file.
            while ((aux = br.readLine()) != null) {
        // Procesamos la línea
                datos.add(aux);
            }

            br.close();
            lectorArchivo.close();
            
            
            File archivo = new File (nombre);
            BufferedWriter bw;

            bw = new BufferedWriter(new FileWriter(archivo));
            for (int i = 0; i < datos.size(); i++) {
                if (datos.get(i).indexOf(para)>=0){
                    bw.write(para+valor);
                    bw.write("\r\n");
                }else{
                    bw.write(datos.get(i));
                    bw.write("\r\n");
                }
            }

            bw.close();
            
        } catch (IOException e) {
        }
        
    }
    
    /**
     * Returns true only when the current moment is after the decoded para2 date, parsed as
     * dd/MM/yyyy at the start of that day, so the check already returns true during the date
     * itself. The text ILIMITADO returns false, and an empty or undecodable value makes parse
     * throw ParseException.
     */
    private static boolean valida_fecha_ini(String dir_raiz) throws ParseException {

        Date fecha_actual = new Date();
        Date fecha_hasta = new Date();
        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");

        // The para2 line is read and decoded twice, once for the ILIMITADO test and once for
        // parsing.
        if (desencripta_ini(get_parametro_ini(dir_raiz , "para2:")).equals("ILIMITADO")){
            return false;
        }else{
            fecha_hasta = new SimpleDateFormat("dd/MM/yyyy").parse(desencripta_ini(get_parametro_ini(dir_raiz , "para2:")));
            if (fecha_actual.after(fecha_hasta)){
            return true ; 
            }else{
            return false ;
            }
        }

    }
    
    /**
     * Posts the RUC and fixed form fields as URL-encoded data to the remote login service and
     * returns the response body as a string, whatever the HTTP status. Try-with-resources closes
     * both the client and the response.
     */
    private static String getDatosRucPost(String vruc) throws Exception {
        String result = "";
        String url = "https://ws.vendor.example/ws/login_emp.php";
        HttpPost post = new HttpPost(url);
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("ruc", vruc));
        urlParameters.add(new BasicNameValuePair("clave", "CLAVE_SERVICIO"));
        urlParameters.add(new BasicNameValuePair("custom", "secret"));
        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {
            result = EntityUtils.toString(response.getEntity());
        }
        return result;
    }

    /**
     * Reads temp/<name>.zip under the root, Base64-encodes it, and posts it together with the
     * company and client names and addresses to the remote email service, printing and returning
     * the reply body. A missing zip makes readFileToByteArray throw before any request is sent.
     */
    private static String enviarCorreo(String vruc,String dir_raiz,String name_file,String vnombre_emp,String vcorreo_cli,String vcorreo_emp,String vnombre_cli) throws Exception {

        String dir_file = dir_raiz + "/temp/"+name_file+".zip"; 
        String base64File = "";
        File file = new File(dir_file);
        // The whole zip is held in memory and grows by about a third when it is encoded as Base64.
        byte fileData[] = FileUtils.readFileToByteArray(file);
        base64File = Base64.getEncoder().encodeToString(fileData);
        String result = "";
        String url = "https://ws.vendor.example/ws/empresa_enviar_correo.php";
        HttpPost post = new HttpPost(url);
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("ruc", vruc));
        urlParameters.add(new BasicNameValuePair("clave", "CLAVE_SERVICIO"));
        urlParameters.add(new BasicNameValuePair("nombre_zip", name_file));
        urlParameters.add(new BasicNameValuePair("nombre_emp", vnombre_emp));
        urlParameters.add(new BasicNameValuePair("nombre_cli", vnombre_cli));
        urlParameters.add(new BasicNameValuePair("correo_cli", vcorreo_cli));
        urlParameters.add(new BasicNameValuePair("correo_emp", vcorreo_emp));
        urlParameters.add(new BasicNameValuePair("archivozip", base64File));

        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        try (CloseableHttpClient httpClient = HttpClients.createDefault(); CloseableHttpResponse response = httpClient.execute(post)) {
            result = EntityUtils.toString(response.getEntity());
        }
        System.out.println(result);
        System.out.println(dir_file); 
        return result;
    }
    
}
