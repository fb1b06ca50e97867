/*
 * Maps a municipality with a required descricao and an optional uf to the municipio table;
 * Fornecedor joins to it through municipio_id.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.sql.Types;

@Table("municipio")
public class Municipio extends Model {

	@Column(name = "descricao", type = Types.VARCHAR, isNotNull = true, label = "Município", tableDisplay = true)
	private String descricao;
	@Column(name = "uf", type = Types.VARCHAR, label = "UF", tableDisplay = true)
	private String uf;

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// " - UF" is appended only when uf is set, so "Curitiba" and "PR" give "Curitiba - PR". A
		// null descricao falls back to the id placeholder even when uf is set.
		return descricao == null ? "Municipio {" + (getId() == null ? "Não cadastrado" : "ID = " + getId()) + "}" : descricao + (uf == null ? "" : " - " + uf);
	}
}
