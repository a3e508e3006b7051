/*
 * Places and draws the match overlay at the top of the screen: either the head-to-head scoreboard
 * or the FFA header, plus a spectator strip under it when the local player is on no side. planejar
 * runs the layout against boxes already taken and high-priority requests, and stores the result in
 * static fields. desenhar only paints from that stored plan, and only while it is at most 250 ms
 * old, so planejar has to keep running ahead of desenhar. For FFA, the side list is placed as a
 * separate box toward the right edge. fundo and fundoTopo expose the bottom of the planned box to
 * other overlays.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.GalacticInvasionHud;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.cena.CameraEspectador;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Placar da partida no topo da tela (confronto ou FFA, mais a faixa da
 * plateia). A posição é planejada em planejar() contra as caixas ocupadas;
 * o desenho reusa esse plano.
 */
@OnlyIn(Dist.CLIENT)
public final class PlacarHud {

    private static final int GAP = 3;

    /**
     * Plan state written by aceitar and read by desenhar, fundo and fundoTopo. planejar clears all
     * four at the start, so a failed plan leaves nothing to draw.
     */
    private static PlacarLayout.Resultado plano;
    private static FfaLayout.Resultado planoFfa;
    private static PlateiaLayout.Resultado planoPlateia;
    private static String[][] teclasPlano = new String[0][];
    private static String textoPlano = "";
    private static int[] caixaTopo; // caixa do topo (placar ou FFA, mais plateia)
    private static boolean compactoPlano;
    private static long planoMs;

    /** Cache de larguras de texto; limpo ao passar de 512 entradas. */
    private static final Map<String, Integer> LARG = new HashMap<>();

    private PlacarHud() {
    }

    private static PartidaVista partidaVisivel() {
        PartidaVista p = TorneioClienteEstado.partida();
        // Nothing is shown with no match or in phase 1. A spectator (meuLado 0) also sees nothing
        // in phase 0.
        if (p == null || p.fase() == 1) {
            return null;
        }
        if (p.meuLado() == 0 && p.fase() == 0) {
            return null; // plateia não vê o preparo
        }
        return p;
    }

    /** Partida livre para todos: lista de lados em vez do confronto. */
    public static boolean ehFfa(PartidaVista p) {
        // Any non-empty lados list makes it FFA, even when modo is not 2.
        return p.modo() == 2 || !p.lados().isEmpty();
    }

