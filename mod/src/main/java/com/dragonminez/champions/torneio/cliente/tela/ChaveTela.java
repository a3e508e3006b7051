/*
 * Draws a tournament's bracket screen and routes its input. Each frame it reads the cached bracket
 * from TorneioClienteEstado and rebuilds a ChaveIndice and view when the bracket object changes.
 * It lays out the right-hand header with cabecalhoDireito before hit-testing, then draws the phase
 * band, the scrolled view, the header on top and finally a tooltip. While a transition is running
 * or no bracket is cached, only that transition or a waiting message is drawn. A mouse press
 * records a target id, and the release acts only over that same id; scrolling sets a target
 * rolAlvo that rol eases toward each frame.
 */
package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoControle;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.DicaTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Tela do chaveamento de um torneio: banda de fase fixa no topo, cabeçalho com Voltar/abas/plateia e a vista rolável abaixo. */
@OnlyIn(Dist.CLIENT)
public class ChaveTela extends BaseMenuScreen {

    /**
     * Space reserved at the bottom: the content box stops FAIXA above the bottom edge.
     */
    private static final int FAIXA = 32;
    /**
     * Height of the fixed phase band drawn above the viewport.
     */
    private static final int FASE_H = 18;

    public final int torneioId;
    /**
     * Tournament-list id to return to; Integer.MIN_VALUE means there is none, so back closes the
     * screen and key 256 is left to the superclass.
     */
    private int voltar = Integer.MIN_VALUE;

    /**
     * Set on the first frame that has a view, so the first scroll jumps straight to the view's
     * focus instead of easing from 0.
     */
    private boolean focou;
    /**
     * rolAlvo is the clamped target offset; rol eases toward it and is the offset used both for
     * drawing and for hit-testing.
     */
    private float rol, rolAlvo;
    /**
     * Timestamp of the previous frame in ms; it is 0 before the first frame, which gives a zero
     * time step.
     */
    private long ultimo;

    /**
     * Built from the last ChaveVista seen; the reference comparison in render detects a new
     * bracket object.
     */
    private ChaveIndice indice;
    private ChaveVistas.Vista vista;
    /**
     * Target ids from alvoEm: hover is for the current frame, and pressionado is the button-0
     * press waiting for its release.
     */
    private String hover, pressionado;
    /**
     * Rect {x,y,w,h}, rebuilt by cabecalhoDireito on every frame.
     */
    private int[] voltarBotao;
    /** Botão de entrar/sair da plateia e o argumento enviado ("" = sair). */
    private int[] plateiaBotao; private String plateiaArg;
    /** Retângulos/ids das abas da vista atual. */
    private final List<int[]> abasR = new ArrayList<>();
    /**
     * Parallel to abasR: abasId.get(i) names the tab whose rect is abasR.get(i).
     */
    private final List<String> abasId = new ArrayList<>();
    /**
     * UI-scaled width and height, captured at the start of each render; the header layout and the
     * hit-tests use them.
     */
    private int W, H;

    public ChaveTela(int torneioId) {
        super(titulo(torneioId));
        this.torneioId = torneioId;
    }

    /**
     * Takes the summary's name first, then the bracket's; if neither is cached or the name is
     * empty, it uses the plain title key.
     */
    private static Component titulo(int id) {
        TorneioResumo t = TorneioClienteEstado.torneio(id).orElse(null);
        ChaveVista v = TorneioClienteEstado.chave(id).orElse(null);
        String nome = t != null ? t.nome() : v != null ? v.nome() : "";
        return nome.isEmpty() ? Component.m_237115_("torneio.chave.titulo")
                : Component.m_237110_("torneio.chave.titulo.de", nome);
    }

    public void voltarPara(int id) { this.voltar = id; }

    @Override protected BaseMenuScreen.MenuTabId activeTab() { return BaseMenuScreen.MenuTabId.TORNEIOS; }
    @Override protected int getMinGuiWidth() { return 620; }
    @Override protected int getMinGuiHeight() { return 360; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Requests the bracket only when none is cached; a cached bracket is drawn without a new
        // request.
        if (TorneioClienteEstado.chave(torneioId).isEmpty()) TorneioClienteEstado.pedirChave(torneioId);
    }

