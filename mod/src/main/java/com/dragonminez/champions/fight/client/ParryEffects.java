package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaDefenseConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Efeitos visuais do parry. {@code fx/reacoes_fx} carrega o modelo usado pelo estalo e pelo eco.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ParryEffects {

    /** Animação do estalo do parry. */
    private static final String ANIMAÇÃO_GUARDA = "parry_fx.parry";
    /** Duração do estalo, em ticks. */
    private static final float DURAÇÃO_GUARDA_TICKS = 8f;
    /** Modelo, animação e textura compartilhados dos efeitos de reação. */
    private static final FightEffects.FxSet SET = new FightEffects.FxSet(
            asset("geo/entity/fx/reacoes_fx.geo.json"),
            asset("animations/entity/fx/parry_fx.animation.json"),
            asset("textures/entity/fx/reacoes_fx.png"));

    /** Animação do eco do parry perfeito. */
    private static final String ANIMAÇÃO_ÉCO_PERFEITO = "parry_fx.parry";

    /** Início do eco, em ticks depois do estalo primário. */
    private static final float ÉCO_ATRASO = 1.5f;

    /** Duração do eco, em ticks. */
    private static final float ÉCO_TICKS = 6.0f;

    /** Escala do eco. */
    private static final double ÉCO_ESCALA = 1.9d;

    private ParryEffects() {
    }

    private static ResourceLocation asset(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evento) {
        // Registration for scene 17 runs through enqueueWork so it happens on the main thread.
        evento.enqueueWork(() -> FightClientNet.register(17, ParryEffects::accept));
    }

    public static void accept(FightSceneS2C pacote) {
        if (pacote.scene() != 17 || pacote.event() != 0
                || pacote.pos() == null) return;
        // The pitch is extra minus 90 degrees.
        Vec3 dir = Vec3.m_82498_(pacote.extra() - 90, pacote.yaw());
        LutaDefenseConfig defesa = LutaConfig.defense();
        // With perfect guard on, only a value of 2 or more adds the echo. Without it, any nonzero
        // value gives the stronger scale and never an echo.
        if (defesa != null && defesa.perfectGuard()) {
            // valor 2 ou mais: parry perfeito com eco; abaixo, bloqueio normal
            if (pacote.value() >= 2) spawnPerfeito(pacote.pos(), dir);
            else spawn(pacote.pos(), dir, false);
            return;
        }
        spawn(pacote.pos(), dir, pacote.value() != 0);
    }

    /** Estalo do parry fixado na posição; {@code forte} aumenta a escala. */
    public static void spawn(Vec3 pos, Vec3 dir, boolean forte) {
        if (pos == null || dir == null || !finite(pos) || !finite(dir)) return;
        // A near-zero direction falls back to +Z, and any other direction is normalized.
        Vec3 d = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        FightEffects.spawn(FightClock.tick(), SET, ANIMAÇÃO_GUARDA, DURAÇÃO_GUARDA_TICKS,
                forte ? 1.2d : 0.85d, FightEffects.fixed(pos, d), 0f, 2f);
    }

    /**
     * Estalo forte seguido, com atraso, de um eco maior na mesma posição.
     */
    public static void spawnPerfeito(Vec3 pos, Vec3 dir) {
        spawn(pos, dir, true);
        // spawn already rejects bad input on its own. This check repeats it so the echo is also
        // skipped when the input is null or not finite.
        if (pos == null || dir == null || !finite(pos) || !finite(dir)) return;
        Vec3 d = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // The echo starts 1.5 ticks after the strike and is larger (1.9 against 1.2).
        FightEffects.spawn(FightClock.tick() + ÉCO_ATRASO, SET, ANIMAÇÃO_ÉCO_PERFEITO,
                ÉCO_TICKS, ÉCO_ESCALA, FightEffects.fixed(pos, d), 0f, 2f);
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
