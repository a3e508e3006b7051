/*
 * Runs an encounter around portal-generator entities placed away from the crystal, alongside a
 * budgeted horde. Each tick passo compares each generator's health fraction with the value stored
 * in fracoes, scores the drop for the last attacker and counts a fall once. On a shared timer,
 * each living generator releases mass units, limited by a per-generator cap and the director's
 * pressure ceiling. It concludes when every generator is down, the budget is spent and no unit
 * remains.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.entidade.GeradorPortalEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Geradores: portais fixos que soltam massa periodicamente. Destruir todos conclui a onda; o dano
 * causado aos geradores rende pontos.
 */
public class OndaGeradores extends OndaBase {

    @Override public String tipo() { return "onda_geradores"; }

    private final List<GeradorPortalEntity> geradores = new ArrayList<>();
    /**
     * Last recorded health fraction per generator UUID; -1.0 marks a generator whose fall has
     * already been counted.
     */
    private final Map<UUID, Double> fracoes = new HashMap<>();
    /**
     * Number of releases each generator has made, checked against maxSoltas.
     */
    private final Map<UUID, Integer> soltas = new HashMap<>();
    private int total, caidos, proximoSpawn;
    private boolean inicial;

    @Override
    protected void prepararOnda() {
        int n = DsEscala.geradores(ctx.jogadoresEscala());
        Vec3 cr = centroCristal();
        // pontos espalhados; os que faltarem ficam a 12–20 blocos do cristal.
        List<Vec3> pts = new ArrayList<>(ctx.pontos().espalhados("gerador", n, p("distMin", 10.0)));
        // sem gerador colado ao cristal:
        pts.removeIf(v -> Geo.distH(v, cr) < 8.0);
        // Points dropped for being within 8 blocks of the crystal are replaced by random ground
        // points 12 to 20 blocks from it until there are n.
        while (pts.size() < n) {
            pts.add(Geo.chao(ctx.nivel(), Geo.polar(cr, alea.d() * Math.PI * 2, alea.entre(12, 20)).m_82520_(0, 3, 0), 8));
        }
        BigDecimal vida = Tema.vidaMob(ctx)
                .multiply(BigDecimal.valueOf(p("vidaEmMobs", 6.0) * DsEscala.vidaObjeto(ctx.jogadoresEscala())), Vida.MC);
        for (int i = 0; i < n; i++) {
            GeradorPortalEntity g = ctx.objeto(DsEntidades.GERADOR, Geo.chao(ctx.nivel(), pts.get(i).m_82520_(0, 1, 0), 6));
            // A null from ctx.objeto skips that point, so total can be below n.
            if (g == null) continue;
            g.definirCor(0xFF5FA2);
            g.configurarVida(vida);
            geradores.add(g);
            fracoes.put(g.m_20148_(), 1.0);
        }
        total = geradores.size();
        proximoSpawn = pi("soltaCada", 160);
        // orçamento da horda
        restante = escalar(p("orcamentoHorda", 8.8));
        ctx.objetivo(ps("objetivo", "dsc.obj.geradores"), Deixas.json("n", total));
        ctx.progresso(0, total);
        ctx.anunciar("dsc.anuncio.geradores", 2, Deixas.json("n", total));
    }

    @Override
    protected void passo() {
        // Until the opening half-budget wave is accepted, proximaLeva is pushed to t+200 each
        // tick. After that, horda asks for the whole remaining budget per wave.
        if (!inicial) { inicial = leva(restante * 0.5, portaisLs(2), 30, null, 0, true); proximaLeva = t + 200; }
        else horda(restante, 2, pi("intervaloLeva", 240), 30);

        int vivosG = 0;
        for (GeradorPortalEntity g : geradores) {
            boolean vivo = g.m_6084_() && !g.destruido();
            double f = vivo ? g.fracaoExata() : 0.0;
            double antes = fracoes.getOrDefault(g.m_20148_(), 1.0);
            // The drop in fraction is scored against pontosPorGerador; going from 1.0 to 0.75 at
            // 300 gives 75 points. A destroyed generator reads as 0, so its remaining fraction is
            // scored too.
            if (f < antes - 0.0001) {
                int pts = (int) Math.round((antes - f) * pi("pontosPorGerador", 300));
                if (pts > 0 && g.ultimoAtacante() != null) ctx.pontuacao().somar(g.ultimoAtacante(), pts);
                fracoes.put(g.m_20148_(), f);
            }
            if (!vivo) {
                // put returns the previous value, so the fall is counted only on the first tick
                // the value changes to -1.0.
                if (fracoes.put(g.m_20148_(), -1.0) != -1.0) {
                    caidos++;
                    ctx.cue(Deixas.objetivo("gerador_caiu", null, g.m_20182_(), 20, 0xFF5FA2, Deixas.json("resta", total - caidos)));
                    if (g.ultimoAtacante() != null) ctx.pontuacao().objetivo(g.ultimoAtacante());
                }
                continue;
            }
            vivosG++;
            // aviso visual logo antes da solta
            if (t >= proximoSpawn - 30) g.definirAbrindo(true);
        }

        // soltas periódicas dos geradores vivos
        if (t >= proximoSpawn) {
            // The timer resets even when every generator is skipped below.
            proximoSpawn = t + pi("soltaCada", 160);
            for (GeradorPortalEntity g : geradores) {
                if (!g.m_6084_() || g.destruido()) continue;
                g.definirAbrindo(false);
                int s = soltas.getOrDefault(g.m_20148_(), 0);
                if (s >= pi("maxSoltas", 6)) continue;
                // When the director cannot fit twice the MASSA threat, the release is skipped
                // without counting toward maxSoltas.
                if (!ctx.diretor().cabe(DsRank.MASSA.ameaca() * 2)) continue; // respeita o teto de pressão
                soltas.put(g.m_20148_(), s + 1);
                for (int i = 0; i < pi("porSolta", 2); i++) {
                    DsUnidade u = ctx.spawnar(Tema.grupo(ctx, "massa"), DsRank.MASSA, Geo.polar(g.m_20182_(), alea.d() * Math.PI * 2, 1.5));
                    if (u != null) u.marcar("do_gerador");
                }
            }
        }

        ctx.progresso(caidos, total);
        progresso = total == 0 ? 1f : (float) caidos / total;
        if (vivosG == 0 && restante <= 0.3 && vivos() == 0) concluir();
    }

    @Override
    protected void fim() {
        for (GeradorPortalEntity g : geradores) if (g.m_6084_()) g.m_146870_();
    }
}
