package br.com.pellario.text;

import java.text.Format;

/**
 * Data e hora no formato dd/MM/yyyy HH:mm:ss; o valor é um {@link java.sql.Timestamp}.
 */
public class TimestampFormatter extends DateFormatter {

    public static Format format() {
        return format("dd/MM/yyyy HH:mm:ss");
    }

    @Override
    protected Format formato() {
        return format();
    }

    @Override
    protected Object valor(long time) {
        return new java.sql.Timestamp(time);
    }
}
