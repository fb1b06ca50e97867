/*
 * Exercises the project's Swing widgets one at a time on small fixtures. It covers autocomplete
 * filtering and key navigation, combo selection by item or by text, the Fields form registry,
 * Table sorting with its popup menu, and GridPanel constraints. It also covers OptionPane dialogs
 * answered by Dialogos, the PleaseWaitDialog callbacks and the colors each theme installs.
 * Components that must be showing are placed in a frame by mostrar. Key and mouse input is
 * delivered on the event thread through invokeAndWait, so the assertions run after the handlers
 * have finished.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.autocomplete.AutoCompleteField;
import br.com.pellario.autocomplete.AutoCompleteModel;
import br.com.pellario.combobox.ComboBox;
import br.com.pellario.combobox.ComboBoxEditor;
import br.com.pellario.model.Municipio;
import br.com.pellario.swing.Fields;
import br.com.pellario.swing.GridPanel;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.swing.PleaseWaitDialog;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;
import br.com.pellario.table.TablePopupMenu;
import br.com.pellario.text.MaskFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.theme.AcquaTheme;
import br.com.pellario.theme.DefaultTheme;
import br.com.pellario.theme.HotTheme;
import br.com.pellario.theme.OlivaTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Componentes Swing: autocompletar, combos, campos, tabela, grade, diálogos e temas.
 */
public class SwingTest {

