package br.com.pellario.combobox;

import br.com.pellario.swing.ListModel;

import java.io.Serializable;
import java.util.List;

import javax.swing.MutableComboBoxModel;

public class ComboBoxModel<T> extends ListModel<T> implements MutableComboBoxModel<T>, Serializable {

	private Object selected;
	private int width = 0;
	
	/**
	 * Creates an empty instance.
	 *
	 */
	public ComboBoxModel() {
		super();
	}
	
	/**
	 * Creates an instance holding the given array of elements.
	 *
	 * @param data an array of {@link Object} instances to store in
	 *             the list.
	 */
	public ComboBoxModel(T[] data) {
		super(data);
	}

	/**
	 * Creates an instance holding the given list of elements.
	 * 
	 * @param data a collection of {@link Object} instances to store
	 *           in the list.
	 */
	public ComboBoxModel(List<T> data) {
		super(data);
	}

	@Override
	public void addElement(T item) {
		add(item);
	}

	@Override
	public void removeElement(Object obj) {
		remove(getData().indexOf(obj));
	}

	@Override
	public void insertElementAt(T item, int index) {
		getData().add(index, item);
		fireIntervalAdded(this, index, index);
	}

	@Override
	public void removeElementAt(int index) {
		remove(index);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		int index = indexOf(anItem);
		if (index == -1) {
			selected = null;
		} else {
			selected = anItem;
		}
		fireContentsChanged(this, index, index);
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int indexOf(Object anItem) {
		for (T t : getData()) {
			if (t != null && anItem != null && t.toString().equalsIgnoreCase(anItem.toString())) {
				return getData().indexOf(t);
			}
		}

		return -1;
	}
}
