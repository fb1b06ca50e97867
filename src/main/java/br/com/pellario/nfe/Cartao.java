/*
 * Maps the card data of an NF-e payment detail onto a fixed table of card-brand entries, each
 * pairing a band code with a description and a CNPJ. The static factories build the table entries,
 * CARTOES holds one of each, and newInstance(Card) searches it by band code, with band "99"
 * further split by CNPJ. Cards whose band matches no entry get a new object carrying the card's
 * own CNPJ, authorization code and integration type.
 */
package br.com.pellario.nfe;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

public class Cartao {
    
    /**
     * Filled at class load by the factories below. Lookup returns these shared objects themselves,
     * so a caller that changes a returned entry changes it for every later lookup. The "Outros"
     * entry must keep band "99" and that description for unmatched band-99 cards to resolve.
     */
    public static final Cartao[] CARTOES = {
        visaInstance(),
        mastercardInstance(),
        banricomprasInstance(),
        hipercardInstance(),
        eloInstance(),
        americaInstance(),
        dinersInstance(),
        verdecardInstance(),
        auraInstance(),
        cabalInstance(),
        sorocredInstance(),
        newInstance(),
    };
    
    protected String tBand;
    protected String cnpj;
    
    private String cAut;
    
    private String descricao;
    /**
     * Defaults to 2 on every table entry; only the fallback path in newInstance(Card) overwrites
     * it.
     */
    private Integer tpIntegra = 2;
    
    public static Cartao newInstance(TNFe.InfNFe.Pag.DetPag.Card card) {
        for (Cartao c : CARTOES) {
            // These two checks do not use c, so they decide on the first pass. For example, band
            // "99" with CNPJ "01722480000167" returns a fresh object from verdecardInstance()
            // rather than the table entry.
            if (card.getTBand().equals("99") && "92934215000106".equals(card.getCNPJ())) {
                return banricomprasInstance();
            } else if (card.getTBand().equals("99") && "01722480000167".equals(card.getCNPJ())) {
                return verdecardInstance();
            } else if (card.getTBand().equalsIgnoreCase(c.gettBand()) && (!card.getTBand().equals("99") || c.toString().equals("Outros"))) {
                return c;
            }
        }
        
        // Reached only when no entry has the card's band, e.g. "10". The result has no
        // description, so toString() returns null. getTpIntegra() must hold a number or parseInt
        // throws NumberFormatException.
        Cartao c = new Cartao();
        c.setCnpj(card.getCNPJ());
        c.setcAut(card.getCAut());
        c.setTpIntegra(Integer.parseInt(card.getTpIntegra()));
        c.settBand(card.getTBand());
        
        return c;
    }
    
    /**
     * Catch-all entry for band "99"; it has no CNPJ.
     */
    public static Cartao newInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Outros");
        c.settBand("99");
        return c;
    }

    public static Cartao americaInstance() {
        Cartao c = new Cartao();
        c.setDescricao("America Express");
        c.settBand("03");
        c.setCnpj("60419645000195");
        return c;
    }
    
    public static Cartao auraInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Aura");
        c.settBand("08");
        c.setCnpj("03722919000187");
        return c;
    }
    
    public static Cartao banricomprasInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Banricompras");
        c.settBand("99");
        c.setCnpj("92934215000106");
        return c;
    }

    public static Cartao cabalInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Cabal");
        c.settBand("09");
        c.setCnpj("03766873000106");
        return c;
    }

    public static Cartao dinersInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Diners");
        c.settBand("05");
        c.setCnpj("01425787000104");
        return c;
    }
    
    public static Cartao eloInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Elo");
        c.settBand("06");
        c.setCnpj("01425787000104");
        return c;
    }
    
    public static Cartao hipercardInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Hipercard");
        c.settBand("07");
        c.setCnpj("01425787000104");
        return c;
    }

    public static Cartao mastercardInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Mastercard");
        c.settBand("02");
        c.setCnpj("01425787000104");
        return c;
    }
    
    public static Cartao sorocredInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Sorocred");
        c.settBand("04");
        c.setCnpj("60114865000100");
        return c;
    }
    
    public static Cartao verdecardInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Verdecard");
        c.settBand("99");
        c.setCnpj("01722480000167");
        return c;
    }
    
    public static Cartao visaInstance() {
        Cartao c = new Cartao();
        c.setDescricao("Visa");
        c.settBand("01");
        c.setCnpj("01425787000104");
        return c;
    }
    
    public void settBand(String tBand) {
        this.tBand = tBand;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
    
    public void setcAut(String cAut) {
        this.cAut = cAut;
    }

    public void setTpIntegra(Integer tpIntegra) {
        this.tpIntegra = tpIntegra;
    }
    
    public String getCnpj() {
        return cnpj;
    }

    public String getDescricao() {
        return descricao;
    }

    public String gettBand() {
        return tBand;
    }

    public Integer getTpIntegra() {
        return tpIntegra;
    }

    public String getcAut() {
        return cAut;
    }

    /**
     * Returns the description, which the band-99 lookup compares against "Outros".
     */
    @Override
    public String toString() {
        return descricao;
    }
}
