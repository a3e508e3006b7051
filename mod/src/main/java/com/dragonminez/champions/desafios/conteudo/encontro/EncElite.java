/*
 * Opens portals for one elite plus elitesExtras() more, the first at the point farthest from the
 * entrance, together with an escorting minion wave. nova records each elite-rank unit as it
 * appears and announces the first. Progress is the share of recorded elites that are dead, and the
 * room concludes once those and all other units are gone.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Elite com escolta; conclui quando elites e escolta estão mortas. */
public class EncElite extends EncontroBase {
    private final List<DsUnidade> elites = new ArrayList<>();
    private boolean soltou;
    private int tSoltou;

    @Override public String tipo() {return "elite";}

    @Override
    protected void preparar() {
        ctx.objetivo("dsc.obj.elite.chega", "");
    }

    @Override
    protected void nova(DsUnidade u) {
        if (u.rank() != DsRank.ELITE) return;
        elites.add(u);
        // Only the first elite sets the named objective and triggers the peak beat; later elites
        // are only tracked.
        if (elites.size() == 1) {
            ctx.objetivo(ps("objetivo", "dsc.obj.elite"), Deixas.json("nome", Deixas.nomeLimpo(u.entidade())));
            ctx.anunciar("dsc.anuncio.elite", 2, Deixas.json("nome", Deixas.nomeLimpo(u.entidade())));
            ctx.diretor().batidaDePico();
        }
    }

    @Override
    protected void passo() {
        // Spawning happens once, on the first passo; soltou keeps it from repeating.
        if (!soltou) {
            Vec3 longe = ctx.pontos().maisLonge(ctx.pontos().entrada());
            int n = 1 + elitesExtras();
            for (int i = 0; i < n; i++) {
                ctx.portal(i == 0 ? longe : pontosPortal(1, mediaGrupo(), 8).get(0),
                        40, 1, Tema.grupo(ctx, "eliteDe"), DsRank.ELITE);
            }
            leva(escalar(p("escolta", 5.0)), pontosPortal(2, mediaGrupo(), 6), 34, null, 0, true);
            soltou = true;
            tSoltou = t;
            return;
        }
        int vivasElite = 0;
        for (DsUnidade u : elites) if (u.viva()) vivasElite++;
        // Two elites with one dead gives 0.5; before any elite arrives the bar stays at 0.
        progresso = elites.isEmpty() ? 0f : (float) (elites.size() - vivasElite) / elites.size();
        ctx.barra(progresso);
        // The 80-tick wait outlasts the 40 and 34 portal delays, so the empty room right after the
        // portals open is not taken as cleared.
        if (t - tSoltou > 80 && vivasElite == 0 && vivos() == 0) concluir();
    }
}
