/*
 * Lets the player pick the two equipped weapon styles. The constructor copies the current pair
 * from ArmasCliente.estilos(). Clicking a slot chooses which one the next card fills, and clicking
 * an unlocked card writes into that slot and flips to the other. The equip button sends the pair
 * in ArmasEstiloC2S and then calls m_7379_. Position helpers recompute from f_96543_ on every
 * call, so drawing and click handling agree on where each card sits. The base card is drawn after
 * the listed styles and cannot be picked.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.rede.ArmasEstiloC2S;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Tela de escolher os estilos equipados: duas vagas no topo e a grade de cartoes embaixo.
 */
public final class ArmasMenuEstilos extends Screen {

    /**
     * -1 marks an empty slot; the constructor sets both to -1 when no style state has arrived yet.
     */
    private int estilo1, estilo2;
    private int vaga; // 0 ou 1 - a vaga que o proximo clique enche
    /**
     * One animation level per listed card, indexed by position in lista() rather than by style id;
     * the draw method reallocates it when the list size changes, which resets every level to zero.
     */
    private float[] hover = new float[0];
    private float hoverEquipar, hoverVaga0, hoverVaga1;

    private static final int CARTAO_H = 84, VAGA_Y = 64, VAGA_W = 150, VAGA_H = 40;

    public ArmasMenuEstilos() {
        super(Component.m_237113_(ArmasHud.texto("menu.titulo", "Estilos de armas")));
        var s = ArmasCliente.estilos();
        this.estilo1 = s == null ? -1 : s.a();
        this.estilo2 = s == null ? -1 : s.b();
    }

    /** Slot do menu utilitario. */
    public static final class Slot implements IUtilityMenuSlot {
        @Override
        public ButtonInfo render(StatsData stats) {
            var e = ArmasCliente.estilos();
            if (e == null) return new ButtonInfo();
            if (!ArmasConfig.cliente().enabled) return new ButtonInfo(); // mod desligado no cliente
            // Desligado no servidor: sem botao.
            if (!e.ligado()) return new ButtonInfo();
            // Shows the style in the active slot: ativo() equal to 1 reads b(), any other value
            // reads a(); a negative id shows the BASE label instead.
            int id = e.ativo() == 1 ? e.b() : e.a();
            String agora = id >= 0 ? ArmasCliente.nomeEstilo(id) : ArmasHud.texto("menu.base", "BASE");
            return new ButtonInfo(Component.m_237113_(ArmasHud.texto("menu.botao", "Estilos de armas")),
                Component.m_237113_(agora), false);
        }

        @Override
        public void handle(StatsData stats, boolean rightClick) {
            Minecraft.m_91087_().m_91152_(new ArmasMenuEstilos());
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Estilos existentes, menos a base e as variantes. */
    private static int[] lista() {
        // Fills an n-sized array and trims it to the k kept entries, so ids stay in ascending
        // order; e.g. groups [base, x, y] where y has a variante field give [1].
        int n = ArmasCliente.nEstilos();
        int[] ids = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++)
            if (!"base".equals(ArmasCliente.grupo(i)) && ArmasCliente.campo(i, "variante") == null) ids[k++] = i;
        return Arrays.copyOf(ids, k);
    }

    private int quantidade() {
        // Counts the base card as one more position, so the grid layout reserves room for it after
        // the listed styles.
        return lista().length + (temBase() ? 1 : 0);
    }

    private static boolean temBase() {
        for (int i = 0; i < ArmasCliente.nEstilos(); i++)
            if ("base".equals(ArmasCliente.grupo(i))) return true;
        return false;
    }

    /** Liberado pelo servidor e ligado no config do cliente. */
    private boolean liberado(int id) {
        var e = ArmasCliente.estilos();
        // Needs both the server unlock and the client per-style key; before any state is received,
        // nothing is unlocked.
        return e != null && e.liberado(id) && ligado(id);
    }

