/*
 * Draws the frostdemon race panel, which PainelDivinoHud registers and calls inside its shared
 * frame. It reads the stage, flag bits, thresholds and the Decreto limit from PacoteEstado slots,
 * and reads timers from DivinoCliente. The left column shows the stage numeral with up and down
 * arrows. The middle shows either the tension zone bar or Decreto progress, plus a status line.
 * The right column shows the Dom key and its cooldown. Every fill goes through
 * PainelDivinoHud.cor, so the fade alpha applies to all of it.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Painel do cliente Freeza: estagios I-IV, limiares quente/critico da tensao vindos do estado, barra com zonas
 * frio/quente/critico, estado por texto, aviso "sem guarda", barra do Decreto e painel do Dom a direita.
 */
public final class PainelFreeza implements PainelDivino {

    /**
     * Indexed by fase - 1. Because fase is clamped to 1..4, the index always stays within 0..3.
     */
    private static final String[] ROMANO = {"I", "II", "III", "IV"};
    /**
     * These are RGB only; cor adds the alpha.
     */
    private static final int FRIO = 0xA99FD0;
    private static final int QUENTE = 0x9A4DFF;
    private static final int CRITICO = 0xFF3B30;
    private static final int APAGADO = 0x2A2540;
    private static final int VERDE = 0x7CE0A0;
    private static final int FILETE = 0xE6DCFF;

    /** Tensao 0..100: sem taxa (valor 3) vem do valor 1 / 10; com taxa, da falta do bloco 2 (taxa positiva conta a partir de 100). */
    static double tensao(PacoteEstado estado) {
        long b1 = estado.valor(3);
        // Example: valor(1) = 755 gives 75.5, and 1500 is clamped to 100.
        if (b1 == 0) return Math.max(0, Math.min(100, estado.valor(1) / 10.0));
        long atividade = DivinoCliente.falta(2);
        // Example: b1 = 500 and atividade = 1000 give risco 0.5. A positive rate then yields 99.5
        // and a negative rate yields 0.5, both clamped to 0..100.
        double risco = Math.abs((double) b1) * atividade / 1_000_000.0;
        return Math.max(0, Math.min(100, b1 > 0 ? 100.0 - risco : risco));
    }

