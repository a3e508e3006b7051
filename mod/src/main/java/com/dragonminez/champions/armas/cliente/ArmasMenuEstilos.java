/*
 * Lets the player pick two weapon styles on the client and commit them to the server in one
 * packet. The constructor seeds both slot choices from the last server snapshot held by
 * ArmasCliente. After that, clicks only change the local fields estilo1, estilo2 and vaga until
 * EQUIPAR sends them. Rendering and click handling both recompute the card list and grid positions
 * from the current screen width on every call, so the hit boxes match what was drawn. The nested
 * Slot class adds a utility-menu button that shows the active style and opens this screen.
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
 * Menu de estilos de armas: duas vagas no topo (estilo 1 e estilo 2) e, abaixo,
 * uma grade de até 4 colunas com os estilos; os bloqueados aparecem apagados.
 * Clicar numa vaga a seleciona; clicar num estilo liberado o coloca na vaga
 * selecionada e passa para a outra vaga. O botão EQUIPAR no rodapé envia
 * {@link ArmasEstiloC2S} quando a seleção difere do equipado.
 * Em jogo o botão do meio do mouse troca o ativo entre os dois selecionados.
 */
public final class ArmasMenuEstilos extends Screen {

    private int estilo1; // selecionado na vaga 1
    private int estilo2; // selecionado na vaga 2
    /**
     * One hover animation value per listed card, indexed by the card's position in lista().
     */
    private float[] hover = new float[0];
    private float hoverEquipar;

    /**
     * Without a snapshot both slots start empty at -1, which shows the empty label and keeps
     * EQUIPAR inactive until slot 1 is filled.
     */
    public ArmasMenuEstilos() {
        super(Component.m_237113_(ArmasHud.texto("menu.titulo", "Estilos de armas")));
        ArmasEstilosS2C e = ArmasCliente.estilos();
        this.estilo1 = e == null ? -1 : e.a();
        this.estilo2 = e == null ? -1 : e.b();
    }

