/*
 * Renders every cell as a new JFormattedTextField with striped backgrounds and a formatter chosen
 * by the value's runtime class. Boolean values become the text "Sim" or "Não", dates and times get
 * the matching project formatter, and numbers get NumberFormatter built with 0 or 2. Nulls and
 * values of other classes are set with no custom formatter.
 */
package br.com.pellario.table;

import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.text.TimeFormatter;
import br.com.pellario.text.TimestampFormatter;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;

public class TableCellRendererImpl implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
		final JFormattedTextField c = new JFormattedTextField();
		// row is the view index, so stripes follow display position even after sorting: even rows
		// white, odd rows the primary control colour.
		if (row % 2 == 0) {
			c.setBackground(MetalLookAndFeel.getWhite());
		} else {
			c.setBackground(MetalLookAndFeel.getPrimaryControl());
		}
		if (isSelected) {
			// Selection overrides the stripe colour.
			c.setBackground(MetalLookAndFeel.getFocusColor());
		}

		// An empty outer border combined with 3-pixel padding on every side.
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		if (value != null) {
			// isAssignableFrom is asked of the value's class, so a branch matches when that class
			// is the listed type or a supertype of it; a java.sql.Timestamp fails the Date and
			// Time tests and reaches the Timestamp branch.
			if (value.getClass().isAssignableFrom(Boolean.class)) {
				// Replacing the value makes the later setValue show text instead of a Boolean.
				value = ((Boolean) value ? "Sim" : "Não");
			} else if (value.getClass().isAssignableFrom(Date.class) || value.getClass().isAssignableFrom(java.sql.Date.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new DateFormatter()));
			} else if (value.getClass().isAssignableFrom(Time.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new TimeFormatter()));
			} else if (value.getClass().isAssignableFrom(Timestamp.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new TimestampFormatter()));
			} else if (value.getClass().isAssignableFrom(Long.class) || value.getClass().isAssignableFrom(long.class)) {
				// Long and Integer get 0; Double, BigDecimal and Float get 2.
				c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(0)));
			} else if (value.getClass().isAssignableFrom(Integer.class) || value.getClass().isAssignableFrom(int.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(0)));
			} else if (value.getClass().isAssignableFrom(Double.class) || value.getClass().isAssignableFrom(double.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(2)));
			} else if (value.getClass().isAssignableFrom(BigDecimal.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(2)));
			} else if (value.getClass().isAssignableFrom(Float.class) || value.getClass().isAssignableFrom(float.class)) {
				c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(2)));
			}
		}
		c.setValue(value);
		return c;
	}
}
