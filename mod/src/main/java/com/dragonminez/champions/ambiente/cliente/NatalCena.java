package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalAlcanceCalc;
import com.dragonminez.champions.ambiente.comum.NatalCenaCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * <b>A cena dos 75 segundos</b> do natal: com o jogador perto do tablado, a câmera é
 * calculada a cada quadro ({@link NatalCenaCalc}) a partir do relógio do servidor e do
 * {@link NatalGiro} atual. Shift pula a cena; enquanto ela manda, o movimento, a mão e a
 * maior parte do HUD somem.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalCena {

    private NatalCena() {}

    /** {@code -Ddragonminez.champions.natal.cena=false} desliga esta cena. */
    public static final boolean LIGADA =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.natal.cena", "true"));

    /** A pose da câmera neste instante: posição e aonde olha (no espaço do mundo), o FOV
     *  e o quanto ela manda (0..1 — para o chegar e o sair não darem tranco). */
    public record Quadro(Vec3 pos, Vec3 alvo, float fov, float peso) {}

    /** Instante ({@link System#nanoTime()}) em que a cena entrou. */
    private static long entradaNs;

    /** De qual transformação ({@code inicioTransformacaoMs}) é a entrada atual. */
    private static long entradaDe = Long.MIN_VALUE;

    /** Transformação cuja cena foi pulada. */
    private static long pulada = Long.MIN_VALUE;
    /** Última vez que houve quadro. */
    private static long ultimoNs;
    private static float pesoAtual;

    /**
     * Called on logout. Besides the timing fields it resets shiftAntes, so a held Shift is not
     * carried into the next session.
     */
    static void limpar() {
        entradaNs = 0L; entradaDe = Long.MIN_VALUE;
        // Com CenaPulada ligada, o pulo sobrevive ao fim da sessão.
        if (!CenaPulada.LIGADA) {
            pulada = Long.MIN_VALUE;
        }
        ultimoNs = 0L; pesoAtual = 0f; shiftAntes = false;
    }

    /** Se a câmera está sob a cena (houve quadro nos últimos 300 ms). */
    public static boolean dirigindo() {
        // 300 ms is 300_000_000 ns. A value of zero means no frame since the last reset.
        return ultimoNs != 0L && (System.nanoTime() - ultimoNs) < 300_000_000L;
    }

    /** A pose da câmera deste instante — ou {@code null} (a câmera do jogador, então). */
    public static Quadro quadro() {
        // A cena nunca derruba o jogo: um erro aqui só desliga a cena.
        Quadro q;
        // LinkageError is caught as well as RuntimeException, so a class that fails to load only
        // turns the scene off.
        try {
            q = calcular();
        } catch (RuntimeException | LinkageError t) {
            LoggerFactory.getLogger("DMZ/Natal").debug("[Natal] cena: {}", t.toString());
            q = null;
        }
        if (q == null) {
            // Clearing entradaNs here forces the next frame to enter again, which logs again and
            // shows the skip hint again.
            entradaNs = 0L; ultimoNs = 0L; pesoAtual = 0f;
            return null;
        }
        // This stamp keeps dirigindo() true for 300 ms, which is what movement, hand and HUD
        // hiding read.
        ultimoNs = System.nanoTime();
        pesoAtual = q.peso();
        return q;
    }

    /**
     * Any null return ends the scene for this frame. The caller then clears entradaNs, so the
     * scene can only come back through the entry window.
     */
    private static Quadro calcular() {
        if (!LIGADA) return null;
        Minecraft mc = Minecraft.m_91087_();
        NatalEstado e = NatalCliente.estado();
        if (e == null || mc.f_91074_ == null || mc.f_91073_ == null) return null;
        // The skip is keyed to inicioTransformacaoMs. A new transformation start shows the scene
        // again, and a value of zero or less means no transformation.
        if (e.inicioTransformacaoMs <= 0L || e.inicioTransformacaoMs == pulada) return null;

        NatalEstado.Fase fase = e.faseEnum();
        if (fase == NatalEstado.Fase.DESLIGADO || fase == NatalEstado.Fase.AGUARDANDO) return null;

        double nominal = NatalCenaCalc.nominal(NatalCliente.s(), e.duracaoSegundos);
        if (!NatalCenaCalc.naJanela(nominal)) return null;
        /* Uma cena já entrada continua; para entrar é preciso estar na janela de entrada
         * e sem tela aberta. */
        boolean jaEntrou = entradaNs != 0L && entradaDe == e.inicioTransformacaoMs;
        if (!jaEntrou && !NatalCenaCalc.podeEntrar(nominal)) return null;
        // An open screen blocks entry only. Opening a menu mid-scene does not end it.
        if (!jaEntrou && mc.f_91080_ != null) return null;
        if (!NatalCliente.assumiu()) return null;
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(e.dimensao)) return null;
        // Only a failed first check during an entered scene, with CenaPulada on, marks the skip.
        // The second check just suspends the frame.
        if (!mc.f_91074_.m_6084_() || mc.f_91074_.m_5803_()) {
            // Morrer durante a cena conta como pulo.
            if (jaEntrou && !mc.f_91074_.m_6084_() && CenaPulada.LIGADA) {
                pulada = entradaDe;
            }
            return null;
        }
        NatalGiro gr = NatalCliente.giro();
        // The tablado test and the camera pose are worked out in the giro's local frame. The
        // results are turned back into world space below.
        double[] li = gr.paraLocal(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
        if (!NatalCenaCalc.pertoDoTablado(li[0], li[1], li[2])) return null;
        if (outraCena()) return null;
        long agora = System.nanoTime();
        // Entry stamps both the start time and the transformation it belongs to. The log and the
        // skip hint happen once per entry.
        if (!jaEntrou) {
            entradaNs = agora; entradaDe = e.inicioTransformacaoMs;
            LoggerFactory.getLogger("DMZ/Natal").info(
                    "[Natal] a cena dos 75 s entra em S {} (plano {})",
                    String.format(Locale.ROOT, "%.1f", nominal),
                    NatalCenaCalc.plano(nominal));
            // Avisa que dá para pular.
            try {
                mc.f_91065_.m_93063_(Component.m_237115_("colheita.chefe.pular"), false);
            } catch (RuntimeException ignorar) { /* o aviso é opcional */ }
        }
        // Real seconds since entry, not server time. For example, 1_500_000_000 ns gives 1.5 s.
        double decorrido = (agora - entradaNs) / 1_000_000_000.0;
        double peso = NatalCenaCalc.peso(nominal, e.duracaoSegundos, decorrido);
        // The 1.6 s grace keeps a weight that starts near zero at entry from ending the scene at
        // once. After that, a weight of 0.0005 or less ends it.
        if (peso <= 0.0005 && decorrido > 1.6) return null;
        // O fim da cena fica dentro da distância de render e do nevoeiro.
        double fimXz = mc.f_91066_.m_193772_() * 16.0 - 8.0;
        try {
            double longe = NatalAlcanceCalc.alcance(
                    e.raioRegiao, RenderSystem.getShaderFogEnd(),
                    mc.f_91066_.m_193772_() * 16.0);
            // The far point is also kept one faixa inside the fog reach, whichever of the two is
            // nearer.
            fimXz = Math.min(fimXz, longe - NatalAlcanceCalc.faixa(longe));
        } catch (RuntimeException | LinkageError ignorar) { /* sem o nevoeiro, basta a distância de render */ }
        var pose = NatalCenaCalc.pose(
                nominal, fimXz, Math.hypot(li[0] - 0.5, li[2] - 0.5));
        if (pose == null) return null;
        double[] pos = gr.paraMundo(pose.pos()[0], pose.pos()[1], pose.pos()[2]);
        double[] alv = gr.paraMundo(pose.alvo()[0], pose.alvo()[1], pose.alvo()[2]);
        return new Quadro(new Vec3(pos[0], pos[1], pos[2]),
                new Vec3(alv[0], alv[1], alv[2]), (float) pose.fov(), (float) peso);
    }

    /** Há outra cena (cinemática, entrada, transformação ou luta) mandando na câmera? */
    private static boolean outraCena() {
        try { if (ChampionsCinematicClientState.isLocalHudHidden()) return true; }
        catch (RuntimeException | LinkageError ignorar) { /* a cena vizinha não derruba esta */ }
        try { if (EntradaClient.ativa()) return true; }
        catch (RuntimeException | LinkageError ignorar) { /* a cena vizinha não derruba esta */ }
        Minecraft mc = Minecraft.m_91087_();
        try { if (mc.f_91074_ != null && TransformacaoClient.donoDoCorpo(mc.f_91074_)) return true; } catch (RuntimeException | LinkageError ignorar) {}
        // A FightCamera failure counts as not claiming. The other checks ignore their failures and
        // go on to the next one.
        try { if (!FightCamera.claims()) return false; }
        catch (RuntimeException | LinkageError ignorar) { return false; }
        return true;
    }

    /* ====================== Shift pula ====================== */

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase counts, so the Shift edge is checked once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Só na borda de descida do Shift, fora de menus e com a cena no comando.
        boolean shift = mc.f_91066_ != null && mc.f_91066_.f_92090_.m_90857_();
        // The skip needs a rising edge. A Shift held since before entry does nothing until it is
        // released and pressed again.
        if (shift && !shiftAntes && mc.f_91080_ == null && dirigindo() && entradaDe != Long.MIN_VALUE) {
            pulada = entradaDe;
            LoggerFactory.getLogger("DMZ/Natal").info("[Natal] a cena dos 75 s foi pulada (Shift)");
        }
        // This is updated every tick, even while no scene runs, so the edge is measured against
        // the previous tick.
        shiftAntes = shift;
    }
    private static boolean shiftAntes;

    /* ====================== O jogador não anda sozinho ====================== */

    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent e) {
        if (e.getEntity() != Minecraft.m_91087_().f_91074_) return;
        // Movement and the hand are held from a weight of 0.05. The HUD waits until 0.5.
        if (!dirigindo() || pesoAtual < 0.05f) return;
        // Zera o input de movimento, não as teclas das opções.
        Input in = e.getInput();
        // Only this tick's Input is zeroed. The key mappings stay pressed and pick up again once
        // the scene lets go.
        in.f_108567_ = 0f; in.f_108566_ = 0f;
        in.f_108571_ = false; in.f_108570_ = false; in.f_108569_ = false; in.f_108568_ = false;
        in.f_108572_ = false; in.f_108573_ = false;
    }

    /* ====================== Cena, não jogo ====================== */

    /** Esconde a mão enquanto a cena manda. */
    @SubscribeEvent
    public static void mao(RenderHandEvent e) {
        if (dirigindo() && pesoAtual >= 0.05f) e.setCanceled(true);
    }

    /* ====================== Esconde o HUD ====================== */

    /* Por elemento: chat, títulos, legendas e a faixa de disco continuam visíveis. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void camada(RenderGuiOverlayEvent.Pre e) {
        // The HUD disappears only once the scene is at least halfway in, so the fade-in does not
        // blank it early.
        if (!dirigindo() || pesoAtual < 0.5f) return;
        ResourceLocation id = e.getOverlay().id();
        // These overlays are the ones that stay visible. Any other overlay is cancelled.
        if (id.equals(VanillaGuiOverlay.CHAT_PANEL.id())
                || id.equals(VanillaGuiOverlay.TITLE_TEXT.id())
                || id.equals(VanillaGuiOverlay.SUBTITLES.id())
                || id.equals(VanillaGuiOverlay.RECORD_OVERLAY.id())) return;
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) { limpar(); }

    /** Linha de auditoria com o peso atual da cena. */
    public static String auditInfo() {
        // Two decimals with Locale.ROOT, for example "natalCena=0.73". A dash means no frame in
        // the last 300 ms.
        return dirigindo() ? String.format(Locale.ROOT, "natalCena=%.2f", pesoAtual) : "natalCena=-";
    }
}
