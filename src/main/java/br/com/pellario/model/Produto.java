/*
 * Persistent model for the "produto" table, holding product data as annotated fields with plain
 * getters and setters. Prices, rates and quantities are BigDecimal, codes and measurements are
 * text, and seven joined records (Cfop, Ncm, Icms, IcmsOrigem, Fornecedor, Grupo, SubGrupo) are
 * object references declared as BIGINT columns ending in _id. Each @Column gives the column name,
 * the SQL type and a display label, and some also give flags or fixed choices.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

@Table("produto")
public class Produto extends Model {

	/**
	 * Only descricao, valorUnitario, ncm, fornecedor, ultimaAtualizacao and quantidade set
	 * tableDisplay = true; the other fields leave it unset.
	 */
	@Column(name = "descricao", type = Types.VARCHAR, label = "Descrição", tableDisplay = true)
	private String descricao;	
	@Column(name = "ean", type = Types.VARCHAR, label = "EAN")
	private String ean;
	@Column(name = "ean_trib", type = Types.VARCHAR, label = "EAN Trib.")
	private String eanTrib;
	@Column(name = "valor_unitario", type = Types.DECIMAL, label = "Valor Unit.", tableDisplay = true)
	private BigDecimal valorUnitario;
	@Column(name = "aliquota", type = Types.DECIMAL, label = "Alíquota")
	private BigDecimal aliquota;
	/**
	 * undCom is required and lists the fixed choices "PAR", "PC" and "UN" in defaultValues, but
	 * setUndCom does not check against them, so any string can still be assigned.
	 */
	@Column(name = "und_com", type = Types.VARCHAR, isNotNull = true, label = "Und. Com.", defaultValues = { "PAR", "PC", "UN" })
	private String undCom;
	/**
	 * Of the seven joined fields, cfop, ncm, icms and icmsOrigem are declared isNotNull, while
	 * fornecedor, grupo and subGrupo are not; fornecedor is the only join that does not set
	 * isAutoComplete = false.
	 */
	@Column(name = "cfop_id", type = Types.BIGINT, isNotNull = true, label = "CFOP", join = Cfop.class, isAutoComplete = false)
	private Cfop cfop;
	@Column(name = "ncm_id", type = Types.BIGINT, isNotNull = true, label = "NCM", join = Ncm.class, tableDisplay = true, isAutoComplete = false)
	private Ncm ncm;
	@Column(name = "icms_id", type = Types.BIGINT, isNotNull = true, label = "ICMS", join = Icms.class, isAutoComplete = false)
	private Icms icms;
	@Column(name = "icms_origem_id", type = Types.BIGINT, isNotNull = true, label = "ICMS Origem", join = IcmsOrigem.class, isAutoComplete = false)
	private IcmsOrigem icmsOrigem;
	@Column(name = "fornecedor_id", type = Types.BIGINT, label = "Fornecedor", join = Fornecedor.class, tableDisplay = true)
	private Fornecedor fornecedor;
	@Column(name = "grupo_id", type = Types.BIGINT, label = "Grupo", join = Grupo.class, isAutoComplete = false)
	private Grupo grupo;
	@Column(name = "sub_grupo_id", type = Types.BIGINT, label = "Sub Grupo", join = SubGrupo.class, isAutoComplete = false)
	private SubGrupo subGrupo;
	/**
	 * Nothing in this class sets ultimaAtualizacao automatically; it changes only through its
	 * setter.
	 */
	@Column(name = "ultima_atualizacao", type = Types.DATE, label = "Ultima Atualização", tableDisplay = true)
	private Date ultimaAtualizacao;
	/**
	 * diametro, altura, base and adicao are stored as text rather than numbers, so they keep
	 * whatever formatting the caller gives them; tamanho is an Integer and can be null.
	 */
	@Column(name = "diametro", type = Types.VARCHAR, label = "Dia.")
	private String diametro;
	@Column(name = "altura", type = Types.VARCHAR, label = "Alt.")
	private String altura;
	@Column(name = "base", type = Types.VARCHAR, label = "Base")
	private String base;
	@Column(name = "adicao", type = Types.VARCHAR, label = "Adição")
	private String adicao;
	@Column(name = "disponibilidade", type = Types.VARCHAR, label = "Disponibilidade")
	private String disponibilidade;
	@Column(name = "tamanho", type = Types.INTEGER, label = "Tam.")
	private Integer tamanho;
	@Column(name = "cor", type = Types.VARCHAR, label = "Cor")
	private String cor;
	/**
	 * quantidade and premio are BigDecimal like valorUnitario and aliquota, so they keep exact
	 * decimal scale, and each can be null because none is declared isNotNull.
	 */
	@Column(name = "quantidade", type = Types.DECIMAL, label = "Qtde.", tableDisplay = true)
	private BigDecimal quantidade;
	@Column(name = "premio", type = Types.DECIMAL, label = "Prêmio")
	private BigDecimal premio;	
	
	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}
	
	public String getEanTrib() {
		return eanTrib;
	}

	public void setEanTrib(String eanTrib) {
		this.eanTrib = eanTrib;
	}
	
	public BigDecimal getValorUnitario() {
		return valorUnitario;
	}

	public void setValorUnitario(BigDecimal valorUnitario) {
		this.valorUnitario = valorUnitario;
	}

	public BigDecimal getAliquota() {
		return aliquota;
	}

	public void setAliquota(BigDecimal aliquota) {
		this.aliquota = aliquota;
	}
	
	public String getUndCom() {
		return undCom;
	}

	public void setUndCom(String undCom) {
		this.undCom = undCom;
	}

	public Cfop getCfop() {
		return cfop;
	}

	public void setCfop(Cfop cfop) {
		this.cfop = cfop;
	}
	
	public Ncm getNcm() {
		return ncm;
	}

	public void setNcm(Ncm ncm) {
		this.ncm = ncm;
	}
	
	public Icms getIcms() {
		return icms;
	}

	public void setIcms(Icms icms) {
		this.icms = icms;
	}
		
	public IcmsOrigem getIcmsOrigem() {
		return icmsOrigem;
	}

	public void setIcmsOrigem(IcmsOrigem icmsOrigem) {
		this.icmsOrigem = icmsOrigem;
	}

	public Fornecedor getFornecedor() {
		return fornecedor;
	}

	public void setFornecedor(Fornecedor fornecedor) {
		this.fornecedor = fornecedor;
	}

	public Grupo getGrupo() {
		return grupo;
	}

	public void setGrupo(Grupo grupo) {
		this.grupo = grupo;
	}

	public SubGrupo getSubGrupo() {
		return subGrupo;
	}

	public void setSubGrupo(SubGrupo subGrupo) {
		this.subGrupo = subGrupo;
	}

	public Date getUltimaAtualizacao() {
		return ultimaAtualizacao;
	}

	public void setUltimaAtualizacao(Date ultimaAtualizacao) {
		this.ultimaAtualizacao = ultimaAtualizacao;
	}

	public String getDiametro() {
		return diametro;
	}

	public void setDiametro(String diametro) {
		this.diametro = diametro;
	}

	public String getAltura() {
		return altura;
	}

	public void setAltura(String altura) {
		this.altura = altura;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getAdicao() {
		return adicao;
	}

	public void setAdicao(String adicao) {
		this.adicao = adicao;
	}

	public String getDisponibilidade() {
		return disponibilidade;
	}

	public void setDisponibilidade(String disponibilidade) {
		this.disponibilidade = disponibilidade;
	}

	public Integer getTamanho() {
		return tamanho;
	}

	public void setTamanho(Integer tamanho) {
		this.tamanho = tamanho;
	}

	public String getCor() {
		return cor;
	}

	public void setCor(String cor) {
		this.cor = cor;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getPremio() {
		return premio;
	}

	public void setPremio(BigDecimal premio) {
		this.premio = premio;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the id in parentheses followed by the description, for example "(42) Caixa";
		// string concatenation turns a null id or description into the text null, so a new empty
		// product shows "(null) null".
		return "(" + getId() + ") " + descricao;
	}
}
