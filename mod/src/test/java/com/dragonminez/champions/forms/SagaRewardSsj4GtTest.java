package com.dragonminez.champions.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The GT Super Saiyan 4 reward form sits in the oozaru group, cloned from Super Saiyan 3. */
class SagaRewardSsj4GtTest {

	@Test
	void ssj4GtRewardFormIsMadeFromTheSuperSaiyan3Template() {
		Launcher.start("Visitor");
		FormConfig.FormData ssj4 = ConfigManager.getForm("saiyan", "oozaru", "supersaiyan4");
		assertNotNull(ssj4);
		assertEquals(ChampionsSagaRewardForms.DEFAULT_MULTIPLIER, ssj4.getStrMultiplier());
	}
}
