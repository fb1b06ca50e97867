/*
 * Checks that RelatorioPanel turns a SQL query into a Table whose headers come from the column
 * aliases. It then checks that PDF writes that table to the pdf folder under a name built from the
 * title, with every text-drawing operator inside a text object. An empty table is refused with a
 * message and leaves no file behind.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.swing.RelatorioPanel;
import br.com.pellario.table.Table;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Relatórios: SQL para a tabela do RelatorioPanel e a tabela para PDF.
 */
public class RelatorioTest {

    @BeforeAll
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @Test
    public void relatorioDoSqlGeraPdfComTituloENome() throws Exception {
        Table table = new RelatorioPanel("Municípios (RS/2)", "SELECT id AS codigo_ibge, descricao, uf FROM municipio ORDER BY id").getTable();
        // The alias codigo_ibge is shown as CODIGO IBGE, upper-cased and with the underscore
        // replaced by a space.
        assertEquals("CODIGO IBGE", table.getColumnName(0));
        assertEquals(3, table.getRowCount());

        File pdf = new PDF().parse("Municípios (RS/2)", table);
        // The space, the parentheses and the slash in the title each become an underscore, so
        // Municípios (RS/2) gives Municípios__RS_2_.pdf with the accent kept.
        assertEquals(new File("pdf", "Municípios__RS_2_.pdf").getAbsolutePath(), pdf.getAbsolutePath());
        PdfReader reader = new PdfReader(pdf.getPath());
        String texto = PdfTextExtractor.getTextFromPage(reader, 1);
        // todo texto da página fica entre BT e ET
        String conteudo = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        reader.close();
        // Removing every BT-to-ET block must leave no Tj, so no text is drawn outside a text
        // object. The (?s) flag lets .*? span lines, and the lazy match stops at the first ET.
        assertFalse(conteudo.replaceAll("(?s)BT\n.*?ET\n", "").contains("Tj"), conteudo);
        assertTrue(texto.contains("Municípios (RS/2)"), texto);
        // 4.304.606 shows the integer id printed with dots as thousands separators.
        assertTrue(texto.contains("4.304.606") && texto.contains("CAXIAS DO SUL") && texto.contains("Página 1"), texto);

        // sem título: "Relatório(data hora)", sem o prefixo, vira o nome do arquivo
        assertTrue(new PDF().parse(table).getName().matches("Relatório_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\.pdf"));
    }

    @Test
    public void tabelaVaziaRecusada() {
        Table table = new RelatorioPanel("SELECT id FROM municipio WHERE id = 0").getTable();
        // After the refusal no Vazio.pdf may exist, so an empty table leaves no partial file
        // behind.
        assertEquals("Lista vazia.", assertThrows(Exception.class, () -> new PDF().parse("Vazio", table)).getMessage());
        assertTrue(!new File("pdf", "Vazio.pdf").exists());
    }
}
