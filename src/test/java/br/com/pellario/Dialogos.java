/*
 * Answers Swing modal dialogs for a test. responder must be called before the action that opens
 * them. It starts a daemon thread that, for each answer in order, waits for a modal JDialog not
 * yet handled. It then fills or clicks that dialog on the event dispatch thread, recording each
 * JOptionPane message. The latch fim opens once all answers are given, and aguardar waits for it;
 * clicar and janela reuse the same component walk.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Responde, na ordem, os próximos diálogos modais que o programa abrir, como o usuário faria.
 */
public class Dialogos {

    /**
     * Synchronized because the event dispatch thread adds messages while the test thread reads
     * them.
     */
    private final List<String> mensagens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Released only when every answer has been given; after any exception it stays closed and
     * aguardar fails on its timeout.
     */
    private final CountDownLatch fim = new CountDownLatch(1);

    /**
     * Lista: escolhe o item com o texto e confirma; campo de texto: digita e confirma; senão clica
     * no botão com o texto.
     */
    public static Dialogos responder(String... respostas) {
        Dialogos d = new Dialogos();
        Thread t = new Thread(() -> {
            // Tracked by identity, so each dialog is answered at most once even while it is still
            // showing.
            Set<Window> vistos = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            try {
                for (String resposta : respostas) {
                    JDialog dialog = proximo(vistos);
                    // Swing components are touched on the event dispatch thread, and invokeAndWait
                    // makes the next search start only after this dialog was answered.
                    SwingUtilities.invokeAndWait(() -> d.responder(dialog, resposta));
                }
                d.fim.countDown();
            } catch (Exception ex) {
                // Errors, including a fail() on the event thread wrapped by invokeAndWait, are
                // only printed; the test sees them through aguardar.
                ex.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return d;
    }

    private static JDialog proximo(Set<Window> vistos) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                // vistos.add comes last, so only a modal, showing, unseen dialog is marked.
                if (w instanceof JDialog dialog && dialog.isModal() && dialog.isShowing() && vistos.add(dialog)) {
                    Thread.sleep(100);
                    return dialog;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("Nenhum diálogo apareceu.");
    }

    private void responder(JDialog dialog, String resposta) {
        List<Component> todos = new ArrayList<>();
        componentes(dialog.getContentPane(), todos);
        // The button defaults to the answer itself; responder("Sim") on a plain question finds no
        // list or field and clicks "Sim".
        String botao = resposta;
        for (Component c : todos) {
            if (c instanceof JOptionPane pane && pane.getMessage() instanceof String texto) {
                mensagens.add(texto);
            } else if (c instanceof JList<?> lista) {
                for (int i = 0; i < lista.getModel().getSize(); i++) {
                    if (String.valueOf(lista.getModel().getElementAt(i)).equals(resposta)) {
                        lista.setSelectedIndex(i);
                    }
                }
                botao = "Confirmar";
            } else if (c instanceof JFormattedTextField campo) {
                campo.setText(resposta);
                try {
                    campo.commitEdit();
                } catch (java.text.ParseException ex) {
                    fail(ex);
                }
                botao = "Confirmar";
            } else if (c instanceof JTextComponent campo && campo.isEditable()) {
                campo.setText(resposta);
                botao = "Confirmar";
            }
        }
        for (Component c : todos) {
            // The first matching button in depth-first order is clicked.
            if (c instanceof AbstractButton b && botao.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        fail("Botão " + botao + " não encontrado em " + dialog.getTitle() + " " + mensagens);
    }

    /**
     * Clica no botão com o texto dentro do componente.
     */
    public static void clicar(Container pai, String texto) {
        // Clicks the first matching button on the calling thread; a missing button raises
        // AssertionError.
        List<Component> todos = new ArrayList<>();
        componentes(pai, todos);
        todos.stream().filter(c -> c instanceof AbstractButton b && texto.equals(b.getText())).findFirst()
                .map(AbstractButton.class::cast).orElseThrow(() -> new AssertionError("Botão " + texto)).doClick();
    }

    /**
     * Janela visível com o título.
     */
    public static <T extends Window> T janela(String titulo) {
        // Only showing Frames and Dialogs count; the first with an equal title wins.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && (w instanceof java.awt.Frame f && titulo.equals(f.getTitle()) || w instanceof java.awt.Dialog d && titulo.equals(d.getTitle()))) {
                // Unchecked cast: a wrong expected type fails only where the result is used.
                return (T) w;
            }
        }
        throw new AssertionError("Janela " + titulo);
    }

    private static void componentes(Container pai, List<Component> todos) {
        for (Component c : pai.getComponents()) {
            todos.add(c);
            if (c instanceof Container filho) {
                componentes(filho, todos);
            }
        }
    }

    public List<String> mensagens() {
        return mensagens;
    }

    public Dialogos aguardar() throws InterruptedException {
        // Waits at most 60 seconds for every answer to have been given.
        if (!fim.await(60, TimeUnit.SECONDS)) {
            fail("Diálogos sem resposta; mensagens: " + mensagens);
        }
        return this;
    }
}
