/*
 * Maps one row of the cliente table to a bean: each field carries a @Column giving the column
 * name, the java.sql.Types code, a label, and optional flags such as isNotNull, tableDisplay, mask
 * and defaultValues. Values are read and written only through the plain getters and setters; the
 * id comes from Model through getId. Crediario refers to a Cliente through cliente_id.
 * Daruma.carnet prints getNome, and toString supplies the text that lists and combo boxes show.
 */
package br.com.pellario.model;

import br.com.pellario.orm.Column;
import br.com.pellario.orm.Model;
import br.com.pellario.orm.Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;

@Table("cliente")
public class Cliente extends Model {

	/**
	 * Marked not null and shown in tables. It is also the text toString returns and the name
	 * printed on each carnet stub.
	 */
	@Column(name = "nome", type = Types.VARCHAR, isNotNull = true, label = "Nome", tableDisplay = true)
	private String nome;
	/**
	 * The allowed values are uppercase without accents, as in "VIUVO" below, so the stored text
	 * matches them exactly.
	 */
	@Column(name = "sexo", type = Types.VARCHAR, label = "Sexo", defaultValues = { "MASCULINO", "FEMININO" })
	private String sexo;
	@Column(name = "estado_civil", type = Types.VARCHAR, label = "Estado Civil", defaultValues = { "SOLTEIRO", "CASADO", "DIVORCIADO", "VIUVO" })
	private String estadoCivil;
	/**
	 * The java.sql.Date type of the field matches Types.DATE; the same pairing holds for the other
	 * date columns.
	 */
	@Column(name = "data_cadastro", type = Types.DATE, label = "Data Cadastro")
	private Date dataCadastro;
	@Column(name = "data_nascimento", type = Types.DATE, label = "Data Nascimento")
	private Date dataNascimento;
	/**
	 * The mask has 11 '#' positions plus punctuation, 14 characters in all; the same field is also
	 * required and shown in tables.
	 */
	@Column(name = "cpf", type = Types.VARCHAR, isNotNull = true, label = "CPF", mask = "###.###.###-##", tableDisplay = true)
	private String cpf;
	@Column(name = "rg", type = Types.VARCHAR, label = "RG")
	private String rg;
	@Column(name = "naturalidade", type = Types.VARCHAR, label = "Naturalidade")
	private String naturalidade;
	/**
	 * A BigDecimal for the DECIMAL column, so amounts are not rounded as a double would be.
	 */
	@Column(name = "salario", type = Types.DECIMAL, label = "Salário")
	private BigDecimal salario;
	@Column(name = "carteira_trabalho", type = Types.VARCHAR, label = "Carteira de Trabalho")
	private String carteiraTrabalho;
	@Column(name = "nome_pai", type = Types.VARCHAR, label = "Nome do Pai")
	private String nomePai;
	@Column(name = "nome_mae", type = Types.VARCHAR, label = "Nome da Mãe")
	private String nomeMae;
	@Column(name = "endereco", type = Types.VARCHAR, label = "Endereço")
	private String endereco;
	@Column(name = "bairro", type = Types.VARCHAR, label = "Bairro")
	private String bairro;
	/**
	 * Eight '#' positions with a hyphen after the fifth.
	 */
	@Column(name = "cep", type = Types.VARCHAR, label = "CEP", mask = "#####-###")
	private String cep;
	@Column(name = "municipio", type = Types.VARCHAR, label = "Município", tableDisplay = true)
	private String municipio;
	@Column(name = "fone", type = Types.VARCHAR, label = "Fone", tableDisplay = true)
	private String fone;
	@Column(name = "celular", type = Types.VARCHAR, label = "Celular")
	private String celular;
	@Column(name = "email", type = Types.VARCHAR, label = "E-mail")
	private String email;
	@Column(name = "empresa", type = Types.VARCHAR, label = "Empresa")
	private String empresa;
	@Column(name = "endereco_empresa", type = Types.VARCHAR, label = "Endereço da Empresa")
	private String enderecoEmpresa;
	@Column(name = "conjuge", type = Types.VARCHAR, label = "Cônjuge")
	private String conjuge;
	/**
	 * The spouse fields repeat the labels "Data Nascimento", "RG" and "Fone" used for the client's
	 * own fields, and the contact fields below repeat "Fone" too. Only the column name tells these
	 * fields apart.
	 */
	@Column(name = "data_nascimento_conjuge", type = Types.DATE, label = "Data Nascimento")
	private Date dataNascimentoConjuge;
	@Column(name = "rg_conjuge", type = Types.VARCHAR, label = "RG")
	private String rgConjuge;
	@Column(name = "fone_conjuge", type = Types.VARCHAR, label = "Fone")
	private String foneConjuge;
	@Column(name = "celular_conjuge", type = Types.VARCHAR, label = "Celular")
	private String celularConjuge;
	@Column(name = "conhecido", type = Types.VARCHAR, label = "Conhecido")
	private String conhecido;
	@Column(name = "fone_conhecido", type = Types.VARCHAR, label = "Fone")
	private String foneConhecido;
	/**
	 * A Boolean wrapper, so besides true and false it can hold null when nothing is recorded.
	 */
	@Column(name = "spc", type = Types.BOOLEAN, label = "SPC")
	private Boolean spc;
	/**
	 * Declared as Types.BLOB but held in the bean as a String; Crediario maps its observacao the
	 * same way.
	 */
	@Column(name = "observacao", type = Types.BLOB, label = "Observação")
	private String observacao;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getSexo() {
		return sexo;
	}

