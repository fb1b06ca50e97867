/*
 * A Swing combo-box editor that shows the item in a read-only formatted field, with an "X" button
 * beside it that sets the value to null. setItem, getItem and listener registration all go
 * straight to the field, so the panel adds only the layout and the clear button.
 */
package br.com.pellario.combobox;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

public class ComboBoxEditor extends JPanel implements javax.swing.ComboBoxEditor {

	private final JFormattedTextField field;
	private final JButton button;

	public ComboBoxEditor() {
		field = new JFormattedTextField();
		field.setEditable(false);
		
        button = new JButton("X");
        button.setMargin(new Insets(1,1,1,1));
        button.setOpaque(false);
        // Clearing fires no action event, so the combo box sees null only when it next calls
        // getItem.
        button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				field.setValue(null);
			}
		});
        
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        add(field, gbc);
        gbc.weightx = 0d;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx++;
        add(button, gbc);
	}
	
	@Override
	public Component getEditorComponent() {
		// Returning the panel, not the field, lets the combo box embed the field and the button
		// together.
		return this;
	}
	
    @Override
	public void addNotify() {
		// Focus is requested after super.addNotify, once the panel is displayable.
		super.addNotify();
		field.requestFocusInWindow();
	}

    @Override
	public void setItem(Object anObject) {
    	field.setValue(anObject);
	}

    @Override
	public Object getItem() {
		return field.getValue();
	}

    @Override
	public void selectAll() {
    	field.selectAll();
	}

    @Override
	public void addActionListener(ActionListener l) {
    	field.addActionListener(l);
	}

    @Override
	public void removeActionListener(ActionListener l) {
    	field.removeActionListener(l);
	}
}
