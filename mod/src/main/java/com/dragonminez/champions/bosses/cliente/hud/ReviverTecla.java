package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * A tecla de levantar um aliado do jogador local e o pedido ao servidor.
 *
 * <p>So as mudancas de estado da tecla viram pacote: a cada troca entre solta e segurada o cliente manda o
 * estado novo ao servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ReviverTecla {

    private ReviverTecla() {}

    /** A tecla de levantar aliado, {@code M} por padrao, so em jogo. */
    public static final KeyMapping LEVANTAR = new KeyMapping("key.dragonminez.levantar_aliado",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M,
            "key.categories.dragonminez");

    /** O ultimo estado que este cliente disse ao servidor: {@code true} = segurando. */
    private static boolean avisado;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}

        @SubscribeEvent
        public static void teclas(RegisterKeyMappingsEvent event) {
            event.register(LEVANTAR);
        }
    }

    /** O nome da tecla como o jogador a tem; "M" se nao der para le-lo. */
    public static String nome() {
        try {
            return LEVANTAR.m_90863_().getString();
        } catch (RuntimeException | LinkageError e) {
            // Falls back to the default key name.
            return "M";
        }
    }

    // ===== o pedido ao servidor ======================================================================

    /** Se este cliente avisou o servidor de que esta segurando a tecla. */
    public static boolean segurando() {
        return avisado;
    }

    /** Com jogador, sem tela aberta e com os bosses ativos: manda o estado da tecla so quando ele muda. */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        // Forge fires the client tick at both START and END, so this keeps the work to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean segurando = mc.f_91074_ != null && mc.f_91080_ == null && BossesCliente.ativo()
                && LEVANTAR.m_90857_();
        // Only a change sends a packet: a key held for many ticks sends a single "1", and
        // releasing it sends a single "0".
        if (segurando == avisado) return;
        // The new state is recorded before sending, so a failed send is not retried until the
        // state changes again.
        avisado = segurando;
        // O argumento e o estado novo, um "0" ou um "1".
        String n = segurando ? "1" : "0";
        // O envio nao derruba o tique: sem canal pronto, o pedido se perde.
        try {
            BossesRede.pedir("levantar", n);
        } catch (RuntimeException | LinkageError ignorado) {
            // Sem rede, o pedido deste tique fica perdido.
        }
    }

    /** Solta a tecla na saida: outro login nao comeca segurando. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        // No packet is sent here; on the next login the first tick with the key held sends "1"
        // again.
        avisado = false;
    }
}
