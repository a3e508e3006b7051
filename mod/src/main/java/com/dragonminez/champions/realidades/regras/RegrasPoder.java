/*
 * Implements five rule variants as Regra subclasses, each identified by the string passed to
 * super. The base calls tique with the current time agora, dano for damage events, salaMudou on a
 * room change and encerrar at the end. Timers are kept as absolute times and compared with agora.
 * Per-room data is rebuilt lazily: salaMudou clears the remembered room name, so the next tique
 * reloads the marks and resizes the arrays. Visual payloads are hand-built JSON strings sent only
 * when renovar(agora) is true, and encerrar removes the effects, objects and visuals that the rule
 * created.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.TipoSala;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Regras de poder: gravidade_x10, alarme_rastreador, ki_transbordante, esferas_corrompidas, apagamento. */
final class RegrasPoder {

    /**
     * The class only groups the nested rules, so the private constructor keeps it from being
     * instantiated.
     */
    private RegrasPoder() {
    }

    /** Ø · gravidade multiplicada; dano de não-jogador derruba; Plano B (lentidão) com a gravidade desligada. */
    static final class GravidadeX10 extends Regra {
        /**
         * Holds the agoraRegra time of each player's last knockdown and throttles knockdowns to
         * one per derrubaCadaMs per target.
         */
        final Map<UUID, Long> derrubado = new HashMap<>();
        /**
         * Records players who actually received the Plan B slow, so encerrar can remove it; as a
         * set, it stores each player only once across repeated ticks.
         */
        final Set<UUID> lentos = new LinkedHashSet<>();
        /**
         * Starts at 0, so the first tick with gravity off applies Plan B at once.
         */
        long proxPlanoB;

        GravidadeX10() {
            super("gravidade_x10");
        }

        @Override
        public double gravidade(UUID alvo) {
            // Once the rule has ended, or while gravity is off, the multiplier falls back to 1.0.
            return !encerrada() && m.gravidadeLigada() ? num("fator", 10) : 1.0;
        }

        @Override
        protected void tique(long agora) {
            // Plan B runs only with gravity off and at most every 3000 ms; one applied at 10000
            // allows the next at 13000.
            if (m.gravidadeLigada() || agora < proxPlanoB) return;
            proxPlanoB = agora + 3000L;
            double lentidao = num("planoBLentidao", 0.6);
            for (Jog j : m.jogadores()) {
                // Applies a speed effect of strength planoBLentidao (default 0.6) with duration 5.
                // A player is tracked only when efeito returns true.
                if (m.efeito(j.uuid().toString(), idEfeito("gravidade"), "speed", lentidao, 5)) lentos.add(j.uuid());
            }
            if (renovar(agora)) visual("gravidade", "{\"g\":0,\"b\":1}");
        }

        @Override
        protected void dano(Dano d) {
            // Only uncancelled hits on a player by a non-player attacker with a non-empty id can
            // knock the target down.
            if (!d.alvoJogador || d.atacanteJogador || d.atacante.isEmpty() || d.cancelado) return;
            // With gravity off, knockdowns continue unless planoBDerruba is set to false.
            if (!m.gravidadeLigada() && !sim("planoBDerruba", true)) return;
            UUID alvo = d.alvoUuid();
            if (alvo == null) return;
            long a = agoraRegra();
            Long prev = derrubado.get(alvo);
            // Last knockdown at 1000 with the default 2500 means hits before 3500 are ignored; the
            // hit at 3500 or later knocks down and restarts the window.
            if (prev != null && a - prev < ms("derrubaCadaMs", 2500L)) return;
            derrubado.put(alvo, a);
            m.derrubar(alvo, d.atacante);
        }

        @Override
        protected void encerrar() {
            String efeito = idEfeito("gravidade");
            // The same effect id used when applying is used here, so every slowed player loses it
            // before the set is emptied.
            for (UUID u : lentos) m.tirarEfeito(u.toString(), efeito);
            lentos.clear();
            apagarVisual("gravidade");
        }
    }

