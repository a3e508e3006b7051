// Replacement for the core mod's API: a message with three choices, each closing the dialog (plain stand-in).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

public class UiChoiceDialog extends UiModal {
	public UiChoiceDialog(UiTheme theme, Component message, Component first, Runnable firstAction, Component second,
			Runnable secondAction, Component third, Runnable thirdAction) {
		super(theme);
		UiColumn column = new UiColumn();
		column.gap(6);
		column.add(new UiText(message, theme.text()).wrap(true));
		UiRow row = new UiRow();
		row.gap(6);
		row.add(choice(first, firstAction));
		row.add(choice(second, secondAction));
		row.add(choice(third, thirdAction));
		column.add(row);
		add(column);
	}

	private UiButton choice(Component label, Runnable action) {
		return new UiButton(label).action(() -> {
			close();
			if (action != null) action.run();
		});
	}
}
