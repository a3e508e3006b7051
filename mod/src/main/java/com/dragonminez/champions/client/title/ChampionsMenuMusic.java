/*
 * Plays title-menu music one track at a time from a fixed 39-entry playlist, on either the MUSIC
 * or the RECORDS channel. ensurePlaying is meant to be called repeatedly: it does nothing while
 * channel or master volume is zero or the last started sound is still active, and otherwise
 * chooses a track and starts it. The first choice comes from pickFirst; later choices either
 * repeat the same track or, when asked to advance, pick a different one at random. index and
 * current are static and shared by every caller, and title() reads index. parar stops and clears
 * current but keeps index, so a later call without advancing replays the same track.
 */
package com.dragonminez.champions.client.title;

import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.common.init.MainSounds;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.RegistryObject;

public final class ChampionsMenuMusic {
    private static final List<RegistryObject<SoundEvent>> PLAYLIST = List.of(
            MainSounds.MENU_MUSIC_1, MainSounds.MENU_MUSIC_2, MainSounds.MENU_MUSIC_3,
            MainSounds.MENU_MUSIC_4, MainSounds.MENU_MUSIC_5, MainSounds.MENU_MUSIC_6,
            MainSounds.MENU_MUSIC_7, MainSounds.MENU_MUSIC_8, MainSounds.MENU_MUSIC_9,
            MainSounds.MENU_MUSIC_10, MainSounds.MENU_MUSIC_11, MainSounds.MENU_MUSIC_12,
            MainSounds.MENU_MUSIC_13, MainSounds.MENU_MUSIC_14, MainSounds.MENU_MUSIC_15,
            MainSounds.MENU_MUSIC_16, MainSounds.MENU_MUSIC_17, MainSounds.MENU_MUSIC_18,
            MainSounds.MENU_MUSIC_19, MainSounds.MENU_MUSIC_20, MainSounds.MENU_MUSIC_21,
            MainSounds.MENU_MUSIC_22, MainSounds.MENU_MUSIC_23, MainSounds.MENU_MUSIC_24,
            MainSounds.MENU_MUSIC_25, MainSounds.MENU_MUSIC_26, MainSounds.MENU_MUSIC_27,
            MainSounds.MENU_MUSIC_28, MainSounds.MENU_MUSIC_29, MainSounds.MENU_MUSIC_30,
            MainSounds.MENU_MUSIC_31, MainSounds.MENU_MUSIC_32, MainSounds.MENU_MUSIC_33,
            MainSounds.MENU_MUSIC_34, MainSounds.MENU_MUSIC_35, MainSounds.MENU_MUSIC_36,
            MainSounds.MENU_MUSIC_37, MainSounds.MENU_MUSIC_38, MainSounds.MENU_MUSIC_39
    );
    private static final Random RANDOM = new Random();
    /**
     * Boundary between the two groups used by pickFirst: indices 0..32 form the first group, and
     * 33..38 the second.
     */
    private static final int FIRST_SONG_GROUP_SPLIT = 33;

    /**
     * -1 means no track has been chosen yet, so title() returns null and the next start uses
     * pickFirst. Nothing resets it to -1 afterwards.
     */
    private static int index = -1;
    /**
     * Last started sound instance, or null before any start and after parar.
     */
    private static SoundInstance current;

    /** Instância de som atualmente em execução. */
    @Nullable
    public static SoundInstance current() {
        return current;
    }

    /** Para a música imediatamente. */
    public static void parar() {
        if (current != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(current);
        }
        current = null;
    }

    private ChampionsMenuMusic() {
    }

    public static void ensurePlaying(boolean advanceWhenInactive) {
        ensurePlaying(advanceWhenInactive, SoundSource.MUSIC);
    }

    /** Variante para a entrada: toca no canal RECORDS. */
    public static void ensurePlayingInEntry(boolean advanceWhenInactive) {
        ensurePlaying(advanceWhenInactive, SoundSource.RECORDS);
    }

    private static void ensurePlaying(boolean advanceWhenInactive, SoundSource source) {
        Minecraft client = Minecraft.m_91087_();
        client.m_91397_().m_120186_();
        // A muted channel or master volume returns before any choice is made, so index is left
        // unchanged.
        if (client.f_91066_.m_92147_(source) <= 0.0F) return;
        if (client.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F) return;

        SoundManager soundManager = client.m_91106_();
        // Returning while the last instance is still active keeps repeated calls from restarting
        // or stacking tracks.
        if (current != null && soundManager.m_120403_(current)) return;
        if (PLAYLIST.isEmpty()) return;

        if (index < 0) {
            index = pickFirst();
        } else if (advanceWhenInactive && PLAYLIST.size() > 1) {
            int next;
            // Redraws until the result differs from the previous index, so a track never follows
            // itself.
            do {
                next = RANDOM.nextInt(PLAYLIST.size());
            } while (next == index);
            index = next;
        }

        current = EntradaSom.faixa(PLAYLIST.get(index).get(), source);
        soundManager.m_120367_(current);
    }

    /** Título da faixa atual, ou null antes da primeira. */
    @Nullable
    public static Component title() {
        // Track keys are numbered from 1, so index 0 maps to music_disc_menu_music_1 and index 38
        // to music_disc_menu_music_39.
        return index < 0 ? null : Component.m_237115_("item.dragonminez.music_disc_menu_music_" + (index + 1));
    }

    /** Primeira faixa: metade das vezes entre as 33 primeiras, senão entre as restantes. */
    private static int pickFirst() {
        // With 39 tracks, split is 33. A coin flip chooses nextInt(33) for 0..32, or 33 +
        // nextInt(6) for 33..38. Each of the last six therefore starts first with chance 1/12, and
        // each of the first 33 with 1/66.
        int size = PLAYLIST.size();
        int split = Math.min(FIRST_SONG_GROUP_SPLIT, size);

        if (split <= 0) return 0;
        // If the playlist had 33 or fewer entries, there would be no second group, and any index
        // would be drawn uniformly.
        if (split >= size) return RANDOM.nextInt(size);

        return RANDOM.nextBoolean()
                ? RANDOM.nextInt(split)
                : split + RANDOM.nextInt(size - split);
    }
}
