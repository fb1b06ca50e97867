/*
 * Tests the ORM built on Model against the database from Ambiente. It covers saving, updating,
 * loading by id and deleting a Fornecedor, and loading through the nested Cidade model. It follows
 * the joins from Parcela to Crediario to Cliente in lists and in table, combo and auto-complete
 * models. It also generates model sources from the schema with CodeGenerate. Rows inserted here
 * are not removed, so assertions look for the test's own rows.
 */
package br.com.pellario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.autocomplete.AutoCompleteModel;
import br.com.pellario.combobox.ComboBoxModel;
import br.com.pellario.model.Cliente;
import br.com.pellario.model.Crediario;
import br.com.pellario.model.Fornecedor;
import br.com.pellario.model.Municipio;
import br.com.pellario.model.Parcela;
import br.com.pellario.orm.CodeGenerate;
import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;
import br.com.pellario.table.TableModel;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ORM: gravação, busca e listas dos modelos com suas junções; geração das classes de modelo.
 */
public class ModelTest {

    @BeforeAll
    public static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /** Modelo com uma constante, como a de serialização. */
    @Table("municipio")
    public static class Cidade extends Model {
        /**
         * Cidade maps municipio with only descricao annotated, and is loaded by id in
         * gravaAlteraBuscaEExclui with this constant present.
         */
        private static final long serialVersionUID = 1L;
        @Column(name = "descricao", type = Types.VARCHAR)
        private String descricao;
    }

    @Test
    public void gravaAlteraBuscaEExclui() throws Exception {
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setRazaoSocial("LENTES DO SUL LTDA");
        fornecedor.setMunicipio(new Municipio().setId(4304606));
        Long id = fornecedor.save();
        // os valores do formulário trazem a chave primária, que fica em Model
        fornecedor = new Fornecedor();
        // setValues receives id along with the fields, so save updates that row and returns the
        // same id.
        fornecedor.setValues(Map.of("id", id, "razaoSocial", "LENTES DO SUL S.A.", "municipio", new Municipio().setId(4304606)));
        assertEquals(id, fornecedor.save());

        // setId loads the row and returns the model, or null when no row has that id, as checked
        // after the delete.
        Fornecedor lido = new Fornecedor().setId(id);
        assertEquals("LENTES DO SUL S.A.", lido.getRazaoSocial());
        // The joined municipio is loaded along with the supplier.
        assertEquals("CANOAS - RS", lido.getMunicipio().toString());

        assertEquals("CANOAS", new Cidade().<Cidade>setId(4304606).descricao);

        assertTrue(lido.delete());
        assertNull(new Fornecedor().setId(id));
        // A second delete on the same object reports a null id, so a successful delete clears the
        // model's id.
        assertEquals("Identificador nulo.", assertThrows(Exception.class, lido::delete).getMessage());
    }

