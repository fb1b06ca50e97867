package br.com.pellario;

import br.com.pellario.model.Crediario;
import br.com.pellario.model.Parcela;
import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.NumberFormatter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

/**
 * Impressora térmica Daruma (comandos ESC/POS). Os comandos são acumulados e enviados à porta da
 * impressora (propriedade daruma.porta: o dispositivo, ou um arquivo comum no lugar dela) no
 * {@link #end()}.
 */
public class Daruma {

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int LF = 0x0A;
    private static final int SI = 0x0F;
    /**
     * Colunas do papel no modo condensado: a largura das linhas que VendasPanel monta (40 + 12).
     */
    private static final int COLUNAS = 52;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Começa com ESC @ (inicializa a impressora).
     */
    public Daruma() {
        comando(ESC, '@');
    }

    /**
     * Modo condensado.
     */
    public void iniciarCond() {
        comando(SI);
    }

    /**
     * Tamanho da fonte: 1 normal, 2 altura dupla, 3 largura dupla, 4 altura e largura duplas.
     */
    public void tamanhoFonte(int tamanho) {
        int n = 0x00;
        switch (tamanho) {
            case 2:
                n = 0x01;
                break;
            case 3:
                n = 0x10;
                break;
            case 4:
                n = 0x11;
                break;
            default:
        }
        comando(GS, '!', n);
    }

    public void alinharCentro() {
        comando(ESC, 'a', 1);
    }

    public void alinharEsquerda() {
        comando(ESC, 'a', 0);
    }

    /**
     * Texto em negrito (liga, texto, desliga).
     */
    public void negrito(String texto) {
        comando(ESC, 'E', 1);
        texto(texto);
        comando(ESC, 'E', 0);
    }

    /**
     * Texto sem acentos (a impressora usa um conjunto de caracteres de um byte).
     */
    public void texto(String texto) {
        byte[] bytes = Utils.ascii(texto == null ? "" : texto, false).getBytes(StandardCharsets.ISO_8859_1);
        buffer.write(bytes, 0, bytes.length);
    }

    public void novaLinha() {
        comando(LF);
    }

    public void saltarLinhas(int linhas) {
        comando(ESC, 'd', linhas);
    }

    /**
     * Linha tracejada na largura do papel.
     */
    public void linhaCorte() {
        texto("-".repeat(COLUNAS));
        novaLinha();
    }

    /**
     * Avança o papel e corta.
     */
    private void cortar() {
        saltarLinhas(4);
        comando(GS, 'V', 1);
    }

    /**
     * Avança, corta e envia os comandos à porta da impressora.
     */
    public void end() throws IOException {
        cortar();
        try (OutputStream porta = new FileOutputStream(Config.get("daruma.porta"), true)) {
            buffer.writeTo(porta);
        }
        buffer.reset();
    }

    private void comando(int... bytes) {
        for (int b : bytes) {
            buffer.write(b);
        }
    }

    private static String moeda(double valor) {
        return "R$ " + NumberFormatter.format().format(valor);
    }

    /**
     * Recibo de pagamento; viaCliente indica qual via (do cliente ou do estabelecimento).
     */
    public static void printRecibo(int num, String cliente, double valor, String referente, boolean viaCliente) throws IOException {
        Daruma daruma = new Daruma();
        daruma.iniciarCond();
        daruma.alinharCentro();
        daruma.negrito(Empresa.getNomeFantasia());
        daruma.novaLinha();
        daruma.tamanhoFonte(4);
        daruma.negrito("RECIBO N. " + num);
        daruma.tamanhoFonte(1);
        daruma.novaLinha();
        daruma.texto(viaCliente ? "Via do Cliente" : "Via do Estabelecimento");
        daruma.novaLinha();
        daruma.linhaCorte();
        daruma.alinharEsquerda();
        daruma.negrito("Valor: " + moeda(valor));
        daruma.novaLinha();
        daruma.texto("Recebemos de " + cliente);
        daruma.novaLinha();
        daruma.texto("a importancia de " + moeda(valor));
        daruma.novaLinha();
        daruma.texto("referente a " + referente + ".");
        daruma.novaLinha();
        daruma.novaLinha();
        daruma.texto(Empresa.getMunicipio() + ", " + DateFormatter.format().format(Utils.dateFromServer().getTime()));
        daruma.saltarLinhas(3);
        daruma.alinharCentro();
        daruma.texto("________________________________________");
        daruma.novaLinha();
        daruma.texto(Empresa.getNomeFantasia());
        daruma.novaLinha();
        daruma.end();
    }

    /**
     * Carnê do crediário: um canhoto por parcela gravada, com corte entre eles.
     */
    public static void carnet(Crediario crediario) throws Exception {
        List<Parcela> parcelas = crediario.listOf(Parcela.class);
        if (parcelas == null) {
            throw new Exception("Crediário sem parcelas gravadas.");
        }
        parcelas.sort(Comparator.comparing(Parcela::getNumeroParcela));
        Daruma daruma = new Daruma();
        for (int i = 0; i < parcelas.size(); i++) {
            Parcela parcela = parcelas.get(i);
            if (i > 0) {
                daruma.cortar();
            }
            daruma.iniciarCond();
            daruma.alinharCentro();
            daruma.negrito(Empresa.getNomeFantasia());
            daruma.novaLinha();
            daruma.texto("Carne de Pagamento");
            daruma.novaLinha();
            daruma.linhaCorte();
            daruma.alinharEsquerda();
            daruma.texto("Cliente: " + crediario.getCliente().getNome());
            daruma.novaLinha();
            daruma.texto("Parcela: " + parcela.getNumeroParcela() + "/" + parcelas.size());
            daruma.novaLinha();
            daruma.texto("Vencimento: " + DateFormatter.format().format(parcela.getDataVencimento()));
            daruma.novaLinha();
            daruma.negrito("Valor: " + moeda(parcela.getValor().doubleValue()));
            daruma.novaLinha();
            daruma.saltarLinhas(2);
            daruma.texto("Pago em ____/____/______  ________________________");
            daruma.novaLinha();
        }
        daruma.end();
    }
}
