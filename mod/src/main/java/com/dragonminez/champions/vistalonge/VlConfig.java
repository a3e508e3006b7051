/*
 * Keeps the plugin's settings as one shared snapshot of Valores. carregar reads the JSON file
 * through PlanetJson.load, falls back to defaults when no value comes back, normalizes the result
 * and stores it with the read error. usar installs a snapshot the caller built, after normalizing
 * it, and get hands out whichever snapshot is current. Normalizing Valores also normalizes its
 * nested Natal, Dragao and Fixa objects, so every snapshot that get returns has passed the same
 * clamps.
 */
package com.dragonminez.champions.vistalonge;

import com.dragonminez.champions.planet.PlanetJson;

import java.util.ArrayList;
import java.util.List;

/**
 * Os números do plugin, lidos do ficheiro {@link #ARQUIVO}. A chave global
 * ({@link #CHAVE_JVM}) fica de fora: vem de uma propriedade da JVM.
 */
public final class VlConfig {
    public static final String ARQUIVO = "vista_longe.json";

    /** Propriedade JVM que liga/desliga o plugin inteiro. */
    public static final boolean CHAVE_JVM =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vistalonge", "true"));

    /** A forma do ficheiro. */
    public static final class Valores {
        public int configVersion = 1;
        public boolean ligado = true;

        public int porJogadorPorSegundo = 600;
        public int globalPorSegundo = 1920;
        public int rajadaTicks = 3;
        public int assarPorTick = 8;
        /** Orçamento de tempo por tick, em ms; fora de (0, 50] volta a 6. */
        public double assarMsPorTick = 6.0;
        public int cargasMax = 32;
        public int cargasPorTick = 4;

        /** "vazio", "sempre" ou "nunca"; outro valor volta a "vazio". */
        public String gerar = "vazio";
        public int raioMax = 32;
        public int margemPerto = 8;
        public int memoriaMaxMB = 160;
        public int maxChunksPorVista = 4096;
        public int atrasoReassarMs = 1500;
        public int esquecerMin = 10;
        public boolean reassarAoLigar = true;
        public boolean seguirCamera = true;

        public Natal natal = new Natal();
        public Dragao dragao = new Dragao();

        public List<Fixa> fixas = new ArrayList<>();

        /** Limita os valores aos intervalos válidos e limpa as listas; devolve este objeto. */
        public Valores normalizado() {
            porJogadorPorSegundo = clamp(porJogadorPorSegundo, 1, 2000);
            globalPorSegundo = clamp(globalPorSegundo, 1, 20000);
            rajadaTicks = clamp(rajadaTicks, 1, 20);
            assarPorTick = clamp(assarPorTick, 1, 64);
            // The negated comparison also catches NaN, which fails every comparison: NaN, 0 and -2
            // all become 6, 50 stays, and 50.5 becomes 6.
            if (!(assarMsPorTick > 0) || assarMsPorTick > 50) assarMsPorTick = 6;
            cargasMax = clamp(cargasMax, 1, 256);
            cargasPorTick = clamp(cargasPorTick, 1, 64);
            // Comparing from the literal's side makes a null gerar fall back to "vazio" instead of
            // throwing.
            if (!"sempre".equals(gerar) && !"nunca".equals(gerar)) gerar = "vazio";
            raioMax = clamp(raioMax, 10, 48);
            margemPerto = clamp(margemPerto, 0, 64);
            memoriaMaxMB = clamp(memoriaMaxMB, 16, 2048);
            maxChunksPorVista = clamp(maxChunksPorVista, 16, 16384);
            atrasoReassarMs = clamp(atrasoReassarMs, 0, 60000);
            esquecerMin = clamp(esquecerMin, 1, 1440);
            if (natal == null) natal = new Natal();
            natal.normalizar();
            if (dragao == null) dragao = new Dragao();
            dragao.normalizar();
            if (fixas == null) fixas = new ArrayList<>();
            // Entries that are null or lack an id or a dimension are dropped first, so the loop
            // below never calls normalizar on null.
            fixas.removeIf(f -> f == null || f.id == null || f.id.isBlank()
                    || f.dim == null || f.dim.isBlank());
            for (Fixa f : fixas) f.normalizar();
            return this;
        }
    }

    public static final class Natal {
        public boolean ligado = true;
        public int tamanho = 512;
        public int folgaChunks = 8;
        public int margemPerto = 8;
        public int prioridade = 20;
        public int manterSegundosAposFim = 60;

        void normalizar() {
            tamanho = clamp(tamanho, 16, 2048);
            folgaChunks = clamp(folgaChunks, 0, 16);
            margemPerto = clamp(margemPerto, 0, 64);
            prioridade = clamp(prioridade, -1000, 1000);
            manterSegundosAposFim = clamp(manterSegundosAposFim, 0, 3600);
        }
    }

    /** Âncoras da cena do dragão. */
    public static final class Dragao {
        public boolean ligado = true;
        public int raioBlocos = 192;
        /** Duração da âncora em segundos, contada desde o início da fase. */
        public int segundos = 65;
        public int prioridade = 50;

        void normalizar() {
            raioBlocos = clamp(raioBlocos, 16, 512);
            segundos = clamp(segundos, 5, 600);
            prioridade = clamp(prioridade, -1000, 1000);
        }
    }

    /** Uma zona fixa, declarada no ficheiro. */
    public static final class Fixa {
        public String id = "";
        public String dim = "";
        public int x1, z1, x2, z2;
        public int folga = 1;
        public String publico = "perto";
        public int margem = -1;
        public String tag = "";
        public int prioridade = 0;
        public boolean ligada = true;
        public boolean auto = false;
        public int raioMaxBlocos = 1024;
        public int raio = 0;

        void normalizar() {
            folga = clamp(folga, 0, 16);
            raioMaxBlocos = clamp(raioMaxBlocos, 64, 2048);
            raio = clamp(raio, 0, 48);
            // publico is only defaulted when null; any other text is kept as given.
            if (publico == null) publico = "perto";
            if (tag == null) tag = "";
            prioridade = clamp(prioridade, -1000, 1000);
        }
    }

    /**
     * Starts as normalized defaults, so get never returns null even before carregar runs; volatile
     * makes each newly assigned snapshot visible to other threads.
     */
    private static volatile Valores atual = new Valores().normalizado();
    private static volatile String erro;

    public static Valores get() {
        return atual;
    }

    public static String erro() {
        return erro;
    }

    /** Lê o ficheiro; devolve o erro da leitura, ou null. */
    public static synchronized String carregar() {
        PlanetJson.Loaded r = PlanetJson.load(ARQUIVO, Valores.class, Valores::new);
        // When the loader gives no value the defaults are used, but the error from the same result
        // is still stored, so a failed read leaves a valid snapshot plus a message.
        atual = (r.value() == null ? new Valores() : (Valores) r.value()).normalizado();
        erro = r.error();
        return erro;
    }

    public static void usar(Valores valores) {
        // The caller's object is normalized in place and itself becomes the shared snapshot.
        atual = valores.normalizado();
    }

    /** Limita v ao intervalo [lo, hi]. */
    static int clamp(int v, int lo, int hi) {
        // Example: clamp(3000, 1, 2000) gives 2000 and clamp(-5, 1, 2000) gives 1; if lo exceeded
        // hi the result would be lo.
        return Math.max(lo, Math.min(hi, v));
    }

    private VlConfig() {}
}
