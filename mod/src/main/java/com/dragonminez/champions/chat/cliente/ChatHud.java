package com.dragonminez.champions.chat.cliente;

import com.dragonminez.champions.chat.comum.ChatCanal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * O chat no HUD, no lugar do painel vanilla, com a tela fechada: as mensagens mais novas da aba
 * Todos ficam 10 s no canto inferior esquerdo e somem no último segundo.
 */
public final class ChatHud {

    /** Mensagens no HUD, no máximo. */
    static final int MAX = 10;
    /** Quanto tempo cada mensagem fica. */
    static final long VIDA_MS = 10_000L;
    static final int LARGURA = 320;

    /** Área do último desenho, {x0, y0, x1, y1}; null quando nada foi desenhado. */
    public static int[] ultimaArea;

    private ChatHud() {
    }

    public static void render(GuiGraphics g) {
        ultimaArea = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_ != null && mc.f_91066_.f_92062_) return;
        Font fonte = mc.f_91062_;
        long agora = System.currentTimeMillis();
        List<ChatLinha> recentes = new ArrayList<>();
        List<ChatLinha> todas = ChatCliente.linhas();
        for (int i = todas.size() - 1; i >= 0 && recentes.size() < MAX; i--) {
            ChatLinha l = todas.get(i);
            if (agora - l.recebidaMs > VIDA_MS) break;
            if (!visivel(l)) continue;
            recentes.add(0, l);
        }
        if (recentes.isEmpty()) return;
        boolean hora = ChatOpcoes.get().hora;
        boolean reduzido = ChatOpcoes.get().animacoesReduzidas;
        int x = 4;
        int base = g.m_280206_() - 48;
        int altura = 0;
        for (ChatLinha l : recentes) altura += ChatDesenho.visuais(fonte, l, LARGURA, true, hora, ChatCliente.extra(16)).size() * ChatDesenho.ROW;
        int y = base - altura;
        ultimaArea = new int[]{x - 2, y - 2, x + LARGURA + 2, base + 2};
        for (ChatLinha l : recentes) {
            long resta = VIDA_MS - (agora - l.recebidaMs);
            float alfa = Math.max(0f, Math.min(1f, resta / 1000f));
            y += ChatDesenho.linha(g, fonte, l, x, y, LARGURA, alfa, true, hora, agora, reduzido);
        }
    }

    /** As regras da aba Todos: sem as limpas, os silenciados e o comércio escondido. */
    private static boolean visivel(ChatLinha l) {
        if (l.id <= ChatCliente.limpoAte() || l.id == ChatCliente.idDivisoria()) return false;
        if (l.autor != null && l.deJogador()
                && ChatOpcoes.get().silenciados.contains(l.autor.toLowerCase(Locale.ROOT))) return false;
        if (ChatCliente.deComercio(l) && ChatCliente.esconderComercio()) return false;
        return l.canal != ChatCanal.STAFF || ChatCliente.abaVisivel(ChatCanal.STAFF);
    }
}
