/*
 * Plugs the DMZ character data into the character API as one provider. capture, restore and blank
 * forward to CharacterSlotService. blockReason checks the dragon carrier guard first and then the
 * slot guard key. The two summarize methods turn a service card into the API summary builder.
 * register() adds the switch listener at most once but registers the provider on every call, and
 * after a completed switch the listener calls CharacterSpawnService.committed before
 * CharacterSlotService.afterSwitchSaved.
 */
package com.dragonminez.champions.character;

import com.dbchampions.core.api.character.ChampionsCharacterApi;
import com.dbchampions.core.api.character.CharacterDataProvider;
import com.dbchampions.core.api.character.CharacterSummary;
import com.dbchampions.core.api.event.CharacterSwitchEvent;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.common.stats.NivelJogador;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Adaptador CharacterSlots → {@code ChampionsCharacterApi}: captura/restaura a ficha,
 * informa bloqueios de troca e expõe o resumo vivo/armazenado.
 */
public final class ChampionsCharacterSlotsDmz implements CharacterDataProvider {

    /**
     * Value returned by id().
     */
    public static final String ID = "dmz";
    /**
     * Prepended to the suffix from blockKey, so "dead" becomes
     * "message.dragonminez.character_slots.block.dead".
     */
    public static final String BLOCK_PREFIX = "message.dragonminez.character_slots.block.";

    /**
     * Single instance, guaranteed by the private constructor; it is the one handed to the API.
     */
    private static final ChampionsCharacterSlotsDmz INSTANCE = new ChampionsCharacterSlotsDmz();
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private ChampionsCharacterSlotsDmz() {}

    public static void register() {
        // compareAndSet lets only the first caller add the listener, even under concurrent calls;
        // provider registration below sits outside this guard.
        if (LISTENING.compareAndSet(false, true)) {
            // LOWEST priority, and false means cancelled Post events are not delivered here.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                    CharacterSwitchEvent.Post.class, ChampionsCharacterSlotsDmz::onSwitched);
        }
        ChampionsCharacterApi.registerProvider(INSTANCE);
    }

    private static void onSwitched(CharacterSwitchEvent.Post event) {
        // Order matters: the spawn commit runs before the slot service's post-switch save
        // handling.
        CharacterSpawnService.committed(event.getPlayer());
        CharacterSlotService.afterSwitchSaved(event.getPlayer());
    }

    @Override public String id() { return ID; }
    @Override public CompoundTag capture(ServerPlayer player) { return CharacterSlotService.capture(player); }
    @Override public void restore(ServerPlayer player, CompoundTag data) { CharacterSlotService.restore(player, data); }
    @Override public void blank(ServerPlayer player) { CharacterSlotService.blank(player); }
    @Override public Optional<Component> blockReason(ServerPlayer player) {
        // The dragon check wins over every slot reason and uses its own language key, without
        // BLOCK_PREFIX.
        if (DragonCarrierGuard.carregando(player)) {
            return Optional.of(Component.m_237115_("championscore.dragon.teleport_refused"));
        }
        String reason = CharacterSlotService.blockKey(player);
        // A null key means the switch may proceed, reported as an empty Optional.
        return reason == null ? Optional.empty() : Optional.of(Component.m_237115_(BLOCK_PREFIX + reason));
    }
    @Override public void summarizeLive(ServerPlayer player, CharacterSummary.Builder out) {
        write(CharacterSlotService.summarizeLive(player), out);
    }
    @Override public void summarizeStored(CompoundTag data, CharacterSummary.Builder out) {
        write(CharacterSlotService.summarizeStored(data), out);
    }

    private static void write(CharacterSlotSummaries.Card card, CharacterSummary.Builder out) {
        // With a null card or builder nothing is written, and the builder keeps whatever it
        // already held.
        if (card == null || out == null) return;
        // The level goes out three ways: passed through NivelJogador.saturado, as the exact value,
        // and as the compact label.
        out.raceKey(card.raceKey()).raceLabel(card.raceLabel()).classLabel(card.classLabel())
                .level(NivelJogador.saturado(card.level())).levelExact(card.level())
                .levelLabel(NivelJogador.compacto(card.level()))
                .powerLevel(card.powerLevel()).powerLabel(card.powerLabel())
                .sagaLabel(card.sagaLabel()).appearance(card.appearance());
    }
}
