package com.dragonminez.champions.realidades.prototipos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * O sorteio das opções do Lab. Sorteia com peso: os protótipos que combinam com a
 * regra da divergência pesam mais, mas {@code combina} nunca é garantia.
 *
 * <p>Puro dados: entra a config, a regra, o que o jogador tem e um gerador; saem as
 * cartas.
 */
public final class Sorteio {

    private Sorteio() {
    }

    /** Uma das opções sorteadas. */
    public record Carta(String id, int nivel, boolean combina) {
    }

    /**
     * Sorteia as opções.
     *
     * @param cfg       o config atual.
     * @param labLimite o nível do Lab que limita o sorteio normal.
     * @param jaTem     os protótipos que este jogador já possui.
     * @param regra     a regra canónica da divergência atual.
     * @param rodada    se a divergência é uma final ou o nexo negro: aí combinam os
     *                  protótipos marcados com {@code final}.
     * @param levaveis  protótipos que o jogador pode levar das rotas vencidas. Pode
     *                  estar vazio.
     * @param labNivel  o nível do Lab do jogador — só conta para os levaveis.
     */
    public static List<Carta> sortear(PrototiposConfig cfg, int labLimite,
            Collection<String> jaTem, String regra, boolean rodada,
            Set<String> levaveis, int labNivel, Random rng) {
        List<Carta> cartas = new ArrayList<>();
        // Grows as cards are picked, so a carried-in card is not drawn again in step 2.
        List<String> usados = new ArrayList<>(jaTem == null ? List.of() : jaTem);

        // 1) No máximo uma carta dos levaveis entra primeiro; as outras seguem o
        //    sorteio normal.
        if (levaveis != null && !levaveis.isEmpty()) {
            List<PrototiposConfig.Def> elegiveis = new ArrayList<>();
            for (PrototiposConfig.Def d : cfg.prototipos) {
                if (!levaveis.contains(d.id)) continue;
                if (d.nivel >= 4) continue; // o nível 4 nunca se leva
                // Carried-in cards are checked against the player's own lab level, not labLimite.
                if (labNivel < cfg.labPara(d.nivel)) continue;
                if (usados.contains(d.id)) continue;
                elegiveis.add(d);
            }
            PrototiposConfig.Def escolhido = escolher(elegiveis, cfg, regra, rodada, rng);
            if (escolhido != null) {
                cartas.add(new Carta(escolhido.id, escolhido.nivel,
                        combina(escolhido, regra, rodada)));
                usados.add(escolhido.id);
            }
        }

        // 2) As demais opções: o sorteio normal (pesado, sem repetir).
        List<PrototiposConfig.Def> candidatos = new ArrayList<>();
        for (PrototiposConfig.Def d : cfg.prototipos) {
            if (labLimite < cfg.labPara(d.nivel)) continue; // fechado para este lab
            if (usados.contains(d.id)) continue;
            candidatos.add(d);
        }

        // The carried-in card counts toward cfg.sorteio.opcoes. Fewer cards come back when the
        // candidates run out.
        while (cartas.size() < cfg.sorteio.opcoes && !candidatos.isEmpty()) {
            PrototiposConfig.Def escolhido = escolher(candidatos, cfg, regra, rodada, rng);
            if (escolhido == null) break;
            // Removed so the same prototype is never offered twice.
            candidatos.remove(escolhido);
            cartas.add(new Carta(escolhido.id, escolhido.nivel, combina(escolhido, regra, rodada)));
        }
        return cartas;
    }

    static PrototiposConfig.Def escolher(List<PrototiposConfig.Def> lista, PrototiposConfig cfg,
            String regra, boolean rodada, Random rng) {
        // Weighted roulette. E.g. with weights 3, 1, 1 the total is 5, and a roll below 3 picks
        // the first, 60% of the time.
        if (lista.isEmpty()) return null;
        double total = 0;
        for (PrototiposConfig.Def d : lista) total += peso(d, cfg, regra, rodada);
        double sorte = rng.nextDouble() * total;
        for (PrototiposConfig.Def d : lista) {
            sorte -= peso(d, cfg, regra, rodada);
            if (sorte < 0) return d;
        }
        // Reached only when rounding leaves the roll at or above zero after the last subtraction.
        return lista.get(lista.size() - 1);
    }

    static double peso(PrototiposConfig.Def d, PrototiposConfig cfg, String regra, boolean rodada) {
        // A pesoCombina below 1 is raised to 1, so matching never weighs less than not matching.
        return combina(d, regra, rodada) ? Math.max(1.0, cfg.sorteio.pesoCombina) : 1.0;
    }

    /** {@code true} se o protótipo combina com a regra, ou com {@code final} numa
     *  rodada final. */
    public static boolean combina(PrototiposConfig.Def d, String regra, boolean rodada) {
        if (d == null || d.combina == null) return false;
        // A null or empty rule matches nothing here. "final" only matches in a final round.
        if (regra != null && !regra.isEmpty() && d.combina.contains(regra)) return true;
        return rodada && d.combina.contains("final");
    }
}
