/*
 * Loads the client, builds a title screen at 427 by 240 and collects the labels of its widgets in
 * order. The last label must be the play button, and no label may match the singleplayer,
 * multiplayer or online entries.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The game's title menu (TitleScreenMixin): with no local worlds allowed, its play button takes the place of singleplayer, multiplayer and Realms. */
class TitleScreenMixinTest {

	@Test
	void theTitleMenuOffersTheServerPlayButtonOnly() throws Exception {
		Files.createDirectories(Path.of("config"));
		// With the language already chosen and set to en_us, the title screen opens directly and
		// labels translate to English.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher.loadClient();
		TitleScreen menu = new TitleScreen();
		menu.m_6575_(Minecraft.m_91087_(), 427, 240);
		List<String> labels = menu.m_6702_().stream().filter(AbstractWidget.class::isInstance)
			.map(w -> ((AbstractWidget) w).m_6035_().getString()).collect(Collectors.toList());
		String play = Component.m_237115_("gui.dragonminez.play").getString();
		// The play button is expected last in widget order.
		assertEquals(play, labels.get(labels.size() - 1));
		for (String key : List.of("menu.singleplayer", "menu.multiplayer", "menu.online")) {
			// Each key is compared by its translated text, the same form the labels were collected
			// in, and the key itself serves as the failure message.
			assertFalse(labels.contains(Component.m_237115_(key).getString()), key);
		}
	}
}
