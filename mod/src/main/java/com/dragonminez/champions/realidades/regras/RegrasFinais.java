/*
 * Runs three room rules on each tick, and each keeps its own state until encerrar clears it.
 * TresFaces moves a boss through phases, taken from its life fraction or from a stored override,
 * and swaps one child rule per phase. In the last phase it queues telegraphed strike lines.
 * TerraSemSol sends each player a darkness visual. ForaRingue shrinks a square ring through a list
 * of sizes, makes players off the edge fall, and kills enemies pushed out when dano recorded a
 * recent player hit on them. Miniatura does nothing on a tick.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Controles finais de sala: 3 Faces (fases pela vida do chefe + forma-golpe), a Terra Sem Sol
 * (escuridao) e o Fora do Ringue (encolhimento com abate por empurrao).
 */
final class RegrasFinais {

    private RegrasFinais() {
    }

    // ---- 3 FACES: fase pela fracao de vida do chefe, na ultima uma forma-golpe ----
    static final class TresFaces extends Regra {
        int fase = -1;
        Regra filha;
        long proxFenda;
        final Telegrafo tel = new Telegrafo();

        TresFaces() {
            super("tres_faces");
        }

        /**
         * Counts the thresholds that the fraction is at or below, stopping at the first one it
         * exceeds. With the defaults 0.75/0.5/0.25, a fraction of 0.6 passes 0.75 but fails 0.5,
         * giving phase 1. A fraction of 0.2 gives phase 3. The result is capped at 3.
         */
        int faseDe(double frac) {
            double[] lim = RegrasDados.ds(n, "fases", 0.75, 0.5, 0.25);
            int f = 0;
            while (f < lim.length && frac <= lim[f]) f++;
            return Math.min(3, f);
        }

        @Override
        protected void tique(long now) {
            if (!naSalaDoChefe()) return;
            Alvo c = chefe();
            if (c == null) return;
            // A phase stored under the data key takes priority over the boss's life and is clamped
            // to 0..3.
            int nova = (m.dados().get("rl2a.chefe.fase") instanceof Integer f)
                    ? Math.max(0, Math.min(3, f)) : faseDe(c.fracao());
            // The phase only moves forward, so healing never brings back an earlier phase and each
            // child is set up once.
            if (nova > fase) {
                fase = nova;
                // The previous child is detached first so that only one child rule is active at a
                // time.
                if (filha != null) { sub.desligar(filha); filha = null; }
                switch (fase) {
                    case 0 -> filha = sub.ligarFilha(this, "salto_tempo", "");
                    case 1 -> {
                        RegrasMagia.Absorvidos mg = new RegrasMagia.Absorvidos();
                        mg.curto = true;
                        sub.ligar(mg, this);
                        filha = mg;
                    }
                    case 2 -> filha = sub.ligarFilha(this, "apagamento", "");
                    // Phase 3 has no child; its first strike line comes 1.5 s after the phase is
                    // reached.
                    default -> proxFenda = now + 1500L;
                }
                aviso("fase" + fase, 3000, c.x(), c.y() + 2, c.z(), 0f);
            }
            medidor((float) (fase / 3.0));
            // Strike lines exist only in the last phase.
            if (fase < 3) return;
            long cd = ms("formaGolpeMs", 8000L);
            long av = ms("formaAvisoMs", 1600L);
            // When the cooldown expires, each line is centred on a random player, or on the boss
            // if there are no players. It gets a random angle in [0, π), which covers every
            // direction because the line runs both ways. Its half-length r is twice the boss
            // mark's radius with a minimum of 20, or 40 without a mark. Its width is twice
            // formaRaio.
            if (now >= proxFenda) {
                proxFenda = now + cd;
                List<Jog> js = m.jogadores();
                int linhas = Math.max(1, inteiro("formaLinhas", 3));
                double larg = num("formaRaio", 5.0) * 2.0;
                double dano = num("formaDanoFracao", 0.16);
                double r = marcas().centro("chefe") == null ? 40.0 : Math.max(20.0, marcas().raio("chefe") * 2.0);
                for (int i = 0; i < linhas; i++) {
                    double tx, ty, tz;
                    if (!js.isEmpty()) {
                        Jog j = js.get(rnd.nextInt(js.size()));
                        tx = j.x();
                        ty = j.y();
                        tz = j.z();
                    } else {
                        tx = c.x();
                        ty = c.y();
                        tz = c.z();
                    }
                    double ang = rnd.nextDouble() * Math.PI;
                    double dx = Math.cos(ang) * r;
                    double dz = Math.sin(ang) * r;
                    tel.faixa(now + av, tx - dx, tz - dz, tx + dx, tz + dz, ty, larg, dano);
                    m.fx(FxTipo.REGRA_AVISO.id(), id, (int) av, tx, ty, tz, (float) (larg / 2.0),
                            "{\"k\":\"fenda\",\"d\":[" + f(tx - dx) + "," + f(tz - dz) + "," + f(tx + dx) + "," + f(tz + dz) + "]}");
                }
            }
            // Asks to be woken at the next strike.
            proxima(epochDe(proxFenda));
            // The telegraph fires queued lines once their warning ends and credits the damage to
            // the boss.
            tel.tique(now, m, id, c.uuid());
        }

