package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.GolpeConjuntoCliente;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class GolpeConjuntoTela {
    private GolpeConjuntoTela() {}

    /** profundidade do aviso, para ficar por cima do resto da HUD. */
    static final float Z = 450f;
    /** duração do fade de entrada do aviso. */
    private static final long ENTRADA_MS = 180;

    /** onde o aviso de golpe é desenhado. */
    public enum Onde { CENA, LUGAR }

    /**
     * Decide onde desenhar o aviso de golpe; {@code null} = não desenha.
     * Nada com o aviso desligado, com TAB/F1/sem jogador, ou durante a chegada.
     * No Pre (HUD cancelada) desenha em cena se {@code eventoTimed}; no Post,
     * no lugar, só se a HUD de boss não desenhou o golpe e o overlay está visível.
     */
    public static Onde onde(final boolean pre, final boolean ativo, final boolean sempre,
                            final boolean eventoTimed, final boolean jaEmTopo,
                            final boolean hudVisivel, final boolean tabOuCinematica,
                            final boolean chegada) {
        // Any of these blocks both draw paths.
        if (!ativo || !sempre || tabOuCinematica || chegada) return null;
        if (pre) {
            // In Pre the caller passes pre as eventoTimed, so a cancelled HUD always draws in the
            // scene box.
            return eventoTimed ? Onde.CENA : null;
        }
        // jaEmTopo means the boss HUD already drew the attack this frame, so drawing it here would
        // duplicate it.
        if (jaEmTopo || !hudVisivel) return null;
        return Onde.LUGAR;
    }

    /** HUD cancelada: o aviso ainda é desenhado por cima. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void porCima(final RenderGuiEvent.Pre e) {
        if (!BossesCliente.ativo()) return;
        // Only a cancelled Pre draws here. Otherwise the Post draws, so the warning never appears
        // twice.
        if (!e.isCanceled()) return;  // não cancelada: o Post cuida
        desenhar(e.getGuiGraphics(), e.getWindow().m_85445_(), e.getWindow().m_85446_(), true);
    }

    /**
     * LOWEST, so BossesHud.desenhar has already set golpeNaHud for this frame.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void depois(final RenderGuiEvent.Post e) {
        if (!BossesCliente.ativo()) return;
        desenhar(e.getGuiGraphics(), e.getWindow().m_85445_(), e.getWindow().m_85446_(), false);
    }

    private static long desdeMs = -1L;

    private static void desenhar(final GuiGraphics g, final int tw, final int th, final boolean pre) {
        try {
            final BossHudEstado.Golpe golpe = BossHudGolpeFonte.ler();
            if (golpe == null) {
                desdeMs = -1L; /* o próximo aviso recomeça o fade de entrada */
                return;
            }

            final Minecraft mc = Minecraft.m_91087_();
            /* sem jogador, HUD escondida (F1) ou TAB: o aviso some */
            final boolean tabOuCinematica = mc.f_91074_ == null
                    || mc.f_91066_.f_92062_
                    || com.dragonminez.client.gui.hud.TabListGate.hidesHud();
            final boolean chegada = chegando();
            // ativo is passed as true because both handlers already return when BossesCliente is
            // inactive.
            final Onde onde = onde(pre, true, GolpeConjuntoCliente.avisoSempre(),
                    pre,
                    BossesHud.golpeNaHud(),
                    !pre && com.dragonminez.champions.client.ChampionsOverlayFrame.visible(),
                    tabOuCinematica, chegada);
            if (onde == null) return;

            final OverlayPacking.Box box = onde == Onde.CENA
                    ? BossHudLayout.golpeNaCena(tw, th)
                    : BossHudLayout.golpeNoLugar(tw, th);

            final long agora = System.currentTimeMillis();
            // The fade starts on the first frame actually drawn. For example, 90 ms later al is
            // 0.5.
            if (desdeMs < 0) desdeMs = agora;
            final float al = Math.min(1f, (agora - desdeMs) / (float) ENTRADA_MS);

            final PoseStack ps = g.m_280168_();
            ps.m_85836_();
            try {
                ps.m_252880_(0f, 0f, Z);
                final BossHudPincelJogo p = new BossHudPincelJogo(g, agora);
                p.comAlfa(al, () -> BossHudPintor.golpeSolto(p, TextosMc.INSTANCIA, golpe,
                        BossesHud.ultimoQuadro(), BossesHud.ultimoBossId(), BossesHud.teclaGolpe(), box));
                // Flushes while the Z translation is still on the stack, so the batch is drawn
                // above the HUD.
                g.m_280262_();
            } finally {
                // Pops in finally, so an exception in drawing never leaves the pose stack
                // unbalanced.
                ps.m_85849_();
            }
        } catch (final RuntimeException | LinkageError e) {
            // falha de um aviso nunca atrapalha a partida.
        }
    }

    /** o jogador está numa chegada em curso? Erro conta como não. */
    private static boolean chegando() {
        try {
            return com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi.fase()
                    != com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi.Fase.NENHUMA;
        } catch (final RuntimeException | LinkageError ignored) {
            // Any error counts as "not arriving", which lets the warning show.
            return false;
        }
    }
}
