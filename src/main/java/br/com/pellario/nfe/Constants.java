/*
 * Payment labels that ConfirmarPanel indexes by a tPag code's position; the last entry, index 7,
 * is its fallback.
 */
package br.com.pellario.nfe;

public class Constants {

    /**
     * Formas de pagamento da NFC-e (PgtoAntecipado)
     */
    public static final String[] FORMAS_PAGAMENTO = {
        "DINHEIRO",
        "CHEQUE",
        "CARTAO CREDITO",
        "CARTAO DEBITO",
        "P/ CONTA ENCOMENDA",
        "DEPOSITO BANCARIO",
        "PIX",
        "OUTROS"
    };
}
