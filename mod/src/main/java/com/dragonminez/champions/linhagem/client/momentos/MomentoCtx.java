package com.dragonminez.champions.linhagem.client.momentos;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * O contexto de montagem de uma peça: dono/alvo, cores da raca, o onde, os params do roteiro, a
 * variante da cena, o tempo de inicio e os ajustes.
 */
public record MomentoCtx(
        Entity dono,
        @Nullable Entity alvo,
        int cor, int cor2,
        String onde,                            // onde a peca se ancora
        @Nullable Vec3 ponto,
        Map<String, Object> params,             // params do roteiro, livres
        int variante,                           // a variante da cena
        float tempoInicio,
        boolean simples,                        // de longe da camera
        boolean reduzido) {                     // movimento reduzido

    public double num(String k, double padrao) {
        Object v = params.get(k);
        // JSON numbers arrive as Double. Numeric strings are parsed, and booleans count as 1 or 0.
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) { try { return Double.parseDouble(s); } catch (NumberFormatException e) { return padrao; } }
        if (v instanceof Boolean b) return b ? 1 : 0;
        return padrao;
    }

    public String texto(String k, String padrao) {
        Object v = params.get(k);
        // Numbers print in Double form, so a param written as 3 reads back as "3.0".
        return v == null ? padrao : String.valueOf(v);
    }

    public boolean sim(String k) {
        Object v = params.get(k);
        // Only false, zero, null, an empty string and the exact string "false" are false; "0" or
        // "no" count as true.
        return v instanceof Boolean b ? b : v instanceof Number n ? n.doubleValue() != 0 : v instanceof String s && !s.isEmpty() && !"false".equals(s);
    }

    /** Um param de cor (hex "#rrggbb" ou numero) -> RGB, com fallback. */
    public int corParam(String k, int padrao) { return cor(params.get(k), padrao); }

    public static int cor(Object v, int padrao) {
        // Numbers keep only the low 24 bits, as RGB.
        if (v instanceof Number n) return n.intValue() & 0xffffff;
        // Only the first six hex digits after '#' are read, so "#ff8800aa" gives 0xff8800. A
        // shorter string returns the fallback.
        if (v instanceof String s && s.startsWith("#") && s.length() >= 7) {
            try { return Integer.parseInt(s.substring(1, 7), 16); } catch (NumberFormatException ignora) {}
        }
        return padrao;
    }

    /** Menos particulas: lido do param injetado {@code _menosParticulas}. */
    public boolean menosParticulas() { return sim("_menosParticulas"); }

    /** Se o jogador local e o dono do momento: lido do param injetado {@code _souDono}. */
    public boolean souDono() {
        return sim("_souDono");
    }
}
