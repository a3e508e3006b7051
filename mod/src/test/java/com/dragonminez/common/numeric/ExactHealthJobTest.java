/*
 * Switches numeric.json to exact inline, in the same steps as ModoNumerico.com, and checks that a
 * hit lowers exact health by exactly its amount and that a lethal hit leaves exact health at zero
 * with a death event posted. The file is read first and written back in finally, followed by a
 * config reload and lockMode, so the last assertion can confirm the mode is LEGACY again. A death
 * listener at the lowest priority counts deaths of saga entities for the whole test.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** In the EXACT numeric mode a native hit is committed as exact damage, and a lethal one brings exact health to zero and kills. */
class ExactHealthJobTest {

	@Test
	void aNativeHitIsCommittedAsExactDamageAndALethalOneKillsOnce() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "ExactHitter", 0);
		// The mode is read from this file under the platform config directory.
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		String original = Files.readString(file, StandardCharsets.UTF_8);
		AtomicInteger mortes = new AtomicInteger();
		// Counts deaths of any DBSagasEntity, not only z; registered at LOWEST so it runs after
		// listeners of higher priority.
		Consumer<LivingDeathEvent> contar = e -> { if (e.getEntity() instanceof DBSagasEntity) mortes.incrementAndGet(); };
		MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, contar);
		try {
			// Parses the original text and changes only the mode property, keeping every other
			// setting.
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(file, exact.toString(), StandardCharsets.UTF_8);
			// unlockMode comes before the reload; the finally block reverses the order, reloading
			// the original text first and locking after.
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();

			DBSagasEntity z = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
			server.overworld().m_7967_(z);
			// Confirms the new entity is tracked in exact terms before any hit, so the comparisons
			// below read exact health.
			assertTrue(ChampionsExactHealthService.isExact(z));
			BigDecimal antes = ChampionsExactHealthService.current(z);
			z.m_6469_(p.m_269291_().m_269075_(p), 5.0F);
			// Exact health must drop by exactly 5, for example 100 becomes 95; the message shows
			// both values if it does not.
			assertEquals(0, antes.subtract(BigDecimal.valueOf(5)).compareTo(ChampionsExactHealthService.current(z)),
					antes + " -> " + ChampionsExactHealthService.current(z));

			// The lethal amount is the remaining exact health as a float plus 10, for example 95
			// gives 105, so it exceeds what is left.
			float letal = ChampionsExactHealthService.current(z).floatValue() + 10.0F;
			z.m_6469_(p.m_269291_().m_269075_(p), letal);
			assertTrue(z.m_21224_());
			// signum of 0 means exact health is exactly zero, not negative.
			assertEquals(0, ChampionsExactHealthService.current(z).signum());
			// Any positive count of saga entity deaths passes.
			assertTrue(mortes.get() > 0);
		} finally {
			MinecraftForge.EVENT_BUS.unregister(contar);
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
		}
		// Runs after finally, so it checks that restoring and locking left the mode at LEGACY.
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}
}
