package br.com.pellario.nfe;

import br.com.pellario.Config;
import br.com.pellario.Empresa;
import br.com.pellario.Utils;
import br.com.pellario.model.Produto;
import br.com.swconsultoria.nfe.schema_4.enviNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Nota Fiscal de Consumidor Eletronica
 */
@XmlRootElement(name = "NFe")
public class NFCe extends TNFe {

    /**
     * Construtor de NFCe
     * Obrigatorios de acordo com a Constraint: 
     * cNF, cUF, dhEmi, tpAmb, idDest, indFinal,
     * mod, nNF, serie, indPres, natOp (em e/Ide) 
     * CNPJ/CPF (em e/Emit)
     */
    public NFCe() {
        //Endereco Emitente
        TEnderEmi enderEmi = new TEnderEmi();
            //Obrigatorio
            enderEmi.setCEP(Empresa.getCep());
            enderEmi.setCMun(String.valueOf(Empresa.getMunicipioIBGE()));
            enderEmi.setFone(Empresa.getFone());
            enderEmi.setNro(String.valueOf(Empresa.getNumero()));
            // Enum valueOf throws IllegalArgumentException if Empresa.getUf() is not exactly the
            // name of a TUfEmi constant.
            enderEmi.setUF(TUfEmi.valueOf(Empresa.getUf()));
            enderEmi.setXBairro(Empresa.getBairro());
            enderEmi.setXLgr(Empresa.getLogradouro());
            enderEmi.setXMun(Empresa.getMunicipio());
            //Opcional: 
            enderEmi.setXCpl(Empresa.getComplemento());
            
        
        // Informacoes do Emitente
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
            //Obrigatorio
            emit.setCNPJ(Empresa.getCnpj());
            emit.setXFant(Empresa.getNomeFantasia());
            emit.setXNome(Empresa.getRazaoSocial());
            emit.setIE(Empresa.getInscEstadual());
            // CRT "1" is the Simples Nacional regime, which matches the CSOSN codes 102 and 900
            // used for items.
            emit.setCRT("1");
            emit.setEnderEmit(enderEmi);
            
        
        // Informacoes da Nota Fiscal
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
            //Obrigatorio
            ide.setMod("65");
            // tpAmb comes from configuration, and the class treats "2" as homologation when
            // handling the destination and the first item.
            ide.setTpAmb(Config.get("nfe.amb"));
            ide.setCUF(String.valueOf(Empresa.getUfIBGE()));
            // The municipality of the taxable event is read back from the emitter address, so this
            // must run after setEnderEmit above.
            ide.setCMunFG(emit.getEnderEmit().getCMun());
            ide.setFinNFe(String.valueOf(1));
            ide.setIdDest(String.valueOf(1));
            ide.setIndFinal(String.valueOf(1));
            ide.setIndPres(String.valueOf(1));
            ide.setNatOp(Empresa.getNatOperacao());
            ide.setProcEmi(String.valueOf(0));
            ide.setSerie(String.valueOf(Empresa.getSerie()));
            ide.setTpEmis(String.valueOf(1));
            ide.setTpImp(String.valueOf(4));
            ide.setTpNF(String.valueOf(1));
            // cNF is a random integer from 0 to 99999998, because intValue truncates and
            // Math.random() never reaches 1. It is padded with leading '0' to eight characters, so
            // 4521 becomes "00004521". Two notes can draw the same value.
            ide.setCNF(Utils.leftPad2(String.valueOf((Double.valueOf(Math.random() * 99999999).intValue())), 8, '0'));
            
        
        //Informacoes de Transporte
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
            //Obrigatorio
            transp.setModFrete("9"); // 9=Sem Frete
            
        
        // Informacoes dos Totais da NFCe
        TNFe.InfNFe.Total.ICMSTot icmsTot = new TNFe.InfNFe.Total.ICMSTot();
            //Obrigatorio
            icmsTot.setVBC("0.00");
            icmsTot.setVBCST("0.00");
            icmsTot.setVCOFINS("0.00");
            // vDesc, vNF and vProd are the only totals built with the formatter, because they are
            // later rewritten or parsed. The other totals stay "0.00".
            icmsTot.setVDesc(Utils.decimalFormat2Digits().format(0L));
            icmsTot.setVFCP("0.00");
            icmsTot.setVFCPST("0.00");
            icmsTot.setVFCPSTRet("0.00");
            icmsTot.setVFCPUFDest("0.00");
            icmsTot.setVFrete("0.00");
            icmsTot.setVICMS("0.00");
            icmsTot.setVICMSDeson("0.00");
            icmsTot.setVICMSUFDest("0.00");
            icmsTot.setVICMSUFRemet("0.00");
            icmsTot.setVII("0.00");
            icmsTot.setVIPI("0.00");
            icmsTot.setVIPIDevol("0.00");
            icmsTot.setVNF(Utils.decimalFormat2Digits().format(0L));           
            icmsTot.setVOutro("0.00");
            icmsTot.setVPIS("0.00");
            icmsTot.setVProd(Utils.decimalFormat2Digits().format(0L));
            icmsTot.setVST("0.00");
            icmsTot.setVSeg("0.00");
            
        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
            total.setICMSTot(icmsTot);
            
        
        // Informacoes Complementares
        TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();
        
        // Informacoes de Pagamento
        TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
            

        // Obrigatoriamente devemos iniciar a variavel infNFe
        infNFe = new TNFe.InfNFe();
        infNFe.setEmit(emit);
        infNFe.setIde(ide);
        infNFe.setTransp(transp);
        infNFe.setTotal(total);
        infNFe.setInfAdic(infAdic);
        infNFe.setPag(pag);
        // An authorized-XML entry is added only when the accountant CNPJ is exactly 14 characters;
        // null or any other length adds nothing.
        if(Empresa.getContadorCNPJ() != null && Empresa.getContadorCNPJ().length() == 14){
            TNFe.InfNFe.AutXML contador = new TNFe.InfNFe.AutXML();
                contador.setCNPJ(Empresa.getContadorCNPJ());
                infNFe.getAutXML().add(contador);
        }

        // Obrigatoriamente devemos iniciar a variavel infNFeSupl
        infNFeSupl = new TNFe.InfNFeSupl();
        
        // The inherited infNFe and infNFeSupl fields are assigned before these calls, and every
        // other method reads infNFe directly.
        super.setInfNFe(infNFe);
        super.setInfNFeSupl(infNFeSupl);
    }

