package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.Map;

/**
 * Enxame: muita massa de vida reduzida, em levas curtas e frequentes.
 */
public class OndaEnxame extends OndaBase {

    @Override public String tipo() { return "onda_enxame"; }

    private boolean segurou;

    @Override
    protected void prepararOnda() {
        // orcamento is doubled too, so progress is measured against the doubled budget.
        restante = orcamento * 2.0; // mobs fracos, mas MUITOS
        orcamento = restante;
        ctx.objetivo(ps("objetivo", "dsc.obj.enxame"), "");
        ctx.anunciar("dsc.anuncio.enxame", 2, "");
    }

    @Override
    protected void nova(DsUnidade u) {
        // Health factor is vidaEnxame divided by MASSA.vida().
        if (u.rank() == DsRank.MASSA) Vida.multiplicar(u.entidade(), p("vidaEnxame", 0.4) / DsRank.MASSA.vida());
    }

    @Override
    protected void passo() {
        if (restante > 0.3 && t >= proximaLeva) {
            double q = Math.min(restante, p("leva", 2.4));
            if (leva(q, portaisLs(pi("portais", 4)), pi("avisoPortal", 24), Map.of("massa", 1), 0, levasFeitas == 0)) {
                levasFeitas++;
                proximaLeva = t + pi("intervaloLeva", 60);
            } else proximaLeva = t + 10;
        }
        // após a segunda leva, marca e segura o pico de pressão uma única vez.
        if (!segurou && levasFeitas >= 2) {
            segurou = true;
            ctx.diretor().batidaDePico();
            ctx.diretor().segurarPico(t, pi("segurarPico", 300));
        }
        // The denominator is the doubled budget, matching what mortos is compared
        // against.
        progresso = (float) Math.min(1.0, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        if (restante <= 0.3 && vivos() == 0) concluir();
    }
}
