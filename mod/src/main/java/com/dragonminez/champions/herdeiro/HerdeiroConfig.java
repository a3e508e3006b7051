/*
 * Holds the Herdeiro technique settings as a tree of plain classes with public mutable fields,
 * which Gson maps to and from one JSON file. carregar reads that file, or writes the defaults when
 * it is absent, and publishes the result as a single volatile snapshot. get, ativo and noAtivo
 * read the snapshot, and usar swaps it in memory without touching disk. ler puts back a default
 * object or list for any section or list the JSON set to null, so readers can dereference sections
 * without null checks. Load failures are gathered into erros instead of being thrown, and the
 * previous snapshot stays active.
 */
package com.dragonminez.champions.herdeiro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A mesa completa do Herdeiro: um único arquivo JSON que liga, desliga e afina cada técnica.
 *
 * <p>Caminho: {@code config/dragonminez/herdeiro_tecnicas.json}. Criado com os padrões na primeira
 * subida; depois disso o arquivo não é reescrito. Campo ausente no arquivo = padrão daquele campo.
 *
 * <p>Salvou com erro? O mod não quebra o jogo: registra o problema em {@link #erros()}, mantém a
 * última configuração que estava funcionando e segue vivo.
 */
public final class HerdeiroConfig {

    /**
     * Also used as the prefix of every message that carregar records in erros.
     */
    public static final String FILE = "herdeiro_tecnicas.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** O pacote inteiro. Chaves do JSON = nomes destes campos. */
    public static final class Valores {
        /** Interruptor-mestre da camada do Herdeiro. */
        public boolean ativo = true;
        /** Interruptores por nó. Ausente = ligado. Falso = nó desligado. */
        public Map<String, Boolean> nos = new LinkedHashMap<>();
        /**
         * Each section starts default-constructed, and ler rebuilds it when the file contains an
         * explicit null. None of the numbers in these sections are range-checked here, so zero or
         * negative values from the file pass through unchanged.
         */
        public Economia economia = new Economia();
        public Destruicao destruicao = new Destruicao();
        public Anjo anjo = new Anjo();
        public Criacao criacao = new Criacao();
        public Trindade trindade = new Trindade();
        public Pvp pvp = new Pvp();
        public double alcanceAviso = 48;
        public boolean simulacaoAdmin = false;
        /**
         * When the file sets this to null, ler restores this same one-entry default list.
         */
        public List<String> nbtFenda = new ArrayList<>(List.of("dmz_patrulha"));
        public boolean hakaiRegraH1 = true;
        public Trava trava = new Trava();
        public Chefe chefe = new Chefe();
        /**
         * Unlike nbtFenda, a null here becomes an empty list in ler, not this one-entry default.
         */
        public List<String> mortesRoteirizadas = new ArrayList<>(List.of("dragonminez:saga_motor_choque"));
        public boolean embateSemArvore = true;
        public Grupo grupo = new Grupo();
        public boolean medidorSoTecla = true;
    }

    public static final class Trava {
        public boolean ligada = true;
        public double golpesMax = 40;
        public double pilhaFator = 0.5;
        /** Tamanho da janela da pilha, em segundos. */
        public double pilhaJanelaS = 30;
        public double geneseGolpesPorSegundo = 2;
        public boolean planetaSemPercent = false;
    }

    public static final class Chefe {
        /**
         * ler does not repair a null modo, so "modo": null in the file stays null. A null tags
         * list becomes an empty list, not the three default tags.
         */
        public String modo = "regua";
        public List<String> tags = new ArrayList<>(List.of("forge:bosses", "weaponleveling:entities_boss", "weaponleveling:entities_mini_boss"));
        public double vidaMinima = 0;
    }

    public static final class Grupo {
        public boolean soPartyClan = true;
        public boolean destinoNoAr = true;
    }

    public static final class Economia {
        public int epifaniaCoroacao = 2;
        public int epifaniaPorOrdem = 1;
        public double diasPorEpifania = 2;
        public int tetoEpifaniaTempo = 7;
        public int custoTecnica = 2;
        public int custoPassivaNivel = 1;
        public int custoPassivaUnica = 2;
        public int custoApice = 5;
        public double apiceDias = 7;
        public int apicePassivas = 2;
    }

    public static final class Destruicao {
        public int ruinaMax = 3;
        public double ruinaDuracao = 8;
        public double ruinaIntervalo = 0.4;
        public boolean ruinaEmJogador = true;
        public double toqueAlcance = 4;
        public double toquePreparo = 0.25;
        public double toqueKi = 0.06;
        public double toqueRecarga = 6;
        public int toqueRuinas = 2;
        public double toqueGolpeXKi = 0.8;
        public double toqueEstouroXKi = 2.5;
        public double toqueDesintegraVida = 0.4;
        public double toqueChefeFracao = 0.02;
        public double cisaoComprimento = 10;
        public double cisaoLargura = 1.5;
        public double cisaoPreparo = 0.35;
        public double cisaoKi = 0.12;
        public double cisaoRecarga = 16;
        public double cisaoDanoXKi = 1.0;
        public double cisaoParede = 3;
        public double cisaoPuxao = 0.6;
        public int cisaoRuinas = 2;
        public double implosaoAlcance = 16;
        public double implosaoPreparo = 0.25;
        public double implosaoAtraso = 0.7;
        public double implosaoPuxaRaio = 7;
        public double implosaoDetonaRaio = 9;
        public double implosaoDanoPorRuinaXKi = 0.9;
        public double implosaoChefePorRuina = 0.008;
        public double implosaoCadeiaRaio = 4;
        public double implosaoKi = 0.18;
        public double implosaoRecarga = 22;
        public int implosaoCadeiaRuinas = 2;
        public int implosaoCadeiaPulos = 3;
        public double negacaoJanela = 0.8;
        public double negacaoCone = 70;
        public double negacaoAlcance = 6;
        public double negacaoKi = 0.1;
        public double negacaoRecarga = 18;
        public double hakaiPreparo = 1.0;
        public double hakaiAlcance = 12;
        public double hakaiCone = 20;
        public double hakaiKi = 0.35;
        public double hakaiRecarga = 120;
        public double hakaiChefeBase = 0.05;
        public double hakaiChefePorRuina = 0.01;
        public double hakaiChefeMax = 0.08;
        public double corrosaoDuracao = 8;
        public double corrosaoBonus = 0.12;
        public double desintegracaoLimiarI = 0.12;
        public double desintegracaoLimiarII = 0.18;
        public double desintegracaoPoRaio = 3;
        public double cadeiaRaio = 6;
        public double cadeiaPorSegundo = 4;
        public double cadeiaLimiarSemDesintegracao = 0.25;
        public int cadeiaAlvos = 2;
        public int cadeiaRuinas = 2;
        public double fraturaDuracao = 3;
        public double fraturaRecargaPorChefe = 25;
        public double fraturaElitesBonus = 1;
        public double proibidoIntervalo = 0.5;
        public double proibidoEmpurrao = 3;
        public double proibidoAtordoa = 0.6;
    }

    public static final class Anjo {
        public double janelaIni = 0.45;
        public double janelaFim = 1.1;
        public double decaiApos = 3.0;
        public double decaiCada = 2.0;
        public int notasPorNivel = 3;
        public int compassoMax = 3;
        public double horaAlcance = 14;
        public double horaPreparo = 0.25;
        public double horaCongela = 2.5;
        public double horaFator = 1.25;
        public double horaKi = 0.08;
        public double horaRecarga = 10;
        public double horaChefeGuarda = 0.3;
        public double horaChefeDuracao = 2.0;
        public double horaRegidaExtra = 1.0;
        public double semEsforcoJanela = 2.5;
        public double semEsforcoParado = 0.5;
        public double semEsforcoPasso = 1.2;
        public double semEsforcoKi = 0.1;
        public double semEsforcoRecarga = 20;
        public double semEsforcoRegidaExtra = 1.0;
        public double voltaSegundos = 3;
        public double voltaRaio = 8;
        public double voltaPreparo = 0.4;
        public double voltaKi = 0.2;
        public double voltaRecarga = 45;
        public double transladoAlcance = 30;
        public double transladoRaio = 6;
        public double transladoPreparo = 0.35;
        public double transladoIntocavel = 1.0;
        public double transladoKi = 0.15;
        public double transladoRecarga = 30;
        public double campoRaio = 10;
        public double campoDuracao = 6;
        public double campoPreparo = 0.8;
        public double campoLentidaoChefe = 0.3;
        public double campoProjetil = 0.3;
        public double campoKi = 0.35;
        public double campoRecarga = 120;
        public double instanteLimiar = 0.25;
        public double instanteDuracao = 1.2;
        public double instanteDuracaoII = 2.0;
        public double instanteRaio = 10;
        public double instanteRecarga = 60;
        public double instanteVidaII = 0.3;
        public double segundoRaio = 12;
        public double segundoRaioII = 20;
        public double segundoSegundos = 2;
        public double segundoRecargaPorPessoa = 180;
        public double segundoVidaMin = 0.2;
        public double segundoIntocavelII = 1.0;
        public double contrapontoAtraso = 0.6;
        public double retribuicaoTetoChefe = 0.1;
    }

    public static final class Criacao {
        public int brotosMax = 3;
        public int brotoACadaGolpes = 6;
        public double brotoVida = 12;
        public double brotoRaioPisar = 2;
        public double brotoCura = 0.12;
        public double brotoPrende = 1.5;
        public double brotoPrendeRaio = 3.0;
        public double brotoLuzAlcance = 14;
        public double brotoLuzPreparo = 0.2;
        public double brotoLuzCura = 0.18;
        public double brotoLuzPrende = 2.0;
        public double brotoLuzKi = 0.06;
        public double brotoLuzRecarga = 5;
        public double maoAlcance = 12;
        public double maoCone = 50;
        public double maoPreparo = 0.45;
        public double maoSegura = 2.0;
        public double maoAltura = 1.6;
        public double maoDanoXKi = 1.5;
        public double maoBonusAliado = 0.5;
        public double maoChefePostura = 0.3;
        public double maoKi = 0.15;
        public double maoRecarga = 22;
        public int maoAlvos = 3;
        public double floradaRaio = 16;
        public double floradaPreparo = 0.6;
        public double floradaAtraso = 1.0;
        public double floradaCura = 0.20;
        public double floradaLevantaExtra = 0.15;
        public double floradaKi = 0.25;
        public double floradaRecarga = 60;
        public double arvoreAlcance = 12;
        public double arvorePreparo = 0.5;
        public double arvoreVida = 8;
        public double arvoreTiro = 0.8;
        public double arvoreTiroRaio = 10.0;
        public double arvoreDanoXKi = 0.6;
        public double arvoreCuraRaio = 5.0;
        public double arvoreCuraPorSegundo = 0.02;
        public double arvoreKi = 0.20;
        public double arvoreRecarga = 40;
        public double geneseRaio = 10;
        public double genesePreparo = 1.2;
        public double geneseDuracao = 8;
        public double geneseDanoComum = 0.10;
        public double geneseDanoFenda = 0.15;
        public double geneseChefeDano = 0.20;
        public double geneseKi = 0.35;
        public double geneseRecarga = 120;
        public double vidaEscudoI = 0.20;
        public double vidaEscudoII = 0.35;
        public double vidaEscudoDuracao = 8.0;
        public double vidaQuebraCura = 0.05;
        public double vidaQuebraRaio = 4.0;
        public double terraDanoXKiPorSegundo = 0.40;
        public double terraPrendeExtra = 1.0;
        public double terraBrotoNaMorteRaio = 3.0;
        public double polinizacaoRaio = 10.0;
        public double polinizacaoCura = 0.08;
        public double transmutacaoRaio = 2.0;
        public double transmutacaoCura = 0.05;
        public double transmutacaoCustoVida = 3.0;
    }

    /**
     * This ligada flag is separate from the master switch; neither ativo nor noAtivo reads it.
     */
    public static final class Trindade {
        public boolean ligada = true;
        public double dualidadeRaio = 6;
        public double dualidadeCura = 0.15;
        public double dualidadeRecarga = 3.0;
        public int dualidadeRuinas = 2;
        public double tutelaFatorChefe = 0.70;
    }

    /**
     * Several fields share names with fields in Destruicao and Anjo (semEsforcoJanela,
     * negacaoJanela, instanteDuracao). They are separate keys under "pvp", so editing one leaves
     * the other unchanged.
     */
    public static final class Pvp {
        public double fatorDano = 0.5;
        public double tetoFracaoPorGolpe = 0.08;
        public double controleSegundos = 0.8;
        public boolean hakaiEmJogador = false;
        public double semEsforcoJanela = 1.2;
        public double semEsforcoParado = 0.2;
        public double negacaoJanela = 0.4;
        public double instanteDuracao = 0.4;
        public boolean negacaoSoPequenos = true;
        public double janelaPvpSegundos = 10.0;
        public boolean compassoComoChefe = true;
        public boolean transladoSoPve = true;
    }

    /**
     * Volatile, so a snapshot replaced by carregar or usar on one thread is seen by readers on
     * other threads without locking. Reloads replace the whole object rather than editing it.
     * Starting with defaults means get never returns null, even before carregar runs.
     */
    private static volatile Valores valores = new Valores();
    /**
     * Starts empty and is replaced by an unmodifiable copy at the end of each carregar call.
     */
    private static volatile List<String> erros = List.of();

    /**
     * Only static members; no instances.
     */
    private HerdeiroConfig() {
    }

    /** A configuração vigente. Antes do primeiro carregamento, padrão (tudo ligado). */
    public static Valores get() {
        // Returns the live object, not a copy. Changing its fields changes the settings for every
        // caller until the next carregar or usar.
        return valores;
    }

    /** Problemas do último carregamento (vazio = arquivo saudável). */
    public static List<String> erros() {
        // Always an unmodifiable list (List.of or List.copyOf), so callers cannot add to it.
        return erros;
    }

    /** Interruptor-mestre: o campo do JSON, cortado pelo -Ddragonminez.herdeiro=false para desligar sem editar. */
    public static boolean ativo() {
        // The property is checked on every call and takes priority over the file. Only the text
        // "false", in any letter case, switches the layer off; if the property is absent it counts
        // as "true". Other values such as "0" or "no" leave the decision to the JSON field.
        // Example: -Ddragonminez.herdeiro=FALSE gives false even when "ativo" is true.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.herdeiro", "true"))) return false;
        return valores.ativo;
    }

    /** O nó está ligado? Mestre desligado derruba todos. Nó ausente no mapa = ligado. */
    public static boolean noAtivo(String id) {
        // A null id is treated as switched off rather than looked up.
        if (!ativo() || id == null) return false;
        // Comparing against Boolean.FALSE makes a missing key, or a JSON null value, count as
        // switched on. Only an explicit false switches a node off. Example: with
        // {"nos":{"x":false}}, noAtivo("x") is false and noAtivo("y") is true.
        return !Boolean.FALSE.equals(valores.nos.get(id));
    }

    /** Lê o texto do arquivo, blindado contra vazio/nulo (campo ausente = padrão daquele campo). */
    public static Valores ler(String json) {
        // Gson returns null for null or empty input, which the next line handles. Malformed JSON
        // throws a JsonSyntaxException that ler does not catch; carregar catches it. Gson builds
        // the object through the no-arg constructor, so fields missing from the text keep their
        // initializer defaults. An explicit null overwrites a default, which the checks below
        // undo.
        Valores v = GSON.fromJson(json, Valores.class);
        if (v == null) v = new Valores();
        if (v.nos == null) v.nos = new LinkedHashMap<>();
        if (v.economia == null) v.economia = new Economia();
        if (v.destruicao == null) v.destruicao = new Destruicao();
        if (v.anjo == null) v.anjo = new Anjo();
        if (v.criacao == null) v.criacao = new Criacao();
        if (v.trindade == null) v.trindade = new Trindade();
        if (v.pvp == null) v.pvp = new Pvp();
        if (v.nbtFenda == null) v.nbtFenda = new ArrayList<>(List.of("dmz_patrulha"));
        if (v.trava == null) v.trava = new Trava();
        if (v.chefe == null) v.chefe = new Chefe();
        // Must come after the chefe check above, which guarantees chefe is not null before tags is
        // read.
        if (v.chefe.tags == null) v.chefe.tags = new ArrayList<>();
        if (v.mortesRoteirizadas == null) v.mortesRoteirizadas = new ArrayList<>();
        if (v.grupo == null) v.grupo = new Grupo();
        // Returns a new object and never writes back to disk, so keys missing from the file get
        // their defaults in memory only.
        return v;
    }

    /** Serializa (o gerador do arquivo-padrão). */
    public static String json(Valores v) {
        // Writes every field with its current value. carregar calls GSON.toJson directly with the
        // same instance, so the output matches.
        return GSON.toJson(v);
    }

    /**
     * Lê o arquivo do disco ({@code config/dragonminez/herdeiro_tecnicas.json}); na primeira subida
     * escreve os padrões. Arquivo quebrado = mantém a última configuração boa e registra o erro.
     */
    public static synchronized void carregar() {
        // Problems are collected locally and published only at the end, so erros never exposes a
        // partly filled list.
        List<String> problemas = new ArrayList<>();
        try {
            // Places the file in a dragonminez subfolder of Forge's config directory.
            Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
            // Does nothing if the folder already exists; a failure here ends up in the catch block
            // below.
            Files.createDirectories(dir);
            Path file = dir.resolve(FILE);
            // An existing file is only read, never rewritten. Fields added to these classes later
            // therefore appear in the file only after it is deleted and regenerated.
            if (Files.exists(file)) {
                // The assignment happens only if both the read and ler succeed. If either throws,
                // valores keeps the previous snapshot.
                valores = ler(Files.readString(file, StandardCharsets.UTF_8));
            } else {
                // The defaults are put in place before the write. If the write fails, those
                // in-memory defaults stay active and the error is recorded.
                valores = new Valores();
                Files.writeString(file, GSON.toJson(valores), StandardCharsets.UTF_8);
            }
        } catch (Exception erro) {
            // getMessage can return null, in which case the message reads "null" after the file
            // name.
            problemas.add(FILE + ": " + erro.getMessage() + " (segue a última config boa; o arquivo não foi reescrito)");
            if (valores == null) valores = new Valores();
        }
        // A successful load replaces any earlier errors with an empty list.
        erros = List.copyOf(problemas);
    }

    /** Injeta uma configuração em memória (sem tocar no disco); nulo = padrão. */
    public static void usar(Valores v) {
        // Leaves erros unchanged and skips ler's null patching, so a Valores passed in with null
        // sections is used as it is. The next carregar replaces it with the file's contents.
        valores = v == null ? new Valores() : v;
    }
}
