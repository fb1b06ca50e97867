package br.com.pellario.orm.swing;

import br.com.pellario.orm.Model;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.ParameterizedType;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Lista os registros de um {@link Model} em uma {@link Table}: o duplo clique abre o registro em
 * {@link #getForm(Model)} e a ação Novo chama {@link #create(Model)}.
 *
 * @param <T> modelo listado
 */
public abstract class TablePanelController<T extends Model> extends JPanel {

    private final ModelTable table;
    /**
     * Carrega os registros de T de novo quando um formulário aberto daqui é fechado.
     */
    private final boolean reload;

    /**
     * Todos os registros do modelo T (o tipo da subclasse).
     */
    public TablePanelController() {
        super(new BorderLayout());
        this.reload = true;
        this.table = new ModelTable(load());
        init();
    }

    public TablePanelController(TableModel model) {
        super(new BorderLayout());
        this.reload = false;
        this.table = new ModelTable(model);
        init();
    }

    public ModelTable getTable() {
        return table;
    }

    /**
     * {@link Table} cujas linhas são os registros de T.
     */
    public class ModelTable extends Table {

        public ModelTable(TableModel model) {
            super(model);
        }

        @Override
        public TableModel<T> getModel() {
            return super.getModel();
        }
    }

    private TableModel load() {
        try {
            Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            return type.getDeclaredConstructor().newInstance().getTableModel();
        } catch (Exception ex) {
            OptionPane.error(ex);
            return new TableModel();
        }
    }

    private void init() {
        JToolBar actions = new JToolBar();
        actions.setFloatable(false);
        actions.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton novo = new JButton("Novo");
        novo.addActionListener(e -> open(create(null)));
        actions.add(novo);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && table.getSelectedRow() > -1) {
                    open(getForm(table.getModel().getData().get(table.getRowSorter().convertRowIndexToModel(table.getSelectedRow()))));
                }
            }
        });
        add(actions, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private void open(FormPanelController<T> form) {
        if (reload && form != null && form.getFrame() != null) {
            form.getFrame().addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    table.setModel(load());
                }
            });
        }
    }

    protected abstract FormPanelController<T> getForm(T controller);

    protected FormPanelController<T> create(T controller) {
        return getForm(controller);
    }
}
