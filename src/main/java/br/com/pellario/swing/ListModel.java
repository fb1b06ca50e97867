/*
 * Keeps list rows in a synchronized copy of the given data and fires the matching
 * AbstractListModel event after each change. Rows are unique by equals, and index-based calls
 * outside the range are ignored.
 */
package br.com.pellario.swing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

public class ListModel<T> extends AbstractListModel<T> implements Serializable {

  protected List<T> data;

  public ListModel() {
    data = Collections.synchronizedList(new ArrayList());
  }

  /**
   * Copies the array or list, so later changes to the caller's collection do not reach the model.
   */
  public ListModel(T[] data) {
    this.data = Collections.synchronizedList(new ArrayList<>(Arrays.asList(data)));
  }

  public ListModel(List<T> data) {
    this.data = Collections.synchronizedList(new ArrayList<>(data));
  }

  /**
   * Recreates an empty list if the protected field has been set to null.
   */
  public List<T> getData() {
    if (data == null) {
      data = Collections.synchronizedList(new ArrayList());
    }
    return data;
  }

  public void setData(List<T> data) {
    this.data = (data == null
      ? Collections.synchronizedList(new ArrayList())
      : Collections.synchronizedList(new ArrayList(data)));
    // The change event spans 0 to the new size, one past the last index.
    this.fireContentsChanged(this, 0, this.getSize());
  }

  /**
   * A row already present by equals is ignored; otherwise the event covers only the new last
   * index.
   */
  public void add(T row) {
    if (getData().indexOf(row) == -1) {
      getData().add(row);
      this.fireIntervalAdded(this, getData().size() - 1, getData().size() - 1);
    }
  }

  public void update(int index, T row) {
    if (!getData().isEmpty()
      && index >= 0
      && index < getData().size()) {
      getData().set(index, row);
      this.fireContentsChanged(this, index, index);
    }
  }

  public void remove(T obj) {
    // The index is found before removal because the event needs it; remove drops the first equal
    // element, the same one indexOf found.
    final int index = getData().indexOf(obj);
    if (index > -1) {
      getData().remove(obj);
      this.fireIntervalRemoved(this, index, index);
    }
  }

  public void remove(int index) {
    if (!getData().isEmpty()
      && index >= 0
      && index < getData().size()) {
      getData().remove(index);
      this.fireIntervalRemoved(this, index, index);
    }
  }

  public void removeAll() {
    if (!getData().isEmpty()) {
      // The last index is taken before clear, since the event must describe the old range; an
      // empty list fires nothing.
      final int size = getData().size() - 1;
      getData().clear();
      this.fireIntervalRemoved(this, 0, size);
    }
  }

  @Override
  public int getSize() {
    return (data == null ? 0 : data.size());
  }

  @Override
  public T getElementAt(int index) {
    // Out-of-range indexes return null instead of throwing.
    return (index > -1 && index < getSize() ? data.get(index) : null);
  }
}
