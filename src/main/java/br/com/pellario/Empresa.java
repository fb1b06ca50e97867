/*
 * Holds the company data as static fields, so one set of values is shared by the whole running
 * program and every setter call replaces it for all readers at once. Other code reads it directly;
 * the Daruma printer code, for example, puts getNomeFantasia on receipts and carnets and
 * getMunicipio on the receipt's date line. Nothing sets defaults: before the setters run, every
 * String getter returns null, and the numeric ones return 0 or 0.0.
 */
package br.com.pellario;

/**
 * Dados da empresa usuária, definidos no login a partir do servidor de licenças.
 */
public class Empresa {

    /**
     * No field is final, and the setters accept any value, null included, without checking it.
     */
    private static String bairro;
    private static String cep;
    private static String cnpj;
    private static String complemento;
    private static String contadorCNPJ;
    private static String fone;
    private static long freteId;
    /**
     * A double that stays 0.0 until setAliquota runs, so a zero here cannot be told apart from a
     * value that was never set.
     */
    private static double aliquota;
    private static long cfopId;
    private static String contadorEmail;
    /**
     * The int fields serie, numero and ufIBGE read 0 until they are set, just as the long ids do.
     */
    private static int serie;
    private static String cscTokenHomo;
    private static String cscTokenProd;
    private static long icmsId;
    private static long icmsOrigemId;
    private static String inscEstadual;
    private static String logradouro;
    private static String municipio;
    private static long municipioIBGE;
    private static String natOperacao;
    private static String nomeFantasia;
    private static int numero;
    private static String razaoSocial;
    /**
     * Kept in memory as the same String reference the setter received, for as long as the program
     * runs.
     */
    private static String senhaCertificado;
    private static String slogan;
    private static String uf;
    private static int ufIBGE;
    private static String mensagem;

    public static String getBairro() {
        return bairro;
    }

    public static void setBairro(String bairro) {
        Empresa.bairro = bairro;
    }

    public static String getCep() {
        return cep;
    }

    public static void setCep(String cep) {
        Empresa.cep = cep;
    }

    public static String getCnpj() {
        return cnpj;
    }

    public static void setCnpj(String cnpj) {
        Empresa.cnpj = cnpj;
    }

    public static String getComplemento() {
        return complemento;
    }

    public static void setComplemento(String complemento) {
        Empresa.complemento = complemento;
    }

    public static String getContadorCNPJ() {
        return contadorCNPJ;
    }

    public static void setContadorCNPJ(String contadorCNPJ) {
        Empresa.contadorCNPJ = contadorCNPJ;
    }

    public static String getFone() {
        return fone;
    }

    public static void setFone(String fone) {
        Empresa.fone = fone;
    }

    public static void setFreteId(long freteId) {
        Empresa.freteId = freteId;
    }

    public static double getAliquota() {
        return aliquota;
    }

    public static void setAliquota(double aliquota) {
        Empresa.aliquota = aliquota;
    }

    public static long getCfopId() {
        return cfopId;
    }

    public static void setCfopId(long cfopId) {
        Empresa.cfopId = cfopId;
    }

    public static void setContadorEmail(String contadorEmail) {
        Empresa.contadorEmail = contadorEmail;
    }

    public static int getSerie() {
        return serie;
    }

    public static void setSerie(int serie) {
        Empresa.serie = serie;
    }

    public static String getCscTokenHomo() {
        return cscTokenHomo;
    }

    public static void setCscTokenHomo(String cscTokenHomo) {
        Empresa.cscTokenHomo = cscTokenHomo;
    }

    public static String getCscTokenProd() {
        return cscTokenProd;
    }

    public static void setCscTokenProd(String cscTokenProd) {
        Empresa.cscTokenProd = cscTokenProd;
    }

    public static void setIcmsId(long icmsId) {
        Empresa.icmsId = icmsId;
    }

    public static long getIcmsOrigemId() {
        return icmsOrigemId;
    }

    public static void setIcmsOrigemId(long icmsOrigemId) {
        Empresa.icmsOrigemId = icmsOrigemId;
    }

    public static String getInscEstadual() {
        return inscEstadual;
    }

    public static void setInscEstadual(String inscEstadual) {
        Empresa.inscEstadual = inscEstadual;
    }

    public static String getLogradouro() {
        return logradouro;
    }

    public static void setLogradouro(String logradouro) {
        Empresa.logradouro = logradouro;
    }

    /**
     * Daruma.printRecibo joins this value with ", " and the formatted date. If it is null, string
     * concatenation prints the word "null" before the date.
     */
    public static String getMunicipio() {
        return municipio;
    }

    public static void setMunicipio(String municipio) {
        Empresa.municipio = municipio;
    }

    public static long getMunicipioIBGE() {
        return municipioIBGE;
    }

    public static void setMunicipioIBGE(long municipioIBGE) {
        Empresa.municipioIBGE = municipioIBGE;
    }

    public static String getNatOperacao() {
        return natOperacao;
    }

    public static void setNatOperacao(String natOperacao) {
        Empresa.natOperacao = natOperacao;
    }

    /**
     * Daruma sends this value through negrito and texto, which turn a null into an empty string. A
     * null name therefore prints a blank bold line at the top of receipts and carnets, not the
     * word "null".
     */
    public static String getNomeFantasia() {
        return nomeFantasia;
    }

    /**
     * Calling this again, say on a second login, changes the name on every receipt printed after
     * that call.
     */
    public static void setNomeFantasia(String nomeFantasia) {
        Empresa.nomeFantasia = nomeFantasia;
    }

    public static int getNumero() {
        return numero;
    }

    public static void setNumero(int numero) {
        Empresa.numero = numero;
    }

    public static String getRazaoSocial() {
        return razaoSocial;
    }

    public static void setRazaoSocial(String razaoSocial) {
        Empresa.razaoSocial = razaoSocial;
    }

    public static String getSenhaCertificado() {
        return senhaCertificado;
    }

    public static void setSenhaCertificado(String senhaCertificado) {
        Empresa.senhaCertificado = senhaCertificado;
    }

    public static void setSlogan(String slogan) {
        Empresa.slogan = slogan;
    }

    public static String getUf() {
        return uf;
    }

    public static void setUf(String uf) {
        Empresa.uf = uf;
    }

    public static int getUfIBGE() {
        return ufIBGE;
    }

    public static void setUfIBGE(int ufIBGE) {
        Empresa.ufIBGE = ufIBGE;
    }

    public static void setMensagem(String mensagem) {
        Empresa.mensagem = mensagem;
    }
}
