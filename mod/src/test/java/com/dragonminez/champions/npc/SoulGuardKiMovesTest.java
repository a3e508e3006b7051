/*
 * Builds a fighter from a profile with one ki move, then applies soul states whose technique list
 * is empty, holds one entry, and is empty again. The skill pool must stay at the profile's single
 * move for an empty list, grow to two with kamehameha, and fall back to one. Techniques therefore
 * sit on top of the profile's moves and come off again, without wiping or piling onto them.
 */
package com.dragonminez.champions.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.init.MainEntities;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A soul guard's technique list adds to its profile's own ki moves; an empty list leaves them. */
class SoulGuardKiMovesTest {

	/**
	 * kiMoves holds the single entry GENERIC_KI_WAVE:70:1.0, which is why the pool starts at size
	 * 1.
	 */
	private static final String PROFILE = "{\"name\":\"Guarda\",\"battlePower\":20,\"health\":300.0,\"kiDamage\":20.0,"
			+ "\"movementSpeed\":0.25,\"meleeDamage\":15.0,\"defense\":0.0,\"aiTier\":2,"
			+ "\"kiMoves\":\"GENERIC_KI_WAVE:70:1.0\",\"noRanged\":false}";

	@Test
	void techniquesAddToTheProfileMovesAndAnEmptyListKeepsThem() {
		ServerLevel overworld = Launcher.start("Visitor").server().overworld();
		ChampionsNpcFighterEntity guard = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(overworld);
		guard.applyProfile(ChampionsCoreSoulBackend.presentationProfile(PROFILE, "Guarda", 1));
		assertEquals(1, guard.getSkillPool().size());

		guard.applySoulAttributes(state("[]"));
		assertEquals(1, guard.getSkillPool().size(), "an empty technique list cleared the profile's ki move");
		guard.applySoulAttributes(state("[\"championscore:kamehameha\"]"));
		assertEquals(2, guard.getSkillPool().size());
		guard.applySoulAttributes(state("[]"));
		assertEquals(1, guard.getSkillPool().size());
	}

	/**
	 * Builds the soul state applySoulAttributes reads: six attributes all at 0, the same PROFILE
	 * and name, level 1 and efficiency 1. The technique list is parsed with JsonParser so it is
	 * stored as a JSON array, not as a string.
	 */
	private static String state(String techniques) {
		JsonObject attributes = new JsonObject();
		for (String a : new String[] {"STRENGTH", "STRIKE_POWER", "RESISTANCE", "VITALITY", "KI_POWER", "ENERGY"}) {
			attributes.addProperty(a, 0);
		}
		JsonObject state = new JsonObject();
		state.add("attributes", attributes);
		state.addProperty("profile", PROFILE);
		state.addProperty("name", "Guarda");
		state.addProperty("level", 1);
		state.addProperty("combatEfficiency", 1D);
		state.add("techniques", JsonParser.parseString(techniques));
		return state.toString();
	}
}
