package com.dragonminez.champions.almas.cliente.fx;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>{@link AlmaSom} — sons das assinaturas de alma.</h2>
 *
 * <p>Todos os sons tocam localmente no cliente, na categoria
 * {@link SoundSource#PLAYERS}.</p>
 */
public final class AlmaSom {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AlmaSom() {}

    /**
     * Toca {@code som} na posição {@code onde}.
     *
     * @param som    o evento a tocar; {@code null} não toca nada
     * @param onde   posição no mundo; {@code null} não toca nada
     * @param volume ganho
     * @param tom    altura
     */
    public static void doMod(SoundEvent som, Vec3 onde, float volume, float tom) {
        // Every call returns without sound when there is no client level, so it is harmless on
        // menus or while loading.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || onde == null || som == null) {
            return;
        }
        mc.f_91073_.m_7785_(
                onde.f_82479_, onde.f_82480_, onde.f_82481_,
                som, SoundSource.PLAYERS, volume, tom, false);
    }

    /**
     * Toca um som <b>por nome de recurso</b>, em vez de um
     * {@link SoundEvent} já em mãos. O nome é conferido contra o gerenciador
     * de sons antes de tocar.
     *
     * @return {@code true} quando encontrou o som e tocou; {@code false} quando
     *         não há mundo, o nome é inválido ou o som não está registrado
     */
    public static boolean doModPorNome(String nome, Vec3 onde, float volume, float tom) {
        // A null name returns false up front instead of reaching the ResourceLocation constructor.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || onde == null || nome == null) {
            return false;
        }
        // An invalid name makes the ResourceLocation constructor throw; the catch turns that into
        // false.
        try {
            ResourceLocation id = new ResourceLocation(nome);
            // The name is checked against the sound manager first, so an unknown sound reports
            // false instead of playing nothing.
            if (mc.m_91106_().m_120384_(id) == null) {
                return false;
            }
            mc.f_91073_.m_7785_(onde.f_82479_, onde.f_82480_, onde.f_82481_,
                    SoundEvent.m_262824_(id), SoundSource.PLAYERS, volume, tom, false);
            return true;
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    /**
     * Toca o som próprio da alma: {@code dragonminez:almas.<id>} —
     * som ausente cai em {@code reserva}, e quando a reserva também é
     * nula o efeito segue mudo.
     */
    public static void tocar(String id, Vec3 onde, float volume, float tom,
                             Supplier<SoundEvent> reserva) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel nivel = mc.f_91073_;
        if (nivel == null || onde == null) {
            return;
        }
        try {
            // The path is "almas." plus id, so a null id becomes the text "null" rather than
            // failing.
            ResourceLocation local = new ResourceLocation("dragonminez", "almas." + id);
            // Só usa o som próprio se o gerenciador de sons o conhece.
            SoundEvent evento = mc.m_91106_().m_120384_(local) != null
                    ? SoundEvent.m_262824_(local)
                    : reserva == null ? null : reserva.get();
            // Stays silent when the own sound is missing and reserva is null or supplies null;
            // reserva is only asked when the own sound is absent.
            if (evento != null) {
                nivel.m_7785_(onde.f_82479_, onde.f_82480_, onde.f_82481_,
                        evento, SoundSource.PLAYERS, volume, tom, false);
            }
        } catch (RuntimeException | LinkageError falha) {
            // Failures are logged only at debug level and never reach the caller.
            LogUtils.getLogger().debug(
                    "[DMZ almas] som {}: {}", id, falha.toString());
        }
    }
}
