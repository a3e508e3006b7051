package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.mojang.blaze3d.platform.Window;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A árvore de ensinamentos (HerdeiroTelaPintor desenha; aqui ficam a entrada, o
 *  "segurar pra liberar" e o disparo dos sons). Liberar e trocar de aba viram comandos
 *  /ensinamentos enviados ao servidor. */
@OnlyIn(Dist.CLIENT)
public final class HerdeiroTela extends ScaledScreen {

    /** id → {larguraDaTira, altura}; {0, 0} = sem tira. Cada tira é um PNG só, com 6 estados
     *  lado a lado na horizontal. */
    private static final Map<String, int[]> TIRAS = new HashMap<>();

    /**
     * State shared with HerdeiroTelaPintor: this class writes model, selection, hold progress and
     * messages, and the painter reads them each frame.
     */
    private final HerdeiroTelaPintor.Vista v = new HerdeiroTelaPintor.Vista();
    private List<HerdeiroTelaPintor.Zona> zonas = List.of();
    private String segurando;     // nó segurado no "segurar pra liberar"
    /**
     * -1 while nothing is held; only meaningful while segurando is non-null.
     */
    private long segurandoDesde = -1L;
    private int sonsTocados;      // quantos do roteiro da liberação atual já tocaram
    /**
     * Id of the node whose release sound script is still playing; null once the script has fully
     * played.
     */
    private String sonsDe;
    /** Mouse na escala de interface, a mesma do desenho. */
    private int mxUi = -1;
    private int myUi = -1;

    public HerdeiroTela(HerdeiroModelo m, long agoraMs) {
        super(Component.m_237115_(HerdeiroTextos.arvore(m.arvore)));
        v.m = m;
        v.abertaMs = agoraMs;
        v.temTira = HerdeiroTela::temTira;
        HerdeiroSons.ui("u.tela.aba");
    }

    /** Tamanho mínimo de interface em que a árvore ainda se lê. */
    private static final int MIN_W = 480;
    private static final int MIN_H = 270;

    /**
     * Ids that HerdeiroArvore does not know are never measured or cached. Every measured id stays
     * cached, including a {0, 0} result, so a missing PNG is looked up only once.
     */
    static boolean temTira(String n) {
        if (HerdeiroArvore.no(n) == null) return false;
        return TIRAS.computeIfAbsent(n, HerdeiroTela::medir)[0] > 0;
    }

