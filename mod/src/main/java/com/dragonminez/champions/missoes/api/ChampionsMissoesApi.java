package com.dragonminez.champions.missoes.api;

import com.dragonminez.champions.missoes.cliente.MissoesPerfis;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * API pública do sistema visual de missões: consultas read-only sobre a
 * apresentação declarada nos perfis de missão, prontas pra usar em telas/overlays.
 * Sem perfil, cada consulta devolve um valor neutro.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionsMissoesApi {

    private ChampionsMissoesApi() {}

    /** A missão tem perfil de apresentação? Sem isso, a missão roda neutra. */
    public static boolean temApresentacao(String questKey) {
        return MissoesPerfis.info(questKey) != null;
    }

    /** A fala de chegada da missão — vazio sem perfil. */
    public static Component momento(String questKey) {
        var i = MissoesPerfis.info(questKey);
        return i == null ? Component.m_237119_() : i.momento();
    }

    /** O título narrativo da missão — vazio sem perfil. */
    public static Component titulo(String questKey) {
        var i = MissoesPerfis.info(questKey);
        return i == null ? Component.m_237119_() : i.titulo();
    }

    /**
     * A faixa de posição da missão: saga, arco (quando houver) e "missão n de total",
     * numa string só. Vazio sem perfil.
     */
    public static Component faixa(String questKey) {
        var i = MissoesPerfis.info(questKey);
        if (i == null) return Component.m_237119_();
        // With no arc the arc segment and its separator are both left out, so the text reads "saga
        // · missão n de total".
        var arco = i.arco() == null ? "" : "  \u00b7  " + i.nomeArco().getString();
        // indice is zero-based, hence the +1. For example, indice 0 with total 5 fills the key
        // with 1 and 5.
        var pos = Component.m_237110_("missoes.ui.missao_n", new Object[]{i.indice() + 1, i.total()}).getString();
        // getString() flattens each part to plain text, so any styling on the saga, arc or
        // position components is lost.
        return Component.m_237113_(i.nomeSaga().getString() + arco + "  \u00b7  " + pos);
    }

    /** A cor-tema da missão (0xEB9B7D sem perfil). */
    public static int cor(String questKey) {
        var i = MissoesPerfis.info(questKey);
        // The fallback color must match the one in the class doc.
        return i == null ? 0xEB9B7D : i.cor();
    }
}
