/*
 * Shows the champion plaque at the end of a tournament: the tournament name, the champion's name
 * and, if a title was awarded, a line announcing it. The constructor reads the packet's tag data
 * and registers a painter with FightScreen under DONO. The caller drives the scene with quadro,
 * which refreshes t each frame, and tique, which plays the sound, handles the skip key and calls
 * encerrar. t is milliseconds since the packet's start time, so it is negative before the scene
 * begins. The painter stays active until encerrar runs or t reaches fimMs.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.KeyBinds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Fase CAMPEAO: placa cerimonial com o nome do torneio, o nome do campeao e (se houver) o aviso
 * de titulo concedido. Pressionar Shift depois de 600 ms encurta o resto para ~300 ms.
 */
final class CampeaoAtivo {

    /**
     * DURACAO is the normal length in ms. A skip press counts only after PULO_DEPOIS ms, which is
     * also how long the progress bar takes to fill. SAIDA is both the fade-out length and the time
     * left after a skip.
     */
    static final int DURACAO = 4200, PULO_DEPOIS = 600, SAIDA = 300;
    /** Dono da pintura no FightScreen. */
    static final Object DONO = new Object() { @Override public String toString() { return "torneio:campeao"; } };

    final int torneioId;
    final String torneioNome;
    final String nome;
    final String tituloId;
    final UUID campeao;
    final boolean souEu;
    private final CenaRelogio relogio = new CenaRelogio();
    private final long inicioMs;
    double t;
    /**
     * Starts at DURACAO; only a skip press in tique lowers it, and it never rises.
     */
    private double fimMs = DURACAO;
    private boolean terminou, tocou;
    /**
     * Starts true, so a key already held when the scene opens is not taken as a press; only a
     * release followed by a new press counts.
     */
    private boolean shiftAntes = true;

    CampeaoAtivo(TorneioCenaS2C pacote) {
        CompoundTag dados = pacote.dados();
        this.torneioId = dados.m_128451_("torneio");
        this.torneioNome = CenaNbt.texto(dados, "nomeTorneio");
        this.nome = CenaNbt.texto(dados, "nome");
        this.tituloId = CenaNbt.texto(dados, "titulo");
        this.campeao = CenaNbt.uuid(dados, "campeao");
        this.inicioMs = pacote.inicioMs();
        Minecraft mc = Minecraft.m_91087_();
        // False when there is no local player or no champion id, so the "you" suffix is never
        // shown in those cases.
        this.souEu = mc.f_91074_ != null && campeao != null && campeao.equals(mc.f_91074_.m_20148_());
        this.t = relogio.agora() - inicioMs;
        // A scene that arrives more than SAIDA ms late is marked as already played, so its sound
        // is skipped.
        if (t > SAIDA) tocou = true;
        FightScreen.paint(DONO, 60, new FightScreen.Painter() {
            @Override public boolean active(float now) { return !terminou && t < fimMs; }
            @Override public void paint(GuiGraphics g, float now, int w, int h) { desenhar(g, w, h); }
        });
    }

    boolean terminou() { return terminou; }

    void quadro() { if (!terminou) this.t = relogio.agora() - inicioMs; }

    /**
     * Call once per tick after construction; it does nothing once the scene has ended.
     */
    void tique() {
        if (terminou) return;
        Minecraft mc = Minecraft.m_91087_();
        double agora = relogio.agora() - inicioMs;
        if (!tocou && agora >= 0) {
            tocou = true;
            TorneioSons.tocar("torneio_campeao");
        }
        // The key is read only while mc.f_91080_ is null.
        boolean shift = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
        // A press at agora = 1000 sets fimMs to 1300. A press at agora = 4000 changes nothing,
        // because 4200 is not greater than 4300. A skip can therefore only shorten the scene.
        if (shift && !shiftAntes && agora > PULO_DEPOIS && fimMs > agora + SAIDA) fimMs = agora + SAIDA;
        shiftAntes = shift;
        if (agora >= fimMs) encerrar();
    }

