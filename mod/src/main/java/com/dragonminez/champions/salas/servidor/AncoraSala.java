package com.dragonminez.champions.salas.servidor;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ancora da sala em andamento, guardada nos dados persistentes do jogador:
 * de onde ele veio (dimensao, posicao e rotacao), pra onde volta.
 */
public record AncoraSala(String sala, String palco, String locacao, ResourceKey<Level> dimensao,
                         Vec3 pos, float yaw, float pitch, long em) {

    /** A chave da ancora nos dados persistentes do jogador. */
    public static final String RAIZ = "DmzSalaV15";

    /**
     * False for a null player, so callers need not check.
     */
    public static boolean tem(ServerPlayer player) {
        // 10 = tipo CompoundTag
        return player != null && player.getPersistentData().m_128425_(RAIZ, 10);
    }

    public static void escrever(ServerPlayer player, AncoraSala ancora) {
        CompoundTag tag = new CompoundTag();
        // Null strings are stored as empty, so ler returns empty strings, never null, for Sala,
        // Palco and Locacao.
        tag.m_128359_("Sala", ancora.sala() == null ? "" : ancora.sala());
        tag.m_128359_("Palco", ancora.palco() == null ? "" : ancora.palco());
        tag.m_128359_("Locacao", ancora.locacao() == null ? "" : ancora.locacao());
        // dimensao must be non-null; unlike the strings, it has no guard.
        tag.m_128359_("Dim", ancora.dimensao().m_135782_().toString());
        tag.m_128347_("X", ancora.pos().f_82479_);
        tag.m_128347_("Y", ancora.pos().f_82480_);
        tag.m_128347_("Z", ancora.pos().f_82481_);
        tag.m_128350_("Yaw", ancora.yaw());
        tag.m_128350_("Pitch", ancora.pitch());
        tag.m_128356_("Em", ancora.em());
        player.getPersistentData().m_128365_(RAIZ, tag);
    }

    /** Le a ancora, ou {@code null} se nao ha, se a dimensao e invalida ou a posicao nao e finita. */
    public static AncoraSala ler(ServerPlayer player) {
        if (!tem(player)) {
            return null;
        }
        CompoundTag tag = player.getPersistentData().m_128469_(RAIZ);
        // Any exception while reading the tag yields null, so a damaged anchor reads as no anchor.
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(tag.m_128461_("Dim"));
            if (rl == null) {
                return null;
            }
            Vec3 pos = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            // A NaN or infinite coordinate makes the whole anchor unreadable rather than a
            // teleport target.
            if (!Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_) || !Double.isFinite(pos.f_82481_)) {
                return null;
            }
            return new AncoraSala(
                    tag.m_128461_("Sala"), tag.m_128461_("Palco"), tag.m_128461_("Locacao"),
                    ResourceKey.m_135785_(Registries.f_256858_, rl),
                    pos, tag.m_128457_("Yaw"), tag.m_128457_("Pitch"), tag.m_128454_("Em"));
        } catch (RuntimeException semLer) {
            return null;
        }
    }

    /**
     * A null player is a no-op.
     */
    public static void limpar(ServerPlayer player) {
        if (player != null) {
            player.getPersistentData().m_128473_(RAIZ);
        }
    }
}
