/*
 * Holds the room tuning numbers as a tree of public, mutable nested classes whose field
 * initialisers are the defaults. DADOS loads an instance from the jar or config folder, and
 * atual() hands it out after completar() has put defaults back into null sub-objects and into null
 * or empty arrays and maps. If loading yields null, atual() returns a fresh default instance
 * instead. pesos builds the insertion-ordered weight maps used as defaults for room, variant and
 * challenge draws.
 */
package com.dragonminez.champions.realidades.salas;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Números das salas, lidos do jar/config com padrões para o que faltar.
 */
public final class SalasConfig {

    // --- modelos ----------------------------------------------------------------

    /** Multiplicadores de atributos dos inimigos. */
    public static final class Mult {
        public double vida = 1.0;
        public double danoCorpo = 1.0;
        public double danoKi = 1.0;
        public double defesa = 1.0;
        public double bp = 1.0;
        public double vel = 1.0;
        public int ai = 2;

        public Mult() {}

        /**
         * Positional order is vida, danoCorpo, danoKi, defesa, bp, vel, ai, so swapping arguments
         * silently changes stats. For example, the elite default new Mult(3.0, 1.5, 1.5, 1.3, 1.5,
         * 1.0, 3) triples life, raises both damage kinds by half and sets ai to 3.
         */
        Mult(double vida, double dc, double dk, double defesa, double bp, double vel, int ai) {
            this.vida = vida;
            this.danoCorpo = dc;
            this.danoKi = dk;
            this.defesa = defesa;
            this.bp = bp;
            this.vel = vel;
            this.ai = ai;
        }
    }

    /** Configurações globais do módulo de salas. */
    public static final class Geral {
        /** Aparência dos clones; padrão "divergente". */
        public String clone = "divergente";
        public double duplaFator = 1.5;
        public boolean levarAoPonto = true;
        public double distanciaLevar = 6.0;
        /**
         * Weight maps keyed by name, all at 1 here, so each listed option has the same weight.
         */
        public Map<String, Double> sala1 = pesos("confronto", 1, "cerco", 1);
        public Map<String, Double> sala2 = pesos("cacada", 1,
                "encruzilhada", 1, "cofre", 1,
                "cerco", 1);
        public Mult elite = new Mult(3.0, 1.5, 1.5, 1.3, 1.5, 1.0, 3);
        public int entradaDivergenteMs = 1_200;
    }

    /** Sala de confronto por levas. */
    public static final class Confronto {
        public int[] levas = {4, 5, 6};
        public double terceiraLevaChance = 0.5;
        public double proximaLevaFracao = 0.25;
        /** Pausa antes da próxima leva. */
        public double esperaLevaS = 1.5;
        public double limiteS = 300;
    }

    /** Cerco por ondas cronometradas. */
    public static final class Ondas {
        /**
         * Must hold at least two entries. completar replaces any shorter array, so {60} falls back
         * to {60, 90}.
         */
        public int[] duracaoS = {60, 90};
        public double intervaloS = 8;
        public int porLeva = 3;
        public int vivosMax = 8;
    }

    /** Cerco por zonas de captura. */
    public static final class Zonas {
        public int zonas = 3;
        public double raio = 4.0;
        public double capturaS = 8;
        public double porJogador = 0.3;
        public double intervaloS = 10;
        public int porLeva = 2;
        public double prazoS = 90;
    }

    public static final class Cerco {
        public Map<String, Double> variantes = pesos("ondas", 1, "zonas", 1);
        public Ondas ondas = new Ondas();
        public Zonas zonas = new Zonas();
    }

    /** Caçada a um alvo que foge. */
    public static final class Cacada {
        public double prazoS = 60;
        public double reforcoS = 15;
        public int reforcoQtd = 2;
        public double fugaDistancia = 7.0;
        public double saltoMin = 10.0;
        public double saltoMax = 18.0;
        /** Recarga entre fugas do alvo. */
        public double recargaFugaS = 3.0;
        public Mult alvo = new Mult(4.0, 0.6, 0.6, 1.0, 1.2, 1.4, 2);
    }

    public static final class Encruzilhada {
        /**
         * Read in seconds and multiplied by 1000 by the crossroads room, so 20 gives a 20000 ms
         * choice deadline. raioPorta is how close a player must get to pick a door by position.
         */
        public double escolhaS = 20;
        public double raioPorta = 2.5;
        public int[] levas = {4, 5};
        /**
         * The crossroads room clamps this with Math.max(1.0, ...), so values below 1 act as 1.
         * With 1.5, the unstable door builds waves with one and a half times the enemies, plus
         * instavelElites elites.
         */
        public double instavelInimigos = 1.5;
        public int instavelElites = 1;
        public int pontosInstavel = 100;
    }

