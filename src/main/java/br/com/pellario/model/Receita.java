/*
 * Persistent model for the "receita" table. It ties a required Cliente and a required order date
 * to twelve measurement fields and to free-text details such as lens, frame, invoice number,
 * doctor, value, notes and seller. The twelve measurements form a grid of longe/perto by
 * direito/esquerdo, each cell holding esférico and cilíndrico as BigDecimal and eixo as Integer.
 * All fields have plain getters and setters, and toString builds a label from the date and the
 * client.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;
import br.com.pellario.text.DateFormatter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

@Table("receita")
public class Receita extends Model {

	/**
	 * cliente and dataEncomenda are the only fields declared isNotNull, yet both setters accept
	 * null.
	 */
	@Column(name = "cliente_id", type = Types.INTEGER, isNotNull = true, label = "Cliente", join = Cliente.class)
	private Cliente cliente;	
	/**
	 * dataEncomenda, lente, notaFiscal and vendedor are the only fields with tableDisplay = true.
	 */
	@Column(name = "data_encomenda", type = Types.DATE, isNotNull = true, label = "Data Encomenda", tableDisplay = true)
	private Date dataEncomenda;
	/**
	 * lente and armacao are free text, not joins to Produto, so an order stores them as typed
	 * strings without linking to a product record.
	 */
	@Column(name = "lente", type = Types.VARCHAR, label = "Lente", tableDisplay = true)
	private String lente;
	@Column(name = "nota_fiscal", type = Types.VARCHAR, label = "Nota Fiscal", tableDisplay = true)
	private String notaFiscal;
	@Column(name = "armacao", type = Types.VARCHAR, label = "Armação")
	private String armacao;
	/**
	 * The longe and perto groups reuse the same labels "Direito Esf.", "Cil.", "Eixo" and
	 * "Esquerdo Esf.", so a label alone does not identify a field; the column name does.
	 */
	@Column(name = "longe_direito_esferico", type = Types.DECIMAL, label = "Direito Esf.")
	private BigDecimal longeDireitoEsferico;	
	@Column(name = "longe_direito_cilindrico", type = Types.DECIMAL, label = "Cil.")
	private BigDecimal longeDireitoCilindrico;	
	/**
	 * The eixo fields are nullable Integers, and their setters check no range.
	 */
	@Column(name = "longe_direito_eixo", type = Types.INTEGER, label = "Eixo")
	private Integer longeDireitoEixo;	
	@Column(name = "longe_esquerdo_esferico", type = Types.DECIMAL, label = "Esquerdo Esf.")
	private BigDecimal longeEsquerdoEsferico;
	@Column(name = "longe_esquerdo_cilindrico", type = Types.DECIMAL, label = "Cil.")
	private BigDecimal longeEsquerdoCilindrico;
	@Column(name = "longe_esquerdo_eixo", type = Types.INTEGER, label = "Eixo")
	private Integer longeEsquerdoEixo;
	@Column(name = "perto_direito_esferico", type = Types.DECIMAL, label = "Direito Esf.")
	private BigDecimal pertoDireitoEsferico;
	@Column(name = "perto_direito_cilindrico", type = Types.DECIMAL, label = "Cil.")
	private BigDecimal pertoDireitoCilindrico;	
	@Column(name = "perto_direito_eixo", type = Types.INTEGER, label = "Eixo")
	private Integer pertoDireitoEixo;
	@Column(name = "perto_esquerdo_esferico", type = Types.DECIMAL, label = "Esquerdo Esf.")
	private BigDecimal pertoEsquerdoEsferico;
	@Column(name = "perto_esquerdo_cilindrico", type = Types.DECIMAL, label = "Cil.")
	private BigDecimal pertoEsquerdoCilindrico;	
	@Column(name = "perto_esquerdo_eixo", type = Types.INTEGER, label = "Eixo")
	private Integer pertoEsquerdoEixo;	
	/**
	 * dnp, altura and adicao are text, unlike the decimal measurement fields, so they keep exactly
	 * what was entered.
	 */
	@Column(name = "dnp", type = Types.VARCHAR, label = "DNP")
	private String dnp;	
	@Column(name = "altura", type = Types.VARCHAR, label = "Altura")
	private String altura;	
	@Column(name = "adicao", type = Types.VARCHAR, label = "Adição")
	private String adicao;	
	@Column(name = "medico", type = Types.VARCHAR, label = "Médico")
	private String medico;
	/**
	 * valor is a nullable BigDecimal set only through its setter; nothing here derives it from the
	 * measurements or from any product.
	 */
	@Column(name = "valor", type = Types.DECIMAL, label = "Valor")
	private BigDecimal valor;
	@Column(name = "observacao", type = Types.BLOB, label = "Observação")
	private String observacao;
	/**
	 * vendedor lists six fixed choices, "VENDEDOR 1" through "VENDEDOR 6", in defaultValues, but
	 * setVendedor accepts any string.
	 */
	@Column(name = "vendedor", type = Types.VARCHAR, label = "Vendedor", defaultValues = { "VENDEDOR 1", "VENDEDOR 2", "VENDEDOR 3", "VENDEDOR 4", "VENDEDOR 5", "VENDEDOR 6" }, tableDisplay = true)
	private String vendedor;
	
	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	
	public String getNotaFiscal() {
		return notaFiscal;
	}

	public void setNotaFiscal(String notaFiscal) {
		this.notaFiscal = notaFiscal;
	}

	public String getArmacao() {
		return armacao;
	}

	public void setArmacao(String armacao) {
		this.armacao = armacao;
	}

	public String getLente() {
		return lente;
	}

	public void setLente(String lente) {
		this.lente = lente;
	}

	public BigDecimal getLongeDireitoEsferico() {
		return longeDireitoEsferico;
	}

	public void setLongeDireitoEsferico(BigDecimal longeDireitoEsferico) {
		this.longeDireitoEsferico = longeDireitoEsferico;
	}

	public BigDecimal getLongeDireitoCilindrico() {
		return longeDireitoCilindrico;
	}

	public void setLongeDireitoCilindrico(BigDecimal longeDireitoCilindrico) {
		this.longeDireitoCilindrico = longeDireitoCilindrico;
	}

	public Integer getLongeDireitoEixo() {
		return longeDireitoEixo;
	}

	public void setLongeDireitoEixo(Integer longeDireitoEixo) {
		this.longeDireitoEixo = longeDireitoEixo;
	}

	public BigDecimal getLongeEsquerdoEsferico() {
		return longeEsquerdoEsferico;
	}

	public void setLongeEsquerdoEsferico(BigDecimal longeEsquerdoEsferico) {
		this.longeEsquerdoEsferico = longeEsquerdoEsferico;
	}

	public BigDecimal getLongeEsquerdoCilindrico() {
		return longeEsquerdoCilindrico;
	}

	public void setLongeEsquerdoCilindrico(BigDecimal longeEsquerdoCilindrico) {
		this.longeEsquerdoCilindrico = longeEsquerdoCilindrico;
	}

	public Integer getLongeEsquerdoEixo() {
		return longeEsquerdoEixo;
	}

	public void setLongeEsquerdoEixo(Integer longeEsquerdoEixo) {
		this.longeEsquerdoEixo = longeEsquerdoEixo;
	}

	public BigDecimal getPertoDireitoEsferico() {
		return pertoDireitoEsferico;
	}

	public void setPertoDireitoEsferico(BigDecimal pertoDireitoEsferico) {
		this.pertoDireitoEsferico = pertoDireitoEsferico;
	}

	public BigDecimal getPertoDireitoCilindrico() {
		return pertoDireitoCilindrico;
	}

	public void setPertoDireitoCilindrico(BigDecimal pertoDireitoCilindrico) {
		this.pertoDireitoCilindrico = pertoDireitoCilindrico;
	}

	public Integer getPertoDireitoEixo() {
		return pertoDireitoEixo;
	}

	public void setPertoDireitoEixo(Integer pertoDireitoEixo) {
		this.pertoDireitoEixo = pertoDireitoEixo;
	}

	public BigDecimal getPertoEsquerdoEsferico() {
		return pertoEsquerdoEsferico;
	}

	public void setPertoEsquerdoEsferico(BigDecimal pertoEsquerdoEsferico) {
		this.pertoEsquerdoEsferico = pertoEsquerdoEsferico;
	}

	public BigDecimal getPertoEsquerdoCilindrico() {
		return pertoEsquerdoCilindrico;
	}

	public void setPertoEsquerdoCilindrico(BigDecimal pertoEsquerdoCilindrico) {
		this.pertoEsquerdoCilindrico = pertoEsquerdoCilindrico;
	}

	public Integer getPertoEsquerdoEixo() {
		return pertoEsquerdoEixo;
	}

	public void setPertoEsquerdoEixo(Integer pertoEsquerdoEixo) {
		this.pertoEsquerdoEixo = pertoEsquerdoEixo;
	}

	public String getDnp() {
		return dnp;
	}

	public void setDnp(String dnp) {
		this.dnp = dnp;
	}

	public String getAltura() {
		return altura;
	}

	public void setAltura(String altura) {
		this.altura = altura;
	}

	public String getAdicao() {
		return adicao;
	}

	public void setAdicao(String adicao) {
		this.adicao = adicao;
	}

	public String getMedico() {
		return medico;
	}

	public void setMedico(String medico) {
		this.medico = medico;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}
	
	public Date getDataEncomenda() {
		return dataEncomenda;
	}

	public void setDataEncomenda(Date dataEncomenda) {
		this.dataEncomenda = dataEncomenda;
	}
	
	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	
	public String getVendedor() {
		return vendedor;
	}

	public void setVendedor(String vendedor) {
		this.vendedor = vendedor;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// dt stays null when there is no order date, and that choice decides which of the three
		// labels below is built.
		String dt = null;
		if (dataEncomenda != null) {
			dt = DateFormatter.format().format(dataEncomenda);
		}
		// Without a date the result is "Talao [ID = 7]" for id 7, or "Talao [ID = null]" before an
		// id exists. With a date and a client it is the formatted date, " - " and the client's
		// toString. With a date and no client it is the formatted date alone.
		return dt == null ? "Talao [ID = " + getId() + "]" : cliente != null ? dt + " - " + cliente : dt;
	}	
}
