/*
 * Blue palette for DefaultTheme: it supplies the three primary shades and a plain white Secondary3
 * in place of Metal's default.
 */
package br.com.pellario.theme;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;

public class AcquaTheme extends DefaultTheme {

	@Override
	protected Color getPrimaryDark() {
		return new Color(0, 153, 255);
	}

	@Override
	protected Color getPrimaryMedium() {
		return new Color(128, 204, 255);
	}

	@Override
	protected Color getPrimaryLight() {
		return new Color(204, 235, 255);
	}

	@Override
	protected ColorUIResource getSecondary3() {
		return new ColorUIResource(Color.WHITE);
	}
}
