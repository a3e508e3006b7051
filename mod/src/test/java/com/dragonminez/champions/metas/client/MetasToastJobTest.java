/*
 * Checks that the saga goals toast overlay shows only after the server announces a goal as ready.
 * The setup mirrors the claim test: a client-connected player with the first saiyan mission done,
 * a stub callback and a one-goal table. desenhar renders the registered overlay once, and
 * SagaGoalsToastHud.showing reports the toast's state after each draw. The order matters: clear,
 * draw with nothing shown, announce, then draw again.
 */
package com.dragonminez.champions.metas.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.metas.ChampionsSagaGoalsApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import org.junit.jupiter.api.Test;

/** Ready toasts: a goal the server announces as ready shows its toast when the HUD draws the goals overlay. */
class MetasToastJobTest {

	@Test
	void aReadyGoalShowsItsToast() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "MetaAviso", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("saiyan_saga:1");
		ChampionsSagaGoalsApi.configure(new ChampionsSagaGoalsApi.Callback() {
			@Override
			public String estado(String jogador, String id) {
				return "v13";
			}

			@Override
			public String resgatar(String jogador, String id, String chaves, String pedido) {
				// The reply is empty because this test never claims, so the ledger answer is never
				// read.
				return "";
			}
		});
		ChampionsSagaGoalsApi.beginTable();
		ChampionsSagaGoalsApi.defineGoal("saiyan", "saiyan_saga", 1, "150");
		ChampionsSagaGoalsApi.publishTable();
		Launcher.connectClient(player);
		try {
			SagaGoalsToastHud.clear();
			// A draw before any notice must show nothing, so the published table alone does not
			// raise the toast.
			desenhar();
			assertFalse(SagaGoalsToastHud.showing());
			// notifyReady names the player by name and the goal by its saiyan:1 key.
			ChampionsSagaGoalsApi.notifyReady("MetaAviso", "saiyan:1");
			desenhar();
			assertTrue(SagaGoalsToastHud.showing());
		} finally {
			// The toast state is static, so it is cleared here as well as before the first draw,
			// leaving no toast for later tests.
			SagaGoalsToastHud.clear();
			ChampionsSagaGoalsApi.clear();
			host.stop();
		}
	}

	/**
	 * Looks up the overlay by its registered id and renders it into a new GuiGraphics. The call
	 * passes a partial tick of 0 and a 320 by 240 screen.
	 */
	private static void desenhar() {
		Minecraft mc = Minecraft.m_91087_();
		GuiOverlayManager.findOverlay(new ResourceLocation("dragonminez", "champions_saga_goals_toast")).overlay()
				.render(new ForgeGui(mc), new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.0F, 320, 240);
	}
}
