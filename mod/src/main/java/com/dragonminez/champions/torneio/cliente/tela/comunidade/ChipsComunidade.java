package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.RegraChip;

import java.util.ArrayList;
import java.util.List;

/** Chips que resumem as regras de combate e o formato da partida. */
public final class ChipsComunidade {

    private ChipsComunidade() {}

    // Atalhos para chips com chave sob o prefixo torneio.chip.
    private static RegraChip c(String k, byte tipo) { return new RegraChip("torneio.chip." + k, tipo, ""); }

    private static RegraChip c(String k, byte tipo, String arg) {
        return new RegraChip("torneio.chip." + k, tipo, arg);
    }

    public static List<RegraChip> regras(RegrasDeCombate r) {
        List<RegraChip> l = new ArrayList<>();
        if (r == null) return l;
        // Power always adds exactly one chip; any other mode falls to the free chip.
        switch (r.poder()) {
            case IGUALADO -> l.add(c("poder_igualado", (byte) 1));
            case TETO -> l.add(c("poder_teto", (byte) 1, r.tetoPercent() + "%"));
            default -> l.add(c("poder_livre", (byte) 0));
        }
        // Forms and ultimates add no chip for modes other than the ones listed.
        switch (r.formas()) {
            case PROIBIDAS -> l.add(c("sem_formas", (byte) 2));
            case ATE -> l.add(c("formas_ate", (byte) 1, String.valueOf(r.formaTierMax())));
            default -> {}
        }
        if (!r.kaioken()) l.add(c("sem_kaioken", (byte) 2));
        switch (r.ultimates()) {
            case PROIBIDAS -> l.add(c("sem_ultimates", (byte) 2));
            case POR_ROUND -> l.add(c("ultimates_por_round", (byte) 1,
                    String.valueOf(r.ultimatesPorRound())));
            default -> {}
        }
        // The blocked-ultimates count is skipped when ultimates are forbidden outright, since the
        // forbidden chip already covers it. With 3 blocked under POR_ROUND, it adds the argument
        // "3".
        if (!r.ultimatesBloqueadas().isEmpty() && r.ultimates() != RegrasDeCombate.Ultimates.PROIBIDAS) {
            l.add(c("ultimates_bloqueadas", (byte) 2, String.valueOf(r.ultimatesBloqueadas().size())));
        }
        if (r.tecnicas() == RegrasDeCombate.Tecnicas.SEM_KI) l.add(c("sem_ki", (byte) 2));
        // Blocked techniques are counted whether or not SEM_KI is also set.
        if (!r.tecnicasBloqueadas().isEmpty()) {
            l.add(c("tecnicas_bloqueadas", (byte) 2, String.valueOf(r.tecnicasBloqueadas().size())));
        }
        switch (r.voo()) {
            case PROIBIDO -> l.add(c("sem_voo", (byte) 2));
            case COMBATE -> l.add(c("voo_combate", (byte) 1));
            default -> {}
        }
        if (!r.transmissao()) l.add(c("sem_transmissao", (byte) 2));
        if (!r.zanzoken()) l.add(c("sem_zanzoken", (byte) 2));
        if (!r.superDash()) l.add(c("sem_super_dash", (byte) 2));
        if (!r.agarrao()) l.add(c("sem_agarrao", (byte) 2));
        if (!r.consumiveis()) l.add(c("sem_consumiveis", (byte) 2));
        if (!r.fusao()) l.add(c("sem_fusao", (byte) 2));
        if (!r.artefatos()) l.add(c("sem_artefatos", (byte) 2));
        if (!r.passivasRaciais()) l.add(c("sem_passivas", (byte) 2));
        if (!r.furia()) l.add(c("sem_furia", (byte) 2));
        if (!r.armas()) l.add(c("sem_armas", (byte) 2));
        // Unlike the flags above, this chip appears when the flag is true.
        if (r.semCura()) l.add(c("sem_cura", (byte) 2));
        return l;
    }

    /**
     * Best-of is always present, and the final gets its own chip only when it differs: 3 and 5
     * give "3" and then "5". A round time of 0 or less yields the no-time chip.
     */
    public static List<RegraChip> partida(int melhorDe, int melhorDeFinal, int segundosRound,
                                          boolean ringOut, int cura) {
        List<RegraChip> l = new ArrayList<>();
        l.add(c("melhor_de", (byte) 0, String.valueOf(melhorDe)));
        if (melhorDeFinal != melhorDe) l.add(c("final_melhor_de", (byte) 0, String.valueOf(melhorDeFinal)));
        if (segundosRound > 0) {
            l.add(c("tempo_round", (byte) 0, String.valueOf(segundosRound)));
        } else {
            l.add(c("sem_tempo", (byte) 0));
        }
        l.add(ringOut ? c("ringout", (byte) 1) : c("sem_ringout", (byte) 0));
        // Healing below 100 adds a chip with a percent argument, so 50 shows "50%"; 100 or more
        // adds none.
        if (cura < 100) l.add(c("cura_entre_rounds", (byte) 1, cura + "%"));
        return l;
    }

    /** Chips da partida e das regras do torneio em edição, limitados a {@link #MAX_CHIPS}. */
    public static List<RegraChip> todos(AssistenteModelo m) {
        List<RegraChip> l = new ArrayList<>(partida(m.melhorDe, m.melhorDeFinal, m.segundosRound,
                m.ringOut, m.cura));
        l.addAll(regras(m.regras()));
        // subList returns a view over the first 32 entries of the new list, not a copy.
        return l.size() > MAX_CHIPS ? l.subList(0, MAX_CHIPS) : l;
    }

    private static final int MAX_CHIPS = 32;
}
