/*
 * Drives the arado space-boss place from idle to fighting and back, using only admin commands and
 * server ticks. The status command is read twice: first to pull the place's coordinates out of the
 * chat with a regex, then to confirm the state. The admin is moved into the space dimension near
 * those coordinates and the server is ticked in real time. After that, asking for a spawn must be
 * refused because a fight already runs. The bar and limpar commands are checked through the status
 * text.
 */
package com.dragonminez.champions.fauna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import host.Launcher;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A space boss fight at its place: a player coming near starts it, the admin moves its bar and ends it. */
class FaunaChefeLutaJobTest {

	@Test
	void aPlayerNearThePlaceStartsItsBossFight() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ChefeLugar", 2);
		Launcher.runCommand(admin, "/admfauna chefes status");
		// Captures the three signed integer coordinates printed after "arado [arado]", so the test
		// needs no knowledge of where the place is.
		Matcher m = Pattern.compile("arado \\[arado\\] \\((-?\\d+), (-?\\d+), (-?\\d+)\\)").matcher(Palco.falas(admin));
		assertTrue(m.find(), Palco.falas(admin));
		assertTrue(Palco.falas(admin).contains("arado [arado] (" + m.group(1) + ", " + m.group(2) + ", " + m.group(3) + "): esperando gente perto"));
		ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		// 40 blocks off the place along the first coordinate, at the same height and depth, which
		// counts as near enough to wake it.
		admin.teleportTo(space, Double.parseDouble(m.group(1)) + 40, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), 0F, 0F);
		// The places are scanned once a second of real time.
		for (int i = 0; i < 50; i++) {
			Launcher.tick(server);
			// 50 rounds of a tick and a 50 ms sleep give about 2.5 s of real time, which spans at
			// least two of the once-a-second scans.
			Thread.sleep(50);
		}
		try {
			// A refusal with result 0 is what proves the proximity scan already started the fight;
			// a fresh spawn would not answer this way.
			assertEquals(0, Launcher.runCommand(admin, "/admfauna chefes nascer arado"));
			assertEquals("[fauna chefes] arado já está em luta", Palco.ultima(admin));
			// The value 400 shows up in the status as "barra 40%", so the bar is read on a scale
			// where 400 is forty percent.
			assertEquals(1, Launcher.runCommand(admin, "/admfauna chefes barra 400"));
			admin.receivedMessages().clear();
			Launcher.runCommand(admin, "/admfauna chefes status");
			assertTrue(Palco.falas(admin).contains("arado [arado]") && Palco.falas(admin).contains("luta: barra 40%"), Palco.falas(admin));
		} finally {
			// limpar runs even when an assertion fails, so no fight outlives the test. The checks
			// below then confirm it actually ended the fight.
			Launcher.runCommand(admin, "/admfauna chefes limpar");
		}
		admin.receivedMessages().clear();
		Launcher.runCommand(admin, "/admfauna chefes status");
		assertTrue(!Palco.falas(admin).contains("luta: barra"), Palco.falas(admin));
	}
}
