/*
 * Parses and formats numbers in pt-BR style with a fixed number of decimal places.
 */
package br.com.pellario.text;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * Números no formato brasileiro (1.234,56) com o número de casas decimais informado; o valor é
 * um {@link Number}.
 */
public class NumberFormatter extends JFormattedTextField.AbstractFormatter {

    private final int decimals;

    public NumberFormatter(int decimals) {
        this.decimals = decimals;
    }

    public static Format format() {
        return format(2);
    }

    /**
     * Minimum and maximum are both set, so output always shows exactly that many decimals: 1234.5
     * with 2 becomes "1.234,50".
     */
    public static Format format(int decimals) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("pt", "BR"));
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Parsing accepts more decimals than configured; "1.234,5" yields 1234.5.
        Number number = (Number) format(decimals).parseObject(text.trim());
        // With 0 decimals the value is a long, so "12,3" parses to 12.3 and becomes 12; otherwise
        // it is a double.
        return decimals == 0 ? (Object) number.longValue() : (Object) number.doubleValue();
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return value == null ? "" : format(decimals).format(value);
    }
}
