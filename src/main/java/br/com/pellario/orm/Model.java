/*
 * Maps annotated subclasses to database rows through reflection. query builds a SELECT from
 * getTableName, setCols and setJoin, and recurses into each Column whose join is not NullModel, so
 * referenced rows arrive in the same result set; newInstance then rebuilds the object tree from
 * the aliased columns. getParams turns fields into a column-to-value map that save passes to the
 * Database insert or update script, and setValues copies such a map back onto fields. find, setId,
 * listOf and the table, autocomplete and combo box builders each open their own connection and run
 * query and newInstance.
 */
package br.com.pellario.orm;

import br.com.pellario.Database;
import br.com.pellario.autocomplete.AutoCompleteModel;
import br.com.pellario.combobox.ComboBoxModel;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.TableColumn;
import br.com.pellario.table.TableModel;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Model implements Comparable<Model>, Serializable {

    /**
     * Key column name used in the generated SQL, as the params key for id, and as the suffix of
     * the id alias table_primaryKey. getPrimaryKey reads it from a fresh instance of a referenced
     * class, so a subclass changes it by assigning a new value.
     */
    protected String primaryKey = "id";

    /**
     * Kept as Object because it arrives raw from the driver or from a params map. getId converts
     * it through its string form, so 42L and "42" both give 42L, while a non-numeric value makes
     * getId throw NumberFormatException.
     */
    private Object id;

    public Long getId() {
        return id == null ? null : Long.parseLong(id.toString());
    }

    /**
     * Loads the row with this key into this instance. It takes the first row that find returns and
     * copies every non-static field declared on the runtime class from it. When no row matches,
     * find returns null, so id is cleared and the method returns null instead of this. Fields
     * declared on Model are not copied, so id keeps the value passed in.
     */
    public <T extends Model> T setId(Object id) throws Exception {
        this.id = id;

        if (id != null) {
            Class<T> model = (Class<T>) this.getClass();
            // With key column id and id 7, this gives "<table>.id = 7", with the table name taken
            // from getTableName.
            String where = getTableName(model) + "." + primaryKey + " = " + getId();
            List<T> list = find(model, where, -1);
            if (list == null) {
                this.id = null;
                return null;
            }

            Model obj = list.get(0);

            for (Field field : model.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Field f = obj.getClass().getDeclaredField(field.getName());
                f.setAccessible(true);
                field.setAccessible(true);
                field.set(this, f.get(obj));
            }
        }

        //noinspection unchecked
        return (T) this;
    }

    /**
     * Builds the map that save turns into SQL. primaryKey maps to id. Each Column field is keyed
     * by its lowercased name, taken from the annotation or else from java2Database of the field
     * name. A plain column's value is coerced from a mismatched runtime type to the declared type,
     * so a String "12.5" in a BigDecimal field becomes 12.5. A join column is replaced by the
     * referenced object's id, and a null value is stored as null.
     */
    public <T extends Model> Map<String, Object> getParams() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(primaryKey, this.id);
        for (Field field : this.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                Column column = field.getAnnotation(Column.class);
                String name = column.name().isEmpty()
                        ? Database.java2Database(field.getName())
                        : column.name();
                field.setAccessible(true);
                Object obj = field.get(this);
                if (obj != null) {
                    // Only plain value columns are coerced, and any parse failure is rethrown with
                    // the field name added to the message.
                    if (column.join().isAssignableFrom(NullModel.class)) {
                        try {
                            if (field.getType().isAssignableFrom(String.class) && !obj.getClass().isAssignableFrom(String.class)) {
                                obj = obj.toString();
                            } else if (field.getType().isAssignableFrom(BigDecimal.class) && !obj.getClass().isAssignableFrom(BigDecimal.class)) {
                                // The value passes through a double on the way, so it carries no
                                // more precision than a double holds.
                                obj = BigDecimal.valueOf(Double.valueOf(obj.toString()));
                            } else if ((field.getType().isAssignableFrom(Boolean.class) && !obj.getClass().isAssignableFrom(Boolean.class))
                                    || (field.getType().isAssignableFrom(boolean.class) && !obj.getClass().isAssignableFrom(boolean.class))) {
                                // "sim", "true" and "yes" in any case, or exactly "1", give true.
                                // Anything else, such as "0" or "no", gives false rather than an
                                // error.
                                obj = obj.toString().equalsIgnoreCase("sim")
                                        || obj.toString().equalsIgnoreCase("true")
                                        || obj.toString().equalsIgnoreCase("yes")
                                        || obj.toString().equals("1");
                            } else if ((field.getType().isAssignableFrom(Double.class) && !obj.getClass().isAssignableFrom(Double.class))
                                    || (field.getType().isAssignableFrom(double.class) && !obj.getClass().isAssignableFrom(double.class))) {
                                obj = Double.parseDouble(obj.toString());
                            } else if ((field.getType().isAssignableFrom(Float.class) && !obj.getClass().isAssignableFrom(Float.class))
                                    || (field.getType().isAssignableFrom(float.class) && !obj.getClass().isAssignableFrom(float.class))) {
                                obj = Float.parseFloat(obj.toString());
                            } else if ((field.getType().isAssignableFrom(Long.class) && !obj.getClass().isAssignableFrom(Long.class))
                                    || (field.getType().isAssignableFrom(long.class) && !obj.getClass().isAssignableFrom(long.class))) {
                                obj = Long.parseLong(obj.toString());
                            } else if ((field.getType().isAssignableFrom(Integer.class) && !obj.getClass().isAssignableFrom(Integer.class))
                                    || (field.getType().isAssignableFrom(int.class) && !obj.getClass().isAssignableFrom(int.class))) {
                                obj = Integer.parseInt(obj.toString());
                            }
                        } catch (Exception ex) {
                            throw new Exception("Valor do campo [" + field.getName() + "] não corresponde ao tipo.\n" + ex.getMessage());
                        }
                    }
                }
                // A join column stores the referenced row's key. extractId returns null for a null
                // reference, so the foreign key is written as null.
                if (!column.join().isAssignableFrom(NullModel.class)) {
                    params.put(name.toLowerCase(), extractId((Model) obj));
                } else {
                    params.put(name.toLowerCase(), obj);
                }
            }
        }
        return params;
    }

    /**
     * Copies a map keyed by column names onto fields. Each key goes through database2Java and is
     * matched only against fields declared on the runtime class, and unmatched keys are skipped.
     * Numbers are converted to the field's numeric type, so a Double 2.9 into an int field gives
     * 2. For String fields, other values become their toString. Any other mismatch reaches
     * Field.set, which throws IllegalArgumentException.
     */
    public void setValues(Map<String, Object> params) throws Exception {
        // id is declared on Model, not on the subclass, so the field search below never finds it
        // and it has to be set here.
        if (params.containsKey(primaryKey)) {
            id = params.get(primaryKey);
        }

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Field field = Arrays.stream(this.getClass().getDeclaredFields()).filter(f -> f.getName().equals(Database.database2Java(entry.getKey()))).findFirst().orElse(null);
            if (field != null) {
                field.setAccessible(true);
                Object value = params.get(entry.getKey());
                if (value instanceof Number num) {
                    if (field.getType().isAssignableFrom(Long.class) || field.getType().isAssignableFrom(long.class)) {
                        value = num.longValue();
                    } else if (field.getType().isAssignableFrom(Integer.class) || field.getType().isAssignableFrom(int.class)) {
                        value = num.intValue();
                    } else if (field.getType().isAssignableFrom(Double.class) || field.getType().isAssignableFrom(double.class)) {
                        value = num.doubleValue();
                    } else if (field.getType().isAssignableFrom(Float.class) || field.getType().isAssignableFrom(float.class)) {
                        value = num.floatValue();
                    } else if (field.getType().isAssignableFrom(BigDecimal.class)) {
                        value = BigDecimal.valueOf(num.doubleValue());
                    }
                }
                if (field.getType().isAssignableFrom(String.class)) {
                    if (value != null && !value.getClass().isAssignableFrom(String.class)) {
                        value = value.toString();
                    }
                }
                field.set(this, value);
            }
        }
    }

    /**
     * Inserts when id is null and updates otherwise. The value Database.executeUpdate returns
     * becomes the new id, and getId returns it as a Long.
     */
    public <T extends Model> Long save() throws Exception {
        Map<String, Object> params = this.getParams();
        String sql;
        if (this.id == null) {
            sql = Database.insertScript(getTableName(getClass()), primaryKey, params);
        } else {
            sql = Database.updateScript(getTableName(getClass()), primaryKey, params);
        }
        id = Database.executeUpdate(sql);
        return this.getId();
    }

    /**
     * Requires a key. id is cleared once the statement has run, whatever the result. The method
     * returns true when executeUpdate gives a non-null value of at least zero.
     */
    public boolean delete() throws Exception {
        if (this.id == null) {
            throw new Exception("Identificador nulo.");
        }
        String sql = "DELETE FROM " + getTableName(getClass())
                + " WHERE " + primaryKey + "='" + this.getId() + "'";

        Long ret = Database.executeUpdate(sql);
        this.id = null;
        return ret != null && ret > -1L;
    }

    public <T extends Model> List<T> findAll() throws Exception {
        //noinspection unchecked
        return find((Class<T>) this.getClass(), null, -1);
    }

    /**
     * Rows of model filtered by this object's table and key. The WHERE names this table, so it can
     * only match when model's query joins this table through a Column. The method returns null
     * when id is null or no row matches.
     */
    public <T extends Model> List<T> listOf(Class<T> model) throws Exception {
        if (this.id == null) {
            return null;
        }
        String where = getTableName(getClass()) + "." + primaryKey + "=" + this.getId();
        return find(model, where, -1);
    }

    public <T extends Model> TableModel getTableModel() throws Exception {
        //noinspection unchecked
        return getTableModel((Class<T>) this.getClass());
    }

    /**
     * Column 0 is a fixed "Código" key column of width 6. Each Column field with tableDisplay
     * follows, labelled by label or else name, with a starting width equal to the field name's
     * length; newInstance widens these to the longest trimmed value it reads. Rows are every row
     * of model when it is this class or a subclass, the rows linked to this object when model is
     * another class and id is set, and none when id is null.
     */
    public <T extends Model> TableModel getTableModel(Class<T> model) throws Exception {
        List<TableColumn> columns = new ArrayList<>();
        List<T> data = Collections.synchronizedList(new ArrayList<>());

        columns.add(new TableColumn(0, primaryKey, "Código", Long.class, 6));
        int index = 1;
        for (Field field : model.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class) && field.getAnnotation(Column.class).tableDisplay()) {
                Column column = field.getAnnotation(Column.class);
                String label = column.label().isEmpty()
                        ? column.name()
                        : column.label();
                columns.add(new TableColumn(index, field.getName(), label, field.getType(), field.getName().length()));
                index++;
            }
        }
        String where = null;
        // isAssignableFrom is true when model is this class or a subclass, so where stays null and
        // every row is loaded.
        if (!this.getClass().isAssignableFrom(model) && this.id != null) {
            where = getTableName(this.getClass()) + "." + primaryKey + "=" + this.getId();
        } else if (!this.getClass().isAssignableFrom(model) && this.id == null) {
            return new TableModel<>(columns, data);
        }

        String query = query(model, where);

        try (Connection conn = Database.openConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(query)) {

            while (rs.next()) {
                data.add(newInstance(model, rs, columns));
            }
        }

        return new TableModel<>(columns, data);
    }

    /**
     * Returns at once and fills the list on a new thread. endLoad is called on both the success
     * path and the error path, after the error is shown.
     */
    public <T extends Model> AutoCompleteModel<T> getAutoCompleteModel() {
        AutoCompleteModel<T> listModel = new AutoCompleteModel<>();

        Class<T> model = (Class<T>) this.getClass();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Connection conn = Database.openConnection();
                     Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery(query(model, null))) {

                    while (rs.next()) {
                        T obj = newInstance(model, rs);
                        listModel.add(obj);
                    }

                    listModel.endLoad();
                } catch (Exception ex) {
                    OptionPane.error(ex);
                    listModel.endLoad();
                }
            }
        }).start();

        return listModel;
    }

    /**
     * Loads synchronously. The width grows to the longest toString length seen. On error the
     * message is shown and the partly filled model is returned.
     */
    public <T extends Model> ComboBoxModel<T> getComboBoxModel() {
        ComboBoxModel<T> comboModel = new ComboBoxModel<>();

        Class<T> model = (Class<T>) this.getClass();

        try (Connection conn = Database.openConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(query(model, null))) {

            while (rs.next()) {
                T obj = newInstance(model, rs);
                comboModel.addElement(obj);
                comboModel.setWidth(Math.max(comboModel.getWidth(), obj.toString().length()));
            }
        } catch (Exception ex) {
            OptionPane.error(ex);
        }

        return comboModel;
    }

    public <T extends Model> Class<?> getType(String fieldName) {
        return getType(this.getClass(), fieldName);
    }

    /**
     * Looks only at fields declared directly on model, so an inherited or unknown field gives
     * Object.class.
     */
    public <T extends Model> Class<?> getType(Class<T> model, String fieldName) {
        try {
            Field field = model.getDeclaredField(fieldName);
            return field.getType();
        } catch (NoSuchFieldException | SecurityException ex) {
            return Object.class;
        }
    }

    public <T extends Model> boolean isNotNull(String fieldName) {
        return isNotNull(this.getClass(), fieldName);
    }

    /**
     * Returns false when the field is missing or has no Column annotation.
     */
    public <T extends Model> boolean isNotNull(Class<T> model, String fieldName) {
        try {
            Field field = model.getDeclaredField(fieldName);
            if (!field.isAnnotationPresent(Column.class)) {
                return false;
            }
            return field.getAnnotation(Column.class).isNotNull();
        } catch (NoSuchFieldException | SecurityException ex) {
            return false;
        }
    }

    public <T extends Model> String getLabel(String fieldName) {
        return getLabel(this.getClass(), fieldName);
    }

    /**
     * Returns null when the field is missing or has no Column annotation, and the annotation's
     * label otherwise, which may be empty.
     */
    public <T extends Model> String getLabel(Class<T> model, String fieldName) {
        try {
            Field field = model.getDeclaredField(fieldName);
            if (!field.isAnnotationPresent(Column.class)) {
                return null;
            }
            return field.getAnnotation(Column.class).label();
        } catch (NoSuchFieldException | SecurityException ex) {
            return null;
        }
    }

    public <T extends Model> String[] getDefaultValues(String fieldName) {
        return getDefaultValues(this.getClass(), fieldName);
    }

    /**
     * Returns an empty array, never null, when the field is missing or has no Column annotation.
     */
    public <T extends Model> String[] getDefaultValues(Class<T> model, String fieldName) {
        try {
            Field field = model.getDeclaredField(fieldName);
            if (field.isAnnotationPresent(Column.class)) {
                return field.getAnnotation(Column.class).defaultValues();
            }
            return new String[0];
        } catch (NoSuchFieldException | SecurityException ex) {
            return new String[0];
        }
    }

    /**
     * A positive maxResults caps the rows through setMaxRows, and zero or a negative value means
     * no cap. No rows gives null, not an empty list, and setId and listOf pass that on.
     */
    protected <T extends Model> List<T> find(Class<T> model, String where, int maxResults) throws Exception {
        List<T> list = new ArrayList<>();
        try (Connection conn = Database.openConnection();
             Statement st = conn.createStatement()) {
            if (maxResults > 0) {
                st.setMaxRows(maxResults);
            }
            try (ResultSet rs = st.executeQuery(query(model, where))) {
                while (rs.next()) {
                    T obj = newInstance(model, rs);
                    list.add(obj);
                }
            }
        }

        return list.isEmpty() ? null : list;
    }

    /**
     * Reads the private id through the field declared on obj's direct superclass. Returns null for
     * a null obj or when that superclass is not assignable from Model.
     */
    private <T extends Model> Object extractId(T obj) throws Exception {
        if (obj == null) {
            return null;
        }
        Class model = obj.getClass().getSuperclass();
        if (model.isAssignableFrom(Model.class)) {
            Field field = model.getDeclaredField("id");
            field.setAccessible(true);
            return field.get(obj);
        }
        return null;
    }

    /**
     * Uses the Table annotation value when present, and otherwise java2Database of the class's
     * simple name.
     */
    private static <T extends Model> String getTableName(Class<T> model) {
        return model.isAnnotationPresent(Table.class)
                ? model.getAnnotation(Table.class).value()
                : Database.java2Database(model.getSimpleName());
    }

    /**
     * Creates model with its no-argument constructor, which must be accessible, and reads
     * primaryKey from the field on its direct superclass, so a key the referenced class assigns
     * itself is picked up.
     */
    private <T extends Model> String getPrimaryKey(Class<T> model) throws Exception {
        Field field = model.getSuperclass().getDeclaredField("primaryKey");
        field.setAccessible(true);
        return (String) field.get(model.newInstance());
    }

    private <T extends Model> T newInstance(Class<T> model, ResultSet rs) throws Exception {
        return newInstance(model, rs, null);
    }

    /**
     * Reads the key from the alias table_primaryKey, built with this instance's primaryKey. A null
     * key returns null, so a join whose CASE gave NULL becomes a null reference field. Otherwise
     * the method creates the object, sets id, and fills each Column field: plain fields from
     * alias(table, name), and join fields by recursing with the field's type. columns is null
     * except in getTableModel.
     */
    private <T extends Model> T newInstance(Class<T> model, ResultSet rs, List<TableColumn> columns) throws Exception {
        String table = getTableName(model);
        String idColumn = table + "_" + primaryKey;
        Object idValue = Database.toValue(rs, idColumn);

        if (idValue != null) {
            T obj = model.newInstance();
            // No setAccessible is needed here: the call runs inside Model, where the private id is
            // declared.
            model.getSuperclass().getDeclaredField("id").set(obj, idValue);

            for (Field field : model.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    Column column = field.getAnnotation(Column.class);
                    String name = column.name().isEmpty() ? Database.java2Database(field.getName()) : column.name();


                    TableColumn tableColumn = getTableColumn(columns, field.getName());

                    field.setAccessible(true);
                    if (field.getAnnotation(Column.class).join().isAssignableFrom(NullModel.class)) {
                        Object o = Database.toValue(rs, alias(table, name));
                        // A column that starts at width 4 grows to 12 when a value trims to 12
                        // characters. Shorter values never shrink it.
                        if (tableColumn != null && o != null && o.toString().trim().length() > tableColumn.getWidth()) {
                            tableColumn.setWidth(o.toString().trim().length());
                        }
                        field.set(obj, o);
                    } else {
                        Object o = newInstance((Class<? extends Model>) field.getType(), rs, columns);
                        if (tableColumn != null && o != null && o.toString().trim().length() > tableColumn.getWidth()) {
                            tableColumn.setWidth(o.toString().trim().length());
                        }
                        field.set(obj, o);
                    }
                }
            }
            return obj;
        }

        return null;
    }

    /**
     * Matches names ignoring case, and returns null when columns is null, as it is on the find and
     * combo box paths.
     */
    private TableColumn getTableColumn(List<TableColumn> columns, String name) {
        if (columns != null && name != null) {
            for (TableColumn column : columns) {
                if (column.getName().equalsIgnoreCase(name)) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Produces "SELECT t.id AS t_id, t.col AS t_col, … FROM t JOIN … WHERE …". The WHERE part is
     * left out when where is null.
     */
    private <T extends Model> String query(Class<T> model, String where) throws Exception {
        String table = getTableName(model);
        String join = setJoin(model);
        String cols = table + "." + primaryKey + " AS " + table + "_" + primaryKey;
        cols += setCols(model);

        return "SELECT " + cols + " FROM " + table + join + (where == null ? "" : " WHERE " + where);
    }

    /**
     * Apelido da coluna na consulta, no limite de 31 caracteres dos nomes do Firebird 3.
     */
    private static String alias(String table, String name) {
        // For example, "cliente_endereco" plus "_" plus "data_ultima_atualizacao" is 40
        // characters, which is cut to the first 31.
        String alias = table + "_" + name;
        return alias.length() > 31 ? alias.substring(0, 31) : alias;
    }

    /**
     * For each Column field, adds "table.name AS alias". A join field also adds the referenced key
     * under the alias tableRef_idRef, then recurses into the referenced class, mirroring setJoin
     * so each selected column has its table joined.
     */
    private <T extends Model> String setCols(Class<T> model) throws Exception {
        String table = getTableName(model);
        String cols = "";

        for (Field field : model.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                String name = field.getAnnotation(Column.class).name().isEmpty()
                        ? Database.java2Database(field.getName())
                        : field.getAnnotation(Column.class).name();
                cols += ", " + table + "." + name + " AS " + alias(table, name);
            }

            if (field.isAnnotationPresent(Column.class)
                    && !field.getAnnotation(Column.class).join().isAssignableFrom(NullModel.class)) {

                Column column = field.getAnnotation(Column.class);
                String name = column.name().isEmpty() ? Database.java2Database(field.getName()) : column.name();
                Class<T> ref = (Class<T>) (Class) column.join();

                String tableRef = getTableName(ref);
                String idRef = getPrimaryKey(ref);
                // setJoin always joins some row, so when the foreign key is null the CASE turns
                // the borrowed row's key into NULL, and newInstance then returns null for that
                // reference.
                cols += ", CASE WHEN " + table + "." + name + " IS NULL THEN NULL ELSE " + tableRef + "." + idRef + " END AS " + tableRef + "_" + idRef;
                cols += setCols(ref);
            }
        }
        return cols;
    }

    private <T extends Model> String setJoin(Class<T> model) throws Exception {
        String table = getTableName(model);
        String join = "";
        for (Field field : model.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)
                    && !field.getAnnotation(Column.class).join().isAssignableFrom(NullModel.class)) {

                Column column = field.getAnnotation(Column.class);
                String name = column.name().isEmpty() ? Database.java2Database(field.getName()) : column.name();
                Class<T> ref = (Class<T>) (Class) column.join();

                String tableRef = getTableName(ref);
                String idRef = getPrimaryKey(ref);
                // This is an inner join. A null foreign key is pointed at the smallest key of the
                // referenced table so the parent row is kept. If that table is empty, MIN is NULL,
                // nothing matches and the parent row is dropped.
                join += " JOIN " + tableRef + " ON CASE WHEN " + table + "." + name + " IS NULL THEN (SELECT MIN(" + tableRef + "." + idRef + ") FROM " + tableRef + ") ELSE " + table + "." + name + " END = " + tableRef + "." + idRef;
                join += setJoin(ref);
            }
        }
        return join;
    }

    /**
     * Depends only on id, matching equals. Every instance with a null id gets the same hash.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.id);
        return hash;
    }

    /**
     * Two objects are equal only if they have the same runtime class and equal ids, so two unsaved
     * objects of one class are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Model other = (Model) obj;
        return Objects.equals(this.id, other.id);
    }

    @Override
    public int compareTo(Model o) {
        if (o == null) {
            return 1;
        }
        return toString().compareToIgnoreCase(o.toString());
    }

}
