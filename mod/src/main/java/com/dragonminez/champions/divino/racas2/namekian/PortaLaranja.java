/*
 * Summons up to two doubles beside the player, at x plus and minus a side distance. The count is
 * limited by how many still fit under the INVOCAR_DUPLO cap, minus the doubles already held in
 * estado. Each successful summon is appended to estado.duplos with its absolute expiry. The first
 * refused summon ends the loop, and the number actually placed is returned.
 */
package com.dragonminez.champions.divino.racas2.namekian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;

/**
 * Invoca até dois duplos, um de cada lado do Laranja, dentro do limite que ainda cabe.
 */
public final class PortaLaranja {

    private PortaLaranja() {
    }

    /** Devolve quantos duplos foram de fato invocados. */
    public static int aoLado(ContextoDivino divino, LaranjaII.Estado estado, long agora) {
        ContextoDivino.Posicao posicao = divino.posicao();
        if (posicao == null) {
            return 0;
        }
        boolean pvp = divino.emPvp();
        // The side distance is at least 0.5 blocks, so a configured 0 still puts the doubles off
        // the player's own x.
        double lado = Math.max(0.5, divino.numero("recurso.ladoBlocos"));
        int teto = divino.lapidacao() >= 3 ? 5 : 3;
        // Hits are rounded and clamped to 1..teto; for example, 7.6 becomes 8 and then 3 when teto
        // is 3, and 0 becomes 1.
        int golpes = Math.max(1, Math.min(teto, (int) Math.round(divino.numero("recurso.golpes"))));
        // Strong hits are clamped to 1..golpes, so they can never exceed the total.
        int forte = Math.max(1, Math.min(golpes, (int) Math.round(divino.numero("recurso.golpesForte"))));
        int atraso = (int) Math.max(0, Math.min(2000, Math.round(divino.numero("dom.atrasoMs"))));
        long prenderMs = GanchoII.INVOCAR_DUPLO.prenderMs(agora, pvp);
        // The expiry is absolute, using the context clock plus the hold time computed from the
        // agora parameter.
        long ate = divino.agoraMs() + prenderMs;
        // This can be zero or negative when estado already holds the cap, and then the loop never
        // runs; with a cap of 2 and one double present, only the right side (i = 0) is summoned.
        int cabem = (int) GanchoII.INVOCAR_DUPLO.prender(GanchoII.INVOCAR_DUPLO.tetoPve, pvp)
                - estado.duplos.size();
        int feitos = 0;
        for (int i = 0; i < 2 && feitos < cabem; i++) {
            ContextoDivino.Posicao onde = new ContextoDivino.Posicao(
                    posicao.x() + (i == 0 ? lado : -lado), posicao.y(), posicao.z());
            String idVindo = divino.invocarDuplo(new GanchosII.DuploPedido(onde,
                    Math.max(0.0, divino.numero("dom.fracaoDano")),
                    golpes, forte, prenderMs, atraso, "duplo"));
            // A null or empty id means the summon was refused; breaking stops the left side from
            // being tried after a failed right side.
            if (idVindo == null || idVindo.isEmpty()) {
                break;
            }
            estado.duplos.add(new LaranjaII.Duplo(
                    idVindo, onde, 0, null, golpes, forte, ate, true));
            feitos++;
        }
        return feitos;
    }
}
