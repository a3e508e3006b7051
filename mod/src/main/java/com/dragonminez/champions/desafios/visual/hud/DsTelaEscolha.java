/*
 * Shows a server-sent choice as up to three cards near the bottom of the screen, and the player
 * picks one by clicking it or pressing keys 1 to 3. receber opens, replaces or closes the screen;
 * escolher forwards the pick to DsCliente and records it in static fields, so rendering can
 * highlight the chosen card and dim the others. Each tick closes the screen 450 ms after a pick,
 * or as soon as the client holds no pending choice. Entrance animations run on the nanosecond time
 * the screen opened, while the deadline bar compares the client clock at arrival with the prazo in
 * ticks.
 */
package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.comum.DsRaridade;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tela de escolha de bênção (altar) ou dádiva: até três cartas com borda na
 * cor da raridade, nome, raridade, descrição montada pelos argumentos JSON
 * ({@code DsJsonCue}) e barra de prazo. Não pausa o jogo.
 */
@OnlyIn(Dist.CLIENT)
public final class DsTelaEscolha extends Screen {

    /**
     * Card width, height and gap in pixels; three cards span 3*110 + 2*12 = 354 px.
     */
    static final int CW = 110;
    static final int CH = 150;
    static final int GAP = 12;

    private final DsEscolhaS2C escolha;
    /**
     * abriu drives only the animations; chegou is on the DsCliente clock and is compared against
     * prazo, which is divided by 20 to give seconds.
     */
    private final long abriu = System.nanoTime();
    private final long chegou = DsCliente.agora();
    /**
     * Smoothed hover value per card, from 0 to 1, sized for the three-card maximum.
     */
    private float[] hover = new float[3];

    /** Id da carta escolhida (confirmação visual entre o clique e o fechamento). */
    private static String escolhida = "";
    private static long escolhidaEm;

    public DsTelaEscolha(DsEscolhaS2C escolha) {
        super(Component.m_237115_(escolha.origem() == 0 ? "dsv.escolha.altar" : "dsv.escolha.dadiva"));
        this.escolha = escolha;
        // A new screen clears the previous pick, otherwise escolher would ignore every click on
        // it.
        escolhida = "";
    }