    @BeforeAll
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Adds, packs and shows the component on the event thread. invokeAndWait returns only once the
     * frame is visible, so callers can dispatch events right away, and callers dispose the
     * returned frame.
     */
    private static JFrame mostrar(JComponent c) throws Exception {
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(c);
            frame.pack();
            frame.setVisible(true);
        });
        return frame;
    }

    /**
     * Builds a KEY_RELEASED event and hands it straight to each registered KeyListener instead of
     * posting it to the event queue, so no focus is needed. Only keyReleased is called; the
     * pressed and typed handlers never see the key.
     */
    private static void tecla(AutoCompleteField<?> field, int code) throws Exception {
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeAndWait(() -> {
            for (KeyListener l : field.getKeyListeners()) {
                l.keyReleased(e);
            }
        });
    }

    @Test
    public void autoCompleteFieldFiltraESeleciona() throws Exception {
        AutoCompleteModel<Municipio> model = new Municipio().getAutoCompleteModel();
        AutoCompleteField<Municipio> field = new AutoCompleteField<>("municipio", model);
        List<Object> selecionados = new ArrayList<>();
        field.addSelectListener(e -> selecionados.add(e.getValue()));
        JFrame frame = mostrar(field);
        // Polls isLoaded up to 100 times, 50 ms apart, giving the model about 5 seconds to load
        // before the text is typed.
        for (int i = 0; i < 100 && !model.isLoaded(); i++) {
            Thread.sleep(50);
        }
        // setText only changes the text; filtering is expected to happen on the key release that
        // follows, here VK_A.
        SwingUtilities.invokeAndWait(() -> field.setText("ca"));
        tecla(field, KeyEvent.VK_A);
        // Exactly two rows match ca and both begin with CA, so matching ignores case.
        assertEquals(2, model.getSize());
        assertTrue(model.getElementAt(0).toString().startsWith("CA") && model.getElementAt(1).toString().startsWith("CA"));
        // sem seleção, a seta para cima vai ao último; a para baixo volta ao primeiro
        tecla(field, KeyEvent.VK_UP);
        tecla(field, KeyEvent.VK_DOWN);
        // Enter selects the highlighted row. The listener receives it exactly once, and getValue
        // returns that same instance.
        tecla(field, KeyEvent.VK_ENTER);
        assertEquals(List.of(model.getElementAt(0)), selecionados);
        assertSame(model.getElementAt(0), field.getValue());
        frame.dispose();
    }

    @Test
    public void filtroDoAutoCompleteModel() {
        AutoCompleteModel<String> model = new AutoCompleteModel<>();
        // Twelve items go in from ITEM 11 down to ITEM 00. The asserts hold if the first
        // NUM_RESULT_SHOW matches in insertion order (ITEM 11 to ITEM 04, eight items) are kept
        // and then sorted ascending, putting ITEM 04 at 0 and ITEM 11 at 7.
        for (int i = 11; i >= 0; i--) {
            model.add(String.format("ITEM %02d", i));
        }
        model.add("ANA PAULA");
        model.add("MARIANA");
        model.filter("item");
        assertEquals(AutoCompleteModel.NUM_RESULT_SHOW, model.getSize());
        assertEquals("ITEM 04", model.getElementAt(0));
        assertEquals("ITEM 11", model.getElementAt(7));
        // ana matches ANA PAULA but not MARIANA, so without a leading % the text must match from
        // the start.
        model.filter("ana");
        assertEquals("ANA PAULA", model.getElementAt(0));
        assertEquals(1, model.getSize());
        // With a leading %, MARIANA, which has ANA in the middle, becomes the only result.
        model.filter("%ANA");
        assertEquals("MARIANA", model.getElementAt(0));
        assertEquals(1, model.getSize());
        model.filter("xyz");
        // A filter with no match leaves the model empty instead of keeping the previous results.
        assertTrue(model.isEmpty());
    }

    @Test
    public void comboSelecionaPeloTexto() throws Exception {
        ComboBox<Municipio> combo = new ComboBox<>(new Municipio().getComboBoxModel());
        // A new Municipio with only its id set is selected. Matching it against the loaded list
        // shows that items compare equal by id.
        Municipio caxias = new Municipio().setId(4305108L);
        combo.setSelectedItem(caxias);
        assertEquals(combo.getModel().getData().indexOf(caxias), combo.getSelectedIndex());
        // indexOf with a String ignores case and matches the item's text, which here is the name
        // followed by the state.
        assertEquals(combo.getModel().getData().indexOf(caxias), combo.getModel().indexOf("caxias do sul - rs"));
        // Selecting this text leaves the selection null instead of keeping Caxias selected.
        combo.setSelectedItem("RIO GRANDE");
        assertNull(combo.getSelectedItem());
        Municipio primeiro = combo.getItemAt(0);
        int total = combo.getItemCount();
        // Inserting at 0 shifts the former first item to index 1 and raises the count by one.
        combo.insertItemAt(caxias, 0);
        assertEquals(List.of(total + 1, caxias, primeiro), List.of(combo.getItemCount(), combo.getItemAt(0), combo.getItemAt(1)));

        ComboBoxEditor editor = new ComboBoxEditor();
        editor.setItem(caxias);
        assertSame(caxias, editor.getItem());
        ((AbstractButton) editor.getComponent(1)).doClick();
        assertNull(editor.getItem());
    }

    @Test
    public void camposPorTipoDeComponente() throws Exception {
        Fields fields = new Fields();
        // The SQL type picks the widget: SMALLINT gives a check box, whose value sim reads back as
        // true, and BLOB gives a text area.
        assertInstanceOf(JCheckBox.class, fields.create("spc", "sim", Types.SMALLINT));
        assertInstanceOf(JTextArea.class, fields.create("observacao", "LINHA", Types.BLOB));
        // An Object[] of options gives a ComboBox with the given value selected.
        assertInstanceOf(ComboBox.class, fields.create("sexo", "FEMININO", new Object[]{"MASCULINO", "FEMININO"}));
        // The generic create returns whatever field type the caller assigns. A Double gives a
        // formatted field that shows two decimals after a comma, so 10.5 displays as 10,50.
        JFormattedTextField valor = fields.create("valor", 10.5);
        // The senha field is read back as the md5 of its text, as getValues shows below.
        fields.create("senha", "abc");
        // The fone field gets a MaskFormatter, and its value keeps the mask's space and hyphen.
        assertInstanceOf(MaskFormatter.class, fields.<JFormattedTextField>create("fone", "51 99999-0000").getFormatter());

        Map<String, Object> valores = fields.getValues();
        assertEquals(true, valores.get("spc"));
        assertEquals("LINHA", valores.get("observacao"));
        assertEquals("FEMININO", valores.get("sexo"));
        assertEquals(Utils.md5("abc"), valores.get("senha"));
        assertEquals("51 99999-0000", valores.get("fone"));
        assertEquals("10,50", valor.getText());
        // commitEdit turns the text into the value. 1.234,56 uses a dot for thousands and a comma
        // for decimals, which gives 1234.56.
        valor.setText("1.234,56");
        valor.commitEdit();
        // The lookup by name ignores case: the field was created as valor and is read as VALOR.
        assertEquals(1234.56, fields.getValue("VALOR"));

        // campo sem formatador posto no formulário: o texto ainda não é valor
        JFormattedTextField livre = new JFormattedTextField();
        livre.setName("livre");
        fields.put(livre);
        livre.setText("abc");
        // A field added with put and no formatter yields null for the text typed into it.
        assertNull(fields.getValue("livre"));

        // setValue on senha leaves the stored value at md5 of abc.
        fields.setValue("senha", "outra");
        assertEquals(Utils.md5("abc"), fields.getValue("senha"));
        // The integer 1 turns the check box on.
        fields.setValue("spc", 1);
        assertEquals(true, fields.getValue("spc"));
        // cleanValues resets each widget: the check box goes off, the combo goes back to its first
        // option and the text area becomes empty.
        fields.cleanValues();
        assertEquals(false, fields.getValue("spc"));
        assertEquals("MASCULINO", fields.getValue("sexo"));
        assertEquals("", fields.getValue("observacao"));
    }

    @Test
    public void tabelaRemoveSelecionadaEMenu() throws Exception {
        TableModel<Object[]> model = new TableModel<>();
        model.addColumn("nome", String.class);
        Table table = new Table(model);
        for (String nome : new String[]{"B", "A", "C"}) {
            table.addRow(new Object[]{nome});
        }
        // Without a selection, removeSelectedRow throws this message and removes nothing.
        assertEquals("Nenhum registro selecionado.", assertThrows(Exception.class, table::removeSelectedRow).getMessage());

        TablePopupMenu menu = new TablePopupMenu(table);
        List<Object> acoes = new ArrayList<>();
        // The Excluir action records the value in the selected view row.
        menu.addMenuItem("Excluir", null, e -> acoes.add(table.getValueAt(table.getSelectedRow(), 0)));
        JFrame frame = mostrar(table);
        SwingUtilities.invokeAndWait(() -> {
            // The first toggle sorts column 0 ascending, so the view shows A, B, C while the model
            // keeps B, A, C. View row 2 is therefore C.
            table.getRowSorter().toggleSortOrder(0);
            int y = table.getCellRect(2, 0, true).y + 5;
            // A right-button press 5 px inside view row 2, with the popup-trigger flag set, makes
            // the table select that row and show the menu.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, y, 1, true, MouseEvent.BUTTON3));
        });
        assertTrue(menu.isVisible());
        assertEquals(2, table.getSelectedRow());
        // The menu's first component is the Excluir item, so clicking it records C.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) menu.getComponent(0)).doClick());
        assertEquals(List.of("C"), acoes);
        SwingUtilities.invokeAndWait(() -> {
            // The menu is hidden first. removeSelectedRow throws a checked exception, which the
            // Runnable has to wrap.
            menu.setVisible(false);
            try {
                table.removeSelectedRow();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Removing C leaves B and A in the model's insertion order; the sort only affected the
        // view.
        assertEquals(List.of("B", "A"), List.of(model.getValueAt(0, 0), model.getValueAt(1, 0)));
        frame.dispose();
    }

    @Test
    public void gradeDeComponentes() {
        // The int passed to add is the column and the optional third argument is the column span.
        // newRow moves to the next row, as the gridy and gridwidth checks below show.
        GridPanel grid = new GridPanel(2);
        JFormattedTextField texto = new JFormattedTextField();
        JComboBox<String> combo = new JComboBox<>();
        grid.add(texto, 0);
        grid.add(combo, 1);
        grid.newRow();
        Table table = new Table();
        table.setBorder(new TitledBorder("Itens"));
        grid.add(table, 0, 2);
        grid.newRow();
        JTextArea area = new JTextArea() { };
        grid.add(area, 0);
        grid.end();

        GridBagLayout layout = (GridBagLayout) grid.getLayout();
        GridBagConstraints c = layout.getConstraints(texto);
        // A text field stretches horizontally with weightx 0.5, which is 1/2 for each of the two
        // columns, while the combo keeps its preferred size.
        assertEquals(GridBagConstraints.HORIZONTAL, c.fill);
        assertEquals(0.5, c.weightx);
        assertEquals(GridBagConstraints.NONE, layout.getConstraints(combo).fill);
        // The Table is wrapped in a JScrollPane that carries the table's TitledBorder. Children
        // are numbered in the order they were added, so the scroll pane is child 2.
        Component scroll = grid.getComponent(2);
        assertInstanceOf(JScrollPane.class, scroll);
        assertInstanceOf(TitledBorder.class, ((JScrollPane) scroll).getBorder());
        // gridy 1 is the second row, reached through the first newRow.
        assertEquals(1, layout.getConstraints(scroll).gridy);
        assertEquals(2, layout.getConstraints(scroll).gridwidth);
        // The anonymous JTextArea subclass is also wrapped in a scroll pane, which becomes child
        // 3.
        assertSame(area, ((JScrollPane) grid.getComponent(3)).getViewport().getView());
        // end adds a fifth child, index 4, with weighty 1.0, so extra vertical space goes to it.
        assertEquals(1.0, layout.getConstraints(grid.getComponent(4)).weighty);
    }

    @Test
    public void dialogosDoOptionPane() throws Exception {
        // The answers line up with the calls below in order: Sim and Não for the two confirms,
        // 12,50 and abc for the inputs, B for the choice, and OK for the alert and for the error.
        Dialogos d = Dialogos.responder("Sim", "Não", "12,50", "abc", "B", "OK", "OK");
        assertTrue(OptionPane.confirm("Excluir?"));
        assertFalse(OptionPane.confirm("Excluir?"));
        // NumberFormatter(2) parses 12,50 to 12.5. The cast makes assertEquals(Object, Object)
        // compare the result with Double 12.5.
        assertEquals(12.5, (Object) OptionPane.input("Valor", null, new NumberFormatter(2)));
        // Without a formatter the typed text comes back unchanged.
        assertEquals("abc", OptionPane.input("Texto", null, null));
        assertEquals("B", OptionPane.choice("Escolha", new Object[]{"A", "B"}));
        OptionPane.alert("Atenção");
        OptionPane.error(new Exception("Falhou"));
        d.aguardar();
        assertEquals(List.of("Excluir?", "Excluir?", "Atenção"), d.mensagens().subList(0, 3));
        // The error text starts with the exception message and two empty lines, then lines naming
        // this class.
        assertTrue(d.mensagens().get(3).startsWith("Falhou\n\n\nbr.com.pellario.SwingTest"), d.mensagens().get(3));

        // a janela de aguarde fecha e chama end() na thread do Swing
        CompletableFuture<Boolean> fim = new CompletableFuture<>();
        // end completes the future with true only if it runs on the event thread after the dialog
        // is no longer displayable.
        new PleaseWaitDialog<String>() {
            @Override
            public String exec() {
                return "ok";
            }

            @Override
            public void end(String obj) {
                fim.complete(SwingUtilities.isEventDispatchThread() && !isDisplayable());
            }
        }.start();
        // Waits at most 10 seconds; a timeout throws and fails the test.
        assertTrue(fim.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void quatroTemas() throws Exception {
        // Constructing a theme makes it the current Metal theme. Installing a new MetalLookAndFeel
        // then publishes its colors to UIManager, checked here through Button.focus.
        List<Supplier<DefaultTheme>> temas = List.of(AcquaTheme::new, HotTheme::new, OlivaTheme::new, DefaultTheme::new);
        // The colors pair with the suppliers by index, from AcquaTheme first to DefaultTheme last.
        List<Color> cores = List.of(new Color(128, 204, 255), new Color(255, 77, 77), new Color(164, 193, 193), new Color(153, 153, 204));
        for (int i = 0; i < temas.size(); i++) {
            DefaultTheme tema = temas.get(i).get();
            assertSame(tema, MetalLookAndFeel.getCurrentTheme());
            UIManager.setLookAndFeel(new MetalLookAndFeel());
            assertEquals(cores.get(i), UIManager.getColor("Button.focus"));
        }
    }
}
