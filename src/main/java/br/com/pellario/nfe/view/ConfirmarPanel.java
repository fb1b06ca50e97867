/*
 * Builds a summary of an NFC-e for the user to confirm: the destinatário label at the top, an item
 * table in the center, and below it the total and one line per payment.
 */
package br.com.pellario.nfe.view;

import br.com.pellario.nfe.Constants;
import br.com.pellario.nfe.NFCe;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;
import br.com.pellario.text.NumberFormatter;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Resumo da NFC-e para confirmacao: destinatario, itens, total e pagamentos
 */
public class ConfirmarPanel extends JPanel {

    public ConfirmarPanel(NFCe nfce) {
        super(new BorderLayout(5, 5));
        TNFe.InfNFe.Dest dest = nfce.getInfNFe().getDest();
        // Shows the CPF and, when present, the name; with no dest the consumer is unidentified.
        add(new JLabel("Destinatário: " + (dest == null ? "Consumidor não identificado" : dest.getCPF() + (dest.getXNome() == null ? "" : " - " + dest.getXNome()))), BorderLayout.NORTH);
        
        TableModel model = new TableModel();
        model.addColumn("Descrição", String.class);
        model.addColumn("Qtde", String.class);
        model.addColumn("Valor", String.class);
        for (TNFe.InfNFe.Det det : nfce.getInfNFe().getDet()) {
            // qCom is shown as the raw XML string, while vProd is parsed as a double and formatted
            // by NumberFormatter.
            model.addRow(new Object[]{det.getProd().getXProd(), det.getProd().getQCom(), NumberFormatter.format().format(Double.parseDouble(det.getProd().getVProd()))});
        }
        JScrollPane scroll = new JScrollPane(new Table(model));
        scroll.setPreferredSize(new Dimension(500, 120));
        add(scroll, BorderLayout.CENTER);
        
        JPanel pTotais = new JPanel(new GridLayout(0, 1));
        // The total shown is vNF from ICMSTot.
        pTotais.add(new JLabel("Total: R$ " + NumberFormatter.format().format(Double.parseDouble(nfce.getInfNFe().getTotal().getICMSTot().getVNF()))));
        for (TNFe.InfNFe.Pag.DetPag pag : nfce.getInfNFe().getPag().getDetPag()) {
            // The tPag code's position in this list indexes Constants.FORMAS_PAGAMENTO. "16" sits
            // at 5 and gives "DEPOSITO BANCARIO"; a code not in the list returns -1 and falls back
            // to index 7, "OUTROS".
            int i = List.of("01", "02", "03", "04", "05", "16", "17").indexOf(pag.getTPag());
            pTotais.add(new JLabel(Constants.FORMAS_PAGAMENTO[i < 0 ? 7 : i] + ": R$ " + NumberFormatter.format().format(Double.parseDouble(pag.getVPag()))));
        }
        add(pTotais, BorderLayout.SOUTH);
    }
}
