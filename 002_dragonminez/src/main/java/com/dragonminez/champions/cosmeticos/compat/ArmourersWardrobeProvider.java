/*
 * Exposes approved Armourer's Workshop skins as cosmetics by writing fixed template stacks into a
 * player's skin wardrobe slots. Each approved cosmetic id maps to one Binding, a wardrobe Slot
 * plus a template stack. The caller calls prepare with the loadouts before and after a change. It
 * checks every affected slot up front and snapshots it. The returned Prepared then applies the new
 * stacks in commit, undoes them in rollback, and syncs clients in afterSave.
 */
package com.dragonminez.champions.cosmeticos.compat;

import com.dbchampions.core.cosmetics.api.CosmeticProvider;
import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import moe.plushie.armourers_workshop.core.capability.SkinWardrobe;
import moe.plushie.armourers_workshop.core.data.slot.SkinSlotType;
import moe.plushie.armourers_workshop.core.skin.SkinDescriptor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ArmourersWardrobeProvider implements CosmeticProvider {

    private final Function<UUID, ServerPlayer> players;
    private final Map<String, Binding> bindings;

    public ArmourersWardrobeProvider(Function<UUID, ServerPlayer> players,
                                     Map<String, Binding> approvedSkins) {
        this.players = players;
        // Map.copyOf rejects null keys or values and keeps the provider independent of later edits
        // to the caller's map.
        this.bindings = Map.copyOf(approvedSkins);
        // Each key goes through Cosmetics::id only so that any exception it raises aborts
        // construction; the return value is discarded.
        this.bindings.keySet().forEach(Cosmetics::id);
    }

    @Override public String id() { return "champions:armourers_workshop"; }

    @Override
    public Cosmetics.ProviderStatus status(UUID playerId) {
        ServerPlayer player = players.apply(playerId);
        if (bindings.isEmpty()) {
            return new Cosmetics.ProviderStatus(false, "workshop_whitelist_not_configured");
        }
        if (player == null || SkinWardrobe.of(player) == null) {
            return new Cosmetics.ProviderStatus(false, "workshop_wardrobe_unavailable");
        }
        return new Cosmetics.ProviderStatus(true, "");
    }

    /**
     * A null return means the selection is accepted; otherwise it returns the first failing reason
     * in the order checked: unapproved, offline, locked slot, tint present.
     */
    @Override
    public String validate(UUID playerId,
                           Cosmetics.Item item,
                           Cosmetics.Selection selection) {
        Binding binding = bindings.get(item.id());
        if (binding == null) return "workshop_skin_not_approved";
        ServerPlayer player = players.apply(playerId);
        if (player == null) return "player_offline";
        SkinWardrobe wardrobe = SkinWardrobe.of(player);
        // A slot is locked when its index is at or beyond the wardrobe's unlocked count for that
        // slot type, e.g. index 2 with 2 unlocked slots.
        if (wardrobe == null || binding.slot.index() >= wardrobe.getUnlockedSize(binding.slot.type())) {
            return "workshop_slot_locked";
        }
        if (selection.tint() != null) return "workshop_tint_requires_skin_specific_adapter";
        return null;
    }

    @Override
    public Prepared prepare(UUID playerId,
                            Cosmetics.Catalog catalog,
                            Cosmetics.Loadout before,
                            Cosmetics.Loadout after) {
        // Invisible or unbound selections contribute nothing, so a loadout change touching no
        // workshop skins returns Prepared.NONE without looking up the player.
        Map<Slot, ItemStack> oldItems = expected(before);
        Map<Slot, ItemStack> newItems = expected(after);
        LinkedHashSet<Slot> slots = new LinkedHashSet<>(oldItems.keySet());
        slots.addAll(newItems.keySet());
        if (slots.isEmpty()) return Prepared.NONE;

        ServerPlayer player = players.apply(playerId);
        SkinWardrobe wardrobe = player == null ? null : SkinWardrobe.of(player);
        if (wardrobe == null) {
            throw new IllegalStateException("workshop_wardrobe_unavailable");
        }
        LinkedHashMap<Slot, ItemStack> backup = new LinkedHashMap<>();
        for (Slot slot : slots) {
            if (slot.index() >= wardrobe.getUnlockedSize(slot.type())) {
                throw new IllegalStateException("workshop_slot_locked");
            }
            ItemStack current = wardrobe.getItem(slot.type(), slot.index());
            // A slot that only appears in the new loadout must currently hold ItemStack.f_41583_;
            // otherwise someone else's item sits there and preparation refuses to overwrite it.
            ItemStack expected = oldItems.getOrDefault(slot, ItemStack.f_41583_);
            if (!ItemStack.m_41728_(current, expected)) {
                throw new IllegalStateException("workshop_slot_occupied_or_changed");
            }
            backup.put(slot, current.m_41777_());
        }

        return new Prepared() {
            private final Set<Slot> changed = new LinkedHashSet<>();

            // Every slot is re-checked against its snapshot before the first write, so an outside
            // change since prepare throws while nothing has yet been modified.
            @Override public void commit() {
                for (Slot slot : slots) {
                    ItemStack current = wardrobe.getItem(slot.type(), slot.index());
                    if (!ItemStack.m_41728_(current, backup.get(slot))) {
                        throw new IllegalStateException("workshop_external_change");
                    }
                }
                for (Slot slot : slots) {
                    // The slot is recorded before setItem, so rollback also restores a slot whose
                    // write threw midway.
                    changed.add(slot);
                    wardrobe.setItem(slot.type(), slot.index(),
                            newItems.getOrDefault(slot, ItemStack.f_41583_).m_41777_());
                }
            }

            // Only slots commit actually reached are restored from the snapshot, and clients are
            // resynced only when something was written.
            @Override public void rollback() {
                for (Slot slot : changed) {
                    wardrobe.setItem(slot.type(), slot.index(), backup.get(slot).m_41777_());
                }
                if (!changed.isEmpty()) wardrobe.broadcast();
                changed.clear();
            }

            // Commit writes without broadcasting, so clients see the new skins only once the
            // caller reaches afterSave.
            @Override public void afterSave() {
                wardrobe.broadcast();
            }
        };
    }

    private Map<Slot, ItemStack> expected(Cosmetics.Loadout loadout) {
        LinkedHashMap<Slot, ItemStack> result = new LinkedHashMap<>();
        for (Cosmetics.Selection selection : loadout.equipment().values()) {
            Binding binding = bindings.get(selection.itemId());
            if (binding == null || !selection.visible()) continue;
            // Two visible selections bound to the same Slot make the loadout invalid instead of
            // letting one silently replace the other.
            if (result.putIfAbsent(binding.slot, binding.create()) != null) {
                throw new IllegalArgumentException("duplicate_workshop_slot");
            }
        }
        return result;
    }

    public record Slot(SkinSlotType type, int index) {
        public Slot {
            Objects.requireNonNull(type);
            // Valid indices run from 0 up to one less than the slot type's maximum size.
            if (index < 0 || index >= type.getMaxSize()) {
                throw new IllegalArgumentException("invalid_aw_slot");
            }
        }
    }

    public static final class Binding {
        private final Slot slot;
        private final ItemStack template;

        /**
         * Rejects a template that fails m_41619_, carries an empty SkinDescriptor, or whose
         * SkinSlotType differs from the slot it is bound to.
         */
        public Binding(Slot slot, ItemStack trustedTemplate) {
            this.slot = Objects.requireNonNull(slot);
            this.template = trustedTemplate.m_41777_();
            this.template.m_41764_(1);
            if (this.template.m_41619_()
                    || SkinDescriptor.of(this.template).isEmpty()
                    || SkinSlotType.of(this.template) != slot.type()) {
                throw new IllegalArgumentException("invalid_aw_skin_template");
            }
        }

        public Slot slot() { return slot; }
        /**
         * Returns a fresh m_41777_ result of the template on each call, so callers never receive
         * the stored template itself.
         */
        public ItemStack create() { return template.m_41777_(); }
    }
}
