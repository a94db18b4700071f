/*
 * Signs an XML voucher file with XAdES-BES and writes the signed document to a new file. firmar
 * builds its pieces in order. First it makes a keying-data provider from a PKCS12 store, using one
 * password for both the store and the entry. Then it makes a signer that uses RSA-SHA1 with SHA-1
 * digests and skips the certificate validity check. Next it parses the input namespace-aware and
 * marks the root's id attribute as an XML ID. Finally it signs the root with an enveloped
 * transform and serializes the whole document as UTF-8.
 */
package sri;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.BasicSignatureOptions;
import xades4j.production.DataObjectReference;
import xades4j.production.SignatureAlgorithms;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.FileSystemKeyStoreKeyingDataProvider;
import xades4j.providers.impl.KeyStoreKeyingDataProvider.SigningCertificateSelector;

/**
 * Firma XAdES-BES enveloped del elemento raiz cuyo id es "comprobante", con
 * RSA-SHA1 y el certificado en KeyInfo, como lo pide el esquema offline del SRI.
 */
public class XAdESBESSignature {

    public static void firmar(String xmlPath, String p12Path, String password, String outDir, String outFileName) throws Exception {
        // The entry password lambda ignores alias and certificate, so whichever entry is chosen is
        // opened with the same password as the store.
        KeyingDataProvider keyingData = FileSystemKeyStoreKeyingDataProvider
                .builder("PKCS12", p12Path, SigningCertificateSelector.single())
                .storePassword(() -> password.toCharArray())
                .entryPassword((alias, certificado) -> password.toCharArray())
                .build();
        XadesSigner signer = new XadesBesSigningProfile(keyingData)
                .withSignatureAlgorithms(new SignatureAlgorithms()
                        .withSignatureAlgorithm("RSA", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1)
                        .withDigestAlgorithmForDataObjectReferences(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1)
                        .withDigestAlgorithmForReferenceProperties(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1))
                // la vigencia del certificado la juzga el SRI al autorizar
                .withBasicSignatureOptions(new BasicSignatureOptions().checkCertificateValidity(false))
                .newSigner();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new File(xmlPath));
        Element raiz = doc.getDocumentElement();
        // A plain parse with no DTD or schema declares no ID attributes. Without this call
        // "#comprobante" cannot be resolved to the root, and then only if the root's id value is
        // exactly comprobante.
        raiz.setIdAttribute("id", true);

        // The signature element goes inside raiz. The enveloped transform keeps it out of the
        // digest of the very element it sits in, so verification still matches.
        signer.sign(new SignedDataObjects(new DataObjectReference("#comprobante")
                .withTransform(new EnvelopedSignatureTransform())), raiz);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The output path is plain concatenation, so outDir must end with a separator:
        // "/tmp/firmados" + "f.xml" would give "/tmp/firmadosf.xml".
        transformer.transform(new DOMSource(doc), new StreamResult(new File(outDir + outFileName)));
    }
}
