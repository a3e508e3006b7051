/*
 * Waits for a player to come within gatilho of the room centre, or for espera ticks to pass. It
 * then picks 4 to 6 portal points around the centre and opens a first wave with 60% of the budget
 * at up to three of them. A second wave with the remaining budget follows at the other points
 * after intervaloLeva ticks or once at most one unit is alive. The room concludes after that wave
 * has spawned and everything is dead.
 */
package com.dragonminez.champions.desafios.conteudo.encontro;

import com.dragonminez.champions.desafios.conteudo.base.Geo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Espera o grupo entrar, cerca e libera ondas. */
public class EncEmboscada extends EncontroBase {
    private boolean armada;
    private int tArmou;
    private int aviso;
    private List<Vec3> portais = new ArrayList<>();
    private boolean segunda;

    @Override public String tipo() {return "emboscada";}

    @Override
    protected void preparar() {
        aviso = pi("avisoPortal", 40);
        ctx.objetivo("dsc.obj.emboscada.calma", "");
    }

    @Override
    protected void passo() {
        Vec3 centro = ctx.pontos().centro();
        if (!armada) {
            boolean perto = false;
            for (ServerPlayer p : ctx.emJogo()) {
                if (Geo.distH(p.m_20182_(), centro) <= p("gatilho", 6.0)) {perto = true; break;}
            }
            if (!perto && t < pi("espera", 100)) return; // passada a espera, arma mesmo sem ninguém perto
            armada = true;
            tArmou = t;
            portais = emVolta(centro, alea.entre(4, 6));
            leva(orcamento * 0.6, portais.subList(0, Math.min(3, portais.size())), aviso, null, 0, true);
            ctx.objetivo(ps("objetivo", "dsc.obj.emboscada"), "");
            ctx.anunciar("dsc.anuncio.emboscada", 2, "");
            ctx.diretor().batidaDePico();
            return;
        }
        if (!segunda && (t - tArmou >= pi("intervaloLeva", 120)
                || (vivos() <= 1 && t - tArmou > aviso + 20))) {
            // With three or fewer portal points, the second wave reuses all of them.
            List<Vec3> resto = portais.size() > 3 ? portais.subList(3, portais.size()) : portais;
            if (leva(restante, resto, 30, null, elitesExtras(), true)) segunda = true;
        }
        progresso = (float) Math.min(1.0, mortos / Math.max(1.0, orcamento));
        ctx.barra(progresso);
        if (segunda && t - tArmou > aviso + 60 && vivos() == 0) concluir();
    }

    private List<Vec3> emVolta(Vec3 c, int k) {
        List<Vec3> s = new ArrayList<>(ctx.pontos().slots());
        // With no slots, k points spaced evenly on a radius-9 circle around c are used instead.
        if (s.isEmpty()) {
            List<Vec3> l = new ArrayList<>();
            for (int i = 0; i < k; i++) l.add(Geo.polar(c, Math.PI * 2 * i / k, 9));
            return l;
        }
        // Slots are sorted by angle around c and sampled every size/k steps from a random start.
        // With 12 slots and k=4 the step is 3, so a start of 1.5 takes slots 1, 4, 7 and 10.
        s.sort(java.util.Comparator.comparingDouble(v ->
                Math.atan2(v.f_82481_ - c.f_82481_, v.f_82479_ - c.f_82479_)));
        List<Vec3> l = new ArrayList<>();
        double passo = (double) s.size() / k;
        double ini = alea.d() * passo;
        for (int i = 0; i < k; i++) l.add(s.get((int) Math.floor(ini + i * passo) % s.size()));
        // intercala índices pares e ímpares
        List<Vec3> ord = new ArrayList<>();
        for (int i = 0; i < l.size(); i += 2) ord.add(l.get(i));
        for (int i = 1; i < l.size(); i += 2) ord.add(l.get(i));
        return ord;
    }
}