    /** So a chave do proprio estilo no config do cliente (padrao desligada). */
    private static boolean ligado(int id) {
        return ArmasConfig.cliente().estiloLigado(ArmasCliente.estiloId(id), false);
    }

    private int cartaoW() {
        // Up to four cards per row share f_96543_ minus 60, less an 8 gap each, capped at 150;
        // Math.max(1, ...) avoids division by zero with no styles. E.g. width 500 with 5 cards:
        // 440/4 - 8 = 102.
        return Math.min(150, (f_96543_ - 60) / Math.max(1, Math.min(4, quantidade())) - 8);
    }

    private int cartaoX(int i) {
        int perRow = Math.min(4, quantidade());
        int cw = cartaoW();
        int rowW = perRow * (cw + 8) - 8;
        // Centres a row of perRow cards and puts card i at column i%4; every row uses the first
        // row's centring, so a short last row starts at the full row's left edge.
        return f_96543_ / 2 - rowW / 2 + (i % 4) * (cw + 8);
    }

    private int cartaoY(int i) {
        // Rows start at 118 and step by card height plus an 8 gap, four cards per row.
        return 118 + (i / 4) * (CARTAO_H + 8);
    }

    private int vagaX(int v) {
        // Two 150-wide slots with an 8 gap, centred as a pair; slot 1 starts 158 to the right of
        // slot 0.
        return f_96543_ / 2 - (VAGA_W * 2 + 8) / 2 + v * (VAGA_W + 8);
    }

    private int equiparX() {
        return f_96543_ / 2 - 60;
    }

    private int equiparY() {
        return f_96544_ - 34;
    }

    private static boolean dentro(double mx, double my, int x, int y, int ww, int hh) {
        // Half-open test: the right and bottom edges count as outside.
        return mx >= x && my >= y && mx < x + ww && my < y + hh;
    }

    // ===== Desenho =====

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        ChampionsMenuTheme.chrome(g, f_96543_, f_96544_, f_96539_);
        Font fr = Minecraft.m_91087_().f_91062_;
        int[] estilos = lista();
        if (hover.length != estilos.length) hover = new float[estilos.length];

        // Duas vagas no topo da tela.
        for (int v = 0; v < 2; v++) {
            int x = vagaX(v), id = v == 0 ? estilo1 : estilo2;
            boolean on = dentro(mx, my, x, VAGA_Y, VAGA_W, VAGA_H);
            if (v == 0) hoverVaga0 = animar(hoverVaga0, on);
            else hoverVaga1 = animar(hoverVaga1, on);
            float hv = v == 0 ? hoverVaga0 : hoverVaga1;
            ChampionsMenuTheme.button(g, x, VAGA_Y, VAGA_W, VAGA_H, hv, vaga == v, true, 0xFFEBC568);
            texto(g, fr, ArmasHud.texto("menu.vaga", "ESTILO") + " " + (v + 1), x + 8, VAGA_Y + 6,
                0xFF8C9DAC, 0.75f);
            texto(g, fr, id >= 0 ? ArmasCliente.nomeEstilo(id).toUpperCase(Locale.ROOT)
                    : ArmasHud.texto("menu.vazio", "— VAZIO —"), x + 8, VAGA_Y + 20,
                id >= 0 ? 0xFFEBC568 : 0xFF8C9DAC, 1.0f);
        }

