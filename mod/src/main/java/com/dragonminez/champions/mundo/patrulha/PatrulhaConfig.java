/*
 * Holds the patrol settings read from patrulha.json as plain nested classes with public fields,
 * which Gson fills and whose initializers supply the defaults. carregar loads the file through
 * ConfigDoDono. It migrates files that lack the versaoConfig key, replaces null sections with
 * defaults, sorts the ranks, and then publishes the result as the shared instance that get()
 * returns. salvar writes that shared instance back to the same path. Instance helpers turn minute
 * and second settings into the millisecond rules of FendaCiclo.Regras, look up points, models and
 * shop items by id, and pick the perk entry for a rank.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;
import com.dragonminez.champions.mundo.nucleo.FendaPoder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PatrulhaConfig {

    /**
     * Pretty printing and disabled HTML escaping keep the saved JSON readable by hand; the same
     * instance is passed to ConfigDoDono for loading and used by salvar for writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One configured location, found by id through ponto(id); normalizar swaps a null classes list
     * for an empty one, so later code can iterate it without a null check.
     */
    public static final class Ponto {
        public String id = "";
        public String nome = "";
        public String dim = "minecraft:overworld";
        public double x, y, z;
        public String planeta = "";
        public List<String> classes = new ArrayList<>();
    }

    /**
     * Durations are in minutes; regras() multiplies five of them by 60_000L, e.g. sinaisMin 20
     * becomes 1,200,000 ms, while ecoMin is not read there.
     */
    public static final class Ciclo {
        public int sinaisMin = 20;
        public int abertaMin = 60;
        public int escaladaMin = 30;
        public int chefeMin = 15;
        public int consequenciaMin = 120;
        public int ecoMin = 120;
    }

    /**
     * Of these limits, regras() copies maxMaior, maxMenor and minOnline as they are and turns
     * cooldownPontoMin into milliseconds (360 becomes 21,600,000 ms).
     */
    public static final class Diretor {
        public boolean automatico = true;
        public int minOnline = 3;
        public int maxMaior = 1;
        public int maxMenor = 2;
        public int intervaloMinMin = 60;
        public int intervaloMaxMin = 150;
        public double chanceMaior = 0.35;
        /**
         * Exactly 24 entries, indexed 0 to 23; if a file gives any other length, normalizar throws
         * the whole array away and restores these values, e.g. a 12-entry array reverts to this
         * table.
         */
        public double[] pesoHora = {
                0.60, 0.50, 0.50, 0.50, 0.50, 0.50, 0.60, 0.70,
                0.80, 0.90, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00,
                1.10, 1.20, 1.50, 1.60, 1.60, 1.50, 1.20, 0.90
        };
        public int cooldownPontoMin = 360;
        public int entidadesPorFenda = 24;
        public int entidadesGlobal = 60;
        public int raioSpawn = 64;
        public int raioAtividade = 64;
        public int raioSala = 40;
        public int raioSaida = 96;
        public int focoSegundos = 8;
        public int salaVaziaSeg = 120;
        public int margemBorda = 48;
        public int raioRealocar = 32;
        public int tentativasRealocar = 16;
        public int desnivelMax = 24;
    }

    /**
     * A template whose unset fields keep these defaults; modelosPadrao builds five of them, and
     * modelo(id) finds one by id.
     */
    public static final class Modelo {
        public String id = "";
        public String tipo = "invasao";
        public String classe = "menor";
        public double peso = 1.0;
        public List<String> capangas = new ArrayList<>();
        public int capangasN = 8;
        public int ondas = 1;
        public String elite = "";
        public int eliteN = 1;
        public String chefe = "";
        public int focos = 0;
        public double fatorVida = 1.0;
        public double fatorDano = 1.0;
        public double fatorChefe = 1.0;
        public String errado = "";
        public String historico = "";
    }

    /**
     * Most values are copied into regras(); maxMaior and maxMenor there become maxMaiorPremio and
     * maxMenorPremio, so they do not clash with Diretor.maxMaior, and minAtivoSeg 180 becomes
     * 180,000 ms.
     */
    public static final class Recompensas {
        public int minMaior = 12;
        public int maxMaior = 20;
        public int minMenor = 6;
        public int maxMenor = 12;
        public int ecoMin = 3;
        public int ecoMax = 6;
        public int tetoSemanal = 250;
        public double pesoObjetivos = 0.40;
        public double pesoDano = 0.30;
        public double pesoSuporte = 0.30;
        public double tetoFatiaDano = 0.35;
        public double pisoRelativo = 0.05;
        public double fatorNaoPatrulha = 0.5;
        public int minAtivoSeg = 180;
        public double fracaoPresenca = 0.25;
        public double meritoFator = 1.5;
        public double prontidaoBonus = 0.10;
        public int bonusColetaPct = 20;
        public int gloriaMaior = 60;
        public int gloriaMenor = 25;
        public int gloriaEco = 10;
        public int divinoChefe = 40;
        public int divinoSuporte = 15;
        public int divinoReparo = 20;
        public String chaveItem = "dragonminez:champions_key_temporal_key";
        public double chaveChance = 0.0;
        public int chaveTetoMensal = 10;
    }

    /**
     * The public no-argument constructor is what Gson uses when reading the file; the two-argument
     * one only builds the defaults in Carreira.
     */
    public static final class Patente {
        public String id = "";
        public int merito;

        public Patente() {}

        Patente(String id, int merito) {
            this.id = id;
            this.merito = merito;
        }
    }

    public static final class Carreira {
        public String requisitoSaga = "frieza_saga";
        /**
         * Copied into an ArrayList because normalizar sorts this list in place, and sorting an
         * immutable List.of result would throw UnsupportedOperationException.
         */
        public List<Patente> patentes = new ArrayList<>(List.of(
                new Patente("cadete", 0),
                new Patente("agente", 300),
                new Patente("investigador", 1200),
                new Patente("especialista", 3500),
                new Patente("guardiao", 8000)));

        /**
         * Wrapped in a LinkedHashMap so the map can still be changed, which an immutable Map.of
         * result would not allow.
         */
        public Map<String, String> titulos = new LinkedHashMap<>(Map.of("guardiao", "guardiao_do_tempo"));
        public String patenteMaior = "agente";
    }

    public static final class Contrato {
        public String id = "";
        public String tipo = "conter";
        public int meta = 1;

        public Contrato() {}

        Contrato(String id, String tipo, int meta) {
            this.id = id;
            this.tipo = tipo;
            this.meta = meta;
        }
    }

    /**
     * normalizar restores this default pool when the file gives a null or empty one, so the pool
     * is never empty after loading.
     */
    public static final class Contratos {
        public int porSemana = 3;
        public int fragmentos = 8;
        /**
         * Mutable copy of the defaults, so entries can be added or removed after load.
         */
        public List<Contrato> pool = new ArrayList<>(List.of(
                new Contrato("conter2", "conter", 2),
                new Contrato("eco1", "eco", 1),
                new Contrato("focos5", "focos", 5),
                new Contrato("abates20", "abates", 20),
                new Contrato("chefe1", "chefe", 1),
                new Contrato("maior1", "maior", 1)));
    }

    /**
     * A shop entry found by id through item(id); the public constructor serves Gson and the other
     * builds the default loja.
     */
    public static final class Item {
        public String id = "";
        public String item = "";
        public int qtd = 1;
        public int preco = 0;
        public String patente = "cadete";

        public Item() {}

        Item(String id, String item, int preco, String patente) {
            this.id = id;
            this.item = item;
            this.preco = preco;
            this.patente = patente;
        }
    }

    /**
     * cooldownSeg is the cooldown vantagem() returns when perks are off or no rank entry applies.
     */
    public static final class Ir {
        public boolean teleporte = true;
        public int distancia = 24;
        public int cooldownSeg = 300;
        public int custoFragmentos = 0;
    }

    /**
     * Holds the six scaling numbers that faixa() hands over, plus corposFixos, which maps a
     * dimension id to another id.
     */
    public static final class Poder {
        /**
         * Copied from a fresh padraoCorpos() map; normalizar builds a new Poder only to borrow its
         * map when this field is null.
         */
        public Map<String, String> corposFixos = new LinkedHashMap<>(padraoCorpos());
        public boolean faixaPresentes = true;
        public double golpesCapanga = 5.0;
        public double golpesElite = 20.0;
        public double golpesChefe = 80.0;
        public double aguentaCapanga = 80.0;
        public double aguentaElite = 40.0;
        public double aguentaChefe = 20.0;

        /**
         * Returns a new map on each call, so separate PatrulhaConfig instances never share one
         * mutable map.
         */
        private static Map<String, String> padraoCorpos() {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("minecraft:survival_smp", "dragonminez:earth");
            m.put("minecraft:overworld", "dragonminez:earth");
            m.put("dragonminez:namek", "dragonminez:namek");
            return m;
        }

        /**
         * Builds a new FendaPoder.Faixa on each call from the current fields, so changes made to
         * the returned object do not reach this config.
         */
        public FendaPoder.Faixa faixa() {
            FendaPoder.Faixa f = new FendaPoder.Faixa();
            f.golpesCapanga = golpesCapanga;
            f.golpesElite = golpesElite;
            f.golpesChefe = golpesChefe;
            f.aguentaCapanga = aguentaCapanga;
            f.aguentaElite = aguentaElite;
            f.aguentaChefe = aguentaChefe;
            return f;
        }
    }

    public static final class Rastreio {
        public boolean tracker = true;
        public boolean marcador = true;
        public boolean farol = true;
    }

    public static final class Avisos {
        public boolean maiorGlobal = false;
        public boolean maiorPlaneta = true;
        public int raioMenor = 300;
        public int raioSinais = 160;
    }

    public static final class PontosQuentes {
        public boolean ligado = true;
        public double pesoDiretor = 2.0;
        public int fragmentosPct = 50;
        public int gloriaPct = 25;
    }

    public static final class Vantagem {
        public int irSeg = 300;
        public int raioSinais = 0;
        public int fragmentosPct = 0;

        public Vantagem() {}

        Vantagem(int irSeg, int raioSinais, int fragmentosPct) {
            this.irSeg = irSeg;
            this.raioSinais = raioSinais;
            this.fragmentosPct = fragmentosPct;
        }
    }

    /**
     * porPatente is keyed by rank id and read by vantagem() in rank order; normalizar drops null
     * values and restores padrao() when the map itself is null.
     */
    public static final class Vantagens {
        public boolean ligado = true;
        public boolean maiorPorPatente = true;
        public Map<String, Vantagem> porPatente = padrao();

        /**
         * A fresh map on each call; its ranks without their own entry fall back in vantagem() to
         * the nearest lower rank that has one.
         */
        static Map<String, Vantagem> padrao() {
            Map<String, Vantagem> m = new LinkedHashMap<>();
            m.put("cadete", new Vantagem(300, 0, 0));
            m.put("agente", new Vantagem(240, 0, 0));
            m.put("investigador", new Vantagem(180, 400, 5));
            m.put("especialista", new Vantagem(120, 400, 10));
            m.put("guardiao", new Vantagem(60, 400, 15));
            return m;
        }
    }

    public static final class ContratoElite {
        public boolean ligado = true;
        public int preco = 80;
        public int porSemana = 1;
        public String patente = "especialista";
        public String icone = "minecraft:paper";
    }

    public static final class IrLivre {
        public boolean ligado = true;
        public int preco = 15;
        public String icone = "minecraft:clock";
    }

    /**
     * The value that matters is whether the file contains this key: carregar runs migrarV2 only
     * when it is absent, so a file with any versaoConfig is never migrated.
     */
    public int versaoConfig = 2;
    public Poder poder = new Poder();
    public String moeda = "fragmento_temporal";
    public Ciclo ciclo = new Ciclo();
    public Diretor diretor = new Diretor();
    public List<Ponto> pontos = new ArrayList<>();
    /**
     * Built fresh by modelosPadrao(), so editing one instance's models does not affect other
     * instances.
     */
    public List<Modelo> modelos = modelosPadrao();
    public Recompensas recompensas = new Recompensas();
    public Carreira carreira = new Carreira();
    public Contratos contratos = new Contratos();
    /**
     * Mutable copy, so migrarV2 can removeIf on it.
     */
    public List<Item> loja = new ArrayList<>(List.of(
            new Item("xeno_botas", "dragonminez:xeno_goku_armor_boots", 60, "cadete"),
            new Item("xeno_calca", "dragonminez:xeno_goku_armor_leggings", 90, "agente"),
            new Item("xeno_peitoral", "dragonminez:xeno_goku_armor_chestplate", 120, "investigador")));
    public Ir ir = new Ir();
    public Rastreio rastreio = new Rastreio();
    public Avisos avisos = new Avisos();
    public PontosQuentes pontosQuentes = new PontosQuentes();
    public Vantagens vantagens = new Vantagens();
    public ContratoElite contratoElite = new ContratoElite();
    public IrLivre irLivre = new IrLivre();

    /**
     * Each block sets only the fields that differ from Modelo's defaults, e.g. invasao_saibamen
     * keeps chefe "" and focos 0, and cacada_androide keeps ondas 1.
     */
    static List<Modelo> modelosPadrao() {
        List<Modelo> l = new ArrayList<>();
        {
            Modelo m = new Modelo();
            m.id = "substituicao_freeza";
            m.tipo = "substituicao";
            m.classe = "maior";
            m.peso = 1.0;
            m.capangas = new ArrayList<>(List.of("dragonminez:saga_friezasoldier01", "dragonminez:saga_friezasoldier02", "dragonminez:saga_friezasoldier03"));
            m.capangasN = 10;
            m.elite = "dragonminez:saga_zarbont1";
            m.chefe = "dragonminez:saga_frieza_fp";
            m.focos = 3;
            m.fatorChefe = 1.5;
            m.errado = "freeza";
            m.historico = "zarbon";
            l.add(m);
        }
        {
            Modelo m = new Modelo();
            m.id = "substituicao_cell";
            m.tipo = "substituicao";
            m.classe = "maior";
            m.peso = 1.0;
            m.capangas = new ArrayList<>(List.of("dragonminez:saga_cell_jr"));
            m.capangasN = 8;
            m.elite = "dragonminez:saga_a17";
            m.chefe = "dragonminez:saga_cell_perfect";
            m.focos = 3;
            m.fatorChefe = 1.5;
            m.errado = "cell";
            m.historico = "a16";
            l.add(m);
        }
        {
            Modelo m = new Modelo();
            m.id = "invasao_saibamen";
            m.tipo = "invasao";
            m.classe = "menor";
            m.peso = 1.2;
            m.capangas = new ArrayList<>(List.of("dragonminez:saga_saibaman1", "dragonminez:saga_saibaman2", "dragonminez:saga_saibaman3"));
            m.capangasN = 6;
            m.ondas = 2;
            m.elite = "dragonminez:saga_nappa";
            l.add(m);
        }
        {
            Modelo m = new Modelo();
            m.id = "invasao_ginyu";
            m.tipo = "invasao";
            m.classe = "menor";
            m.peso = 0.8;
            m.capangas = new ArrayList<>(List.of("dragonminez:saga_friezasoldier01", "dragonminez:saga_morosoldier"));
            m.capangasN = 6;
            m.ondas = 2;
            m.elite = "dragonminez:saga_recoome";
            l.add(m);
        }
        {
            Modelo m = new Modelo();
            m.id = "cacada_androide";
            m.tipo = "cacada";
            m.classe = "menor";
            m.peso = 1.0;
            m.capangas = new ArrayList<>(List.of("dragonminez:red_ribbon_soldier"));
            m.capangasN = 5;
            m.elite = "dragonminez:saga_a19";
            m.focos = 0;
            m.fatorVida = 1.2;
            l.add(m);
        }
        return l;
    }

    /**
     * Starts as a default instance, and carregar replaces it with a new object only after a load
     * succeeds; a failed load leaves the previous one in place.
     */
    private static PatrulhaConfig atual = new PatrulhaConfig();
    /**
     * Stays null until carregar runs, and while it is null salvar writes nothing.
     */
    private static Path arquivo;

    /**
     * Returns whichever object was last published; a reload swaps in a new instance rather than
     * changing this one, so a caller keeping the old reference sees stale values.
     */
    public static PatrulhaConfig get() {
        return atual;
    }

    /**
     * Returns null on success and the error text on failure; it is synchronized with salvar, so a
     * save cannot run halfway through a load.
     */
    public static synchronized String carregar(Path configDir) {
        // The file is configDir/dragonminez/mundo/patrulha.json.
        arquivo = configDir.resolve("dragonminez").resolve("mundo").resolve("patrulha.json");
        // Checked before ConfigDoDono.carregar runs, so both the default factory and the migration
        // step know whether the file existed beforehand.
        boolean novo = !Files.exists(arquivo);
        ConfigDoDono.Carga<PatrulhaConfig> carga = ConfigDoDono.carregar(arquivo, PatrulhaConfig.class, () -> {
            PatrulhaConfig p = new PatrulhaConfig();
            // Default points are added only for a file that did not exist; an existing file with
            // an empty pontos list keeps it empty.
            if (novo && PatrulhaPontosPadrao.ligado()) {
                p.pontos = PatrulhaPontosPadrao.lista();
            }
            return p;
        }, GSON);
        if (!carga.ok()) {
            MundoServico.LOG.error("[Patrulha] {}", carga.erro());
            return carga.erro();
        }
        PatrulhaConfig c = carga.valor();
        // The raw text is parsed again because the bound object always has versaoConfig 2 from its
        // field initializer, even when the key is missing from the file.
        if (!novo) {
            try {
                JsonElement bruto = JsonParser.parseString(
                        Files.readString(arquivo, StandardCharsets.UTF_8));
                if (!bruto.isJsonObject() || !bruto.getAsJsonObject().has("versaoConfig")) {
                    // A top-level JSON value that is not an object is also treated as unversioned
                    // and migrated.
                    c.migrarV2();
                }
            } catch (IOException | RuntimeException ignored) {
                // arquivo ilegivel: segue sem migrar
            }
        }
        // Runs after migration, so every section is filled with defaults before any other code can
        // read atual.
        c.normalizar();
        atual = c;
        return null;
    }

    /**
     * Serializes the shared instance, including any defaults normalizar filled in, and writes it
     * with MundoArquivos.escreverAtomico.
     */
    public static synchronized void salvar() {
        if (arquivo != null) MundoArquivos.escreverAtomico(arquivo, GSON.toJson(atual));
    }

    // Remendo para arquivos sem versaoConfig.
    void migrarV2() {
        // Only an exact 0.03 is reset to 0.0; any other chance the owner set is kept.
        if (recompensas != null && recompensas.chaveChance == 0.03) recompensas.chaveChance = 0.0;
        // An entry is removed only when id, item and price all match, so an entry the owner edited
        // stays.
        if (loja != null) {
            loja.removeIf(i -> "padrao_xeno".equals(i.id)
                    && "dragonminez:pattern_xeno_goku".equals(i.item)
                    && i.preco == 200);
        }
    }

    /**
     * Replaces null sections and lists with fresh defaults. It also sorts the ranks, so that list
     * index follows rank order for indicePatente and vantagem.
     */
    private void normalizar() {
        if (poder == null) poder = new Poder();
        if (poder.corposFixos == null) poder.corposFixos = new Poder().corposFixos;
        if (moeda == null || moeda.isBlank()) moeda = "fragmento_temporal";
        if (ciclo == null) ciclo = new Ciclo();
        if (diretor == null) diretor = new Diretor();
        if (diretor.pesoHora == null || diretor.pesoHora.length != 24)
            diretor.pesoHora = new Diretor().pesoHora;
        if (pontos == null) pontos = new ArrayList<>();
        // An empty model list is treated like a missing one, so at least the five default models
        // exist after loading.
        if (modelos == null || modelos.isEmpty()) modelos = modelosPadrao();
        if (recompensas == null) recompensas = new Recompensas();
        if (carreira == null) carreira = new Carreira();
        if (carreira.patentes == null || carreira.patentes.isEmpty())
            carreira.patentes = new Carreira().patentes;
        // Sorted ascending by merito; List.sort is stable, so ranks with the same merito keep
        // their file order.
        carreira.patentes.sort((x, y) -> Integer.compare(x.merito, y.merito));
        if (carreira.titulos == null) carreira.titulos = new LinkedHashMap<>();
        if (contratos == null) contratos = new Contratos();
        if (contratos.pool == null || contratos.pool.isEmpty()) contratos.pool = new Contratos().pool;
        if (loja == null) loja = new ArrayList<>();
        if (ir == null) ir = new Ir();
        if (rastreio == null) rastreio = new Rastreio();
        if (avisos == null) avisos = new Avisos();
        // Runs after the null check on pontos above, which guarantees the list exists.
        for (Ponto p : pontos) if (p.classes == null) p.classes = new ArrayList<>();
        if (pontosQuentes == null) pontosQuentes = new PontosQuentes();
        if (vantagens == null) vantagens = new Vantagens();
        if (vantagens.porPatente == null) vantagens.porPatente = Vantagens.padrao();
        // descarta entradas null do mapa de vantagens
        vantagens.porPatente.values().removeIf(Objects::isNull);
        if (contratoElite == null) contratoElite = new ContratoElite();
        // A blank rank falls back to "especialista", like a null one.
        if (contratoElite.patente == null || contratoElite.patente.isBlank())
            contratoElite.patente = "especialista";
        if (irLivre == null) irLivre = new IrLivre();
    }

    /** Usa a vantagem da patente mais alta, ate a patente dada, que tenha entrada configurada. */
    public Vantagem vantagem(String patente) {
        // The fallback keeps the plain ir.cooldownSeg with no extra radius and no bonus
        // percentage.
        Vantagem base = new Vantagem(ir.cooldownSeg, 0, 0);
        if (!vantagens.ligado) return base;
        // An unknown rank id gives index 0, so only the lowest rank's entry can apply.
        int idx = indicePatente(patente);
        Vantagem v = null;
        // Walks from the lowest rank up to idx and keeps the last entry it finds. For example,
        // "investigador" is index 2, and if its entry were removed, agente's (240, 0, 0) would be
        // used.
        for (int i = 0; i <= idx && i < carreira.patentes.size(); i++) {
            Vantagem x = vantagens.porPatente.get(carreira.patentes.get(i).id);
            if (x != null) v = x;
        }
        return v == null ? base : v;
    }

    /**
     * Returns a new Regras on each call. Multiplying by a long literal keeps the products in long,
     * e.g. consequenciaMin 120 becomes 7,200,000 ms, and large minute values do not overflow int.
     */
    public FendaCiclo.Regras regras() {
        FendaCiclo.Regras r = new FendaCiclo.Regras();
        r.sinaisMs = ciclo.sinaisMin * 60_000L;
        r.abertaMs = ciclo.abertaMin * 60_000L;
        r.escaladaMs = ciclo.escaladaMin * 60_000L;
        r.chefeMs = ciclo.chefeMin * 60_000L;
        r.consequenciaMs = ciclo.consequenciaMin * 60_000L;
        r.maxMaior = diretor.maxMaior;
        r.maxMenor = diretor.maxMenor;
        r.minOnline = diretor.minOnline;
        r.cooldownPontoMs = diretor.cooldownPontoMin * 60_000L;
        Recompensas q = recompensas;
        r.minMaior = q.minMaior;
        r.maxMaiorPremio = q.maxMaior;
        r.minMenor = q.minMenor;
        r.maxMenorPremio = q.maxMenor;
        r.ecoMin = q.ecoMin;
        r.ecoMax = q.ecoMax;
        r.tetoSemanal = q.tetoSemanal;
        r.pesoObjetivos = q.pesoObjetivos;
        r.pesoDano = q.pesoDano;
        r.pesoSuporte = q.pesoSuporte;
        r.tetoFatiaDano = q.tetoFatiaDano;
        r.pisoRelativo = q.pisoRelativo;
        r.fatorNaoPatrulha = q.fatorNaoPatrulha;
        r.minAtivoMs = q.minAtivoSeg * 1000L;
        r.fracaoPresenca = q.fracaoPresenca;
        return r;
    }

    /**
     * A linear scan that returns the first point with an equal id, or null when none matches.
     */
    public Ponto ponto(String id) {
        for (Ponto p : pontos) if (p.id.equals(id)) return p;
        return null;
    }

    public Modelo modelo(String id) {
        for (Modelo m : modelos) if (m.id.equals(id)) return m;
        return null;
    }

    public Item item(String id) {
        for (Item i : loja) if (i.id.equals(id)) return i;
        return null;
    }

    /**
     * Returns 0 both for the first rank and for an id that is not found, so callers cannot tell an
     * unknown rank from the lowest one.
     */
    public int indicePatente(String id) {
        for (int i = 0; i < carreira.patentes.size(); i++)
            if (carreira.patentes.get(i).id.equals(id)) return i;
        return 0;
    }
}
