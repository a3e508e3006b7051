// Replacement for the core mod's API: a dialog shown over a screen's tree (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

/** Closing removes the dialog from the screen that shows it. */
public class UiModal extends UiPanel {
	private Runnable closer = () -> {
	};

	public UiModal(UiTheme theme) {
		super(theme);
	}

	void shownBy(Runnable close) {
		closer = close;
	}

	protected void close() {
		closer.run();
	}
}
