/*
 * Runs an encounter where the group must bring down pillar entities placed around the field.
 * preparar sizes the pillar count and the mob budget from player scaling, places the pillars at
 * spread points and registers each one as a protector. Each tick, passo counts the standing
 * pillars, which also handles each pillar's fall exactly once. It releases one opening wave, then
 * spawns single minions near a random standing pillar and fires pulse hazards, each on its own
 * timer. The encounter concludes only when no pillar stands and no unit is left.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Pilares Ki: derrube todos os pilares do campo. Cada pilar protege uma área e pulsa; enquanto
 * houver pilar de pé, surgem lacaios junto deles.
 */
public class EncPilares extends EncontroBase {

    @Override public String tipo() { return "pilares"; }

    /**
     * Filled in preparar and never pruned, so fallen pillars stay here and are filtered out with
     * m_6084_ and destruido.
     */
    private final List<PilarKiEntity> pilares = new ArrayList<>();
    /**
     * UUIDs of pillars whose fall has already been handled; because the Set's add returns false
     * for a repeat, the fall cue, score and announcement fire once per pillar.
     */
    private final Set<UUID> caidos = new HashSet<>();
    /**
     * proximoPulso and proximoLacaio are tick deadlines compared against t; total counts pillars
     * actually spawned, not the n requested.
     */
    private int proximoPulso, proximoLacaio, total;
    /**
     * Stays false until the opening leva call returns true, so passo retries that wave every tick
     * and does nothing else until then.
     */
    private boolean primeira;

    @Override
    protected void preparar() {
        int n = DsEscala.pilares(ctx.jogadoresEscala());
        restante = escalar(p("orcamentoMobs", 10.0));
        orcamento = restante;

        List<Vec3> pts = ctx.pontos().espalhados("pilar", n, p("distMin", 10.0));
        BigDecimal vida = Tema.vidaMob(ctx)
                .multiply(BigDecimal.valueOf(p("vidaPilarEmMobs", 6.0) * DsEscala.vidaObjeto(ctx.jogadoresEscala())), Vida.MC);
        for (Vec3 v : pts) {
            // A null from ctx.objeto skips that point, which is why total can end up below n.
            PilarKiEntity pl = ctx.objeto(DsEntidades.PILAR, Geo.chao(ctx.nivel(), v.m_82520_(0, 1, 0), 6));
            if (pl == null) continue;
            pl.definirEstilo("pilar");
            pl.definirCor(0xFF5FA2);
            pl.definirRaio((float) p("raioProtecao", 8.0));
            pl.configurarVida(vida);
            pilares.add(pl);
            rec.protetores.add(pl);
        }
        total = pilares.size();
        proximoPulso = pi("pulsoCada", 320);
        proximoLacaio = pi("lacaioCada", 80);
        ctx.objetivo(ps("objetivo", "dsc.obj.pilares"), Deixas.json("n", total));
        ctx.progresso(0, total);
    }

    /**
     * Counts pillars passing m_6084_ and not destruido, and handles each newly fallen one on the
     * way. Example with total 4: when the second falls, the cue shows resta 2 and the announcement
     * n 2; when the fourth falls, resta is 0 and no announcement is sent.
     */
    private int vivosPilares() {
        int n = 0;
        for (PilarKiEntity p : pilares) {
            if (p.m_6084_() && !p.destruido()) { n++; continue; }
            if (caidos.add(p.m_20148_())) {
                ctx.cue(Deixas.objetivo("pilar_caiu", null, p.m_20182_(), 20, 0xFF5FA2,
                        Deixas.json("resta", total - caidos.size())));
                if (p.ultimoAtacante() != null) {
                    ctx.pontuacao().objetivo(p.ultimoAtacante());
                    ctx.pontuacao().somar(p.ultimoAtacante(), 150);
                }
                rec.protetores.remove(p);
                if (caidos.size() < total) ctx.anunciar("dsc.anuncio.pilar_caiu", 1, Deixas.json("n", total - caidos.size()));
            }
        }
        return n;
    }

    @Override
    protected void passo() {
        int vivosP = vivosPilares();
        ctx.progresso(total - vivosP, total);
        // With no pillar placed, total 0 yields progress 1 instead of dividing by zero.
        progresso = total == 0 ? 1f : (float) (total - vivosP) / total;

        // The opening wave uses half the budget from three portal points; the return skips the
        // rest of the tick, including the end check.
        if (!primeira) { primeira = leva(restante * 0.5, pontosPortal(3, mediaGrupo(), 6), 30, null, 0, true); return; }
        if (vivosP > 0) {
            if (t >= proximoLacaio) {
                proximoLacaio = t + pi("lacaioCada", 80);
                // Each minion costs 1.0 of budget and appears 2.5 blocks from a random standing
                // pillar at a random angle, only while more than 0.5 of the budget remains.
                if (restante > 0.5) { PilarKiEntity p = vivo(); if (p != null) leva(1.0, List.of(Geo.polar(p.m_20182_(), alea.d() * Math.PI * 2, 2.5)), 24, null, 0, false); }
            }
            if (t >= proximoPulso) {
                proximoPulso = t + pi("pulsoCada", 320);
                PilarKiEntity p = vivo();
                if (p != null) perigos().lancar("pulso_pilar", p.m_20182_(), true);
            }
        }
        if (vivosP == 0 && vivos() == 0) concluir();
    }

    /**
     * Builds the list of standing pillars and picks one through alea.um; both callers check the
     * result for null.
     */
    private PilarKiEntity vivo() { List<PilarKiEntity> l = new java.util.ArrayList<>(); for (PilarKiEntity p : pilares) if (p.m_6084_() && !p.destruido()) l.add(p); return alea.um(l); }

    @Override
    protected void fim() {
        for (PilarKiEntity p : pilares) if (p.m_6084_()) p.m_146870_();
    }
}
