/*
 * Checks, for every Champions ultimate definition, how the technique config's per-id
 * damageMultiplier reaches ultimate damage. It swaps ConfigManager's private static
 * techniqueConfig through reflection and takes a baseline under a default config. For factors 0,
 * 0.5, 1 and 2, ultimate damage must then equal the baseline times the factor exactly, while the
 * ordinary ki-damage result stays unchanged. Non-beam ultimates are also ticked through a full
 * authored execution to confirm that the damage paid out sums to the scaled total. The finally
 * block puts the original config back even when a check fails.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TechniqueConfig;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Checks that a technique config reload scales Ultimate damage exactly once and never changes ordinary attacks. */
@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimateDamageGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(UltimateDamageGameTests.class);
    }
    @GameTest(template = "ultimate_arena")
    public static void configReplacementScalesAllUltimateBudgetsWithoutChangingOrdinaryTechniques(GameTestHelper h)
            throws Exception {
        Field field = ConfigManager.class.getDeclaredField("techniqueConfig");
        field.setAccessible(true);
		Object original = field.get(null);
		BigDecimal base = new BigDecimal("123456789012345678901234567890");
		try {
			for (ChampionsUltimateDefinition definition : ChampionsUltimateAttacks.definitions()) {
				String id = definition.id();
				KiAttackData attack = PredefinedTechniques.REGISTRY.get(id);
			    h.m_246336_(attack != null, "Missing predefined ultimate: " + id);
				// The config is reset before the baseline so that the previous definition's
				// override cannot carry over.
				field.set(null, new TechniqueConfig());
				BigDecimal before = ChampionsCinematicService.calculateUltimateDamageExact(attack, base);
				BigDecimal ordinary = TechniqueDispatcher.calculateKiDamageExact(attack, base, 1.0F);
				h.m_246336_(before.signum() > 0, "Nonzero baseline: " + id);
				for (double factor : new double[] { 0.0D, 0.5D, 1.0D, 2.0D }) {
					// The JSON sets only this id's damageMultiplier; for example, factor 0.5 and
					// id x give {"UltimateAttacks":{"x":{"damageMultiplier":0.5}}}.
					field.set(null, new Gson().fromJson("{\"UltimateAttacks\":{\"" + id
							+ "\":{\"damageMultiplier\":" + factor + "}}}", TechniqueConfig.class));
					BigDecimal damage = ChampionsCinematicService.calculateUltimateDamageExact(attack, base);
					// compareTo ignores BigDecimal scale, so 2.0 and 2.00 match, and factor 0
					// requires the damage to be exactly zero.
					h.m_246336_(damage.compareTo(before.multiply(BigDecimal.valueOf(factor))) == 0,
							"Reload must scale exactly once: " + id + "/" + factor);
					h.m_246336_(ordinary.compareTo(TechniqueDispatcher.calculateKiDamageExact(attack, base, 1.0F)) == 0,
							"Ordinary dispatcher changed: " + id);
					if (definition.family() != ChampionsUltimateDefinition.Family.BEAM) {
						ChampionsAuthoredUltimateExecution run = new ChampionsAuthoredUltimateExecution(
								definition, Vec3.f_82478_, new Vec3(1.0D, 0.0D, 0.0D), damage);
						// The config is reset after the run has been built, so the run must pay
						// out from the damage it was given, and any rescaling during ticking would
						// break the total.
						field.set(null, new TechniqueConfig());
						BigDecimal[] paid = { BigDecimal.ZERO };
						// The stub host accepts every move and hit, adds each damage amount into
						// paid, and turns cancel into a test failure.
						ChampionsAuthoredUltimateExecution.Host host = new ChampionsAuthoredUltimateExecution.Host() {
							@Override public boolean active() { return true; }
							@Override public boolean moveAttacker(Vec3 p) { return true; }
							@Override public boolean damage(BigDecimal amount, boolean strike) {
								paid[0] = paid[0].add(amount);
								return true;
							}
							@Override public void phase(String phase) { }
							@Override public void climax() { }
							@Override public void recover() { }
							@Override public void cancel(String reason) { throw new AssertionError(reason); }
						};
						for (int tick = 0; tick < definition.timeline().duration(); tick++) {
							run.tick(tick, host);
						}
					    h.m_246336_(damage.compareTo(paid[0]) == 0,
							"Contacts and climax must preserve total: " + id);
					}
				}
			}
			h.m_177412_();
		} finally {
			field.set(null, original);
		}
    }
}
