/*
 * Holds the whole event configuration as a tree of public mutable fields whose initializers are
 * the defaults, so a fresh instance is already the complete default setup. ler parses JSON with
 * the shared Gson instance, which builds the object through the no-args constructor, so keys
 * absent from the JSON keep their defaults. It then calls normalizar, which restores sections and
 * lists that came out null or empty and clamps numeric values into ranges. json writes the tree
 * back with the same Gson. ms turns the date strings into epoch milliseconds in the zone returned
 * by zona, and keeps a small per-instance cache of the results.
 */
package com.dragonminez.champions.natal.comum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuração do evento de Natal: calendário, economia, chances e prêmios.
 */
public final class NatalConfig {

    /**
     * Shared pattern for every date-time string read by ms: four-digit year, month, day, then a
     * 24-hour clock with minutes, separated by a single space.
     */
    public static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Read by ler/json like every other public instance field; normalizar leaves this flag as it
     * comes from the JSON.
     */
    public boolean ativo = true;
    /**
     * Zone id resolved by zona; an invalid or null id falls back to the built-in default there
     * rather than failing.
     */
    public String fuso = "America/Sao_Paulo";
    /** Hora local da virada do dia operacional. */
    public int viradaHora = 6;

    /**
     * Each section starts as its own default object; if JSON sets a section to null, normalizar
     * swaps in the matching section from a freshly built default config.
     */
    public Sistemas sistemas = new Sistemas();
    public Calendario calendario = new Calendario();
    public Mapa mapa = new Mapa();
    public Pvp pvp = new Pvp();
    public Pve pve = new Pve();
    public Presentes presentes = new Presentes();
    public Bazar bazar = new Bazar();
    public Comunidade comunidade = new Comunidade();
    public Ranking ranking = new Ranking();
    public Persistencia persistencia = new Persistencia();

    /** Interruptores mestres de cada sistema. */
    public static final class Sistemas {
        public boolean pvp = true;
        public boolean pve = true;
        public boolean presentes = true;
        public boolean bazar = true;
        public boolean ranking = true;
        public boolean comunidade = true;
        public boolean compressao = true;
        public boolean primeiraNoite = true;
        public boolean coracao = true;
    }

    public static final class Calendario {
        /**
         * Each of these strings is read through ms, so a blank or unparsable value yields 0
         * instead of throwing.
         */
        public String abre = "2026-11-28 18:20";
        /**
         * Replaced by the default list in normalizar when null or empty, so code reading it can
         * expect at least one entry after loading.
         */
        public List<String> semanas = new ArrayList<>(List.of(
                "2026-11-28 06:00", "2026-12-05 06:00",
                "2026-12-12 06:00", "2026-12-19 06:00"));
        public String natal = "2026-12-25 06:00";
        public String prazoExtra = "2026-12-26 06:00";
        public String encerramento = "2027-01-06 18:00";
        public String fim = "2027-01-07 06:00";
        public String showEncerramento = "2026-12-26 18:00";
        public String degelo = "2026-12-26 19:00";
        public String rankingFecha = "2026-12-25 23:59";
        public String presentesDia1 = "2026-11-28";
        /**
         * Clamped by normalizar to between 1 and the size of presentes.calendario; the default 28
         * equals the 28 entries of that list.
         */
        public int presentesDias = 28;
    }

    public static final class Mapa {
        public boolean usar = true;
        /**
         * Empty by default; nothing in this class checks it.
         */
        public String arquivo = "";
        public String dimensao = "dragonminez:evento";
        public int x = 0;
        public int y = 0;
        public int z = 0;
        public int rotacao = 0;
        public int checagemMs = 500;
        public String saidaDimensao = "minecraft:survival_smp";
        public double saidaX = 0;
        public double saidaY = 0;
        public double saidaZ = 0;
    }

    /**
     * A top-level field declared between the nested types; Gson still serializes it with the other
     * instance fields.
     */
    public boolean permitirSimular = false;

    public static final class Pvp {
        /** Fração da reserva perdida ao morrer. */
        public double perda = 0.5;
        /** Fração da perda que o matador leva. */
        public double matadorFracaoDaPerda = 0.5;
        public int chaoSegundos = 30;
        public double chaoAlcance = 2.5;
        /**
         * Only perda and matadorFracaoDaPerda in this section are clamped by normalizar; the veio,
         * coracao, primeiraNoite and antiAbuso subsections are restored when null.
         */
        public int abateBase = 10;
        public int brilhoAcima = 150;
        public int tetoDia = 300;
        public int tetoSemana = 1500;
        public double depositoSegundos = 8;
        public Veio veio = new Veio();
        public Coracao coracao = new Coracao();
        public PrimeiraNoite primeiraNoite = new PrimeiraNoite();
        public AntiAbuso antiAbuso = new AntiAbuso();
        public double protecaoEntradaSegundos = 5;
        public boolean exigirConfirmacao = true;
        public double compressaoExpoente = 0.5;
        public double compressaoMinimo = 0.25;
        public double marcaAmbarLascas = 1.2;
    }

