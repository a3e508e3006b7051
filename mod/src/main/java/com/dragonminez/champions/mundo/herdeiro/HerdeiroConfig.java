/*
 * Holds the tunable settings for three paths (hakaishin, anjo, kaioshin) as public mutable fields
 * with defaults, grouped into nested sections. Each per-path setting is a map built by mapa3 and
 * keyed by the three path keys in a fixed order. normalizar repairs an instance in place: it
 * replaces null sections, maps and some strings with values from a freshly built default instance,
 * gives the path-keyed maps for encargo, ordens, pecas, salas and music an entry for each path,
 * and clamps several numbers. The title helpers then look up titulos by path key.
 */
package com.dragonminez.champions.mundo.herdeiro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configuração do mundo dos Arcos de Herdeiro. Campos sem valor recebem o padrão
 * na normalização.
 */
public final class HerdeiroConfig {

    public static final String HAKAISHIN = "hakaishin";
    public static final String ANJO = "anjo";
    public static final String KAIOSHIN = "kaioshin";

    /**
     * normalizar walks this immutable list to make sure every per-path map has an entry for each
     * of the three keys.
     */
    public static final List<String> CAMINHOS = List.of(HAKAISHIN, ANJO, KAIOSHIN);

    public boolean ativo = true;
    /**
     * normalizar keeps "servidor" if the stored value matches it after trimming and ignoring case,
     * and turns every other value, including null, into "universo".
     */
    public String escopo = "universo"; // universo | servidor
    /**
     * normalizar turns a null value into an empty string but does not check its format.
     */
    public String requisitoSaga = "beerus_saga:52";
    public double meritoMin = 0;
    public boolean exigirContaValida = true;
    public int recargaExDias = 14;
    public boolean tituloDegrau5 = true;
    public int carenciaOrdemHoras = 6;

    public Afinidade afinidade = new Afinidade();
    /**
     * Built through encargoPadrao so each instance gets its own mutable lists.
     */
    public Map<String, List<Meta>> encargo = encargoPadrao();
    public Nomeacao nomeacao = new Nomeacao();
    public Favor favor = new Favor();
    public Map<String, List<Ordem>> ordens = ordensPadrao();
    public int trocasOrdemDia = 1;
    public Mandato mandato = new Mandato();
    public Caca caca = new Caca();
    public Pretensao pretensao = new Pretensao();
    public Embate embate = new Embate();
    public Trindade trindade = new Trindade();
    public Universo universo = new Universo();
    public Titulos titulos = new Titulos();
    /**
     * The lists are wrapped in ArrayList so they can be changed at run time. normalizar fills a
     * missing or null path entry from the defaults.
     */
    public Map<String, List<String>> pecas = mapa3(
            new ArrayList<>(List.of("champions:herdeiro_medalhao_destruidor")),
            new ArrayList<>(List.of("champions:herdeiro_anel_luz_aprendiz")),
            new ArrayList<>(List.of("champions:herdeiro_estola_kaioshin")));
    public boolean pecasEquipar = true;
    /**
     * normalizar restores the default when this is null or contains only whitespace.
     */
    public String pecasCategoria = "champions:accessory";
    public Sinais sinais = new Sinais();
    public Sucessao sucessao = new Sucessao();

    public static final class Afinidade {
        public String questEscolha = "beerus_saga:49";
        public Map<String, String> escolha = mapa3("destruir", "guardar", "criar");
        public int pontosEscolha = 12;
        public int pontosFeito = 4;
        public int feitosMax = 3;
        /** Tipos de feito que tendem cada caminho. */
        public Map<String, List<String>> lembra = mapa3(
                new ArrayList<>(List.of("feito:beerus_v9_empate", "feito:beerus_v1_sem_bocejo",
                        "feito:beerus_v2_ultimo_de_pe", "feito:beerus_40_diversao")),
                new ArrayList<>(List.of("feito:beerus_v8_sem_repetir", "feito:beerus_v6_onda_anulada",
                        "feito:beerus_v4_olhos_fechados", "feito:beerus_40_superar")),
                new ArrayList<>(List.of("missao:beerus_s1_historias_do_kaioshin", "feito:beerus_v7_todas_as_vozes",
                        "prefixo_titulo:super_forma_", "feito:beerus_40_proteger"))
        );
    }

