package br.com.pellario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Propriedades do sistema, lidas do arquivo config.properties da pasta de trabalho.
 */
public class Config {

    private static final File FILE = new File("config.properties");

    private static Properties load() {
        Properties prop = new Properties();
        if (FILE.exists()) {
            try (InputStream input = new FileInputStream(FILE)) {
                prop.load(input);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
        return prop;
    }

    /**
     * Valor da propriedade, vazio quando não existe.
     */
    public static String get(String key) {
        return load().getProperty(key, "");
    }

    /**
     * Altera a propriedade e grava o arquivo.
     */
    public static void set(String key, String value) {
        Properties prop = load();
        prop.setProperty(key, value);
        try (OutputStream output = new FileOutputStream(FILE)) {
            prop.store(output, null);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }
}
