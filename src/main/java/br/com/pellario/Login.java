/*
 * Shows a login window that checks a CNPJ and password against the contribuinte table in a MySQL
 * database at the host in licenca.host, and hands control to a subclass when the login succeeds.
 * When the window is first shown, it writes a default config.properties if none exists. The login
 * query runs inside a PleaseWaitDialog. It checks the MD5 of the password and the license date,
 * then copies the matching row into Empresa's static setters. It also records the chosen
 * environment, stamps last_access and warns about a license that is close to expiring. Only after
 * all of that does end call success().
 */
package br.com.pellario;
import br.com.pellario.swing.GridPanel;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.swing.PleaseWaitDialog;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply success(), which runs only after a login has passed every check and this
 * window has been disposed.
 */
public abstract class Login extends JFrame implements ActionListener {

    private JFormattedTextField user;
    private JPasswordField pass;
    /**
     * The chosen item's text decides the environment code: "Produção" gives 1 and anything else
     * gives 2.
     */
    private JComboBox tpAmb;

    public Login() {
        super("Login");
        // The field starts with the CNPJ stored in Config, which login writes back after each
        // successful access.
        user = new JFormattedTextField(Config.get("user.cnpj"));
        user.setColumns(14);
        pass = new JPasswordField();
        tpAmb = new JComboBox(new String[]{"Homologação", "Produção"});
        JButton acessar = new JButton("Acessar");
        // actionPerformed matches this command to start a login. The Sair button sets no command,
        // so a JButton reports its text, "Sair", which falls through to dispose.
        acessar.setActionCommand("acessar");
        acessar.addActionListener(this);
        JButton sair = new JButton("Sair");
        sair.addActionListener(this);
        GridPanel panel = new GridPanel(2);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("CNPJ"), 0);
        panel.add(user, 1);
        panel.newRow();
        panel.add(new JLabel("Senha"), 0);
        panel.add(pass, 1);
        panel.newRow();
        panel.add(new JLabel("Ambiente"), 0);
        panel.add(tpAmb, 1);
        panel.newRow();
        panel.add(acessar, 0);
        panel.add(sair, 1);
        setContentPane(panel);
        // Closing the window only disposes it, and success is not called.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    public abstract void success();

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Deferring the work lets the focus request run after the frame has actually been shown.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                File file = new File("config.properties");
                // An existing file means the CNPJ was probably prefilled from Config, so the
                // password field gets focus first.
                if (file.exists()) {
                    pass.requestFocus();
                } else {
                    // With no config file, this writes the defaults, alerts the user and opens the
                    // file in the desktop's associated editor so it can be filled in.
                    try (OutputStream output = new FileOutputStream(file)) {
                        Properties prop = new Properties();
                        // populate the default properties
                        prop.setProperty("db.jdbc", "firebird");
                        prop.setProperty("db.host", "localhost");
                        prop.setProperty("db.name", new File("data.fdb").getAbsolutePath());
                        prop.setProperty("db.name.migrate", new File("data.fdb").getAbsolutePath());
                        prop.setProperty("db.user", "sysdba");
                        prop.setProperty("db.pass", "masterkey");
                        prop.setProperty("user.cnpj", "");
                        prop.setProperty("logo.path", "");
                        prop.setProperty("nfe.xml.path", "");
                        prop.setProperty("nfe.amb", "");
                        prop.setProperty("licenca.host", "localhost");
                        prop.setProperty("nfe.sefaz.url", "http://localhost:8089");
                        prop.setProperty("nfe.certificado", new File("certificado.pfx").getAbsolutePath());
                        prop.setProperty("daruma.porta", new File("daruma.prn").getAbsolutePath());
                        prop.store(output, null);
                        OptionPane.alert("Configure o arquivo de propriedades do sistema.");
                        Desktop.getDesktop().open(file);
                    } catch (IOException ex) {
                        // A write failure is only printed, and focus still moves to the CNPJ
                        // field.
                        System.err.println(ex);
                    }
                    user.requestFocus();
                }
            }
        });
    }

    private void login() {
        new PleaseWaitDialog() {
            @Override
            public Object exec() {
                try {
                    // The LEFT JOIN keeps a contribuinte row even when its municipio_id has no
                    // match, in which case mun_desc, uf_cod_ibge and uf_sigla are SQL NULL.
                    final String query = "SELECT r.*, t.mun_desc, t.uf_cod_ibge, t.uf_sigla FROM contribuinte r LEFT JOIN municipio t ON t.mun_cod_ibge = r.municipio_id WHERE cnpj = ?";
                    // The connection is opened outside the inner try and closed in its finally
                    // block. A failure to connect goes straight to the outer catch.
                    Connection conn = DriverManager.getConnection("jdbc:mysql://" + Config.get("licenca.host") + "/appdb", "<DB_USER>", "<DB_PASSWORD>");
                    try (PreparedStatement st = conn.prepareStatement(query)) {
                        // The parameter is the formatted field's committed value, not its raw
                        // text.
                        st.setObject(1, user.getValue());
                        try (ResultSet rs = st.executeQuery()) {
                            // A CNPJ with no row selects the CNPJ field for correction. Every
                            // message thrown here is displayed by the catch block below.
                            if (!rs.next()) {
                                user.requestFocus();
                                user.selectAll();
                                throw new Exception("Usuário não cadastrado!\nSolicite seu cadastro em http://portal.example");
                            }
                            Date now = Utils.dateFromServer().getTime();
                            java.util.Date licensa = rs.getDate("licensa");
                            // The hash comparison ignores case, so upper- or lower-case hex
                            // digests both match. When the license has expired, that message wins
                            // even if the password is also wrong. Otherwise a mismatch reports an
                            // invalid password.
                            if (!rs.getString("senha").equalsIgnoreCase(Utils.md5(new String(pass.getPassword()))) || !now.before(licensa)) {
                                if (now.after(licensa)) {
                                    throw new Exception("Sua licensa expirou!\nEntre em contato com o suporte para regularizar seu cadastro.\nhttp://suporte.example");
                                }
                                pass.requestFocus();
                                pass.selectAll();
                                throw new Exception("Senha inválida!");
                            }
                            // JDBC getLong, getInt and getDouble return 0 for SQL NULL, so missing
                            // numeric columns reach Empresa as 0.
                            Empresa.setBairro(rs.getString("bairro"));
                            Empresa.setCep(rs.getString("cep"));
                            Empresa.setCnpj(rs.getString("cnpj"));
                            Empresa.setComplemento(rs.getString("complemento"));
                            Empresa.setContadorCNPJ(rs.getString("contador_cnpj"));
                            Empresa.setFone(rs.getString("fone"));
                            Empresa.setFreteId(rs.getLong("frete_id"));
                            Empresa.setAliquota(rs.getDouble("aliquota"));
                            Empresa.setCfopId(rs.getLong("cfop_id"));
                            Empresa.setContadorEmail(rs.getString("contador_email"));
                            Empresa.setSerie(rs.getInt("serie"));
                            Empresa.setCscTokenHomo(rs.getString("csc_token_homo"));
                            Empresa.setCscTokenProd(rs.getString("csc_token_prod"));
                            Empresa.setIcmsId(rs.getLong("icms_id"));
                            Empresa.setIcmsOrigemId(rs.getLong("icms_origem_id"));
                            Empresa.setInscEstadual(rs.getString("insc_estadual"));
                            Empresa.setLogradouro(rs.getString("logradouro"));
                            Empresa.setMunicipio(rs.getString("mun_desc"));
                            Empresa.setMunicipioIBGE(rs.getLong("municipio_id"));
                            Empresa.setNatOperacao(rs.getString("nat_operacao"));
                            Empresa.setNomeFantasia(rs.getString("nome_fantasia"));
                            Empresa.setNumero(rs.getInt("numero"));
                            Empresa.setRazaoSocial(rs.getString("razao_social"));
                            Empresa.setSenhaCertificado(rs.getString("senha_certificado"));
                            Empresa.setSlogan(rs.getString("slogan"));
                            Empresa.setUf(rs.getString("uf_sigla"));
                            Empresa.setUfIBGE(rs.getInt("uf_cod_ibge"));
                            Empresa.setMensagem(rs.getString("message"));

                            // The environment code is stored both as a JVM system property and in
                            // Config.
                            if (tpAmb.getSelectedItem().toString().equalsIgnoreCase("Produção")) {
                                System.setProperty("nfe_tp_amb", "1");
                                Config.set("nfe.amb", "1");
                            } else {
                                System.setProperty("nfe_tp_amb", "2");
                                Config.set("nfe.amb", "2");
                            }

                            // last_access records the same instant that was used for the license
                            // check.
                            Timestamp ts = new Timestamp(now.getTime());
                            try (PreparedStatement update = conn.prepareStatement("UPDATE contribuinte SET last_access = ? WHERE cnpj = ?")) {
                                update.setTimestamp(1, ts);
                                update.setString(2, Empresa.getCnpj());
                                update.executeUpdate();
                            }
                            // The CNPJ is trimmed before it is saved, so the next launch prefills
                            // the field without padding.
                            Config.set("user.cnpj", Empresa.getCnpj().trim());

                            // The warning window opens 15 days before the license date. For a
                            // license 10 days away, cl falls 5 days in the past, now is after it,
                            // and the dialog says 10 days.
                            Calendar cl = Calendar.getInstance();
                            cl.setTime(licensa);
                            cl.add(Calendar.DATE, -15);
                            if (now.after(cl.getTime())) {
                                // TimeUnit.DAYS.convert truncates, so 9.5 days remaining is shown
                                // as 9.
                                long diff = licensa.getTime() - now.getTime();
                                JOptionPane.showMessageDialog(null, "Sua licensa vai expirar em "
                                        + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + " dias!", "Alerta", JOptionPane.WARNING_MESSAGE, new ImageIcon());
                            }
                            // The window is disposed before returning true, and end then calls
                            // success.
                            Login.this.dispose();
                            return true;
                        }
                    } finally {
                        conn.close();
                    }
                } catch (Exception ex) {
                    Object msg;
                    // Exceptions without a message, such as a NullPointerException, are shown as a
                    // prompt to fill in the password, and focus moves to that field.
                    if (ex.getLocalizedMessage() == null) {
                        msg = "Preencher o campo senha!";
                        pass.requestFocus();
                    } else {
                        msg = ex.getLocalizedMessage();
                    }
                    System.err.println(msg);
                    JOptionPane.showMessageDialog(null, msg, "Erro", JOptionPane.ERROR_MESSAGE, new ImageIcon());
                }
                // Every failed path returns false, so success is skipped and the window stays open
                // for another attempt.
                return false;
            }

            @Override
            public void end(Object result) {
                // The result is the Boolean returned by exec: true only after a completed login.
                if ((Boolean) result) {
                    Login.this.success();
                }
            }
        }.start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other command, which here can only come from the Sair button, closes the window.
        if (e.getActionCommand().equalsIgnoreCase("acessar")) {
            login();
        } else {
            dispose();
        }
    }
}
