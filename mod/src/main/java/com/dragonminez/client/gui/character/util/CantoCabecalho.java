package com.dragonminez.client.gui.character.util;

import com.dbchampions.core.api.ChampionsCantoClient;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Botões da direita do cabeçalho num slot só: quando não cabem, os últimos da
 *  fileira viram um contador "+N" cujo clique abre uma fileira acima DELE (fecha ao sair
 *  do contorno). */
public final class CantoCabecalho {
    private CantoCabecalho() {
    }

    public static final float FRACAO = 0.4f;

    public static final int COMPACTO = 24;
    public static final int ESPACO = 4;
    public static final int Y = 22;
    public static final int ALTURA = 18;

    /**
     * Sentinels: -1 never equals a real screen width and MAX_VALUE marks no group, so nothing is
     * reserved until definir runs.
     */
    private static int largura = -1;
    private static int esquerda = Integer.MAX_VALUE;

    /** Esquerda do grupo NESTA tela DEPOIS de arrumar. */
    static void definir(int larguraTela, int esquerdaGrupo) {
        largura = larguraTela;
        esquerda = esquerdaGrupo;
    }

    /** Libera a faixa reservada pela tela anterior. */
    static void limpar() {
        largura = -1;
        esquerda = Integer.MAX_VALUE;
    }

    /** Há botão na faixa direita DESTA tela. */
    public static boolean ocupado(int larguraTela) {
        // A reservation made at another screen width is ignored, so a resized screen stops
        // reporting the old group.
        return larguraTela == largura && esquerda != Integer.MAX_VALUE;
    }

    /** Borda direita livre: até 70 px da borda da tela, ou antes do grupo se ele chegar mais perto. */
    public static int livreAte(int larguraTela) {
        int livre = larguraTela - 70;
        if (larguraTela == largura && esquerda != Integer.MAX_VALUE) {
            // Keeps a 10 px gap before the group: width 400 gives 330, but a group starting at 300
            // lowers it to 290.
            livre = Math.min(livre, esquerda - 10);
        }
        return livre;
    }

    private static Screen origem;

    public static boolean telaDeChip(Object atual) {
        if (atual == null) {
            return false;
        }
        String c = atual.getClass().getSimpleName();
        // Matched by simple class name, so renaming one of these screens silently stops it being
        // treated as a chip screen.
        return c.equals("RewardChoiceScreen") || c.equals("DiariasTela") || c.equals("ColheitaTela");
    }

    /** Guarda a tela atual como origem do Voltar se for aba de menu (e não tela de chip). */
    public static void lembrar(Screen atual) {
        if (atual == null || telaDeChip(atual)) return;
        // Only BaseMenuScreen instances become the origin; any other screen leaves the previous
        // origin as it was.
        if (atual instanceof BaseMenuScreen) { origem = atual; return; }
    }

    /** Lembra a origem e avisa o cliente se há para onde voltar. */
    public static void lembrarParaPortal(Screen atual) {
        lembrar(atual);
        // The origin is kept even when the optional client is absent and the call fails to link.
        try {
            ChampionsCantoClient.origemDoV(origem != null);
        } catch (LinkageError e) {
            // cliente opcional ausente
        }
    }

    /** Descarta a origem guardada. */
    static void esquecer() {
        origem = null;
        try {
            ChampionsCantoClient.origemDoV(false);
        } catch (LinkageError e) {
            // cliente opcional ausente
        }
    }

    /** Rótulo do botão no idioma da UI (EN/ES/FR/PT). */
    static String rotuloVoltar() {
        String l = Minecraft.m_91087_().f_91066_.f_92075_;
        // Any language not starting with en, es or fr falls back to the Portuguese label.
        return l.startsWith("en") ? "BACK"
                : l.startsWith("es") ? "VOLVER"
                : l.startsWith("fr") ? "RETOUR"
                : "VOLTAR";
    }

    /** Volta pra origem guardada; false se não houver. */
    public static boolean voltar() {
        Screen o = origem;
        // The origin is cleared before switching, so a second Back cannot return to the same
        // screen again.
        origem = null;
        try {
            ChampionsCantoClient.origemDoV(false);
        } catch (LinkageError e) {
            // cliente opcional ausente
        }
        if (o == null) return false;
        Minecraft.m_91087_().m_91152_(o);
        return true;
    }

    /** Botão Voltar: volta pra origem ou, sem origem, fecha a tela atual. */
    public static final class Voltar extends Button {

        private float hover;