    public static final class Veio {
        public int cristais = 5;
        /** Recarga por jogador, em segundos. */
        public int recargaJogadorSegundos = 300;
        /** Recarga própria de cada veio, em segundos. */
        public int recargaVeioSegundos = 60;
        /**
         * normalizar restricts colherSegundos to 0..10 and alcanceJogador to 2..8, using 1.5 and
         * 5.0 for NaN or infinite values; alcance and the recharge times are left as loaded.
         */
        public double alcance = 3.0;
        public double colherSegundos = 1.5;
        public double alcanceJogador = 5.0;
    }

    public static final class Coracao {
        public int aCadaMinutos = 30;
        public int deslocamentoMinutos = 0;
        public int duracaoSegundos = 180;
        public int total = 80;
        public int minimoCada = 20;
        public int avisoSegundos = 60;
        public double alturaMeia = 6;
        /**
         * Empty insertion-ordered map by default; normalizar replaces a null map with a new empty
         * one, so readers never receive null here.
         */
        public Map<String, String> sons = new LinkedHashMap<>();
        /**
         * normalizar keeps this between 0 and duracaoSegundos. With duracaoSegundos 180, a value
         * of 300 becomes 180 and -5 becomes 0; NaN becomes 20.
         */
        public double minimoSegundos = 20;
    }

    public static final class PrimeiraNoite {
        /**
         * Blank by default, so ms(inicio) yields 0.
         */
        public String inicio = "";
        public int duracaoMinutos = 30;
        public double multiplicador = 2.0;
    }

    public static final class AntiAbuso {
        public boolean mesmoIp = true;
        public boolean mesmaParty = true;
        public boolean mesmoCla = true;
        public int parJanelaMinutos = 120;
        public int vitimaMaximo = 2;
        public int vitimaJanelaHoras = 6;
        public double combateMinimoSegundos = 10;
        public double danoMinimoFracao = 0.15;
        public boolean vitimaPassivaNaoPaga = true;
        public double razaoFraco = 2.0;
        public double razaoZebra = 2.0;
        public double bonusZebra = 0.5;
        public int desonradoMinutos = 30;
        public int abatesPorMinutoMax = 10;
        public int afkSegundos = 60;
    }

    public static final class Pve {
        /**
         * Insertion-ordered map built by ordem; its keys verde/ambar/vermelha are also keys of
         * Mobs.criaturasPorZona.
         */
        public Map<String, Integer> lascasPorZona =
                ordem("verde", 2, "ambar", 3, "vermelha", 4);
        public double eliteMultiplicador = 4.0;
        public int miniChefeLascas = 25;
        public double eliteChance = 0.06;
        public int miniChefeACada = 40;
        /**
         * With the default steps, gains up to 600 count at 1.0 and those up to 1100 count at 0.4.
         * The last step has factor 0.0 and a very large limit. normalizar turns any step with ate
         * <= 0 into a step with a huge limit and drops null steps.
         */
        public List<Degrau> degraus = new ArrayList<>(List.of(
                new Degrau(600, 1.0), new Degrau(1100, 0.4),
                new Degrau(1_000_000_000, 0.0)));
        public long tetoSemana = 0;
        /**
         * Four default tasks, each paying 50. Only the last one sets its own text key through the
         * chained chave call; the others derive theirs from the id.
         */
        public List<Diaria> diarias = new ArrayList<>(List.of(
                new Diaria("abates", "abates", 60, 50),
                new Diaria("elites", "elites", 3, 50),
                new Diaria("general", "general", 1, 50),
                new Diaria("lascas", "lascas", 200, 50)
                        .chave("natal.diaria.entregar")));
        public Generais generais = new Generais();
        public Mobs mobs = new Mobs();
    }

    /**
     * Degrau da rampa: lascas ganhas até {@link #ate} valem {@link #fator}
     * do que renderiam.
     */
    public static final class Degrau {
        public long ate;
        public double fator;
        /**
         * No-args constructor used by Gson; fields stay 0 when absent from the JSON.
         */
        public Degrau() {}
        public Degrau(long ate, double fator) { this.ate = ate; this.fator = fator; }
    }

