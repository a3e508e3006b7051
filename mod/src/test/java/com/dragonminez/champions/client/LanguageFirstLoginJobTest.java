/*
 * Exercises the first-login language flow. The language file's bytes and three private static
 * fields of ChampionsLanguageManager are saved. The file is then rewritten with configured=false,
 * and loaded is reset so the manager reads it again. A player whose stored preference key has been
 * removed connects. The picker must open and stay open after Escape. Choosing Portuguese and then
 * done must close it, make the active_code key translate to CHAMPIONS_PT, and store pt_br as
 * configured on the server player. The finally block puts the file and fields back and reloads the
 * language.
 */
package com.dragonminez.champions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * Language picker, first login: with no language configured, logging in opens the required picker (Escape does not
 * close it); the player's pick installs the curated catalog and reaches the server.
 */
class LanguageFirstLoginJobTest {

	/**
	 * Looks up a private field on ChampionsLanguageManager and makes it accessible; every field
	 * used here is static, so get and set take a null receiver.
	 */
	private static Field field(String name) throws Exception {
		Field f = ChampionsLanguageManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Finds a button by its translated label and clicks it through the host, which numbers buttons
	 * from one. The assertion fails with the key in its message when no button carries that label.
	 */
	private static void click(Launcher host, String key) {
		String label = Component.m_237115_(key).getString();
		List<AbstractWidget> buttons = host.buttons();
		int n = 0;
		while (n < buttons.size() && !buttons.get(n).m_6035_().getString().equals(label)) n++;
		assertTrue(n < buttons.size(), "the picker has the button " + key);
		host.type("click " + (n + 1));
	}

	@Test
	void firstLoginAsksForTheLanguageAndTheChoiceReachesTheServer() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		Path file = mc.f_91069_.toPath().resolve("config").resolve("dragonminez-champions-language.properties");
		// null records that the file did not exist, so the finally block deletes the file instead
		// of writing old bytes back.
		byte[] savedFile = Files.exists(file) ? Files.readAllBytes(file) : null;
		Field code = field("selectedCode"), configured = field("configured"), loaded = field("loaded");
		Object savedCode = code.get(null), savedConfigured = configured.get(null), savedLoaded = loaded.get(null);
		try {
			// A game whose language was never chosen: the preference is read anew, as on the game's start.
			Files.createDirectories(file.getParent());
			Files.writeString(file, "language=en_us\nconfigured=false\n");
			// Clearing loaded makes the manager read the rewritten file again, as it would when
			// the game starts.
			loaded.set(null, false);
			// Begins behind the login's official build check, which turns every joining player away here.
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Estreante".getBytes(StandardCharsets.UTF_8)), "Estreante");
			ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
			server.getPlayerList().addPlayer(player);
			// Removing the preference key from the player's persistent data means the server holds
			// no stored choice either.
			player.getPersistentData().m_128473_(ChampionsLanguagePreference.NBT_KEY);
			Launcher.connectClient(player);
			assertInstanceOf(ChampionsLanguageScreen.class, mc.f_91080_, "the login opens the picker");

			host.type("key key.keyboard.escape");
			assertInstanceOf(ChampionsLanguageScreen.class, mc.f_91080_, "the required picker stays");

			click(host, "gui.dragonminez.language.portuguese");
			click(host, "gui.dragonminez.language.done");
			assertNull(mc.f_91080_);
			// The active_code key resolves to CHAMPIONS_PT only after the curated Portuguese
			// catalog is installed.
			assertEquals("CHAMPIONS_PT", Component.m_237115_("gui.dragonminez.language.active_code").getString());
			assertEquals("pt_br", ChampionsLanguagePreference.get(player));
			assertTrue(ChampionsLanguagePreference.isConfigured(player));
		} finally {
			host.stop();
			// The saved file is written back, or deleted when none existed before the test.
			if (savedFile != null) Files.write(file, savedFile);
			else Files.deleteIfExists(file);
			code.set(null, savedCode);
			configured.set(null, savedConfigured);
			loaded.set(null, savedLoaded);
			// Reloading with the current Language lets the restored field values take effect on
			// translations.
			ChampionsLanguageManager.onVanillaLanguageReload(Language.m_128107_());
		}
	}
}
