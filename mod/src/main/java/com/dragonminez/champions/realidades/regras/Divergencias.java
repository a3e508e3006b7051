package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.DivergenciaAjustes;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Catalog of the divergences: their ids, the rule instance for each, and the per-match
 * adjustments.
 */
public final class Divergencias {

    private Divergencias() {}

    public static final List<String> IDS = List.of(
            "peso_dobrado", "bulma_sem_pecas", "escolta_real", "contra_relogio",
            "vida_unica", "regras_cruzadas", "divergentes_vorazes", "prototipos_sobrecarregados");

    /**
     * Unknown or null ids give null. Ids with no world effect still get a Base, so their data is
     * loaded.
     */
    static Base criar(String id) {
        if (id == null) return null;
        return switch (id) {
            case "peso_dobrado" -> new PesoDobrado();
            case "bulma_sem_pecas" -> new Base(id);
            case "escolta_real" -> new EscoltaReal();
            case "contra_relogio" -> new ContraRelogio();
            case "vida_unica" -> new Base(id); // só ajustes()
            case "regras_cruzadas" -> new Base(id); // pega outra regra
            case "divergentes_vorazes" -> new Vorazes();
            case "prototipos_sobrecarregados" -> new Base(id); // só ajustes()
            default -> null;
        };
    }

    // --- ajustes da partida ---

    /** Os ajustes que cada divergencia aplica a partida. */
    public static DivergenciaAjustes ajustes(String id) {
        // Null, empty and ids without adjustments all give NENHUM.
        if (id == null || id.isEmpty()) return DivergenciaAjustes.NENHUM;
        JsonObject d = RegrasDados.divergencia(id);
        return switch (id) {
            // Data values are clamped: vidas is at least 1, limiteMs at least 10 000 ms,
            // maxPrototipos at least 0, and mk between 1 and 3.
            case "vida_unica" -> new DivergenciaAjustes(
                    Math.max(1, RegrasDados.i(d, "vidas", 1)), 0L,
                    RegrasDados.d(d, "fatorPontos", 1.5), -1, 0);
            case "contra_relogio" -> new DivergenciaAjustes(
                    0, Math.max(10_000L, RegrasDados.l(d, "limiteMs", 360_000L)), 1.0, -1, 0);
            case "bulma_sem_pecas" -> new DivergenciaAjustes(0, 0L, 1.0,
                    Math.max(0, RegrasDados.i(d, "maxPrototipos", 1)), 0);
            case "prototipos_sobrecarregados" -> new DivergenciaAjustes(0, 0L, 1.0, -1,
                    Math.max(1, Math.min(3, RegrasDados.i(d, "mk", 3))));
            default -> DivergenciaAjustes.NENHUM;
        };
    }

    // --- Divergencia "regras_cruzadas" ---

    /**
     * Sorteia a regra cruzada da partida, ou vazio se nao aplica. So age na divergencia
     * {@code regras_cruzadas}; na realidade final so se {@code naFinal} estiver ligado. Junta as
     * regras das outras realidades da rota que nao sejam a {@code regraDoPack}, e sorteia uma,
     * deterministico na semente.
     */
    static String regraCruzada(Mundo m, String regraDoPack) {
        if (!"regras_cruzadas".equals(m.divergencia())) return "";
        String fin = m.realidadeId();
        // A final room is one whose id starts with "final_", or is "nexo_negro".
        boolean sala_final = fin.startsWith("final_") || "nexo_negro".equals(fin);
        if (sala_final && !RegrasDados.b(RegrasDados.divergencia("regras_cruzadas"), "naFinal", false)) return "";
        Rota rt = m.rota();
        // Rota.VERDADEIRO never gets a crossed rule.
        if (rt == null || rt == Rota.VERDADEIRO) return "";
        // Se a rota marca regras, so elas entram.
        java.util.List<String> favor = new Marcas(m.marcadores(), m.origem()).regrasDaRota();
        java.util.List<String> cand = new java.util.ArrayList<>();
        for (String id : m.realidadesDaRota(rt)) {
            if (id.equals(fin)) continue;
            String r = m.regraDe(id);
            // The loop skips the current realidade, realidades without a rule, the pack's own
            // rule, duplicates, and rule ids that Regras.criar does not know.
            if (r.isEmpty() || r.equals(regraDoPack) || cand.contains(r)
                    || Regras.criar(r) == null) continue;
            if (favor.isEmpty() || favor.contains(r)) cand.add(r);
        }
        if (cand.isEmpty()) return "";
        long s = m.semente();
        // The same seed and the same realidade always pick the same candidate. floorMod keeps the
        // index in range even when h is negative: h = -7 with 3 candidates gives 2.
        int h = (int) (s ^ (s >>> 32)) * 31 + fin.hashCode();
        return cand.get(Math.floorMod(h, cand.size()));
    }

    // --- as regras ---

    /** Base: sem efeito de mundo, so le os dados da divergencia. */
    static class Base extends Regra {
        Base(String id) { super(id); }
        @Override protected void ligar() { this.n = RegrasDados.divergencia(id); }
        @Override protected void tique(long agora) {}
        /** Os fins-de-realidade (vidas, tempo). */
        void realidadeAcabou(boolean completou, long tempoMs) {}
    }

    /** Peso Dobrado: multiplica a gravidade quando ela esta ligada; sem ela, deixa os jogadores lentos. */
    static final class PesoDobrado extends Base {
        final java.util.Set<UUID> lentos = new java.util.HashSet<>();
        long prox;
        PesoDobrado() { super("peso_dobrado"); }

