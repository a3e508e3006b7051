/*
 * Defines a set of challenge rules, each a subclass of Regra whose tique(agora) is called
 * repeatedly with the current time in milliseconds and which reads its settings through ms, num,
 * inteiro, sim and texto with inline defaults. Most rules report progress through medidor, as a
 * 0..1 fraction or -1 when idle, and report their next event time through proxima. Client visuals
 * are sent as small JSON strings whenever renovar(agora) allows, and renovarJa is called after a
 * state change. Optional hooks handle setup (ligar), room changes (salaMudou), damage scaling
 * (dano) and cleanup (encerrar).
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holder that cannot be instantiated; each nested rule passes its string key to the Regra
 * constructor.
 */
final class RegrasMagia {

    private RegrasMagia() {
    }

    /**
     * Draws one law from the "leis" setting every cicloMs, announces it avisoMs before it starts,
     * and keeps it active for duracaoMs.
     */
    static final class LeiRei extends Regra {
        /**
         * Active law, empty while none applies; ultima keeps the last applied law so the next draw
         * can avoid it.
         */
        String lei = "";
        String ultima = "";
        /**
         * Law already announced for the coming cycle, empty until the warning window opens.
         */
        String proxLei = "";
        long proxCiclo;
        long fimLei;

        LeiRei() {
            super("lei_rei");
        }

        @Override
        protected void ligar() {
            // The first law starts one full cycle after the rule is enabled, so nothing is active
            // at first.
            proxCiclo = ms("cicloMs", 30_000L);
        }

        String sortear() {
            // The list is copied into an ArrayList so that remove below works on it.
            List<String> pool = new ArrayList<>(Arrays.asList(RegrasDados.ss(n, "leis",
                    "sem_voo", "sem_ki", "sem_defesa")));
            // The previous law is dropped only when another remains; for example, with [sem_voo,
            // sem_ki] and ultima sem_voo the draw always gives sem_ki, while a single-entry pool
            // repeats its only law.
            if (pool.size() > 1) {
                pool.remove(ultima);
            }
            // An empty pool falls back to sem_voo.
            return pool.isEmpty() ? "sem_voo" : pool.get(rnd.nextInt(pool.size()));
        }

        @Override
        protected void tique(long agora) {
            long ciclo = ms("cicloMs", 30_000L);
            long duracao = ms("duracaoMs", 10_000L);
            long aviso = ms("avisoMs", 3_000L);
            // The end check runs before the start check, so a law that expires on the same tick a
            // new one begins is announced as ended first.
            if (!lei.isEmpty() && agora >= fimLei) {
                lei = "";
                aviso("fim", 1_200, 0, 0, 0, 0);
            }
            // The warning fires once per cycle, since proxLei stays non-empty until the law
            // starts; with ciclo 30000 and aviso 3000 it fires at 27000 with a 3000 ms countdown.
            if (proxLei.isEmpty() && agora >= proxCiclo - aviso) {
                proxLei = sortear();
                aviso(proxLei, (int) Math.max(0, proxCiclo - agora), 0, 0, 0, 0);
            }
            if (agora >= proxCiclo) {
                // If a late tick skipped the warning window, the law is drawn here instead. The
                // next cycle is counted from this tick, so delays carry forward.
                lei = proxLei.isEmpty() ? sortear() : proxLei;
                proxLei = "";
                ultima = lei;
                fimLei = agora + duracao;
                proxCiclo = agora + ciclo;
            }
            if (lei.isEmpty()) {
                medidor(-1f);
                proxima(epochDe(proxCiclo));
            } else {
                // Remaining fraction of the law: with duracao 10000 and 4000 ms left this gives
                // 0.4.
                medidor((float) Math.max(0.0, (double) (fimLei - agora) / duracao));
                proxima(epochDe(fimLei));
            }
        }

        @Override
        public Set<String> leis() {
            // No law is reported while none is active, while rel.parado() is true, or after the
            // rule has ended.
            return lei.isEmpty() || rel.parado() || encerrada() ? Set.of() : Set.of(lei);
        }

        @Override
        protected void encerrar() {
            lei = "";
        }
    }

    /**
     * Loads a vortex mark per room and grows its radius in steps. Players inside the core fall,
     * and players within range are pulled toward the centre.
     */
    static final class BuracoZonaMortal extends Regra {
        Marcas.Vortice v;
        /**
         * Room the vortex was loaded for; salaMudou empties it so the next tick reloads the mark.
         */
        String salaV = "";
        double raio;
        double r0;
        double rMax;
        long proxCrescer;

