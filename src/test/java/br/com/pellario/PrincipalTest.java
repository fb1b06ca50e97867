/*
 * Drives start-up and the main window through real Swing windows. The login tests call
 * Principal.main, poll for the Login window, fill its fields on the event thread and read the
 * dialog messages recorded by Dialogos. The main-window test builds JanelaPrincipal directly and
 * fires menu items through clicar, which returns the content pane so the screen the item installed
 * can be checked. achar and item search component trees and menus by type or by text. The tests
 * dispose the windows they open, because Window.getWindows is JVM-wide and later searches scan it.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.nfe.view.QuebraSequenciaPanel;
import br.com.pellario.nfe.view.VendasPanel;
import br.com.pellario.orm.swing.TablePanelController;
import br.com.pellario.table.Table;
import br.com.pellario.view.EstoquePanel;
import br.com.pellario.view.JanelaPrincipal;
import br.com.pellario.view.LenteForm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrincipalTest {

    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /* main mostra a janela de login */
    private static Login iniciar() throws Exception {
        Principal.main(new String[0]);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Login login && w.isShowing()) {
                    return login;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Login não apareceu");
    }

    /**
     * Depth-first search that returns c itself when it matches, or else the first match found
     * among its children. A JMenu keeps its items in its popup, so getMenuComponents is used
     * instead of getComponents. A leaf that is not a Container yields null.
     */
    private static <T extends Component> T achar(Component c, Class<T> tipo) {
        if (tipo.isInstance(c)) {
            return tipo.cast(c);
        }
        Component[] filhos = c instanceof JMenu menu ? menu.getMenuComponents() : c instanceof Container pai ? pai.getComponents() : new Component[0];
        return Arrays.stream(filhos).map(f -> achar(f, tipo)).filter(t -> t != null).findFirst().orElse(null);
    }

    @Test
    void primeiroInicioGravaConfiguracao() throws Exception {
        // Deleting config.properties forces the first-start path. Its bytes are kept so the
        // finally block can restore the file even when an assertion fails.
        Path config = Path.of("config.properties");
        byte[] copia = Files.readAllBytes(config);
        Files.delete(config);
        try {
            // The answers are registered before main runs, since the first-start message is
            // expected while the program starts.
            Dialogos dialogos = Dialogos.responder("OK");
            Login login = iniciar();
            dialogos.aguardar();
            SwingUtilities.invokeAndWait(() -> { }); // Desktop.open já rodou (ou falhou no Xvfb)
            login.dispose();
            assertEquals("Configure o arquivo de propriedades do sistema.", dialogos.mensagens().get(0));
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(config.toFile())) {
                prop.load(in);
            }
            // The generated file holds absolute paths resolved against the working directory, and
            // db.name.migrate starts out equal to db.name.
            assertEquals(new File("data.fdb").getAbsolutePath(), prop.getProperty("db.name"));
            assertEquals(prop.getProperty("db.name"), prop.getProperty("db.name.migrate"));
            assertEquals("localhost", prop.getProperty("licenca.host"));
            assertEquals("http://localhost:8089", prop.getProperty("nfe.sefaz.url"));
            assertEquals(new File("certificado.pfx").getAbsolutePath(), prop.getProperty("nfe.certificado"));
            assertEquals(new File("daruma.prn").getAbsolutePath(), prop.getProperty("daruma.porta"));
        } finally {
            Files.write(config, copia);
        }
    }

    @Test
    void loginRecusadoPeloServidorDeLicenca() throws Exception {
        Login login = iniciar();
        // Here the answers come after iniciar, because the expected dialog only opens once Acessar
        // is clicked.
        Dialogos dialogos = Dialogos.responder("OK");
        // The components are filled and clicked on the event thread, and invokeAndWait returns
        // only after the click handler has run.
        SwingUtilities.invokeAndWait(() -> {
            achar(login, JFormattedTextField.class).setValue("11222333000181");
            achar(login, JPasswordField.class).setText("senha");
            Dialogos.clicar(login, "Acessar");
        });
        dialogos.aguardar();
        assertTrue(dialogos.mensagens().get(0).startsWith("Usuário não cadastrado!"), dialogos.mensagens().toString());
        // A refused login keeps the Login window displayable and creates no JanelaPrincipal.
        assertTrue(login.isDisplayable());
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JanelaPrincipal));
        login.dispose();
    }

    /**
     * Finds the first top-level menu holding an item with exactly this text; item returns null for
     * the other menus. The item is clicked on the event thread, and the test fails if the click
     * takes more than 30 seconds.
     */
    private static Component clicar(JanelaPrincipal janela, String item) {
        JMenuItem menu = Arrays.stream(janela.getJMenuBar().getSubElements()).map(m -> item((JMenu) m, item))
                .filter(m -> m != null).findFirst().orElseThrow();
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SwingUtilities.invokeAndWait(menu::doClick), item);
        return janela.getContentPane();
    }

    /**
     * Only the direct children of the menu are compared, so items inside a submenu are not found.
     */
    private static JMenuItem item(JMenu menu, String texto) {
        return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem i && texto.equals(i.getText()))
                .map(JMenuItem.class::cast).findFirst().orElse(null);
    }

    @Test
    void janelaPrincipalAbreCadaTela() throws Exception {
        JanelaPrincipal janela = new JanelaPrincipal();
        janela.setVisible(true);
        // Each of these items must replace the content pane with an instance of the mapped class.
        // Map.of has no fixed iteration order, so each check must hold on its own.
        for (Map.Entry<String, Class<?>> tela : Map.<String, Class<?>>of("Clientes", TablePanelController.class,
                "Fornecedores", TablePanelController.class, "Estoque", EstoquePanel.class,
                "Quebra de sequência", QuebraSequenciaPanel.class).entrySet()) {
            assertInstanceOf(tela.getValue(), clicar(janela, tela.getKey()), tela.getKey());
        }
        // The NFC-e lists install a JScrollPane as the content pane, with a Table somewhere inside
        // it.
        for (String nfce : new String[]{"NFC-e emitidas", "NFC-e rejeitadas"}) {
            assertNotNull(achar(assertInstanceOf(JScrollPane.class, clicar(janela, nfce)), Table.class), nfce);
        }
        // Vendas do mês opens a dialog that is answered with Confirmar. aguardar is called before
        // the next menu click.
        Dialogos mes = Dialogos.responder("Confirmar");
        assertInstanceOf(VendasPanel.class, clicar(janela, "Vendas do mês"));
        mes.aguardar();
        clicar(janela, "Lentes");
        // Lentes opens a separate window instead of changing the content pane, so every showing
        // window is searched for a LenteForm.
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && achar(w, LenteForm.class) != null));
        clicar(janela, "Acqua");
        // An empty invokeAndWait lets event-thread work queued by the theme change finish before
        // UIManager is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Color.WHITE, UIManager.getColor("control"));
        clicar(janela, "Padrão");
        // Disposes every window, including ones opened by earlier clicks such as the LenteForm
        // window.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }
}