        @Override public double gravidade(UUID p) {
            // This returns the neutral 1.0 once the rule has ended, or while gravity is off.
            return !encerrada() && m.gravidadeLigada() ? num("fator", 2.0) : 1.0;
        }

        @Override protected void tique(long agora) {
            // Sem gravidade ligada: aplica lentidao nos jogadores a cada 3 s.
            if (m.gravidadeLigada() || agora < prox) return;
            // The slowdown is applied at most once every 3000 ms.
            prox = agora + 3000;
            for (Jog j : m.jogadores()) {
                // Only players the effect was actually applied to are remembered, so encerrar
                // removes exactly those.
                if (m.efeito(j.uuid().toString(), idEfeito("peso"),
                        "speed", num("planoBLentidao", 0.85), 5)) lentos.add(j.uuid());
            }
        }

        @Override protected void encerrar() {
            for (UUID p : lentos) m.tirarEfeito(p.toString(), idEfeito("peso"));
            lentos.clear();
        }
    }

    /** Escolta Real: o chefe de cada sala de chefe ganha {@code escoltas} divergentes em volta
     *  (uma vez por sala). */
    static final class EscoltaReal extends Base {
        final java.util.Set<String> feitas = new java.util.HashSet<>();
        final List<String> escoltas = new ArrayList<>();
        EscoltaReal() { super("escolta_real"); }

        @Override protected void tique(long agora) {
            if (m.tipoSala() != TipoSala.CHEFE) return;
            String chave = m.realidadeId() + "#" + m.salaIndice();
            // The key combines realidade and room index. It is marked done before spawning, so a
            // room whose spawns fail is not retried.
            if (feitas.contains(chave)) return; // uma escolta por chefe
            Alvo chefe = chefe();
            if (chefe == null) return;          // o chefe ainda nao nasceu
            feitas.add(chave);
            int n = inteiro("escoltas", 2);
            double raio = num("raio", 4.0);
            double vidaFrac = num("vidaFator", 0.5);
            // The loop stops early when podeNascer refuses more spawns.
            for (int i = 0; i < n && m.podeNascer(); i++) {
                // Escorts are spread evenly around the boss with up to 0.5 rad of random jitter.
                // For example, n = 2 gives angles near 0 and π.
                double ang = 2 * Math.PI * i / Math.max(1, n) + rnd.nextDouble() * 0.5;
                String id = m.nascerDivergente(m.realidadeId(), "",
                        chefe.x() + Math.cos(ang) * raio, chefe.y(),
                        chefe.z() + Math.sin(ang) * raio, vidaFrac, "rl2b.escolta");
                // An empty id means the spawn failed, so only real ids are tracked.
                if (!id.isEmpty()) {
                    escoltas.add(id);
                    sub.criou(id);
                }
            }
            aviso("escolta", 2500, chefe.x(), chefe.y() + 2, chefe.z(), (float) raio);
        }
    }

    /**
     * Contra o Relogio: ao completar uma realidade, cada segundo que sobra do limite rende
     * {@code pontosPorSegundo} pontos.
     */
    static final class ContraRelogio extends Base {
        ContraRelogio() { super("contra_relogio"); }

        /**
         * Pura (testavel): os pontos pelo tempo que sobra do limite.
         */
        static int bonus(long limiteMs, long tempoMs, double porSegundo) {
            // A non-positive limit or a negative time gives no bonus.
            if (limiteMs <= 0 || tempoMs < 0) return 0;
            long vez = limiteMs;
            // O limite recomeça a cada estouro (Nucleo): conta o que sobra da volta atual; no fim
            // exato de uma volta não sobra nada.
            long sobra = tempoMs > 0 && tempoMs % vez == 0 ? 0 : vez - (tempoMs % vez);
            // Example: with a 360 000 ms limit, a 300 000 ms run and 1.0 per second, 60 000 ms are
            // left, giving 60 points.
            return (int) Math.max(0, Math.floor(sobra / 1000.0 * porSegundo));
        }

        @Override
        void realidadeAcabou(boolean completou, long tempoMs) {
            if (!completou) return; // so recompensa a vitoria
            int ganho = bonus(RegrasDados.l(n, "limiteMs", 360_000L), tempoMs,
                    num("pontosPorSegundo", 1.0));
            if (ganho > 0) {
                m.pontos(ganho);
                aviso("bonus", 2500, 0, 0, 0, 0, "\"n\":" + ganho);
            }
        }
    }

    /** Divergentes Vorazes: cada inimigo novo tem a vida escalada, e todos recebem um efeito
     *  de velocidade renovado periodicamente. */
    static final class Vorazes extends Base {
        final java.util.Map<String, Long> vistos = new java.util.HashMap<>();
        Vorazes() { super("divergentes_vorazes"); }

        @Override
        protected void tique(long agora) {
            java.util.Set<String> vivos = new java.util.HashSet<>();
            double velocidade = num("velocidade", 1.3);
            double vidaFator = num("vida", 0.8);
            for (Alvo a : m.inimigos()) {
                // Objects are left out of both the health scaling and the speed effect.
                if (a.objeto()) continue;
                vivos.add(a.uuid());
                Long volta = vistos.get(a.uuid());
                // Health is scaled only the first time an enemy is seen.
                if (volta == null) m.escalarVida(a.uuid(), vidaFator);
                // The speed effect is renewed for each enemy every 240 000 ms.
                if (volta != null && agora < volta) continue;
                m.efeito(a.uuid(), idEfeito("voraz"), "speed", velocidade, 300);
                vistos.put(a.uuid(), agora + 240_000L);
            }
            // Enemies no longer present are forgotten, so the map does not grow. A uuid that comes
            // back is scaled again.
            vistos.keySet().retainAll(vivos);
        }
    }

}
