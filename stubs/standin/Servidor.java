/*
 * Stand-in server for the services that can't be reached here: the tax authority's reception and
 * authorization SOAP services and the vendor's web services. It listens on 127.0.0.1:443 with TLS.
 * Arguments: the PKCS12 key store with its key pair for the hosts, its password, the folder of the mails.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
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
        server.start();
        System.out.println("servidor listo");
    }
}
