/*
 * Plays a named interface event sound on the client. Each call goes first through
 * `SonsTransicao.deixar`, which can drop it given the event and the current wall time. Then it
 * plays the event's own `realidades.fx.<event>` sound if a registry entry exists, and otherwise
 * falls back to the table in `reserva`. Any runtime or linkage error is swallowed, so a missing
 * sound leaves the interface running.
 */
package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.realidades.cliente.cena.SonsTransicao;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Sons de interface das Realidades, com som de reserva quando o próprio não está registrado. */
@OnlyIn(Dist.CLIENT)
public final class SonsRl {
    private SonsRl() {}

    public static void tocar(String evento) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing plays until both the client instance and its sound handler exist.
            if (mc == null || mc.m_91106_() == null) return;
            // This gate is checked before the lookup, so a dropped event never resolves a sound.
            if (!SonsTransicao.deixar(
                    evento, System.currentTimeMillis())) return;

            // prioridade 1: som próprio do evento, se houver entrada no registro
            ResourceLocation propria = new ResourceLocation("dragonminez", "realidades.fx." + evento);
            // The own sound uses the same argument order as the fallback call, with 1.0 and 0.8.
            // Returning here keeps both sounds from playing.
            if (mc.m_91106_().m_120384_(propria) != null) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvent.m_262824_(propria), 1.0f, 0.8f));
                return;
            }

            // prioridade 2: som de reserva do evento (id, tom, volume)
            String[] reserva = reserva(evento);
            // An event with neither its own entry nor a fallback stays silent.
            if (reserva == null) return;
            // The second and third strings are parsed on every call. A malformed number would
            // throw NumberFormatException, which the catch below absorbs.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(new ResourceLocation(reserva[0])),
                    Float.parseFloat(reserva[1]), Float.parseFloat(reserva[2])));
        } catch (RuntimeException | LinkageError naoCritico) {
            // som faltando (ou jogo ainda subindo) não derruba a interface.
            return;
        }
    }

    /** Evento lógico → som de reserva (id, tom, volume), ou null se não houver. */
    static String[] reserva(String evento) {
        // Several events share one fallback, such as card, swap and shard. A fresh array is built
        // on each call, so callers can change it without affecting later lookups.
        return switch (evento) {
            case "hover"           -> new String[]{"dragonminez:pip_menu", "1.25", "0.18"};
            case "clique"          -> new String[]{"dragonminez:pip_menu", "1.0",  "0.45"};
            case "contagem"        -> new String[]{"dragonminez:pip_menu", "1.5",  "0.12"};
            case "armar"           -> new String[]{"minecraft:block.amethyst_block.hit", "1.4", "0.55"};
            case "escolha"         -> new String[]{"dragonminez:confirm_menu", "1.0", "0.7"};
            case "compra"          -> new String[]{"minecraft:block.amethyst_block.chime", "1.2", "0.8"};
            case "cartao", "troca", "estilhaco"
                               -> new String[]{"minecraft:block.amethyst_cluster.break", "0.85", "0.7"};
            case "lab_nivel"       -> new String[]{"minecraft:entity.player.levelup", "1.25", "0.6"};
            case "vida_perdida", "queda"
                               -> new String[]{"minecraft:block.amethyst_cluster.break", "0.6", "0.8"};
            case "recorde"         -> new String[]{"minecraft:ui.toast.challenge_complete", "1.1", "0.6"};
            case "vitoria_realidade"
                               -> new String[]{"minecraft:block.amethyst_block.resonate", "1.0", "0.8"};
            case "regra_aviso"     -> new String[]{"minecraft:block.note_block.bell", "0.75", "0.55"};
            case "erro"            -> new String[]{"minecraft:block.note_block.bass", "0.7", "0.5"};
            default -> null;
        };
    }
}
