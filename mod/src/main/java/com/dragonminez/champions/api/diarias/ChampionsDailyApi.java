package com.dragonminez.champions.api.diarias;

import com.dragonminez.champions.diarias.DiariasAdmin;
import com.dragonminez.champions.diarias.DiariasServico;

/**
 * The dailies service's public surface: configure registers the host's two callbacks
 * (item lookup + reward pay); everything else is thin delegation to the service.
 */
public final class ChampionsDailyApi {
    private ChampionsDailyApi() {}

    /** The host's two integration callbacks. */
    public interface Callback {
        /** The item for {@code id}. */
        Object item(String id);
        /** Pay one reward for {@code jugador} and return the credited echo. */
        String pagar(String jugador, String casa, String grupo, String valor);
    }

    /** Wire item lookup + reward pay. */
    public static boolean configure(Callback callback) { return DiariasServico.configurar(callback); }

    /** Undo {@link #configure}. */
    public static boolean clear() { return DiariasServico.configurar(null); }

    /** Whether callbacks are wired. */
    public static boolean configured() { return DiariasServico.configurado(); }

    /**
     * Read-only queries go through admin, while changes go through editar with an author.
     */
    public static String casas() { return DiariasServico.admin(DiariasAdmin::casas); }
    public static String tabela(String casa) { return DiariasServico.admin(a -> a.tabela(casa)); }
    public static String idsDeItem() { return DiariasServico.admin(DiariasAdmin::idsDeItem); }

    public static String adicionar(String casa, String grupo, String tipo, String id,
                                         String min, String max, String peso, boolean rara, String autor) {
        // The min, max and weight values pass through as text; converting them is up to the admin
        // code.
        return DiariasServico.editar(autor, a -> a.adicionar(casa, grupo, tipo, id, min, max, peso, rara));
    }
    public static String remover(String casa, String grupo, String n, String autor) {
        return DiariasServico.editar(autor, a -> a.remover(casa, grupo, n));
    }
    public static String limpar(String casa, String autor) {
        return DiariasServico.editar(autor, a -> a.limpar(casa));
    }
    public static String sorteios(String casa, String n, String autor) {
        return DiariasServico.editar(autor, a -> a.sorteios(casa, n));
    }
    public static String config(String chave, String valor) {
        // Config edits are recorded with "config" as the author, since callers supply none.
        return DiariasServico.editar("config", a -> a.config(chave, valor));
    }

    public static String testar(String casa, String vezes) {
        // The repeat count passes through as text, with the third argument fixed at 1.
        return DiariasServico.admin(a -> a.testar(casa, vezes, 1));
    }

    public static String recarregar() { return DiariasServico.recarregar(); }

    public static String jogador(String nome, String acao, String arg, String autor) {
        return DiariasServico.jogador(nome, acao, arg, autor);
    }

    /** Advance a player's progress of the given type by {@code qtd}. */
    public static boolean progresso(String nome, String tipo, int qtd) {
        // The player is given by name, not as a ServerPlayer object.
        return DiariasServico.progressoExterno(nome, tipo, qtd);
    }

    /** Signal player activity. */
    public static boolean atividade(String nome) { return DiariasServico.sinalExterno(nome); }
}