        Voltar(int x, int largura) {
            super(x, Y, largura, ALTURA, Component.m_237113_(rotuloVoltar()),
                    b -> { Screen tela = net.minecraft.client.Minecraft.m_91087_().f_91080_;
                           if (!voltar() && tela != null) tela.m_7379_(); }, f_252438_);
        }

        /** Largura que cabe o rótulo no idioma atual. */
        static int largura(Font font) {
            // 7 px for the arrow start plus 8 to the text gives 15 on the left and 7 on the right:
            // a 30 px label gives 52, no font gives 62.
            return 15 + (font == null ? 40 : font.m_92895_(rotuloVoltar())) + 7;
        }

        /** Toca o som de troca de menu no clique. */
        @Override
        public void m_7435_(SoundManager manager) {
            manager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
            // Moves 30% of the remaining distance per frame, so the fade speed depends on frame
            // rate.
            hover += ((m_198029_() ? 1 : 0) - hover) * 0.3f; // desliza pro destaque
            // seta desenhada à esquerda do rótulo
            ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, false, f_93623_,
                    ChampionsMenuTheme.accent());
            int txt = hover > 0.5f ? 0xFFE4EDF3 : 0xFF8C9DAC;
            int cx = m_252754_() + 7, cy = m_252907_() + f_93619_ / 2;
            // Four columns 1, 3, 5 and 7 px tall, centred on cy, draw an arrow pointing left.
            for (int i = 0; i < 4; i++) g.m_280509_(cx + i, cy - i, cx + i + 1, cy + i + 1, txt);
            Font font = Minecraft.m_91087_().f_91062_;
            g.m_280614_(font, ChampionsMenuTheme.clean(m_6035_()), cx + 8, m_252907_() + 5, txt, false);
            // divisória logo à direita do botão
            g.m_280509_(m_252754_() + f_93618_ + 3, m_252907_() + 3,
                    m_252754_() + f_93618_ + 4, m_252907_() + f_93619_ - 3,
                    ChampionsMenuTheme.alpha(ChampionsMenuTheme.accent(), 0.35f));
        }
    }

    /** Cria o botão Voltar na posição x, com a largura do rótulo. */
    static Voltar voltarBotao(int x, Font font) {
        return new Voltar(x, Voltar.largura(font));
    }

    static int larguraVoltar(Font font) {
        return Voltar.largura(font);
    }

    /** Resultado da arrumação pura, em índices do array de botões. */
    public record Arrumacao(int[] x, int[] largura, boolean[] escondido, int maisX, int esquerda) {
    }

    /**
     * Arruma a fileira da direita para caber até {@code limite}: encolhe os compactáveis na ordem dada e, se ainda
     * não couber, esconde os últimos (a partir de {@code fixos}) atrás do "+N".
     */
    public static Arrumacao arrumar(int direita, int limite, int[] larguras, boolean[] compactavel,
                                    int[] ordemCompacta, int fixos) {
        int n = larguras.length;
        // Cloned so the caller's array stays untouched; the record returns the shrunk widths.
        int[] w = larguras.clone();
        boolean[] esc = new boolean[n];
        // Stops as soon as the row fits; compaction only ever shrinks a width down to COMPACTO.
        for (int k = 0; k <= ordemCompacta.length && direita - total(w, esc) < limite; k++) {
            if (k == ordemCompacta.length) break;
            int i = ordemCompacta[k];
            if (compactavel[i]) w[i] = Math.min(w[i], COMPACTO);
        }
        if (direita - total(w, esc) < limite) {
            // Hides from the last index down, one at a time, until the row plus the counter fits.
            // Indices below fixos are never hidden, so the row can still overflow. Example: right
            // 400, limit 200, four 60 px buttons, gap 4: hiding two leaves 124 px, and 400-124-28
            // = 248 fits.
            for (int i = n - 1; i >= fixos; i--) {
                esc[i] = true;
                if (direita - total(w, esc) - COMPACTO - ESPACO >= limite) break;
            }
        }
        int[] x = new int[n];
        int cur = direita, esqMin = Integer.MAX_VALUE;
        // Index 0 is the rightmost button and x holds left edges; hidden entries keep x = 0.
        for (int i = 0; i < n; i++) {
            if (esc[i]) continue;
            cur -= w[i];
            x[i] = cur;
            esqMin = Math.min(esqMin, cur);
            cur -= ESPACO;
        }
        int maisX = -1;
        boolean algum = false;
        for (boolean b : esc) algum |= b;
        if (algum) {
            // cur already includes the gap after the last visible button, so the counter sits just
            // to its left.
            maisX = cur - COMPACTO;
            esqMin = Math.min(esqMin, maisX);
        }
        return new Arrumacao(x, w, esc, maisX, esqMin);
    }

    private static int total(int[] w, boolean[] esc) {
        int t = 0, k = 0;
        for (int i = 0; i < w.length; i++) if (!esc[i]) {
            t += w[i];
            k++;
        }
        // Gaps count only between visible buttons; with none visible the total is 0.
        return t + Math.max(0, k - 1) * ESPACO;
    }

    /** Botão-contador "+N". Os `escondidos` continuam filhos da tela (X/Y absolutos);
     *  fechados ficam invisíveis+inativos (não pegam clique), abertos voltam visíveis e ativos. */
    public static final class Mais extends Button {
        private final List<AbstractWidget> escondidos;
        private boolean aberto;
        private float hover;

        Mais(int x, List<AbstractWidget> escondidos) {
            super(x, Y, COMPACTO, ALTURA, Component.m_237113_("+" + escondidos.size()),
                    b -> ((Mais) b).alternar(), f_252438_);
            // A copy, so later changes to the caller's list do not alter the counter.
            this.escondidos = new ArrayList<>(escondidos);
            List<String> nomes = new ArrayList<>();
            for (AbstractWidget w : escondidos) nomes.add(w.m_6035_().getString());
            m_257544_(Tooltip.m_257550_(Component.m_237113_(String.join("\n", nomes))));
            // Starts closed so the hidden buttons take no clicks until the counter is opened.
            fechar();
        }

        public boolean aberto() {
            return aberto;
        }

        void alternar() {
            if (aberto) fechar();
            else abrir();
        }

        void abrir() {
            aberto = true;
            // Row is laid out right to left from the counter's right edge, so both right edges
            // line up.
            int x = m_252754_() + m_5711_();
            for (AbstractWidget w : escondidos) {
                x -= w.m_5711_();
                w.m_252865_(x);
                w.m_253211_(FILEIRA_Y);
                w.f_93624_ = true;
                w.f_93623_ = true;
                x -= ESPACO;
            }
            // Resets the timer so a value left from the last opening cannot close the row at once.
            foraDesde = -1L;
        }

        void fechar() {
            aberto = false;
            for (AbstractWidget w : escondidos) {
                w.f_93624_ = false;
                w.f_93623_ = false;
            }
        }

        private long foraDesde = -1L;

        /** Mesmo som do Voltar. */
        @Override
        public void m_7435_(SoundManager manager) {
            manager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
            // mesma casca do botão normal: hover desliza, acento esquenta enquanto está aberto
            hover += (((m_198029_() || aberto) ? 1 : 0) - hover) * 0.3f;
            ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, aberto, f_93623_,
                    ChampionsMenuTheme.accent());
            Font font = Minecraft.m_91087_().f_91062_;
            Component t = ChampionsMenuTheme.clean(m_6035_());
            g.m_280614_(font, t, m_252754_() + (f_93618_ - font.m_92852_(t)) / 2, m_252907_() + 5,
                    aberto ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
            if (!aberto) return;
            int x0 = m_252754_() + m_5711_(), x1 = x0, y0 = FILEIRA_Y, y1 = m_252907_() + m_93694_();
            // x1 shrinks to the leftmost hidden button's left edge.
            for (AbstractWidget w : escondidos) x1 = Math.min(x1, w.m_252754_());
            // placa atrás da fileira aberta
            ChampionsMenuTheme.plate(g, x1 - 3, y0 - 2, x0 - x1 + 6, ALTURA + 4, 3, 0xE00A111C);
            // fio que liga a fileira ao contador que a abriu
            g.m_280509_(m_252754_() + m_5711_() / 2, y0 + ALTURA + 1,
                    m_252754_() + m_5711_() / 2 + 1, m_252907_(), ChampionsMenuTheme.alpha(ChampionsMenuTheme.accent(), 0.6f));
            // fecha depois de 600 ms com o mouse fora do contorno
            boolean dentro = mx >= x1 - 6 && mx <= x0 + 6 && my >= y0 - 4 && my <= y1 + 4;
            long agora = System.currentTimeMillis();
            // This timeout only advances while the counter is rendered and open.
            if (dentro) foraDesde = -1L;
            else if (foraDesde < 0L) foraDesde = agora;
            else if (agora - foraDesde > 600L) fechar();
        }

        /** Y da fileira aberta, acima do contador. */
        public static final int FILEIRA_Y = 2;
    }

    static Mais mais(int x, List<AbstractWidget> escondidos) {
        return new Mais(x, escondidos);
    }

}