    /** Ø · alarme_rastreador: acúmulo por forma/carregar; ao chegar no limite invoca reforços e reseta. */
    static final class AlarmeRastreador extends Regra {
        /**
         * Accumulated alarm value; it returns to 0 each time it reaches the limit, and any excess
         * is discarded.
         */
        double v;
        /**
         * -1 marks that no tick has happened yet, so the first tick counts zero charging time.
         */
        long ultimoT = -1;
        /**
         * Makes the "quase" warning fire once per fill; it is cleared when the value resets.
         */
        boolean avisou;
        /**
         * Last form seen per player, used to detect a change of form between ticks.
         */
        final Map<UUID, String> formas = new HashMap<>();
        final List<String> reforcos = new ArrayList<>();

        AlarmeRastreador() {
            super("alarme_rastreador");
        }

        @Override
        protected void tique(long agora) {
            // dt is clamped at 0, so a time going backwards never subtracts charge.
            long dt = ultimoT < 0 ? 0 : Math.max(0, agora - ultimoT);
            ultimoT = agora;
            // A minimum of 1 keeps v / limite finite when the configured limit is zero or
            // negative.
            double limite = Math.max(1.0, num("limite", 100));
            double antes = v;
            for (Jog j : m.jogadores()) {
                // Charging adds per-second value scaled by dt: 2 per second over 500 ms adds 1.
                if (j.carregando()) v += num("porSegundoCarregando", 2) * dt / 1000.0;
                String prev = formas.put(j.uuid(), j.forma());
                // A player's first sighting (prev null) or a switch to an empty form adds nothing;
                // going from one non-empty form to another adds porTransformacao (default 25).
                if (prev != null && !j.forma().isEmpty() && !j.forma().equals(prev)) v += num("porTransformacao", 25);
            }
            // With the defaults, the warning fires once v reaches 0.75 * 100 = 75.
            if (!avisou && v >= num("avisoEm", 0.75) * limite) {
                avisou = true;
                aviso("quase", 2000, 0, 0, 0, 0);
            }
            if (v >= limite) {
                onda();
                v = 0;
                avisou = false;
                renovarJa();
            }
            medidor((float) Math.min(1.0, v / limite));
            // The visual also updates between timer refreshes when v moved by at least 5% of the
            // limit this tick (5 with limit 100); the shown value is the fill fraction, capped at
            // 1.
            if (renovar(agora) || Math.abs(v - antes) >= limite * 0.05) {
                renovarJa();
                renovar(agora);
                visual("alarme", "{\"v\":" + f(Math.min(1.0, v / limite)) + "}");
            }
        }

        void onda() {
            // Spawns up to reforcos (default 3) units, stopping early once podeNascer returns
            // false.
            int n = inteiro("reforcos", 3);
            List<double[]> pontos = marcas().spawns(sala());
            List<Jog> jogs = m.jogadores();
            Alvo molde = molde();
            int criados = 0;
            for (int k = 0; k < n && m.podeNascer(); k++) {
                double[] p;
                // Position order: a random spawn mark of the room; otherwise a point on a ring of
                // radius 8 around a random player at that player's height; otherwise the loop
                // ends.
                if (!pontos.isEmpty()) {
                    p = pontos.get(rnd.nextInt(pontos.size()));
                } else if (!jogs.isEmpty()) {
                    Jog j = jogs.get(rnd.nextInt(jogs.size()));
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    p = new double[]{j.x() + Math.cos(ang) * 8, j.y(), j.z() + Math.sin(ang) * 8};
                } else break;
                double vf = num("reforcosVidaFator", 0.8);
                // Uses nascer with the template when molde exists, else nascerDivergente for the
                // current realidade. An empty id means no spawn, and it is neither recorded nor
                // counted.
                String id = molde != null
                        ? m.nascer(molde, p[0], p[1], p[2], vf, "rl2b.reforco")
                        : m.nascerDivergente(m.realidadeId(), "", p[0], p[1], p[2], vf, "rl2b.reforco");
                if (!id.isEmpty()) {
                    reforcos.add(id);
                    sub.criou(id);
                    criados++;
                }
            }
            // Reports the number actually created, which can be below n.
            aviso("onda", 2500, 0, 0, 0, 0, "\"n\":" + criados);
        }

