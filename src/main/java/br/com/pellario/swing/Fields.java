/*
 * Builds Swing input components keyed by name, keeps them in one map, and reads or writes their
 * values through that map. The create overloads pick a component first from the field name and
 * then from a java.sql.Types code, name it and register it; put registers ready-made components.
 * getComponent resolves a name exactly, then in upper case, then in lower case. setValue,
 * getValue, getValues, setLabel and cleanValues all use getComponent and branch on the component's
 * runtime type. Fields whose name contains "senha" or that use PasswordFormatter are skipped by
 * setValue and read back through Utils.md5.
 */
package br.com.pellario.swing;

import br.com.pellario.Database;
import br.com.pellario.Utils;
import br.com.pellario.autocomplete.AutoCompleteField;
import br.com.pellario.combobox.ComboBox;
import br.com.pellario.text.DateFormatter;
import br.com.pellario.text.MaskFormatter;
import br.com.pellario.text.NumberFormatter;
import br.com.pellario.text.PasswordFormatter;
import br.com.pellario.text.TimeFormatter;
import br.com.pellario.text.TimestampFormatter;
import br.com.pellario.text.UpperCaseFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

public class Fields {

  /**
   * Registry of every component created or put here, keyed by component name; registering the same
   * name twice keeps only the last component.
   */
  private final Map<String, JComponent> components = new HashMap<>();

  /**
   * Returns the live map itself, so changes made by callers affect every later lookup here.
   */
  public Map<String, JComponent> getComponents() {
    return components;
  }

  /**
   * Only components with a non-empty name are registered, since the name is the lookup key;
   * unnamed ones are returned unregistered, so any component can be wrapped in a put call.
   */
  public JComponent put(JComponent component) {
    if (component.getName() != null && !component.getName().isEmpty()) {
      components.put(component.getName(), component);
    }
    return component;
  }

  /**
   * Builds a masked field directly, bypassing the name and type rules of the main create method,
   * so any name can be given a mask.
   */
  public JFormattedTextField create(String name, Object value, String mask) {
    final JFormattedTextField field = new JFormattedTextField(new MaskFormatter(mask));
    field.setValue(value);
    field.setName(name);
    components.put(name, field);
    return field;
  }

  public ComboBox create(String name, Object[] values) {
    return create(name, null, values);
  }

  public ComboBox create(String name, Object selected, Object[] values) {
    final ComboBox combo = new ComboBox(values);
    combo.setName(name);
    combo.setSelectedItem(selected);
    combo.setMaximumSize(new Dimension(300, 15));
    components.put(name, combo);
    return combo;
  }

  /**
   * With no value and VARCHAR, the field reaches the default upper-case branch of the main create
   * method unless its name matches one of the name rules.
   */
  public JFormattedTextField create(String name) {
    return create(name, null, Types.VARCHAR);
  }

  /**
   * The SQL type comes from the value's runtime class via Database.class2Type; a null value is
   * treated as VARCHAR.
   */
  public <T extends JComponent> T create(String name, Object value) {
    return create(name, value, value == null ? Types.VARCHAR : Database.class2Type(value.getClass()));
  }

  public <T extends JComponent> T create(String name, Object value, Class type) {
    return create(name, value, Database.class2Type(type));
  }

  public <T extends JComponent> T create(String name, int type) {
    return create(name, null, type);
  }

