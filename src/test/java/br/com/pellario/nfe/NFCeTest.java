/*
 * Runs NFC-e issuing end to end against the endpoint configured in nfe.sefaz.url. Notes are built
 * with NFCe, sent through SEFAZConnection, stored by Controller, then read back through its
 * TableModels and through plain SQL. limpar is called with every nfe table before each test. Some
 * tests change Config keys (the SEFAZ URL, db.name, db.name.migrate, nfe.amb) or the company CNPJ
 * and restore them in finally blocks, since these static settings are shared by every test in the
 * JVM. Helpers build Produto fixtures and a procNFe file for import.
 */
package br.com.pellario.nfe;

import static br.com.pellario.Dialogos.clicar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.Ambiente;
import br.com.pellario.Config;
import br.com.pellario.Database;
import br.com.pellario.Dialogos;
import br.com.pellario.Empresa;
import br.com.pellario.Utils;
import br.com.pellario.model.Ncm;
import br.com.pellario.model.Produto;
import br.com.pellario.nfe.view.QuebraSequenciaPanel;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TProcEvento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TProtNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * NFC-e: emissão pelo SEFAZ (stand-in em localhost:8089), listas, inutilização, importação e montagem da nota.
 */
public class NFCeTest {

    /**
     * The NF-e namespace, used for the namespaced element lookups and to build NS for the XML
     * strings below.
     */
    private static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final String NS = "xmlns=\"" + NFE + "\"";

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @BeforeEach
    void limpar() throws Exception {
        Ambiente.limpar("nfe", "nfe_evento", "nfe_pagamento", "nfe_produto", "nfe_rejeitada");
    }

    /** Linhas da consulta, cada uma com os valores das colunas em ordem alfabética. */
    private static String consultar(String sql) throws Exception {
        // Rows are joined with no separator, so two rows read as [a, b][c, d]. Callers compare
        // against that exact text.
        return Database.executeQuery(sql).stream().map(m -> m.values().toString()).collect(Collectors.joining());
    }

    /**
     * The anonymous subclass fixes getId to the given id without needing a database row. Every
     * fixture product gets unit PAR and NCM id 90015000.
     */
    private static Produto produto(long id, String descricao, String valor) throws Exception {
        Produto p = new Produto() {
            @Override
            public Long getId() {
                return id;
            }
        };
        p.setDescricao(descricao);
        p.setValorUnitario(new BigDecimal(valor));
        p.setUndCom("PAR");
        p.setNcm(new Ncm().setId(90015000));
        return p;
    }

    @Test
    void pagamentoAntecipadoAutorizadoRegistradoComDanfe() throws Exception {
        // A zero value ends the flow with this single message, answered with OK, before any
        // payment is asked for.
        Dialogos zero = Dialogos.responder("123.456.789-09", "FULANO", "0,00", "OK");
        PgtoAntecipado.show();
        assertEquals(List.of("Valor do produto não pode ser zero."), zero.aguardar().mensagens());

        // The answers follow the prompts: CPF, name, total 150,00, then two payment kinds with
        // their amounts (100,00 cash, 50,00 PIX), the Sim confirmation, and OK on the result.
        Dialogos d = Dialogos.responder("123.456.789-09", "FULANO", "150,00", "DINHEIRO", "100,00", "PIX", "50,00", "Sim", "OK");
        PgtoAntecipado.show();
        assertEquals(List.of("100: Autorizado o uso da NF-e"), d.aguardar().mensagens());

        // From the checks below: column 4 is the access key, 6 the XML path, 7 the QR Code URL and
        // 8 the XML text.
        TableModel emitidas = Controller.getNFCeEmitidas();
        assertEquals(1, emitidas.getRowCount());
        String chave = (String) emitidas.getValueAt(0, 4);
        assertTrue(((String) emitidas.getValueAt(0, 8)).contains("<vNF>150.00</vNF>"));
        // QR Code v2: chave|2|tpAmb|idToken|SHA-1(chave|2|tpAmb|idToken + CSC)
        String p = chave + "|2|2|1";
        // The hash covers the parameters followed directly by the CSC text, with no separator, and
        // is written as upper-case hex.
        String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest((p + "0123456789ABCDEF").getBytes()));
        assertEquals("http://localhost:8089/qrcode?p=" + p + "|" + hash, emitidas.getValueAt(0, 7));
        // The DANFE PDF sits next to the XML file with the same base name.
        assertTrue(new File(((String) emitidas.getValueAt(0, 6)).replace(".xml", ".pdf")).exists());
        // Each payment is stored with its description and an amount with two decimals.
        assertEquals("[DINHEIRO, 100.00][PIX, 50.00]", consultar("SELECT descricao, valor FROM nfe_pagamento ORDER BY descricao"));

