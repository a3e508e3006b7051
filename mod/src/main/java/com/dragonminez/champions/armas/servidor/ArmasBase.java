package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** Estilo do lutador-base: um estilo, um alcance e a arma empunhada. */
public final class ArmasBase {

    private ArmasBase() {}

    /** A escolha de um base: o estilo, o alcance e a arma a empunhar.
     *  {@link #NENHUMA} (estilo -1, sem arma) é a volta segura quando não há estilo utilizável. */
    public record Escolha(int estilo, double alcance, int arma) {
        public static final Escolha NENHUMA = new Escolha(-1, 1.0, -1);
    }

    /** Compõe a escolha de um base a partir do seu {@link ArmasArma}. Sem estilo utilizável (-1)
     *  ou se a consulta falhar, devolve {@link Escolha#NENHUMA}. */
    public static Escolha escolher(LivingEntity e) {
        try {
            int est = ArmasArma.estiloBase(e);
            // A negative style means no usable style, so the fallback is returned and alcance and
            // arma are never read.
            if (est < 0) return Escolha.NENHUMA;
            return new Escolha(est, ArmasArma.alcance(e), ArmasArma.armaDoBase(e));
        } catch (RuntimeException ex) {
            ArmasServico.aviso("ArmasArma.estiloBase", ex);
            return Escolha.NENHUMA;
        }
    }

    /** O estilo {@code i} serve ao base? Só os que não são do grupo "base" nem variantes. */
    public static boolean equipavel(DadosArmas d, int i) {
        List<String> ids = d.estilosIds();
        // Negative or out-of-range indexes are never equippable.
        if (i < 0 || i >= ids.size()) return false;
        JsonObject e = d.estilos.getAsJsonObject("estilos").getAsJsonObject(ids.get(i));
        // A missing or JSON-null grupo falls back to the style id, so a style whose id is "base"
        // is excluded too.
        String g = e.has("grupo") && !e.get("grupo").isJsonNull()
                ? e.get("grupo").getAsString() : ids.get(i);
        boolean variante = e.has("variante") && !e.get("variante").isJsonNull();
        return !"base".equals(g) && !variante;
    }
}
