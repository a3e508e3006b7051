package com.dragonminez.champions.trilhasaga;

import com.dragonminez.champions.sintonia.apresentacao.Roteiro;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * A ponte com {@link TrilhaSaga}: uma deixa do roteiro vira um momento da saga por dois caminhos.
 *
 * <p>O primeiro é a <b>etapa</b> da fala. O segundo são os eventos de música da deixa: cada
 * {@code trilha} vira um gancho {@code trilha.<nome>} que também pode ser um momento.</p>
 */
public final class TrilhaSagaSintonia {

    public static final String PREFIXO = "sintonia:";
    /** Quest da lição. */
    public static final String LICAO = PREFIXO + "licao";
    /** Quest da prova. */
    public static final String PROVA = PREFIXO + "prova";

    private TrilhaSagaSintonia() {}

    /**
     * Ordem dos candidatos: primeiro a quest específica da fala, depois a lição. Uma fala da
     * prova só conta para a quest da prova.
     */
    static List<String> quests(String questDaFala) {
        List<String> quests = new ArrayList<>();
        // "prova" is matched exactly, so any other text, including a differently cased "Prova",
        // becomes a specific quest followed by the lesson.
        boolean foiProva = "prova".equals(questDaFala);
        if (!foiProva && questDaFala != null && !questDaFala.isBlank()) {
            quests.add(PREFIXO + questDaFala);
        }
        // The list always ends with one fallback, so it is never empty: "treino" gives
        // [sintonia:treino, sintonia:licao], and "prova" gives only [sintonia:prova].
        quests.add(foiProva ? PROVA : LICAO);
        return quests;
    }

    /**
     * Os ganchos {@code trilha.<nome>} dos eventos de música da deixa; vazio sem deixa ou sem
     * música.
     */
    static List<String> ganchos(Roteiro.Deixa deixa) {
        List<String> ganchos = new ArrayList<>();
        if (deixa == null) return ganchos;
        for (Roteiro.Evento evento : deixa.eventos()) {
            // A music event with an empty trilha adds no hook. A repeated trilha name adds the
            // same hook twice.
            if ("musica".equals(evento.tipo()) && !evento.s("trilha").isEmpty()) {
                ganchos.add("trilha." + evento.s("trilha"));
            }
        }
        return ganchos;
    }

    /**
     * O par {@code [quest, etapa]} desta fala. Devolve {@code null} sem regras, sem etapa ou
     * quando nenhum candidato tem momento.
     */
    public static String[] escolher(TrilhaSagaRegras regras, String questDaFala, String etapa,
                                    Roteiro.Deixa deixa) {
        if (regras == null || etapa == null) return null;
        List<String> quests = quests(questDaFala);
        // The etapa is tried against every quest before any music hook, so a moment on the etapa
        // always wins over one on a trilha.
        for (String quest : quests) {
            if (regras.momento(quest, etapa) != null) return new String[]{quest, etapa};
        }
        for (String gancho : ganchos(deixa)) {
            for (String quest : quests) {
                if (regras.momento(quest, gancho) != null) return new String[]{quest, gancho};
            }
        }
        return null;
    }

    /**
     * Registra o momento da saga desta deixa, se houver; sai logo quando a saga está desligada.
     */
    public static void deixa(ServerPlayer player, String questDaFala, String etapa,
                             Roteiro.Deixa deixa) {
        if (player == null) return;
        try {
            // The config is read inside the try, so a failure there is logged too.
            if (!TrilhaSagaConfig.ativa()) return;
            String[] par = escolher(TrilhaSagaConfig.agora(), questDaFala, etapa, deixa);
            if (par != null) TrilhaSaga.momento(player, par[0], par[1]);
        } catch (RuntimeException | LinkageError falha) {
            // nunca derrubar uma conversa por causa de um troféu, mas deixar pra depurar
            LoggerFactory.getLogger("DMZ/TrilhaSaga")
                    .debug("[TrilhaSaga] sintonia {} {}: {}", questDaFala, etapa, falha.toString());
        }
    }
}