        // Grade de cartoes, um por estilo.
        for (int q = 0; q < estilos.length; q++) {
            int i = estilos[q];
            int x = cartaoX(q), y = cartaoY(q), cw = cartaoW();
            boolean lib = liberado(i);
            // Locked cards never animate their hover and are skipped by the click handler.
            boolean on = lib && dentro(mx, my, x, y, cw, CARTAO_H);
            hover[q] = animar(hover[q], on);
            boolean eq = i == estilo1 || i == estilo2;
            ChampionsMenuTheme.button(g, x, y, cw, CARTAO_H, hover[q], eq, lib, eq ? 0xFFEBC568 : 0xFF94CFE2);

            JsonObject est = ArmasCliente.estiloJson(i);
            String nome = ArmasCliente.nomeEstilo(i).toUpperCase(Locale.ROOT);
            texto(g, fr, nome, x + 8, y + 8, lib ? (eq ? 0xFFEBC568 : 0xFFE4EDF3) : 0xFF8C9DAC, 0.9f);

            // Localized master text keyed by style id, falling back to the JSON mestre string when
            // it is a primitive; an empty result hides the line.
            String mestre = ArmasHud.texto("mestre." + ArmasCliente.estiloId(i),
                    est != null && est.has("mestre") && est.get("mestre").isJsonPrimitive()
                    ? est.get("mestre").getAsString() : "");
            if (!mestre.isEmpty()) texto(g, fr, mestre, x + 8, y + 22, 0xFF8C9DAC, 0.7f);
            String arma = est != null && est.has("arma") && est.get("arma").isJsonPrimitive()
                    ? est.get("arma").getAsString() : "";
            if (!arma.isEmpty()) texto(g, fr, ArmasHud.texto("menu.arma", "ARMA") + ": "
                    + ArmasHud.texto("arma." + arma, arma.toUpperCase(Locale.ROOT)),
                    x + 8, y + 36, 0xFF94CFE2, 0.7f);
            // Check order matters: a client-disabled style reads DESATIVADO even when locked or
            // equipped, and a locked one reads BLOQUEADO before any slot text.
            String estado = !ligado(i) ? ArmasHud.texto("menu.desativado", "DESATIVADO")
                    : !lib ? ArmasHud.texto("menu.bloqueado", "BLOQUEADO")
                    : i == estilo1 ? ArmasHud.texto("menu.no1", "NO ESTILO 1")
                    : i == estilo2 ? ArmasHud.texto("menu.no2", "NO ESTILO 2")
                    : ArmasHud.texto("menu.liberado", "LIBERADO");
            texto(g, fr, estado, x + 8, y + CARTAO_H - 16,
                    !lib ? 0xFFE8655A : eq ? 0xFFEBC568 : 0xFF8C9DAC, 0.75f);
        }

        // Cartao da base, que nao ocupa vaga.
        if (temBase()) {
            // The base card takes the grid position right after the last listed style.
            int x = cartaoX(estilos.length), y = cartaoY(estilos.length), cw = cartaoW();
            ChampionsMenuTheme.button(g, x, y, cw, CARTAO_H, 0f, false, true, 0xFF94CFE2);
            texto(g, fr, ArmasHud.texto("menu.base", "BASE"), x + 8, y + 8, 0xFF94CFE2, 0.9f);
            texto(g, fr, ArmasHud.texto("menu.base_qualquer", "Qualquer arma"), x + 8, y + 22, 0xFF8C9DAC, 0.7f);
            texto(g, fr, ArmasHud.texto("menu.base_familias", "Uma mão · Estocada · Duas mãos"),
                    x + 8, y + 36, 0xFF8C9DAC, 0.6f);
            texto(g, fr, ArmasHud.texto("menu.base_familias2", "Haste · Garra"), x + 8, y + 46, 0xFF8C9DAC, 0.6f);
            texto(g, fr, ArmasHud.texto("menu.sempre_livre", "SEMPRE LIVRE · SEM VAGA"),
                    x + 8, y + CARTAO_H - 16, 0xFF94CFE2, 0.75f);
        }

        if (ArmasCliente.nEstilos() == 0)
            texto(g, fr, ArmasHud.texto("menu.sem_dados", "Sem os dados das armas."), f_96543_ / 2 - 60, 140, 0xFF8C9DAC, 1.0f);