    /** Tarefa diária. */
    public static final class Diaria {
        public String id, tipo;
        public int alvo, lascas;
        /** Chave de texto própria; vazio = chave derivada do id. */
        public String chave = "";
        public Diaria() {}
        public Diaria(String id, String tipo, int alvo, int lascas) {
            this.id = id; this.tipo = tipo; this.alvo = alvo; this.lascas = lascas;
        }
        /**
         * Package-private fluent setter that returns the same instance, so it can be chained onto
         * the constructor inside the default list.
         */
        Diaria chave(String chave) { this.chave = chave; return this; }

        /** A chave de texto da tarefa: a {@link #chave} ou a derivada do id. */
        public String chaveTexto() {
            // Example: id "abates" with an empty or null chave gives "natal.diaria.abates", while
            // the "lascas" task returns its own "natal.diaria.entregar".
            return chave != null && !chave.isEmpty() ? chave : "natal.diaria." + id;
        }
    }

    public static final class Generais {
        /**
         * Insertion-ordered bronze, prata, ouro, built through ordem so iteration follows that
         * order.
         */
        public Map<String, Integer> medalhas =
                ordem("bronze", 40, "prata", 70, "ouro", 100);
        public int pagosPorDia = 2;
        public List<String> horarios = new ArrayList<>(List.of("13:00", "17:00", "20:00", "22:30"));
        public List<String> ids = new ArrayList<>(List.of("granizo", "nevasca"));
    }

    public static final class Mobs {
        public int maxVivos = 3;
        public double renasceSegundos = 6;
        public double distanciaMin = 10;
        public double distanciaMax = 22;
        public double sumirDistancia = 48;
        public double golpesAlvo = 6;
        public double danoMinimo = 0.5;
        public double eliteVida = 4, eliteDano = 1.6;
        public double miniChefeVida = 14, miniChefeDano = 2.2, miniChefeEscala = 1.8;
        public double danoFator = 1.0;
        /**
         * Keys are tier numbers written as strings because JSON object keys are strings.
         */
        public Map<String, Double> vidaPorTier = ordem("1", 1.0, "2", 1.4, "3", 1.8);
        public Map<String, List<String>> modelos = new LinkedHashMap<>();
        public List<String> especies = new ArrayList<>(List.of("espreitador"));
        public List<String> paletas = new ArrayList<>(List.of("gelo"));
        public boolean somSuave = true;
        public double somSpawnVolume = 0.4;
        public double somSpawnAlcance = 12;
        public double somSpawnIntervaloSegundos = 4;
        public double somAmbienteVolume = 0.45;
        public int somAmbienteIntervaloTiques = 400;
        public boolean criaturas = true;
        public double criaturasChance = 0.75;
        /**
         * Each call to elencoPadrao builds new mutable lists, so every default config gets its own
         * copy; normalizar restores it when null.
         */
        public Map<String, List<String>> criaturasPorZona = elencoPadrao();
        public List<String> criaturasMiniChefe = new ArrayList<>(List.of("lanceiro_coroa"));
        public boolean criaturasAssinatura = true;
        public double criaturasAssinaturaDano = 1.5;

        /**
         * Maps seven zone names to creature ids; the last three keys match the Pve.lascasPorZona
         * zones. Every value is a fresh ArrayList, so callers may edit the lists.
         */
        static Map<String, List<String>> elencoPadrao() {
            return ordem(
                    "floresta", new ArrayList<>(List.of(
                            "lobo_gelo", "espirito_aurora")),
                    "aldeia", new ArrayList<>(List.of(
                            "golem_neve", "lobo_gelo")),
                    "lago", new ArrayList<>(List.of(
                            "espirito_aurora", "morcego_cristal")),
                    "desfiladeiro", new ArrayList<>(List.of(
                            "urso_geleira", "morcego_cristal", "golem_neve")),
                    "verde", new ArrayList<>(List.of(
                            "lobo_gelo", "espirito_aurora")),
                    "ambar", new ArrayList<>(List.of(
                            "golem_neve", "lobo_gelo",
                            "espirito_aurora", "morcego_cristal")),
                    "vermelha", new ArrayList<>(List.of(
                            "urso_geleira", "morcego_cristal", "golem_neve")));
        }
    }

