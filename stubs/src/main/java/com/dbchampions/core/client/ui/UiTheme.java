// Replacement for the core mod's API: the colours of the core's interface (ARGB).
package com.dbchampions.core.client.ui;

public record UiTheme(int text, int muted, int accent, int success, int warning, int danger) {
	private static final UiTheme CHAMPIONS_DARK = new UiTheme(0xFFE8EEF4, 0xFF8C9DAC, 0xFF4FC3F7, 0xFF8EDB8C,
			0xFFEBC568, 0xFFE5534B);

	public static UiTheme championsDark() {
		return CHAMPIONS_DARK;
	}
}
