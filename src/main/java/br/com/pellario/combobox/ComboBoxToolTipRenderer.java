package br.com.pellario.combobox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderizador da {@link ComboBox} que mostra o texto do item também como dica.
 */
public class ComboBoxToolTipRenderer<T> extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null) {
			list.setToolTipText(value.toString());
		}
		return c;
	}
}
