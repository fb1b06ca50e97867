/*
 * Static helpers that wrap JOptionPane, JFileChooser and PrinterJob into modal dialogs with
 * Portuguese titles and button labels, each call blocking until the user answers. The short
 * overloads only fill in a null parent and a default title, then delegate to the full overload.
 * The input, choice and choiceMonth dialogs share one pattern: build a panel, wrap it in a
 * JOptionPane with "Confirmar"/"Cancelar" options, show it through createDialog, and read the
 * component state only when the pane's value equals "Confirmar". Messages shown through error are
 * also passed to Log.create, and print reports printer failures through error.
 */
package br.com.pellario.swing;

import br.com.pellario.Log;
import br.com.pellario.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatterFactory;

public class OptionPane {

    public static boolean confirm(Object message) {
        return OptionPane.confirm(null, message, "Confirmar");
    }

    public static boolean confirm(Component parentComponent, Object message) {
        return OptionPane.confirm(parentComponent, message, "Confirmar");
    }

    /**
     * Returns true only when the first button is pressed. showOptionDialog returns the index of
     * the chosen option, so "Sim" gives 0, which equals YES_OPTION. "Não" gives 1, and closing the
     * window gives CLOSED_OPTION (-1), so both return false. The empty ImageIcon is passed as the
     * dialog icon.
     */
    public static boolean confirm(Component parentComponent, Object message, String title) {
        String[] buttons = {"Sim", "Não"};
        return JOptionPane.showOptionDialog(parentComponent, message, title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                new ImageIcon(),
                buttons,
                buttons[0]) == JOptionPane.YES_OPTION;
    }

    public static void success(String message) {
        OptionPane.success(null, message, "Sucesso");
    }

    public static void success(Component parentComponent, String message) {
        OptionPane.success(parentComponent, message, "Sucesso");
    }

    /**
     * Uses QUESTION_MESSAGE as the message type, but the explicit icon argument replaces that
     * type's default icon. The icon is whatever Image.parse builds from the embedded string.
     */
    public static void success(Component parentComponent, String message, String title) {
        JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.QUESTION_MESSAGE,
                Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxcpAH4P7gUAAAXbSURBVFjD7ZdbbFxHGYC/mXP2dvbu3c3G9zpx7ZSCQ25KGkCCUkAiFBVoBUglEigClSekvlQRKBIqgaoSRQLUCAqy4KUSbYoKUdoq0AhCEomGS53EMkma+Ba7sbPOem3v7jlnZnjwxlk7vqRQxEtH+qVz0cz//f/Mfxl4b/yfh3inE7JfI57sjn0LYXYbwzqNCSHEJPAPc2P2qcGDjP1PADb8wHksGLa/7aQD+eRdjmUnJMoyuL6iWvaZu+4yM1Q1qmymLEXv4BPlx98VgJbvRD8QS9lH23pSzZlNDp6vqXo+nq9xfTUvnrr17CvmRlzUsCpFpL33yv653662vrXaz66Dia9kmsO/3/5wa9rJBVHa4GuN1gZfaZSuk7p3EwGVI1QpeF/MfCyUnf6Df/QdA2z8XnRvY2e8t+fTTbYyekG5r24p8+tEKYPShshAikq0TChik2qPiMqsvyO9w24uHvd/d8cALfujPblW5+XNexoDNxf3VE1RDUTVYG6K0obQaIKD3T+hZa6JRNBj231p2rqSojheuTfcIYZunPbeXKpLLgcQbZBHevY0hlxf4fsaT6mam02dqw3KGHRNlKf5qHyA9lQHD274Ms1TW/AqimwiwpY9zeFIs/1D4mTWBOj4rrOvbWu6WaHxasrrLfXrQLSed7vWhu7Jbh695zG01sxUS4w2/I1wzAYEmWSErvtz2c5vxJ5devBvAwjGrAO5rphwfYXnq3mImiwFuXkeGu0Un0o+QkAGMMZwePA5cru9hTVtKWndmMRpCd4PtK0IkH6EpNMQWL80rDx1SxZ5QWuyySjtI/fyoaZPYIxhuDjIVNt5pLU4wiNhm3xXtCG/J/TZFQHi749+M70xatfH9oIXxiTmVHrBE55SZBMOjcUcn2vchzEGYwxHrvWS6bk9vQQsi/aetEj1hD8PJJcFsGyzM5C0FllfLvk4Z9rYJw/w5PafEriQwhaSzqYMnfkGmsa30hxvxxjDmbGTmJ7hFfOKkwhihUUWWLewPUuOZJMvNPhgDGht0NJwV+hutjXtwhjDx8Of4Ur+VcJxi+k/R/lqx7z1SilOVF4i17ZybrOlJBiVDuAs6wEDtusrqp6i6vlIS7A+G2Mw8wZDU29hjOGhzkfx/5pj7ppip3yQoBVEa81rQy/h7CqsnvcFCCkFEF4WQCsmKhV/ft+VJuGEEAKcTR7PDx5Ca40UkgfiX+LGsSQfafkkWmsqXpnz4eNEkvYaAAK/qiv1euXiymTOzhU8XF9hACluHaaZ7kucGDqG1prN+R3s3/k0Wuv5sLvyS9L3VdasfF5FoctmGqguC1B6m2dmh6rG9RTCLJ4czsPxucN4ysMYg12L+bdLVxlv7MMOyFWVGwwj54qUL/t/BMrLAhR+XB5R07rg+gqlze2htH2SFy/2Lliutebl8V6yW8ya1mttGBsold76dekkMLliJpSGX82Ne1Rc//bKFZZcSp6iUL6O1ppzE3+ncs/lNbsKAxQnqsyOun2AD1xfEWDwifLj+rIqVZcBAIhudvnN4CGMMbw++wKJDnlH1r95dGym/9nij4AhQK9WDY1ty6/Pna+qlUKpdPdFDp15GnvbtbWVG8PAqQk91e++4I6rEnBxzX5g+ph/tmFXYH0wYG2N50NSSoGUAiHmxclY3AheJdUaWvhWLzdDTiC4OjBN/ysTfzn7/cLPgT5g6o46ouJx/4i9wWSrFfXBTLtj1wNYUhLLBZZVLoTA1Gruv05P6P5XJk7+80DhKeDKUuvX7Amn/uQeDbSJycLw7O74ulAkHLcXAJa1vGb1zPUqbxwemRk5PfN835OFn9WUn/vP2/I86zr3Rp+LtYY+nN8UTzW/LynCURsp5rdGSoHxDKPnpxkfmJ4tjbp9lw4Vn5kZVUWgv3bw/uuLiQTaW74QfTjabT0UiFkpOyQcKYXwK6asyrrkjprXL/yieALwgGHgAuC+qzej2pwkkK9VtXDtW7WW4SZrot+7eN7J+DdTGFMD9p/4GgAAAABJRU5ErkJggg=="));
    }

