/*
 * Turns itself into a right-click menu for a JTable. Each mouse press, click or release on the
 * table selects the row under the pointer, or clears the selection when no row is there. A
 * button-3 event over a row then opens the menu at the pointer. Entries are added with
 * addMenuItem. With a null table no listener or border is set.
 */
package br.com.pellario.table;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

@SuppressWarnings("serial")
public class TablePopupMenu extends JPopupMenu {
	private JTable table;
	

	public TablePopupMenu(JTable table) {
		if(table!=null) {
			this.table = table;
			this.table.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					checkPopup(e);
				}

				public void mouseClicked(MouseEvent e) {
					checkPopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					checkPopup(e);
				}

				private void checkPopup(MouseEvent e) {
					// rowAtPoint gives -1 outside the rows, so the range check sends such clicks
					// to clearSelection.
					int row = TablePopupMenu.this.table.rowAtPoint(e.getPoint());
					if (row >= 0 && row < TablePopupMenu.this.table.getRowCount()) {
						TablePopupMenu.this.table.setRowSelectionInterval(row, row);
					} else {
						TablePopupMenu.this.table.clearSelection();
					}
					// The selection is read back here, so the menu opens only over a row.
					int rowindex = TablePopupMenu.this.table.getSelectedRow();
					if (rowindex < 0) {
						return;
					}
					if (e.getButton() == MouseEvent.BUTTON3) {
						TablePopupMenu.this.show(TablePopupMenu.this.table, e.getX(), e.getY());
					}

				}

			});
			super.setBorder(new BevelBorder(BevelBorder.RAISED));
		}
	}


	/**
	 * Items are appended in call order, with the text to the right of the icon; the item is
	 * returned so the caller can change it further.
	 */
	public JMenuItem addMenuItem(String label, Icon icon, ActionListener action) {
		JMenuItem item;
		add(item = new JMenuItem(label, icon));
		item.setHorizontalTextPosition(JMenuItem.RIGHT);
		item.addActionListener(action);
		return item;
	}
}
