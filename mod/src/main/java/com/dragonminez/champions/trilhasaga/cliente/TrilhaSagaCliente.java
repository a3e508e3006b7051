package com.dragonminez.champions.trilhasaga.cliente;

import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente da trilha da saga.
 *
 * <ul>
 *   <li>{@link #lutaComecou}: para a trilha da saga quando a luta começa;</li>
 *   <li>{@link #tocou}/{@link #tick}: enquanto houver uma música de cena tocando, abafa a
 *   trilha da saga e a devolve quando ela termina.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TrilhaSagaCliente {

    private TrilhaSagaCliente() {}

    /** Classes de som do próprio mod que não contam como música de cena. */
    private static final java.util.Set<String> NAO_CONTAM = java.util.Set.of(
            "com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente$Faixa",
            "com.dragonminez.champions.bossfight.client.BossFightMusica",
            "com.dragonminez.champions.musica.cliente.MusicaSom",
            "com.dragonminez.champions.colheita.cliente.ColheitaMusica$Faixa",
            "com.dragonminez.champions.ambiente.cliente.NatalMusica$Faixa");

    /** As CENAS (broadcast, sem posição) que este cliente está ouvindo agora. */
    private static final java.util.Set<SoundInstance> CENAS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** A trilha está abafada? Pra não reenviar a mesma ordem a cada tick. */
    private static boolean abafada;

    /** Para a trilha da saga no início da luta, com um fade de pelo menos 0,05. */
    public static void lutaComecou(float duracao) {
        // A zero or negative duration still stops the track with a 0.05 fade.
        DsMusicaCliente.parar("saga", Math.max(0.05F, duracao));
    }

    /**
     * Guarda como CENA todo som tickável de música/disco sem atenuação que não seja uma das
     * classes de {@link #NAO_CONTAM}.
     */
    @SubscribeEvent
    public static void tocou(PlaySoundEvent evento) {
        var instancia = evento.getSound();
        if (instancia == null) return;
        // Only tickable instances are tracked. Any other sound on the music or records channels is
        // ignored.
        if (!(instancia instanceof net.minecraft.client.resources.sounds.AbstractTickableSoundInstance)) return;
        SoundSource canal = instancia.m_8070_();
        if (canal != SoundSource.RECORDS && canal != SoundSource.MUSIC) return;
        boolean cena = instancia.m_7438_() == SoundInstance.Attenuation.NONE;
        // Classes are compared by exact runtime name, so a subclass of a listed class still counts
        // as a scene. The weak set keeps no sound alive.
        if (cena && !NAO_CONTAM.contains(instancia.getClass().getName())) CENAS.add(instancia);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        // Runs once per client tick, in the END phase only.
        if (evento.phase != TickEvent.Phase.END) return;
        // sem cena e sem abafar, nada a fazer
        if (CENAS.isEmpty() && !abafada) return;
        var snd = net.minecraft.client.Minecraft.m_91087_().m_91106_();
        boolean ha = false;
        // cópia: as cenas que pararam saem do conjunto durante a volta
        for (var inst : new java.util.ArrayList<>(CENAS)) {
            // Sounds no longer reported by the sound manager leave the set. The loop runs over a
            // copy, so removing during the loop does not throw.
            if (snd.m_120403_(inst)) ha = true; else CENAS.remove(inst);
        }
        // While any scene plays, the saga is sent to 0 over 0.4. It is restored to 1 over 1.5 only
        // once, after the last scene ends.
        if (ha) {
            abafada = true;
            DsMusicaCliente.abafar("saga", 0.0F, 0.4F);
        } else if (abafada) {
            abafada = false;
            DsMusicaCliente.abafar("saga", 1.0F, 1.5F);
        }
    }

    /** Ao sair do mundo, esquece as cenas e a trilha volta a não estar abafada. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Without this, a scene from the previous world could keep the saga muted in the next one.
        CENAS.clear();
        abafada = false;
    }
}