    public static final class Presentes {
        /**
         * Twenty-eight rarity names, one per calendar day. Each name is also a key in tabelas and
         * repetidoLascas. normalizar restores this list when it is null or empty, before
         * presentesDias is clamped against its size.
         */
        public List<String> calendario = new ArrayList<>(List.of(
                "incomum", "comum", "comum", "incomum", "comum", "raro", "comum",
                "incomum", "comum", "raro", "comum", "incomum", "comum", "epico", "comum",
                "incomum", "raro", "comum", "incomum", "comum", "epico", "comum",
                "incomum", "raro", "comum", "incomum", "raro", "lendario"));
        public double chanceSubir = 0.06;
        public int protecaoSeguidos = 6;
        public int atrasadosPorDia = 1;
        public int limitePorIp = 2;
        public Map<String, Integer> repetidoLascas =
                ordem("comum", 150, "incomum", 300, "raro", 500, "epico", 800, "lendario", 1500);
        /**
         * Milestones at 7, 14, 21 and 28 opened gifts; the 21 milestone pays lascas with an empty
         * ref, the others carry a ref.
         */
        public List<Marco> marcos = new ArrayList<>(List.of(
                new Marco(7, new Conteudo("marco_7_titulo", "titulo", 1, "natal_titulo_guardiao_presentes")),
                new Marco(14, new Conteudo("marco_14_companheiro", "cosmetico", 1,
                        "champions:natal_bonequinho_neve")),
                new Marco(21, new Conteudo("marco_21_lascas", "lascas", 2000, "")),
                new Marco(28, new Conteudo("marco_28_estrela", "cosmetico", 1,
                        "champions:natal_estrela_natal"))));
        /**
         * Built by tabelasPadrao; normalizar replaces it when null or empty, but leaves a
         * non-empty map with missing rarities as is.
         */
        public Map<String, List<Conteudo>> tabelas = tabelasPadrao();
        public Rei rei = new Rei();
    }

    public static final class Rei {
        public boolean ativo = false;
        /**
         * Blank by default, so ms(libera) yields 0.
         */
        public String libera = "";
        public int minimoAbertos = 1;
        public String raridade = "especial";
        public List<Conteudo> tabela = new ArrayList<>(List.of(
                new Conteudo("rei_lascas_3000", "lascas", 3000, "")));
    }

    /** Prêmio: formato único nas tabelas e nos marcos. */
    public static final class Conteudo {
        public String id = "";
        /** lascas | zeni | essencia | buff | item | titulo | cosmetico */
        public String tipo = "lascas";
        public String ref = "";
        public String nome = "";
        public long qtd = 1;
        public long qtdMax = 0;
        public double peso = 1.0;
        public int max = 1;
        /**
         * No-args constructor used by Gson; nome stays empty unless the JSON supplies it, unlike
         * the four-argument constructor.
         */
        public Conteudo() {}
        public Conteudo(String id, String tipo, long qtd, String ref) {
            this.id = id;
            this.tipo = tipo;
            this.qtd = qtd;
            this.ref = ref;
            // Derives the text key from the id, for example "marco_7_titulo" becomes
            // "natal.premio.marco_7_titulo".
            this.nome = "natal.premio." + id;
        }
        /**
         * Sets the upper quantity and returns the same object so it can be chained onto the
         * constructor; qtdMax otherwise stays 0.
         */
        Conteudo faixa(long qtdMax) {
            this.qtdMax = qtdMax;
            return this;
        }
    }

    /** Prêmio entregue ao atingir {@link #n} presentes. */
    public static final class Marco {
        public int n;
        public Conteudo premio;
        /**
         * No-args constructor for Gson; premio stays null if the JSON omits it.
         */
        public Marco() {}
        public Marco(int n, Conteudo premio) {
            this.n = n;
            this.premio = premio;
        }
    }

