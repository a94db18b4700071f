/*
 * Builds a web service client with an empty WSDL URL and then exits.
 */
package sri;

import ec.gob.sri.comprobantes.util.EnvioComprobantesWs;

import java.net.MalformedURLException;

public class srienvio {
    public srienvio() {
    }

    public static void main(String[] args) throws MalformedURLException {
        new  EnvioComprobantesWs ("");
    }
}
