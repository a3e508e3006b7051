/*
 * Sends quest speech lines for fight definitions in speech mode. Any living entity that joins or
 * dies is matched to such a def by its quest key and objective index. A state kept per quest key
 * and owner counts deaths and tracks the next milestone. Each milestone whose death threshold is
 * reached sends a speech packet to nearby participating players. States unused for 20 minutes are
 * dropped, and all of them are cleared when the server stops.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.server.events.QuestPartyGuard;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossFalasMissao {

    /**
     * 20 minutes in milliseconds, which is 1,200,000.
     */
    private static final long VIDA_MS = 20L * 60L * 1000L;

    private static final Map<String, Estado> ESTADOS = new HashMap<>();

    private BossFalasMissao() {}

    /**
     * Returns the first enabled def in speech mode whose quest key matches and whose objective
     * index is listed; an empty key gives null.
     */
    private static BossFightDef defDe(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        String key = tag.m_128461_("dmz_quest_key");
        if (key.isEmpty()) return null;
        int obj = tag.m_128451_("dmz_quest_objective_index");
        for (BossFightDef d : BossFightDefs.todos()) {
            if (!d.modoFalas || !d.missao.chave().equals(key)) continue;
            if (!d.objetivosFalas.contains(obj)) continue;
            if (!BossFightConfig.ativo(d.id)) continue;
            return d;
        }
        return null;
    }

    private static Estado estado(LivingEntity e, BossFightDef d) {
        long agora = System.currentTimeMillis();
        Iterator<Estado> it = ESTADOS.values().iterator();
        while (it.hasNext()) if (agora - it.next().visto > VIDA_MS) it.remove();
        String chave = e.getPersistentData().m_128461_("dmz_quest_key")
                + "|" + e.getPersistentData().m_128461_("dmz_quest_owner");
        // The state keeps the def it was created with.
        Estado s = ESTADOS.computeIfAbsent(chave, k -> new Estado(d));
        s.visto = agora;
        return s;
    }

    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent ev) {
        if (ev.getLevel().m_5776_()) return;
        if (!(ev.getEntity() instanceof LivingEntity e)) return;
        if (!BossFightConfig.ativo() || !BossFightConfig.falas()) return;
        BossFightDef d = defDe(e);
        if (d == null) return;
        Estado s = estado(e, d);
        // Only milestone 0, and only when its threshold is 0 or less, fires on join. Setting
        // proximo to 1 stops it firing again.
        if (s.proximo == 0 && !d.marcos.isEmpty() && d.marcos.get(0).mortes() <= 0) {
            s.proximo = 1;
            falar(s, e, d.marcos.get(0).fala(), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morreu(LivingDeathEvent ev) {
        if (ev.isCanceled() || ev.getEntity().m_9236_().m_5776_()) return;
        if (!BossFightConfig.ativo() || !BossFightConfig.falas()) return;
        LivingEntity e = ev.getEntity();
        BossFightDef d = defDe(e);
        if (d == null) return;
        Estado s = estado(e, d);
        s.mortes++;
        String fala = null;
        // Advances past every milestone now reached but speaks only the last; with thresholds
        // [0,2,2], the second death moves proximo from 1 to 3 and speaks only marcos[2]. The loop
        // stops at the first milestone not yet reached.
        while (s.proximo < d.marcos.size() && d.marcos.get(s.proximo).mortes() <= s.mortes) {
            fala = d.marcos.get(s.proximo++).fala();
        }
        if (fala != null) falar(s, e, fala, false);
    }

    private static void falar(Estado s, LivingEntity origem, String falaId, boolean comCorpo) {
        if (!(origem.m_9236_() instanceof ServerLevel nivel)) return;
        if (!s.def.falas.containsKey(falaId)) return;
        long agora = System.currentTimeMillis();
        // At most one speech per state every 1.5 seconds. A throttled or unknown speech is
        // dropped, but its milestone is still used up.
        if (agora - s.falou < 1500L) return;
        s.falou = agora;

        JsonObject o = new JsonObject();
        o.addProperty("enc", 0);
        o.addProperty("def", s.def.id);
        o.addProperty("fala", falaId);
        // On death the packet carries -1 instead of the body id.
        o.addProperty("boss", comCorpo ? origem.m_19879_() : -1);

        double r2 = (double) s.def.alcance * s.def.alcance;
        for (ServerPlayer p : nivel.m_6907_()) {
            if (!p.m_6084_()) continue;
            if (p.m_20280_(origem) > r2) continue;
            if (!QuestPartyGuard.isParticipant(p, origem)) continue;
            NetworkHandler.sendToPlayer(new BossFightS2C((byte) 5, o), p);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent ev) {
        ESTADOS.clear();
    }

    private static final class Estado {
        final BossFightDef def;
        int mortes;
        int proximo;
        /**
         * Starting this far below zero lets the first 1.5-second check pass without agora - falou
         * overflowing.
         */
        long falou = Long.MIN_VALUE / 4;
        long visto = System.currentTimeMillis();

        Estado(BossFightDef def) {
            this.def = def;
        }
    }
}
