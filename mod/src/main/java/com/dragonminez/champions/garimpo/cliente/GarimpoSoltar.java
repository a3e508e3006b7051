package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.rede.GarimpoAcaoC2S;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.regras.CapsulaRegras;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliente da capsula carregada: marca quem carrega, pede ao servidor para
 * soltar a capsula quando a tecla de largar e apertada e avisa quando o
 * jogador tenta golpear segurando uma; sem capsula, o golpe vai ao veio ou
 * ao Katchin na mira.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoSoltar {

    public static final String AVISO_SERVIDOR = "garimpo.aviso.solte_capsula";
    public static final String AVISO_TECLA = "garimpo.aviso.solte_capsula.tecla";

    /** Ticks de validade da marca de carga espelhada em cada portador. */
    static final int ESPELHO_TICKS = 6;

    /** Intervalo minimo entre pedidos de soltar, em ms. */
    static final long PEDIDO_MS = 300L;

    private static long ultimoAvisoMs;
    private static long ultimoPedidoMs;
    /**
     * Carry state seen on the last start-phase tick, used for the pick-up and release edges and by
     * tentouAtacar.
     */
    private static boolean carregava;
    private static boolean tecnicaAntes;
    private static boolean superDashAntes;
    /** Sequencia dos golpes pedidos; o servidor descarta os repetidos. */
    private static int seqGolpe;

    private GarimpoSoltar() {
    }

    /** Se o jogador local carrega uma capsula. */
    public static boolean carregandoLocal() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || GarimpoCliente.capsulas.isEmpty()
                || !GarimpoCliente.naDimensao()) return false;
        for (GarimpoMundoS2C.Capsula c : GarimpoCliente.capsulas.values()) {
            if (c.estado() == 2
                    && mc.f_91074_.m_20148_().equals(c.portador())) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a world or player the edge flags reset, so the first tick back compares against
        // released keys.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            superDashAntes = false;
            tecnicaAntes = false;
            carregava = false;
            return;
        }
        // Marca cada portador de capsula carregada por alguns ticks.
        if (!GarimpoCliente.capsulas.isEmpty() && GarimpoCliente.naDimensao()) {
            for (GarimpoMundoS2C.Capsula c : GarimpoCliente.capsulas.values()) {
                if (c.estado() != 2) continue;
                // A capsule in state 2 with no carrier marks nobody.
                if (GarimpoMundoS2C.NINGUEM.equals(c.portador())) continue;
                Player carrega = mc.f_91073_
                        .m_46003_(c.portador());
                if (carrega == null) continue;
                // The mark stores an expiry tick six ticks ahead and is rewritten every tick while
                // the capsule stays in state 2 with that carrier, so it lapses shortly after the
                // carry ends.
                carrega.getPersistentData().m_128356_(
                        "ChampionsCargaClientUntil",
                        carrega.f_19797_ + ESPELHO_TICKS);
            }
        }
        boolean carrega = carregandoLocal();
        // Fires only on the tick the local player starts carrying, not on every tick while
        // carrying.
        if (carrega && !carregava) {
            // Ao pegar a capsula, cancela o balanco em curso.
            cancelarBalanco(mc);
        }
        if (!carrega && carregava) {
            // On release the local mark is removed at once instead of waiting for it to expire.
            mc.f_91074_.getPersistentData().m_128473_(
                    "ChampionsCargaClientUntil");
        }
        carregava = carrega;
        // With a screen open or nothing carried, the edge flags reset and drop clicks are left
        // unconsumed.
        if (!carrega || mc.f_91080_ != null) {
            superDashAntes = false;
            tecnicaAntes = false;
            return;
        }
        // Consome todos os cliques da tecla de largar deste tick.
        boolean pediu = false;
        while (mc.f_91066_.f_92094_.m_90859_()) pediu = true;
        // Limita os pedidos para nao mandar um pacote por aperto.
        long agora = GarimpoCliente.agora();
        // Clicks inside 300 ms of the last request are drained but not sent, so presses 100 ms
        // apart yield one request per 300 ms.
        if (pediu && agora - ultimoPedidoMs >= PEDIDO_MS) {
            ultimoPedidoMs = agora;
            GarimpoRede.pedir(
                    new GarimpoAcaoC2S(
                            GarimpoTipos.Acao.
                                    SOLTAR_CAPSULA.ordinal(), 0, 0, 0L, ""));
        }
        // Borda de aperto das teclas de tecnica e do super dash conta como
        // tentativa de golpe.
        boolean tecnica = false;
        for (KeyMapping chord : KeyBinds.TECHNIQUE_SLOTS) {
            tecnica |= KeyBinds.isChordDown(chord);
        }
        boolean superDash = KeyBinds.SUPER_DASH.m_90857_();
        // Only the press edge counts, so holding a key warns once per press.
        if ((tecnica && !tecnicaAntes) || (superDash && !superDashAntes)) {
            tentouAtacar(mc);
        }
        tecnicaAntes = tecnica;
        superDashAntes = superDash;
    }

    /** Aperto do botao de ataque no mouse conta como tentativa de golpe. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre e) {
        // Highest priority plus receiving canceled events means the press is noticed even when
        // another handler cancels it.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null
                || e.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (mc.f_91066_.f_92096_.m_90830_(e.getButton())) {
            tentouAtacar(mc);
            golpear(mc);
        }
    }

    /** Aperto da tecla de ataque no teclado conta como tentativa de golpe. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void tecla(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91066_ == null
                || e.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (mc.f_91066_.f_92096_.m_90832_(e.getKey(), e.getScanCode())) {
            tentouAtacar(mc);
            golpear(mc);
        }
    }

    /**
     * Pede o golpe no alvo mais perto na mira: um veio (raio + 0,35) ou o
     * Katchin (raio de golpe). O servidor confere balanco, alcance e visada.
     */
    static void golpear(Minecraft mc) {
        if (!GarimpoCliente.naDimensao() || carregandoLocal()) return;
        Vec3 o = mc.f_91074_.m_20299_(1f);
        Vec3 d = mc.f_91074_.m_20252_(1f);
        int alvo = -1;
        double perto = Double.MAX_VALUE;
        for (GarimpoCliente.Veio v : GarimpoCliente.veios.values()) {
            double t = GarimpoRegras.raioGolpe(o.f_82479_, o.f_82480_, o.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_,
                    v.r.x(), v.r.y(), v.r.z(), v.r.raio() + 0.35, Double.MAX_VALUE);
            if (t >= 0 && t < perto) { perto = t; alvo = v.r.id(); }
        }
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        boolean katchin = m != null && GarimpoCliente.katchin != null;
        if (katchin) {
            double t = GarimpoRegras.raioGolpe(o.f_82479_, o.f_82480_, o.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_,
                    m.katX, m.katY, m.katZ, m.katRaio + 1.5, Double.MAX_VALUE);
            katchin = t >= 0 && t < perto;
        }
        if (alvo < 0 && !katchin) return;
        GarimpoTipos.Acao acao = katchin ? GarimpoTipos.Acao.GOLPE_KATCHIN : GarimpoTipos.Acao.GOLPE_VEIO;
        GarimpoRede.pedir(new GarimpoAcaoC2S(acao.ordinal(), katchin ? 0 : alvo, ++seqGolpe, 0L, ""));
    }

    private static void tentouAtacar(Minecraft mc) {
        // Needs carrying both at the last tick and right now.
        if (!carregava || !carregandoLocal()) return;
        // Se o combate ou uma cinematica controla a entrada, nao avisa.
        try {
            if (ChampionsCombatClientState.ownsAttackInput()
                    || ChampionsCinematicClientState.isLocalControlLocked()) return;
        } catch (RuntimeException | LinkageError adormecido) {
            // sem o estado do combate, avisa mesmo assim
        }
        avisar();
    }

    /** Aviso local para soltar a capsula, limitado por {@link CapsulaRegras#podeAvisar}. */
    public static void avisar() {
        long agora = GarimpoCliente.agora();
        // A refused warning leaves the last warning time unchanged, so the limit counts from the
        // last warning actually shown.
        if (!CapsulaRegras
                .podeAvisar(agora, ultimoAvisoMs)) return;
        ultimoAvisoMs = agora;
        Minecraft mc = Minecraft.m_91087_();
        // Nome da tecla de largar como o jogador a configurou.
        Component tecla = mc.f_91066_ == null
                ? Component.m_237113_("Q")
                : mc.f_91066_.f_92094_.m_90863_();
        // The drop key name is the translation argument. Without loaded options the name is the
        // literal Q.
        Component texto = Component
                .m_237110_(AVISO_TECLA, tecla);
        GarimpoCliente.avisoLocal(texto.getString(),
                2, 2500);
    }

    /** Cancela o balanco do ataque em curso, se o cliente tiver esse suporte. */
    private static void cancelarBalanco(Minecraft mc) {
        try {
            // Only a client that is a Minecraft_DMZ can cancel the swing. Any other is left as it
            // is.
            if (mc instanceof Minecraft_DMZ dmz) {
                dmz.cancelUpswing();
            }
        } catch (RuntimeException | LinkageError adormecido) {
            // sem suporte no cliente, nao ha balanco a cancelar
        }
    }
}
