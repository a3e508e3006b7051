/*
 * Places capture zones around the crystal, their count scaled by player count, and runs hordes
 * while players capture them. Until closing, each step steers zone-marked enemies toward their
 * zone, updates every zone's state and capture, and closes once all zones are captured or the
 * deadline passes. Captured zones are stored as towers in the run data. On closing, uncaptured
 * zones are marked failed and saved as extra portals, and the encounter completes once the budget
 * is nearly spent and no enemies are alive.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.comum.DsEscala;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Zonas de captura em volta do cristal: jogadores dentro sem inimigos capturam, parte dos
    inimigos é mandada sentar nelas. Zona capturada vira torre; ao fim do prazo, as zonas não
    capturadas ficam registradas como portais extras e resta limpar os inimigos. */
public class OndaZonas extends OndaBase {

    @Override public String tipo() { return "onda_zonas"; }

    private static final class Zona {
        /**
         * captura runs from 0 to 1. estado is one of livre, pausada, capturando, capturada or
         * falhou, and is also sent out in cues.
         */
        final int i; final Vec3 c; double captura; String estado = "livre";
        Zona(int i, Vec3 c) { this.i = i; this.c = c; }
    }

    private final List<Zona> zonas = new ArrayList<>();
    /**
     * Only captures increment resolvidas, so an early close happens only when every zone is
     * captured. fechou switches passo into the clean-up phase.
     */
    private int prazo, capturadas, resolvidas; private double raio; private boolean fechou;