    /**
     * Destinatario NFe - Pessoa Fisica
     * @param cpf CPF Nota Fiscal
     * @param nome Nome do destinatario
     * @param email Email do Destinatario
     * @param endereco Endereco Destinatario
     * @throws java.lang.Exception Mensagens de Alerta
     */
    public void addDest(String cpf, String nome, String email, TEndereco endereco) throws Exception {
        if (cpf == null) {
            throw new Exception("CPF não pode ser nulo.");
        }
        // With tpAmb "2" no Dest group is written at all, but a null cpf still throws first.
        if (!infNFe.getIde().getTpAmb().equals("2")) {
            TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
            // Dots and hyphens are stripped, so "123.456.789-09" becomes "12345678909"; the digits
            // themselves are not checked.
            dest.setCPF(cpf.replace(".", "").replace("-", "").trim());
            if (nome != null && !nome.isEmpty()) {
                dest.setXNome(nome.trim());
            }
            if (email != null && !email.isEmpty()) {
                dest.setEmail(email.trim());
            }
            if(endereco != null){
                dest.setEnderDest(endereco);
            }
            // "9" marks the recipient as not an ICMS contributor, and it is fixed for every
            // destination this class builds.
            dest.setIndIEDest("9");
            infNFe.setDest(dest);
        }
    }
    
    /**
     * Destinatario - Estrangeiro
     * @param idEstrangeiro
     * @param nome
     * @param email
     * @throws java.lang.Exception
     */
    public void addDestEstrangeiro(String idEstrangeiro, String nome, String email) throws Exception {
        if (idEstrangeiro == null) {
            throw new Exception("ID Estrangeiro não pode ser nulo.");
        }
        if(!infNFe.getIde().getTpAmb().equals("2")){
            TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
            dest.setIdEstrangeiro(idEstrangeiro.trim());
            if(nome != null && !nome.isEmpty()){
                dest.setXNome(nome.trim());
            }
            if(email != null && !email.isEmpty()){
                dest.setEmail(email.trim());
            }
            dest.setIndIEDest("9");
            infNFe.setDest(dest);
        }
    }

    /**
     * Pagamentos NFe - 01=Dinheiro
     * @param vPag Valor Pagamento 
     */
    public void addPagamentoDinheiro(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("01");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
        // Each call appends one more detPag, in call order. finalizar relies on that order when it
        // picks the cash payment that absorbs the change.
        infNFe.getPag().getDetPag().add(detPag);
    }

