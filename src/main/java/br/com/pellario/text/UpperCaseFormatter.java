/*
 * Formats free text as upper case, with blank input treated as no value.
 */
package br.com.pellario.text;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Texto livre em maiúsculas; nulo quando vazio.
 */
public class UpperCaseFormatter extends DefaultFormatter {

    public UpperCaseFormatter() {
        setOverwriteMode(false);
        // Every valid keystroke commits the value at once, without waiting for focus loss.
        setCommitsOnValidEdit(true);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        // Only the blank check trims: " ab " becomes " AB ", while "  " gives null.
        return text == null || text.trim().isEmpty() ? null : text.toUpperCase();
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return value == null ? "" : value.toString();
    }
}
