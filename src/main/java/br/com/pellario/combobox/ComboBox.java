package br.com.pellario.combobox;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * This class work's with a custom model (ComboBoxModel)
 * 
 * <pre>
 *	ComboBox<Object> combo = new ComboBox<Object>(new ComboBoxModel<Object>());
 *</pre>
 */
public class ComboBox<T> extends JComboBox<T> {

	public ComboBox() {
		this(new ComboBoxModel<T>());
	}
	
	public ComboBox(T[] data) {
		this(new ComboBoxModel<T>(data));
	}
	
	public ComboBox(List<T> data) {
		this(new ComboBoxModel<T>(data));
	}
	
	public ComboBox(ComboBoxModel<T> aModel) {
		super(aModel);
		setRenderer(new ComboBoxToolTipRenderer<T>());
		setBackground(MetalLookAndFeel.getWhite());
		// Wide models get a fixed prototype so the combo does not grow with its items
		if (aModel.getWidth() > 23) {
			@SuppressWarnings("unchecked")
			T obj = (T) "XXXXXXXXXXXXXXXXXXXXXXX";
			setPrototypeDisplayValue(obj);
		}
	}
	
	@Override
	public ComboBoxModel<T> getModel() {
		return (ComboBoxModel<T>) super.getModel();
	}
	
	@Override
	public void addItem(T item) {
		getModel().addElement(item);
	}

	@Override
	public void removeItem(Object anObject) {
		getModel().removeElement(anObject);
	}

	@Override
	public void removeItemAt(int anIndex) {
		getModel().removeElementAt(anIndex);	
	}

	@Override
	public void setSelectedItem(Object anObject) {
		getModel().setSelectedItem(anObject);
	}
	
}
