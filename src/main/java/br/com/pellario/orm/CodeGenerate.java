/*
 * Generates one Java model class per database table by reading JDBC metadata over a single
 * connection and writing the source text to a file under the model package directory. For each
 * table it reads the primary key column and the foreign key map first, because the column loop
 * needs both to decide whether a column becomes a plain field, a reference to another model, or
 * nothing. Fields, accessors and a toString method are built in separate strings and joined at the
 * end. getType and getLabel supply the annotation's type and label text for each column.
 */
package br.com.pellario.orm;

import br.com.pellario.Database;
import br.com.pellario.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Esta Classe/Programa gera um código padrão para cada tabela do banco de
 * dados. Este código inclui todos os get's e set's de todos os campos, para
 * todas as tabelas do banco de dados.
 */
public class CodeGenerate {

    /**
     * Uses the default source root and never overwrites class files that already exist.
     */
    public static void model() throws Exception {
        CodeGenerate.model(null, false);
    }

    /**
     * Same as the full overload with overwriting turned off; a null or empty path still falls back
     * to src.
     */
    public static void model(String path) throws Exception {
        CodeGenerate.model(path, false);
    }

    /**
     * Writes one file per table; with replaceExist false, only classes whose file does not exist
     * yet are written.
     */
    public static void model(String path, boolean replaceExist) throws Exception {
        String packModel = "br.com.pellario.model";
        if (path == null || path.isEmpty()) {
            path = "src";
        }
        // Dropping one trailing separator keeps the joined path free of a doubled separator, so on
        // a slash system "src/" becomes "src" and then src/br/com/pellario/model.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        path += File.separator + packModel.replace(".", File.separator);
        // The connection and the table list are closed together when the loop ends or any metadata
        // call throws; only objects of type TABLE are listed, so views are not generated.
        try (Connection conn = Database.openConnection();
                ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                // Column 3 of getTables is the table name; it is lowercased so the annotation
                // value and the class name come from the same form.
                String tableName = rs.getString(3).toLowerCase().trim(), className = Database.database2Java(tableName, true);
                final SimpleDateFormat dtCreate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"),
                        dtVersion = new SimpleDateFormat("yyyyMM");
                String getSets = "", toString = "", content = "/*\n"
                        + " * To change this license header, choose License Headers in Project Properties.\n"
                        + " * To change this template file, choose Tools | Templates\n"
                        + " * and open the template in the editor.\n"
                        + " */\n"
                        + "package " + packModel + ";\n"
                        + "\n"
                        + "import br.com.pellario.orm.Model;\n"
                        + "import br.com.pellario.orm.Table;\n"
                        + "import br.com.pellario.orm.Column;\n"
                        + "import java.sql.Types;\n"
                        + "\n/**\n *\n * @author Autor Exemplo\n"
                        + " * @since " + dtCreate.format(new Date()) + "\n"
                        + " * @version " + dtVersion.format(new Date()) + "\n"
                        + " * @see http://company.example/\n */\n"
                        + "@Table(\"" + rs.getString(3).toLowerCase().trim() + "\")\n"
                        + "public class " + className + " extends Model {\n\n";
                // Stays null when the table has no primary key, so no column matches it below.
                String columnId = null;
                // Maps each local foreign key column to the table it refers to; keys are
                // lowercased to match the lowercased column names read later.
                Map<String, String> columnsFk = new TreeMap<>();
                /*
                 * Recuperar informações chave primaria.
                 */
                try (ResultSet rsCols = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), conn.getSchema(), rs.getString(3).trim())) {
                    // Only the first returned key row is read, so with a composite key just one of
                    // its columns is treated as the id.
                    if (rsCols.next()) {
                        columnId = rsCols.getString(4).toLowerCase().trim();
                    }
                }
                /*
                 * Recuperar informações chave estrangeira.
                 */
                try (ResultSet rsCols = conn.getMetaData().getImportedKeys(conn.getCatalog(), conn.getSchema(), rs.getString(3).trim())) {
                    while (rsCols.next()) {
                        // Column 8 is the foreign key column and column 3 the referenced table; if
                        // one column appeared twice, the later entry would replace the earlier.
                        columnsFk.put(rsCols.getString(8).toLowerCase().trim(), rsCols.getString(3).toLowerCase().trim());
                    }
                }
                /*
                 * Recuperar todas as colunas
                 */
                try (ResultSet rsCols = conn.getMetaData().getColumns(conn.getCatalog(), conn.getSchema(), rs.getString(3).trim(), "%")) {
                    while (rsCols.next()) {
                        String columnName = rsCols.getString(4).toLowerCase().trim();
                        String fieldName = Database.database2Java(columnName, false);
                        // The _id suffix is stripped before naming the field, so a column
                        // cliente_id yields a field named from cliente alone.
                        if (columnName.endsWith("_id")) {
                            fieldName = Database.database2Java(columnName.substring(0, columnName.length() - 3), false);
                        }
                        // Column 5 is the java.sql.Types code; it drives the Java field type, the
                        // annotation type and the VARCHAR check for toString.
                        String type = Database.type2Class(rsCols.getInt(5)).getName();
                        String columnType = ", type = " + CodeGenerate.getType(rsCols.getInt(5));
                        String label = ", label = \"" + CodeGenerate.getLabel(columnName.replace("_", " ")) + "\"";
                        // Column 18 holds the nullability text; any value other than yes, in any
                        // case, marks the field with isNotNull.
                        boolean notNull = !(rsCols.getString(18).equalsIgnoreCase("yes"));
                        // Removing the java.lang. prefix lets names such as String and Integer
                        // appear bare in the generated code, since that package needs no import.
                        if (type.contains("java.lang.")) {
                            type = type.replace("java.lang.", "");
                        }
                        // The primary key column enters this branch but writes nothing, so it gets
                        // no field or accessor in the generated class; a column that is both
                        // primary and foreign key is skipped the same way.
                        if (columnName.equalsIgnoreCase(columnId) || columnsFk.keySet().contains(columnName)) {
                            if (!columnName.equalsIgnoreCase(columnId) && columnsFk.keySet().contains(columnName)) {
                                // The field type is the class generated for the referenced table,
                                // and join names that same class so the annotation links the two
                                // models.
                                content += "    @Column(name = \"" + columnName + "\"" + columnType
                                        + (notNull ? ", isNotNull = true" : "") + label + ", join = "
                                        + Database.database2Java(columnsFk.get(columnName), true) + ".class"
                                        + ")\n    private "
                                        + Database.database2Java(columnsFk.get(columnName), true)
                                        + " " + fieldName + ";\n\n";
                                // toString is set once: whichever foreign key or VARCHAR column
                                // comes first in column order supplies it, and this form delegates
                                // to the referenced object's toString.
                                if (toString.isEmpty()) {
                                    toString = "    @Override\n"
                                            + "    public String toString() {\n"
                                            + "        return " + fieldName + " == null ? \""
                                            + className + " {\" + (getId() == null ? \"Não cadastrado\" : \"ID = \" + getId()) + \"}\""
                                            + " : " + fieldName + ".toString();\n"
                                            + "    }\n";
                                }
                                // Accessor names pass the field name through the same conversion
                                // used for class names, and the types use the referenced model
                                // class.
                                getSets += "    public " + Database.database2Java(columnsFk.get(columnName), true)
                                        + " get" + Database.database2Java(fieldName, true) + "() {\n"
                                        + "        return this." + fieldName + ";\n"
                                        + "    }\n\n"
                                        + "    public void set"
                                        + Database.database2Java(fieldName, true)
                                        + "(" + Database.database2Java(columnsFk.get(columnName), true)
                                        + " " + fieldName + ") {\n"
                                        + "        this." + fieldName + " = " + fieldName + ";\n"
                                        + "    }\n\n";
                            }
                        } else {
                            // Plain columns keep the mapped Java type, and their annotation has no
                            // join.
                            content += "    @Column(name = \"" + columnName + "\"" + columnType
                                    + (notNull ? ", isNotNull = true" : "") + label + ")\n    private "
                                    + type + " " + fieldName + ";\n\n";
                            // Only a VARCHAR column can supply toString here; for columns id, age,
                            // name in that order, name is used unless a foreign key column came
                            // earlier.
                            if (toString.isEmpty() && rsCols.getInt(5) == Types.VARCHAR) {
                                toString = "    @Override\n"
                                        + "    public String toString() {\n"
                                        + "        return " + fieldName + " == null ? \""
                                        + className + " {\" + (getId() == null ? \"Não cadastrado\" : \"ID = \" + getId()) + \"}\""
                                        + " : " + fieldName + ";\n"
                                        + "    }\n";
                            }
                            getSets += "    public " + type + " get" + Database.database2Java(fieldName, true) + "() {\n"
                                    + "        return this." + fieldName + ";\n"
                                    + "    }\n\n"
                                    + "    public void set" + Database.database2Java(fieldName, true)
                                    + "(" + type + " " + fieldName + ") {\n"
                                    + "        this." + fieldName + " = " + fieldName + ";\n"
                                    + "    }\n\n";
                        }
                    }
                }
                // Joining here puts every field before every accessor, with toString last before
                // the closing brace.
                content += getSets + toString + "}";
                /*
                 * Salva o arquivo.
                 */
                File f = new File(path + File.separator + className + ".java");
                // An existing file is replaced only when replaceExist is true; a missing file is
                // always written, and in the remaining case the generated text is dropped.
                if (f.exists() && replaceExist) {
                    Utils.writeFile(path + File.separator + className + ".java", content, false);
                } else if (!f.exists()) {
                    Utils.writeFile(path + File.separator + className + ".java", content, false);
                }
            }
        }
    }

    /**
     * Capitalises the first letter of each space-separated word, lowercases the rest, then removes
     * a final " Id". Example: "cliente id" becomes "Cliente Id", then "Cliente".
     */
    private static String getLabel(String name) {
        // Builds the label one character at a time; upper marks that the next non-space character
        // starts a word.
        String str = "";
        boolean upper = true;
        for (char c : name.toCharArray()) {
            if (c == ' ') {
                upper = true;
                // Each space is kept as is, so doubled spaces stay doubled in the label.
                str += " ";
            } else if (upper) {
                str += String.valueOf(c).toUpperCase();
                upper = false;
            } else {
                str += String.valueOf(c).toLowerCase();
            }
        }
        // Removing the last " Id" means a foreign key label shows only the related name.
        return str.replaceAll(" Id$", "");
    }

    /**
     * Maps a JDBC type code to the source text placed in the generated annotation, narrowing many
     * codes to a smaller set: every character type becomes VARCHAR, LONGVARCHAR becomes BLOB, and
     * BIT, TINYINT, SMALLINT and BINARY all become BOOLEAN.
     */
    private static String getType(int type) {
        switch (type) {
            case Types.LONGNVARCHAR:
                return "Types.VARCHAR";
            case Types.NCHAR:
                return "Types.VARCHAR";
            case Types.NVARCHAR:
                return "Types.VARCHAR";
            case Types.BIT:
                return "Types.BOOLEAN";
            case Types.TINYINT:
                return "Types.BOOLEAN";
            case Types.BIGINT:
                return "Types.BIGINT";
            case Types.BINARY:
                return "Types.BOOLEAN";
            case Types.LONGVARCHAR:
                return "Types.BLOB";
            case Types.CHAR:
                return "Types.VARCHAR";
            case Types.DECIMAL:
                return "Types.DECIMAL";
            case Types.INTEGER:
                return "Types.INTEGER";
            case Types.SMALLINT:
                return "Types.BOOLEAN";
            case Types.FLOAT:
                return "Types.FLOAT";
            case Types.DOUBLE:
                return "Types.DOUBLE";
            case Types.VARCHAR:
                return "Types.VARCHAR";
            case Types.BOOLEAN:
                return "Types.BOOLEAN";
            case Types.DATE:
                return "Types.DATE";
            case Types.TIME:
                return "Types.TIME";
            case Types.TIMESTAMP:
                return "Types.TIMESTAMP";
            case Types.BLOB:
                return "Types.BLOB";
            // Any code not listed, such as NUMERIC or CLOB, is written as VARCHAR.
            default:
                return "Types.VARCHAR";
        }
    }
}