        BuracoZonaMortal() {
            super("buraco_zona_mortal");
        }

        @Override
        protected void salaMudou(TipoSala sala, int indice) {
            salaV = "";
        }

        @Override
        protected void tique(long agora) {
            if (!sala().equals(salaV)) {
                salaV = sala();
                v = marcas().vortice(salaV);
                // Mark values win only when positive, otherwise settings apply, and rMax is never
                // below r0; a mark with zeros gives radii 2 and 12 by default.
                r0 = v != null && v.raioInicial() > 0 ? v.raioInicial() : num("raioInicial", 2.0);
                rMax = Math.max(r0, v != null && v.raioMax() > 0 ? v.raioMax() : num("raioMax", 12.0));
                raio = r0;
                proxCrescer = agora + ms("crescerMs", 20_000L);
                renovarJa();
                // Without a mark the visual and meter are cleared, and later ticks return early
                // until the room changes.
                if (v == null) {
                    apagarVisual("vortice");
                    medidor(-1f);
                    proxima(0L);
                }
            }
            if (v == null) {
                return;
            }
            // Grows by crescerPasso every crescerMs, capped at rMax: from 2 to 12 in steps of 1
            // every 20 s this takes 200 s.
            if (raio < rMax && agora >= proxCrescer) {
                raio = Math.min(rMax, raio + num("crescerPasso", 1.0));
                proxCrescer = agora + ms("crescerMs", 20_000L);
                renovarJa();
            }
            double alcance = v.alcance() > 0 ? v.alcance() : num("alcance", 30.0);
            double puxao = num("puxaoPorTique", 0.08);
            double alturaNucleo = num("alturaNucleo", 3.0);
            for (Jog j : m.jogadores()) {
                double dx = v.cx() - j.x();
                double dz = v.cz() - j.z();
                double d = Math.sqrt(dx * dx + dz * dz);
                // The core is a vertical cylinder of the current radius, from 1.5 below the centre
                // up to alturaNucleo above it. Players caught there fall and are not also pulled.
                if (d <= raio && j.y() >= v.cy() - 1.5 && j.y() <= v.cy() + alturaNucleo) {
                    m.queda(j.uuid(), "vortice");
                    continue;
                }
                // The pull is horizontal: the unit vector toward the centre times puxao, so a
                // player 10 blocks east moves -0.08 on x. The 0.05 floor keeps the division away
                // from zero.
                if (d <= alcance && d > 0.05) {
                    m.empurrar(j.uuid(), dx / d * puxao, 0, dz / d * puxao);
                }
            }
            // Growth fraction: radius 7 between 2 and 12 gives 0.5, and a vortex with no growth
            // range shows 1.
            medidor(rMax > r0 ? (float) ((raio - r0) / (rMax - r0)) : 1f);
            proxima(raio < rMax ? epochDe(proxCrescer) : 0);
            if (renovar(agora)) {
                visual("vortice", "{\"c\":[" + f(v.cx()) + "," + f(v.cy()) + "," + f(v.cz()) + "]"
                        + ",\"r\":" + f(raio) + ",\"a\":" + f(alcance) + ",\"m\":" + f(rMax) + "}");
            }
        }

        @Override
        protected void encerrar() {
            apagarVisual("vortice");
        }
    }

    /**
     * Cycles through the boss's weak spots. One spot is lit for fracoAcesoMs, then none for
     * trocaMs, and so on in list order. Player hits on the boss that miss the lit spot are scaled
     * down.
     */
    static final class DespertarTita extends Regra {
        /**
         * Loaded on first use and then cached; room changes do not reload it.
         */
        List<Marcas.Fraco> fr;
        /**
         * Index of the lit spot, -1 before the first one. intervalo is true during the gap when no
         * spot is lit.
         */
        int aceso = -1;
        boolean intervalo = true;
        long proxTroca;

        DespertarTita() {
            super("despertar_tita");
        }

        List<Marcas.Fraco> fracos() {
            if (fr == null) {
                fr = marcas().fracos("chefe");
            }
            return fr;
        }