    /** Tabelas padrão de prêmios por raridade. */
    static Map<String, List<Conteudo>> tabelasPadrao() {
        // LinkedHashMap keeps the rarity order comum, incomum, raro, epico, lendario in iteration
        // and in the JSON written by json().
        Map<String, List<Conteudo>> tabelas = new LinkedHashMap<>();
        List<Conteudo> comuns = new ArrayList<>();
        // The four loops give the common table 18 entries: 8 lascas with qtdMax 250, 4 zeni with
        // qtdMax 15000, 3 buffs and 3 items. The loop index keeps each id unique.
        for (int i = 1; i <= 8; i++) {
            comuns.add(new Conteudo("comum_lascas_" + i, "lascas", 150, "").faixa(250));
        }
        for (int i = 1; i <= 4; i++) {
            comuns.add(new Conteudo("comum_zeni_" + i, "zeni", 5000, "").faixa(15000));
        }
        for (int i = 1; i <= 3; i++) {
            comuns.add(new Conteudo("comum_buff_tp_" + i, "buff", 30, "tp"));
        }
        for (int i = 1; i <= 3; i++) {
            comuns.add(new Conteudo("comum_fragmentos_" + i, "item", 3,
                    "fragmento"));
        }
        tabelas.put("comum", comuns);

        List<Conteudo> incomuns = new ArrayList<>();
        // Nine numbered lascas entries; the tenth is added separately below as incomum_lascas_10,
        // making 14 uncommon entries.
        for (int i = 1; i <= 9; i++) {
            incomuns.add(new Conteudo("incomum_lascas_" + i, "lascas", 400, ""));
        }
        incomuns.add(new Conteudo("incomum_titulo_floco", "titulo",
                1, "natal_titulo_floco"));
        incomuns.add(new Conteudo("incomum_titulo_geada", "titulo",
                1, "natal_titulo_geada"));
        incomuns.add(new Conteudo("incomum_zeni_20k", "zeni", 20000, ""));
        incomuns.add(new Conteudo("incomum_essencia_3", "essencia", 3, ""));
        incomuns.add(new Conteudo("incomum_lascas_10", "lascas", 400, ""));
        tabelas.put("incomum", incomuns);

        // Ten rare entries, all with the default weight 1.0.
        List<Conteudo> raros = new ArrayList<>();
        raros.add(new Conteudo("raro_essencia_8", "essencia", 8, ""));
        raros.add(new Conteudo("raro_zeni_50k", "zeni", 50000, ""));
        raros.add(new Conteudo("raro_lascas_600", "lascas", 600, ""));
        raros.add(new Conteudo("raro_buff_tp_60", "buff", 60, "tp"));
        raros.add(new Conteudo("raro_titulo_natal", "titulo",
                1, "natal_titulo_espirito"));
        raros.add(new Conteudo("raro_essencia", "essencia", 5, ""));
        raros.add(new Conteudo("raro_essencia_2", "essencia", 5, ""));
        raros.add(new Conteudo("raro_titulo_cristal", "titulo",
                1, "natal_titulo_cristal"));
        raros.add(new Conteudo("raro_fragmentos_8", "item", 8,
                "fragmento"));
        raros.add(new Conteudo("raro_lascas_800", "lascas", 800, ""));
        tabelas.put("raro", raros);

        // Seven epic entries; the _b suffixes keep ids distinct where the type and amount repeat.
        List<Conteudo> epicos = new ArrayList<>();
        epicos.add(new Conteudo("epico_rastro_neve", "cosmetico",
                1, "champions:natal_rastro_neve_estelar"));
        epicos.add(new Conteudo("epico_zeni_100k", "zeni", 100000, ""));
        epicos.add(new Conteudo("epico_essencia_b", "essencia", 15, ""));
        epicos.add(new Conteudo("epico_titulo_aurora", "titulo",
                1, "natal_titulo_aurora"));
        epicos.add(new Conteudo("epico_lascas_1500", "lascas", 1500, ""));
        epicos.add(new Conteudo("epico_essencia", "essencia", 15, ""));
        epicos.add(new Conteudo("epico_lascas_1500_b", "lascas", 1500, ""));
        tabelas.put("epico", epicos);

        List<Conteudo> lendarios = new ArrayList<>();
        Conteudo coroa = new Conteudo("lendario_coroa_gelo", "cosmetico",
                1, "champions:chapeu_coroa_gelo");
        // The crown's weight of 1,000,000 is far above the default 1.0 of the other two legendary
        // entries, which are left at 1.0.
        coroa.peso = 1_000_000;
        lendarios.add(coroa);
        lendarios.add(new Conteudo("lendario_titulo_boreal", "titulo",
                1, "natal_titulo_lenda_boreal"));
        lendarios.add(new Conteudo("lendario_lascas_3000", "lascas", 3000, ""));
        tabelas.put("lendario", lendarios);
        return tabelas;
    }

    public static final class Bazar {
        /**
         * normalizar replaces the whole section with the default catalog when either the section
         * or its list is null.
         */
        public List<ItemBazar> itens = itensPadrao();
    }

    /** moeda: "lascas" | "cristais". */
    public static final class ItemBazar {
        public String id = "";
        public String moeda = "lascas";
        /** cosmetico | titulo | essencia */
        public String tipo = "cosmetico";
        public String ref = "";
        public String nome = "";
        public long preco;
        public int semana = 1;
        public long qtd = 1;
        /**
         * No-args constructor for Gson; preco defaults to 0 and nome to "" when absent from the
         * JSON.
         */
        public ItemBazar() {}
        public ItemBazar(String id, String moeda, long preco, int semana, String tipo, String ref) {
            this.id = id;
            this.moeda = moeda;
            this.preco = preco;
            this.semana = semana;
            this.tipo = tipo;
            this.ref = ref;
            // Text key derived from the id, for example "natal.bazar.cachecol_aurora".
            this.nome = "natal.bazar." + id;
        }
    }

