/*
 * Stand-in of the SEFAZ NFC-e 4.00 web services (the real ones cannot be reached here).
 * Run: java stubs/SefazStub.java 8089   (the program's setting nfe.sefaz.url = http://localhost:8089)
 *  Both services take SOAP 1.2 (Content-Type application/soap+xml): the message inside Body/nfeDadosMsg
 *  (namespace .../nfe/wsdl/<service>), the answer inside nfeResultMsg; any other request gets HTTP 400.
 *  POST /NFeAutorizacao4   enviNFe (synchronous) -> retEnviNFe: checks the XML, verProc, the signature,
 *                          the issuer CNPJ, the access key and duplicates; authorizes with a new protocol.
 *  POST /NFeInutilizacao4  inutNFe -> retInutNFe: checks the signature, CNPJ and range; homologates it.
 *  GET  /qrcode?p=...      NFC-e consultation page (the QR code's address).
 * What it authorizes is kept in memory only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SefazStub {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    /** access key -> protocol of the notes authorized */
    static final Map<String, String> AUTORIZADAS = new ConcurrentHashMap<>();
    static final AtomicLong PROTOCOLO = new AtomicLong(System.currentTimeMillis() / 1000 % 10000000000L);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/NFeAutorizacao4", ex -> soap(ex, "NFeAutorizacao4", true));
        server.createContext("/NFeInutilizacao4", ex -> soap(ex, "NFeInutilizacao4", false));
        server.createContext("/qrcode", ex -> responder(ex, 200, "text/html", consultar(ex.getRequestURI().getRawQuery())));
        server.start();
        System.out.println("SEFAZ stub on http://localhost:" + args[0]);
    }

    /** The message is read as a document of its own (as signed), the answer is wrapped in nfeResultMsg */
    static void soap(HttpExchange ex, String servico, boolean autorizacao) throws IOException {
        String wsdl = "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico, tipo = ex.getRequestHeaders().getFirst("Content-Type");
        Element dados = null;
        try {
            Element envelope = parse(corpo(ex)).getDocumentElement();
            if (tipo != null && tipo.startsWith("application/soap+xml") && SOAP.equals(envelope.getNamespaceURI()) && envelope.getLocalName().equals("Envelope")) {
                dados = elemento(elemento(envelope, SOAP, "Body"), wsdl, "nfeDadosMsg");
            }
        } catch (IllegalArgumentException e) {
            // not XML: refused below
        }
        Node msg = dados == null ? null : dados.getFirstChild();
        while (msg != null && msg.getNodeType() != Node.ELEMENT_NODE) {
            msg = msg.getNextSibling();
        }
        if (msg == null) {
            responderSoap(ex, 400, "<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code><soap12:Reason><soap12:Text xml:lang=\"en\">"
                    + "Expected a SOAP 1.2 envelope with nfeDadosMsg of " + wsdl + "</soap12:Text></soap12:Reason></soap12:Fault>");
            return;
        }
        try {
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(msg), new StreamResult(xml));
            responderSoap(ex, 200, "<nfeResultMsg xmlns=\"" + wsdl + "\">" + processar(xml.toString(), autorizacao) + "</nfeResultMsg>");
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /** Malformed XML or a required field missing: schema failure (225) */
    static String processar(String xml, boolean autorizacao) {
        try {
            return autorizacao ? autorizar(xml) : inutilizar(xml);
        } catch (RuntimeException ex) {
            return autorizacao ? retEnviNFe("225", "Rejeição: Falha no Schema XML do lote de NFe", "")
                    : "<retInutNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><infInut><tpAmb>2</tpAmb><verAplic>STUB-4.00</verAplic><cStat>225</cStat>"
                    + "<xMotivo>Rejeição: Falha no Schema XML</xMotivo><cUF>00</cUF></infInut></retInutNFe>";
        }
    }

    static String autorizar(String xml) {
        Element inf = elemento(parse(xml).getDocumentElement(), NFE, "infNFe");
        // Only the enviNFe root, an infNFe and a non-empty verProc are required here; other
        // missing fields become empty strings or exceptions answered with 225. SEFAZ validates the
        // whole message against the NF-e schema and rejects any deviation with 225.
        if (inf == null || !inf.getOwnerDocument().getDocumentElement().getLocalName().equals("enviNFe") || texto(inf, "verProc").isEmpty()) {
            throw new IllegalArgumentException("enviNFe/NFe/infNFe with ide/verProc");
        }
        // tpAmb is copied from the note into the answer whatever its value, while SEFAZ rejects a
        // note whose environment differs from that of the service receiving it.
        String cUF = texto(inf, "cUF"), tpAmb = texto(inf, "tpAmb"), cnpj = texto(elemento(inf, NFE, "emit"), "CNPJ");
        String id = inf.getAttribute("Id"), chave = id.replaceFirst("^NFe", ""), dh = agora();
        String cStat, xMotivo, nProt = "", digVal = "";
        if (!assinaturaValida(inf)) {
            cStat = "297"; xMotivo = "Rejeição: Assinatura difere do calculado";
        } else if (!cnpjValido(cnpj)) {
            cStat = "207"; xMotivo = "Rejeição: CNPJ do emitente inválido";
        } else if (!chave.matches("\\d{44}") || mod11(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            cStat = "253"; xMotivo = "Rejeição: Digito Verificador da chave de acesso composta inválida";
        } else if (!chave.equals(cUF + texto(inf, "dhEmi").substring(2, 4) + texto(inf, "dhEmi").substring(5, 7) + cnpj + texto(inf, "mod")
                + zeros(texto(inf, "serie"), 3) + zeros(texto(inf, "nNF"), 9) + texto(inf, "tpEmis") + texto(inf, "cNF") + texto(inf, "cDV"))) {
            cStat = "502"; xMotivo = "Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos campos correspondentes";
        } else if (AUTORIZADAS.containsKey(chave)) {
            cStat = "204"; xMotivo = "Rejeição: Duplicidade de NF-e [nProt:" + AUTORIZADAS.get(chave) + "]";
        } else {
            nProt = novoProtocolo(cUF);
            AUTORIZADAS.put(chave, nProt);
            cStat = "100"; xMotivo = "Autorizado o uso da NF-e";
            digVal = texto(elemento((Element) inf.getParentNode(), DSIG, "Signature"), "DigestValue");
        }
        String prot = "<protNFe versao=\"4.00\"><infProt><tpAmb>" + tpAmb + "</tpAmb><verAplic>STUB-4.00</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>" + dh + "</dhRecbto>"
                + (nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>") + (digVal.isEmpty() ? "" : "<digVal>" + digVal + "</digVal>")
                + "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo></infProt></protNFe>";
        return retEnviNFe("104", "Lote processado", "<tpAmb>" + tpAmb + "</tpAmb>", cUF, dh, prot);
    }

    static String retEnviNFe(String cStat, String xMotivo, String tpAmb, String... resto) {
        return "<retEnviNFe versao=\"4.00\" xmlns=\"" + NFE + "\">" + tpAmb + "<verAplic>STUB-4.00</verAplic><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>"
                + (resto.length == 0 ? "" : "<cUF>" + resto[0] + "</cUF><dhRecbto>" + resto[1] + "</dhRecbto>" + resto[2]) + "</retEnviNFe>";
    }

    static String inutilizar(String xml) {
        Element inf = elemento(parse(xml).getDocumentElement(), NFE, "infInut");
        if (inf == null) {
            throw new IllegalArgumentException("inutNFe/infInut");
        }
        String cnpj = texto(inf, "CNPJ"), serie = texto(inf, "serie"), nProt = "", cStat, xMotivo;
        long ini = numero(texto(inf, "nNFIni")), fim = numero(texto(inf, "nNFFin"));
        if (!assinaturaValida(inf)) {
            cStat = "297"; xMotivo = "Rejeição: Assinatura difere do calculado";
        } else if (!cnpjValido(cnpj)) {
            cStat = "207"; xMotivo = "Rejeição: CNPJ do emitente inválido";
        } else if (ini < 1 || fim < 1) {
            cStat = "225"; xMotivo = "Rejeição: Falha no Schema XML";
        } else if (ini > fim) {
            cStat = "999"; xMotivo = "Rejeição: Erro não catalogado (número inicial maior que o número final)";
        } else if (AUTORIZADAS.keySet().stream().anyMatch(k -> k.startsWith(texto(inf, "ano"), 2) && k.startsWith(cnpj, 6) && k.startsWith(texto(inf, "mod"), 20)
                && Long.parseLong(k.substring(22, 25)) == numero(serie) && Long.parseLong(k.substring(25, 34)) >= ini && Long.parseLong(k.substring(25, 34)) <= fim)) {
            cStat = "241"; xMotivo = "Rejeição: Um número da faixa já foi utilizado";
        } else {
            nProt = novoProtocolo(texto(inf, "cUF"));
            cStat = "102"; xMotivo = "Inutilizacao de numero homologado";
        }
        return "<retInutNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><infInut><tpAmb>" + texto(inf, "tpAmb") + "</tpAmb><verAplic>STUB-4.00</verAplic><cStat>" + cStat
                + "</cStat><xMotivo>" + xMotivo + "</xMotivo><cUF>" + texto(inf, "cUF") + "</cUF><ano>" + texto(inf, "ano") + "</ano><CNPJ>" + cnpj + "</CNPJ><mod>"
                + texto(inf, "mod") + "</mod><serie>" + serie + "</serie><nNFIni>" + texto(inf, "nNFIni") + "</nNFIni><nNFFin>" + texto(inf, "nNFFin")
                + "</nNFFin><dhRecbto>" + agora() + "</dhRecbto>" + (nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>") + "</infInut></retInutNFe>";
    }

    static String consultar(String query) {
        String p = query == null || !query.startsWith("p=") ? "" : URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8);
        String chave = p.split("\\|")[0];
        String corpo = chave.isEmpty() ? "Informe a chave de acesso (?p=chave)."
                : AUTORIZADAS.containsKey(chave) ? "NFC-e " + chave + ": autorizada, protocolo " + AUTORIZADAS.get(chave) + "."
                : "NFC-e " + chave + ": não encontrada.";
        return "<html><head><meta charset=\"utf-8\"><title>Consulta NFC-e</title></head><body><h1>Consulta NFC-e</h1><p>" + corpo + "</p></body></html>";
    }

    /** The signature that is the sibling of the signed element must reference its Id and verify with the certificate in KeyInfo */
    static boolean assinaturaValida(Element inf) {
        try {
            Element sig = elemento((Element) inf.getParentNode(), DSIG, "Signature");
            if (sig == null || !elemento(sig, DSIG, "Reference").getAttribute("URI").equals("#" + inf.getAttribute("Id"))) {
                return false;
            }
            inf.setIdAttribute("Id", true);
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                // The key is taken from the first X509Certificate in KeyInfo without checking its
                // chain, its expiry or whether it belongs to the issuing CNPJ, whereas SEFAZ
                // rejects such certificates with their own status codes.
                public KeySelectorResult select(KeyInfo ki, KeySelector.Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
                    for (Object o : ki.getContent()) {
                        if (o instanceof X509Data x) {
                            for (Object d : x.getContent()) {
                                if (d instanceof X509Certificate cert) {
                                    return () -> cert.getPublicKey();
                                }
                            }
                        }
                    }
                    throw new KeySelectorException("Certificado ausente");
                }
            }, sig);
            // SEFAZ uses RSA-SHA1, which the JDK's secure validation refuses
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            return signature.validate(ctx);
        } catch (Exception ex) {
            return false;
        }
    }

    static boolean cnpjValido(String cnpj) {
        return cnpj != null && cnpj.matches("\\d{14}") && !cnpj.matches("(\\d)\\1{13}")
                && mod11(cnpj.substring(0, 12)) == cnpj.charAt(12) - '0' && mod11(cnpj.substring(0, 13)) == cnpj.charAt(13) - '0';
    }

    /** Modulo 11 check digit, weights 2..9 from the right (access key and CNPJ) */
    static int mod11(String numero) {
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            soma += (numero.charAt(i) - '0') * ((numero.length() - 1 - i) % 8 + 2);
        }
        return soma % 11 < 2 ? 0 : 11 - soma % 11;
    }

    /** 15 digits: 1 + cUF + year + sequence */
    static String novoProtocolo(String cUF) {
        return "1" + zeros(cUF, 2) + agora().substring(2, 4) + zeros(String.valueOf(PROTOCOLO.incrementAndGet()), 10);
    }

    static String agora() {
        return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    static String zeros(String s, int n) {
        return "0".repeat(Math.max(0, n - s.length())) + s;
    }

    static long numero(String s) {
        return s.matches("\\d{1,9}") ? Long.parseLong(s) : -1;
    }

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    static Element elemento(Element parent, String ns, String nome) {
        NodeList list = parent == null ? null : parent.getElementsByTagNameNS(ns, nome);
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String texto(Element parent, String nome) {
        Element e = elemento(parent, NFE, nome);
        if (e == null) {
            e = elemento(parent, DSIG, nome);
        }
        return e == null ? "" : e.getTextContent().trim();
    }

    static String corpo(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** SOAP 1.2 answer */
    static void responderSoap(HttpExchange ex, int status, String corpo) throws IOException {
        responder(ex, status, "application/soap+xml", "<soap12:Envelope xmlns:soap12=\"" + SOAP + "\"><soap12:Body>" + corpo + "</soap12:Body></soap12:Envelope>");
    }

    static void responder(HttpExchange ex, int status, String tipo, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