    public static void alert(String message) {
        OptionPane.alert(null, message, "Alerta");
    }

    public static void alert(Component parentComponent, String message) {
        OptionPane.alert(parentComponent, message, "Alerta");
    }

    public static void alert(Component parentComponent, String message, String title) {
        JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void info(Object message) {
        OptionPane.info(null, message, "Informação");
    }

    public static void info(Component parentComponent, Object message) {
        OptionPane.info(parentComponent, message, "Informação");
    }

    public static void info(Component parentComponent, Object message, String title) {
        JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void error(Object message) {
        OptionPane.error(null, message, "Erro");
    }

    public static void error(Component parentComponent, Object message) {
        OptionPane.error(parentComponent, message, "Erro");
    }

    /**
     * For an Exception, the dialog shows the localized message and three blank lines. It then adds
     * the first stack frame whose class name contains "pellario" and has no "$", which skips
     * nested, anonymous and lambda classes. With a null message the text starts with "null". Any
     * other object is shown as is. showMessageDialog blocks, so Log.create runs only after the
     * user closes the dialog.
     */
    public static void error(Component parentComponent, Object message, String title) {
        if (message instanceof Exception) {
            String msg = ((Exception) message).getLocalizedMessage() + "\n\n\n";
            for (StackTraceElement stack : ((Exception) message).getStackTrace()) {
                if (stack.getClassName().contains("pellario") && !stack.getClassName().contains("$")) {
                    msg += (stack.getClassName()
                            + " (" + stack.getLineNumber() + "): "
                            + stack.getMethodName());
                    // Only the innermost matching frame is reported, because the trace lists the
                    // throwing frame first.
                    break;
                }
            }
            JOptionPane.showMessageDialog(parentComponent, msg, title, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.ERROR_MESSAGE);
        }
        Log.create(message);
    }

    /**
     * Mostra um componente em uma janela de 800x600.
     *
     * @param component
     */
    public static void show(Component component) {
        show(component, 800, 600);
    }

    /**
     * Mostra um componente em uma janela com a dimensão informada.
     *
     * @param component
     */
    public static void show(Component component, int width, int height) {
        // The panel's preferred size fixes the dialog content size. The scroll pane lets a larger
        // component scroll inside it instead of growing the window.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(width, height));
        panel.add(new JScrollPane(component));
        JOptionPane.showMessageDialog(null, panel, "", JOptionPane.PLAIN_MESSAGE);
    }

    public static File chooseFile(FileNameExtensionFilter... filter) {
        return OptionPane.chooseFile("Selecione um arquivo", filter);
    }

    /**
     * Opens in the user's home directory and allows files only. Returns null on cancel or close. A
     * null filter array, from an explicit null argument, is skipped, and an empty array leaves the
     * chooser's default filter in place.
     */
    public static File chooseFile(String title, FileNameExtensionFilter... filter) {
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home")));
        chooser.setDialogTitle(title);
        chooser.setApproveButtonText("Selecionar");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (filter != null) {
            // Each call replaces the current filter, so the last filter passed is the one active
            // when the dialog opens.
            for (FileNameExtensionFilter f : filter) {
                chooser.setFileFilter(f);
            }
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) { // ABRIR JFileChooser
            return chooser.getSelectedFile();
        }
        return null;
    }

    public static File chooseDirectory() {
        return OptionPane.chooseDirectory("Selecione um diretório");
    }

    /**
     * Same flow as chooseFile, but only directories can be selected and no extension filter is
     * applied. Returns null when the user cancels.
     */
    public static File chooseDirectory(String title) {
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.home")));
        chooser.setDialogTitle(title);
        chooser.setApproveButtonText("Selecionar");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) { // ABRIR JFileChooser
            return chooser.getSelectedFile();
        }
        return null;
    }

    public static void print(Printable printable) {
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setPrintable(printable);
        // printDialog returns false when the user cancels, and then nothing is printed. A
        // PrinterException is shown and logged through error rather than thrown to the caller.
        if (pj.printDialog()) {
            try {
                pj.print();
            } catch (PrinterException ex) {
                OptionPane.error(ex);
            }
        }
    }

    /**
     * Janela para entrada de dados. É possível informar um formatador opcional
     * para os dados. Com formatador, o retorno é o valor do campo; sem ele, o
     * texto digitado (nulo se vazio).
     *
     * @param <T>
     * @param title Título do campo de entrada.
     * @param value Valor padrão.
     * @param formatter Formatador opcional.
     * @return O valor do campo de entrada. Se retorno for nulo, foi cancelado.
     */
    public static final <T> T input(String title, T value, JFormattedTextField.AbstractFormatter formatter) {
        return OptionPane.input(null, title, value, formatter);
    }

    /**
     * The caller chooses T. The result is cast without a check, so a T that does not match the
     * field's value fails only at the caller's assignment. A null result means cancel or window
     * close; without a formatter it also means an empty field.
     */
    public static final <T> T input(Component parentComponent,
            String title,
            T value,
            JFormattedTextField.AbstractFormatter formatter) {
        JFormattedTextField input = new JFormattedTextField();
        input.setFont(input.getFont().deriveFont(18f));
        String[] buttons = {"Confirmar", "Cancelar"};
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                        title,
                        TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION,
                        input.getFont().deriveFont(Font.BOLD)),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        panel.add(input, gbc);

        JOptionPane pane = new JOptionPane(
                panel,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null, buttons, buttons[0]);
        // The formatter decides how value is shown and what getValue returns. Without one, the
        // result is built from the raw text.
        if (formatter != null) {
            input.setFormatterFactory(new DefaultFormatterFactory(formatter));
        }
        input.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                // Deferred with invokeLater so the selection is made after the focus event has
                // been fully handled, and typing replaces the whole default value.
                SwingUtilities.invokeLater(() -> {
                    input.selectAll();
                });
            }

        });
        input.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Setting the pane value to the same string the confirm button carries closes
                    // the dialog, as a button press would. The check after the dialog closes then
                    // treats it as a confirm.
                    pane.setValue("Confirmar");
                }
            }

        });
        input.setColumns(30);
        input.setValue(value);

        // setAlwaysOnTop and the window-focus listener keep the field focused each time the dialog
        // regains focus, so the user can type at once.
        JDialog dialog = pane.createDialog(parentComponent, "");
        dialog.setAlwaysOnTop(true);
        dialog.addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                input.requestFocus();
            }

        });
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // setVisible blocks here, because the dialog from createDialog is modal, until a button,
        // Enter or window close sets the pane value.
        dialog.setVisible(true);
        dialog.dispose();

        if (pane.getValue() != null && pane.getValue().equals("Confirmar")) {
            // With a formatter this returns the field's committed value. Without one it returns
            // the text, or null when the text is empty, so confirming a blank field looks the same
            // as cancelling.
            return (T) (formatter != null ? input.getValue() : input.getText().isEmpty() ? null : input.getText());
        }
        return null;
    }

    /**
     * Janela de escolha.
     *
     * @param title O título da janela.
     * @param choices As escolhas.
     * @return A escolha. Se retornar nulo, foi cancelado.
     */
    public static final <T> T choice(String title, Object[] choices) {
        return OptionPane.choice(null, title, choices);
    }

    /**
     * An empty array returns null at once and no dialog is shown. The list allows a single
     * selection, shows up to 8 rows and starts with the first item selected. Confirming returns
     * that element cast to T without a check.
     */
    public static final <T> T choice(Component parentComponent,
            String title,
            Object[] choices) {
        if (choices.length == 0) {
            return null;
        }
        JList choice = new JList(choices);
        choice.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        choice.setVisibleRowCount(8);
        choice.setFont(choice.getFont().deriveFont(Font.PLAIN, 18f));
        choice.setSelectedIndex(0);

        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 18f));
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(label, BorderLayout.NORTH);
        panel.add(new JScrollPane(choice), BorderLayout.CENTER);

        String[] buttons = {"Confirmar", "Cancelar"};
        JOptionPane pane = new JOptionPane(
                panel,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null, buttons, buttons[0]);

        choice.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms the clicked item, because the first click of the pair
                // has already selected it.
                if (e.getClickCount() == 2) {
                    pane.setValue("Confirmar");
                }
            }

        });

        JDialog dialog = pane.createDialog(parentComponent, "");
        dialog.setAlwaysOnTop(true);
        dialog.addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                choice.requestFocus();
            }

        });
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.dispose();

        if (pane.getValue() != null && pane.getValue().equals("Confirmar")) {
            // getSelectedValue is null if the user cleared the selection, so a null return can
            // also come from a confirm.
            return (T) choice.getSelectedValue();
        }
        return null;
    }

    /**
     * Janela para escolha de Mês e Ano.
     *
     * @param yearInterval Intervalo de anos à volta do ano atual.
     * @return Data selecionada.
     */
    public static Calendar choiceMonth(int yearInterval) {
        return OptionPane.choiceMonth(null, yearInterval);
    }

    /**
     * Starts from Utils.dateFromServer, lets the user pick a month and a year, and returns that
     * same Calendar with the chosen month and year and day 1. Returns null on cancel. The time of
     * day is not changed.
     */
    public static Calendar choiceMonth(Component parentComponent, int yearInterval) {
        Calendar dt = Utils.dateFromServer();
        String[] months = new String[12];
        Locale locale = new Locale("pt", "BR");
        int mNow = dt.get(Calendar.MONTH);
        // The day is set to 1 before the loop so setting each month cannot roll over. With day 31,
        // setting February would move the date into March and shift the month names.
        dt.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < months.length; i++) {
            dt.set(Calendar.MONTH, i);
            // Month names come from the pt-BR locale in long form, in index order 0 to 11, so a
            // combo index maps straight to a Calendar.MONTH value.
            months[i] = dt.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        }
        JComboBox inMonths = new JComboBox(months);
        inMonths.setSelectedIndex(mNow);

        // Holds yearInterval years before the current year and yearInterval - 1 after it, with the
        // current year included. With yearInterval 3 and current year Y the list is Y-3, Y-2, Y-1,
        // Y, Y+1, Y+2. A negative interval makes the array size negative and throws, and 0 gives
        // an empty list.
        Integer[] years = new Integer[yearInterval * 2];
        int year = dt.get(Calendar.YEAR);
        int index = 0;
        for (int i = dt.get(Calendar.YEAR) - yearInterval; i < dt.get(Calendar.YEAR); i++) {
            years[index] = i;
            index++;
        }
        for (int i = dt.get(Calendar.YEAR); i < dt.get(Calendar.YEAR) + yearInterval; i++) {
            years[index] = i;
            index++;
        }
        JComboBox inYears = new JComboBox(years);
        // setSelectedItem relies on Integer equality with the autoboxed year, so the current year
        // starts selected.
        inYears.setSelectedItem(year);

        String[] buttons = {"Confirmar", "Cancelar"};
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                        "Selecione o mês e ano",
                        TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION,
                        panel.getFont().deriveFont(Font.BOLD)),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.weightx = 1;

        gbc.gridx = 1;
        panel.add(new JLabel("Mês:"), gbc);
        gbc.gridx = 2;
        panel.add(inMonths, gbc);

        gbc.gridx = 3;
        panel.add(new JLabel("Ano:"), gbc);
        gbc.gridx = 4;
        panel.add(inYears, gbc);

        JOptionPane pane = new JOptionPane(
                panel,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null, buttons, buttons[0]);
        JDialog dialog = pane.createDialog(parentComponent, "Selecione o mês");
        dialog.setAlwaysOnTop(true);
        dialog.addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                inMonths.requestFocus();
            }

        });
        dialog.setVisible(true);
        dialog.dispose();

        if (pane.getValue() != null && pane.getValue().equals("Confirmar")) {
            dt.set(Calendar.MONTH, inMonths.getSelectedIndex());
            // The selected item is unboxed from Integer. The day is still 1 from the earlier step,
            // so the month and year set here cannot overflow.
            dt.set(Calendar.YEAR, (int) inYears.getSelectedItem());

            return dt;
        }
        return null;
    }

}