        @Override
        protected void encerrar() {
            // Drops lines still pending so none fire after the rule ends.
            tel.limpar();
        }
    }

    // ---- TERRA SEM SOL: luz ao redor de cada jogador ----
    static final class TerraSemSol extends Regra {
        TerraSemSol() {
            super("terra_sem_sol");
        }

        @Override
        protected void tique(long now) {
            // The visual is resent only when renovar allows it, not on every tick.
            if (!renovar(now)) return;
            double baseR = num("raioLuz", 8.0);
            double knock = num("fatorCarregando", 1.5);
            double esc = num("escuridao", 0.92);
            for (Jog j : m.jogadores()) {
                double mul = 1.0;
                Object o = m.dados().get("rl2a.luz." + j.uuid());
                // Values below 1 are ignored, so a stored multiplier can only widen the light. For
                // example, 2 turns the default radius of 8 into 16.
                if (o instanceof Number n) mul = Math.max(1.0, n.doubleValue());
                visualPara(j.uuid(), "escuridao", "{\"r\":" + f(baseR * mul)
                        + ",\"k\":" + f(knock) + ",\"e\":" + f(esc) + "}");
            }
        }

        @Override
        protected void encerrar() {
            apagarVisual("escuridao");
        }
    }

    // ---- FORA DO RINGUE: piso encolhe, queda e abate por empurrao ----
    static final class ForaRingue extends Regra {
        Marcas.Ringue rg;
        String salaR = "";
        int idx;
        long proxEncolher;
        boolean avisou;

        ForaRingue() {
            super("fora_ringue");
        }

        @Override
        protected void salaMudou(TipoSala type, int slot) {
            // Clearing the remembered room makes the next tick reload the ring.
            salaR = "";
        }

        double[] tamanhos() {
            return rg == null ? new double[0] : rg.tamanhos();
        }

        /**
         * Gives the wait before a given shrink step; steps beyond the list reuse its last entry.
         */
        long encolher(int step) {
            double[] v = RegrasDados.ds(n, "encolherMs", 60000.0, 60000.0);
            return (long) v[Math.min(step, v.length - 1)];
        }

        /**
         * The ring is square: a point is outside if either axis is more than half away from the
         * centre.
         */
        static boolean fora(double px, double pz, double cx, double cz, double half) {
            return Math.abs(px - cx) > half || Math.abs(pz - cz) > half;
        }

