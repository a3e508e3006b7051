/*
 * Lets scripts scale, deal and observe exact-health damage between online players, looked up by
 * name. Multiplier rules are kept in each player's persisted NBT under a rules compound keyed
 * "direction/id", and modify multiplies a raw amount by the attacker's outgoing product and the
 * target's incoming product before handing it to the combat effects API. committed receives each
 * finished hit: it queues a JSON record for each player involved (read back by drainByName),
 * notifies registered listeners and posts a Forge event. The observed queues are dropped per
 * player on logout, and they and the listeners are cleared on server stop.
 */
package com.dragonminez.champions.api.combat;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;

/**
 * Subscribed to the Forge bus for mod id dragonminez, so the logout and server-stop handlers below
 * run without manual registration.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsDamageApi {
    private static final String RULES = "ChampionsDamageRules";
    /**
     * Maps a player UUID to that player's hit records, oldest first; publish caps each queue at
     * 64, and drainByName, logout and stop remove entries.
     */
    private static final Map<UUID, ArrayDeque<JsonObject>> OBSERVED = new HashMap<>();
    private static final BoundedCombatListeners<CommittedHit> LISTENERS = new BoundedCombatListeners<>(16);
    /**
     * Wall-clock millis of the last logged listener failure, used so that at most one failure is
     * logged in any ten-second window.
     */
    private static long lastListenerError;

    private ChampionsDamageApi() {}

    /**
     * Returns false when there is no current server, its m_18695_ check fails or the id is not in
     * key format; otherwise returns the registry's own put result.
     */
    public static boolean subscribe(String id, Consumer<CommittedHit> listener) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_() && key(id) && LISTENERS.put(id, listener);
    }

    /**
     * Under the same server conditions as subscribe; otherwise the call does nothing.
     */
    public static void unsubscribe(String id) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null && s.m_18695_()) LISTENERS.remove(id);
    }

    /**
     * Failures that follow a logged one within ten seconds are not logged at all.
     */
    private static void notifyScripts(CommittedHit hit) {
        LISTENERS.dispatch(hit, (id, failure) -> {
            if (System.currentTimeMillis() - lastListenerError > 10_000L) {
                lastListenerError = System.currentTimeMillis();
                LogManager.getLogger().error("Disabled Champions damage listener " + id, failure);
            }
        });
    }

    /**
     * The name is trimmed before the lookup; a null name or an absent or failing server gives
     * null, which every by-name method treats as failure.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || !server.m_18695_() || name == null
                ? null : server.m_6846_().m_11255_(name.trim());
    }

    /**
     * Requires a lowercase namespace:path id, for example "mymod:buff/fire" passes but
     * "MyMod:fire" fails on the uppercase, and the path must be 1 to 80 characters.
     */
    private static boolean key(String id) {
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]{1,80}") && id.length() <= 100;
    }

    /**
     * Creates the PlayerPersisted compound (NBT tag type 10) when it is missing or of another
     * type, so callers always get a compound attached to the entity's data.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Accepts only "incoming" or "outgoing", a duration from 0 to 604800 seconds (seven days), a
     * player with exact health and a factor in [0, 100]; any failed check or unparsable factor
     * returns false with nothing stored.
     */
    public static boolean setMultiplierByName(
            String name,
            String id,
            String direction,
            String factor,
            int seconds
    ) {
        ServerPlayer p = player(name);
        if (p == null || !key(id)
                || !Set.of("incoming","outgoing").contains(direction==null ? "" : direction)
                || seconds < 0 || seconds > 604_800) return false;
        if (!ChampionsExactHealthService.isExact(p)) {
            return false;
        }
        try {
            BigDecimal multiplier = ExactNumericPolicy.parseDecimal(factor);
            if (multiplier.signum() < 0
                    || multiplier.compareTo(BigDecimal.valueOf(100)) > 0) return false;
            CompoundTag saved = persisted(p);
            CompoundTag rules = saved.m_128469_(RULES);
            // The direction prefix lets factor pick rules by prefix, for example
            // "incoming/mymod:armor".
            String ruleId = direction + "/" + id;
            // A player holds at most 64 rules, but an existing rule id may still be overwritten
            // when the limit is reached.
            if (!rules.m_128441_(ruleId) && rules.m_128440_() >= 64) return false;
            CompoundTag rule = new CompoundTag();
            rule.m_128359_("factor", multiplier.toPlainString());
            // Zero means the rule never expires; otherwise, for example, 30 seconds stores now
            // plus 30000 ms.
            rule.m_128356_("until", seconds == 0 ? 0L : System.currentTimeMillis() + seconds * 1000L);
            rules.m_128365_(ruleId, rule);
            // Writes the rules compound back so it is kept under the key even when the lookup
            // above created it fresh.
            saved.m_128365_(RULES, rules);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Unlike setting, this checks neither the direction value nor exact health; it returns false
     * only when the player is missing, the id is malformed or no such rule exists.
     */
    public static boolean removeMultiplierByName(String name, String id, String direction) {
        ServerPlayer p = player(name);
        if (p == null || !key(id)) return false;
        CompoundTag rules = persisted(p).m_128469_(RULES);
        String rule = direction + "/" + id;
        if (!rules.m_128441_(rule)) return false;
        rules.m_128473_(rule);
        return true;
    }

    /**
     * Multiplies every live rule for the direction, so outgoing rules 2 and 0.5 give 1, and no
     * rules give 1. Non-players always get 1. As a side effect, expired rules and rules with
     * unparsable factors are deleted for both directions, while factors outside [0, 100] are
     * skipped but kept.
     */
    private static BigDecimal factor(LivingEntity entity, String direction) {
        if (!(entity instanceof Player p)) return BigDecimal.ONE;
        CompoundTag rules = persisted(p).m_128469_(RULES);
        BigDecimal result = BigDecimal.ONE;
        long now = System.currentTimeMillis();
        // Iterating a sorted copy allows removal inside the loop and keeps the multiplication
        // order fixed.
        for (String id : new TreeSet<>(rules.m_128431_())) {
            CompoundTag rule = rules.m_128469_(id);
            if (rule.m_128454_("until") > 0 && rule.m_128454_("until") <= now) {
                rules.m_128473_(id); continue;
            }
            if (!id.startsWith(direction + "/")) continue;
            try {
                BigDecimal f = ExactNumericPolicy.parseDecimal(rule.m_128461_("factor"));
                if (f.signum() >= 0 && f.compareTo(BigDecimal.valueOf(100)) <= 0) result = result.multiply(f);
            } catch (IllegalArgumentException ignored) {rules.m_128473_(id);}
        }
        return result;
    }

    /**
     * For example, amount 10 with outgoing 2 and incoming 0.5 reaches the combat effects API as
     * 10.
     */
    public static BigDecimal modify(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
        return ChampionsCombatEffectsApi.modify(attacker, target, scale(amount,
                factor(attacker,"outgoing"), factor(target,"incoming")));
    }

    /**
     * The final max clamps the result at zero, so a negative factor passed to this public method
     * yields zero rather than healing.
     */
    public static BigDecimal scale(BigDecimal amount, BigDecimal outgoing, BigDecimal incoming) {
        return ExactNumericPolicy.normalizeComputedDecimal(amount.multiply(outgoing).multiply(incoming))
                .max(BigDecimal.ZERO);
    }

    /**
     * Edits a copy of the held item and puts it back in the slot. The bonus is an additive
     * attack-damage modifier in the main-hand slot even when the offhand item is changed. Amounts
     * beyond 1e30 in size are rejected, and an amount of zero removes an earlier bonus with the
     * same id.
     */
    public static boolean setWeaponBonusByName(String name, String hand, String id, String amount) {
        ServerPlayer p = player(name);
        if (p == null || !key(id) || !Set.of("mainhand","offhand").contains(hand==null ? "" : hand)) return false;
        try {
            BigDecimal value = ExactNumericPolicy.parseDecimal(amount);
            if (value.abs().compareTo(new BigDecimal("1e30")) > 0) return false;
            EquipmentSlot slot = hand.equals("offhand") ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
            ItemStack item = p.m_6844_(slot).m_41777_();
            if (item.m_41619_()) return false;
            // A name-based UUID is the same for every call with this id, which lets a later call
            // find and replace its own bonus.
            UUID modifierId = UUID.nameUUIDFromBytes(("champions:weapon/" + id).getBytes(StandardCharsets.UTF_8));
            Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> lists = new EnumMap<>(EquipmentSlot.class);
            // Snapshots each slot's modifiers before the tag is cleared, because the rebuild below
            // reads from this snapshot.
            for (EquipmentSlot equipment : EquipmentSlot.values())
                lists.put(equipment, ArrayListMultimap.create(item.m_41638_(equipment)));
            // Rebuild the modifier tag from the current modifiers, leaving out any earlier bonus with this id.
            item.m_41784_().m_128473_("AttributeModifiers");
            item.m_41784_().m_128365_("AttributeModifiers", new ListTag());
            for (Map.Entry<EquipmentSlot, Multimap<Attribute, AttributeModifier>> entry : lists.entrySet())
                for (Map.Entry<Attribute, AttributeModifier> mod : entry.getValue().entries())
                    if (!mod.getValue().m_22209_().equals(modifierId))
                        item.m_41643_(mod.getKey(), mod.getValue(), entry.getKey());
            if (value.signum() != 0)
                item.m_41643_(Attributes.f_22281_,
                        new AttributeModifier(modifierId, id, value.doubleValue(),
                                AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
            p.m_8061_(slot, item);
            // Tells the player's open container to sync, so the changed item reaches the client.
            p.f_36096_.m_38946_();
            return true;
        } catch (IllegalArgumentException e) {return false;}
    }

    /**
     * Both players must be online, distinct and in the same level object; each call gets a random
     * hit id and the "champions:script" ability tag.
     */
    public static boolean damageByName(String attackerName, String targetName, String amount) {
        ServerPlayer a = player(attackerName), t = player(targetName);
        if (a == null || t == null || a == t || a.m_9236_() != t.m_9236_()) return false;
        try {
            return ChampionsExactHealthService.damage(a,t,
                    ExactNumericPolicy.parseDecimal(amount),
                    a.m_269291_().m_269075_(a), true, UUID.randomUUID(), "champions:script");
        } catch (IllegalArgumentException e) {return false;}
    }

    /**
     * Returns "{}" for an unknown player; reading the multipliers also prunes expired rules, as
     * factor does.
     */
    public static String inspectByName(String name) {
        ServerPlayer p = player(name);
        if (p == null) return "{}";
        JsonObject json = new JsonObject();
        json.addProperty("nativeAttack", p.m_21133_(Attributes.f_22281_));
        json.addProperty("uncappedAttack", ChampionsWeaponDamage.attribute(p));
        json.addProperty("outgoingMultiplier", factor(p,"outgoing").toPlainString());
        json.addProperty("incomingMultiplier", factor(p,"incoming").toPlainString());
        json.addProperty("exact", ChampionsExactHealthService.isExact(p));
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats ->
                json.addProperty("dmzMelee", stats.getMeleeDamageExact().toPlainString()));
        return json.toString();
    }

    /**
     * Removes the queue as it reads it, so each record is returned once, oldest first; "[]" means
     * nothing is pending.
     */
    public static String drainByName(String name) {
        ServerPlayer p = player(name);
        if (p == null) return "[]";
        ArrayDeque<JsonObject> events = OBSERVED.remove(p.m_20148_());
        JsonArray array = new JsonArray();
        if (events != null) events.forEach(array::add);
        return array.toString();
    }

    public static void committed(LivingEntity attacker, LivingEntity target, BigDecimal dealt,
                                 UUID hit, String ability, DamageSource source,
                                 BigDecimal requested, BigDecimal effective,
                                 BigDecimal before, BigDecimal maximum) {
        // Hits that dealt nothing produce no record, listener call or event.
        if (dealt.signum() <= 0) return;
        // The combat effects call runs for every positive hit, and its result is the critical flag
        // given to listeners.
        boolean critical = ChampionsCombatEffectsApi.committed(attacker, target);
        JsonObject json = new JsonObject();
        json.addProperty("hitId", hit.toString());
        json.addProperty("attacker", attacker == null ? "" : attacker.m_20148_().toString());
        json.addProperty("attackerName", attacker instanceof ServerPlayer attackerPlayer
                ? attackerPlayer.m_36316_().getName() : "");
        json.addProperty("target", target.m_20148_().toString());
        json.addProperty("targetName", target instanceof ServerPlayer targetPlayer
                ? targetPlayer.m_36316_().getName() : "");
        json.addProperty("amount", dealt.toPlainString());
        json.addProperty("requested", requested.toPlainString());
        json.addProperty("effective", effective.toPlainString());
        json.addProperty("healthBefore", before.toPlainString());
        json.addProperty("maximumHealth", maximum.toPlainString());
        json.addProperty("ability", ability);
        json.addProperty("source", source == null ? "" : source.m_19385_());
        // The tick comes from the target's level, since the attacker may be null.
        json.addProperty("tick", target.m_9236_().m_46467_());
        publish(attacker, json, "outgoing");
        publish(target, json, "incoming");
        // The listener payload is only built when something is registered.
        if (!LISTENERS.isEmpty()) {
            notifyScripts(new CommittedHit(
                    attacker == null ? "" : attacker.m_20148_().toString(),
                    attacker instanceof ServerPlayer attackerPlayer
                            ? attackerPlayer.m_36316_().getName() : "",
                    target.m_20148_().toString(),
                    target instanceof ServerPlayer targetPlayer
                            ? targetPlayer.m_36316_().getName() : "",
                    dealt.toPlainString(), ability, critical));
        }
        MinecraftForge.EVENT_BUS.post(new ChampionsDamageCommittedEvent(hit, attacker, target, dealt, ability, source));
    }

    /**
     * Only server players get records. The same payload is published twice, so each queue gets a
     * deep copy with its own direction field. At 64 entries the oldest record is dropped.
     */
    private static void publish(LivingEntity entity, JsonObject payload, String direction) {
        if (!(entity instanceof ServerPlayer)) return;
        ArrayDeque<JsonObject> queue = OBSERVED.computeIfAbsent(entity.m_20148_(), id -> new ArrayDeque<>());
        if (queue.size() >= 64) queue.removeFirst();
        JsonObject copy = payload.deepCopy();
        copy.addProperty("direction", direction);
        queue.addLast(copy);
    }

    /**
     * Records the player did not drain are lost at logout.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        OBSERVED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        OBSERVED.clear();
        LISTENERS.clear();
    }

    /**
     * Listener payload; the attacker fields are empty strings when there is no attacker, and the
     * name fields are empty for entities that are not server players.
     */
    public record CommittedHit(String attacker, String attackerName, String target,
                               String targetName, String amount, String ability,
                               boolean critical) {}
}