    @Test
    public void listasComJuncoes() throws Exception {
        Cliente cliente = new Cliente();
        cliente.setNome("MARIA DAS DORES");
        cliente.setCpf("900.000.001-01");
        cliente.save();
        Crediario crediario = new Crediario();
        crediario.setCliente(cliente);
        crediario.setDataVenda(Date.valueOf("2024-03-10"));
        crediario.setValorTotal(new BigDecimal("300.00"));
        crediario.setNumeroParcelas(2);
        crediario.save();
        for (int i = 1; i <= 2; i++) {
            Parcela parcela = new Parcela();
            parcela.setCrediario(crediario);
            parcela.setNumeroParcela(i);
            // The due month comes from the counter: i = 1 gives month 04 and i = 2 gives month 05.
            parcela.setDataVencimento(Date.valueOf("2024-0" + (3 + i) + "-10"));
            parcela.setValor(new BigDecimal("150.00"));
            parcela.save();
        }

        List<Parcela> parcelas = crediario.listOf(Parcela.class);
        assertEquals(2, parcelas.size());
        assertEquals("MARIA DAS DORES", parcelas.get(1).getCrediario().getCliente().getNome());
        // An unsaved Crediario has no id; listOf gives null for it, whereas getTableModel below
        // gives an empty model.
        assertNull(new Crediario().listOf(Parcela.class));

        TableModel tabela = crediario.getTableModel(Parcela.class);
        assertEquals(2, tabela.getRowCount());
        // Headers are the field labels; row 1 is the second parcela, so it shows the month-05 due
        // date.
        assertEquals("Código", tabela.getColumnName(0));
        assertEquals("Vencimento", tabela.getColumnName(2));
        assertEquals(Date.valueOf("2024-05-10"), tabela.getValueAt(1, 2));
        assertEquals(0, new Crediario().getTableModel(Parcela.class).getRowCount());

        ComboBoxModel<Crediario> combo = new Crediario().getComboBoxModel();
        assertTrue(combo.getData().contains(crediario));
        // The item text is the sale date as dd/MM/yyyy followed by the client name.
        assertEquals("10/03/2024 - MARIA DAS DORES", combo.getData().get(combo.getData().indexOf(crediario)).toString());

        AutoCompleteModel<Municipio> auto = new Municipio().getAutoCompleteModel();
        // isLoaded may still be false here, so the test polls up to 100 times at 50 ms, about 5
        // seconds.
        for (int i = 0; i < 100 && !auto.isLoaded(); i++) {
            Thread.sleep(50);
        }
        auto.filter("%alegre");
        assertEquals(1, auto.getSize());
        assertEquals("PORTO ALEGRE - RS", auto.getElementAt(0).toString());
    }

    @Test
    public void geraModelosDoEsquema(@TempDir Path dir) throws Exception {
        Path pasta = dir.resolve("br/com/pellario/model");
        Files.createDirectories(pasta);
        // A hand-written Cliente.java is placed first to see whether generation overwrites
        // existing files.
        Files.writeString(pasta.resolve("Cliente.java"), "// meu");

        // With false, existing sources are kept: one file per non-system relation, and
        // Cliente.java unchanged.
        CodeGenerate.model(dir.toString(), false);
        Object tabelas = Database.executeQuery("SELECT COUNT(*) FROM rdb$relations WHERE rdb$system_flag = 0").get(0).get("count");
        assertEquals(((Number) tabelas).intValue(), pasta.toFile().list().length);
        assertEquals("// meu", Files.readString(pasta.resolve("Cliente.java")));
        String fornecedor = Files.readString(pasta.resolve("Fornecedor.java"));
        assertTrue(fornecedor.contains("@Table(\"fornecedor\")"));
        // A foreign key column becomes a field of the joined model's type with join set, and a NOT
        // NULL column gets isNotNull = true.
        assertTrue(fornecedor.contains("@Column(name = \"municipio_id\", type = Types.BIGINT, label = \"Municipio\", join = Municipio.class)\n    private Municipio municipio;"), fornecedor);
        assertTrue(fornecedor.contains("@Column(name = \"razao_social\", type = Types.VARCHAR, isNotNull = true, label = \"Razao Social\")"), fornecedor);

        // With true, the hand-written Cliente.java is overwritten, as the last assertion checks.
        CodeGenerate.model(dir.toString(), true);
        String[] fontes = Files.list(pasta).map(Path::toString).toArray(String[]::new);
        // The location holding the compiled Model class becomes the classpath, so the generated
        // sources compile against the real ORM.
        String classes = new File(Model.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String[] args = new String[fontes.length + 4];
        args[0] = "-cp";
        args[1] = classes;
        args[2] = "-d";
        args[3] = dir.resolve("classes").toString();
        // Arguments are -cp, the classpath, -d, the output folder, then each generated source from
        // index 4.
        System.arraycopy(fontes, 0, args, 4, fontes.length);
        // The system compiler returns 0 only when every source compiles.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        assertFalse(Files.readString(pasta.resolve("Cliente.java")).startsWith("// meu"));
    }
}