    @Override
    public void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado estado, float a) {
        // The clamp keeps ROMANO indexing valid even if slot 0 holds 0 or more than 4.
        int fase = Math.max(1, Math.min(4, estado.valor(0)));
        // Slot 5 packs three flags: bit 0 is decreto, bit 1 is janela, bit 2 is controle.
        boolean decreto = estado.bit(5, 0);
        boolean janela = estado.bit(5, 1);
        boolean controle = estado.bit(5, 2);
        int quente = Math.max(1, Math.min(99, estado.valor(6)));
        // This keeps the zones ordered and non-empty. Example: slot 6 = 80 and slot 7 = 60 give
        // quente 80 and critico 81.
        int critico = Math.max(quente + 1, Math.min(100, estado.valor(7)));
        double tensao = tensao(estado);
        // Since critico is always above quente, a critical tension is also hot.
        boolean zonaCritica = tensao >= critico;
        boolean zonaQuente = tensao >= quente;
        boolean supress = estado.suprimido();
        long agora = DivinoCliente.agora();

        // --- coluna do estagio ---
        int colW = 18;
        g.m_280509_(x, y, x + colW, y + h, PainelDivinoHud.cor(0x16121F, a));
        // Priority is suppressed grey, then janela red, then white.
        int corFase = supress ? 0x9A9A9A : janela ? CRITICO : 0xFFFFFF;
        // numero grande (1.5x) centralizado na coluna
        g.m_280168_().m_85836_();
        float sc = 1.5f;
        String lab = ROMANO[fase - 1];
        int labPx = f.m_92895_(lab);
        // Centers the scaled width. Example: a label 11 px wide becomes 16.5 px, so it starts at x
        // + 9 - 8.25.
        g.m_280168_().m_252880_(x + colW / 2f - labPx * sc / 2f, y + 6, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        PainelDivinoHud.texto(g, f, Component.m_237113_(lab), 0, 0, corFase, a);
        g.m_280168_().m_85849_();
        // setas de transicao
        int cx = x + colW / 2;
        // The top arrow is lit while the stage can still rise (fase < 4), and the bottom arrow
        // while it can fall (fase > 1).
        g.m_280509_(cx - 1, y + 1, cx + 1, y + 2, PainelDivinoHud.cor(fase < 4 ? 0xCFC6EE : 0x55506A, a));
        g.m_280509_(cx - 2, y + 2, cx + 2, y + 3, PainelDivinoHud.cor(fase < 4 ? 0xCFC6EE : 0x55506A, a));
        g.m_280509_(cx - 2, y + h - 3, cx + 2, y + h - 2, PainelDivinoHud.cor(fase > 1 ? 0xCFC6EE : 0x55506A, a));
        g.m_280509_(cx - 1, y + h - 2, cx + 1, y + h - 1, PainelDivinoHud.cor(fase > 1 ? 0xCFC6EE : 0x55506A, a));

        // --- barra de tensao ---
        int bx = x + colW + 4;
        // With the 110 px content width that PainelDivinoHud passes, this bar is 66 px wide.
        int bw = w - colW - 4 - 22; // deixa espaco pro painel do DOM a direita
        int by = y + 11;
        int bh = 6;
        PainelDivinoHud.texto(g, f, Component.m_237115_("hud.dragonminez.divino.freeza.tensao"), bx, y + 1, supress ? 0x9A9A9A : 0xCFC6EE, a);
        // Alternates between -1 and +1 every 55 ms. The same offset shifts both the percentage
        // text and the cursor.
        int vx = (zonaCritica && !supress) ? ((agora / 55L) % 2L == 0 ? -1 : 1) : 0; // treme em critico
        // Floor, so 99.9 shows as 99.
        String pct = Integer.toString((int) Math.floor(tensao));
        PainelDivinoHud.texto(g, f, Component.m_237113_(pct), bx + bw - f.m_92895_(pct) + vx, y + 1, supress ? 0x9A9A9A : zonaCritica ? CRITICO : zonaQuente ? QUENTE : 0xFFFFFF, a);
        // zonas: frio [0,quente), quente [quente,critico), critico [critico,100]
        int xQuente = bx + Math.round(bw * quente / 100f);
        int xCritico = bx + Math.round(bw * critico / 100f);
        int xFim = bx + bw;
        int ponteiro = bx + Math.round(bw * (float) (tensao / 100.0));
        if (decreto) {
            // Decreto ativo: a barra mostra o progresso do decreto em vez das zonas de tensao.
            long limiteDecreto = Math.max(1, estado.valor(8));
            // The limit is forced to at least 1 so the division never hits zero. Example: 3000
            // left of 10000 fills 0.7 of the bar, and time left above the limit shows empty.
            float visivel = 1f - Math.min(1f, DivinoCliente.falta(4) / (float) limiteDecreto);
            g.m_280509_(bx, by, xFim, by + bh, PainelDivinoHud.cor(APAGADO, a));
            g.m_280509_(bx, by, bx + Math.round(bw * visivel), by + bh, PainelDivinoHud.cor(FILETE, a));
        } else {
            // Each band fills from its own start up to the pointer. Bands left of the pointer are
            // full and the one holding it is partial.
            faixa(g, bx, by, xQuente, bh, FRIO, ponteiro, a, supress);
            faixa(g, xQuente, by, xCritico, bh, QUENTE, ponteiro, a, supress);
            faixa(g, xCritico, by, xFim, bh, CRITICO, ponteiro, a, supress);
            // cursor: marcador na borda da barra
            int cursor = Math.max(bx + 1, Math.min(xFim - 1, ponteiro)) + vx;
            int corCursor = PainelDivinoHud.cor(supress ? 0x9A9A9A : 0xFFFFFF, a);
            g.m_280509_(cursor - 1, by - 2, cursor + 1, by - 1, corCursor);
            g.m_280509_(cursor, by - 1, cursor + 1, by, corCursor);
            g.m_280509_(cursor, by + bh, cursor + 1, by + bh + 1, corCursor);
        }

        String id;
        int corStatus;
        // The first match wins: decreto, janela, controle, critico, hot, then safe. The chosen id
        // becomes the translation key suffix.
        if (decreto) { id = "decreto"; corStatus = FILETE; }
        else if (janela) { id = "sem_guarda"; corStatus = CRITICO; }
        else if (controle) { id = "compostura"; corStatus = VERDE; }
        else if (zonaCritica) { id = "critico"; corStatus = CRITICO; }
        else if (zonaQuente) { id = "zona_quente"; corStatus = QUENTE; }
        else { id = "seguro"; corStatus = FRIO; }
        PainelDivinoHud.texto(g, f, Component.m_237115_("hud.dragonminez.divino.freeza." + id), bx, by + bh + 4, supress ? 0x9A9A9A : corStatus, a);

        // --- painel do DOM a direita ---
        int dx = x + w - 20;
        // This 20 px column sits 2 px right of the bar, which ended 22 px before the edge.
        g.m_280509_(dx, y, x + w, y + h, PainelDivinoHud.cor(0x16121F, a));
        long recarga = DivinoCliente.domFaltaMs();
        boolean domBloqueado = estado.kit() < 1;
        // Lit only when the Dom is unlocked and off cooldown, the same test linhaDom uses for its
        // highlight.
        boolean dintel = (!domBloqueado && recarga <= 0);
        // a tecla efetivamente vinculada (keybind do Minecraft).
        Component teclaDom = DomTecla.DOM.m_90863_();
        PainelDivinoHud.texto(g, f, teclaDom, dx + 10 - f.m_92852_(teclaDom) / 2, y + 4, dintel ? FILETE : 0x77708C, a);
        // Shows "-" while locked and whole seconds rounded up while cooling (1200 ms shows 2). It
        // is empty when ready.
        MutableComponent esquerda = domBloqueado
                ? Component.m_237113_("-")
                : recarga > 0 ? Component.m_237113_(Integer.toString((int) Math.ceil(recarga / 1000.0))) : Component.m_237119_();
        PainelDivinoHud.texto(g, f, esquerda, dx + 10 - f.m_92852_(esquerda) / 2, y + 15, 0x9A9A9A, a);
        g.m_280509_(dx + 2, y + h - 3, x + w - 2, y + h - 2, PainelDivinoHud.cor(dintel && !supress ? 0xFFE3A0 : 0x3A3550, a)); // barra de dintel (acesa quando pronto)
    }

    private static void faixa(GuiGraphics g, int x1, int y, int x2, int h, int corCheio, int ponteiro, float a, boolean supress) {
        // Skips bands that rounding made zero-width, for example when xQuente equals xCritico.
        if (x2 <= x1) return;
        g.m_280509_(x1, y, x2, y + h, PainelDivinoHud.cor(APAGADO, a)); // fundo escuro
        // Clipping to x2 fills the whole band when the pointer lies past it.
        int preenchido = Math.min(x2, ponteiro);
        if (preenchido > x1) g.m_280509_(x1, y, preenchido, y + h, PainelDivinoHud.cor(supress ? 0x7A7A7A : corCheio, a));
    }
}