  /**
   * Name patterns are checked before the type code. For example, a field named "telefone" gets the
   * phone mask even when type is INTEGER. T is chosen by the caller and the final cast is
   * unchecked, so a mismatch shows up as a ClassCastException where the result is assigned.
   */
  public <T extends JComponent> T create(String name,  Object value, int type) {
    JComponent field;
    // Name checks are case-insensitive substring tests and the first match wins, so a name
    // containing both "fone" and "senha" gets the mask.
    if (name.toLowerCase().contains("fone") || name.toLowerCase().contains("celular")) {
      field = new JFormattedTextField(new MaskFormatter("## #####-####"));
      ((JFormattedTextField) field).setValue(value);
    } else if (name.toLowerCase().contains("senha")) {
      field = new JFormattedTextField(new PasswordFormatter());
      ((JFormattedTextField) field).setValue(value);
    } else if (name.toLowerCase().contains("email")) {
      // Names containing "email" get a plain text field, so unlike the default branch no formatter
      // is applied.
      field = new JTextField(value == null ? "" : value.toString());
    } else {
      switch (type) {
        // Boolean-like types, including the small integer types, become a check box.
        case Types.BOOLEAN:
        case Types.BIT:
        case Types.SMALLINT:
        case Types.TINYINT:
          field = new JCheckBox();
          if (value != null) {
            // The listed spellings are matched in any case. Any other value goes through
            // Boolean.valueOf, which is true only for "true", so 0 or "no" leave the box
            // unchecked. Example: Integer 1 gives "1", becomes true, and checks the box.
            if (value.toString().equalsIgnoreCase("1") || value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("yes") || value.toString().equalsIgnoreCase("sim") || value.toString().equalsIgnoreCase("s")) {
              value = true;
            }
            ((JCheckBox) field).setSelected(Boolean.valueOf(value.toString()));
          }
          break;
        case Types.INTEGER:
        case Types.BIGINT:
          field = new JFormattedTextField(new NumberFormatter(0));
          ((JFormattedTextField) field).setValue(value);
          break;
        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.DOUBLE:
          field = new JFormattedTextField(new NumberFormatter(2));
          ((JFormattedTextField) field).setValue(value);
          break;
        // Long text and BLOB columns get a five-row text area; GridPanel.addComponent later wraps
        // text areas in a scroll pane.
        case Types.LONGVARCHAR:
        case Types.BLOB:
          field = new JTextArea();
          ((JTextArea) field).setRows(5);
          ((JTextArea) field).setText(value == null ? "" : value.toString());
          break;
        case Types.DATE:
          field = new JFormattedTextField(new DateFormatter());
          ((JFormattedTextField) field).setValue(value);
          break;
        case Types.TIME:
          field = new JFormattedTextField(new TimeFormatter());
          ((JFormattedTextField) field).setValue(value);
          break;
        case Types.TIMESTAMP:
          field = new JFormattedTextField(new TimestampFormatter());
          ((JFormattedTextField) field).setValue(value);
          break;
        // Every other type, VARCHAR included, gets an upper-case formatted field.
        default:
          field = new JFormattedTextField(new UpperCaseFormatter());
          ((JFormattedTextField) field).setValue(value);
      }
    }
    // The name is set after every branch so that getComponent and the name tests in setValue and
    // getValue can find the field.
    field.setName(name);
    components.put(name, field);
    return (T) field;
  }