        /**
         * Physical spots use fixed world coordinates, while the others are offsets rotated by the
         * boss yaw around the vertical axis; at yaw 90 an offset (1,0) on x,z becomes (0,1).
         */
        static double[] posicao(Marcas.Fraco f, Alvo chefe) {
            if (f.fisico()) {
                return new double[]{f.x(), f.y(), f.z()};
            }
            double yaw = Math.toRadians(chefe.yaw());
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            return new double[]{
                    chefe.x() + f.rx() * cos - f.rz() * sin,
                    chefe.y() + f.ry(),
                    chefe.z() + f.rx() * sin + f.rz() * cos
            };
        }

        @Override
        protected void tique(long agora) {
            // Runs only in the boss room, or anywhere when chefeFixo is set.
            if (!naSalaDoChefe() && chefeFixo.isEmpty()) {
                return;
            }
            List<Marcas.Fraco> fs = fracos();
            Alvo chefe = chefe();
            if (fs.isEmpty() || chefe == null) {
                return;
            }
            // This local holds the lit duration and shadows the field, which is why the index is
            // read as this.aceso below.
            long aceso = ms("fracoAcesoMs", 12_000L);
            long pausa = ms("trocaMs", 600L);
            // A zero proxTroca marks the cycle as not started, so the first tick lights spot 0,
            // since (-1+1) % n is 0.
            if (proxTroca == 0) {
                proxTroca = agora;
                intervalo = true;
                this.aceso = -1;
            }
            if (agora >= proxTroca) {
                if (intervalo) {
                    // The index wraps around the list: with three spots it goes 0, 1, 2, 0.
                    this.aceso = (this.aceso + 1) % fs.size();
                    intervalo = false;
                    proxTroca = agora + aceso;
                    double[] p = posicao(fs.get(this.aceso), chefe);
                    aviso("fraco", 900, p[0], p[1], p[2], (float) fs.get(this.aceso).raio());
                } else {
                    intervalo = true;
                    proxTroca = agora + pausa;
                }
                renovarJa();
            }
            // Remaining lit fraction of the current spot, or 0 during the gap.
            medidor(intervalo ? 0f : (float) Math.max(0.0, (double) (proxTroca - agora) / aceso));
            proxima(epochDe(proxTroca));
            if (renovar(agora)) {
                // Payload: the boss network id, the lit index (-1 in a gap), and for each spot its
                // offset, physical flag, world position and radius.
                StringBuilder sb = new StringBuilder()
                        .append("{\"e\":").append(chefe.idRede())
                        .append(",\"i\":").append(intervalo ? -1 : this.aceso)
                        .append(",\"p\":[");
                for (int i = 0; i < fs.size(); i++) {
                    Marcas.Fraco f = fs.get(i);
                    double[] p = posicao(f, chefe);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append('[').append(f(f.rx())).append(',').append(f(f.ry())).append(',')
                            .append(f(f.rz())).append(',').append(f.fisico() ? 1 : 0).append(',')
                            .append(f(p[0])).append(',').append(f(p[1])).append(',').append(f(p[2]))
                            .append(',').append(f(f.raio())).append(']');
                }
                visual("fracos", sb.append("]}").toString());
                radar(!intervalo && this.aceso >= 0 ? List.of(posicao(fs.get(this.aceso), chefe)) : null);
            }
        }

        @Override
        protected void dano(Dano d) {
            // Only attacks from players on a non-player target are considered.
            if (d.alvoJogador || !d.atacanteJogador) {
                return;
            }
            Alvo chefe = chefe();
            if (chefe == null || !chefe.uuid().equals(d.alvo) || fracos().isEmpty()) {
                return;
            }
            double fora = num("danoForaFator", 0.25);
            // During a gap, before any spot is lit, or when the hit has no impact point, damage is
            // multiplied by danoForaFator (0.25 by default).
            if (intervalo || aceso < 0 || !d.temImpacto) {
                d.fator *= fora;
                return;
            }
            Marcas.Fraco f = fracos().get(aceso);
            double[] p = posicao(f, chefe);
            // A hit within the spot radius plus tolerance keeps full damage; radius 1 plus 1.2
            // gives a 2.2-block sphere, compared using squared distances.
            double r = f.raio() + num("toleranciaBlocos", 1.2);
            double dx = d.ix - p[0];
            double dy = d.iy - p[1];
            double dz = d.iz - p[2];
            if (dx * dx + dy * dy + dz * dz > r * r) {
                d.fator *= fora;
            }
        }

        @Override
        protected void encerrar() {
            apagarVisual("fracos");
            radar(null);
        }
    }

