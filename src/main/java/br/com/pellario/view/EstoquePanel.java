/*
 * Lists products and opens them in ProdutoForm; a new product starts with the supplier of the
 * selected row.
 */
package br.com.pellario.view;

import br.com.pellario.model.Fornecedor;
import br.com.pellario.model.Produto;
import br.com.pellario.orm.swing.FormPanelController;
import br.com.pellario.orm.swing.TablePanelController;

public class EstoquePanel extends TablePanelController<Produto> {

    @Override
    protected FormPanelController<Produto> create(Produto t) {
        Produto p = new Produto();
        if (getTable().getSelectedRow() > -1) {
            // The view index goes through the row sorter to reach the model row, since sorted rows
            // differ from data order.
            Fornecedor f = getTable().getModel().getData().get(getTable().getRowSorter().convertRowIndexToModel(getTable().getSelectedRow())).getFornecedor();
            p.setFornecedor(f);
        }
        return new ProdutoForm(p);
    }

    @Override
    protected FormPanelController<Produto> getForm(Produto t) {
        return new ProdutoForm(t);
    }

}
