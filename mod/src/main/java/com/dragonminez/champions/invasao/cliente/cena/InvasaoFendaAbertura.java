/*
 * Builds and drives the rift in the invasion's opening cinematic: criar makes a FendaFx instance
 * coloured by faction, and desenhar refills its state from the cinematic timeline at time t before
 * rendering it.
 */
package com.dragonminez.champions.invasao.cliente.cena;

import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaFx;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicTimeline;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.joml.Matrix4f;

public final class InvasaoFendaAbertura {

    public static FendaFx.Instancia criar(
            double[] c, double[] x, double[] y, double[] z, double r,
            int semente, GalacticCinematicTimeline.Faccao f) {
        FendaFx.Cor cor = f.nome().equals("cooler")
                ? new FendaFx.Cor(0xD8283C, 0xFFC8BC, 0x3D0618, 0xFF7A62)
                : new FendaFx.Cor(f.brilho(), f.raio(), f.fundo(), f.miolo());
        return new FendaFx.Instancia("invasao_abertura", c, x, y, z, r, semente, cor, false);
    }

    public static boolean desenhar(
            FendaFx.Instancia i, RenderTarget alvo, Matrix4f vista, Matrix4f proj,
            double[] olho, float t, boolean rompe, boolean pack) {
        // Returns false without touching the state when FendaFx reports the instance unavailable.
        if (!FendaFx.disponivel(i)) return false;
        FendaEstado e = i.estado;
        // Clearing first keeps fields not set below from carrying over between calls.
        e.limpar();
        e.t = t;
        // rompe pins g and onda at 1, runs dtR from 30 and turns off the star and centre glow;
        // otherwise dtR stays at -1 until 7.75 s.
        e.g = rompe ? 1 : GalacticCinematicTimeline.racha(t);
        e.tq = GalacticCinematicTimeline.tique(t);
        e.ins = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_INSPIRA, t);
        e.dtR = rompe ? 30.0f + t
                : t >= 7.75f
                ? t - 7.75f : -1;
        e.onda = rompe ? 1 : GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_ONDA, t);
        e.clar = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_CLARAO, t);
        // The star flash between 1.75 and 2.6 s climbs toward 0.5; for example, t = 2.0 gives 0.5
        // × (1 − e^−3) ≈ 0.48.
        e.estrela = rompe ? 0 : t >= 1.75f && t < 2.6f
                ? 0.5 * (1 - Math.exp(-(t - 1.75) * 12.0)) : 0;
        e.estrelaTam = 0.06;
        e.respira = Math.sin(t * 1.6) * 0.5;
        e.brilhoCentro = t < 8.55 && !rompe ? 1 : 0;
        e.forca = 0.85;
        e.arcosN = 5;
        return FendaFx.desenharCenario(alvo, i, vista, proj, olho, pack);
    }

    private InvasaoFendaAbertura() {}
}
