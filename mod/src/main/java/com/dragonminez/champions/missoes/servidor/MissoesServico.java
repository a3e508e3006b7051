package com.dragonminez.champions.missoes.servidor;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.missoes.rede.MissoesS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.PartySavedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Envios do bloco MISSÕES servidor → cliente pelo {@link NetworkHandler}.
 * <ul>
 * <li>{@link MissoesS2C#CHEGADA}: em {@link EntityJoinLevelEvent}, para alvos de missão novos.</li>
 * <li>{@link MissoesS2C#ALVOS}: a cada 10 ticks, só quando a lista muda.</li>
 * <li>{@link MissoesS2C#EQUIPE}: a cada 20 ticks, só quando o estado muda.</li>
 * <li>{@link MissoesS2C#FALHA}: em {@link DMZEvent.QuestFailEvent}, prioridade LOWEST, se não
 *   cancelado.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MissoesServico {

    private MissoesServico() {
    }

    /** Desliga o módulo com {@code -Ddragonminez.champions.missoes=false}. */
    public static final boolean ATIVO =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.missoes", "true"));

    /** Marca de "chegada já anunciada", gravada nos dados persistentes da entidade. */
    static final String MARCA = "dmz_missao_chegou";

    /** Raio do aviso de chegada. */
    private static final double RAIO_AVISO = 96.0d;

    /** Um alvo de missão registrado pelo id da entidade. */
    private record Alvo(int id, String missao, String dono, String equipe, ServerLevel nivel) {}

    /** Alvos de missão conhecidos, por id de entidade. */
    private static final Map<Integer, Alvo> ALVOS = new HashMap<>();

    /** Último pacote de alvos mandado por jogador, para o poll não repetir o que não mudou. */
    private static final Map<UUID, String> ULTIMO_ALVOS = new HashMap<>();

    /** Hash do último pacote de equipe mandado por jogador. */
    private static final Map<UUID, Integer> ULTIMA_EQUIPE = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entrou(EntityJoinLevelEvent e) {
        // Only living entities in a ServerLevel that carry a dmz_quest_key count as mission
        // targets.
        if (!ATIVO || e.getLevel().m_5776_() || !(e.getEntity() instanceof LivingEntity vivo)) return;
        if (!(e.getLevel() instanceof ServerLevel nivel)) return;
        CompoundTag pd = vivo.getPersistentData();
        String missao = pd.m_128461_("dmz_quest_key");
        if (missao.isEmpty()) return;
        // Toda entrada é registrada, inclusive a recarregada do disco; só a chegada não se repete.
        try {
            ALVOS.put(vivo.m_19879_(), new Alvo(vivo.m_19879_(), missao,
                pd.m_128461_("dmz_quest_owner"), pd.m_128461_("dmz_quest_team"), nivel));
            // Registration already happened above. The announcement is skipped for entities loaded
            // from disk, entities already marked, and entities flagged dmz_stats_configured.
            if (e.loadedFromDisk() || pd.m_128471_(MARCA) || pd.m_128471_("dmz_stats_configured"))
                return;
            // The mark is set before announcing, so even if announcing throws, a later join of
            // this entity will not announce again.
            pd.m_128379_(MARCA, true);
            anunciarChegada(nivel, vivo, missao, pd.m_128451_("dmz_quest_objective_index"), pd.m_128461_("dmz_quest_owner"));
        } catch (RuntimeException falha) {
            LogUtil.warn(Env.SERVER, "Missoes: chegada ignorada ({})", falha.toString());
        }
    }

    /** Mantém o registro limpo quando a entidade sai do mundo. */
    @SubscribeEvent
    public static void saiu(EntityLeaveLevelEvent e) {
        // Runs on the same side check as entrou, so server registrations are removed only by
        // server leave events.
        if (!e.getLevel().m_5776_()) ALVOS.remove(e.getEntity().m_19879_());
    }

    /** Manda a chegada para a equipe do dono e para quem está no raio, no mesmo mundo do alvo. */
    private static void anunciarChegada(ServerLevel nivel, LivingEntity vivo, String missao, int objetivo, String dono) {
        Set<ServerPlayer> alvo = new HashSet<>();
        MinecraftServer server = nivel.m_7654_();
        ServerPlayer donoP = null;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string; an offline
            // owner gives null.
            if (!dono.isEmpty()) donoP = server.m_6846_().m_11259_(UUID.fromString(dono));
        } catch (IllegalArgumentException ignorado) {
            // UUID de dono inválido: só o raio decide quem recebe.
        }
        // Party members may be in another dimension; the filter below drops them. The Set sends
        // once to a player who is both in the party and in range.
        if (donoP != null) alvo.addAll(PartyManager.getAllPartyMembers(donoP));
        for (ServerPlayer p : nivel.m_6907_()) {
            // Compares squared distances to avoid a square root: 96 × 96 = 9216.
            if (p.m_20280_(vivo) <= RAIO_AVISO * RAIO_AVISO) alvo.add(p);
        }
        MissoesS2C pacote = MissoesS2C.chegada(missao, vivo.m_19879_(), objetivo);
        for (ServerPlayer p : alvo) if (p.m_9236_() == nivel) NetworkHandler.sendToPlayer(pacote, p);
    }

    /** Os dois polls: a cada 10 ticks os alvos de cada jogador, a cada 20 a equipe. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (!ATIVO || e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        int t = server.m_129921_();
        // Polls run on ticks divisible by 10, and the team also runs when divisible by 20. For
        // example, tick 30 sends targets only and tick 40 sends both.
        if (t % 10 != 0) return;
        try {
            // Drops entries whose entity is no longer found in its level or is not alive, in case
            // a leave event never arrived.
            ALVOS.values().removeIf(a -> {
                Entity ent = a.nivel().m_6815_(a.id());
                return ent == null || !ent.m_6084_();
            });
            boolean equipe = t % 20 == 0;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
                if (data == null) continue;
                PlayerQuestData pqd = data.getPlayerQuestData();
                String rastreada = pqd.getTrackedQuestId();
                // Missão ativa: rastreada, aceita e não completa.
                boolean ativa = rastreada != null && pqd.isQuestAccepted(rastreada) && !pqd.isQuestCompleted(rastreada);
                // With no active quest, a null mission sends an empty list once; after that the
                // cache suppresses it.
                enviarAlvos(p, ativa ? rastreada : null);
                if (equipe) enviarEquipe(p, ativa ? rastreada : null, server);
            }
        } catch (RuntimeException falha) {
            LogUtil.warn(Env.SERVER, "Missoes: tick ignorado ({})", falha.toString());
        }
    }

    /** Ids dos alvos atuais da missão, em ordem crescente: só os do mundo do jogador, com dono na
     * equipe dele ou sem dono. {@code missao == null} manda a lista vazia. */
    private static void enviarAlvos(ServerPlayer p, String missao) {
        int[] ids = new int[0];
        if (missao != null) {
            Set<String> donos = new HashSet<>();
            for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) donos.add(m.m_20149_());
            donos.add(p.m_20149_());
            List<Integer> lista = new ArrayList<>();
            for (Alvo a : ALVOS.values()) {
                // An empty owner marks a target with no owner, visible to every player on that
                // quest in the same level.
                if (a.missao().equals(missao) && a.nivel() == p.m_9236_() && (donos.contains(a.dono()) || a.dono().isEmpty()))
                    lista.add(a.id());
            }
            // Sorting makes the cache key independent of HashMap order, so an unchanged set is not
            // resent.
            lista.sort(Integer::compare);
            ids = lista.stream().mapToInt(Integer::intValue).toArray();
        }
        // The key includes the mission, so switching quests with the same ids still sends.
        String chave = (missao == null ? "" : missao) + "|" + Arrays.toString(ids);
        if (chave.equals(ULTIMO_ALVOS.get(p.m_20148_()))) return;
        ULTIMO_ALVOS.put(p.m_20148_(), chave);
        NetworkHandler.sendToPlayer(MissoesS2C.alvos(missao == null ? "" : missao, ids), p);
    }

    /** Os membros da equipe exceto o próprio jogador. O alcance vem de
     * {@code getPartyProgressionRange} da configuração do servidor. */
    private static void enviarEquipe(ServerPlayer p, String missao, MinecraftServer server) {
        List<MissoesS2C.Membro> membros = new ArrayList<>();
        if (missao != null && PartyManager.isInParty(p)) {
            Quest quest = QuestRegistry.getQuest(missao);
            double alcance = ConfigManager.getServerConfig().getGameplay().getPartyProgressionRange();
            // PartySavedData também lista os membros offline.
            PartySavedData.PartyInstance party = PartySavedData.get(server).getPartyOf(p.m_20148_());
            if (party != null && quest != null) for (UUID id : party.getMembers()) {
                // The player is left out of his own team list.
                if (id.equals(p.m_20148_())) continue;
                ServerPlayer m = server.m_6846_().m_11259_(id);
                if (m == null) {
                    // Offline members are named from the profile cache, or "?" when there is none.
                    // They get distance -1 and are never in range.
                    String nome = server.m_129927_() == null ? "?"
                        : server.m_129927_().m_11002_(id).map(g -> g.getName()).orElse("?");
                    membros.add(new MissoesS2C.Membro(nome, MissoesS2C.OFFLINE, 0, 0, 0, -1, false));
                    continue;
                }
                membros.add(membro(p, m, missao, quest, alcance));
            }
        }
        // Membro is a record, so its hash covers every field. Any change in progress, distance or
        // range changes the hash.
        int hash = Objects.hash(missao, membros);
        Integer antes = ULTIMA_EQUIPE.get(p.m_20148_());
        if (antes != null && antes == hash) return;
        // The first poll with an empty team only records the hash, so a player outside any party
        // never receives an empty team packet.
        if (antes == null && membros.isEmpty()) { ULTIMA_EQUIPE.put(p.m_20148_(), hash); return; }
        ULTIMA_EQUIPE.put(p.m_20148_(), hash);
        NetworkHandler.sendToPlayer(MissoesS2C.equipe(missao == null ? "" : missao, membros), p);
    }

    /** Progresso e distância de um membro. {@code fracao} é o progresso do primeiro objetivo
     * inacabado em milésimos; distância -1 é outra dimensão. */
    private static MissoesS2C.Membro membro(ServerPlayer eu, ServerPlayer m, String missao, Quest quest, double alcance) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, m).resolve().orElse(null);
        String nome = m.m_36316_().getName();
        if (d == null) return new MissoesS2C.Membro(nome, MissoesS2C.FORA, 0, 0, 0, -1, false);
        PlayerQuestData q = d.getPlayerQuestData();
        int total = quest.getObjectives().size();
        int feitos = 0, fracao = 0;
        byte estado;
        if (q.isQuestCompleted(missao)) {
            estado = MissoesS2C.FEITO; feitos = total; fracao = 1000;
        } else if (q.isQuestAccepted(missao)) {
            estado = MissoesS2C.ATIVO;
            // Fração do primeiro objetivo inacabado.
            boolean atual = false;
            for (int i = 0; i < total; i++) {
                int req = quest.getObjectiveRequired(q, missao, i);
                int prog = q.getObjectiveProgress(missao, i);
                // Every met objective counts toward feitos, including those after the first
                // unfinished one.
                if (prog >= req) { feitos++; continue; }
                // Only the first unfinished objective sets fracao; req ≤ 0 gives 0, which avoids
                // dividing by zero. For example, prog 3 of req 4 gives 750.
                if (!atual) { atual = true; fracao = req <= 0 ? 0 : (int) Math.round(1000d * prog / req); }
            }
        } else estado = MissoesS2C.FORA;
        boolean mesmo = m.m_9236_() == eu.m_9236_();
        // Rounded from the squared distance. For example, 200 gives a square root of about 14.14,
        // which rounds to 14.
        int dist = mesmo ? (int) Math.round(Math.sqrt(m.m_20280_(eu))) : -1;
        // The member must be in the same level, within alcance and alive.
        boolean noAlcance = mesmo && dist <= alcance && m.m_6084_();
        return new MissoesS2C.Membro(nome, estado, feitos, total, fracao, dist, noAlcance);
    }

    /** Mapeia a razão da falha para o motivo do pacote. Eventos cancelados não são enviados. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent e) {
        if (!ATIVO || e.isCanceled() || e.getPlayer() == null) return;
        byte motivo = switch (e.getReason()) {
            // A death counts as GRUPO when the event lists more than one party member.
            case PLAYER_DEATH -> e.getPartyMembers().size() > 1 ? MissoesS2C.GRUPO : MissoesS2C.MORTE;
            case FORCED_RESET -> MissoesS2C.ADMIN;
            default -> MissoesS2C.SCRIPT;
        };
        NetworkHandler.sendToPlayer(MissoesS2C.falha(e.getQuestKey(), motivo), e.getPlayer());
    }

    @SubscribeEvent
    public static void sair(PlayerEvent.PlayerLoggedOutEvent e) {
        ULTIMO_ALVOS.remove(e.getEntity().m_20148_());
        ULTIMA_EQUIPE.remove(e.getEntity().m_20148_());
    }

    /** Ao entrar, esquece os últimos pacotes para o jogador receber o estado de novo. */
    @SubscribeEvent
    public static void entrouJogador(PlayerEvent.PlayerLoggedInEvent e) {
        // Clearing both caches makes the next polls resend the full state even if it matches what
        // was sent before logout.
        ULTIMO_ALVOS.remove(e.getEntity().m_20148_());
        ULTIMA_EQUIPE.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Target ids belong to a level, so the list is resent after a dimension change even if the
        // ids happen to match.
        ULTIMO_ALVOS.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // These static maps outlive the server object, so they are emptied for the next server
        // started in the same JVM.
        ALVOS.clear();
        ULTIMO_ALVOS.clear();
        ULTIMA_EQUIPE.clear();
    }
}
