/*
 * Sends NFC-e documents to the SEFAZ web services and stores the outcome. enviarNFe assigns the
 * number, emission time, access key and check digit, builds the QR code URL and signs infNFe. It
 * then posts an enviNFe batch and either writes the procNFe file and registers it through
 * Controller, or records the rejection in nfe_rejeitada. enviarInutNFe builds, signs and sends a
 * number-range voiding request and saves the result when accepted. Both sign with assinar using
 * the PKCS12 keystore from certificado, send through enviar as SOAP 1.2, and convert between
 * strings and DOM with parse and toString.
 */
package br.com.pellario.nfe;

import br.com.pellario.Config;
import br.com.pellario.Database;
import br.com.pellario.Empresa;
import br.com.pellario.Log;
import br.com.pellario.Utils;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Web Services da SEFAZ (NFC-e 4.00): autorizacao e inutilizacao
 */
public class SEFAZConnection extends Database {

    /**
     * Namespace of the NF-e elements. parse is namespace-aware, so every element lookup by tag
     * must pass it.
     */
    private static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe";
    /**
     * SOAP 1.2 envelope namespace used by enviar.
     */
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    // Versao do programa emissor (ide.verProc)
    private static final String VERSAO = "1.0";
    // Identificador do CSC na SEFAZ, sem os zeros nao significativos (QR Code versao 2)
    private static final String ID_TOKEN = "1";

    static {
        // Base64 da assinatura sem quebras de linha: a SEFAZ nao aceita o &#13; entre as tags
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
    }

