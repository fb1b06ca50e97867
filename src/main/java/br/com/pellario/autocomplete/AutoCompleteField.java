package br.com.pellario.autocomplete;

import br.com.pellario.event.SelectEvent;
import br.com.pellario.event.SelectListener;
import br.com.pellario.text.UpperCaseFormatter;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Cria um campo que procura o texto digitado em um modelo.
 *
 * @param <T>
 * @see JFormattedTextField
 * @see AutoCompleteModel
 * @see FocusListener
 */
public class AutoCompleteField<T> extends JFormattedTextField implements FocusListener {

    /**
     * Lista que será add no {@link JPopupMenu}
     */
    private JList<T> list;
    /**
     * Menu popup que irá apresentar a lista já filtrada pela digitação.
     */
    private JPopupMenu popup;
    /**
     * Enviar as opções escolhidas.
     */
    private SelectListener listener;
    /**
     * Tela aguarde de carregamento.
     */
    private JPopupMenu wait;

    /**
     * Cria um novo objeto com lista vazia.
     */
    public AutoCompleteField() {
        this(null, new AutoCompleteModel<T>(), null, null);
    }

    /**
     * Cria um novo objeto passando um model.
     *
     * @param model {@link AutoCompleteModel}
     */
    public AutoCompleteField(AutoCompleteModel<T> model) {
        this(null, model, null, null);
    }

    /**
     * Cria um novo objeto nomeando o {@link JFormattedTextField} passando um
     * model.
     *
     * @param name nome do {@link JFormattedTextField}
     * @param model {@link AutoCompleteModel}
     */
    public AutoCompleteField(String name, AutoCompleteModel<T> model) {
        this(name, model, null, null);
    }

    /**
     * Cria um novo objeto passando o model e o formatter.
     *
     * @param model {@link AutoCompleteModel}
     * @param formatter {@link AbstractFormatter}
     */
    public AutoCompleteField(AutoCompleteModel<T> model, AbstractFormatter formatter) {
        this(null, model, null, formatter);
    }

    /**
     * Cria um novo objeto nomeando o {@link JFormattedTextField} passando o
     * model e o formatter.
     *
     * @param name nome do {@link JFormattedTextField}
     * @param model {@link AutoCompleteModel}
     * @param formatter {@link AbstractFormatter}
     */
    public AutoCompleteField(String name, AutoCompleteModel<T> model, AbstractFormatter formatter) {
        this(name, model, null, formatter);
    }

    /**
     * Cria um novo objeto nomeando o {@link JFormattedTextField} passando o
     * model e seu valor.
     *
     * @param name nome do {@link JFormattedTextField}
     * @param model {@link AutoCompleteModel}
     * @param selectedValue valor inicial
     */
    public AutoCompleteField(String name, AutoCompleteModel<T> model, T selectedValue) {
        this(name, model, selectedValue, null);
    }

    /**
     * Constroi o campo.
     *
     * @param name
     * @param model
     * @param selectedValue
     * @param formatter
     */
    public AutoCompleteField(String name, AutoCompleteModel<T> model, T selectedValue, AbstractFormatter formatter) {
        // Without a formatter, the field uses UpperCaseFormatter.
        super(formatter == null ? new UpperCaseFormatter() : formatter);
        if (name != null) {
            super.setName(name);
        }
        // The model becomes the popup list's model. getModel() later casts it back, so it must
        // stay an AutoCompleteModel.
        this.list = new JList<>(model);
        this.setValue(selectedValue);
        this.initUI();
    }

    /**
     * Inicializa as configurações da tela.
     */
    private void initUI() {
        this.setMargin(new Insets(1, 1, 1, 1));
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.list.setVisibleRowCount(8);
        this.list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click selects. The listener is notified before the field value changes,
                // so it sees the previous getValue().
                if (e.getClickCount() == 2) {
                    if (listener != null) {
                        listener.onSelected(new SelectEvent(AutoCompleteField.this, e.getID(), list.getSelectedValue()));
                    }
                    setValue(list.getSelectedValue());
                    popup.setVisible(false);
                }
            }
        });
        this.popup = new JPopupMenu();
        this.popup.setOpaque(false);
        this.popup.add(new JScrollPane(this.list));
        super.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Until the model's endLoad() is called, typing shows only the "wait" popup and no
                // filtering happens. The wait popup is created once and hidden on the first key
                // release after loading.
                if (getModel().isLoaded()) {
                    if (wait != null) {
                        wait.setVisible(false);
                    }
                    // Down moves to the next item and wraps from the last item to the first. With
                    // no selection (-1), it moves to the first.
                    if (e.getKeyCode() == KeyEvent.VK_DOWN && popup.isVisible()) {
                        int index = list.getSelectedIndex();
                        index++;
                        if (index == list.getModel().getSize()) {
                            index = 0;
                        }
                        list.setSelectedIndex(index);
                    } else if (e.getKeyCode() == KeyEvent.VK_UP && popup.isVisible()) {
                        int index = list.getSelectedIndex();
                        index--;
                        // Up from the first item, or with no selection, wraps to the last.
                        if (index < 0) {
                            index = list.getModel().getSize() - 1;
                        }
                        list.setSelectedIndex(index);
                    } else if (e.getKeyCode() == KeyEvent.VK_ENTER && popup.isVisible() && list.getSelectedIndex() > -1) {
                        if (listener != null) {
                            listener.onSelected(new SelectEvent(AutoCompleteField.this, e.getID(), list.getSelectedValue()));
                        }
                        setValue(list.getSelectedValue());
                        popup.setVisible(false);
                    } else if (getText().length() > 0) {
                        // Every other key release refilters with the whole current text. Text is
                        // always non-empty here, which AutoCompleteModel.check requires.
                        getModel().filter(getText());
                        if (getModel().isEmpty()) {
                            popup.setVisible(false);
                        } else {
                            popup.revalidate();
                            popup.repaint();
                            // The popup is placed in screen coordinates directly below the field.
                            popup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
                            popup.setVisible(true);
                        }
                    } else {
                        popup.setVisible(false);
                    }
                } else {
                    if (wait == null) {
                        wait = new JPopupMenu();
                        wait.setOpaque(false);
                        wait.add("Aguarde Carregando...");
                        wait.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
                        wait.setVisible(true);
                    }
                }
            }
        });
        addFocusListener(this);
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Leaving the field always hides the suggestion popup.
        this.popup.setVisible(false);
    }

    @Override
    public void focusGained(FocusEvent e) {
        this.selectAll();
    }

    @Override
    public T getValue() {
        // The cast is unchecked, so a value of another type only fails where the caller uses it as
        // T.
        return (T) super.getValue();
    }

    /**
     * Devolve a lista.
     *
     * @return {@link AutoCompleteModel}
     */
    public AutoCompleteModel<T> getModel() {
        return (AutoCompleteModel<T>) this.list.getModel();
    }

    /**
     * Substitui o model da lista.
     *
     * @param model {@link AutoCompleteModel}
     */
    public void setModel(AutoCompleteModel<T> model) {
        this.list.setModel(model);
    }

    public void addSelectListener(SelectListener sl) {
        // Only one listener is kept. A new call replaces the previous one.
        listener = sl;
    }
}
