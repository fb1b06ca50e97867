/*
 * Converts field text to `java.sql` date values and back using a strict `SimpleDateFormat`.
 * Subclasses swap the pattern through `formato` and the value type through `valor`.
 */
package br.com.pellario.text;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;

/**
 * Datas no formato dd/MM/yyyy; o valor é um {@link java.sql.Date}.
 */
public class DateFormatter extends JFormattedTextField.AbstractFormatter {

    public static Format format() {
        return format("dd/MM/yyyy");
    }

    protected static Format format(String pattern) {
        // A new format is made on each call, so fields never share a parser's state.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects day 31 in a 30-day month instead of rolling it into the next
        // month.
        format.setLenient(false);
        return format;
    }

    /**
     * Static `format()` cannot be overridden, so parsing goes through this instance method to pick
     * up a subclass's pattern.
     */
    protected Format formato() {
        return format();
    }

    protected Object valor(long time) {
        return new java.sql.Date(time);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        // Blank text clears the value to null instead of failing the parse.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return valor(((java.util.Date) formato().parseObject(text.trim())).getTime());
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return value == null ? "" : formato().format(value);
    }
}
