package com.dragonminez.champions.chat.cliente;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * O painel de opções da tela do chat: a opacidade do fundo (arrastando a barra), a hora nas
 * mensagens e as animações reduzidas. Fica no canto superior direito da lista; cada mudança vale
 * na hora e é gravada em {@link ChatOpcoes}.
 */
final class ChatOpcoesPainel {

    static final int W = 150;
    static final int LINHA = 14;
    static final int H = 8 + 3 * LINHA;

    /** A barra de opacidade está sendo arrastada. */
    private static boolean arrastando;

    private ChatOpcoesPainel() {
    }

    private static int x0(ChampionsChatScreen s) {
        return s.listX + s.listW - W - 2;
    }

    private static int y0(ChampionsChatScreen s) {
        return s.listY + 2;
    }

    static void desenhar(ChampionsChatScreen s, GuiGraphics g, int mx, int my) {
        Font fonte = Minecraft.m_91087_().f_91062_;
        ChatOpcoes o = ChatOpcoes.get();
        int x = x0(s);
        int y = y0(s);
        g.m_280509_(x, y, x + W, y + H, 0xEE0B131C);
        g.m_280509_(x, y, x + W, y + 1, ChatDesenho.GOLD);
        int ly = y + 4;
        g.m_280614_(fonte, Component.m_237115_("chat.dragonminez.opcoes.opacidade"), x + 4, ly + 2, ChatDesenho.TEXT, false);
        int bx = x + W - 64;
        g.m_280509_(bx, ly + 5, bx + 60, ly + 7, ChatDesenho.DIM);
        int cx = bx + Math.round(60 * o.opacidade);
        g.m_280509_(cx - 2, ly + 2, cx + 2, ly + 10, ChatDesenho.GOLD_HI);
        ly += LINHA;
        caixa(g, fonte, x, ly, "chat.dragonminez.opcoes.hora", o.hora);
        ly += LINHA;
        caixa(g, fonte, x, ly, "chat.dragonminez.opcoes.animacoes_reduzidas", o.animacoesReduzidas);
    }

    private static void caixa(GuiGraphics g, Font fonte, int x, int y, String chave, boolean ligado) {
        g.m_280614_(fonte, Component.m_237115_(chave), x + 4, y + 2, ChatDesenho.TEXT, false);
        int bx = x + W - 14;
        g.m_280509_(bx, y + 1, bx + 10, y + 11, ChatDesenho.DIM);
        if (ligado) g.m_280509_(bx + 2, y + 3, bx + 8, y + 9, ChatDesenho.CYAN);
    }

    /** Trata o clique; true quando foi dentro do painel. */
    static boolean clicar(ChampionsChatScreen s, double mx, double my, int botao) {
        int x = x0(s);
        int y = y0(s);
        if (mx < x || mx >= x + W || my < y || my >= y + H) return false;
        if (botao != 0) return true;
        int linha = (int) ((my - y - 4) / LINHA);
        ChatOpcoes o = ChatOpcoes.get();
        if (linha <= 0) {
            if (mx < x + W - 64 - 2) return true;
            arrastando = true;
            opacidade(s, mx);
            return true;
        }
        if (linha == 1) o.hora = !o.hora;
        else o.animacoesReduzidas = !o.animacoesReduzidas;
        ChatOpcoes.salvar();
        for (ChatLinha l : ChatCliente.linhas()) l.invalidar();
        return true;
    }

    /** Arrasta a barra de opacidade; true enquanto ela está presa ao mouse. */
    static boolean arrastar(ChampionsChatScreen s, double mx, double my) {
        if (!arrastando) return false;
        opacidade(s, mx);
        return true;
    }

    /** Solta a barra e grava a opacidade escolhida. */
    static void soltar(ChampionsChatScreen s) {
        if (!arrastando) return;
        arrastando = false;
        ChatOpcoes.salvar();
    }

    private static void opacidade(ChampionsChatScreen s, double mx) {
        int bx = x0(s) + W - 64;
        ChatOpcoes.get().opacidade = (float) Math.max(0.0, Math.min(1.0, (mx - bx) / 60.0));
    }
}
