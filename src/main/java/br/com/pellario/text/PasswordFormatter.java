/*
 * Formatter for a password field, holding the typed text and showing it masked.
 */
package br.com.pellario.text;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Senha: o texto digitado é o valor e não é mostrado.
 */
public class PasswordFormatter extends DefaultFormatter {

    public PasswordFormatter() {
        // Insert mode, so typing adds characters rather than replacing them.
        setOverwriteMode(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        return text == null || text.isEmpty() ? null : text;
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        // Each character except line terminators shows as '*', so "abc" displays "***".
        return value == null ? "" : value.toString().replaceAll(".", "*");
    }
}
