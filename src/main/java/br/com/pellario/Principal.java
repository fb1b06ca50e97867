/*
 * Applies DefaultTheme before any window exists, then shows the login window on the Swing event
 * thread, and opens JanelaPrincipal only from its success callback.
 */
package br.com.pellario;

import br.com.pellario.theme.DefaultTheme;
import br.com.pellario.view.JanelaPrincipal;

import javax.swing.SwingUtilities;

public class Principal {

    public static void main(String[] args) {
        new DefaultTheme();
        SwingUtilities.invokeLater(() -> new Login() {
            @Override
            public void success() {
                SwingUtilities.invokeLater(() -> new JanelaPrincipal().setVisible(true));
            }
        }.setVisible(true));
    }
}
