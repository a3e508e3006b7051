package com.dragonminez.champions.conversa.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opções extras da conversa, vindas de fontes registradas por id sem que a tela conheça os módulos que as oferecem.
 */
public final class ConversaExtras {

    private ConversaExtras() {}

    /** Fonte de opções extras; falhas dela são ignoradas. */
    public interface Fonte {
        void opcoes(String idNo, int streak, boolean emFough, List<ConversaModelo.Opcao> saida);

        boolean escolher(String id, int prestigio, String extra);
    }

    /**
     * Concurrent map, so sources can be registered while opcoes iterates. Iteration order is
     * unspecified, so options from several sources come in no fixed order.
     */
    private static final Map<String, Fonte> FONTES = new ConcurrentHashMap<>();

    public static void registrar(String id, Fonte fonte) {
        // Registering the same id replaces the earlier source. A null id or source is ignored.
        if (id != null && fonte != null) FONTES.put(id, fonte);
    }

    public static void remover(String id) {
        if (id != null) FONTES.remove(id);
    }

    public static List<ConversaModelo.Opcao> opcoes(String idNo, int streak, boolean emFough) {
        List<ConversaModelo.Opcao> saida = new ArrayList<>();
        for (Fonte fonte : FONTES.values()) {
            // Every source appends to the same list. If one throws, it is skipped, but whatever it
            // already added stays.
            try { fonte.opcoes(idNo, streak, emFough, saida); } catch (RuntimeException ignored) {}
        }
        return saida;
    }

    /** Repassa a escolha à fonte registrada como {@code fonteId}; {@code false} se não houver fonte ou ela falhar. */
    public static boolean escolher(String fonteId, String id, int pontos, String extra) {
        Fonte fonte = fonteId == null ? null : FONTES.get(fonteId);
        if (fonte == null) return false;
        try { return fonte.escolher(id, pontos, extra); } catch (RuntimeException e) { return false; }
    }
}