  /**
   * Unknown field names are ignored. Check boxes show the label as their own text and turn red
   * when notNull. Other components get a titled border reading " * label " (star only when
   * notNull) in a bold form of their font, red or black, with a one-pixel empty inner border.
   */
  public void setLabel(String fieldName, String label, boolean notNull) {
    JComponent c = getComponent(fieldName);
    if (c != null) {
      if (c instanceof JCheckBox) {
        ((JCheckBox) c).setText(label);
        if (notNull) {
          c.setForeground(Color.RED);
        }
      } else {
        c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(null, " " + (notNull ? "* " : "") + label + " ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, c.getFont().deriveFont(Font.BOLD), notNull ? Color.RED : Color.BLACK), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
      }
    }
  }

  /**
   * Tries the exact key, then upper case, then lower case; for example "Nome" also finds a
   * component registered as "NOME" or "nome". Other mixed-case keys are found only by their exact
   * name. Returns null when nothing matches, and the cast to T is unchecked.
   */
  public <T extends JComponent> T getComponent(final String name) {
    JComponent c = null;
    if (components.containsKey(name)) {
      c = components.get(name);
    } else if (components.containsKey(name.toUpperCase())) {
      c = components.get(name.toUpperCase());
    } else if (components.containsKey(name.toLowerCase())) {
      c = components.get(name.toLowerCase());
    }
    return (T) c;
  }

  public void setValue(String name, Object value) {
    JComponent c = getComponent(name);
    if (c != null) {
      // Checks run from narrow to wide types: JTextPane before its parent JEditorPane and
      // JFormattedTextField before its parent JTextField, otherwise the wider branch would capture
      // them.
      if (c instanceof AutoCompleteField) {
        ((AutoCompleteField) c).setValue(value);
      } else if (c instanceof ComboBox) {
        ((ComboBox) c).setSelectedItem(value);
      } else if (c instanceof JComboBox) {
        ((JComboBox) c).setSelectedItem(value);
      } else if (c instanceof JCheckBox) {
        ((JCheckBox) c).setSelected(value != null && value.toString().matches("(?i)1|true|yes|sim|s"));
      } else if (c instanceof JTextArea) {
        ((JTextArea) c).setText(value == null ? "" : value.toString());
      } else if (c instanceof JTextPane) {
        ((JTextPane) c).setText(value == null ? "" : value.toString());
      } else if (c instanceof JEditorPane) {
        ((JEditorPane) c).setText(value == null ? "" : value.toString());
      } else if (c instanceof JFormattedTextField) {
        JFormattedTextField tf = (JFormattedTextField) c;
        // A field without a formatter always takes the value. One with a formatter is skipped when
        // its name contains "senha" or its formatter class is PasswordFormatter or a supertype of
        // it, so loading or clearing a record leaves password input as it is.
        if (tf.getFormatter() == null) {
          tf.setValue(value);
        } else if (!tf.getName().toLowerCase().contains("senha") && !tf.getFormatter().getClass().isAssignableFrom(PasswordFormatter.class)) {
          tf.setValue(value);
        }
      } else if (c instanceof JTextField) {
        ((JTextField) c).setText(value == null ? "" : value.toString());
      }
    }
  }

  /**
   * Mirrors setValue with the same type order and lookup. Returns null for unknown names,
   * unhandled component types, and empty password fields.
   */
  public Object getValue(String name) {
    JComponent c = getComponent(name);
    if (c != null) {
      if (c instanceof AutoCompleteField) {
        return ((AutoCompleteField) c).getValue();
      } else if (c instanceof ComboBox) {
        return ((ComboBox) c).getSelectedItem();
      } else if (c instanceof JComboBox) {
        return ((JComboBox) c).getSelectedItem();
      } else if (c instanceof JCheckBox) {
        return ((JCheckBox) c).isSelected();
      } else if (c instanceof JTextArea) {
        return ((JTextArea) c).getText();
      } else if (c instanceof JTextPane) {
        return ((JTextPane) c).getText();
      } else if (c instanceof JEditorPane) {
        return ((JEditorPane) c).getText();
      } else if (c instanceof JFormattedTextField) {
        JFormattedTextField tf = (JFormattedTextField) c;
        // A non-empty field named with "senha" or using PasswordFormatter returns Utils.md5 of its
        // value instead of the value itself; if the algorithm is unavailable the result is null.
        if (!tf.getText().isEmpty() && (tf.getName().toLowerCase().contains("senha") || tf.getFormatter() instanceof PasswordFormatter)) {
          try {
            return Utils.md5(tf.getValue().toString());
          } catch (NoSuchAlgorithmException ex) {
            return null;
          }
        } else {
          return tf.getValue();
        }
      } else if (c instanceof JPasswordField) {
        // JPasswordField is tested before its parent JTextField so its characters go through
        // Utils.md5; with no characters it falls through to the final null.
        JPasswordField tf = (JPasswordField) c;
        if (tf.getPassword().length > 0) {
          try {
            return Utils.md5(new String(tf.getPassword()));
          } catch (NoSuchAlgorithmException ex) {
            return null;
          }
        }
      } else if (c instanceof JTextField) {
        return ((JTextField) c).getText();
      }
    }
    return null;
  }

  /**
   * Collects every registered name with its current value, so password fields appear as their
   * Utils.md5 result.
   */
  public Map<String, Object> getValues() {
    Map<String, Object> values = new HashMap<>();
    for (String name : components.keySet()) {
      values.put(name, getValue(name));
    }
    return values;
  }

  /**
   * Resets every registered component: combo boxes go to their first item, and everything else
   * gets null. That unchecks boxes and empties text, while setValue's rule leaves password fields
   * untouched.
   */
  public void cleanValues() {
    for (String name : components.keySet()) {
      JComponent c = getComponent(name);
      if (c instanceof ComboBox) {
        ((ComboBox) c).setSelectedIndex(0);
        setValue(name, ((ComboBox) c).getSelectedItem());
      } else if (c instanceof JComboBox) {
        ((JComboBox) c).setSelectedIndex(0);
        setValue(name, ((JComboBox) c).getSelectedItem());
      } else {
        setValue(name, null);
      }
    }
  }
}
