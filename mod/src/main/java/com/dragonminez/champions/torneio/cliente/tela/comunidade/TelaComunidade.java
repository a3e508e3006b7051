/*
 * Base for the tournament community screens. Each frame it converts raw mouse coordinates into
 * UI-scale coordinates, eases every scroll area toward its target and picks the hovered target
 * from the previous frame's rectangles. It then lets the subclass draw and return its clickable
 * rectangles, adds the back button and paints a tooltip. Mouse handlers record the pressed target
 * and act on release only over that same target: they go back, focus a field, drag a track or call
 * acionar. While a field holds focus, every key and typed character goes to its Campo.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.torneio.cliente.desenho.DicaTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Base da tela da comunidade: rolagem com inércia de cada área, botões de confirmação
 * em dois toques e campos de texto digitáveis, desenhados em escala de UI. A interação é por
 * `hover`/`pressionado` desta classe — as subclasses desenham e devolvem as caixas clicáveis. */
@OnlyIn(Dist.CLIENT)
public abstract class TelaComunidade extends BaseMenuScreen {

    /**
     * W and H are refreshed from the UI size at the start of every frame. foco holds the full
     * target id, "campo:" prefix included.
     */
    protected int W, H;
    protected String hover, pressionado, foco;

    /**
     * Keyed by the same id used as the target id, because key and char handlers look a field up
     * with campos.get(foco).
     */
    protected final Map<String, Campo> campos = new HashMap<>();
    /**
     * Replaced at the end of each render, so hover and clicks are tested against the rectangles
     * drawn last frame.
     */
    protected List<TorneiosPintor.Alvo> alvos = List.of();
    /**
     * Each array holds {shown position, target position}; only the target is moved directly.
     */
    private final Map<String, float[]> rolagens = new HashMap<>();
    /**
     * Zero means no frame has been drawn yet, which makes the first dt 0.
     */
    private long ultimo;
    protected float dt;
    /** Aba da TorneiosTela para onde voltar (botão voltar ou Esc). */
    protected int voltarPara = -1;
    private int[] voltarBotao;
    /**
     * Set in UI coordinates on each left press.
     */
    protected double mouseX;
    /** Barra de rolagem sendo arrastada. */
    private String arrastando;

    protected TelaComunidade(Component titulo) { super(titulo); }

    @Override protected MenuTabId activeTab() { return MenuTabId.TORNEIOS; }
    @Override protected int getMinGuiWidth() { return 620; }
    @Override protected int getMinGuiHeight() { return 360; }

    protected static Textos tx() { return TextosMc.INSTANCIA; }

