/*
 * Implements a set of game rules as nested subclasses of Regra. Each rule reacts to tick, damage,
 * death, room-change and shutdown callbacks by acting on the world object m. Rules keep per-enemy
 * state keyed by UUID strings, and several of them prune that state each tick against the
 * living-enemy set built by vivos. Entities they spawn are registered with sub.criou, and status
 * goes to clients through aviso, medidor, proxima, visual and radar. Each rule clears its own
 * state and visuals in encerrar.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Regras da rota Máquina. */
final class RegrasMaquina {

    private RegrasMaquina() {}

    /**
     * Collects the UUID of every enemy the world currently lists, so callers can cheaply test
     * whether a stored UUID still belongs to a living entity.
     */
    static Set<String> vivos(Mundo m) {
        Set<String> s = new HashSet<>();
        for (Alvo a : m.inimigos()) s.add(a.uuid());
        return s;
    }

    /** {@code linha_montagem} — núcleos-objeto que soltam robôs; tudo some ao mudar de sala. */
    static final class LinhaMontagem extends Regra {
        /**
         * Per-factory state: the marker, the spawned core's UUID, the robots it spawned, the next
         * spawn time, whether it is still active, and whether this cycle's warning was sent.
         */
        static final class Fab {
            final Marcas.Fabrica f;
            final String nucleo;
            final List<String> robos = new ArrayList<>();
            long proximo; boolean ativa; boolean avisou;
            /**
             * A factory whose core spawn returned an empty UUID starts inactive and never spawns
             * robots.
             */
            Fab(Marcas.Fabrica f, String nucleo, long proximo) { this.f = f; this.nucleo = nucleo; this.proximo = proximo; this.ativa = !nucleo.isEmpty(); }
        }
        final List<Fab> fabs = new ArrayList<>();
        /**
         * Set once factories are built, or once the room turns out to have none, so montar runs
         * once per room until desmontar resets it.
         */
        boolean montada;

        LinhaMontagem() { super("linha_montagem"); }

        /**
         * The rule only runs in rooms listed under "salas" in its data, which defaults to the boss
         * room.
         */
        boolean salaValida() { return Arrays.asList(RegrasDados.ss(n, "salas", "chefe")).contains(sala()); }

        @Override protected void salaMudou(TipoSala anterior, int novaRua) { desmontar(); }

        @Override protected void tique(long agora) {
            if (!salaValida()) return;
            // montar leaves montada false while no boss exists, so the tick stops here and
            // building is retried on the next tick.
            if (!montada) { montar(agora); if (!montada) return; }
            if (fabs.isEmpty()) return;
            long intervalo = ms("intervaloMs", 8000), aviso = ms("avisoMs", 1500);
            int cap = inteiro("robosPorFabricaMax", 6);
            Set<String> vivos = vivos(m);
            int a = 0; long menor = Long.MAX_VALUE;
            for (Fab fab : fabs) {
                // Dead robots are dropped first, so the cap counts only living robots and killing
                // them frees slots.
                fab.robos.removeIf(u -> !vivos.contains(u));
                // A core missing from the living set deactivates its factory for good, and the
                // refresh is forced so clients see it marked off.
                if (fab.ativa && !vivos.contains(fab.nucleo)) {
                    fab.ativa = false;
                    aviso("nucleo_caiu", 2500, fab.f.nx(), fab.f.ny(), fab.f.nz(), (float) fab.f.raio());
                    renovarJa();
                }
                if (!fab.ativa) continue;
                a++;
                // The warning fires once per cycle, aviso ms before the spawn; with the defaults,
                // a factory due at 8000 warns at 6500.
                if (!fab.avisou && agora >= fab.proximo - aviso) { fab.avisou = true; aviso("robo", (int) aviso, fab.f.sx(), fab.f.sy(), fab.f.sz(), 1.4f); }
                // The timer resets even when the cap or the world limit blocks the spawn, so a
                // blocked factory waits a full interval before trying again.
                if (agora >= fab.proximo) {
                    fab.proximo = agora + intervalo; fab.avisou = false;
                    if (fab.robos.size() < cap && m.podeNascer()) {
                        // Robots copy the template from molde when one exists; otherwise a
                        // divergent spawn of the current reality is used.
                        Alvo molde = molde(); String u = molde != null
                                ? m.nascer(molde, fab.f.sx(), fab.f.sy(), fab.f.sz(), 1.0, "rl2b.robo")
                                : m.nascerDivergente(m.realidadeId(), "", fab.f.sx(), fab.f.sy(), fab.f.sz(), 1.0, "rl2b.robo");
                        if (!u.isEmpty()) { fab.robos.add(u); sub.criou(u); }
                    }
                }
                menor = Math.min(menor, fab.proximo);
            }
            // The meter is the fraction of factories still active; for example, 2 of 3 gives about
            // 0.67.
            medidor(a / (float) fabs.size());
            // With no active factory, the next-event time is cleared to 0.
            proxima(a > 0 ? epochDe(menor) : 0L);

            if (renovar(agora)) {
                // The JSON carries the first factory's radius and one [x,y,z,active] entry per
                // factory; the other factories' radii are not sent.
                StringBuilder sb = new StringBuilder("{\"r\":").append(f(fabs.get(0).f.raio())).append(",\"p\":[");
                for (int i = 0; i < fabs.size(); i++) { Fab fab = fabs.get(i); if (i > 0) sb.append(','); sb.append('[').append(f(fab.f.nx())).append(',').append(f(fab.f.ny())).append(',').append(f(fab.f.nz())).append(',').append(fab.ativa ? 1 : 0).append(']'); }
                visual("nucleos", sb.append("]}").toString());
                List<double[]> ativos = new ArrayList<>();
                for (Fab fab : fabs) if (fab.ativa) ativos.add(new double[]{fab.f.nx(), fab.f.ny(), fab.f.nz()});
                radar(ativos);
            }
        }

