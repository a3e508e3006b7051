package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Ganchos do show — os eventos {@code {"tipo":"gancho","t":..,"acao":"..","chave":".."}} dos blocos, resolvidos
 * no tempo do show.
 *
 * <p>Ações reconhecidas têm o prefixo {@code troca:}, {@code troca_temp:} ou {@code desfaz:}; as demais são
 * desconhecidas.
 */
public final class NsGanchos {

    public static final String TROCA = "troca";
    public static final String TROCA_TEMP = "troca_temp";
    public static final String DESFAZ = "desfaz";

    private NsGanchos() {}

    /**
     * O tipo da ação — {@code "troca"}/{@code "troca_temp"}/{@code "desfaz"}, o texto antes do primeiro ':' —
     * ou {@code null} se a ação é desconhecida.
     */
    public static String tipoTroca(String acao) {
        if (acao == null) return null;
        int colon = acao.indexOf(':');
        // A result of 0 or -1 rejects both an action with no ':' and one with an empty prefix such
        // as ":x".
        if (colon <= 0) return null;
        String base = acao.substring(0, colon);
        if (TROCA.equals(base) || TROCA_TEMP.equals(base) || DESFAZ.equals(base)) return base;
        return null;
    }

    /** O {n} de {@code "troca:n"}/{@code "troca_temp:n"} (minúsculas, dígitos, '_') ou {@code null}. */
    public static String nomeTroca(String acao) {
        String tipo = tipoTroca(acao);
        if (tipo == null) return null;
        // tipoTroca has already found a ':' at index 1 or later, so this substring is always in
        // range. Any recognized type, "desfaz" included, reaches the name check.
        String nome = acao.substring(acao.indexOf(':') + 1);
        // The name must be 1 to 48 lowercase letters, digits or '_'. So "troca:" alone, or any
        // uppercase name, gives null.
        return nome.matches("[a-z0-9_]{1,48}") ? nome : null;
    }

    /**
     * Um gancho já resolvido no tempo: em que bloco do show (nome e índice), quando, com qual ação.
     * {@code chave} é o campo livre do evento.
     */
    public record Gancho(String bloco, int indice, double t, String acao, String chave) {
        /** Identidade estável do gancho (bloco#ação#t) — a chave do conjunto de "ignorados". */
        public String id() { return bloco + "#" + acao + "#" + String.format(Locale.ROOT, "%.3f", t); }
    }

    /** Coleta os ganchos de um bloco, com o t deslocado por {@code deslocamento}. */
    static void doBloco(AmShow.Bloco b, String nome, int indice, double deslocamento, List<Gancho> saida) {
        if (b == null) return;
        for (AmShow.Evento ev : b.eventos) {
            if (!"gancho".equals(ev.tipo)) continue;
            String acao = ev.str("acao", "");
            if (acao.isEmpty()) continue; // gancho sem ação não tem o que disparar
            saida.add(new Gancho(nome, indice, deslocamento + ev.t, acao, ev.str("chave", "")));
        }
    }

    /**
     * Todos os ganchos do show em ordem do show: cada bloco junta os próprios ganchos e os das partes escolhidas
     * (se composto), ordenados por t. Ganchos com a mesma identidade no bloco contam uma vez só.
     */
    public static List<Gancho> doShow(AmShow show, Map<String, String[]> escolhas) {
        List<Gancho> out = new ArrayList<>();
        if (show == null) return out;
        for (int i = 0; i < show.ordem.size(); i++) {
            String id = show.ordem.get(i);
            AmShow.Bloco b = show.bloco(id);
            if (b == null) continue;
            List<Gancho> doBloco = new ArrayList<>();
            // Events in the block itself use offset 0. Hooks from parts are shifted by their t0
            // but keep the parent's name and index, so devidos reads them on the parent's
            // timeline.
            doBloco(b, id, i, 0.0, doBloco);
            if (b.composto()) {
                for (AmMotor.ParteS p : AmMotor.partes(show, b, escolhas == null ? null : escolhas.get(id))) {
                    if (p.id() != null) doBloco(show.bloco(p.id()), id, i, p.t0(), doBloco);
                }
            }
            // List.sort is stable, so hooks with equal t keep insertion order: the block's own
            // hooks come before those from its parts.
            doBloco.sort((Comparator<Gancho>) (g1, g2) -> Double.compare(g1.t(), g2.t()));
            Set<String> vistos = new HashSet<>();
            // The set is new for each block, so only repeats within one block are dropped. The id
            // is built from the parent name, so a part hook with the same action and t as an own
            // hook counts once.
            for (Gancho g : doBloco) if (vistos.add(g.id())) out.add(g);
        }
        return out;
    }

    /**
     * Os ganchos DEVIDOS em (bloco, t): já passaram — índice menor, ou mesmo bloco com t menor ou igual —
     * e NÃO estão em {@code ignorados}. Mantém a ordem de {@code todos}.
     */
    public static List<Gancho> devidos(List<Gancho> todos, int indiceAgora, double tAgora,
                                       Set<String> ignorados) {
        List<Gancho> out = new ArrayList<>();
        if (todos == null) return out;
        for (Gancho g : todos) {
            if (ignorados != null && ignorados.contains(g.id())) continue;
            // Any earlier block is always due. In the current block, t equal to tAgora is already
            // due.
            if (g.indice() < indiceAgora || (g.indice() == indiceAgora && g.t() <= tAgora)) out.add(g);
        }
        return out;
    }
}