        // o XML gravado continua assinado (validação de assinatura do JDK) e leva verProc
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for the signature check.
        dbf.setNamespaceAware(true);
        Document xml = dbf.newDocumentBuilder().parse(new InputSource(new StringReader((String) emitidas.getValueAt(0, 8))));
        assertEquals("1.0", xml.getElementsByTagNameNS(NFE, "verProc").item(0).getTextContent());
        ((Element) xml.getElementsByTagNameNS(NFE, "infNFe").item(0)).setIdAttribute("Id", true);
        // The check uses the certificate in nfe.certificado, so a note signed with any other key
        // would fail.
        KeyStore ks = KeyStore.getInstance(new File(Config.get("nfe.certificado")), "123456".toCharArray());
        DOMValidateContext ctx = new DOMValidateContext(ks.getCertificate("nfe").getPublicKey(), xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", false);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));

        // lote rejeitado, sem protNFe: o operador vê o cStat e o motivo do lote
        HttpServer sefaz = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sefaz.createContext("/NFeAutorizacao4", t -> {
            // The request is read in full, then every call gets a retEnviNFe with cStat 656 and no
            // protNFe.
            t.getRequestBody().readAllBytes();
            byte[] ret = ("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><nfeResultMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4\">"
                    + "<retEnviNFe versao=\"4.00\" " + NS + "><cStat>656</cStat><xMotivo>Rejeição: Consumo Indevido</xMotivo></retEnviNFe></nfeResultMsg></soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The length given to sendResponseHeaders must equal the bytes written. The reply is
            // encoded as UTF-8 because the reason text has accented letters.
            t.sendResponseHeaders(200, ret.length);
            t.getResponseBody().write(ret);
            t.close();
        });
        sefaz.start();
        String url = Config.get("nfe.sefaz.url");
        // The emitter is pointed at the local server. The finally block restores the old URL and
        // stops the server even if the assertion fails.
        Config.set("nfe.sefaz.url", "http://localhost:" + sefaz.getAddress().getPort());
        try {
            Dialogos lote = Dialogos.responder("123.456.789-09", "FULANO", "10,00", "DINHEIRO", "10,00", "Sim", "OK");
            PgtoAntecipado.show();
            // With no protocol for the note, the message shows the batch's cStat and xMotivo.
            assertEquals(List.of("656: Rejeição: Consumo Indevido"), lote.aguardar().mensagens());
        } finally {
            Config.set("nfe.sefaz.url", url);
            sefaz.stop(0);
        }
    }

    @Test
    void vendasDoMesDeixamDeForaOPagamentoAntecipado() throws Exception {
        // as notas vão a um banco migrate só delas
        String teste = Config.get("db.name.migrate");
        // Ambiente.banco supplies a separate database for migrate, and nfe.amb 1 issues these
        // notes in the production environment.
        Config.set("db.name.migrate", Ambiente.banco("migrate"));
        Config.set("nfe.amb", "1");
        try {
            // sinal is an advance payment only, 80 in cash, with no products.
            NFCe sinal = new NFCe();
            sinal.setPagamentoAntecipado(80);
            sinal.addPagamentoDinheiro(80);
            sinal.finalizar(0);
            // venda is a regular sale of one product at 120.00, paid by PIX.
            NFCe venda = new NFCe();
            venda.addProduto(produto(7, "LENTE ORGANICA", "120.00"), 1, null);
            venda.addPagamentoPix(120);
            venda.finalizar(0);
            for (NFCe nfce : new NFCe[]{sinal, venda}) {
                // cStat 100 means each of the two notes was authorized.
                assertEquals("100", SEFAZConnection.enviarNFe(nfce).getProtNFe().getInfProt().getCStat());
            }
            // Only the PIX sale counts as sales for the month; the 80 in cash from the advance
            // payment is left out.
            TableModel vendas = Controller.getVendas(Utils.dateFromServer());
            assertEquals(1, vendas.getRowCount());
            assertEquals(List.of("PIX", new BigDecimal("120.00")), List.of(vendas.getValueAt(0, 0), vendas.getValueAt(0, 1)));
            TableModel ncm = Controller.getSaidaNCM(Utils.dateFromServer());
            // The last row of the NCM summary carries the description for the product's NCM id.
            assertEquals("LENTES DE OUTRAS MATERIAS PARA OCULOS", ncm.getValueAt(ncm.getRowCount() - 1, 0));
        } finally {
            // Restores environment 2 and the original migrate database.
            Config.set("nfe.amb", "2");
            Config.set("db.name.migrate", teste);
        }
    }

    @Test
    void notaRejeitadaListadaComMotivo() throws Exception {
        // The last digit is changed from 1 to 2. The check-digit test below shows the second digit
        // must be 1, so the emitter's CNPJ is invalid and the reply is 207. The usual value is put
        // back in finally.
        Empresa.setCnpj("11222333000182");
        try {
            NFCe nfce = new NFCe();
            nfce.setPagamentoAntecipado(10);
            nfce.addPagamentoDinheiro(10);
            nfce.finalizar(0);
            TRetEnviNFe ret = SEFAZConnection.enviarNFe(nfce);
            assertEquals("207", ret.getProtNFe().getInfProt().getCStat());
        } finally {
            Empresa.setCnpj("11222333000181");
        }
        // The rejected note is listed with its nnf of 1 in column 2 and cStat: reason in column 3,
        // and nothing counts as emitted. String.valueOf accepts whatever numeric type column 2
        // holds.
        TableModel rejeitadas = Controller.getNFCeRejeitadas();
        assertEquals(1, rejeitadas.getRowCount());
        assertEquals("207: Rejeição: CNPJ do emitente inválido", rejeitadas.getValueAt(0, 3));
        assertEquals("1", String.valueOf(rejeitadas.getValueAt(0, 2)));
        assertEquals(0, Controller.getNFCeEmitidas().getRowCount());
    }

    @Test
    void quebraDeSequenciaInutilizaAFaixaSelecionada() throws Exception {
        // nnf 1, 2, 6 and 9 leave two gaps, 3 to 5 and 7 to 8, which appear as two rows.
        for (int nnf : new int[]{1, 2, 6, 9}) {
            Database.executeUpdate("INSERT INTO nfe (versao, serie, tp_amb, nnf, chave_acesso) VALUES ('4.00', '1', 2, " + nnf + ", 'X')");
        }
        QuebraSequenciaPanel panel = new QuebraSequenciaPanel();
        Table table = (Table) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
        assertEquals(2, table.getRowCount());
        // Selects the second row, the 7-to-8 gap.
        table.setRowSelectionInterval(1, 1);
        Dialogos d = Dialogos.responder("OK");
        // Dialogos.clicar presses the panel's Inutilizar button, and the result message carries
        // cStat 102.
        clicar(panel, "Inutilizar");
        assertEquals(List.of("102: Inutilizacao de numero homologado"), d.aguardar().mensagens());

        TableModel gaps = Controller.getQuebraSequencia();
        assertEquals(1, gaps.getRowCount());
        // Only the gap starting at 3 is left, and 7 and 8 now exist as rows marked NFC-e
        // INUTILIZADA.
        assertEquals(3L, gaps.getValueAt(0, 0));
        assertEquals("[7][8]", consultar("SELECT nnf FROM nfe WHERE chave_acesso = 'NFC-e INUTILIZADA' ORDER BY nnf"));
    }

    /** procNFe de produção com dois produtos e dois pagamentos, gravado em arquivo. */
    private static File procNFe(int nnf, String nProt) throws Exception {
        NFCe nfce = new NFCe();
        // tpAmb 1 marks the note as production, which keeps it apart from homologation rows that
        // have the same nnf.
        nfce.getInfNFe().getIde().setTpAmb("1");
        nfce.addDest("987.654.321-00", "CLIENTE IMPORTADO", "cliente@example.com", null);
        nfce.addProduto(produto(9001, "LENTE IMPORTADA", "80.00"), 2, null);
        // Cash 100 plus card 60 covers the 160.00 of products (2 × 80.00).
        nfce.addPagamentoDinheiro(100);
        nfce.addPagamentoCartaoCredito(Cartao.newInstance(), 60);
        nfce.finalizar(0);
        // These fields are set after finalizar, so the file carries these fixed values.
        nfce.getInfNFe().getIde().setNNF(String.valueOf(nnf));
        nfce.getInfNFe().getIde().setDhEmi("2026-03-10T10:00:00-03:00");
        // The Id is NFe followed by 44 digits: a 25-digit prefix, nnf padded to 9 digits, and a
        // 10-digit suffix.
        nfce.getInfNFe().setId("NFe4326031122233300018165001" + Utils.leftPad2(nnf, 9, '0') + "1123456780");
        nfce.getInfNFe().setVersao("4.00");
        nfce.getInfNFeSupl().setQrCode("http://localhost:8089/qrcode?p=x");
        // The NFe is rebuilt from the NFCe's infNFe and infNFeSupl, with no signature, and wrapped
        // in a procNFe with protocol nProt and cStat 100.
        TNFe nfe = new TNFe();
        nfe.setInfNFe(nfce.getInfNFe());
        nfe.setInfNFeSupl(nfce.getInfNFeSupl());
        TProtNFe.InfProt infProt = new TProtNFe.InfProt();
        infProt.setNProt(nProt);
        infProt.setCStat("100");
        TProtNFe prot = new TProtNFe();
        prot.setInfProt(infProt);
        TNfeProc proc = new TNfeProc();
        proc.setVersao("4.00");
        proc.setNFe(nfe);
        proc.setProtNFe(prot);
        File file = new File("importar", nnf + "-procNFe.xml");
        Utils.writeFile(file, Utils.marshaller(proc), false);
        return file;
    }

    @Test
    void importarNFCeGravaNotaPagamentosProdutosECliente() throws Exception {
        // o mesmo número já usado em homologação não é a nota importada
        Database.executeUpdate("INSERT INTO nfe (versao, serie, tp_amb, nnf, chave_acesso) VALUES ('4.00', '1', 2, 7, 'X')");
        // importarNFCe returns true when the import succeeds.
        assertTrue(Controller.importarNFCe(procNFe(7, "143260000000777")));
        // Columns come out alphabetically: cliente (the CPF digits without punctuation), nnf,
        // numero_autorizacao and tp_amb.
        assertEquals("[98765432100, 7, 143260000000777, 1]", consultar("SELECT nnf, numero_autorizacao, cliente, tp_amb FROM nfe WHERE tp_amb = 1"));
        // The card payment's description includes its brand, Outros for a card from
        // Cartao.newInstance().
        assertEquals("[CARTAO CREDITO (Outros), 60.00][DINHEIRO, 100.00]", consultar("SELECT descricao, valor FROM nfe_pagamento p JOIN nfe ON nfe.id = p.nfe_id AND tp_amb = 1 ORDER BY descricao"));
        // In alphabetical order: ncm_id, produto_id, qtd_com, und_com and valor_unit.
        assertEquals("[90015000, 9001, 2.0000, PAR, 80.0000]", consultar("SELECT produto_id, ncm_id, und_com, qtd_com, valor_unit FROM nfe_produto"));
        // Product 9001 holds the item's description, NCM and unit price.
        assertEquals("[LENTE IMPORTADA, 90015000, 80.00]", consultar("SELECT descricao, ncm_id, valor_unitario FROM produto WHERE id = 9001"));
        // The customer is found by CPF digits, and alphabetical order puts email before nome.
        assertEquals("[cliente@example.com, CLIENTE IMPORTADO]", consultar("SELECT nome, email FROM cliente WHERE cpf = '98765432100'"));
        Calendar emissao = Utils.dateNFe2Date("2026-03-10T10:00:00-03:00");
        // The DANFE PDF is named after the protocol number and placed in the folder for the
        // emission month.
        assertTrue(new File(NFCe.getProcNFePath(emissao), "143260000000777_v4.00-procNFe.pdf").exists());
    }

    @Test
    void controllerConsultasEventoEInutilizacao() throws Exception {
        Calendar hoje = Utils.dateFromServer();
        File xml = new File("xmls", "nota4.xml");
        // The file is deleted first, so finding it afterwards shows that getXMLFiles wrote the
        // stored XML to xml_path.
        xml.delete();
        Database.executeUpdate("INSERT INTO nfe (versao, serie, tp_amb, nnf, chave_acesso, numero_autorizacao, data_emissao, xml, xml_path) VALUES ('4.00', '1', 2, 4, '"
                + "43260311222333000181650010000000041123456780', '143260000000444', CURRENT_TIMESTAMP, '<nfeProc/>', '" + xml.getPath() + "')");
        // The next number follows the highest nnf: 4 + 1 = 5.
        assertEquals(5L, Controller.getNextNNF());
        assertEquals(List.of(xml), Controller.getXMLFiles(hoje));
        assertEquals("<nfeProc/>", Utils.readFile(xml));
        // getXMLProc looks the note up by its nnf.
        assertEquals("<nfeProc/>", Controller.getXMLProc(4));
        // getIdNFCe takes the Id with the NFe prefix, while getNumeroAutorizacaoNFCe takes the
        // bare 44-digit key.
        Long id = Controller.getIdNFCe("NFe43260311222333000181650010000000041123456780");
        assertEquals(143260000000444L, Controller.getNumeroAutorizacaoNFCe("43260311222333000181650010000000041123456780"));
        // With no event saved yet the next batch id is 1; after the one event below it becomes 2.
        assertEquals(1L, Controller.getIdLoteEvento());

        String evento = "<procEventoNFe versao=\"1.00\" " + NS + "><retEvento versao=\"1.00\"><infEvento><chNFe>43260311222333000181650010000000041123456780</chNFe>"
                + "<dhRegEvento>2026-03-11T09:00:00-03:00</dhRegEvento><nProt>143260000000999</nProt></infEvento></retEvento></procEventoNFe>";
        // db.name num banco que não existe: o evento vai só ao banco migrate
        String nome = Config.get("db.name");
        Config.set("db.name", new File("sem-banco.fdb").getAbsolutePath());
        try {
            Controller.saveEvento(1L, Utils.unmarshaller(TProcEvento.class, evento), evento, "xmls/evento4.xml");
        } finally {
            Config.set("db.name", nome);
            Controller.getNextNNF(); // volta ao banco db.name
        }
        assertEquals(2L, Controller.getIdLoteEvento());
        assertEquals("[" + id + ", 143260000000999]", consultar("SELECT nfe_id, numero_protocolo FROM nfe_evento"));
        TableModel emitidas = Controller.getNFCeEmitidas();
        // After the event the emitted note shows Sim in column 3, and columns 6 and 8 hold the
        // event's path and XML.
        assertEquals(List.of("Sim", "xmls/evento4.xml", evento), List.of(emitidas.getValueAt(0, 3), emitidas.getValueAt(0, 6), emitidas.getValueAt(0, 8)));

        String inut = "<retInutNFe versao=\"4.00\" " + NS + "><infInut><cStat>102</cStat><serie>1</serie><nNFIni>5</nNFIni><nNFFin>6</nNFFin>"
                + "<dhRecbto>2026-03-11T09:00:00-03:00</dhRecbto><nProt>143260000000888</nProt></infInut></retInutNFe>";
        // The result covers nnf 5 to 6. Each number gets its own row with the protocol, so the
        // next nnf becomes 7.
        Controller.saveInutilizacao(Utils.unmarshaller(TRetInutNFe.class, inut), "xmls/inut.xml", inut);
        assertEquals("[5, 143260000000888][6, 143260000000888]", consultar("SELECT nnf, numero_autorizacao FROM nfe WHERE chave_acesso = 'NFC-e INUTILIZADA' ORDER BY nnf"));
        assertEquals(7L, Controller.getNextNNF());
    }

    @Test
    void nfceMontaItensPagamentosTotaisTrocoETributos() throws Exception {
        NFCe nfce = new NFCe();
        // getDest stays null here even though addDest was given a CPF and a name.
        nfce.addDest("123.456.789-09", "FULANO", null, null);
        nfce.addProduto(produto(9002, "LENTE", "30.00"), 2, 5.0);
        nfce.addProduto(produto(9003, "ARMACAO", "40.00"), 1, 2.5);
        assertNull(nfce.getInfNFe().getDest());
        List<String> itens = new ArrayList<>();
        nfce.getInfNFe().getDet().forEach(d -> itens.add(d.getNItem() + " " + d.getProd().getCProd() + " " + d.getProd().getXProd() + " " + d.getProd().getVProd()));
        // The first item's code and description are replaced by fixed homologation text, while the
        // second item keeps its own. Quantity 2 × 30.00 gives vProd 60.00.
        assertEquals(List.of("1 CFOP5102 NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL 60.00", "2 9003 ARMACAO 40.00"), itens);

        // Products total 100.00 and finalizar(7.5) gives a 7.50 discount and a vNF of 92.50. The
        // payments other than cash add up to 20+10+10+10+10+10+5 = 75, so cash is stored as 92.50
        // − 75 = 17.50, and the 7.50 left over from the 25 handed in is reported as vTroco.
        nfce.addPagamentoCartaoCredito(Cartao.visaInstance(), 20);
        nfce.addPagamentoCartaoDebito(Cartao.mastercardInstance(), 10);
        nfce.addPagamentoCheque(10);
        nfce.addPagamentoCrediario(10);
        nfce.addPagamentoDeposito(10);
        nfce.addPagamentoPix(10);
        nfce.addPagamentoOutros(5);
        nfce.addPagamentoDinheiro(25);
        nfce.finalizar(7.5);
        TNFe.InfNFe inf = nfce.getInfNFe();
        // The tPag codes follow the order the payments were added: credit 03, debit 04, cheque 02,
        // crediário 05, deposit 16, PIX 17, others 99, cash 01.
        assertEquals("03 04 02 05 16 17 99 01", inf.getPag().getDetPag().stream().map(TNFe.InfNFe.Pag.DetPag::getTPag).collect(Collectors.joining(" ")));
        assertEquals(List.of("17.50", "7.50", "01"), List.of(inf.getPag().getDetPag().get(7).getVPag(), inf.getPag().getVTroco(), inf.getPag().getDetPag().get(0).getCard().getTBand()));
        assertEquals(List.of("100.00", "7.50", "92.50"), List.of(inf.getTotal().getICMSTot().getVProd(), inf.getTotal().getICMSTot().getVDesc(), inf.getTotal().getICMSTot().getVNF()));
        // infCpl ends with 9,25, which is 10% of 92.50 written with a decimal comma.
        assertTrue(inf.getInfAdic().getInfCpl().endsWith("9,25"));
        // A PIX payment adds an obsCont entry named tPix.
        assertEquals("tPix", inf.getInfAdic().getObsCont().get(0).getXCampo());
        // The procNFe folder is xml/<year>/<month name>, with março for March.
        assertTrue(NFCe.getProcNFePath(Utils.dateNFe2Date("2026-03-10T10:00:00-03:00")).getPath().endsWith("xml" + File.separator + "2026" + File.separator + "março"));

        // With tBand 99 the name comes from the CNPJ, and without a CNPJ it is Outros. A tBand on
        // the list, such as 02, wins over the CNPJ.
        TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
        card.setTBand("99");
        card.setCNPJ("01722480000167");
        assertEquals("Verdecard", Cartao.newInstance(card).toString());
        card.setCNPJ(null);
        assertEquals("Outros", Cartao.newInstance(card).toString());
        card.setCNPJ("01722480000167");
        card.setTBand("02");
        assertEquals("Mastercard", Cartao.newInstance(card).toString());
        card.setTBand("10");
        card.setTpIntegra("1");
        // tBand 10, which is not on the list, is kept as given, with the CNPJ and with tpIntegra
        // parsed to the int 1.
        Cartao outro = Cartao.newInstance(card);
        assertEquals(List.of("10", "01722480000167", 1), List.of(outro.gettBand(), outro.getCnpj(), outro.getTpIntegra()));
    }

    @Test
    void digitoVerificadorModulo11() {
        // Chave de acesso do exemplo do manual da NF-e e os dígitos do CNPJ 11.222.333/0001-81
        assertEquals(3, SEFAZConnection.modulo11("3508059999909091027055001000000001518005127"));
        // The CNPJ check digits chain: the first 12 digits give 8, and those 12 plus that 8 give
        // 1.
        assertEquals(8, SEFAZConnection.modulo11("112223330001"));
        assertEquals(1, SEFAZConnection.modulo11("1122233300018"));
        // All zeros give a weighted sum of 0, whose remainder 0 maps to digit 0.
        assertEquals(0, SEFAZConnection.modulo11("0000000000000000000000000000000000000000000"));
    }
}
