package br.com.pellario.text;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;

/**
 * Data e hora no formato dd/MM/yyyy HH:mm:ss; o valor é um {@link java.sql.Timestamp}.
 */
public class TimestampFormatter extends JFormattedTextField.AbstractFormatter {

    public static Format format() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        format.setLenient(false);
        return format;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new java.sql.Timestamp(((java.util.Date) format().parseObject(text.trim())).getTime());
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return value == null ? "" : format().format(value);
    }
}