    public static final class Nomeacao {
        public Map<String, String> dimensao = mapa3("dragonminez:planeta_bills", "dragonminez:planeta_bills", "dragonminez:sacredkaiplanet");
        public Map<String, String> npc = mapa3("dragonminez:master_beerus", "dragonminez:master_whis", "quest_npc:shin");
        /**
         * The loop values are negative, so these tracks do not loop and duracao returns their
         * span. For example, 20.9 minus 4.7 gives 16.2 seconds for the first track.
         */
        public Map<String, Faixa> musica = mapa3(
                new Faixa("dragonminez:cutscene.saga15_f01", 4.7, 20.9, -1, -1),
                new Faixa("dragonminez:cutscene.saga15_s29", 61.4, 77.6, -1, -1),
                new Faixa("dragonminez:cutscene.saga15_s30", 86.4, 102.5, -1, -1));
        public boolean anunciar = true;
        public boolean particulas = true;
    }

    /**
     * normalizar clamps max to at least 1 and inicial into the range 1 to max. For example, max 0
     * with inicial 50 becomes max 1 and inicial 1.
     */
    public static final class Favor {
        public int inicial = 50;
        public int max = 100;
        public int ordem = 10;
        public int semOrdem = -12;
        public int cacaPresente = 5;
        public int cacaAusente = -15;
        public int cacaDerrota = -15;
        public int cacaVitoria = 4;
        public int cacaDerrotasMaxDia = 3;
        public int cacaVitoriasMaxDia = 3;
        public int embateVitoria = 20;
        public int embateSemResposta = -40;
        public int ausenciaHoras = 72;
    }

    public static final class Mandato {
        public int dias = 30;
        public int renovarFavor = 50;
        public int seguidosMax = 3;
    }