    private void desenhar(GuiGraphics g, int w, int h) {
        // Flash curto de entrada.
        if (t < 450) {
            // k falls from 1 to 0 over 450 ms and is squared. At t = 225, k = 0.5 and the flash
            // alpha is 0.42 × 0.25 = 0.105.
            float k = (float) (1.0 - t / 450.0);
            ChampionsFlash.fullScreen(g, 0.42F * k * k, 0xEBC568);
        }
        float entra = CenaPincel.sai(t / 260.0);
        // With fimMs = 4200 the fade runs from 3900 to 4200. After a skip to 1300 it runs from
        // 1000 to 1300.
        float sai = t > fimMs - SAIDA ? CenaPincel.suave((t - (fimMs - SAIDA)) / SAIDA) : 0;
        float alpha = entra * (1 - sai);
        if (alpha < 0.02F) return;

        String linha1 = CenaPincel.tr("torneio.cena.campeao", CenaPincel.maiusculo(torneioNome)).getString();
        String titulo = tituloId.isEmpty() ? "" : TitulosClienteEstado.nome(tituloId);
        String linha3 = titulo.isEmpty() ? "" : CenaPincel.tr("torneio.cena.titulo_ganho", titulo).getString();
        int topo = FightScreen.topStackBottom(w);
        // The four sizes are passed to placeLate in the order 2, 3, 0, 1, and the same array gives
        // the text width through textoCampeao.
        int[] medidas = CenaLayout.campeao(w, h, topo, linha1, nome, linha3, CenaPincel.medida());
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("torneio_campeao", medidas[2], medidas[3], medidas[0], medidas[1]);
        // With no free slot, nothing is drawn this frame.
        if (box == null) return;
        float mov = FightCamera.reducedMotion() ? 0 : 1;
        int x = box.x();
        // The plaque starts up to 10 px higher and settles as entra reaches 1. It does not move
        // when reduced motion is on.
        int y = box.y() - Math.round(10 * (1 - entra) * mov);
        int cw = box.width(), ch = box.height();
        CenaPincel.placa(g, x, y, cw, ch, 0xFFEBC568, alpha);

        // Emblema: cinturao 2x se o bloco estiver carregado, senao cartucho dourado desenhado.
        emblema(g, x + 12, y + ch / 2 - 20, alpha);
        // The text column starts after a 12 px margin, the 40 px emblem and a 16 px gap.
        int tx = x + 12 + 40 + 16;
        int tw = CenaLayout.textoCampeao(medidas);
        int ty = y + 8;
        CenaPincel.texto(g, CenaPincel.caber(CenaPincel.lit(linha1), 1, tw), tx, ty, 1, 0xFFEBC568, alpha, true);
        ty += 13;
        Component nomeLinha = CenaPincel.lit(souEu ? nome + "  ·  " + CenaPincel.tr("torneio.cena.voce").getString() : nome);
        // k is the text width divided by the name width, kept between 1 and 2. With tw = 200 and a
        // width of 80 the ratio is 2.5, so the name is drawn large at k = 2. With a width of 160
        // the ratio is 1.25, so the name is drawn as plain text 4 px lower.
        float k = Math.max(1F, Math.min(2F, (float) tw / Math.max(1, CenaPincel.largura(nomeLinha))));
        if (k >= 1.5F) CenaPincel.titulo(g, CenaPincel.caber(nomeLinha, k, tw), tx, ty, k, 0xEBC568, alpha);
        else CenaPincel.texto(g, CenaPincel.caber(nomeLinha, 1, tw), tx, ty + 4, 1, 0xFFE4EDF3, alpha, true);
        ty += 22;
        if (!linha3.isEmpty()) CenaPincel.texto(g, CenaPincel.caber(CenaPincel.lit(linha3), 1, tw), tx, ty, 1, 0xFF8C9DAC, alpha, false);

        // Barra de progresso (enche nos primeiros 600 ms).
        int fim = x + 12 + Math.round((cw - 24) * CenaPincel.sai(t / PULO_DEPOIS));
        g.m_280509_(x + 12, y + ch - 4, fim, y + ch - 3, CenaPincel.argb(alpha, 0xFFEBC568));
    }

    /**
     * Desenha o item {@link TorneioBlocos#CINTURAO} em 2x quando a placa esta quase opaca e o
     * modelo carrega; senao desenha um cartucho dourado.
     */
    private static void emblema(GuiGraphics g, int x, int y, float alpha) {
        // The item model is tried only once alpha passes 0.6; during fades the drawn cartouche is
        // used.
        if (alpha > 0.6F && cinturao(g, x, y)) return;
        // Fallback: cartucho dourado.
        int ouro = CenaPincel.argb(alpha, 0xFFEBC568), escuro = CenaPincel.argb(alpha, 0x1A1508);
        // The shapes fill a 40 × 40 box that matches the space the text column leaves for the
        // emblem.
        ChampionsMenuTheme.plate(g, x + 4, y + 10, 32, 20, 5, ouro);
        ChampionsMenuTheme.plate(g, x + 8, y + 13, 24, 14, 4, escuro);
        ChampionsMenuTheme.plate(g, x + 14, y + 16, 12, 8, 3, ouro);
        g.m_280509_(x, y + 17, x + 4, y + 23, ouro);
        g.m_280509_(x + 36, y + 17, x + 40, y + 23, ouro);
    }

    private static boolean cinturao(GuiGraphics g, int x, int y) {
        try {
            if (!TorneioBlocos.CINTURAO.isPresent()) return false;
            ItemStack stack = new ItemStack((ItemLike) TorneioBlocos.CINTURAO.get());
            Minecraft mc = Minecraft.m_91087_();
            BakedModel modelo = mc.m_91291_().m_174264_(stack, null, null, 0);
            // A null model, or the same model that mc.m_91304_().m_119409_() returns, falls back
            // to the cartouche.
            if (modelo == null || modelo == mc.m_91304_().m_119409_()) return false;
            // Push, offset, scale by 2 and pop, so the 16 px item fills 32 px and the transform
            // does not leak into later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 4, y + 4, 0);
            g.m_280168_().m_85841_(2F, 2F, 1F);
            g.m_280480_(stack, 0, 0);
            g.m_280168_().m_85849_();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Safe to call more than once; the painter is released only the first time.
     */
    void encerrar() {
        if (terminou) return;
        terminou = true;
        FightScreen.release(DONO);
    }
}
