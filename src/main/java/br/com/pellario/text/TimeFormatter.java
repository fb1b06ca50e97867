package br.com.pellario.text;

import java.text.Format;

/**
 * Horas no formato HH:mm:ss; o valor é um {@link java.sql.Time}.
 */
public class TimeFormatter extends DateFormatter {

    public static Format format() {
        return format("HH:mm:ss");
    }

    @Override
    protected Format formato() {
        return format();
    }

    @Override
    protected Object valor(long time) {
        return new java.sql.Time(time);
    }
}
