/*
 * Runs a siege room in one of two variants fixed at construction. In ONDAS, the room is won by
 * surviving until a random deadline while batches of enemies spawn at an interval, up to a cap on
 * live enemies. In ZONAS, players must capture a list of target points one at a time before a
 * deadline; progress builds while players stand inside the current target's radius, and batches
 * spawn near that target. aoComecar must run before passo, because it sets the deadline, the zone
 * list and the tick clock.
 */
package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Cerco em ondas ou em zonas, escolhido por sorteio. */
public final class SalaCerco extends Sala {

    public enum Variante { ONDAS, ZONAS }

    final Variante variante;

    // ---- ondas ----
    private long fimMs;
    private long proximaLeva;

    // ---- zonas ----
    final List<Marcadores.Ponto> zonas = new ArrayList<>();
    private int zona;
    private double progresso;
    private long ultimoTique, ultimoAviso;

    public SalaCerco(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores m,
                     ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice, Variante variante) {
        super(ctx, mundo, cfg, m, conteudo, rnd, tipo, indice);
        this.variante = variante;
    }

    static Variante sortear(SalasConfig cfg, Random rnd) {
        // Plano.peso draws a weighted key, with "ondas" as the default; any key other than "zonas"
        // gives ONDAS.
        String peso = Plano.peso(cfg.cerco.variantes, rnd, "ondas");
        return "zonas".equals(peso) ? Variante.ZONAS : Variante.ONDAS;
    }

    @Override
    protected void aoComecar(long agora) {
        this.ultimoTique = agora;
        if (variante == Variante.ONDAS) {
            int[] dur = cfg.cerco.ondas.duracaoS;
            // The duration is uniform and inclusive in [dur[0], dur[1]]: for example, {60, 90}
            // gives 60 + nextInt(31), so 60 to 90 s. If the upper bound is not above the lower
            // one, it is exactly dur[0].
            int s = dur[0] + (dur[1] > dur[0] ? rnd.nextInt(dur[1] - dur[0] + 1) : 0);
            fimMs = agora + s * 1000L;
            // Set to now so that the first passo spawns a batch at once.
            proximaLeva = agora;
            aviso("cerco.ondas", null, s * 1000, (float) lugar.raio, json("duracaoMs", s * 1000L));
        } else {
            escolherZonas();
            fimMs = agora + (long) (cfg.cerco.zonas.prazoS * 1000.0);
            proximaLeva = agora;
            avisarZona(agora, true);
        }
    }

    /** As zonas-alvo: spawns afastados uns dos outros. */
    private void escolherZonas() {
        List<Marcadores.Ponto> livres = new ArrayList<>(lugar.spawns);
        // At least one zone and no more than the available spawns; each spawn is used as a zone at
        // most once because it is removed from livres.
        int alvo = Math.max(1, Math.min(cfg.cerco.zonas.zonas, livres.size()));
        Marcadores.Ponto ultimo = lugar.chegada;
        // Greedy farthest-point pick: each round takes the free spawn whose nearest distance to
        // the chosen zones is largest. The strict > keeps the earliest spawn on ties.
        while (zonas.size() < alvo && !livres.isEmpty()) {
            Marcadores.Ponto melhor = null;
            double melhorDist = -1;
            for (Marcadores.Ponto p : livres) {
                double menorDist = Double.MAX_VALUE;
                // a primeira zona foge do ponto de chegada; as outras fogem das já escolhidas
                if (zonas.isEmpty()) menorDist = p.dist2Plano(ultimo);
                else for (Marcadores.Ponto z : zonas) menorDist = Math.min(menorDist, p.dist2Plano(z));
                if (menorDist > melhorDist) { melhorDist = menorDist; melhor = p; }
            }
            zonas.add(melhor);
            livres.remove(melhor);
        }
    }

