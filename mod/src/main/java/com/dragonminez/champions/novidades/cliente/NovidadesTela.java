/*
 * Shows a news panel with a selectable list of cards and, for the selected card, its text, action
 * buttons and an optional trailer control. The screen owns the interaction state and hands a
 * shared view object (v) and a layout (L) to a separate painter each frame. Clicks, scrolling and
 * hovers read back hit areas stored in v through alvo, atipo, aind and aval. New lists enter
 * through aplicar, which tries to keep the current card and scroll positions. Every action from
 * buttons, keys or clicks ends in executar. A static reference tracks the open instance so other
 * code can query it or ask it to close on the next tick.
 */
package com.dragonminez.champions.novidades.cliente;

import com.dragonminez.champions.natal.cliente.jogo.NatalClienteMenu;
import com.dragonminez.champions.natal.cliente.jogo.NatalCofreTela;
import com.dragonminez.champions.sagarof.cliente.jogo.Navegar;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.MenuNavegacao;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NovidadesTela extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    /**
     * Instance that last ran setup; removal clears it unless the screen is leaving for link
     * confirmation, and it only counts as open while it is the current screen.
     */
    private static NovidadesTela aberta;

    /**
     * Translation keys resolved once per setup into v.textos, so v.tx can look them up by key.
     */
    static final String[] CHAVES = {
            "dmz_novidades.aba.titulo", "dmz_novidades.aba.novas", "dmz_novidades.aba.nova",
            "dmz_novidades.aba.novo", "dmz_novidades.aba.navegar", "dmz_novidades.aba.abrir",
            "dmz_novidades.aba.voltar", "dmz_novidades.aba.dica", "dmz_novidades.aba.comeca",
            "dmz_novidades.aba.contagem_dias", "dmz_novidades.aba.navegador",
            "dmz_novidades.aba.vazio", "dmz_novidades.aba.vazio_sub"
    };

    private NovidadesAba.Lista lista;
    /**
     * When set, closing first offers the exit to CantoCabecalho.voltar, which can take over the
     * close.
     */
    private final boolean doV;


    private final NovidadesTelaPintor pintor = new NovidadesTelaPintor();
    private final NovidadesTelaPintor.Vista v = new NovidadesTelaPintor.Vista();

    private final ImagensJogo imagens = new ImagensJogo();

    /**
     * Placeholder layout until atualizarEscala builds one from the window size.
     */
    private NovidadesLayout L = new NovidadesLayout(640, 360);

    private float escala = 1f;

    /**
     * NaN never equals any value, so the first scale check always fails and builds the layout.
     */
    private float multAntes = Float.NaN;

    private int guiW = -1, guiH = -1;

    /**
     * Consecutive frames whose drawing threw; any successful frame resets it to zero.
     */
    private int erros;
    private static final int MAX_ERROS = 20;

    /**
     * Open time and last card-switch time drive the entrance and switch fades; avisoAte is when
     * the current notice ends.
     */
    private long abriuMs;
    private long trocouMs;
    private long avisoAte;
    /**
     * Set while a link confirmation screen replaces this one, so removal keeps the open reference
     * and the image textures.
     */
    private boolean paraLink;
    /**
     * Close request, carried out on the next tick while this is the current screen; it also stops
     * drawing, clicks and this screen's own key handling.
     */
    private boolean fechar;

    /**
     * A null list becomes the empty list; eleicao true lets the list choose its own starting card
     * instead of keeping a previous id.
     */
    NovidadesTela(NovidadesAba.Lista lista, boolean doV) {
        super(Component.m_237115_("dmz_novidades.aba.titulo"));
        this.doV = doV;
        this.abriuMs = Util.m_137550_();
        this.trocouMs = this.abriuMs;
        aplicar(lista == null ? NovidadesAba.Lista.VAZIA : lista, true);
    }

    public static boolean estaAberta() {
        return aberta() != null;
    }

    /**
     * Returns the tracked instance only while it is still the current screen, so a stale reference
     * left behind by another screen reads as not open.
     */
    static NovidadesTela aberta() {
        NovidadesTela a = aberta;
        return a != null && Minecraft.m_91087_().f_91080_ == a ? a : null;
    }

    /**
     * Only flags the close; the screen switch itself happens in the tick method.
     */
    static void fecharSeAberta() {
        NovidadesTela a = aberta;
        aberta = null;
        if (a != null) a.fechar = true;
    }

    /**
     * Returns an empty string when there are no cards; sel is clamped so a shorter list can't be
     * indexed past its end.
     */
    String selecionadoId() {
        return v.cartoes.isEmpty() ? "" : v.cartoes.get(Math.min(v.sel, v.cartoes.size() - 1)).id();
    }

    /**
     * A null list is ignored and the current one stays.
     */
    void listaNova(NovidadesAba.Lista nova, boolean eleicao) {
        if (nova != null) aplicar(nova, eleicao);
    }

    void contagemMudou() {
        v.naoLidas = NovidadesAba.naoLidas();
    }

    /**
     * Example: card "b" is selected with text scrolled to 80, and a refresh still holds "b" at
     * index 3. With eleicao false, index 3 is found, preservar is true, and the scroll of 80 and
     * the focus survive. If "b" is gone, the old index is clamped into the new list and the scroll
     * restarts at zero.
     */
    private void aplicar(NovidadesAba.Lista nova, boolean eleicao) {
        // Captured before the list is replaced, because selecionar below resets scroll and focus.
        String seguroId = selecionadoId();
        int seguroTxt = v.rolagemTexto, seguroLista = v.rolagemLista, seguroFoco = v.foco;

        this.lista = nova;
        v.cartoes = nova.cartoes();
        v.novo = new boolean[v.cartoes.size()];
        // Per-card unread flags are computed once here and cleared one by one as cards are opened.
        for (int k = 0; k < v.novo.length; k++) v.novo[k] = NovidadesAba.novoAqui(v.cartoes.get(k));

        v.cabecalho = nova.cabecalho();
        v.naoLidas = NovidadesAba.naoLidas();
        v.esquecer();

        // With eleicao the list's own choice wins; otherwise the previously selected id is looked
        // up.
        int com = nova.indice(eleicao ? nova.selecionar() : seguroId);
        if (com < 0) com = eleicao ? 0 : Math.min(Math.max(0, v.sel), Math.max(0, v.cartoes.size() - 1));
        boolean preservar = !seguroId.isEmpty() && com >= 0 && com < v.cartoes.size()
                && v.cartoes.get(com).id().equals(seguroId);
        // Setting sel to -1 makes selecionar skip its same-index shortcut and rebuild the buttons.
        // It also leaves trocouMs untouched, so a refresh doesn't replay the switch fade.
        v.sel = -1;
        selecionar(Math.max(0, com));
        if (preservar) {
            v.rolagemTexto = seguroTxt;
            // List scroll is capped to the new list's maximum in case the list shrank.
            v.rolagemLista = Math.min(seguroLista, L.rolagemMax(v.cartoes.size()));
            // Focus is dropped if the new card has fewer buttons.
            v.foco = seguroFoco < v.botoes.size() ? seguroFoco : -1;
        }
    }

    /**
     * Clamps the index, resets text scroll and focus, scrolls the list so the card is visible,
     * rebuilds the buttons and the play flag, and marks the card read.
     */
    private void selecionar(int i) {
        // With no cards, sel stays 0 and callers guard their get(v.sel) with isEmpty.
        if (v.cartoes.isEmpty()) {
            v.sel = 0;
            v.botoes = List.of();
            v.temPlay = false;
            return;
        }
        int afixado = Math.max(0, Math.min(v.cartoes.size() - 1, i));
        if (afixado == v.sel) return;
        // Only a real switch from a previous card restarts the switch-fade timer.
        if (v.sel >= 0) trocouMs = Util.m_137550_();
        v.sel = afixado;
        v.rolagemTexto = 0;
        v.foco = -1;
        v.rolagemLista = L.rolagemPara(afixado, v.rolagemLista, v.cartoes.size());

        NovidadesAba.Cartao n = v.cartoes.get(afixado);
        v.botoes = NovidadesAba.botoes(n, v.tx("dmz_novidades.aba.navegador"));
        // The play control appears only when the card's video resolves to the trailer effect.
        v.temPlay = NovidadesAba.doVideo(n.video()).efeito() == NovidadesAba.Efeito.TRAILER;
        Arrays.fill(v.hoverBotao, 0f);

        // Clears the unread mark only when NovidadesAba.lido accepts the card, then refreshes the
        // unread total.
        if (v.novo[afixado] && NovidadesAba.lido(n)) {
            v.novo[afixado] = false;
            v.naoLidas = NovidadesAba.naoLidas();
        }
    }


    /**
     * Screen setup registers this as the open instance and clears the link flag after returning
     * from confirmation. It reloads the translated texts for the current language and sets guiW to
     * -1 so the scale is recomputed.
     */
    @Override
    protected void m_7856_() {
        aberta = this;
        paraLink = false;
        Map<String, String> t = new HashMap<>();
        for (String k : CHAVES) t.put(k, Language.m_128107_().m_6834_(k));
        v.textos = t;
        v.esquecer();
        // Buttons are rebuilt because their labels use the freshly loaded texts.
        if (!v.cartoes.isEmpty())
            v.botoes = NovidadesAba.botoes(v.cartoes.get(v.sel), v.tx("dmz_novidades.aba.navegador"));
        guiW = -1;
        atualizarEscala();
    }

    /**
     * Reads the scaled GUI size and the user's menu multiplier, which falls back to 1 if the
     * config is missing or throws. It rebuilds the layout only when one of these changed.
     */
    private void atualizarEscala() {
        Window w = Minecraft.m_91087_().m_91268_();
        int iw = w.m_85445_(), ih = w.m_85446_();
        float m = 1f;
        try {
            Float mr = ConfigManager.getUserConfig().getMenuScaleMultiplier();
            if (mr != null) m = mr;
        } catch (Throwable ignored) {
        }

        if (iw == guiW && ih == guiH && m == multAntes) return;
        guiW = iw; guiH = ih; multAntes = m;
        escala = NovidadesLayout.escalaUi(iw, ih, m);
        // The layout is sized from uiW and uiH of the GUI size and escala, the same factor that
        // scales drawing and divides mouse coordinates.
        L = new NovidadesLayout(NovidadesLayout.uiW(iw, escala), NovidadesLayout.uiH(ih, escala));
        v.esquecer();
        // Keeps the selected card visible after the list area changes size.
        if (!v.cartoes.isEmpty()) v.rolagemLista = L.rolagemPara(v.sel, v.rolagemLista, v.cartoes.size());
    }

    /**
     * Reduced motion turns every fade and hover easing into an instant jump; a failing config read
     * counts as off.
     */
    private static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On each frame, refreshes the scale and fills v with the time, animation progress and mouse
     * position in UI units. It then updates hovers and draws through the painter under a scaled
     * pose.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        if (fechar) return;
        try {
            atualizarEscala();
            long agora = Util.m_137550_();
            boolean reduzido = reduzido();
            v.reduzido = reduzido;
            v.tempoMs = agora;
            // Example: 110 ms after opening, entrada is 110/220 = 0.5, and it reaches 1 at 220 ms.
            // The switch fade works the same way over 160 ms.
            v.entrada = reduzido ? 1f : Math.min(1f, (agora - abriuMs) / 220f);
            v.troca = reduzido ? 1f : Math.min(1f, (agora - trocouMs) / 160f);
            v.agoraServidor = NovidadesAba.agoraServidor();
            v.mx = (int) Math.floor(mx / escala);
            v.my = (int) Math.floor(my / escala);
            // Notice strength stays 1 until the last 400 ms of the notice, then falls to 0; with
            // 200 ms left it is 0.5.
            v.avisoK = agora >= avisoAte ? 0f : Math.min(1f, (avisoAte - agora) / 400f);

            hovers();
            g.m_280168_().m_85836_();
            g.m_280168_().m_85841_(escala, escala, 1f);
            try {
                pintor.desenhar(new PincelGui(g, escala, agora), imagens, L, v);
            } finally {
                g.m_280168_().m_85849_();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            erros = 0;
        } catch (Throwable t) {
            // Only the first failure in a run logs the stack trace. The 21st consecutive failing
            // frame sets the close flag, and the screen closes on the next tick.
            if (erros++ == 0) LOG.warn("[Novidades] desenho da aba: {}", t.toString(), t);
            if (erros > MAX_ERROS) fechar = true;
        }
    }

    /**
     * Hit-area kinds read here: 1 is a list card, 2 a button, 3 the play control, and 7 the footer
     * controls, where index 1 is the main action and 2 is close.
     */
    private void hovers() {
        int id = v.alvo(v.mx, v.my);
        int tipo = id >= 0 ? v.atipo[id] : 0;
        int ind = id >= 0 ? v.aind[id] : -1;
        // Bounded by both lists, since hoverItem has its own fixed length.
        for (int k = 0; k < v.cartoes.size() && k < v.hoverItem.length; k++)
            v.hoverItem[k] = anda(v.hoverItem[k], tipo == 1 && ind == k);
        for (int k = 0; k < v.hoverBotao.length; k++)
            v.hoverBotao[k] = anda(v.hoverBotao[k], tipo == 2 && ind == k);
        v.hoverPlay = anda(v.hoverPlay, tipo == 3);
        v.hoverEnter = anda(v.hoverEnter, tipo == 7 && ind == 1);
        v.hoverEsc = anda(v.hoverEsc, tipo == 7 && ind == 2);
    }

    /**
     * Eases a hover value 30% toward its target each frame and snaps to it within 0.01; going from
     * 0 toward 1 gives 0.3, 0.51, 0.657 and so on.
     */
    private float anda(float atual, boolean alvo) {
        float f = alvo ? 1f : 0f;
        if (v.reduzido) return f;
        atual += (f - atual) * 0.3f;
        return Math.abs(atual - f) < 0.01f ? f : atual;
    }

    /**
     * Only the left button acts, and the event is always reported as handled. Errors are logged
     * without the stack trace and swallowed.
     */
    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        if (botao != 0 || fechar) return true;
        try {
            int id = v.alvo((int) Math.floor(mx / escala), (int) Math.floor(my / escala));
            if (id < 0) return true;
            switch (v.atipo[id]) {
                case 1 -> {
                    // The click sound plays only when a different card is picked.
                    if (v.aind[id] != v.sel) som();
                    selecionar(v.aind[id]);
                }
                case 2 -> acionar(v.aind[id]);
                case 3 -> {
                    som();
                    // The play control sends a trailer decision with no button index.
                    executar(new NovidadesAba.Decisao(NovidadesAba.Efeito.TRAILER, ""), -1);
                }
                // Kind 4 areas carry their link address in aval.
                case 4 -> link(v.aval[id]);
                case 7 -> {
                    if (v.aind[id] == 2) {
                        som();
                        m_7379_();
                    } else if (v.aind[id] == 1) {
                        principal();
                    }
                }
                default -> {
                }
            }
        } catch (Throwable t) {
            LOG.warn("[Novidades] clique na aba: {}", t.toString());
        }
        return true;
    }

    /**
     * Classifies the pointer by every hit area it lies in: kinds 5 and 1 count as the list, kinds
     * 6 and 4 as the text. Text wins when both match. One wheel notch moves the text 20 units or
     * the list 33, clamped to the maxima stored in v.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int x = (int) Math.floor(mx / escala);
        int y = (int) Math.floor(my / escala);
        boolean naLista = false, noTexto = false;
        for (int k = 0; k < v.na; k++) {
            if (x >= v.ax[k] && x < v.ax[k] + v.aw[k] && y >= v.ay[k] && y < v.ay[k] + v.ah[k]) {
                if (v.atipo[k] == 5 || v.atipo[k] == 1) naLista = true;
                if (v.atipo[k] == 6 || v.atipo[k] == 4) noTexto = true;
            }
        }
        // fora de qualquer área, o lado direito rola o texto
        if (!naLista && !noTexto && x >= L.hx) noTexto = true;
        if (noTexto && v.textoRolagemMax > 0)
            v.rolagemTexto = Math.max(0, Math.min(v.textoRolagemMax, v.rolagemTexto - (int) Math.round(delta * 20.0)));
        else if (naLista && v.listaRolagemMax > 0)
            v.rolagemLista = Math.max(0, Math.min(v.listaRolagemMax, v.rolagemLista - (int) Math.round(delta * 33.0)));
        return true;
    }

    /**
     * Key codes are GLFW values. Once a close is requested, keys fall through to the base screen.
     */
    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        if (fechar) return super.m_7933_(tecla, scan, mods);
        int n = v.botoes.size();
        switch (tecla) {
            case 32, 257, 335 -> { // espaço, enter, enter do teclado numérico
                try {
                    if (v.foco >= 0 && v.foco < n) acionar(v.foco);
                    else principal();
                } catch (Throwable t) {
                    LOG.warn("[Novidades] ação da aba: {}", t.toString());
                }
            }
            case 258 -> { // tab; com shift volta
                if (n > 0) {
                    boolean volta = (mods & 1) != 0;
                    // Focus cycles through -1 (no focus) and the buttons. With 3 buttons, Tab goes
                    // -1, 0, 1, 2, -1 and Shift+Tab goes -1, 2, 1, 0, -1.
                    v.foco = volta ? (v.foco < 0 ? n - 1 : v.foco - 1) : (v.foco + 1 >= n ? -1 : v.foco + 1);
                }
            }
            case 262 -> { // seta direita
                if (n > 0) v.foco = Math.min(n - 1, v.foco + 1);
            }
            case 263 -> { // seta esquerda
                // Left from the first button drops focus to none instead of wrapping around.
                if (n > 0) v.foco = v.foco <= 0 ? -1 : v.foco - 1;
            }
            case 264 -> mover(1); // seta abaixo
            case 265 -> mover(-1); // seta acima
            // The page keys scroll the text by 40 units toward 0 or textoRolagemMax.
            case 266 -> v.rolagemTexto = Math.max(0, v.rolagemTexto - 40); // page up
            case 267 -> v.rolagemTexto = Math.min(v.textoRolagemMax, v.rolagemTexto + 40); // page down
            // Home and End step by the full list size, so the clamp in mover lands on the first or
            // last card.
            case 268 -> mover(-v.cartoes.size()); // home
            case 269 -> mover(v.cartoes.size()); // end
            default -> {
                return super.m_7933_(tecla, scan, mods);
            }
        }
        return true;
    }

    /**
     * Moves the selection by a clamped step and plays the sound only when the card actually
     * changes.
     */
    private void mover(int passo) {
        if (v.cartoes.isEmpty()) return;
        int alvo = Math.max(0, Math.min(v.cartoes.size() - 1, v.sel + passo));
        if (alvo != v.sel) {
            som();
            selecionar(alvo);
        }
    }

    /**
     * The main action is the first button if there is one, otherwise the trailer when the card has
     * one; with neither, nothing happens.
     */
    private void principal() {
        if (!v.botoes.isEmpty()) {
            acionar(0);
        } else if (v.temPlay) {
            som();
            executar(new NovidadesAba.Decisao(NovidadesAba.Efeito.TRAILER, ""), -1);
        }
    }

    /**
     * Out-of-range indices, such as a focus of -1, are ignored.
     */
    private void acionar(int i) {
        if (i < 0 || i >= v.botoes.size()) return;
        som();
        NovidadesAba.Botao b = v.botoes.get(i);
        executar(b.decisao(), b.indice());
    }

    /**
     * Carries out a decision for the selected card. Cases that need a connection or a target show
     * the unavailable notice instead.
     */
    private void executar(NovidadesAba.Decisao d, int indiceBotao) {
        Minecraft mc = Minecraft.m_91087_();
        NovidadesAba.Cartao n = v.cartoes.isEmpty() ? null : v.cartoes.get(v.sel);
        switch (d.efeito()) {
            case NADA -> avisar("dmz_novidades.aba.aviso.indisponivel");
            case LINK -> link(d.valor());
            // Trailer and command both close this screen first, then send a chat command through
            // the server connection. Without a connection they only show a warning.
            case TRAILER -> {
                ClientPacketListener conexao = mc.m_91403_();
                if (conexao == null) {
                    avisar("dmz_novidades.aba.aviso.indisponivel");
                    return;
                }
                mc.m_91152_(null);
                conexao.m_246623_("novidades trailer");
            }
            case CARTAO -> {
                // Jumps to another card in the current list by its id.
                int indice = lista.indice(d.valor());
                if (indice >= 0) selecionar(indice);
                else avisar("dmz_novidades.aba.aviso.indisponivel");
            }
            case TELA -> abrirAba(d.valor());
            case COMANDO -> {
                ClientPacketListener conexao = mc.m_91403_();
                if (conexao == null) {
                    avisar("dmz_novidades.aba.aviso.indisponivel");
                    return;
                }
                mc.m_91152_(null);
                conexao.m_246623_(d.valor());
            }
            case SERVIDOR -> {
                // Server actions identify the card by its id plus the button's index.
                if (n != null) NovidadesAba.acaoServidor(n.id(), indiceBotao);
            }
            default -> {
            }
        }
    }

    /**
     * The target is either NATAL or a menu tab name, optionally followed by '/' and a sub-route. A
     * target of the form TAB/route tries the route first, then falls back to the tab's screen.
     */
    private void abrirAba(String atrib) {
        try {

            if ("NATAL".equals(atrib)) {
                if (!NatalClienteMenu.mostraFloco()) {
                    avisar("dmz_novidades.aba.aviso.indisponivel");
                    return;
                }
                Minecraft.m_91087_().m_91152_(new NatalCofreTela(this));
                return;
            }

            int b = atrib.indexOf('/');
            String sub = b < 0 ? "" : atrib.substring(b + 1);

            // An unknown tab name makes valueOf throw; the outer catch turns that into a logged
            // warning and the unavailable notice.
            BaseMenuScreen.MenuTabId aba = BaseMenuScreen.MenuTabId.valueOf(b < 0 ? atrib : atrib.substring(0, b));
            boolean visivel = true;
            // If the visibility check throws, the tab is treated as visible.
            try {
                visivel = MenuNavegacao.visivel(aba);
            } catch (Throwable ignored) {
            }
            if (!visivel) {
                avisar("dmz_novidades.aba.aviso.indisponivel");
                return;
            }

            // A sub-route that Navegar handles ends here; otherwise the tab's main screen opens.
            if (!sub.isEmpty() && Navegar.abrir(sub, this)) return;

            Screen tela = BaseMenuScreen.telaPara(aba);
            if (tela == null) {
                avisar("dmz_novidades.aba.aviso.indisponivel");
                return;
            }

        Minecraft.m_91087_().m_91152_(tela);
        } catch (Throwable t) {
            LOG.warn("[Novidades] a aba {} não abriu: {}", atrib, t.toString());
            avisar("dmz_novidades.aba.aviso.indisponivel");
        }
    }

    /**
     * Only addresses accepted by MarkdownSimples.linkSeguro reach the confirmation; any other
     * address shows the link notice. Whatever the answer, the callback returns to this same
     * screen, which runs setup again.
     */
    private void link(String u) {
        String ok = MarkdownSimples.linkSeguro(u);
        if (ok == null) {
            avisar("dmz_novidades.aba.aviso.link");
            return;
        }
        som();
        // Marks the coming removal as temporary so the open reference and the image textures
        // survive it.
        paraLink = true;
        Minecraft.m_91087_().m_91152_(new ConfirmLinkScreen(sim -> {
            if (sim) {
                try {
                    Util.m_137581_().m_137646_(ok);
                } catch (Throwable t) {
                    LOG.warn("[Novidades] link não abriu: {}", t.toString());
                }
            }
            Minecraft.m_91087_().m_91152_(this);
        }, ok, false));
    }

    /**
     * Shows a translated notice for 2.5 s; a new notice replaces the old one and restarts the
     * timer.
     */
    private void avisar(String chave) {

        v.aviso = I18n.m_118938_(chave);
        avisoAte = Util.m_137550_() + 2500L;
    }

    /**
     * Sound failures are caught and ignored, so a click sound can never stop an action.
     */
    private void som() {
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1f));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Carries out a pending close only while this is still the current screen, clearing the flag
     * first.
     */
    @Override
    public void m_86600_() {
        if (fechar && Minecraft.m_91087_().f_91080_ == this) {
            fechar = false;
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * With doV set and CantoCabecalho.voltar returning true, the close is taken over and this
     * screen stays.
     */
    @Override
    public void m_7379_() {
        if (doV && CantoCabecalho.voltar()) return;
        super.m_7379_();
    }

    /**
     * Leaving for the link confirmation keeps everything. Any other removal forgets the open
     * instance, if it is still this one, and releases the shared image textures.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        if (paraLink) return;
        if (aberta == this) aberta = null;

        try {
            NovidadesImagens.soltarTexturas();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The game keeps running while the panel is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Escape closes the screen through the close method above.
     */
    @Override
    public boolean m_6913_() {
        return true;
    }

    /**
     * Connects the painter to NovidadesImagens: it reports loading state and draws a fetched image
     * into a rectangle.
     */
    private static final class ImagensJogo implements NovidadesTelaPintor.Imagens {
        /**
         * True only for a non-empty key whose image is still loading; errors count as not loading.
         */
        @Override
        public boolean carregando(String json) {
            try {
                return json != null && !json.isEmpty() && NovidadesImagens.estado(json) == NovidadesImagens.Estado.CARREGANDO;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Draws the image for clube cover-fitted into an imgLogo by imgAlturaImagem rectangle,
         * with stepped corners and vertical clipping. False means there is nothing usable to draw.
         * True means handled, including when the image is invisible or fully clipped.
         */
        @Override
        public boolean cobrir(Pincel pr, String clube, int x, int y, int imgLogo, int imgAlturaImagem, int raio,
                              int topoClip, int baseClip, float alfa) {
            if (clube == null || clube.isEmpty() || imgLogo <= 0 || imgAlturaImagem <= 0) return false;
            if (!(pr instanceof PincelGui pg)) return false;
            NovidadesImagens.Pronta pronta = NovidadesImagens.obter(clube);
            if (pronta == null || pronta.textura() == null || pronta.largura() <= 0 || pronta.altura() <= 0) return false;

            int a = Math.round(255f * Math.max(0f, Math.min(1f, alfa * pr.alfa())));
            if (a < 2 || y + imgAlturaImagem <= topoClip || y >= baseClip) return true;

            // Cover fit scales the image so it fills both sides, then crops around the centre.
            // Example: a 100x50 box and a 200x200 image give aspRec 2 and aspImg 1, so escala =
            // 100/200 = 0.5, cw = 200, cu = 0 and cv = (200 - 100)/2 = 50; image rows 50 to 150
            // are shown.
            float aspRec = (float) imgLogo / imgAlturaImagem;
            float aspImg = (float) pronta.largura() / pronta.altura();
            float escala = aspImg > aspRec ? imgAlturaImagem / (float) pronta.altura() : imgLogo / (float) pronta.largura();
            float cw = imgLogo / escala;
            float cu = (pronta.largura() - cw) / 2f;
            float cv = (pronta.altura() - imgAlturaImagem / escala) / 2f;

            GuiGraphics g = pg.g;
            g.m_280262_();
            RenderSystem.setShaderTexture(0, pronta.textura());
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // Corner size is capped at half the shorter side. Each of the rr top rows starts rr-k
            // pixels in from the left, and each bottom row stops rr-k short of the right, stepping
            // off the top-left and bottom-right corners. With rr 3, the top rows are inset by 3, 2
            // and 1.
            int rr = Math.max(0, Math.min(raio, Math.min(imgLogo, imgAlturaImagem) / 2));
            for (int k = 0; k < rr; k++) {
                faixa(bb, m, x + rr - k, y + k, x + imgLogo, y + k + 1, topoClip, baseClip, x, y, escala, cu, cv,
                        pronta.largura(), pronta.altura(), a);
                faixa(bb, m, x, y + imgAlturaImagem - k - 1, x + imgLogo - rr + k, y + imgAlturaImagem - k, topoClip, baseClip,
                        x, y, escala, cu, cv, pronta.largura(), pronta.altura(), a);
            }
            // The middle band between the corner rows spans the full width.
            faixa(bb, m, x, y + rr, x + imgLogo, y + imgAlturaImagem - rr, topoClip, baseClip, x, y, escala, cu, cv,
                    pronta.largura(), pronta.altura(), a);
            BufferUploader.m_231202_(bb.m_231175_());
            return true;
        }


        /**
         * Adds one textured quad for the strip x1..x2 by y1..y2, clipped vertically to
         * clipTopo..clipBase, with UVs mapped back through the crop offset and scale. The last two
         * size parameters receive the texture's pixel width and height.
         */
        private static void faixa(BufferBuilder bb, Matrix4f m, int x1, int y1, int x2, int y2, int clipTopo,
                                  int clipBase, int logMinX, int logMinY, float escala, float cu, float cv,
                                  float imgLogo, float imgAlturaImagem, int alfa) {
            int yy1 = Math.max(y1, clipTopo), yy2 = Math.min(y2, clipBase);
            // An empty strip still emits four fully transparent vertices at one point, so every
            // call adds exactly four vertices and the QUADS buffer stays aligned.
            if (yy2 <= yy1 || x2 <= x1) {
                bb.m_252986_(m, logMinX, logMinY, 0f).m_7421_(0f, 0f).m_6122_(255, 255, 255, 0).m_5752_();
                bb.m_252986_(m, logMinX, logMinY, 0f).m_7421_(0f, 0f).m_6122_(255, 255, 255, 0).m_5752_();
                bb.m_252986_(m, logMinX, logMinY, 0f).m_7421_(0f, 0f).m_6122_(255, 255, 255, 0).m_5752_();
                bb.m_252986_(m, logMinX, logMinY, 0f).m_7421_(0f, 0f).m_6122_(255, 255, 255, 0).m_5752_();
                return;
            }
            // Example with escala 0.5, cu 0 and a 200-wide texture: a screen x 10 units past the
            // left edge maps to texel 20, so u = 0.1.
            float u1 = (cu + (x1 - logMinX) / escala) / imgLogo, u2 = (cu + (x2 - logMinX) / escala) / imgLogo;
            float v1 = (cv + (yy1 - logMinY) / escala) / imgAlturaImagem, v2 = (cv + (yy2 - logMinY) / escala) / imgAlturaImagem;
            bb.m_252986_(m, x1, yy1, 0f).m_7421_(u1, v1).m_6122_(255, 255, 255, alfa).m_5752_();
            bb.m_252986_(m, x1, yy2, 0f).m_7421_(u1, v2).m_6122_(255, 255, 255, alfa).m_5752_();
            bb.m_252986_(m, x2, yy2, 0f).m_7421_(u2, v2).m_6122_(255, 255, 255, alfa).m_5752_();
            bb.m_252986_(m, x2, yy1, 0f).m_7421_(u2, v1).m_6122_(255, 255, 255, alfa).m_5752_();
        }
    }
}