    /**
     * While active, bans forms, and also kaioken unless semKaioken is false. Each tick, targets
     * below majinVidaFracao get an outgoing damage effect, limited to majinPorSala times per room.
     */
    static final class FeiticoBabidi extends Regra {
        /**
         * Times each id received the effect in this room, cleared on room change. comEfeito keeps
         * every id across rooms so encerrar can remove them all.
         */
        final Map<String, Integer> usados = new HashMap<>();
        final Set<String> comEfeito = new LinkedHashSet<>();

        FeiticoBabidi() {
            super("feitico_babidi");
        }

        @Override
        public Set<String> leis() {
            if (encerrada()) {
                return Set.of();
            }
            return sim("semKaioken", true)
                    ? Set.of("sem_formas", "sem_kaioken")
                    : Set.of("sem_formas");
        }

        @Override
        protected void salaMudou(TipoSala sala, int indice) {
            usados.clear();
        }

        @Override
        protected void tique(long agora) {
            double frac = num("majinVidaFracao", 0.3);
            double dano = num("majinDano", 1.25);
            // Duration in seconds, clamped to 1..600: 15000 ms gives 15, and 500 ms gives 1.
            int seg = (int) Math.max(1, Math.min(600, ms("majinMs", 15_000L) / 1000));
            int porSala = inteiro("majinPorSala", 1);
            String id = idEfeito("majin");
            // Targets enemies, skipping objects, only when the "alvo" setting is "inimigos";
            // otherwise it targets players.
            if ("inimigos".equals(texto("alvo", "jogador"))) {
                for (Alvo a : m.inimigos()) {
                    if (a.objeto() || a.fracao() >= frac || usados.getOrDefault(a.uuid(), 0) >= porSala) {
                        continue;
                    }
                    // The use is counted before the effect is applied, so a failed m.efeito still
                    // uses up the allowance.
                    usados.merge(a.uuid(), 1, Integer::sum);
                    if (m.efeito(a.uuid(), id, "outgoing", dano, seg)) {
                        comEfeito.add(a.uuid());
                        aviso("majin_inimigo", seg * 1000, a.x(), a.y() + 1.0, a.z(), 1.5f);
                    }
                }
                return;
            }
            for (Jog j : m.jogadores()) {
                String cha = j.uuid().toString();
                if (j.vidaFracao() >= frac || usados.getOrDefault(cha, 0) >= porSala) {
                    continue;
                }
                usados.merge(cha, 1, Integer::sum);
                if (m.efeito(cha, id, "outgoing", dano, seg)) {
                    comEfeito.add(cha);
                    avisoPara(j.uuid(), "majin", seg * 1000, j.x(), j.y() + 1.0, j.z(), 1.5f);
                }
            }
        }

        @Override
        protected void encerrar() {
            String id = idEfeito("majin");
            for (String cha : comEfeito) {
                m.tirarEfeito(cha, id);
            }
            comEfeito.clear();
        }
    }

    /**
     * When the boss health drops to each threshold, releases an absorbed boss from another reality
     * near it. While the released boss lives, progress pauses; when it dies, the boss loses a
     * share of its health.
     */
    static final class Absorvidos extends Regra {
        /**
         * When set, uses a single threshold above full health and draws the order from all three
         * routes.
         */
        boolean curto;
        /**
         * Number of thresholds already passed; also the index into fases and ordem.
         */
        int fase;
        String solto = "";
        String soltoDe = "";
        Regra filha;
        List<String> ordem = List.of();

        Absorvidos() {
            super("absorvidos");
        }

        @Override
        protected void ligar() {
            // The order comes from the final_magia list when present; otherwise from route
            // realities, shuffled with the seed so the same seed always gives the same order.
            List<String> base = doRl3();
            if (base.isEmpty()) {
                // Uses all three routes when curto is set or the route is VERDADEIRO, otherwise
                // the current route, or MAGIA when there is none.
                if (curto || m.rota() == Rota.VERDADEIRO) {
                    for (Rota ro : Rota.TRES) {
                        base.addAll(m.realidadesDaRota(ro));
                    }
                } else {
                    base.addAll(m.realidadesDaRota(m.rota() == null ? Rota.MAGIA : m.rota()));
                }
                base.removeIf(x -> x == null || x.isEmpty());
                Collections.shuffle(base, new Random(m.semente() ^ 0x5DEECE66DL));
            } else if (curto) {
                // floorMod keeps the offset non-negative for negative seeds; seed 7 with three
                // entries turns [a,b,c] into [b,c,a].
                Collections.rotate(base, -Math.floorMod((int) m.semente(), base.size()));
            }
            ordem = List.copyOf(base);
        }

