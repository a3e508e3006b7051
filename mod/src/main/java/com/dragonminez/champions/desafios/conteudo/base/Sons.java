package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sons 3D POSICIONADOS por sala. Um som é enviado SÓ aos jogadores da mesma instância da corrida e
 * SÓ aos que estão DENTRO do raio audível do evento ao redor da origem.
 * <p>
 * O evento vem do registro; os ausentes com prefixo {@code desafios.} são criados sob demanda.
 */
public final class Sons {

    public static final String QUEDA_AVISO = "dragonminez:desafios.queda_aviso";
    public static final String QUEDA_IMPACTO = "dragonminez:desafios.queda_impacto";
    public static final String RAJADA_IMPACTO = "dragonminez:desafios.rajada_impacto";
    /** Prefixo dos sons criados sob demanda quando ausentes do registro. */
    public static final String PREFIXO_DESAFIOS = "desafios.";

    private Sons() {}

    /** Som 3D posicionado na sala com os padrões (vol 1, tom 1). */
    public static void tocar(@Nullable SalaCtx ctx, Vec3 origem, String id) {
        tocar(ctx, origem, id, 1f, 1f);
    }

    /** Som 3D posicionado na sala. Vol dá o alcance, tom a altura. */
    public static void tocar(@Nullable SalaCtx ctx, Vec3 origem, String id, float vol, float tom) {
        tocar(ctx == null ? null : ctx.corrida(), origem, id, vol, tom);
    }

    public static void tocar(@Nullable DsCorrida corrida, Vec3 origem, String id, float vol, float tom) {
        if (corrida == null || origem == null) return;
        ServerLevel nivel = corrida.nivel();
        if (nivel == null) return;
        SoundEvent evt = evento(id);
        if (evt == null) return;
        // The audible radius comes from the event at this volume.
        double raio = evt.m_215668_(vol);
        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(evt);
        // One seed is drawn per call and sent to every recipient.
        long semente = nivel.m_213780_().m_188505_();
        String sala = corrida.instancia();
        for (ServerPlayer p : nivel.m_6907_()) {
            // Mesma instância da sala e dentro do raio audível.
            if (!ouve(sala, ChampionsInstanceService.instanceId(p),
                    p.m_20238_(origem), raio)) continue;
            p.f_8906_.m_9829_(new ClientboundSoundPacket(holder, SoundSource.HOSTILE,
                    origem.f_82479_, origem.f_82480_, origem.f_82481_, vol, tom, semente));
        }
    }

    /**
     * Ouvir = MESMA instância da corrida e DENTRO DO RAIO audível (distância ao quadrado ≤ raio²).
     */
    public static boolean ouve(@Nullable String salaRun, @Nullable String salaJogador, double distSq, double raio) {
        // A null or empty run instance reaches nobody. Squared distances are compared, so a radius
        // of 16 admits distSq up to 256.
        return salaRun != null && !salaRun.isEmpty()
                && salaRun.equals(salaJogador)
                && distSq <= raio * raio;
    }

    /** Resolve o evento do registro (aceita id com ou sem namespace; só o namespace dragonminez). */
    @Nullable
    public static SoundEvent evento(String id) {
        if (id == null || id.isBlank()) return null;
        // An id without a colon gets the dragonminez namespace. Ids in any other namespace return
        // null below.
        ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "dragonminez:" + id);
        if (rl == null || !"dragonminez".equals(rl.m_135827_())) return null;
        SoundEvent s = BuiltInRegistries.f_256894_.m_7745_(rl);
        // Events missing from the registry are created only for paths with the desafios. prefix.
        // Any other missing id returns null, and nothing plays.
        if (s == null && rl.m_135815_().startsWith(PREFIXO_DESAFIOS)) s = SoundEvent.m_262824_(rl);
        return s;
    }
}