    /**
     * Completa, assina e envia a NFC-e (envio sincrono).
     * Autorizada: grava o procNFe e registra a nota; rejeitada: registra em nfe_rejeitada.
     * @param nfce Nota Fiscal
     * @return Retorno da SEFAZ
     * @throws Exception
     */
    public static TRetEnviNFe enviarNFe(NFCe nfce) throws Exception {
        // infNFe is changed in place, so afterwards the caller's NFCe carries the assigned number,
        // key and QR code.
        TNFe.InfNFe infNFe = nfce.getInfNFe();
        TNFe.InfNFe.Ide ide = infNFe.getIde();
        // The same server-side Calendar later picks the procNFe folder and gives the rejection
        // timestamp.
        Calendar cal = Utils.dateFromServer();
        // The number is taken from Controller before signing; on rejection it is still recorded,
        // in nfe_rejeitada.
        ide.setNNF(String.valueOf(Controller.getNextNNF()));
        // The pattern writes the offset as ±hh:mm. The key below depends on this layout: it reads
        // the two-digit year from characters 2-3 and the month from 5-6.
        ide.setDhEmi(cal.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
        ide.setVerProc(VERSAO);
        
        //Chave de Acesso: cUF, AAMM, CNPJ, mod, serie, nNF, tpEmis, cNF e cDV
        String chave = ide.getCUF() + ide.getDhEmi().substring(2, 4) + ide.getDhEmi().substring(5, 7) + infNFe.getEmit().getCNPJ() + ide.getMod()
                + Utils.leftPad2(ide.getSerie(), 3, '0') + Utils.leftPad2(ide.getNNF(), 9, '0') + ide.getTpEmis() + ide.getCNF();
        // The modulo 11 digit is computed over the key built so far and then appended; the full
        // key becomes the Id "NFe" + key.
        ide.setCDV(String.valueOf(modulo11(chave)));
        chave += ide.getCDV();
        infNFe.setId("NFe" + chave);
        // versao is set before signing, and the procNFe file name reuses it.
        infNFe.setVersao("4.00");
        
        //QR Code versao 2 (emissao online)
        String csc = ide.getTpAmb().equals("2") ? Empresa.getCscTokenHomo() : Empresa.getCscTokenProd();
        // p is key|2|tpAmb|ID_TOKEN and the hash is SHA-1 of p followed by the CSC. The CSC
        // therefore never appears in the URL, which ends in p|hash.
        String p = chave + "|2|" + ide.getTpAmb() + "|" + ID_TOKEN;
        nfce.getInfNFeSupl().setQrCode(Config.get("nfe.sefaz.url") + "/qrcode?p=" + p + "|" + sha1(p + csc));
        // urlChave is the same base URL plus /qrcode with no parameters; DanfePDF prints it as the
        // lookup address.
        nfce.getInfNFeSupl().setUrlChave(Config.get("nfe.sefaz.url") + "/qrcode");
        
        // A new TNFe joins infNFe and infNFeSupl. The signed text, xmlNFe, is reused verbatim in
        // the batch, the procNFe file and the rejection record.
        TNFe nfe = new TNFe();
        nfe.setInfNFe(infNFe);
        nfe.setInfNFeSupl(nfce.getInfNFeSupl());
        String xmlNFe = assinar(Utils.marshaller(nfe), "infNFe");
        // idLote reuses the note number, and indSinc 1 asks for the synchronous answer the Javadoc
        // describes, so protNFe is read from this same response.
        String xml = enviar("NFeAutorizacao4", "<enviNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><idLote>" + ide.getNNF() + "</idLote><indSinc>1</indSinc>" + xmlNFe + "</enviNFe>");
        TRetEnviNFe ret = Utils.unmarshaller(TRetEnviNFe.class, xml);
        
        // Only cStat 100 inside protNFe takes the success path; a missing protNFe or any other
        // status goes to the rejection branch.
        if (ret.getProtNFe() != null && ret.getProtNFe().getInfProt().getCStat().equals("100")) {
            // Named from the protocol number and version, so protocol P gives P_v4.00-procNFe.xml,
            // in the folder NFCe.getProcNFePath returns for the emission date.
            File file = new File(NFCe.getProcNFePath(cal), ret.getProtNFe().getInfProt().getNProt() + "_v" + infNFe.getVersao() + "-procNFe.xml");
            // protNFe is copied from the raw response DOM rather than re-marshalled from ret, so
            // the returned XML is kept as SEFAZ sent it.
            Utils.writeFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"" + NAMESPACE + "\">" + xmlNFe + toString(parse(xml).getElementsByTagNameNS(NAMESPACE, "protNFe").item(0)) + "</nfeProc>", false);
            // Failure here is only logged, so the method still returns the authorized ret.
            try {
                Controller.importarNFCe(file);
            } catch (Exception ex) {
                // A nota foi autorizada e o procNFe gravado: a falha do registro fica no log
                Log.create(ex);
            }
        } else {
            // Only these two batch-level statuses copy the signed XML to the system clipboard,
            // which needs a non-headless AWT environment.
            if (ret.getCStat().equals("225") || ret.getCStat().equals("215")) {
                // Erro no lote: o XML fica na area de transferencia para o validador da SEFAZ
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(xmlNFe), null);
            }
            // The text is "cStat: xMotivo", taken from protNFe when present and otherwise from the
            // batch-level return.
            String motivo = ret.getProtNFe() != null ? ret.getProtNFe().getInfProt().getCStat() + ": " + ret.getProtNFe().getInfProt().getXMotivo() : ret.getCStat() + ": " + ret.getXMotivo();
            // DB_NAME is static state shared through Database. It points openConnection at
            // db.name.migrate for this insert, and finally restores db.name even if the insert
            // throws.
            DB_NAME = Config.get("db.name.migrate");
            try (Connection conn = openConnection(); PreparedStatement ps = conn.prepareStatement("INSERT INTO nfe_rejeitada (data_emissao, versao, tp_amb, nnf, motivo, cliente, xml, qr_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
                ps.setString(2, infNFe.getVersao());
                // tpAmb and nNF are stored as integers, so both must be numeric strings.
                ps.setInt(3, Integer.parseInt(ide.getTpAmb()));
                ps.setInt(4, Integer.parseInt(ide.getNNF()));
                ps.setString(5, motivo);
                // Only the CPF is stored; a dest without CPF stores null here.
                ps.setString(6, infNFe.getDest() == null ? null : infNFe.getDest().getCPF());
                ps.setString(7, xmlNFe);
                ps.setString(8, nfce.getInfNFeSupl().getQrCode());
                ps.executeUpdate();
            } finally {
                DB_NAME = Config.get("db.name");
            }
        }
        // ret is returned on both paths so the caller can inspect the status.
        return ret;
    }