    /**
     * Pagamentos NFe - 02=Cheque
     * @param vPag Valor do pagamento
     */
    public void addPagamentoCheque(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("02");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
        
        infNFe.getPag().getDetPag().add(detPag);
    }
    
    /**
     * Pagamento NFe - 03 = Cartao De Credito
     * @param cartao Dados do Cartao de Credito
     * @param vPag Valor do Pagamento
     */
    public void addPagamentoCartaoCredito(Cartao cartao, double vPag) {
        TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
            //Opcional
            card.setCNPJ(cartao.getCnpj());
            card.setCAut(cartao.getcAut());
            // The card brand is padded to two characters, so "1" becomes "01".
            card.setTBand(Utils.leftPad2(cartao.gettBand(), 2, '0'));
            card.setTpIntegra(String.valueOf(cartao.getTpIntegra()));
            
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setCard(card);
            detPag.setTPag("03");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
        
        infNFe.getPag().getDetPag().add(detPag);
    }

    /**
     * Pagamento NFe - 04 = Cartao De Debito
     * @param cartao Dados do Cartao de Debito
     * @param vPag Valor do Pagamento
     */
    public void addPagamentoCartaoDebito(Cartao cartao, double vPag) {
        TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
            //Opcional
            card.setCNPJ(cartao.getCnpj());
            card.setCAut(cartao.getcAut());
            card.setTBand(Utils.leftPad2(cartao.gettBand(), 2, '0'));
            card.setTpIntegra(String.valueOf(cartao.getTpIntegra()));
            
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setCard(card);
            detPag.setTPag("04");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
        
        infNFe.getPag().getDetPag().add(detPag);
    }

    /**
     * Pagamento NFe - 05 = Credito Loja (Crediario)
     * @param vPag Valor Total do Pagamento
     */
    public void addPagamentoCrediario(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("05");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
            
        infNFe.getPag().getDetPag().add(detPag);
    }
    
    /**
     * Pagamento NFe - 17 = pagamento Instantaneo (PIX) - Estatico
     * @param vPag Valor PIX
     */
    public void addPagamentoPix(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("17");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
        
        
        //campo de grupo de informacao adicional - obs. contribuinte      
        TNFe.InfNFe.InfAdic.ObsCont obsCont = new TNFe.InfNFe.InfAdic.ObsCont();
            //Obrigatorio
            obsCont.setXCampo("tPix");//estatico
            // Every PIX payment also appends an obsCont "tPix" = "1", so two PIX calls produce two
            // identical entries.
            obsCont.setXTexto("1");
            
        infNFe.getPag().getDetPag().add(detPag);
        infNFe.getInfAdic().getObsCont().add(obsCont);
    }

    /**
     * Pagamento NFe - 16=Deposito Bancario
     * @param vPag Valor Total do Pagamento
     */
    public void addPagamentoDeposito(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("16");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
            
        infNFe.getPag().getDetPag().add(detPag);
    }

    /**
     * Pagamento NFe - 99 = Outros
     * @param vPag
     */
    public void addPagamentoOutros(double vPag) {
        TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
            detPag.setTPag("99");
            detPag.setVPag(Utils.decimalFormat2Digits().format(vPag));
            
        infNFe.getPag().getDetPag().add(detPag);
    }
    
