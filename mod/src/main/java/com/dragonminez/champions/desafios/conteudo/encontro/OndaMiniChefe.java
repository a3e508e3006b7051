/*
 * Runs one boss fight from the first reference and sends a single wave of minions through three
 * portals once the boss's total life fraction first drops to the configured threshold. preparar
 * reads the adds settings and spawns the fight. passo then ticks the fight each step, reports
 * damage done as progress, and completes once the fight is won.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;

import java.util.Map;

/** Um mini-chefe; quando a vida dele cai abaixo de uma fração, chama uma leva de lacaios. */
public class OndaMiniChefe extends EncLutaBase {

    private LutaChefe luta;
    /**
     * Set when the minion wave goes out, so the wave fires at most once.
     */
    private boolean adds;
    private double addsEm;
    private int massa, elite;

    @Override public String tipo() { return "onda_minichefe"; }

    @Override protected void preparar() {
        var c = cristal();
        if (c != null) c.definirIntegridade(1);
        chaveObjetivo = ps("objetivo", "dsc.obj.minichefe");
        var cfg = DsJson.obj(gabarito(), "adds");
        // Falls back to the encounter parameters when the template has no adds block. The defaults
        // are massa 6, elite 0 and threshold 0.5.
        if (cfg.size() == 0) cfg = DsJson.obj(par, "adds");
        massa = DsJson.i(cfg, "massa", 6);
        elite = DsJson.i(cfg, "elite", 0);
        addsEm = DsJson.d(cfg, "em", 0.5);
        var refs = refs();
        if (!refs.isEmpty()) luta = nascer(refs.get(0), lugarDoChefe(), 1.0, true);
    }

    @Override protected void passo() {
        // With no reference there is no fight, so the encounter just completes.
        if (luta == null) { concluir(); return; }
        tickLutas();
        progresso = (float) (1 - luta.fracaoTotal());
        if (!adds && luta.fracaoTotal() <= addsEm) {
            adds = true;
            // Sends 60% of massa before scaling, e.g. the default 6 passes 3.6 to escalar.
            leva(escalar(massa * 0.6), portaisLs(3), 30, Map.of("massa", 1), elite, true);
            ctx.anunciar("dsc.anuncio.lacaios", 2, "");
        }
        if (luta.vencido()) { desfazerResto(); concluir(); }
    }
}