    public static final class Cofre {
        public double armadilhaChance = 0.2;
        public double armadilhaS = 20;
        public int armadilhaInimigos = 5;
        public double prototipoChance = 0.35;
        public double raioAbrir = 3.0;
        public double abrirS = 30;
    }

    public static final class Chefe {
        public double porJogadorPadrao = 0.6;
        public double entradaMaxS = 12;
        public int renascerMax = 3;
        public Mult fallback = new Mult(8.0, 1.6, 1.6, 1.5, 2.0, 1.0, 3);
    }

    public static final class TesteCampo {
        public double chance = 0.25;
        public double duracaoS = 60;
        /** Pesos dos desafios sorteáveis. */
        public Map<String, Double> desafios = pesos("sem_dano", 1, "relampago", 1,
                "so_corpo", 1);
    }

    // --- raiz -------------------------------------------------------------------

    public int versao = 1;
    public Geral geral = new Geral();
    public Confronto confronto = new Confronto();
    public Cerco cerco = new Cerco();
    public Cacada cacada = new Cacada();
    public Encruzilhada encruzilhada = new Encruzilhada();
    public Cofre cofre = new Cofre();
    public Chefe chefe = new Chefe();
    public TesteCampo testeCampo = new TesteCampo();

    /** Mapa ordenado a partir de pares chave/peso. */
    static Map<String, Double> pesos(Object... kv) {
        Map<String, Double> m = new LinkedHashMap<>();
        // Reads pairs while both members exist, so an odd trailing key is dropped. A non-String
        // key or non-Number weight throws ClassCastException. A repeated key keeps its first
        // position but takes the later weight. pesos("ondas", 1, "zonas", 1) gives {ondas=1.0,
        // zonas=1.0}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        return m;
    }

    // --- loader -----------------------------------------------------------------

    public static final DadosJar<SalasConfig> DADOS =
            new DadosJar<>("salas", SalasConfig.class, SalasConfig::new);

    public static SalasConfig atual() {
        SalasConfig c = DADOS.get();
        // The null branch skips completar because a new instance already carries every default
        // from its initialisers. Otherwise the loaded object is repaired in place and returned
        // itself.
        return c == null ? new SalasConfig() : c.completar();
    }

    /** Repõe os padrões em campos ausentes ou vazios. */
    SalasConfig completar() {
        // Parents are restored before their children, so later lines such as geral.sala1 can
        // dereference without a null check.
        if (geral == null) geral = new Geral();
        // An empty map counts as missing, since a draw over no weights would have nothing to pick.
        // Each default comes from a throwaway new instance, so the repaired config never shares a
        // map with another object.
        if (geral.sala1 == null || geral.sala1.isEmpty()) geral.sala1 = new Geral().sala1;
        if (geral.sala2 == null || geral.sala2.isEmpty()) geral.sala2 = new Geral().sala2;
        if (geral.elite == null) geral.elite = new Geral().elite;
        if (geral.clone == null || geral.clone.isBlank()) geral.clone = "divergente";
        if (confronto == null) confronto = new Confronto();
        if (confronto.levas == null || confronto.levas.length == 0) {
            confronto.levas = new Confronto().levas;
        }
        if (cerco == null) cerco = new Cerco();
        if (cerco.variantes == null || cerco.variantes.isEmpty()) cerco.variantes = new Cerco().variantes;
        if (cerco.ondas == null) cerco.ondas = new Ondas();
        if (cerco.ondas.duracaoS == null || cerco.ondas.duracaoS.length < 2) {
            cerco.ondas.duracaoS = new Ondas().duracaoS;
        }
        if (cerco.zonas == null) cerco.zonas = new Zonas();
        // Only references are checked here. Numeric fields such as chances, radii or counts are
        // kept exactly as loaded, even if zero or negative.
        if (cacada == null) cacada = new Cacada();
        if (cacada.alvo == null) cacada.alvo = new Cacada().alvo;
        if (encruzilhada == null) encruzilhada = new Encruzilhada();
        if (encruzilhada.levas == null || encruzilhada.levas.length == 0) {
            encruzilhada.levas = new Encruzilhada().levas;
        }
        if (cofre == null) cofre = new Cofre();
        if (chefe == null) chefe = new Chefe();
        if (chefe.fallback == null) chefe.fallback = new Chefe().fallback;
        if (testeCampo == null) testeCampo = new TesteCampo();
        if (testeCampo.desafios == null || testeCampo.desafios.isEmpty()) {
            testeCampo.desafios = new TesteCampo().desafios;
        }
        return this;
    }
}
