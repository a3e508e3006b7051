package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.common.init.MainEntities;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * O Whis que acompanha a viagem no cliente: um corpo só do cliente (id negativo, fora do mundo,
 * então nunca é confundido com o NPC), posto ao lado do jogador a cada tique. {@code visivel} e
 * {@code voando} são decididos pela sessão; {@link #gesto} toca um gesto do Whis.
 */
final class WhisDaViagem {

    /** Lado e atrás do jogador, em blocos. */
    static final double LADO = 1.4, ATRAS = 0.9;
    /** Altura extra enquanto voa. */
    static final double SUBIDA_VOO = 0.35;

    private static final Set<String> GESTOS = Set.of(WhisEntity.GESTOS);
    /** Ids dos corpos da viagem: negativos e decrescentes. */
    private static int proximoId = -4_000_000;

    /** O corpo desenhado (null se não pôde ser criado). */
    final Entity corpo;
    boolean visivel;
    boolean voando;

    private WhisDaViagem(Entity corpo) {
        this.corpo = corpo;
    }

    /** Cria o Whis da viagem no nível do cliente; null sem nível. */
    static WhisDaViagem criar() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        Entity corpo = null;
        try {
            corpo = MainEntities.MASTER_WHIS.get().m_20615_(mc.f_91073_);
            if (corpo != null) corpo.m_20234_(proximoId--);
        } catch (RuntimeException | LinkageError e) {
            // Sem o tipo registrado o Whis segue sem corpo; ViagemPalco trata como falha.
            corpo = null;
        }
        WhisDaViagem w = new WhisDaViagem(corpo);
        w.tique();
        return w;
    }

    /** Põe o corpo ao lado do jogador, virado para onde ele olha. */
    void tique() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (corpo == null || jogador == null) return;
        double yaw = Math.toRadians(jogador.m_146908_());
        // Forward is (-sin, cos) for a Minecraft yaw; the right side is (-cos, -sin).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double dx = -fz, dz = fx;
        Vec3 pe = jogador.m_20182_();
        double x = pe.f_82479_ - dx * LADO - fx * ATRAS;
        double z = pe.f_82481_ - dz * LADO - fz * ATRAS;
        double y = pe.f_82480_ + (voando ? SUBIDA_VOO : 0.0);
        corpo.f_19854_ = corpo.m_20185_();
        corpo.f_19855_ = corpo.m_20186_();
        corpo.f_19856_ = corpo.m_20189_();
        corpo.m_6034_(x, y, z);
        corpo.m_146922_(jogador.m_146908_());
        corpo.m_5616_(jogador.m_146908_());
        // In flight the body drifts forward a little, so its base controller picks the flying clip.
        corpo.m_20256_(voando ? new Vec3(fx * 0.2, 0, fz * 0.2) : Vec3.f_82478_);
        corpo.m_6853_(!voando);
        corpo.f_19797_++;
    }

    /** Toca um gesto conhecido do Whis (nomes de {@link WhisEntity#GESTOS}); os outros são ignorados. */
    void gesto(String nome) {
        if (nome == null || !GESTOS.contains(nome) || !(corpo instanceof WhisEntity whis)) return;
        whis.triggerAnim(WhisEntity.CTRL_GESTO, nome);
    }
}