        void montar(long agora) {
            // An empty factory list still marks the room as built, so the lookup is not repeated
            // every tick.
            List<Marcas.Fabrica> fs = marcas().fabricas(sala());
            if (fs.isEmpty()) { montada = true; return; }
            Alvo chefe = chefe();
            if (chefe == null) return;
            // Core health is a fraction of the boss's max health, with a floor of 1; a 2000-health
            // boss at 0.06 gives cores with 120 health.
            double vida = Math.max(1, chefe.vidaMax() * num("nucleoVidaFracao", 0.06));
            long ini = ms("intervaloMs", 8000);
            for (Marcas.Fabrica f : fs) {
                String u = m.nascerObjeto(f.nx(), f.ny(), f.nz(), vida, "rl2b.nucleo");
                sub.criou(u);
                // The first robot comes one full interval after building.
                fabs.add(new Fab(f, u, agora + ini));
            }
            montada = true;
            renovarJa();
        }

        void desmontar() {
            // Cores and tracked robots are removed from the world before the list is cleared,
            // because the rule holds their UUIDs only here.
            for (Fab fab : fabs) { if (!fab.nucleo.isEmpty()) m.remover(fab.nucleo); for (String r : fab.robos) m.remover(r); }
            boolean tinha = !fabs.isEmpty();
            fabs.clear(); montada = false;
            // Client state is reset only when factories existed, so repeated calls in rooms
            // without factories send nothing.
            if (tinha) { apagarVisual("nucleos"); medidor(-1f); proxima(0L); radar(null); }
        }

        @Override protected void encerrar() { desmontar(); apagarVisual("nucleos"); }
    }

    /** {@code regeneracao_metalica} — metal desliga ao morrer e religa com parte da vida; um golpe do jogador enquanto desligado o mata de vez. */
    static final class RegeneracaoMetalica extends Regra {
        /**
         * Maps each switched-off enemy to the rule time at which it powers back on.
         */
        final Map<String, Long> desligados = new HashMap<>();
        final Set<String> liberados = new HashSet<>(); // morte liberada — a próxima morte é legítima

        RegeneracaoMetalica() { super("regeneracao_metalica"); }

        boolean metal(Alvo a) {
            if (a.objeto()) return false;
            if (a.tem("realidades.metal")) return true;
            if (!sim("todosSemMarca", true) || chefeOuSolto(a)) return false;
            for (Alvo o : m.inimigos()) if (o.tem("realidades.metal")) return false; // já há quem seja metal marcado
            return true;
        }

        @Override protected boolean morte(Alvo a) {
            // Removing the release consumes it, so the kill issued from dano goes through once
            // without being intercepted again.
            if (liberados.remove(a.uuid())) return false;  // morte liberada: morre de verdade
            // An enemy already switched off, or one that is not metal, dies normally.
            if (desligados.containsKey(a.uuid()) || !metal(a)) return false;
            long dur = ms("desligadoMs", 4000);
            long ate = agoraRegra() + dur;
            desligados.put(a.uuid(), ate);
            // Instead of dying, the enemy is held at 1% health with its AI off until tique
            // restores it.
            m.vidaFracao(a.uuid(), 0.01);
            m.semIa(a.uuid(), true);
            aviso("desligado", (int) dur, a.x(), a.y() + 1, a.z(), 1.2f);
            renovarJa();
            return true; // morte interceptada
        }