	public void setSexo(String sexo) {
		this.sexo = sexo;
	}

	public String getEstadoCivil() {
		return estadoCivil;
	}

	public void setEstadoCivil(String estadoCivil) {
		this.estadoCivil = estadoCivil;
	}

	public Date getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(Date dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public Date getDataNascimento() {
		return dataNascimento;
	}

	public void setDataNascimento(Date dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getNaturalidade() {
		return naturalidade;
	}

	public void setNaturalidade(String naturalidade) {
		this.naturalidade = naturalidade;
	}

	public BigDecimal getSalario() {
		return salario;
	}

	public void setSalario(BigDecimal salario) {
		this.salario = salario;
	}

	public String getCarteiraTrabalho() {
		return carteiraTrabalho;
	}

	public void setCarteiraTrabalho(String carteiraTrabalho) {
		this.carteiraTrabalho = carteiraTrabalho;
	}

	public String getNomePai() {
		return nomePai;
	}

	public void setNomePai(String nomePai) {
		this.nomePai = nomePai;
	}

	public String getNomeMae() {
		return nomeMae;
	}

	public void setNomeMae(String nomeMae) {
		this.nomeMae = nomeMae;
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

	public String getMunicipio() {
		return municipio;
	}

	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	public String getFone() {
		return fone;
	}

	public void setFone(String fone) {
		this.fone = fone;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public String getEnderecoEmpresa() {
		return enderecoEmpresa;
	}

	public void setEnderecoEmpresa(String enderecoEmpresa) {
		this.enderecoEmpresa = enderecoEmpresa;
	}

	public String getConjuge() {
		return conjuge;
	}

	public void setConjuge(String conjuge) {
		this.conjuge = conjuge;
	}

	public Date getDataNascimentoConjuge() {
		return dataNascimentoConjuge;
	}

	public void setDataNascimentoConjuge(Date dataNascimentoConjuge) {
		this.dataNascimentoConjuge = dataNascimentoConjuge;
	}

	public String getRgConjuge() {
		return rgConjuge;
	}

	public void setRgConjuge(String rgConjuge) {
		this.rgConjuge = rgConjuge;
	}

	public String getFoneConjuge() {
		return foneConjuge;
	}

	public void setFoneConjuge(String foneConjuge) {
		this.foneConjuge = foneConjuge;
	}

	public String getCelularConjuge() {
		return celularConjuge;
	}

	public void setCelularConjuge(String celularConjuge) {
		this.celularConjuge = celularConjuge;
	}

	public String getConhecido() {
		return conhecido;
	}

	public void setConhecido(String conhecido) {
		this.conhecido = conhecido;
	}

	public String getFoneConhecido() {
		return foneConhecido;
	}

	public void setFoneConhecido(String foneConhecido) {
		this.foneConhecido = foneConhecido;
	}

	/**
	 * Returns the wrapper itself, so a caller that unboxes it, as in if (getSpc()), throws a
	 * NullPointerException when the value is null.
	 */
	public Boolean getSpc() {
		return spc;
	}

	public void setSpc(Boolean spc) {
		this.spc = spc;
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
		// With a name, returns just the name, and ComboBoxToolTipRenderer shows that text as the
		// tooltip. Without a name, an id of 7 gives "Cliente {ID = 7}", and no id gives "Cliente
		// {Não cadastrado}".
		return nome == null ? "Cliente {" + (getId() == null ? "Não cadastrado" : "ID = " + getId()) + "}" : nome;
	}
}
