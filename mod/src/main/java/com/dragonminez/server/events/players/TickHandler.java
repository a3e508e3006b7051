package com.dragonminez.server.events.players;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.Techniques;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's tick work on the server: the action charge of the FORM and STACK modes, which grows
 * one step every {@link #passoDaCarga()} ticks and transforms the player when the bar is full,
 * and once a second the upkeep of the active forms and the regeneration of health, ki and
 * stamina. The stats themselves (cooldowns, effects) tick in StatsEvents.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TickHandler {
    /** Ticks between two charge steps. */
    static final int CHARGE_STEP_TICKS = 10;
    /** Ticks between two form upkeeps. */
    static final int UPKEEP_TICKS = 20;
    /** Ticks between two regenerations. */
    static final int REGEN_TICKS = 20;

    private static final FormModeHandler FORM = new FormModeHandler();
    private static final StackFormModeHandler STACK = new StackFormModeHandler();

    private TickHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.m_6084_()) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
        boolean changed = false;
        if (player.f_19797_ % CHARGE_STEP_TICKS == 0) changed |= chargeStep(player, data);
        if (player.f_19797_ % UPKEEP_TICKS == 0) changed |= upkeep(player, data);
        if (player.f_19797_ % REGEN_TICKS == 0) changed |= regenerate(player, data);
        if (changed) sync(player);
    }

    /** Ticks between two charge steps. */
    public static int passoDaCarga() {
        return CHARGE_STEP_TICKS;
    }

    /** Ticks until this player's next charge step: 1 to {@link #passoDaCarga()}. */
    public static int ticksAteACarga(ServerPlayer player) {
        int phase = player.f_19797_ % CHARGE_STEP_TICKS;
        return CHARGE_STEP_TICKS - phase;
    }

    /**
     * One charge step of a FORM or STACK charge. A charge locked to a fixed transformation scene
     * does not grow here: the scene completes it through {@link #concluirCarga}.
     */
    static boolean chargeStep(ServerPlayer player, StatsData data) {
        if (!data.getStatus().isActionCharging()) return false;
        ActionMode mode = data.getStatus().getSelectedAction();
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) return false;
        if (TransformacaoCinematicService.cargaTravada(player)) return false;
        int step = mode == ActionMode.STACK ? STACK.handleActionCharge(player, data) : FORM.handleActionCharge(player, data);
        if (step <= 0) return false;
        int charge = Math.min(100, data.getResources().getActionCharge() + step);
        data.getResources().setActionCharge(charge);
        TransformationPresentationService.progress(player, data);
        if (charge >= 100) concluirCarga(player, data);
        return true;
    }

    /**
     * Completes the charge at once: the selected mode's action runs (the player enters the next
     * form or stack form), the bar empties and the presentation is told the outcome, which it
     * checks against the form it was charging toward.
     */
    public static void concluirCarga(ServerPlayer player, StatsData data) {
        ActionMode mode = data.getStatus().getSelectedAction();
        String before = TransformationPresentationService.identity(data, mode);
        if (mode == ActionMode.STACK) STACK.performAction(player, data);
        else if (mode == ActionMode.FORM) FORM.performAction(player, data);
        data.getResources().setActionCharge(0);
        data.getStatus().setActionCharging(false);
        TransformationPresentationService.completed(player, data, mode, before);
        sync(player);
    }

    /** One second of upkeep for the race form and the stack form. */
    static boolean upkeep(ServerPlayer player, StatsData data) {
        boolean changed = FORM.upkeep(player, data);
        return STACK.upkeep(player, data) || changed;
    }

    /**
     * One second of regeneration of what is below its maximum: health, ki (doubled while charging)
     * and stamina each regain their rate per second, as the listeners of their regen event leave
     * it; a canceled event regains nothing. Returns whether ki or stamina changed.
     */
    static boolean regenerate(ServerPlayer player, StatsData data) {
        if (ChampionsExactHealthService.current(player).compareTo(ChampionsExactHealthService.maximum(player)) < 0) {
            DMZEvent.HealthRegenEvent health = new DMZEvent.HealthRegenEvent(player, data.getHealthRegenPerSecondExact().doubleValue());
            if (regained(health)) {
                if (ChampionsExactHealthService.isManaged(player)) ChampionsExactHealthService.heal(player, BigDecimal.valueOf(health.getAmount()));
                else player.m_5634_((float) health.getAmount());
            }
        }
        boolean changed = false;
        Resources resources = data.getResources();
        if (resources.getCurrentEnergyExact().compareTo(data.getMaxEnergyExact()) < 0) {
            DMZEvent.EnergyRegenEvent energy = new DMZEvent.EnergyRegenEvent(player, data.getEnergyRegenPerSecondExact(data.getStatus().isChargingKi()).doubleValue());
            if (regained(energy)) {
                resources.addEnergyExact(BigDecimal.valueOf(energy.getAmount()));
                changed = true;
            }
        }
        if (resources.getCurrentStaminaExact().compareTo(data.getMaxStaminaExact()) < 0) {
            DMZEvent.StaminaRegenEvent stamina = new DMZEvent.StaminaRegenEvent(player, data.getStaminaRegenPerSecondExact().doubleValue());
            if (regained(stamina)) {
                resources.addStaminaExact(BigDecimal.valueOf(stamina.getAmount()));
                changed = true;
            }
        }
        return changed;
    }

    /** Posts a regen event: true when it was not canceled and leaves a finite amount above zero. */
    private static boolean regained(DMZEvent.ResourceRegenEvent event) {
        return !MinecraftForge.EVENT_BUS.post(event) && event.getAmount() > 0.0D && Double.isFinite(event.getAmount());
    }

    /** Stops a technique being charged or cast (a stagger or a reset interrupts it) and tells the clients. */
    public static void cancelTechniqueCharge(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        Techniques techniques = data.getTechniques();
        techniques.clearTechniqueCharge();
        techniques.setTechniqueCharging(false);
        techniques.setTechniqueChargeActive(false);
        techniques.setChargeHolding(false);
        sync(player);
    }

    /** The summed level of an enchantment over the entity's worn armor. */
    public static int getTotalArmorEnchantmentLevel(Enchantment enchantment, LivingEntity entity) {
        if (enchantment == null || entity == null) return 0;
        int total = 0;
        for (ItemStack stack : entity.m_6168_()) {
            if (stack == null || stack.m_41619_()) continue;
            total += EnchantmentHelper.m_44831_(stack).getOrDefault(enchantment, 0);
        }
        return total;
    }

    /** Regeneration multiplier of a recovery enchantment level: 1, plus 10% per level. */
    public static double getRecoveryMultiplier(int level) {
        return 1.0D + 0.1D * Math.max(0, level);
    }

    private static void sync(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }
}