    /**
     * Item unico de pagamento antecipado (CFOP 5949); substitui os totais da nota pelo valor informado
     * @param vPag Valor do pagamento antecipado
     */
    public void setPagamentoAntecipado(double vPag){
        //Definindo Item ***************************************************
        TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
            //Obrigatorio
            prod.setCProd("CFOP5949");
            prod.setCEAN("SEM GTIN");
            if(infNFe.getDet().isEmpty() && infNFe.getIde().getTpAmb().equals("2")){
                prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
            } else {
                prod.setXProd("PAGAMENTO ANTECIPADO");
            }
            prod.setNCM("00000000");
            prod.setCBenef("RS052999");
            prod.setCFOP("5949");
            prod.setUCom("UN");
            prod.setQCom("1");
            prod.setVUnCom(Utils.decimalFormat2Digits().format(vPag));     
            prod.setVProd(Utils.decimalFormat2Digits().format(vPag));       
            prod.setCEANTrib("SEM GTIN");
            prod.setUTrib("UN");
            prod.setQTrib("1");
                // vUnTrib uses four decimals while vUnCom uses two, for the same value.
                prod.setVUnTrib(Utils.decimalFormat4Digits().format(vPag));
            prod.setIndTot("1");

        // Imposto do Item
        TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();
            icmssn900.setOrig("0");
            icmssn900.setCSOSN("900"); // Simples Nacional - Outros
            TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
                icms.setICMSSN900(icmssn900);
        
        // Imposto - PIS
        TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
            pisOutr.setCST("99");
            pisOutr.setQBCProd("0.0000");
            pisOutr.setVAliqProd("0.0000");
            pisOutr.setVPIS("0.00");
        
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
            pis.setPISOutr(pisOutr);

        // Imposto - COFINS 
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
            cofinsOutr.setCST("99");
            cofinsOutr.setQBCProd("0.0000");
            cofinsOutr.setVAliqProd("0.0000"); 
            cofinsOutr.setVCOFINS("0.00");
        
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
            cofins.setCOFINSOutr(cofinsOutr);
        
        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));

        TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
            // nItem is the next 1-based position, so this item follows any products already added.
            det.setNItem(String.valueOf(infNFe.getDet().size()+1));
            det.setProd(prod);
            det.setImposto(imposto);

        infNFe.getDet().add(det);
        
        //Totais
        infNFe.getTotal().getICMSTot().setVProd(Utils.decimalFormat2Digits().format(vPag));
        infNFe.getTotal().getICMSTot().setVNF(Utils.decimalFormat2Digits().format(vPag));
    }
    
    /**
     * Produtos Nota Fiscal
     * @param p Produto
     * @param qtde Quantidade
     * @param desconto Abatimento do Produto
     */
    public void addProduto(Produto p, double qtde, Double desconto){
               
        // Definicoes do Item ***********************************************
        TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
            prod.setCEAN("SEM GTIN");
            prod.setCEANTrib("SEM GTIN");
            // The homologation description replaces only the first item, and only when tpAmb is
            // "2". In that case cProd also comes from the CFOP instead of the product id.
            if(infNFe.getDet().isEmpty() && infNFe.getIde().getTpAmb().equals("2")){
                prod.setCProd("CFOP" + Empresa.getCfopId());
                prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
            } else {
                prod.setCProd(String.valueOf(p.getId()).trim());
                prod.setXProd(p.getDescricao().trim());
            }
            
        // vProd is the unit price times the quantity, so 2.50 x 3 gives "7.50". The discount is
        // not subtracted here; finalizar subtracts it from vNF.
        double vProd = (p.getValorUnitario().doubleValue() * qtde);
            prod.setCFOP(String.valueOf(Empresa.getCfopId()).trim());
            prod.setNCM(String.valueOf(p.getNcm().getId()).trim());
                prod.setQCom(Utils.decimalFormat4Digits().format(qtde));
                prod.setQTrib(Utils.decimalFormat4Digits().format(qtde));
            prod.setUCom(p.getUndCom().trim());
                prod.setUTrib(p.getUndCom().trim());
                // Unit values use four decimals; the line value vProd uses two.
                prod.setVUnCom(Utils.decimalFormat4Digits().format(p.getValorUnitario()));        
                prod.setVUnTrib(Utils.decimalFormat4Digits().format(p.getValorUnitario()));
            prod.setVProd(Utils.decimalFormat2Digits().format(vProd));
            // A null, zero or negative discount leaves vDesc unset, and finalizar skips items
            // whose vDesc is null.
            if(desconto != null && desconto > 0){
               prod.setVDesc(Utils.decimalFormat2Digits().format(desconto));
            }
            
            prod.setIndTot("1");
            

        // Imposto do Item
        TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
        TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmssn102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
            icmssn102.setCSOSN("102"); // Tributada pelo Simples Nacional
            icmssn102.setOrig(String.valueOf(Empresa.getIcmsOrigemId()));
            icms.setICMSSN102(icmssn102);
        
        // Imposto - PIS
        TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
            pisOutr.setCST("99");
            pisOutr.setQBCProd("0.0000");
            pisOutr.setVAliqProd("0.0000");
            pisOutr.setVPIS("0.00");
        
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
            pis.setPISOutr(pisOutr);

        // Imposto - COFINS 
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
            cofinsOutr.setCST("99");
            cofinsOutr.setQBCProd("0.0000");
            cofinsOutr.setVAliqProd("0.0000");            
            cofinsOutr.setVCOFINS("0.00");
        
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
            cofins.setCOFINSOutr(cofinsOutr);
                
        // Caso seja necessario incluir um produto na NF. Perceba que é criado um objeto Imposto() e inserido no objeto Det()
        // Cada objeto Det() contem um produto especifico
        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));

        // Iniciamos um Objeto Det()
        TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
            // nItem is 1-based and follows insertion order, computed as the list size before the
            // add. Items must only be appended, never removed or reordered, or the numbering
            // breaks.
            det.setNItem(String.valueOf(infNFe.getDet().size()+1));
            det.setProd(prod);
            det.setImposto(imposto);


        /* Adicionando as informacoes do Produto ou Servico dentro da variavel principal
           que inicializamos anteriormente
           obs.: Perceba que toda vez que for inserido uma novo produto, devemos utilizar o .add()
           para ir adicionando varios novos produtos na variavel
         */
        infNFe.getDet().add(det);

        //atualizando Totais
        double vTot = Double.parseDouble(infNFe.getTotal().getICMSTot().getVProd());
        infNFe.getTotal().getICMSTot().setVProd(Utils.decimalFormat2Digits().format(vProd+vTot));
        infNFe.getTotal().getICMSTot().setVNF(Utils.decimalFormat2Digits().format(vProd+vTot));
    }

    /**
     * Fecha a nota: aplica descontos e troco aos totais e informa os tributos aproximados
     * @param troco Valor do troco
     */
    public void finalizar(double troco){
        // vNF is the running vProd minus the sum of the item discounts. With vProd 100.00 and
        // discounts 5.00 and 2.50, vNF becomes 92.50 while vProd stays 100.00.
        double subTotal = Double.parseDouble(infNFe.getTotal().getICMSTot().getVProd());
        double total = subTotal;
        double tributos = Empresa.getAliquota();
        double desconto = 0;
    
        //Desconto    
        for (InfNFe.Det d : infNFe.getDet()) {
            if (d.getProd().getVDesc() != null) {
               desconto += Double.parseDouble(d.getProd().getVDesc());
            }
        }
        
        total -= desconto;
        
        //Desconta o troco do primeiro pagamento em dinheiro maior que o troco
        if(troco > 0){
            for(InfNFe.Pag.DetPag d: infNFe.getPag().getDetPag()){
                // The change comes off only the first "01" payment strictly greater than it. Cash
                // 50.00 with change 7.50 leaves vPag 42.50, and a payment equal to the change is
                // left untouched. If no cash payment qualifies, no payment changes but vTroco is
                // still set.
                if(d.getTPag().equals("01") && Double.parseDouble(d.getVPag()) > troco){
                    d.setVPag(Utils.decimalFormat2Digits().format(Double.parseDouble(d.getVPag())-troco));
                    break;
                }
            }
        }
        
        // vTroco is always written, including when the change is zero.
        infNFe.getPag().setVTroco(Utils.decimalFormat2Digits().format(troco));
        infNFe.getTotal().getICMSTot().setVDesc(Utils.decimalFormat2Digits().format(desconto));
        infNFe.getTotal().getICMSTot().setVNF(Utils.decimalFormat2Digits().format(total));
        // The approximate tax is total times Empresa.getAliquota() divided by 100, shown as pt-BR
        // currency; a total of 92.50 at rate 10 gives "R$ 9,25". Call finalizar only once, because
        // each call subtracts the change from a cash payment again.
        infNFe.getInfAdic().setInfCpl("Documento emitido por ME ou EPP optante pelo Simples Nacional. Tributos Totais Incidentes (Lei Federal 12.741/2012):    " + DecimalFormat.getCurrencyInstance(new Locale("pt", "BR")).format(total*tributos/100D));
    }
    
    /**
     * Caminho do Arquivo NFe, o sistema ira organizar em pastas os XML d NFe
     * Em /NFe em SaveDir/xml/{ano}/{mes}
     *
     * @param cal Data de Emissao da NFe
     * @return File do Arquivo XML
     */
    public static File getProcNFePath(Calendar cal) {
        Locale local = new Locale("pt", "BR");

        // Caso a Calendar seja nula, usamos a data atual do servidor
        if (cal == null) {
            // A null date falls back to the server date.
            cal = Utils.dateFromServer();
        }
        // Only a path is returned and no directory is created. The month folder uses the full
        // Portuguese month name rather than a number, so the folders sort alphabetically, not by
        // month.
        File path = new File(Config.get("nfe.xml.path"), "xml" + File.separator + cal.get(Calendar.YEAR) + File.separator + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, local));
        return path;
    }
}
