/*
 * Checks the helper classes against fixed inputs and outputs. Config reads and writes properties.
 * Utils formats numbers, pads text, parses NF-e dates, marshals and unmarshals NF-e XML, strips
 * accents and hashes with md5. The text formatters convert between display strings and values.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.MaskFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.text.TimestampFormatter;
import br.com.pellario.text.UpperCaseFormatter;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Regras das classes de apoio: propriedades, formatos da NF-e, formatadores e md5.
 */
public class UtilsTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    void configGravaLeEDevolveVazioSemChave() {
        Config.set("teste.chave", "valor");
        assertEquals("valor", Config.get("teste.chave"));
        // A missing key yields an empty string, not null.
        assertEquals("", Config.get("chave.inexistente"));
    }

    @Test
    void formatosDaNFe() throws Exception {
        // NF-e amounts use a decimal point and a fixed number of digits, so 1234.5 becomes 1234.50
        // and 0.33333 becomes 0.3333.
        assertEquals("1234.50", Utils.decimalFormat2Digits().format(1234.5));
        assertEquals("0.3333", Utils.decimalFormat4Digits().format(new BigDecimal("0.33333")));
        // Pads on the left with the given character up to the given length, so 4521 becomes
        // 00004521.
        assertEquals("00004521", Utils.leftPad2("4521", 8, '0'));
        Calendar cal = Utils.dateNFe2Date("2026-12-18T10:15:30-03:00");
        // 10:15:30 at -03:00 is 13:15:30 UTC. Timestamp.valueOf reads that time in the default
        // zone, so subtracting the default zone's offset gives the expected UTC instant.
        assertEquals(Timestamp.valueOf("2026-12-18 13:15:30").getTime() - java.util.TimeZone.getDefault().getOffset(cal.getTimeInMillis()), cal.getTimeInMillis());

        TNfeProc proc = new TNfeProc();
        proc.setVersao("4.00");
        proc.setNFe(new TNFe());
        String xml = Utils.marshaller(proc);
        // The root element carries the NF-e namespace as its default, and an empty NFe element is
        // written self-closed.
        assertTrue(xml.contains(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"") && xml.contains("<NFe/></nfeProc>"), xml);
        assertEquals("4.00", Utils.unmarshaller(TNfeProc.class, xml).getVersao());
        // Accents are removed and, with true, the text is upper-cased, so Ação São João gives ACAO
        // SAO JOAO.
        assertEquals("ACAO SAO JOAO", Utils.ascii("Ação São João", true));
    }

    @Test
    void formatadoresConvertemTextoEValor() throws Exception {
        // Dates are read as day/month/year, so 05/03/2026 is 5 March.
        assertEquals(Date.valueOf("2026-03-05"), new DateFormatter().stringToValue("05/03/2026"));
        // 31/02/2026 is rejected instead of rolling over into March, so parsing is strict.
        assertThrows(ParseException.class, () -> new DateFormatter().stringToValue("31/02/2026"));
        assertEquals("05/03/2026 08:09:10", new TimestampFormatter().valueToString(Timestamp.valueOf("2026-03-05 08:09:10")));
        // With two digits the parsed value is the Double 1234.56; with zero digits it is a Long,
        // as 7L shows.
        assertEquals(1234.56, new NumberFormatter(2).stringToValue("1.234,56"));
        assertEquals("1.234,50", new NumberFormatter(2).valueToString(new BigDecimal("1234.5")));
        assertEquals(7L, new NumberFormatter(0).stringToValue("7"));
        assertEquals("123.456.789-09", new MaskFormatter("###.###.###-##").stringToValue("123.456.789-09"));
        // A mask that holds only placeholders reads as null.
        assertNull(new MaskFormatter("###.###.###-##").stringToValue("___.___.___-__"));
        assertEquals("OTICA", new UpperCaseFormatter().stringToValue("otica"));
        // Blank text reads as null, and any other text is upper-cased.
        assertNull(new UpperCaseFormatter().stringToValue(" "));
    }

    @Test
    void md5EmHexadecimal() throws Exception {
        // The digest is expected as 32 lower-case hex digits.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.md5("123456"));
    }
}
