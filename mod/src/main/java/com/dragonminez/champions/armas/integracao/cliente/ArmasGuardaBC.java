package com.dragonminez.champions.armas.integracao.cliente;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toca em loop, pelo {@code FightAnimator}, um clipe aditivo de guarda nos jogadores próximos
 * que estão a bloquear com uma arma que permite guarda.
 *
 * <p>Outras animações vencem sempre: não tocamos durante um estilo de ataque activo, quando
 * há um corpo de animação activo para o jogador, ou, no jogador local, quando o compat cede
 * o ataque.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ArmasGuardaBC {

    private ArmasGuardaBC() {}

    /**
     * This identity token owns every clip started here, so stop, cut and release only touch these
     * clips.
     */
    private static final Object DONO = new Object();
    /** 64 blocos, ao quadrado. */
    private static final double RAIO2 = 64.0 * 64.0;

    /** Clipe que cada jogador tem a tocar agora; {@code null}/ausente = não guardando. */
    private static final Int2ObjectOpenHashMap<String> TOCANDO = new Int2ObjectOpenHashMap<>();

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // The END phase only, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (!TOCANDO.isEmpty()) {           // mundo descarregado: entregar tudo
                FightAnimator.release(DONO);
                TOCANDO.clear();
            }
            return;
        }
        float agora = FightClock.now();

        for (Player p : mc.f_91073_.m_6907_()) {
            // Comparing squared distance avoids a square root. Players beyond 64 blocks are not
            // updated, and their entry and clip stay as they are.
            if (p.m_20280_(mc.f_91074_) > RAIO2) continue;

            String quer = clipe(p, mc);
            String toca = TOCANDO.get(p.m_19879_());
            // o animador ainda tem um clipe deste dono para o jogador
            boolean vivo = toca != null && FightAnimator.has(p.m_19879_(), DONO);
            if (quer == null) {
                if (toca != null) {
                    FightAnimator.stop(p.m_19879_(), DONO, agora);
                    TOCANDO.remove(p.m_19879_());
                }
                continue;
            }
            // Replaying the same live clip would restart its loop, so it is left alone.
            if (vivo && quer.equals(toca)) continue;    // já na pose (clipe repetindo)

            // A live clip is cut before a different one is played. A dropped clip is simply
            // replaced.
            if (vivo) FightAnimator.cut(p.m_19879_(), DONO, agora);    // corta o clipe anterior
            FightAnimator.play(p.m_19879_(), DONO, 5, agora, FightAnimator.loop(quer, 3).withAdditive());
            TOCANDO.put(p.m_19879_(), quer);
        }

        // Pruning runs only past 64 entries. It removes ids that no longer resolve to an entity,
        // and keeps the rest even if they are far away.
        if (TOCANDO.size() > 64) TOCANDO.int2ObjectEntrySet().removeIf(
                e -> mc.f_91073_.m_6815_(e.getIntKey()) == null);
    }

    /** Clipe de guarda que vale agora para o jogador, ou {@code null}. */
    private static String clipe(Player p, Minecraft mc) {
        // Any runtime or linkage failure from the integration yields no clip instead of aborting
        // the whole tick.
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (dados == null || !dados.getStatus().isBlocking()) return null;
            ItemStack item = p.m_21205_();
            if (item.m_41619_() || !ArmasArma.guardaPermitida(p)) return null;
            if (ArmasArma.estiloBase(p) >= 0) return null;      // estilo de ataque activo
            if (ArmasCliente.corpo(p.m_19879_()) != null) return null;           // corpo de animação activo
            if (p == mc.f_91074_ && ArmasCompat.cedeAtaqueLocal(p)) return null; // o compat cede o ataque local
            WeaponAttributes atr = WeaponRegistry.getAttributes(item);
            // A weapon without registered attributes has no guard clip.
            return atr == null ? null : ArmasRegras.clipeDaGuarda(atr.category());
        } catch (RuntimeException | LinkageError ignorada) {
            return null;     // falha na integração: não há clipe a tocar
        }
    }
}
