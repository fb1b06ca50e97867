/*
 * Builds an editing form for one model instance by reflecting on the `Column` annotations of the
 * model's declared fields, placing each field's component on the `GridPanel` of the current tab.
 * `grid` and `column` act as a layout cursor: `addTab` and `newRow` reset it, and each `add` call
 * advances or wraps it. `names` collects only the fields bound to annotated model fields.
 * `setFieldsValues`, `getValues` and the save check read those names, so fields must be added
 * before values are loaded or saved. The three default buttons are added in the constructor, so
 * actions added later by callers appear after them.
 */
package br.com.pellario.orm.swing;

import br.com.pellario.autocomplete.AutoCompleteField;
import br.com.pellario.combobox.ComboBox;
import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.NullModel;
import br.com.pellario.swing.Fields;
import br.com.pellario.swing.GridPanel;
import br.com.pellario.swing.OptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * Monta o formulário de um {@link Model} a partir das anotações {@link Column} dos seus campos:
 * cada campo vira um componente de {@link Fields}, disposto em linhas e colunas de um
 * {@link GridPanel} dentro das abas do formulário. As ações Salvar, Excluir e Imprimir chamam
 * {@link #save(Map)}, {@link #delete()} e {@link #print()} com os valores dos campos.
 *
 * @param <T> modelo editado
 */
public class FormPanelController<T extends Model> extends JPanel {

    /**
     * Model instance being edited; reflective lookups use its runtime class, and `save`/`delete`
     * act on it.
     */
    private final T controller;
    /**
     * Registry of the form's components by field name; values are read and written through it.
     */
    private final Fields fields = new Fields();
    private final JTabbedPane form = new JTabbedPane();
    private final JToolBar actions = new JToolBar();
    /**
     * Nomes dos campos do modelo dispostos no formulário, na ordem.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * Grid of the most recent tab; every add goes here until the next `addTab`.
     */
    private GridPanel grid;
    /**
     * Next free column in the current row of `grid`; it returns to 0 on a new row or tab.
     */
    private int column;
    /**
     * Stays null until `createFrame`; `TablePanelController` reads it to listen for the window
     * closing.
     */
    private JFrame frame;

    /**
     * `addTab` must run first so that `grid` exists before any field is added.
     */
    public FormPanelController(String tabTitle, T controller, int numColumns) {
        super(new BorderLayout());
        this.controller = controller;
        actions.setFloatable(false);
        actions.setLayout(new FlowLayout(FlowLayout.RIGHT));
        addTab(tabTitle, numColumns);
        addAction("Salvar", null, e -> salvar());
        addAction("Excluir", null, e -> excluir());
        addAction("Imprimir", null, e -> imprimir());
        add(actions, BorderLayout.NORTH);
        add(form, BorderLayout.CENTER);
    }

    public FormPanelController(T controller, int numColumns) {
        this("Cadastro", controller, numColumns);
    }

    public FormPanelController(T controller) {
        this(controller, 1);
    }

    public T getController() {
        return controller;
    }

    public JComponent getForm() {
        return form;
    }

    public Fields getFields() {
        return fields;
    }

    public <C extends JComponent> C getComponent(String name) {
        return fields.getComponent(name);
    }

    public JFrame getFrame() {
        return frame;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Nova aba; os campos seguintes são dispostos nela.
     */
    public void addTab(String title, int numColumns) {
        // Each tab keeps its own grid, so earlier tabs are not touched by later adds.
        grid = new GridPanel(numColumns);
        column = 0;
        JPanel panel = new JPanel(new BorderLayout());
        // Placed at NORTH so the grid keeps its preferred height instead of stretching to fill the
        // scroll area.
        panel.add(grid, BorderLayout.NORTH);
        form.addTab(title, new JScrollPane(panel));
    }

    public void newRow() {
        grid.newRow();
        column = 0;
    }

    public void addRequiredFieldLabel() {
        JLabel label = new JLabel("* Campos obrigatórios");
        label.setForeground(Color.RED);
        addLine(label);
    }

    public void addTitle(String title) {
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
        addLine(label);
    }

    public void addBreakLine() {
        addLine(new JSeparator());
    }

    /**
     * Campo (nome do campo do modelo ou componente) ocupando a linha inteira.
     */
    public void addLine(Object field) {
        // A partly filled row is closed first; with 2 columns and `column` at 1, the line starts
        // on the next row.
        if (column > 0) {
            newRow();
        }
        // Width equals the column count, so the component spans the whole row.
        grid.add(component(field), 0, grid.getNumColumns(), true);
        // Moves on so the next field starts on a fresh row.
        newRow();
    }

    /**
     * Campos lado a lado, um por coluna, passando para a linha seguinte ao fim das colunas.
     */
    public void addColumn(Object... fields) {
        // Each field takes one column at the cursor; with 2 columns, ("a","b","c") puts a and b on
        // one row and c at column 0 of the next.
        for (Object field : fields) {
            add(component(field), column, 1);
        }
    }

    /**
     * Places the field at the given column; the cursor then jumps to column+1 wherever it was
     * before.
     */
    public void addColumn(String field, int column) {
        add(component(field), column, 1);
    }

    public void addColumn(String field, int column, int width) {
        add(component(field), column, width);
    }

    private void add(JComponent component, int column, int width) {
        grid.add(component, column, width, true);
        // Cursor moves past the field; with 2 columns, column 1 and width 2 give 3, which is at
        // least 2, so a new row starts.
        this.column = column + width;
        if (this.column >= grid.getNumColumns()) {
            newRow();
        }
    }

    /**
     * Componente do campo, criado a partir da anotação {@link Column} do campo do modelo.
     */
    private JComponent component(Object field) {
        // A ready-made component is bound and labelled only if its name matches an annotated model
        // field; otherwise it is only laid out and never saved.
        if (field instanceof JComponent) {
            JComponent component = (JComponent) field;
            if (component.getName() != null && modelField(component.getName()) != null) {
                fields.put(component);
                label(component.getName());
            }
            return component;
        }
        String name = field.toString();
        Field f = modelField(name);
        Column col = f == null ? null : f.getAnnotation(Column.class);
        JComponent component;
        // Names with no annotated field get the default component from `Fields`.
        if (col == null) {
            component = fields.create(name);
        } else if (!col.join().isAssignableFrom(NullModel.class)) {
            Model join;
            try {
                // The join type needs an accessible no-arg constructor; any reflective failure
                // becomes an IllegalStateException thrown out of the form being built.
                join = col.join().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            if (col.isAutoComplete()) {
                component = fields.put(new AutoCompleteField<>(name, join.getAutoCompleteModel()));
            } else {
                ComboBox<Model> combo = new ComboBox<>(join.getComboBoxModel());
                combo.setName(name);
                component = fields.put(combo);
            }
        } else if (col.defaultValues().length > 0) {
            component = fields.create(name, col.defaultValues());
        } else if (!col.mask().isEmpty()) {
            component = fields.create(name, null, col.mask());
        } else {
            component = fields.create(name, col.type());
        }
        label(name);
        return component;
    }

    private void label(String name) {
        Field f = modelField(name);
        Column col = f == null ? null : f.getAnnotation(Column.class);
        if (col != null) {
            // Adding the same field twice records its name twice; `getValues` then just overwrites
            // the same key.
            names.add(name);
            fields.setLabel(name, col.label().isEmpty() ? name : col.label(), col.isNotNull());
        }
    }

    private Field modelField(String name) {
        try {
            // Only fields declared on the model's own class are found, so inherited fields act as
            // unannotated names and are neither labelled nor saved.
            Field f = controller.getClass().getDeclaredField(name);
            return f.isAnnotationPresent(Column.class) ? f : null;
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }

    /**
     * Preenche os campos com os valores do modelo.
     */
    public void setFieldsValues() {
        for (String name : names) {
            try {
                Field f = modelField(name);
                // Needed to read private fields; an access failure is shown as an error and the
                // loop goes on with the next name.
                f.setAccessible(true);
                fields.setValue(name, f.get(controller));
            } catch (IllegalAccessException ex) {
                OptionPane.error(ex);
            }
        }
    }

    /**
     * Valores dos campos do modelo que estão no formulário, pelo nome do campo.
     */
    private Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        for (String name : names) {
            JComponent c = fields.getComponent(name);
            if (c instanceof JFormattedTextField tf && tf.getFormatter() != null) {
                try {
                    // texto ainda não confirmado (sem perda de foco)
                    if (!tf.getText().equals(tf.getFormatter().valueToString(tf.getValue()))) {
                        tf.commitEdit();
                    }
                } catch (ParseException ex) {
                    // texto inválido: fica o último valor aceito
                }
            }
            // Read after the commit so the map holds the freshly parsed value.
            values.put(name, fields.getValue(name));
        }
        return values;
    }

    public void addAction(String label, ImageIcon icon, ActionListener action) {
        JButton button = new JButton(label, icon);
        button.addActionListener(action);
        // Buttons are appended in call order, so the order of calls sets the order on the toolbar.
        actions.add(button);
    }

    /**
     * Mostra o formulário em uma janela.
     */
    public void createFrame(String title) {
        frame = new JFrame(title);
        // Disposing on close fires `windowClosed`, which `TablePanelController` uses to reload its
        // table.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setContentPane(this);
        frame.pack();
        // Passing null centres the window on the screen after `pack` has sized it.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void salvar() {
        Map<String, Object> values = getValues();
        for (String name : names) {
            Column col = modelField(name).getAnnotation(Column.class);
            Object value = values.get(name);
            // The first required field in `names` order that is null or blank stops the save; a
            // value of only spaces trims to empty and counts as missing.
            if (col.isNotNull() && (value == null || value.toString().trim().isEmpty())) {
                OptionPane.error("Campo obrigatório não preenchido: " + (col.label().isEmpty() ? name : col.label()) + ".");
                return;
            }
        }
        try {
            // The success message appears only when `save` reports true; any exception is shown
            // instead.
            if (save(values)) {
                OptionPane.success("Registro salvo.");
            }
        } catch (Exception ex) {
            OptionPane.error(ex);
        }
    }

    private void excluir() {
        if (OptionPane.confirm("Deseja excluir o registro?")) {
            try {
                // The result of `delete` is ignored, so no message follows a delete.
                delete();
            } catch (Exception ex) {
                OptionPane.error(ex);
            }
        }
    }

    private void imprimir() {
        try {
            print();
        } catch (Exception ex) {
            OptionPane.error(ex);
        }
    }

    protected boolean save(Map<String, Object> params) throws Exception {
        controller.setValues(params);
        // Success means the model's `save` returned non-null; subclasses may override to save
        // differently.
        return controller.save() != null;
    }

    protected boolean delete() throws Exception {
        return controller.delete();
    }

    /**
     * Imprime a aba visível do formulário em uma página, reduzida se não couber.
     */
    protected boolean print() throws Exception {
        OptionPane.print((graphics, pageFormat, page) -> {
            // Only page 0 exists, so the form is always printed on a single page.
            if (page > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g = (Graphics2D) graphics;
            // Moves the origin to the printable area so margins are respected.
            g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            // Scale never exceeds 1: with an imageable width of 468 and a form width of 936 the
            // ratio is 0.5, and the smaller of the two ratios is used so both dimensions fit.
            double scale = Math.min(1, Math.min(pageFormat.getImageableWidth() / form.getWidth(), pageFormat.getImageableHeight() / form.getHeight()));
            g.scale(scale, scale);
            form.printAll(g);
            return Printable.PAGE_EXISTS;
        });
        // Reports true whenever `OptionPane.print` returns without throwing.
        return true;
    }
}
