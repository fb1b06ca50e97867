/*
 * Main application window that routes every menu choice through one `actionPerformed`. Each item's
 * text is its action command, matched by the switch. List and report panels replace the content
 * pane. Forms and dialogs are only constructed or called. Any exception from any branch ends in an
 * error dialog.
 */
package br.com.pellario.view;

import br.com.pellario.Database;
import br.com.pellario.model.Cliente;
import br.com.pellario.model.Fornecedor;
import br.com.pellario.nfe.Controller;
import br.com.pellario.nfe.PgtoAntecipado;
import br.com.pellario.nfe.view.QuebraSequenciaPanel;
import br.com.pellario.nfe.view.VendasPanel;
import br.com.pellario.orm.swing.FormPanelController;
import br.com.pellario.orm.swing.TablePanelController;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.Table;
import br.com.pellario.theme.AcquaTheme;
import br.com.pellario.theme.DefaultTheme;
import br.com.pellario.theme.HotTheme;
import br.com.pellario.theme.OlivaTheme;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class JanelaPrincipal extends JFrame implements ActionListener {

    private static final String TITLE = "Ótica";

    public JanelaPrincipal() {
        super(TITLE);
        JMenuBar menuBar = new JMenuBar();
        // Item labels double as action commands, so renaming an item requires changing the
        // matching case label.
        menuBar.add(menu("Cadastros", "Clientes", "Fornecedores", "Lentes", "Estoque", "Crediário"));
        menuBar.add(menu("NFC-e", "Pagamento antecipado", "NFC-e emitidas", "NFC-e rejeitadas", "Quebra de sequência", "Vendas do mês", "Importar XML"));
        menuBar.add(menu("Banco de dados", "Backup", "Restaurar"));
        menuBar.add(menu("Temas", "Padrão", "Acqua", "Hot", "Oliva"));
        setJMenuBar(menuBar);
        // Closing the main window ends the application, including any form windows still open.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1024, 700);
        setLocationRelativeTo(null);
    }

    private JMenu menu(String title, String... items) {
        JMenu menu = new JMenu(title);
        for (String item : items) {
            // `add(String)` creates the item whose default action command is its text; this window
            // handles all of them.
            menu.add(item).addActionListener(this);
        }
        return menu;
    }

    /* mostra o painel dentro da janela */
    private void mostrar(String title, Container panel) {
        setTitle(TITLE + " - " + title);
        // Replaces the previous panel entirely; `revalidate` and `repaint` are needed because the
        // frame is already showing.
        setContentPane(panel);
        revalidate();
        repaint();
    }

    /* o tema já foi aplicado ao ser construído: recarrega as janelas abertas */
    private void tema() throws Exception {
        // Installing a new Metal look and feel rebuilds the UI defaults; the refresh of every open
        // window is queued until the current menu event has finished.
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        SwingUtilities.invokeLater(() -> {
            for (Window window : Window.getWindows()) {
                SwingUtilities.updateComponentTreeUI(window);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A command not listed falls through and does nothing.
            switch (e.getActionCommand()) {
                case "Clientes":
                    // An anonymous subclass is needed because the no-arg constructor of
                    // `TablePanelController` reads the type argument, here `Cliente`, from
                    // `getGenericSuperclass` to load the records.
                    mostrar(e.getActionCommand(), new TablePanelController<Cliente>() {
                        @Override
                        protected FormPanelController<Cliente> getForm(Cliente cliente) {
                            return new ClienteForm(cliente);
                        }
                    });
                    break;
                case "Fornecedores":
                    mostrar(e.getActionCommand(), new TablePanelController<Fornecedor>() {
                        @Override
                        protected FormPanelController<Fornecedor> getForm(Fornecedor fornecedor) {
                            return new FornecedorForm(fornecedor);
                        }
                    });
                    break;
                case "Lentes":
                    // Lentes and Crediário only construct their form, passing null, and leave the
                    // content pane unchanged.
                    new LenteForm(null);
                    break;
                case "Estoque":
                    mostrar(e.getActionCommand(), new EstoquePanel());
                    break;
                case "Crediário":
                    new CrediarioForm(null);
                    break;
                case "Pagamento antecipado":
                    PgtoAntecipado.show();
                    break;
                case "NFC-e emitidas":
                    mostrar(e.getActionCommand(), new JScrollPane(new Table(Controller.getNFCeEmitidas())));
                    break;
                case "NFC-e rejeitadas":
                    mostrar(e.getActionCommand(), new JScrollPane(new Table(Controller.getNFCeRejeitadas())));
                    break;
                case "Quebra de sequência":
                    mostrar(e.getActionCommand(), new QuebraSequenciaPanel());
                    break;
                case "Vendas do mês":
                    // A null result means the month choice was cancelled, so nothing is shown.
                    Calendar cal = OptionPane.choiceMonth(1);
                    if (cal != null) {
                        mostrar(e.getActionCommand(), new VendasPanel(cal));
                    }
                    break;
                case "Importar XML":
                    File xml = OptionPane.chooseFile(new FileNameExtensionFilter("XML da NFC-e", "xml"));
                    // Import runs only when a file was chosen, and the message appears only when
                    // the import reports true.
                    if (xml != null && Controller.importarNFCe(xml)) {
                        OptionPane.success("NFC-e importada.");
                    }
                    break;
                case "Backup":
                    File dir = OptionPane.chooseDirectory();
                    if (dir != null) {
                        // The name carries the current day in yyyy-MM-dd form, so two backups on
                        // the same day into one directory share a name; the message shows the path
                        // returned by `backupANSI`.
                        File file = Database.backupANSI(new File(dir, "backup_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".sql"));
                        OptionPane.success("Backup gravado em " + file.getAbsolutePath());
                    }
                    break;
                case "Restaurar":
                    File sql = OptionPane.chooseFile(new FileNameExtensionFilter("Backup SQL", "sql"));
                    if (sql != null && Database.restore(sql)) {
                        OptionPane.success("Backup restaurado.");
                    }
                    break;
                case "Padrão":
                    // Each theme is built only for its construction effect; `tema()` then
                    // refreshes the open windows.
                    new DefaultTheme();
                    tema();
                    break;
                case "Acqua":
                    new AcquaTheme();
                    tema();
                    break;
                case "Hot":
                    new HotTheme();
                    tema();
                    break;
                case "Oliva":
                    new OlivaTheme();
                    tema();
                    break;
            }
        } catch (Exception ex) {
            // Exceptions from backups, imports and `tema()` all land here and are shown in a
            // dialog.
            OptionPane.error(ex);
        }
    }
}