    @Override protected void prepararOnda() {
        int n = DsEscala.zonas(ctx.jogadoresEscala());
        raio = p("raio", 4);
        prazo = pi("prazo", 900); // 45s
        var cr = centroCristal();
        var cand = new ArrayList<Vec3>();
        for (var s : ctx.pontos().slots()) {
            double d = Geo.distH(s, cr);
            // Candidate slots lie at a horizontal distance between distMin and distMax from the
            // crystal, 10 to 25 by default.
            if (d >= p("distMin", 10) && d <= p("distMax", 25)) cand.add(s);
        }
        double ang = alea.d() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            Vec3 c;
            // Slots are drawn without repetition. Once they run out, zones fall back to evenly
            // spaced angles at a random distance of 12 to 18.
            if (!cand.isEmpty()) c = cand.remove(alea.i(cand.size()));
            else c = Geo.chao(ctx.nivel(), Geo.polar(cr, ang + (Math.PI * 2 * i / n), alea.entre(12, 18)).m_82520_(0, 3, 0), 8);
            zonas.add(new Zona(i, c));
        }
        ctx.objetivo(ps("objetivo", "dsc.obj.zonas"), Deixas.json("n", zonas.size()));
        ctx.progresso(0, zonas.size());
        ctx.anunciar("dsc.anuncio.zonas", 2, Deixas.json("n", zonas.size()));
        for (var z : zonas) cue(z);
    }

    @Override protected void nova(DsUnidade u) {
        // After closing, or with no zones, no unit is assigned. Otherwise 40% of spawns by default
        // get a random zone.
        if (fechou || zonas.isEmpty() || !alea.chance(p("fracaoSentar", 0.4))) return;
        var z = zonas.get(alea.i(zonas.size()));
        // A unit drawn for an already captured zone stays unmarked.
        if (!"capturada".equals(z.estado)) { u.marcar("zona"); u.dados().put("b.zona", z.i); }
    }

    @Override protected void passo() {
        if (!fechou) {
            horda(Math.max(1.5, orcamento / Math.max(2, pi("levas", 5))), pi("portais", 3), pi("intervaloLeva", 160), 30);
            mandarSentar();
            for (var z : zonas) atualizar(z);
            ctx.progresso(capturadas, zonas.size());
            ctx.barra(Math.max(0, 1 - (float) t / prazo));
            progresso = zonas.isEmpty() ? 1 : (float) capturadas / zonas.size();
            if (resolvidas >= zonas.size() || t >= prazo) fechar();
            return;
        }
        if (restante <= 0.3 && vivos() == 0) concluir();
    }

    private void mandarSentar() {
        // Steering runs only on ticks divisible by 20.
        if (t % 20 != 0) return;
        for (var u : ctx.unidades()) {
            if (!u.marcada("zona") || !(u.entidade() instanceof Mob m)) continue;
            // Skips units whose stored zone index is missing or out of range.
            if (!(u.dados().get("b.zona") instanceof Integer i) || i < 0 || i >= zonas.size()) continue;
            var z = zonas.get(i);
            if ("capturada".equals(z.estado)) { u.desmarcar("zona"); continue; }
            if (m.m_5448_() != null && m.m_5448_().m_20270_(m) < 5) continue; // engajou: não corre
            // Units already within 60% of the radius are left alone; the default radius 4 gives
            // 2.4.
            if (Geo.distH(m.m_20182_(), z.c) > raio * 0.6)
                m.m_21573_().m_26519_(z.c.f_82479_, z.c.f_82480_, z.c.f_82481_, 1.1);
        }
    }

    private void atualizar(Zona z) {
        if ("capturada".equals(z.estado)) return;
        int dentro = 0; var quem = new ArrayList<ServerPlayer>();
        for (var p : ctx.emJogo()) if (Geo.noCirculo(p.m_20182_(), z.c, raio, 3)) { dentro++; quem.add(p); }
        boolean inimigo = false;
        for (var u : ctx.unidades()) if (Geo.noCirculo(u.posicao(), z.c, raio, 3)) { inimigo = true; break; }
        String antes = z.estado;
        // Capture progress is kept, not reset, when players leave or enemies enter; only the state
        // changes.
        if (dentro == 0) z.estado = "livre";
        else if (inimigo) z.estado = "pausada";
        else {
            // Capture time shrinks by porJogador per extra player and is floored at capturaMin.
            // With the defaults, 1 player takes 8 s and 2 players take 5.6 s; 3 players would give
            // 3.2 s, which is floored to 4 s.
            double seg = Math.max(p("capturaMin", 4),
                    p("capturaSeg", 8) * Math.max(0, 1 - p("porJogador", 0.3) * (dentro - 1)));
            // Each step adds 0.25/seg, so a full capture takes 4*seg steps; e.g. 8 s needs 32
            // steps.
            z.captura = Math.min(1, z.captura + 0.25 / seg);
            z.estado = "capturando";
            // Points are only given on ticks divisible by 20.
            if (t % 20 == 0) for (var p : quem)
                ctx.pontuacao().somar(p.m_20148_(), pi("pontosPorSegundo", 5));
            if (z.captura >= 1) {
                z.estado = "capturada"; capturadas++; resolvidas++;
                for (var p : quem) ctx.pontuacao().objetivo(p.m_20148_());
                torre(z);
                ctx.anunciar("dsc.anuncio.zona_capturada", 2, Deixas.json("n", capturadas, "de", zonas.size()));
            }
        }
        // Cues go out every 10 ticks, or at once on a state change.
        if (t % 10 == 0 || !antes.equals(z.estado)) cue(z);
    }

    private void torre(Zona z) {
        var o = Tema.onda(ctx);
        int ato = o == null ? 0 : o.ato();
        @SuppressWarnings("unchecked")
        var l = (List<double[]>) (ctx.corrida().dados().get("b.torres") instanceof List<?> ? ctx.corrida().dados().get("b.torres") : new ArrayList<>());
        // Each tower stores x, y, z and the act number; the act is 0 when Tema.onda returns null.
        l.add(new double[]{z.c.f_82479_, z.c.f_82480_, z.c.f_82481_, ato});
        ctx.corrida().dados().put("b.torres", l);
        ctx.cue(Deixas.objetivo("torre", null, z.c, 40, 0x5FE3F0, Deixas.json("i", z.i, "ato", ato)));
    }

    private void fechar() {
        fechou = true;
        var extras = new ArrayList<double[]>();
        for (var z : zonas) {
            if ("capturada".equals(z.estado)) continue;
            // Extra portals store only x, y and z.
            z.estado = "falhou"; extras.add(new double[]{z.c.f_82479_, z.c.f_82480_, z.c.f_82481_});
            cue(z);
        }
        if (!extras.isEmpty()) {
            // Replaces any earlier b.portaisExtras value.
            ctx.corrida().dados().put("b.portaisExtras", extras);
            ctx.anunciar("dsc.anuncio.zonas_perdidas", 2, Deixas.json("n", extras.size()));
        }
        for (var u : ctx.unidades()) u.desmarcar("zona");
        ctx.objetivo("dsc.obj.limpe", ""); ctx.barra(-1);
    }

    private void cue(Zona z) {
        ctx.cue(Deixas.objetivo("zona_captura", null, z.c, 14, 0x5FE3F0,
                Deixas.json("i", z.i, "raio", raio, "captura", Math.round(z.captura * 100) / 100.0, "estado", z.estado)));
    }
}