    /** Catálogo padrão do bazar. */
    static List<ItemBazar> itensPadrao() {
        // Twelve default items across semana 1 to 4: eight priced in lascas, then four in
        // cristais, one per week.
        List<ItemBazar> itens = new ArrayList<>();
        itens.add(new ItemBazar("gorro_rei_boreal", "lascas", 2500, 1, "cosmetico",
                "champions:natal_gorro_rei_boreal"));
        itens.add(new ItemBazar("cachecol_aurora", "lascas", 2500, 1, "cosmetico",
                "champions:natal_cachecol_aurora"));
        itens.add(new ItemBazar("titulo_viajante_boreal", "lascas", 1000, 1, "titulo",
                "natal_titulo_viajante_boreal"));

        itens.add(new ItemBazar("rastro_neve_estelar", "lascas", 3500, 2, "cosmetico",
                "champions:natal_rastro_neve_estelar"));
        itens.add(new ItemBazar("titulo_guardiao_estrela", "lascas", 1500, 2, "titulo",
                "natal_titulo_guardiao_estrela"));
        ItemBazar pacote = new ItemBazar("pacote_essencias", "lascas", 3000, 3, "essencia", "");
        pacote.qtd = 20; // 3000 ÷ 20 = 150 lascas/essência
        itens.add(pacote);

        itens.add(new ItemBazar("titulo_coracao_inverno", "lascas", 1500, 3, "titulo",
                "natal_titulo_coracao_inverno"));
        itens.add(new ItemBazar("asas_cristal_boreal", "lascas", 4000, 4, "cosmetico",
                "champions:natal_asas_cristal_boreal"));

        // Itens pagos em cristais
        itens.add(new ItemBazar("manto_geada", "cristais", 1500, 1, "cosmetico",
                "champions:natal_manto_geada"));
        itens.add(new ItemBazar("pegadas_cacador", "cristais", 1500, 2, "cosmetico",
                "champions:natal_pegadas_cacador"));
        itens.add(new ItemBazar("titulo_cacador_coroa", "cristais", 1000, 3, "titulo",
                "natal_titulo_cacador_coroa"));
        itens.add(new ItemBazar("asas_coroa_partida", "cristais", 2000, 4, "cosmetico",
                "champions:natal_asas_coroa_partida"));
        return itens;
    }

    public static final class Comunidade {
        public long meta = 4_000_000;
        /**
         * Fractions from 0.25 to 1.0, kept in an ArrayList so the loaded list can be edited.
         */
        public List<Double> marcos = new ArrayList<>(List.of(0.25, 0.5, 0.75, 1.0));
        public long contribuicaoMinima = 2000;
        public long marcoLanterna = 5000;
        public List<Conteudo> premioLanterna = new ArrayList<>(List.of(
                new Conteudo("lanterna_gelo", "cosmetico", 1,
                        "champions:natal_lanterna_gelo")));
        public List<Conteudo> premioCoroa = new ArrayList<>(List.of(
                new Conteudo("coroa_estrela", "cosmetico", 1,
                        "champions:natal_coroa_estrela"),
                new Conteudo("titulo_reacendeu", "titulo",
                        1, "natal_titulo_reacendeu_estrela")));
    }

    public static final class Ranking {
        public int top = 10;
        /**
         * normalizar only restores this section when it is null; none of its numbers are clamped.
         */
        public int cacheSegundos = 60;
        public long pontosPorCristal = 1;
        public long pontosPorAbate = 1;
    }

    public static final class Persistencia {
        public int fotoSegundos = 60;
        /**
         * Like ranking, this section is only restored when null.
         */
        public boolean fsyncCritico = true;
    }

