package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a corpse as the fallen player's own body instead of a plain vanilla model.
 *
 * One lazily-created {@link Mannequin} per corpse is kept in a client-side cache; entries not used for
 * {@link #IDLE_MS} are dropped by {@link #prune()}.
 */
public final class ChampionsCorpseRender {
    /** Armor the corpse is dressed in, in equipment-slot order (head, chest, legs, feet). */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /** How long an unseen corpse keeps its mannequin before the cache lets go of it. */
    private static final long IDLE_MS = 10_000L;
    /** How often the cache is checked for stale entries. */
    private static final long PRUNE_MS = 5_000L;
    /**
     * Keyed by corpse id. DMZRendererCache holds each mannequin's renderer under the same id, so
     * both must be removed together.
     */
    private static final Map<UUID, Mannequin> MANNEQUINS = new HashMap<>();
    private static long nextPrune;
    /** Whether the fallback warning has already been logged. */
    private static boolean failureLogged;
    /** Owner names mapped to the {@link System#nanoTime()} of their last corpse draw. */
    private static final Map<String, Long> DRAWN = new HashMap<>();

    private ChampionsCorpseRender() {
    }

    /** True when a corpse of {@code ownerName} was drawn within the last half second. */
    public static boolean lyingFor(String ownerName) {
        Long at = ownerName == null ? null : DRAWN.get(ownerName);
        // 500_000_000 ns is 0.5 s. The two nanoTime values are subtracted before comparing, as
        // nanoTime values are only meaningful as differences.
        return at != null && System.nanoTime() - at < 500_000_000L;
    }

    /**
     * Draws the corpse as the fallen original.
     *
     * @return true when the original body was drawn. False when appearance or level is missing, no
     *         renderer is available, or drawing failed; runtime and linkage failures are caught here.
     */
    public static boolean render(Entity corpse, UUID corpseId, String ownerName, CompoundTag appearance,
                                 List<ItemStack> armor, ResourceLocation skin, boolean slim, float yaw,
                                 float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Recorded before any early return.
        if (ownerName != null) DRAWN.put(ownerName, System.nanoTime());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The appearance must carry a "Character" compound tag, otherwise nothing can be loaded
        // into the mannequin.
        if (corpse == null || corpseId == null || appearance == null
                || !appearance.m_128425_("Character", 10) || level == null) {
            return false;
        }
        Mannequin mannequin = MANNEQUINS.get(corpseId);
        if (mannequin != null && mannequin.m_9236_() != level) { // Rejoined or switched worlds: start clean.
            forget(corpseId);
            mannequin = null;
        }
        try {
            if (mannequin == null) {
                mannequin = new Mannequin(level, new GameProfile(corpseId,
                        ownerName == null || ownerName.isBlank() ? "corpse" : ownerName));
                MANNEQUINS.put(corpseId, mannequin);
            }
            if (mannequin.broken) return false; // Already faulted once: stop re-attempting per frame.
            mannequin.lastUsed = Util.m_137550_(); // Marks the mannequin as used for prune().
            mannequin.prepare(appearance, armor, skin, slim);
            mannequin.place(corpse, yaw);

            @SuppressWarnings({"rawtypes", "unchecked"})
            DMZPlayerRenderer<?> renderer = DMZRendererCache.getRenderer(mannequin);
            if (renderer == null) {
                return false;
            }

            // Copies the caller's current matrices into a fresh stack so the draw cannot disturb the caller's.
            PoseStack isolated = new PoseStack();
            // Only the top entry's two matrices are copied, so the renderer's pushes and pops stay
            // inside the new stack.
            isolated.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
            isolated.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
            drawWith(renderer, mannequin, yaw, partialTick, isolated, buffers, light);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // The mannequin stays broken until it is dropped by forget(), prune() or clear() and
            // later re-created.
            if (mannequin != null) mannequin.broken = true;
            // Logged once so a compatibility break is diagnosable.
            if (!failureLogged) {
                // Never reset, not even by clear(), so at most one warning is logged per session.
                failureLogged = true;
                LogUtil.warn(Env.CLIENT, "Corpse body fell back to the vanilla model: {}", failure.toString());
            }
            return false;
        }
    }

    // Raw renderer type so the mannequin can be passed to its generic render method.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void drawWith(DMZPlayerRenderer renderer, Mannequin mannequin, float yaw,
                                 float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        renderer.m_7392_(mannequin, yaw, partialTick, pose, buffers, light);
    }

    /** True when {@code entity} is one of the corpse mannequins. */
    public static boolean isMannequin(Entity entity) {
        return entity instanceof Mannequin;
    }

    /** True when {@code id} belongs to one of this feature's mannequins. */
    public static boolean owns(UUID id) {
        return id != null && MANNEQUINS.containsKey(id);
    }

    /** Drops every mannequin together with its cached renderer. */
    public static void clear() {
        for (Map.Entry<UUID, Mannequin> entry : MANNEQUINS.entrySet()) {
            // Invalidated before the entry is dropped, so anything still holding the capability
            // sees it as gone.
            entry.getValue().capability.invalidate();
            DMZRendererCache.remove(entry.getKey());
        }
        MANNEQUINS.clear();
        // Zeroing the deadline lets the next prune() run at once.
        nextPrune = 0L;
    }

    private static void forget(UUID id) {
        Mannequin removed = MANNEQUINS.remove(id);
        if (removed != null) removed.capability.invalidate();
        DMZRendererCache.remove(id);
    }

    /** Drops mannequins no corpse has asked for within {@link #IDLE_MS}, checking at most every {@link #PRUNE_MS}. */
    public static void prune() {
        if (MANNEQUINS.isEmpty()) return;
        long now = Util.m_137550_();
        // Throttles the scan. A prune at 12000 ms sets the next one to 17000 ms, and a mannequin
        // last used at 1500 ms is dropped (idle 10500 ms, more than 10000).
        if (now < nextPrune) return;
        nextPrune = now + PRUNE_MS;
        Iterator<Map.Entry<UUID, Mannequin>> iterator = MANNEQUINS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Mannequin> entry = iterator.next();
            if (now - entry.getValue().lastUsed > IDLE_MS) {
                entry.getValue().capability.invalidate();
                DMZRendererCache.remove(entry.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // iterating the map.
                iterator.remove();
            }
        }
    }

    /**
     * The corpse's stand-in: a client-side {@link RemotePlayer} carrying its own stats capability, so the
     * player renderer can draw it like a player.
     */
    private static final class Mannequin extends RemotePlayer {
        private final StatsData data = new StatsData(this);
        /**
         * getCapability() serves this for the stats capability, so the renderer reads the corpse's
         * stats from data.
         */
        private final LazyOptional<StatsData> capability = LazyOptional.of(() -> data);
        /** Instance identity of the last appearance written into {@code data}, to skip per-frame rewrites. */
        private CompoundTag source;
        private ResourceLocation skin;
        private boolean slim;
        private long lastUsed;
        /** Set once drawing this mannequin failed; later draws fall back immediately. */
        private boolean broken;

        private Mannequin(ClientLevel level, GameProfile profile) {
            super(level, profile);
            this.m_20124_(Pose.STANDING);
            this.m_6853_(true);
        }

        private void prepare(CompoundTag appearance, List<ItemStack> armor, ResourceLocation skin, boolean slim) {
            this.skin = skin;
            this.slim = slim;
            // Compares by identity. A new tag with equal contents reloads, while a tag changed in
            // place is not reloaded.
            if (appearance != source) { // Only reload the capability when the source actually changed.
                data.getCharacter().load(appearance.m_128469_("Character"));
                // Status is optional. Without it the previously loaded status is kept, but
                // settle() still forces the resting state.
                if (appearance.m_128425_("Status", 10)) {
                    data.getStatus().load(appearance.m_128469_("Status"));
                }
                settle(data);
                source = appearance;
            }
            for (int i = 0; i < ARMOR.length; i++) {
                // The armor list follows the ARMOR order. A missing, short or null entry becomes
                // an empty stack.
                ItemStack item = armor != null && i < armor.size() && armor.get(i) != null
                        ? armor.get(i) : ItemStack.f_41583_;
                // Only replaces a slot whose item differs, and stores a copy so the caller's stack
                // is never shared with the mannequin.
                if (!ItemStack.m_41728_(this.m_6844_(ARMOR[i]), item)) {
                    this.m_8061_(ARMOR[i], item.m_41777_());
                }
            }
        }

        /**
         * Forces the loaded state into a knocked-down resting body: no auras, halo, charging, blocking or
         * stun, and an Oozaru form is cleared.
         */
        private static void settle(StatsData data) {
            Status status = data.getStatus();
            status.setKnockedDown(true);
            // Knocked down but still alive, so the body is drawn lying down rather than treated as
            // dead.
            status.setAlive(true);
            status.setForceHalo(false);
            status.setAuraActive(false);
            status.setPermanentAura(false);
            status.setChargingKi(false);
            status.setActionCharging(false);
            status.setBlocking(false);
            status.setStunEffect(false);
            status.setDescending(false);
            status.setStrikeLocked(false);
            status.setPotaraPoseTimer(0);
            com.dragonminez.common.stats.character.Character character = data.getCharacter();
            if (character.isOozaruCached()) {
                character.clearActiveForm();
                character.clearActiveStackForm();
            }
        }

        private void place(Entity corpse, float yaw) {
            this.m_6034_(corpse.m_20185_(), corpse.m_20186_(), corpse.m_20189_());
            this.f_19854_ = this.f_19790_ = this.m_20185_();
            this.f_19855_ = this.f_19791_ = this.m_20186_();
            this.f_19856_ = this.f_19792_ = this.m_20189_();
            this.m_146922_(yaw);
            this.f_19859_ = yaw;
            this.f_20884_ = yaw;
            this.f_20883_ = yaw;
            this.f_20886_ = yaw;
            this.f_20885_ = yaw;
            this.m_146926_(0.0f);
            this.f_19860_ = 0.0f;
            this.m_6853_(true);
            // Same animation clock as the corpse.
            this.f_19797_ = corpse.f_19797_;
        }

        @Override
        public String m_108564_() {
            return slim ? "slim" : "default";
        }

        @Override
        public ResourceLocation m_108560_() {
            // With no skin given, the default skin is chosen from the entity's UUID, which comes
            // from the profile built from the corpse id.
            return skin == null ? DefaultPlayerSkin.m_118627_(this.m_20148_()) : skin;
        }

        public boolean m_6052_() {
            return false;
        }

        @Override
        @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                // Returns an empty optional instead of failing if the field is null.
                return this.capability == null ? LazyOptional.<T>empty() : this.capability.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}
