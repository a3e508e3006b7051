/*
 * Excludes null entities, entities without stats data, and characters whose cached Oozaru flag is
 * set or whose render logic key contains oozaru.
 */
package com.dragonminez.client.render.compat;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.world.entity.Entity;

public final class ArmourersRenderPolicy {
	private ArmourersRenderPolicy() {
	}

	public static boolean supports(Entity entity) {
		if (entity == null) {
			return false;
		}
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
		if (stats == null) {
			return false;
		}
		com.dragonminez.common.stats.character.Character ch = stats.getCharacter();
		return supports(ch.isOozaruCached(), ch.getRenderLogicKey());
	}

	public static boolean supports(boolean oozaru, String renderLogicKey) {
		// A null key passes; the match ignores case, so a key such as OozaruGold is rejected.
		return !oozaru && (renderLogicKey == null || !renderLogicKey.toLowerCase(Locale.ROOT).contains("oozaru"));
	}
}
