/*
 * Red palette for DefaultTheme; Secondary3 reuses the light red, so backgrounds take that tint
 * instead of Metal's gray.
 */
package br.com.pellario.theme;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;

public class HotTheme extends DefaultTheme {
	
	@Override
	protected Color getPrimaryDark() {
		return new Color(204, 0, 0);
	}

	@Override
	protected Color getPrimaryMedium() {
		return new Color(255, 77, 77);
	}

	@Override
	protected Color getPrimaryLight() {
		return new Color(255, 204, 204);
	}
	
	@Override
	protected ColorUIResource getSecondary3() {
		return new ColorUIResource(getPrimaryLight());
	}
}
