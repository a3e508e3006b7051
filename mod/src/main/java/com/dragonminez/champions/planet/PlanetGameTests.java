package com.dragonminez.champions.planet;

import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fauna.FaunaRegistro;
import com.dragonminez.champions.invasion.InvasionService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server gametests for the planetary flows: planet power on a joining creature, boss
 * skills, and loading of the invasion, reward and power data.
 */
@GameTestHolder("dragonminez_planet")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlanetGameTests {

    private PlanetGameTests() {}

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(PlanetGameTests.class);
    }

    /**
     * Picks the first species that is neither chefe nor voa. If every species is one of these, the
     * first value is used.
     */
    private static FaunaEspecie comum() {
        for (FaunaEspecie e : FaunaEspecie.values()) {
            if (!e.chefe && !e.voa) return e;
        }
        return FaunaEspecie.values()[0];
    }

    /**
     * A fauna, spawned and tagged before it is added to the world, ends up with its planet
     * health, its planet level tag and the level in its name.
     */
    @GameTest(templateNamespace = "dragonminez_planet", template = "empty")
    public static void planetPowerReachesTheCreatureWhenItJoins(GameTestHelper helper) {
        FaunaEspecie especie = comum();
        FaunaEntity bicho = FaunaRegistro.tipo(especie)
                .m_20615_(helper.m_177100_());
        helper.m_246336_(bicho != null, "fauna type missing");

        Vec3 at = helper.m_177227_(new Vec3(2.5, 2.0, 2.5));
        bicho.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);

        // Finalize the spawn as an event spawn, then apply the planet power.
        bicho.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(bicho.m_20183_()),
                MobSpawnType.EVENT, null, null);

        // Computed with the same level and difficulty passed to tag and nivelPlaneta, so the later
        // health check compares like with like.
        PlanetPower.Stats stats = PlanetPower.creature(1, 0.5, FaunaEntity.fatorDano(especie), "normal");
        PlanetPower.tag(bicho, "dragonminez:procedural/0/0/0", 1, stats, "fauna", "normal");
        bicho.nivelPlaneta(1, "normal");

        // Join the world now: the entity is already constructed and tagged.
        helper.m_177100_().m_7967_(bicho);

        // The checks run inside this callback, not straight after the add.
        helper.m_177361_(() -> {
            // Either the exact or the vanilla maximum health must match the planet's value.
            BigDecimal exact = ChampionsExactHealthService.maximum(bicho);
            BigDecimal vanilla = BigDecimal.valueOf(bicho.m_21233_());
            // Passes if either maximum is within one point of the planet health. Example: expected
            // 100 with vanilla 99.4 passes.
            boolean ok = exact.subtract(stats.health()).abs().compareTo(BigDecimal.ONE) <= 0
                    || vanilla.subtract(stats.health()).abs().compareTo(BigDecimal.ONE) <= 0;
            helper.m_246336_(ok, "max health exact=" + exact + " vanilla=" + vanilla
                    + " expected " + stats.health());
            // The tag must read back as 1, the level given to tag and nivelPlaneta.
            helper.m_246336_(bicho.getPersistentData().m_128451_("dmz_planet_level") == 1,
                    "planet level tag");
            // Only checks that the character "1" appears somewhere in the name.
            helper.m_246336_(bicho.m_7770_() != null
                            && bicho.m_7770_().getString().contains("1"),
                    "level in the name");
            // Removed inside the callback so the creature does not outlive the check.
            bicho.m_146870_();
        });
    }

    /** Each listed boss has a FaunaBossSkills goal. */
    @GameTest(templateNamespace = "dragonminez_planet", template = "empty")
    public static void bossesCarryTheirSignatureSkills(GameTestHelper helper) {
        for (FaunaEspecie especie : new FaunaEspecie[]{
                FaunaEspecie.COLOSSO, FaunaEspecie.GIGANTE_DE_PEDRA,
                FaunaEspecie.GOSMA_RAINHA, FaunaEspecie.AVE_TEMPESTADE,
                FaunaEspecie.BALEIA_CELESTE}) {
            FaunaEntity boss = FaunaRegistro.tipo(especie)
                    .m_20615_(helper.m_177100_());
            helper.m_246336_(boss != null, especie + " missing");
            // Goals are matched by simple class name, so renaming FaunaBossSkills breaks this test
            // without any compile error.
            boolean skills = boss.f_21345_.m_148105_().stream()
                    .anyMatch(w -> w.m_26015_().getClass().getSimpleName().equals("FaunaBossSkills"));
            helper.m_246336_(skills, especie + " has no boss skills goal");
            boss.m_146870_();
        }
        helper.m_177412_();
    }

    /** The invasion, reward and power data load without errors, with the default rules present. */
    @GameTest(templateNamespace = "dragonminez_planet", template = "empty")
    public static void invasionDefinitionsAndRewardRulesLoad(GameTestHelper helper) {
        InvasionService.reload();
        helper.m_246336_(InvasionService.errors().isEmpty(),
                "invasion errors: " + InvasionService.errors());
        // The threshold is seven. Adding definitions keeps passing; falling below seven fails.
        helper.m_246336_(InvasionService.definitions().size() >= 7,
                "definitions: " + InvasionService.definitions().keySet());

        PlanetRewards.reload();
        helper.m_246336_(PlanetRewards.loadError() == null,
                "reward errors: " + PlanetRewards.loadError());
        // Both the "fauna_boss" and "invader" rules must exist after reload.
        helper.m_246336_(PlanetRewards.rule("fauna_boss") != null
                && PlanetRewards.rule("invader") != null,
                "default rules");

        PlanetPower.reload();
        helper.m_246336_(PlanetPower.loadError() == null,
                "power errors: " + PlanetPower.loadError());
        helper.m_177412_();
    }
}