        @Override protected void dano(Dano ev) {
            // Only hits from a player on a non-player target are considered.
            if (ev.alvoJogador || !ev.atacanteJogador) return;
            // Desligado, o golpe do jogador o mata de vez.
            if (!desligados.containsKey(ev.alvo)) return;
            // The hit is cancelled, and the enemy is released before m.matar, so its next death
            // event is not intercepted.
            ev.cancelado = true;
            desligados.remove(ev.alvo);
            liberados.add(ev.alvo);
            m.matar(ev.alvo, ev.atacanteUuid());
            renovarJa();
        }

        @Override protected void tique(long agora) {
            if (desligados.isEmpty() && liberados.isEmpty()) return;
            Set<String> vivos = vivos(m);
            // Releases for enemies no longer alive are dropped, so stale UUIDs do not pile up.
            liberados.retainAll(vivos);
            double volta = num("voltaVidaFracao", 0.30);
            Iterator<Map.Entry<String, Long>> it = desligados.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> e = it.next();
                // Entries for enemies no longer alive are forgotten without restoring anything.
                if (!vivos.contains(e.getKey())) { it.remove(); continue; }
                // Once its time passes, the enemy returns at voltaVidaFracao of its health
                // (default 0.30) with AI back on.
                if (agora >= e.getValue()) {
                    it.remove();
                    m.vidaFracao(e.getKey(), volta);
                    m.semIa(e.getKey(), false);
                    Alvo a = alvo(e.getKey());
                    if (a != null) aviso("religou", 1200, a.x(), a.y() + 1, a.z(), 1.2f);
                    renovarJa();
                }
            }
            if (renovar(agora)) {
                StringBuilder sb = new StringBuilder("{\"p\":[");
                int n = 0;
                for (Map.Entry<String, Long> e : desligados.entrySet()) {
                    // At most 8 entries are sent, each as [network id, remaining ms] with the
                    // remainder clamped at 0.
                    Alvo a = alvo(e.getKey()); if (a == null || n >= 8) continue;
                    if (n++ > 0) sb.append(','); sb.append('[').append(a.idRede()).append(',').append(Math.max(0, e.getValue() - agora)).append(']');
                }
                visual("metal", sb.append("]}").toString());
            }
        }

