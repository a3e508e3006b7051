/*
 * Runs in-world game tests for form-relative damage between players. Each test builds fresh fake
 * players with player, puts one or both into a qualifying form with transform, and then compares
 * exact BigDecimal damage figures with close. close accepts a relative error below 1e-12. The
 * tests check four cases: equal forms collapse to form-less damage on every channel, unequal forms
 * are scaled by PvpFormPower.ratio, NPC targets and PvE mitigation keep the form, and ki
 * projectiles keep the form power captured at cast time instead of rereading the caster.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Forge game tests for relative form power: it applies only in PvP, equal forms normalize to form-less damage,
 * different forms use the configured ratio, and NPC/PvE damage is left untouched.
 */
@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PvpFormPowerGameTests {

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(PvpFormPowerGameTests.class);
    }

    private static StatsData player(GameTestHelper h) {
        // A random UUID on each call keeps the two fixture players distinct, so an attacker and
        // its target never share one stats object.
        ServerPlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PvpFormTest"));
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        h.m_246336_(s != null, "Stats capability missing");
        s.getStatus().setHasCreatedCharacter(true);
        s.getCharacter().setRace("saiyan");
        s.getResources().setPowerRelease(100);
        // Offensive stats of 1e50, 2e50 and 3e50 are far beyond long range, and the second test's
        // 1e30 floor is checked against damage built on these values.
        s.getStats().setStrengthExact(new BigInteger("100000000000000000000000000000000000000000000000000"));
        s.getStats().setStrikePowerExact(new BigInteger("200000000000000000000000000000000000000000000000000"));
        s.getStats().setKiPowerExact(new BigInteger("300000000000000000000000000000000000000000000000000"));
        s.getStats().setResistanceExact(BigInteger.valueOf(1000L));
        return s;
    }

    /**
     * Activates the first saiyan form, in the config's iteration order, that has a legendary stack
     * of zero, a strength multiplier above 2 and a defense multiplier above 1. Because the
     * conditions are written as negated comparisons, a NaN multiplier is also skipped. With an
     * unchanged config, two calls on different players pick the same form. If no form qualifies,
     * the fixture message is reported.
     */
    private static void transform(GameTestHelper h, StatsData s) {
        for (Map.Entry<String, FormConfig> group : ConfigManager.getAllFormsForRace("saiyan").entrySet()) {
            for (FormConfig.FormData form : group.getValue().getForms().values()) {
                if (form.getChampionsLegendaryStack() != 0 || !(form.getStrMultiplier() > 2.0D)
                        || !(form.getDefMultiplier() > 1.0D)) {
                    continue;
                }
                s.getCharacter().setActiveFormGroup(group.getKey());
                s.getCharacter().setActiveForm(form.getName());
                return;
            }
        }
        h.m_177284_("No ordinary transformation for fixture");
    }

    /**
     * The error is |actual - expected| divided by max(|expected|, 1), computed to 16 significant
     * digits. For example, expected 1e50 and actual 1e50 + 1e37 give an error of 1e-13, which
     * passes. When expected is below 1, the max turns this into an absolute error and avoids
     * division by zero.
     */
    private static void close(GameTestHelper h, BigDecimal actual, BigDecimal expected, String message) {
        BigDecimal error = actual.subtract(expected).abs().divide(expected.abs().max(BigDecimal.ONE),
                MathContext.DECIMAL64);
        h.m_246336_(error.compareTo(new BigDecimal("1e-12")) < 0, message + ": " + actual + " != " + expected);
    }

    @GameTest(template = "ultimate_arena")
    public static void equalFormsNormalizeMeleeStrikeAndKiButNotPve(GameTestHelper h) {
        StatsData a = player(h);
        StatsData b = player(h);
        transform(h, a);
        transform(h, b);
        // Both players are in the same form, so damage against the other player on each channel
        // must equal the attacker's damage with forms ignored.
        for (String channel : new String[] { "STR", "SKP", "PWR" }) {
            close(h, a.relativeFormDamageExact(b.getPlayer(), channel), a.damageWithoutFormsExact(channel), channel);
        }
        // Untargeted melee keeps the form bonus, so it must stay strictly above melee aimed at a
        // player.
        h.m_246336_(a.getMeleeDamageExact().compareTo(a.getMeleeDamageExact(b.getPlayer())) > 0,
                "PvE form damage was lost");
        // A pig target counts as PvE, so melee damage against it must match the untargeted figure.
        Pig npc = h.m_177176_(EntityType.f_20510_, new BlockPos(10, 12, 12));
        close(h, a.getMeleeDamageExact(npc), a.getMeleeDamageExact(), "NPC damage changed");

        BigDecimal incoming = new BigDecimal("1e40");
        // Both mitigation results are taken while b is still transformed. The final flag selects
        // the PvP case, as the failure messages below show.
        BigDecimal transformedPvp = b.calculatePostMitigationDamageExact(incoming, false, BigDecimal.ZERO, true);
        BigDecimal transformedPve = b.calculatePostMitigationDamageExact(incoming, false, BigDecimal.ZERO, false);
        // Once b is back in base form, PvP mitigation must stay the same while PvE damage taken
        // must rise. This shows that the form's defense is dropped only between players.
        b.getCharacter().setActiveForm("base");
        close(h, transformedPvp,
                b.calculatePostMitigationDamageExact(incoming, false, BigDecimal.ZERO, true),
                "PvP defense retained the form");
        h.m_246336_(transformedPve.compareTo(
                b.calculatePostMitigationDamageExact(incoming, false, BigDecimal.ZERO, false)) < 0,
                "PvE defense changed");
        h.m_177412_();
    }

    @GameTest(template = "ultimate_arena")
    public static void differentFormsUseConfiguredRatioAndKeepHugeAttributeDifferences(GameTestHelper h) {
        StatsData a = player(h);
        StatsData b = player(h);
        transform(h, a);
        // Only a is transformed, so the ratio of the two form combat powers, combined with the
        // configured exponent, becomes the expected multiplier on strength damage.
        double factor = PvpFormPower.ratio(a.formCombatPower(), b.formCombatPower(),
                ConfigManager.getCombatConfig().relativeFormPowerExponent());
        close(h, a.getMeleeDamageExact(b.getPlayer()), a.damageWithoutFormsExact("STR").multiply(BigDecimal.valueOf(factor)),
                "Ratio not applied");
        // Strength is near 1e50, so damage to b must exceed 1e30, and any clamp on health or
        // damage would fail this check.
        h.m_246336_(a.getMeleeDamageExact(b.getPlayer()).compareTo(new BigDecimal("1e30")) > 0,
                "An HP/damage cap flattened attributes");
        h.m_177412_();
    }

    /** Damage already resolved against the target must not be normalized again by the wave. */
    @GameTest(template = "ultimate_arena")
    public static void cinematicWaveNeverNormalizesResolvedDamageTwice(GameTestHelper h) throws Exception {
        StatsData a = player(h);
        StatsData b = player(h);
        transform(h, a);
        KiWaveEntity wave = new KiWaveEntity(h.m_177100_(), a.getPlayer());
        BigDecimal resolved = a.getKiDamageExact(b.getPlayer());
        // The wave stores damage that was already resolved against b, together with b as its
        // target.
        wave.setTargetResolvedKiDamageExact(resolved, b.getPlayer());
        // pvpFormDamage is private, so it is reached by reflection. For the recorded target it
        // must return the resolved figure unchanged and must not apply the form ratio a second
        // time.
        Method method = AbstractKiProjectile.class.getDeclaredMethod("pvpFormDamage", LivingEntity.class,
                BigDecimal.class);
        method.setAccessible(true);
        close(h, (BigDecimal) method.invoke(wave, b.getPlayer(), wave.getKiDamageExact()), resolved,
                "Cinematic wave normalized damage twice");
        h.m_177412_();
    }

    /** A projectile keeps the form power captured at cast time, and volley children inherit that snapshot. */
    @GameTest(template = "ultimate_arena")
    public static void projectileKeepsCastFormAfterAttackerReturnsToBase(GameTestHelper h) throws Exception {
        StatsData a = player(h);
        StatsData b = player(h);
        transform(h, a);
        KiBlastEntity projectile = new KiBlastEntity(h.m_177100_(), a.getPlayer());
        projectile.setKiDamageExact(a.getKiDamageExact());
        // The form power is captured while a is transformed, and the expected damage is computed
        // before a returns to base form two lines below.
        projectile.capturePvpFormPower();
        BigDecimal expected = a.getKiDamageExact(b.getPlayer());
        // After this reversion, the projectile must still produce the transformed-form damage from
        // its snapshot.
        a.getCharacter().setActiveForm("base");
        Method method = AbstractKiProjectile.class.getDeclaredMethod("pvpFormDamage", LivingEntity.class,
                BigDecimal.class);
        method.setAccessible(true);
        close(h, (BigDecimal) method.invoke(projectile, b.getPlayer(), projectile.getKiDamageExact()), expected,
                "Projectile reread caster form");
        KiBlastEntity child = new KiBlastEntity(h.m_177100_(), a.getPlayer());
        child.setKiDamageExact(projectile.getKiDamageExact());
        // The child copies the parent's snapshot rather than the caster's current base form, so it
        // must produce the same figure.
        child.inheritPvpFormPower(projectile);
        close(h, (BigDecimal) method.invoke(child, b.getPlayer(), child.getKiDamageExact()), expected,
                "Volley child lost the cast snapshot");
        h.m_177412_();
    }
}