        /**
         * Maps each boss name in the "absorvidos" array to every reality on the three routes with
         * that boss, in listed order without duplicates. A runtime error stops the loop and keeps
         * the entries found so far.
         */
        List<String> doRl3() {
            List<String> base = new ArrayList<>();
            try {
                String j = m.jsonRealidade("final_magia");
                if (j == null || j.isBlank()) {
                    return base;
                }
                JsonElement e = JsonParser.parseString(j).getAsJsonObject().get("absorvidos");
                if (e == null || !e.isJsonArray()) {
                    return base;
                }
                for (Iterator<JsonElement> it = e.getAsJsonArray().iterator(); it.hasNext(); ) {
                    String chefe = it.next().getAsString();
                    for (Rota ro : Rota.TRES) {
                        for (String id : m.realidadesDaRota(ro)) {
                            if (chefe.equals(m.chefeDe(id)) && !base.contains(id)) {
                                base.add(id);
                            }
                        }
                    }
                }
            } catch (RuntimeException ignorada) {
            }
            return base;
        }

        double[] fases() {
            // The default thresholds are boss health fractions 0.80, 0.55 and 0.30.
            return curto ? new double[]{1.01} : RegrasDados.ds(n, "fases", 0.80, 0.55, 0.30);
        }

        @Override
        protected void tique(long agora) {
            if (!naSalaDoChefe() && chefeFixo.isEmpty()) {
                return;
            }
            Alvo chefe = chefe();
            if (chefe == null) {
                return;
            }
            // While a released boss lives, nothing advances. Once it is gone, the boss takes
            // danoNoBooFracao damage and any child rule is switched off.
            if (!solto.isEmpty()) {
                if (vivo(solto)) {
                    return;
                }
                m.ferirFracao(chefe.uuid(), num("danoNoBooFracao", 0.15), id);
                aviso("solto_caiu", 2_500, chefe.x(), chefe.y() + 2.0, chefe.z(), 2.0f);
                if (filha != null) {
                    sub.desligar(filha);
                    filha = null;
                }
                solto = "";
                soltoDe = "";
                renovarJa();
            }
            double[] fs = fases();
            // Progress through the thresholds: after one of three it shows 0.33.
            medidor(fs.length == 0 ? -1f : (float) ((double) fase / fs.length));
            // At most one release per tick, and only after the previous one has died, even if the
            // health passed several thresholds. The short-circuit keeps fs[fase] in bounds.
            if (fase >= fs.length || ordem.isEmpty() || chefe.fracao() > fs[fase]) {
                return;
            }
            soltar(chefe, fase);
            fase++;
        }

        void soltar(Alvo chefe, int i) {
            // The modulo wraps when there are more thresholds than realities.
            String realidade = ordem.get(i % ordem.size());
            // Spawns at the boss height, 4 blocks away at a random angle.
            double ang = rnd.nextDouble() * Math.PI * 2;
            double sx = chefe.x() + Math.cos(ang) * 4.0;
            double sz = chefe.z() + Math.sin(ang) * 4.0;
            String id = m.nascerDivergente(realidade, m.chefeDe(realidade), sx, chefe.y(), sz,
                    num("soltoVidaFator", 0.6), "rl2b.solto");
            // An empty id means nothing spawned; tique still advances fase, so that threshold
            // passes without a release.
            if (id.isEmpty()) {
                return;
            }
            solto = id;
            soltoDe = realidade;
            sub.criou(id);
            String rg = m.regraDe(realidade);
            // A child rule is linked only when the reality has a rule that is neither this rule
            // nor tres_faces.
            if (!rg.isEmpty() && !rg.equals(this.id) && !rg.equals("tres_faces")) {
                filha = sub.ligarFilha(this, rg, id);
            }
            m.fx(FxTipo.REGRA_AVISO.id(), this.id, 3_000, sx, chefe.y(), sz, 2.5f,
                    "{\"k\":\"solto\",\"de\":\"" + realidade + "\",\"regra\":\"" + rg + "\"}");
        }

        @Override
        protected void encerrar() {
            // Removes the released boss if one is still tracked.
            if (!solto.isEmpty()) {
                m.remover(solto);
            }
            solto = "";
        }
    }
}
