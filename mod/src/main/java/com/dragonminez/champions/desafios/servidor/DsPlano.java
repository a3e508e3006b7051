/*
 * Holds a decided run as plain data: system, arena, tier, seed, attempt, mutators, the ordered
 * rooms and a signature. Each Sala carries one room's type, role, bosses, elites, planned budget,
 * duration and its own seed. The plan's json() builds one document by calling each room's json()
 * in list order under "salas". Nothing here changes after construction, so both views read the
 * same values.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * PLANO = a run DECIDIDA: sequência de salas com <strong>custo</strong> e <strong>conteúdo</strong>.
 *
 * @param salas uma por etapa
 */
public record DsPlano(DsSistema sistema, String arena, int tier, long semente, int tentativa,
                      List<String> mutadores, List<Sala> salas, String assinatura) {

    /** Um andar: tipo, papel, chefe(s), elites e o custo planejado. */
    public record Sala(int indice, int etapa, DsTipo tipo, String papel, List<DsChefeRef> chefes,
                       String torcao, boolean altarDepois, int n, int ato, int peso,
                       double orcamento, int duracao, List<List<String>> elites, long semente) {

        /** Tem chefe? */
        public boolean temChefe() {
            return !chefes.isEmpty();
        }

        /** A última sala da run. */
        public boolean ultima(DsPlano p) {
            // This assumes indice equals the room's position in p.salas(); with 5 rooms, only
            // indice 4 is last.
            return indice == p.salas().size() - 1;
        }

        /** A sala em JSON. */
        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("indice", indice);
            o.addProperty("etapa", etapa);
            o.addProperty("tipoSala", tipo.id());
            o.addProperty("papel", papel);
            o.addProperty("torcao", torcao);
            o.addProperty("altarDepois", altarDepois);
            o.addProperty("n", n);
            o.addProperty("ato", ato);
            o.addProperty("peso", peso);
            // Budget and duration go out under "orcamentoPlano" and "duracaoPlano", not under the
            // field names.
            o.addProperty("orcamentoPlano", orcamento);
            o.addProperty("duracaoPlano", duracao);
            JsonArray cs = new JsonArray();
            for (DsChefeRef c : chefes) {
                JsonObject x = new JsonObject();
                x.addProperty("chefe", c.chefe());
                x.addProperty("clone", c.nomeClone());
                cs.add(x);
            }
            o.add("chefes", cs);
            // Derived rather than stored: two bosses give true, while one or none give false.
            o.addProperty("dupla", chefes.size() > 1);
            JsonArray el = new JsonArray();
            // Each elite group becomes its own inner array, so the grouping and order of the lists
            // survive.
            for (List<String> a : elites) {
                JsonArray x = new JsonArray();
                for (String s : a) {
                    x.add(s);
                }
                el.add(x);
            }
            o.add("elites", el);
            // The seed is written as a string so all 64 bits stay exact for JSON readers that hold
            // numbers as doubles.
            o.addProperty("semente", Long.toString(semente));
            return o;
        }
    }

    /** Quantas etapas. */
    public int total() {
        return salas.size();
    }

    /** A sala da etapa, ou {@code null} fora do plano. */
    public Sala sala(int i) {
        // Out-of-range indexes give null instead of an exception; with 3 rooms, sala(3) and
        // sala(-1) are both null.
        return i >= 0 && i < salas.size() ? salas.get(i) : null;
    }

    /** O documento da corrida: a definição e a decisão numa leitura só. */
    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("sistema", sistema.id());
        o.addProperty("arena", arena);
        o.addProperty("tier", tier);
        o.addProperty("semente", Long.toString(semente));
        o.addProperty("tentativa", tentativa);
        JsonArray m = new JsonArray();
        for (String s : mutadores) {
            m.add(s);
        }
        o.add("mutadores", m);
        JsonArray ss = new JsonArray();
        for (Sala s : salas) {
            ss.add(s.json());
        }
        o.add("salas", ss);
        o.addProperty("assinatura", assinatura);
        return o;
    }
}