    /**
     * Pretty-printed output with HTML escaping off, so characters such as < or & are written
     * literally. Gson leaves out static and transient fields, so the constants and cacheMs are not
     * read or written.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // Cache de data→ms: ms() não reparseia a mesma string
    private final transient ConcurrentHashMap<String, Long> cacheMs = new ConcurrentHashMap<>();

    /**
     * Builds an insertion-ordered map from alternating key/value arguments; keys are cast to
     * String, so a non-string key throws ClassCastException. Values are cast unchecked to V.
     * Because of the i + 1 < length test, a trailing unpaired argument is ignored: ordem("a", 1,
     * "b") gives {a=1}.
     */
    static <V> Map<String, V> ordem(Object... pares) {
        Map<String, V> mapa = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pares.length; i += 2) {
            @SuppressWarnings("unchecked") V valor = (V) pares[i + 1];
            mapa.put((String) pares[i], valor);
        }
        return mapa;
    }

    /**
     * ZoneId.of throws a RuntimeException subclass for malformed ids, unknown regions and null,
     * and each of these falls back to the fixed default zone.
     */
    public ZoneId zona() {
        try {
            return ZoneId.of(fuso);
        } catch (RuntimeException e) {
            return ZoneId.of("America/Sao_Paulo");
        }
    }

    /** Data/hora local → epoch ms (0 quando vazia ou ilegível). */
    public long ms(String texto) {
        // Null, empty and whitespace-only text all map to 0 without touching the cache.
        if (texto == null || texto.isBlank()) return 0;
        // The cache key is the untrimmed text, so " x" and "x" are stored as separate entries even
        // though both parse the same trimmed value.
        Long hit = cacheMs.get(texto);
        if (hit != null) return hit;
        long valor;
        try {
            // The local date-time is anchored in the configured zone, so the same text gives
            // different epoch values under different fuso settings.
            valor = LocalDateTime.parse(texto.trim(), DATA_HORA).atZone(zona()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            valor = 0;
        }
        // Caps the cache at 256 entries; once full, new strings are still parsed on every call but
        // not stored. Unparsable text is cached as 0 as well, so a bad string is not parsed again.
        if (cacheMs.size() < 256) cacheMs.put(texto, valor);
        return valor;
    }

    /** Dia 1 do calendário de presentes. */
    public LocalDate dia1() {
        // LocalDate.parse expects ISO yyyy-MM-dd; a null field fails at trim with
        // NullPointerException, and both that and a parse error fall back to a fixed date.
        try {
            return LocalDate.parse(calendario.presentesDia1.trim());
        } catch (RuntimeException e) {
            return LocalDate.of(2026, 11, 28);
        }
    }

    public static NatalConfig ler(String json) {
        // Null or blank input yields a pure default config, which needs no normalizing.
        if (json == null || json.isBlank()) return new NatalConfig();
        // Malformed JSON or a top-level value that is not an object throws from here; nothing in
        // ler catches it.
        JsonObject brutos = JsonParser.parseString(json).getAsJsonObject();
        // Gson creates the instance through the implicit no-args constructor, so missing keys keep
        // their initializer values and cacheMs is created. A key explicitly set to null does set
        // the field to null, which normalizar then repairs.
        NatalConfig config = GSON.fromJson(brutos, NatalConfig.class);
        if (config == null) return new NatalConfig();
        return config.normalizar();
    }

    public String json() {
        // Output that ler can read back.
        return GSON.toJson(this);
    }

    /** Seções ausentes e algumas listas vazias voltam ao padrão; valores são limitados às faixas. */
    public NatalConfig normalizar() {
        // A fresh default instance is built on each call, so restored sections and lists are new
        // objects not shared with any other config.
        NatalConfig padrao = new NatalConfig();
        if (sistemas == null) sistemas = padrao.sistemas;
        if (calendario == null) calendario = padrao.calendario;
        // A null calendario was replaced in the step above, so its list can be checked here
        // without a null test.
        if (calendario.semanas == null || calendario.semanas.isEmpty())
            calendario.semanas = padrao.calendario.semanas;
        if (mapa == null) mapa = padrao.mapa;
        if (pvp == null) pvp = padrao.pvp;
        if (pvp.veio == null) pvp.veio = padrao.pvp.veio;
        // Clamps to 0..10 seconds; NaN or infinite values become 1.5.
        pvp.veio.colherSegundos = Double.isFinite(pvp.veio.colherSegundos)
                ? Math.max(0, Math.min(10, pvp.veio.colherSegundos)) : 1.5;
        pvp.veio.alcanceJogador = Double.isFinite(pvp.veio.alcanceJogador)
                ? Math.max(2, Math.min(8, pvp.veio.alcanceJogador)) : 5.0;
        if (pvp.coracao == null) pvp.coracao = padrao.pvp.coracao;
        if (pvp.coracao.sons == null) pvp.coracao.sons = new LinkedHashMap<>();
        // Nested clamp: the upper bound is duracaoSegundos floored at 0, so a negative duration
        // forces minimoSegundos to 0.
        pvp.coracao.minimoSegundos = Double.isFinite(pvp.coracao.minimoSegundos)
                ? Math.max(0, Math.min(
                        Math.max(0, pvp.coracao.duracaoSegundos), pvp.coracao.minimoSegundos))
                : 20.0;
        if (pvp.primeiraNoite == null) pvp.primeiraNoite = padrao.pvp.primeiraNoite;
        if (pvp.antiAbuso == null) pvp.antiAbuso = padrao.pvp.antiAbuso;
        if (pve == null) pve = padrao.pve;
        if (pve.lascasPorZona == null) pve.lascasPorZona = padrao.pve.lascasPorZona;
        // An empty step list also reverts to the defaults, so the loop below always has steps to
        // work with.
        if (pve.degraus == null || pve.degraus.isEmpty()) pve.degraus = padrao.pve.degraus;
        if (pve.diarias == null) pve.diarias = padrao.pve.diarias;
        if (pve.generais == null) pve.generais = padrao.pve.generais;
        if (pve.mobs == null) pve.mobs = padrao.pve.mobs;
        if (presentes == null) presentes = padrao.presentes;
        if (presentes.calendario == null || presentes.calendario.isEmpty())
            presentes.calendario = padrao.presentes.calendario;
        if (presentes.tabelas == null || presentes.tabelas.isEmpty())
            presentes.tabelas = padrao.presentes.tabelas;
        if (presentes.marcos == null) presentes.marcos = padrao.presentes.marcos;
        if (presentes.repetidoLascas == null) presentes.repetidoLascas = padrao.presentes.repetidoLascas;
        if (presentes.rei == null) presentes.rei = padrao.presentes.rei;
        if (presentes.rei.tabela == null) presentes.rei.tabela = padrao.presentes.rei.tabela;
        // Either a null section or a null item list brings back the whole default bazar, including
        // its catalog.
        if (bazar == null || bazar.itens == null) bazar = padrao.bazar;
        if (comunidade == null) comunidade = padrao.comunidade;
        if (ranking == null) ranking = padrao.ranking;
        if (persistencia == null) persistencia = padrao.persistencia;
        // Degrau sem teto (ate <= 0) passa a valer até um limite praticamente infinito
        for (Degrau degrau : pve.degraus) {
            // Runs after pve and degraus are known non-null; null entries are skipped here and
            // then removed by removeIf. Example: a step {ate: 0, fator: 0.2} ends with ate =
            // 1,000,000,000,000.
            if (degrau != null && degrau.ate <= 0) degrau.ate = 1_000_000_000_000L;
        }
        pve.degraus.removeIf(Objects::isNull);

        // Keeps the turn hour a valid hour of day: 25 becomes 23 and -1 becomes 0.
        viradaHora = Math.max(0, Math.min(23, viradaHora));
        // Both fractions are held in 0..1. Following their field docs, a reserve of 100 with perda
        // 0.5 loses 50, and matadorFracaoDaPerda 0.5 gives 25 of that to the killer.
        pvp.perda = Math.max(0, Math.min(1, pvp.perda));
        pvp.matadorFracaoDaPerda = Math.max(0, Math.min(1, pvp.matadorFracaoDaPerda));
        presentes.chanceSubir = Math.max(0, Math.min(1, presentes.chanceSubir));
        // Only the lower bound is enforced here; there is no upper limit.
        presentes.atrasadosPorDia = Math.max(0, presentes.atrasadosPorDia);
        // Relies on presentes.calendario having been made non-empty above; with 28 entries, 40
        // becomes 28 and 0 becomes 1.
        calendario.presentesDias = Math.max(1, Math.min(presentes.calendario.size(), calendario.presentesDias));
        {
            // pve.mobs was restored above, so mob is non-null inside this block.
            Mobs mob = pve.mobs;
            mob.somSpawnVolume = somFaixa(mob.somSpawnVolume, 0, 3, padrao.pve.mobs.somSpawnVolume);
            mob.somSpawnAlcance = somFaixa(mob.somSpawnAlcance, 0, 64, padrao.pve.mobs.somSpawnAlcance);
            mob.somSpawnIntervaloSegundos = somFaixa(
                    mob.somSpawnIntervaloSegundos, 0, 120, padrao.pve.mobs.somSpawnIntervaloSegundos);
            mob.somAmbienteVolume = somFaixa(
                    mob.somAmbienteVolume, 0, 3, padrao.pve.mobs.somAmbienteVolume);
            // An int field, so no finite check is needed; it is held in 20..12000 ticks.
            mob.somAmbienteIntervaloTiques = Math.max(20, Math.min(12000, mob.somAmbienteIntervaloTiques));
            if (mob.criaturasPorZona == null) mob.criaturasPorZona = padrao.pve.mobs.criaturasPorZona;
            if (mob.criaturasMiniChefe == null) mob.criaturasMiniChefe = padrao.pve.mobs.criaturasMiniChefe;
            // A chance outside 0..1 is clamped, and NaN falls back to the default 0.75.
            mob.criaturasChance = somFaixa(mob.criaturasChance, 0, 1, padrao.pve.mobs.criaturasChance);
            mob.criaturasAssinaturaDano = somFaixa(
                    mob.criaturasAssinaturaDano, 0, 20, padrao.pve.mobs.criaturasAssinaturaDano);
        }
        return this;
    }

    /** NaN/∞ caem no padrão; os demais valores são limitados à faixa. */
    static double somFaixa(double valor, double minimo, double maximo, double padrao) {
        // Example: somFaixa(5, 0, 3, 0.4) gives 3, somFaixa(-1, 0, 3, 0.4) gives 0, and
        // somFaixa(NaN, 0, 3, 0.4) gives 0.4.
        return Double.isFinite(valor) ? Math.max(minimo, Math.min(maximo, valor)) : padrao;
    }
}
