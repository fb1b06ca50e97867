/*
 * Stateless static helpers used across the program: an MD5 hex digest, the clock of the database
 * server, UTF-8 file reading and writing, padding, the number and date formats of the NF-e, JAXB
 * conversion to and from XML, and accent stripping. The class keeps no state beyond two namespace
 * constants. Log writes through writeFile, and Daruma uses ascii for printer text and
 * dateFromServer for receipt dates.
 */
package br.com.pellario;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Funções utilitárias.
 */
public class Utils {

    private static final String NFE_NAMESPACE = "http://www.portalfiscal.inf.br/nfe";
    private static final String DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    public static String md5(String text) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the text; a null text throws a NullPointerException.
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Formats each signed byte as two lowercase hex digits, so byte -1 becomes "ff" and
            // byte 10 becomes "0a". The 16-byte digest always gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Data e hora do servidor de banco de dados (não do relógio local).
     */
    public static Calendar dateFromServer() {
        // Reads CURRENT_TIMESTAMP from RDB$DATABASE so the time comes from the database server and
        // not from the local clock.
        try (Connection conn = Database.openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_TIMESTAMP FROM RDB$DATABASE")) {
            rs.next();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(rs.getTimestamp(1).getTime());
            return cal;
        } catch (Exception ex) {
            // Every failure, including a connection that cannot be opened, becomes an unchecked
            // IllegalStateException, so a caller such as printRecibo stops instead of printing a
            // local date.
            throw new IllegalStateException("Servidor de banco de dados indisponível.", ex);
        }
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFile(String path, String text) throws IOException {
        writeFile(new File(path), text, false);
    }

    public static void writeFile(String path, String text, boolean append) throws IOException {
        writeFile(new File(path), text, append);
    }

    public static void writeFile(File file, String text, boolean append) throws IOException {
        // A bare name such as "log.txt" has no parent, so no directory is created for it.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A null text writes zero bytes: with append that leaves the file as it was, and without
        // append it empties the file.
        Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    public static String implode(String glue, List<String> list) {
        return String.join(glue, list);
    }

    /**
     * Completa o texto à esquerda com o caractere até o tamanho informado.
     */
    public static String leftPad2(Object value, int length, char c) {
        String text = value == null ? "" : value.toString();
        StringBuilder sb = new StringBuilder();
        // Pads only up to the given length and never cuts the text. For example, leftPad2(42, 5,
        // '0') gives "00042", while "123456" with length 4 comes back unchanged and null gives
        // only pad characters.
        for (int i = text.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(text).toString();
    }

    /**
     * Formato dos valores da NF-e: ponto decimal, sem agrupamento.
     */
    public static DecimalFormat decimalFormat2Digits() {
        // The US symbols make the decimal separator a dot whatever the default locale is.
        // DecimalFormat rounds half-even by default, so 1234.5 gives "1234.50" and 2.345 gives
        // "2.34".
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static DecimalFormat decimalFormat4Digits() {
        return new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Data e hora da NF-e (AAAA-MM-DDThh:mm:ssTZD).
     */
    public static Calendar dateNFe2Date(String date) {
        // The text must carry an offset; without one, OffsetDateTime.parse throws
        // DateTimeParseException. The calendar keeps that offset as its zone.
        return GregorianCalendar.from(OffsetDateTime.parse(date).toZonedDateTime());
    }

    /**
     * XML do objeto. A assinatura (xmldsig) fica no namespace padrão do próprio elemento Signature,
     * sem prefixo nem declaração na raiz, como foi assinada: o XML assinado continua válido.
     */
    public static String marshaller(Object obj) throws JAXBException, TransformerException {
        Marshaller marshaller = JAXBContext.newInstance(obj.getClass()).createMarshaller();
        DOMResult dom = new DOMResult();
        if (obj.getClass().isAnnotationPresent(XmlRootElement.class)) {
            marshaller.marshal(obj, dom);
        } else {
            // As classes dos schemas não têm elemento raiz: o nome vem da classe (TNfeProc -> nfeProc)
            String name = obj.getClass().getSimpleName().substring(1);
            if (!Character.isUpperCase(name.charAt(1))) {
                name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            }
            XmlType type = obj.getClass().getAnnotation(XmlType.class);
            // "##default" is the marker JAXB uses for an unset namespace, so such classes fall
            // back to the NF-e namespace.
            String namespace = type == null || type.namespace().startsWith("##") ? NFE_NAMESPACE : type.namespace();
            marshaller.marshal(new JAXBElement(new QName(namespace, name), obj.getClass(), obj), dom);
        }
        Document doc = (Document) dom.getNode();
        NodeList dsig = doc.getElementsByTagNameNS(DSIG_NAMESPACE, "*");
        // Renames each xmldsig element with its local name only. This drops its prefix, so the
        // element declares the namespace itself as its default namespace.
        for (int i = 0; i < dsig.getLength(); i++) {
            doc.renameNode(dsig.item(i), DSIG_NAMESPACE, dsig.item(i).getLocalName());
        }
        NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
        // Walks backwards because removing an attribute shifts the indexes of the ones after it.
        // Any root attribute whose value is the xmldsig URI is the prefix declaration that is no
        // longer needed.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            if (DSIG_NAMESPACE.equals(attributes.item(i).getNodeValue())) {
                attributes.removeNamedItem(attributes.item(i).getNodeName());
            }
        }
        StringWriter sw = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    public static <T> T unmarshaller(Class<T> cls, String xml) throws JAXBException {
        // Unmarshalling with the declared type also works for schema classes that have no root
        // element; only the value of the wrapper is returned.
        return JAXBContext.newInstance(cls).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), cls).getValue();
    }

    /**
     * Remove os acentos do texto, em maiúsculas quando upper.
     */
    public static String ascii(String text, boolean upper) {
        if (text == null) {
            return null;
        }
        // NFD splits a letter such as "ã" into "a" plus a combining mark, and the regex then
        // removes every non-ASCII character. So "São" becomes "Sao", while a character with no
        // decomposition, such as "ß", is removed entirely. Upper-casing uses the default locale.
        String ascii = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        return upper ? ascii.toUpperCase() : ascii;
    }
}
