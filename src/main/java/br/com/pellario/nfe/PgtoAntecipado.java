/*
 * Builds an NFCe for an advance payment through a chain of modal prompts: an optional recipient,
 * the amount, then one or more payment entries until they cover that amount. The finished note is
 * shown in a ConfirmarPanel and, once confirmed, sent to SEFAZ inside a wait dialog that reports
 * the returned status. Cancelling any prompt after the CPF aborts the whole flow without sending
 * anything.
 */
package br.com.pellario.nfe;

import br.com.pellario.nfe.view.ConfirmarPanel;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.swing.PleaseWaitDialog;
import br.com.pellario.text.MaskFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class PgtoAntecipado {

	public static final void show() {
		NFCe nfce = new NFCe();
		// DESTINATARIO
		String cpf = OptionPane.input("CPF", null, new MaskFormatter("###.###.###-##"));
		// A cancelled CPF prompt skips the recipient. An exception while adding the recipient is
		// only printed, so the note continues without one.
		if (cpf != null) {
			try {
				String nome = OptionPane.input("Nome", null, null);
				nfce.addDest(cpf, nome, null, null);
			} catch (Exception ex) {
				System.err.println(ex);
			}
		}

		// VALOR
		Number value = OptionPane.input("Valor do Sinal", 0.0, new NumberFormatter(2));
		if (value == null) {
			return;
		}
		// Only zero is rejected here; a negative amount is not checked.
		if (value.doubleValue() == 0.0) {
			OptionPane.error("Valor do produto não pode ser zero.");
			return;
		}
		nfce.setPagamentoAntecipado(value.doubleValue());

		// PAGAMENTO
		double total = value.doubleValue();
		double totalPago = 0;
		// Each pass records one payment. The suggested value is the remaining balance: for a total
		// of 100 with 60 already paid, the prompt offers 40. The loop ends once the sum reaches or
		// passes the total, so an overpayment also ends it.
		do {
			String tPag = (String) OptionPane.choice("Forma de pagamento", Constants.FORMAS_PAGAMENTO);
			if (tPag == null) {
				return;
			}
			Cartao cartao = null;
			// Only the two card types ask for a brand and an authorization number, so cartao stays
			// null for every other type.
			if (tPag.equals("CARTAO CREDITO") || tPag.equals("CARTAO DEBITO")) {
				cartao = (Cartao) OptionPane.choice("Bandeira", Cartao.CARTOES);
				if (cartao == null) {
					return;
				}
				// Only the brand whose text is "outros" also asks for the card company's CNPJ.
				if (cartao.toString().equalsIgnoreCase("outros")) {
					cartao.setCnpj(OptionPane.input("CNPJ da empresa de cartão", null, new MaskFormatter("##.###.###/####-##"))
					);
				}
				cartao.setcAut(OptionPane.input("Número da Autorização", null, null));
			}
			Number vPag = OptionPane.input("Valor", total - totalPago, new NumberFormatter(2));
			if (vPag == null) {
				return;
			}
			// The tPag text must match these literals exactly. Any other entry from
			// FORMAS_PAGAMENTO falls through to addPagamentoOutros.
			switch (tPag) {
			case "DINHEIRO":
				nfce.addPagamentoDinheiro(vPag.doubleValue());
				break;
			case "CHEQUE":
				nfce.addPagamentoCheque(vPag.doubleValue());
				break;
			case "CARTAO CREDITO":
				nfce.addPagamentoCartaoCredito(cartao, vPag.doubleValue());
				break;
			case "CARTAO DEBITO":
				nfce.addPagamentoCartaoDebito(cartao, vPag.doubleValue());
				break;
			case "P/ CONTA ENCOMENDA":
				nfce.addPagamentoCrediario(vPag.doubleValue());
				break;
			case "DEPOSITO BANCARIO":
				nfce.addPagamentoDeposito(vPag.doubleValue());
				break;
			case "PIX":
				nfce.addPagamentoPix(vPag.doubleValue());
				break;
			default:
				nfce.addPagamentoOutros(vPag.doubleValue());
				break;
			}
			totalPago += vPag.doubleValue();
		} while (totalPago < total);
		nfce.finalizar(0);

		// CONFIRMA
		boolean ok = OptionPane.confirm(new ConfirmarPanel(nfce));
		if (!ok) {
			return;
		}

		// exec() runs the send, and end() receives its return value. A null result shows nothing.
		new PleaseWaitDialog() {

			@Override
			public Object exec() throws Exception {
				return SEFAZConnection.enviarNFe(nfce);
			}

			@Override
			public void end(Object result) {
				if (result != null) {
					TRetEnviNFe retEnviNFe = (TRetEnviNFe) result;
					// For these two batch status codes, the user is told to paste the XML and the
					// browser opens the SEFAZ validator. A browser failure is only printed.
					if (retEnviNFe.getCStat().equals("225") || retEnviNFe.getCStat().equals("215")) {
						OptionPane.error("Erro no lote, acessando o validador de XML no SEFAZ para verificar erro.\nUsar [Ctrl + v] para colar o XML no validador.");
						try {
							Desktop.getDesktop().browse(URI.create("https://www.sefaz.rs.gov.br/nfe/nfe-val.aspx"));
						} catch (IOException ex) {
							System.err.println(ex);
						}
					} else {
						// When a protocol is present, its own status and reason are shown instead
						// of the batch-level ones.
						String msg = retEnviNFe.getProtNFe() == null ? retEnviNFe.getCStat() + ": " + retEnviNFe.getXMotivo()
								: retEnviNFe.getProtNFe().getInfProt().getCStat() + ": "
								+ retEnviNFe.getProtNFe().getInfProt().getXMotivo();
						OptionPane.info(msg);
					}
				}
			}
		}.start();
	}
}
