/*
 * Client-side support for the "dragonminez:space" dimension, used by the navigation HUD. At the
 * end of each client tick, the tick handler takes the displacement of the f_91074_ entity's center
 * since the previous tick and passes it to ChampionsCosmosService.resolveSolidAsteroidMovement. If
 * the resolver returns a different movement, the entity is repositioned to match it. The only
 * shared state is the stored previous center, so every correction depends on a baseline recorded
 * on an earlier tick; leaving space, a large jump and logout all discard that baseline. The
 * remaining static helpers turn CosmosBodyStateS2C snapshots into localized names, status, power,
 * destruction, dominion and mining strings, plus colour values.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDestructionDisplay;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigDecimal;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCosmosNavigationHud {

    /**
     * Compared against the string form of the current level's key; in any other level the stored
     * baseline is dropped and no correction runs.
     */
    private static final String SPACE = "dragonminez:space";
    /**
     * Exact-match table from fixed body ids to translation keys; any id not listed falls through
     * to the debris, procedural or suffix naming rules below.
     */
    private static final Map<String, String> CANONICAL_NAME_KEYS = Map.ofEntries(
            Map.entry("dragonminez:sun", "gui.dragonminez.cosmos.sun"),
            Map.entry("dragonminez:mercury", "gui.dragonminez.cosmos.mercury"),
            Map.entry("dragonminez:venus", "gui.dragonminez.cosmos.venus"),
            Map.entry("dragonminez:earth", "gui.dragonminez.spacepod.overworld"),
            Map.entry("dragonminez:moon", "gui.dragonminez.spacepod.moon"),
            Map.entry("dragonminez:mars", "gui.dragonminez.cosmos.mars"),
            Map.entry("dragonminez:jupiter", "gui.dragonminez.cosmos.jupiter"),
            Map.entry("dragonminez:europa", "gui.dragonminez.cosmos.europa"),
            Map.entry("dragonminez:saturn", "gui.dragonminez.cosmos.saturn"),
            Map.entry("dragonminez:titan", "gui.dragonminez.cosmos.titan"),
            Map.entry("dragonminez:uranus", "gui.dragonminez.cosmos.uranus"),
            Map.entry("dragonminez:neptune", "gui.dragonminez.cosmos.neptune"),
            Map.entry("dragonminez:namek", "gui.dragonminez.spacepod.namek"),
            Map.entry("dragonminez:vegeta", "gui.dragonminez.spacepod.vegeta"));
    /**
     * Center recorded at the end of the previous tick; null means there is no baseline, so the
     * next tick only records a value and corrects nothing.
     */
    private static Vec3 previousClientCenter;

    private ChampionsCosmosNavigationHud() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !SPACE.equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) {
            previousClientCenter = null;
            return;
        }
        // When m_20202_ is non-null or m_5833_ is true, no correction is made, but the baseline is
        // still refreshed so that resuming later does not treat the whole gap as a single
        // movement.
        if (minecraft.f_91074_.m_20202_() != null || minecraft.f_91074_.m_5833_()) {
            previousClientCenter = minecraft.f_91074_.m_20191_().m_82399_();
            return;
        }

        Vec3 center = minecraft.f_91074_.m_20191_().m_82399_();
        // A change whose m_82557_ value exceeds 512*512 (262144) is treated as a jump, not
        // movement, so the baseline is discarded and nothing is corrected this tick.
        if (previousClientCenter != null && center.m_82557_(previousClientCenter) > 512.0D * 512.0D) {
            previousClientCenter = null;
        }
        if (previousClientCenter != null) {
            // The requested movement is this tick's displacement; the resolver may shorten or
            // redirect it.
            Vec3 requested = center.m_82546_(previousClientCenter);
            Vec3 corrected = ChampionsCosmosService.resolveSolidAsteroidMovement(
                    minecraft.f_91074_, previousClientCenter, requested);
            // The 1.0E-8 tolerance means the entity is only repositioned when the resolver
            // actually changed the movement, not on every tick.
            if (corrected.m_82557_(requested) > 1.0E-8D) {
                // The offset from the entity's m_20182_ position to its center lets the target
                // center be turned back into a position; with offset (0, 0.9, 0) and target center
                // (10, 65.9, 3), the position is set to (10, 65, 3).
                Vec3 offset = minecraft.f_91074_.m_20191_().m_82399_()
                        .m_82546_(minecraft.f_91074_.m_20182_());
                Vec3 targetCenter = previousClientCenter.m_82549_(corrected);
                minecraft.f_91074_.m_6034_(
                        targetCenter.f_82479_ - offset.f_82479_,
                        targetCenter.f_82480_ - offset.f_82480_,
                        targetCenter.f_82481_ - offset.f_82481_);
            }
        }
        // Read after any repositioning, so the next tick measures from the corrected place.
        previousClientCenter = minecraft.f_91074_.m_20191_().m_82399_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the client focus along with the baseline, so a later session starts with neither.
        ChampionsCosmosClientState.clearFocus();
        previousClientCenter = null;
    }

    /**
     * Precedence: null body or blank id gives the unknown-body text, then the canonical table,
     * then debris ids (parent name plus trailing index), then procedural ids, then the last path
     * segment. For example, "dragonminez:red_giant" becomes "Red giant".
     */
    public static String displayName(CosmosBodyStateS2C body) {
        if (body == null) {
            return Component.m_237115_("gui.dragonminez.cosmos.unknown_body").getString();
        }
        String id = body.bodyId();
        if (id == null || id.isBlank()) {
            return Component.m_237115_("gui.dragonminez.cosmos.unknown_body").getString();
        }
        String translationKey = CANONICAL_NAME_KEYS.get(id);
        if (translationKey != null) {
            return Component.m_237115_(translationKey).getString();
        }
        // For id "dragonminez:debris/7" with parent "dragonminez:mars", the debris_name key
        // receives the translated Mars name and "7"; a parent that resolves to blank is replaced
        // by the unknown-body text.
        if (id.startsWith("dragonminez:debris/")) {
            String parent = body.parentId();
            String parentName = displayNameForId(parent);
            int slash = id.lastIndexOf('/');
            String index = slash >= 0 ? id.substring(slash + 1) : "";
            return Component.m_237110_("gui.dragonminez.cosmos.debris_name",
                    parentName.isBlank() ? Component.m_237115_("gui.dragonminez.cosmos.unknown_body")
                                    .getString()
                            : parentName,
                    index).getString();
        }
        if (id.startsWith("dragonminez:procedural/")) {
            String generated = CosmosPlanetNames.generated(id);
            return generated != null ? generated
                    : Component.m_237115_("gui.dragonminez.cosmos.procedural_body").getString();
        }
        // With no slash, indexOf(':') + 1 is 0 when there is no colon, so the whole id is used as
        // the name.
        int slash = id.lastIndexOf('/');
        String value = slash >= 0 ? id.substring(slash + 1) : id.substring(id.indexOf(':') + 1);
        if (value.isBlank()) {
            return Component.m_237115_("gui.dragonminez.cosmos.unknown_body").getString();
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('_', ' ');
    }

    /**
     * Unlike displayName, this returns "" instead of the unknown-body text for null, blank or
     * empty-suffix ids.
     */
    public static String bodyName(String id) {
        return displayNameForId(id);
    }

    /**
     * The same chain as displayName without the debris rule, so "dragonminez:debris/3" falls to
     * the suffix rule and yields "3".
     */
    private static String displayNameForId(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        String key = CANONICAL_NAME_KEYS.get(id);
        if (key != null) {
            return Component.m_237115_(key).getString();
        }
        if (id.startsWith("dragonminez:procedural/")) {
            String generated = CosmosPlanetNames.generated(id);
            return generated != null ? generated
                    : Component.m_237115_("gui.dragonminez.cosmos.procedural_body").getString();
        }
        int slash = id.lastIndexOf('/');
        String value = slash >= 0 ? id.substring(slash + 1) : id.substring(id.indexOf(':') + 1);
        if (value.isBlank()) {
            return "";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('_', ' ');
    }

    /**
     * Precedence: a destructive state wins first, then the asteroid mining states, then landable
     * bodies, where a distance equal to entryRadius already counts as enterable; every other body
     * reports orbit.
     */
    static String status(CosmosBodyStateS2C value, double distance) {
        if (value.state().destructive()) {
            return Component.m_237115_("gui.dragonminez.cosmos.status_destroying").getString();
        }
        if (value.kind() == CosmosBodyKind.ASTEROID) {
            if (value.miningBroken()) {
                return Component.m_237115_("gui.dragonminez.cosmos.status_depleted").getString();
            }
            if (!value.miningEnabled()) {
                return Component.m_237115_("gui.dragonminez.cosmos.destruction_disabled").getString();
            }
            return Component.m_237115_("gui.dragonminez.cosmos.status_mineable").getString();
        }
        if (value.landable()) {
            if (distance <= value.entryRadius()) {
                return Component.m_237115_("gui.dragonminez.cosmos.status_enterable").getString();
            }
            return Component.m_237115_("gui.dragonminez.cosmos.status_approaching").getString();
        }
        return Component.m_237115_("gui.dragonminez.cosmos.status_orbit").getString();
    }

    /**
     * Inclusive upper bounds: 0–20 scarce, 21–40 modest, 41–60 abundant, 61–80 rich, anything
     * higher exceptional; negative values fall into scarce. For example, 55 gives abundant.
     */
    static String richnessBand(int value) {
        if (value <= 20) {
            return Component.m_237115_("gui.dragonminez.cosmos.richness_scarce").getString();
        }
        if (value <= 40) {
            return Component.m_237115_("gui.dragonminez.cosmos.richness_modest").getString();
        }
        if (value <= 60) {
            return Component.m_237115_("gui.dragonminez.cosmos.richness_abundant").getString();
        }
        if (value <= 80) {
            return Component.m_237115_("gui.dragonminez.cosmos.richness_rich").getString();
        }
        return Component.m_237115_("gui.dragonminez.cosmos.richness_exceptional").getString();
    }

    /**
     * Asteroids always show the mining text; otherwise an undiscovered body or an unknown
     * requirement hides the number, and indestructible bodies show none.
     */
    static String power(CosmosBodyStateS2C value) {
        if (value.kind() == CosmosBodyKind.ASTEROID) {
            return Component.m_237115_("gui.dragonminez.cosmos.power_mining").getString();
        }
        if (!value.discovered() || !value.destructionRequirementKnown()) {
            return Component.m_237115_("gui.dragonminez.cosmos.power_unknown").getString();
        }
        if (value.destructionDisplay() == CosmosDestructionDisplay.INDESTRUCTIBLE) {
            return Component.m_237115_("gui.dragonminez.cosmos.power_none").getString();
        }
        // Any RuntimeException from building the BigDecimal or from formatting falls back to the
        // unknown text instead of failing the HUD.
        try {
            return Component.m_237110_("gui.dragonminez.cosmos.power_level",
                    ExactNumberFormatter.compact(new BigDecimal(value.destructionRequirement()))).getString();
        } catch (RuntimeException ignored) {
            return Component.m_237115_("gui.dragonminez.cosmos.power_unknown").getString();
        }
    }

    static String destruction(CosmosBodyStateS2C value) {
        if (value.kind() == CosmosBodyKind.ASTEROID) {
            return Component.m_237115_(value.miningEnabled()
                    ? "gui.dragonminez.cosmos.mining_enabled"
                    : "gui.dragonminez.cosmos.destruction_disabled").getString();
        }
        // Any destruction display constant not listed here maps to the unknown key.
        String key = switch (value.destructionDisplay()) {
            case DESTRUCTIBLE -> "gui.dragonminez.cosmos.destruction_destructible";
            case INDESTRUCTIBLE -> "gui.dragonminez.cosmos.destruction_indestructible";
            case PROTECTED -> "gui.dragonminez.cosmos.destruction_protected";
            case SHIELDED -> "gui.dragonminez.cosmos.destruction_shielded";
            case DISABLED -> "gui.dragonminez.cosmos.destruction_disabled";
            case INSTANCE_ONLY -> "gui.dragonminez.cosmos.destruction_instance_only";
            case DESTROYING -> "gui.dragonminez.cosmos.destruction_destroying";
            case DESTROYED -> "gui.dragonminez.cosmos.destruction_destroyed";
            default -> "gui.dragonminez.cosmos.destruction_unknown";
        };
        return Component.m_237115_(key).getString();
    }

    /**
     * Returns colour ints with 0xFF in the top byte. A broken asteroid shares its value with
     * DESTROYED, a mineable asteroid shares its value with DESTRUCTIBLE, and every protection-like
     * state shares one value.
     */
    static int destructionColor(CosmosBodyStateS2C value) {
        if (value.kind() == CosmosBodyKind.ASTEROID) {
            return value.miningBroken() ? 0xFFB8B8B8 : 0xFF9ED7B8;
        }
        return switch (value.destructionDisplay()) {
            case DESTRUCTIBLE -> 0xFF9ED7B8;
            case DESTROYING -> 0xFFFF8E74;
            case DESTROYED -> 0xFFB8B8B8;
            case INDESTRUCTIBLE, PROTECTED, SHIELDED, DISABLED, INSTANCE_ONLY -> 0xFFFFC98A;
            default -> 0xFFBBD0DF;
        };
    }

    /**
     * Returns null when the body is undiscovered or the relation is unlisted, so callers must
     * handle null. The owner string is built before the switch; for example, tag "ABC" and name
     * "Foo" give "[ABC] Foo".
     */
    public static String dominion(CosmosBodyStateS2C value) {
        if (!value.discovered()) {
            return null;
        }
        String owner = "[" + value.dominionTag() + "] " + value.dominionName();
        return switch (value.dominionRelation()) {
            case FREE -> Component.m_237115_("gui.dragonminez.cosmos.dominion_free").getString();
            case OWN -> Component.m_237110_("gui.dragonminez.cosmos.dominion_own", owner).getString();
            case RIVAL -> Component.m_237110_("gui.dragonminez.cosmos.dominion_rival", owner).getString();
            case CONTESTED -> Component.m_237115_("gui.dragonminez.cosmos.dominion_contested").getString();
            case HIDDEN -> Component.m_237115_("gui.dragonminez.cosmos.dominion_hidden").getString();
            default -> null;
        };
    }

    /**
     * Unlike dominion, this does not check discovered, so it always returns a colour.
     */
    public static int dominionColor(CosmosBodyStateS2C value) {
        return switch (value.dominionRelation()) {
            case OWN -> 0xFF9ED7B8;
            case RIVAL -> 0xFFFF8E74;
            case CONTESTED -> 0xFFFFC98A;
            default -> 0xFFBBD0DF;
        };
    }

    /**
     * A disabled body reports disabled before the known flag is checked; if either health value
     * fails to convert or format, the whole line falls back to the unknown text.
     */
    static String mining(CosmosBodyStateS2C value) {
        if (!value.miningEnabled()) {
            return Component.m_237115_("gui.dragonminez.cosmos.destruction_disabled").getString();
        }
        if (!value.miningKnown()) {
            return Component.m_237115_("gui.dragonminez.cosmos.mining_unknown").getString();
        }
        try {
            String current = ExactNumberFormatter.compact(new BigDecimal(value.miningHealth()));
            String maximum = ExactNumberFormatter.compact(new BigDecimal(value.miningMaxHealth()));
            return Component.m_237110_("gui.dragonminez.cosmos.mining_health", current, maximum).getString();
        } catch (RuntimeException ignored) {
            return Component.m_237115_("gui.dragonminez.cosmos.mining_unknown").getString();
        }
    }
}
