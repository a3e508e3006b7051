package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Tremores e sons dos momentos da mina, com a configuração do cliente.
 */
public final class GxTremor {

    private GxTremor() {}

    /** Intervalo mínimo entre pulsos, em milissegundos. */
    public static final long PULSO_MIN_MS = 3_000;

    /** Momentos que tremem: graus, duração em tiques, alcance perto/longe e som padrão. */
    public enum Momento {
        /**
         * Default sounds use the id@volume@pitch form read by Som.ler.
         */
        KATCHIN("katchin", 1.3, 28, 50, 220, "minecraft:block.respawn_anchor.deplete@1.0@0.5"),
        ERUPCAO("erupcao", 1.6, 36, 70, 280, "minecraft:block.end_portal.spawn@0.8@0.6"),
        ERUPCAO_PULSO("erupcao_pulso", 0.5, 14, 40, 200, "minecraft:entity.generic.explode@0.45@0.6"),
        DESABAMENTO("desabamento", 1.8, 40, 400, 600, "minecraft:entity.lightning_bolt.thunder@1.0@0.45"),
        DESABAMENTO_PULSO("desabamento_pulso", 0.5, 18, 400, 600, "minecraft:block.deepslate.break@1.0@0.4"),
        /** Sem som padrão. */
        VEIO_RARO("veio_raro", 0.45, 10, 6, 26, ""),
        ;

        public final String chave;
        public final double graus;
        public final int tiques;
        public final double perto;
        public final double longe;
        public final String somPadrao;

        Momento(String chave, double graus, int tiques, double perto, double longe, String som) {
            this.chave = chave;
            this.graus = graus;
            this.tiques = tiques;
            this.perto = perto;
            this.longe = longe;
            this.somPadrao = som;
        }

        public static Momento de(String chave) {
            for (Momento m : values()) if (m.chave.equals(chave)) return m;
            // Unknown keys give null.
            return null;
        }
    }

    /** Som a tocar: id, volume e tom. */
    public record Som(String id, float volume, float tom) {
        /** Lê {@code id@vol@tom} (vol 0–2, tom 0,5–2). Vazio, "nenhum", "off" ou "none" devolvem
         * {@code null}; id malformado também. Sem namespace, usa {@code minecraft:}. */
        public static Som ler(String s) {
            if (s == null) return null;
            // The text is lowercased before validation, so mixed-case ids pass.
            s = s.trim().toLowerCase(Locale.ROOT);
            if (s.isEmpty() || s.equals("nenhum") || s.equals("off") || s.equals("none")) return null;
            // Fields past the third are ignored.
            String[] p = s.split("@");
            String id = p[0].trim();
            if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
            if (!id.contains(":")) id = "minecraft:" + id;
            float vol = p.length > 1 ? num(p[1], 1.0F) : 1.0F;
            float tom = p.length > 2 ? num(p[2], 1.0F) : 1.0F;
            return new Som(id, Math.max(0F, Math.min(2F, vol)), Math.max(0.5F, Math.min(2F, tom)));
        }

        private static float num(String s, float def) {
            try {
                float v = Float.parseFloat(s.trim());
                // NaN and infinities also fall back to the default.
                return Float.isFinite(v) ? v : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static final class Config {
        public boolean ligado = true;
        /** Intensidade global (0–1). */
        public double intensidade = 1.0;
        /**
         * These arrays are indexed by Momento ordinal and sized from values().
         */
        private final Som[] sons = new Som[Momento.values().length];
        private final boolean[] definido = new boolean[Momento.values().length];

        /** Som a tocar no momento: o definido, ou o padrão do momento.
         */
        public Som som(Momento momento) {
            // A moment explicitly set to a null sound stays silent; definido is what separates
            // that from unset. The default is parsed again on every call.
            return definido[momento.ordinal()] ? sons[momento.ordinal()] : Som.ler(momento.somPadrao);
        }

        public void aplicar(Map<String, String> pares) {
            String onV = pares.get("on");
            // Any value other than "0" turns it on.
            if (onV != null) ligado = !onV.trim().equals("0");
            String kV = pares.get("k");
            if (kV != null) {
                try {
                    double v = Double.parseDouble(kV.trim());
                    // An out-of-range k is clamped. An unparsable or non-finite value leaves
                    // intensidade unchanged.
                    if (Double.isFinite(v)) intensidade = Math.max(0, Math.min(1, v));
                } catch (NumberFormatException ignorado) {
                }
            }
            Momento m = Momento.de(pares.getOrDefault("m", ""));
            // Needs both a known m and a som key. An empty som or "off" mutes that moment.
            if (m != null && pares.containsKey("som")) {
                sons[m.ordinal()] = Som.ler(pares.get("som"));
                definido[m.ordinal()] = true;
            }
        }

        /** Restaura os padrões (ligado, intensidade 1, sons padrão). */
        public void padrao() {
            ligado = true;
            intensidade = 1.0;
            Arrays.fill(definido, false);
            Arrays.fill(sons, null);
        }
    }

    /** Envelope: cheio até {@code a}, zero a partir de {@code b}, curva suave entre os dois
     * (smoothstep). */
    public static double queda(double m, double a, double b) {
        // If a ≥ b, these two checks return before the division, giving a hard step.
        if (m <= a) return 1;
        if (m >= b) return 0;
        double t = 1 - (m - a) / (b - a);
        // Example: a quarter of the way from a to b, t = 0.75 and the result is about 0.84.
        return t * t * (3 - 2 * t);
    }

    /** Fechamento (0–1): 0 a partir de 140, cresce até 1 aos 60. */
    public static double fechou(double dist) {
        // Example: a distance of 100 gives 0.5.
        return Math.max(0, Math.min(1, (140 - dist) / 80));
    }

    /** Multiplicador do pulso do Desabamento conforme a intensidade {@code k}: (0,5 + 0,7·k) / 0,5. */
    public static double forcaPulsoDesabamento(double k) {
        // k = 0 gives 1 and k = 1 gives 2.4. k is not clamped here.
        return (0.5 + 0.7 * k) / 0.5;
    }

    /** Intervalo (segundos) entre os pulsos do Desabamento: {@code 9 → 3,5 s} conforme a
     * intensidade (0–1). */
    public static double intervaloPulsoDesabamentoS(double k) {
        // k = 0.5 gives 6.25 s. k is not clamped, so k above 1 goes under 3.5 s.
        return 9.0 - 5.5 * k;
    }

    /** Intervalo (segundos) entre os pulsos da Erupção, entre 10 e 16, derivado da semente. */
    public static double intervaloPulsoErupcaoS(long semente) {
        // A deterministic hash of the seed, so the same seed always gives the same interval.
        return 10.0 + 6.0 * frac(Math.sin(semente * 12.9898 + 4.1) * 43758.5453);
    }

    /** Parte fracionária (sempre em [0,1)). */
    private static double frac(double x) {
        return x - Math.floor(x);
    }
}