    public static final class Caca {
        public boolean ativa = true;
        public String horario = "21:10";
        /**
         * normalizar clamps this to the range 1 to 180.
         */
        public int duracaoMin = 20;
        public List<Integer> dias = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7));
        public List<String> dimensoes = new ArrayList<>(List.of("minecraft:survival_smp", "minecraft:overworld", "dragonminez:namek"));
        public double presencaMin = 0.6;
        /**
         * normalizar raises this to at least 5. dicaMinutos is raised to at least 1.
         */
        public int amostraSegundos = 20;
        public int dicaMinutos = 2;
        public int dicaRaio = 150;
        public boolean brilho = true;
        public boolean marcaProcurado = true;
        public int porCacadorDia = 1;
        public int porCacadorSemana = 3;
        public double mesmaFaccaoFator = 0.5;
        public boolean bloquearMesmoClan = true;
        public boolean bloquearMesmoIp = true;
        public int janelaGolpeSegundos = 30;
        public boolean anunciar = true;
        public boolean testeConta = false;
        public boolean natalNaoConta = true;
        public boolean natalSoNoEvento = true;
    }

    public static final class Pretensao {
        public int porCaca = 25;
        public int encargo = 50;
        public int derrota = -10;
        public double decaiSemana = 0.1;
        /**
         * normalizar raises this to at least 1.
         */
        public int embate = 100;
    }

    public static final class Embate {
        public boolean ativo = true;
        public int prazoRespostaHoras = 24;
        public int prazoLutaHoras = 48;
        public int recargaPerdeuDias = 7;
        /**
         * normalizar raises this to at least 30 seconds.
         */
        public int duracaoSegundos = 240;
        public int reconexaoSegundos = 60;
        public double devolveExpirou = 0.5;
        public Map<String, List<String>> salas = mapa3(
                new ArrayList<>(List.of("arena_planeta_beerus", "planeta_bills")),
                new ArrayList<>(List.of("lago_planeta_beerus", "planeta_bills_tarde", "planeta_bills")),
                new ArrayList<>(List.of("planeta_sagrado", "planeta_bills")));
        /**
         * Each of these tracks has a valid loop, for example 2.05 to 52.198, so laco is true and
         * duracao returns 0 for all three.
         */
        public Map<String, Faixa> musica = mapa3(
                new Faixa("dragonminez:cutscene.saga15_f34_laco", 0, 0, 2.05, 52.198),
                new Faixa("dragonminez:cutscene.saga15_t21", 0, 0, 3.4133, 91.6511),
                new Faixa("dragonminez:cutscene.saga15_f29_laco", 0, 0, 2.05, 69.688));
        public boolean anunciar = true;
        public boolean espectadores = true;
        /**
         * normalizar restores "wo" when this is null.
         */
        public String aceitoSemLuta = "wo";
        public boolean agenda = true;
    }

    public static final class Trindade {
        public int harmoniaOrdens = 5;
        public int harmoniaFavor = 10;
        public int opostoFavor = 5;
    }

    public static final class Universo {
        public double bonusGloria = 0.03;
        public boolean travaTroca = true;
    }

    public static final class Titulos {
        public Map<String, String> herdeiro = mapa3("herdeiro_destruicao", "herdeiro_angelical", "herdeiro_criacao");
        public Map<String, String> ex = mapa3("ex_herdeiro_destruicao", "ex_herdeiro_angelical", "ex_herdeiro_criacao");
        public Map<String, String> candidato = mapa3("candidato_destruicao", "candidato_angelical", "candidato_criacao");
        public boolean equiparNaNomeacao = true;
    }

    public static final class Sinais {
        public double bossGolpesMin = 5;
        public double faunaVidaMin = 0;
        public boolean chefeDeFendaProprio = true;
    }

    public static final class Sucessao {
        public boolean ativa = true;
        public int horas = 24;
        public boolean soElegiveis = true;
        public int tetoHoras = 48;
    }

    /** Trecho de uma faixa de som, com laço opcional. */
    public static final class Faixa {
        /**
         * An empty default, so a Faixa read without a sound still has a non-null string.
         */
        public String som = "";
        public double de;
        public double ate;
        /** Trecho que se repete; valores negativos desligam o laço. */
        public double lacoDe = -1;
        public double lacoAte = -1;
        public double volume = 0.75;

        /**
         * Leaves de and ate at 0, so duracao is 0 until they are set.
         */
        public Faixa() {}

        public Faixa(String som, double de, double ate, double lacoDe, double lacoAte) {
            this.som = som;
            this.de = de;
            this.ate = ate;
            this.lacoDe = lacoDe;
            this.lacoAte = lacoAte;
        }

        /**
         * Needs a non-negative start and an end strictly after it. For example, (2.05, 52.198)
         * loops, while (-1, -1) and (5, 5) do not.
         */
        public boolean laco() {
            return lacoDe >= 0 && lacoAte > lacoDe;
        }

        /**
         * Returns 0 for a looping track and for an empty or reversed span. For example, de 10 with
         * ate 4 gives 0, and de 4.7 with ate 20.9 gives 16.2.
         */
        public double duracao() {
            return laco() ? 0 : (ate > de ? ate - de : 0);
        }
    }

    public static final class Meta {
        public String tipo = "";
        public int qtd = 1;

        public Meta() {}

        public Meta(String tipo, int qtd) {
            this.tipo = tipo;
            this.qtd = qtd;
        }
    }

    public static final class Ordem {
        public String id = "";
        public String tipo = "";
        public int qtd = 1;
        public int peso = 1;

        public Ordem() {}

        public Ordem(String id, String tipo, int qtd, int peso) {
            this.id = id;
            this.tipo = tipo;
            this.qtd = qtd;
            this.peso = peso;
        }
    }

    /**
     * Builds new lists on every call, so a change to one instance's targets never reaches another
     * instance or the defaults used by normalizar.
     */
    static Map<String, List<Meta>> encargoPadrao() {
        return mapa3(
                new ArrayList<>(List.of(new Meta("merito:destruir", 1), new Meta("boss_universal", 1), new Meta("merito:chefe", 3))),
                new ArrayList<>(List.of(new Meta("levantar", 5), new Meta("treino", 3), new Meta("merito:suporte", 3))),
                new ArrayList<>(List.of(new Meta("merito:restaurar", 1), new Meta("invasao", 1), new Meta("merito:reparo", 3))));
    }

    /**
     * Like encargoPadrao, this returns fresh mutable lists on every call. The id prefixes d_, a_
     * and c_ follow the hakaishin, anjo and kaioshin order of mapa3.
     */
    static Map<String, List<Ordem>> ordensPadrao() {
        return mapa3(
                new ArrayList<>(List.of(
                        new Ordem("d_chefes_fenda", "merito:chefe", 2, 3),
                        new Ordem("d_chefe_grande", "boss", 1, 3),
                        new Ordem("d_fauna", "fauna", 10, 2),
                        new Ordem("d_sentenca", "merito:destruir", 1, 1),
                        new Ordem("d_planeta_dia", "planeta_dia", 20, 2))),
                new ArrayList<>(List.of(
                        new Ordem("a_suporte", "merito:suporte", 2, 3),
                        new Ordem("a_levantar", "levantar", 3, 3),
                        new Ordem("a_treino", "treino", 2, 2),
                        new Ordem("a_invasao", "invasao", 1, 1),
                        new Ordem("a_chefe_grande", "boss", 1, 2))),
                new ArrayList<>(List.of(
                        new Ordem("c_reparo", "merito:reparo", 2, 3),
                        new Ordem("c_restaurar", "merito:restaurar", 1, 1),
                        new Ordem("c_invasao", "invasao", 1, 2),
                        new Ordem("c_universal", "boss_universal", 1, 2),
                        new Ordem("c_diarias", "merito:diaria", 1, 3))));
    }

    /**
     * A LinkedHashMap keeps the order hakaishin, anjo, kaioshin for iteration. The map is mutable,
     * so normalizar and callers can add or replace entries.
     */
    static <T> Map<String, T> mapa3(T hakaishin, T anjo, T kaioshin) {
        Map<String, T> m = new LinkedHashMap<>();
        m.put(HAKAISHIN, hakaishin);
        m.put(ANJO, anjo);
        m.put(KAIOSHIN, kaioshin);
        return m;
    }

    public HerdeiroConfig normalizar() {
        // A full default instance is the source for every replacement below. Only the pieces it
        // hands out are kept, and because it is new, they are not shared with any other config.
        HerdeiroConfig d = new HerdeiroConfig();
        // For example, " Servidor " becomes "servidor", while "server", "" and null all become
        // "universo".
        this.escopo = "servidor".equals((this.escopo == null ? "" : this.escopo.trim().toLowerCase(Locale.ROOT))) ? "servidor" : "universo";
        if (this.requisitoSaga == null) this.requisitoSaga = "";
        if (this.afinidade == null) this.afinidade = d.afinidade;
        // These checks on nested maps come after the check on their section, so a section that was
        // null has already been replaced by a default one whose maps are not null.
        if (this.afinidade.escolha == null) this.afinidade.escolha = d.afinidade.escolha;
        if (this.afinidade.lembra == null) this.afinidade.lembra = d.afinidade.lembra;
        if (this.afinidade.questEscolha == null) this.afinidade.questEscolha = d.afinidade.questEscolha;
        if (this.encargo == null) this.encargo = d.encargo;
        if (this.nomeacao == null) this.nomeacao = d.nomeacao;
        if (this.nomeacao.dimensao == null) this.nomeacao.dimensao = d.nomeacao.dimensao;
        if (this.nomeacao.npc == null) this.nomeacao.npc = d.nomeacao.npc;
        if (this.nomeacao.musica == null) this.nomeacao.musica = d.nomeacao.musica;
        if (this.favor == null) this.favor = d.favor;
        if (this.ordens == null) this.ordens = d.ordens;
        if (this.mandato == null) this.mandato = d.mandato;
        if (this.caca == null) this.caca = d.caca;
        if (this.caca.dias == null) this.caca.dias = d.caca.dias;
        if (this.caca.dimensoes == null) this.caca.dimensoes = d.caca.dimensoes;
        if (this.caca.horario == null) this.caca.horario = d.caca.horario;
        if (this.pretensao == null) this.pretensao = d.pretensao;
        if (this.embate == null) this.embate = d.embate;
        if (this.embate.salas == null) this.embate.salas = d.embate.salas;
        if (this.embate.musica == null) this.embate.musica = d.embate.musica;
        if (this.trindade == null) this.trindade = d.trindade;
        if (this.universo == null) this.universo = d.universo;
        if (this.titulos == null) this.titulos = d.titulos;
        if (this.titulos.herdeiro == null) this.titulos.herdeiro = d.titulos.herdeiro;
        if (this.titulos.ex == null) this.titulos.ex = d.titulos.ex;
        if (this.titulos.candidato == null) this.titulos.candidato = d.titulos.candidato;
        if (this.pecas == null) this.pecas = d.pecas;
        if (this.pecasCategoria == null || this.pecasCategoria.isBlank()) this.pecasCategoria = d.pecasCategoria;
        if (this.sinais == null) this.sinais = d.sinais;
        if (this.sucessao == null) this.sucessao = d.sucessao;
        if (this.embate.aceitoSemLuta == null) this.embate.aceitoSemLuta = d.embate.aceitoSemLuta;
        // The checks on the music maps and salas assume those maps are already non-null, which the
        // checks above ensure.
        for (String chave : CAMINHOS) {
            // putIfAbsent also replaces a key that maps to null, so both a missing path and a null
            // path get the default.
            this.encargo.putIfAbsent(chave, d.encargo.get(chave));
            this.ordens.putIfAbsent(chave, d.ordens.get(chave));
            this.pecas.putIfAbsent(chave, d.pecas.get(chave));
            if (this.pecas.get(chave) == null) this.pecas.put(chave, new ArrayList<>());
            this.embate.salas.putIfAbsent(chave, d.embate.salas.get(chave));
            if (this.embate.salas.get(chave) == null) this.embate.salas.put(chave, d.embate.salas.get(chave));
            // The music maps are filled with get and put rather than putIfAbsent. A missing key
            // and a null value are both treated as empty.
            if (this.nomeacao.musica.get(chave) == null) this.nomeacao.musica.put(chave, d.nomeacao.musica.get(chave));
            if (this.embate.musica.get(chave) == null) this.embate.musica.put(chave, d.embate.musica.get(chave));
            if (this.encargo.get(chave) == null) this.encargo.put(chave, d.encargo.get(chave));
            if (this.ordens.get(chave) == null) this.ordens.put(chave, d.ordens.get(chave));
        }
        // max is clamped before inicial so that inicial is capped by a valid upper bound of at
        // least 1.
        this.favor.max = Math.max(1, this.favor.max);
        this.favor.inicial = Math.max(1, Math.min(this.favor.max, this.favor.inicial));
        this.caca.duracaoMin = Math.max(1, Math.min(180, this.caca.duracaoMin));
        this.caca.amostraSegundos = Math.max(5, this.caca.amostraSegundos);
        this.caca.dicaMinutos = Math.max(1, this.caca.dicaMinutos);
        this.pretensao.embate = Math.max(1, this.pretensao.embate);
        this.embate.duracaoSegundos = Math.max(30, this.embate.duracaoSegundos);
        return this;
    }

    /**
     * After normalizar this is false only for "servidor". Before normalization, any other string,
     * such as "Universo", also gives false.
     */
    public boolean porUniverso() {
        return "universo".equals(this.escopo);
    }

    /**
     * Returns an empty string when titulos.herdeiro has no entry for the path. tituloEx and
     * tituloCandidato do the same with their own maps.
     */
    public String tituloHerdeiro(String caminho) {
        return titulos.herdeiro.getOrDefault(caminho, "");
    }

    public String tituloEx(String caminho) {
        return titulos.ex.getOrDefault(caminho, "");
    }

    public String tituloCandidato(String caminho) {
        return titulos.candidato.getOrDefault(caminho, "");
    }
}