    /** Lê largura e altura da tira direto do cabeçalho IHDR do PNG, sem carregar a imagem.
     *  Largura menor que 6 (um px por estado) ou altura zero contam como sem tira. */
    private static int[] medir(String nome) {
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl(nome));
            if (res.isEmpty()) return new int[]{0, 0};
            try (InputStream in = res.get().m_215507_()) {
                // PNG layout: 8-byte signature, then the IHDR chunk length and type, so width sits
                // at bytes 16–19 and height at 20–23, both big-endian.
                byte[] cab = in.readNBytes(24);
                if (cab.length < 24) return new int[]{0, 0};
                // Example: bytes 00 00 02 58 give 600, so each of the 6 states is 100 px wide.
                int larg = ((cab[16] & 0xFF) << 24) | ((cab[17] & 0xFF) << 16) | ((cab[18] & 0xFF) << 8) | (cab[19] & 0xFF);
                int alt  = ((cab[20] & 0xFF) << 24) | ((cab[21] & 0xFF) << 16) | ((cab[22] & 0xFF) << 8) | (cab[23] & 0xFF);
                return larg >= 6 && alt > 0 ? new int[]{larg, alt} : new int[]{0, 0};
            }
        } catch (Exception | LinkageError e) {
            return new int[]{0, 0};
        }
    }

    @Override protected int getMinGuiWidth()  { return MIN_W; }
    @Override protected int getMinGuiHeight() { return MIN_H; }

    @Override protected float getMinUiScale() { return 0.5f; }

    /** Janela menor que o mínimo: a árvore encolhe abaixo de 1 para caber; senão vale a
     *  escala do super. */
    @Override protected float computeDynamicScale(float preferida) {
        Window w = Minecraft.m_91087_().m_91268_();
        // Example: a 960×540 window gives min(2, 2) = 2, so the super's scale applies; 240×135
        // gives 0.5, which also matches getMinUiScale.
        float pequeno = Math.min(w.m_85445_() / (float) MIN_W, w.m_85446_() / (float) MIN_H);
        return pequeno < 1f ? pequeno : super.computeDynamicScale(preferida);
    }

    /** A tela não pausa o jogo. */
    @Override public boolean m_7043_() { return false; }

    /** Novo modelo vindo do servidor. Uma árvore diferente só entra se vier para abrir ou
     *  com algo a ver; nesse caso a seleção zera e a abertura recomeça. */
    void atualizar(HerdeiroModelo nv, long agoraMs) {
        boolean mesmaAba = nv.arvore.equals(v.m.arvore);
        // A model for another tree that neither asks to open nor has anything to show is dropped,
        // so the current tab is not swapped out.
        if (!mesmaAba && !nv.abrir && nv.ver.isEmpty()) {
            return;
        }
        // Selection and opening time reset only on a tree change; updates to the same tree keep
        // them.
        if (!mesmaAba) { v.sel = null; v.abertaMs = agoraMs; }
        v.m = nv;
        v.esperandoMs = -1L; // qualquer modelo novo encerra a espera por resposta
    }

    /** Mensagem do mestre, mostrada até {@code ate}. Mensagem vazia é ignorada. */
    public void avisoDoMestre(String txt, long ate) {
        if (txt == null || txt.isEmpty()) return;
        v.msg = txt;
        v.msgAte = ate;
    }

    /** Um nó foi liberado: inicia a animação dele e o roteiro de sons. */
    void liberou(String no, int niv, long agoraMs) {
        v.animNo = no;
        v.animNiv = niv;
        v.animMs = agoraMs;
        v.sel = no; // seleciona o nó liberado
        v.esperandoMs = -1L; // chegou o que a gente esperava
        sonsTocados = 0;
        sonsDe = no;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        long agora = System.currentTimeMillis();
        // The mouse goes to UI scale before segurar, because zones are stored in UI coordinates.
        mxUi = (int) Math.round(toUiX(mx));
        myUi = (int) Math.round(toUiY(my));
        // Uses the zones from the previous frame; they are replaced only after this frame is
        // drawn.
        segurar(agora);
        // sem resposta do servidor em 4s: avisa
        if (v.esperandoMs >= 0L && agora - v.esperandoMs > 4000L) {
            v.esperandoMs = -1L;
            v.msg = I18n.m_118938_("ensinamentos.tela.semResposta");
            v.msgAte = agora + 3000L;
        }
        boolean reduzir;
        // If reducedMotion fails, full motion is used.
        try { reduzir = FightCamera.reducedMotion(); } catch (RuntimeException | LinkageError skip) { reduzir = false; }
        beginUiScale(g);
        try {
            var pincel = new PincelGui(g, getUiScale(), agora);
            var saida = HerdeiroTelaPintor.desenhar(pincel, v, I18n::m_118938_,
                    getUiWidth(), getUiHeight(), mxUi, myUi, agora, reduzir);
            zonas = saida.zonas;
            // The strip is drawn straight onto GuiGraphics, so the brush has to flush first or its
            // pending shapes would end up on top of the strip.
            if (saida.tira != null) { // descarrega o pincel antes de desenhar a tira por cima
                pincel.descarregar();
                tira(g, saida.tiraNo, saida.tira);
            }
        } finally {
            // Runs even if painting throws, so the UI scale never leaks into later rendering.
            endUiScale(g);
        }
        sons(agora);
    }

    /** "Segurar pra liberar": 600ms sobre o botão de liberar do nó enviam o comando. Soltar
     *  antes ou sair do botão zera a barra. */
    private void segurar(long agora) {
        if (segurando == null) { v.segurar = 0f; return; }
        HerdeiroTelaPintor.Zona z = zona("liberar", segurando);
        if (z == null || !z.em(mxUi, myUi)) { segurando = null; v.segurar = 0f; return; }
        // Example: 300 ms into the hold gives 0.5; at 600 ms or more it clamps to 1.
        v.segurar = Math.min(1f, (agora - segurandoDesde) / 600f);
        if (v.segurar >= 1f) {
            String no = segurando;
            // Cleared before the command is sent, so a single hold sends the release only once.
            segurando = null;
            v.segurar = 0f;
            comando("ensinamentos liberar " + no);
            v.esperandoMs = agora; // passa a esperar a resposta do servidor
        }
    }

    private HerdeiroTelaPintor.Zona zona(String acao, String arg) {
        // First match wins; null before the first frame, when zonas is still empty.
        for (var z : zonas) if (z.acao().equals(acao) && z.arg().equals(arg)) return z;
        return null;
    }

    private static void comando(String cmd) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        if (conn != null) conn.m_246623_(cmd); // comando sem o "/"
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        // Only the left button reaches the zones; the others go to the super unchanged.
        if (botao != 0) return super.m_6375_(mx, my, botao);
        double mu = toUiX(mx);
        double mv = toUiY(my);
        for (var z : zonas) {
            // The first zone under the cursor takes the click, even an unknown action or a tab
            // that is already open.
            if (!z.em(mu, mv)) continue;
            switch (z.acao()) {
                case "no" -> {
                    v.sel = z.arg();
                    HerdeiroSons.ui("u.tela.clique");
                }
                case "aba" -> {
                    if (!z.arg().equals(v.m.arvore)) { // trocar de aba é comando ao servidor
                        comando("ensinamentos " + z.arg());
                        HerdeiroSons.ui("u.tela.aba");
                    }
                }
                case "liberar" -> {
                    segurando = z.arg();
                    // Same clock as render, so the hold progress in segurar is measured against
                    // it.
                    segurandoDesde = System.currentTimeMillis();
                    HerdeiroSons.ui("u.tela.clique");
                }
                default -> { }
            }
            return true;
        }
        return super.m_6375_(mx, my, botao);
    }

    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // A left release anywhere cancels the hold, even outside the button.
        if (botao == 0) { segurando = null; v.segurar = 0f; } // soltou: cancela o segurar
        return super.m_6348_(mx, my, botao);
    }

    /** Toca os sons do roteiro da liberação conforme o tempo da animação (animMs). */
    private void sons(long agora) {
        if (sonsDe == null || v.animMs < 0L) return;
        var roteiro = HerdeiroTelaPintor.sonsLiberar(sonsDe);
        double seg = (agora - v.animMs) / 1000.0;
        // Entries are {seconds since animMs, sound id} and are walked in order, so they have to be
        // sorted by time. A slow frame can play several at once.
        while (sonsTocados < roteiro.size() && seg >= (double) roteiro.get(sonsTocados)[0]) {
            HerdeiroSons.ui((String) roteiro.get(sonsTocados++)[1]);
        }
        if (sonsTocados >= roteiro.size()) sonsDe = null;
    }

    // ---------- tiras ----------

    private static ResourceLocation rl(String nome) {
        return new ResourceLocation("dmz_ensinamentos", "textures/gui/dicas/" + nome + ".png");
    }

    /** Desenha um quadro da tira do nó; tu = {x, y, largura, altura, índice do estado}. */
    private static void tira(GuiGraphics g, String no, int[] tu) {
        int[] t = TIRAS.get(no);
        if (t == null || t[0] <= 0) return;
        // Integer division: a 605 px strip gives 100 px states, and the extra 5 px are never
        // shown.
        int quadro = t[0] / 6; // largura de um dos 6 estados
        // Source x = state index × frame width, y = 0, region frame × full height, texture size =
        // full strip size.
        g.m_280411_(rl(no), tu[0], tu[1], tu[2], tu[3], tu[4] * quadro, 0f, quadro, t[1], t[0], t[1]);
    }
}