        @Override
        protected void tique(long now) {
            String s = sala();
            // On a new room, the ring, the step and the warning state are reset, and the first
            // shrink is scheduled.
            if (!s.equals(salaR)) {
                salaR = s;
                rg = marcas().ringue(s);
                idx = 0;
                avisou = false;
                proxEncolher = now + encolher(0);
                renovarJa();
                // With no ring in the room, the visual and meter are hidden and no wake-up is
                // scheduled.
                if (rg == null) {
                    apagarVisual("ringue");
                    medidor(-1f);
                    proxima(0L);
                }
            }
            if (rg == null) return;
            double[] sz = tamanhos();
            if (sz.length == 0) return;
            // aviso antes do proximo encolhimento
            long av = ms("avisoMs", 5000L);
            // Stays true while a smaller size remains.
            boolean com = idx < sz.length - 1;
            // Warns once per step, avisoMs before the shrink, and shows the size that comes next.
            if (com && !avisou && now >= proxEncolher - av) {
                avisou = true;
                aviso("encolhe", (int) Math.max(0, proxEncolher - now), rg.cx(), rg.yPiso(), rg.cz(), (float) sz[idx + 1]);
                renovarJa();
            }
            if (com && now >= proxEncolher) {
                idx++;
                avisou = false;
                proxEncolher = now + encolher(idx);
                renovarJa();
            }
            // The margin gives a little leeway beyond the drawn edge.
            double half = sz[idx] + num("margem", 0.6);
            // jogador fora da borda e na agua ou abaixo do piso sofre queda
            for (Jog j : m.jogadores()) {
                // Being outside is not enough; the player must also be in water or more than 1
                // block below the floor.
                if (fora(j.x(), j.z(), rg.cx(), rg.cz(), half) && (j.naAgua() || j.y() < rg.yPiso() - 1.0)) {
                    m.queda(j.uuid(), "fora_ringue");
                }
            }
            // golpe recente empurrou inimigo para fora: abate, nao queda
            if (sim("abateEmpurrao", true)) {
                long janela = ms("janelaEmpurraoMs", 4000L);
                for (Alvo a : m.inimigos()) {
                    // Objects and enemies still within the ring or at floor level are skipped.
                    if (a.objeto() || !fora(a.x(), a.z(), rg.cx(), rg.cz(), half)) continue;
                    if (a.y() >= rg.yPiso() - 1.0) continue;
                    // remove uses up the record, so a kill is credited at most once. A hit at
                    // 10000 followed by a fall at 13500, with a 4000 window, kills; at 14500 it
                    // does not.
                    Object[] gp = ultimoGolpe.remove(a.uuid());
                    if (gp != null && now - (Long) gp[1] <= janela) m.matar(a.uuid(), (UUID) gp[0]);
                }
            }
            // medidor: 0 no tamanho inicial, 1 no ultimo tamanho
            medidor(sz.length <= 1 ? -1f : (float) (idx / (double) (sz.length - 1)));
            // Wakes at the next shrink, or never again after the last size.
            proxima(idx < sz.length - 1 ? epochDe(proxEncolher) : 0L);
            // ms is the time left before the shrink, sent only while a warning is active.
            if (renovar(now)) {
                visual("ringue", "{\"c\":[" + f(rg.cx()) + "," + f(rg.yPiso()) + "," + f(rg.cz())
                        + "],\"h\":" + f(sz[idx]) + ",\"n\":" + (idx < sz.length - 1 ? f(sz[idx + 1]) : "-1")
                        + ",\"ms\":" + (avisou ? Math.max(0, proxEncolher - now) : 0L) + "}");
            }
        }

        // ultimo golpe por alvo: atacante e momento do golpe
        final Map<String, Object[]> ultimoGolpe = new HashMap<>();

        @Override
        protected void dano(Dano d) {
            // Records only player hits on non-player targets, keyed by target with the attacker
            // and the time.
            if (!d.alvoJogador && d.atacanteJogador && d.atacanteUuid() != null) {
                ultimoGolpe.put(d.alvo, new Object[]{d.atacanteUuid(), agoraRegra()});
                // Above 64 entries, the map is pruned to living targets so that it stays bounded.
                if (ultimoGolpe.size() > 64) ultimoGolpe.keySet().retainAll(RegrasMaquina.vivos(m));
            }
        }

        @Override
        protected void encerrar() {
            // Forgets recorded hits so they cannot carry over into a later activation.
            ultimoGolpe.clear();
            apagarVisual("ringue");
        }
    }

    /** Miniatura: regra sem efeito por tique. */
    static final class Miniatura extends Regra {
        Miniatura() {
            super("miniatura");
        }

        @Override
        protected void tique(long now) {
        }
    }
}
