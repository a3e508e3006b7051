/*
 * Builds the rule chips shown for a tournament match. daPartida describes the match format,
 * daRegra describes the combat restrictions, and completos joins the two lists, format first,
 * keeping at most 32 entries. Each chip key gets the "torneio.chip." prefix and carries a byte
 * tipo plus an optional text argument. Tipo 2 marks every disabling chip, 1 marks
 * restricted-but-allowed settings as well as ringout and partial healing, and 0 marks free or
 * format chips. A null input gives an empty list.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;

import java.util.ArrayList;
import java.util.List;

/** Traduz as {@link RegrasDeCombate} e as {@link RegrasPartida} numa lista de chips de regra. */
public final class TorneioChips {

    private TorneioChips() {}

    /**
     * This overload is for chips that show no value; it passes an empty argument.
     */
    private static RegraChip chip(String chave, byte tipo) {
        return new RegraChip("torneio.chip." + chave, tipo, "");
    }

    private static RegraChip chip(String chave, byte tipo, String arg) {
        return new RegraChip("torneio.chip." + chave, tipo, arg);
    }

    public static List<RegraChip> daRegra(RegrasDeCombate r) {
        List<RegraChip> out = new ArrayList<>();
        if (r == null) return out;
        // A non-null rule always yields exactly one power chip; with TETO and tetoPercent 80, the
        // argument is "80%".
        switch (r.poder()) {
            case IGUALADO -> out.add(chip("poder_igualado", (byte) 1));
            case TETO -> out.add(chip("poder_teto", (byte) 1, r.tetoPercent() + "%"));
            default -> out.add(chip("poder_livre", (byte) 0));
        }
        // Form values other than PROIBIDAS and ATE add no chip.
        switch (r.formas()) {
            case PROIBIDAS -> out.add(chip("sem_formas", (byte) 2));
            case ATE -> out.add(chip("formas_ate", (byte) 1, String.valueOf(r.formaTierMax())));
            default -> {}
        }
        if (!r.kaioken()) out.add(chip("sem_kaioken", (byte) 2));
        switch (r.ultimates()) {
            case PROIBIDAS -> out.add(chip("sem_ultimates", (byte) 2));
            case POR_ROUND -> out.add(chip("ultimates_por_round", (byte) 1,
                    String.valueOf(r.ultimatesPorRound())));
            default -> {}
        }
        // The blocked-ultimates count is skipped when ultimates are prohibited, because
        // sem_ultimates already covers them; with 3 blocked ultimates, the argument is "3".
        if (!r.ultimatesBloqueadas().isEmpty() && r.ultimates() != RegrasDeCombate.Ultimates.PROIBIDAS)
            out.add(chip("ultimates_bloqueadas", (byte) 2, String.valueOf(r.ultimatesBloqueadas().size())));
        if (r.tecnicas() == RegrasDeCombate.Tecnicas.SEM_KI) out.add(chip("sem_ki", (byte) 2));
        if (!r.tecnicasBloqueadas().isEmpty())
            out.add(chip("tecnicas_bloqueadas", (byte) 2, String.valueOf(r.tecnicasBloqueadas().size())));
        switch (r.voo()) {
            case COMBATE -> out.add(chip("voo_combate", (byte) 1));
            case PROIBIDO -> out.add(chip("sem_voo", (byte) 2));
            default -> {}
        }
        // Each boolean permission below adds a chip only when it is false.
        if (!r.transmissao()) out.add(chip("sem_transmissao", (byte) 2));
        if (!r.zanzoken()) out.add(chip("sem_zanzoken", (byte) 2));
        if (!r.superDash()) out.add(chip("sem_super_dash", (byte) 2));
        if (!r.agarrao()) out.add(chip("sem_agarrao", (byte) 2));
        if (!r.consumiveis()) out.add(chip("sem_consumiveis", (byte) 2));
        if (!r.fusao()) out.add(chip("sem_fusao", (byte) 2));
        if (!r.artefatos()) out.add(chip("sem_artefatos", (byte) 2));
        if (!r.passivasRaciais()) out.add(chip("sem_passivas", (byte) 2));
        if (!r.furia()) out.add(chip("sem_furia", (byte) 2));
        if (!r.armas()) out.add(chip("sem_armas", (byte) 2));
        // semCura works the other way round: its chip appears when the flag is true.
        if (r.semCura()) out.add(chip("sem_cura", (byte) 2));
        return out;
    }

    /** O formato da partida: melhor-de, final em melhor-de, tempo de round, ringout e cura entre rounds. */
    public static List<RegraChip> daPartida(RegrasPartida p) {
        List<RegraChip> out = new ArrayList<>();
        if (p == null) return out;
        out.add(chip("melhor_de", (byte) 0, String.valueOf(p.melhorDe())));
        // With melhorDe 3 and melhorDeFinal 5, this gives melhor_de "3" followed by
        // final_melhor_de "5"; when the two are equal, only the first chip is added.
        if (p.melhorDeFinal() != p.melhorDe())
            out.add(chip("final_melhor_de", (byte) 0, String.valueOf(p.melhorDeFinal())));
        // A round time of zero or less produces sem_tempo instead of tempo_round.
        if (p.segundosRound() > 0) out.add(chip("tempo_round", (byte) 0, String.valueOf(p.segundosRound())));
        else out.add(chip("sem_tempo", (byte) 0));
        out.add(p.ringOut() ? chip("ringout", (byte) 1) : chip("sem_ringout", (byte) 0));
        // Healing of 100 or more adds nothing; a value of 50 gives cura_entre_rounds "50%".
        if (p.curaEntreRoundsPercent() < 100)
            out.add(chip("cura_entre_rounds", (byte) 1, p.curaEntreRoundsPercent() + "%"));
        return out;
    }

    /** Os chips da partida seguidos dos das regras, limitados a 32. */
    public static List<RegraChip> completos(RegrasDeCombate r, RegrasPartida p) {
        List<RegraChip> out = new ArrayList<>(daPartida(p));
        out.addAll(daRegra(r));
        // Format chips come first, so the cap trims combat chips from the end; the result is a
        // subList view of the new list.
        return out.size() > 32 ? out.subList(0, 32) : out;
    }
}
