/*
 * Wraps JTable for read-only, single-selection lists backed by the package's TableModel. setModel
 * installs a row sorter, the package cell renderer and preferred widths taken from the font's
 * pixel width of each column's toString text. A model listener re-applies widths and renderer on
 * every row insertion. Row operations delegate to the model, and removeSelectedRow translates the
 * view selection into a model index through the sorter.
 */
package br.com.pellario.table;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

/**
 * Classe que implementa uma tabela com funcionalidades adicionais.
 * 
 * @see TableModel
 */
public class Table extends JTable {

	@Override
	public boolean isCellEditable(final int row, final int column) {
		// Every cell refuses editing, so values change only through the model's update methods.
		return false;
	}

	@Override
	public TableModel getModel() {
		// The cast holds only while the installed model is this package's TableModel.
		return (TableModel)super.getModel();
	}

	public Table() {
		super(new TableModel());
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setRowHeight(20);
	}

	public Table(final TableModel tableModel) {
		// A blank model goes to the super constructor first; the given model then passes through
		// setModel so it gets the listener, sorter and renderers.
		super(new TableModel());
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setRowHeight(20);
		this.setModel(tableModel);
	}

	/**
	 * Atributa um novo modelo a tabela.
	 * 
	 * @param tableModel Novo modelo da tabela.
	 */
	public final void setModel(final TableModel tableModel) {
		super.setModel(tableModel);

		// Each setModel call adds a new listener, on the model being installed.
		this.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				switch (e.getType()) {
					case TableModelEvent.INSERT:
						// On inserts each column's preferred width is reset from the pixel width,
						// in the current font, of its TableColumn's toString text, not of the
						// inserted cell contents.
						for (int i = 0; i < Table.this.getColumnCount(); ++i) {
							// getColumn matches the view column identifier, which defaults to the
							// header label, so the model's label is the lookup key.
							final javax.swing.table.TableColumn tableColumn = Table.this.getColumn(Table.this.getModel().getColumnName(i));
							tableColumn.setPreferredWidth(Table.this.getFontMetrics(Table.this.getFont()).stringWidth(Table.this.getModel().getColumns().get(i).toString()));
							if (!(tableColumn.getCellRenderer() instanceof TableCellRendererImpl)) {
								tableColumn.setCellRenderer(new TableCellRendererImpl());
							}
						}
						break;
				}
			}
		});

		// The sorter reorders only the view; model indices keep insertion order.
		this.setRowSorter(new TableRowSorter<TableModel>(this.getModel()));
		for (int i = 0; i < this.getColumnCount(); ++i) {
			final javax.swing.table.TableColumn tableColumn = this.getColumn(this.getModel().getColumnName(i));
			tableColumn.setCellRenderer(new TableCellRendererImpl());
			tableColumn.setPreferredWidth(this.getFontMetrics(this.getFont()).stringWidth(this.getModel().getColumns().get(i).toString()));
		}
	}

	public void addRow(final Object row) {
		this.getModel().addRow(row);
	}

	public void updateRow(final int rowIndex, final Object row) {
		this.getModel().updateRow(rowIndex, row);
	}

	public void removeRow(final int rowIndex) {
		this.getModel().removeRow(rowIndex);
	}

	public void removeAllRows() {
		this.getModel().removeAllRows();
	}

	public void removeSelectedRow() throws Exception {
		if (this.getSelectedRow() == -1) {
			throw new Exception("Nenhum registro selecionado.");
		} else {
			// After sorting, selected view row 0 may be model row 7, so the index is converted
			// through the sorter that setModel installs.
			final int index = this.getRowSorter().convertRowIndexToModel(this.getSelectedRow());
			this.removeRow(index);
		}
	}

	/**
	 * Consulta a largura definida para a coluna no modelo da tabela.
	 * 
	 * @param columnIndex Index da coluna que será usada para buscar a largura definida.
	 * @return Largura definida para a coluna.
	 */
	public int getColumnWidth(final int columnIndex) {
		// Returns the model-side width, which addRow grows to the longest toString length in
		// characters, not pixels.
		return ((TableColumn) this.getModel().getColumns().get(columnIndex)).getWidth();
	}
}
