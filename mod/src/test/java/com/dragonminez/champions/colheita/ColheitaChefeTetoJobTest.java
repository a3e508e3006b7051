package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.api.ChampionsColheitaApi;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** In the EXACT mode one huge hit on a Harvest boss in its fight takes at most the per-hit cap (5% of its exact maximum). */
class ColheitaChefeTetoJobTest {

	@Test
	void oneHugeHitOnTheBossIsCappedToFivePercentOfItsExactMaximum() throws Exception {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "ColheitaTetoOp", 2);
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		String original = Files.readString(file, StandardCharsets.UTF_8);
		try {
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(file, exact.toString(), StandardCharsets.UTF_8);
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();

			Launcher.runCommand(op, "/noiteadm fase ativo");
			// The host keeps no block changes between runs while the saved data remembers the field as built: forced.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar forcar"));
			// The fighter goes to the field first and stands there when the boss rises beside it.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm campo ir"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/noiteadm chefe ceifador 3"));
			// The warning (3 s) and the arrival scene run on real time: step the server at a real pace, at most 30 s.
			long fim = System.currentTimeMillis() + 30_000L;
			while (!ChampionsColheitaApi.chefeStatus().contains(" LUTA ") && System.currentTimeMillis() < fim) {
				Thread.sleep(50);
				Palco.ticks(server, 1);
			}
			assertTrue(ChampionsColheitaApi.chefeStatus().contains(" LUTA "), ChampionsColheitaApi.chefeStatus());

			ServerLevel campo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(ColheitaMapa.get().dimensao())));
			ColheitaCriatura boss = null;
			for (Entity e : campo.m_8583_())
				if (e instanceof ColheitaCriatura c && c.m_6084_() && c.getPersistentData().m_128441_("colheita_luta")) boss = c;
			assertNotNull(boss);
			assertTrue(ChampionsExactHealthService.isExact(boss));
			BigDecimal max = ChampionsExactHealthService.maximum(boss);
			BigDecimal antes = ChampionsExactHealthService.current(boss);
			// One huge hit of the fighter, committed as exact damage in this mode.
			assertTrue(boss.m_6469_(op.m_269291_().m_269075_(op), 1.0E9F));
			BigDecimal tirado = antes.subtract(ChampionsExactHealthService.current(boss));
			assertTrue(boss.m_6084_());
			assertEquals(0, tirado.compareTo(max.multiply(BigDecimal.valueOf(0.05))), max + ": " + antes + " -> " + tirado);
		} finally {
			ChampionsColheitaApi.chefeCancelar();
			Launcher.runCommand(op, "/noiteadm fase auto");
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
		}
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
		assertTrue(ChampionsColheitaApi.chefeStatus().startsWith("nenhum chefe agora"));
	}
}