        @Override
        protected void encerrar() {
            apagarVisual("alarme");
        }
    }

    /** Ø · ki_transbordante: ciclos avisados de explosão nos focos; carregar ki perto de um foco o detona. */
    static final class KiTransbordante extends Regra {
        /**
         * Foci of the current room; recarga is indexed in parallel, holding the time until which
         * each focus cannot be detonated early.
         */
        List<Marcas.Foco> focos = List.of();
        String salaF = "";
        long proxCiclo;
        boolean avisouCiclo;
        long[] recarga = new long[0];
        final Telegrafo tel = new Telegrafo();

        KiTransbordante() {
            super("ki_transbordante");
        }

        @Override
        protected void salaMudou(TipoSala s, int i) {
            // Clearing the remembered room makes the next tique reload foci, cooldowns and the
            // cycle schedule.
            salaF = "";
        }

        @Override
        protected void tique(long agora) {
            // On a new room, the first explosion is set cicloMs from now, and cooldowns and
            // pending circles are reset.
            if (!sala().equals(salaF)) {
                salaF = sala();
                focos = marcas().focos(salaF);
                recarga = new long[focos.size()];
                proxCiclo = agora + ms("cicloMs", 15000L);
                avisouCiclo = false;
                tel.limpar();
                renovarJa();
                // A room without foci clears the visual, sends -1 to the meter and 0 to proxima,
                // then returns every tick until the room changes.
                if (focos.isEmpty()) {
                    apagarVisual("focos");
                    medidor(-1);
                    proxima(0);
                }
            }
            if (focos.isEmpty()) return;
            long ciclo = ms("cicloMs", 15000L);
            long antes = ms("avisoMs", 1500L);
            double raio = num("raio", 6);
            double danoFrac = num("danoFracao", 0.12);
            double raio2 = num("detonaCarregandoRaio", 6);
            // Warns once per cycle when within avisoMs of the explosion; a cycle ending at 15000
            // warns from 13500. Each focus uses its own radius if positive, else raio (default 6).
            if (!avisouCiclo && agora >= proxCiclo - antes) {
                avisouCiclo = true;
                for (Marcas.Foco f : focos) {
                    double r = f.raio() > 0 ? f.raio() : raio;
                    tel.circulo(proxCiclo, f.x(), f.y(), f.z(), r, danoFrac);
                    aviso("explosao", (int) Math.max(0, proxCiclo - agora), f.x(), f.y(), f.z(), (float) r);
                }
            }
            // When the cycle time arrives, the next one is scheduled a full cycle from now and the
            // warning flag is reset for it.
            if (agora >= proxCiclo) {
                proxCiclo = agora + ciclo;
                avisouCiclo = false;
                renovarJa();
            }
            // Detonação prematura: jogadores carregando perto de um foco
            for (Jog jog : m.jogadores()) {
                // A charging player within detonaCarregandoRaio of a focus (compared squared,
                // avoiding a square root) triggers it at time agora, and that focus then waits
                // recargaFocoMs before it can trigger again.
                if (!jog.carregando()) continue;
                for (int i = 0; i < focos.size(); i++) {
                    Marcas.Foco f = focos.get(i);
                    if (recarga[i] > agora) continue;
                    if (jog.dist2(f.x(), f.y(), f.z()) > raio2 * raio2) continue;
                    recarga[i] = agora + ms("recargaFocoMs", 2500L);
                    double r = f.raio() > 0 ? f.raio() : raio;
                    tel.circulo(agora, f.x(), f.y(), f.z(), r, danoFrac);
                    aviso("detonou", 700, f.x(), f.y(), f.z(), (float) r);
                }
            }
            tel.tique(agora, m, id, "");
            // Fraction of the cycle elapsed, clamped to 0..1: with ciclo 15000 and 6000 ms left, 1
            // - 6000/15000 = 0.6.
            float carga = (float) Math.max(0, Math.min(1, 1 - (double) (proxCiclo - agora) / ciclo));
            medidor(carga);
            proxima(epochDe(proxCiclo));
            if (renovar(agora)) {
                StringBuilder sb = new StringBuilder("{\"r\":").append(f(raio)).append(",\"c\":").append(f(carga))
                        .append(",\"ms\":").append(Math.max(0, proxCiclo - agora)).append(",\"p\":[");
                // The payload lists at most the first 12 foci.
                for (int i = 0; i < focos.size() && i < 12; i++) {
                    Marcas.Foco f = focos.get(i);
                    if (i > 0) sb.append(',');
                    sb.append('[').append(f(f.x())).append(',').append(f(f.y())).append(',').append(f(f.z())).append(']');
                }
                visual("focos", sb.append("]}").toString());
            }
        }

