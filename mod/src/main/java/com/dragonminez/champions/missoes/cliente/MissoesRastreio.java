package com.dragonminez.champions.missoes.cliente;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A linha extra das missões de saga no rastreador (HUD): arco e "missão n de total" na cor do perfil,
 * com um pulso curto quando um objetivo fecha e um brilho quando a missão conclui.
 */
public final class MissoesRastreio {
    /** Altura da linha extra. */
    static final int ALTURA = 10;
    /** Duração do pulso (ms). */
    static final long PULSO_MS = 900L;

    private static final Map<String, Long> PULSOS = new HashMap<>();

    private MissoesRastreio() {}

    /** O que a linha mostra; o cabeçalho (nome da saga) troca o rótulo genérico da entrada. */
    public record Extra(String questKey, Component cabecalho, Component faixa, int cor) {}

    /** A linha da missão; null sem perfil. */
    public static Extra extra(String questKey) {
        MissoesPerfis.Info i = MissoesPerfis.info(questKey);
        if (i == null) return null;
        String arco = i.arco() == null ? "" : i.nomeArco().getString() + "  \u00b7  ";
        Component pos = Component.m_237110_("missoes.ui.missao_n", new Object[]{i.indice() + 1, i.total()});
        return new Extra(i.questKey(), i.nomeSaga(), Component.m_237113_(arco + pos.getString()), i.cor());
    }

    public static int altura(Extra e) {
        return e == null ? 0 : ALTURA;
    }

    /** Desenha a linha e devolve a altura usada. */
    public static int desenhar(GuiGraphics g, Font font, Extra e, int x, int y, int largura, float aparecer) {
        if (e == null) return 0;
        float brilho = 0f;
        Long em = PULSOS.get(e.questKey());
        if (em != null) {
            long d = System.currentTimeMillis() - em;
            if (d >= PULSO_MS) PULSOS.remove(e.questKey());
            else brilho = 1f - d / (float) PULSO_MS;
        }
        int cor = mistura(e.cor(), 0xFFFFFF, brilho * 0.6f);
        int alfa = Math.max(4, (int) (0xFF * Math.max(0f, Math.min(1f, aparecer))));
        String texto = font.m_92834_(e.faixa().getString(), Math.max(1, largura));
        g.m_280056_(font, texto, x, y, (alfa << 24) | (cor & 0xFFFFFF), false);
        return ALTURA;
    }

    /** Um objetivo da missão fechou: pulso curto. */
    public static void pulso(String questKey) {
        if (questKey != null) PULSOS.put(questKey, System.currentTimeMillis());
    }

    /** A missão concluiu: mesmo pulso. */
    public static void concluida(String questKey) {
        pulso(questKey);
    }

    private static int mistura(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int r = (int) (((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int gg = (int) (((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bb = (int) ((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (gg << 8) | bb;
    }
}
