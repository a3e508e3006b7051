/*
 * Runs the rules for a joint strike whose charge bar fills from 0 to 1 while players hold. Each
 * player, keyed by uuid, sends hold or release requests through pedir. passo must then run each
 * tick with the current participant list. It advances the charge at a rate set by the fraction
 * holding and fixes the release time once the bar is full or the maximum hold time has passed.
 * After release, the impact and end times follow from soltaMs. participantes then lists the hands
 * that held long enough. Config values come in layers: built-in defaults, then the profile
 * override, then the boss override from BossesConfig.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.config.BossesConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Regras puras do golpe conjunto. A barra de carga sobe mais rapido quanto mais maos seguram e solta ao chegar em 100% ou ao
 * atingir o tempo maximo (seguraMaxMs). Um pedido so conta como segurando enquanto nao ficar mais velho que validadeMs.
 */
public final class GolpeConjuntoRegras {

    private GolpeConjuntoRegras() {
    }

    public static final class Config {
        public long seguraMinMs = 6000L;
        public long seguraMaxMs = 8000L;
        public long lancaMs = 1160L;
        public long depoisMs = 840L;
        public long validadeMs = 1500L;
        public long pedidoMinMs = 80L;
        public long participaMinMs = 1500L;
        public long cenaMs = -1L;
        public String noPonto = "";
        public double alvoFracao = -1.0;
        public double escala = 0.0;

        /** Valores padrao por perfil (mundial/universal) e por boss. */
        public static Config padrao(String base, String boss) {
            // In the universal profile the minimum and maximum hold times are equal, so the charge
            // rate is the same however many hands hold.
            Config c = new Config();
            if ("universal".equals(base)) {
                c.seguraMinMs = 7700L;
                c.seguraMaxMs = 7700L;
                c.lancaMs = 1100L;
                c.depoisMs = 5200L;
                c.cenaMs = 0L;
            }
            // A boss name not matched below keeps alvoFracao at -1 and escala at 0.
            if ("leviata".equals(boss)) {
                c.noPonto = "golpe_correntes";
                c.alvoFracao = 0.50;
                c.escala = 6.0;
            }
            if ("recorte".equals(boss)) {
                c.alvoFracao = 0.50;
                c.escala = 6.0;
            }
            if ("executor_vazio".equals(boss)) {
                c.alvoFracao = 0.88;
            }
            if ("voragem".equals(boss)) {
                c.noPonto = "golpe_correntes";
                c.alvoFracao = 0.50;
                c.escala = 6.0;
            }
            if ("relojoeiro".equals(boss)) {
                c.noPonto = "golpe_correntes";
                c.alvoFracao = 0.50;
                c.escala = 6.0;
            }
            if ("vigilia".equals(boss)) {
                c.alvoFracao = 0.50;
                c.escala = 6.0;
            }
            return c;
        }

        /**
         * Each lookup uses the value found so far as its default, so the most specific key wins.
         * The unprefixed key golpe_<sufixo> is read only for the mundial profile. Then come
         * golpe_<base>_<sufixo> and, when a boss is given, golpe_<boss>_<sufixo>.
         */
        private static double num(String boss, String base, String sufixo, double def) {
            double v = "mundial".equals(base) ? BossesConfig.numero("cena", "golpe_" + sufixo, def) : def;
            v = BossesConfig.numero("cena", "golpe_" + base + "_" + sufixo, v);
            return boss.isEmpty() ? v : BossesConfig.numero("cena", "golpe_" + boss + "_" + sufixo, v);
        }

        public static Config ler() {
            return ler("mundial", "");
        }

        /** Le a config do perfil "universal" ou, para qualquer outro valor, do perfil mundial, sem boss especifico. */
        public static Config ler(String base) {
            return ler(base, "");
        }

