/*
 * Evaluates one attack's timeline at a tick into a caller-supplied KiEstado. avaliar derives a
 * visual time that excludes type 3 pauses and samples every track through trilha. It then resets
 * the event outputs and applies each event by type, several shaped by impulso.
 */
package com.dragonminez.champions.client.ki;

/**
 * Avalia as trilhas e os eventos de um ataque num tick, gravando o resultado num
 * estado reutilizável.
 */
public final class KiAvaliador {
    private KiAvaliador() {
    }

    /**
     * Interpola uma trilha de triplas (tick, valor, modo). Modo 0 suaviza, 2 segura o
     * valor anterior, os demais interpolam linearmente.
     */
    public static double trilha(float[] f, double tick) {
        // The array is read as flat triples, at least one of them; leftovers past a multiple of
        // three are ignored.
        final int n = f.length / 3;
        if (tick <= f[0]) {
            return f[1];
        }
        if (tick >= f[(n - 1) * 3]) {
            return f[(n - 1) * 3 + 1];
        }
        int i = 0;
        // Linear scan for the segment whose end tick is the first at or past tick; the mode comes
        // from that end keyframe.
        while (i < n - 1 && tick > f[(i + 1) * 3]) {
            i++;
        }
        final double t0 = f[i * 3];
        final double v0 = f[i * 3 + 1];
        final double t1 = f[(i + 1) * 3];
        final double v1 = f[(i + 1) * 3 + 1];
        final double modo = f[(i + 1) * 3 + 2];
        final double k = (tick - t0) / Math.max(t1 - t0, 1.0e-6);
        if (modo == 2.0) {
            return v0;
        }
        // With (0,0,·) and (10,4,0) at tick 2.5, k=0.25 and smoothstep gives 0.15625, so 0.625; a
        // linear mode gives 1.0 and mode 2 gives 0.
        return v0 + (v1 - v0) * (modo == 0.0 ? k * k * (3.0 - 2.0 * k) : k);
    }

    static double impulso(double tick, KiDados.Evento ev) {
        final double d = tick - ev.tick;
        if (d < 0.0 || d > ev.dur) {
            return 0.0;
        }
        // Rises linearly over the first 0.8 ticks, then falls quadratically to zero at the end:
        // dur=10, d=5 gives 1×0.5×0.5=0.25.
        final double k = d / ev.dur;
        return Math.min(1.0, d / 0.8) * (1 - k) * (1 - k);
    }

    /**
     * Avalia {@code a} no instante {@code tick} dentro de {@code e}, que é reaproveitado.
     * Devolve-o para conveniência.
     */
    public static KiEstado avaliar(KiDados.Ataque a, double tick, KiEstado e) {
        final KiDados.Evento[] evs = a.eventos;
        double tV = tick;
        e.pausa = 0.0;
        // Eventos tipo 3 descontam sua duração do tempo visual e marcam a pausa enquanto duram.
        for (KiDados.Evento ev : evs) {
            if (ev.tipo != 3) {
                continue;
            }
            // An event at tick 20 lasting 10 gives tV=20 with pausa 1 at tick 25, and tV=30 at
            // tick 40.
            if (tick >= ev.tick + ev.dur) {
                tV -= ev.dur;
            } else if (tick >= ev.tick) {
                tV -= tick - ev.tick;
                e.pausa = 1.0;
            }
        }
        e.tick = tick;
        e.s = tV / 20.0;
        // a.trilhas must hold at least N_TRILHAS tracks; tracks 29 and 30 give the base that type
        // 2 and type 4 events add to.
        for (int i = 0; i < KiDados.N_TRILHAS; i++) {
            e.v[i] = trilha(a.trilhas[i], tick);
        }
        e.tremor = e.v[29];
        e.fov = e.v[30];
        // Reset on every call because e is reused; surtoLarg and the explosion and pillar sizes
        // keep old values until their event is active.
        e.clarao = 0.0;
        e.impacto = 0.0;
        e.impactoFase = 0.0;
        e.linhas = 0.0;
        e.dentro = 0.0;
        e.surtoX = -1000.0;
        e.surtoAmp = 0.0;
        e.explosaoT0 = -1.0;
        e.pilarT0 = -1.0;
        for (KiEstado.Anel an : e.aneis) {
            an.ativo = false;
        }
        int anel = 0;
        for (KiDados.Evento ev : evs) {
            switch (ev.tipo) {
                case 0 -> {
                    final double d = tick - ev.tick;
                    if (d >= 0.0 && d < ev.dur) {
                        e.impacto = 1.0;
                        // Phase 0 covers the first 45% of the event and phase 1 the rest: with dur
                        // 20, any d below 9 is phase 0.
                        e.impactoFase = d < ev.dur * 0.45 ? 0.0 : 1.0;
                    }
                }
                case 1 -> e.clarao = Math.max(e.clarao, ev.forca * impulso(tick, ev));
                case 2 -> e.tremor += ev.forca * impulso(tick, ev);
                case 4 -> e.fov += ev.forca * impulso(tick, ev);
                case 5 -> {
                    final double d = (tV - ev.tick) / 20.0;
                    final double vida = ev.onde == 0 ? 0.55 : ev.onde == 1 ? 0.5 : 0.75;
                    // Rings age by pause-adjusted seconds and fill slots in event order; active
                    // rings beyond the array length are dropped.
                    if (d >= 0.0 && d < vida && anel < e.aneis.length) {
                        final KiEstado.Anel an = e.aneis[anel++];
                        an.ativo = true;
                        an.idade = d;
                        an.vida = vida;
                        an.explosao = ev.onde == 2;
                        an.surto = ev.onde == 1;
                        an.semente = ev.tick * 0.618;
                    }
                }
                case 6 -> {
                    final double d = (tV - ev.tick) / 20.0;
                    if (d >= 0.0 && d < 3.0) {
                        // Later active events overwrite earlier ones; at d=1s the front sits at
                        // vel and the amplitude is forca×e^-0.9, about 0.41 forca.
                        e.surtoX = d * ev.vel;
                        e.surtoAmp = ev.forca * Math.exp(-d * 0.9);
                        e.surtoLarg = ev.larg;
                    }
                }
                case 7 -> {
                    if (tick >= ev.de && tick < ev.ate) {
                        e.dentro = 1.0;
                    }
                }
                case 8 -> {
                    if (tick >= ev.tick) {
                        e.explosaoT0 = ev.tick / 20.0;
                        e.explosaoEscala = ev.escala;
                        e.explosaoVida = ev.vida;
                    }
                }
                case 9 -> {
                    if (tick >= ev.tick) {
                        e.pilarT0 = ev.tick / 20.0;
                        e.pilarDur = ev.dur / 20.0;
                        e.pilarAltura = ev.altura;
                    }
                }
                case 10 -> e.linhas = Math.max(e.linhas, ev.forca * impulso(tick, ev));
                default -> {
                }
            }
        }
        return e;
    }
}
