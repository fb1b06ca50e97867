/*
 * Static data access for NFC-e records. It reads and writes the nfe, nfe_evento, nfe_rejeitada,
 * nfe_pagamento, nfe_produto, produto and cliente tables, and builds TableModel results for
 * screens. Every public method points the static DB_NAME inherited from Database at the
 * db.name.migrate value, runs its SQL through openConnection, getTableModel or executeUpdate, and
 * then sets DB_NAME back to db.name. Because DB_NAME is one shared static, any code using Database
 * while a call is running sees the migrate name. Reads filter on the configured nfe.amb
 * environment, except the lookup inside importarNFCe, which takes the environment from the
 * imported XML. importarNFCe delegates child rows to importPagProd, which in turn uses getCartao
 * for card labels.
 */
package br.com.pellario.nfe;

import br.com.pellario.Config;
import br.com.pellario.Database;
import br.com.pellario.Empresa;
import br.com.pellario.Log;
import br.com.pellario.Utils;
import br.com.pellario.table.TableModel;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TProcEvento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Has only static members, so the only state is the DB_NAME field and helpers it inherits from
 * Database; nothing is kept between calls besides that name.
 */
public class Controller extends Database {
    
    /**
     * Computes the next note number for the configured series and environment from the highest
     * number already stored.
     */
    public static Long getNextNNF() throws Exception {
        // The test is on a fixed string that contains the word, so it always holds and every
        // method here runs against the migrate database; each finally block restores db.name even
        // when the query throws.
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT MAX(nnf) FROM nfe WHERE serie = '" + Empresa.getSerie() + "' AND tp_amb = " + Config.get("nfe.amb");
        try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                // MAX returns a single row even when nothing matches, and getLong reads its NULL
                // as 0, so an empty series yields 1; with a highest stored number of 41 the result
                // is 42. Numbers written by saveInutilizacao are nfe rows too, so they count in
                // MAX.
                return rs.getLong(1) + 1;
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        // Reached only if the aggregate query returns no row at all.
        return null;
    }
    
    /**
     * Lists the stored note XML files, plus event files, for the month containing dt. The caller's
     * Calendar is changed in place and is left on the last day of that month.
     */
    public static List<File> getXMLFiles(Calendar dt) throws Exception, IOException {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        // Moving to the first and last day keeps the time of day, but java.sql.Date prints only
        // the date, so the SQL text carries whole days.
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date start = new Date(dt.getTimeInMillis());
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end = new Date(dt.getTimeInMillis());
        // BETWEEN is inclusive and the upper bound is midnight of the day after the last day. For
        // a 30-day month the range runs from day 1 at midnight to midnight after day 30, so
        // emissions at any hour of day 30 are included.
        String between = " BETWEEN '" + start + "' AND DATEADD(1 DAY TO DATE '" + end + "') ";
        String query = "SELECT nfe.xml_path, nfe_evento.xml_path, EXTRACT(MONTH FROM nfe.data_emissao), EXTRACT(YEAR FROM nfe.data_emissao), nfe.xml FROM nfe LEFT JOIN nfe_evento ON nfe_evento.nfe_id = nfe.id WHERE nfe.data_emissao " + between + " AND nfe.tp_amb=" + Config.get("nfe.amb");
        String mes = "";
        String ano = "";
        List<File> files = new ArrayList<>();
        try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                
                // When the stored path no longer exists, the XML column is written back to that
                // path before the file is listed, so a missing note file is recreated from the
                // database.
                File file = new File(rs.getString(1));
                if (!file.exists())
                    Utils.writeFile(rs.getString(1), rs.getString(5));
                files.add(file);
                // Event files are only listed, never recreated. Because of the LEFT JOIN, a note
                // with several events produces one row per event, and its own file is added once
                // for each of those rows.
                String ev = rs.getString(2);
                if (ev != null && !ev.isEmpty())
                    files.add(new File(ev));
                if (mes.isEmpty() && ano.isEmpty()) {
                    mes = rs.getString(3);
                    ano = rs.getString(4);
                }
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        return files;
    }
    