    /**
     * Inutiliza a faixa de numeros da serie da empresa.
     * Homologada: grava o procInutNFe e registra a faixa.
     * @param ini Numero inicial
     * @param fim Numero final
     * @return Retorno da SEFAZ
     * @throws Exception
     */
    public static TRetInutNFe enviarInutNFe(int ini, int fim) throws Exception {
        // The server date gives the two-digit year (the last two characters of the four-digit
        // year) and the folder for the saved file.
        Calendar cal = Utils.dateFromServer();
        String ano = String.valueOf(cal.get(Calendar.YEAR)).substring(2);
        String serie = String.valueOf(Empresa.getSerie());
        TInutNFe.InfInut infInut = new TInutNFe.InfInut();
            // The Id is "ID", then the UF code, year, CNPJ, model 65, and series, start and end,
            // passed through Utils.leftPad2 with sizes 3, 9 and 9.
            infInut.setId("ID" + Empresa.getUfIBGE() + ano + Empresa.getCnpj() + "65" + Utils.leftPad2(serie, 3, '0') + Utils.leftPad2(ini, 9, '0') + Utils.leftPad2(fim, 9, '0'));
            infInut.setTpAmb(Config.get("nfe.amb"));
            infInut.setXServ("INUTILIZAR");
            infInut.setCUF(String.valueOf(Empresa.getUfIBGE()));
            infInut.setAno(ano);
            infInut.setCNPJ(Empresa.getCnpj());
            infInut.setMod("65");
            infInut.setSerie(serie);
            infInut.setNNFIni(String.valueOf(ini));
            infInut.setNNFFin(String.valueOf(fim));
            infInut.setXJust("QUEBRA DE SEQUENCIA NA NUMERACAO DA NFC-E");
        // The request version is fixed at 4.00, alongside the NFeInutilizacao4 service.
        TInutNFe inutNFe = new TInutNFe();
            inutNFe.setVersao("4.00");
            inutNFe.setInfInut(infInut);
        
        // The whole inutNFe is signed, and the Signature lands inside its root after infInut.
        String xmlInut = assinar(Utils.marshaller(inutNFe), "infInut");
        String xml = enviar("NFeInutilizacao4", xmlInut);
        TRetInutNFe ret = Utils.unmarshaller(TRetInutNFe.class, xml);
        // Only cStat 102 is treated as accepted. Then the signed request and the full response
        // root are wrapped in ProcInutNFe, saved and passed to Controller.saveInutilizacao; any
        // other status only returns ret.
        if (ret.getInfInut().getCStat().equals("102")) {
            String xmlProc = "<ProcInutNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\">" + xmlInut + toString(parse(xml).getDocumentElement()) + "</ProcInutNFe>";
            // substring(2) drops the "ID" prefix, so the file is named by the rest of the Id plus
            // -procInutNFe.xml.
            File file = new File(NFCe.getProcNFePath(cal), infInut.getId().substring(2) + "-procInutNFe.xml");
            Utils.writeFile(file, xmlProc, false);
            Controller.saveInutilizacao(ret, file.getPath(), xmlProc);
        }
        return ret;
    }

