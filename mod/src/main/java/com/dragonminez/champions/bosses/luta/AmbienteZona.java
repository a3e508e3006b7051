/*
 * Works out how strongly a player's environment should blend toward the boss_brasa theme during a
 * world boss event. valor scans the service's events and keeps only MUNDIAL events in the player's
 * level that have a center. It multiplies a factor from the event phase's timing by a factor from
 * the player's distance to the zone. The first event above a small threshold sets the result, and
 * the theme is registered lazily at that point. Config is re-read from BossesConfig on each call
 * that finds a matching event.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import net.minecraft.server.level.ServerPlayer;

public final class AmbienteZona {

    public static final String TEMA = "boss_brasa";

    /**
     * volatile so that the unsynchronized first check in garantirTema sees the flag set inside the
     * lock.
     */
    private static volatile boolean temaFeito;

    private AmbienteZona() {}

    public static final class Config {
        public long antesMs = 120_000L;
        public long impactoMs = 2_250L;
        public double presagioK = 0.42;
        public double folga = 16.0;
        public double some = 64.0;

        /**
         * Values are clamped as they are read. some is floored at 1 because kDaDistancia divides
         * by it, and presagioK is kept within [0, 1].
         */
        public static Config ler() {
            Config config = new Config();
            config.antesMs = Math.max(0L, BossesConfig.inteiro("cena", "ceu_antes_ms", config.antesMs));
            config.impactoMs = Math.max(0L, BossesConfig.inteiro("cena", "queda_impacto_ms", config.impactoMs));
            config.presagioK = Math.max(0.0, Math.min(1.0, BossesConfig.numero("cena", "ceu_presagio_k", config.presagioK)));
            config.folga = Math.max(0.0, BossesConfig.numero("cena", "ceu_folga", config.folga));
            config.some = Math.max(1.0, BossesConfig.numero("cena", "ceu_some", config.some));
            return config;
        }
    }

    /**
     * Double-checked: the theme is registered only if no theme with this id exists yet, and the
     * flag stops later calls from taking the lock.
     */
    public static void garantirTema() {
        if (temaFeito) return;
        synchronized (AmbienteZona.class) {
            if (temaFeito) return;
            if (AmbienteTema.porId(TEMA) == null) {
                AmbienteTema.registrar(new AmbienteTema.Builder(TEMA)
                        .ceu(AmbienteTema.rgb(0x2C2428), AmbienteTema.rgb(0x6A3F33),
                                AmbienteTema.rgb(0xB0603E), AmbienteTema.rgb(0xE8743A),
                                AmbienteTema.rgb(0x1C1412))
                        .dia(AmbienteTema.rgb(0x7A4A3A), AmbienteTema.rgb(0xC06E48))
                        .nevoa(AmbienteTema.rgb(0x8A5038), 0.10f, 0.92f)
                        .filtro(new float[]{0.94f, 0.80f, 0.70f},
                                AmbienteTema.rgb(0x1A0806), AmbienteTema.rgb(0xFF8A4A), AmbienteTema.rgb(0x4A2E2A))
                        .camadas(false, false, false, false, false, false, false, false, false)
                        .build());
            }
            temaFeito = true;
        }
    }

    public static AmbienteTema.Valor valor(ServerPlayer jogador) {
        if (jogador == null || !BossesChave.ligada()) return null;
        long agora = BossesServico.agoraMs();
        Config config = null;
        for (EventoBoss ev : BossesServico.eventos()) {
            // The square root of m_20238_(ev.centro) is used below as the distance from the event
            // center.
            if (ev.categoria != BossCategoria.MUNDIAL || ev.nivel == null || ev.nivel != jogador.m_9236_() || ev.centro == null) continue;
            if (config == null) config = Config.ler();
            float kFase = kDaFase(config, ev.fase, ev.faseInicioMs, ev.faseFimMs, agora);
            // Weights of 0.005 or less count as no effect, and the next event is tried.
            if (kFase <= 0.005f) continue;
            double dist = Math.sqrt(jogador.m_20238_(ev.centro));
            float k = kFase * kDaDistancia(config, dist, ev.raioZona);
            if (k <= 0.005f) continue;
            garantirTema();
            // The first qualifying event wins, with its weight capped at 1.
            return new AmbienteTema.Valor(TEMA, Math.min(1.0f, k));
        }
        return null;
    }

    /**
     * t is the number of seconds since the phase began.
     */
    public static float kDaFase(Config config, BossFase fase, long inicioMs, long fimMs, long agoraMs) {
        double t = (agoraMs - inicioMs) / 1000.0;
        return switch (fase) {
            case PRESSAGIO -> {
                double falta = (fimMs - agoraMs) / 1000.0;
                double antes = config.antesMs / 1000.0;
                // Zero until the last antesMs of the phase, then rising to presagioK. With 120 s
                // and 60 s left, su(0.5) = 0.5 gives 0.21.
                if (falta >= antes || antes <= 0.0) yield 0.0f;
                yield (float) (config.presagioK * su(1.0 - Math.max(0.0, falta) / antes));
            }
            case QUEDA -> {
                double imp = Math.max(0.001, config.impactoMs / 1000.0);
                // Ramps from presagioK to 0.75 over the impact time, then to 1.0 over a further
                // 1.4 s.
                if (t <= imp) yield (float) (config.presagioK + (0.75 - config.presagioK) * su(t / imp));
                yield (float) (0.75 + 0.25 * su((t - imp) / 1.4));
            }
            case LUTA, SELANDO, GOLPE_CONJUNTO -> 1.0f;
            // Starts at 1, sinks toward 0.04 between 0.15 s and 1.7 s, then fades to zero by 3.0
            // s.
            case RASTRO -> (float) ((0.04 + 0.96 * (1.0 - su((t - 0.15) / 1.55))) * (1.0 - su((t - 1.7) / 1.3)));
            case FUGA -> (float) (1.0 - su(t / 6.0));
            default -> 0.0f;
        };
    }

    public static float kDaDistancia(Config config, double dist, float raio) {
        // Full weight within raio + folga, falling to zero over the next `some` blocks. With raio
        // 50, folga 16 and some 64, distance 98 gives u = 0.5 and a weight of 0.5.
        double u = (dist - (raio + config.folga)) / config.some;
        return (float) (1.0 - su(u));
    }

    // smoothstep, with the input clamped to [0, 1]
    private static double su(double u) {
        u = u < 0 ? 0 : (u > 1 ? 1 : u);
        return u * u * (3 - 2 * u);
    }
}
