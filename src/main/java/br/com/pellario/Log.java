/*
 * Appends a timestamped message, or the full stack trace of a Throwable, to log.txt.
 */
package br.com.pellario;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Registra mensagens e exceções no arquivo log.txt.
 */
public class Log {

    public static void create(Object message) {
        String text = String.valueOf(message);
        if (message instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) message).printStackTrace(new PrintWriter(sw));
            text = sw.toString();
        }
        try {
            // Failures here are only printed to stderr, so a call to create never throws.
            Utils.writeFile("log.txt", new Date() + " - " + text + "\n", true);
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }
}
