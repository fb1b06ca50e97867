/*
 * Static JDBC helpers for one database chosen by Config settings, with defaults when a setting is
 * empty. Each method opens its own connection through openConnection and closes it in
 * try-with-resources, so no connection is shared between calls. Query results become lists of
 * maps, table models or autocomplete models, and toValue picks the Java type for each column from
 * its SQL type. INSERT and UPDATE text is built from column maps, with values quoted by literal. A
 * table can be copied to the database named by db.name.migrate, and a whole schema with its data
 * can be written to an SQL script and replayed from it.
 */
package br.com.pellario;

import br.com.pellario.autocomplete.AutoCompleteModel;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.TableModel;
import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.text.TimeFormatter;
import br.com.pellario.text.TimestampFormatter;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Database {

  /**
   * URL prefixes that getURL searches. A prefix is chosen when its text contains the lower-cased
   * db.jdbc value, so "firebird" picks the first and "mysql" the second. The last character of the
   * chosen prefix (':' or '/') is reused between host and database name.
   */
  public static final String[] JDBC = new String[]{
    "jdbc:firebirdsql:",
    "jdbc:mysql://",
    "jdbc:postgresql://",
    "jdbc:derby:",
    "jdbc:oracle:thin:"
  };

  /**
   * Read once when the class loads. An empty setting falls back to the literal default. The
   * default DB_NAME is data.fdb resolved against the working directory at that moment.
   */
  protected static String DB_JDBC = Config.get("db.jdbc").isEmpty() ? "firebird" : Config.get("db.jdbc");
  protected static String DB_HOST = Config.get("db.host").isEmpty() ? "localhost" : Config.get("db.host");
  protected static String DB_NAME = Config.get("db.name").isEmpty() ? new File("data.fdb").getAbsolutePath() : Config.get("db.name");
  protected static String DB_USER = Config.get("db.user").isEmpty() ? "sysdba" : Config.get("db.user");
  protected static String DB_PASS = Config.get("db.pass").isEmpty() ? "masterkey" : Config.get("db.pass");

  private static String getURL(String dbname) throws SQLException {
    String name = dbname;
    String url = null;

    for (String driverUrl : JDBC) if (driverUrl.contains(DB_JDBC.toLowerCase())) {
      // File-based engines get an absolute path, resolved against the current working directory.
      if (DB_JDBC.equalsIgnoreCase("firebird")) name = new File(name).getAbsolutePath();
      if (DB_JDBC.equalsIgnoreCase("derby")) name = new File(name).getAbsolutePath();
      url = driverUrl + DB_HOST + driverUrl.substring(driverUrl.length() - 1) + name;
    }

    if (url != null && !url.contains("null")) return url;
    else throw new SQLException("Falta parâmetro na URL[" + url + "].");
  }

  private static String getURL() throws SQLException {
    return getURL(DB_NAME);
  }

  /**
   * Returns a new connection on each call, and the caller must close it.
   */
  public static Connection openConnection() throws SQLException {
    return DriverManager.getConnection(getURL(), DB_USER, DB_PASS);
  }

  public static void exportData(String table) throws SQLException {
    exportData(table, null);
  }

  /**
   * Copies one table from the configured database to db.name.migrate, using the same user and
   * password. It finds the primary key, builds CREATE TABLE from column metadata, and creates the
   * table plus a sequence seq_<table>_<pk> if the target lacks them. It then inserts source rows
   * whose key is above the target's current maximum and updates rows at or below it. fromWhere is
   * appended as written right after the generated condition, or right after the table name when
   * the target is empty.
   */
  public static void exportData(String table, String fromWhere) throws SQLException {
    String toURL = getURL(Config.get("db.name.migrate"));
    List<String> cols = new ArrayList(), paramsInsert = new ArrayList(), paramsUpdate = new ArrayList();
    String columnId = null;

    try (Connection conn = openConnection(); ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table)) {
      // Column 4 of getPrimaryKeys is COLUMN_NAME. Only the first key column returned is used, so
      // a composite key is treated as its first column.
      if (rs.next()) columnId = rs.getString(4).toLowerCase().trim();
    }

    if (columnId == null) throw new SQLException("Tabela [" + table + "] não possui chave primária.");

    String create = "CREATE TABLE " + table + " (";
    String sequence = "seq_" + table + "_" + columnId;

    // getColumns positions used below: 4 COLUMN_NAME, 5 DATA_TYPE, 6 TYPE_NAME, 7 COLUMN_SIZE, 9
    // DECIMAL_DIGITS, 18 IS_NULLABLE, 23 IS_AUTOINCREMENT.
    try (Connection conn = openConnection(); ResultSet rs = conn.getMetaData().getColumns(null, null, table, "%")) {
      while (rs.next()) {
        String name = rs.getString(4).toLowerCase();
        String type = rs.getString(6);
        // Example: NUMERIC with size 15 and 2 digits becomes "NUMERIC(15,2)". A VARCHAR of size 60
        // (next line) becomes "VARCHAR(60)".
        if (rs.getInt(5) == Types.DECIMAL || rs.getInt(5) == Types.DOUBLE || rs.getInt(5) == Types.FLOAT || rs.getInt(5) == Types.NUMERIC) type += "(" + rs.getInt(7) + "," + rs.getInt(9) + ")";
        if (rs.getInt(5) == Types.CHAR || rs.getInt(5) == Types.LONGNVARCHAR || rs.getInt(5) == Types.NCHAR || rs.getInt(5) == Types.NVARCHAR || rs.getInt(5) == Types.VARCHAR) type += "(" + rs.getInt(7) + ")";

        // The key is kept out of cols so the statements can bind it first for INSERT and last for
        // UPDATE.
        if (!name.equalsIgnoreCase(columnId)) {
          cols.add(name);
          paramsInsert.add("?");
          paramsUpdate.add(name + " = ?");
        }

        if (name.equalsIgnoreCase(columnId)) create += name + " " + type + " NOT NULL PRIMARY KEY" + (rs.getString(23).equalsIgnoreCase("yes") ? " AUTO_INCREMENT" : "") + ",";
        else create += name + " " + type + (rs.getString(18).equalsIgnoreCase("yes") ? "" : " NOT NULL") + ",";
      }
      // Replaces the trailing comma left by the loop with the closing parenthesis.
      create = create.substring(0, create.length() - 1) + ")";
    }

    boolean exist = false;
    // Compares TABLE_NAME (column 3) ignoring case, because engines differ in how they store
    // identifier case.
    try (Connection conn = DriverManager.getConnection(toURL, DB_USER, DB_PASS); ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
      while (rs.next()) if (table.equalsIgnoreCase(rs.getString(3))) {
          exist = true;
          break;
        }
    }

    // The new sequence restarts at the source table's current maximum key, read over a second
    // connection to the source.
    if (!exist) try (
      Connection conn = DriverManager.getConnection(toURL, DB_USER, DB_PASS); Statement st = conn.createStatement(); Connection conn2 = openConnection(); Statement st2 = conn2.createStatement(); ResultSet rs = st2.executeQuery("SELECT MAX(" + columnId + ") FROM " + table)) {
      st.execute(create);
      st.execute("CREATE SEQUENCE " + sequence);
      if (rs.next()) st.execute("ALTER SEQUENCE " + sequence + " RESTART WITH " + rs.getObject(1));
    }

    // Target maximum key. It is null when the target table has no rows, so every source row is
    // inserted and the update phase is skipped.
    Object max = null;
    try (Connection conn = DriverManager.getConnection(toURL, DB_USER, DB_PASS); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(" + columnId + ") FROM " + table)) {
      if (rs.next()) {
        max = rs.getObject(1);
      }
    }

    String where = "";

    // The value is concatenated through its toString. Example: max 120 gives " WHERE id > 120 ".
    if (max != null) where = " WHERE " + columnId + " > " + max + " ";

    // Example: table client, key id, cols [name, city] gives "SELECT id, name, city FROM client
    // WHERE id > 120 " and "INSERT INTO client(id, name, city) VALUES (?, ?, ?)".
    String query = "SELECT " + columnId + ", " + Utils.implode(", ", cols) + " FROM " + table + (fromWhere != null && !fromWhere.isEmpty() ? where + fromWhere : where);
    String sql = "INSERT INTO " + table + "(" + columnId + ", " + Utils.implode(", ", cols) + ") VALUES (?, " + Utils.implode(", ", paramsInsert) + ")";

    System.out.println(query);
    System.out.println(sql);

    try (
      Connection fromConn = openConnection(); Connection toConn = DriverManager.getConnection(toURL, DB_USER, DB_PASS); Statement fromST = fromConn.createStatement(); ResultSet fromRS = fromST.executeQuery(query); PreparedStatement toInsert = toConn.prepareStatement(sql)) {
      // The key is bound at position 1 and cols.get(i) at i + 2, matching the column order in sql.
      // Rows are inserted one statement at a time.
      while (fromRS.next()) {
        toInsert.setObject(1, toValue(fromRS, columnId));
        for (int i = 0; i < cols.size(); i++) toInsert.setObject(i + 2, toValue(fromRS, cols.get(i)));
        toInsert.executeUpdate();
      }
    }

    // Rows already in the target's key range are overwritten with current source values instead of
    // being inserted again.
    if (max != null) {
      where = " WHERE " + columnId + " <= " + max + " ";
      query = "SELECT " + columnId + ", " + Utils.implode(", ", cols) + " FROM " + table + (fromWhere != null && !fromWhere.isEmpty() ? where + fromWhere : where);
      // Example: "UPDATE client SET name = ?, city = ? WHERE id = ?".
      sql = "UPDATE " + table + " SET " + Utils.implode(", ", paramsUpdate) + " WHERE " + columnId + " = ?";

      System.out.println(query);
      System.out.println(sql);

      try (
        Connection fromConn = openConnection(); Connection toConn = DriverManager.getConnection(toURL, DB_USER, DB_PASS); Statement fromST = fromConn.createStatement(); ResultSet fromRS = fromST.executeQuery(query); PreparedStatement toUpdate = toConn.prepareStatement(sql)) {
        while (fromRS.next()) {
          // Non-key values take positions 1..n, and the key takes n + 1 to fill the placeholder in
          // the WHERE clause.
          int index = 1;
          for (String col : cols) {
            toUpdate.setObject(index, toValue(fromRS, col));
            index++;
          }
          toUpdate.setObject(index, toValue(fromRS, columnId));
          toUpdate.executeUpdate();
        }
      }
    }
  }

  /**
   * Runs one statement with generated keys requested. It returns column 1 of the first
   * generated-key row as a Long, or null when the driver reports none.
   */
  public static Long executeUpdate(String sql) throws Exception {
    try (Connection conn = openConnection(); Statement st = conn.createStatement()) {
      st.execute(sql, Statement.RETURN_GENERATED_KEYS);
      try (ResultSet rs = st.getGeneratedKeys()) {
        if (rs.next()) return rs.getLong(1);
        else return null;
      }
    }
  }

  /**
   * Builds one TreeMap per row, so keys come out in alphabetical order. The key is the lower-cased
   * column name, but the value is read by column label. With "SELECT name AS n", the key is "name"
   * and the value is read through "n". Columns whose names collide after lower-casing overwrite
   * each other.
   */
  public static List<Map<String, Object>> executeQuery(String query) throws SQLException {
    List<Map<String, Object>> list = new ArrayList();

    try (
      Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
      while (rs.next()) {
        Map<String, Object> map = new TreeMap();
        for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
          map.put(rs.getMetaData().getColumnName(i + 1).toLowerCase(), toValue(rs, rs.getMetaData().getColumnLabel(i + 1)));
        }
        list.add(map);
      }
    }
    return list;
  }

  public static TableModel getTableModel(final String query) {
    return getTableModel(query, false);
  }

  /**
   * With fast set, the model is filled on a new thread and returned at once, still empty, so rows
   * arrive after the caller has it. Otherwise it is full on return. Failures are shown by
   * OptionPane.error instead of being thrown, in both modes.
   */
  public static TableModel getTableModel(final String query, boolean fast) {
    final TableModel model = new TableModel();

    if (fast) new Thread(new Runnable() {
      @Override
      public void run() {
        buildTableModel(model, query);
      }
    }).start();
    else Database.buildTableModel(model, query);

    return model;
  }

  public static AutoCompleteModel<Map<String, Object>> getAutoCompleteModel(final String query, final String columnToString) {
    return getAutoCompleteModel(query, columnToString, false);
  }

  /**
   * Same threading choice as getTableModel. The builder calls model.endLoad only after the last
   * row has been added.
   */
  public static AutoCompleteModel<Map<String, Object>> getAutoCompleteModel(final String query, final String columnToString, boolean fast) {
    final AutoCompleteModel<Map<String, Object>> model = new AutoCompleteModel();

    if (fast) new Thread(new Runnable() {
      @Override
      public void run() {
        buildAutoCompleteModel(model, columnToString, query);
      }
    }).start();
    else Database.buildAutoCompleteModel(model, columnToString, query);

    return model;
  }

  /**
   * Looks up the first primary key column. columnId stays null if the table has none, and the
   * four-argument overload then rejects it.
   */
  public static String insertScript(String table, Map<String, Object> params) throws SQLException {
    String columnId = null;
    try (Connection conn = openConnection(); ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table)) {
      if (rs.next()) columnId = rs.getString(4).toLowerCase();
    }
    return insertScript(table, columnId, params);
  }

  /**
   * Under a Firebird URL, it takes the first generator whose lower-cased name contains the table
   * name. Example: table "item" matches both "gen_item_id" and "gen_order_item_id", whichever is
   * returned first. Errors while reading generators are printed to stderr and leave sequence null.
   */
  public static String insertScript(String table, String columnId, Map<String, Object> params) throws SQLException {
    String sequence = null;
    if (getURL().contains("firebird")) {
      String query = "SELECT RDB$GENERATOR_NAME FROM RDB$GENERATORS";
      try (Connection conn = openConnection(); Statement st = conn.createStatement()) {
        try (ResultSet rs = st.executeQuery(query)) {
          while (rs.next()) if (rs.getString(1).toLowerCase().contains(table.toLowerCase())) {
              sequence = rs.getString(1).toLowerCase().trim();
              break;
            }
        }
      } catch (SQLException ex) {
        System.err.println(ex);
      }
    }

    return insertScript(table, columnId, params, sequence);
  }

  /**
   * Builds literal INSERT text. The key entry is set aside, and every other entry becomes a
   * column. A value whose text is "true" or "false" becomes 1 or 0. Null, empty text or "null" in
   * any case becomes SQL null. Anything else is quoted by literal, so 1 becomes '1'. Column order
   * follows the map's iteration order.
   */
  public static String insertScript(String table, String columnId, Map<String, Object> params, String sequenceName) throws SQLException {
    if (columnId == null) throw new SQLException("Tabela não possui chave primária.");

    List<String> cols = new ArrayList();
    List<Object> vals = new ArrayList();
    Object id = null;

    for (Map.Entry<String, Object> entry : params.entrySet()) if (!entry.getKey().equalsIgnoreCase(columnId)) {
        cols.add(entry.getKey());
        Object value = entry.getValue();
        if (value != null) switch (value.toString()) {
            case "true":
              value = 1;
              break;
            case "false":
              value = 0;
              break;
          }
        vals.add((value == null || value.toString().isEmpty() || value.toString().equalsIgnoreCase("null") ? "null" : literal(value)));
      } else id = entry.getValue();

    String col = "";
    for (int i = 0; i < cols.size(); i++) col += cols.get(i) + (i + 1 == cols.size() ? "" : ", ");

    String val = "";
    // vals and cols always have the same size, so testing cols.size() places the separators
    // correctly for vals as well.
    for (int i = 0; i < vals.size(); i++) val += vals.get(i) + (i + 1 == cols.size() ? "" : ", ");

    // With a sequence on Firebird, the key column is always added, with the given id or
    // GEN_ID(sequence, 1) to draw the next value. Without a sequence, it is added only when an id
    // was given. In every other case the key is left out. The id is appended as its text without
    // quoting.
    if (sequenceName != null && getURL().contains("firebird")) {
      col += ", " + columnId;
      val += (id == null ? ", GEN_ID(" + sequenceName.toLowerCase().trim() + ", 1)" : ", " + id);
    } else if (sequenceName == null && id != null) {
      col += ", " + columnId;
      val += ", " + id;
    }
    String sql = "INSERT INTO " + table + "(" + col + ") VALUES (" + val + ")";
    return sql;
  }

  public static String updateScript(String table, Map<String, Object> params) throws SQLException {
    String columnId = null;
    try (Connection conn = openConnection(); ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table)) {
      if (rs.next()) columnId = rs.getString(4).toLowerCase();
    }
    return updateScript(table, columnId, params);
  }

  /**
   * Example: {id=5, name="O'Neil"} gives "UPDATE t SET name = 'O''Neil' WHERE id = '5'". Values
   * are converted the same way as in insertScript. The key entry must be present and non-null, or
   * an SQLException is thrown.
   */
  public static String updateScript(String table, String columnId, Map<String, Object> params) throws SQLException {
    if (columnId == null) throw new SQLException("Tabela não possui chave primária.");

    Object idValue = null;
    List<String> cols = new ArrayList();

    for (Map.Entry<String, Object> entry : params.entrySet()) {
      Object value = entry.getValue();
      if (entry.getKey().equalsIgnoreCase(columnId)) {
        idValue = value;

      } else {
        if (value != null) switch (value.toString()) {
            case "true":
              value = 1;
              break;
            case "false":
              value = 0;
              break;
          }
        cols.add(entry.getKey() + " = " + (value == null || value.toString().isEmpty() || value.toString().equalsIgnoreCase("null") ? "null" : literal(value)));
      }
    }
    if (idValue == null) throw new SQLException("Falta o parâmetro identificador do regsitro.");

    String col = "";
    for (int i = 0; i < cols.size(); i++) col += cols.get(i) + (i + 1 == cols.size() ? "" : ", ");

    String sql = "UPDATE " + table + " SET " + col + " WHERE " + columnId + " = " + literal(idValue);
    return sql;
  }

  /**
   * Single quotes are doubled for every engine. Example: O'Neil becomes 'O''Neil'. Under a MySQL
   * URL, backslashes are doubled as well, because MySQL treats backslash as an escape inside
   * string literals.
   */
  private static String literal(Object value) throws SQLException {
    String text = value.toString();
    if (getURL().contains("mysql")) text = text.replace("\\", "\\\\");
    return "'" + text.replace("'", "''") + "'";
  }

  /**
   * Returns null when column is null or the value is SQL NULL. Otherwise the reader is chosen from
   * the column's JDBC type. TINYINT and SMALLINT are read as Boolean, so 0 gives false and 1 gives
   * true. Types not listed, NUMERIC among them, fall back to getObject. The cast to T is
   * unchecked, so a wrong expected type fails at the caller with ClassCastException.
   */
  public static <T> T toValue(ResultSet rs, String column) throws SQLException {
    Object value = null;
    if (column != null && rs.getObject(column) != null) {
      int type = rs.getMetaData().getColumnType(rs.findColumn(column));
      switch (type) {
        case Types.BIGINT:
          value = rs.getLong(column);
          break;
        case Types.INTEGER:
          value = rs.getInt(column);
          break;
        case Types.FLOAT:
          value = rs.getFloat(column);
          break;
        case Types.DOUBLE:
          value = rs.getDouble(column);
          break;
        case Types.DECIMAL:
          value = rs.getBigDecimal(column);
          break;
        case Types.BIT:
          value = rs.getBoolean(column);
          break;
        case Types.TINYINT:
          value = rs.getBoolean(column);
          break;
        case Types.SMALLINT:
          value = rs.getBoolean(column);
          break;
        case Types.BOOLEAN:
          value = rs.getBoolean(column);
          break;
        case Types.DATE:
          value = rs.getDate(column);
          break;
        case Types.TIME:
          value = rs.getTime(column);
          break;
        case Types.TIMESTAMP:
          value = rs.getTimestamp(column);
          break;
        case Types.CHAR:
          value = rs.getString(column);
          break;
        case Types.VARCHAR:
          value = rs.getString(column);
          break;
        case Types.LONGNVARCHAR:
          value = rs.getString(column);
          break;
        case Types.LONGVARCHAR:
          value = rs.getString(column);
          break;
        case Types.NCHAR:
          value = rs.getString(column);
          break;
        case Types.NVARCHAR:
          value = rs.getString(column);
          break;
        case Types.BINARY:
          value = rs.getObject(column);
          break;
        case Types.BLOB:
          value = rs.getBlob(column);
          break;
        default:
          value = rs.getObject(column);
          break;
      }
    }
    return (value == null ? null : (T) value);
  }

  /**
   * Mirrors toValue, so the classes declared for TableModel columns match the objects put in its
   * rows.
   */
  public static Class type2Class(int type) {
    switch (type) {
      case Types.BIGINT:
        return Long.class;
      case Types.INTEGER:
        return Integer.class;
      case Types.FLOAT:
        return Float.class;
      case Types.DOUBLE:
        return Double.class;
      case Types.DECIMAL:
        return BigDecimal.class;
      case Types.BIT:
        return Boolean.class;
      case Types.TINYINT:
        return Boolean.class;
      case Types.SMALLINT:
        return Boolean.class;
      case Types.BOOLEAN:
        return Boolean.class;
      case Types.DATE:
        return Date.class;
      case Types.TIME:
        return Time.class;
      case Types.TIMESTAMP:
        return Timestamp.class;
      case Types.CHAR:
        return String.class;
      case Types.VARCHAR:
        return String.class;
      case Types.LONGNVARCHAR:
        return String.class;
      case Types.LONGVARCHAR:
        return String.class;
      case Types.NCHAR:
        return String.class;
      case Types.NVARCHAR:
        return String.class;
      case Types.BINARY:
        return Object.class;
      case Types.BLOB:
        return Blob.class;
      default:
        return Object.class;
    }
  }

  /**
   * DDL type text for backupANSI. The names text, boolean and tinyint are kept (upper-cased) so
   * they resolve to the domains that backupANSI declares for Firebird. Example: DECIMAL with
   * length 10 and scale 2 gives "DECIMAL(10, 2)". National and long-national strings become
   * VARCHAR. Unknown types return the driver's type name unchanged.
   */
  public static String type2String(String literal, int type, int length, int scale) throws SQLException {
    if (literal.equalsIgnoreCase("text") || literal.equalsIgnoreCase("boolean") || literal.equalsIgnoreCase("tinyint")) return literal.toUpperCase();
    else switch (type) {
      case Types.SMALLINT:
        return "SMALLINT";
      case Types.INTEGER:
        return "INT";
      case Types.BIGINT:
        return "BIGINT";
      case Types.DECIMAL:
        return "DECIMAL(" + length + ", " + scale + ")";
      case Types.DOUBLE:
        return "DOUBLE";
      case Types.FLOAT:
        return "FLOAT";
      case Types.BOOLEAN:
        return "BOOLEAN";
      case Types.BIT:
        return "BIT";
      case Types.TINYINT:
        return "TINYINT";
      case Types.BLOB:
        // Under Firebird, BLOB SUB_TYPE 1 is that engine's text blob.
        return "BLOB" + (Database.getURL().toLowerCase().contains("firebird") ? " SUB_TYPE 1" : "");
      case Types.CHAR:
        return "CHAR(" + length + ")";
      case Types.VARCHAR:
        return "VARCHAR(" + length + ")";
      case Types.NCHAR:
        return "VARCHAR(" + length + ")";
      case Types.NVARCHAR:
        return "VARCHAR(" + length + ")";
      case Types.LONGNVARCHAR:
        return "VARCHAR(" + length + ")";
      case Types.BINARY:
        return "BINARY";
      case Types.DATE:
        return "DATE";
      case Types.TIME:
        return "TIME";
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      case Types.LONGVARCHAR:
        return "TEXT";
      default:
        return literal;
    }
  }

  /**
   * A test matches when cls is the named class or one of its supertypes, so the tests are
   * order-sensitive and the first match wins. Example: java.sql.Time reaches TIME and Timestamp
   * reaches TIMESTAMP. Anything unmatched, such as String, gives VARCHAR.
   */
  public static int class2Type(Class cls) {
    if (cls.isAssignableFrom(Long.class) || cls.isAssignableFrom(long.class)) return Types.BIGINT;
    if (cls.isAssignableFrom(Blob.class)) return Types.BLOB;
    if (cls.isAssignableFrom(Boolean.class) || cls.isAssignableFrom(boolean.class)) return Types.BOOLEAN;
    if (cls.isAssignableFrom(java.util.Date.class) || cls.isAssignableFrom(Date.class)) return Types.DATE;
    if (cls.isAssignableFrom(BigDecimal.class)) return Types.DECIMAL;
    if (cls.isAssignableFrom(Double.class) || cls.isAssignableFrom(double.class)) return Types.DOUBLE;
    if (cls.isAssignableFrom(Float.class) || cls.isAssignableFrom(float.class)) return Types.FLOAT;
    if (cls.isAssignableFrom(Integer.class) || cls.isAssignableFrom(int.class)) return Types.INTEGER;
    if (cls.isAssignableFrom(Time.class)) return Types.TIME;
    if (cls.isAssignableFrom(Timestamp.class)) return Types.TIMESTAMP;
    return Types.VARCHAR;
  }

  /**
   * Example: "clientName" and "ClientName" both give "client_name". No underscore goes before the
   * first character. Each capital gets its own underscore, so "userID" gives "user_i_d".
   */
  public static String java2Database(String name) {
    String result = "";
    for (char c : name.toCharArray()) if (Character.isUpperCase(c) && !result.isEmpty()) result += "_" + String.valueOf(c).toLowerCase();
      else result += String.valueOf(c).toLowerCase();
    return result;
  }

  public static String database2Java(String name) {
    return database2Java(name, false);
  }

  /**
   * Each underscore is dropped and the next character is upper-cased. Example: "client_name" gives
   * "clientName", or "ClientName" when upper is true. Other characters keep their case, so
   * "CLIENT_NAME" gives "CLIENTNAME".
   */
  public static String database2Java(String name, boolean upper) {
    String result = "";
    for (char c : name.toCharArray()) if (c == '_') upper = true;
      else if (upper) {
        result += String.valueOf(c).toUpperCase();
        upper = false;
      } else result += String.valueOf(c);
    return result;
  }

  public static boolean restore(String path) throws Exception {
    return restore(new File(path));
  }

  /**
   * Splits the script on ';' followed by one or more newlines. CREATE and any other statements run
   * immediately in file order. INSERTs are batched and run together afterwards. ALTERs (sequence
   * restarts, foreign keys, unique constraints) run last, so constraints are added only after
   * every table holds its data. It returns true whenever no exception is thrown.
   */
  public static boolean restore(File file) throws Exception {
    String sql = Utils.readFile(file);

    try (Connection conn = openConnection(); Statement st = conn.createStatement()) {
      List<String> alters = new ArrayList();
      // Each statement ends in ";\n"; line breaks inside values were saved as \r by backupANSI
      for (String line : sql.split(";\n+")) if (line.startsWith("INSERT")) st.addBatch(line.replace("\r", "\n"));
        else if (line.startsWith("ALTER")) alters.add(line);
        else st.execute(line.replace("\r", "\n"));

      st.executeBatch();

      for (String alter : alters) st.execute(alter);
    }
    return true;
  }

  /**
   * Strips and re-adds ".sql", so "dump" and "dump.sql" both give "dump.sql".
   */
  public static File backupANSI(String path) throws Exception {
    return backupANSI(new File(path.replace(".sql", "") + ".sql"));
  }

  public static File backupANSI(File file) throws Exception {
    if (!file.getAbsolutePath().endsWith("sql")) file = new File(file.getAbsolutePath().replace(".sql", "") + ".sql");

    StringBuilder sql = new StringBuilder();
    // Declares Firebird domains so that the TINYINT, BOOLEAN and TEXT names written by type2String
    // resolve when the script is replayed.
    if (getURL().contains("firebird")) {
      sql.append("CREATE DOMAIN TINYINT AS SMALLINT;\n");
      sql.append("CREATE DOMAIN \"BOOLEAN\" AS SMALLINT CHECK(VALUE BETWEEN 0 AND 1);\n");
      sql.append("CREATE DOMAIN TEXT AS BLOB SUB_TYPE 1;\n\n");
    }

    try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rsTab = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
      while (rsTab.next()) {
        String table = rsTab.getString(3).trim();
        sql.append("CREATE TABLE ").append(table).append(" (\n");
        String primaryKey = "";
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table)) {
          if (rs.next()) primaryKey = rs.getString(4).toLowerCase().trim();
        }
        List<String> columns = new ArrayList();
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, "%")) {
          while (rs.next()) {
            String column = rs.getString(4).toLowerCase().trim();
            // Example column line: "  id INT NOT NULL PRIMARY KEY AUTO_INCREMENT".
            // IS_AUTOINCREMENT is null-checked because a driver may leave it empty.
            String type = type2String(rs.getString(6).trim(), rs.getInt(5), rs.getInt(7), rs.getInt(9)) + (!rs.getString(18).equalsIgnoreCase("yes") ? " NOT NULL" : "") + (column.equalsIgnoreCase(primaryKey) ? " PRIMARY KEY" : "") + (rs.getString(23) == null || !rs.getString(23).equalsIgnoreCase("yes") ? "" : " AUTO_INCREMENT");
            columns.add("  " + column + " " + type);
          }
        }
        sql.append(Utils.implode(",\n", columns)).append("\n);\n\n");

        // Largest primary key seen while dumping rows, read with getInt. It is used below to
        // restart the table's sequence.
        int maxId = 0;
        try (ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
          String prefix = "INSERT INTO " + table + "(";
          // The column list is built once per table from the result labels and reused as the
          // prefix of every INSERT.
          for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) prefix += rs.getMetaData().getColumnLabel(i + 1).toLowerCase().trim() + (i + 1 == rs.getMetaData().getColumnCount() ? "" : ", ");
          prefix += ") VALUES (";
          while (rs.next()) {
            if (!primaryKey.isEmpty()) maxId = Math.max(maxId, rs.getInt(primaryKey));
            sql.append(prefix);
            for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
              Object value = rs.getObject(rs.getMetaData().getColumnLabel(i + 1));
              if (value != null) {
                // Every non-null value is written quoted, numbers included, through its toString.
                // Newlines become '\r' so that restore's split on ";\n" cannot cut a value, and
                // restore turns them back.
                value = "'" + value.toString().replace("\n", "\r").replace("'", "''") + "'";
              } else {
                value = "NULL";
              }
              sql.append(value);
              sql.append((i + 1 == rs.getMetaData().getColumnCount() ? "" : ", "));
            }
            sql.append(");\n");
          }
          sql.append("\n\n");
        }

        // Only the first Firebird generator whose name contains the table name is written,
        // restarting at maxId. Example: maxId 42 gives "ALTER SEQUENCE gen_x RESTART WITH 42;".
        if (getURL().contains("firebird")) try (ResultSet rs = st.executeQuery("SELECT RDB$GENERATOR_NAME FROM RDB$GENERATORS")) {
            while (rs.next()) if (rs.getString(1).toLowerCase().contains(table.toLowerCase())) {
                sql.append("CREATE SEQUENCE ").append(rs.getString(1).toLowerCase().trim()).append(";\n");
                sql.append("ALTER SEQUENCE ").append(rs.getString(1).toLowerCase().trim()).append(" RESTART WITH ").append(maxId).append(";\n\n");
                break;
              }
          }

        // getImportedKeys positions: 3 PKTABLE_NAME, 4 PKCOLUMN_NAME, 8 FKCOLUMN_NAME. One ALTER
        // is written per key column, so a multi-column foreign key comes out as separate
        // single-column statements.
        try (ResultSet rs = conn.getMetaData().getImportedKeys(null, null, table)) {
          while (rs.next()) sql.append("ALTER TABLE ").append(table).append(" ADD FOREIGN KEY (").append(rs.getString(8).toLowerCase().trim()).append(") REFERENCES ").append(rs.getString(3).toLowerCase().trim()).append("(").append(rs.getString(4).toLowerCase().trim()).append(");\n");
        }

        sql.append("\n");

        // Unique indexes only. Column 6 is INDEX_NAME and column 9 is COLUMN_NAME. Columns are
        // grouped per index in the order seen, and the primary-key column is skipped so its own
        // index is not repeated as a UNIQUE constraint.
        try (ResultSet rs = conn.getMetaData().getIndexInfo(null, null, table, true, true)) {
          Map<String, List<String>> uniques = new LinkedHashMap();
          while (rs.next()) {
            String column = rs.getString(9).toLowerCase().trim();
            if (!column.equals(primaryKey)) uniques.computeIfAbsent(rs.getString(6), index -> new ArrayList()).add(column);
          }
          for (List<String> unique : uniques.values()) {
            sql.append("ALTER TABLE ").append(table).append(" ADD UNIQUE (").append(Utils.implode(", ", unique)).append(");\n\n");
          }
        }
      }
    }
    Utils.writeFile(file, sql.toString(), false);
    return file;
  }

  /**
   * Returns an empty TreeMap whose toString joins the listed columns' formatted values with " - ".
   * Example: cols "id, name" with name "Ana" gives the formatted id, then " - Ana". Column names
   * are trimmed and lower-cased before lookup, and null values are skipped. The text is fixed when
   * the map is created, so entries added later do not change it.
   */
  private static Map<String, Object> newMap(ResultSet rs, String[] cols) throws SQLException {
    final StringBuilder toString = new StringBuilder();
    for (String col : cols) {
      Object obj = toValue(rs, col.trim().toLowerCase());
      if (obj != null) {
        Class cls = obj.getClass();
        // getClass gives the concrete class, so each test here amounts to an exact class match.
        // Long and Integer are formatted with 0 decimals, BigDecimal, Double and Float with 2.
        // Booleans become yes/no labels. Dates, times and timestamps use their formatters. Other
        // classes keep their toString.
        if (cls.isAssignableFrom(Long.class) || cls.isAssignableFrom(long.class)) {
          obj = NumberFormatter.format(0).format(obj);
        } else if (cls.isAssignableFrom(Integer.class) || cls.isAssignableFrom(int.class)) {
          obj = NumberFormatter.format(0).format(obj);
        } else if (cls.isAssignableFrom(BigDecimal.class) || cls.isAssignableFrom(Double.class) || cls.isAssignableFrom(double.class)) {
          obj = NumberFormatter.format(2).format(obj);
        } else if (cls.isAssignableFrom(Float.class) || cls.isAssignableFrom(float.class)) {
          obj = NumberFormatter.format(2).format(obj);
        } else if (cls.isAssignableFrom(Boolean.class) || cls.isAssignableFrom(boolean.class)) {
          obj = (Boolean) obj ? "Sim" : "Não";
        } else if (cls.isAssignableFrom(java.util.Date.class) || cls.isAssignableFrom(Date.class)) {
          obj = DateFormatter.format().format(obj);
        } else if (cls.isAssignableFrom(Time.class)) {
          obj = TimeFormatter.format().format(obj);
        } else if (cls.isAssignableFrom(Timestamp.class)) {
          obj = TimestampFormatter.format().format(obj);
        }
        if (toString.length() == 0) toString.append(obj.toString()); else toString.append(" - ").append(obj.toString());
      }
    }
    return new TreeMap() {
      @Override
      public String toString() {
        return toString.toString();
      }
    };
  }

  /**
   * columnToString is a comma-separated list of columns for the display text. Every column is then
   * stored in the map as in executeQuery. When fast is set this runs on the background thread, so
   * model.add and OptionPane.error are called from that thread. After an error endLoad is not
   * reached.
   */
  private static void buildAutoCompleteModel(AutoCompleteModel<Map<String, Object>> model, String columnToString, String query) {
    try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
      String[] cols = columnToString.split(",");
      while (rs.next()) {
        Map<String, Object> map = newMap(rs, cols);
        for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
          map.put(rs.getMetaData().getColumnName(i + 1).toLowerCase(), toValue(rs, rs.getMetaData().getColumnLabel(i + 1)));
        }
        model.add(map);
      }
      model.endLoad();
    } catch (Exception ex) {
      OptionPane.error(ex);
    }
  }

  /**
   * Declares every column first, with its label and the class from type2Class, then adds rows in
   * result order, each value read through toValue.
   */
  private static void buildTableModel(TableModel model, String query) {
    try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
      for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
        model.addColumn(rs.getMetaData().getColumnLabel(i + 1), type2Class(rs.getMetaData().getColumnType(i + 1)));
      }
      while (rs.next()) {
        Object row[] = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
          row[i] = toValue(rs, rs.getMetaData().getColumnLabel(i + 1));
        }
        model.addRow(row);
      }
    } catch (Exception ex) {
      OptionPane.error(ex);
    }
  }

}
