/*
 * Holds a table's column definitions and rows, where a row is either an Object[] indexed by column
 * position or a Model instance read and written through reflection on the field named by each
 * column. Both lists are synchronized ArrayLists, replaced by fresh copies when set and recreated
 * lazily if null. addRow also grows each column's stored width to the longest toString length
 * seen, and each mutator fires the matching AbstractTableModel event so attached views refresh.
 */
package br.com.pellario.table;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Esta classe contem a implementação de um {@code TableModel} com a estrutura e dados da tabela.
 * No momento da implementação de um {@code TableModel}, o tipo genérico deve ser escolhido
 * {@code Object[]} quando a tabela ira utilizar instancias de objetos não mapeados pelo banco de dados.
 * Quando a tabela ira utilizar diretamente instancias do objeto mapeado, basta usar o tipo genérico
 * com o nome da própria classe.
 */
public class TableModel<T> extends AbstractTableModel {

    /**
     * Column i's definition sits at index i, and addColumn records that position in the new
     * TableColumn.
     */
    protected List<TableColumn> columns;
    /**
     * Raw list; getData returns this live list, not a copy.
     */
    protected List data;

    public TableModel() {
        // Synchronized wrappers lock each single list call; iterating still needs a lock on the
        // list.
        data = Collections.synchronizedList(new ArrayList<T>());
        columns = Collections.synchronizedList(new ArrayList<TableColumn>());
    }

    public TableModel(final List<TableColumn> columns) {
        data = Collections.synchronizedList(new ArrayList<T>());
        // Copying the argument keeps later changes to the caller's list out of the model.
        this.columns = Collections.synchronizedList(new ArrayList<TableColumn>(columns));
    }

    public TableModel(final List<TableColumn> columns, final List<T> data) {
        this.data = Collections.synchronizedList(new ArrayList<T>(data));
        this.columns = Collections.synchronizedList(new ArrayList<TableColumn>(columns));
    }

    public List<TableColumn> getColumns() {
        if (this.columns == null) {
            this.columns = Collections.synchronizedList(new ArrayList<TableColumn>());
        }
        return this.columns;
    }

    public void setColumns(final List<TableColumn> columns) {
        this.columns = columns == null ? Collections.synchronizedList(new ArrayList<TableColumn>()) : Collections.synchronizedList(new ArrayList<TableColumn>(columns));
        // With JTable's default autoCreateColumnsFromModel, this event makes the view rebuild its
        // columns from the model.
        this.fireTableStructureChanged();
    }

    public List<T> getData() {
        if (this.data == null) {
            this.data = Collections.synchronizedList(new ArrayList<T>());
        }
        return data;
    }

    public void setData(final List<T> data) {
        this.data = data == null ? Collections.synchronizedList(new ArrayList<T>()) : Collections.synchronizedList(new ArrayList<T>(data));
        // Tells views to reread every row.
        this.fireTableDataChanged();
    }

    public void addColumn(final String name) {
        // Taken before the add, so the first column gets 0, the second 1, and so on.
        final int index = this.getColumnCount();
        this.getColumns().add(new TableColumn(index, name));
    }

    public void addColumn(final String name, final String label) {
        final int index = this.getColumnCount();
        this.getColumns().add(new TableColumn(index, name, label));
    }

    public void addColumn(final String name, final Class<?> type) {
        final int index = this.getColumnCount();
        // The name doubles as the label.
        this.getColumns().add(new TableColumn(index, name, name, type));
    }

    public void addColumn(final String name, final String label, final Class<?> type) {
        final int index = this.getColumnCount();
        this.getColumns().add(new TableColumn(index, name, label, type));
    }

    public void addColumn(final String name, final String label, final Class<?> type, final int width) {
        final int index = this.getColumnCount();
        this.getColumns().add(new TableColumn(index, name, label, type, width));
    }

