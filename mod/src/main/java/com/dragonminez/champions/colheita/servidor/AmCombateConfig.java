/*
 * Holds the combat settings as public mutable fields with built-in defaults: four nested sections
 * (Salva, Desvie, Rei, Marcos), a global switch and taxaPor10s. normalizar repairs whatever the
 * fields hold. It replaces null sections, a null rule map and a null mark array, then clamps every
 * number into a fixed range. Doubles go through fin, which falls back to the default for NaN or
 * infinity. Boolean fields are left untouched. It works in place and returns the same instance, so
 * a load can be chained straight into it.
 */
package com.dragonminez.champions.colheita.servidor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AmCombateConfig {

    public boolean ativo = true;

    // ========== A Salva ==========
    public static final class Salva {
        public boolean ativo = true;
        public double janelaSegundos = 1.8;
        public double folgaSegundos = 0.3;
        public double primeiraSegundos = 12.0;
        public double intervaloMinSegundos = 16.0;
        public double intervaloMaxSegundos = 22.0;
        public double escalaMinimaGuardiao = 0.6;
        public double primeiraAuroraSegundos = 15.0;
        public double intervaloMinAurora = 18.0;
        public double intervaloMaxAurora = 26.0;
        public double escalaMinimaAurora = 0.65;
        public boolean noAtordoado = true;
        public double janelaAgoraSegundos = 2.0;
        public double golpesPorParticipante = 1.0;
        public double multAgora = 2.0;
        public double tetoFracaoVida = 0.06;
        public double pisoFracaoVida = 0.02;
        // guarda quebrada
        public double quebraFracao = 0.4;
        public int quebraMinimo = 2;
        public double quebraSegundos = 2.5;
        public double travaSegundos = 0.7;
        public double lumesPorParticipante = 1.5;
        public double tetoFracaoAurora = 0.04;
        public double atrasoPunhoSegundos = 4.0;
        public double margemArea = 6.0;
        public double afastarSegundos = 3.5;
        public double adiarSegundos = 1.5;
        public double visualAtrasoSegundos = 0.15;
        public double impactoSegundos = 0.6;
    }

    public Salva salva = new Salva();

    // ========== O Desvie ==========
    public static final class Desvie {
        public boolean ativo = true;
        public boolean protegeGuardiao = true;
        public boolean protegeRei = true;
        public double margemSegundos = 0.15;
        public double minimoSegundos = 0.4;
        public double margemArea = 1.2;
        // golpe -> regra do desvie
        public Map<String, String> golpes = new LinkedHashMap<>(Map.of(
                "ceifa",       "alterna",
                "arremesso",   "alterna",
                "marca",       "sempre",
                "eclipse",     "final",
                "chicote",     "alterna",
                "giro",        "nunca",
                "lanternas",   "sempre",
                "lua",         "final"));
        public double raioFinal = 6.0;
        public double cobreDepoisSegundos = 0.25;
        public double cobreArremessoSegundos = 0.65;
        public double cobreGiroSegundos = 0.9;
        public boolean golpesDoRei = true;
    }

    public Desvie desvie = new Desvie();

    // ========== O Rei ==========
    public static final class Rei {
        public boolean ativo = true;
        public double primeiraSegundos = 24.0;
        public double intervaloMinSegundos = 26.0;
        public double intervaloMaxSegundos = 34.0;
        public double escalaMinima = 0.65;
        public double raio = 9.0;
        public double avisoSegundos = 1.8;
        public double afastarSegundos = 4.0;
        public int variacoes = 3;
    }

    public Rei rei = new Rei();

    // ========== Marcos da luta ==========
    public static final class Marcos {
        public boolean ativo = true;
        /**
         * normalizar sorts these fractions and keeps each in [0.01, 0.99].
         */
        public double[] em = {0.33, 0.66};
        public double afastarSegundos = 3.5;
    }

    public Marcos marcos = new Marcos();

    /**
     * normalizar clamps this to 4..1000. Being an int, it needs no finiteness check.
     */
    public int taxaPor10s = 40;

    // Limita v a [min, max]; um valor não finito vira o padrão.
    static double fin(double v, double def, double min, double max) {
        // NaN and both infinities return def as given, before any clamping.
        if (!Double.isFinite(v)) return def;
        // Example: fin(12.0, 1.8, 0.5, 10.0) gives 10.0 and fin(0.2, 1.8, 0.5, 10.0) gives 0.5. A
        // finite v always ends in [min, max] when min <= max.
        return Math.max(min, Math.min(max, v));
    }

    AmCombateConfig normalizar() {
        // Sections are repaired first because every later step dereferences them. A null section
        // gets all of its defaults.
        if (salva == null) salva = new Salva();
        if (desvie == null) desvie = new Desvie();
        if (rei == null) rei = new Rei();
        if (marcos == null) marcos = new Marcos();

        Salva s = salva;
        s.janelaSegundos = fin(s.janelaSegundos, 1.8, 0.5, 10.0);
        s.folgaSegundos = fin(s.folgaSegundos, 0.3, 0.0, 2.0);
        s.primeiraSegundos = fin(s.primeiraSegundos, 12.0, 0.0, 600.0);
        s.intervaloMinSegundos = fin(s.intervaloMinSegundos, 16.0, 4.0, 600.0);
        // The floor is the already clamped minimum, so finite input keeps max >= min. With min 30
        // and max 20, max becomes 30.
        s.intervaloMaxSegundos = fin(s.intervaloMaxSegundos, 22.0, s.intervaloMinSegundos, 600.0);
        s.escalaMinimaGuardiao = fin(s.escalaMinimaGuardiao, 0.6, 0.2, 1.0);
        s.primeiraAuroraSegundos = fin(s.primeiraAuroraSegundos, 15.0, 0.0, 600.0);
        s.intervaloMinAurora = fin(s.intervaloMinAurora, 18.0, 4.0, 600.0);
        // Same pairing as intervaloMaxSegundos: the clamped intervaloMinAurora is the floor.
        s.intervaloMaxAurora = fin(s.intervaloMaxAurora, 26.0, s.intervaloMinAurora, 600.0);
        s.escalaMinimaAurora = fin(s.escalaMinimaAurora, 0.65, 0.2, 1.0);
        s.janelaAgoraSegundos = fin(s.janelaAgoraSegundos, 2.0, 0.5, 10.0);
        s.golpesPorParticipante = fin(s.golpesPorParticipante, 1.0, 0.0, 20.0);
        s.multAgora = fin(s.multAgora, 2.0, 0.0, 10.0);
        s.tetoFracaoVida = fin(s.tetoFracaoVida, 0.06, 0.0, 0.5);
        // The floor here is 0.001 rather than 0, so pisoFracaoVida stays positive.
        s.pisoFracaoVida = fin(s.pisoFracaoVida, 0.02, 0.001, 0.5);
        s.quebraFracao = fin(s.quebraFracao, 0.4, 0.0, 1.0);
        // An int clamped directly to 1..1000 without fin.
        s.quebraMinimo = Math.max(1, Math.min(1000, s.quebraMinimo));
        s.quebraSegundos = fin(s.quebraSegundos, 2.5, 0.0, 10.0);
        s.travaSegundos = fin(s.travaSegundos, 0.7, 0.0, 5.0);
        s.lumesPorParticipante = fin(s.lumesPorParticipante, 1.5, 0.0, 1000.0);
        s.tetoFracaoAurora = fin(s.tetoFracaoAurora, 0.04, 0.0, 0.5);
        s.atrasoPunhoSegundos = fin(s.atrasoPunhoSegundos, 4.0, 0.0, 60.0);
        s.margemArea = fin(s.margemArea, 6.0, 0.0, 64.0);
        s.afastarSegundos = fin(s.afastarSegundos, 3.5, 0.0, 60.0);
        // adiarSegundos can't drop below 0.25.
        s.adiarSegundos = fin(s.adiarSegundos, 1.5, 0.25, 30.0);
        s.visualAtrasoSegundos = fin(s.visualAtrasoSegundos, 0.15, 0.0, 2.0);
        s.impactoSegundos = fin(s.impactoSegundos, 0.6, 0.0, 3.0);

        Desvie d = desvie;
        // A null map becomes empty rather than the eight default rules, so no golpe then has a
        // rule.
        if (d.golpes == null) d.golpes = new LinkedHashMap<>();
        // Only values change. A null rule becomes "nunca", and the rest are trimmed and
        // lower-cased, so " Sempre " turns into "sempre". Keys stay as written, and unrecognized
        // rules are kept. replaceAll works on the default map because it is a LinkedHashMap copy,
        // not the immutable Map.of, which would throw.
        d.golpes.replaceAll((k, v) -> v == null ? "nunca" : v.trim().toLowerCase(Locale.ROOT));
        d.margemSegundos = fin(d.margemSegundos, 0.15, 0.0, 1.0);
        d.minimoSegundos = fin(d.minimoSegundos, 0.4, 0.05, 5.0);
        d.margemArea = fin(d.margemArea, 1.2, 0.0, 16.0);
        d.raioFinal = fin(d.raioFinal, 6.0, 0.0, 64.0);
        d.cobreDepoisSegundos = fin(d.cobreDepoisSegundos, 0.25, 0.0, 3.0);
        d.cobreArremessoSegundos = fin(d.cobreArremessoSegundos, 0.65, 0.0, 3.0);
        d.cobreGiroSegundos = fin(d.cobreGiroSegundos, 0.9, 0.0, 3.0);

        Rei r = rei;
        r.primeiraSegundos = fin(r.primeiraSegundos, 24.0, 0.0, 600.0);
        r.intervaloMinSegundos = fin(r.intervaloMinSegundos, 26.0, 6.0, 600.0);
        // Same pairing again: the clamped intervaloMinSegundos of Rei is the floor for the
        // maximum.
        r.intervaloMaxSegundos = fin(r.intervaloMaxSegundos, 34.0, r.intervaloMinSegundos, 600.0);
        r.escalaMinima = fin(r.escalaMinima, 0.65, 0.2, 1.0);
        r.raio = fin(r.raio, 9.0, 2.0, 40.0);
        r.avisoSegundos = fin(r.avisoSegundos, 1.8, 0.5, 10.0);
        r.afastarSegundos = fin(r.afastarSegundos, 4.0, 0.0, 60.0);
        // variacoes stays in 1..9.
        r.variacoes = Math.max(1, Math.min(9, r.variacoes));

        Marcos m = marcos;
        // A null array becomes empty, leaving no marks.
        if (m.em == null) m.em = new double[0];
        Arrays.sort(m.em);
        // Sorting runs before clamping. Example: {0.66, 1.2, 0.33} sorts to {0.33, 0.66, 1.2} and
        // clamps to {0.33, 0.66, 0.99}.
        for (int i = 0; i < m.em.length; i++) m.em[i] = fin(m.em[i], 0.5, 0.01, 0.99);
        m.afastarSegundos = fin(m.afastarSegundos, 3.5, 0.0, 60.0);

        taxaPor10s = Math.max(4, Math.min(1000, taxaPor10s));
        return this;
    }
}
