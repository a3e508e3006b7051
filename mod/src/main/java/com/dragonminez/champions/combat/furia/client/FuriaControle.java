package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.client.ChampionsKeyLabels;
import com.dragonminez.champions.combat.furia.FuriaControleRegras;
import com.dragonminez.champions.combat.furia.FuriaIntencaoC2S;
import com.dragonminez.champions.voo.client.VooTeclas;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente do teclado da Fúria.
 *
 * <p>Lê o modo configurado ({@code furiaModo}) e o estado da tecla da Fúria e do C, calcula a
 * intenção de ligar a Fúria e avisa o servidor com um {@link FuriaIntencaoC2S} quando
 * {@link FuriaControleRegras#reenviar} pede.
 *
 * <p>As regras dos modos ficam em {@link FuriaControleRegras}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaControle {

    private static boolean segurandoC;
    private static boolean segurandoTecla;
    private static boolean intencao;
    /**
     * This is the last intent actually handed to sendToServer. reenviar compares against it, and
     * it stays unchanged when the send throws.
     */
    private static boolean enviada;
    /** Marca que a tecla da Fúria foi segurada; dura enquanto a carga de Ki segue na mesma tecla física. */
    private static boolean herdaC;

    private FuriaControle() {
    }

    /** O modo que o jogador escolheu em configuração. */
    public static FuriaControleRegras.Modo modo() {
        // Any failure reading or parsing the configured mode falls back to MANUAL.
        try {
            return FuriaControleRegras.Modo.de(ConfigManager.getUserConfig().getFuriaModo());
        } catch (RuntimeException | LinkageError ignored) {
            return FuriaControleRegras.Modo.MANUAL;
        }
    }

    public static KeyMapping tecla() {
        return KeyBinds.FURIA;
    }

    /** {@code true} se a tecla da Fúria está sem atribuir. */
    public static boolean semTecla() {
        try {
            // If the binding cannot be read, the key counts as unassigned. The HUD then shows the
            // no-key text and nothing counts as held.
            return KeyBinds.FURIA.m_90862_();
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    /**
     * O nome curto da tecla pra usar na dica da barra.
     *
     * <p>Sem nada atribuído, cai num texto que diz isso em vez de mostrar uma letra.
     */
    public static Component rotuloTecla() {
        // This is checked first so an unassigned key never gets a key label.
        if (semTecla()) {
            return Component.m_237115_("hud.dragonminez.furia.sem_tecla");
        }
        try {
            return Component.m_237113_(ChampionsKeyLabels.label(KeyBinds.FURIA));
        } catch (RuntimeException | LinkageError ignored) {
            // If the shared label helper fails, the binding's own m_90863_ text is used instead.
            return KeyBinds.FURIA.m_90863_();
        }
    }

    /** {@code true} se a tecla da Fúria está sendo segurada. */
    public static boolean teclaSegurada() {
        try {
            // An unassigned key never counts as held.
            return !semTecla() && KeyBinds.isChordDown(KeyBinds.FURIA);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * {@code true} enquanto a tecla da Fúria, já vista segurada, divide a mesma tecla física com a
     * carga de Ki e essa tecla continua fisicamente pressionada.
     *
     * <p>Quando isso deixa de valer, a herança é esquecida.
     */
    public static boolean cHerdado() {
        try {
            if (!herdaC) {
                return false;
            }
            // A herança só vale enquanto a carga de Ki está na mesma tecla e ela segue pressionada.
            if (mesmaTeclaBase() && KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE)) {
                return true;
            }
            // Cleared here so that, after one release, the inheritance stays off until atualizar
            // sees the Fury key held again.
            herdaC = false;
            return false;
        } catch (RuntimeException | LinkageError ignored) {
            // On failure the answer is false, but herdaC itself is left as it was.
            return false;
        }
    }

    /** A Fúria e a carga de Ki estão na mesma tecla física? */
    private static boolean mesmaTeclaBase() {
        InputConstants.Key fury = KeyBinds.FURIA.getKey();
        InputConstants.Key charge = KeyBinds.KI_CHARGE.getKey();
        // Only the base keys are compared, so modifiers on either binding do not matter. A null
        // Fury key never matches.
        return fury != null && fury.equals(charge);
    }

    /**
     * Atualiza o estado da entrada e, se preciso, avisa o servidor da intenção.
     *
     * @param c                 se o C está segurado.
     * @param teclaFuria        se a tecla da Fúria está segurada.
     * @param enviouCargaLigada se a carga acabou de ser enviada como ligada.
     */
    public static void atualizar(boolean c, boolean teclaFuria, boolean enviouCargaLigada) {
        segurandoC = c;
        segurandoTecla = teclaFuria;
        // A herança nasce na tecla e só morre em cHerdado, quando a tecla física solta.
        if (teclaFuria) {
            herdaC = true;
        }
        // The intent is recomputed on every call from the current mode, so a config change applies
        // on the next update.
        intencao = FuriaControleRegras.intencao(modo(), c, teclaFuria);
        if (FuriaControleRegras.reenviar(intencao, enviada, enviouCargaLigada)) {
            try {
                NetworkHandler.sendToServer(new FuriaIntencaoC2S(intencao));
                // This is recorded only after the send returns. If it throws, enviada keeps its
                // old value and reenviar can ask again on the next call.
                enviada = intencao;
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /** Sem entrada: solta tudo e esquece a herança. */
    public static void semEntrada() {
        // Going through atualizar lets the server be told the intent is off. Then it clears the
        // inheritance that atualizar alone would keep.
        atualizar(false, false, false);
        herdaC = false;
    }

    /**
     * Ao sair do mundo, zera todo o estado, inclusive {@link #enviada}, para que o próximo login
     * volte a avisar o servidor.
     */
    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing is sent here. Clearing enviada makes the first atualizar after the next login
        // decide from a fresh state.
        herdaC = false;
        enviada = false;
        intencao = false;
        segurandoTecla = false;
        segurandoC = false;
    }

    /** A vontade atual de ligar a Fúria (após {@link #atualizar}). */
    public static boolean intencao() {
        return intencao;
    }

    public static boolean segurandoC() {
        return segurandoC;
    }

    public static boolean segurandoTecla() {
        return segurandoTecla;
    }

    /**
     * Se a Fúria quer o Ctrl agora, segundo {@link FuriaControleRegras#furiaPegaOCtrl}: considera o
     * modo, se a tecla da Fúria usa o modificador CONTROL e se ela está fisicamente pressionada.
     */
    public static boolean querOCtrl() {
        try {
            // An unassigned key never claims Ctrl, whatever the mode.
            return !semTecla() && FuriaControleRegras.furiaPegaOCtrl(modo(),
                    KeyBinds.FURIA.getKeyModifier() == KeyModifier.CONTROL,
                    KeyBinds.isPhysicallyDown(KeyBinds.FURIA));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Se o Vôo considera a Fúria dona do Ctrl. */
    public static boolean donaDoCtrl() {
        try {
            // Any failure asking the flight keys means Fury does not own Ctrl.
            return VooTeclas.donoDoCtrl() == VooTeclas.DonoCtrl.FURIA;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
