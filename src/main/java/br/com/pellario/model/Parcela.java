/*
 * Maps one installment of a Crediario to the parcela table. Number, due date and amount are
 * required columns, while payment date and amount paid are optional. Dates are java.sql.Date and
 * money is BigDecimal, matching the DATE and DECIMAL column types. toString labels the installment
 * by its number and its credit plan.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

@Table("parcela")
public class Parcela extends Model {

	/**
	 * Declared BIGINT with Crediario as the join class, so the column holds the plan's id while
	 * the field holds the Crediario object.
	 */
	@Column(name = "crediario_id", type = Types.BIGINT, isNotNull = true, label = "Crediário", join = Crediario.class)
	private Crediario crediario;
	@Column(name = "numero_parcela", type = Types.INTEGER, isNotNull = true, label = "Parcela", tableDisplay = true)
	private Integer numeroParcela;
	@Column(name = "data_vencimento", type = Types.DATE, isNotNull = true, label = "Vencimento", tableDisplay = true)
	private Date dataVencimento;
	@Column(name = "valor", type = Types.DECIMAL, isNotNull = true, label = "Valor", tableDisplay = true)
	private BigDecimal valor;
	/**
	 * dataPagamento and valorPago are not flagged isNotNull, so an unpaid installment can leave
	 * both null.
	 */
	@Column(name = "data_pagamento", type = Types.DATE, label = "Pagamento", tableDisplay = true)
	private Date dataPagamento;
	@Column(name = "valor_pago", type = Types.DECIMAL, label = "Valor Pago", tableDisplay = true)
	private BigDecimal valorPago;

	public Crediario getCrediario() {
		return crediario;
	}

	public void setCrediario(Crediario crediario) {
		this.crediario = crediario;
	}

	public Integer getNumeroParcela() {
		return numeroParcela;
	}

	public void setNumeroParcela(Integer numeroParcela) {
		this.numeroParcela = numeroParcela;
	}

	public Date getDataVencimento() {
		return dataVencimento;
	}

	public void setDataVencimento(Date dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public Date getDataPagamento() {
		return dataPagamento;
	}

	public void setDataPagamento(Date dataPagamento) {
		this.dataPagamento = dataPagamento;
	}

	public BigDecimal getValorPago() {
		return valorPago;
	}

	public void setValorPago(BigDecimal valorPago) {
		this.valorPago = valorPago;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Uses the Crediario's own toString: number 3 gives "Parcela 3 - " followed by that text.
		// With no crediario only "Parcela 3" remains, and a null number prints as "Parcela null".
		return "Parcela " + numeroParcela + (crediario == null ? "" : " - " + crediario);
	}
}
