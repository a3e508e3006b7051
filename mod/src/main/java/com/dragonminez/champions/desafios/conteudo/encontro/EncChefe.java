/*
 * Runs a boss fight: preparar spawns the first referenced boss and, if an earlier chase stored an
 * ESCUDO_CHEFE fraction, gives it a shield worth that fraction of its total health. passo ticks
 * the fight, reports progress as health lost and schedules a reinforcement wave after each phase
 * change. It concludes once the boss is defeated.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;

import java.math.BigDecimal;
import java.util.List;

/** Luta contra chefe; reforços a cada troca de fase. */
public class EncChefe extends EncLutaBase {
    private LutaChefe luta;
    private int ultimaFase = -1;
    private int tAdds;

    @Override public String tipo() {return "chefe";}

    @Override
    protected void preparar() {
        chaveObjetivo = ps("objetivo", "dsc.obj.chefe");
        List<DsChefeRef> refs = refs();
        if (refs.isEmpty()) return; // sem chefe: o passo conclui no próximo tick
        luta = nascer(refs.get(0), lugarDoChefe(), 1.0, true);
        if (luta == null) return; // chefe não nasceu: o passo conclui no próximo tick
        // escudo extra carregado pela caçada anterior
        Object x = ctx.corrida().dados().get(EncCacada.ESCUDO_CHEFE);
        if (x instanceof Double extra && extra > 0) {
            // The shield is total health times the stored fraction, so 1000 health with 0.16 gives
            // 160, with a duration argument of 36000.
            luta.diretor().ligarEscudo(luta.config().vidaTotal.multiply(java.math.BigDecimal.valueOf(extra)), 36000);
            ctx.anunciar("dsc.anuncio.chefe_escudo", 2, "");
        }
    }

    @Override
    protected void passo() {
        if (luta == null) {
            concluir();
            return;
        }
        tickLutas();
        // If fracaoTotal reports 0.25, progress shows 0.75.
        progresso = (float) (1.0 - luta.fracaoTotal());

        // The first phase waits addsPrimeiro (200) before adds arrive, later phases wait
        // addsDepois (60). A phase change before the adds spawn just reschedules them, and tAdds=0
        // marks no pending wave.
        if (luta.faseIndice() != ultimaFase && !luta.vencido()) {
            boolean primeira = ultimaFase < 0;
            ultimaFase = luta.faseIndice();
            tAdds = t + (primeira ? pi("addsPrimeiro", 200) : pi("addsDepois", 60));
        }
        if (tAdds > 0 && t >= tAdds && !luta.vencido()) {
            tAdds = 0;
            double eq = escalar(p("addsPorFase", 3.0));
            if (eq > 0) leva(eq, pontosPortal(2, ctx.pontos().centro(), 6), 30, null, 0, true);
        }
        if (luta.vencido()) {
            desfazerResto();
            concluir();
        }
    }
}
