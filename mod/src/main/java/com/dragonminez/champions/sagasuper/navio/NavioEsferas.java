/*
 * Tracks, on the server, which quest spheres each player has found, and tells that player's client
 * which spheres are still left. Every tenth server tick, for each online player, it builds a
 * context from the config, the anchor and the accepted quest. It then finds the spheres that are
 * open, collects one by touch or by waiting near it, saves the found bits in the player's
 * persistent NBT, gives the reward and sends a summary packet. Per-player Estado entries hold the
 * last signature that was sent and the waiting timers. Quest events reset the saved mask, and
 * login, respawn and dimension changes force a resend.
 */
package com.dragonminez.champions.sagasuper.navio;

import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NavioEsferas {
    private NavioEsferas() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Key of the compound inside PlayerPersisted that holds the quest key under "q" and the found
     * mask under "m".
     */
    static final String TAG = "dmz_t7_navio_esferas";

    /**
     * The step runs on every tenth server tick end, while REENVIO_TIQUES is counted in raw ticks
     * of the tique counter, so a forced resend comes about every 100 ticks.
     */
    private static final int PASSO_TIQUES = 10;
    private static final int REENVIO_TIQUES = 100;

    /**
     * A null enviado forces a resend on the next step, and "" marks that the empty clear packet
     * was already sent.
     */
    private static final class Estado {

        String enviado;

        long enviadoEm;

        final NavioEsferasRegras.Rede rede = new NavioEsferasRegras.Rede();
    }

    /**
     * Entries are created lazily in passo and removed at logout.
     */
    private static final java.util.Map<java.util.UUID, Estado> ESTADOS = new java.util.HashMap<>();

    /**
     * Server tick ends counted since the server started or last stopped; enviadoEm is compared
     * against it.
     */
    private static long tique;

    record Contexto(
            NavioSagaConfig cfg,
            NavioSagaConfig.Ancora ancora,
            String missao,
            Quest quest,
            PlayerQuestData pqd,
            List<NavioEsferasRegras.Esfera> lista,
            int objetivoAtual) {
    }

    /**
     * Returns null when the feature is off, there is no anchor, the player lacks the quest data or
     * hasn't accepted the quest, or no spheres remain after ItensDeCena adjusts the list.
     */
    static Contexto contexto(ServerPlayer player) {
        NavioSagaConfig cfg = NavioSaga.cfg();
        if (!cfg.ativo || !cfg.esferas.ativo || cfg.esferas.lista.isEmpty()) return null;
        NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
        if (ancora == null) return null;
        String missao = cfg.esferas.missao;
        PlayerQuestData pqd = StatsProvider.get(StatsCapability.INSTANCE, player).resolve()
                .map(StatsData::getPlayerQuestData).orElse(null);
        if (pqd == null || !pqd.isQuestAccepted(missao)) return null;
        Quest quest = QuestRegistry.getQuest(missao);
        if (quest == null) return null;

        List<NavioEsferasRegras.Esfera> todas =
                NavioEsferasRegras.resolver(cfg, ancora);

        todas = com.dragonminez.champions.sagasuper.itens.ItensDeCena.ajustarEsferas(cfg, todas);
        if (todas.isEmpty()) return null;

        // First objective that is not yet complete; all done means the objective count.
        int objetivoAtual = quest.getObjectives().size();
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (pqd.getObjectiveProgress(missao, i) < quest.getObjectiveRequired(pqd, missao, i)) {
                objetivoAtual = i;
                break;
            }
        }
        return new Contexto(cfg, ancora, missao, quest, pqd, todas, objetivoAtual);
    }

    /**
     * Returns -1 to mean "no override". A non-negative result from ItensDeCena wins first;
     * otherwise the value is counted from found spheres, and any throwable also yields -1.
     */
    public static int progressoItem(ServerPlayer player, String missao, int idx, int requerido) {
        try {
            if (player == null || missao == null) return -1;

            int deItem = com.dragonminez.champions.sagasuper.itens.ItensDeCena
                    .progressoItem(player, missao, idx, requerido);
            if (deItem >= 0) return deItem;
            NavioSagaConfig cfg = NavioSaga.cfg();
            if (!cfg.ativo || !cfg.esferas.ativo || !missao.equals(cfg.esferas.missao)) return -1;
            return progressoDe(cfg, NavioSaga.ancora(), missao, idx, requerido, mascara(player, missao));
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Example: requerido 3, spheres with objetivo 0,0,1,1 and idx 1 give existem 4; found bits 0
     * and 2 give contar 2, so the result is 2. With requerido 5, existem 4 < 5 gives -1.
     */
    public static int progressoDe(NavioSagaConfig cfg, NavioSagaConfig.Ancora ancora, String missao,
                                  int idx, int requerido, int mascara) {
        if (cfg == null || ancora == null || missao == null) return -1;
        if (!cfg.ativo || !cfg.esferas.ativo || !cfg.esferas.contarSoAsAchadas) return -1;
        if (!missao.equals(cfg.esferas.missao)) return -1;
        List<NavioEsferasRegras.Esfera> todas = NavioEsferasRegras.resolver(cfg, ancora);
        if (requerido <= 0 || NavioEsferasRegras.existem(todas, idx) < requerido) return -1;

        return Math.min(requerido, NavioEsferasRegras.contar(mascara, todas, idx));
    }

    static NavioEsferasRegras.Esfera maisPerto(ServerPlayer player) {
        Contexto c = contexto(player);
        // Guidance stays off when guiar is false or the player is outside the anchor's dimension.
        if (c == null || !c.cfg().esferas.guiar || !NavioSaga.naDimensao(c.ancora(), player.m_9236_())) return null;
        List<NavioEsferasRegras.Esfera> visiveis = NavioEsferasRegras.visiveis(
                mascara(player, c.missao()), c.lista(), c.objetivoAtual());
        return NavioEsferasRegras.maisPerto(visiveis, player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    static net.minecraft.nbt.CompoundTag guardado(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag root = player.getPersistentData();
        // Type 10 is the NBT compound tag, so the subtag is created when it is absent or holds a
        // different type.
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    public static int mascara(ServerPlayer player, String missao) {
        return mascara(guardado(player), missao);
    }

    static void gravar(ServerPlayer player, String missao, int mascara) {
        gravar(guardado(player), missao, mascara);
    }

    // Bit mask of spheres already found; only valid for the quest it was stored with.
    public static int mascara(net.minecraft.nbt.CompoundTag guardado, String missao) {
        net.minecraft.nbt.CompoundTag t = guardado.m_128469_(TAG);
        // A mask stored under a different quest key reads as 0, so an old quest's bits are not
        // counted for a new one.
        return missao != null && missao.equals(t.m_128461_("q")) ? t.m_128451_("m") : 0;
    }

    public static void gravar(net.minecraft.nbt.CompoundTag guardado, String missao, int mascara) {
        // The whole compound is replaced, which stores the quest key alongside the mask every
        // time.
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128359_("q", missao);
        t.m_128405_("m", mascara);
        guardado.m_128365_(TAG, t);
    }

    /**
     * Clearing enviado makes the next step resend, so the client drops any sphere that is no
     * longer open.
     */
    public static void zerar(ServerPlayer player) {
        guardado(player).m_128473_(TAG);
        Estado e = ESTADOS.get(player.m_20148_());
        if (e != null) {
            e.enviado = null;
            e.rede.zerar();
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so tique advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        tique++;
        if (tique % PASSO_TIQUES != 0) return;
        long agora = System.currentTimeMillis();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Each player is wrapped on its own, so one failure only skips that player for this
            // step and is logged at debug level.
            try {
                passo(player, agora);
            } catch (Throwable t) {

                LOG.debug("[T7-NAVIO] esferas: {}", t.toString());
            }
        }
    }

    static void passo(ServerPlayer player, long agora) {
        Estado estado = ESTADOS.computeIfAbsent(player.m_20148_(), k -> new Estado());
        Contexto c = contexto(player);
        if (c == null || !NavioSaga.naDimensao(c.ancora(), player.m_9236_())) {
            // The empty packet clears the client's view. Because enviado then becomes "", the
            // packet goes out only once until the context returns.
            if (!"".equals(estado.enviado)) enviar(player, estado, "", null, null, null);
            estado.rede.zerar();
            return;
        }
        int mascara = mascara(player, c.missao());
        List<NavioEsferasRegras.Esfera> visiveis = NavioEsferasRegras.visiveis(mascara, c.lista(), c.objetivoAtual());

        NavioEsferasRegras.Esfera pego = null;
        boolean deRede = false;
        // Spectators and dead players cannot collect by touch or by waiting.
        if (!player.m_5833_() && player.m_6084_()) {
            pego = NavioEsferasRegras.alcancada(visiveis, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    c.cfg().esferas.raioColeta);
        }
        // Waiting near a sphere is only checked when no sphere was touched this step. esperaS is
        // in seconds and becomes milliseconds here.
        if (pego == null && c.cfg().esferas.rede.ativa && !player.m_5833_() && player.m_6084_()) {
            NavioEsferasRegras.Esfera redePego = estado.rede.passo(agora, visiveis, player.m_20185_(),
                    player.m_20186_(), player.m_20189_(), c.cfg().esferas.rede.raio, c.cfg().esferas.rede.esperaS * 1000L);
            if (redePego != null) {
                pego = redePego;
                deRede = true;
            }
        }
        if (pego != null) {
            // The sphere is marked and saved before the reward. The visible list is then rebuilt
            // so the packet no longer holds the collected sphere.
            mascara = NavioEsferasRegras.marcar(mascara, pego.indice());
            gravar(player, c.missao(), mascara);
            achou(player, c, pego, mascara, deRede);
            visiveis = NavioEsferasRegras.visiveis(mascara, c.lista(), c.objetivoAtual());
        }

        // Summary of what the client shows; resent when it changes, on a pickup, or periodically.
        String assinatura = c.ancora().dimensao() + "|" + com.dragonminez.champions.sagasuper.itens.ItensDeCena.desenhoEsferas(c.cfg().esferas.desenho)
                + "|" + c.cfg().esferas.raioVer + "|" + visiveis.stream()
                .map(e -> e.indice() + "@" + Math.round(e.x() * 10) + "," + Math.round(e.y() * 10) + "," + Math.round(e.z() * 10))
                .toList();
        // A pickup always sends so the client gets the "pego" point, even when the signature is
        // unchanged.
        if (pego != null || !assinatura.equals(estado.enviado) || tique - estado.enviadoEm >= REENVIO_TIQUES) {
            enviar(player, estado, assinatura, c, visiveis, pego);
        }
    }

    private static void achou(ServerPlayer player, Contexto c, NavioEsferasRegras.Esfera esfera,
                              int mascara, boolean deRede) {
        if (c.cfg().esferas.darItem) {
            net.minecraft.world.item.ItemStack dada = com.dragonminez.champions.sagasuper.itens.ItensDeCena
                    .itemEsfera(c.cfg().esferas.item, esfera.estrelas());
            // An item the inventory does not accept is dropped at the player instead.
            if (!dada.m_41619_() && !player.m_150109_().m_36054_(dada)) {
                player.m_36176_(dada, false);
            }
        }
        // Counts found spheres across all objectives against the full list size, e.g. "3/7",
        // whatever the current objective is.
        int total = NavioEsferasRegras.total(mascara, c.lista());
        player.m_5661_(Component.m_237110_("dmz.navio.esfera.achou",
                esfera.estrelas(), total, c.lista().size()), true);
        if (deRede) player.m_213846_(Component.m_237115_("dmz.navio.esfera.rede"));
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.25F);
        player.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.6F, 1.6F);
        LOG.info("[T7-NAVIO] {} achou a esfera {} ({} estrelas){} - {}/{}",
                player.m_36316_().getName(), esfera.indice(), esfera.estrelas(),
                deRede ? " pela rede" : "", total, c.lista().size());
    }

    /**
     * With a null context only an empty "pts" array goes out, which the empty-signature path uses
     * to clear the client. The signature and tick are stored for later resend checks.
     */
    private static void enviar(ServerPlayer player, Estado estado, String assinatura, Contexto c,
                               List<NavioEsferasRegras.Esfera> visiveis, NavioEsferasRegras.Esfera pego) {
        JsonObject corpo = new JsonObject();
        JsonArray pontos = new JsonArray();
        if (c != null) {
            corpo.addProperty("dim", c.ancora().dimensao());
            corpo.addProperty("desenho", com.dragonminez.champions.sagasuper.itens.ItensDeCena.desenhoEsferas(c.cfg().esferas.desenho));
            corpo.addProperty("raio", c.cfg().esferas.raioVer);
            for (NavioEsferasRegras.Esfera e : visiveis) pontos.add(ponto(e));
            if (pego != null) corpo.add("pego", ponto(pego));
        }
        corpo.add("pts", pontos);
        SagaMotorRede.enviar(player, new SagaMotorS2C((byte) 21, corpo));
        estado.enviado = assinatura;
        estado.enviadoEm = tique;
    }

    /**
     * Each point is [x, y, z, stars], with coordinates rounded to hundredths, e.g. 1.23456 becomes
     * 1.23.
     */
    private static JsonArray ponto(NavioEsferasRegras.Esfera e) {
        JsonArray p = new JsonArray();
        p.add(Math.round(e.x() * 100) / 100.0);
        p.add(Math.round(e.y() * 100) / 100.0);
        p.add(Math.round(e.z() * 100) / 100.0);
        p.add(e.estrelas());
        return p;
    }

    /**
     * LOWEST priority plus the cancel check means the mask resets only when no earlier handler
     * cancelled the quest start.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecou(DMZEvent.QuestStartEvent event) {
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (!event.getQuestKey().equals(NavioSaga.cfg().esferas.missao)) return;
        zerar(event.getPlayer());
    }

    @SubscribeEvent
    public static void concluiu(DMZEvent.QuestCompletedEvent event) {
        if (event.getPlayer() == null || !event.getQuestKey().equals(NavioSaga.cfg().esferas.missao)) return;
        zerar(event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent event) {
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (!event.getQuestKey().equals(NavioSaga.cfg().esferas.missao)) return;
        zerar(event.getPlayer());
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // reenviar keeps the saved mask and only forces a fresh packet and restarts the waiting
        // timers.
        reenviar(event.getEntity());
    }

    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
        reenviar(event.getEntity());
    }

    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        reenviar(event.getEntity());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry frees it; a later step recreates it with enviado null, which resends.
        ESTADOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Resets tique so enviadoEm values from a new server run start from zero.
        ESTADOS.clear();
        tique = 0;
    }

    private static void reenviar(Player player) {
        Estado e = ESTADOS.get(player.m_20148_());
        if (e != null) {
            e.enviado = null;
            e.rede.zerar();
        }
    }
}
