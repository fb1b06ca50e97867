/*
 * Maps a supplier record to the fornecedor table through the Column annotations on its fields.
 * Each annotation gives the column name and SQL type, a label, and optionally a mask, a not-null
 * flag, a table-display flag or a join class. The accessors only read and write the fields.
 * toString prefers the razão social and falls back to an id-based placeholder.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.sql.Types;

@Table("fornecedor")
public class Fornecedor extends Model {

	/**
	 * The mask here and the one on cep are only annotation data; the setters store the value as
	 * given and this class applies no mask itself.
	 */
	@Column(name = "cnpj", type = Types.VARCHAR, label = "CNPJ", mask = "##.###.###/####-##", tableDisplay = true)
	private String cnpj;
	/**
	 * razaoSocial is the only field flagged isNotNull, and it is also the value toString returns
	 * when set.
	 */
	@Column(name = "razao_social", type = Types.VARCHAR, isNotNull = true, label = "Razão Social", tableDisplay = true)
	private String razaoSocial;
	@Column(name = "fone1", type = Types.VARCHAR, label = "Fone", tableDisplay = true)
	private String fone1;
	@Column(name = "fone2", type = Types.VARCHAR, label = "Fone")
	private String fone2;
	@Column(name = "email", type = Types.VARCHAR, label = "E-mail")
	private String email;
	@Column(name = "endereco", type = Types.VARCHAR, label = "Endereço")
	private String endereco;
	@Column(name = "bairro", type = Types.VARCHAR, label = "Bairro")
	private String bairro;
	@Column(name = "cep", type = Types.VARCHAR, label = "CEP", mask = "#####-###")
	private String cep;
	@Column(name = "complemento", type = Types.VARCHAR, label = "Complemento")
	private String complemento;
	/**
	 * The column is declared BIGINT while the field holds a whole Municipio object; the join
	 * attribute names Municipio as the class behind that id.
	 */
	@Column(name = "municipio_id", type = Types.BIGINT, label = "Município", join = Municipio.class)
	private Municipio municipio;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public String getFone1() {
		return fone1;
	}

	public void setFone1(String fone1) {
		this.fone1 = fone1;
	}

	public String getFone2() {
		return fone2;
	}

	public void setFone2(String fone2) {
		this.fone2 = fone2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public Municipio getMunicipio() {
		return municipio;
	}

	public void setMunicipio(Municipio municipio) {
		this.municipio = municipio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With razaoSocial null the text depends on the inherited id: no id gives "Fornecedor {Não
		// cadastrado}" and id 5 gives "Fornecedor {ID = 5}". Otherwise the razão social is
		// returned alone.
		return razaoSocial == null ? "Fornecedor {" + (getId() == null ? "Não cadastrado" : "ID = " + getId()) + "}" : razaoSocial;
	}
}