        @Override
        protected void encerrar() {
            tel.limpar();
            apagarVisual("focos");
        }
    }

    /** Ø · esferas_corrompidas: objetos por marca; buff no chefe enquanto não destruídos; radar das esferas vivas. */
    static final class EsferasCorrompidas extends Regra {
        /**
         * esferas and pos are filled together, so index i in both refers to the same sphere;
         * failed spawns are skipped in both.
         */
        final List<String> esferas = new ArrayList<>();
        final List<double[]> pos = new ArrayList<>();
        boolean montada;
        /**
         * -1 differs from any live count, so the first tick always applies or clears the buff.
         */
        int inteirasAntes = -1;
        /**
         * UUID of the boss holding the buff, used to reapply it when the boss changes and to
         * remove it in encerrar.
         */
        String chefeBuff = "";
        long proxRenovarBuff;

        EsferasCorrompidas() {
            super("esferas_corrompidas");
        }

        @Override
        protected void tique(long agora) {
            // Works only in the boss room or when chefeFixo is set, and only while a boss exists.
            boolean noChefe = naSalaDoChefe() || !chefeFixo.isEmpty();
            if (!noChefe) return;
            Alvo chefe = chefe();
            if (chefe == null) return;
            // Spheres are spawned once per rule instance, each with boss max health times
            // esferaVidaFracao, at least 1: 10000 * 0.02 gives 200.
            if (!montada) {
                montada = true;
                double vida = Math.max(1.0, chefe.vidaMax() * num("esferaVidaFracao", 0.02));
                for (Marcas.Esfera ef : marcas().esferas("chefe")) {
                    String id = m.nascerObjeto(ef.x(), ef.y(), ef.z(), vida, "rl2b.esfera");
                    if (id.isEmpty()) continue;
                    sub.criou(id);
                    esferas.add(id);
                    pos.add(new double[]{ef.x(), ef.y(), ef.z()});
                }
                renovarJa();
            }
            // Also guarantees a non-zero size for the division in the meter below.
            if (esferas.isEmpty()) return;
            int vivas = 0;
            boolean[] viva = new boolean[esferas.size()];
            for (int i = 0; i < esferas.size(); i++) {
                if (vivo(esferas.get(i))) {
                    viva[i] = true;
                    vivas++;
                }
            }
            double fator = num("porEsfera", 0.06);
            // Effect duration is clamped to 1..600 seconds.
            int efeitoS = (int) Math.max(1, Math.min(600, ms("efeitoSegundos", 600L)));
            // Reapplies when the live count changes, when renewal is due, or when a different boss
            // appears.
            if (vivas != inteirasAntes || agora >= proxRenovarBuff || !chefe.uuid().equals(chefeBuff)) {
                if (inteirasAntes > vivas) aviso("esfera_caiu", 1500, chefe.x(), chefe.y() + 2, chefe.z(), 0);
                inteirasAntes = vivas;
                // Renewal comes 30 s before expiry, with a minimum of 5 s: 600 gives 570000 ms,
                // and 20 gives 5000 ms.
                proxRenovarBuff = agora + Math.max(5000L, (efeitoS - 30) * 1000L);
                chefeBuff = chefe.uuid();
                if (vivas > 0) {
                    // With 3 live spheres and porEsfera 0.06, outgoing damage is 1.18 and incoming
                    // is 1/1.18, about 0.847.
                    m.efeito(chefe.uuid(), idEfeito("esferas.dano"), "outgoing", 1.0 + vivas * fator, efeitoS);
                    m.efeito(chefe.uuid(), idEfeito("esferas.defesa"), "incoming",
                            1.0 / (1.0 + vivas * fator), efeitoS);
                } else {
                    m.tirarEfeito(chefe.uuid(), idEfeito("esferas.dano"));
                    m.tirarEfeito(chefe.uuid(), idEfeito("esferas.defesa"));
                }
                renovarJa();
            }
            medidor((float) vivas / esferas.size());
            if (renovar(agora)) {
                StringBuilder sb = new StringBuilder("{\"p\":[");
                for (int i = 0; i < pos.size(); i++) {
                    double[] p = pos.get(i);
                    if (i > 0) sb.append(',');
                    // Each entry is x, y, z and 1 if the sphere is alive, 0 if destroyed.
                    sb.append('[').append(f(p[0])).append(',').append(f(p[1])).append(',').append(f(p[2]))
                            .append(',').append(viva[i] ? 1 : 0).append(']');
                }
                visual("esferas", sb.append("]}").toString());
                // Radar: posições das esferas vivas
                List<double[]> vivasPos = new ArrayList<>();
                for (int i = 0; i < pos.size(); i++) if (viva[i]) vivasPos.add(pos.get(i));
                radar(vivasPos);
            }
        }

