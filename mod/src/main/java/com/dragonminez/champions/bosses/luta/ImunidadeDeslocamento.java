/*
 * Cancels knockback on server-side living entities that are shielded from displacement, either by
 * a BossImunidade block or by an owner tag in persistent data that ColeiraArenaRegras reports as
 * active. A highest-priority handler cancels the knockback event and counts each cancellation.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ImunidadeDeslocamento {

    public static final String TAG = "dmz_boss_sem_empurrao";

    private ImunidadeDeslocamento() {}

    /**
     * Counts cancelled knockbacks; being atomic, it can be read from any thread through anulados.
     */
    private static final AtomicLong ANULADOS = new AtomicLong();

    public static void marcar(Entity e, String dono) {
        if (e == null) return;
        marcar(e.getPersistentData(), dono);
    }

    public static String dono(Entity e) {
        return e == null ? "" : dono(e.getPersistentData());
    }

    static boolean marcar(CompoundTag tag, String dono) {
        // Returns false without writing for a null or empty owner or when the same owner is
        // already stored; a different owner overwrites the old one.
        if (tag == null || dono == null || dono.isEmpty() || dono.equals(dono(tag))) return false;
        tag.m_128359_(TAG, dono);
        return true;
    }

    static String dono(CompoundTag tag) {
        // Type 8 is the NBT string type, so a non-string value under TAG reads as no owner.
        return tag != null && tag.m_128425_(TAG, 8) ? tag.m_128461_(TAG) : "";
    }

    public static boolean imune(Entity e) {
        if (!(e instanceof LivingEntity)) return false;
        // Client-side entities are never reported immune.
        if (e.m_9236_() == null || e.m_9236_().m_5776_()) return false;
        return imuneColeira(e) || BossImunidade.imune(e, BossImunidadeRegras.Tipo.DESLOCAMENTO);
    }

    private static boolean imuneColeira(Entity e) {
        String dono = dono(e);
        // The owner tag counts only while the master switch is on; errors from the arena rules
        // count as not immune.
        if (dono.isEmpty() || !BossesChave.ligada()) return false;
        try {
            return ColeiraArenaRegras.imuneLigado(dono);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    public static boolean anular(Entity alvo) {
        if (!(alvo instanceof LivingEntity)) return false;
        if (alvo.m_9236_() == null || alvo.m_9236_().m_5776_()) return false;
        // Unlike imune, this asks BossImunidade.bloqueia with no source, and every true result
        // adds one to the counter.
        boolean ofensor = BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.DESLOCAMENTO, null);
        if (!ofensor && !imuneColeira(alvo)) return false;
        ANULADOS.incrementAndGet();
        return true;
    }

    public static long anulados() {
        return ANULADOS.get();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void empurraoVanilla(LivingKnockBackEvent e) {
        // Skips events already cancelled by others; otherwise it cancels before lower-priority
        // handlers see the knockback.
        if (e.isCanceled()) return;
        if (anular(e.getEntity())) e.setCanceled(true);
    }
}