    /**
     * Adiciona uma nova linha e a exibe na tabela.
     */
    public void addRow(final T row) {
        // Captured before the add, so it is the new row's position: with 3 rows the new one is
        // index 3 and the event covers 3 to 3.
        final int index = this.getRowCount();
        this.getData().add(row);
        // Array entries map to columns by position, so an array needs no more entries than there
        // are columns; a 12-character value raises a stored width of 8 to 12.
        if (row instanceof Object[] obj) {
            for (int i = 0; i < obj.length; ++i) {
                if (obj[i] != null && obj[i].toString().length() > this.getColumns().get(i).getWidth()) {
                    this.getColumns().get(i).setWidth(obj[i].toString().length());
                }
            }
        } else if (row instanceof Model) {
            try {
                // Only fields declared on the row's own class are scanned; those with @Column and
                // tableDisplay true are matched to a column by field name, and unmatched fields
                // are ignored.
                for (Field f : row.getClass().getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class) && f.getAnnotation(Column.class).tableDisplay()) {
                        f.setAccessible(true);
                        Object vl = f.get(row);
                        TableColumn tableColumn = this.getColumns().stream().filter(c -> f.getName().equals(c.getName())).findFirst().orElse(null);
                        if (vl != null && tableColumn != null && vl.toString().length() > tableColumn.getWidth()) {
                            tableColumn.setWidth(vl.toString().length());
                        }
                    }
                }
            } catch (final SecurityException | IllegalArgumentException | IllegalAccessException e) {
            }
        }
        // Fired after the row is stored, so listeners reading the model already see it.
        this.fireTableRowsInserted(index, index);
    }

    /**
     * Altera a linha e a exibe na tabela.
     */
    public void updateRow(final int rowIndex, final T row) {
        // Out-of-range indices, including any index on an empty model, are ignored with no event.
        if (this.getRowCount() > 0 && rowIndex >= 0 && rowIndex < this.getRowCount()) {
            this.getData().set(rowIndex, row);
            this.fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * Remove a linha e a deixa de exibir na tabela.
     */
    public void removeRow(final int rowIndex) {
        // Same bounds rule as updateRow: out-of-range removals do nothing.
        if (this.getRowCount() > 0 && rowIndex >= 0 && rowIndex < this.getRowCount()) {
            this.getData().remove(rowIndex);
            this.fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    public void removeAllRows() {
        if (this.getRowCount() > 0) {
            // The last index is captured before clearing; with 5 rows the event covers 0 to 4.
            final int size = this.getRowCount() - 1;
            this.getData().clear();
            this.fireTableRowsDeleted(0, size);
        }
    }

    @Override
    public int getRowCount() {
        // Reads the field directly, so a null list counts as empty without being created.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getColumnCount() {
        return columns == null ? 0 : columns.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // getColumns creates the list if missing, so the result comes from the column's stored
        // type.
        return this.getColumns() == null ? Object.class : this.getColumns().get(columnIndex).getType();
    }

    @Override
    public String getColumnName(int column) {
        // The header shows the label; the name is what the field lookups use.
        return this.getColumns() == null ? "" : this.getColumns().get(column).getLabel();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (this.getRowCount() > 0 && rowIndex >= 0 && rowIndex < this.getRowCount()) {
            Object obj = this.getData().get(rowIndex);
            if (obj instanceof Object[] row) {
                return row[columnIndex];
            } else if (obj instanceof Model) {
                // Index -1 returns the whole Model object rather than one field.
                if (columnIndex == -1) {
                    return obj;
                } else {
                    try {
                        if (this.getColumns().get(columnIndex) == null) {
                            return null;
                        }
                        Field f;
                        // Column 0 is read from a field declared on the superclass of the row's
                        // class, other columns from fields declared on the class itself; a missing
                        // field yields null.
                        if (columnIndex == 0) {
                            f = obj.getClass().getSuperclass().getDeclaredField(this.getColumns().get(columnIndex).getName());
                        } else {
                            f = obj.getClass().getDeclaredField(this.getColumns().get(columnIndex).getName());
                        }
                        if (f == null) {
                            return null;
                        } else {
                            f.setAccessible(true);
                            return f.get(obj);
                        }
                    } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (this.getRowCount() > 0 && rowIndex >= 0 && rowIndex < this.getRowCount()) {
            Object obj = this.getData().get(rowIndex);
            if (obj == null) {
                return;
            }
            // Array rows are changed in place, so the array held in data is mutated.
            if (obj instanceof Object[]) {
                ((Object[]) obj)[columnIndex] = aValue;
            } else if (obj instanceof Model) {
                try {
                    // The field is looked up on the row's own class for every column, including 0,
                    // and reflection errors are swallowed.
                    Field f = obj.getClass().getDeclaredField(this.getColumns().get(columnIndex).getName());
                    f.setAccessible(true);
                    f.set(obj, aValue);
                } catch (final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                }
            }
            // Fires whenever the index is in range and the row is not null.
            this.fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }
}
