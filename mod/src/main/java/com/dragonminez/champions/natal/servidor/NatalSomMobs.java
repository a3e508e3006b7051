/*
 * Routes creature sounds through one config switch, somSuave. With it off, every call goes
 * straight to the entity's m_5496_ with the caller's volume. With it on, roars become one
 * ClientboundSoundPacket per player at a fixed configured volume, filtered by NatalSomCalc.ouve
 * and the shared ESCUTA gate, and ambient sounds get a configured volume and tick interval. The
 * instance methods serve FaunaEntity through VOZ, and the static twins do the same for any Entity.
 */
package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalSomCalc;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/** Adaptador de som das criaturas para os FaunaEntity. */
final class NatalSomMobs implements FaunaEntity.Voz {

    static final NatalSomMobs VOZ = new NatalSomMobs();
    /**
     * A single NatalSomCalc shared by rugir and rugidoCriatura, so whatever pode records for a
     * player id applies to roars from every creature.
     */
    static final NatalSomCalc ESCUTA = new NatalSomCalc();
    private NatalSomMobs() {}

    /**
     * Read on every call, not cached, so a config change takes effect on the next sound.
     */
    static NatalConfig.Mobs cfg() { return NatalServico.cfg().pve.mobs; }

    /**
     * Monotonic milliseconds, so only differences are meaningful; for example 2_500_000_000 ns
     * becomes 2500.
     */
    static long agoraMs() { return System.nanoTime() / 1_000_000L; }

    @Override
    public void rugir(FaunaEntity dono, SoundEvent sfx, float volume, float pitch) {
        NatalConfig.Mobs m = cfg();
        if (!m.somSuave) { dono.m_5496_(sfx, volume, pitch); return; }
        if (dono.m_20067_()) return;
        if (!(dono.m_9236_() instanceof ServerLevel nivel)) return;
        // A configured roar volume of zero or below mutes roars while somSuave is on.
        if (m.somSpawnVolume <= 0) return;

        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(sfx);
        float vol = (float) m.somSpawnVolume;
        // One seed is drawn per roar and reused in every player's packet.
        long seed = nivel.f_46441_.m_188505_();
        long agora = agoraMs();

        for (var jogador : nivel.m_6907_()) {
            double d2 = jogador.m_20280_(dono);
            // Range is checked first, so pode is only consulted for players that pass ouve.
            if (!NatalSomCalc.ouve(d2, m.somSpawnAlcance)) continue;
            if (!ESCUTA.pode(jogador.m_20148_(), agora, m.somSpawnIntervaloSegundos)) continue;
            // The packet carries the configured volume and ignores the caller's volume argument;
            // pitch passes through unchanged.
            jogador.f_8906_.m_9829_(new ClientboundSoundPacket(
                    holder, dono.m_5720_(), dono.m_20185_(), dono.m_20186_(), dono.m_20189_(),
                    vol, pitch, seed));
        }
    }

    @Override
    public void ambiente(FaunaEntity dono, SoundEvent sfx, float volume, float pitch) {
        NatalConfig.Mobs m = cfg();
        // With somSuave on, the configured ambient volume replaces the caller's, so config 0.3
        // plays at 0.3 whatever was asked; zero or below skips the sound.
        float v = m.somSuave ? (float) m.somAmbienteVolume : volume;
        if (v > 0f) dono.m_5496_(sfx, v, pitch);
    }

    @Override
    public int intervaloAmbiente(FaunaEntity dono, int intervaloVanilla) {
        NatalConfig.Mobs m = cfg();
        // The caller's interval is only used when somSuave is off.
        return m.somSuave ? m.somAmbienteIntervaloTiques : intervaloVanilla;
    }

    // Mesma lógica para qualquer Entity; com somSuave desligado usa o volume original do bicho.
    static void rugidoCriatura(Entity dono, SoundEvent sfx, float volume, float pitch) {
        NatalConfig.Mobs m = cfg();
        if (!m.somSuave) { dono.m_5496_(sfx, volume, pitch); return; }
        if (dono.m_20067_()) return;
        if (!(dono.m_9236_() instanceof ServerLevel nivel)) return;
        if (m.somSpawnVolume <= 0) return;

        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(sfx);
        float vol = (float) m.somSpawnVolume;
        long seed = nivel.f_46441_.m_188505_();
        long agora = agoraMs();

        for (var jogador : nivel.m_6907_()) {
            double d2 = jogador.m_20280_(dono);
            if (!NatalSomCalc.ouve(d2, m.somSpawnAlcance)) continue;
            if (!ESCUTA.pode(jogador.m_20148_(), agora, m.somSpawnIntervaloSegundos)) continue;
            jogador.f_8906_.m_9829_(new ClientboundSoundPacket(
                    holder, dono.m_5720_(), dono.m_20185_(), dono.m_20186_(), dono.m_20189_(),
                    vol, pitch, seed));
        }
    }

    static void ambienteCriatura(Entity dono, SoundEvent sfx, float volume, float pitch) {
        NatalConfig.Mobs m = cfg();
        float v = m.somSuave ? (float) m.somAmbienteVolume : volume;
        if (v > 0f) dono.m_5496_(sfx, v, pitch);
    }

    static int intervaloCriatura(int intervaloVanilla) {
        NatalConfig.Mobs m = cfg();
        return m.somSuave ? m.somAmbienteIntervaloTiques : intervaloVanilla;
    }
}
