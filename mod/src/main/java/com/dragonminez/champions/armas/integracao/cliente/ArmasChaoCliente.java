package com.dragonminez.champions.armas.integracao.cliente;

import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.ArmasExtensao;
import com.dragonminez.champions.armas.cliente.ArmasExtras;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.reactions.ReactionTimelines;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Efeito de impacto no chão (tipo 47) para qualquer estilo de <b>armas</b>.
 * É um <b>único</b> {@link FightEffects#spawn spawn} por golpe, fixo no ponto do alvo e
 * orientado pela rotação do corpo dele. Dedupe por alvo num intervalo curto.
 *
 * <p>Registado via {@code ArmasExtras} no {@code FMLClientSetupEvent}.
 */
public final class ArmasChaoCliente implements ArmasExtensao {

    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");
    private static final String ANIM = "chao_leve";

    /** Último tique em que cada alvo já desenhou o efeito. */
    private final Int2LongOpenHashMap ultimo = new Int2LongOpenHashMap();

    /**
     * The wildcard style makes this extension receive events from every weapon style.
     */
    @Override public String estilo() { return "*"; }

    @Override
    public void evento(ArmasCtx ctx, ArmasEv e) {
        if (e == null || e.tipo != 47) return;
        if (Minecraft.m_91087_().f_91073_ == null) return;
        long agora = FightClock.tick();
        // A negative target id skips the dedupe, so every such event spawns the effect.
        if (e.para >= 0) {
            long antes = ultimo.getOrDefault(e.para, Long.MIN_VALUE);
            // The sentinel check must come first, because agora minus Long.MIN_VALUE overflows to
            // a negative number that would pass the 10-tick test.
            if (antes != Long.MIN_VALUE && agora - antes < 10L) return;       // dedupe: no máximo um disparo por alvo a cada 10 tiques
            ultimo.put(e.para, agora);
            // Clearing past 128 targets bounds memory. Afterwards any target, including this one,
            // can fire again at once.
            if (ultimo.size() > 128) ultimo.clear();
        }
        // O ev traz o ponto do golpe; resolve o alvo para ancorar o efeito nele.
        Entity alvo = e.para >= 0 ? Minecraft.m_91087_().f_91073_.m_6815_(e.para) : null;
        // If the target cannot be resolved, the effect anchors at the event's own coordinates.
        Vec3 ponto = alvo != null ? alvo.m_20182_() : new Vec3(e.x, e.y, e.z);
        double yaw = Math.toRadians(alvo instanceof LivingEntity vivo ? vivo.f_20883_ : 0.0);
        // A yaw of 0 gives (0, 0, 1), and a yaw of 90 degrees gives (-1, 0, 0).
        Vec3 frente = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // If the timeline has no entry for ANIM, the duration falls back to 10.
        Integer durFx = ReactionTimelines.FX_TERRA.get(ANIM);
        // Escala pela altura do alvo relativa a 1.8, com mínimo de 0.5.
        double escala = alvo != null ? Math.max(0.5, alvo.m_20206_() / 1.8) : 1.0;
        // Um único spawn, fixo no ponto do golpe e orientado pela frente do alvo.
        FightEffects.spawn(agora, TERRA, ANIM, durFx != null ? durFx : 10.0F, escala,
                FightEffects.fixed(ponto, frente));
    }

    /** Regista a extensão no arranque do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // Registration is deferred through enqueueWork rather than run inside the setup event
            // itself.
            event.enqueueWork(() -> ArmasExtras.registrar(new ArmasChaoCliente()));
        }
    }
}
