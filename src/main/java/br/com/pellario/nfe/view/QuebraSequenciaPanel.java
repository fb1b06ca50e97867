/*
 * Shows the rows returned by Controller.getQuebraSequencia in a scrollable table, with a button
 * that sends an inutilização request to SEFAZ for the selected row. If loading the model throws,
 * the error is shown and the panel stays empty, with neither the table nor the button. The
 * button's handler reads the first two columns of the selected row, parses them as integers and
 * passes them to SEFAZConnection.enviarInutNFe inside a wait dialog. It then shows the status code
 * and reason from the reply.
 */
package br.com.pellario.nfe.view;

import br.com.pellario.nfe.Controller;
import br.com.pellario.nfe.SEFAZConnection;
import br.com.pellario.swing.Image;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.swing.PleaseWaitDialog;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QuebraSequenciaPanel extends JPanel implements ActionListener {

	private static final String LABEL_INUTILIZAR = "Inutilizar";
	/**
	 * Assigned only when the model loads. The button that reads it is added only after that point.
	 */
	private Table table;

	public QuebraSequenciaPanel() {
		super(new BorderLayout());
		initUI();
	}

	private void initUI() {
		try {
			TableModel model = Controller.getQuebraSequencia();
			table = new Table(model);
			add(new JScrollPane(table), BorderLayout.CENTER);
		} catch (Exception ex) {
			OptionPane.error(ex);
			// Returning here prevents the button from being added, so actionPerformed can never
			// run with a null table.
			return;
		}

		JPanel pButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The icon comes from Image.parse applied to the embedded text, with 24 as its second
		// argument.
		JButton button = new JButton(LABEL_INUTILIZAR, Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxcwGPZj30sAAAUCSURBVFjD7ZdtiFRVGMd/d/bOy86MO3fdN3fXnVVUsrbVlRTRLNFKrMDSIohKCCIxiAqlIIIIIvBL9SUC6YPYhyKyF0sMQtPQBQuz2hZDbdN9mV2dWWdmZ3bv3nvPSx9mdle22dzcjb544HDgvpz/7zzPc87zHLjZ/udm/NsfvoQ5Vc3VL/oMY63WulZD0GeQQumfxYi95+7USP9/AnBsQdXOQCj0WqTGqqtbWF8WDgcwlUY7Lp49ykh2mGTfoLaH7bRWat+aS1d3zQrAt5WR1nBN7HDDHbc01i+ZD66Hdlz02Oi4IARaSLQUaCEYvJyhvy+TMw1z++qeK1/cMMCxRuupaH3NBy0PrgkYWoMn0J6Hdj1wPLTror2CqC5CIMQ4SFdXUudd+d76nvTzU2mUTfXi+LyK7dVL4vtuvW+liVIFcSHAFUWQQkcpkLIwKolWEi0VadfBXxEyQlKv2loeaPwwa391bYDDkcCyynjdwaX3rPAjZEFYFAW9iRGl0EqhxwCkIjEywv7+Xj5KDnA0k6a2vsZoJNCyymd0H8yP/jpZy1cKIFo159DS9cuDetQd97N2xszuFSBkYaVINQ7yfSrJW13n6cjn0Low14Hui7hxK7QoUv52I1Rd1wJH5oafWbB88RNRK2IgJXhyYvVCgJAT4mMmV4ovE30cGEigJs2ngT9yQ2xpvS28ZNhd+Fl2+NNr35uTAUKR0Os1DVWGHnWKM2hQGrRGq4nVIlXR35JvBhIcujIwZTAnbZszTo6mWHgjEAculXTBJxALV5TPG4v08S7EpF7cclJyajDF5/2J6+73k7091DfXzt1RY22ZMgaqK0PP1TbWmNorJTomLKEo3p5Ksq/nEnoaB86ldJpwc52xwYpuA2IlXWD6zdXhcj9aCLJ5j+yCFQStiglnAhqNUIqMJzCbBE+3XV/8zx9PcmSgkwHlEA36q4FaIPs3AG0YDT4UWiiU0jS9/CrheHzGCSf55FYY6CTjOISC/jAQLmkBwzBM7QkwQAuFEALP82YMoFXBfAoD019mAKGSAFqqpHQ9fGUGnqvo+forAvXzZgwgUoMAxGJzGPT6Rq+NvUkW0L+N5OxNkWiAjLJ5/+3ds5LzhVE4caoti16hhwCnJEA+p95JpYZeCocsY8hzGTZnr/CotWL4k3nOOM5RwC65DR+w7V7b9q4iBJ6Us1r5rG69jf7zvbk3f+9uB1JT5gIh2Z/JjFBpGLMmXh4MsrHldhLZ4Q5AAINTAtx1eWhXImXnGkw/vlmCeGzTBnqOd+Rf+KXrXaAbJlKGr0SFonWZ/9krl/Py0camGYvfuaKVW31R9VPy6qfdtp0DLlw3Hd+dSH+c8dh7uwzJrfFmbtQOa9taeWTFSs6cOtu+8/S5A0An4E6rItqfcw5tUqp6cSDS1raoybyQzWJLMS3hUDDA4/ffy7rKBnX6+C/t20517gEuTl79PwIAfJQbPby6rCxlDTlrH2prKbdicxhyXYYcp+T31RUVbFjZxo7NmxE/d+dPnOv+ePsPZ/cWxTtvuCxfBrWvxOs+iFuRdQ0L51nm/LlGv+eQdhwUMLcyRo0VI3h1lP5zPcOJdK5jd+ef71zI21ngbDHwZnwx8QHNLzRUP7ouGno4XB60gqYZ9vnLDFdI2xYq1+HJ797o7DohwQN6gPOTfT7jm1HxnxhQV8xqoeIzp3jCpYpd3bx4Tqf9BTLX0Cl4ZigWAAAAAElFTkSuQmCC", 24));
		button.addActionListener(this);
		pButton.add(button);
		// The button bar sits above the table, right-aligned.
		add(pButton, BorderLayout.NORTH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new PleaseWaitDialog() {

			@Override
			public Object exec() throws Exception {
				// Both numbers come from the selected row as text, through toString and
				// Integer.parseInt. A row showing 15 and 20 sends 15 as the first argument and 20
				// as the second. A cell that is not an integer makes parseInt throw inside exec.
				return SEFAZConnection.enviarInutNFe(Integer.parseInt(table.getValueAt(table.getSelectedRow(), 0).toString()), Integer.parseInt(table.getValueAt(table.getSelectedRow(), 1).toString()));
			}

			@Override
			public void end(Object result) {
				if (result != null) {
					// Only the status code and reason from infInut are shown, joined as "code:
					// reason".
					String msg = ((TRetInutNFe) result).getInfInut().getCStat() + ": "
							+ ((TRetInutNFe) result).getInfInut().getXMotivo();
					OptionPane.info(msg);
				}
			}
		}.start();
	}
}
