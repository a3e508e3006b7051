package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.servidor.DsArenas;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.npc.DsClonePonte;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Conteúdo data-driven da sala (unidades por grupo, perigos, payload da sala), lido da definição de
 * rift ou de lastStand conforme o tipo da corrida.
 */
public final class Tema {

    /**
     * Override for hazard weights. perigos reads it once into a local so a concurrent change
     * cannot swap it between check and call.
     */
    public static volatile Function<SalaCtx, Map<String, Integer>> trocaPerigos;
    private static final String CHAVE_VIDA_MOB = "b.vidaMob";

    private Tema() {}

    /** Definição de Rift da sala, ou null se a sala é lastStand. */
    @Nullable
    public static DsRiftDef rift(SalaCtx ctx) {
        // rift and ls are exclusive: exactly one of them can be non-null for a given run.
        return ctx.corrida().rift() ? ctx.corrida().retrato().rift(ctx.corrida().arena()) : null;
    }

    /** Definição de Last Stand da sala, ou null se a sala é rift. */
    @Nullable
    public static DsLastStandDef ls(SalaCtx ctx) {
        return ctx.corrida().rift() ? null : ctx.corrida().retrato().lastStand(ctx.corrida().arena());
    }

    /** JSON cru do tema (rift senão lastStand). {} se ausente. */
    public static JsonObject bruto(SalaCtx ctx) {
        DsRiftDef r = rift(ctx);
        if (r != null) return r.bruto();
        DsLastStandDef ls = ls(ctx);
        return ls == null ? new JsonObject() : ls.bruto();
    }

    /**
     * Perigos do tema com pesos. Pesos de {@code perigos}, senão o {@code perigo} único, senão "meteoro".
     * Troca dinâmica via {@link #trocaPerigos}.
     */
    public static Map<String, Integer> perigos(SalaCtx ctx) {
        Function<SalaCtx, Map<String, Integer>> troca = trocaPerigos;
        if (troca != null) {
            // A null result or a RuntimeException from the override falls back to the JSON
            // weights.
            try { Map<String, Integer> m = troca.apply(ctx); if (m != null) return m; } catch (RuntimeException ignored) {}
        }
        JsonObject d = bruto(ctx);
        // Copying keeps the source map untouched and preserves insertion order.
        Map<String, Integer> pesos = new LinkedHashMap<>(DsJson.pesos(d, "perigos"));
        if (pesos.isEmpty()) {
            String unico = DsJson.str(d, "perigo", "");
            // A blank or missing single hazard becomes "meteoro" with weight 1, so the result is
            // never empty.
            pesos.put(unico.isBlank() ? "meteoro" : unico, 1);
        }
        return pesos;
    }

    /** Payload CRU da sala (etapa rift / onda lastStand). {} se ausente. */
    public static JsonObject sala(SalaCtx ctx) {
        DsRiftDef r = rift(ctx);
        if (r != null) {
            for (DsRiftDef.Sala s : r.salas()) if (s.etapa() == ctx.etapa()) return s.bruto();
            return new JsonObject();
        }
        DsLastStandDef ls = ls(ctx);
        if (ls == null) return new JsonObject();
        int onda = ctx.indice();
        // Waves are matched by 1-based n first. Example: index 2 looks for n = 3, and if none
        // matches, falls back to position 2.
        for (DsLastStandDef.Onda o : ls.ondas()) if (o.n() == onda + 1) return o.bruto();
        return onda >= 0 && onda < ls.ondas().size() ? ls.ondas().get(onda).bruto() : new JsonObject();
    }

    /** Sala do Rift no {@code ctx} atual (null se a sala corrente for lastStand). */
    @Nullable
    public static DsRiftDef.Sala salaRift(SalaCtx ctx) {
        DsRiftDef r = rift(ctx);
        if (r == null) return null;
        for (DsRiftDef.Sala s : r.salas()) if (s.etapa() == ctx.etapa()) return s;
        return null;
    }

    /** Onda do Last Stand no {@code ctx} atual (null se a sala corrente for rift). */
    @Nullable
    public static DsLastStandDef.Onda onda(SalaCtx ctx) {
        DsLastStandDef ls = ls(ctx);
        if (ls == null) return null;
        int idx = ctx.indice();
        for (DsLastStandDef.Onda o : ls.ondas()) if (o.n() == idx + 1) return o;
        return idx >= 0 && idx < ls.ondas().size() ? ls.ondas().get(idx) : null;
    }

    /** Lista de unidades do grupo no tema. */
    public static List<String> unidades(SalaCtx ctx, String grupo) {
        DsRiftDef r = rift(ctx);
        if (r != null) return r.unidades(grupo);
        DsLastStandDef ls = ls(ctx);
        return ls == null ? List.of() : ls.unidades(grupo);
    }

    /** Grupo com unidades, preferindo o pedido senão "normal", senão "massa". */
    public static String grupo(SalaCtx ctx, String preferido) {
        if (preferido != null && !unidades(ctx, preferido).isEmpty()) return preferido;
        // Falls back to "massa" even when it is empty as well.
        return unidades(ctx, "normal").isEmpty() ? "massa" : "normal";
    }

    /**
     * Vida alvo de mob NORMAL da etapa, memoizada em {@code dados}. Lê a vida de atributo do perfil do
     * primeiro normal válido do tema; senão usa a média dos normais vivos; senão 200 (não memoizado).
     */
    public static BigDecimal vidaMob(SalaCtx ctx) {
        DsCorrida c = ctx.corrida();
        // Memoized per etapa in the run's data, so each stage computes its target once.
        String chave = "b.vidaMob." + ctx.etapa();
        // Only a stored BigDecimal counts as a cached value.
        if (c.dados().get(chave) instanceof BigDecimal ja) return ja;
        BigDecimal alvo = null;
        // Perfil do 1º normal válido do tema; fallback massa; depois média dos vivos.
        List<String> normais = unidades(ctx, "normal");
        if (normais.isEmpty()) normais = unidades(ctx, "massa");
        for (String rk : normais) {
            int aba = DsArenas.aba(rk);
            // A negative aba uses the default: 1 for rift, 4 otherwise.
            if (aba < 0) aba = c.rift() ? 1 : 4; // aba padrão do tipo de sala
            try {
                DsClonePonte.Perfil p = DsClonePonte.perfil(ctx.nivel(), aba, rk);
                if (p != null && p.vidaAtributo() != null && p.vidaAtributo().signum() > 0) {
                    alvo = p.vidaAtributo();
                    break;
                }
            } catch (RuntimeException ignored) { /* tenta o próximo */ }
        }
        if (alvo == null) {
            BigDecimal soma = BigDecimal.ZERO;
            int n = 0;
            for (DsUnidade u : ctx.unidades()) {
                if (u.rank() == DsRank.NORMAL && u.viva()) { soma = soma.add(Vida.maxima(u.entidade())); n++; }
            }
            // Example: living normals at 100 and 300 average to 200.
            if (n > 0) alvo = soma.divide(BigDecimal.valueOf(n), Vida.MC);
        }
        // 200 is not stored, so later calls retry once units exist.
        if (alvo == null) return BigDecimal.valueOf(200); // sem perfil nem unidade: placeholder
        c.dados().put(chave, alvo);
        return alvo;
    }
}
