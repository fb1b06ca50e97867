package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.model.Cliente;
import br.com.pellario.model.Crediario;
import br.com.pellario.model.Parcela;
import br.com.pellario.nfe.view.VendasPanel;
import br.com.pellario.view.CrediarioForm;
import br.com.pellario.view.ParcelaForm;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Impressões na Daruma (a porta é um arquivo): vendas do mês, recibo da parcela e carnê.
 */
class DarumaTest {

    private static final String CORTE = "\u001dV\u0001";

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    @BeforeEach
    void limparPorta() throws IOException {
        Files.write(porta(), new byte[0]);
    }

    @Test
    void imprimeVendasDoMesComTotalAposLinha() throws Exception {
        Ambiente.limpar("nfe_pagamento", "nfe");
        try (Connection conn = Database.openConnection()) {
            long nfe = inserir(conn, "INSERT INTO nfe (tp_amb, data_emissao, nnf, xml) VALUES (2, ?, 1, ?)",
                    Timestamp.valueOf("2024-03-15 10:00:00"), "<xProd>OCULOS</xProd>");
            inserir(conn, "INSERT INTO nfe_pagamento (descricao, valor, nfe_id) VALUES (?, ?, ?)", "Dinheiro", new BigDecimal("30.00"), nfe);
            inserir(conn, "INSERT INTO nfe_pagamento (descricao, valor, nfe_id) VALUES (?, ?, ?)", "Cartão de Crédito", new BigDecimal("70.00"), nfe);
        }
        Calendar mes = Calendar.getInstance();
        mes.set(2024, Calendar.MARCH, 15);
        VendasPanel panel = semTravar(() -> new VendasPanel(mes));
        semTravar(() -> {
            panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "Imprimir vendas"));
            return null;
        });

        String impresso = impresso();
        assertTrue(impresso.startsWith("\u001b@"), impresso);
        assertTrue(impresso.contains("Vendas marco/2024"), impresso);
        assertTrue(impresso.contains("Cartao de Credito       70.00"), impresso);
        int linha = impresso.indexOf("-".repeat(52));
        assertTrue(impresso.indexOf("Dinheiro       30.00") < linha, impresso);
        assertTrue(impresso.indexOf("TOTAL      100.00") > linha, impresso);
        assertTrue(impresso.endsWith(CORTE), impresso);
    }

    @Test
    void imprimeReciboDaParcelaNasDuasVias() throws Exception {
        Parcela parcela = crediario().listOf(Parcela.class).stream().filter(p -> p.getNumeroParcela() == 1).findFirst().get();
        ParcelaForm form = new ParcelaForm(parcela);
        Dialogos dialogos = Dialogos.responder("Sim");
        semTravar(() -> {
            Dialogos.clicar(form, "Imprimir");
            return null;
        });
        assertEquals(List.of("Deseja imprimir via do estabelecimento?"), dialogos.aguardar().mensagens());
        form.getFrame().dispose();

        String impresso = impresso();
        String[] vias = impresso.split(CORTE);
        assertEquals(2, vias.length, impresso);
        assertTrue(vias[0].contains("Via do Cliente") && vias[1].contains("Via do Estabelecimento"), impresso);
        for (String via : vias) {
            assertTrue(via.contains("RECIBO N. " + parcela.getId()), via);
            assertTrue(via.contains("Recebemos de JOAO DA SILVA"), via);
            assertTrue(via.contains("a importancia de R$ 33,33"), via);
            assertTrue(via.contains("referente a Pgto. Parcela Num. 1."), via);
        }
    }

    @Test
    void imprimeCarneComUmCanhotoPorParcela() throws Exception {
        CrediarioForm form = new CrediarioForm(crediario());
        semTravar(() -> {
            Dialogos.clicar(form, "Imprimir");
            return null;
        });
        form.getFrame().dispose();

        String[] canhotos = impresso().split(CORTE);
        assertEquals(3, canhotos.length);
        String[][] esperado = {{"10/01/2026", "33,33"}, {"09/02/2026", "33,33"}, {"11/03/2026", "33,34"}};
        for (int i = 0; i < 3; i++) {
            assertTrue(canhotos[i].contains("OTICA TESTE") && canhotos[i].contains("Cliente: JOAO DA SILVA"), canhotos[i]);
            assertTrue(canhotos[i].contains("Parcela: " + (i + 1) + "/3"), canhotos[i]);
            assertTrue(canhotos[i].contains("Vencimento: " + esperado[i][0]), canhotos[i]);
            assertTrue(canhotos[i].contains("Valor: R$ " + esperado[i][1]), canhotos[i]);
        }
    }

    /**
     * Crediário gravado de 100,00 em 3 parcelas, a primeira paga.
     */
    private static Crediario crediario() throws Exception {
        Cliente cliente = new Cliente();
        cliente.setNome("JOÃO DA SILVA");
        cliente.save();
        Crediario crediario = new Crediario();
        crediario.setCliente(cliente);
        crediario.setDataVenda(Date.valueOf("2026-01-10"));
        crediario.setValorTotal(new BigDecimal("100.00"));
        crediario.setNumeroParcelas(3);
        crediario.save();
        String[] vencimentos = {"2026-03-11", "2026-01-10", "2026-02-09"};
        for (int i = 0; i < 3; i++) {
            Parcela parcela = new Parcela();
            parcela.setCrediario(crediario);
            parcela.setNumeroParcela(i == 0 ? 3 : i);
            parcela.setDataVencimento(Date.valueOf(vencimentos[i]));
            parcela.setValor(new BigDecimal(i == 0 ? "33.34" : "33.33"));
            if (i == 1) {
                parcela.setDataPagamento(Date.valueOf("2026-01-10"));
                parcela.setValorPago(new BigDecimal("33.33"));
            }
            parcela.save();
        }
        return crediario;
    }

    private static long inserir(Connection conn, String sql, Object... valores) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql, new String[]{"ID"})) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Um erro abriria um diálogo modal: falha em vez de esperar.
     */
    private static <T> T semTravar(ThrowingSupplier<T> acao) {
        return assertTimeoutPreemptively(Duration.ofSeconds(60), acao);
    }

    private static Path porta() {
        return Path.of(Config.get("daruma.porta"));
    }

    private static String impresso() throws IOException {
        return new String(Files.readAllBytes(porta()), StandardCharsets.ISO_8859_1);
    }
}
