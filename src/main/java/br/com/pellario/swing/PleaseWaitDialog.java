/*
 * A modal-less "please wait" window with a progress bar that runs a subclass's task in the
 * background. The constructor builds and shows the window at once, and start must be called
 * afterwards. start runs exec on a new thread, then hands the result to end on the Swing event
 * thread after closing the window. Exceptions from exec or end are shown through OptionPane.error.
 */
package br.com.pellario.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Janela de aguarde.
 *
 */
public abstract class PleaseWaitDialog<T> extends JDialog {

    private JProgressBar progressBar;

    static {
        // This is a global Swing setting: once the class loads, every JDialog created afterwards
        // gets look-and-feel window decorations.
        JDialog.setDefaultLookAndFeelDecorated(true);
    }

    public PleaseWaitDialog() {
        this(null);
    }

    public PleaseWaitDialog(Frame owner) {
        super(owner);
        init();
    }

    private void init() {
        // A hidden owner is made visible first, so the wait dialog has a shown parent window.
        if (getOwner() != null && !getOwner().isVisible()) {
            getOwner().setVisible(true);
        }
        try {
            progressBar = new JProgressBar();
            progressBar.setPreferredSize(new Dimension(210, 20));
        } catch (Exception ignore) {
        }
        this.setTitle("Aguarde...");
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(new JPanel(), BorderLayout.NORTH);
        panel.add(new JPanel(), BorderLayout.SOUTH);
        panel.add(new JPanel(), BorderLayout.EAST);
        panel.add(new JPanel(), BorderLayout.WEST);
        panel.add(progressBar, BorderLayout.CENTER);
        this.add(panel);
        this.pack();
        this.setAlwaysOnTop(true);
        this.setAutoRequestFocus(true);
        this.setLocationRelativeTo(null);
        // JDialog is modeless by default, so this call does not block and the constructor returns
        // with the window on screen.
        this.setVisible(true);
    }

    /**
     * Define o título da janela de aguarde.
     *
     * @param title
     */
    public void title(String title) {
        this.setTitle(title);
    }

    /**
     * Define o percentual de andamento.
     *
     * @param perc
     */
    public void progress(final int perc) {
        // The bar leaves indeterminate mode on the first call and starts showing its percentage
        // text. Any exception is ignored.
        try {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
                progressBar.setStringPainted(true);
            }
            progressBar.setValue(perc);
        } catch (Exception ignore) {
        }
    }

    /**
     * Executa exec() em outra thread; a janela fecha e end() roda na thread do Swing.
     */
    public void start() {
        // The bar stays in indeterminate mode until exec or end calls progress.
        progressBar.setIndeterminate(true);
        new Thread(() -> {
            try {
                T obj = exec();
                SwingUtilities.invokeLater(() -> {
                    try {
                        // Runs on the event thread after exec returns. The bar is set to 100, the
                        // window is closed before end runs, and an exception from end is shown
                        // without reopening the window.
                        progress(100);
                        dispose();
                        end(obj);
                    } catch (Exception ex) {
                        OptionPane.error(ex);
                    }
                });
            } catch (Exception ex) {
                // When exec fails, end is never called. The window is closed and the error is
                // shown and logged instead.
                SwingUtilities.invokeLater(() -> {
                    progress(100);
                    dispose();
                    OptionPane.error(ex);
                });
            }
        }).start();
    }

    public abstract T exec() throws Exception;

    public abstract void end(T obj) throws Exception;

}
