/*
 * Turns client attack, use, jump and movement-key input into grab, flow, counter and burst combat
 * actions and asteroid mining requests, and sends them to the server in place of the normal click
 * when a combat session or latch claims the input. The three HIGHEST-priority input handlers see
 * raw events first and either cancel them, act on them, or let them fall through, while
 * claimAttack and consumeCounterAttackEdge are public entry points that answer whether an attack
 * is taken over. All paths share static latches: attackPressConsumed lets one physical press send
 * at most one action, attackReleaseRequired makes a grab start or end wait for the attack input to
 * be let go, chargingThrow tracks a held throw, and grabBlockIntentForwarded remembers a BLOCK
 * flag the server must later see cleared. onClientTick advances inputTick, the unit for per-tick
 * deduplication, clears the edge latches once the attack input is physically up, and resets the
 * shared fields when the player or level is absent.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.armas.fluxo.cliente.ArmasFluxoEntrada;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsGrabDebug;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.CosmosAsteroidMineC2S;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.network.C2S.UpdateStatC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCombatInput {
    /**
     * True between the THROW_START and THROW_RELEASE that handleUse sends; while set and the local
     * player is the holder, attack presses are consumed without a strike packet. Cleared on grab
     * start and end, on any tick where the local player is not the holder, and when the world is
     * gone.
     */
    private static boolean chargingThrow;
    /**
     * Set when a grab attempt has sent BLOCK=true to the server; forwardGrabBlockReleaseIfNeeded
     * sends the matching BLOCK=false once the use input is physically up and then clears it.
     */
    private static boolean grabBlockIntentForwarded;
    /**
     * Armed by onGrabStarted and onGrabEnded; while set, attack input is swallowed until a
     * physical release is seen by a release event, by claimAttack finding the input up, or by the
     * client tick.
     */
    private static boolean attackReleaseRequired;
    /**
     * One-shot flag per physical attack press: consumeAttackPress succeeds only for the first
     * caller until resetAttackEdge clears it, which happens when the attack input goes up.
     */
    private static boolean attackPressConsumed;
    /**
     * Counts END-phase client ticks and stops at Long.MAX_VALUE rather than wrapping; compared
     * against the two tick fields below for once-per-tick checks.
     */
    private static long inputTick;
    /**
     * inputTick of the last combat action sent; equal to inputTick means one already went out this
     * tick, and Long.MIN_VALUE means none since the last reset.
     */
    private static long lastCombatAttackTick = Long.MIN_VALUE;
    private static long lastStaleAttackLogTick = Long.MIN_VALUE;
    /**
     * Increments with each mining packet, so the first packet after a reset carries 0; reset to 0
     * when the world is gone.
     */
    private static int miningSequence;
    /**
     * Paired with lastMiningGeneration so a second mine request for the same asteroid generation
     * in the same level tick is claimed but not sent.
     */
    private static long lastMiningTick = Long.MIN_VALUE;
    private static UUID lastMiningGeneration;

    private ChampionsCombatInput() {
    }

    /**
     * Returns true when the attack is taken over here and the caller must not run its own attack,
     * false to let it through. Checks run in a fixed order: input guard, downed state, cinematic
     * lock, counter window, mining, release latch, owned session, then grab and flow.
     */
    public static boolean claimAttack(LocalPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || !ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)) return false;
        // A downed player's attack is claimed and its swing cancelled, so nothing reaches the
        // normal attack path.
        if (ChampionsCombatEligibility.blocksDownedOffense(player)) {
            ((Minecraft_DMZ) minecraft).cancelUpswing();
            return true;
        }
        if (ChampionsCinematicClientState.isLocalControlLocked()) return true;
        // During a counter window the attack is left unclaimed; counter presses are accepted
        // through consumeCounterAttackEdge instead.
        if (ChampionsCombatClientState.isCounterWindow()) return false;
        if (tryMineAsteroid(player)) return true;
        // While the latch is armed every attack is claimed with nothing sent; if the attack input
        // is already up, the latch and edge are cleared here so the next press starts fresh.
        if (attackReleaseRequired) {
            boolean physicalDown = KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_);
            if (!physicalDown) {
                attackReleaseRequired = false;
                resetAttackEdge();
                ChampionsGrabDebug.client("attack latch released by physical left-button up; no attack sent");
                return true;
            }
            return true;
        }
        boolean physicalAttackDown = KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_);
        // Inside a session the local player takes part in, attacks go to the session as an owned
        // attack, except in the three listed phases. Example: in PURSUIT_WINDOW the checks fall
        // through to the grab and flow paths below.
        if (ChampionsCombatClientState.isLocalParticipant()
                && ChampionsCombatClientState.activePhase() != ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
                && ChampionsCombatClientState.activePhase() != ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE
                && ChampionsCombatClientState.activePhase() != ChampionsCombatStateS2C.Phase.COUNTER_WINDOW) {
            // A callback with the attack input not physically down is treated as stale: claimed,
            // logged at most once per tick, nothing sent.
            if (!physicalAttackDown) {
                logStaleAttackCallback("owned session");
                return true;
            }
            // The press is still consumed so that releasing the throw does not let the same held
            // press turn into a strike.
            if (chargingThrow && ChampionsCombatClientState.isLocalHolder()) {
                consumeAttackPress();
                ChampionsGrabDebug.client("claimAttack ignored while throw is charging; no strike packet");
                return true;
            }
            if (!consumeAttackPress()) {
                ChampionsGrabDebug.client("claimAttack ignored: physical attack press already consumed");
                return true;
            }
            ChampionsGrabDebug.client("claimAttack routed to owned session kind=%s phase=%s physicalAttackDown=%s",
                    ChampionsCombatClientState.activeKind(), ChampionsCombatClientState.activePhase(),
                    physicalAttackDown);
            sendOwnedAttackOnce();
            return true;
        }
        // Without the armado flag, grab and flow need the m_21205_ stack to pass m_41619_ and
        // segundaMaoLivre to hold; otherwise the attack goes to the normal path unclaimed.
        if (!ArmasFluxoEntrada.armado()
                && (!player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player))) return false;
        if (!ArmasFluxoEntrada.armado() && ArmasArma.armaDeKi(player)) return false;
        // Missing stats, no created character, or a stun all leave the attack unclaimed.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter() || stats.getStatus().isStunned())
            return false;
        // Block intent may come from m_21254_ on the player, the synced blocking status, or the
        // physical block key; any one is enough to enter the grab path.
        boolean blockIntent = player.m_21254_()
                || stats.getStatus().isBlocking()
                || KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
        // With the grab skill above level 0, block intent claims the attack whether or not a grab
        // is sent; a grab needs both attack and block physically down at the same moment.
        if (blockIntent && stats.getSkills().getSkillLevel("combatgrab") > 0) {
            boolean physicalBlockDown = KeyBinds.isPhysicallyDown(KeyBinds.BLOCK_KEY);
            if (physicalAttackDown && physicalBlockDown) {
                // The press is consumed before canBegin and the tick check, so a refused grab
                // still uses up this press.
                if (!consumeAttackPress()) {
                    ChampionsGrabDebug.client("grab attempt ignored: physical attack press already consumed");
                    return true;
                }
                if (!ChampionsCombatClientState.canBegin(ChampionsCombatStateS2C.Kind.GRAB)) {
                    ChampionsGrabDebug.client("grab attempt suppressed locally: canBegin=false blockIntent=%s phase=%s cooldown=%d",
                            blockIntent, ChampionsCombatClientState.activePhase(),
                            ChampionsCombatClientState.cooldownRemainingTicks());
                    return true;
                }
                // Target reach is 3.35; when nothing is found the id is -1 and the attempt is
                // still sent.
                int target = targetId(player, 3.35d);
                if (lastCombatAttackTick == inputTick) return true;
                lastCombatAttackTick = inputTick;
                ChampionsCombatClientState.beginPending(ChampionsCombatStateS2C.Kind.GRAB);
                ChampionsGrabDebug.client("grab attempt queued target=%d inputTick=%d physicalAttackDown=%s physicalBlockDown=%s",
                        target, inputTick, physicalAttackDown, physicalBlockDown);
                // BLOCK=true goes to the server before the GRAB_ATTEMPT packet, and the flag makes
                // a later tick or grab end send BLOCK=false once the use input is up.
                grabBlockIntentForwarded = true;
                NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.BLOCK, true));
                ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.GRAB_ATTEMPT, target);
            } else {
                logStaleAttackCallback("Grab (physical edge missing attack="
                        + physicalAttackDown + ", block=" + physicalBlockDown + ")");
            }
            return true;
        }
        // Alt is read from the raw key state of the window, not from a key mapping, so rebinding
        // does not affect it.
        long window = minecraft.m_91268_().m_85439_();
        // 342 = left alt, 346 = right alt
        boolean alt = InputConstants.m_84830_(window, 342)
                || InputConstants.m_84830_(window, 346);
        // Flow needs flowstate at level 1 or more and targets up to 15 blocks; unlike the grab
        // path, the target is picked only after the per-tick check passes.
        if (alt && stats.getSkills().getSkillLevel("flowstate") >= 1) {
            if (!physicalAttackDown) {
                logStaleAttackCallback("Flow (physical attack missing)");
                return true;
            }
            if (!consumeAttackPress()) {
                ChampionsGrabDebug.client("flow attempt ignored: physical attack press already consumed");
                return true;
            }
            if (!ChampionsCombatClientState.canBegin(ChampionsCombatStateS2C.Kind.FLOW)) return true;
            if (lastCombatAttackTick == inputTick) return true;
            lastCombatAttackTick = inputTick;
            int target = targetId(player, 15.0d);
            ChampionsCombatClientState.beginPending(ChampionsCombatStateS2C.Kind.FLOW);
            ChampionsGrabDebug.client("flow attempt queued target=%d inputTick=%d", target, inputTick);
            ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.FLOW_START, target);
            return true;
        }
        return false;
    }

    /**
     * Returns true when an asteroid along the view within 6 blocks is claimed for mining. Requires
     * a player, f_91073_ set, f_91080_ null, the input guard, the same empty-hand checks as grab,
     * and a dimension id string equal to the configured spaceDimension; any failure returns false.
     */
    public static boolean tryMineAsteroid(LocalPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null
                || !ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)
                || !player.m_21205_().m_41619_()
                || !PlayerAttackHelper.segundaMaoLivre(player)
                || !minecraft.f_91073_.m_46472_().m_135782_().toString()
                .equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return false;
        }
        Vec3 eye = player.m_20299_(1.0f);
        CosmosBodyStateS2C target = ChampionsCosmosClientState.asteroidTarget(
                eye, player.m_20252_(1.0f), 6.0d);
        // No target, or a target without a generation, leaves the attack unclaimed.
        if (target == null || target.generation() == null) return false;
        long tick = minecraft.f_91073_.m_46467_();
        // Repeats within one m_46467_ value for the same generation are claimed without a second
        // packet. Example: claimAttack and onInteraction both reaching here in the same tick send
        // one request.
        if (tick == lastMiningTick && target.generation().equals(lastMiningGeneration)) return true;
        lastMiningTick = tick;
        lastMiningGeneration = target.generation();
        NetworkHandler.sendToServer(new CosmosAsteroidMineC2S(
                target.bodyId(), target.generation(), miningSequence++));
        return true;
    }

    /**
     * Returns true once per physical press during a counter window; false when outside the window,
     * when the attack input is up, or when the press was already consumed.
     */
    public static boolean consumeCounterAttackEdge(LocalPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || !ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)
                || !ChampionsCombatClientState.isCounterWindow()) return false;
        if (minecraft.f_91066_ == null || !KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_)) {
            ChampionsGrabDebug.client("counter edge suppressed: physical attack is up");
            return false;
        }
        boolean first = consumeAttackPress();
        ChampionsGrabDebug.client("counter edge %s inputTick=%d",
                first ? "accepted" : "deduplicated", inputTick);
        return first;
    }

    /**
     * Does nothing when the client instance does not implement Minecraft_DMZ; onCounterStepEnded
     * below follows the same rule.
     */
    public static void onCounterStepStrike() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft instanceof Minecraft_DMZ dmz) dmz.playCounterStepPresentation();
    }

    public static void onCounterStepEnded() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft instanceof Minecraft_DMZ dmz) dmz.clearCounterStepPresentation();
    }

    /**
     * Handles raw mouse buttons before other listeners. Actions follow GLFW: 1 is press, 0 is
     * release, and 2 (repeat) is not canceled by the branches below.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With gameplay input blocked, releases are still tracked so the attack latch and
        // block-release latch cannot stay armed across a screen; the event is then left
        // uncanceled.
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)) {
            if (minecraft.f_91066_ != null && event.getAction() == 0) {
                if (minecraft.f_91066_.f_92096_.m_90830_(event.getButton())) {
                    attackReleaseRequired = false;
                    resetAttackEdge();
                }
                if (minecraft.f_91066_.f_92095_.m_90830_(event.getButton())
                        && ChampionsCombatClientState.isAwaitingBlockRelease()) {
                    ChampionsCombatClientState.onPhysicalBlockReleased();
                }
            }
            ChampionsGameplayInputGuard.discardPendingGameplayClicks(minecraft);
            return;
        }
        // Under cinematic lock every mouse button event is canceled, and a release still resets
        // the attack edge.
        if (ChampionsCinematicClientState.isLocalControlLocked()) {
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            event.setCanceled(true);
            return;
        }
        boolean attackButton = minecraft.f_91066_.f_92096_.m_90830_(event.getButton());
        // When the breach compat layer owns the attack input the event is left alone; only a
        // release resets the edge.
        if (attackButton && ChampionsCoreBreachInputCompat.ownsAttackInput()) {
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            return;
        }
        // The latch cancels both press and release of the attack button, and the release disarms
        // it; a counter window bypasses the latch so counter presses are not swallowed.
        if (attackButton && attackReleaseRequired && !ChampionsCombatClientState.isCounterWindow()) {
            ChampionsGrabDebug.client("mouse attack action=%d consumed by attack-release latch physicalDown=%s",
                    event.getAction(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_));
            if (event.getAction() == 0) {
                attackReleaseRequired = false;
                resetAttackEdge();
            }
            if (event.getAction() == 1 || event.getAction() == 0) {
                event.setCanceled(true);
            }
            return;
        }
        if (attackButton && ChampionsCombatClientState.ownsAttackInput()) {
            ChampionsGrabDebug.client("mouse attack action=%d routed participant kind=%s phase=%s physicalDown=%s",
                    event.getAction(), ChampionsCombatClientState.activeKind(),
                    ChampionsCombatClientState.activePhase(),
                    KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_));
            // consumeAttackPress runs before the throw test, so a press during a throw charge is
            // used up even though no strike is sent.
            if (event.getAction() == 1 && consumeAttackPress()
                    && (!chargingThrow || !ChampionsCombatClientState.isLocalHolder())) {
                sendOwnedAttackOnce();
            } else if (event.getAction() == 1 && chargingThrow && ChampionsCombatClientState.isLocalHolder()) {
                ChampionsGrabDebug.client("mouse attack consumed while throw is charging; no strike packet");
            }
            if (event.getAction() == 1 || event.getAction() == 0) {
                event.setCanceled(true);
            }
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            return;
        }
        boolean blockButton = minecraft.f_91066_.f_92095_.m_90830_(event.getButton());
        // During a grab hold, use presses and releases drive the throw charge, but only when the
        // event matches the physical state of the use input.
        if (blockButton && canClaimUse(minecraft)) {
            if (!isPhysicalUseEdge(minecraft, event.getAction())) {
                ChampionsGrabDebug.client("mouse use edge ignored: stale action=%d physicalUseDown=%s phase=%s",
                        event.getAction(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_),
                        ChampionsCombatClientState.activePhase());
                return;
            }
            ChampionsGrabDebug.client("mouse use action=%d routed holder=%s victim=%s physicalUseDown=%s",
                    event.getAction(), ChampionsCombatClientState.isLocalHolder(),
                    ChampionsCombatClientState.isLocalVictim(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_));
            if (event.getAction() == 1 || event.getAction() == 0) {
                event.setCanceled(true);
                handleUse(event.getAction());
                if (event.getAction() == 0 && ChampionsCombatClientState.isAwaitingBlockRelease()) {
                    ChampionsCombatClientState.onPhysicalBlockReleased();
                }
            }
            return;
        }
        // Outside that case, a pending block release swallows the use button until it is let go,
        // then clears the latch.
        if (blockButton && ChampionsCombatClientState.isAwaitingBlockRelease()) {
            ChampionsGrabDebug.client("mouse use action=%d consumed by block-release latch physicalUseDown=%s",
                    event.getAction(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_));
            if (event.getAction() == 1 || event.getAction() == 0) {
                event.setCanceled(true);
            }
            if (event.getAction() == 0) {
                ChampionsCombatClientState.onPhysicalBlockReleased();
            }
        }
    }

    /**
     * Same routing as onMouseButton for keyboard-bound mappings, plus grab escape keys and the
     * burst on jump; unlike the mouse handler, no path here cancels the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)) {
            if (minecraft.f_91066_ != null && event.getAction() == 0) {
                if (minecraft.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
                    attackReleaseRequired = false;
                    resetAttackEdge();
                }
                if (minecraft.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())
                        && ChampionsCombatClientState.isAwaitingBlockRelease()) {
                    ChampionsCombatClientState.onPhysicalBlockReleased();
                }
            }
            ChampionsGameplayInputGuard.discardPendingGameplayClicks(minecraft);
            return;
        }
        if (ChampionsCinematicClientState.isLocalControlLocked()) {
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            return;
        }
        // A grab victim pressing one of the four escape mappings sends its index and stops here,
        // before any attack or use routing.
        if (ChampionsCombatClientState.isLocalVictim() && event.getAction() == 1) {
            int key = escapeKey(minecraft, event.getKey(), event.getScanCode());
            if (key >= 0) {
                ChampionsCombatClientState.sendGrabEscapeKey(key);
                return;
            }
        }
        boolean attackButton = minecraft.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode());
        if (attackButton && ChampionsCoreBreachInputCompat.ownsAttackInput()) {
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            return;
        }
        // The latch disarms on a key release of the attack mapping; presses pass through.
        if (attackButton && attackReleaseRequired && !ChampionsCombatClientState.isCounterWindow()) {
            ChampionsGrabDebug.client("key attack action=%d consumed by attack-release latch key=%d physicalDown=%s",
                    event.getAction(), event.getKey(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_));
            if (event.getAction() == 0) {
                attackReleaseRequired = false;
                resetAttackEdge();
            }
            return;
        }
        if (attackButton && ChampionsCombatClientState.ownsAttackInput()) {
            ChampionsGrabDebug.client("key attack action=%d routed participant kind=%s phase=%s physicalDown=%s",
                    event.getAction(), ChampionsCombatClientState.activeKind(),
                    ChampionsCombatClientState.activePhase(),
                    KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_));
            if (event.getAction() == 1 && consumeAttackPress()
                    && (!chargingThrow || !ChampionsCombatClientState.isLocalHolder())) {
                sendOwnedAttackOnce();
            } else if (event.getAction() == 1 && chargingThrow && ChampionsCombatClientState.isLocalHolder()) {
                ChampionsGrabDebug.client("key attack consumed while throw is charging; no strike packet");
            }
            if (event.getAction() == 0) {
                resetAttackEdge();
            }
            return;
        }
        boolean jumpButton = minecraft.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode());
        // Burst is requested with target -1 only on a jump press that canRequestBurst accepts, and
        // the event goes no further through this handler.
        if (jumpButton && event.getAction() == 1 && canRequestBurst(minecraft)) {
            ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.COMBAT_BURST, -1);
            minecraft.f_91066_.f_92089_.m_90859_();
            return;
        }
        boolean blockButton = minecraft.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode());
        if (blockButton && canClaimUse(minecraft)) {
            if (!isPhysicalUseEdge(minecraft, event.getAction())) {
                ChampionsGrabDebug.client("key use edge ignored: stale action=%d physicalUseDown=%s phase=%s",
                        event.getAction(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_),
                        ChampionsCombatClientState.activePhase());
                return;
            }
            ChampionsGrabDebug.client("key use action=%d routed holder=%s victim=%s physicalUseDown=%s",
                    event.getAction(), ChampionsCombatClientState.isLocalHolder(),
                    ChampionsCombatClientState.isLocalVictim(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_));
            if (event.getAction() == 1 || event.getAction() == 0) {
                handleUse(event.getAction());
                if (event.getAction() == 0 && ChampionsCombatClientState.isAwaitingBlockRelease()) {
                    ChampionsCombatClientState.onPhysicalBlockReleased();
                }
            }
            return;
        }
        if (blockButton && ChampionsCombatClientState.isAwaitingBlockRelease()) {
            ChampionsGrabDebug.client("key use action=%d consumed by block-release latch physicalUseDown=%s",
                    event.getAction(), KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_));
            if (event.getAction() == 0) {
                ChampionsCombatClientState.onPhysicalBlockReleased();
            }
        }
    }

    /**
     * receiveCanceled is set so this runs even when another listener has canceled the event; every
     * claiming branch also suppresses the hand swing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(Minecraft.m_91087_())) return;
        if (ChampionsCinematicClientState.isLocalControlLocked()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        if (event.isAttack() && ChampionsCoreBreachInputCompat.ownsAttackInput()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        if (event.isAttack() && ChampionsCombatClientState.ownsAttackInput()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        // Can send the mining packet itself; the tick and generation check in tryMineAsteroid
        // keeps it from doubling with claimAttack.
        if (event.isAttack() && Minecraft.m_91087_().f_91074_ != null
                && tryMineAsteroid(Minecraft.m_91087_().f_91074_)) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        // Use is canceled during a grab hold or pending block release whatever the physical state;
        // the two branches differ only in the log line.
        if (event.isUseItem() && (ChampionsCombatClientState.isGrabHold()
                || ChampionsCombatClientState.isAwaitingBlockRelease())) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91066_ != null && KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_)) {
                ChampionsGrabDebug.client("interaction use canceled while participant kind=%s phase=%s",
                        ChampionsCombatClientState.activeKind(), ChampionsCombatClientState.activePhase());
            } else {
                ChampionsGrabDebug.client("interaction use ignored: stale callback physicalUseDown=false kind=%s phase=%s",
                        ChampionsCombatClientState.activeKind(), ChampionsCombatClientState.activePhase());
            }
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so inputTick advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (inputTick != Long.MAX_VALUE) inputTick++;
        // The state tick runs before the world check, so it also runs while no player or level
        // exists.
        ChampionsCombatClientState.tick();
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, the throw, latches, edge, session state and mining dedupe are
        // all reset so a new world starts clean.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            chargingThrow = false;
            attackReleaseRequired = false;
            grabBlockIntentForwarded = false;
            resetAttackEdge();
            ChampionsCombatClientState.clear();
            miningSequence = 0;
            lastMiningTick = Long.MIN_VALUE;
            lastMiningGeneration = null;
            return;
        }
        forwardGrabBlockReleaseIfNeeded(minecraft);
        // Whenever the attack input is physically up the edge is reset, letting the next press be
        // consumed and sent even within the same tick.
        if (!KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92096_)) {
            if (attackReleaseRequired) {
                attackReleaseRequired = false;
                ChampionsGrabDebug.client("attack-release latch cleared by client tick physical left-button up");
            }
            resetAttackEdge();
        }
        if (ChampionsCombatClientState.isAwaitingBlockRelease()
                && !KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_)) {
            ChampionsGrabDebug.client("block-release latch cleared by client tick physical right-button up");
            ChampionsCombatClientState.onPhysicalBlockReleased();
        }
        if (!ChampionsCombatClientState.isLocalHolder()) chargingThrow = false;
    }

    /**
     * Use is claimed only during a grab hold in which the local player is the holder or the
     * victim.
     */
    private static boolean canClaimUse(Minecraft minecraft) {
        return ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)
                && ChampionsCombatClientState.isGrabHold()
                && (ChampionsCombatClientState.isLocalHolder() || ChampionsCombatClientState.isLocalVictim());
    }

    /**
     * Burst needs the use input physically held, combatburst above 0, and one of stun effect,
     * strike lock, stagger or the air recovery window. Example: a stunned player with combatburst
     * 1 holding use and pressing jump bursts.
     */
    private static boolean canRequestBurst(Minecraft minecraft) {
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(minecraft)
                || !KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_)) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        return stats != null && stats.getSkills().getSkillLevel("combatburst") > 0
                && (stats.getStatus().isStunEffect() || stats.getStatus().isStrikeLocked()
                || ChampionsStagger.blocksOffense(minecraft.f_91074_)
                || ChampionsCombatClientState.isAirRecoveryWindow());
    }

    /**
     * Victims never throw. A press starts one charge, further presses while charging are ignored,
     * and a release sends THROW_RELEASE only if a charge is running, keeping start and release
     * paired.
     */
    private static void handleUse(int action) {
        if (ChampionsCombatClientState.isLocalVictim()) return;
        if (action == GLFW.GLFW_PRESS && !chargingThrow) {
            chargingThrow = true;
            ChampionsGrabDebug.client("throw charge started by holder");
            ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.THROW_START, -1);
        } else if (action == GLFW.GLFW_RELEASE && chargingThrow) {
            chargingThrow = false;
            ChampionsGrabDebug.client("throw charge released by holder");
            ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.THROW_RELEASE, -1);
        }
    }

    /**
     * A press counts only while the use input is physically down and a release only while it is
     * up; repeat actions and missing options count as neither.
     */
    private static boolean isPhysicalUseEdge(Minecraft minecraft, int action) {
        if (minecraft == null || minecraft.f_91066_ == null) return false;
        boolean down = KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_);
        if (action == GLFW.GLFW_PRESS) return down;
        if (action == GLFW.GLFW_RELEASE) return !down;
        return false;
    }

    /**
     * Arms the release latch so the attack press that started the grab cannot also become a
     * strike; attackPressConsumed is left as it is.
     */
    static void onGrabStarted() {
        chargingThrow = false;
        lastCombatAttackTick = Long.MIN_VALUE;
        attackReleaseRequired = true;
        ChampionsGrabDebug.client("grab HOLD accepted; attack-release latch armed");
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft instanceof Minecraft_DMZ dmz) dmz.cancelUpswing();
    }

    public static boolean isAttackReleaseRequired() {
        return attackReleaseRequired;
    }

    /**
     * Resets the edge and re-arms the latch, then tries to clear the server BLOCK flag at once if
     * the use input is already up.
     */
    static void onGrabEnded() {
        chargingThrow = false;
        resetAttackEdge();
        attackReleaseRequired = true;
        ChampionsGrabDebug.client("grab ended; attack-release latch armed physicalAttackDown=%s physicalUseDown=%s",
                Minecraft.m_91087_().f_91066_ != null && KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92096_),
                Minecraft.m_91087_().f_91066_ != null && KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92095_));
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_5810_();
        if (minecraft instanceof Minecraft_DMZ dmz) dmz.cancelUpswing();
        forwardGrabBlockReleaseIfNeeded(minecraft);
    }

    private static void forwardGrabBlockReleaseIfNeeded(Minecraft minecraft) {
        // When the use input is still held nothing is sent, and the client tick retries until it
        // is released.
        if (!grabBlockIntentForwarded || minecraft == null || minecraft.f_91066_ == null) return;
        if (KeyBinds.isPhysicallyDown(minecraft.f_91066_.f_92095_)) return;
        grabBlockIntentForwarded = false;
        NetworkHandler.sendToServer(new UpdateStatC2S(UpdateStatC2S.StatAction.BLOCK, false));
    }

    private static void sendOwnedAttackOnce() {
        // At most one owned attack per inputTick, regardless of how many callbacks reach here.
        if (lastCombatAttackTick == inputTick) {
            ChampionsGrabDebug.client("owned attack deduplicated inputTick=%d", inputTick);
            return;
        }
        lastCombatAttackTick = inputTick;
        ChampionsGrabDebug.client("owned attack packet scheduled inputTick=%d kind=%s phase=%s",
                inputTick, ChampionsCombatClientState.activeKind(), ChampionsCombatClientState.activePhase());
        ChampionsCombatClientState.sendOwnedAttack();
    }

    /**
     * Test-and-set: the first call after resetAttackEdge returns true, and every later call
     * returns false until the next reset.
     */
    private static boolean consumeAttackPress() {
        if (attackPressConsumed) return false;
        attackPressConsumed = true;
        return true;
    }

    /**
     * Clearing lastCombatAttackTick as well means a fresh press after a release can send an action
     * in the same tick as the previous one.
     */
    private static void resetAttackEdge() {
        attackPressConsumed = false;
        lastCombatAttackTick = Long.MIN_VALUE;
        lastStaleAttackLogTick = Long.MIN_VALUE;
    }

    private static void logStaleAttackCallback(String source) {
        if (lastStaleAttackLogTick == inputTick) return;
        lastStaleAttackLogTick = inputTick;
        ChampionsGrabDebug.client("%s callback ignored: physical attack edge is not down", source);
    }

    /**
     * Maps the mappings f_92085_, f_92086_, f_92087_ and f_92088_ to 0 through 3 in that order;
     * the first match wins and -1 means none.
     */
    private static int escapeKey(Minecraft minecraft, int key, int scanCode) {
        if (minecraft.f_91066_.f_92085_.m_90832_(key, scanCode)) return 0;
        if (minecraft.f_91066_.f_92086_.m_90832_(key, scanCode)) return 1;
        if (minecraft.f_91066_.f_92087_.m_90832_(key, scanCode)) return 2;
        if (minecraft.f_91066_.f_92088_.m_90832_(key, scanCode)) return 3;
        return -1;
    }

    /**
     * Prefers the current entity hit result if it is a living entity other than the source within
     * range by m_20270_. Otherwise it casts a ray of the given range from m_146892_ along the view
     * and keeps the nearest living candidate whose box, grown by 0.38, the ray crosses.
     */
    private static int targetId(LocalPlayer source, double range) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91077_ instanceof EntityHitResult hit
                && hit.m_82443_() instanceof LivingEntity living
                && living != source
                && source.m_20270_(living) <= range) {
            return living.m_19879_();
        }
        Vec3 start = source.m_146892_();
        Vec3 direction = source.m_20154_().m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(range));
        AABB search = source.m_20191_().m_82369_(direction.m_82490_(range)).m_82400_(1.0d);
        Entity best = null;
        // Starts at range times range, so only hits with m_82557_ below that bound are kept.
        // Example: range 3.35 gives a bound of 11.2225.
        double bestDistance = range * range;
        for (Entity candidate : source.m_9236_().m_6249_(source, search,
                entity -> entity instanceof LivingEntity living && living.m_6084_() && entity.m_6087_())) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.38d).m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.m_82557_(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // Returns -1 when neither the hit result nor the ray finds a candidate.
        return best == null ? -1 : best.m_19879_();
    }
}
