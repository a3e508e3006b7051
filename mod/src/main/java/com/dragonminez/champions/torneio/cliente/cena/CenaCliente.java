/*
 * Turns tournament scene packets into on-screen scenes on the client and runs them every frame and
 * tick. receber dispatches on the packet type into five scene holders: intro, contagem, carimbo,
 * campeao and cerimonia. A new scene of a kind ends the previous one of that kind. Render ticks
 * call quadro at HIGH priority and fixar at LOWEST, and client ticks advance each scene and drop
 * it once terminou is true. While travado holds, movement input and interaction keys are
 * suppressed. Logging out ends every scene, and a player clone ends only the intro and the
 * countdown.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recebe as cenas do torneio no cliente e as anima. Enquanto a intro, a contagem ou a cerimonia
 * prendem o jogador, o movimento local e as acoes ficam travados.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaCliente {

    /**
     * Volatile and package-visible; readers copy it into a local (atual) first, so a check and the
     * call that follows it act on the same instance even if the field is replaced in between.
     */
    static volatile IntroAtiva intro;
    private static ContagemAtiva contagem;
    private static CarimboAtivo carimbo;
    private static CampeaoAtivo campeao;
    private static CerimoniaAtiva cerimonia;

    private CenaCliente() {}

    public static void receber(TorneioCenaS2C pacote) {
        // Packets are ignored when null or when Minecraft.m_91087_().f_91074_ is null.
        if (pacote == null || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // A failing scene is logged as a warning with its type and does not propagate to the
        // caller.
        try {
            switch (pacote.tipo()) {
                // Types 0 and 1 both start an intro, first ending any running intro and countdown
                // whatever their match.
                case 0, 1 -> {
                    encerrarIntro();
                    encerrarContagem();
                    intro = new IntroAtiva(pacote);
                    CameraEspectador.intro(pacote.partidaId(), pacote.dados());
                }
                case 2 -> {
                    // The intro ends only if it belongs to this packet's match, but any countdown
                    // is always replaced.
                    if (intro != null && intro.partida.equals(pacote.partidaId())) {
                        encerrarIntro();
                    }
                    encerrarContagem();
                    contagem = new ContagemAtiva(pacote);
                }
                // Type 3 forwards lutem to the intro and to the countdown, each only when its
                // partida matches the packet's.
                case 3 -> {
                    IntroAtiva atual = intro;
                    if (atual != null && atual.partida.equals(pacote.partidaId())) {
                        atual.lutem();
                    }
                    if (contagem != null && contagem.partida.equals(pacote.partidaId())) {
                        contagem.lutem();
                    }
                }
                // Types 4, 5 and 8 replace their scene without checking the match.
                case 4 -> {
                    if (carimbo != null) {
                        carimbo.encerrar();
                    }
                    carimbo = new CarimboAtivo(pacote);
                    CameraEspectador.carimbo(pacote.dados(), System.currentTimeMillis());
                }
                case 5 -> {
                    if (campeao != null) {
                        campeao.encerrar();
                    }
                    campeao = new CampeaoAtivo(pacote);
                }
                // Type 6 ends the intro and the countdown, each only if it belongs to this
                // packet's match.
                case 6 -> {
                    if (intro != null && intro.partida.equals(pacote.partidaId())) {
                        encerrarIntro();
                    }
                    if (contagem != null && contagem.partida.equals(pacote.partidaId())) {
                        encerrarContagem();
                    }
                }
                case 7 -> {
                    IntroAtiva atual = intro;
                    if (atual != null && atual.partida.equals(pacote.partidaId())) {
                        atual.pulo(pacote.dados());
                    }
                }
                case 8 -> {
                    if (cerimonia != null) {
                        cerimonia.encerrar();
                    }
                    cerimonia = CerimoniaAtiva.de(pacote);
                }
                // Unknown types are ignored.
                default -> {}
            }
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().warn(
                    "[torneio] cena {} falhou: {}", pacote.tipo(), falha.toString());
        }
    }
    /**
     * The intro counts only while donaDaTela, and carimbo and cerimonia count until they finish;
     * campeao never counts.
     */
    public static boolean presenting() {
        IntroAtiva atual = intro;
        return (atual != null && atual.donaDaTela())
                || (contagem != null && contagem.prende())
                || (carimbo != null && !carimbo.terminou())
                || (cerimonia != null && !cerimonia.terminou());
    }
    /**
     * Only intro, contagem and cerimonia can lock input; carimbo and campeao never do.
     */
    public static boolean travado() {
        IntroAtiva atual = intro;
        return (atual != null && atual.prende()) || (contagem != null && contagem.prende())
                || (cerimonia != null && cerimonia.prende());
    }
    /**
     * Runs in the same START phase as fixar but at HIGH priority, so each scene animates its frame
     * before other listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        IntroAtiva atual = intro;
        if (atual != null) {
            atual.quadro();
        }
        if (contagem != null) {
            contagem.quadro();
        }
        if (carimbo != null) {
            carimbo.quadro();
        }
        if (campeao != null) {
            campeao.quadro();
        }
        if (cerimonia != null) {
            cerimonia.quadro();
        }
    }
    /**
     * LOWEST priority makes this run after the other listeners of the START phase, so what fixar
     * applies is the last change made in that phase.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fixar(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        IntroAtiva atual = intro;
        if (atual != null) {
            atual.fixar();
        }
        if (cerimonia != null) {
            cerimonia.fixar();
        }
    }
    /**
     * Each scene is ticked and then dropped as soon as it reports terminou.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        IntroAtiva atual = intro;
        if (atual != null) {
            atual.tique();
            // The intro is cleared only if the field still holds the instance that was ticked, so
            // an intro installed meanwhile by receber is not lost.
            if (atual.terminou() && intro == atual) {
                intro = null;
            }
        }
        if (contagem != null) {
            contagem.tique();
            if (contagem.terminou()) {
                contagem = null;
            }
        }
        if (carimbo != null) {
            carimbo.tique();
            if (carimbo.terminou()) {
                carimbo = null;
            }
        }
        if (campeao != null) {
            campeao.tique();
            if (campeao.terminou()) {
                campeao = null;
            }
        }
        if (cerimonia != null) {
            cerimonia.tique();
            // The ceremony also spawns particles on every tick while it is active.
            cerimonia.particulas();
            if (cerimonia.terminou()) {
                cerimonia = null;
            }
        }
    }
    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent e) {
        // The belt is drawn only during the AFTER_ENTITIES stage, and only while a ceremony
        // exists.
        if (cerimonia == null || e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        try {
            cerimonia.cinturao(e.getPoseStack(), e.getCamera().m_90583_(),
                    e.getPartialTick(), Minecraft.m_91087_().m_91269_().m_110104_());
        } catch (RuntimeException | LinkageError falha) {
            LogUtils.getLogger().debug("[torneio] cinturão: {}", falha.toString());
        }
    }
    @SubscribeEvent
    public static void travar(MovementInputUpdateEvent e) {
        if (!travado()) {
            return;
        }
        Input in = e.getInput();
        in.f_108567_ = 0.0F;
        in.f_108566_ = 0.0F;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }
    @SubscribeEvent
    public static void semAcao(InputEvent.InteractionKeyMappingTriggered e) {
        if (!travado()) {
            return;
        }
        e.setSwingHand(false);
        e.setCanceled(true);
    }
    @SubscribeEvent
    public static void rolo(ViewportEvent.ComputeCameraAngles e) {
        IntroAtiva atual = intro;
        if (atual == null || atual.terminou() || !atual.comCamera || atual.rolo == 0) {
            return;
        }
        // The roll is scaled by the fight camera weight and roll scale, for example rolo 10 with
        // weight 0.5 and scale 1 adds 5 to the roll.
        float r = atual.rolo * FightCamera.weight() * FightCamera.rollScale();
        if (r != 0) {
            e.setRoll(e.getRoll() + r);
        }
    }
    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        encerrarTudo();
    }
    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        encerrarIntro();
        encerrarContagem();
    }

    static void encerrarTudo() {
        encerrarIntro();
        encerrarContagem();
        if (carimbo != null) {
            carimbo.encerrar();
            carimbo = null;
        }
        if (campeao != null) {
            campeao.encerrar();
            campeao = null;
        }
        if (cerimonia != null) {
            cerimonia.encerrar();
            cerimonia = null;
        }
    }

    private static void encerrarIntro() {
        // The field is nulled before encerrar runs, so anything reached from encerrar that reads
        // intro already sees no intro.
        IntroAtiva atual = intro;
        intro = null;
        if (atual != null) {
            atual.encerrar();
        }
    }

    private static void encerrarContagem() {
        if (contagem != null) {
            contagem.encerrar();
            contagem = null;
        }
    }

    /**
     * Returns null when no intro is active.
     */
    static UUID partidaDaIntro() {
        IntroAtiva atual = intro;
        return atual == null ? null : atual.partida;
    }

    /**
     * Null-safe comparison; two nulls count as equal.
     */
    static boolean mesma(UUID a, UUID b) {
        return Objects.equals(a, b);
    }
}
