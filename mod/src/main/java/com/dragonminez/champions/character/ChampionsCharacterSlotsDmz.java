package com.dragonminez.champions.character;

import com.dbchampions.core.api.character.ChampionsCharacterApi;
import com.dbchampions.core.api.character.CharacterDataProvider;
import com.dbchampions.core.api.character.CharacterSummary;
import com.dbchampions.core.api.event.CharacterSwitchEvent;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * DragonMineZ's implementation of Champions Core's character API: it captures, blanks and restores
 * the player's DragonMineZ data, summarises both live and stored copies for the menu, and names
 * what blocks a switch. Registered with ChampionsCore through {@link ChampionsCharacterSlotsSetup}
 * only when the core is present.
 */
public final class ChampionsCharacterSlotsDmz implements CharacterDataProvider {

    /** Provider id. */
    public static final String ID = "dmz";

    /** Translation prefix for a block reason (appended with {@code blockKey}). */
    public static final String BLOCK_PREFIX = "message.dragonminez.character_slots.block.";

    /**
     * Every provider call delegates to static CharacterSlotService methods, so one shared instance
     * is enough.
     */
    private static final ChampionsCharacterSlotsDmz INSTANCE = new ChampionsCharacterSlotsDmz();
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private ChampionsCharacterSlotsDmz() {
    }

    /** Wires the provider and the post-switch hooks. Safe to call more than once. */
    public static void register() {
        // The compareAndSet subscribes the switch listener once, even when register runs again;
        // the provider registration below repeats on every call.
        if (LISTENING.compareAndSet(false, true)) {
            // LOWEST priority runs these hooks after other listeners of the post-switch event.
            // Passing false means a cancelled event skips them.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                    CharacterSwitchEvent.Post.class, ChampionsCharacterSlotsDmz::onSwitched);
        }
        ChampionsCharacterApi.registerProvider(INSTANCE);
    }

    private static void onSwitched(CharacterSwitchEvent.Post event) {
        // The spawn commit runs before the post-switch save hook, and both act on the event's
        // player.
        CharacterSpawnService.committed(event.getPlayer());
        CharacterSlotService.afterSwitchSaved(event.getPlayer());
    }

    /** {@inheritDoc} Always {@code dmz}. */
    @Override
    public String id() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public CompoundTag capture(ServerPlayer player) {
        return CharacterSlotService.capture(player);
    }

    /** {@inheritDoc} */
    @Override
    public void restore(ServerPlayer player, CompoundTag data) {
        CharacterSlotService.restore(player, data);
    }

    /** {@inheritDoc} */
    @Override
    public void blank(ServerPlayer player) {
        CharacterSlotService.blank(player);
    }

    /** {@inheritDoc} */
    @Override
    public Optional<Component> blockReason(ServerPlayer player) {
        // A null key means nothing blocks the switch. Any other key is appended to BLOCK_PREFIX,
        // so "combat" becomes "message.dragonminez.character_slots.block.combat".
        String key = CharacterSlotService.blockKey(player);
        return key == null ? Optional.empty()
                : Optional.of(Component.m_237115_(BLOCK_PREFIX + key));
    }

    /** {@inheritDoc} */
    @Override
    public void summarizeLive(ServerPlayer player, CharacterSummary.Builder out) {
        write(CharacterSlotService.summarizeLive(player), out);
    }

    /** {@inheritDoc} */
    @Override
    public void summarizeStored(CompoundTag data, CharacterSummary.Builder out) {
        write(CharacterSlotService.summarizeStored(data), out);
    }

    /**
     * Copies a card onto the menu's builder. A {@code null} card or builder leaves the builder untouched.
     */
    private static void write(CharacterSlotSummaries.Card card, CharacterSummary.Builder out) {
        if (card == null || out == null) {
            return;
        }
        // Every card field is copied in this one chain, so a new field on the card needs its own
        // line here or the menu never shows it.
        out.raceKey(card.raceKey())
                .raceLabel(card.raceLabel())
                .classLabel(card.classLabel())
                .level(card.level())
                .powerLevel(card.powerLevel())
                .powerLabel(card.powerLabel())
                .sagaLabel(card.sagaLabel())
                .appearance(card.appearance());
    }
}
