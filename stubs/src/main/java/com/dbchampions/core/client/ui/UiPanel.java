// Replacement for the core mod's API: a themed panel around its children (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

public class UiPanel extends UiNode {
	public UiPanel(UiTheme theme) {
		padding(6);
	}

	public UiPanel accentLine(boolean value) {
		return this;
	}
}