        // Equip is enabled only when slot 1 is filled and unlocked, slot 2 is empty or unlocked,
        // and the pair differs from the current state; the click handler repeats this same test.
        boolean pode = estilo1 >= 0 && liberado(estilo1) && (estilo2 < 0 || liberado(estilo2)) && mudou();
        boolean onEq = pode && dentro(mx, my, equiparX(), equiparY(), 120, 20);
        hoverEquipar = animar(hoverEquipar, onEq);
        ChampionsMenuTheme.button(g, equiparX(), equiparY(), 120, 20, hoverEquipar, false, pode, 0xFFEBC568);
        texto(g, fr, ArmasHud.texto("menu.equipar", "EQUIPAR"), equiparX() + 60 - fr.m_92895_(ArmasHud.texto("menu.equipar", "EQUIPAR")) / 2,
                equiparY() + 6, pode ? 0xFFEBC568 : 0xFF8C9DAC, 1.0f);

        texto(g, fr, ArmasHud.texto("menu.ajuda", "Escolha a vaga e clique no estilo. Em jogo, o botão do meio troca entre os dois."),
                22, f_96544_ - 52, 0xFF8C9DAC, 0.7f);

        super.m_88315_(g, mx, my, partial);
    }

    private boolean mudou() {
        var e = ArmasCliente.estilos();
        // With no state from the server, any pair counts as changed.
        return e == null || e.a() != estilo1 || e.b() != estilo2;
    }

    private static float animar(float atual, boolean ativo) {
        // Rises 0.25 per frame while active and falls 0.2 otherwise, clamped to 0..1; from 0 it
        // reaches full in four frames.
        return Mth.m_14036_(atual + (ativo ? 0.25f : -0.2f), 0f, 1f);
    }

    private static void texto(GuiGraphics g, Font fr, String txt, int x, int y, int cor, float escala) {
        // Translates to x,y before scaling, so the position stays in screen units while the glyphs
        // shrink by escala; the surrounding calls keep the change local to this one string.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(escala, escala, 1f);
        g.m_280614_(fr, ChampionsMenuTheme.clean(Component.m_237113_(txt)), 0, 0, cor, true);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        // Only the left button is handled here; other buttons go straight to the parent.
        if (botao != 0) return super.m_6375_(mx, my, botao);
        for (int v = 0; v < 2; v++) {
            // Clicking a slot only selects which slot the next card fills; it does not clear it.
            if (dentro(mx, my, vagaX(v), VAGA_Y, VAGA_W, VAGA_H)) {
                vaga = v; clique(); return true;
            }
        }
        int[] estilos = lista();
        for (int q = 0; q < estilos.length; q++) {
            int i = estilos[q];
            if (!dentro(mx, my, cartaoX(q), cartaoY(q), cartaoW(), CARTAO_H) || !liberado(i)) continue;
            // O mesmo estilo nao fica nas duas vagas: a outra vaga recebe o estilo anterior.
            if (vaga == 0) {
                // The if guards only the swap; estilo1 is always set. E.g. slots (3,5), vaga 0,
                // clicking 5: estilo2 becomes 3, then estilo1 becomes 5, giving (5,3).
                if (estilo2 == i) estilo2 = estilo1; estilo1 = i;
            } else {
                if (estilo1 == i) estilo1 = estilo2; estilo2 = i;
            }
            // The target slot alternates after each pick, so two card clicks fill slot 1 and then
            // slot 2.
            vaga = 1 - vaga; clique(); return true;
        }
        // Same conditions as the enabled state of the button in the draw method, so a click on a
        // greyed button falls through.
        if (dentro(mx, my, equiparX(), equiparY(), 120, 20) && estilo1 >= 0 && liberado(estilo1)
                && (estilo2 < 0 || liberado(estilo2)) && mudou()) {
            ArmasRede.enviar(new ArmasEstiloC2S(estilo1, estilo2));
            clique();
            m_7379_();
            return true;
        }
        return super.m_6375_(mx, my, botao);
    }

    private static void clique() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // The sound plays at the player's position and only when a local player exists.
        if (p != null) ArmasSom.tocarId("dragonminez:ui_menu_switch", 0.5f, 1.0f, 0, p.m_20185_(), p.m_20188_(), p.m_20189_());
    }
}