        /** Carrega os padroes, o override do perfil e o override final por boss. */
        public static Config ler(String base, String boss) {
            String perfil = "universal".equals(base) ? "universal" : "mundial";
            String alvo = boss == null ? "" : boss;
            Config d = padrao(perfil, alvo);
            Config c = new Config();
            // The 500 ms floor keeps the divisor in taxa positive. Clamping the maximum to at
            // least the minimum keeps the rate rising as more hands hold.
            c.seguraMinMs = Math.max(500L, (long) num(alvo, perfil, "segura_min_ms", d.seguraMinMs));
            c.seguraMaxMs = Math.max(c.seguraMinMs, (long) num(alvo, perfil, "segura_max_ms", d.seguraMaxMs));
            c.lancaMs = Math.max(100L, (long) num(alvo, perfil, "lanca_ms", d.lancaMs));
            c.depoisMs = Math.max(0L, (long) num(alvo, perfil, "depois_ms", d.depoisMs));
            c.cenaMs = Math.max(-1L, (long) num(alvo, perfil, "cena_ms", d.cenaMs));
            c.noPonto = BossesConfig.texto("cena", "golpe_" + perfil + "_no_ponto", d.noPonto);
            if (!alvo.isEmpty()) {
                c.noPonto = BossesConfig.texto("cena", "golpe_" + alvo + "_no_ponto", c.noPonto);
            }
            // alvoFracao is capped at 1.5 but has no lower bound, so the -1 default passes through
            // unchanged.
            c.alvoFracao = Math.min(1.5, num(alvo, perfil, "alvo_fracao", d.alvoFracao));
            c.escala = Math.max(0.0, Math.min(12.0, num(alvo, perfil, "escala", d.escala)));
            // These three are global keys only, with no profile or boss override. Their defaults
            // come from the field initializers, not from padrao.
            c.validadeMs = Math.max(300L, BossesConfig.inteiro("cena", "golpe_validade_ms", c.validadeMs));
            c.pedidoMinMs = Math.max(0L, BossesConfig.inteiro("cena", "golpe_pedido_min_ms", c.pedidoMinMs));
            c.participaMinMs = Math.max(0L, BossesConfig.inteiro("cena", "golpe_participa_ms", c.participaMinMs));
            return c;
        }
    }

    public static final class Mao {
        boolean ligada;
        /**
         * Half of Long.MIN_VALUE keeps agoraMs minus this from overflowing. A new hand therefore
         * fails the validity window and is never throttled on its first request.
         */
        long ultimoPedidoMs = Long.MIN_VALUE / 2;
        public long acumuladoMs;
    }

    public static final class Estado {
        public final Config cfg;
        public final long inicioMs;
        public long ultimoMs;
        public double carga;
        /**
         * -1 means the strike has not been released yet.
         */
        public long soltaMs = -1L;
        public int segurando;
        public int total;
        final Map<String, Mao> maos = new LinkedHashMap<>();

        public Estado(long inicioMs, Config cfg) {
            this.inicioMs = inicioMs;
            this.ultimoMs = inicioMs;
            this.cfg = cfg == null ? new Config() : cfg;
        }

        /** Usa a config padrao. */
        public Estado(long inicioMs) {
            this(inicioMs, new Config());
        }

        public boolean soltou() {
            return soltaMs >= 0;
        }

        public long impactoMs() {
            return soltaMs < 0 ? -1 : soltaMs + cfg.lancaMs;
        }

        public long fimMs() {
            // Before release, the end time assumes release at the hard deadline of inicioMs plus
            // seguraMaxMs.
            long solta = soltaMs < 0 ? inicioMs + cfg.seguraMaxMs : soltaMs;
            return solta + cfg.lancaMs + cfg.depoisMs;
        }

        public boolean segurandoAgora(String uuid, long agoraMs) {
            Mao m = maos.get(uuid);
            return m != null && m.ligada && agoraMs - m.ultimoPedidoMs <= cfg.validadeMs;
        }
    }

    public static boolean pedir(Estado e, String uuid, boolean segurando, long agoraMs) {
        if (e.soltou() || uuid == null) {
            return false;
        }
        Mao m = e.maos.computeIfAbsent(uuid, k -> new Mao());
        // A repeat of the current state inside pedidoMinMs is dropped, while a state change is
        // always accepted. With 80 ms, a hold at 1000 followed by another hold at 1050 returns
        // false, but a release at 1050 is taken.
        if (m.ligada == segurando && agoraMs - m.ultimoPedidoMs < e.cfg.pedidoMinMs) {
            return false;
        }
        m.ligada = segurando;
        m.ultimoPedidoMs = agoraMs;
        return true;
    }

