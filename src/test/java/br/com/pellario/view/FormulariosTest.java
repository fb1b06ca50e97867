/*
 * Drives the view forms end to end against a database prepared once by Ambiente. Values go into a
 * form's fields on the Swing thread, a button is clicked by its label, and the dialog that follows
 * is answered through Dialogos. Each outcome is checked by reloading the model by id or by
 * counting rows in SQL. The helpers preencher and salvar carry the fill-and-save steps, while
 * cliente creates fixture clients directly through the model. Tests share one database whose
 * records are not cleaned up, so each test uses its own names and CPFs and its queries filter by
 * its own records or compare counts before and after.
 */
package br.com.pellario.view;

import static br.com.pellario.Dialogos.clicar;
import static br.com.pellario.Dialogos.janela;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pellario.Ambiente;
import br.com.pellario.Database;
import br.com.pellario.Dialogos;
import br.com.pellario.model.Cfop;
import br.com.pellario.model.Cliente;
import br.com.pellario.model.Crediario;
import br.com.pellario.model.Fornecedor;
import br.com.pellario.model.Icms;
import br.com.pellario.model.IcmsOrigem;
import br.com.pellario.model.Municipio;
import br.com.pellario.model.Ncm;
import br.com.pellario.model.Parcela;
import br.com.pellario.model.Produto;
import br.com.pellario.model.Receita;
import br.com.pellario.model.SubGrupo;
import br.com.pellario.orm.swing.FormPanelController;
import br.com.pellario.orm.swing.TablePanelController;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cadastros como o usuário os usa: campos preenchidos, Salvar/Excluir e listas.
 */
public class FormulariosTest {

    /**
     * Runs once for the whole class, so every test sees the same prepared environment plus
     * whatever data earlier tests left in it.
     */
    @BeforeAll
    static void preparar() throws Exception {
        Ambiente.preparar();
    }

    /**
     * Preenche os campos na thread do Swing, como o usuário.
     */
    private static void preencher(FormPanelController<?> form, Map<String, Object> valores) throws Exception {
        // Each map entry goes to form.getFields().setValue(name, value) inside invokeAndWait, so
        // the call returns only after the Swing thread has applied every value; an empty map sets
        // nothing, which salvar relies on to just click Salvar.
        SwingUtilities.invokeAndWait(() -> valores.forEach(form.getFields()::setValue));
    }

    /**
     * Preenche os campos e clica em Salvar, respondendo a mensagem de sucesso.
     */
    private static void salvar(FormPanelController<?> form, Map<String, Object> valores) throws Exception {
        preencher(form, valores);
        // The answer is set up before the click, and the message list must be exactly the one
        // success text; a validation message instead, as in the fornecedor test, fails this
        // assertion.
        Dialogos d = Dialogos.responder("OK");
        clicar(form, "Salvar");
        assertEquals(List.of("Registro salvo."), d.aguardar().mensagens());
    }

    /**
     * Saves a client straight through the model, without any form, for tests that only need an
     * existing client; each caller passes a different CPF.
     */
    private static Cliente cliente(String nome, String cpf) throws Exception {
        Cliente c = new Cliente();
        c.setNome(nome);
        c.setCpf(cpf);
        c.save();
        return c;
    }

    private static long contar(String sql) throws Exception {
        // Reads the first column of the first row and widens it through Number, so it works
        // whatever numeric type the driver returns for COUNT(*); a query with no rows would throw
        // on get(0).
        return ((Number) Database.executeQuery(sql).get(0).values().iterator().next()).longValue();
    }

