/*
 * Renders an authorized NFC-e, read from its procNFe XML, as a narrow receipt PDF written next to
 * the XML. createFile unmarshals the XML and fills one five-column PdfPTable from top to bottom:
 * issuer header, items, totals and payments, access key, consumer, number and protocol, QR code
 * and complementary info. The helpers build the cells: celula makes a borderless cell, linha a
 * centered full-width row, and the four-argument valor a label/value row. The one-argument valor
 * and pagamento turn raw XML strings into display text.
 */
package br.com.pellario.nfe;

import br.com.pellario.Utils;
import br.com.pellario.text.NumberFormatter;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

/**
 * DANFE da NFC-e em PDF (bobina de 80mm)
 */
public class DanfePDF {

    /**
     * Both fonts are 7-point Courier, created once and shared by every cell.
     */
    private static final Font NORMAL = FontFactory.getFont(Font.FontFamily.COURIER.name(), 7, Font.NORMAL);
    private static final Font NEGRITO = FontFactory.getFont(Font.FontFamily.COURIER.name(), 7, Font.BOLD);

    /**
     * Gera o DANFE ao lado do XML, com o mesmo nome e extensao .pdf
     * @param procNFeXml XML da NFC-e autorizada (procNFe)
     * @return Arquivo PDF
     * @throws Exception
     */
    public static File createFile(File procNFeXml) throws Exception {
        TNfeProc nfeProc = Utils.unmarshaller(TNfeProc.class, Utils.readFile(procNFeXml));
        TNFe.InfNFe inf = nfeProc.getNFe().getInfNFe();
        // Only a trailing ".xml" is stripped, so "x-procNFe.xml" becomes "x-procNFe.pdf"; a name
        // without that suffix just gets ".pdf" appended.
        File file = new File(procNFeXml.getParentFile(), procNFeXml.getName().replaceFirst("\\.xml$", "") + ".pdf");
        
        // The page is 227 by 842 points with 8-point margins; 227 pt is about 80 mm (80 × 72 /
        // 25.4 ≈ 226.8), the roll width named in the class comment.
        Document doc = new Document(new Rectangle(227, 842), 8, 8, 8, 8);
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        // Relative widths 3, 7, 3, 3, 3 (sum 19) give the description column 7/19 of the width.
        // linha spans all five columns and valor splits a row 3 + 2, so every row fills exactly
        // five.
        PdfPTable table = new PdfPTable(new float[]{3, 7, 3, 3, 3});
        table.setWidthPercentage(100);
        
        //Emitente
        TNFe.InfNFe.Emit emit = inf.getEmit();
        linha(table, emit.getXNome(), NEGRITO);
        linha(table, "CNPJ: " + emit.getCNPJ() + "  IE: " + emit.getIE(), NORMAL);
        linha(table, emit.getEnderEmit().getXLgr() + ", " + emit.getEnderEmit().getNro() + " - " + emit.getEnderEmit().getXBairro()
                + " - " + emit.getEnderEmit().getXMun() + "/" + emit.getEnderEmit().getUF(), NORMAL);
        linha(table, "DANFE NFC-e - Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica", NEGRITO);
        // tpAmb "2" is the value this code treats as homologação, the same test SEFAZConnection
        // uses to pick the homologation CSC.
        if (inf.getIde().getTpAmb().equals("2")) {
            linha(table, "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO - SEM VALOR FISCAL", NEGRITO);
        }
        
        //Itens
        for (String s : new String[]{"Cód.", "Descrição", "Qtde", "Unit.", "Total"}) {
            table.addCell(celula(s, NEGRITO, 1));
        }
        for (TNFe.InfNFe.Det det : inf.getDet()) {
            TNFe.InfNFe.Det.Prod prod = det.getProd();
            table.addCell(celula(prod.getCProd(), NORMAL, 1));
            table.addCell(celula(prod.getXProd(), NORMAL, 1));
            // qCom loses its trailing zeros, so "2.0000" shows as "2" and "1.5000" as "1.5",
            // followed by the unit.
            table.addCell(celula(new BigDecimal(prod.getQCom()).stripTrailingZeros().toPlainString() + " " + prod.getUCom(), NORMAL, 1));
            table.addCell(celula(valor(prod.getVUnCom()), NORMAL, 1));
            table.addCell(celula(valor(prod.getVProd()), NORMAL, 1));
        }
        
        //Totais e pagamentos
        TNFe.InfNFe.Total.ICMSTot tot = inf.getTotal().getICMSTot();
        // This counts det entries (item lines), not the summed quantities.
        valor(table, "Qtde. total de itens", String.valueOf(inf.getDet().size()), NORMAL);
        valor(table, "Valor total R$", valor(tot.getVProd()), NORMAL);
        valor(table, "Desconto R$", valor(tot.getVDesc()), NORMAL);
        valor(table, "Valor a Pagar R$", valor(tot.getVNF()), NEGRITO);
        valor(table, "FORMA PAGAMENTO", "VALOR PAGO R$", NEGRITO);
        // One row per DetPag, with pagamento turning the tPag code into a label.
        for (TNFe.InfNFe.Pag.DetPag pag : inf.getPag().getDetPag()) {
            valor(table, pagamento(pag.getTPag()), valor(pag.getVPag()), NORMAL);
        }
        // When vTroco is absent the one-argument valor prints "0,00".
        valor(table, "Troco R$", valor(inf.getPag().getVTroco()), NORMAL);
        
        //Consulta, consumidor e protocolo
        linha(table, "Consulte pela Chave de Acesso em " + nfeProc.getNFe().getInfNFeSupl().getUrlChave(), NORMAL);
        // Removes "NFe" and puts a space after each 4-digit group, then trims, so "NFe12345678"
        // becomes "1234 5678".
        linha(table, inf.getId().replace("NFe", "").replaceAll("(\\d{4})", "$1 ").trim(), NEGRITO);
        TNFe.InfNFe.Dest dest = inf.getDest();
        // Without a dest element the consumer is unidentified. Otherwise the CPF is shown, or
        // idEstrangeiro when CPF is null, plus the name when present.
        linha(table, dest == null ? "CONSUMIDOR NÃO IDENTIFICADO" : "CONSUMIDOR CPF: " + (dest.getCPF() != null ? dest.getCPF() : dest.getIdEstrangeiro())
                + (dest.getXNome() != null ? " - " + dest.getXNome() : ""), NORMAL);
        linha(table, "NFC-e nº " + inf.getIde().getNNF() + "  Série " + inf.getIde().getSerie() + "  " + inf.getIde().getDhEmi(), NEGRITO);
        linha(table, "Protocolo de Autorização: " + nfeProc.getProtNFe().getInfProt().getNProt(), NORMAL);
        linha(table, "Data de Autorização: " + nfeProc.getProtNFe().getInfProt().getDhRecbto(), NORMAL);
        
        // The QR code image is 120 by 120 and goes into a centered, borderless cell spanning all
        // five columns.
        Image qrCode = new BarcodeQRCode(nfeProc.getNFe().getInfNFeSupl().getQrCode(), 120, 120, null).getImage();
        PdfPCell cell = new PdfPCell(qrCode, false);
        cell.setColspan(5);
        cell.setBorder(0);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        if (inf.getInfAdic() != null && inf.getInfAdic().getInfCpl() != null) {
            linha(table, inf.getInfAdic().getInfCpl(), NORMAL);
        }
        // The table is added only once it is complete; close() finishes the PDF, and the file is
        // complete only after that call.
        doc.add(table);
        doc.close();
        return file;
    }

