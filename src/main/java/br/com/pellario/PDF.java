/*
 * Turns a Swing JTable into an A4 PDF file under a "pdf" folder using iText. parse picks a file
 * name from the title and calls open, which creates the document, registers this object as the
 * writer's page event handler and opens it. parse then adds a centred title and a table whose
 * column widths come from the JTable, with a bold header row and one text cell per value formatted
 * by its type. It finishes by calling close and returning the file. The document and file fields
 * are shared by open, close and getFile, so open must run before the other two.
 */
package br.com.pellario;

import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.Table;
import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.text.TimeFormatter;
import br.com.pellario.text.TimestampFormatter;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.JTable;

/**
 * Lista a tabela e gera um PDF.
 *
 * @see PdfPageEventHelper
 */
public class PDF extends PdfPageEventHelper {

    /**
     * Documento.
     */
    private Document document;
    /**
     * Arquivo
     */
    private File file;

    /**
     * iText calls this as each page starts because open registers this object as the page event.
     * It writes 6-point footer text 10 units in from the bottom-left corner. Errors from the font
     * or the image go to OptionPane.error rather than being thrown, so the page is still produced.
     */
    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        try {
            Rectangle pageSize = document.getPageSize();
            PdfContentByte directContent = writer.getDirectContent();
            directContent.setFontAndSize(BaseFont.createFont(), 6);
            directContent.beginText();
            directContent.setTextMatrix(pageSize.getLeft(10), pageSize.getBottom(10));
            directContent.showText("sistemas.example - Sistemas gerenciais");
            directContent.endText();

            // The logo is drawn only when the configured path is non-empty and the file exists;
            // otherwise img stays null and nothing is added.
            if (!Config.get("logo.path").isEmpty()) {
                Image img = null;
                File f = new File(Config.get("logo.path"));
                if (f.exists()) {
                    img = Image.getInstance(f.getAbsolutePath());
                }
                if (img != null) {
                    // Anchors the image 10 units from the left and 35 below the top, then scales
                    // it to fit 55x30 keeping its proportions, inside the 36-unit top margin set
                    // in open.
                    img.setAbsolutePosition(pageSize.getLeft(10), pageSize.getTop(35));
                    img.scaleToFit(55, 30);
                    directContent.addImage(img);
                }
            }
        } catch (DocumentException | IOException ex) {
            OptionPane.error(ex);
        }
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        int currentPageNumber = writer.getCurrentPageNumber();
        try {
            Rectangle pageSize = document.getPageSize();
            PdfContentByte directContent = writer.getDirectContent();
            directContent.setFontAndSize(BaseFont.createFont(), 8);
            directContent.beginText();
            // getRight(width / 2 + 10) is the right edge minus half the width minus 10, so the
            // text starts 10 units left of centre; on A4, 595 wide, x is 595 - 307.5 = 287.5.
            directContent.setTextMatrix(pageSize.getRight(pageSize.getWidth() / 2 + 10), pageSize.getBottom(10));
            directContent.showText("Página " + currentPageNumber);
            directContent.endText();
        } catch (DocumentException | IOException ex) {
            OptionPane.error(ex);
        }
    }

    /**
     * Constrói o documento/arquivo.
     *
     * @param fileName
     * @return {@link Document}
     * @throws DocumentException
     * @throws FileNotFoundException
     */
    public Document open(String fileName) throws DocumentException, FileNotFoundException {
        // The path is relative to the working directory, and missing parent folders are created;
        // FileOutputStream then replaces any existing file with the same name.
        this.file = new File("pdf", fileName);
        if (!this.file.getParentFile().exists()) {
            this.file.getParentFile().mkdirs();
        }
        // A4 page with margins of left 10, right 10, top 36 and bottom 20; the top margin leaves
        // room for the logo drawn in onStartPage.
        this.document = new Document(PageSize.A4, 10, 10, 36, 20);
        // The page event is attached before document.open(), so the first page also receives
        // onStartPage.
        PdfWriter.getInstance(document, new FileOutputStream(this.file)).setPageEvent(this);
        this.document.open();
        return this.document;
    }

    /**
     * Fecha o arquivo.
     */
    public void close() {
        // Ends the document and writes it out; open must have been called first so that document
        // is set.
        this.document.close();
    }

    /**
     * Acessa o arquivo.
     *
     * @return {@link File}
     */
    public File getFile() {
        return this.file;
    }

    /**
     * Exporta uma tabela para arquivo PDF.
     *
     * @param table {@link JTable}
     * @throws Exception
     */
    public File parse(JTable table) throws Exception {
        // A null title makes parse build a default one that includes the current timestamp.
        return parse(null, table);
    }

    /**
     * Exporta uma tabela para arquivo PDF.
     *
     * @param title titulo
     * @param table {@link JTable}
     * @throws Exception
     */
    public File parse(String title, JTable table) throws Exception {
        // An empty table is rejected before any folder or file is created.
        if (table.getRowCount() == 0) {
            throw new Exception("Lista vazia.");
        }
        String dt = TimestampFormatter.format().format(new Date());
        if (title == null) {
            title = "Sistemas Gerenciais - Relatório(" + dt + ")";
        }
        // The file name drops the fixed prefix and turns parentheses, slashes, colons and spaces
        // into underscores; "Relatório(01/02)" becomes "Relatório_01_02_.pdf".
        Document doc = this.open(title.replace("Sistemas Gerenciais - ", "").replace("(", "_").replace(")", "_").replace("/", "_").replace(":", "_").replace(" ", "_") + ".pdf");
        Font fontHeader = FontFactory.getFont(Font.FontFamily.COURIER.name(), 8, Font.BOLD);
        Font fontData = FontFactory.getFont(Font.FontFamily.COURIER.name(), 8, Font.NORMAL);
        Paragraph paragraph = new Paragraph(title, fontHeader);
        paragraph.setSpacingAfter(10f);
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        doc.add(paragraph);
        // For a Table, a non-zero width it reports for column i wins, and zero falls back to the
        // Swing column's current width; setWidths uses these as proportions of the full page
        // width.
        int[] widths = new int[table.getColumnCount()];
        if (table instanceof Table) {
            for (int i = 0; i < table.getColumnCount(); i++) {
                int w = ((Table) table).getColumnWidth(i);
                widths[i] = (w == 0) ? table.getColumn(table.getColumnName(i)).getWidth() : w;
            }
        } else {
            for (int i = 0; i < table.getColumnCount(); i++) {
                widths[i] = table.getColumn(table.getColumnName(i)).getWidth();
            }
        }

        PdfPTable pdfTable = new PdfPTable(table.getColumnCount());
        pdfTable.setWidthPercentage(100);
        pdfTable.setWidths(widths);
        for (int i = 0; i < table.getColumnCount(); i++) {
            String col = table.getColumnName(i);
            // Header cells have no border except a 1-unit black bottom rule.
            PdfPCell cell = new PdfPCell(new Phrase(col, fontHeader));
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setBorderWidthBottom(1);
            cell.setBorderColorBottom(BaseColor.BLACK);
            pdfTable.addCell(cell);
        }
        for (int i = 0; i < table.getRowCount(); i++) {
            for (int j = 0; j < table.getColumnCount(); j++) {
                // Booleans become "Sim" or "Não", dates, times and timestamps use their
                // formatters, Long and Integer use NumberFormatter.format(0), Double, BigDecimal
                // and Float use the default NumberFormatter, other values use toString, and null
                // leaves an empty cell.
                Object value = table.getValueAt(i, j);
                String str = "";
                if (value != null && value.getClass().isAssignableFrom(Boolean.class)) {
                    str = ((Boolean) value) ? "Sim" : "Não";
                } else if (value != null && (value.getClass().isAssignableFrom(Date.class) || value.getClass().isAssignableFrom(java.sql.Date.class))) {
                    str = DateFormatter.format().format(value);
                } else if (value != null && value.getClass().isAssignableFrom(Time.class)) {
                    str = TimeFormatter.format().format(value);
                } else if (value != null && value.getClass().isAssignableFrom(Timestamp.class)) {
                    str = TimestampFormatter.format().format(value);
                } else if (value != null && (value.getClass().isAssignableFrom(Long.class)
                        || value.getClass().isAssignableFrom(long.class))) {
                    str = NumberFormatter.format(0).format(value);
                } else if (value != null && (value.getClass().isAssignableFrom(Integer.class)
                        || value.getClass().isAssignableFrom(int.class))) {
                    str = NumberFormatter.format(0).format(value);
                } else if (value != null && (value.getClass().isAssignableFrom(Double.class)
                        || value.getClass().isAssignableFrom(double.class))) {
                    str = NumberFormatter.format().format(value);
                } else if (value != null && value.getClass().isAssignableFrom(BigDecimal.class)) {
                    str = NumberFormatter.format().format(value);
                } else if (value != null && (value.getClass().isAssignableFrom(Float.class)
                        || value.getClass().isAssignableFrom(float.class))) {
                    str = NumberFormatter.format().format(value);
                } else if (value != null) {
                    str = value.toString();
                }
                // Data cells get a thinner 0.3 bottom rule than the header's 1.
                PdfPCell cell = new PdfPCell(new Phrase(str, fontData));
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setBorderWidthBottom(0.3f);
                cell.setBorderColorBottom(BaseColor.BLACK);
                pdfTable.addCell(cell);
            }
        }
        doc.add(pdfTable);
        // Closing writes the last page, and the method then returns the file that open created.
        this.close();
        return this.getFile();
    }

}