    @Test
    void clienteNovoAbreReceitaEListaSuasAbas() throws Exception {
        ClienteForm form = new ClienteForm(null);
        Dialogos d = Dialogos.responder("OK");
        // The municipio with id 4304606 is expected below to come back from getNaturalidade as the
        // text "CANOAS - RS", not as the id.
        preencher(form, Map.of("nome", "MARIA DA SILVA", "cpf", "123.456.789-09", "naturalidade", new Municipio().setId(4304606)));
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) form.getComponent("email")).setText("maria@example.com"));
        clicar(form, "Salvar");
        d.aguardar();
        // The form's controller holds the generated id after the save; a null here means the save
        // did not reach the database.
        Long id = form.getController().getId();
        assertNotNull(id);
        Cliente salvo = new Cliente().setId(id);
        assertEquals("CANOAS - RS", salvo.getNaturalidade());

        // a receita do cliente novo abre em seguida e é salva para ele
        JFrame frame = janela("Cadastro de Receita");
        // Saving a new client is expected to open the receita window with its cliente field
        // already set to that client.
        ReceitaForm receita = (ReceitaForm) frame.getContentPane();
        assertEquals(salvo, receita.getFields().getValue("cliente"));
        salvar(receita, Map.of("lente", "VARILUX"));
        assertEquals(1, contar("SELECT COUNT(*) FROM receita WHERE lente = 'VARILUX' AND cliente_id = " + id));

        Crediario crediario = new Crediario();
        crediario.setCliente(salvo);
        crediario.setDataVenda(Date.valueOf("2026-12-01"));
        crediario.setValorTotal(BigDecimal.TEN);
        crediario.setNumeroParcelas(1);
        crediario.save();

        // lista de clientes e edição
        TablePanelController<Cliente> lista = new TablePanelController<Cliente>() {
            // The anonymous subclass only supplies the form to open for a row; the new client must
            // appear in the data its table model loads.
            @Override
            protected FormPanelController<Cliente> getForm(Cliente controller) {
                return new ClienteForm(controller);
            }
        };
        assertTrue(lista.getTable().getModel().getData().contains(salvo));
        ClienteForm edicao = new ClienteForm(salvo);
        assertEquals("MARIA DA SILVA", edicao.getFields().getValue("nome"));
        assertEquals("maria@example.com", ((JTextComponent) edicao.getComponent("email")).getText());
        // The edit form's body is a tabbed pane with one table per kind of dependent record; one
        // receita and one crediario were saved for this client above, so each tab shows a single
        // row.
        JTabbedPane abas = (JTabbedPane) edicao.getForm();
        assertEquals(1, tabela(abas, "Receita").getRowCount());
        assertEquals(1, tabela(abas, "Crediario").getRowCount());
        d = Dialogos.responder("OK");
        preencher(edicao, Map.of("fone", "51 99999-0000"));
        clicar(edicao, "Salvar");
        d.aguardar();
        assertEquals("51 99999-0000", new Cliente().<Cliente>setId(id).getFone());
        // The receita window opened by the first save is still showing and is closed here.
        janela("Cadastro de Receita").dispose();
    }

    private static TableModel tabela(JTabbedPane abas, String titulo) {
        // Assumes the tab holds a JScrollPane whose view is the JTable; an unknown title gives
        // index -1 and getComponentAt throws.
        javax.swing.JScrollPane scroll = (javax.swing.JScrollPane) abas.getComponentAt(abas.indexOfTab(titulo));
        return ((javax.swing.JTable) scroll.getViewport().getView()).getModel();
    }

    @Test
    void crediarioMontaParcelasESalva() throws Exception {
        Cliente cliente = cliente("JOAO CREDIARIO", "222.333.444-05");
        // Opens the crediario form the way the user does, from the first menu of the main window;
        // every item titled "Crediário" is clicked.
        JMenu cadastros = new JanelaPrincipal().getJMenuBar().getMenu(0);
        for (int i = 0; i < cadastros.getItemCount(); i++) {
            if ("Crediário".equals(cadastros.getItem(i).getText())) {
                cadastros.getItem(i).doClick();
            }
        }
        CrediarioForm form = (CrediarioForm) ((JFrame) janela("Cadastro de Crediario")).getContentPane();
        preencher(form, Map.of("cliente", cliente, "dataVenda", Date.valueOf("2026-12-01"), "valorTotal", 100.0, "numeroParcelas", 3L));
        // Losing focus is what builds the installments; the empty invokeAndWait then waits until
        // the events that work queued on the Swing thread have run.
        form.focusLost(null);
        SwingUtilities.invokeAndWait(() -> { });

        salvar(form, Map.of());
        List<Parcela> parcelas = form.getController().listOf(Parcela.class);
        assertEquals(3, parcelas.size());
        // Due dates step 30 days from the sale: 2026-12-01 plus 30 gives 2026-12-31, and 30 more
        // gives 2027-01-30 across the year change.
        String[] vencimentos = {"2026-12-01", "2026-12-31", "2027-01-30"};
        // 100 em 3: centavos arredondados, a última leva a diferença
        String[] valores = {"33.33", "33.33", "33.34"};
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, parcelas.get(i).getNumeroParcela());
            assertEquals(Date.valueOf(vencimentos[i]), parcelas.get(i).getDataVencimento());
            // BigDecimal equals also compares scale, so the stored values must carry exactly two
            // decimals.
            assertEquals(new BigDecimal(valores[i]), parcelas.get(i).getValor());
        }
    }

    @Test
    void parcelaPagaEExcluida() throws Exception {
        Crediario crediario = new Crediario();
        crediario.setCliente(cliente("ANA PARCELA", "333.444.555-06"));
        crediario.setDataVenda(Date.valueOf("2026-11-10"));
        crediario.setValorTotal(new BigDecimal("50.00"));
        crediario.setNumeroParcelas(1);
        crediario.save();
        Parcela parcela = new Parcela();
        parcela.setCrediario(crediario);
        parcela.setNumeroParcela(1);
        parcela.setDataVencimento(Date.valueOf("2026-11-10"));
        parcela.setValor(new BigDecimal("50.00"));
        parcela.save();

        Parcela aberta = crediario.listOf(Parcela.class).get(0);
        ParcelaForm form = new ParcelaForm(aberta);
        salvar(form, Map.of("dataPagamento", Date.valueOf("2026-11-12"), "valorPago", 50.0));
        Parcela paga = new Parcela().setId(aberta.getId());
        assertEquals(Date.valueOf("2026-11-12"), paga.getDataPagamento());
        // compareTo ignores scale, so the 50.0 typed as a double matches 50.00 whatever scale the
        // stored value has.
        assertEquals(0, new BigDecimal("50.00").compareTo(paga.getValorPago()));
        // A successful save of a parcela is expected to close its frame.
        assertTrue(!form.getFrame().isDisplayable());

        ParcelaForm exclusao = new ParcelaForm(paga);
        // Sim answers the delete confirmation; the check below expects listOf to give null, not an
        // empty list, once the crediario has no parcelas left.
        Dialogos.responder("Sim");
        clicar(exclusao, "Excluir");
        assertNull(crediario.listOf(Parcela.class));
    }

    @Test
    void fornecedorMostraRotulosExigeObrigatorioESalva() throws Exception {
        FornecedorForm form = new FornecedorForm(null);
        // Field labels are TitledBorders on the outside of each component's CompoundBorder;
        // required fields are titled with a leading " * ".
        TitledBorder borda = (TitledBorder) ((CompoundBorder) ((JComponent) form.getComponent("razaoSocial")).getBorder()).getOutsideBorder();
        assertEquals(" * Razão Social ", borda.getTitle());
        assertEquals(" CNPJ ", ((TitledBorder) ((CompoundBorder) ((JComponent) form.getComponent("cnpj")).getBorder()).getOutsideBorder()).getTitle());

        long antes = contar("SELECT COUNT(*) FROM fornecedor");
        Dialogos d = Dialogos.responder("OK");
        // Saving with Razão Social empty must show the required-field message and leave the
        // fornecedor count unchanged.
        clicar(form, "Salvar");
        assertEquals(List.of("Campo obrigatório não preenchido: Razão Social."), d.aguardar().mensagens());
        assertEquals(antes, contar("SELECT COUNT(*) FROM fornecedor"));

        // The same form is then filled and saved, so the failed attempt must leave it usable.
        salvar(form, Map.of("razaoSocial", "LENTES SUL LTDA", "cnpj", "11.222.333/0001-81", "municipio", new Municipio().setId(4314902)));
        Fornecedor salvo = new Fornecedor().setId(form.getController().getId());
        assertEquals("LENTES SUL LTDA", salvo.getRazaoSocial());
        assertEquals(4314902L, salvo.getMunicipio().getId());
    }

    @Test
    void lenteTemPadroesEAcrescentaSubGrupo() throws Exception {
        LenteForm form = new LenteForm(null);
        // The stored description gains the subgroup's name: "LENTE CR39" with subgroup 1 is looked
        // up below as "LENTE CR39 MONOFOCAL".
        salvar(form, Map.of("descricao", "LENTE CR39", "subGrupo", new SubGrupo().setId(1), "ncm", new Ncm().setId(90015000)));
        Map<String, Object> lente = Database.executeQuery("SELECT * FROM produto WHERE descricao = 'LENTE CR39 MONOFOCAL'").get(0);
        // Values not typed into the form are checked as defaults the lens form fills in: aliquota
        // 35.49, unit PAR, cfop 5102, icms 102 and origin 0.
        assertEquals(0, new BigDecimal("35.49").compareTo((BigDecimal) lente.get("aliquota")));
        assertEquals("PAR", lente.get("und_com"));
        assertEquals(List.of(5102L, 102L, 0L), List.of(lente.get("cfop_id"), lente.get("icms_id"), lente.get("icms_origem_id")));
        // After saving, the lens form is expected to be back on a new record with no id.
        assertNull(form.getController().getId());
    }

    @Test
    void estoqueListaNovoComFornecedorDaLinhaEEdita() throws Exception {
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setRazaoSocial("ARMACOES NORTE");
        fornecedor.save();
        Produto produto = new Produto();
        produto.setDescricao("ARMACAO ACETATO");
        produto.setUndCom("UN");
        produto.setCfop(new Cfop().setId(5102));
        produto.setIcms(new Icms().setId(102));
        produto.setIcmsOrigem(new IcmsOrigem().setId(0));
        produto.setNcm(new Ncm().setId(90031900));
        produto.setFornecedor(fornecedor);
        produto.save();

        EstoquePanel estoque = new EstoquePanel();
        int linha = estoque.getTable().getModel().getData().indexOf(produto);
        assertTrue(linha > -1);
        estoque.getTable().setRowSelectionInterval(linha, linha);
        // With the product's row selected, create opens a new ProdutoForm that carries that row's
        // fornecedor but has no id; it is disposed before the double click opens the next
        // "Cadastro de Produto" window.
        ProdutoForm novo = (ProdutoForm) estoque.create(null);
        assertEquals(fornecedor, novo.getFields().getValue("fornecedor"));
        assertNull(novo.getController().getId());
        novo.getFrame().dispose();

        // duplo clique abre o produto da linha
        estoque.getTable().dispatchEvent(new MouseEvent(estoque.getTable(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
        ProdutoForm edicao = (ProdutoForm) ((JFrame) janela("Cadastro de Produto")).getContentPane();
        salvar(edicao, Map.of("quantidade", 12.0));
        // The quantity entered as 12.0 is read back as a BigDecimal and compared by value with
        // 12.00.
        assertEquals(0, new BigDecimal("12.00").compareTo(new Produto().<Produto>setId(produto.getId()).getQuantidade()));
    }
}
