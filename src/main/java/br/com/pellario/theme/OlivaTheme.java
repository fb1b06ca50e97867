/*
 * Teal palette for DefaultTheme; Secondary3 stays at Metal's default.
 */
package br.com.pellario.theme;

import java.awt.Color;

public class OlivaTheme extends DefaultTheme {

	@Override
	protected Color getPrimaryDark() {
		return new Color(0, 102, 102);
	}

	@Override
	protected Color getPrimaryMedium() {
		return new Color(164, 193, 193);
	}

	@Override
	protected Color getPrimaryLight() {
		return new Color(209, 224, 224);
	}
}