    /**
     * Digito verificador modulo 11 (pesos 2 a 9 da direita para a esquerda)
     */
    static int modulo11(String numero) {
        // Weights start at 2 for the rightmost digit, rise to 9 and restart at 2: (length-1-i) % 8
        // + 2. For "1234": 1×5 + 2×4 + 3×3 + 4×2 = 30, and 30 % 11 = 8 gives 11 - 8 = 3.
        // Remainders 0 and 1 give 0, so the result is always 0-9. The input must be digits only,
        // since each char is read as char - '0'.
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            soma += (numero.charAt(i) - '0') * ((numero.length() - 1 - i) % 8 + 2);
        }
        return soma % 11 < 2 ? 0 : 11 - soma % 11;
    }

    /**
     * Returns uppercase hex, two characters per byte, 40 in all for SHA-1; %02X prints a negative
     * byte as its unsigned value, so -1 becomes FF. The text is hashed as UTF-8.
     */
    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Assina o elemento (infNFe/infInut) com o certificado A1: enveloped + C14N, RSA-SHA1, URI "#Id"
     * @return XML assinado, sem declaracao
     */
    private static String assinar(String xml, String tag) throws Exception {
        // Only the first element named tag in NAMESPACE is signed.
        Document doc = parse(xml);
        Element el = (Element) doc.getElementsByTagNameNS(NAMESPACE, tag).item(0);
        // Registers Id as an XML ID so the "#Id" reference below resolves to this element; without
        // it the reference cannot be dereferenced during signing.
        el.setIdAttribute("Id", true);
        
        // The password opens both this private key and, inside certificado, the keystore.
        char[] senha = Empresa.getSenhaCertificado().toCharArray();
        KeyStore ks = certificado();
        // Only the first alias is used, for both the private key and the certificate placed in
        // KeyInfo.
        String alias = ks.aliases().nextElement();
        
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform keeps the Signature out of its own digest, and inclusive C14N
        // then normalizes the element; SignedInfo is canonicalized the same way.
        List<Transform> transforms = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        Reference ref = fac.newReference("#" + el.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Signing appends the Signature as the last child of the document root, after infNFe and
        // infNFeSupl or after infInut; KeyInfo holds only the X509 certificate.
        fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of((X509Certificate) ks.getCertificate(alias))))))
                .sign(new DOMSignContext((PrivateKey) ks.getKey(alias, senha), doc.getDocumentElement()));
        // Returned without an XML declaration so it can be embedded in enviNFe, nfeProc or
        // ProcInutNFe.
        return toString(doc.getDocumentElement());
    }

    /**
     * Certificado A1 da empresa (setting nfe.certificado)
     */
    private static KeyStore certificado() throws Exception {
        // The keystore is re-read from the configured file on each call, so a send over https
        // loads it twice, once in assinar and once in enviar.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Config.get("nfe.certificado"))) {
            ks.load(in, Empresa.getSenhaCertificado().toCharArray());
        }
        return ks;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: every lookup here uses getElementsByTagNameNS, which
        // matches nothing in a non-aware DOM.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String toString(Node node) throws Exception {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Leaving out the declaration lets the result be concatenated into larger XML strings.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * SOAP 1.2 do servico da SEFAZ (setting nfe.sefaz.url): o XML vai em nfeDadosMsg e o retorno vem em nfeResultMsg.
     * Em https o certificado A1 e o certificado do cliente.
     */
    private static String enviar(String servico, String xml) throws Exception {
        // This URI is both the namespace of nfeDadosMsg and the one used to find nfeResultMsg in
        // the response.
        String wsdl = "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico;
        // The endpoint is the configured base URL plus the service name, such as
        // base/NFeAutorizacao4.
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.get("nfe.sefaz.url") + "/" + servico).openConnection();
        // Over https the A1 certificate is offered as the TLS client key; the null trust managers
        // make SSLContext use the default trust store.
        if (conn instanceof HttpsURLConnection https) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(certificado(), Empresa.getSenhaCertificado().toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setSSLSocketFactory(ssl.getSocketFactory());
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        // The envelope is written as UTF-8 and the stream is closed before reading, which
        // completes the request body.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("<soap12:Envelope xmlns:soap12=\"" + SOAP + "\"><soap12:Body><nfeDadosMsg xmlns=\"" + wsdl + "\">" + xml
                    + "</nfeDadosMsg></soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status of 400 or above makes getInputStream throw IOException, which
        // propagates to the caller.
        try (InputStream in = conn.getInputStream()) {
            Element result = (Element) parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getElementsByTagNameNS(wsdl, "nfeResultMsg").item(0);
            // Skips text nodes such as whitespace to reach the first child element of
            // nfeResultMsg, the document the callers unmarshal.
            Node ret = result.getFirstChild();
            while (ret.getNodeType() != Node.ELEMENT_NODE) {
                ret = ret.getNextSibling();
            }
            return toString(ret);
        }
    }
}
