package br.com.pellario.table;

/**
 * Coluna do {@link TableModel}: nome do campo, rótulo, tipo e largura em caracteres.
 */
public class TableColumn {

    private final String name;
    private final String label;
    private final Class<?> type;
    private int width;

    public TableColumn(int index, String name) {
        this(index, name, name);
    }

    public TableColumn(int index, String name, String label) {
        this(index, name, label, Object.class);
    }

    public TableColumn(int index, String name, String label, Class<?> type) {
        this(index, name, label, type, label == null ? 0 : label.length());
    }

    public TableColumn(int index, String name, String label, Class<?> type, int width) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Class<?> getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Texto com a largura da coluna, usado pela {@link Table} para medir a coluna: o rótulo ou, se
     * o maior valor tem mais caracteres, um algarismo por caractere; mais dois algarismos para a
     * borda da célula e o cabeçalho em negrito.
     */
    @Override
    public String toString() {
        String text = label == null ? "" : label;
        StringBuilder sb = new StringBuilder(width > text.length() ? "" : text);
        while (sb.length() < Math.max(text.length(), width) + 2) {
            sb.append('0');
        }
        return sb.toString();
    }
}
