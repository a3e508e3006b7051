/*
 * Replaces the vanilla chat screen with a tabbed panel that is rebuilt on every draw. The draw
 * recomputes geometry from the chat options, then draws the tabs or the search strip, the filtered
 * message list scaled around its bottom edge, optional quick replies, the input box with its
 * destination pill, and popups at higher Z. While drawing, it records hit rectangles (tabs, visual
 * rows, quick replies, conversations, the resize corner, the icon cluster) in fields, and the
 * mouse handlers test against them, so a click always resolves against the most recent frame.
 * Typed text is routed to a channel command from a typed prefix or the active tab, and the pill
 * predicts that same destination. Scrolling keeps a target value that the draw clamps and eases
 * toward, so the input handlers only move the target.
 */
package com.dragonminez.champions.chat.cliente;

import com.dragonminez.champions.chat.comum.ChatCanal;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.BarraRolagem;
import com.dragonminez.mixin.client.ChatScreenAccessor;
import com.dragonminez.mixin.client.CommandSuggestionsAccessor;
import com.dragonminez.mixin.client.SuggestionsListAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * O chat intra-jogo, reescrito: abas, roteamento, busca, clique em nome/URL, menu de contexto,
 * autocompletar de @menção, conversas, respostas rápidas e contagem de não-lidas.
 *
 * Escala independente: a lista é desenhada numa matriz ×escala ancorada na base. Larguras e
 * coordenadas de clique seguem a mesma escala. Sugestões ficam acima da base via translação Z dedicada.
 */
public class ChampionsChatScreen extends ChatScreen {

    /**
     * IN_H and TAB_H are the heights of the input box and the tab row, and BASE is the gap left
     * under the input box. The Z offsets stack the layers: options panel lowest, then the
     * suggestion and autocomplete popups, then the context menu on top.
     */
    static final int IN_H = 14, TAB_H = 14, BASE = 40,
            Z_OPCOES = 150, Z_POPUP = 200, Z_MENU = 300;

    /**
     * Taken when the screen instance is built; the draw turns the elapsed time into a 120 ms fade
     * and slide-in, so every newly opened screen replays the entry animation.
     */
    private final long abertaEm = System.currentTimeMillis();

    /** geometria no frame; escala com o usuário, largura com a escala. */
    int px, pw, inY, listX, listY, listW, listH, headY, panY;
    /**
     * Set by geometria; the draw, estiloSob, sobreSelo and vazamentos all wrap at conteudoW - 6,
     * so hit tests see the same rows that were drawn.
     */
    int conteudoW;
    /**
     * Never below 0.3 after geometria, so the many divisions by escala (click offsets, page size,
     * resize) never divide by zero.
     */
    float escala = 1f;
    /**
     * Both are measured in scaled units upward from the bottom of the list; 0 means pinned to the
     * newest line. Handlers move only rolagemAlvo, and the draw clamps it and eases rolagem toward
     * it.
     */
    float rolagem, rolagemAlvo;

    /** barra de rolagem arrastável da lista. */
    final BarraRolagem barra = new BarraRolagem();
    /**
     * The bar measures its value from the top while rolagem is measured from the bottom, so press
     * and drag convert with barraMax - value in both directions; it holds the maxRol of the last
     * draw that could scroll.
     */
    float barraMax;
    /**
     * Id of the newest filtered line at the moment the target scroll was at the bottom; any line
     * with a larger id counts toward the "N novas" pill.
     */
    long ultimoIdNoFim;

    /** abas{x,y,w,h} e a ordem visual delas (= ordem dos canais visíveis). */
    final List<int[]> abasRect = new ArrayList<>();
    /**
     * Index i of abasOrdem is the channel of rectangle i in abasRect; both are cleared by
     * desenharBusca, so no tab can be clicked while the search strip covers the row.
     */
    final List<ChatCanal> abasOrdem = new ArrayList<>();

    /** linhas desenhadas (para hover/clique): {linha, visualIdx, x, y, w, xTexto}. */
    public record Desenhada(ChatLinha linha, int visual, int x, int y, int w, int textoX) {}

    /**
     * One entry per visual row, not per message, with y already converted to screen pixels;
     * rebuilt by desenharLista on each draw.
     */
    final List<Desenhada> desenhadas = new ArrayList<>();

    /**
     * redimensionando is set by a press on the corner and cleared on release; in between, every
     * drag writes the chat width and height options.
     */
    boolean opcoesAbertas, redimensionando;
    EditBox busca;
    /**
     * autoSel indexes the @-autocomplete candidates; the draw clamps it to the current list and
     * the arrow keys wrap it.
     */
    int arrastando = -1, autoSel;
    /**
     * Corner icon position from the last draw; the click test uses a 10x10 box starting 2 px up
     * and left of it.
     */
    int cantoX, cantoY;

    /** Lista de sugestões de comando cujo retângulo já foi erguido. */
    CommandSuggestions.SuggestionsList listaErguida;

    /**
     * The initial text goes to the superclass unchanged.
     */
    public ChampionsChatScreen(String inicial) {
        super(inicial);
    }

    /**
     * The command suggestions object is read through the ChatScreen accessor on every use instead
     * of being cached.
     */
    CommandSuggestions sugestoes() {
        return ((ChatScreenAccessor) this).dmz$getCommandSuggestions();
    }

    /**
     * After the superclass setup, builds the search box in the hidden state that alternarBusca
     * uses for a closed search, computes geometry and places the input box before anything reads
     * them, then calls ChatCliente.vista for the active tab.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        busca = new EditBox(f_96547_, 0, 0, 120, 10, Component.m_237119_());
        busca.m_94182_(false);
        busca.m_94199_(48);
        busca.m_94194_(false);
        geometria();
        posicionarCaixa();
        ChatCliente.vista(ChatCliente.abaAtiva());
    }

    /**
     * The override above replaces busca with a new, empty box, so the search text is copied out
     * before the superclass call and written back after it; when busca does not exist yet, an
     * empty string is carried instead.
     */
    @Override
    public void m_6574_(Minecraft mc, int w, int h) {
        String b = busca == null ? "" : busca.m_94155_();
        super.m_6574_(mc, w, h);
        if (busca != null) busca.m_94144_(b);
    }

    // geometria ----------------------------------------------------------------------------------

    /** Recalcula a geometria do painel a partir das opções de chat do vanilla. */
    void geometria() {
        // Worked example with screen height 240, chat height option 1, scale 1 and no quick
        // replies: inY = 240 - 40 - 14 = 186, alturaFoco = 180, listH is clamped to 186 - 3 - 0 -
        // 14 - 10 = 159, listY = 24, headY = 8, panY = 6.
        Minecraft mc = f_96541_;
        escala = (float) Math.max(0.3, mc.f_91065_.m_93076_().m_93815_());
        // cw is the chat width in unscaled units, at least 120; the panel is that width times the
        // scale plus 12, never under 220 and never wider than the screen minus 4. For example, cw
        // 320 at scale 1 gives pw 332 and conteudoW (332 - 14) / 1 = 318.
        int cw = Math.max(120, mc.f_91065_.m_93076_().m_93813_());
        px = 2;
        pw = Math.min(f_96543_ - 4, Math.max(220, Math.round(cw * escala) + 12));
        /** largura do conteúdo em unidades da matriz escalada. */
        conteudoW = Math.max(60, Math.round((pw - 14) / escala));
        inY = f_96544_ - BASE - IN_H;
        // The quick-reply row reserves 15 px above the input box only while extra flag 2 is on;
        // desenharRapidas draws inside that gap.
        int rapidas = ChatCliente.extra(2) ? 15 : 0;
        int alturaFoco = Math.round(chatAlturaAberta() * escala);
        // The list height comes from the option, scaled, and is clamped to what fits between the
        // tabs and the input; on very short screens both bounds are 40, so the list can run above
        // the top edge.
        listH = Mth.m_14045_(alturaFoco, 40, Math.max(40, inY - 3 - rapidas - TAB_H - 10));
        listY = inY - 3 - rapidas - listH;
        listX = px + 6;
        listW = pw - 12;
        headY = listY - TAB_H - 2;
        /** o fundo do painel começa logo acima das abas. */
        panY = headY - 2;
    }

    /**
     * Maps the 0..1 option onto 20..180 unscaled units (floored); the resize drag writes the same
     * option back with the inverse (units - 20) / 160.
     */
    static int chatAlturaAberta() {
        double v = Minecraft.m_91087_().f_91066_.m_232117_().m_231551_();
        return Mth.m_14107_(v * 160.0 + 20.0);
    }

    /** O campo fica dentro da caixa, entre a pílula do modo e o cluster de ícones à direita. */
    void posicionarCaixa() {
        // The pill width depends on destino, which changes while the user types a prefix, so the
        // input field is moved and resized on every draw.
        int pilula = pilulaLargura();
        f_95573_.m_252865_(px + 4 + pilula + 5);
        f_95573_.m_253211_(inY + 3);
        // The field width is what remains after the pill, 9 px of padding and the 32 px icon
        // cluster plus a 6 px margin, never under 40.
        f_95573_.m_93674_(Math.max(40, pw - pilula - 9 - 32 - 6));
    }

    /**
     * How far the vanilla suggestions must rise to sit above the panel's input box. With height
     * 240 and inY 186 it gives 240 - 14 - 186 = 40; it is never negative.
     */
    int ergueSugestoes() {
        return Math.max(0, f_96544_ - TAB_H - inY);
    }

