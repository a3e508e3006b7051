package com.dragonminez.common.network.C2S.guard;

import com.dragonminez.champions.forms.DemonHeadStyle;
import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-owned inputs for appearance validation: the race rules come from the server's config
 * ({@code RaceCharacterConfig} head bones, default hair) and the presets from
 * {@link HairManager}; the Popo haircut precondition checks the NPC disposition and a nearby
 * live Popo.
 */
public final class ServerAppearanceRules {

	private static final double POPO_RANGE = 8.0;

	private ServerAppearanceRules() {
	}

	/** Race rules straight from the server config. */
	public static ClientPacketRules.RaceRules forRace(String race) {
		RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
		Set<String> headBones = new HashSet<>();
		// "hair" is always allowed, even for a race with no config or no head bones.
		headBones.add("hair"); // bare-head sentinel
		if (character != null && character.getHeadBones() != null) {
			for (String bone : character.getHeadBones()) {
				// Null and blank config entries are skipped so they never become allowed tokens.
				if (bone != null && !bone.isBlank()) {
					headBones.add(bone);
				}
			}
		}
		// Demons may also carry horn head bones.
		if ("demon".equalsIgnoreCase(race)) {
			headBones.addAll(DemonHeadStyle.HORNS);
		}
		// Without a config value the default is 0, so only 0 and registered presets pass
		// validHairId.
		Integer defaultHair = character != null ? character.getDefaultHairType() : null;
		return new ClientPacketRules.RaceRules(
				HairManager::isPresetId, defaultHair != null ? defaultHair : 0, headBones);
	}

	/**
	 * The haircut requires a live Popo within interaction range whose service is not blocked
	 * for the player.
	 */
	public static boolean popoHaircutInRange(ServerPlayer player) {
		if (player == null || !player.m_6084_()) {
			return false;
		}
		// Any non-null blocker refuses the haircut before the area search runs.
		if (NpcDispositionService.getServiceBlocker(player, "popo") != null) {
			return false;
		}
		return !player.m_284548_()
				.m_6443_(
						MastersEntity.class,
						player.m_20191_().m_82400_(POPO_RANGE),
						popo -> popo.m_6084_() && "popo".equals(popo.getMasterName()))
				.isEmpty();
	}

	/** Class names come from the server race config catalogue; unknown classes are rejected. */
	public static boolean validClass(String race, String characterClass) {
		// A null or empty class fails without reading config. An unknown race with null stats also
		// fails.
		if (characterClass == null || characterClass.isEmpty()) {
			return false;
		}
		RaceStatsConfig stats = ConfigManager.getRaceStats(race);
		return stats != null && stats.getAllClasses().contains(characterClass);
	}
}
