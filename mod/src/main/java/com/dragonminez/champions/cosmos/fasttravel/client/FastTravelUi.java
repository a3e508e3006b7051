package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.cosmos.fasttravel.FastTravelS2C;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * As peças da viagem rápida no radar: se o corpo selecionado está pronto para a viagem, o rótulo
 * do botão (com o custo, ou a confirmação quando armado, ou o motivo da recusa), a marca dos
 * corpos liberados na lista e a faixa no rodapé do painel de detalhes.
 */
public final class FastTravelUi {

    static final int OURO = 0xFFEBC568;
    static final int CINZA = 0xFF8C9DAC;

    private FastTravelUi() {}

    /** Corpo liberado, sem viagem em curso e com uma cotação pronta; pede a cotação se falta. */
    public static boolean pronto(CosmosBodyStateS2C body) {
        if (body == null || !FastTravelClient.habilitada() || FastTravelClient.ativa()) return false;
        String id = body.bodyId();
        if (!FastTravelClient.liberado(id)) return false;
        FastTravelS2C cotacao = FastTravelClient.cotacao(id);
        if (cotacao == null) {
            // The request is throttled inside FastTravelClient, so asking every tick is cheap.
            FastTravelClient.pedirCotacao(id, false);
            return false;
        }
        return cotacao.status() == FastTravelS2C.PRONTA;
    }

    /** Rótulo do botão: confirmação quando armado, o custo quando pronto, senão o motivo. */
    public static Component rotulo(CosmosBodyStateS2C body, boolean armado) {
        FastTravelS2C cotacao = body == null ? null : FastTravelClient.cotacao(body.bodyId());
        if (cotacao != null && cotacao.status() == FastTravelS2C.PRONTA) {
            return armado
                    ? Component.m_237110_("gui.dragonminez.fasttravel.confirm", cotacao.valor(), cotacao.recurso())
                    : Component.m_237110_("gui.dragonminez.fasttravel.button", cotacao.valor(), cotacao.recurso());
        }
        if (cotacao != null && cotacao.motivo() != null && !cotacao.motivo().isEmpty())
            return Component.m_237115_("gui.dragonminez.fasttravel.reason." + cotacao.motivo());
        return Component.m_237115_("gui.dragonminez.fasttravel.locked");
    }

    /** A marca de corpo liberado: um losango dourado de 5 px centrado em (x, y). */
    public static void marca(GuiGraphics g, int x, int y) {
        for (int d = 0; d <= 2; d++) g.m_280509_(x - (2 - d), y - d, x + (2 - d) + 1, y - d + 1, OURO);
        for (int d = 1; d <= 2; d++) g.m_280509_(x - (2 - d), y + d, x + (2 - d) + 1, y + d + 1, OURO);
    }

    /**
     * A faixa da viagem rápida no rodapé do painel, só para corpos liberados: rótulo à esquerda e
     * custo (ou motivo) à direita. Devolve se desenhou.
     */
    public static boolean faixa(GuiGraphics g, Font fonte, CosmosBodyStateS2C body, int x, int y, int largura) {
        if (body == null || !FastTravelClient.habilitada() || !FastTravelClient.liberado(body.bodyId())) return false;
        boolean pronto = pronto(body);
        g.m_280509_(x, y, x + largura, y + 13, 0xC0101B27);
        g.m_280509_(x, y, x + 1, y + 13, pronto ? OURO : CINZA);
        marca(g, x + 6, y + 6);
        Component titulo = Component.m_237115_("gui.dragonminez.fasttravel.unlocked");
        g.m_280614_(fonte, titulo, x + 12, y + 3, pronto ? 0xFFFFF4D6 : CINZA, false);
        Component direita = rotulo(body, false);
        int w = fonte.m_92852_(direita);
        // The right text only shows when it fits beside the title.
        if (12 + fonte.m_92852_(titulo) + 8 + w <= largura)
            g.m_280614_(fonte, direita, x + largura - 4 - w, y + 3, pronto ? OURO : CINZA, false);
        return true;
    }
}