        /**
         * AI is restored for every enemy still switched off, so none stays frozen after the rule
         * ends.
         */
        @Override protected void encerrar() { for (String u : desligados.keySet()) m.semIa(u, false); desligados.clear(); liberados.clear(); apagarVisual("metal"); }
    }

    /** {@code sede_ki} — absorve dano Ki de jogadores, cura o alvo e avisa o atacante. */
    static final class SedeKi extends Regra {
        /**
         * Time of the last absorption warning per attacking player.
         */
        final Map<UUID, Long> avisados = new HashMap<>();

        SedeKi() { super("sede_ki"); }

        /**
         * Tagged enemies always qualify. Otherwise every non-object enemy qualifies when
         * soNaoChefe is off, and only those that are not chefeOuSolto when it is on.
         */
        boolean marcado(Alvo a) {
            if (a.objeto()) return false;
            if (a.tem("realidades.sede_ki") || a.tem("realidades.dv.dv_19") || a.tem("realidades.dv.dv_gero")) return true;
            return !sim("soNaoChefe", true) || !chefeOuSolto(a);
        }

        @Override protected void dano(Dano ev) {
            // Only Ki damage from a player to a non-player is absorbed.
            if (ev.alvoJogador || !ev.atacanteJogador || !ev.ki) return;
            Alvo a = alvo(ev.alvo);
            if (a == null || !marcado(a)) return;
            ev.cancelado = true;
            // The heal is the damage times curaFracao; at the default 1.0, a 50-point Ki hit heals
            // 50.
            double cura = ev.valor * num("curaFracao", 1.0);
            if (cura > 0) m.curar(ev.alvo, cura);
            UUID autor = ev.atacanteUuid();
            if (autor == null) return; // sem UUID do atacante: absorve sem aviso
            long agora = agoraRegra(), repetir = ms("avisoRepetirMs", 0);
            Long ultimo = avisados.get(autor);
            // With avisoRepetirMs at its default 0, each player is warned only once; a positive
            // value repeats the warning after that many ms.
            if (ultimo == null || (repetir > 0 && agora - ultimo >= repetir)) {
                avisados.put(autor, agora);
                avisoPara(autor, "absorveu", 2500, a.x(), a.y() + 1, a.z(), 1.5f);
            }
        }

        /**
         * The rule acts only through damage events, so its tick does nothing.
         */
        @Override protected void tique(long agora) {}
    }

    /** {@code multiplicacao_celular} — inimigos vivos há vivoMs se dividem; limitado por sala. */
    static final class MultiplicacaoCelular extends Regra {
        /**
         * Time each tracked enemy was first seen or last split, used as the origin of its age.
         */
        final Map<String, Long> nasceu = new HashMap<>();
        final Set<String> avisado = new HashSet<>();
        /**
         * Clones made in the current room, checked against extrasPorSalaMax and reset on room
         * change.
         */
        int extras;

        MultiplicacaoCelular() { super("multiplicacao_celular"); }

        @Override protected void salaMudou(TipoSala anterior, int novaRua) { extras = 0; nasceu.clear(); avisado.clear(); }

        boolean divide(Alvo a) { return !a.objeto() && (!sim("soNaoChefe", true) || !chefeOuSolto(a)); }

        @Override protected void tique(long agora) {
            long vivo = ms("vivoMs", 20000), aviso = ms("avisoMs", 1500);
            int cap = inteiro("extrasPorSalaMax", 6);
            Set<String> visto = new HashSet<>();
            for (Alvo a : m.inimigos()) {
                if (!divide(a)) continue;
                visto.add(a.uuid());
                // On first sight the current time is recorded, so an enemy starts aging when the
                // rule first sees it.
                long idade = agora - nasceu.computeIfAbsent(a.uuid(), k -> agora);
                // The warning goes out once per cycle from age vivo minus aviso (18500 with the
                // defaults), and not at all once the cap is reached.
                if (extras < cap && idade >= vivo - aviso && avisado.add(a.uuid()))
                    aviso("divide", (int) aviso, a.x(), a.y() + 1, a.z(), 1.6f);
                if (idade < vivo) continue;
                // The age resets even when the split is blocked, so a blocked enemy waits another
                // full vivoMs.
                nasceu.put(a.uuid(), agora); avisado.remove(a.uuid());
                if (extras >= cap || !m.podeNascer()) continue;
                double ang = rnd.nextDouble() * Math.PI * 2;
                // The clone appears 1.2 blocks away at a random angle, with vidaFilhaFracao as its
                // health fraction.
                String clone = m.nascer(a, a.x() + Math.cos(ang) * 1.2, a.y(), a.z() + Math.sin(ang) * 1.2,
                        num("vidaFilhaFracao", 1.0), "rl2b.filha");
                if (clone.isEmpty()) continue;
                // The clone starts its own age now and counts toward the room cap, and it can
                // later split as well.
                extras++; nasceu.put(clone, agora); visto.add(clone); sub.criou(clone);
            }
            // Entries not seen this tick belong to enemies that are gone or no longer qualify, so
            // both collections drop them.
            nasceu.keySet().retainAll(visto); avisado.retainAll(visto);
            // The meter shows the share of the cap used; a cap of 0 or less hides it.
            medidor(cap <= 0 ? -1 : Math.min(1f, extras / (float) cap));
        }

        @Override protected void encerrar() { nasceu.clear(); avisado.clear(); medidor(-1f); }
    }

    /** {@code salto_tempo} — o chefe salta pela sala ou rebobina a posição; opcionalmente lança golpes próprios nos jogadores. */
    static final class SaltoTempo extends Regra {
        /**
         * Recent boss positions with timestamps, oldest first, used as rewind targets.
         */
        private final ArrayDeque<double[]> hist = new ArrayDeque<>(); // t, x, y, z
        /**
         * Pending jump as landing time and destination, or null when none is scheduled.
         */
        private double[] salto; // t_pouso, x, y, z
        private long proxSalto, proxGolpe;
        private int golpe;
        private final Telegrafo tel = new Telegrafo();
        private boolean golpesProprios = true;

        SaltoTempo() { super("salto_tempo"); }

        @Override protected void ligar() {
            String modo = texto("golpesProprios", "auto");
            // In "auto" mode the rule's own strikes run only when the current reality's JSON is
            // blank; "sempre" always enables them.
            golpesProprios = "sempre".equals(modo) || ("auto".equals(modo) && m.jsonRealidade(m.realidadeId()).isBlank());
        }

        @Override protected void tique(long agora) {
            // Runs in the boss room, or anywhere when a fixed boss is set.
            if (!naSalaDoChefe() && chefeFixo.isEmpty()) return;
            Alvo chefe = chefe(); if (chefe == null) return;
            long intervalo = ms("intervaloMs", 9000), gApart = ms("golpeIntervaloMs", 12000);
            // A zero proxSalto marks the first tick, so both timers start counting from now.
            if (proxSalto == 0) { proxSalto = agora + intervalo; proxGolpe = agora + gApart; }
            long rebob = ms("rebobinaMs", 3000);

            hist.addLast(new double[]{agora, chefe.x(), chefe.y(), chefe.z()});
            while (!hist.isEmpty() && agora - hist.peekFirst()[0] > rebob + 500) hist.removeFirst();

            // A pending jump lands before any new one is scheduled, since scheduling requires
            // salto to be null.
            if (salto != null && agora >= salto[0]) { m.teleportar(chefe.uuid(), salto[1], salto[2], salto[3]); salto = null; }
            if (salto == null && agora >= proxSalto) {
                long pre = ms("avisoMs", 1200);
                // A rewind needs more than two samples spanning at least half the window (1500 ms
                // by default), then must pass a random chance.
                boolean rebobinar = hist.size() > 2 && agora - hist.peekFirst()[0] >= rebob / 2
                        && rnd.nextDouble() < num("chanceRebobinar", 0.35);
                double[] dest;
                if (rebobinar) { double[] antigo = hist.peekFirst(); dest = new double[]{antigo[1], antigo[2], antigo[3]}; }
                else {
                    double[] c = marcas().centro("chefe");
                    if (c == null) c = new double[]{chefe.x(), chefe.y(), chefe.z()};
                    // Taking the square root of the uniform draw spreads targets evenly over the
                    // disc instead of crowding the centre; the height is the higher of the centre
                    // and the boss.
                    double r = num("raioSalto", 14) * Math.sqrt(rnd.nextDouble());
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    dest = new double[]{c[0] + Math.cos(ang) * r, Math.max(c[1], chefe.y()), c[2] + Math.sin(ang) * r};
                }
                // The destination is announced now and reached avisoMs later.
                salto = new double[]{agora + pre, dest[0], dest[1], dest[2]};
                aviso(rebobinar ? "rebobina" : "salto", (int) pre, dest[0], dest[1], dest[2], 1.6f);
                proxSalto = agora + intervalo;
            }

            if (golpesProprios && agora >= proxGolpe) {
                proxGolpe = agora + gApart;
                List<Jog> jogs = m.jogadores(); List<String> rotaM = m.realidadesDaRota(Rota.MAQUINA);
                if (!jogs.isEmpty()) {
                    Jog vitima = jogs.get(rnd.nextInt(jogs.size()));
                    // The label of the strike's origin cycles through the route's realities in
                    // turn.
                    String de = rotaM.isEmpty() ? "" : rotaM.get(golpe++ % rotaM.size());
                    long av = ms("golpeAvisoMs", 1400);
                    double raio = num("golpeRaio", 4.5);
                    // The strike circle is queued on the telegraph to resolve when the warning
                    // ends, and tel.tique below advances it every tick with the boss as the
                    // source.
                    tel.circulo(agora + av, vitima.x(), vitima.y(), vitima.z(), raio, num("golpeDanoFracao", 0.14));
                    m.fx(FxTipo.REGRA_AVISO.id(), id, (int) av, vitima.x(), vitima.y(), vitima.z(), (float) raio, "{\"k\":\"golpe\",\"de\":\"" + de + "\"}");
                }
            }

            tel.tique(agora, m, id, chefe.uuid());
            // When strikes are on, the next event shown is the earlier of the next jump and the
            // next strike.
            proxima(epochDe(golpesProprios ? Math.min(proxSalto, proxGolpe) : proxSalto));
            // The meter is the remaining fraction of the jump interval, clamped to between 0 and
            // 1.
            medidor((float) Math.max(0, Math.min(1, (proxSalto - agora) / (double) intervalo)));
        }

        @Override protected void encerrar() { tel.limpar(); salto = null; hist.clear(); medidor(-1f); proxima(0L); }
    }
}