    /**
     * Sobe o retângulo da lista de sugestões vanilla para acima da caixa do painel; cada lista é
     * erguida uma só vez. Falhas do accessor são ignoradas.
     */
    void erguerSugestoes() {
        // The accessors come from mixins; if they fail at run time or at link time, the list
        // simply stays where vanilla put it.
        try {
            CommandSuggestions.SuggestionsList l = ((CommandSuggestionsAccessor) sugestoes()).dmz$getSuggestions();
            // The identity check against listaErguida limits the lift to once per list object;
            // without it, each frame would push the same rectangle another ergueSugestoes()
            // higher.
            if (l == null || l == listaErguida) return;
            Rect2i r = ((SuggestionsListAccessor) l).dmz$getRect();
            r.m_173054_(r.m_110086_() - ergueSugestoes());
            listaErguida = l;
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    // destino / roteamento -----------------------------------------------------------------------

    /** Canal + quem (extra) que o campo está digitando agora; comando vai bruto. */
    record Destino(ChatCanal canal, String extra, boolean comando) {}

    /**
     * A typed prefix wins over the tab. "!" always means global. For "/w Name hi" the command
     * token is matched in lower case, but the recipient is taken from the original text so its
     * case is kept. An unknown slash command gives SISTEMA with comando set, and the pill then
     * shows "/". Without a prefix the tab decides, and CLA or COMERCIO get the marker extra "?"
     * when the server's command tree lacks the matching command.
     */
    Destino destino() {
        String t = f_95573_.m_94155_();
        String low = t.toLowerCase(Locale.ROOT);
        if (t.startsWith("!")) return new Destino(ChatCanal.GLOBAL, "!", false);
        if (low.startsWith("/")) {
            // A split limit of 3 keeps the message body in one piece; only the command token and
            // the first argument are ever read.
            String[] p = low.split(" ", 3);
            return switch (p[0].substring(1)) {
                case "g", "globalchat", "global" -> new Destino(ChatCanal.GLOBAL, "/g", false);
                case "l", "local" -> new Destino(ChatCanal.LOCAL, "/l", false);
                case "c", "cla", "clã", "clanchat" -> new Destino(ChatCanal.CLA, "/c", false);
                // The trade destination keeps the typed token itself as its extra, e.g. "/co".
                case "comercio", "comércio", "co" -> new Destino(ChatCanal.COMERCIO, p[0], false);
                case "tell", "w", "msg", "pm", "whisper" -> new Destino(ChatCanal.PRIVADO,
                        p.length > 1 ? t.split(" ", 3)[1] : "", false);
                // Reply shows the current conversation partner, or the literal "/r" when there is
                // none.
                case "r", "reply", "responder" -> new Destino(ChatCanal.PRIVADO,
                        ChatCliente.par() == null ? "/r" : ChatCliente.par(), false);
                case "sc", "staffchat", "st" -> new Destino(ChatCanal.STAFF, "/sc", false);
                default -> new Destino(ChatCanal.SISTEMA, "/", true);
            };
        }
        return switch (ChatCliente.abaAtiva()) {
            case GLOBAL -> new Destino(ChatCanal.GLOBAL, null, false);
            case LOCAL -> new Destino(ChatCanal.LOCAL, null, false);
            case CLA -> new Destino(ChatCanal.CLA, temComando("c") ? null : "?", false);
            case COMERCIO -> new Destino(ChatCanal.COMERCIO, temComando("comercio") ? null : "?", false);
            case PRIVADO -> new Destino(ChatCanal.PRIVADO, ChatCliente.par(), false);
            case STAFF -> new Destino(ChatCanal.STAFF, null, false);
            default -> new Destino(ChatCliente.canalPadrao(), null, false);
        };
    }

    /**
     * Looks for a top-level literal in the client's Brigadier command tree; it is false while
     * there is no connection.
     */
    boolean temComando(String nome) {
        ClientPacketListener con = f_96541_.m_91403_();
        return con != null && con.m_105146_().getRoot().getChild(nome) != null;
    }

    /** Prefixa a mensagem com o comando do canal da aba ativa; texto que já começa com "/" vai como está. */
    String rotear(String t) {
        if (t.startsWith("/")) return t;
        if (t.startsWith("!")) return "/g " + t.substring(1);
        return switch (ChatCliente.abaAtiva()) {
            case GLOBAL -> "/g " + t;
            case LOCAL -> temComando("l") ? "/l " + t : t;
            case CLA -> temComando("c") ? "/c " + t : t;
            case COMERCIO -> temComando("comercio") ? "/comercio " + t : t;
            case PRIVADO -> ChatCliente.par() != null ? "/msg " + ChatCliente.par() + " " + t : "/r " + t;
            case STAFF -> "/sc " + t;
            default -> t;
        };
    }

    /**
     * Translated display name from the channel's lang key; rotuloAba and the pill upper-case it.
     */
    String nomeCanal(ChatCanal c) {
        return Component.m_237115_(c.chaveLang()).getString();
    }

    /** Lado do ícone de um canal: o glifo da fonte quando tem um, senão o contorno de 7px. */
    static int ladoIcone(ChatCanal c) {
        // The -0.001 keeps a size that should be whole, but carries float error such as 8.0000001,
        // from rounding up to an extra pixel.
        return ChatDesenho.glyphDoCanal(c) != null
                ? (int) Math.ceil(ChatDesenho.ladoGlyphGui(8f, 9f) - 0.001) : 7;
    }

    /** Ícone do canal: o glifo da fonte quando há um, senão o contorno branco recolorido. */
    void iconeCanal(GuiGraphics g, ChatCanal c, int x, float yCentro, int cor, boolean apagado) {
        // A glyph is tinted grey when apagado and white otherwise; the 7 px fallback outline uses
        // cor and is centred by subtracting half its height, 3.5.
        String gl = ChatDesenho.glyphDoCanal(c);
        if (gl != null) {
            ChatDesenho.glyph(g, f_96547_, gl, x, yCentro, 8f, 9f, apagado ? 0xFF9AA4AE : 0xFFFFFFFF);
        } else {
            ChatDesenho.icone(g, ChatDesenho.iconeDaAba(c), x, Math.round(yCentro - 3.5f), cor, 1f);
        }
    }

    /** Largura ocupada pelo ícone + respiro até o texto. */
    int pilulaTexto(Destino d) {
        // Commands have no icon, so the text starts at a fixed 7 px; otherwise 5 px of padding,
        // the icon side and 3 px of space.
        return d.comando() ? 7 : 5 + ladoIcone(d.canal()) + 3;
    }

    /**
     * Example: an outline icon (7) and a label 30 px wide give 5 + 7 + 3 - 1 + 30 + 6 = 50; a
     * non-command extra adds its width plus 2, and the result is capped at 150 so a long recipient
     * cannot push the field off the box.
     */
    int pilulaLargura() {
        Destino d = destino();
        String rot = d.comando() ? "/" : nomeCanal(d.canal()).toUpperCase(Locale.ROOT);
        int w = pilulaTexto(d) - 1 + f_96547_.m_92852_(ChatDesenho.ui(rot)) + 6;
        if (d.extra() != null && !d.comando()) w += f_96547_.m_92895_(" " + d.extra()) + 2;
        return Math.min(w, 150);
    }

    /** Envia o texto da caixa roteado pela aba ativa e fecha a tela. */
    void enviar() {
        // Empty text after the superclass normalisation only closes the screen; nothing is routed
        // or sent.
        String digitado = m_232706_(f_95573_.m_94155_());
        if (digitado.isEmpty()) {
            f_96541_.m_91152_(null);
            return;
        }
        // Routing uses the tab at the moment of sending, and the unrouted text, not the prefixed
        // command, is passed to the chat component.
        String saida = rotear(digitado);
        ChatCliente.enviouDaAba(ChatCliente.abaAtiva());
        f_96541_.f_91065_.m_93076_().m_93783_(digitado);
        // enviouSimples is reported only when routing left the text as plain chat, i.e. no channel
        // command was added.
        if (!saida.startsWith("/")) ChatCliente.enviouSimples();
        m_241797_(saida, false);
        f_96541_.m_91152_(null);
    }

    /**
     * Same routing and bookkeeping as enviar, but the screen stays open and the phrase is not
     * passed to the chat component.
     */
    void enviarRapida(String frase) {
        String saida = rotear(frase);
        ChatCliente.enviouDaAba(ChatCliente.abaAtiva());
        if (!saida.startsWith("/")) ChatCliente.enviouSimples();
        m_241797_(saida, false);
    }

    // desenho do painel --------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Order matters: geometry and the field position must be current before anything is drawn
        // or hit-tested, the suggestions are lifted before they are drawn, and the glyph registry
        // is emptied so this frame fills it again.
        geometria();
        posicionarCaixa();
        erguerSugestoes();
        ChatDesenho.GLYPHS_DESENHADOS.clear();
        long agora = System.currentTimeMillis();
        boolean reduzido = ChatDesenho.reduzido();
        // entra runs from 0 to 1 over the first 120 ms and sobe from 4 px down to 0 on an ease-out
        // curve; with reduced motion both start at their end values.
        float entra = reduzido ? 1f : Mth.m_14036_((agora - abertaEm) / 120f, 0f, 1f);
        int sobe = reduzido ? 0 : Math.round(4 * (1f - ChatDesenho.easeOut(entra)));

        // Everything up to the matching pop is offset by sobe; the input field, hint, suggestions
        // and menus are drawn after the pop.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, sobe, 0); /** a folha toda sobe junto: fundo, linhas, caixa. */

        ChatCanal aba = ChatCliente.abaAtiva();
        int acc = aba.cor;
        float op = ChatOpcoes.get().opacidade;
        // The panel bottom is the bottom edge of the input box, matching fundoPainel().
        int fundo = inY + IN_H;
        /** fundo do painel, com a opacidade das opções. */
        ChampionsMenuTheme.plate(g, px, panY, pw, fundo - panY, 4,
                ChampionsMenuTheme.alpha(0xFF0B131C, op * entra));
        /** bordas na cor da aba: topo, ponta mais forte à esquerda e traço lateral. */
        g.m_280509_(px + 8, panY, px + pw - 4, panY + 1, ChampionsMenuTheme.alpha(acc, 0.30f * entra));
        g.m_280509_(px + 5, panY, px + 40, panY + 1, ChampionsMenuTheme.alpha(acc, 0.85f * entra));
        g.m_280509_(px, panY + 6, px + 1, panY + 30, ChampionsMenuTheme.alpha(acc, 0.7f * entra));
        /** degradê suave da cor da aba no topo do painel. */
        g.m_280024_(px + 1, panY + 1, px + pw - 1, listY - 2,
                ChampionsMenuTheme.alpha(acc, 0.08f * entra), ChampionsMenuTheme.alpha(acc, 0f));

        // The search strip replaces the tab row only while search is active and extra flag 64 is
        // on; otherwise the tabs are redrawn, which also rebuilds the tab hit rectangles.
        if (buscaAtiva && ChatCliente.extra(64)) desenharBusca(g);
        else desenharAbas(g, mx, my);

        // A faint separator line between the header and the list.
        g.m_280509_(px + 4, listY - 2, px + pw - 4, listY - 1, 0x22FFFFFF);
        desenharLista(g, mx, my, agora, reduzido);
        if (ChatCliente.extra(2)) desenharRapidas(g, mx, my);
        desenharCaixa(g, mx, my);

        // The corner position is stored during the draw, and the next press on it starts a resize.
        cantoX = px + pw - 8;
        cantoY = panY + 2;
        ChatDesenho.icone(g, ChatDesenho.IC_CANTO, cantoX, cantoY,
                (redimensionando || dentro(mx, my, cantoX - 2, cantoY - 2, 9, 9)) ? 0xFF94CFE2 : 0xFF4A5A68, 1f);

        // The floating conversation list is drawn only on the private tab.
        if (aba == ChatCanal.PRIVADO) desenharConversas(g, mx, my);

        g.m_280168_().m_85849_();

        /** campo, sugestões e menus por cima da folha toda. */
        f_95573_.m_88315_(g, mx, my, pt);
        // The hint is drawn only when the field is empty, after the field itself.
        if (f_95573_.m_94155_().isEmpty()) desenharDica(g);

        // The options panel uses the same slide offset as the sheet plus its own Z layer.
        if (opcoesAbertas) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, sobe, Z_OPCOES);
            ChatOpcoesPainel.desenhar(this, g, mx, my);
            g.m_280168_().m_85849_();
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, Z_POPUP);
        // When this call returns false, the list is drawn with an upward shift of
        // ergueSugestoes(), matching the rectangle lifted in erguerSugestoes.
        if (!sugestoes().m_280467_(g, mx, my)) {
            g.m_280168_().m_252880_(0, -ergueSugestoes(), 0);
            sugestoes().m_280123_(g);
        }
        g.m_280168_().m_85849_();
        if (ChatCliente.extra(1)) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, Z_POPUP);
            desenharAutocompletar(g, mx, my);
            g.m_280168_().m_85849_();
        }
        // While the context menu or the options panel is open, no hover tooltip is drawn.
        if (menu != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, Z_MENU);
            desenharMenu(g, mx, my);
            g.m_280168_().m_85849_();
        } else if (!opcoesAbertas) {
            desenharHover(g, mx, my);
        }
    }

    /** Dica do campo vazio: o canal (ou o destinatário) para onde a mensagem vai. */
    void desenharDica(GuiGraphics g) {
        // For a private destination with a recipient, the hint names the recipient; the "?" marker
        // on clan or trade swaps in the message for a missing command. The text is cut to the
        // field's width.
        Destino d = destino();
        String canal = nomeCanal(d.canal());
        String dica = d.canal() == ChatCanal.PRIVADO && d.extra() != null
                ? Component.m_237110_("chat.dragonminez.caixa.dica_privado", d.extra()).getString()
                : Component.m_237110_("chat.dragonminez.caixa.dica", canal).getString();
        if (d.canal() == ChatCanal.CLA && "?".equals(d.extra()))
            dica = Component.m_237115_("chat.dragonminez.caixa.sem_cla").getString();
        if (d.canal() == ChatCanal.COMERCIO && "?".equals(d.extra()))
            dica = Component.m_237115_("chat.dragonminez.caixa.sem_comercio").getString();
        int x = f_95573_.m_252754_();
        g.m_280056_(f_96547_, f_96547_.m_92834_(dica, f_95573_.m_5711_()), x, f_95573_.m_252907_(), 0xFF52606C, false);
    }

    // abas ---------------------------------------------------------------------------------------

    /** Ordem em que as abas perdem o rótulo escrito quando a fileira não cabe. */
    static final ChatCanal[] PERDE_ROTULO = {
            ChatCanal.SISTEMA, ChatCanal.TODOS, ChatCanal.STAFF, ChatCanal.PRIVADO,
            ChatCanal.CLA, ChatCanal.COMERCIO, ChatCanal.LOCAL, ChatCanal.GLOBAL};

    /** A aba sem rótulo sob o cursor, para mostrar o nome como dica. */
    ChatCanal abaSemNomeSob;
    /** pílula "N novas" clicável, ou null. */
    int[] pilulaNovas;

    /**
     * Tabs are laid out left to right in ChatCanal declaration order among the visible channels;
     * widths are measured first, then labels are dropped, then drawing records the rectangles.
     */
    void desenharAbas(GuiGraphics g, int mx, int my) {
        abasRect.clear();
        abasOrdem.clear();
        abaSemNomeSob = null;

        List<ChatCanal> visiveis = new ArrayList<>();
        for (ChatCanal c : ChatCanal.values()) if (ChatCliente.abaVisivel(c)) visiveis.add(c);

        // Available width leaves 8 px of padding and 12 px for the resize corner at the right.
        int max = pw - 8 - 12;
        int n = visiveis.size();
        int[] lado = new int[n];
        int[] cheia = new int[n];
        int[] soIcone = new int[n];
        boolean[] comNome = new boolean[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            ChatCanal c = visiveis.get(i);
            lado[i] = ladoIcone(c);
            // Full width is 4 + icon + 2 + label + 2 and icon-only width is 4 + icon + 3; each tab
            // also takes 2 px of spacing in total.
            cheia[i] = 4 + lado[i] + 2 + f_96547_.m_92852_(ChatDesenho.ui(rotuloAba(c))) + 2;
            soIcone[i] = 4 + lado[i] + 3;
            comNome[i] = true;
            total += cheia[i] + 2;
        }

        /** os rótulos saem na ordem de PERDE_ROTULO até a fileira caber, nunca o da aba ativa. */
        ChatCanal ativa = ChatCliente.abaAtiva();
        // Example: max 300 and total 340; dropping a label saves cheia - soIcone, say 30, giving
        // 310, so the next one is dropped too. The active tab is skipped, so the row can still
        // overflow when every other label is gone.
        for (ChatCanal c : PERDE_ROTULO) {
            if (total <= max) break;
            int i = visiveis.indexOf(c);
            if (i < 0 || c == ativa) continue;
            comNome[i] = false;
            total -= cheia[i] - soIcone[i];
        }

        int x = px + 4;
        for (int i = 0; i < n; i++) {
            ChatCanal c = visiveis.get(i);
            int w = comNome[i] ? cheia[i] : soIcone[i];
            boolean sel = c == ativa;
            // Hovering an unlabeled tab stores its channel, and desenharHover shows its name as a
            // tooltip.
            boolean hover = dentro(mx, my, x, headY, w, TAB_H);
            if (hover && !comNome[i]) abaSemNomeSob = c;

            /** aba ativa ganha um halo na cor do canal. */
            if (sel) halo(g, x, headY, w, TAB_H, c.cor);
            ChampionsMenuTheme.button(g, x, headY, w, TAB_H, hover ? 1f : 0f, sel, true, c.cor);

            int textoX = x + 4 + lado[i] + 2;
            iconeCanal(g, c, x + 4, headY + 6.5f,
                    sel ? c.cor : ChampionsMenuTheme.mix(c.cor, 0xFF3A4652, 0.35f), !sel);
            if (comNome[i]) {
                g.m_280614_(f_96547_, ChatDesenho.ui(rotuloAba(c)), textoX, headY + 3,
                        sel ? 0xFFE4EDF3 : 0xFF8C9DAC, sel);
            }

            // The badge hangs past the tab's right edge into the gap and the next tab, so it is
            // raised one Z step to stay above that button.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 1);
            desenharSelo(g, c, x + w, headY);
            g.m_280168_().m_85849_();

            // The rectangle and channel are added at the same index, which is what the click
            // handler relies on.
            abasRect.add(new int[]{x, headY, w, TAB_H});
            abasOrdem.add(c);
            x += w + 2;
        }
    }

    /** Rótulo da aba: o nome traduzido do canal, em maiúsculas. */
    String rotuloAba(ChatCanal c) {
        return nomeCanal(c).toUpperCase(Locale.ROOT);
    }

    /**
     * Three plates, 1 to 3 px larger, at 5% alpha each, so the overlap is strongest nearest the
     * tab.
     */
    void halo(GuiGraphics g, int x, int y, int w, int h, int cor) {
        for (int i = 1; i <= 3; i++)
            ChampionsMenuTheme.plate(g, x - i, y - i, w + 2 * i, h + 2 * i, 4,
                    ChampionsMenuTheme.alpha(cor, 0.05f));
    }

    /** Selo da aba: "@" quando há menção, senão as não-lidas (no Privado, somando as conversas). */
    void desenharSelo(GuiGraphics g, ChatCanal c, int direita, int y) {
        // On the private tab the count is the larger of the tab's own unread count and the
        // per-conversation sum, not their total.
        int n = c == ChatCanal.PRIVADO ? Math.max(ChatCliente.naoLidas(c), somaConversas())
                : ChatCliente.naoLidas(c);
        if (ChatCliente.arroba(c)) {
            ChampionsMenuTheme.plate(g, direita - 7, y - 4, 10, 10, 2, 0xFFE0B54E);
            ChatDesenho.icone(g, ChatDesenho.IC_AT, direita - 5, y - 2, 0xFF2A1C08, 1f);
            return;
        }
        if (n <= 0 || c == ChatCanal.TODOS) return;
        // Counts above 99 show as "99+".
        String t = n > 99 ? "99+" : Integer.toString(n);
        int w = f_96547_.m_92852_(ChatDesenho.ui(t)) + 5;
        ChampionsMenuTheme.plate(g, direita - w + 3, y - 4, w, 10, 2,
                c == ChatCanal.PRIVADO ? 0xFF8E6CC9 : 0xFF3B5466);
        g.m_280614_(f_96547_, ChatDesenho.ui(t), direita - w + 6, y - 3, 0xFFF4F8FB, false);
    }

    /**
     * Adds the per-conversation unread counts; 0 when there are no conversations.
     */
    int somaConversas() {
        int s = 0;
        for (int v : ChatCliente.conversas().values()) s += v;
        return s;
    }

    // busca (a lupa é do cluster de ícones; a faixa ocupa a fileira inteira) ----------------------

    void desenharBusca(GuiGraphics g) {
        // Clearing the tab rectangles keeps clicks on the strip from selecting tabs hidden under
        // it.
        abasRect.clear();
        abasOrdem.clear();
        ChampionsMenuTheme.plate(g, px + 4, headY, pw - 20, TAB_H, 3, 0xF20A1118);
        g.m_280509_(px + 7, headY + TAB_H - 1, px + pw - 19, headY + TAB_H, 0xFF94CFE2);
        ChatDesenho.icone(g, ChatDesenho.IC_LUPA, px + 8, headY + 3, 0xFF94CFE2, 1f);
        // The box is moved, sized and made visible on every frame, then drawn with zero mouse
        // coordinates and partial tick.
        busca.m_252865_(px + 18);
        busca.m_253211_(headY + 3);
        busca.m_93674_(pw - 120);
        busca.m_94194_(true);
        busca.m_88315_(g, 0, 0, 0);
        String r = Component.m_237110_("chat.dragonminez.busca.resultados", contarBusca()).getString();
        g.m_280614_(f_96547_, ChatDesenho.ui(r),
                px + pw - 22 - f_96547_.m_92852_(ChatDesenho.ui(r)), headY + 3, 0xFF8C9DAC, false);
    }

    /**
     * Counts filtered lines that have body text; with a query, filtradas already dropped lines
     * without it.
     */
    int contarBusca() {
        int n = 0;
        for (ChatLinha l : filtradas()) if (l.corpoTexto != null) n++;
        return n;
    }

    // lista --------------------------------------------------------------------------------------

    /** Aba → linhas, aplicando busca e silenciados. */
    List<ChatLinha> filtradas() {
        // Lines pass in order: not cleared, author not silenced, matching the tab, then the search
        // query.
        ChatCanal aba = ChatCliente.abaAtiva();
        // Search off gives an empty query, which disables the text filter below.
        String b = buscaAtiva && busca != null ? busca.m_94155_().trim().toLowerCase(Locale.ROOT) : "";
        List<ChatLinha> out = new ArrayList<>();
        for (ChatLinha l : ChatCliente.linhas()) {
            // Lines with an id up to limpoAte are hidden for every tab.
            if (l.id <= ChatCliente.limpoAte()) continue;
            // Only player lines are silenced, matched by lower-cased author name.
            if (l.autor != null && l.deJogador() && ChatOpcoes.get().silenciados.contains(
                    l.autor.toLowerCase(Locale.ROOT))) continue;
            boolean comercio = ChatCliente.deComercio(l);
            boolean entra = switch (aba) {
                case TODOS -> !comercio || !ChatCliente.esconderComercio();
                case COMERCIO -> comercio;
                case CLA -> l.canal == ChatCanal.CLA;
                case SISTEMA -> l.canal == ChatCanal.SISTEMA;
                // With a partner set, only private lines from that author (case-insensitive) show;
                // without one, every private line shows.
                case PRIVADO -> l.canal == ChatCanal.PRIVADO && (ChatCliente.par() == null
                        || ChatCliente.par().equalsIgnoreCase(l.autor));
                default -> l.canal == aba;
            };
            /** linhas marcadas como resposta desta aba entram nela. */
            if (l.respostaDa == aba) entra = true;
            /** a divisória "novas" mora na Todas, e só nela. */
            if (l.id == ChatCliente.idDivisoria()) entra = aba == ChatCanal.TODOS;
            if (!entra) continue;
            // A non-empty query keeps a line when its body or author contains it, ignoring case;
            // lines without a body are always dropped.
            if (!b.isEmpty() && (l.corpoTexto == null || (!l.corpoTexto.toLowerCase(Locale.ROOT).contains(b)
                    && (l.autor == null || !l.autor.toLowerCase(Locale.ROOT).contains(b))))) continue;
            out.add(l);
        }
        return out;
    }

    /**
     * Lines are drawn newest first, bottom up, inside a scissor and a scale matrix anchored at the
     * list's bottom-left; each drawn row is also recorded for hover and clicks.
     */
    void desenharLista(GuiGraphics g, int mx, int my, long agora, boolean reduzido) {
        desenhadas.clear();
        List<ChatLinha> ls = filtradas();
        boolean icone = ChatCliente.abaAtiva() == ChatCanal.TODOS
                || ChatCliente.abaAtiva() == ChatCanal.SISTEMA;
        boolean hora = ChatOpcoes.get().hora;
        boolean corCla = ChatCliente.extra(16);
        /** largura de quebra em unidades da matriz escalada. */
        int largura = conteudoW - 6;

        /** altura total pra saber o quanto dá pra rolar. */
        int total = 0;
        // Each message takes 10 units per visual row plus a 1-unit gap; messages with 1, 2 and 1
        // rows total 11 + 21 + 11 = 43.
        for (ChatLinha l : ls)
            total += ChatDesenho.visuais(f_96547_, l, largura, icone, hora, corCla).size() * 10 + 1;
        float alturaUnid = listH / escala;
        // Example: listH 159 at scale 1.5 gives 106 visible units; with total 300, maxRol = 300 -
        // 106 + 4 = 198.
        float maxRol = Math.max(0, total - alturaUnid + 4);
        rolagemAlvo = Mth.m_14036_(rolagemAlvo, 0, maxRol);
        // Each frame closes 35% of the remaining gap, or all of it with reduced motion; the last
        // half unit snaps so the value settles exactly.
        rolagem += (rolagemAlvo - rolagem) * (reduzido ? 1f : 0.35f);
        if (Math.abs(rolagemAlvo - rolagem) < 0.5f) rolagem = rolagemAlvo;
        /** no fim da lista: guarda a última linha vista, base da contagem de "N novas". */
        if (rolagemAlvo <= 0 && !ls.isEmpty()) ultimoIdNoFim = ls.get(ls.size() - 1).id;

        // The scissor is in screen pixels and is applied before the matrix is scaled, so its edges
        // stay on whole pixels.
        g.m_280588_(listX - 3, listY, listX + listW + 3, listY + listH);
        g.m_280168_().m_85836_();
        /** escala ancorada na base da lista: o recorte acima segue em pixel inteiro. */
        g.m_280168_().m_252880_(listX, listY + listH, 0);
        g.m_280168_().m_85841_(escala, escala, 1f);
        // y is the bottom of the next message in scaled units, negative going up from the anchor;
        // adding rolagem moves older lines into view.
        float y = -2 + rolagem;
        for (int i = ls.size() - 1; i >= 0; i--) {
            ChatLinha l = ls.get(i);
            List<FormattedCharSequence> vis = ChatDesenho.visuais(f_96547_, l, largura, icone, hora, corCla);
            int h = vis.size() * 10;
            y -= h + 1;
            // Stops once a message is entirely above the visible area (4 units of margin) and
            // skips newer ones still below the bottom edge.
            if (y + h < -alturaUnid - 4) break;
            if (y > 2) continue;
            int yi = Math.round(y);
            ChatDesenho.linha(g, f_96547_, l, 2, yi, largura, 1f, icone, hora, agora, reduzido);
            /** clique/hover andam junto com o desenho: se o visual mudar, o alvo muda. */
            int textoUnid = 2 + ChatDesenho.recuo(f_96547_, l, icone, hora);
            for (int k = 0; k < vis.size(); k++) {
                // Converts a row back to screen pixels: with listY + listH = 183, yi = -22, k = 1
                // and scale 1.5, gy = 183 + (-12) * 1.5 = 165.
                int gy = Math.round(listY + listH + (yi + k * 10) * escala);
                desenhadas.add(new Desenhada(l, k, listX, gy, listW, Math.round(listX + textoUnid * escala)));
            }
        }
        // Pop the scale before ending the scissor, so the overlays below are drawn unclipped at
        // screen scale.
        g.m_280168_().m_85849_();
        g.m_280618_();

        /** por cima da lista: degradê do topo, barra de rolagem e pílula "N novas". */
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 1);
        desenharSobreLista(g, ls, alturaUnid, maxRol);
        g.m_280168_().m_85849_();
    }

    /**
     * Drawn one Z step above the list: top fade, scrollbar and the "new messages" pill.
     */
    void desenharSobreLista(GuiGraphics g, List<ChatLinha> ls, float alturaUnid, float maxRol) {
        /** topo da lista: o conteúdo some suavemente. */
        g.m_280024_(listX - 3, listY, listX + listW + 3, listY + 12,
                ChampionsMenuTheme.alpha(0xFF0B131C, Math.min(1f, ChatOpcoes.get().opacidade + 0.1f)),
                ChampionsMenuTheme.alpha(0xFF0B131C, 0f));
        // With nothing to scroll, the bar is told it has no track, so it cannot catch presses.
        if (maxRol <= 0) barra.none();
        if (maxRol > 0) {
            int bx = listX + listW - 1;
            g.m_280509_(bx, listY + 2, bx + 1, listY + listH - 2, 0x18FFFFFF);
            // Thumb size follows the visible share: 106 / (106 + 198) is about 0.35, and with
            // listH 159 the thumb is round(155 * 0.35) = 54 px, never under 14. At rolagem 0 it
            // sits at the bottom of the track.
            float frac = alturaUnid / (alturaUnid + maxRol);
            int th = Math.max(14, Math.round((listH - 4) * frac));
            int ty = Math.round(listY + 2 + (listH - 4 - th) * (1f - rolagem / maxRol));
            // Gives the bar its track geometry with a hit band wider than the 2 px thumb drawn
            // below.
            barra.track(bx - 1, 2.0, listY + 2, listY + listH - 2, th, maxRol).hit(bx - 5, bx + 4);
            barraMax = maxRol;
            g.m_280509_(bx - 1, ty, bx + 1, ty + th, ChampionsMenuTheme.alpha(0xFF94CFE2, 0.55f));
        }

        /** Mensagens novas com a lista rolada para longe do fim. */
        if (rolagemAlvo > 0) {
            int novas = 0;
            for (ChatLinha l : ls) if (l.id > ultimoIdNoFim) novas++;
            if (novas > 0) {
                String t = Component.m_237110_("chat.dragonminez.novas", novas).getString()
                        .toUpperCase(Locale.ROOT);
                int w = f_96547_.m_92852_(ChatDesenho.ui(t)) + 18;
                int x = listX + (listW - w) / 2;
                int yy = listY + listH - 14;
                ChampionsMenuTheme.plate(g, x, yy, w, 12, 3, 0xF0163A4D);
                g.m_280509_(x + 3, yy + 11, x + w - 3, yy + 12, 0xFF94CFE2);
                ChatDesenho.icone(g, ChatDesenho.IC_SETA, x + 5, yy + 4, 0xFF94CFE2, 1f);
                g.m_280614_(f_96547_, ChatDesenho.ui(t), x + 13, yy + 2, 0xFFE4EDF3, false);
                pilulaNovas = new int[]{x, yy, w, 12};
            } else pilulaNovas = null;
        } else pilulaNovas = null;
    }

    // respostas rápidas --------------------------------------------------------------------------

    final List<int[]> rapidasRect = new ArrayList<>();
    final List<String> rapidasTexto = new ArrayList<>();

    /**
     * Uses the phrases from the options, or five translated defaults when that list is empty, laid
     * out left to right; the first phrase that does not fit ends the row, so later, shorter ones
     * are left out.
     */
    void desenharRapidas(GuiGraphics g, int mx, int my) {
        rapidasRect.clear();
        rapidasTexto.clear();
        List<String> frases = new ArrayList<>(ChatOpcoes.get().respostas);
        if (frases.isEmpty()) for (int i = 1; i <= 5; i++)
            frases.add(Component.m_237115_("chat.dragonminez.rapida." + i).getString());
        // The row sits just above the input box, inside the 15 px that geometria reserves when
        // extra flag 2 is on.
        int y = inY - TAB_H - 1;
        g.m_280509_(px + 3, y - 1, px + pw - 3, y + 13, 0xE00A1118);
        int x = px + 6;
        for (String f : frases) {
            int w = f_96547_.m_92852_(ChatDesenho.ui(f)) + 10;
            if (x + w > px + pw - 6) break;
            boolean hover = dentro(mx, my, x, y, w, 12);
            ChampionsMenuTheme.button(g, x, y, w, 12, hover ? 1f : 0f, false, true, 0xFF94CFE2);
            g.m_280614_(f_96547_, ChatDesenho.ui(f), x + 5, y + 2, 0xFFE4EDF3, false);
            rapidasRect.add(new int[]{x, y, w, 12});
            rapidasTexto.add(f);
            x += w + 3;
        }
    }

    // caixa --------------------------------------------------------------------------------------

    void desenharCaixa(GuiGraphics g, int mx, int my) {
        // The bottom line and pill take the destination's channel colour, or grey for raw
        // commands, so the box shows where Enter will send.
        int x = px + 2;
        int w = pw - 4;
        ChampionsMenuTheme.plate(g, x, inY, w, IN_H, 3, 0xF2070C12);
        Destino d = destino();
        int col = d.comando() ? 0xFF8C9DAC : d.canal().cor;
        g.m_280509_(x + 3, inY + IN_H - 1, x + w - 3, inY + IN_H, ChampionsMenuTheme.alpha(col, 0.75f));

        String rot = d.comando() ? "/" : nomeCanal(d.canal()).toUpperCase(Locale.ROOT);
        int pl = pilulaLargura();
        ChampionsMenuTheme.plate(g, x + 2, inY + 2, pl, 10, 2, ChampionsMenuTheme.alpha(col, 0.22f));
        if (!d.comando()) iconeCanal(g, d.canal(), x + 5, inY + 6.5f, col, false);
        int tx = x + pilulaTexto(d);
        g.m_280614_(f_96547_, ChatDesenho.ui(rot), tx, inY + 3, col, false);
        // The extra is drawn only for channel destinations and never for the "?" marker, which
        // only changes the hint.
        if (d.extra() != null && !d.comando() && !"?".equals(d.extra()))
            g.m_280056_(f_96547_, d.extra(), tx + f_96547_.m_92852_(ChatDesenho.ui(rot)) + 4, inY + 3, 0xFFFFFFFF, false);

        /** cluster de ícones à direita: lupa (busca) e engrenagem (opções). */
        lupaX = x + w - 29;
        // The icon positions are stored for the click handler; the magnifier is drawn only with
        // extra flag 64, and the click handler checks the same flag.
        engX = x + w - 14;
        if (ChatCliente.extra(64)) {
            ChampionsMenuTheme.button(g, lupaX, inY + 1, 13, 12, dentro(mx, my, lupaX, inY, 13, IN_H) ? 1f : 0f,
                    buscaAtiva, true, 0xFF94CFE2);
            ChatDesenho.icone(g, ChatDesenho.IC_LUPA, lupaX + 3, inY + 4,
                    buscaAtiva ? 0xFF94CFE2 : 0xFF8C9DAC, 1f);
        }
        ChampionsMenuTheme.button(g, engX, inY + 1, 13, 12, dentro(mx, my, engX, inY, 13, IN_H) ? 1f : 0f,
                opcoesAbertas, true, 0xFF94CFE2);
        ChatDesenho.icone(g, ChatDesenho.IC_ENG, engX + 3, inY + 4,
                opcoesAbertas ? 0xFF94CFE2 : 0xFF8C9DAC, 1f);
    }

    /**
     * Left edges of the magnifier and gear buttons from the last desenharCaixa.
     */
    int lupaX, engX;

    // conversas privadas -------------------------------------------------------------------------

    final List<int[]> conversasRect = new ArrayList<>();
    final List<String> conversasNome = new ArrayList<>();

    /**
     * Lists at most 8 conversation partners in reverse of the map's iteration order, to the right
     * of the panel, with a per-partner unread badge.
     */
    void desenharConversas(GuiGraphics g, int mx, int my) {
        conversasRect.clear();
        conversasNome.clear();
        Map<String, Integer> cs = ChatCliente.conversas();
        if (cs.isEmpty()) return;
        List<String> nomes = new ArrayList<>(cs.keySet());
        Collections.reverse(nomes);
        int x = px + pw + 4;
        int y = listY;
        int w = 108;
        int h = Math.min(nomes.size(), 8) * 13 + 18;
        // When the box would pass the screen's right edge, nothing is drawn and the hit lists stay
        // empty.
        if (x + w > f_96543_ - 2) return; /** sem espaço: sem lista flutuante. */
        ChampionsMenuTheme.plate(g, x, y, w, h, 3,
                ChampionsMenuTheme.alpha(0xFF0B131C, 0.92f));
        g.m_280509_(x + 3, y, x + w - 3, y + 1, ChampionsMenuTheme.alpha(ChatCanal.PRIVADO.cor, 0.8f));
        g.m_280614_(f_96547_, ChatDesenho.uiT("chat.dragonminez.conversas"), x + 6, y + 5,
                ChatCanal.PRIVADO.cor, false);
        for (int i = 0; i < Math.min(nomes.size(), 8); i++) {
            String n = nomes.get(i);
            int yy = y + 17 + i * 13;
            // The current partner is highlighted with its button always shown; other rows get the
            // button only on hover.
            boolean sel = n.equals(ChatCliente.par());
            if (sel || dentro(mx, my, x + 3, yy - 2, w - 6, 12))
                ChampionsMenuTheme.button(g, x + 3, yy - 2, w - 6, 12, sel ? 0f : 1f, sel, true, ChatCanal.PRIVADO.cor);
            g.m_280056_(f_96547_, f_96547_.m_92834_(n, w - 30), x + 8, yy,
                    sel ? 0xFFFFFFFF : 0xFFB9C4CF, true);
            int nl = cs.getOrDefault(n, 0);
            if (nl > 0) {
                // The badge number is capped at 99, with no plus sign.
                String t = Integer.toString(Math.min(99, nl));
                ChampionsMenuTheme.plate(g, x + w - 18, yy - 1, 12, 10, 2, 0xFF8E6CC9);
                g.m_280653_(f_96547_, ChatDesenho.ui(t), x + w - 12, yy, 0xFFF4F8FB);
            }
            conversasRect.add(new int[]{x + 3, yy - 2, w - 6, 12});
            conversasNome.add(n);
        }
    }

    // autocompletar de @menção -------------------------------------------------------------------

    List<String> candidatosArroba() {
        // The word is taken from the last space before the cursor. Example: "hi @ab" with the
        // cursor at 6 gives ini 3 and prefix "ab". Nothing is offered for slash commands, when the
        // word does not start with "@", or before any character follows it.
        String t = f_95573_.m_94155_();
        int cur = f_95573_.m_94207_();
        int ini = t.lastIndexOf(' ', Math.max(0, cur - 1)) + 1;
        if (cur <= ini || ini >= t.length() || t.charAt(ini) != '@' || t.startsWith("/")) return List.of();
        String pre = t.substring(ini + 1, cur).toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        ClientPacketListener con = f_96541_.m_91403_();
        if (con == null) return out;
        for (PlayerInfo p : con.m_105142_()) {
            String n = p.m_105312_().getName();
            // Tab-list names matching the prefix, excluding the local player's own name.
            if (n.toLowerCase(Locale.ROOT).startsWith(pre) && !n.equals(f_96541_.f_91074_.m_36316_().getName()))
                out.add(n);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        // Sorted case-insensitively and cut to the first five.
        return out.size() > 5 ? out.subList(0, 5) : out;
    }

    void completarArroba(String nome) {
        String t = f_95573_.m_94155_();
        int cur = f_95573_.m_94207_();
        int ini = t.lastIndexOf(' ', Math.max(0, cur - 1)) + 1;
        String novo = t.substring(0, ini) + "@" + nome + " " + t.substring(cur);
        f_95573_.m_94144_(novo);
        f_95573_.m_94196_(ini + nome.length() + 2);
    }

    /**
     * The popup sits above the input, starting at the field's x but kept on screen; the click
     * handler rebuilds the same rectangle, so both must change together.
     */
    void desenharAutocompletar(GuiGraphics g, int mx, int my) {
        List<String> c = candidatosArroba();
        if (c.isEmpty()) return;
        autoSel = Mth.m_14045_(autoSel, 0, c.size() - 1);
        int w = 0;
        for (String n : c) w = Math.max(w, f_96547_.m_92895_(n));
        w += 26;
        int h = c.size() * 12 + 4;
        int x = Math.min(f_95573_.m_252754_(), f_96543_ - w - 2);
        int y = inY - h - 2;
        ChampionsMenuTheme.plate(g, x, y, w, h, 3, 0xF5101B27);
        g.m_280509_(x + 3, y, x + w - 3, y + 1, ChampionsMenuTheme.alpha(0xFFEBC568, 0.9f));
        for (int i = 0; i < c.size(); i++) {
            int yy = y + 2 + i * 12;
            if (i == autoSel) ChampionsMenuTheme.button(g, x + 2, yy, w - 4, 11, 1f, false, true, 0xFFEBC568);
            // A face is drawn only when the name is still in the tab list.
            PlayerInfo info = f_96541_.m_91403_().m_104938_(c.get(i));
            if (info != null) PlayerFaceRenderer.m_280354_(g, info.m_105337_(), x + 5, yy + 1, 8);
            g.m_280056_(f_96547_, c.get(i), x + 16, yy + 2, i == autoSel ? 0xFFFFFFFF : 0xFFB9C4CF, true);
        }
    }

    // hover / clique -----------------------------------------------------------------------------

    Desenhada sob(int mx, int my) {
        // Returns the first recorded row under the point, with row height 10 * escala; the list
        // bounds are checked too, so rows clipped by the scissor cannot be hit outside the list.
        for (Desenhada d : desenhadas) {
            int h = Math.round(10 * escala);
            if (mx >= d.x() - 2 && mx < d.x() + d.w() && my >= d.y() && my < d.y() + h
                    && my >= listY && my < listY + listH) return d;
        }
        return null;
    }

    /** Style do ponto sob o cursor, pelo visual que de fato está em tela; null fora do texto. */
    Style estiloSob(Desenhada d, int mx) {
        // Recomputes the rows with the same parameters as the draw and turns the screen offset
        // into unscaled units: textoX 40, mx 70 at scale 1.5 gives rel 20.
        boolean icone = ChatCliente.abaAtiva() == ChatCanal.TODOS || ChatCliente.abaAtiva() == ChatCanal.SISTEMA;
        List<FormattedCharSequence> vis = ChatDesenho.visuais(f_96547_, d.linha(), conteudoW - 6, icone,
                ChatOpcoes.get().hora, ChatCliente.extra(16));
        if (d.visual() >= vis.size()) return null;
        int rel = Math.round((mx - d.textoX()) / escala);
        if (rel < 0) return null;
        return f_96547_.m_92865_().m_92338_(vis.get(d.visual()), rel);
    }

    boolean sobreNome(Desenhada d, int mx) {
        ChatLinha l = d.linha();
        // Only the first row of a player message outside the private tab can hold the name; it
        // starts after antesDoNome and spans the author's width, both scaled.
        if (!l.deJogador() || l.autor == null || d.visual() != 0 || l.canal == ChatCanal.PRIVADO) return false;
        int ini = Math.round(d.textoX() + f_96547_.m_92852_(l.antesDoNome) * escala);
        int fim = Math.round(ini + f_96547_.m_92895_(l.autor) * escala);
        return mx >= ini && mx < fim;
    }

    /** O selo fica só no último visual da mensagem, logo após o texto. */
    boolean sobreSelo(Desenhada d, int mx) {
        ChatLinha l = d.linha();
        if (l.seloVisivel() == null) return false;
        boolean icone = ChatCliente.abaAtiva() == ChatCanal.TODOS || ChatCliente.abaAtiva() == ChatCanal.SISTEMA;
        List<FormattedCharSequence> vis = ChatDesenho.visuais(f_96547_, l, conteudoW - 6, icone,
                ChatOpcoes.get().hora, ChatCliente.extra(16));
        if (d.visual() != vis.size() - 1) return false;
        // The badge starts 2 units after the last row's text and spans its width (capped at 48)
        // plus 6.
        int ini = Math.round(d.textoX() + (f_96547_.m_92724_(vis.get(d.visual())) + 2) * escala);
        int fim = Math.round(ini + (Math.min(48,
                f_96547_.m_92852_(l.seloVisivel())) + 6) * escala);
        return mx >= ini && mx < fim;
    }

    /**
     * Order of precedence: unlabeled tab name, badge tooltip, name card, hover event of the style
     * under the cursor, then the full text of a truncated line.
     */
    void desenharHover(GuiGraphics g, int mx, int my) {
        /** aba sem rótulo: o nome do canal vira dica. */
        if (abaSemNomeSob != null) {
            g.m_280557_(f_96547_, Component.m_237115_(abaSemNomeSob.chaveLang()), mx, my);
            return;
        }
        Desenhada d = sob(mx, my);
        if (d == null) return;
        /** a dica do selo tem prioridade sobre o cartão do nome. */
        if (sobreSelo(d, mx) && d.linha().dicaSelo != null) {
            g.m_280666_(f_96547_, List.of(d.linha().dicaSelo), mx, my);
            return;
        }
        if (sobreNome(d, mx)) {
            List<Component> card = ChatCartao.linhas(d.linha());
            if (!card.isEmpty()) {
                g.m_280666_(f_96547_, card, mx, my);
                return;
            }
        }
        Style s = estiloSob(d, mx);
        if (s != null && s.m_131186_() != null) {
            g.m_280304_(f_96547_, s, mx, my);
            return;
        }
        // The full visible body is wrapped at 220 px for the tooltip.
        if (d.linha().truncada)
            g.m_280245_(f_96547_, f_96547_.m_92923_(d.linha().corpoVisivel(), 220), mx, my);
    }

    // menu de contexto ---------------------------------------------------------------------------

    record MenuContexto(int x, int y, ChatLinha linha, List<String> itens) {}

    MenuContexto menu;

    /**
     * Messages without an author, and the user's own, get only "copiar"; ignore and mute also
     * require a player line. Each item string is both a lang-key suffix and the action id in
     * acaoMenu.
     */
    void abrirMenu(ChatLinha l, int mx, int my) {
        List<String> itens = new ArrayList<>();
        if (l.autor != null && !l.minha) {
            itens.add("responder");
            itens.add("mencionar");
        }
        itens.add("copiar");
        if (l.autor != null && !l.minha && l.deJogador()) {
            itens.add("ignorar");
            itens.add(ChatOpcoes.get().silenciados.contains(l.autor.toLowerCase(Locale.ROOT))
                    ? "dessilenciar" : "silenciar");
        }
        menu = new MenuContexto(mx, my, l, itens);
    }

    /**
     * Width is the widest translated label plus 16, height 13 px per item plus 4; the menu is
     * pushed left and up to stay on screen, and the click handler uses the same rectangle.
     */
    int[] menuRect() {
        int w = 0;
        for (String i : menu.itens())
            w = Math.max(w, f_96547_.m_92852_(ChatDesenho.uiT("chat.dragonminez.menu." + i)));
        w += 16;
        int h = menu.itens().size() * 13 + 4;
        int x = Math.min(menu.x(), f_96543_ - w - 2);
        int y = Math.max(2, Math.min(menu.y(), f_96544_ - h - 2));
        return new int[]{x, y, w, h};
    }

    void desenharMenu(GuiGraphics g, int mx, int my) {
        int[] r = menuRect();
        ChampionsMenuTheme.plate(g, r[0], r[1], r[2], r[3], 3, 0xF5101B27);
        g.m_280509_(r[0] + 3, r[1], r[0] + r[2] - 3, r[1] + 1, ChampionsMenuTheme.alpha(0xFF94CFE2, 0.8f));
        for (int i = 0; i < menu.itens().size(); i++) {
            String it = menu.itens().get(i);
            int yy = r[1] + 2 + i * 13;
            boolean hover = dentro(mx, my, r[0] + 2, yy, r[2] - 4, 12);
            if (hover) ChampionsMenuTheme.button(g, r[0] + 2, yy, r[2] - 4, 12, 1f, false, true, 0xFF94CFE2);
            // Ignore and mute are drawn in a warning colour whether or not they are hovered.
            int cor = it.equals("ignorar") || it.equals("silenciar") ? 0xFFEB9B7D
                    : hover ? 0xFFE4EDF3 : 0xFF8C9DAC;
            g.m_280614_(f_96547_, ChatDesenho.uiT("chat.dragonminez.menu." + it), r[0] + 8, yy + 3, cor, false);
        }
    }

    void acaoMenu(String it, ChatLinha l) {
        switch (it) {
            case "responder" -> {
                ChatCliente.par(l.autor);
                ChatCliente.abaAtiva(ChatCanal.PRIVADO);
            }
            case "mencionar" -> f_95573_.m_94164_("@" + l.autor + " ");
            // Player lines copy only the body text; other lines copy the full original component
            // text.
            case "copiar" -> f_96541_.f_91068_.m_90911_(l.deJogador() ? l.corpoTexto : l.original.getString());
            /** ignorar vai ao servidor como comando; silenciar só esconde localmente. */
            case "ignorar" -> f_96541_.f_91074_.f_108617_.m_246623_("ignorar " + l.autor);
            case "silenciar" -> {
                // Silencing keys by lower-cased name, matching the check in filtradas, and saves
                // the options right away.
                ChatOpcoes.get().silenciados.add(l.autor.toLowerCase(Locale.ROOT));
                ChatOpcoes.salvar();
            }
            case "dessilenciar" -> {
                ChatOpcoes.get().silenciados.remove(l.autor.toLowerCase(Locale.ROOT));
                ChatOpcoes.salvar();
            }
            default -> {
            }
        }
    }

    // eventos ------------------------------------------------------------------------------------

    static boolean dentro(double mx, double my, int x, int y, int w, int h) {
        // Half-open test: x = 10, w = 5 covers 10 through 14, so adjacent rectangles never both
        // match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Handlers run in priority order and the first to consume the click ends it: context menu,
     * options panel, command suggestions, @-autocomplete, then the left-button targets, the
     * right-button menu, and finally the input box.
     */
    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        int sobe = 0;
        /** o menu de contexto primeiro: clique fora fecha, clique dentro age. */
        if (menu != null) {
            int[] r = menuRect();
            if (dentro(mx, my, r[0], r[1], r[2], r[3])) {
                // The row index counts 13 px rows from 2 px below the menu top; any click closes
                // the menu, inside or out.
                int i = (int) ((my - r[1] - 2) / 13);
                if (i >= 0 && i < menu.itens().size()) acaoMenu(menu.itens().get(i), menu.linha());
            }
            menu = null;
            return true;
        }
        if (opcoesAbertas && ChatOpcoesPainel.clicar(this, mx, my, botao)) return true;

        // Lifting before the hit test keeps the suggestions' click area on top of where they are
        // drawn.
        erguerSugestoes();
        /** sugestões acima da base. */
        if (sugestoes().m_93884_((int) mx, (int) my, botao)) return true;
        if (ChatCliente.extra(1)) {
            List<String> c = candidatosArroba();
            if (!c.isEmpty()) {
                // Rebuilds the popup rectangle exactly as desenharAutocompletar does; a click
                // inside it completes the row, or is just consumed when it falls in the padding.
                int w = 0;
                for (String n : c) w = Math.max(w, f_96547_.m_92895_(n));
                w += 26;
                int h = c.size() * 12 + 4;
                int x = Math.min(f_95573_.m_252754_(), f_96543_ - w - 2);
                int y = inY - h - 2;
                if (dentro(mx, my, x, y, w, h)) {
                    int i = (int) ((my - y - 2) / 12);
                    if (i >= 0 && i < c.size()) completarArroba(c.get(i));
                    return true;
                }
            }
        }

        if (botao == 0) {
            /** arrastar o canto redimensiona o painel inteiro (largura e altura vão para as opções). */
            if (dentro(mx, my, cantoX - 2, cantoY - 2 + sobe, 10, 10)) {
                redimensionando = true;
                return true;
            }
            /** a barra de rolagem pega o clique antes do resto. */
            double v = barra.press(mx, my, barraMax - rolagem);
            if (!Double.isNaN(v)) {
                rolagem = rolagemAlvo = (float) (barraMax - v);
                return true;
            }
            /** abas. */
            for (int i = 0; i < abasRect.size(); i++) {
                int[] r = abasRect.get(i);
                if (dentro(mx, my, r[0], r[1], r[2], r[3])) {
                    // Switching tabs resets the scroll to the newest line, since offsets do not
                    // carry between different line lists.
                    ChatCliente.abaAtiva(abasOrdem.get(i));
                    rolagemAlvo = 0;
                    rolagem = 0;
                    return true;
                }
            }
            /** cluster da caixa. */
            if (ChatCliente.extra(64) && dentro(mx, my, lupaX, inY, 13, IN_H)) {
                alternarBusca();
                return true;
            }
            if (dentro(mx, my, engX, inY, 13, IN_H)) {
                opcoesAbertas = !opcoesAbertas;
                return true;
            }
            if (pilulaNovas != null && dentro(mx, my, pilulaNovas[0], pilulaNovas[1], pilulaNovas[2], pilulaNovas[3])) {
                rolagemAlvo = 0;
                return true;
            }
            /** conversas privadas. */
            for (int i = 0; i < conversasRect.size(); i++) {
                int[] r = conversasRect.get(i);
                if (dentro(mx, my, r[0], r[1], r[2], r[3])) {
                    ChatCliente.par(conversasNome.get(i));
                    return true;
                }
            }
            /** respostas rápidas. */
            for (int i = 0; i < rapidasRect.size(); i++) {
                int[] r = rapidasRect.get(i);
                if (dentro(mx, my, r[0], r[1], r[2], r[3])) {
                    enviarRapida(rapidasTexto.get(i));
                    return true;
                }
            }
            /** linhas: selo alterna o original, nome menciona (Shift) ou abre o Privado. */
            Desenhada d = sob((int) mx, (int) my);
            if (d != null) {
                if (sobreSelo(d, (int) mx)) {
                    d.linha().mostrarOriginal = !d.linha().mostrarOriginal;
                    d.linha().invalidar();
                    return true;
                }
                if (sobreNome(d, (int) mx) && d.linha().autor != null && !d.linha().minha) {
                    if (m_96638_()) f_95573_.m_94164_("@" + d.linha().autor + " ");
                    else {
                        ChatCliente.par(d.linha().autor);
                        ChatCliente.abaAtiva(ChatCanal.PRIVADO);
                    }
                    return true;
                }
                /** delega o clique do estilo à tela vanilla (URL → confirmação). */
                Style s = estiloSob(d, (int) mx);
                if (s != null && m_5561_(s)) return true;
            }
            /** clique na faixa de busca aberta foca a busca. */
            if (buscaAtiva && busca != null && dentro(mx, my, px + 4, headY, pw - 20, TAB_H)) {
                busca.m_93692_(true);
                f_95573_.m_93692_(false);
                return true;
            }
        }
        // The context menu needs extra flag 32 and a recorded row under the cursor.
        if (botao == 1 && ChatCliente.extra(32)) {
            Desenhada d = sob((int) mx, (int) my);
            if (d != null) {
                abrirMenu(d.linha(), (int) mx, (int) my);
                return true;
            }
        }
        /** por padrão o foco volta à caixa de texto. */
        if (busca != null) busca.m_93692_(false);
        f_95573_.m_93692_(true);
        return f_95573_.m_6375_(mx, my, botao);
    }

    @Override
    public boolean m_7979_(double mx, double my, int botao, double dx, double dy) {
        // Inverts the geometry: with mx 332, px 2 and scale 1, cw = 318 and the width option
        // becomes (318 - 40) / 280, about 0.99; with my 20 and inY 186, (186 - 3 - 20 - 14 - 4 -
        // 20) / 160 = 0.78. Both are clamped to 0..1, and every line's wrapping is dropped so the
        // next draw rewraps at the new width.
        if (redimensionando) {
            Options o = f_96541_.f_91066_;
            double cw = (mx - px - 12) / escala;
            o.m_232113_().m_231514_(Mth.m_14008_((cw - 40) / 280.0, 0, 1));
            double alturaUnid = (inY - 3 - my - TAB_H - 4) / escala;
            o.m_232117_().m_231514_(Mth.m_14008_((alturaUnid - 20) / 160.0, 0, 1));
            invalidar();
            return true;
        }
        if (opcoesAbertas && ChatOpcoesPainel.arrastar(this, mx, my)) return true;
        /** o thumb do BarraRolagem só segue o mouse enquanto o press o pegou. */
        if (botao == 0) {
            // The drag moves the scroll only while the bar holds a press it caught; otherwise it
            // returns NaN and falls through.
            double v = barra.drag(my);
            if (!Double.isNaN(v)) {
                rolagem = rolagemAlvo = (float) (barraMax - v);
                return true;
            }
        }
        return super.m_7979_(mx, my, botao, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // The bar gets the release first; ending a resize calls m_92169_ on the options and
        // m_93769_ on the chat component, then drops cached wrapping again.
        if (botao == 0 && barra.release()) return true;
        if (redimensionando) {
            redimensionando = false;
            f_96541_.f_91066_.m_92169_();
            f_96541_.f_91065_.m_93076_().m_93769_();
            invalidar();
            return true;
        }
        if (opcoesAbertas) ChatOpcoesPainel.soltar(this);
        return super.m_6348_(mx, my, botao);
    }

    /**
     * Marks every client line so its visual rows are recomputed on the next draw.
     */
    void invalidar() {
        for (ChatLinha l : ChatCliente.linhas()) l.invalidar();
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Command suggestions get the wheel first, with the delta clamped to -1..1. Otherwise each
        // unit of delta moves the target 30 scaled units, positive toward older lines, and
        // desenharLista clamps it to the scroll range.
        erguerSugestoes();
        /** as sugestões de comando consomem a rolagem primeiro. */
        if (sugestoes().m_93882_(Mth.m_14008_(delta, -1, 1))) return true;
        /** ~3 linhas por passo da roda; o limite é aplicado no desenho. */
        rolagemAlvo += (float) (delta * 10 * 3);
        return true;
    }

    // busca --------------------------------------------------------------------------------------

    boolean buscaAtiva;

    /**
     * Closing the search also clears its text; focus moves between the search box and the input,
     * and the scroll resets because the filtered list changes.
     */
    void alternarBusca() {
        buscaAtiva = !buscaAtiva;
        if (busca != null) {
            busca.m_94194_(buscaAtiva);
            busca.m_93692_(buscaAtiva);
            if (!buscaAtiva) busca.m_94144_("");
        }
        f_95573_.m_93692_(!buscaAtiva);
        rolagemAlvo = 0;
        rolagem = 0;
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // Typed characters go to the search box only while it is open and focused.
        if (buscaAtiva && busca != null && busca.m_93696_()) return busca.m_5534_(c, mods);
        return super.m_5534_(c, mods);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Key 256 is taken by the topmost open layer, the menu, then options, then search, so one
        // press closes one layer; the superclass sees it only when none is open.
        if (menu != null && key == 256) {
            menu = null;
            return true;
        }
        if (opcoesAbertas && key == 256) {
            opcoesAbertas = false;
            return true;
        }
        if (buscaAtiva && key == 256) {
            alternarBusca();
            return true;
        }
        // Key 70 with the m_96637_ modifier toggles search, only with extra flag 64.
        if (key == 70 && m_96637_() && ChatCliente.extra(64)) {
            alternarBusca();
            return true;
        }
        // A focused search box takes every key; 257, 335 and 258 hand focus back to the input
        // instead of sending.
        if (buscaAtiva && busca != null && busca.m_93696_()) {
            if (key == 257 || key == 335 || key == 258) {
                busca.m_93692_(false);
                f_95573_.m_93692_(true);
                return true;
            }
            return busca.m_7933_(key, scan, mods);
        }
        if (ChatCliente.extra(1)) {
            List<String> c = candidatosArroba();
            if (!c.isEmpty()) {
                // Key 258 completes the selected candidate and resets the selection; 264 and 265
                // cycle with wrap-around, so with three candidates stepping back from 0 gives (0 -
                // 1 + 3) % 3 = 2.
                if (key == 258) {
                    completarArroba(c.get(Mth.m_14045_(autoSel, 0, c.size() - 1)));
                    autoSel = 0;
                    return true;
                }
                if (key == 264) {
                    autoSel = (autoSel + 1) % c.size();
                    return true;
                }
                if (key == 265) {
                    autoSel = (autoSel - 1 + c.size()) % c.size();
                    return true;
                }
            }
        }
        /** sugestões vanilla antes de enviar ou rolar. */
        if (sugestoes().m_93888_(key, scan, mods)) return true;
        // Keys 257 and 335 send through enviar only after the suggestions declined the key.
        if (key == 257 || key == 335) {
            enviar();
            return true;
        }
        // A page is the list height in scaled units minus one 10-unit row: listH 159 at scale 1
        // moves 149.
        if (key == 266) {
            rolagemAlvo += listH / escala - 10;
            return true;
        }
        if (key == 267) {
            rolagemAlvo -= listH / escala - 10;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_86600_() {
        // The search box is ticked only while search is open.
        super.m_86600_();
        if (busca != null && buscaAtiva) busca.m_94120_();
    }

    @Override
    public void m_7861_() {
        // ChatCliente.vista is called for the active tab here as well as in setup, so the tab is
        // marked viewed both when the screen opens and when it goes away.
        super.m_7861_();
        ChatCliente.vista(ChatCliente.abaAtiva());
    }

    // leitura do estado --------------------------------------------------------------------------
    /** Geometria e estado do painel para leitura externa. Só getters, sem estado novo. */

    public int painelX() { return px; }
    public int painelY() { return panY; }
    public int painelW() { return pw; }
    public int listaY() { return listY; }
    public int caixaY() { return inY; }
    /**
     * The panel's bottom edge, the same value the draw uses as the panel bottom.
     */
    public int fundoPainel() { return inY + IN_H; }

    /** Retângulo real da lista de sugestões de comando depois de ergueSugestoes, ou null fechada. */
    public int[] sugestoesRect() {
        // Lifts the list before reading it, so the rectangle returned is the one on screen; null
        // when no list is open or an accessor fails.
        try {
            CommandSuggestions.SuggestionsList l = ((CommandSuggestionsAccessor) sugestoes()).dmz$getSuggestions();
            if (l == null) return null;
            erguerSugestoes();
            Rect2i r = ((SuggestionsListAccessor) l).dmz$getRect();
            return new int[]{r.m_110085_(), r.m_110086_(), r.m_110090_(), r.m_110091_()};
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * These return the internal lists themselves, which the next draw clears and fills again.
     */
    public List<int[]> abas() { return abasRect; }
    public List<ChatCanal> abasCanais() { return abasOrdem; }
    public int[] cantoRedimensionar() { return new int[]{cantoX, cantoY}; }
    public List<Desenhada> linhasDesenhadas() { return desenhadas; }
    /**
     * The assignment's value is returned, so the result is always v.
     */
    public boolean abrirOpcoes(boolean v) { return opcoesAbertas = v; }
    public void digitar(String t) { f_95573_.m_94144_(t); f_95573_.m_94201_(); }
    public void buscar(String termo) {
        // Opens search first when it is closed, because alternarBusca clears the text when it
        // toggles.
        if (!buscaAtiva) alternarBusca();
        if (busca != null) busca.m_94144_(termo);
    }
    /**
     * Centre of the 13x12 gear button drawn at engX, inY + 1.
     */
    public int[] engrenagem() { return new int[]{engX + 6, inY + 6}; }
    public void enviarDigitado() { enviar(); }

    /** A pílula de destino em texto: o id do canal e, se houver, ":" mais o extra. */
    public String pilula() {
        // The destination's channel id, followed by ":" and the extra when there is one, e.g. the
        // typed recipient for a whisper command.
        Destino d = destino();
        return d.canal().id + (d.extra() == null ? "" : ":" + d.extra());
    }

    /** Quantas linhas desenhadas passam da borda direita do painel. */
    public int vazamentos() {
        // Rebuilds each recorded row with the draw's parameters and counts those whose scaled
        // right end passes the panel's inner right edge, px + pw - 2.
        int n = 0;
        boolean icone = ChatCliente.abaAtiva() == ChatCanal.TODOS || ChatCliente.abaAtiva() == ChatCanal.SISTEMA;
        for (Desenhada d : desenhadas) {
            List<FormattedCharSequence> vis = ChatDesenho.visuais(f_96547_, d.linha(), conteudoW - 6, icone,
                    ChatOpcoes.get().hora, ChatCliente.extra(16));
            if (d.visual() >= vis.size()) continue;
            int fim = Math.round(d.textoX() + f_96547_.m_92724_(vis.get(d.visual())) * escala);
            if (fim > px + pw - 2) n++;
        }
        return n;
    }
}
