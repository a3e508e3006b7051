package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.common.stats.StatsData;

/** A slot another part adds to the utility menu: what it shows, and what a click on it does. */
public interface IUtilityMenuSlot {
	ButtonInfo render(StatsData data);

	void handle(StatsData data, boolean rightClick);
}
