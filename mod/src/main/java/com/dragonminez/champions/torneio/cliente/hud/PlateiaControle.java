/*
 * Registers four in-game key mappings for tournament spectators and reacts to them once per client
 * tick. Each tick drains the clicks queued on every key. The camera, previous and next keys cycle
 * the spectator camera mode or target and play a short sound. The panel key opens PlateiaTela for
 * a viewer who is in the audience. teclas builds hint rows from the current bindings and skips
 * unbound keys.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.cena.CameraEspectador;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlateiaControle {

    private static final String CATEGORIA = "key.categories.dragonminez";

    private PlateiaControle() {
    }

    /**
     * The defaults are K for camera mode, comma and period for the previous and next fighter, and
     * U for the panel.
     */
    public static final KeyMapping CAMERA = tecla("torneio_camera", GLFW.GLFW_KEY_K);

    public static final KeyMapping ANTERIOR = tecla("torneio_lutador_anterior", GLFW.GLFW_KEY_COMMA);

    public static final KeyMapping PROXIMO = tecla("torneio_lutador_proximo", GLFW.GLFW_KEY_PERIOD);

    public static final KeyMapping PAINEL = tecla("torneio_plateia", GLFW.GLFW_KEY_U);

    private static KeyMapping tecla(String nome, int padrao) {
        // Each key gets a key.dragonminez. prefix, goes in the shared category and is active only
        // in game.
        return new KeyMapping("key.dragonminez." + nome, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, padrao, CATEGORIA);
    }

    /**
     * The mappings have to be registered through this event before they can be bound or pressed.
     */
    public static void registrar(RegisterKeyMappingsEvent e) {
        e.register(CAMERA);
        e.register(ANTERIOR);
        e.register(PROXIMO);
        e.register(PAINEL);
    }

    public static boolean naPlateia() {
        PartidaVista p = TorneioClienteEstado.partida();
        // With no match the viewer is not in the audience; meuLado 0 is neither side 1 nor side 2.
        return p != null && p.meuLado() == 0;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so each tick is processed once.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean ativa = mc.f_91074_ != null && CameraEspectador.ativa();

        // key presses are always consumed, but only act while the spectator camera is active
        while (CAMERA.m_90859_()) {
            if (ativa) {
                CameraEspectador.modo(PlateiaPintor.proximoModo(CameraEspectador.modo()));
                pip();
            }
        }
        while (PROXIMO.m_90859_()) {
            if (ativa) {
                CameraEspectador.proximoAlvo();
                pip();
            }
        }
        while (ANTERIOR.m_90859_()) {
            if (ativa) {
                CameraEspectador.alvoAnterior();
                pip();
            }
        }
        while (PAINEL.m_90859_()) {
            // Opens the panel only for an audience member and only when f_91080_ is null, so it
            // never replaces an open screen.
            if (mc.f_91074_ != null && naPlateia() && mc.f_91080_ == null) {
                mc.m_91152_(new PlateiaTela());
            }
        }
    }

    static void pip() {
        // Any failure to play the sound, including a missing sound, is swallowed so key handling
        // continues.
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(MainSounds.PIP_MENU.get(), 1.0F));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    public static String nome(KeyMapping k) {
        // Returns an empty string when m_90862_ is true, and teclas uses that to skip the key.
        return k.m_90862_() ? "" : k.m_90863_().getString();
    }

    public static String[][] teclas(Textos tx) {
        List<String[]> l = new ArrayList<>();
        if (!CAMERA.m_90862_()) l.add(new String[]{nome(CAMERA), tx.t("torneio.plateia.tecla.camera")});
        String a = nome(ANTERIOR);
        String p = nome(PROXIMO);
        if (!a.isEmpty() || !p.isEmpty()) {
            // Previous and next share one row; trim removes the space when only one of them is
            // bound.
            l.add(new String[]{(a + " " + p).trim(), tx.t("torneio.plateia.tecla.lutador")});
        }
        if (!PAINEL.m_90862_()) l.add(new String[]{nome(PAINEL), tx.t("torneio.plateia.tecla.painel")});
        return l.toArray(new String[0][]);
    }
}
