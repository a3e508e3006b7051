/*
 * Picks an entity's base style from its weapon through `ArmasArma`, bundled with the weapon's
 * range and slot. If there is no style or the lookup throws, it falls back to `Escolha.NENHUMA`,
 * and a throw is also logged. `equipavel` checks a style index against the style definitions in
 * `DadosArmas`.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** Escolha do "estilo base" a partir da arma da entidade, com o alcance e o slot dela. */
public final class ArmasBase {

    private ArmasBase() {
    }

    public record Escolha(int estilo, double alcance, int arma) {
        /**
         * The no-choice value: style -1, range 1.0, slot -1.
         */
        public static final Escolha NENHUMA = new Escolha(-1, 1.0, -1);
    }

    public static Escolha escolher(LivingEntity ent) {
        try {
            int e = ArmasArma.estiloBase(ent);
            return e < 0 ? Escolha.NENHUMA
                    : new Escolha(e, ArmasArma.alcance(ent), ArmasArma.armaDoBase(ent));
        } catch (RuntimeException ignorado) {
            ArmasServico.aviso("ArmasArma.estiloBase", ignorado);
            return Escolha.NENHUMA;
        }
    }

    /**
     * False for an out-of-range index, for the groups "base" or "divino", and for any style with a
     * non-null "variante".
     */
    public static boolean equipavel(DadosArmas dados, int estilo) {
        List<String> ids = dados.estilosIds();
        if (estilo < 0 || estilo >= ids.size()) return false;
        JsonObject obj = dados.estilos.getAsJsonObject("estilos").getAsJsonObject(ids.get(estilo));
        // A missing or null "grupo" falls back to the style's own id.
        String grupo = obj.has("grupo") && !obj.get("grupo").isJsonNull() ? obj.get("grupo").getAsString() : ids.get(estilo);
        boolean variacao = obj.has("variante") && !obj.get("variante").isJsonNull();
        return !"base".equals(grupo) && !"divino".equals(grupo) && !variacao;
    }
}
