/*
 * Prepares the shared test environment once per JVM. It writes the test settings through
 * Config.set and recreates the Firebird database from schema.sql with isql-fb. It generates a
 * PKCS12 certificate with keytool when none exists and fills the Empresa fields. The flag pronto,
 * checked under the class lock, makes later calls from other test classes return at once; executar
 * runs the external tools and turns their failure into an exception.
 */
package br.com.pellario;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ambiente dos testes: config.properties na pasta de trabalho (target/teste), banco Firebird novo
 * criado do schema.sql, certificado A1 de teste e os dados da empresa que o login definiria.
 */
public class Ambiente {

    private static boolean pronto;

    public static synchronized void preparar() throws Exception {
        if (pronto) {
            return;
        }
        File dir = new File("").getAbsoluteFile();
        File banco = new File(dir, "teste.fdb");
        // Map.of takes at most ten pairs, which these fill, so the remaining settings go in with
        // put on the mutable TreeMap copy; db.name and db.name.migrate name the same file.
        Map<String, String> config = new TreeMap<>(Map.of(
                "db.jdbc", "firebird", "db.host", "localhost", "db.name", banco.getPath(), "db.name.migrate", banco.getPath(),
                "db.user", "sysdba", "db.pass", "masterkey", "nfe.amb", "2", "licenca.host", "localhost",
                "nfe.sefaz.url", "http://localhost:8089", "nfe.xml.path", new File(dir, "nfe").getPath()));
        config.put("nfe.certificado", new File(dir, "certificado.pfx").getPath());
        config.put("daruma.porta", new File(dir, "daruma.prn").getPath());
        config.put("user.cnpj", "11222333000181");
        config.put("logo.path", "");
        // The TreeMap hands the settings to Config.set in key order.
        config.forEach(Config::set);

        // Recreates the file named in db.name, since banco resolves teste.fdb against the same
        // working directory.
        banco("teste");
        // The certificate is generated only when its file is missing, so it survives between runs
        // while the database is rebuilt each time.
        if (!new File(config.get("nfe.certificado")).exists()) {
            // The store password is the one later given to Empresa.setSenhaCertificado, and the CN
            // carries the same company name and number as Empresa and user.cnpj.
            executar(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "nfe", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=EMPRESA TESTE LTDA:11222333000181", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", config.get("nfe.certificado"), "-storepass", "123456", "-keypass", "123456");
        }

        Empresa.setCnpj("11222333000181");
        Empresa.setRazaoSocial("EMPRESA TESTE LTDA");
        Empresa.setNomeFantasia("OTICA TESTE");
        Empresa.setInscEstadual("0960000000");
        Empresa.setLogradouro("RUA DOS ANDRADAS");
        Empresa.setNumero(100);
        Empresa.setBairro("CENTRO");
        Empresa.setCep("90020000");
        Empresa.setFone("5132220000");
        Empresa.setMunicipio("PORTO ALEGRE");
        Empresa.setMunicipioIBGE(4314902);
        Empresa.setUf("RS");
        Empresa.setUfIBGE(43);
        Empresa.setSerie(1);
        Empresa.setNatOperacao("VENDA");
        Empresa.setCfopId(5102);
        Empresa.setIcmsId(102);
        Empresa.setIcmsOrigemId(0);
        Empresa.setAliquota(10.0);
        Empresa.setCscTokenHomo("0123456789ABCDEF");
        Empresa.setSenhaCertificado("123456");
        // Set only after every step succeeds; if any step throws, the next call runs the whole
        // preparation again.
        pronto = true;
    }

    /**
     * Banco novo do schema.sql na pasta de trabalho; devolve o caminho.
     */
    public static String banco(String nome) throws Exception {
        // Any earlier file is deleted first so CREATE DATABASE starts with nothing at that path.
        File banco = new File(nome + ".fdb").getAbsoluteFile();
        Files.deleteIfExists(banco.toPath());
        File script = new File(nome + ".sql");
        // The script creates the database through the server at localhost and INPUTs schema.sql
        // from two directories above the working directory.
        Utils.writeFile(script, "CREATE DATABASE 'localhost:" + banco.getPath() + "' USER 'sysdba' PASSWORD 'masterkey' DEFAULT CHARACTER SET UTF8;\n"
                + "INPUT '" + new File("../../src/main/resources/schema.sql").getCanonicalPath() + "';\n", false);
        executar("isql-fb", "-q", "-ch", "UTF8", "-i", script.getPath());
        return banco.getPath();
    }

    /**
     * Apaga todas as linhas das tabelas.
     */
    public static void limpar(String... tabelas) throws Exception {
        // One connection and statement serve every table, emptied in argument order; DarumaTest
        // passes nfe_pagamento before nfe.
        try (Connection conn = Database.openConnection(); Statement st = conn.createStatement()) {
            for (String tabela : tabelas) {
                st.executeUpdate("DELETE FROM " + tabela);
            }
        }
    }

    private static void executar(String... comando) throws Exception {
        // stderr is merged into stdout so one read collects all output for the exception message,
        // and draining it before waitFor keeps a full pipe from stalling the child.
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes());
        // A nonzero exit or "Statement failed" in the output both count as failure, so a failing
        // script statement is caught even with exit code zero.
        if (p.waitFor() != 0 || saida.contains("Statement failed")) {
            throw new IllegalStateException(String.join(" ", comando) + "\n" + saida);
        }
    }
}
