package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasDanoMod;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fusion.FusionControls;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Read-only debug tracer for player melee hits; it changes no behaviour.
 * <ul>
 *     <li>{@link AttackEntityEvent} at LOWEST logs the vanilla verdict (canceled or not) and
 *         remembers, until the next server task, which player's vanilla attack went through;</li>
 *     <li>{@link #committed} logs a committed hit and the path it came from:
 *         {@code dmz}, {@code arma}, {@code vanilla} or {@code outro}.</li>
 * </ul>
 * Only active while {@link ChampionsCombatDebug#enabled()}; output goes to the
 * {@code DAMAGE} category.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MeleeHitAudit {
    /**
     * Holds at most one player. A later uncancelled attack overwrites it and a cancelled one
     * clears it.
     */
    private static ServerPlayer vanilla;

    private MeleeHitAudit() {
    }

    /**
     * LOWEST with receiveCanceled lets this run after the other handlers and see the final
     * verdict, cancelled or not.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attack(AttackEntityEvent e) {
        if (!ChampionsCombatDebug.enabled() || !(e.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (FusionControls.isAuthorizedMelee(player)) {
            // An authorized DMZ strike is traced through committed(), not as a vanilla attack.
            return;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                "vanilla attack player=%s target=%d canceled=%s ki=%s",
                player.m_7755_().getString(), e.getTarget().m_19879_(),
                e.isCanceled(), ArmasArma.armaDeKi(player));
        vanilla = e.isCanceled() ? null : player;
        // Clear the mark on the next server task so it only tags hits of this attack.
        if (!e.isCanceled()) {
            // The reset is queued on the server's executor, so hits committed during the rest of
            // this attack still see the mark.
            player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_(), () -> vanilla = null));
        }
    }

    public static void committed(LivingEntity attacker, LivingEntity victim, DamageSource source) {
        if (!ChampionsCombatDebug.enabled() || !(attacker instanceof ServerPlayer player) || victim == null) {
            return;
        }
        // The order sets precedence: an authorized DMZ strike wins over a weapon hit in progress,
        // which wins over the vanilla mark. The mark is matched by identity.
        String path = FusionControls.isAuthorizedMelee(player) ? "dmz"
                : ArmasDanoMod.acertoEmCurso(player) ? "arma" : vanilla == player ? "vanilla" : "outro";
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                "committed hit attacker=%s victim=%d path=%s source=%s ground=%s heavy=%s",
                player.m_7755_().getString(), victim.m_19879_(),
                path, source == null ? "-" : source.m_19385_(), player.m_20096_(),
                HeavyAttack.active(player));
    }
}
