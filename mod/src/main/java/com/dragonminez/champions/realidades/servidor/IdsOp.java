package com.dragonminez.champions.realidades.servidor;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Gera e valida os ids de operação ({@code rl-<tipo>-...}). Todo id gerado passa por
 * {@link #valido}: minúsculas, dígitos, {@code _} e {@code -}, até 64 caracteres.
 */
public final class IdsOp {

    private IdsOp() {}

    /**
     * Builders that end in conf throw IllegalArgumentException for an id that is over 64
     * characters or has characters outside this set. They never truncate.
     */
    public static final Pattern VALIDO = Pattern.compile("^[a-z0-9_-]{1,64}$");
    private static final Pattern SUBIDA = Pattern.compile("^s[0-9a-z]{9}$");
    private static final SecureRandom RND = new SecureRandom();

    static String conf(String op) {
        if (!valido(op)) throw new IllegalArgumentException("id de operação inválido (§7.4): " + op);
        return op;
    }

    /** Minúsculas (Locale.ROOT); null vira "". */
    static String p(String nome) {
        // Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
        // dotted i.
        return nome == null ? "" : nome.toLowerCase(Locale.ROOT);
    }

    public static boolean valido(String op) {
        return op != null && VALIDO.matcher(op).matches();
    }

    /** "s" seguido de 9 caracteres aleatórios em base 36. */
    public static String novaSubida() {
        StringBuilder builder = new StringBuilder("s");
        for (int i = 0; i < 9; i++) {
            // forDigit with radix 36 yields lowercase 0-9 and a-z, which matches SUBIDA.
            builder.append(Character.forDigit(RND.nextInt(36), 36));
        }
        return builder.toString();
    }

    public static boolean subidaValida(String s) {
        return s != null && SUBIDA.matcher(s).matches();
    }

    /**
     * nome is not lowercased here, so it must already satisfy VALIDO.
     */
    public static String entrada(String nome)         { return conf("rl-ent-" + nome); }
    public static String devolucao(String nome)       { return conf("rl-ent-" + nome + "-r"); }
    public static String estornoBoot(String nome)     { return conf("rl-est-" + nome); }

    /** Id de consulta com sufixo aleatório em base 36. */
    public static String consulta(String id) {
        // Masking the sign bit keeps the suffix non-negative and at most 13 base-36 characters.
        // With "rl-" and "-" that leaves 47 characters for id.
        return conf("rl-" + id + "-" + Long.toString(RND.nextLong() & Long.MAX_VALUE, 36));
    }
    public static String vestigiosRealidade(String cenario, int geracao) { return conf("rl-vr-" + cenario + "-" + geracao); }
    public static String vestigiosFinal(String cenario)    { return conf("rl-vf-" + cenario); }
    public static String vestigiosFinal(String cenario, int geracao) { return conf("rl-vf-" + cenario + "-" + geracao); }
    public static String cofre(String cenario, int geracao) { return conf("rl-cf-" + cenario + "-" + geracao); }

    public static String primeiraRealidade(String cenario) { return conf("rl-1r-" + p(cenario)); }
    public static String primeiroFinal(String rota)     { return conf("rl-1f-" + p(rota)); }
    /**
     * This fixed id is returned as written, without conf.
     */
    public static String primeiroVerdadeiro()              { return "rl-1v"; }
    public static String marcoPrestigio(String cenario) { return conf("rl-mp-" + p(cenario)); }
    public static String marcoUltimate(String cenario) { return conf("rl-pu-" + p(cenario)); }
    /** Recibo do marco ultimate, com prefixo {@code event:}. */
    public static String reciboUltimate(String cenario) { return "event:" + marcoUltimate(cenario); }

    public static String titulo(String id) {
        // Example: "Realidades_Titulo_Heroi" gives "rl-tt-heroi".
        return conf("rl-tt-" + p(id).replaceFirst("^realidades_titulo_", ""));
    }
    /** Usa só o trecho depois de ':' e sem o prefixo {@code realidades_}. */
    public static String cosmetico(String id) {
        String x = p(id);
        int dois = x.indexOf(':');
        // Example: "Realidades:Realidades_Capa" gives "rl-cs-capa". Without ':' the whole id is
        // used.
        if (dois >= 0) x = x.substring(dois + 1);
        return conf("rl-cs-" + x.replaceFirst("^realidades_", ""));
    }
    /** {@code rl-ps-<semana>}: prestígio semanal. */
    public static String prestigioSemanal(String semana) {
        return conf("rl-ps-" + Semana.minuscula(semana));
    }

    /** {@code rl-of-<semana>-<oficio>-<compra>}. */
    public static String oficina(String semana, String oficio, int compra) {
        return conf("rl-of-" + Semana.minuscula(semana) + "-" + p(oficio) + "-" + compra);
    }
    /** {@code rl-mk-<nome>-<nivel>}: melhoria do Laboratório. */
    public static String melhoria(String nome, int nivel) {
        return conf("rl-mk-" + p(nome) + "-" + nivel);
    }

    /** {@code rl-rk-<semana>-<nome>}: ranking semanal. */
    public static String ranking(String semana, String nome) {
        return conf("rl-rk-" + Semana.minuscula(semana) + "-" + p(nome));
    }
    /** {@code rl-pt-<cenario>}: caracteres fora do permitido viram {@code _}. */
    public static String patrulha(String cenario) {
        // After the replacement only length can make conf fail, which happens for scenario names
        // over 58 characters.
        return conf("rl-pt-" + p(cenario).replaceAll("[^a-z0-9_-]", "_"));
    }

    public static String caixa(String semana, int geracao) {
        return conf("rl-cx-" + Semana.minuscula(semana) + "-" + geracao);
    }

    public static String merito(String semana, String rota) {
        return conf("rl-me-" + Semana.minuscula(semana) + "-" + p(rota));
    }

    public static String diaria(String dia, int troca) {
        // dia is used as given, so it must already be lowercase and within VALIDO.
        return conf("rl-dr-" + dia + "-" + troca);
    }

    // --- marcas fixas ---
    public static String caixaErrantes()  { return "rl-ce-errantes"; }
    public static String caixaVerdadeiro(){ return "rl-cm-verdadeiro"; }
    /**
     * This equals the id that titulo("realidades_titulo_engenheiro_nexo") builds.
     */
    public static String lab10()          { return "rl-tt-engenheiro_nexo"; }
    /**
     * This equals the id that cosmetico("nexo_dourado") builds.
     */
    public static String maratona()       { return "rl-cs-nexo_dourado"; }

    // --- títulos: dar e tirar ---
    public static String tituloSemanaDar(String semana)   { return conf("rl-tn-" + Semana.minuscula(semana)); }
    public static String tituloSemanaTirar(String semana) { return conf("rl-tx-" + Semana.minuscula(semana)); }
    public static String tituloHallDar(String id)         { return conf("rl-th-" + id); }
    public static String tituloHallTirar(String id)       { return conf("rl-tq-" + id); }

    /** Id de entrega de uma marca: a mesma marca com o sufixo {@code -e}. */
    public static String entregaDe(String marca) {
        // This adds two characters, so marca must be at most 62 characters.
        return conf(marca + "-e");
    }
}
