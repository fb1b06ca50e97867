/*
 * Maps an ICMS origin with one required descricao column to the icms_origem table; toString
 * returns the description, or "IcmsOrigem {Não cadastrado}" or "IcmsOrigem {ID = n}" while it is
 * null.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.sql.Types;

@Table("icms_origem")
public class IcmsOrigem extends Model {

	@Column(name = "descricao", type = Types.VARCHAR, isNotNull = true, label = "Descrição", tableDisplay = true)
	private String descricao;

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return descricao == null ? "IcmsOrigem {" + (getId() == null ? "Não cadastrado" : "ID = " + getId()) + "}" : descricao;
	}
}
