package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCliente;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Atenua a silhueta quando a entidade ocupa boa parte da tela (câmera colada). */
public final class AuraNoPlanoFechado {

    /** Tamanho na tela a partir do qual a atenuação começa. */
    static final double ABERTO = 0.9;

    /** Tamanho na tela em que a atenuação é máxima. */
    static final double FECHADO = 2.4;

    private AuraNoPlanoFechado() {}

    /**
     * Opacidade pelo tamanho na tela: 1.0 até ABERTO, caindo suavemente até FECHADO.
     * Quanto maior a clareza, maior a queda.
     */
    static float opacidade(float seguimento, double distance) {
        // Maps screen size onto 0..1 between ABERTO and FECHADO. For example, 1.65 gives t = 0.5.
        double t = (distance - ABERTO) / (FECHADO - ABERTO);
        t = Math.max(0.0, Math.min(1.0, t));
        // The negated test also returns 1.0 when distance is NaN.
        if (!(t > 0.0)) return 1.0F;
        t = t * t * (3.0 - 2.0 * t);                                    // smoothstep
        // The maximum drop runs from 0.35 at clareza 0 to 0.77 at clareza 1. For example, t = 0.5
        // and clareza 0.5 give k = 0.28 and an opacity of 0.72.
        double k = t * (0.35 + 0.42 * Math.max(0.0F, Math.min(1.0F, seguimento)));
        return (float) (1.0 - k);
    }

    /** Fração da altura da tela ocupada pela altura dada, na distância e FOV dados. */
    static double naTela(double altura, double distancia, double fovGraus) {
        // Clamping the FOV and flooring the distance at 0.3 keep the divisor finite and positive.
        // For example, height 2, distance 2 and FOV 90 give 0.5.
        double semiFov = Math.toRadians(Math.max(5.0, Math.min(150.0, fovGraus))) / 2.0;
        return altura / (2.0 * Math.max(0.3, distancia) * Math.tan(semiFov));
    }

    /** Clareza da paleta: menor canal da cor central da rampa divina; 0.5 fora disso. */
    static float clareza(@Nullable AuraSilhuetaPaleta paleta) {
        // Non-divine palettes, or a ramp with fewer than three channels, yield 0.5.
        float[] nucleo = paleta != null && paleta.ehDivina() ? paleta.divina.rampa[1] : null;
        if (nucleo != null && nucleo.length >= 3) {
            return Math.max(0.0F, Math.min(1.0F, Math.min(nucleo[0], Math.min(nucleo[1], nucleo[2]))));
        }
        return 0.5F;
    }

    /** Opacidade da silhueta pelo tamanho da entidade na tela; 1.0 fora do diretor ou em erro. */
    static float daCena(@Nullable Entity alvo, @Nullable AuraSilhuetaPaleta paleta, float parcial) {
        try {
            if (alvo == null || !DiretorCliente.corpoSempre(alvo)) return 1.0F;
            double fov = DiretorCliente.fov(parcial);
            // Also rejects a NaN FOV.
            if (!(fov > 0.0)) return 1.0F;
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            Vec3 pes = alvo.m_20318_(parcial);
            double altura = alvo.m_20206_();
            // distância medida até a altura da câmera, limitada ao corpo
            double metricaEntidade = Math.max(0.0, Math.min(altura, camera.f_82480_ - pes.f_82480_));
            double cena = naTela(altura, camera.m_82554_(pes.m_82520_(0.0, metricaEntidade, 0.0)), fov);
            return opacidade(clareza(paleta), cena);
        } catch (RuntimeException naRenderizacao) {
            return 1.0F;
        }
    }}
