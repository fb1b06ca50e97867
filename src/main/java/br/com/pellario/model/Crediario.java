/*
 * Maps one row of the crediario table: a sale on installments whose cliente_id column is loaded as
 * a whole Cliente through the join attribute. Daruma.carnet reads it by fetching its Parcela rows
 * with listOf and printing getCliente().getNome() on each stub. toString labels a record by sale
 * date and client.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;
import br.com.pellario.text.DateFormatter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

@Table("crediario")
public class Crediario extends Model {

	/**
	 * carnet calls getCliente().getNome() with no null check, so a record without a loaded client
	 * fails there.
	 */
	@Column(name = "cliente_id", type = Types.BIGINT, isNotNull = true, label = "Cliente", join = Cliente.class)
	private Cliente cliente;
	@Column(name = "data_venda", type = Types.DATE, isNotNull = true, label = "Data Venda", tableDisplay = true)
	private Date dataVenda;
	@Column(name = "nota_fiscal", type = Types.VARCHAR, label = "Nota Fiscal", tableDisplay = true)
	private String notaFiscal;
	@Column(name = "valor_total", type = Types.DECIMAL, isNotNull = true, label = "Valor Total", tableDisplay = true)
	private BigDecimal valorTotal;
	/**
	 * The "n/total" on the carnet counts the Parcela rows that were saved, not this number, so the
	 * two can differ.
	 */
	@Column(name = "numero_parcelas", type = Types.INTEGER, isNotNull = true, label = "Parcelas", tableDisplay = true)
	private Integer numeroParcelas;
	@Column(name = "data_aviso1", type = Types.DATE, label = "Data 1º Aviso")
	private Date dataAviso1;
	@Column(name = "data_aviso2", type = Types.DATE, label = "Data 2º Aviso")
	private Date dataAviso2;
	@Column(name = "observacao", type = Types.BLOB, label = "Observação")
	private String observacao;

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public Date getDataVenda() {
		return dataVenda;
	}

	public void setDataVenda(Date dataVenda) {
		this.dataVenda = dataVenda;
	}

	public String getNotaFiscal() {
		return notaFiscal;
	}

	public void setNotaFiscal(String notaFiscal) {
		this.notaFiscal = notaFiscal;
	}

	public BigDecimal getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(BigDecimal valorTotal) {
		this.valorTotal = valorTotal;
	}

	public Integer getNumeroParcelas() {
		return numeroParcelas;
	}

	public void setNumeroParcelas(Integer numeroParcelas) {
		this.numeroParcelas = numeroParcelas;
	}

	public Date getDataAviso1() {
		return dataAviso1;
	}

	public void setDataAviso1(Date dataAviso1) {
		this.dataAviso1 = dataAviso1;
	}

	public Date getDataAviso2() {
		return dataAviso2;
	}

	public void setDataAviso2(Date dataAviso2) {
		this.dataAviso2 = dataAviso2;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With a sale date, the result is the date formatted by DateFormatter plus " - " and the
		// client's toString, for example the formatted date then " - " and the client's name. With
		// no client, only the date is shown. Without a date, it falls back to "Crediario {ID = n}"
		// or "Crediario {Não cadastrado}".
		return dataVenda == null ? "Crediario {" + (getId() == null ? "Não cadastrado" : "ID = " + getId()) + "}" : DateFormatter.format().format(dataVenda) + (cliente == null ? "" : " - " + cliente);
	}
}
