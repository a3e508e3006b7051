/*
 * Plays a scene's timed sounds and music as scene time advances. The constructor keeps only
 * allowed sounds, turns them into cues, and sorts them and the music by start time. passo walks
 * two cursors forward, firing each entry once when its time is reached. calar stops every cue
 * tagged with this instance's dono and fades out the music.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.SomDaCena;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class CenaSom {

    private static final String MUSICA = "sf9_cena";

    private record Deixa(double t, ChampionsUltimateTimeline.Cue cue, Vec3 pos) {
    }

    private final List<Deixa> deixas = new ArrayList<>();
    private final List<CenaRof.Musica> musicas;
    /**
     * Random per-instance tag, so calar stops only this scene's sounds.
     */
    private final java.util.UUID dono = java.util.UUID.randomUUID();
    private int proxima;

    private int faixa;
    /**
     * Fade-out length in seconds of the current track, used when a scheduled stop is reached.
     */
    private double sai = 1.0D;
    private boolean tocando;

    /**
     * Scene time at which the fade-out should begin; a negative value means none is scheduled.
     */
    private double calaEm = -1.0D;

    CenaSom(CenaRof rof) {
        for (CenaRof.Som som : rof.sons()) {
            if (!SonsDivinos.permitido(som.id())) {
                continue;
            }
            ChampionsUltimateTimeline.Cue cue = SonsDivinos.deixa(
                    (int) Math.round(som.t()), som.id(), som.volume(), som.tom(), som.ate());
            // Ordering uses the cue's rounded tick rather than the raw time.
            deixas.add(new Deixa(cue.tick(), cue, som.pos()));
        }
        deixas.sort((a, b) -> Double.compare(a.t, b.t));
        musicas = new ArrayList<>(rof.musicas());
        musicas.sort((a, b) -> Double.compare(a.t(), b.t()));
    }

    void passo(double agora, Vec3 ouvinte) {
        while (proxima < deixas.size() && deixas.get(proxima).t <= agora) {
            Deixa deixa = deixas.get(proxima);
            // Cues more than 10 units behind are skipped but still consumed, so a late frame does
            // not replay a backlog.
            if (agora - deixa.t <= 10.0D) {

                ChampionsUltimateTimeline.Cue cue = deixa.cue;
                if (deixa.pos != null) {
                    // Distance falloff is 1.15 minus distance over 48, held between 0.25 and 1, so
                    // at distance 24 it is 0.65; the scaled volume never drops below 0.01.
                    double f = Math.max(0.25D, Math.min(1.0D, 1.15D - deixa.pos.m_82554_(ouvinte) / 48.0D));
                    cue = new ChampionsUltimateTimeline.Cue(cue.tick(), cue.kind(), cue.index(), cue.sound(),
                            (float) Math.max(0.01D, cue.volume() * f), cue.pitch());
                }
                SomDaCena.tocar(cue, null, true, dono);
            }
            proxima++;
        }

        if (tocando && calaEm >= 0.0D && agora >= calaEm) {
            parar(sai);
            calaEm = -1.0D;
        }
        while (faixa < musicas.size() && musicas.get(faixa).t() <= agora) {
            CenaRof.Musica m = musicas.get(faixa);
            // Lateness is divided by 20 and added to inicioS, so a track reached late starts
            // further in; the fade lengths go the other way, multiplied by 20.
            double deslocado = Math.max(0.0D, agora - m.t()) / 20.0D;
            com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente.comando(
                    com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi.tocar(
                            MUSICA, m.evento(), m.inicioS() + deslocado,
                            0.0D, 0.0D, 0.0D,
                            m.volume(),

                            (int) Math.round(m.entraS() * 20.0D),
                            (int) Math.round(m.saiS() * 20.0D),
                            0.0D, 0.0D));
            tocando = true;
            sai = m.saiS();
            // The fade-out starts saiS*20 before ate so that it ends at ate; e.g. ate 400 and saiS
            // 2 start it at 360. An ate of zero or less leaves the track without a scheduled stop.
            calaEm = m.ate() > 0.0D ? m.ate() - m.saiS() * 20.0D : -1.0D;
            faixa++;
        }
    }

    private void parar(double cair) {
        com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente.parar(
                MUSICA, (float) Math.max(0.05D, cair));
        tocando = false;
    }

    void calar(double cair) {

        SomDaCena.calar(dono);
        if (tocando) {
            parar(cair);
        }
    }
}
