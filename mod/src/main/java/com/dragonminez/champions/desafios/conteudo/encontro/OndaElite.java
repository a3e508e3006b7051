/*
 * Releases the whole elite squad once on the first passo, then feeds escort hordes from the
 * restante budget. morreu counts elite kills, and completion needs every elite dead, the escort
 * budget spent and no unit left.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import net.minecraft.server.level.ServerPlayer;

/**
 * Esquadrão de Elite: elites chegam com uma escolta de massa; mate todos os elites para concluir.
 */
public class OndaElite extends OndaBase {

    @Override public String tipo() { return "onda_elite"; }

    private boolean soltou;
    private int elites, mortas;

    @Override
    protected void prepararOnda() {
        // Example: with 3 or more players and no extras, 2 + 1 gives 3 elites.
        elites = pi("elites", 2) + (ctx.jogadoresEscala() >= 3 ? 1 : 0) + elitesExtras();
        restante = escalar(p("escolta", 4.8));
        ctx.objetivo(ps("objetivo", "dsc.obj.esquadrao"), "");
    }

    /** A massa que acompanha os elites entra marcada como escolta. */
    @Override
    protected void nova(DsUnidade u) {
        if (u.rank() == DsRank.MASSA) u.marcar("escolta");
    }

    @Override
    protected void morreu(DsUnidade u, ServerPlayer autor) {
        if (u.rank() == DsRank.ELITE) mortas++;
    }

    @Override
    protected void passo() {
        if (!soltou) {
            // The portal count is capped at 3 however many elites there are.
            leva(0, portaisLs(Math.min(3, elites)), pi("avisoPortal", 40), null, elites, true);
            ctx.anunciar("dsc.anuncio.esquadrao", 2, "");
            ctx.diretor().batidaDePico();
            soltou = true;
            // Delays the first escort horde by 60 ticks after the squad.
            proximaLeva = t + 60;
            return;
        }
        horda(Math.max(1.2, restante / 2.0), 2, pi("intervaloLeva", 140), 30);
        ctx.progresso(mortas, elites);
        // With zero elites, progress is 1 rather than a division by zero.
        progresso = elites == 0 ? 1f : Math.min(1f, (float) mortas / elites);
        if (mortas >= elites && restante <= 0.3 && vivos() == 0) concluir();
    }
}
