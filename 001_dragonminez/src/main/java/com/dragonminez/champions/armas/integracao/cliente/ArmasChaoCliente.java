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
 * Efeito de chão do evento 47: ondulação de terra leve ("chao_leve") nos pés do alvo.
 * Registrada em todos os estilos (*); eventos null ou de outro tipo são ignorados.
 */
public final class ArmasChaoCliente implements ArmasExtensao {

    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");
    private static final String ANIM = "chao_leve";
    /** Último tick de efeito por alvo: no máximo um efeito por alvo a cada 10 ticks. */
    private final Int2LongOpenHashMap ultimo = new Int2LongOpenHashMap();

    @Override public String estilo() { return "*"; }

    @Override
    public void evento(ArmasCtx ctx, ArmasEv e) {
        if (e == null || e.tipo != 47) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long agora = FightClock.tick();
        // A negative id means no target: no throttling, and the point comes from the event.
        if (e.para >= 0) {
            long antes = ultimo.getOrDefault(e.para, Long.MIN_VALUE);
            // Long.MIN_VALUE marks a target not seen yet; checking it first keeps agora - antes
            // from overflowing.
            if (antes != Long.MIN_VALUE && agora - antes < 10L) return;
            ultimo.put(e.para, agora);
            // The clear also drops the entry just written, so afterwards every target may get an
            // effect again at once.
            if (ultimo.size() > 128) ultimo.clear();
        }
        Entity v = e.para >= 0 ? mc.f_91073_.m_6815_(e.para) : null;
        // Sem a entidade no cliente, usa a posição trazida pelo evento.
        Vec3 ponto = v != null ? v.m_20182_() : new Vec3(e.x, e.y, e.z);
        double yaw = Math.toRadians(v instanceof LivingEntity l ? l.f_20883_ : 0.0);
        // Horizontal facing from body yaw: 0° gives (0, 0, 1), 90° gives (-1, 0, 0).
        Vec3 dir = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Integer ticks = ReactionTimelines.FX_TERRA.get(ANIM);
        // Example: a 3.6-block entity gets 2.0, and a 0.6-block one is raised to 0.5.
        double escala = v != null ? Math.max(0.5, v.m_20206_() / 1.8) : 1.0; // altura relativa a 1.8 blocos, mínimo 0.5
        // Without a timeline entry for the animation, the effect lasts 10 ticks.
        FightEffects.spawn(agora, TERRA, "reacoes_terra." + ANIM, ticks == null ? 10f : ticks, escala,
            FightEffects.fixed(ponto, dir));
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() { }
        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // Registration is queued to run on the main thread after setup.
            event.enqueueWork(() -> ArmasExtras.registrar(new ArmasChaoCliente()));
        }
    }
}
