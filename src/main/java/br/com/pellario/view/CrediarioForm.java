/*
 * Form for a Crediario sale and its Parcela installments, shown in an embedded table. When the
 * sale date, total or installment count loses focus, the installment rows are rebuilt from those
 * values. Saving stores the header, then every row linked to it, and closes the frame. Printing
 * hands the record to Daruma.carnet. The installment model is shared by the table, the rebuild and
 * the save.
 */
package br.com.pellario.view;

import br.com.pellario.Daruma;
import br.com.pellario.model.Crediario;
import br.com.pellario.model.Parcela;
import br.com.pellario.orm.swing.FormPanelController;
import br.com.pellario.orm.swing.TablePanelController;
import br.com.pellario.swing.Image;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFormattedTextField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CrediarioForm extends FormPanelController<Crediario> implements FocusListener {
	private static final String TITLE = "Cadastro de Crediario";
	/**
	 * Set in init from the controller, then filled by focusLost and read by save.
	 */
	private TableModel modelParcelas;
	
	@Override
	protected boolean print() throws Exception{
		// Errors are shown in a dialog and reported as false instead of being thrown.
		try {
			Daruma.carnet(getController());
			return true;
		}catch(Exception ex) {
			OptionPane.error(ex);
			return false;
		}
	}
	
	@Override
	protected boolean save(Map params) throws Exception {
		// The header is saved before the installments, so each row can point to it through
		// setCrediario. Every row in the model is saved, not only changed ones.
		getController().setValues(params);
		getController().save();
		for (Object obj : modelParcelas.getData()) {
			Parcela parcela = (Parcela) obj;
			parcela.setCrediario(getController());
			parcela.save();
		}
		getFrame().dispose();
		return true;
	}

	public CrediarioForm(Crediario controller) {
		// A null argument is replaced by a fresh Crediario.
		super(controller == null ? new Crediario() : controller, 2);
		init();
	}

	private void init() {
		// If the model cannot be built, the error is shown and parcelaTable stays null, so the
		// scroll pane below gets no view.
		Table parcelaTable = null;
		try {
			modelParcelas = getController().getTableModel(Parcela.class);
			TablePanelController<Parcela> tableParcelas = new TablePanelController<Parcela>(modelParcelas) {
				@Override
				protected FormPanelController<Parcela> getForm(Parcela controller) {
					return new ParcelaForm(controller);
				}
			};
			parcelaTable = tableParcelas.getTable();
		} catch (Exception ex) {
			OptionPane.error(ex);
		}

		addRequiredFieldLabel();
		addLine("cliente");
		addBreakLine();
		addColumn("dataVenda", "notaFiscal");
		addColumn("valorTotal", "numeroParcelas");
		JScrollPane scroll = new JScrollPane(parcelaTable);
		// A width of 0 leaves the width to the layout while asking for 160 pixels of height.
		scroll.setPreferredSize(new Dimension(0, 160));
		addLine(scroll);
		addBreakLine();
		addColumn("dataAviso1", "dataAviso2");
		addLine("observacao");

		addAction("Fechar", Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxcuJA1NnBMAAAWCSURBVFjD7Zd/iFzVFcc/975736zZ2Zqk+yOb7K4LWtBGhUrQoimlVJo2ENHaiP3PQiu00BaKQv1HNLS1kVKLkLZQRApVC/0h1CoUQ9uYqoSKGkSr1bpkbdya2WSzsz9m5t0fp3/cNzO7mbXOH4H+44PLO+/MMN/POfecc+fBh9f/+VLnOh6BLQZ2CwycZ62GhqO3wOL7AjwCWzaPbnn1qm98aVxJARJRAYixu0LXVkEghu5nPkIMyR8CAoiAAK7Z5MXDL8+9ttzceRcstDXNWgADV3/i9hvGR3ddAvVa+kEfEB/AB/AeXGm78rnHT4L0QgRiCSCbNnHZlTvG//Dcv74G/AQoegAUmEwL1M/A2fkk7hw4v34VySeFK20HhV9jO8QHoghRBInpXj+5AjAIjAAnewAACAKuSALOd6KMLYeOMQGEMtrQXnGdHV0AQERABEEoXKRVxJ7M616AgBRFiq6MuF5r8M8zY9Rq3fRLJ/1rYSIzZpK3xnbhQ0ypByRCoxk3KPkNAWI3lc5RrzVZ/vhedh56CL3v69QWpBT3a2ogrRkzyeTPHuXSX/6G2endhBBRgFKK0ugDIAZotaDw+OUm7zLF5O3fBGB0341kN3+b+UWdis6VkXvPjJ5g8tCvGNgxgWQZ04ce5i07jdYandRR0g9A8NAqoHAYJWxZOcHpvx7ufDyy70b0l7/DqUVFrC8TFpd5O27riIcQCCHw7x/9gIv8HJnWkGm01qD7ApBOJVM4xgabFA/fx+m/dCFGb/gi2W3f5VSrwonKRUz9/LF14rP33cPw0V8zNJhBJQdrEWsg65Xr7QLvoBESQIhI8IzkgXcfuAsJgeHr9wAwdtN+5nxg6trd54jfy/Dzv6VazUBrUArRAWlKev5ggABF2eNlZUtR8NH6HPMH7wDoQIzvv7VsnFL8h/cy/Pffd8VLAJRHbERMPwAhImUNdPp6YQmFYszPU7v/Tmo+MPL5vevEZ75/N2PHn6A6ZLriWpVRa7AB0VkfNeDbXdCeA47YaKKVQilFs3IhQ1dcuU7ce8/AZZezmlXTnq9duUUqFjEGlWUfnAEVAzRKgBjTVsSIUorZwYuZPKfgvPd47xn63F7OeM+pJ3/B6GZB6SwVnVIo0WALZIMi7PU4381Aqxv9RuIz37ub039+ugMx+Nk9LO65jfdWu9FTyRGbMiD9FaGHolUOmAguMFvtFZ89eICx1//E0hvPsuAcmz55XdqKT1/PvPPIsd8xvi0HpcELmKzPNgxlBqIQQ+BE9eLePr//AMOvPEn1I5aqDcw9/lPq3pPvugbvPZVPfYb3gkeOP8X2HRYpApJvPAd6PBJiOkpDxAXBb91OZdv4evHjf6Q6ZMEalLVsH1EMPPUQS88f7dQFl1zK6bO+W4iZQbI+uqB9dkeJ2EwxfeJvvPmtr+KLgtmDBxh+6Yl14lgD1jAxUeHCI4+xeuw5Wv+ZI3/0Qa64ehRVycHmKGtQ/dRACJ4YBa1T2+UVw8Tbz/CP/V9gunImiZsMZQwYUwIkkInpAeSFxzn7tGPnNWNg0jwQ64iZ6W8S1uuOrTndYzTT5HnG5ZV5qJTi1oDN0mpD5Ok+9bELmDKl36SJKLqRYPqZA4iwtOoRFJnOwCkoFBSgWgI2oiuSJpv1YB0qt5CXW2KKBNgGAJYXVlitN4ki/xtAwC81HEXDpcmXRZSNYCLYgLIejEEZB7bchjILypaTzmQoU96z1HrF2RWWFlZoNhw+/W3dGCCHY++8Pnty62a7Q+uUfrIMtCvt9nNp6wyyNO9V269V+R2VDiKtiS7QWm5y6tV3aofhDSC+74vJj2HrcfhKhAvO51tJgHgE3jwJS8ARoLEhQDcZjADZeX47EmC+Lf7hBfBfDTxLgBzQYBIAAAAASUVORK5CYII="),
				e -> getFrame().dispose());

		// Fields are filled before the focus listeners are attached.
		setFieldsValues();
		// These are the three fields that drive the installment rebuild in focusLost.
		getComponent("dataVenda").addFocusListener(this);
		getComponent("numeroParcelas").addFocusListener(this);
		getComponent("valorTotal").addFocusListener(this);
		createFrame(TITLE);
	}

	/**
	 * Left empty on purpose; only leaving a field triggers a rebuild.
	 */
	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {
		// Rebuilds the installments: equal values in cents, the last one taking the rounding
		// difference, due every 30 days starting at the sale date
		SwingUtilities.invokeLater(() -> {
			// Running later on the event queue lets each formatted field's own focus-lost commit
			// finish first, so getValue sees the edited value.
			JFormattedTextField dataVenda = getFields().getComponent("dataVenda");
			JFormattedTextField numeroParcelas = getFields().getComponent("numeroParcelas");
			Number numParc = (Number) numeroParcelas.getValue();
			Number vl = (Number) ((JFormattedTextField) getFields().getComponent("valorTotal")).getValue();
			// If any of the three values is empty, nothing changes and the current rows remain.
			if (vl != null && numParc != null && dataVenda.getValue() != null) {
				// valueOf(double) goes through the decimal string, so 100.1 stays 100.1 rather
				// than its binary expansion.
				BigDecimal total = BigDecimal.valueOf(vl.doubleValue());
				// For example, 100.00 over 3 gives 33.33 each. A count of zero makes divide throw
				// ArithmeticException.
				BigDecimal prest = total.divide(BigDecimal.valueOf(numParc.intValue()), 2, RoundingMode.HALF_UP);
				// The date advances by fixed 30-day steps, not calendar months.
				Calendar cal = Calendar.getInstance(new Locale("pt", "BR"));
				cal.setTimeInMillis(((Date) dataVenda.getValue()).getTime());
				// Rows are cleared first, so any hand edits to the installments are lost whenever
				// one of the three fields loses focus.
				modelParcelas.removeAllRows();
				for (int i = 0; i < numParc.intValue(); i++) {
					Parcela parcela = new Parcela();
					parcela.setNumeroParcela(i + 1);
					// The calendar is only advanced after each row, so installment 1 falls due on
					// the sale date itself, then +30, +60 days and so on.
					parcela.setDataVencimento(new Date(cal.getTimeInMillis()));
					// With 100.00 over 3, the last row gets 100.00 - 33.33*2 = 33.34, so the rows
					// always add up to the total.
					parcela.setValor(i + 1 == numParc.intValue() ? total.subtract(prest.multiply(BigDecimal.valueOf(i))) : prest);
					// Rebuilt installments always start unpaid.
					parcela.setDataPagamento(null);
					parcela.setValorPago(null);
					modelParcelas.addRow(parcela);
					cal.add(Calendar.DATE, 30);
				}
			}
		});

	}

}