    @Override
    protected void passo(long agora) {
        // Clamped at zero so that a clock stepping backwards never lowers progress.
        long dt = Math.max(0, agora - ultimoTique);
        ultimoTique = agora;

        if (variante == Variante.ONDAS) {
            if (agora >= fimMs) { estado = SalaExecucao.Estado.VENCIDA; return; }
            // When the cap is reached, proximaLeva is not advanced, so a batch comes out on the
            // first tick after the count drops.
            if (agora < proximaLeva || vivos() >= cfg.cerco.ondas.vivosMax) return;
            proximaLeva = agora + (long) (cfg.cerco.ondas.intervaloS * 1000.0);
            int n = escalar(cfg.cerco.ondas.porLeva);
            for (int i = 0; i < n && vivos() < cfg.cerco.ondas.vivosMax; i++) {
                if (nascer(conteudo.sortear(rnd), false).isEmpty()) break;
            }
            return;
        }

        // ZONAS
        if (zona >= zonas.size()) { estado = SalaExecucao.Estado.VENCIDA; return; }
        // Capturing the last zone is checked before the deadline, so finishing on the same tick
        // still wins.
        if (agora >= fimMs) { estado = SalaExecucao.Estado.FALHOU; aviso("cerco.zonas.falhou", null, 2500, 0f, ""); return; }

        // progresso cresce com quem está dentro do raio da zona-alvo
        Marcadores.Ponto alvo = zonas.get(zona);
        int dentro = quantosPerto(alvo, cfg.cerco.zonas.raio);
        if (dentro > 0) {
            // One player gains dt in seconds, and each extra player adds porJogador of that. For
            // example, dt=500 with 3 players inside and porJogador=0.5 gives 0.5*(1+1.0)=1.0; with
            // capturaS=10 that adds 0.1 progress. capturaS is floored at 0.5.
            double ganho = dt / 1000.0 * (1.0 + cfg.cerco.zonas.porJogador * (dentro - 1));
            progresso += ganho / Math.max(0.5, cfg.cerco.zonas.capturaS);
        }
        if (progresso >= 1.0) {
            zona++;
            progresso = 0.0;
            if (zona >= zonas.size()) { estado = SalaExecucao.Estado.VENCIDA; return; }
            avisarZona(agora, true);
        } else if (agora - ultimoAviso >= 500L) {
            avisarZona(agora, false);
        }

        // leva perto da zona-alvo
        if (agora >= proximaLeva) {
            proximaLeva = agora + (long) (cfg.cerco.zonas.intervaloS * 1000.0);
            int n = escalar(cfg.cerco.zonas.porLeva);
            // Read after any advance on this tick, so the batch spawns near the new target.
            Marcadores.Ponto atual = zonas.get(zona);
            for (int i = 0; i < n; i++) {
                Marcadores.Ponto s = spawnPerto(atual);
                if (nascerEm(conteudo.sortear(rnd), null, s).isEmpty()) break;
            }
        }
    }

    /** O spawn mais perto da zona-alvo, mas não em cima dela. */
    private Marcadores.Ponto spawnPerto(Marcadores.Ponto alvo) {
        // If every spawn is within 9 of the target by dist2Plano, the first spawn is returned
        // anyway.
        Marcadores.Ponto melhor = lugar.spawns.get(0);
        double melhorDist = Double.MAX_VALUE;
        for (Marcadores.Ponto s : lugar.spawns) {
            double d = s.dist2Plano(alvo);
            if (d < 9) continue;                       // não nasce em cima do alvo
            if (d < melhorDist) { melhorDist = d; melhor = s; }
        }
        return melhor;
    }

    private void avisarZona(long agora, boolean nova) {
        this.ultimoAviso = agora;
        // The index is clamped to the last zone for the final notice.
        Marcadores.Ponto alvo = zonas.get(Math.min(zona, zonas.size() - 1));
        aviso(nova ? "cerco.zona" : "cerco.zona.progresso", alvo, nova ? 2000 : 600,
                (float) cfg.cerco.zonas.raio,
                json("n", zona + 1, "de", zonas.size(),
                        "progresso", Math.round(progresso * 100.0) / 100.0,
                        "fimMs", ctx.agoraServidorMs() + Math.max(0, fimMs - agora)));
    }

    /** Índice da zona atual (0-based). */
    public int zonaAtual() { return zona; }
}