    /** O menu não pausa o jogo. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Cartões listados: todo estilo, exceto os grupos "base" (tem o cartão próprio) e "divino" e as variantes. */
    private static int[] lista() {
        // Collects kept indices into a buffer sized for every style, then trims it to the k kept.
        // With styles 0 base, 1 divino, 2 and 3 plain, 4 a variant and 5 plain, the result is [2,
        // 3, 5].
        int n = ArmasCliente.nEstilos();
        int[] tmp = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if ("base".equals(ArmasCliente.grupo(i)) || "divino".equals(ArmasCliente.grupo(i))
                    || ArmasCliente.campo(i, "variante") != null) continue;
            tmp[k++] = i;
        }
        return Arrays.copyOf(tmp, k);
    }

    private int total() {
        // Counts the extra base card so the grid reserves a cell for it after the listed styles.
        return lista().length + (temBase() ? 1 : 0);
    }

    private static boolean temBase() {
        for (int i = 0; i < ArmasCliente.nEstilos(); i++) {
            if ("base".equals(ArmasCliente.grupo(i))) return true;
        }
        return false;
    }

    private boolean liberado(int estiloId) {
        // A style is selectable only when the server snapshot marks it unlocked and the client
        // config has it switched on; with no snapshot nothing is selectable.
        ArmasEstilosS2C e = ArmasCliente.estilos();
        return e != null && e.liberado(estiloId) && ligado(estiloId);
    }

    /** Estilo ligado na configuração do cliente. */
    private static boolean ligado(int estiloId) {
        return com.dragonminez.champions.armas.integracao.ArmasConfig.cliente()
                .estiloLigado(ArmasCliente.estiloId(estiloId), false);
    }

    /**
     * Height of every style card; rows are spaced by this plus an 8-pixel gap.
     */
    private static final int CARTAO_H = 84;
    private static final int VAGA_Y = 64;   // cartões das duas vagas, no topo
    private static final int VAGA_W = 150;
    private static final int VAGA_H = 40;

    private int cartaoW() {
        // Splits the usable width (screen minus 60) between at most four columns with 8 pixels
        // between them, capped at 150. With a 480-wide screen and five cards: (480 - 60) / 4 - 8 =
        // 97. Math.max keeps the divisor at 1 when there are no cards.
        return Math.min(150, (this.f_96543_ - 60) / Math.max(1, Math.min(4, total())) - 8);
    }

    private int cartaoX(int col) {
        // Centres a row as wide as min(4, total) cards and wraps the index into its column. With
        // width 480 and card width 97, the row is 4 * 105 - 8 = 412 wide, so column c starts at
        // 240 - 206 + 105c = 34 + 105c. Later rows keep this same left edge.
        int n = Math.min(4, total());
        int linha = n * (cartaoW() + 8) - 8;
        return this.f_96543_ / 2 - linha / 2 + (col % 4) * (cartaoW() + 8);
    }

    private int cartaoY(int idx) {
        // Four cards per row starting at y 118; index 5 lands in row 1, at 118 + 92 = 210.
        int y0 = 118;
        return y0 + (idx / 4) * (CARTAO_H + 8);
    }

    /**
     * Two 150-wide slots separated by 8 pixels: slot 0 spans centre - 154 to centre - 4, and slot
     * 1 spans centre + 4 to centre + 154.
     */
    private int vagaX(int slot) { return this.f_96543_ / 2 - 154 + slot * 158; }
    private int equiparX() { return this.f_96543_ / 2 - 60; }
    private int equiparY() { return this.f_96544_ - 34; }

    private static boolean dentro(double mx, double my, int x, int y, int w, int h) {
        // Half-open box test: the left and top edges count as inside, the right and bottom edges
        // do not.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        ChampionsMenuTheme.chrome(g, this.f_96543_, this.f_96544_, this.f_96539_);
        Font font = Minecraft.m_91087_().f_91062_;

        int[] itens = lista();
        // Because hover is indexed by list position, it is rebuilt, resetting every animation,
        // whenever the number of listed styles changes.
        if (hover.length != itens.length) hover = new float[itens.length];
        for (int s = 0; s < 2; s++) {
            int vx = vagaX(s), estilo = s == 0 ? estilo1 : estilo2;
            boolean h = dentro(mx, my, vx, VAGA_Y, VAGA_W, VAGA_H);
            // Only the slot being drawn advances its own animation value; the other slot keeps its
            // value until its own iteration.
            hoverVaga0 = s == 0 ? anda(hoverVaga0, h) : hoverVaga0;
            hoverVaga1 = s == 1 ? anda(hoverVaga1, h) : hoverVaga1;
            float hv = s == 0 ? hoverVaga0 : hoverVaga1;
            ChampionsMenuTheme.button(g, vx, VAGA_Y, VAGA_W, VAGA_H, hv, vaga == s, true, -1325720);
            String vagas = ArmasHud.texto("menu.vaga", "ESTILO") + " " + (s + 1);
            texto(g, font, vagas, vx + 8, VAGA_Y + 6, -7561812, 0.75f);
            texto(g, font, estilo >= 0 ? ArmasCliente.nomeEstilo(estilo).toUpperCase(Locale.ROOT) : ArmasHud.texto("menu.vazio", "— VAZIO —"),
                    vx + 8, VAGA_Y + 20, estilo >= 0 ? -1325720 : -7561812, 1f);
        }

        for (int idx = 0; idx < itens.length; idx++) {
            int estilo = itens[idx];
            int x = cartaoX(idx), y = cartaoY(idx), cw = cartaoW();
            boolean lib = liberado(estilo);
            // Locked cards never animate hover, matching the click handler, which ignores them.
            boolean h = lib && dentro(mx, my, x, y, cw, CARTAO_H);
            hover[idx] = anda(hover[idx], h);
            // Equipped here means matching either local slot choice, not the server's pair, so
            // highlights follow selections that have not been sent yet.
            boolean equipado = estilo == estilo1 || estilo == estilo2;
            // CHROME (fundo/borda/hover) + label pelo template do Menu de Champions
            ChampionsMenuTheme.button(g, x, y, cw, CARTAO_H, hover[idx], equipado, lib,
                    equipado ? -1325720 : -7024670);

            JsonObject d = ArmasCliente.estiloJson(estilo);
            texto(g, font, ArmasCliente.nomeEstilo(estilo).toUpperCase(Locale.ROOT), x + 8, y + 8,
                    lib ? (equipado ? -1325720 : -1774093) : -7561812, 0.9f);

            // The translation for the master name falls back to the style JSON's "mestre" string.
            // If that field is missing or not a primitive, the fallback is empty and the line is
            // skipped.
            String mestre = com.dragonminez.champions.armas.cliente.ArmasHud.texto("mestre." + ArmasCliente.estiloId(estilo),
                    d != null && d.has("mestre") && d.get("mestre").isJsonPrimitive() ? d.get("mestre").getAsString() : "");
            if (!mestre.isEmpty()) texto(g, font, mestre, x + 8, y + 22, -7561812, 0.7f);

            String arma = d != null && d.has("arma") && d.get("arma").isJsonPrimitive() ? d.get("arma").getAsString() : "";
            if (!arma.isEmpty()) {
                String armaTxt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.arma", "ARMA") + ": "
                        + com.dragonminez.champions.armas.cliente.ArmasHud.texto("arma." + arma, arma.toUpperCase(Locale.ROOT));
                texto(g, font, armaTxt, x + 8, y + 36, -7024670, 0.7f);
            }

            String txt;
            // The checks run in order, so a style switched off in the config reads DESATIVADO even
            // if it is also locked, and a locked style never shows a slot label.
            if (!ligado(estilo)) txt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.desativado", "DESATIVADO");
            else if (!lib) txt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.bloqueado", "BLOQUEADO");
            else if (estilo == estilo1) txt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.no1", "NO ESTILO 1");
            else if (estilo == estilo2) txt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.no2", "NO ESTILO 2");
            else txt = com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.liberado", "LIBERADO");
            texto(g, font, txt, x + 8, y + CARTAO_H - 16,
                    !lib ? -1546918 : (equipado ? -1325720 : -7561812), 0.75f);
        }

        if (temBase()) {
            // The base card takes the grid cell right after the last listed style. It has no hover
            // animation, and the click handler has no case for it.
            int idx = itens.length, x = cartaoX(idx), y = cartaoY(idx), cw = cartaoW();
            ChampionsMenuTheme.button(g, x, y, cw, CARTAO_H, 0f, false, true, -7024670);
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.base", "BASE"), x + 8, y + 8, -7024670, 0.9f);
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.base_qualquer", "Qualquer arma"), x + 8, y + 22, -7561812, 0.7f);
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.base_familias", "Uma mão · Estocada · Duas mãos"), x + 8, y + 36, -7561812, 0.6f);
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.base_familias2", "Haste · Garra"), x + 8, y + 46, -7561812, 0.6f);
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.sempre_livre", "SEMPRE LIVRE · SEM VAGA"), x + 8, y + CARTAO_H - 16, -7024670, 0.75f);
        }

        if (ArmasCliente.nEstilos() == 0) {
            texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.sem_dados", "Sem os dados das armas."),
                    this.f_96543_ / 2 - 60, 140, -7561812, 1f);
        }

        // Botão de CONFIRMAÇÃO: só ativa com o estilo 1 escolhido e liberado, o estilo 2
        // vazio ou liberado, e a seleção diferente do equipado.
        boolean completo = estilo1 >= 0 && liberado(estilo1) && (estilo2 < 0 || liberado(estilo2));
        // Both render and click require estilo1 >= 0 and mudou(). Both also require the chosen
        // styles to be unlocked before the button counts as active.
        boolean ativo = completo && mudou();
        boolean h = ativo && dentro(mx, my, equiparX(), equiparY(), 120, 20);
        hoverEquipar = anda(hoverEquipar, h);
        ChampionsMenuTheme.button(g, equiparX(), equiparY(), 120, 20, hoverEquipar, false, ativo, -1325720);
        // Centres the label in the 120-wide button by starting at its middle minus half the text
        // width.
        texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.equipar", "EQUIPAR"), equiparX() + 60 - font.m_92895_(com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.equipar", "EQUIPAR")) / 2, equiparY() + 6,
                ativo ? -1325720 : -7561812, 1f);

        texto(g, font, com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.ajuda", "Escolha a vaga e clique no estilo. Em jogo, o botão do meio troca entre os dois."), 22, this.f_96544_ - 52, -7561812, 0.7f);

        // The superclass render runs last, so anything it draws sits over the custom chrome.
        super.m_88315_(g, mx, my, partial);
    }

    private float hoverVaga0, hoverVaga1; // animação do hover das vagas

    /** A seleção difere do equipado? Só então vale enviar o pacote. */
    private boolean mudou() {
        ArmasEstilosS2C e = ArmasCliente.estilos();
        // With no snapshot, any selection counts as a change.
        return e == null || e.a() != estilo1 || e.b() != estilo2;
    }

    private static float anda(float v, boolean h) {
        // Steps a hover value toward 1 by 0.25 while hovered and toward 0 by 0.2 otherwise,
        // clamped to [0, 1]. From 0 it needs four frames to reach 1 and five to fall back.
        return Mth.m_14036_(v + (h ? 0.25f : -0.2f), 0f, 1f);
    }

    private static void texto(GuiGraphics g, Font font, String s, int x, int y, int cor, float escala) {
        // Pushes the pose, moves the origin to (x, y) and scales it so the text draws at 0,0 in
        // scaled units, with a shadow. Popping afterwards stops the scale leaking into later
        // draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(escala, escala, 1f);
        g.m_280614_(font, ChampionsMenuTheme.clean(Component.m_237113_(s)), 0, 0, cor, true);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button changes the selection; any other button goes straight to the
        // superclass.
        if (button != 0) return super.m_6375_(mx, my, button);
        // Os cliques nas vagas e nos cartões só mudam a seleção; o envio ao servidor
        // acontece no botão EQUIPAR (abaixo).
        for (int s = 0; s < 2; s++) {
            if (dentro(mx, my, vagaX(s), VAGA_Y, VAGA_W, VAGA_H)) {
                vaga = s;
                clique();
                return true;
            }
        }
        int[] itens = lista();
        for (int idx = 0; idx < itens.length; idx++) {
            int estilo = itens[idx];
            // Clicks on locked cards fall through to the next card and finally to the EQUIPAR and
            // superclass checks.
            if (!dentro(mx, my, cartaoX(idx), cartaoY(idx), cartaoW(), CARTAO_H) || !liberado(estilo)) continue;
            // Clicou no cartão = define nesta vaga; se já estava na outra, ela recebe o estilo anterior.
            if (vaga == 0) { if (estilo2 == estilo) estilo2 = estilo1; estilo1 = estilo; }
            else { if (estilo1 == estilo) estilo1 = estilo2; estilo2 = estilo; }
            // The selection then moves to the other slot, so two consecutive clicks fill both.
            vaga = 1 - vaga;
            clique();
            return true;
        }
        // Same conditions the render uses to draw the button as active, so a dimmed button never
        // sends.
        if (dentro(mx, my, equiparX(), equiparY(), 120, 20) && estilo1 >= 0 && liberado(estilo1)
                && (estilo2 < 0 || liberado(estilo2)) && mudou()) {
            ArmasRede.enviar(new ArmasEstiloC2S(estilo1, estilo2));
            clique();
            this.m_7379_(); // fecha o menu
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    private static void clique() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Plays the menu switch sound at the local player's position; skipped when there is no
        // player.
        if (p != null) ArmasSom.tocarId("dragonminez:ui_menu_switch", 0.5f, 1.0f, 0, p.m_20185_(), p.m_20188_(), p.m_20189_());
    }

    // vaga selecionada: qual vaga o próximo clique num cartão preenche (alterna automaticamente)
    private int vaga = 0;

    /** Botão do menu utilitário: aparece com a config e as armas ligadas e mostra o estilo ativo. */
    public static final class Slot implements IUtilityMenuSlot {
        @Override
        public ButtonInfo render(StatsData data) {
            // Returns an empty ButtonInfo when there is no snapshot, the client config is
            // disabled, or e.ligado() is false.
            ArmasEstilosS2C e = ArmasCliente.estilos();
            if (e == null) return new ButtonInfo();
            boolean icon = com.dragonminez.champions.armas.integracao.ArmasConfig.cliente().enabled && e.ligado();
            if (!icon) return new ButtonInfo();
            // When ativo() is 1 the active style is the second slot, otherwise the first; an empty
            // slot (-1) is labelled BASE.
            int atual = e.ativo() == 1 ? e.b() : e.a();
            String ativo = atual >= 0 ? ArmasCliente.nomeEstilo(atual)
                    : com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.base", "BASE");
            return new ButtonInfo(Component.m_237113_(com.dragonminez.champions.armas.cliente.ArmasHud.texto("menu.botao", "Estilos de armas")), Component.m_237113_(ativo), false);
        }

        @Override
        public void handle(StatsData data, boolean rightClick) {
            // Opens a fresh menu for either mouse button, so choices that were never equipped are
            // dropped and reloaded from the snapshot.
            Minecraft.m_91087_().m_91152_(new ArmasMenuEstilos());
        }
    }
}