    private static Textos tx() { return TextosMc.INSTANCIA; }
    private static void som(SoundEvent s) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(s, 1.0F));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
        // Mouse coordinates are converted to UI space, so hover tests match the scaled layout.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);
        W = getUiWidth(); H = getUiHeight();
        long agora = System.currentTimeMillis();
        // The step is capped at 0.05 s so a long gap between frames cannot make the easing
        // overshoot; e.g. 200 ms since the last frame gives dt = 0.05.
        float dt = ultimo == 0 ? 0 : Math.min(0.05F, (agora - ultimo) / 1000F);
        ultimo = agora;
        PincelGui p = new PincelGui(g, getUiScale(), agora);
        Textos tx = tx();
        // Content box {x,y,w,h}: it starts 46 from the top and ends FAIXA above the bottom, so
        // with H = 360 it is 282 tall.
        int[] caixa = new int[]{0, 46, W, H - 46 - FAIXA};

        // Transição em curso: desenha só ela (sem fundo próprio) e o cabeçalho.
        TransicaoPintor.Estado tr = TransicaoControle.estadoPara(torneioId);
        if (tr != null) {
            tr.fundo = false;
            TransicaoPintor.desenhar(p, tx, caixa, tr);
            // comVista false lays out only the Voltar rect, with no tabs or audience button, so a
            // click can still reach Voltar during the transition.
            cabecalhoDireito(p, tx, false);
            super.m_88315_(g, mx, my, parcial);
            endUiScale(g); return;
        }

        ChaveVista v = TorneioClienteEstado.chave(torneioId).orElse(null);
        if (v == null) {
            aguardando(p, tx, caixa);
            cabecalhoDireito(p, tx, false);
            super.m_88315_(g, mx, my, parcial);
            endUiScale(g); return;
        }
        // Only a different ChaveVista object rebuilds the index; the same object keeps the index
        // and the view as they are.
        if (indice == null || indice.vista != v) {
            indice = new ChaveIndice(v);
            ChaveVistas.Vista nova = ChaveVistas.para(indice);
            // Mesmo tipo de vista: mantém a atual (e seu estado) com o novo índice; senão troca pela nova.
            if (vista != null && ChaveVistas.tipo(nova) == ChaveVistas.tipo(vista)) vista.usar(indice); else vista = nova;
        }
        // Inset 12 on each side; the top sits 26 below the box, under the band (offset 6, height
        // 18), and the bottom sits 4 above the box bottom.
        int[] vp = new int[]{caixa[0] + 12, caixa[1] + 26, caixa[2] - 24, caixa[3] - 30};  // viewport rolável
        vista.calcular(p, tx, vp);
        // The first frame jumps straight to the focus, so the screen does not open scrolling.
        if (!focou) { focou = true; rolAlvo = vista.foco(); rol = rolAlvo; }
        // The view clamps the target after calcular has measured the content for this frame.
        rolAlvo = vista.rolagem(rolAlvo);
        // Exponential easing closes a 1 − e^(−16·dt) share of the gap; at dt = 0.016 that is about
        // 23%, and dt = 0 on the first frame leaves rol unchanged.
        rol += (rolAlvo - rol) * (float) (1 - Math.exp(-dt * 16F));

        // Header rects must be built before alvoEm runs, so hover sees this frame's Voltar, tabs
        // and audience button.
        cabecalhoDireito(p, tx, true);
        // No hover during a menu transition, so nothing is highlighted and no tooltip shows.
        hover = isMenuTransitioning() ? null : alvoEm(mx, my);
        // Banda de fase fixa (não rola).
        String fase = vista.fase(tx).toUpperCase(Locale.ROOT);
        TorneioResumo resumo = TorneioClienteEstado.torneio(torneioId).orElse(null);
        // Puts the paused label in front of the phase when the summary reports paused or the
        // bracket state is 5.
        if (TorneiosPintor.pausado(resumo) || v.estado() == 5) fase = tx.t("torneio.ui.pausado") + " · " + fase;
        ChavePintor.banda(p, new int[]{caixa[0] + 12, caixa[1] + 6, caixa[2] - 24, FASE_H}, null, fase,
                1F, 1F, true, vivos(tx), proxima(tx));
        // Rounded to whole pixels for drawing; hit-testing uses the unrounded rol.
        vista.desenhar(p, tx, Math.round(rol), hover, TorneioClienteEstado.servidorAgora());
        // Cabeçalho desenhado depois da vista, ficando por cima do conteúdo rolado.
        desenharCabecalho(p, tx);
        super.m_88315_(g, mx, my, parcial);

        if (hover != null && !isMenuTransitioning()) {
            String d = dica(tx, hover);
            if (d != null) {
                // Eleva a dica acima do cabeçalho.
                g.m_280168_().m_85836_();
                // The pose is popped right after the tooltip, so the z offset affects only the
                // tooltip.
                g.m_280168_().m_252880_(0, 0, 420);
                DicaTorneio.desenhar(p, d, mx, my, W, H);
                g.m_280168_().m_85849_();
            }
        }
        endUiScale(g);
    }

    /**
     * Belt art sized to a third of the box height, capped at 72 (a 282-tall box gives 72), above a
     * message. The message says there is no bracket yet when the summary state is below 3, and
     * says loading otherwise, including when no summary is cached.
     */
    private void aguardando(Pincel p, Textos tx, int[] caixa) {
        TorneioResumo t = TorneioClienteEstado.torneio(torneioId).orElse(null);
        boolean antes = t != null && t.estado() < 3;
        int s = Math.min(72, caixa[3] / 3);
        float cx = caixa[0] + caixa[2] / 2F, cy = caixa[1] + caixa[3] / 2F;
        ArteTorneio.cinturao(p, cx - s / 2F, cy - s, s, 0.5F);
        p.texto(tx.t(antes ? "torneio.chave.sem_chave" : "torneio.chave.carregando"),
                cx, cy + 8, -7561812, false, 1);
    }

    /**
     * A cached match with meuLado 0 means spectating, and any other side means playing; with no
     * match, both checks are false.
     */
    private static boolean lutando() {
        PartidaVista pv = TorneioClienteEstado.partida();
        return pv != null && pv.meuLado() != 0;
    }
    private static boolean assistindo() {
        PartidaVista pv = TorneioClienteEstado.partida();
        return pv != null && pv.meuLado() == 0;
    }

    /** Calcula os retângulos do cabeçalho direito: Voltar, abas (se couberem) e botão de plateia. */
    private void cabecalhoDireito(Pincel p, Textos tx, boolean comVista) {
        // Layout runs right to left from CantoCabecalho.livreAte(W); Voltar is its text width +
        // 22, and x then starts 8 to its left.
        final int y = 26, h = 14;
        int xr = CantoCabecalho.livreAte(W);

        String volta = tx.t("torneio.chave.voltar");
        int vw = p.largura(volta) + 22;
        voltarBotao = new int[]{xr - vw, y, vw, h};
        // Everything is cleared each frame, so a control left out on this frame cannot be hit
        // through a stale rect.
        abasR.clear(); abasId.clear(); plateiaBotao = null; plateiaArg = null;
        int x = voltarBotao[0] - 8;

        // Abas só entram se todas couberem na metade direita.
        if (comVista && vista != null && !vista.abas.isEmpty()) {
            int total = 0;
            // Each tab costs text width + 14 plus a 3 gap; tabs with text 40 and 50 wide need 57 +
            // 67 = 124, which must leave x past W/2.
            for (ChaveVistas.Aba a : vista.abas) total += p.largura(a.texto()) + 14 + 3;
            if (x - total > W / 2) {
                // Filled from the last tab backwards with add(0, …), so abasR and abasId keep the
                // view's tab order while x moves left.
                for (int i = vista.abas.size() - 1; i >= 0; i--) {
                    ChaveVistas.Aba a = vista.abas.get(i);
                    int w = p.largura(a.texto()) + 14; x -= w;
                    abasR.add(0, new int[]{x, y, w, h}); abasId.add(0, a.id()); x -= 3;
                }
                // Extra 5 between the tabs and the audience button.
                x -= 5;
            }
        }

        // Plateia: "sair" se já assiste; "assistir" se não luta e há partida ao vivo em destaque.
        if (comVista && indice != null) {
            // plateiaArg "" means leaving the audience; otherwise it is the live match picked by
            // destaqueAoVivo, and no button is made when that returns null.
            String rot = null;
            if (assistindo()) { rot = tx.t("torneio.chave.sair_plateia"); plateiaArg = ""; }
            else if (!lutando()) { plateiaArg = ChaveVistas.destaqueAoVivo(indice); if (plateiaArg != null) rot = tx.t("torneio.chave.assistir"); }
            if (rot != null) {
                int w = p.largura(rot) + 22;
                // The button must start right of W·2/5; when it does not fit, plateiaArg is
                // cleared so the click handler and the tooltip match what is shown.
                if (x - w > W * 2 / 5) plateiaBotao = new int[]{x - w, y, w, h};
                else plateiaArg = null;
            }
        }
    }

    /** Desenha Voltar, as abas e o botão de plateia. */
    private void desenharCabecalho(Pincel p, Textos tx) {
        // Highlight is 1 only while the pointer is over Voltar; the arrow and the text are drawn
        // on an unlabelled button.
        ArteTorneio.botao(p, voltarBotao, "", "voltar".equals(hover) ? 1F : 0, 1);
        ArteTorneio.seta(p, voltarBotao[0] + 6, voltarBotao[1] + voltarBotao[3] / 2, -1473444);
        p.texto(tx.t("torneio.chave.voltar"), voltarBotao[0] + 13, ArteTorneio.ty(voltarBotao[1], voltarBotao[3]),
                -1774093, false, 0);

        // Bounded by both lists, since abasR stays empty when the tabs did not fit.
        for (int i = 0; i < abasR.size() && vista != null && i < vista.abas.size(); i++) {
            ChaveVistas.Aba a = vista.abas.get(i);
            aba(p, abasR.get(i), a.texto(), a.ligada(), a.id().equals(hover));
        }
        if (plateiaBotao != null) {
            // An empty argument draws the leave style (3) with an arrow; otherwise style 1 with a
            // triangle drawn as a quad whose last corner repeats.
            boolean sair = plateiaArg != null && plateiaArg.isEmpty();
            int[] r = plateiaBotao;
            ArteTorneio.botao(p, r, "", "plateia".equals(hover) ? 1F : 0, sair ? 3 : 1);
            int cy = r[1] + r[3] / 2;
            if (sair) ArteTorneio.seta(p, r[0] + 6, cy, -1734016);
            else p.quad(r[0] + 6, cy - 3, r[0] + 11, cy, r[0] + 6, cy + 3, r[0] + 6, cy + 3, -1734016);
            p.texto(tx.t(sair ? "torneio.chave.sair_plateia" : "torneio.chave.assistir"),
                    r[0] + 14, ArteTorneio.ty(r[1], r[3]), -1774093, false, 0);
        }
    }

    /** Uma aba com o nome centrado; a ativa ganha sublinhado e texto destacados. */
    private static void aba(Pincel p, int[] r, String s, boolean on, boolean hv) {
        // Active colour wins over hover; the active tab also gets a 2-high underline along its
        // bottom.
        p.plate(r[0], r[1], r[2], r[3], 3, on ? 0xFF2E2A1C : hv ? 0xFF213446 : 0xFF13202C);
        if (on) p.fill(r[0] + 2, r[1] + r[3] - 2, r[0] + r[2] - 3, r[1] + r[3], -1473444);
        p.texto(s, r[0] + r[2] / 2F, ArteTorneio.ty(r[1], r[3]), on ? -1473444 : -7561812, false, 1);
    }

    private String vivos(Textos tx) {
        int n = ChaveVistas.aoVivo(indice);
        // Empty when no match is live, so the band shows no count.
        return n == 0 ? "" : tx.t("torneio.chave.vivos", n);
    }

    private String proxima(Textos tx) {
        long agora = TorneioClienteEstado.servidorAgora();
        long m = ChaveVistas.proximaChamada(indice, agora);
        // Long.MAX_VALUE means nothing is scheduled and gives ""; otherwise it formats the time
        // left, e.g. a call at agora + 90000 formats 90000 ms.
        return m == Long.MAX_VALUE ? "" : tx.t("torneio.chave.proxima", TorneioFormato.duracao(tx, m - agora));
    }

    /** Hit-test: controles fixos do cabeçalho primeiro; depois a viewport com a rolagem da vista. */
    private String alvoEm(double mx, double my) {
        // Order decides overlaps: Voltar, then the audience button, then the tabs, and only then
        // the view.
        if (voltarBotao != null && TorneiosLayout.dentro(voltarBotao, mx, my)) return "voltar";
        if (plateiaBotao != null && TorneiosLayout.dentro(plateiaBotao, mx, my)) return "plateia";
        for (int i = 0; i < abasR.size(); i++) if (TorneiosLayout.dentro(abasR.get(i), mx, my)) return abasId.get(i);
        if (vista != null && TorneiosLayout.dentro(vista.viewport, mx, my))
            return vista.alvo(mx, my + rol);  // converte p/ coordenada do conteúdo somando a rolagem
        return null;
    }

    private String dica(Textos tx, String id) {
        // Voltar and the tabs have no tooltip.
        if (id.equals("voltar") || abasId.contains(id)) return null;
        if (id.equals("plateia"))
            return plateiaArg != null && plateiaArg.isEmpty()
                    ? tx.t("torneio.chave.sair_plateia_dica") : tx.t("torneio.chave.assistir_dica");
        String d = vista.dica(tx, id, TorneioClienteEstado.servidorAgora());
        // Quem está lutando não pode assistir: tira a linha "clique para assistir".
        if (d != null && lutando()) d = d.replace("\n" + tx.t("torneio.chave.clique_assistir"), "");
        return d;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // If the superclass consumes the click, no target is recorded.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // Button 0 consumes the click only when a target is under the pointer; during a menu
        // transition every click is swallowed.
        if (!isMenuTransitioning() && button == 0) { pressionado = alvoEm(toUiX(mouseX), toUiY(mouseY)); return pressionado != null; }
        return isMenuTransitioning();
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared before any check, so a release never reuses an older press.
        String p = pressionado; pressionado = null;
        // Acts only on a button-0 release over the press target; pressing Voltar and releasing on
        // a tab goes to the superclass instead.
        if (button != 0 || p == null || isMenuTransitioning() || !p.equals(alvoEm(toUiX(mouseX), toUiY(mouseY))))
            return super.m_6348_(mouseX, mouseY, button);
        switch (p) {
            case "voltar" -> sair();
            case "plateia" -> {
                if (plateiaArg != null) {
                    if (plateiaArg.isEmpty()) {  // já assiste → sai da plateia (não fecha a tela)
                        // Sends (byte) 12 with an empty argument and plays the pip sound; unlike
                        // assistir, it keeps the screen open.
                        TorneioClienteEstado.enviar((byte) 12, torneioId, "");
                        som(MainSounds.PIP_MENU.get());
                    } else assistir(plateiaArg);
                }
            }
            // A "faixa" target is handed back to the view's clicar.
            case "faixa" -> { vista.clicar(p); som(MainSounds.PIP_MENU.get()); }
            default -> {
                if (abasId.contains(p)) {  // troca de aba volta ao topo
                    // Scroll resets to the top only when clicar reports a tab change.
                    if (vista.clicar(p)) { rolAlvo = 0; rol = 0; som(MainSounds.UI_MENU_SWITCH.get()); }
                } else {
                    // Quem está lutando não entra na plateia.
                    String arg = vista.assistir(p);
                    if (arg != null && !lutando()) assistir(arg);
                }
            }
        }
        return true;
    }

    /** Pede para assistir à partida indicada e fecha a tela. */
    private void assistir(String arg) {
        // Sends (byte) 7 with the match argument, plays the confirm sound, then closes the screen.
        TorneioClienteEstado.enviar((byte) 7, torneioId, arg);
        som(MainSounds.CONFIRM_MENU.get()); m_7379_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel notch moves the target by the view's passo (up for positive delta), and the
        // view clamps it; rol catches up over later frames.
        if (vista != null && vista.rola && !m_96639_()) { rolAlvo = vista.rolagem(rolAlvo + (delta > 0 ? -1 : 1) * vista.passo); return true; }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key 256 takes the back path only when a return id is set.
        if (keyCode == 256 && voltar != Integer.MIN_VALUE && !isMenuTransitioning()) { sair(); return true; }
        // Q/E trocam a aba; PgUp/PgDn rolam as vistas que rolam.
        if (vista != null && (keyCode == 81 || keyCode == 69)) {
            // 81 moves one tab back and 69 one forward; the key is consumed even when the tab does
            // not change.
            if (vista.trocarAba(keyCode == 81 ? -1 : 1)) { rolAlvo = 0; rol = 0; som(MainSounds.UI_MENU_SWITCH.get()); }
            return true;
        }
        if (vista != null && vista.rola && (keyCode == 267 || keyCode == 266)) {
            // A page is 80% of the viewport height; a 226-tall viewport moves 180.8.
            rolAlvo = vista.rolagem(rolAlvo + (keyCode == 267 ? 1 : -1) * vista.viewport[3] * 0.8F);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void sair() {
        // With a return id it opens the tournament list for that id; otherwise it closes the
        // screen.
        if (voltar != Integer.MIN_VALUE) switchMenu(new TorneiosTela(voltar));
        else m_7379_();
    }

    /** Auditoria: layout do chaveamento exibido (vista simples ou aba de mata-mata dos grupos); null nos outros casos. */
    public ChaveLayout.Resultado auditLayout() {
        if (vista instanceof ChaveVistas.Simples s) return s.L;
        // For Grupos, only tab 1 exposes its knockout layout.
        if (vista instanceof ChaveVistas.Grupos g && g.aba == 1) return g.mata.L;
        return null;
    }

    /** Auditoria: a vista atual desta tela. */
    public ChaveVistas.Vista auditVista() { return vista; }
}