        @Override
        protected void encerrar() {
            // Removes every spawned sphere, then the boss buffs and the visuals.
            for (String id : esferas) m.remover(id);
            esferas.clear();
            if (!chefeBuff.isEmpty()) {
                m.tirarEfeito(chefeBuff, idEfeito("esferas.dano"));
                m.tirarEfeito(chefeBuff, idEfeito("esferas.defesa"));
            }
            apagarVisual("esferas");
            radar(null);
        }
    }

    /** Ø · apagamento: setores são apagados em rodízio, com aviso; quem fica num setor apagado sofre queda. */
    static final class Apagamento extends Regra {
        List<Marcas.Setor> setores = List.of();
        String salaS = "";
        /**
         * Per-sector state: 0 normal, 1 warned, 2 dark; ate holds when the current state ends.
         */
        int[] estado = new int[0];
        long[] ate = new long[0];
        long proxApagar;

        Apagamento() {
            super("apagamento");
        }

        @Override
        protected void salaMudou(TipoSala s, int i) {
            salaS = ""; // recomputa setores ao trocar/assumir sala
        }

        @Override
        protected void tique(long agora) {
            // With chefeFixo set, sectors always come from the "chefe" room.
            String salaAtual = chefeFixo.isEmpty() ? sala() : "chefe";
            if (!salaAtual.equals(salaS)) {
                salaS = salaAtual;
                setores = marcas().setores(salaS);
                estado = new int[setores.size()];
                ate = new long[setores.size()];
                // The first draw happens after half an interval: 3500 ms with the default 7000.
                proxApagar = agora + ms("intervaloMs", 7000L) / 2;
                renovarJa();
                if (setores.isEmpty()) apagarVisual("setores");
            }
            if (setores.isEmpty()) return;
            long aviso = ms("avisoMs", 4000L);
            long volta = ms("voltaMs", 20000L);
            // transições: aviso→apagado, apagado→normal
            for (int i = 0; i < estado.length; i++) {
                // A warned sector turns dark at ate and stays dark for voltaMs, then returns to
                // normal.
                if (estado[i] == 1 && agora >= ate[i]) {
                    estado[i] = 2;
                    ate[i] = agora + volta;
                    renovarJa();
                } else if (estado[i] == 2 && agora >= ate[i]) {
                    estado[i] = 0;
                    renovarJa();
                }
            }
            // sorteia apagamentos
            if (agora >= proxApagar) {
                proxApagar = agora + ms("intervaloMs", 7000L);
                int escuros = 0;
                List<Integer> livres = new ArrayList<>();
                for (int i = 0; i < estado.length; i++) {
                    if (estado[i] == 0) livres.add(i);
                    else escuros++;
                }
                // Draws only while fewer than apagadosMax sectors are warned or dark and more than
                // one is normal, so the last normal sector is never chosen; with 4 sectors and 2
                // already dark, nothing is drawn.
                if (escuros < inteiro("apagadosMax", 2) && livres.size() > 1) {
                    int s = livres.get(rnd.nextInt(livres.size()));
                    estado[s] = 1;
                    ate[s] = agora + aviso;
                    Marcas.Setor ms = setores.get(s);
                    // The warning sits at the middle of the ring sector: angles 0..90 give 45
                    // degrees, radii 4..10 give distance 7 and size 3.
                    double ang = Math.toRadians((ms.ang0() + ms.ang1()) / 2.0);
                    double r = (ms.raioIn() + ms.raioOut()) / 2.0;
                    aviso("setor", (int) aviso, ms.cx() + Math.cos(ang) * r, ms.cy(), ms.cz() + Math.sin(ang) * r,
                            (float) (ms.raioOut() - ms.raioIn()) / 2f);
                    renovarJa();
                }
            }
            // quem estiver dentro de um setor apagado sofre queda
            double margem = num("dentroMargem", 0.25);
            for (Jog jog : m.jogadores()) {
                for (int i = 0; i < estado.length; i++) {
                    if (estado[i] != 2) continue;
                    // Each player gets at most one fall per tick, even if inside several dark
                    // sectors.
                    if (setores.get(i).dentro(jog.x(), jog.y(), jog.z(), margem)) {
                        m.queda(jog.uuid(), "apagamento");
                        break;
                    }
                }
            }
            int dark = 0;
            for (int e : estado) if (e == 2) dark++;
            // Meter shows the fraction of sectors that are dark.
            medidor((float) dark / Math.max(1, setores.size()));
            proxima(epochDe(proxApagar));
            if (renovar(agora)) visual("setores", json(agora));
        }

        /**
         * Called only when sectors exist. Heights come from the first sector, at most 12 sectors
         * are listed, and the remaining time is 0 for normal sectors.
         */
        String json(long agora) {
            Marcas.Setor base = setores.get(0);
            StringBuilder sb = new StringBuilder("{\"y\":[").append(f(base.yMin())).append(',')
                    .append(f(base.yMax())).append(',').append(f(base.cy())).append("],\"s\":[");
            for (int i = 0; i < setores.size() && i < 12; i++) {
                Marcas.Setor s = setores.get(i);
                if (i > 0) sb.append(',');
                sb.append('[').append(f(s.cx())).append(',').append(f(s.cz())).append(',')
                        .append(f(s.raioIn())).append(',').append(f(s.raioOut())).append(',')
                        .append(f(s.ang0())).append(',').append(f(s.ang1())).append(',')
                        .append(estado[i]).append(',')
                        .append(estado[i] == 0 ? 0 : Math.max(0, ate[i] - agora)).append(']');
            }
            return sb.append("]}").toString();
        }

        int[] estados() {
            // Returns a copy, so callers cannot change the internal states.
            return estado.clone();
        }

        @Override
        protected void encerrar() {
            apagarVisual("setores");
        }
    }
}
