/*
 * Forwards the base mod's combat events to ArmasServico. A parry whose victim passes
 * ArmasServico.dono becomes paradaExterna with a perfect-timing flag. A hit from another living
 * attacker on a victim that is not blocking becomes acertoExterno with a weight of 0 or 1. At the
 * end of each server tick ArmasCompat.quedas runs. Both combat handlers run at LOWEST priority and
 * ignore runtime exceptions thrown by the service.
 */
package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Forwards the base mod's parry, damage and tick events to the weapon service. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasEventosMod {

    private ArmasEventosMod() {}

    // ---- Parry/block feedback ----

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        // Only parries with both a victim and an attacker are forwarded.
        if (!event.isParry() || event.getVictim() == null || event.getAttacker() == null) return;
        if (!ArmasServico.dono(event.getVictim())) return;

        // Milliseconds since the victim's last block; without stats data the gap becomes
        // Long.MAX_VALUE before it is compared with the configured parry window.
        long desde = StatsProvider.get(StatsCapability.INSTANCE, event.getVictim())
                .map(o -> System.currentTimeMillis() - o.getStatus().getLastBlockTime())
                .orElse(Long.MAX_VALUE);
        boolean perfeito = ArmasRegras.perfeitoDoParryDoMod(desde,
                ConfigManager.getCombatConfig().getParryWindowMs());
        // Errors from the weapon service are ignored.
        try {
            ArmasServico.paradaExterna(event.getVictim(), event.getAttacker(), perfeito);
        } catch (RuntimeException ignored) {}
    }

    // ---- Hits from other living attackers ----
    // Unblocked hits are forwarded; a hit of at least 6% of max HP counts as heavy.

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDano(LivingDamageEvent event) {
        LivingEntity d = event.getEntity();
        // Stops when the level's m_5776_() is true, and for zero or negative damage.
        if (d.m_9236_().m_5776_()) return;
        if (event.getAmount() <= 0) return;
        if (ArmasDanoMod.emAcerto()) return; // guard before resolving source

        DamageSource s = event.getSource();
        // Needs a living attacker that is not the victim itself.
        if (!(s.m_7639_() instanceof LivingEntity atk) || atk == d) return;
        // Hits are dropped when the direct entity is the attacker itself and the type is one of
        // these three damage types.
        if (s.m_7640_() == atk && (s.m_276093_(DamageTypes.f_268464_)
                || s.m_276093_(DamageTypes.f_268566_)
                || s.m_276093_(DamageTypes.f_268511_))) return;

        // Hits on a victim whose stats show blocking are not forwarded; missing stats count as not
        // blocking.
        boolean guarda = StatsProvider.get(StatsCapability.INSTANCE, d)
                .map(o -> o.getStatus().isBlocking()).orElse(false);
        if (guarda) return;
        // Max HP is floored at 1 before dividing: 6 damage on 100 max HP gives 0.06 and a weight
        // of 1, while 5 damage gives 0.05 and a weight of 0.
        int peso = event.getAmount() / Math.max(1f, d.m_21233_()) >= 0.06f ? 1 : 0;
        try {
            ArmasServico.acertoExterno(d, atk, peso, true);
        } catch (RuntimeException ignored) {}
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ArmasCompat.quedas();
    }
}