    private static boolean telaLivre() {
        Minecraft mc = Minecraft.m_91087_();
        // False when there is no local player or the checked options flag is set; the gate and
        // scene checks come after that.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return false;
        }
        try {
            if (TabListGate.hidesHud()) {
                return false;
            }
            return !ChampionsPlayerBarsEvent.sceneOwnsScreen();
        } catch (RuntimeException | LinkageError e) {
            // If those checks throw or cannot link, the overlay is treated as free to draw.
            return true; // sem as classes do Champions: roda solto
        }
    }

    static int largura(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        // The cache is emptied all at once after passing 512 entries rather than evicting one by
        // one. Null or empty text is never cached and measures 0.
        if (LARG.size() > 512) {
            LARG.clear();
        }
        return LARG.computeIfAbsent(s,
                k -> Minecraft.m_91087_().f_91062_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(k))));
    }

    /** Largura do texto desenhado como título na escala dada. */
    static int larguraTitulo(String s, float esc) {
        return ChampionsTitleText.width(Minecraft.m_91087_().f_91062_,
                ChampionsMenuTheme.clean(Component.m_237113_(s)), esc);
    }

    /** Y inicial: abaixo da pilha da GalacticInvasionHud, no mínimo 4. */
    private static int topo(int w) {
        int y = 4;
        try {
            // If the invasion HUD call fails, y stays at 4.
            y = Math.max(y, GalacticInvasionHud.stackBottom(w) + GAP);
        } catch (RuntimeException | LinkageError ignored) {
        }
        return y;
    }

    public static String nomeDe(UUID id) {
        if (id == null) {
            return "";
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            ClientPacketListener con = mc.m_91403_();
            // Looks up the tab-list entry first, then a player in the loaded world. It falls back
            // to an empty string when neither has the id or a runtime error occurs.
            PlayerInfo info = con == null ? null : con.m_104949_(id);
            if (info != null) {
                return info.m_105312_().getName();
            }
            Player j = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(id);
            return j == null ? "" : j.m_36316_().getName();
        } catch (RuntimeException ignorado) {
            return "";
        }
    }

    /** Resultado de montar: placar ou FFA, plateia e a caixa total. */
    private record Topo(PlacarLayout.Resultado placar, FfaLayout.Resultado ffa,
                        PlateiaLayout.Resultado plateia, int[] caixa) {
    }

    /** Monta o quadro-base (placar/FFA + plateia sob ele) numa âncora X/Y dada. */
    private static Topo montar(PartidaVista p, int w, int x, int y, long agora,
                               boolean compacto, Textos tx) {
        PlacarLayout.Resultado placar = null;
        FfaLayout.Resultado ffa = null;
        int[] cima;
        if (ehFfa(p)) {
            // Same zero-digit clock measurement as FfaPintor.entrada, at 1.25 compact or 1.5
            // normal.
            String rel = PlacarPintor.relogio(p, agora).replaceAll("[0-9]", "0");
            FfaLayout.Entrada e = FfaPintor.entrada(PlacarHud::largura,
                    larguraTitulo(rel, compacto ? 1.25f : 1.5f), tx, p, w, compacto);
            e.x = x;
            e.y = y;
            ffa = FfaLayout.calcular(e);
            cima = ffa.caixa;
        } else {
            PlacarLayout.Entrada e = entrada(p, w, agora, compacto, tx);
            e.x = x;
            e.y = y;
            placar = PlacarLayout.calcular(e);
            cima = placar.caixa;
        }
        PlateiaLayout.Resultado plat = null;
        int[] caixa = cima.clone();
        // The spectator strip is laid out twice: first to learn its width, then centred under the
        // top box and clamped to the screen. Example: w = 400, top box x 100 width 200 gives
        // centre 200; a strip 120 wide lands at x = max(0, min(280, 140)) = 140. The union box
        // then spans x 100 to 300 and runs from the top box's top to the strip's bottom.
        if (p.meuLado() == 0) {
            PlateiaLayout.Entrada pe = entradaPlateia(w, tx);
            pe.y = cima[1] + cima[3] + GAP;
            plat = PlateiaLayout.calcular(pe);
            int cx = cima[0] + cima[2] / 2;
            pe.x = Math.max(0, Math.min(w - plat.caixa[2], cx - plat.caixa[2] / 2));
            plat = PlateiaLayout.calcular(pe);
            int x0 = Math.min(cima[0], plat.caixa[0]);
            int x1 = Math.max(cima[0] + cima[2], plat.caixa[0] + plat.caixa[2]);
            caixa = new int[]{x0, cima[1], x1 - x0, plat.caixa[1] + plat.caixa[3] - cima[1]};
        }
        return new Topo(placar, ffa, plat, caixa);
    }

    private static PlateiaLayout.Entrada entradaPlateia(int w, Textos tx) {
        PlateiaLayout.Entrada pe = new PlateiaLayout.Entrada();
        pe.largura = PlacarHud::largura;
        pe.W = w;
        pe.titulo = tx.t("torneio.plateia.titulo");
        byte modo = CameraEspectador.modo();
        String alvo = modo == 1 ? nomeDe(CameraEspectador.alvo()) : "";
        pe.plano = PlateiaPintor.textoPlano(tx, modo, CameraEspectador.rotuloDoPlano(), alvo);
        pe.teclas = PlateiaControle.teclas(tx);
        return pe;
    }

    /** Caixa inteira livre? (Sem sobrepor obstáculos e dentro da largura da tela.) */
    private static boolean livre(int[] c, List<OverlayPacking.Box> obst, int w) {
        // Only the left and right screen edges are checked here; the vertical fit rests on the
        // overlap test alone.
        var b = caixa(c);
        return obst.stream().noneMatch(b::overlaps)
                && c[0] >= 0 && c[0] + c[2] <= w;
    }

    /** Planeja a caixa do topo contra as ocupadas e os pedidos de prioridade alta; devolve a caixa ou null. */
    public static OverlayPacking.Box planejar(int w, int h, List<OverlayPacking.Box> ocupadas,
                                              List<OverlayPacking.Request> pedidos) {
        plano = null;
        planoFfa = null;
        planoPlateia = null;
        caixaTopo = null;

        PartidaVista p = partidaVisivel();
        if (p == null || !telaLivre()) {
            return null;
        }
        Textos tx = TextosMc.INSTANCIA;
        List<OverlayPacking.Box> obst = new ArrayList<>(ocupadas);
        // Pedidos de prioridade alta também contam como obstáculo.
        for (OverlayPacking.Request r : pedidos) {
            // Requests with priority 74 or higher reserve their preferred box even though they are
            // not placed yet.
            if (r.priority() >= 74) {
                obst.add(r.preferred());
            }
        }
        long agora = TorneioClienteEstado.servidorAgora();
        int y = topo(w);
        // Tenta na âncora padrão, primeiro normal e depois compacto.
        Topo escolhido = null;
        boolean compacto = false;
        // Normal size is tried before compact at the default anchor, and the first one whose whole
        // box is free wins.
        for (boolean c : new boolean[]{false, true}) {
            Topo t = montar(p, w, -1, y, agora, c, tx);
            if (livre(t.caixa(), obst, w)) {
                escolhido = t;
                compacto = c;
                break;
            }
        }
        if (escolhido == null) {
            // Nenhuma cabe: o empacotador acha outro lugar para a versão compacta.
            Topo t = montar(p, w, -1, y, agora, true, tx);
            OverlayPacking.Box lugar = OverlayPacking.place(w, h, caixa(t.caixa()), obst);
            if (lugar == null) {
                return null; // sem espaço: não desenha
            }
            // The packer moves the union box, so the same shift is applied to the scoreboard or
            // FFA box and the plan is rebuilt there. Example: union x 100 placed at 20 gives dx =
            // -80, and a top box at 110 is rebuilt at 30. The spectator strip is re-centred under
            // it.
            int dx = lugar.x() - t.caixa()[0];
            int xCima = (t.placar() != null ? t.placar().caixa[0] : t.ffa().caixa[0]) + dx;
            escolhido = montar(p, w, xCima, lugar.y(), agora, true, tx);
            compacto = true;
        }
        aceitar(escolhido, compacto, tx);
        // The FFA list is placed after the top box is accepted, because its position depends on
        // caixaTopo.
        if (planoFfa != null) {
            listaFfa(ocupadas, obst, w, h);
        }
        var b = caixa(caixaTopo);
        // The returned top box is not added to ocupadas here; only the FFA list box is appended,
        // inside listaFfa.
        return b;
    }

    /** Coloca a lista FFA à direita, abaixo da caixa do topo, onde houver espaço;
     * sem espaço a lista fica sem linhas. */
    private static void listaFfa(List<OverlayPacking.Box> ocupadas, List<OverlayPacking.Box> obst,
                                 int w, int h) {
        FfaLayout.Resultado R = planoFfa;
        // The row count is saved before linhas is cleared, so moverLista can rebuild it; if no
        // spot is found, the list stays empty and FfaPintor.lista draws nothing.
        int n = R.linhas.length;
        int lw = R.lista[2];
        int lh = R.lista[3];
        R.linhas = new int[0][];
        List<OverlayPacking.Box> o2 = new ArrayList<>(obst);
        o2.add(caixa(caixaTopo));
        int topoLivre = caixaTopo[1] + caixaTopo[3] + 8;
        // Preferred spot is 8 px from the right edge, vertically centred minus 12 px, but never
        // less than 8 px below the top box, which is also added as an obstacle.
        OverlayPacking.Box pref = new OverlayPacking.Box(w - lw - 8,
                Math.max(topoLivre, (h - lh) / 2 - 12), lw, lh);
        var b = OverlayPacking.place(w, h, pref, o2);
        if (b == null) {
            return;
        }
        FfaLayout.moverLista(R, b.x(), b.y(), n);
        // The list box is added to the caller's ocupadas so overlays placed later avoid it.
        ocupadas.add(b);
    }

    private static void aceitar(Topo t, boolean compacto, Textos tx) {
        plano = t.placar();
        planoFfa = t.ffa();
        planoPlateia = t.plateia();
        caixaTopo = t.caixa();
        compactoPlano = compacto;
        planoMs = System.currentTimeMillis();
        // Guarda as teclas e o texto da plateia para o desenho.
        if (planoPlateia != null) {
            // Width 1 is passed because only the key labels and the camera text are kept from this
            // entry, for use by desenhar.
            PlateiaLayout.Entrada pe = entradaPlateia(1, tx);
            teclasPlano = pe.teclas;
            textoPlano = pe.plano;
        }
    }

    private static boolean planoVivo() {
        // O plano vale por 250 ms.
        return System.currentTimeMillis() - planoMs <= 250 && caixaTopo != null;
    }

    private static OverlayPacking.Box caixa(int[] c) {
        return new OverlayPacking.Box(c[0], c[1], c[2], c[3]);
    }

    private static PlacarLayout.Entrada entrada(PartidaVista p, int w, long agora, boolean compacto, Textos tx) {
        PlacarLayout.Entrada e = new PlacarLayout.Entrada();
        e.largura = PlacarHud::largura;
        e.W = w;
        e.nomeA = p.a().nome();
        e.nomeB = p.b().nome();
        e.losangos = PlacarPintor.losangos(p);
        e.compacto = compacto;
        e.membros = PlacarPintor.membros(p);
        String rel = PlacarPintor.relogio(p, agora).replaceAll("[0-9]", "0");
        e.relogioW = larguraTitulo(rel, compacto ? 1.25f : 1.5f);
        e.rotulo = PlacarPintor.rotulo(tx, p);
        List<String> cs = new ArrayList<>();
        // Each rule chip is turned into its display text, in the order PlacarPintor.chips returns.
        for (RegraChip c : PlacarPintor.chips(p)) {
            cs.add(PlacarPintor.textoChip(tx, c));
        }
        e.chips = cs.toArray(new String[0]);
        return e;
    }

    /** Fim Y da caixa planejada, ou 0 sem plano. */
    public static int fundo(int w) {
        return planoVivo() && TorneioClienteEstado.partida() != null
                ? caixaTopo[1] + caixaTopo[3] : 0;
    }

    /** Fim Y da caixa planejada, só quando ela está centrada (até 40 px do meio da tela). */
    public static int fundoTopo(int w) {
        if (!planoVivo() || TorneioClienteEstado.partida() == null) {
            return 0;
        }
        int cx = caixaTopo[0] + caixaTopo[2] / 2;
        // Reports the bottom only when the box centre is within 40 px of screen centre. Example: w
        // = 400 and centre 210 differ by 10, so the bottom is returned.
        return Math.abs(cx - w / 2) <= 40 ? caixaTopo[1] + caixaTopo[3] : 0;
    }

    public static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        PartidaVista p = partidaVisivel();
        if (!planoVivo() || p == null || !ChampionsOverlayFrame.visible() || !telaLivre()) {
            return;
        }
        PincelGui pincel = new PincelGui(g, 1.0F, System.currentTimeMillis());
        long agora = TorneioClienteEstado.servidorAgora();
        Textos tx = TextosMc.INSTANCIA;
        UUID seguido = seguido(p);
        // The plan kind must still match the match mode; if the match switched between FFA and
        // head-to-head since planning, the top part is skipped for this frame.
        if (planoFfa != null && ehFfa(p)) {
            FfaPintor.desenhar(pincel, tx, planoFfa, p, agora, seguido);
        } else if (plano != null && !ehFfa(p)) {
            PlacarPintor.desenhar(pincel, tx, plano, p, agora, seguido);
        }
        if (planoPlateia != null && p.meuLado() == 0) {
            // Uses the camera text and keys saved in aceitar, not freshly computed ones.
            PlateiaPintor.faixa(pincel, planoPlateia, tx.t("torneio.plateia.titulo"), textoPlano, teclasPlano);
        }
    }

    /** Alvo da câmera quando a plateia segue um lutador (modo 1); senão null. */
    static UUID seguido(PartidaVista p) {
        // Only a spectator in camera mode 1 has a followed target; every other case returns null,
        // which turns off the follow highlight in both painters.
        return p != null && p.meuLado() == 0 && CameraEspectador.modo() == 1
                ? CameraEspectador.alvo() : null;
    }

    // ------------------------------------------------------- auditoria de teste

    public static PlacarLayout.Resultado auditPlano() {
        // These accessors return the stored plan state unchanged and take no part in planning or
        // drawing.
        return plano;
    }

    public static boolean auditCompacto() {
        return compactoPlano;
    }

    public static FfaLayout.Resultado auditFfa() {
        return planoFfa;
    }

    public static PlateiaLayout.Resultado auditPlateia() {
        return planoPlateia;
    }
}
