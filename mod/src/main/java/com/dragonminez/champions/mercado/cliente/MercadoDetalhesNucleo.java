package com.dragonminez.champions.mercado.cliente;

import com.dbchampions.core.api.portal.ItemDetailLine;
import com.dbchampions.core.client.ui.MarketItemDetails;

import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

/** O nucleo dos detalhes do /ah: registra as fontes de linhas e, com o AW, a visual 3D.
 *  instalar() e idempotente. */
final class MercadoDetalhesNucleo {

    private static boolean instalado;
    static volatile boolean aw;

    private MercadoDetalhesNucleo() {}

    // traducoes pelo I18n do cliente
    static final MercadoArtefatoLinhas.Tradutor TRADUTOR = new MercadoArtefatoLinhas.Tradutor() {
        @Override public String t(String chave, Object... args) { return I18n.m_118938_(chave, args); }
        @Override public boolean tem(String chave) { return I18n.m_118936_(chave); }
    };

    static void instalar(boolean comAw) {
        // A second call does nothing, even with a different comAw.
        if (instalado) return;
        // The flag is set before registering, so a registration that throws is never retried.
        instalado = true;
        aw = comAw;
        MarketItemDetails.source("dragonminez:artefato", MercadoArtefatoLinhas::doItem);
        MarketItemDetails.source("dragonminez:arma_sintonia", MercadoArmaLinhas::doItem);
        if (comAw) MarketItemDetails.look(MercadoAwVisual.novo());
    }

    /** Linhas da skin do AW; vazio sem AW ou se as classes do AW falharem. */
    static List<ItemDetailLine> linhasDaSkin(ItemStack s) {
        // aw stays false until instalar runs, so lines before installation are empty.
        if (!aw) return List.of();
        // LinkageError is what appears when AW classes are missing at runtime.
        try { return MercadoAwVisual.linhas(s); }
        catch (RuntimeException | LinkageError semAw) { return List.of(); }
    }
}