    /**
     * A null text becomes an empty phrase, so a missing optional XML field still yields a cell;
     * every cell is borderless.
     */
    private static PdfPCell celula(String text, Font font, int colspan) {
        PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
        cell.setColspan(colspan);
        cell.setBorder(0);
        return cell;
    }

    private static void linha(PdfPTable table, String text, Font font) {
        PdfPCell cell = celula(text, font, 5);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
    }

    private static void valor(PdfPTable table, String label, String valor, Font font) {
        table.addCell(celula(label, font, 3));
        PdfPCell cell = celula(valor, font, 2);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
    }

    /**
     * Null shows as "0,00". Other values are parsed as BigDecimal, so they must be plain decimal
     * strings such as "12.50", and are then formatted by NumberFormatter.
     */
    private static String valor(String valor) {
        return valor == null ? "0,00" : NumberFormatter.format().format(new BigDecimal(valor));
    }

    /**
     * Codes other than the seven listed fall to "Outros"; a null tPag makes the String switch
     * throw NullPointerException.
     */
    private static String pagamento(String tPag) {
        switch (tPag) {
            case "01": return "Dinheiro";
            case "02": return "Cheque";
            case "03": return "Cartão de Crédito";
            case "04": return "Cartão de Débito";
            case "05": return "Crédito Loja";
            case "16": return "Depósito Bancário";
            case "17": return "PIX";
            default: return "Outros";
        }
    }
}
