/*
 * Stand-in server for the services that can't be reached here: the tax authority's reception and
 * authorization SOAP services and the vendor's licence and mail services. It listens on 127.0.0.1:443 with TLS.
 * Arguments: the PKCS12 key store with its key pair for the hosts, its password, the folder of the mails.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

public class Servidor {

    public static void main(String[] args) throws Exception {
        char[] clave = args[1].toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            almacen.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(almacen, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        Endpoint.create(new RecepcionServicio()).publish(server.createContext("/comprobantes-electronicos-ws/RecepcionComprobantesOffline"));
        Endpoint.create(new AutorizacionServicio()).publish(server.createContext("/comprobantes-electronicos-ws/AutorizacionComprobantesOffline"));
        server.createContext("/ws/login_emp.php", new LoginEmp());
        server.createContext("/ws/empresa_enviar_correo.php", new EnviarCorreo(Paths.get(args[2])));
        server.start();
        System.out.println("servidor listo");
    }

    /** The posted form, decoded by the charset that the request names (ISO-8859-1 when it names none). */
    static Map<String, String> formulario(HttpExchange intercambio) throws IOException {
        String tipo = String.valueOf(intercambio.getRequestHeaders().getFirst("Content-Type"));
        String charset = tipo.contains("charset=") ? tipo.substring(tipo.indexOf("charset=") + 8).trim() : "ISO-8859-1";
        Map<String, String> campos = new HashMap<>();
        for (String par : new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            String[] partes = par.split("=", 2);
            campos.put(URLDecoder.decode(partes[0], charset), partes.length > 1 ? URLDecoder.decode(partes[1], charset) : "");
        }
        return campos;
    }

    static void responder(HttpExchange intercambio, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
