/*
 * Plays a short intro scene for ordinary quest mobs (not saga entities) whose quest key and
 * objective index map to a fight definition. A mob that joins a server level is queued, and at the
 * end of the next server tick it is checked. Live participating players within range become the
 * cast, the mob is frozen with AI off and invulnerability on, and each cast member gets a start
 * packet. Every tick, running scenes move forward and end on timeout or when the mob dies. Ending
 * restores the flags and sends an end packet. All of this state is static and is dropped when the
 * server stops.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.server.events.QuestPartyGuard;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossCenaMob {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Mobs queued by the join event, handled at the end of the next server tick rather than inside
     * the event.
     */
    private static final List<Mob> PENDENTES = new ArrayList<>();

    private static final List<Tocando> TOCANDO = new ArrayList<>();

    /**
     * Each scene takes the current value and then decrements it, so scene ids run -1000, -1001 and
     * onward and stay negative.
     */
    private static int seq = -1000;

    private BossCenaMob() {}

    /**
     * Accepts only a non-saga mob with a non-empty type and a def that is not in speech mode, has
     * an entry scene and phases, and lists that type in phase 0's entity set.
     */
    static boolean aceita(BossFightDef d, String tipo, boolean deSaga) {
        if (d == null || deSaga || tipo == null || tipo.isEmpty()) return false;
        if (d.modoFalas || d.entrada.isEmpty() || d.fases.isEmpty()) return false;
        Set<String> ents = d.fase(0).entidades();
        return !ents.isEmpty() && ents.contains(tipo);
    }

    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        // `restaurar` runs for every server-side mob before the quest checks, so flags left by an
        // interrupted scene are undone even when no new scene starts.
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof Mob m) || m instanceof DBSagasEntity) return;
        restaurar(m);
        if (m.getPersistentData().m_128461_("dmz_quest_key").isEmpty()) return;
        if (!BossFightConfig.ativo() || !BossFightConfig.cenas()) return;
        PENDENTES.add(m);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!PENDENTES.isEmpty()) {
            // The queue is copied and cleared before any scene starts, and a failure on one mob is
            // logged without stopping the others.
            List<Mob> l = new ArrayList<>(PENDENTES);
            PENDENTES.clear();
            for (Mob m : l) {
                try {
                    comecar(m);
                } catch (RuntimeException falha) {
                    LOG.error("[DMZ bossfight] cena de mob falhou: {}", falha.toString());
                }
            }
        }

        Iterator<Tocando> it = TOCANDO.iterator();
        while (it.hasNext()) {
            Tocando t = it.next();
            // The counter is incremented before the comparison, so a scene with dur 22 ends on its
            // 22nd tick. It also ends early when the mob dies or is removed. The iterator's remove
            // drops the entry while the list is being looped over.
            if (++t.t >= t.dur || !t.corpo.m_6084_() || t.corpo.m_213877_()) {
                t.fim();
                it.remove();
            }
        }
    }

    private static void comecar(Mob m) {
        if (!m.m_6084_() || m.m_213877_()) return;
        if (!(m.m_9236_() instanceof ServerLevel nivel)) return;
        CompoundTag tag = m.getPersistentData();
        BossFightDef d = BossFightDefs.porMissao(
                tag.m_128461_("dmz_quest_key"),
                tag.m_128451_("dmz_quest_objective_index"));
        if (!aceita(d, BossEncounter.tipo(m), false)) return;
        if (!BossFightConfig.ativo(d.id)) return;
        // A mob that is already playing a scene is not given a second one.
        for (Tocando t : TOCANDO) if (t.corpo == m) return;

        // Squared range is compared with squared distance; for example alcance 32 gives 1024.
        double r2 = (double) d.alcance * d.alcance;
        List<ServerPlayer> elenco = new ArrayList<>();
        for (ServerPlayer p : nivel.m_6907_()) {
            if (!p.m_6084_() || p.m_20280_(m) > r2) continue;
            if (!QuestPartyGuard.isParticipant(p, m)) continue;
            elenco.add(p);
        }
        if (elenco.isEmpty()) return;

        // The short entry is used only when it exists and every cast member has already seen this
        // fight; a single newcomer makes the whole cast see the full entry.
        boolean todosViram = !d.entradaCurta.isEmpty();
        for (ServerPlayer p : elenco) if (!viu(p, d.id)) todosViram = false;
        BossFightDef.Cena c = d.cena(todosViram ? d.entradaCurta : d.entrada);
        if (c == null) return;

        Tocando t = new Tocando(d, c, m, elenco, seq--);
        TOCANDO.add(t);
        t.inicio();
        LOG.info("[DMZ bossfight] cena de mob '{}' ({}) para {} jogador(es)",
                c.id(), d.id, elenco.size());
    }

    /**
     * Reads the string list (tag type 8) under PlayerPersisted. If the tags are missing the list
     * is empty and the result is false.
     */
    private static boolean viu(ServerPlayer p, String def) {
        ListTag l = p.getPersistentData().m_128469_("PlayerPersisted")
                .m_128437_("champions_bossfight_vistas", 8);
        for (int i = 0; i < l.size(); i++) if (def.equals(l.m_128778_(i))) return true;
        return false;
    }

    private static void marcarVisto(ServerPlayer p, String def) {
        if (viu(p, def)) return;
        CompoundTag raiz = p.getPersistentData();
        CompoundTag pers = raiz.m_128469_("PlayerPersisted");
        ListTag l = pers.m_128437_("champions_bossfight_vistas", 8);
        // The list and compound are put back because, when they did not exist, the getters return
        // new tags that are not attached to the player data.
        l.add(StringTag.m_129297_(def));
        pers.m_128365_("champions_bossfight_vistas", l);
        raiz.m_128365_("PlayerPersisted", pers);
    }

    /**
     * Puts back flags that a scene overrode when the mob was saved before that scene ended.
     */
    private static void restaurar(Mob m) {
        CompoundTag pd = m.getPersistentData();
        // The semIa key is present only while a scene's freeze is in effect, so its absence means
        // there is nothing to restore.
        if (!pd.m_128441_("champions_bossfight_semIa")) return;
        m.m_21557_(pd.m_128471_("champions_bossfight_semIa"));
        m.m_20331_(pd.m_128471_("champions_bossfight_invul"));
        pd.m_128473_("champions_bossfight_semIa");
        pd.m_128473_("champions_bossfight_invul");
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Mobs keep their saved flag keys, so `restaurar` undoes the freeze the next time they
        // join a level.
        PENDENTES.clear();
        TOCANDO.clear();
    }

    /**
     * One running scene; its cast is fixed when it starts.
     */
    private static final class Tocando {
        final BossFightDef def;
        final BossFightDef.Cena cena;
        final Mob corpo;
        final List<ServerPlayer> elenco;
        final int enc;
        final int dur;
        int t;

        boolean semIaAntes;
        boolean invulAntes;

        Tocando(BossFightDef def, BossFightDef.Cena cena, Mob corpo, List<ServerPlayer> elenco, int enc) {
            this.def = def;
            this.cena = cena;
            this.corpo = corpo;
            this.elenco = elenco;
            this.enc = enc;
            // At least 20 ticks plus 2; for example cena.dur() 5 gives 22 and 100 gives 102.
            this.dur = Math.max(20, cena.dur()) + 2;
        }

        private JsonObject base() {
            JsonObject o = new JsonObject();
            o.addProperty("enc", enc);
            o.addProperty("def", def.id);
            o.addProperty("seq", enc);
            return o;
        }

        void inicio() {
            // Earlier flags are kept both in fields (for `fim`) and in persistent data (for
            // `restaurar` after a save) before they are overridden.
            semIaAntes = corpo.m_21525_();
            invulAntes = corpo.m_20147_();
            corpo.getPersistentData().m_128379_("champions_bossfight_semIa", semIaAntes);
            corpo.getPersistentData().m_128379_("champions_bossfight_invul", invulAntes);
            corpo.m_21557_(true);
            corpo.m_20331_(true);
            corpo.m_21573_().m_26573_();

            JsonObject o = base();
            o.addProperty("cena", cena.id());
            o.addProperty("decorrido", 0);
            o.addProperty("boss", corpo.m_19879_());
            o.addProperty("matador", -1);
            JsonArray el = new JsonArray();
            for (ServerPlayer p : elenco) el.add(p.m_19879_());
            o.add("elenco", el);
            o.add("membros", new JsonArray());
            o.add("palco", BossMoves.vec(corpo.m_20182_()));
            o.addProperty("palcoYaw", corpo.m_146908_());
            for (ServerPlayer p : elenco) {
                NetworkHandler.sendToPlayer(new BossFightS2C((byte) 2, o), p);
                // A player is marked after the packet is sent, so the current cast's choice of
                // entry is not affected.
                marcarVisto(p, def.id);
            }
        }

        void fim() {
            // Flags are restored only on a living mob that has not been removed; a removed mob
            // keeps its keys for `restaurar`.
            if (corpo.m_6084_() && !corpo.m_213877_()) {
                corpo.m_21557_(semIaAntes);
                corpo.m_20331_(invulAntes);
                corpo.getPersistentData().m_128473_("champions_bossfight_semIa");
                corpo.getPersistentData().m_128473_("champions_bossfight_invul");
            }
            for (ServerPlayer p : elenco) {
                // Disconnected cast members get no end packet.
                if (!p.m_9232_()) {
                    NetworkHandler.sendToPlayer(new BossFightS2C((byte) 3, base()), p);
                }
            }
        }
    }
}
