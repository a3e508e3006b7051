/*
 * Runs a boss fight around a cracked crystal whose integrity, shown on the bar, erodes through
 * cercoCristal according to enemies nearby; reaching zero fails the encounter. Non-boss spawns may
 * be marked to besiege the crystal. As the boss's life passes each threshold in surtos, one surge
 * of minions is sent. Each new boss phase schedules one crystal pulse after a delay, and winning
 * uncracks the crystal and completes.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;

import java.util.Map;

/** Luta de chefe com o cristal rachado e cercado: a integridade cai com os inimigos em volta,
    surtos de lacaios saem em frações da vida do chefe e cada fase agenda um pulso do cristal. */
public class OndaUltimoBastiao extends EncLutaBase {

    private LutaChefe luta;

    @Override public String tipo() { return "onda_ultimo"; }

    /**
     * Carried between steps; cercoCristal takes the current value and returns the new one.
     */
    private float integ = 1;
    /**
     * surtosFeitos indexes the next threshold to check. A value of -1 means no phase has been seen
     * yet and no pulse is pending.
     */
    private double[] surtos; private int surtosFeitos, ultimaFasePulso = -1, tPulso = -1;

    @Override protected void preparar() {
        var c = cristal();
        if (c != null) { c.definirIntegridade(1); c.definirRachado(true); }
        chaveObjetivo = ps("objetivo", "dsc.obj.ultimo");
        // Thresholds must be in descending order, since only the next one is checked. The defaults
        // fire at 66% and 33% life.
        surtos = DsJson.doubles(par, "surtos", new double[]{0.66, 0.33});
        var refs = refs();
        if (!refs.isEmpty()) luta = nascer(refs.get(0), lugarDoChefe(), 1.0, true);
        ctx.barra(1);
    }

    @Override protected void nova(DsUnidade u) {
        // Bosses are never marked; other units get the siege mark with chance fracaoCerco, 60% by
        // default.
        if (!u.rank().chefe() && alea.chance(p("fracaoCerco", 0.6))) u.marcar("cerco");
    }

    @Override protected void passo() {
        if (luta == null) { concluir(); return; }
        tickLutas();
        ctx.objetivo(chaveObjetivo, Deixas.json("nome", luta.config().def.nome));
        cercar(centroCristal(), 5.0);
        integ = cercoCristal(integ, p("raio", 4), p("perdaPorInimigo", 0.01));
        ctx.barra(integ);
        progresso = (float) (1 - luta.fracaoTotal());
        if (integ <= 0) { ctx.cue(Deixas.objetivo("cristal_dano", cristal(), centroCristal(), 60, 0x5FE3F0, Deixas.json("destruido", true))); falhar(); return; }
        // At most one surge fires per step. If life drops past two thresholds at once, the second
        // surge fires on the following step.
        if (surtosFeitos < surtos.length && luta.fracaoTotal() <= surtos[surtosFeitos]) {
            surtosFeitos++;
            leva(escalar(p("surtoMassa", 6.0) * 0.6), portaisLs(3), 30, Map.of("massa", 1), pi("surtoElite", 1), true);
            ctx.anunciar("dsc.anuncio.surto", 3, Deixas.json("n", surtosFeitos));
            ctx.diretor().batidaDePico();
        }
        // Because ultimaFasePulso starts at -1, the first phase seen also schedules a pulse.
        if (luta.faseIndice() != ultimaFasePulso && !luta.vencido()) {
            ultimaFasePulso = luta.faseIndice();
            tPulso = t + pi("pulsoDepois", 200);
        }
        // A phase change before the pulse fires moves tPulso later, replacing the pending pulse
        // rather than adding another.
        if (tPulso >= 0 && t >= tPulso) { tPulso = -1; pulsoCristal(pi("pulsoTicks", 120), pi("pulsoSegundos", 10)); }
        if (luta.vencido()) {
            desfazerResto();
            var c = cristal(); if (c != null) c.definirRachado(false);
            concluir();
        }
    }
}
