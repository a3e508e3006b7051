/*
 * Mutable, cancelable Forge event for one planet kill. It carries the killer, victim, planet,
 * level, matched selectors, training points and dropped items. Listeners can cancel it, replace
 * the training points through the clamping setters, or edit the items list.
 */
package com.dragonminez.champions.api.planet;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Cancelable event carrying the rewards of a planet kill. */
@Cancelable
public final class PlanetKillRewardEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity victim;
    private final String planet;
    private final int level;
    private final List<String> selectors;
    private final List<ItemStack> items;
    private BigInteger trainingPoints;

    public PlanetKillRewardEvent(ServerPlayer player, LivingEntity victim, String planet, int level,
                                 List<String> selectors, BigInteger trainingPoints, List<ItemStack> items) {
        this.player = player;
        this.victim = victim;
        this.planet = planet;
        this.level = level;
        // List.copyOf keeps a fixed snapshot, so later changes to the caller's list do not show
        // here. It throws on a null list or a null element.
        this.selectors = List.copyOf(selectors);
        this.trainingPoints = trainingPoints;
        // The items list is stored by reference, not copied, so a listener's edits reach whoever
        // holds the same list.
        this.items = items;
    }

    public ServerPlayer player() { return player; }
    public LivingEntity victim() { return victim; }
    public String planet() { return planet == null ? "" : planet; }
    public int level() { return level; }
    public List<String> selectors() { return selectors; }

    public BigInteger trainingPoints() { return trainingPoints; }

    /** The final granted integral value; negative or null values become zero. */
    public void setTrainingPoints(BigInteger value) {
        // Only the setters clamp the value: setTrainingPoints(-5) stores 0. The constructor stores
        // its value unchanged.
        trainingPoints = value == null || value.signum() < 0 ? BigInteger.ZERO : value;
    }

    /** Decimal view of {@link #trainingPoints()} for scripting languages. */
    public String trainingPointsString() { return trainingPoints.toString(); }

    /** Replaces the granted value from a decimal string. */
    public void setTrainingPointsString(String value) {
        // Trims before parsing, so " 42 " gives 42 and "-3" becomes 0. Non-integer text such as
        // "1.5" throws NumberFormatException.
        setTrainingPoints(new BigInteger(value.trim()));
    }

    public List<ItemStack> items() { return items; }
}
