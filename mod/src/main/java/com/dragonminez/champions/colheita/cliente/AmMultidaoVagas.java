package com.dragonminez.champions.colheita.cliente;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * As <b>vagas</b> da multidao: o jogador local abre o quadro com a vaga <b>0</b>, seguem-lhe os
 * do seu grupo, e os demais ficam na ordem fixa por grupo e uuid.
 *
 * Sem jogador local -> todos seguem a ordem fixa.
 */
public final class AmMultidaoVagas {

    private AmMultidaoVagas() {}

    /** Um jogador para colher vaga: o {@code uuid} e o {@code grupo} a que pertence
     * ({@code null} = sozinho). */
    public record Jogador(java.util.UUID uuid, java.util.UUID grupo) {}

    /** Ordem fixa da manada: por grupo (solos individualmente), desempate pelo uuid. */
    static final Comparator<Jogador> ORDEM =
            Comparator.comparing((Jogador j) -> j.grupo() != null ? j.grupo() : j.uuid())
                    .thenComparing(Jogador::uuid);

    /**
     * O mapa {@code uuid -> numero da vaga}. O jogador local (se dado) abre; seguem-lhe os do seu
     * grupo, na ordem fixa; os demais ficam na {@link #ORDEM}.
     */
    public static Map<java.util.UUID, Integer> vagas(Collection<Jogador> todos,
                                                      java.util.UUID eu,
                                                      java.util.UUID meuGrupo) {
        List<Jogador> G = new ArrayList<>(todos);
        G.sort(ORDEM);

        if (eu != null) {
            /* Quem abre o quadro: o jogador local, depois (ja em ordem fixa) os do seu grupo. */
            List<java.util.UUID> abrem = new ArrayList<>();
            abrem.add(eu);
            if (meuGrupo != null) {
                for (Jogador j : G) {
                    if (meuGrupo.equals(j.grupo()) && !j.uuid().equals(eu)) abrem.add(j.uuid());
                }
            }
            /* traz o jogador "abrem[k]" para a posicao k (os demais deslizam, mantendo a ordem) */
            for (int k = 0; k < abrem.size(); k++) {
                int idx = -1;
                for (int i = k; i < G.size(); i++) if (G.get(i).uuid().equals(abrem.get(k))) { idx = i; break; }
                if (idx >= 0 && idx != k) {
                    G.add(k, G.remove(idx));
                }
            }
        }

        Map<java.util.UUID, Integer> r = new HashMap<>();
        for (int i = 0; i < G.size(); i++) r.put(G.get(i).uuid(), i);
        return r;
    }
}
