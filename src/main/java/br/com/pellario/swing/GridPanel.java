/*
 * Lays out components on a GridBagLayout panel in rows, using a current-row counter that every
 * column-based add reads. Callers add components at a column, call newRow to move down, and call
 * end last to add a filler that takes up spare space. The static addComponent methods do the
 * actual placement on any panel and wrap tables, lists, text areas and editor panes in scroll
 * panes.
 */
package br.com.pellario.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class GridPanel extends JPanel {

  private int numColumns = 1;
  /**
   * The constructor overwrites this with 0, so the first row is row 0.
   */
  private int row = 1;

  public GridPanel() {
    this(1);
  }

  public GridPanel(int numColumns) {
    super(new GridBagLayout());
    this.numColumns = numColumns;
    this.row = 0;
  }

  public int getNumColumns() {
    return numColumns;
  }

  public int getRow() {
    return row;
  }

  public void newRow() {
    row++;
  }

  /**
   * Combo boxes and check boxes keep their preferred width; every other component fills its cell
   * horizontally.
   */
  public JPanel add(JComponent component, int column) {
    return add(component, column, 1, (!(component instanceof JComboBox || component instanceof JCheckBox)));
  }

  public JPanel add(JComponent component, int column, boolean fill) {
    return add(component, column, 1, fill);
  }

  public JPanel add(JComponent component, int column, int colsNumOccupped) {
    return add(component, column, colsNumOccupped, (!(component instanceof JComboBox || component instanceof JCheckBox)));
  }

  /**
   * Each component gets a horizontal weight of 1/numColumns. For example, with 3 columns each gets
   * about 0.333, so spare width is shared evenly; a component spanning several columns still gets
   * that same single share.
   */
  public JPanel add(JComponent component, int column, int colsNumOccupped, boolean fill) {
    return add(component, column, row, colsNumOccupped, 1D / this.numColumns, fill);
  }

  public JPanel add(JComponent component, int gridx, int gridy, int gridwidth, double weightX, boolean fill) {
    return addComponent(this, component, gridx, gridy, gridwidth, weightX, fill);
  }

  /**
   * Call after the last row. It advances the row and adds an empty panel spanning numColumns, with
   * weight 1 in both directions and BOTH fill, so extra space goes to it and the real rows stay
   * packed at the top.
   */
  public void end() {
    newRow();
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy = row;
    gbc.gridx = 1;
    gbc.gridwidth = numColumns;
    gbc.weightx = 1D;
    gbc.weighty = 1D;
    this.add(new JPanel(), gbc);
  }

  /**
   * Copies the current forward focus keys and adds Enter to the copy; passing false changes
   * nothing and does not remove Enter.
   */
  public void setEnterForward(boolean enabled) {
    if (enabled) {
      Set forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
      Set newForwardKeys = new HashSet(forwardKeys);
      newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    }
  }

  public static JPanel addComponent(final JPanel panel, final JComponent component, final int gridx, final int gridy, final int gridwidth) {
    return addComponent(panel, component, gridx, gridy, gridwidth, 1D, true);
  }

  public static final JPanel addComponent(JPanel panel, final JComponent component, final int gridx, final int gridy, final int gridwidth, final boolean fill) {
    return addComponent(panel, component, gridx, gridy, gridwidth, 1D, fill);
  }

  /**
   * A null panel creates a new GridBagLayout panel, and a null component adds nothing; the panel
   * is returned either way so calls can be chained. Components anchor at the line start and fill
   * horizontally or not at all, never vertically.
   */
  public static final JPanel addComponent(JPanel panel, final JComponent component, final int gridx, final int gridy, final int gridwidth, final double weightX, final boolean fill) {

    if (null == panel) {
      panel = new JPanel(new GridBagLayout());
    }

    if (null == component) {
      return panel;
    }

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
    gbc.gridy = gridy;
    gbc.gridx = gridx;
    gbc.gridwidth = gridwidth;
    gbc.weightx = weightX;

    if (component instanceof JTable
      || component instanceof JList
      || component instanceof JTextArea
      || component instanceof JEditorPane) {

      final JScrollPane scroll;
      if (component instanceof JTable
        || component instanceof JList) {
        // Tables and lists get a scroll pane whose preferred size is fixed at 300 by 180 pixels,
        // whatever their content.
        scroll = new JScrollPane(component) {
          private final Dimension d = new Dimension(300, 180);

          public Dimension getPreferredSize() {
            return d;
          }
        };
      } else {
        scroll = new JScrollPane(component);
      }

      // a titled border moves to the scroll pane so the title stays visible
      if (component.getBorder() != null && component.getBorder().getClass().isAssignableFrom(TitledBorder.class)) {
        // The component keeps an etched border in place of the moved one. The test matches only
        // when the border's class is TitledBorder or a supertype of it, so a compound border
        // containing a title stays on the component.
        scroll.setBorder(component.getBorder());
        component.setBorder(BorderFactory.createEtchedBorder());
      }

      panel.add(scroll, gbc);
    } else {
      panel.add(component, gbc);
    }

    return panel;
  }
}
