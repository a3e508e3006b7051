/*
 * Generates one arena damage test for every registered ultimate in each of four variants, and
 * checks that an accepted cast takes life from the target. gerar builds four TestFunctions per
 * definition, crossing open arena versus ceiling with corrections off versus on, and each writes
 * the static testeCorrecoesUltimate flag before handing over to caso. caso builds the arena,
 * spawns a caster pig and a victim pig with raised health, and casts five ticks later. esperar
 * then polls every five ticks until neither pig is in a combat engine fight or the tick budget
 * runs out, compares health, and fim tears down both pigs.
 */
package com.dragonminez.champions.ultimates;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * One generated GameTest per registered ultimate and variant:
 *
 *   ult_<id>_plana[_antigo]   open ultimate arena
 *   ult_<id>_teto[_antigo]    same, with a stone ceiling over the arena
 *
 * Each case casts the ultimate from one pig at another through
 * {@link ChampionsCinematicService#startNpcUltimate} and waits until the fight is over.
 * A case fails only when the cast is accepted, the target loses no life, and the
 * corrections are enabled; the "_antigo" variants only log their result.
 */
@GameTestHolder(UltimatesDanoGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimatesDanoGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    static final String NS = "dragonminez_ultdano";
    /**
     * One budget serves as the test's maximum tick count and as the limit for polling in esperar,
     * which stops 40 ticks earlier so it can still clean up and report.
     */
    private static final int TIMEOUT = 900;
    /**
     * Set as both the victim's maximum and its current health, so any hit shows as a drop from
     * 1000.
     */
    private static final double VIDA = 1_000.0D;

    private UltimatesDanoGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(UltimatesDanoGameTests.class);
    }

    @GameTestGenerator
    public static Collection<TestFunction> gerar() {
        List<TestFunction> out = new ArrayList<>();
        // Four names per definition, in loop order: for id "x" these are ult_x_plana_antigo,
        // ult_x_teto_antigo, ult_x_plana and ult_x_teto.
        for (ChampionsUltimateDefinition d : ChampionsUltimateAttacks.definitions()) {
            for (boolean corrigido : new boolean[]{false, true}) {
                for (boolean teto : new boolean[]{false, true}) {
                    final String id = d.id();
                    final String sufixo = (teto ? "_teto" : "_plana") + (corrigido ? "" : "_antigo");
                    // Lowercased, then any character outside a-z, 0-9 and underscore becomes an
                    // underscore, so "Big-Bang" gives "big_bang".
                    final String nome = ("ult_" + id + sufixo).toLowerCase(Locale.ROOT)
                            .replaceAll("[^a-z0-9_]", "_");
                    // The batch name is NS plus the suffix, so each variant is batched apart; no
                    // setup ticks, and the required flag follows corrigido, making only the
                    // corrected variants required.
                    out.add(new TestFunction(NS + sufixo, nome, "dragonminez_ultdano:ultimate_arena",
                            TIMEOUT, 0L, corrigido,
                            h -> {
                                // Each variant selects whether the ultimate corrections are active.
                                ChampionsCinematicService.testeCorrecoesUltimate = corrigido;
                                // The lambda uses the per-iteration final copies, so each test
                                // keeps its own id, ceiling choice and name.
                                caso(h, id, teto, nome, corrigido);
                            }));
                }
            }
        }
        return out;
    }

    private static void caso(GameTestHelper h, String id, boolean teto, String nome, boolean corrigido) {
        // Lays a 24x24 floor at y=1 and, with teto, the same block at y=6, which leaves four air
        // layers (y=2 to 5) between them.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) {
                h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                if (teto) {
                    h.m_177245_(new BlockPos(x, 6, z), Blocks.f_50069_);
                }
            }
        }
        // Both pigs share x=12 and stand four blocks apart on z, at 8 and 12.
        Pig caster = h.m_177176_(EntityType.f_20510_, new BlockPos(12, 2, 8));
        Pig vitima = h.m_177176_(EntityType.f_20510_, new BlockPos(12, 2, 12));
        caster.m_146922_(0F);
        caster.m_5616_(0F);
        caster.f_20883_ = 0F;
        // The maximum-health attribute can be absent, so its value is set only when it exists;
        // current health is set anyway.
        AttributeInstance max = vitima.m_21051_(Attributes.f_22276_);
        if (max != null) {
            max.m_22100_(VIDA);
        }
        vitima.m_21153_((float) VIDA);
        h.m_177306_(5, () -> {
            double antes = vida(vitima);
            // An id with no predefined technique gets a minimal attack: the same id, WAVE type and
            // size 1.0.
            KiAttackData base = PredefinedTechniques.REGISTRY.get(id);
            KiAttackData attack = base != null ? base : new KiAttackData();
            if (base == null) {
                attack.setId(id);
                attack.setKiType(KiAttackData.KiType.WAVE);
                attack.setSize(1.0F);
            }
            boolean aceita = ChampionsCinematicService.startNpcUltimate(caster, vitima, attack,
                    BigDecimal.valueOf(200), 100);
            // The tick right after the cast is the baseline for the elapsed-tick checks in
            // esperar.
            long t0 = h.m_177436_();
            // A refused cast never fails the case: it logs the health, removes the pigs and ends
            // at once.
            if (!aceita) {
                LOGGER.info("[ultdano] {} aceita=false (recusada antes de começar: espaço/linha de visão/alcance) vida={}",
                        nome, antes);
                fim(h, caster, vitima);
                h.m_177412_();
                return;
            }
            esperar(h, caster, vitima, nome, id, teto, corrigido, antes, t0);
        });
    }

    private static void esperar(GameTestHelper h, Pig caster, Pig vitima, String nome, String id,
                                boolean teto, boolean corrigido, double antes, long t0) {
        // Reschedules itself every five ticks for as long as the fight goes on.
        h.m_177306_(5, () -> {
            boolean ativa = ChampionsCombatEngine.byParticipant(caster.m_20148_()) != null
                    || ChampionsCombatEngine.byParticipant(vitima.m_20148_()) != null;
            // With t0=100, polling continues at tick 955 (elapsed 855 < 860) and stops at tick 960
            // (elapsed 860).
            if (ativa && h.m_177436_() - t0 < TIMEOUT - 40L) {
                esperar(h, caster, vitima, nome, id, teto, corrigido, antes, t0);
                return;
            }
            double depois = vida(vitima);
            // A drop of more than 1e-6 counts as damage, so a rounding difference alone does not.
            boolean dano = depois < antes - 1.0E-6 || !vitima.m_6084_();
            LOGGER.info("[ultdano] {} aceita=true vida {} -> {} dano={} ticks={} ainda_ativa={}",
                    nome, antes, depois, dano, h.m_177436_() - t0, ativa);
            // Cleanup runs before the verdict, so both pigs are removed whether the case passes or
            // fails.
            fim(h, caster, vitima);
            if (!dano && corrigido) {
                // Only the corrected variant asserts; the old variant just logs its result.
                h.m_177284_("ultimate aceita sem dano" + (teto ? " (teto)" : "") + ": " + id);
            } else {
                h.m_177412_();
            }
        });
    }

    /**
     * Reads the exact health when {@link ChampionsExactHealthService} manages the entity,
     * otherwise its plain health.
     */
    private static double vida(Pig p) {
        if (ChampionsExactHealthService.isManaged(p)) {
            return ChampionsExactHealthService.current(p).doubleValue();
        }
        // Fallback for entities the exact-health service does not manage; the float health widens
        // to double.
        return p.m_21223_();
    }

    /**
     * Null entries are skipped. Combat state is cleared, engine participation cancelled and hit
     * reactions released before each body is removed.
     */
    private static void fim(GameTestHelper h, Pig... corpos) {
        for (Pig c : corpos) {
            if (c != null) {
                // Clear combat state left on the mob before removing it.
                ChampionsCombatService.clearStaleState(c);
                ChampionsCombatEngine.cancelParticipant(c.m_20194_(), c.m_20148_(), "test_cleanup");
                HitReactions.release(c);
                c.m_146870_();
            }
        }
    }
}
