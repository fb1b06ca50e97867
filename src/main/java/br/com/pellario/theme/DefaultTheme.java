/*
 * Metal theme that makes itself the current theme when constructed and turns on look-and-feel
 * decoration for frames and dialogs. Subclasses pick colours only through getPrimaryDark,
 * getPrimaryMedium and getPrimaryLight. The final getters feed Dark into Primary1 and Secondary1,
 * Medium into Primary2 and Secondary2, and Light into Primary3. Without overrides the three hooks
 * return Metal's own primaries.
 */
package br.com.pellario.theme;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DefaultTheme extends DefaultMetalTheme {
	
	public DefaultTheme() {
		init();
	}
	
	private void init() {
		// Decoration applies to frames and dialogs created after this call, so the theme should be
		// built before any window.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		MetalLookAndFeel.setCurrentTheme(this);
		// Deferred to the event thread. Menu and menu item selection use the primary control
		// colour, which MetalTheme takes from getPrimary3, the light shade. Menus get 17pt fonts,
		// buttons 11pt, and combo boxes and lists keep their size but turn plain.
		SwingUtilities.invokeLater(()->{
			UIManager.put("Menu.selectionBackground",getPrimaryControl());
			UIManager.put("MenuItem.selectionBackground",getPrimaryControl());
			UIManager.put("Menu.font",getControlTextFont().deriveFont(Font.PLAIN,17f));
			UIManager.put("MenuItem.font",getControlTextFont().deriveFont(Font.PLAIN,17f));
			UIManager.put("Button.font",getControlTextFont().deriveFont(Font.PLAIN,11f));
			UIManager.put("ComboBox.font",getControlTextFont().deriveFont(Font.PLAIN));
			UIManager.put("List.font",getControlTextFont().deriveFont(Font.PLAIN));
		});
	}
	
	@Override
	public final ColorUIResource getControl() {
		return super.getControl();
	}
	
	/**
	 * These getters are final so palette changes go through the three hooks; Secondary3 is not
	 * routed and subclasses override it directly.
	 */
	@Override
	protected final ColorUIResource getPrimary1() {
		return new ColorUIResource(getPrimaryDark());
	}

	@Override
	protected final ColorUIResource getPrimary2() {
		return new ColorUIResource(getPrimaryMedium());
	}

	@Override
	protected final ColorUIResource getPrimary3() {
		return new ColorUIResource(getPrimaryLight());
	}


	@Override
	protected final ColorUIResource getSecondary1() {
		return new ColorUIResource(getPrimaryDark());
	}


	@Override
	protected final ColorUIResource getSecondary2() {
		return new ColorUIResource(getPrimaryMedium());
	}

	/**
	 * The defaults delegate to Metal's primaries, so a plain DefaultTheme keeps the Metal blue
	 * scheme.
	 */
	protected Color getPrimaryLight() {
		return super.getPrimary3();
	}
	
	protected Color getPrimaryMedium() {
		return super.getPrimary2();
	}
	
	protected Color getPrimaryDark() {
		return super.getPrimary1();
	}
}