    /**
     * Plays the event as a UI sound with pitch 1.0.
     */
    protected static void som(SoundEvent s) {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(s, 1.0F));
    }
    protected static void clique() { som(MainSounds.PIP_MENU.get()); }
    protected static void confirmar() { som(MainSounds.CONFIRM_MENU.get()); }

    /** Medição com cache: largura de rótulo já medida vira lookup. O cache é esvaziado ao passar
     * de 3000 entradas. */
    protected final TorneiosLayout.Medida medida = new TorneiosLayout.Medida() {
        // Keyed by the raw string, while the width is measured on the text after
        // ChampionsMenuTheme.clean.
        private final java.util.Map<String, Integer> cache = new java.util.HashMap<>();
        @Override public int largura(String s) {
            if (s == null || s.isEmpty()) return 0;
            // The whole map is dropped at once, not trimmed, so widths are simply measured again
            // afterwards.
            if (cache.size() > 3000) cache.clear();
            return cache.computeIfAbsent(s, k -> f_96547_.m_92852_(
                    ChampionsMenuTheme.clean(
                            Component.m_237113_(k)))).intValue();
        }
    };

    /** Campo vivo (criado uma vez). */
    protected Campo campo(String id, int max, IntPredicate aceita) {
        // Only the first call creates the Campo; later calls with another max or aceita return the
        // existing one unchanged.
        return campos.computeIfAbsent(id, k -> new Campo(k, max, aceita));
    }

    /** Desenha a página e devolve os alvos. */
    protected abstract List<TorneiosPintor.Alvo> desenhar(PincelGui g, Textos tx, long agora);

    /** Ação de um alvo não-campo. */
    protected abstract void acionar(String id);

    /** Tooltip do alvo embaixo do cursor. */
    protected String dica(Textos tx, String id) { return null; }

    /**
     * Receives the id without "trilho:" and the pointer fraction across the track, unclamped: past
     * either end it goes below 0 or above 1.
     */
    protected void trilho(String id, float frac) {}

    /**
     * razao is -1 for wheel up and 1 for wheel down; returning true consumes the event.
     */
    protected boolean rolar(double ux, double uy, float razao) { return false; }

    /**
     * Default no-op hooks for Enter, any content change and loss of focus.
     */
    protected void enter(String campoId) {}
    protected void mudouCampo(String campoId) {}
    protected void focoSaiu(String campoId) {}

    // ---- Rolagem com inércia ----

    protected int rolagem(String chave) { float[] r = rolagens.get(chave); return r == null ? 0 : Math.round(r[0]); }

    /**
     * Clamps both target and shown position into [0, maximo], with a negative maximo treated as 0.
     * Example: maximo -5 puts both at 0.
     */
    protected void prender(String chave, int maximo) {
        float[] r = rolagens.computeIfAbsent(chave, k -> new float[2]);
        r[1] = Math.max(0, Math.min(Math.max(0, maximo), r[1]));
        r[0] = Math.max(0, Math.min(Math.max(0, maximo), r[0]));
    }

    /**
     * Only floors at 0, so a subclass must call prender with the content height to stop overscroll
     * at the bottom.
     */
    protected void rolarPor(String chave, float px) {
        float[] r = rolagens.computeIfAbsent(chave, k -> new float[2]);
        r[1] = Math.max(0, r[1] + px); // o teto vem de prender()
    }

    /**
     * Resets both values, so the area jumps to the top with no easing.
     */
    protected void zerarRolagem(String chave) { rolagens.put(chave, new float[2]); }

    // ---- Confirmação em dois toques ----

    private final Map<String, Long> confirmacoes = new HashMap<>();
    /**
     * Example: first tap at 0 ms returns false, a second at 3000 ms returns true. A tap at 5000 ms
     * instead re-arms and returns false again; exactly 4000 ms still counts.
     */
    protected static final long CONFIRMA_MS = 4000L;

    protected boolean confirmacao(String id) {
        long agora = System.currentTimeMillis();
        Long t = confirmacoes.get(id);
        if (t != null && agora - t <= CONFIRMA_MS) { confirmacoes.remove(id); return true; }
        confirmacoes.put(id, agora);
        return false;
    }

    /**
     * Read-only check for drawing the armed state; it never removes an expired entry.
     */
    protected boolean armado(String id) {
        Long t = confirmacoes.get(id);
        return t != null && System.currentTimeMillis() - t <= CONFIRMA_MS;
    }

    protected void desarmar(String id) { confirmacoes.remove(id); }

    // ---- Foco ----

    protected void focar(String campoId) {
        // Refocusing the same field does nothing, so focoSaiu is not fired. focar(null) just
        // releases focus.
        if (campoId != null && campoId.equals(foco)) return;
        soltarFoco();
        foco = campoId;
    }

    protected void soltarFoco() {
        // foco is cleared before the callback, so focoSaiu sees no field focused.
        String f = foco; foco = null;
        if (f != null) focoSaiu(f);
    }

    /**
     * Opens the tournament screen at voltarPara; -1 is its default.
     */
    protected void voltar() { switchMenu(new TorneiosTela(voltarPara)); }
    protected void fechar() { m_7379_(); }

    // ---- Pintura ----

    @Override
    public void m_88315_(GuiGraphics gui, int rawMx, int rawMy, float partialTick) {
        int mx = (int) Math.round(toUiX(rawMx));
        int my = (int) Math.round(toUiY(rawMy));
        beginUiScale(gui);
        W = getUiWidth();
        H = getUiHeight();

        long agora = System.currentTimeMillis();
        // dt is capped at 0.05 s so a stall does not jump the scrolls. k at dt 0.05 is about 0.59;
        // at 60 fps (dt about 0.0167) it is about 0.26.
        dt = ultimo == 0 ? 0 : Math.min(0.05f, (agora - ultimo) / 1000f);
        ultimo = agora;
        float k = (float) (1 - Math.exp(-dt * 18f)); // inércia exponencial, frame-rate independente
        for (float[] r : rolagens.values()) r[0] += (r[1] - r[0]) * k;

        // No hover during menu transitions, which also suppresses the tooltip.
        hover = isMenuTransitioning() ? null : alvoEm(mx, my);
        PincelGui p = new PincelGui(gui, getUiScale(), agora);
        Textos tx = tx();
        List<TorneiosPintor.Alvo> l = new ArrayList<>();
        String volta = tx.t("torneio.chave.voltar");
        voltarBotao = Molduras.voltar(W, p.largura(volta));
        // The back target comes first, so where rectangles overlap it wins in alvoEm.
        l.add(new TorneiosPintor.Alvo("voltar", voltarBotao));
        l.addAll(desenhar(p, tx, agora));
        // Painted after the subclass content so it sits on top.
        Molduras.botaoVoltar(p, voltarBotao, volta, "voltar".equals(hover));
        alvos = l;
        // Re-applied every frame so the track keeps following the pointer even without a drag
        // event.
        if (arrastando != null) arrastar(mx);

        super.m_88315_(gui, mx, my, partialTick);
        if (hover != null && !isMenuTransitioning()) {
            // "dica:algo" é atalho só de clique — o tooltip responde pelo alvo real.
            String id = hover.startsWith("dica:") ? hover.substring("dica:".length()) : hover;
            String d = dica(tx, id);
            if (d != null && !d.isEmpty()) {
                // Pushes the pose and raises z by 420 so the tooltip is drawn over everything,
                // then pops it.
                gui.m_280168_().m_85836_();
                gui.m_280168_().m_252880_(0.0F, 0.0F, 420.0F);
                DicaTorneio.desenhar(p, d, mx, my, W, H);
                gui.m_280168_().m_85849_();
            }
        }
        endUiScale(gui);
    }

    protected String alvoEm(double ux, double uy) {
        // The first rectangle in list order that contains the point wins.
        for (TorneiosPintor.Alvo a : alvos) if (TorneiosLayout.dentro(a.r(), ux, uy)) return a.id();
        return null;
    }

    // ---- Eventos ----

    private int[] retangulo(String id) {
        for (TorneiosPintor.Alvo a : alvos) if (a.id().equals(id)) return a.r();
        return null;
    }

    private void arrastar(double ux) {
        int[] r = retangulo(arrastando);
        // A zero or negative width would divide by zero, so the drag is skipped.
        if (r == null || r[2] <= 0) return;
        trilho(arrastando.substring("trilho:".length()), (float) ((ux - r[0]) / r[2]));
    }

    @Override
    public boolean m_6375_(double rawMx, double rawMy, int button) {
        if (super.m_6375_(rawMx, rawMy, button)) return true;
        // Non-left buttons fall through as unhandled, except during a transition, where they are
        // swallowed.
        if (isMenuTransitioning() || button != 0) return isMenuTransitioning();
        double ux = toUiX(rawMx), uy = toUiY(rawMy);
        mouseX = ux;
        pressionado = alvoEm(ux, uy);
        // A click anywhere but the focused field drops focus before anything else happens.
        if (foco != null && !foco.equals(pressionado)) soltarFoco();
        if (pressionado != null && pressionado.startsWith("trilho:")) { // agarra a barra na hora
            arrastando = pressionado;
            arrastar(ux);
        }
        // Reports handled whenever a target was under the pointer, even though the action waits
        // for release.
        return pressionado != null;
    }

    @Override
    public boolean m_7979_(double rawMx, double rawMy, int button, double dx, double dy) {
        // Only a drag with the left button moves the track.
        if (arrastando != null && button == 0) { arrastar(toUiX(rawMx)); return true; }
        return super.m_7979_(rawMx, rawMy, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double rawMx, double rawMy, int button) {
        String p = pressionado;
        // Cleared on every release, so a press never carries over to a later one.
        pressionado = null;
        // Ending a drag is consumed and does not trigger the track as a click.
        if (arrastando != null && button == 0) { arrastando = null; return true; }
        // Moving off the target before releasing cancels the click.
        if (button == 0 && p != null && !isMenuTransitioning()
                && p.equals(alvoEm(toUiX(rawMx), toUiY(rawMy)))) {
            if (p.startsWith("dica:")) return true; // só o tooltip, que já apareceu no hover
            if (p.equals("voltar")) { clique(); voltar(); return true; }
            if (p.startsWith("campo:")) { focar(p); return true; }
            acionar(p);
            return true;
        }
        return super.m_6348_(rawMx, rawMy, button);
    }

    @Override
    public boolean m_6050_(double rawMx, double rawMy, double delta) {
        // Only the wheel direction is passed on, never the delta's size. If m_96639_() is true or
        // rolar declines, the base class handles the event.
        if (!m_96639_() && rolar(toUiX(rawMx), toUiY(rawMy), delta > 0 ? -1 : 1)) return true;
        return super.m_6050_(rawMx, rawMy, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int mods) {
        if (isMenuTransitioning()) return super.m_7933_(keyCode, scanCode, mods);
        // A focused field consumes every key, so Esc here only releases focus and does not leave
        // the screen.
        if (foco != null) {
            Campo c = campos.get(foco);
            switch (keyCode) {
                case GLFW.GLFW_KEY_ESCAPE -> soltarFoco();
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Depending on m_96637_(), it clears the field or deletes one character.
                    // mudouCampo fires only when the Campo reports a change.
                    if (c != null && (m_96637_() ? c.limpar() : c.apagar())) mudouCampo(foco);
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> enter(foco);
                case GLFW.GLFW_KEY_V -> {
                    // Pastes clipboard text, and only with the same modifier check.
                    if (m_96637_() && c != null && c.colar(Minecraft.m_91087_().f_91068_.m_90876_()))
                        mudouCampo(foco);
                }
                default -> {}
            }
            return true; // campo vivo engole o teclado, como um editbox
        }
        // With no field focused, Esc returns to the tournament tab instead of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            voltar();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, mods);
    }

    @Override
    public boolean m_5534_(char chr, int modifiers) {
        // The character is swallowed even when no Campo is registered under foco.
        if (foco != null && !isMenuTransitioning()) {
            Campo c = campos.get(foco);
            if (c != null && c.digitar(chr)) mudouCampo(foco);
            return true;
        }
        return super.m_5534_(chr, modifiers);
    }
}