    public static boolean passo(Estado e, Collection<String> participantes, long agoraMs) {
        if (e.soltou()) {
            return false;
        }
        // A clock that goes backwards gives dt 0 instead of draining the charge.
        long dt = Math.max(0L, agoraMs - e.ultimoMs);
        e.ultimoMs = agoraMs;
        int seg = 0;
        for (String uuid : participantes) {
            if (e.segurandoAgora(uuid, agoraMs)) {
                seg++;
                // Only time spent holding while listed as a participant accumulates toward
                // participaMinMs.
                e.maos.get(uuid).acumuladoMs += dt;
            }
        }
        e.segurando = seg;
        e.total = participantes.size();

        // Hands that are holding but missing from participantes are not counted. An empty list
        // gives the slowest rate.
        double pct = e.total == 0 ? 0.0 : (double) seg / e.total;
        double taxa = taxa(e.cfg, pct);
        double projetado = e.carga + taxa * dt;

        long deadline = e.inicioMs + e.cfg.seguraMaxMs;
        if (projetado >= 1.0 || agoraMs >= deadline) {
            long solta;
            if (projetado >= 1.0 && taxa > 0) {
                // This works back to the moment inside the tick when the bar crossed 1. Example:
                // carga 0.9, taxa 1/6000, dt 1200 gives projetado 1.1. The overshoot 0.1 divided
                // by the rate is 600 ms, so solta is agoraMs minus 600.
                solta = agoraMs - (long) Math.floor((projetado - 1.0) / taxa);
            } else {
                solta = agoraMs;
            }
            // The release time is clamped between the start and the deadline, so a late tick
            // cannot place it past seguraMaxMs.
            e.soltaMs = Math.min(deadline, Math.max(e.inicioMs, solta));
            e.carga = 1.0;
            return true;
        }
        e.carga = projetado;
        return false;
    }

    /** Taxa de carga (por ms) com a fracao {@code pct} das maos segurando - interpolacao linear entre 1/seguraMaxMs e 1/seguraMinMs. */
    public static double taxa(Config cfg, double pct) {
        double c = Math.max(0.0, Math.min(1.0, pct));
        // With the defaults, half the hands holding gives 0.5/8000 + 0.5/6000, about 1.458e-4 per
        // ms, which is roughly 6857 ms to fill from empty.
        return (1.0 - c) / cfg.seguraMaxMs + c / cfg.seguraMinMs;
    }

    public static List<String> participantes(Estado e) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Mao> en : e.maos.entrySet()) {
            // A hand is kept even if it is no longer in the current participant list or has
            // stopped holding. The result follows insertion order.
            if (en.getValue().acumuladoMs >= e.cfg.participaMinMs) {
                out.add(en.getKey());
            }
        }
        return out;
    }

    public static int segundosRestantes(Estado e, long agoraMs) {
        if (e.soltou()) {
            return 0;
        }
        // This uses the segurando and total counts stored by the last passo, not live request
        // state.
        double taxa = taxa(e.cfg, e.total == 0 ? 0.0 : (double) e.segurando / e.total);
        // The 1e-9 floor prevents division by zero when the rate is zero.
        long leftCharge = (long) ((1.0 - e.carga) / Math.max(1e-9, taxa));
        long deadline = e.inicioMs + e.cfg.seguraMaxMs;
        // The remaining time never runs past the hard deadline, even when charging would take
        // longer.
        long left = Math.min(deadline, agoraMs + leftCharge) - agoraMs;
        // This rounds up, so 1 ms left shows as 1 second, and a past deadline shows 0.
        return (int) Math.max(0L, (long) Math.ceil(left / 1000.0));
    }

    public static boolean barraParada(BossFase fase) {
        return fase == BossFase.GOLPE_CONJUNTO;
    }
}