    /**
     * Recebe a escolha do servidor. Mensagem {@code null} ou sem opções fecha
     * a tela de escolha aberta.
     */
    public static void receber(DsEscolhaS2C escolha) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a choice screen is closed; any other open screen is left alone.
        if (escolha == null || escolha.opcoes().isEmpty()) {
            if (mc.f_91080_ instanceof DsTelaEscolha) {
                mc.m_91152_(null);
            }
            return;
        }
        // The screen opens only when no screen or another choice screen is showing, but the
        // stinger plays either way.
        if (mc.f_91080_ == null || mc.f_91080_ instanceof DsTelaEscolha) {
            mc.m_91152_(new DsTelaEscolha(escolha));
        }
        DsMusicaCliente.stinger("dragonminez:pip_menu", 0.6f, 1.1f, false);
    }

    /** Envia a escolha (chamado pelo clique/tecla); só uma por tela. */
    public static void escolher(String id) {
        // Only one pick is allowed per screen. If DsCliente.escolher returns false, escolhida
        // stays empty and the player can try again.
        if (id == null || !escolhida.isEmpty()) {
            return;
        }
        if (DsCliente.escolher(id)) {
            escolhida = id;
            escolhidaEm = System.nanoTime();
            DsMusicaCliente.somCena("dragonminez:confirm_menu", 0.7f, 1f);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // Sem fundo: o mundo continua visível.
    }

    @Override
    public void m_86600_() {
        // Fecha ~450ms depois da escolha, para a confirmação aparecer.
        if (!escolhida.isEmpty() && System.nanoTime() - escolhidaEm > 450_000_000L) {
            m_7379_();
        }
        // Sem escolha pendente no cliente, a tela não fica aberta.
        if (DsCliente.escolha() == null) {
            m_7379_();
        }
    }

    private int x0() {
        int n = Math.min(3, escolha.opcoes().size());
        // Centres the row of at most three cards; a 400 px wide screen with three cards gives (400
        // - 354) / 2 = 23.
        return (f_96543_ - (n * CW + (n - 1) * GAP)) / 2;
    }

    private int y0() {
        // Card bottoms sit 34 px above the screen bottom, leaving room for the deadline bar and
        // its text.
        return f_96544_ - CH - 34;
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        int i = carta(mx, my);
        if (i >= 0) {
            escolher(escolha.opcoes().get(i).id());
            return true;
        }
        // Clicks outside every card fall back to the default Screen handling.
        return super.m_6375_(mx, my, botao);
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        // Keys 1 to 3 map to indices 0 to 2; a key beyond the option count, and any other key,
        // goes to the default handling.
        if (tecla >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && tecla <= org.lwjgl.glfw.GLFW.GLFW_KEY_3) {
            int i = tecla - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
            if (i < escolha.opcoes().size()) {
                escolher(escolha.opcoes().get(i).id());
                return true;
            }
        }
        return super.m_7933_(tecla, scan, mods);
    }

    /** Carta sob o cursor (ou -1). */
    private int carta(double mx, double my) {
        int n = Math.min(3, escolha.opcoes().size());
        int x = x0();
        int y = y0();
        for (int i = 0; i < n; i++) {
            int cx = x + i * (CW + GAP);
            // Half-open bounds mean the gaps between cards match no card.
            if (mx >= cx && mx < cx + CW && my >= y && my < y + CH) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        // u is seconds since opening; entra eases from 0 to 1 over 0.35 s and drives the title
        // fade and the 24 px rise of the whole row.
        float u = (System.nanoTime() - abriu) / 1_000_000_000f;
        float entra = DsPecas.sai(u / 0.35f);
        int n = Math.min(3, escolha.opcoes().size());
        int x = x0();
        int y = y0() + Math.round((1f - entra) * 24f);
        boolean altar = escolha.origem() == 0;

        // Título introdutório.
        Component titulo = DsPecas.t(altar ? "dsv.escolha.altar" : "dsv.escolha.dadiva");
        FightScreen.title(g, titulo, f_96543_ / 2f, y - 22, 1.5f, 1f, (altar ? DsPecas.GOLD : DsPecas.CYAN) & 0xFFFFFF, 0x0A0F16, entra, f_96543_ - 40);
        DsPecas.textoCentro(g, DsPecas.t(altar ? "dsv.escolha.altar.sub" : "dsv.escolha.dadiva.sub"), f_96543_ / 2, y - 11, DsPecas.MUTED, entra);

        int sel = carta(mx, my);
        for (int i = 0; i < n; i++) {
            DsEscolhaS2C.Opcao o = escolha.opcoes().get(i);
            // Hover moves 30% of the way to its target each rendered frame, so its speed follows
            // the frame rate.
            hover[i] += ((sel == i ? 1f : 0f) - hover[i]) * 0.3f;
            // Entrada escalonada: as cartas entram uma a uma.
            float ai = DsPecas.sai((u - i * 0.06f) / 0.35f);
            int cx = x + i * (CW + GAP);
            int cy = y - Math.round(hover[i] * 4f);
            boolean esta = escolhida.equals(o.id());
            // Once a pick exists, the other cards drop to 35% alpha.
            float apaga = !escolhida.isEmpty() && !esta ? 0.35f : 1f;
            carta(g, o, cx, cy, i, ai * apaga, hover[i], esta, altar);
        }

        // Prazo restante.
        float resta = 1f - (float) (DsCliente.agora() - chegou) / Math.max(1, escolha.prazo());
        int bw = n * CW + (n - 1) * GAP;
        DsPecas.barra(g, x, y + CH + 10, bw, 2, resta, altar ? DsPecas.GOLD : DsPecas.CYAN, entra, resta < 0.25f);
        DsPecas.textoCentro(g, DsPecas.t("dsv.escolha.prazo", Math.max(0, Math.round(resta * escolha.prazo() / 20f))), f_96543_ / 2, y + CH + 16, DsPecas.MUTED, entra);
    }

    private void carta(GuiGraphics g, DsEscolhaS2C.Opcao o, int x, int y, int indice, float alfa, float hov, boolean escolhida, boolean altar) {
        // Legendary and rare get their own border colours, and every other rarity shares the pale
        // grey.
        DsRaridade r = DsRaridade.de(o.raridade());
        int borda = switch (r) {
            case LENDARIA -> 0xFFFFD54A;
            case RARA -> 0xFF6FA8FF;
            default -> 0xFFC9D3DC;
        };

        // Fundo da carta e bordas na cor da raridade.
        ChampionsMenuTheme.plate(g, x, y, CW, CH, 6, DsPecas.a(escolhida ? 0x2A3A2E : ChampionsMenuTheme.mix(0xFF131F2A, 0xFF1C2C3A, hov), 0.95f * alfa));
        g.m_280509_(x + 6, y, x + CW - 2, y + 1, DsPecas.a(borda, (0.55f + 0.45f * hov) * alfa));
        g.m_280509_(x, y + 6, x + 1, y + CH - 2, DsPecas.a(borda, (0.45f + 0.4f * hov) * alfa));
        g.m_280509_(x + CW - 1, y + 2, x + CW, y + CH - 6, DsPecas.a(borda, (0.45f + 0.4f * hov) * alfa));
        g.m_280509_(x + 2, y + CH - 1, x + CW - 6, y + CH, DsPecas.a(borda, (0.7f + 0.3f * hov) * alfa));

        // Legendária: brilho varrendo a borda de cima.
        if (r == DsRaridade.LENDARIA) {
            // The sweep moves 0.35 card widths per second, about 2.9 s per pass, as an 8 px bright
            // segment.
            float p = (System.nanoTime() / 1e9f * 0.35f) % 1f;
            int px = x + 6 + Math.round((CW - 12) * p);
            g.m_280509_(px - 8, y, px, y + 1, DsPecas.a(0xFFFFFF, 0.6f * alfa));
        }

        // Losango com o número da carta (tecla 1-3).
        DsPecas.losango(g, x + CW / 2, y + 24, 11, DsPecas.a(borda, 0.85f * alfa), true);
        DsPecas.losango(g, x + CW / 2, y + 24, 8, DsPecas.a(DsPecas.FUNDO, alfa), true);
        DsPecas.textoCentro(g, DsPecas.lit(Integer.toString(indice + 1)), x + CW / 2 + 1, y + 20, borda, alfa);

        // Nome em até duas linhas.
        String pre = altar ? "dsc.bencao." : "dsc.dadiva.";
        Component nome = DsPecas.t(pre + o.id());
        // The name wraps to 96 px, and only the first two lines are drawn, so ly then points below
        // whatever was drawn.
        List<FormattedCharSequence> ln = DsPecas.fonte().m_92923_(nome, CW - 14);
        int ly = y + 44;
        for (int k = 0; k < Math.min(2, ln.size()); k++) {
            g.m_280649_(DsPecas.fonte(), ln.get(k), x + (CW - DsPecas.fonte().m_92724_(ln.get(k))) / 2, ly, FadeAlpha.text(DsPecas.a(DsPecas.TEXT, alfa)), false);
            ly += 10;
        }
        DsPecas.textoCentro(g, DsPecas.t("dsv.raridade." + r.name().toLowerCase(Locale.ROOT)), x + CW / 2, ly + 1, borda, alfa);
        ly += 15;

        // Descrição com os argumentos JSON, só se houver tradução.
        String chaveDesc = pre + o.id() + ".desc";
        // With no translation the description is blank; otherwise it is filled from the JSON
        // arguments and capped at five lines.
        Component desc = I18n.m_118936_(chaveDesc) ? DsJsonCue.texto(chaveDesc, o.argsJson()) : DsPecas.lit("");
        List<FormattedCharSequence> dl = DsPecas.fonte().m_92923_(desc, CW - 14);
        for (int k = 0; k < Math.min(5, dl.size()); k++) {
            g.m_280649_(DsPecas.fonte(), dl.get(k), x + 7, ly, FadeAlpha.text(DsPecas.a(DsPecas.MUTED, alfa)), false);
            ly += 10;
        }

        // Pilhas da dádiva: três pequenos indicadores.
        int pilhas = DsJsonCue.i(DsJsonCue.objeto(o.argsJson()), "pilhas", -1);
        if (!altar && pilhas >= 0) {
            for (int k = 0; k < 3; k++) {
                DsPecas.losango(g, x + CW / 2 - 8 + k * 8, y + CH - 12, 2, DsPecas.a(k < pilhas ? DsPecas.CYAN : 0x425562, alfa), k < pilhas);
            }
        }

        // This parameter is the per-card flag and shadows the static field of the same name.
        if (escolhida) {
            DsPecas.textoCentro(g, DsPecas.t("dsv.escolha.feita"), x + CW / 2, y + CH - 24, 0xFF6FE3A1, alfa);
        }
    }
}
