package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStrand;

import net.minecraft.world.entity.Entity;

/**
 * Estado do crescimento do cabelo customizado na cutscene, preparado para uma entidade e consumido
 * uma unica vez. So e registrado se houver algum fio visivel.
 */
public final class CabeloCrescendo {

    private CabeloCrescendo() {}

    /** Entidade, escala {@code g}, brilho e se vale depois da transicao. */
    public record Estado(int entidade, float g, float brilho, boolean depois) {}

    /**
     * One slot serves all entities, so preparing another entity overwrites a pending state.
     */
    private static Estado atual;

    /** Registra o estado para a custom dada; so registra se houver fio visivel. */
    public static void preparar(Entity e, CustomHair para, float g, float brilho, boolean depois) {
        // g at or above 0.9999 counts as fully grown, so nothing is registered and any older state
        // is dropped.
        if (e == null || para == null || g >= 0.9999f) { atual = null; return; }
        boolean algum = false;
        for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
            HairStrand[] fios = para.getStrands(f);
            if (fios == null) continue;
            for (HairStrand x : fios) if (x != null && x.isVisible()) { algum = true; break; }
            if (algum) break;
        }
        // g only needs a lower clamp here; brilho is kept in [0, 1], e.g. 1.4 becomes 1 and -0.2
        // becomes 0.
        atual = algum ? new Estado(e.m_19879_(), Math.max(0f, g), Math.max(0f, Math.min(1f, brilho)), depois) : null;
    }

    /** Estado preparado para a entidade (consome: so vale uma vez). */
    public static Estado para(Entity e) {
        Estado s = atual;
        // Cleared before the entity check, so asking for the wrong entity also discards the state.
        atual = null;
        return s != null && e != null && s.entidade() == e.m_19879_() ? s : null;
    }

    /** Comprimento do fio segundo {@code TfRegras.comprimentoFio}. */
    public static double comprimento(HairStrand x) {
        return TfRegras.comprimentoFio(x.getScaleY(), x.getCubeHeight(), x.getLengthScale(), x.getLength());
    }
}
