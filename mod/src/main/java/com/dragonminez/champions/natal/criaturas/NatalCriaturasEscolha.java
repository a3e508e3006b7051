package com.dragonminez.champions.natal.criaturas;

import com.dragonminez.champions.natal.comum.NatalConfig;

import java.util.ArrayList;
import java.util.List;

/** Qual elenco de criaturas do catálogo pode nascer numa zona; lista vazia = nasce fauna. Puro. */
public final class NatalCriaturasEscolha {

    private NatalCriaturasEscolha() {
    }

    /**
     * As criaturas candidatas para a zona: desligadas ou com {@code sorteio} (0..1) acima da chance, nenhuma;
     * o mini-chefe usa a lista própria quando há; senão a lista da zona pelo id e, na falta, pelo tipo.
     */
    public static List<String> lista(NatalConfig.Mobs mb, String zonaId, String zonaTipo, String rank, double sorteio) {
        if (mb == null || !mb.criaturas || sorteio >= mb.criaturasChance) return List.of();
        if ("mini".equals(rank) && mb.criaturasMiniChefe != null && !mb.criaturasMiniChefe.isEmpty()) {
            return limpa(mb.criaturasMiniChefe);
        }
        if (mb.criaturasPorZona == null) return List.of();
        List<String> l = zonaId == null ? null : mb.criaturasPorZona.get(zonaId);
        if ((l == null || l.isEmpty()) && zonaTipo != null) l = mb.criaturasPorZona.get(zonaTipo);
        return l == null ? List.of() : limpa(l);
    }

    /** Cópia sem nomes nulos ou em branco. */
    private static List<String> limpa(List<String> l) {
        List<String> r = new ArrayList<>();
        for (String s : l) if (s != null && !s.isBlank()) r.add(s.trim());
        return r;
    }
}
