/*
 * Exercises the Database helpers against the database Ambiente prepares: row-map queries, table
 * and auto-complete models, generated INSERT and UPDATE scripts, backup and restore, and export to
 * the database named by db.name.migrate. Database.DB_NAME and the db.name.migrate setting are
 * shared static state. A test that points them at another file saves the old value and puts it
 * back in a finally block. bancoVazio makes empty databases without schema, consultar queries one
 * of them, and novoCliente inserts a client through insertScript.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.autocomplete.AutoCompleteModel;
import br.com.pellario.table.TableModel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ferramentas do banco: consultas, scripts, backup/restauração e exportação para o banco
 * db.name.migrate.
 */
public class DatabaseTest {

    @BeforeAll
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Banco Firebird vazio novo na pasta de trabalho.
     */
    private static String bancoVazio(String nome) throws Exception {
        // Same path rules as Ambiente.banco, but without schema, and only the exit code is
        // checked, with isql's output as the failure message.
        File banco = new File(nome + ".fdb").getAbsoluteFile();
        Files.deleteIfExists(banco.toPath());
        File script = new File(nome + ".sql");
        Utils.writeFile(script, "CREATE DATABASE 'localhost:" + banco.getPath() + "' USER 'sysdba' PASSWORD 'masterkey' DEFAULT CHARACTER SET UTF8;\n", false);
        Process p = new ProcessBuilder("isql-fb", "-q", "-i", script.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
        return banco.getPath();
    }

    /**
     * Consulta em outro banco, voltando depois ao banco dos testes.
     */
    private static List<Map<String, Object>> consultar(String banco, String sql) throws Exception {
        // DB_NAME is a public static field; restoring it in finally keeps later queries on the
        // test database even when the query throws.
        String original = Database.DB_NAME;
        Database.DB_NAME = banco;
        try {
            return Database.executeQuery(sql);
        } finally {
            Database.DB_NAME = original;
        }
    }

    /**
     * Cliente novo por insertScript; a tabela vai com o nome que o Firebird guarda (maiúsculas),
     * pois os metadados do Jaybird não acham "cliente".
     */
    private static long novoCliente(String nome, String cpf) throws Exception {
        // The TreeMap copy is sorted and mutable, unlike Map.of.
        Map<String, Object> params = new TreeMap<>(Map.of("nome", nome, "cpf", cpf, "spc", true));
        String sql = Database.insertScript("CLIENTE", params);
        // The id comes from the seq_cliente_id generator, which the backup and export tests later
        // read back.
        assertTrue(sql.contains("GEN_ID(seq_cliente_id, 1)"), sql);
        // The value executeUpdate returns is used as the new row's id.
        return Database.executeUpdate(sql);
    }

    @Test
    public void consultasEModelos() throws Exception {
        // Rows come back as maps with lowercase keys, and the BIGINT id arrives as a Long, hence
        // the L suffix in the expected map.
        Map<String, Object> poa = Database.executeQuery("SELECT id, descricao FROM municipio WHERE uf = 'RS' ORDER BY id DESC").get(0);
        assertEquals(Map.of("id", 4314902L, "descricao", "PORTO ALEGRE"), poa);

        // The alias comes back in upper case ("NOME"), unlike executeQuery's lowercase keys; the
        // seeded table holds three rows.
        TableModel model = Database.getTableModel("SELECT id, descricao AS nome FROM municipio ORDER BY descricao");
        assertEquals(3, model.getRowCount());
        assertEquals("NOME", model.getColumnName(1));
        assertEquals("CANOAS", model.getValueAt(0, 1));

        // The second argument lists the columns shown per item, and this model is already loaded
        // when returned.
        AutoCompleteModel<Map<String, Object>> auto = Database.getAutoCompleteModel("SELECT id, descricao FROM municipio", "id,descricao");
        assertTrue(auto.isLoaded());
        // A lowercase filter matches an upper-case name; the shown text groups the id digits with
        // dots while get("id") still yields the Long.
        auto.filter("cax");
        assertEquals(1, auto.getSize());
        assertEquals("4.305.108 - CAXIAS DO SUL", auto.getElementAt(0).toString());
        assertEquals(4305108L, auto.getElementAt(0).get("id"));
    }

    @Test
    public void scriptsDeInsercaoEAlteracao() throws Exception {
        long id = novoCliente("JOANA D'ARC", "900.000.000-01");
        Map<String, Object> linha = Database.executeQuery("SELECT nome, spc FROM cliente WHERE id = " + id).get(0);
        assertEquals(Map.of("nome", "JOANA D'ARC", "spc", true), linha);

        Map<String, Object> params = new TreeMap<>(Map.of("id", id, "nome", "JOANA O'HARA", "spc", false));
        String sql = Database.updateScript("CLIENTE", params);
        // Worked example: with keys id, nome and spc, nome and spc go to SET in key order and id
        // moves to WHERE. The quote in O'HARA is doubled, false becomes '0', and every value, id
        // included, is quoted.
        assertEquals("UPDATE CLIENTE SET nome = 'JOANA O''HARA', spc = '0' WHERE id = '" + id + "'", sql);
        Database.executeUpdate(sql);
        assertEquals(Map.of("nome", "JOANA O'HARA", "spc", false), Database.executeQuery("SELECT nome, spc FROM cliente WHERE id = " + id).get(0));

        // Dropping id leaves the UPDATE without a key; remove needs the mutable TreeMap.
        params.remove("id");
        assertEquals("Falta o parâmetro identificador do regsitro.", assertThrows(Exception.class, () -> Database.updateScript("CLIENTE", params)).getMessage());
        // A nonexistent table reports a missing primary key; both messages are compared word for
        // word.
        assertEquals("Tabela não possui chave primária.", assertThrows(Exception.class, () -> Database.insertScript("sem_tabela", params)).getMessage());
    }

    @Test
    public void backupRestauradoEmBancoVazio() throws Exception {
        // A semicolon, an apostrophe and a newline in one value must survive the backup script and
        // its restore.
        long id = novoCliente("ANA; D'ARC\nMARIA", "900.000.000-02");
        // Given a path without extension, backupANSI writes backup.sql and returns that file.
        File backup = Database.backupANSI(new File("backup").getAbsolutePath());
        assertEquals("backup.sql", backup.getName());

        String vazio = bancoVazio("restaurado");
        String original = Database.DB_NAME;
        // restore works on whatever DB_NAME names, so it is pointed at the empty database and set
        // back in finally.
        Database.DB_NAME = vazio;
        try {
            assertTrue(Database.restore(backup));
        } finally {
            Database.DB_NAME = original;
        }
        String sql = "SELECT id, descricao, uf FROM municipio ORDER BY id";
        assertEquals(Database.executeQuery(sql), consultar(vazio, sql));
        assertEquals("ANA; D'ARC\nMARIA", consultar(vazio, "SELECT nome FROM cliente WHERE id = " + id).get(0).get("nome"));
        // GEN_ID with step 0 reads the generator without advancing it, so this checks that restore
        // left seq_cliente_id at the last issued id.
        assertEquals(id, consultar(vazio, "SELECT GEN_ID(seq_cliente_id, 0) FROM rdb$database").get(0).get("gen_id"));
    }

    @Test
    public void backupDeTabelaSemChaveComDoisUnicosEFalhaSemGravar() throws Exception {
        String original = Database.DB_NAME;
        File backup = new File("backup2.sql").getAbsoluteFile();
        try {
            // DB_NAME moves between several files here; the finally block returns it to the test
            // database whatever fails.
            Database.DB_NAME = bancoVazio("origem");
            Database.executeUpdate("CREATE TABLE avulsa (a INTEGER UNIQUE, b INTEGER UNIQUE)");
            Database.executeUpdate("INSERT INTO avulsa VALUES (1, 2)");
            Database.backupANSI(backup);
            Database.DB_NAME = bancoVazio("destino");
            Database.restore(backup);
            // INTEGER columns come back as Integer, not Long like the BIGINT ids above.
            assertEquals(List.of(Map.of("a", 1, "b", 2)), Database.executeQuery("SELECT a, b FROM avulsa"));
            // cada coluna única por si: (1, 3) repete a
            assertThrows(Exception.class, () -> Database.executeUpdate("INSERT INTO avulsa VALUES (1, 3)"));

            // o backup que falha não substitui o arquivo anterior
            Database.DB_NAME = new File("sem-banco.fdb").getAbsolutePath();
            // With DB_NAME on a file no test creates, backupANSI must throw, and the next line
            // checks that the earlier backup file is untouched.
            assertThrows(Exception.class, () -> Database.backupANSI(backup));
            assertTrue(Utils.readFile(backup).contains("CREATE TABLE AVULSA"));
        } finally {
            Database.DB_NAME = original;
        }
    }

    @Test
    public void exportaTabelaParaBancoMigrate() throws Exception {
        long id = novoCliente("CARLOS", "900.000.000-03");
        // The destination has no schema, so the export itself must leave the cliente table and
        // seq_cliente_id there for the queries below.
        String destino = bancoVazio("exportado");
        String migrate = Config.get("db.name.migrate");
        // exportData reads db.name.migrate, so the setting is pointed at the new database and
        // restored in finally.
        Config.set("db.name.migrate", destino);
        try {
            Database.exportData("CLIENTE");
            String sql = "SELECT id, nome, cpf, spc FROM cliente ORDER BY id";
            assertEquals(Database.executeQuery(sql), consultar(destino, sql));
            assertEquals(id, consultar(destino, "SELECT GEN_ID(seq_cliente_id, 0) FROM rdb$database").get(0).get("gen_id"));

            // segunda vez: a linha nova é inserida e a alterada atualizada
            long novo = novoCliente("PEDRO", "900.000.000-04");
            Database.executeUpdate("UPDATE cliente SET nome = 'CARLOS ALBERTO' WHERE id = " + id);
            Database.exportData("CLIENTE");
            // The second export updates existing rows and adds new ones instead of failing on the
            // existing keys.
            assertEquals(Database.executeQuery(sql), consultar(destino, sql));
            assertEquals("CARLOS ALBERTO", consultar(destino, "SELECT nome FROM cliente WHERE id = " + id).get(0).get("nome"));
            assertEquals(1, consultar(destino, "SELECT id FROM cliente WHERE id = " + novo).size());
        } finally {
            Config.set("db.name.migrate", migrate);
        }
    }
}