    /**
     * Returns every issued note of the environment, newest first, with the SQL aliases as column
     * names.
     */
    public static TableModel getNFCeEmitidas() throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        // For a cancelled note, the scalar subqueries replace the path and XML with those of its
        // nfe_evento row, so each cancelled note is expected to have at most one event.
        String query = "SELECT t.data_emissao AS \"Data\", t.versao AS \"Versão\", t.nnf AS \"Num. NFCe\", CASE WHEN t.cancelada=1 THEN 'Sim' ELSE '' END AS \"Cancelada\", t.chave_acesso AS \"Chave de Acesso\", t.cliente AS \"CPF\", CASE WHEN t.cancelada=1 THEN (SELECT xml_path FROM nfe_evento WHERE nfe_id=t.id) ELSE t.xml_path END AS \"Arquivo\", t.qr_code AS \"URL\", CASE WHEN t.cancelada=1 THEN (SELECT xml FROM nfe_evento WHERE nfe_id=t.id) ELSE t.xml END AS \"XML\" FROM nfe t WHERE t.tp_amb=" + Config.get("nfe.amb") + " ORDER BY t.data_emissao DESC";
        try {
            return getTableModel(query);
        } finally {
            DB_NAME = Config.get("db.name");
        }
    }
    
    /**
     * Finds missing note numbers between 1 and the highest stored number and returns them as
     * ranges. The filter is on environment only, so a number used in any series counts as present.
     */
    public static TableModel getQuebraSequencia() throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        
        String query = "SELECT sequence_value FROM number_sequence(1, (SELECT MAX(nnf) FROM nfe WHERE tp_amb='" + Config.get("nfe.amb") + "')) WHERE sequence_value NOT IN (SELECT nnf FROM nfe WHERE tp_amb='" + Config.get("nfe.amb") + "')";
        TableModel model = new TableModel();
        model.addColumn("Número Inicial", String.class);
        model.addColumn("Número Final", String.class);
        
        try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            
            // Agrupa os números faltantes em faixas contínuas (inicial/final)
            if (rs.next()) {
                // The grouping treats the rows as ascending. Example: if 3, 4, 5 and 9 are
                // missing, the row opens at 3, continues through 4 and 5, closes as [3, 5] when 9
                // breaks the run, and the row reopened at 9 is closed after the loop as [9, 9].
                // With no gaps, no row is added.
                Long num = rs.getLong(1);
                Object[] row = new Object[2];
                row[0] = rs.getLong(1);
                
                while (rs.next()) {
                    // A value that is not exactly one more than the previous one ends the current
                    // range at the previous value.
                    if (num + 1 != rs.getLong(1)) {
                        row[1] = num;
                        model.addRow(row);
                        row = new Object[2];
                        row[0] = rs.getLong(1);
                    }
                    num = rs.getLong(1);
                    
                }
                // Closes the range that is still open when the rows run out; without this the last
                // range would be lost.
                row[1] = num;
                model.addRow(row);
                
            }
            
        } finally {
            DB_NAME = Config.get("db.name");
        }
        return model;
    }
    
    /**
     * Same listing as getNFCeEmitidas, but read from the rejected-notes table, with the rejection
     * reason instead of cancellation data.
     */
    public static TableModel getNFCeRejeitadas() throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT t.data_emissao AS \"Data\", t.versao AS \"Versão\", t.nnf AS \"Num. NFCe\", t.motivo AS \"Motivo\", t.cliente AS \"CPF\", t.xml AS \"XML\", t.qr_code AS \"URL\" FROM nfe_rejeitada t WHERE t.tp_amb=" + Config.get("nfe.amb") + " ORDER BY t.data_emissao DESC";
        try {
            return getTableModel(query);
        } finally {
            DB_NAME = Config.get("db.name");
        }
    }
    
    /**
     * Totals payments per payment description for the month containing dt; like getXMLFiles, it
     * moves the caller's Calendar to the month's last day.
     */
    public static TableModel getVendas(Calendar dt) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date start = new Date(dt.getTimeInMillis());
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end = new Date(dt.getTimeInMillis());
        // Same whole-month range as getXMLFiles, with the upper bound at midnight after the last
        // day, here quoting the environment as text.
        String between = "nfe.data_emissao BETWEEN '" + start + "' AND DATEADD(1 DAY TO DATE '" + end + "') AND nfe.tp_amb = '" + Config.get("nfe.amb") + "' ";
        // Notes whose XML holds a product named PAGAMENTO ANTECIPADO are left out of the totals.
        // The WHERE conditions on nfe columns also drop payments with no matching note, despite
        // the LEFT JOIN.
        String query = "SELECT r.DESCRICAO AS \"Forma de Pagamento\", SUM(r.VALOR) AS \"Sub-Total\" FROM nfe_pagamento r LEFT JOIN nfe ON nfe.id = r.nfe_id WHERE NOT (nfe.xml LIKE '%<xProd>PAGAMENTO ANTECIPADO</xProd>%') AND " + between + "GROUP BY r.DESCRICAO ORDER BY r.DESCRICAO";
        try {
            return getTableModel(query);
        } finally {
            DB_NAME = Config.get("db.name");
        }
    }
    
    /**
     * Sums quantities sold per NCM and commercial unit over the same month range, showing the NCM
     * description through a subquery.
     */
    public static TableModel getSaidaNCM(Calendar dt) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date start = new Date(dt.getTimeInMillis());
        dt.set(Calendar.DAY_OF_MONTH, dt.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date end = new Date(dt.getTimeInMillis());
        String between = "nfe.data_emissao BETWEEN '" + start + "' AND DATEADD(1 DAY TO DATE '" + end + "') AND nfe.tp_amb = '" + Config.get("nfe.amb") + "' ";
        // Grouping is by NCM id and unit together, so one NCM sold in two units gives two rows.
        String query = "SELECT (SELECT descricao FROM ncm WHERE r.NCM_ID=ncm.id) AS \"NCM\", SUM(r.QTD_COM) AS \"Quantiade\", r.UND_COM AS \"Un. Comercial\" FROM nfe_produto r LEFT JOIN nfe ON nfe.id = r.nfe_id WHERE " + between + "GROUP BY r.NCM_ID, r.UND_COM ORDER BY r.NCM_ID";
        try {
            return getTableModel(query);
        } finally {
            DB_NAME = Config.get("db.name");
        }
    }
    
    /**
     * Returns the stored processed XML for a note number. nnf enters the SQL through its string
     * form, and the query has no series filter, so the first matching row is returned.
     */
    public static String getXMLProc(Object nnf) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT nf.XML FROM NFE nf WHERE nf.NNF=" + nnf + " AND tp_amb=" + Config.get("nfe.amb");
        try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                return rs.getString(1);
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        // No matching row ends in an exception rather than null.
        throw new Exception("Registro não encontrado.");
    }
    
    /**
     * Next batch id for events: highest stored id_lote plus one, so an empty table yields 1
     * because the NULL maximum reads as 0.
     */
    public static Long getIdLoteEvento() throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT MAX(id_lote) FROM nfe_evento WHERE tp_amb=" + Config.get("nfe.amb");
        try (Connection conn = openConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                return rs.getLong(1) + 1;
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        throw new Exception("Registro não encontrado.");
    }
    
    /**
     * Looks up a note's id by access key within the configured environment.
     */
    public static Long getIdNFCe(String chaveAcesso) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT id FROM nfe WHERE tp_amb=" + Config.get("nfe.amb") + " AND chave_acesso = ?";
        try (Connection conn = openConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            // Removing "NFe" and trimming lets both the infNFe Id form ("NFe" followed by the key)
            // and the bare key find the same row.
            ps.setString(1, chaveAcesso.replace("NFe", "").trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        throw new Exception("Registro não encontrado.");
    }
    
    /**
     * Same key lookup as getIdNFCe, returning the stored authorization number; a NULL column reads
     * as 0 rather than failing.
     */
    public static Long getNumeroAutorizacaoNFCe(String chaveAcesso) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String query = "SELECT numero_autorizacao FROM nfe WHERE tp_amb=" + Config.get("nfe.amb") + " AND chave_acesso = ?";
        try (Connection conn = openConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, chaveAcesso.replace("NFe", "").trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } finally {
            DB_NAME = Config.get("db.name");
        }
        throw new Exception("Registro não encontrado.");
    }
    
    /**
     * Stores a cancellation event for the note named in the event's return, then flags that note
     * as cancelled. After this, getNFCeEmitidas shows the event's file and XML for that note.
     */
    public static void saveEvento(Long loteId, TProcEvento procEvento, String xmlProc, String xmlPath) throws Exception {
        String chaveAcesso = procEvento.getRetEvento().getInfEvento().getChNFe();
        // getIdNFCe volta ao banco db.name ao terminar: é chamado antes da troca para o banco migrate
        Long nfeId = getIdNFCe(chaveAcesso);
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String tpAmb = Config.get("nfe.amb");
        String versao = procEvento.getVersao();
        String nProt = procEvento.getRetEvento().getInfEvento().getNProt();
        // The registration date-time from the event return becomes data_evento.
        Timestamp ts = new Timestamp(Utils.dateNFe2Date(procEvento.getRetEvento().getInfEvento().getDhRegEvento()).getTime().getTime());
        
        // Only the environment is spliced into the SQL text; all other values are bound as
        // parameters.
        String sql = "INSERT INTO nfe_evento (versao, tp_amb, data_evento, id_lote, chave_acesso_nfe, xml_path, xml, numero_protocolo, nfe_id) VALUES (?, " + tpAmb + ", ?, ?, ?, ?, ?, ?, ?)";
        
        try (Connection conn = openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, versao);
            ps.setTimestamp(2, ts);
            ps.setLong(3, loteId);
            ps.setString(4, chaveAcesso);
            ps.setString(5, xmlPath);
            ps.setString(6, xmlProc);
            ps.setString(7, nProt);
            ps.setLong(8, nfeId);
            ps.executeUpdate();
        }
        // This update is what makes getNFCeEmitidas switch a note to its event file and XML.
        sql = "UPDATE nfe SET cancelada = '1' WHERE id=" + nfeId;
        
        executeUpdate(sql);
        
        // Restores the default database name after both writes.
        DB_NAME = Config.get("db.name");
    }
    
    /**
     * Records a number voiding: one nfe row per voided number, all sharing the same protocol, date
     * and XML.
     */
    public static void saveInutilizacao(TRetInutNFe retInutNFe, String xmlPath, String xmlProc) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        String tpAmb = Config.get("nfe.amb");
        String nAut = retInutNFe.getInfInut().getNProt();
        String serie = retInutNFe.getInfInut().getSerie();
        String versao = retInutNFe.getVersao();
        Timestamp ts = new Timestamp(Utils.dateNFe2Date(retInutNFe.getInfInut().getDhRecbto()).getTime().getTime());
        // Both range limits must be numeric strings, or parseInt throws before anything is
        // inserted.
        int nnfIni = Integer.parseInt(retInutNFe.getInfInut().getNNFIni());
        int nnfFim = Integer.parseInt(retInutNFe.getInfInut().getNNFFin());
        
        // The fixed chave_acesso text marks these rows as voided numbers; client and QR code are
        // left NULL.
        String sql = "INSERT INTO nfe (versao, serie, tp_amb, data_emissao, nnf, xml_path, xml, numero_autorizacao, chave_acesso, cliente, qr_code) VALUES (?, ?, " + tpAmb + ", ?, ?, ?, ?, ?, 'NFC-e INUTILIZADA', null, null)";
        try (Connection conn = openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The range is inclusive: limits 10 and 12 insert numbers 10, 11 and 12. If the start
            // is above the end, nothing is inserted. Once stored, these numbers stop appearing in
            // getQuebraSequencia and count toward getNextNNF.
            for (int nnf = nnfIni; nnf <= nnfFim; nnf++) {
                ps.setString(1, versao);
                ps.setString(2, serie);
                ps.setTimestamp(3, ts);
                ps.setInt(4, nnf);
                ps.setString(5, xmlPath);
                ps.setString(6, xmlProc);
                ps.setString(7, nAut);
                ps.executeUpdate();
            }
            
        } finally {
            DB_NAME = Config.get("db.name");
        }
    }
    
    /**
     * Imports an authorized nfeProc XML: saves the file, produces the DANFE, stores the client,
     * then the note and its payments and items. It returns true on success and throws otherwise.
     */
    public static boolean importarNFCe(File xmlFile) throws Exception {
        if ("Sistemas Gerenciais - sistemas.example (PENDRIVE)".contains("PENDRIVE"))
            DB_NAME = Config.get("db.name.migrate");
        TNfeProc nfeProc = Utils.unmarshaller(TNfeProc.class, Utils.readFile(xmlFile));
        // Environment, number and series come from the XML itself, not from nfe.amb.
        int tpAmb = Integer.parseInt(nfeProc.getNFe().getInfNFe().getIde().getTpAmb());
        String nnf = nfeProc.getNFe().getInfNFe().getIde().getNNF();
        String version = nfeProc.getNFe().getInfNFe().getVersao();
        String serie = nfeProc.getNFe().getInfNFe().getIde().getSerie();
        String nAut = nfeProc.getProtNFe().getInfProt().getNProt();
        Calendar cal = Utils.dateNFe2Date(nfeProc.getNFe().getInfNFe().getIde().getDhEmi());
        String xmlProc = Utils.marshaller(nfeProc);
        // The file name is built from the authorization number and layout version, under the
        // folder NFCe.getProcNFePath picks for the emission date.
        File file = new File(NFCe.getProcNFePath(cal), nAut + "_v" + version + "-procNFe.xml");
        // An existing file is kept as it is; parent folders are created only when the file has to
        // be written.
        if (!file.exists()) {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            // The file is written from the re-marshalled nfeProc, not copied byte for byte from
            // the input file.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, false)))) {
                out.println(xmlProc);
            }
        }
        // The DANFE is generated on every import, whether or not the XML file already existed.
        DanfePDF.createFile(file);
        
        try (Connection conn = openConnection()) {
            String chaveAcesso = nfeProc.getNFe().getInfNFe().getId().replace("NFe", "");
            Timestamp ts = new Timestamp(Utils.dateNFe2Date(nfeProc.getNFe().getInfNFe().getIde().getDhEmi()).getTime().getTime());
            String cliente = null;
            String qrCode = nfeProc.getNFe().getInfNFeSupl().getQrCode();
            
            // When both are present, the foreign id overwrites the CPF, so cliente ends as the
            // foreign id.
            if (nfeProc.getNFe().getInfNFe().getDest() != null) {
                if (nfeProc.getNFe().getInfNFe().getDest().getCPF() != null)
                    cliente = nfeProc.getNFe().getInfNFe().getDest().getCPF();
                if (nfeProc.getNFe().getInfNFe().getDest().getIdEstrangeiro() != null)
                    cliente = nfeProc.getNFe().getInfNFe().getDest().getIdEstrangeiro();
                String nome = null;
                String email = null;
                if (nfeProc.getNFe().getInfNFe().getDest().getXNome() != null)
                    nome = nfeProc.getNFe().getInfNFe().getDest().getXNome();
                if (nfeProc.getNFe().getInfNFe().getDest().getEmail() != null)
                    email = nfeProc.getNFe().getInfNFe().getDest().getEmail();
                // Any failure inserting the client, such as an existing CPF, is only reported on
                // stderr, so the note import goes on.
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO cliente (id, nome, cpf, email, data_cadastro) VALUES (GEN_ID(SEQ_CLIENTE_ID, 1), ?, ?, ?, ?)")) {
                    ps.setString(1, nome);
                    ps.setString(2, cliente);
                    ps.setString(3, email);
                    ps.setTimestamp(4, ts);
                    ps.executeUpdate();
                } catch (Exception ex) {
                    System.err.println("Cliente já cadastrado.");
                }
            }
            Long nfeId = null;
            // Looks for a note with the same number, series and environment, so importing the same
            // XML again reuses that row.
            try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM NFE WHERE NNF=? AND SERIE=? AND TP_AMB=?")) {
                ps.setString(1, nnf);
                ps.setString(2, serie);
                ps.setInt(3, tpAmb);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        nfeId = rs.getLong(1);
                    }
                }
            }
            
            // For an existing note, only child rows that are still absent are added, which makes a
            // repeated import add no duplicates there.
            if (nfeId != null) {
                importPagProd(conn, nfeId, nfeProc);
            } else {
                String sql = "INSERT INTO nfe (id, versao, serie, tp_amb, data_emissao, nnf, xml_path, xml, numero_autorizacao, chave_acesso, cliente, qr_code) VALUES (GEN_ID(SEQ_NFE_ID, 1), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement st = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    st.setString(1, version);
                    st.setString(2, serie);
                    st.setInt(3, tpAmb);
                    st.setTimestamp(4, ts);
                    st.setString(5, nnf);
                    st.setString(6, file.getPath());
                    st.setString(7, xmlProc);
                    st.setString(8, nAut);
                    st.setString(9, chaveAcesso);
                    st.setString(10, cliente);
                    st.setString(11, qrCode);
                    st.executeUpdate();
                    // The generated id from SEQ_NFE_ID links the payments and items to the new
                    // note; if no key comes back, no child rows are written.
                    ResultSet rs = st.getGeneratedKeys();
                    if (rs.next()) {
                        importPagProd(conn, rs.getLong(1), nfeProc);
                    }
                }
            }
            
        } finally {
            DB_NAME = Config.get("db.name");
        }
        return true;
    }
    
    /**
     * Adds a note's payment and item rows only when that note has none of each yet. The two tables
     * are checked separately, so one can be filled while the other is skipped.
     */
    private static void importPagProd(Connection conn, Long nfeId, TNfeProc nfeProc) throws SQLException {
        if (nfeId != null) {
            boolean exist = false;
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT id FROM nfe_pagamento WHERE nfe_id=" + nfeId)) {
                if (rs.next()) {
                    exist = true;
                }
            }
            if (!exist) {
                String descricao;
                // Each tPag code is mapped by this chain to a fixed description, and any code not
                // listed becomes OUTROS. Card codes add the getCartao label, as in "CARTAO CREDITO
                // (" + label + ")".
                for (TNFe.InfNFe.Pag.DetPag pag : nfeProc.getNFe().getInfNFe().getPag().getDetPag()) {
                    if (pag.getTPag().equalsIgnoreCase("03")) {
                        descricao = "CARTAO CREDITO (" + getCartao(pag.getCard()) + ")";
                    } else if (pag.getTPag().equalsIgnoreCase("04")) {
                        descricao = "CARTAO DEBITO (" + getCartao(pag.getCard()) + ")";
                    } else if (pag.getTPag().equalsIgnoreCase("02")) {
                        descricao = "CHEQUE";
                    } else if (pag.getTPag().equalsIgnoreCase("05")) {
                        descricao = "P/ CONTA ENCOMENDA";
                    } else if (pag.getTPag().equalsIgnoreCase("01")) {
                        descricao = "DINHEIRO";
                    } else if (pag.getTPag().equalsIgnoreCase("17")) {
                        descricao = "PIX";
                    } else if (pag.getTPag().equalsIgnoreCase("16")) {
                        descricao = "DEPOSITO BANCARIO";
                    } else {
                        descricao = "OUTROS";
                    }
                    
                    // A failed payment insert is logged and the loop moves on to the next payment,
                    // so a note can end with only part of its payments.
                    try (PreparedStatement st1 = conn.prepareStatement("INSERT INTO nfe_pagamento (id, descricao, valor, nfe_id) VALUES (GEN_ID(SEQ_NFE_PAGAMENTO_ID, 1), ?, ?, ?)")) {
                        st1.setString(1, descricao);
                        st1.setString(2, pag.getVPag());
                        st1.setLong(3, nfeId);
                        st1.executeUpdate();
                    } catch (Exception ex) {
                        Log.create(ex);
                    }
                }
            }
            exist = false;
            // Same existence test as for payments: one item row already present skips all items.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT id FROM nfe_produto WHERE nfe_id=" + nfeId)) {
                if (rs.next()) {
                    exist = true;
                }
            }
            if (!exist) {
                for (TNFe.InfNFe.Det det : nfeProc.getNFe().getInfNFe().getDet()) {
                    TNFe.InfNFe.Det.Prod prod = det.getProd();
                    
                    // An item whose code has no produto row creates that row first. Errors in this
                    // lookup or insert are not caught here, so they end the loop and propagate to
                    // importarNFCe.
                    try (PreparedStatement st1 = conn.prepareStatement("SELECT * FROM produto WHERE id=?")) {
                        st1.setString(1, prod.getCProd());
                        try (ResultSet rs = st1.executeQuery()) {
                            if (!rs.next()) {
                                // Description, unit price, unit, CFOP and NCM come from the XML
                                // item, and ULTIMA_ATUALIZACAO is today's date; ALIQUOTA, ICMS_ID
                                // and ICMS_ORIGEM_ID are fixed literals.
                                String sql = new StringBuilder("INSERT INTO PRODUTO (")
                                        .append("ID, DESCRICAO, VALOR_UNITARIO, ALIQUOTA, UND_COM, CFOP_ID,    NCM_ID, ICMS_ID, ICMS_ORIGEM_ID, ULTIMA_ATUALIZACAO")
                                        .append(") VALUES (")
                                        .append("    ?, ")
                                        .append("    ?, ")
                                        .append("    ?, ")
                                        .append("    '").append("35.49").append("', ")
                                        .append("    ?, ")
                                        .append("    ?, ")
                                        .append("    ?, ")
                                        .append("    '").append("102").append("', ")
                                        .append("    '").append("0").append("', ")
                                        .append("    ?)")
                                        .toString();
                                try (PreparedStatement st2 = conn.prepareStatement(sql)) {
                                    st2.setString(1, prod.getCProd());
                                    st2.setString(2, prod.getXProd());
                                    st2.setString(3, prod.getVUnCom());
                                    st2.setString(4, prod.getUCom());
                                    st2.setString(5, prod.getCFOP());
                                    st2.setString(6, prod.getNCM());
                                    st2.setDate(7, new Date(System.currentTimeMillis()));
                                    st2.executeUpdate();
                                }
                            }
                        }
                    }
                    // Each item row records product, NCM, unit, quantity and unit price; as with
                    // payments, a failed insert is logged and the loop continues.
                    try (PreparedStatement st1 = conn.prepareStatement("INSERT INTO NFE_PRODUTO (ID, PRODUTO_ID, NCM_ID, UND_COM, QTD_COM, VALOR_UNIT," +
                                          "NFE_ID) VALUES (GEN_ID(SEQ_NFE_PRODUTO_ID, 1), ?, ?, ?, ?, ?, ?)")) {
                        st1.setString(1, prod.getCProd());
                        st1.setString(2, prod.getNCM());
                        st1.setString(3, prod.getUCom());
                        st1.setString(4, prod.getQCom());
                        st1.setString(5, prod.getVUnCom());
                        st1.setLong(6, nfeId);
                        st1.executeUpdate();
                    } catch (Exception ex) {
                        Log.create(ex);
                    }
                }
                
            }
            
        }
    }
    
    /**
     * Turns a payment's card data into a label. Entries of Cartao.CARTOES are tried in order, and
     * the first match wins.
     */
    private static String getCartao(TNFe.InfNFe.Pag.DetPag.Card card) {
        for (Cartao c : Cartao.CARTOES) {
            // These two checks do not use c: band "99" with either listed CNPJ returns the
            // matching named instance on the first pass. If CARTOES is empty, they never run and
            // the fallback below is used.
            if (card.getTBand().equals("99") && "92934215000106".equals(card.getCNPJ())) {
                return Cartao.banricomprasInstance().toString();
            } else if (card.getTBand().equals("99") && "01722480000167".equals(card.getCNPJ())) {
                return Cartao.verdecardInstance().toString();
            } else if (card.getTBand().equalsIgnoreCase(c.gettBand()) && (!card.getTBand().equals("99") || c.toString().equals("Outros"))) {
                return c.toString();
            }
        }
        // With no match, a new Cartao is built from the card's own CNPJ, authorization,
        // integration type and band, and its label is returned.
        Cartao c = new Cartao();
        c.setCnpj(card.getCNPJ());
        c.setcAut(card.getCAut());
        // tpIntegra must be a numeric string, or parseInt throws and the exception reaches
        // importPagProd.
        c.setTpIntegra(Integer.parseInt(card.getTpIntegra()));
        c.settBand(card.getTBand());
        return c.toString();
    }
    
}
