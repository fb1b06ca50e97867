package br.com.pellario.text;

import java.text.ParseException;

/**
 * Máscara de digitação (# dígito, U letra maiúscula, A letra ou dígito, ? letra, * qualquer); o
 * valor é o texto com os literais da máscara, nulo quando nada foi digitado.
 */
public class MaskFormatter extends javax.swing.text.MaskFormatter {

    public MaskFormatter(String mask) {
        try {
            setMask(mask);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
        setPlaceholderCharacter('_');
        setValueContainsLiteralCharacters(true);
    }

    @Override
    public Object stringToValue(String value) throws ParseException {
        if (value == null || value.replaceAll("[^0-9A-Za-z]", "").isEmpty() || value.equals(valueToString(null))) {
            return null;
        }
        return super.stringToValue(value);
    }
}
