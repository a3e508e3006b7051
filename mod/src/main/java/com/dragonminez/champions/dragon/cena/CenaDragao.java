/*
 * Runs a timed dragon-summoning scene for each player on the server and, when it ends, credits the
 * DRAGON_SUMMON objective of whichever configured quest is due; it also counts the dragon-ball
 * hunt toward those objectives. The Forge server tick drives everything. Every 10 ticks
 * passoJogador checks whether a player stands ready at the ritual circle or the Namek rite,
 * iniciar then opens a Sessao in SESSOES, and passoSessao advances it each tick until concluir or
 * parar closes it. Per-player memory such as pauses, arrival times, warning throttles and the
 * elder's last position lives in ESTADOS, which is pruned every 1200 ticks and cleared when the
 * server stops. The JSON config is reloaded by modification time, and clients are sent it again
 * whenever it changes.
 */
package com.dragonminez.champions.dragon.cena;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.champions.dragon.ManagedDragonMissao;
import com.dragonminez.champions.dragon.ManagedDragonS2C;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagasuper.itens.EsferaDaFesta;
import com.dragonminez.champions.sagasuper.navio.NavioMarcadores;
import com.dragonminez.champions.sagasuper.navio.NavioSaga;
import com.dragonminez.champions.sagasuper.navio.NavioSagaConfig;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaPlacements;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaServico;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.DragonSummonObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestEvents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Cena de invocacao do dragao. Com as 7 Esferas na mochila, no circulo do ritual (Terra) ou no rito
 * do Porunga (Namek), roda um roteiro com tempo e, no fim, credita o objetivo {@code DRAGON_SUMMON}
 * pelo caminho normal ({@code QuestEvents.creditDragonSummon}). Tambem conta a caca das esferas.
 * A config mora em {@code config/dragonminez/missoes/cena_dragao.json}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CenaDragao {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Dimension id of Namek, used by ehNamek as the target and by anciaoNoMundo as the place to
     * look for the elder.
     */
    static final String NAMEK = "dragonminez:namek";

    /**
     * Pretty printing with HTML escaping off keeps the exemplo output readable, with characters
     * such as < or = written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // ============================================================== Config

    private static volatile CenaDragaoRegras.Config atual;
    /**
     * Null means the default path under the Forge config directory, as resolved by arquivo().
     */
    private static volatile Path arquivo;
    /**
     * Modification time seen at the last disk check; MIN_VALUE never equals a real time or the -1
     * and -2 markers cfg uses, so the first check always reloads.
     */
    private static volatile long dataVista = Long.MIN_VALUE;
    /**
     * Wall-clock time of the last disk check, which limits stat calls to one per 2 seconds.
     */
    private static volatile long conferidoEm;

    /** Aponta o arquivo da config para outro caminho e limpa a cache. */
    public static void usarArquivo(Path caminho) {
        // Clearing atual makes the next cfg() skip both cached shortcuts and read the new file at
        // once.
        arquivo = caminho;
        atual = null;
        dataVista = Long.MIN_VALUE;
        conferidoEm = 0L;
    }

    static Path arquivo() {
        Path a = arquivo;
        return a != null ? a : FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("missoes").resolve("cena_dragao.json");
    }

    /** A config em vigor (conferida a cada 2s; mtime decide recarga). Nao retorna null. */
    public static CenaDragaoRegras.Config cfg() {
        // Read the volatile once so the null check and the return use the same object.
        CenaDragaoRegras.Config c = atual;
        long agora = System.currentTimeMillis();
        // Example: last check at t=1000, so a call at t=2500 returns the cached config without
        // touching the disk, and a call at t=3001 stats the file again.
        if (c != null && agora - conferidoEm < 2000L) return c;
        conferidoEm = agora;
        long mt;
        try {
            Path p = arquivo();
            // A missing file gives -1 and an I/O failure gives -2, so the file appearing,
            // vanishing or becoming unreadable also changes mt and forces a reload.
            mt = Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : -1L;
        } catch (Throwable ignored) {
            mt = -2L;
        }
        // Unchanged modification time keeps the same Config object; tique compares that object by
        // identity to decide whether to resync clients.
        if (c != null && mt == dataVista) return c;
        dataVista = mt;
        atual = ler();
        return atual;
    }

    static CenaDragaoRegras.Config ler() {
        try {
            Path p = arquivo();
            // No file means defaults, so the scene works without any config on disk.
            if (!Files.isRegularFile(p)) return new CenaDragaoRegras.Config().normalizar();
            try (var leitor = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                CenaDragaoRegras.Config c = GSON.fromJson(leitor, CenaDragaoRegras.Config.class);
                // Gson returns null for an empty file, which here also falls back to defaults
                // before normalizing.
                return (c != null ? c : new CenaDragaoRegras.Config()).normalizar();
            }
        } catch (Throwable t) {
            // arquivo quebrado: valem os padroes
            LOG.warn("[T14-CENA] cena_dragao.json ilegivel ({}): valem os padroes", t.toString());
            return new CenaDragaoRegras.Config().normalizar();
        }
    }

    /** O {@code cena_dragao.json} de partida. */
    public static String exemplo() {
        // Serializes a normalized default config, which is the same object ler falls back to, so
        // the sample shows every field with its effective value.
        return GSON.toJson(new CenaDragaoRegras.Config().normalizar()) + "\n";
    }

    // ============================================================== Estado

    /** Uma cena em andamento para um jogador. */
    static final class Sessao {
        /**
         * One running scene; SESSOES holds at most one per player UUID, keyed by this field.
         */
        final UUID jogador;
        final String questKey;
        final String dim;
        final int objetivo;
        final CenaDragaoRegras.Roteiro r;
        final BlockPos centro;
        final float yaw;
        final long inicio;
        /**
         * Unique per scene within the server process; it is sent in the start packet and pular
         * ignores any skip request whose seq differs, so a stale request cannot end a newer scene.
         */
        final int seq;
        /**
         * Time of the last phase packet; passoSessao resends when the phase changes or at least
         * 1000 ms have passed since this.
         */
        long ultimoEnvio;
        /**
         * Empty so the first computed phase always differs and gets sent.
         */
        String faseEnviada = "";

        Sessao(UUID jogador, String questKey, int objetivo, CenaDragaoRegras.Roteiro r, String dim,
               BlockPos centro, float yaw, long inicio) {
            this.jogador = jogador;
            this.questKey = questKey;
            this.objetivo = objetivo;
            this.r = r;
            this.dim = dim;
            this.centro = centro;
            this.yaw = yaw;
            this.inicio = inicio;
            this.seq = ++proximoSeq;
        }
    }

    /** O que lembramos de um jogador entre os tiques. */
    static final class Estado {
        long pausaAte;          // cena encerrada/recusada: nao dispara de novo ate aqui
        long ultimaEntrega;     // ultima entrega das esferas que faltavam
        long ultimoAviso;       // anti-flood dos avisos na barra
        final Map<String, Long> perto = new HashMap<>(); // quest -> momento em que chegou ao ponto
        String ultimoTexto = "";
        BlockPos anciao;        // onde o Anciao foi visto por ultimo
        String anciaoDim;
        long ultimoAvisoGrupo;  // anti-flood do aviso de grupo bloqueado na caca

        // Avisos do rito sem Anciao tem repeticao propria, e a posicao serve para saber se o
        // jogador esta parado.
        String ultimoTextoRito = "";
        long ultimoAvisoRito;
        /**
         * NaN until paradoNoChao records a first position for this player.
         */
        double ritoX = Double.NaN;
        double ritoZ = Double.NaN;

        /** Pode ser descartado: pausa vencida e nenhuma entrega nos ultimos 5 min. */
        boolean descartavel(long agora) {
            // With ultimaEntrega left at 0 only the pause matters; example: pausaAte=10000,
            // ultimaEntrega=0, agora=400000 gives true, but a delivery at agora=200000 keeps it
            // until 500000.
            return agora >= pausaAte && agora - ultimaEntrega >= 300_000L;
        }
    }

    /**
     * Active scenes by player UUID; passoSessao, parar and concluir remove entries, so iteration
     * over it works on a copy.
     */
    static final Map<UUID, Sessao> SESSOES = new HashMap<>();
    /**
     * Remembered per-player data; it outlives a scene and is discarded by saiu or podar only when
     * descartavel says so.
     */
    static final Map<UUID, Estado> ESTADOS = new HashMap<>();
    /**
     * Server tick counter that spaces out the periodic work; parou resets it.
     */
    private static long tique;
    /**
     * Config object last broadcast; since cfg returns a new object after each reload, an identity
     * mismatch means a reload happened.
     */
    private static CenaDragaoRegras.Config sincronizada;
    /**
     * Source of Sessao.seq, incremented in the Sessao constructor.
     */
    private static int proximoSeq;

    /** O que mandamos do "sem Anciao" na ultima sincronia; se mudar, todos recebem a config de novo. */
    private static Boolean semAnciaoEnviado;

    /** Intervalo de reaviso do rito sem Anciao (ms). */
    static final long SEM_ANCIAO_AVISO_MS = 60_000L;

    /**
     * Movement threshold for the still check, in the same units as the player's x and z;
     * paradoNoChao passes the same 0.6 to parado.
     */
    static final double SEM_ANCIAO_PARADO = 0.6;

    /** Perguntamos ao NpcsSagaServico pelo Anciao no maximo a cada 2s e reaproveitamos a resposta. */
    static long anciaoConferidoEm;
    /**
     * Cached answer of the last NpcsSagaServico.haFonte call, valid while anciaoConferidoEm is
     * under 2 s old.
     */
    private static boolean anciaoVisto;

    /** CompoundTag do PlayerPersisted que guarda a mascara de cada caca (modo colecao). */
    static final String NBT_CACA = "dmzCacaEsferas";

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private CenaDragao() {}

    /** Se este jogador esta numa cena agora. */
    public static boolean emCena(UUID jogador) {
        // A null UUID is treated as not in a scene instead of reaching the map lookup.
        return jogador != null && SESSOES.containsKey(jogador);
    }

    // ============================================================== Tique

    /** Servidor: sessoes a cada tique, jogadores a cada 10, sincronia e caca a cada 100, poda a cada 1200. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        // Ignoring the START phase makes each server tick count once.
        if (evento.phase != TickEvent.Phase.END) return;
        MinecraftServer servidor = evento.getServer();
        tique += 1L;
        long agora = System.currentTimeMillis();
        try {
            if (!SESSOES.isEmpty()) {
                // Iterates a copy because passoSessao can remove the session it is handling
                // through parar or concluir.
                for (Sessao s : List.copyOf(SESSOES.values())) passoSessao(servidor, s, agora);
            }
            // Each player is handled in its own try so one failure does not skip the rest of the
            // list.
            if (tique % 10L == 0L) {
                for (ServerPlayer sp : servidor.m_6846_().m_11314_()) {
                    try { passoJogador(sp, agora); } catch (Throwable t) {
                        LOG.debug("[T14-CENA] passo: {}", t.toString());
                    }
                }
            }
            // Every 100 ticks the config is checked and resent, and the hunt is counted.
            if (tique % 100L == 0L) {
                CenaDragaoRegras.Config c = cfg();
                // O estado do rito sem Anciao muda sozinho, por isso tambem entra na comparacao.
                boolean semAnciao = ritoSemAnciao(c);
                // Clients are resent the config when it was reloaded, when nothing was sent yet
                // since start, or when the no-elder rite state flipped, which can happen without
                // any config change because the elder may spawn or vanish.
                if (c != sincronizada || semAnciaoEnviado == null
                        || semAnciaoEnviado.booleanValue() != semAnciao) {
                    sincronizada = c;
                    semAnciaoEnviado = semAnciao;
                    for (ServerPlayer p : servidor.m_6846_().m_11314_()) enviarCfg(p, c);
                }
                // With the core active the hunt goes through ManagedDragonMissao; cacaNativa below
                // only counts dragon-ball blocks held in the inventory.
                if (ManagedDragonBridge.active()) {
                    ManagedDragonMissao.cacarTodos(servidor);
                } else {
                    // Sem o core, a caca e' contada aqui pelas esferas na mao.
                    cacaNativa(servidor);
                }
            }
            // Pruning every 1200 ticks removes state of players who left without meeting the
            // discard rule at logout.
            if (tique % 1200L == 0L) podar(servidor, agora);
        } catch (Throwable t) {
            // Any failure in the tick is logged at debug level so it never escapes into the server
            // tick.
            LOG.debug("[T14-CENA] tique: {}", t.toString());
        }
    }

    /**
     * Returns null when the stats capability is absent; callers check for that before use.
     */
    static PlayerQuestData pqd(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).resolve()
                .map(StatsData::getPlayerQuestData).orElse(null);
    }

    /** Confere, para cada cena configurada, se o jogador esta pronto para comecar (circulo ou rito). */
    static void passoJogador(ServerPlayer p, long agora) {
        // Players already in a session are skipped, and m_6084_ must hold, the same check
        // motivoDeParar reports as "morreu".
        if (SESSOES.containsKey(p.m_20148_()) || p.m_5833_() || !p.m_6084_()) return;
        CenaDragaoRegras.Config c = cfg();
        if (!c.ativo) return;
        PlayerQuestData pqd = pqd(p);
        if (pqd == null) return;

        for (Map.Entry<String, String> e : c.cenas.entrySet()) {
            // A scene started by an earlier entry of this loop ends the scan, so at most one scene
            // starts per pass.
            if (SESSOES.containsKey(p.m_20148_())) return; // uma cena acabou de comecar
            String questKey = e.getKey();
            Quest quest = QuestRegistry.getQuest(questKey);
            // summonDaVez yields the index of the quest objective due now, which the code later
            // reads as a DragonSummonObjective; a negative value means this quest is not at that
            // step.
            int i = CenaDragaoRegras.summonDaVez(quest, pqd, questKey);
            if (i < 0) {
                // Nao e' a vez desta missao: esquece o momento em que chegou perto.
                Estado perdeu = ESTADOS.get(p.m_20148_());
                if (perdeu != null) perdeu.perto.remove(questKey);
                continue;
            }
            // Estado is created only once some quest is due, so players without a pending summon
            // leave no entry.
            Estado est = ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado());
            // The config value names the script; an unknown name gives null and that quest is
            // skipped.
            CenaDragaoRegras.Roteiro roteiro = CenaDragaoRegras.roteiro(e.getValue());
            if (roteiro == null) continue;

            // A Porunga script takes the Namek rite path, and any other script takes the ritual
            // circle.
            if (roteiro.porunga()) passoRito(p, c, questKey, i, roteiro, est, agora);
            else passoCirculo(p, c, questKey, i, roteiro, est, agora);
        }
    }

    // ============================================================== Circulo / rito

    /** Um ponto no mundo, com a chave do rotulo do guia. */
    public record Ponto(String dim, double x, double y, double z, String rotulo) {}

    /**
     * O circulo do ritual: o marcador do Shenlong no navio (ou {@code ritual.centro}), senao o NPC
     * instalado do circulo. {@code null} se nenhum existe.
     */
    static Ponto circulo() {
        // With a ship anchor present, the Shenlong marker is used, then the "ritual.centro"
        // marker; if neither resolves to world coordinates, or the ship lookup throws, the
        // installed circle NPC is tried.
        try {
            NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
            if (ancora != null) {
                NavioSagaConfig cfg = NavioSaga.cfg();
                NavioMarcadores.Ponto no = cfg.ponto(cfg.shenlong.marcador);
                if (no == null) no = cfg.ponto("ritual.centro");
                double[] w = ancora.ponto(no);
                if (w != null) return new Ponto(ancora.dimensao(), w[0], w[1], w[2], "dmz.navio.guia.shenlong");
            }
        } catch (Throwable ignored) {
            // navio ausente: tenta o NPC instalado
        }
        return instalado("circulo_ritual", "dmz.cena.guia.circulo");
    }

    /** Onde a Bulma esta: no navio, senao onde foi instalada. {@code null} se em nenhum lugar. */
    static Ponto bulma() {
        // Same fallback order as circulo: the "npc.bulma" ship marker first, then the installed
        // NPC.
        try {
            NavioSagaConfig.Ancora ancora = NavioSaga.ancora();
            if (ancora != null) {
                double[] w = ancora.ponto(NavioSaga.cfg().ponto("npc.bulma"));
                if (w != null) return new Ponto(ancora.dimensao(), w[0], w[1], w[2], "dmz.cena.guia.bulma");
            }
        } catch (Throwable ignored) {
        }
        return instalado("bulma", "dmz.cena.guia.bulma");
    }

    /**
     * The predicate accepts every candidate; a missing placement, a placement without a dimension
     * or any exception all give null.
     */
    private static Ponto instalado(String npc, String rotulo) {
        try {
            NpcsSagaPlacements.Instalado i = NpcsSagaPlacements.ondeInstalado(
                    NpcsSagaConfig.get(), null, npc, (q, ni) -> true);
            if (i == null) return null;
            if (i.lugar().dimensao == null) return null;
            return new Ponto(i.lugar().dimensao, i.npc().x, i.npc().y, i.npc().z, rotulo);
        } catch (Throwable semSchematic) {
            return null;
        }
    }

    static void passoCirculo(ServerPlayer p, CenaDragaoRegras.Config c, String questKey, int i,
                             CenaDragaoRegras.Roteiro roteiro, Estado est, long agora) {
        // Bitmask of the Party Dragon Ball stars found in the inventory, computed from each
        // matching stack.
        int m = mascara(p);
        Ponto circ = circulo();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();

        // Without all seven the arrival time is dropped, the missing balls may be handed out, and
        // a player standing anywhere inside the circle is told how many are missing.
        if (!CenaDragaoRegras.temAs7(m)) {
            est.perto.remove(questKey);
            // Sem as 7: a Bulma (ou a propria cena) pode devolver as que faltam.
            if (c.entregarFaltantes) entregar(p, m, est, agora);
            if (circ != null && circ.dim().equals(dim)
                    && CenaDragaoRegras.noCirculo(c, p.m_20185_() - circ.x(), p.m_20186_() - circ.y(),
                    p.m_20189_() - circ.z()) != CenaDragaoRegras.NoCirculo.FORA) {
                aviso(p, est, agora, Component.m_237110_("dmz.cena.circulo.faltam", CenaDragaoRegras.quantas(m)));
            }
            return;
        }
        // No circle, or a circle in another dimension, cancels any pending arrival.
        if (circ == null || !circ.dim().equals(dim)) {
            est.perto.remove(questKey);
            return;
        }
        // Offsets are relative to the circle point; noCirculo classifies them against the config
        // as FORA, CENTRO or the ready zone.
        CenaDragaoRegras.NoCirculo onde = CenaDragaoRegras.noCirculo(c,
                p.m_20185_() - circ.x(), p.m_20186_() - circ.y(), p.m_20189_() - circ.z());
        if (onde == CenaDragaoRegras.NoCirculo.FORA) {
            est.perto.remove(questKey);
            return;
        }
        // During a pause the arrival time stays as it is, but nothing is shown and nothing starts.
        if (agora < est.pausaAte) return;
        // Standing on the center point is refused with its own message and resets the wait.
        if (onde == CenaDragaoRegras.NoCirculo.CENTRO) {
            est.perto.remove(questKey);
            aviso(p, est, agora, Component.m_237115_("dmz.cena.circulo.centro"));
            return;
        }
        // Another scene for this player or a core ritual nearby resets the wait.
        if (ocupado(p, circ.x(), circ.z())) {
            est.perto.remove(questKey);
            aviso(p, est, agora, Component.m_237115_("dmz.cena.ocupado"));
            return;
        }
        if (grupoBloqueado(p)) {
            est.perto.remove(questKey);
            aviso(p, est, agora, Component.m_237115_("dmz.cena.grupo"));
            return;
        }
        // Primeira chegada marca o momento; a cena comeca depois de esperaMs.
        Long encostou = est.perto.get(questKey);
        if (encostou == null) {
            est.perto.put(questKey, agora);
            aviso(p, est, agora, Component.m_237115_("dmz.cena.circulo.perto"));
            p.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 1.3F);
            return;
        }
        if (agora - encostou < c.esperaMs) return;
        BlockPos centro = BlockPos.m_274561_(circ.x(), circ.y(), circ.z());
        // The yaw comes from the circle center and the player's position and facing, and is sent
        // to the client as the scene's orientation.
        iniciar(p, questKey, i, roteiro, dim, centro,
                CenaDragaoRegras.olhandoPara(circ.x(), circ.z(), p.m_20185_(), p.m_20189_(), p.m_146908_()), agora);
    }

    // ============================================================== Usar a Esfera da Festa

    /** Sem circulo montado, usar uma Esfera da Festa na Terra comeca a cena a frente do jogador. */
    @SubscribeEvent
    public static void usou(PlayerInteractEvent.RightClickItem evento) {
        // Only acts for a ServerPlayer holding a Party Dragon Ball; everything else is ignored.
        if (!(evento.getEntity() instanceof ServerPlayer p) || evento.getLevel().m_5776_()) return;
        try {
            if (!ehEsferaFesta(evento.getItemStack())) return;
            CenaDragaoRegras.Config c = cfg();
            if (!c.ativo || SESSOES.containsKey(p.m_20148_())) return;
            PlayerQuestData pqd = pqd(p);
            if (pqd == null) return;
            long agora = System.currentTimeMillis();
            Estado est = ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado());
            // The first non-Porunga scene whose quest is due decides the outcome; every branch
            // past the turn check returns, so at most one quest is handled per use.
            for (Map.Entry<String, String> e : c.cenas.entrySet()) {
                CenaDragaoRegras.Roteiro roteiro = CenaDragaoRegras.roteiro(e.getValue());
                if (roteiro == null || roteiro.porunga()) continue;
                int i = CenaDragaoRegras.summonDaVez(QuestRegistry.getQuest(e.getKey()), pqd, e.getKey());
                if (i < 0) continue;
                // A built circle takes priority, and the player is told to go there instead of
                // starting a scene in place.
                if (circulo() != null) {
                    // agora=0 makes aviso show the message even when it repeats.
                    aviso(p, est, 0L, Component.m_237115_("dmz.cena.usar.circulo"));
                    return;
                }
                int m = mascara(p);
                if (!CenaDragaoRegras.temAs7(m)) {
                    aviso(p, est, 0L, Component.m_237110_("dmz.cena.circulo.faltam", CenaDragaoRegras.quantas(m)));
                    return;
                }
                String dim = p.m_9236_().m_46472_().m_135782_().toString();
                // Using the ball starts a scene only in the overworld.
                if (!QuestLocationHelper.dimensionMatches(dim, "minecraft:overworld")) {
                    aviso(p, est, 0L, Component.m_237115_("dmz.cena.usar.terra"));
                    return;
                }
                // An active pause silently ignores the use.
                if (agora < est.pausaAte) return;
                BlockPos centro = centroAFrente(p);
                if (centro == null) {
                    aviso(p, est, 0L, Component.m_237115_("dmz.cena.ceu"));
                    return;
                }
                // The +0.5 offsets use the middle of the chosen block as the scene center.
                if (ocupado(p, centro.m_123341_() + 0.5, centro.m_123343_() + 0.5)) {
                    aviso(p, est, 0L, Component.m_237115_("dmz.cena.ocupado"));
                    return;
                }
                if (grupoBloqueado(p)) {
                    aviso(p, est, 0L, Component.m_237115_("dmz.cena.grupo"));
                    return;
                }
                iniciar(p, e.getKey(), i, roteiro, dim, centro,
                        CenaDragaoRegras.olhandoPara(centro.m_123341_() + 0.5, centro.m_123343_() + 0.5,
                                p.m_20185_(), p.m_20189_(), p.m_146908_()), agora);
                return;
            }
        } catch (Throwable t) {
            LOG.debug("[T14-CENA] usou: {}", t.toString());
        }
    }

    // ============================================================== Rito do Porunga

    static void passoRito(ServerPlayer p, CenaDragaoRegras.Config c, String questKey, int i,
                          CenaDragaoRegras.Roteiro roteiro, Estado est, long agora) {
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // Leaving Namek drops any pending arrival for this quest.
        if (!ehNamek(dim)) {
            est.perto.remove(questKey);
            return;
        }
        // The nearest elder within the configured radius, or null.
        MastersEntity anciao = anciaoPerto(p, c.raioAnciao);
        // The second flag counts an elder seen nearby as existing, so the cached world lookup runs
        // only when none is close.
        CenaDragaoRegras.LugarDoRito lugar = CenaDragaoRegras.lugarDoRito(c, anciao != null,
                anciao != null || anciaoNoMundo());
        // When the config needs the elder present and none is near, nothing starts and the wait
        // resets.
        if (lugar == CenaDragaoRegras.LugarDoRito.IR_AO_ANCIAO) {
            est.perto.remove(questKey);
            return;
        }
        // Remembers where the elder was last seen so anciaoLembrado can guide the player back.
        if (anciao != null) {
            est.anciao = anciao.m_20183_();
            est.anciaoDim = dim;
        }
        if (agora < est.pausaAte) return;
        boolean semAnciao = lugar == CenaDragaoRegras.LugarDoRito.SEM_ANCIAO;
        // Sem o Anciao, o rito so comeca com o jogador parado no chao.
        if (semAnciao && !paradoNoChao(p, est)) {
            est.perto.remove(questKey);
            return;
        }
        // Uses the same open-sky test centroAFrente applies to the block above the player's
        // position.
        if (!p.m_284548_().m_45527_(p.m_20183_().m_7494_())) {
            est.perto.remove(questKey);
            avisoDoRito(p, est, agora, semAnciao, Component.m_237115_("dmz.cena.ceu"));
            return;
        }
        if (ocupado(p, p.m_20185_(), p.m_20189_())) {
            est.perto.remove(questKey);
            avisoDoRito(p, est, agora, semAnciao, Component.m_237115_("dmz.cena.ocupado"));
            return;
        }
        if (grupoBloqueado(p)) {
            est.perto.remove(questKey);
            avisoDoRito(p, est, agora, semAnciao, Component.m_237115_("dmz.cena.grupo"));
            return;
        }
        // Arrival works as in passoCirculo: the first pass records the time and shows a message
        // that depends on whether the elder is present.
        Long encostou = est.perto.get(questKey);
        if (encostou == null) {
            est.perto.put(questKey, agora);
            avisoDoRito(p, est, agora, semAnciao,
                    Component.m_237115_(lugar == CenaDragaoRegras.LugarDoRito.ANCIAO ? "dmz.cena.anciao.perto"
                            : "dmz.cena.anciao.ausente"));
            return;
        }
        if (agora - encostou < c.esperaMs) return;
        // A spot ahead of the player is still needed, and if none has open sky the scene does not
        // start.
        BlockPos centro = centroAFrente(p);
        if (centro == null) {
            avisoDoRito(p, est, agora, semAnciao, Component.m_237115_("dmz.cena.ceu"));
            return;
        }
        iniciar(p, questKey, i, roteiro, dim, centro,
                CenaDragaoRegras.olhandoPara(centro.m_123341_() + 0.5, centro.m_123343_() + 0.5, p.m_20185_(),
                        p.m_20189_(), p.m_146908_()), agora);
    }

    /**
     * Rite messages with the elder follow aviso's 3 s rule; without the elder they use their own
     * text and time fields, so the bar messages of the two paths do not throttle each other.
     */
    static void avisoDoRito(ServerPlayer p, Estado est, long agora, boolean semAnciao, Component texto) {
        if (!semAnciao) {
            aviso(p, est, agora, texto);
            return;
        }
        String s = texto.getString();
        // The 60000 ms window matches SEM_ANCIAO_AVISO_MS.
        if (!CenaDragaoRegras.avisarDeNovo(est.ultimoTextoRito, est.ultimoAvisoRito, s, agora, 60000L)) return;
        est.ultimoTextoRito = s;
        est.ultimoAvisoRito = agora;
        p.m_5661_(texto, true);
    }

    /**
     * The position is stored on every call, even when the result is false, so the still test
     * always compares with the previous pass, about 10 ticks earlier.
     */
    static boolean paradoNoChao(ServerPlayer p, Estado est) {
        double x = p.m_20185_();
        double z = p.m_20189_();
        boolean parado = CenaDragaoRegras.parado(est.ritoX, est.ritoZ, x, z, 0.6);
        est.ritoX = x;
        est.ritoZ = z;
        return parado && p.m_20096_() && !p.m_20159_() && !p.m_150110_().f_35935_;
    }

    /**
     * Matched by NPC id on a QuestNPCEntity, not by class name.
     */
    static boolean ehAnciao(Entity entity) {
        return entity instanceof QuestNPCEntity npc && "namek_elder".equals(npc.getNpcId());
    }

    /** O Anciao mais proximo dentro do raio, ou {@code null}. */
    static MastersEntity anciaoPerto(ServerPlayer p, double raio) {
        // Only entities that are MastersEntity and pass ehAnciao are considered; the search box is
        // the player's bounds grown by raio.
        List<MastersEntity> perto = p.m_284548_().m_6443_(MastersEntity.class, p.m_20191_().m_82400_(raio),
                CenaDragao::ehAnciao);
        MastersEntity melhor = null;
        double menor = Double.MAX_VALUE;
        for (MastersEntity e : perto) {
            // d is only compared between candidates and is never returned.
            double d = e.m_20280_(p);
            if (d < menor) {
                menor = d;
                melhor = e;
            }
        }
        return melhor;
    }

    public static boolean ehNamek(String dim) {
        // If the location helper fails at run time or at link time, an exact string match is used
        // instead.
        try {
            return QuestLocationHelper.dimensionMatches(dim, NAMEK);
        } catch (RuntimeException | LinkageError e) {
            return NAMEK.equals(dim);
        }
    }

    /**
     * anciaoConferidoEm=0 means not checked yet, which forces a lookup.
     */
    static boolean anciaoNoMundo() {
        long agora = System.currentTimeMillis();
        if (anciaoConferidoEm != 0L && agora - anciaoConferidoEm < 2000L) return anciaoVisto;
        anciaoConferidoEm = agora;
        try {
            anciaoVisto = NpcsSagaServico.haFonte(NAMEK, "namek_elder");
        } catch (RuntimeException | LinkageError e) {
            // A failed lookup counts as the elder being present, so the no-elder rite is not
            // enabled by an error.
            anciaoVisto = true;
        }
        return anciaoVisto;
    }

    public static boolean ritoSemAnciao(CenaDragaoRegras.Config c) {
        // True only when scenes are on, the config allows the rite without the elder, and none
        // exists on Namek.
        return c != null && c.ativo && c.semAnciao && !anciaoNoMundo();
    }

    static Ponto anciaoInstalado() {
        return instalado("namek_elder", "dmz.cena.guia.anciao");
    }

    /**
     * A failure of the party check counts as not blocked, so scenes still run.
     */
    static boolean grupoBloqueado(ServerPlayer p) {
        try {
            return !PartyManager.progressionAllowed(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Rebuilds a guide point from the last sighting, taking x and z from the middle of the block;
     * null if the elder was never seen.
     */
    static Ponto anciaoLembrado(ServerPlayer p) {
        Estado est = ESTADOS.get(p.m_20148_());
        if (est != null && est.anciao != null && est.anciaoDim != null) {
            return new Ponto(est.anciaoDim, est.anciao.m_123341_() + 0.5, est.anciao.m_123342_(),
                    est.anciao.m_123343_() + 0.5, "dmz.cena.guia.anciao");
        }
        return null;
    }

    /** Falar com o Anciao grava onde ele esta. */
    @SubscribeEvent
    public static void falou(PlayerInteractEvent.EntityInteract evento) {
        // Only interactions of a server player with the Namek elder are recorded.
        if (!(evento.getEntity() instanceof ServerPlayer p) || !ehAnciao(evento.getTarget())) return;
        Estado est = ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado());
        est.anciao = evento.getTarget().m_20183_();
        est.anciaoDim = p.m_9236_().m_46472_().m_135782_().toString();
    }

    /** Um ponto no chao a frente do jogador (tentando outras direcoes), com ceu aberto; ou {@code null}. */
    static BlockPos centroAFrente(ServerPlayer p) {
        // Tries directions around the player's yaw in the order 0, ±45, ±90, ±135 and 180 degrees,
        // each 4.5 blocks away, and returns the first ground block with open sky above it.
        ServerLevel level = p.m_284548_();
        for (float desvio : new float[]{0.0F, 45.0F, -45.0F, 90.0F, -90.0F, 135.0F, -135.0F, 180.0F}) {
            double[] w = CenaDragaoRegras.aFrente(p.m_20185_(), p.m_20189_(), p.m_146908_() + desvio, 4.5);
            int x = (int) Math.floor(w[0]);
            int z = (int) Math.floor(w[1]);
            // Surface height of the column, ignoring leaves.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Example: player at y=64 and column top at y=70 gives a difference of 6, which is
            // over 4, so that direction is skipped.
            if (Math.abs(y - p.m_20186_()) > 4.0) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_45527_(pos.m_7494_())) return pos;
        }
        return null;
    }

    /** Outra cena com o jogador, ou um ritual do core por perto. */
    static boolean ocupado(ServerPlayer p, double x, double z) {
        // Boss fights, transformation cinematics and the Christmas show each block a scene;
        // failures of those services are ignored.
        try {
            if (BossFightService.emCena(p)) return true;
            if (TransformacaoCinematicService.emCena(p)) return true;
            if (NatalShowApi.emShow(p)) return true;
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // A core dragon ritual within 320 blocks of the point also counts as busy, checked
            // only when the core bridge is active.
            return ManagedDragonBridge.active()
                    && ManagedDragonMissao.ritualPerto(p.m_9236_().m_46472_().m_135782_().toString(), x, z, 320.0);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // ============================================================== Sessao

    static void iniciar(ServerPlayer p, String questKey, int i, CenaDragaoRegras.Roteiro roteiro, String dim,
                        BlockPos centro, float yaw, long agora) {
        // The session is registered first so emCena reports true as soon as the start packets go
        // out.
        Sessao s = new Sessao(p.m_20148_(), questKey, i, roteiro, dim, centro, yaw, agora);
        SESSOES.put(p.m_20148_(), s);
        // Pending arrivals for every quest are cleared so no second scene can begin right after
        // this one.
        ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado()).perto.clear();
        JsonObject jo = new JsonObject();
        jo.addProperty("etapa", "inicio");
        jo.addProperty("cena", roteiro.id());
        jo.addProperty("dim", dim);
        jo.addProperty("x", centro.m_123341_());
        jo.addProperty("y", centro.m_123342_());
        jo.addProperty("z", centro.m_123343_());
        jo.addProperty("yaw", yaw);
        jo.addProperty("esferas", roteiro.esferas());
        jo.addProperty("seq", s.seq);
        // Saga-engine message kind 22 carries every scene step (inicio, parou, adeus, cfg, caca);
        // this one includes seq for skip requests.
        SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 22, jo));
        // The dragon packet starts in the RITUAL phase with zero elapsed time.
        enviar(p, s, "RITUAL", 0L, agora);
        LOG.info("[T14-CENA] {} comecou a cena {} ({}) em {} {} {} {}",
                p.m_36316_().getName(), roteiro.id(), questKey, dim, centro.m_123341_(),
                centro.m_123342_(), centro.m_123343_());
    }

    static void enviar(ServerPlayer p, Sessao s, String fase, long decorrido, long agora) {
        // CONFIRMED and INTERRUPTED end the scene on the client, so their elapsed time is sent as
        // 0.
        NetworkHandler.sendToPlayer(new ManagedDragonS2C(s.dim, s.centro,
                !fase.equals("CONFIRMED") && !fase.equals("INTERRUPTED") ? decorrido : 0L, fase,
                s.yaw, p.m_19879_()), p);
        s.ultimoEnvio = agora;
        s.faseEnviada = fase;
    }

    static void passoSessao(MinecraftServer servidor, Sessao s, long agora) {
        // The player is looked up by UUID each tick and may be null after leaving; motivoDeParar
        // handles that first.
        ServerPlayer p = servidor.m_6846_().m_11259_(s.jogador);
        CenaDragaoRegras.Config c = cfg();
        // The costlier core-ritual check runs only every 20 ticks.
        String motivo = motivoDeParar(s, p, c, tique % 20L == 0L);
        if (motivo != null) {
            parar(s, p, motivo, agora);
            return;
        }
        long decorrido = agora - s.inicio;
        // The phase follows from the script and the elapsed time; CONFIRMED means the script has
        // run out.
        String fase = CenaDragaoRegras.fase(s.r, decorrido);
        if ("CONFIRMED".equals(fase)) {
            concluir(s, p, c, agora, false);
            return;
        }
        // Example: phase unchanged and last packet 1200 ms ago, so it is resent; at 800 ms it
        // waits.
        if (!fase.equals(s.faseEnviada) || agora - s.ultimoEnvio >= 1000L) {
            enviar(p, s, fase, decorrido, agora);
        }
    }

    /**
     * Checks run in order and the first failing one names the reason, so the null player check
     * must stay first because the later checks dereference p.
     */
    static String motivoDeParar(Sessao s, ServerPlayer p, CenaDragaoRegras.Config c, boolean conferirRitual) {
        if (p == null || p.m_213877_()) return "saiu";
        if (!p.m_6084_()) return "morreu";
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(s.dim)) return "dimensao";
        // Horizontal distance from the middle of the center block; vertical movement never aborts
        // the scene.
        if (Math.hypot(p.m_20185_() - (s.centro.m_123341_() + 0.5),
                p.m_20189_() - (s.centro.m_123343_() + 0.5)) > c.abortaRaio) return "longe";
        if (!c.ativo) return "desligada";
        PlayerQuestData pqd = pqd(p);
        // Stops once the quest's due objective is no longer the one this scene was started for,
        // for example after it was completed elsewhere.
        if (CenaDragaoRegras.summonDaVez(QuestRegistry.getQuest(s.questKey), pqd, s.questKey) != s.objetivo) {
            return "missao";
        }
        if (conferirRitual && ocupadoPorRitual(s)) return "ritual";
        return null;
    }

    private static boolean ocupadoPorRitual(Sessao s) {
        try {
            return ManagedDragonBridge.active() && ManagedDragonMissao.ritualPerto(s.dim,
                    s.centro.m_123341_() + 0.5, s.centro.m_123343_() + 0.5, 320.0);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static void parar(Sessao s, ServerPlayer p, String motivo, long agora) {
        // Removed before anything is sent, so a failure while notifying cannot leave the session
        // running.
        SESSOES.remove(s.jogador);
        Estado est = ESTADOS.computeIfAbsent(s.jogador, u -> new Estado());
        // The pause keeps passoJogador and usou from starting another scene right away.
        est.pausaAte = agora + cfg().pausaMs;
        est.perto.clear();
        if (p != null && !p.m_213877_()) {
            enviar(p, s, "INTERRUPTED", 0L, agora);
            JsonObject jo = new JsonObject();
            jo.addProperty("etapa", "parou");
            jo.addProperty("cena", s.r.id());
            SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 22, jo));
            // Stops caused by the quest moving on or by scenes being turned off end quietly,
            // without the interruption message.
            if (!"missao".equals(motivo) && !"desligada".equals(motivo)) {
                p.m_213846_(Component.m_237115_("dmz.cena.interrompida"));
            }
        }
        LOG.info("[T14-CENA] cena {} de {} interrompida ({})",
                s.r.id(), p == null ? s.jogador : p.m_36316_().getName(), motivo);
    }

    // ============================================================== Pulo

    /** Pedido de pular a cena (Shift); so vale para a sessao atual e depois do tempo permitido. */
    public static void pular(ServerPlayer p, int seq) {
        // The seq must match the running session; podePular then applies the config's skip rules
        // to the elapsed time.
        if (p == null) return;
        try {
            Sessao s = SESSOES.get(p.m_20148_());
            if (s == null || s.seq != seq) return;
            CenaDragaoRegras.Config c = cfg();
            long agora = System.currentTimeMillis();
            if (!CenaDragaoRegras.podePular(c, s.r, agora - s.inicio)) return;
            // The stop checks run again, including the ritual check, so a skip cannot complete a
            // scene that should have stopped.
            String motivo = motivoDeParar(s, p, c, true);
            if (motivo != null) {
                parar(s, p, motivo, agora);
                return;
            }
            concluir(s, p, c, agora, true);
        } catch (Throwable t) {
            LOG.debug("[T14-CENA] pular: {}", t.toString());
        }
    }

    /** Fim da cena: credita o DRAGON_SUMMON e, se o objetivo andou, trata as esferas. */
    static void concluir(Sessao s, ServerPlayer p, CenaDragaoRegras.Config c, long agora, boolean pulou) {
        // The session is closed and CONFIRMED sent before crediting, so the credit path sees the
        // player as no longer in a scene.
        SESSOES.remove(s.jogador);
        enviar(p, s, "CONFIRMED", 0L, agora);
        JsonObject jo = new JsonObject();
        jo.addProperty("etapa", "adeus");
        jo.addProperty("cena", s.r.id());
        if (pulou) jo.addProperty("pulou", true);
        SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 22, jo));
        Quest quest = QuestRegistry.getQuest(s.questKey);
        PlayerQuestData pqd = pqd(p);
        // The due index is computed again because the quest may have moved while the scene ran; it
        // must still point at a DragonSummonObjective.
        int i = CenaDragaoRegras.summonDaVez(quest, pqd, s.questKey);
        if (i < 0 || !(quest.getObjectives().get(i) instanceof DragonSummonObjective objetivo)) return;
        String[] dc = CenaDragaoRegras.dragaoEConjunto(objetivo);
        String questKey = s.questKey;
        // Credit goes through the normal summon path, filtered to this quest key only.
        QuestEvents.creditDragonSummon(p, q -> q.equals(questKey), evento(p, dc[0], dc[1], s.centro));
        // Progress is detected by the due objective changing after the credit, since the credit
        // path returns no result here.
        boolean andou = CenaDragaoRegras.summonDaVez(quest, pqd, s.questKey) != i;
        boolean ehMissao = EsferasMissao.ehMissao(c, s.questKey);
        if (andou && ehMissao) EsferasMissao.limpar(p, s.questKey);
        // For scenes run with Party Dragon Balls, the seven are taken away only when
        // consumirEsferas is set; otherwise the player is told they came back.
        if (andou && !ehMissao && "festa".equals(s.r.esferas())) {
            if (c.consumirEsferas) {
                tirarAs7(p);
            } else {
                p.m_213846_(Component.m_237115_("dmz.cena.esferas.voltaram"));
            }
        }
        if (!andou) {
            // No progress sets a separate pause and explains whether the party blocked it or the
            // objective simply did not advance.
            ESTADOS.computeIfAbsent(s.jogador, u -> new Estado()).pausaAte = agora + c.pausaSemCreditoMs;
            p.m_213846_(Component.m_237115_(grupoBloqueado(p) ? "dmz.cena.grupo" : "dmz.cena.sem_credito"));
        }
        LOG.info("[T14-CENA] {} concluiu a cena {} ({}){}: {}",
                p.m_36316_().getName(), s.r.id(), s.questKey,
                pulou ? " pulada com Shift" : "", andou ? "objetivo DRAGON_SUMMON concluido" : "o objetivo nao andou");
    }

    /** O evento de invocacao; sem definicao registrada, usa uma minima com os mesmos ids. */
    static DMZEvent.DragonSummonedEvent evento(ServerPlayer p, String dragao, String conjunto, BlockPos pos) {
        // Unknown ids or a failing lookup give minimal definitions that carry the same dragon and
        // set ids, so the event can still be built.
        DragonDefinition def = null;
        DragonBallSetDefinition set = null;
        try {
            def = DragonBallDefinitions.getDragon(dragao);
            set = DragonBallDefinitions.getBallSet(conjunto);
        } catch (Throwable ignored) {
        }
        if (def == null) def = new DragonDefinition(dragao, "", 1.0F, 1.0F, Set.of(), conjunto, "", 0);
        if (set == null) set = new DragonBallSetDefinition(conjunto, Set.of(), () -> 0, () -> 0, 0, Map.of());
        return new DMZEvent.DragonSummonedEvent(p, p.m_284548_(), pos, def, set, List.of());
    }

    // ============================================================== Esferas da Festa

    static boolean ehEsferaFesta(ItemStack st) {
        // Matched by the item's registry key as a string, so an item without a key never matches.
        return st != null && !st.m_41619_()
                && "dragonminez:esfera_festa".equals(String.valueOf(ForgeRegistries.ITEMS.getKey(st.m_41720_())));
    }

    /** Mascara das 7 a partir das Esferas da Festa na mochila. */
    static int mascara(ServerPlayer p) {
        // Adds one star value per matching stack, whatever the stack count;
        // CenaDragaoRegras.mascara turns the list into the bitmask.
        List<Integer> estrelas = new ArrayList<>();
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (ehEsferaFesta(st)) estrelas.add(EsferaDaFesta.estrelas(st));
        }
        return CenaDragaoRegras.mascara(estrelas);
    }

    /** Tira uma esfera de cada estrela (1 a 7) da mochila. */
    static void tirarAs7(ServerPlayer p) {
        // Takes one item from the first stack found for each star from 1 to 7; repeated or
        // out-of-range stars are skipped, and the loop ends once seven are taken.
        Set<Integer> tiradas = new HashSet<>();
        for (int i = 0; i < p.m_150109_().m_6643_() && tiradas.size() < 7; i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (!ehEsferaFesta(st)) continue;
            int e = EsferaDaFesta.estrelas(st);
            if (e < 1 || e > 7 || !tiradas.add(e)) continue;
            st.m_41774_(1);
        }
        p.m_150109_().m_6596_();
    }

    /**
     * Devolve as Esferas da Festa que faltam: perto da Bulma (a cada 30s), ou, sem Bulma no mundo,
     * no maximo a cada 5 min.
     */
    static void entregar(ServerPlayer p, int m, Estado est, long agora) {
        // Deliveries are at least 30 s apart in any case.
        if (agora - est.ultimaEntrega < 30_000L) return;
        Ponto bulma = bulma();
        if (bulma != null) {
            if (!bulma.dim().equals(p.m_9236_().m_46472_().m_135782_().toString())) return;
            // The player must be within 5 blocks of Bulma horizontally and 4 vertically.
            if (Math.hypot(p.m_20185_() - bulma.x(), p.m_20189_() - bulma.z()) > 5.0
                    || Math.abs(p.m_20186_() - bulma.y()) > 4.0) return;
            // Nothing handed out, for example when every missing ball is empty, means no
            // timestamp, message or sound.
            if (darFaltantes(p, m) == 0) return;
            est.ultimaEntrega = agora;
            p.m_213846_(Component.m_237115_("dmz.cena.esferas.bulma"));
        } else {
            // Without Bulma the first delivery is immediate because ultimaEntrega starts at 0;
            // after that one comes at most every 5 minutes, for example a delivery at t=0 blocks
            // until t=300000.
            if (est.ultimaEntrega > 0L && agora - est.ultimaEntrega < 300_000L) return;
            if (darFaltantes(p, m) == 0) return;
            est.ultimaEntrega = agora;
            p.m_213846_(Component.m_237115_("dmz.cena.esferas.entregues"));
        }
        p.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8F, 1.0F);
        LOG.info("[T14-CENA] {} recebeu as Esferas da Festa que faltavam ({})", p.m_36316_().getName(),
                bulma != null ? "Bulma" : "a cena");
    }

    /** Da uma esfera por estrela que falta; retorna quantas deu. */
    static int darFaltantes(ServerPlayer p, int m) {
        int deu = 0;
        // An empty stack from EsferaDaFesta.com is skipped and not counted; a full inventory drops
        // the ball at the player's feet and still counts it.
        for (int e : CenaDragaoRegras.faltando(m)) {
            ItemStack esfera = EsferaDaFesta.com(e);
            if (esfera.m_41619_()) continue;
            if (!p.m_150109_().m_36054_(esfera)) p.m_36176_(esfera, false); // mochila cheia: cai aos pes
            deu++;
        }
        p.m_150109_().m_6596_();
        return deu;
    }

    // ============================================================== Caca

    static int mascaraCaca(ServerPlayer p, String questKey) {
        // The per-quest masks sit in a compound inside "PlayerPersisted"; a missing container or
        // key reads as 0.
        CompoundTag dados = p.getPersistentData();
        if (!dados.m_128441_("PlayerPersisted")) return 0;
        return dados.m_128469_("PlayerPersisted").m_128469_(NBT_CACA).m_128451_(questKey);
    }

    static void gravarCaca(ServerPlayer p, String questKey, int m) {
        CompoundTag dados = p.getPersistentData();
        CompoundTag persistido = dados.m_128469_("PlayerPersisted");
        CompoundTag caca = persistido.m_128469_(NBT_CACA);
        // A zero mask removes the key, and an empty hunt compound is removed, so finished hunts
        // leave no data behind.
        if (m == 0) {
            caca.m_128473_(questKey);
        } else {
            caca.m_128405_(questKey, m);
        }
        if (caca.m_128456_()) {
            persistido.m_128473_(NBT_CACA);
        } else {
            persistido.m_128365_(NBT_CACA, caca);
        }
        // Writing the compounds back makes the change stick even when "PlayerPersisted" or the
        // hunt compound did not exist yet.
        dados.m_128365_("PlayerPersisted", persistido);
    }

    /** Sem o core: conta a caca pelas esferas nativas na mochila de cada jogador. */
    static void cacaNativa(MinecraftServer servidor) {
        CenaDragaoRegras.Config c = cfg();
        // Runs only with the hunt enabled and counting by balls held in hand.
        if (!c.caca.ativo || !c.caca.naMao) return;
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            try {
                PlayerQuestData pqd = pqd(p);
                if (pqd == null) continue;
                // Quests sharing a ball set are gathered into one set, so each set is counted once
                // per player per pass.
                Set<String> conjuntos = new HashSet<>();
                for (String q : c.caca.missoes) {
                    if (!CenaDragaoRegras.ehCaca(c, q)) continue;
                    Quest quest = QuestRegistry.getQuest(q);
                    int i = CenaDragaoRegras.summonDaVez(quest, pqd, q);
                    if (i >= 0 && quest.getObjectives().get(i) instanceof DragonSummonObjective objetivo) {
                        conjuntos.add(CenaDragaoRegras.dragaoEConjunto(objetivo)[1]);
                    }
                }
                for (String conjunto : conjuntos) cacaPasso(p, conjunto, mascaraNativa(p, conjunto), "mao");
            } catch (Throwable t) {
                LOG.debug("[T14-CACA] caca nativa: {}", t.toString());
            }
        }
    }

    /** Mascara das esferas do conjunto que estao na mochila (como blocos). */
    static int mascaraNativa(ServerPlayer p, String conjunto) {
        // Unknown set gives 0; otherwise every block item in the inventory that maps to a star of
        // this set adds that star.
        DragonBallSetDefinition def = DragonBallDefinitions.getBallSet(conjunto);
        if (def == null) return 0;
        List<Integer> estrelas = new ArrayList<>();
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (!st.m_41619_() && st.m_41720_() instanceof BlockItem bloco) {
                Integer estrela = def.getStarForBlock(bloco.m_40614_());
                if (estrela != null) estrelas.add(estrela);
            }
        }
        return CenaDragaoRegras.mascara(estrelas);
    }

    /** Um passo da caca de um conjunto; retorna quantas missoes andaram. */
    public static int cacaPasso(ServerPlayer p, String conjunto, int m, String origem) {
        CenaDragaoRegras.Config c = cfg();
        if (p == null || !c.caca.ativo) return 0;
        PlayerQuestData pqd = pqd(p);
        if (pqd == null) return 0;
        int andaram = 0;
        // Each hunt quest that is due and whose summon uses this set is stepped; others are
        // skipped.
        for (String q : c.caca.missoes) {
            if (!CenaDragaoRegras.ehCaca(c, q)) continue;
            Quest quest = QuestRegistry.getQuest(q);
            int i = CenaDragaoRegras.summonDaVez(quest, pqd, q);
            if (i < 0 || !(quest.getObjectives().get(i) instanceof DragonSummonObjective objetivo)) continue;
            String[] dc = CenaDragaoRegras.dragaoEConjunto(objetivo);
            if (!dc[1].equals(conjunto)) continue;
            // In "juntas" mode every pass starts from an empty mask, so only the current inventory
            // counts; other modes build on the stored mask.
            int antes = "juntas".equals(c.caca.modo) ? 0 : mascaraCaca(p, q);
            CenaDragaoRegras.PassoCaca passo = CenaDragaoRegras.cacaPasso(c.caca.modo, antes, m);
            // In "colecao" mode a changed mask is stored and sent to the client before checking
            // for completion.
            if ("colecao".equals(c.caca.modo) && passo.mascara() != antes) {
                gravarCaca(p, q, passo.mascara());
                enviarCaca(p, q, passo.mascara());
                if (!passo.conclui()) {
                    // estrela recem-marcada
                    int estrela = Integer.numberOfTrailingZeros(passo.mascara() & ~antes) + 1;
                    p.m_5661_(Component.m_237110_("dmz.dragao.caca.marcou",
                            Component.m_237110_(estrela == 1 ? "dmz.dragao.caca.estrela"
                                    : "dmz.dragao.caca.estrelas", estrela),
                            CenaDragaoRegras.quantas(passo.mascara()), Component.m_237115_(quest.getTitle())), true);
                    p.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.6F);
                }
            }
            // Only a completed hunt goes on to the group check and the credit.
            if (!passo.conclui()) continue;
            // A blocked party leaves the mask in place and shows a throttled warning instead of
            // crediting.
            if (grupoBloqueado(p)) {
                avisoGrupo(p, c, quest);
                continue;
            }
            QuestEvents.creditDragonSummon(p, k -> k.equals(q), evento(p, dc[0], dc[1], p.m_20183_()));
            // If the due objective did not move, the credit did not land and the stored mask is
            // kept.
            if (CenaDragaoRegras.summonDaVez(quest, pqd, q) == i) continue;
            andaram++;
            // Completion resets the stored mask to 0 and tells the client.
            gravarCaca(p, q, 0);
            enviarCaca(p, q, 0);
            p.m_213846_(Component.m_237110_("gt_saga:31".equals(q) ? "dmz.dragao.caca.gt31"
                    : "dmz.dragao.caca.reuniu", Component.m_237115_(quest.getTitle())));
            LOG.info("[T14-CACA] {} reuniu as 7 Esferas ({}, {}, modo {}): {} andou",
                    p.m_36316_().getName(), conjunto, origem, c.caca.modo, q);
        }
        // One sound plays for the whole pass, however many quests advanced.
        if (andaram > 0) p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
        return andaram;
    }

    static void avisoGrupo(ServerPlayer p, CenaDragaoRegras.Config c, Quest quest) {
        long agora = System.currentTimeMillis();
        Estado est = ESTADOS.computeIfAbsent(p.m_20148_(), u -> new Estado());
        // The first warning always shows; after that at most one per avisoGrupoMs.
        if (est.ultimoAvisoGrupo > 0L && agora - est.ultimoAvisoGrupo < c.avisoGrupoMs) return;
        est.ultimoAvisoGrupo = agora;
        p.m_213846_(Component.m_237110_("dmz.dragao.caca.grupo", Component.m_237115_(quest.getTitle())));
    }

    /** Aviso na barra; o mesmo texto nao se repete em menos de 3s (agora 0 sempre avisa). */
    static void aviso(ServerPlayer p, Estado est, long agora, Component texto) {
        String s = texto.getString();
        // Example: the same text at t=1000 and t=3500 is suppressed, at t=4100 it shows again; a
        // different text, or agora=0, always shows.
        if (agora > 0 && s.equals(est.ultimoTexto) && agora - est.ultimoAviso < 3000L) return;
        est.ultimoTexto = s;
        est.ultimoAviso = agora;
        p.m_5661_(texto, true);
    }

    // ============================================================== Sincronia com o cliente

    static void enviarCfg(ServerPlayer p, CenaDragaoRegras.Config c) {
        var jo = new JsonObject();
        jo.addProperty("etapa", "cfg");
        jo.addProperty("cenas", c.ativo);
        jo.addProperty("caca", c.caca.ativo);
        jo.addProperty("modo", c.caca.modo);
        jo.addProperty("core", ManagedDragonBridge.active());
        jo.addProperty("circulo", circulo() != null);
        jo.addProperty("pular", c.pular);
        jo.addProperty("pularAposMs", c.pularAposMs);
        jo.addProperty("semAnciao", ritoSemAnciao(c));
        var cenasJson = new JsonObject();
        for (Map.Entry<String, String> e : c.cenas.entrySet()) cenasJson.addProperty(e.getKey(), e.getValue());
        jo.add("missoesCena", cenasJson);
        var cacaJson = new JsonArray();
        // When the hunt is off every listed quest is sent; when on, only quests that ehCaca
        // accepts.
        for (String q : c.caca.missoes) {
            if (CenaDragaoRegras.ehCaca(c, q) || !c.caca.ativo) cacaJson.add(q);
        }
        jo.add("missoesCaca", cacaJson);
        var esferaJson = new JsonObject();
        // Quest ball entries are sent only when that feature is active, otherwise an empty object.
        if (c.esferasMissao.ativo) {
            for (Map.Entry<String, String> e : c.esferasMissao.missoes.entrySet()) {
                esferaJson.addProperty(e.getKey(), e.getValue());
            }
        }
        jo.add("missoesEsferas", esferaJson);
        SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 22, jo));
    }

    /** Manda a mascara da caca de uma missao ao jogador. */
    static void enviarCaca(ServerPlayer p, String questKey, int m) {
        var jo = new JsonObject();
        jo.addProperty("etapa", "caca");
        jo.addProperty("quest", questKey);
        jo.addProperty("m", m);
        SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 22, jo));
    }

    /** Jogador que entra recebe a config e, no modo colecao, a mascara guardada de cada caca. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        // Any failure while sending the login data is ignored so login is not affected.
        if (!(evento.getEntity() instanceof ServerPlayer p)) return;
        try {
            CenaDragaoRegras.Config c = cfg();
            enviarCfg(p, c);
            // Only the collection mode keeps masks between sessions, so only it replays them,
            // skipping quests with mask 0.
            if (c.caca.ativo && "colecao".equals(c.caca.modo)) {
                for (String q : c.caca.missoes) {
                    int m = mascaraCaca(p, q);
                    if (m != 0) enviarCaca(p, q, m);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * On logout the pending arrivals are dropped; the Estado is removed now only when no session
     * exists and it is already discardable, and otherwise podar handles it later.
     */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        UUID u = evento.getEntity().m_20148_();
        Estado est = ESTADOS.get(u);
        if (est == null) return;
        est.perto.clear();
        if (!SESSOES.containsKey(u) && est.descartavel(System.currentTimeMillis())) ESTADOS.remove(u);
    }

    /** Descarta o estado de jogadores offline, sem sessao e sem nada pendente. */
    static void podar(MinecraftServer servidor, long agora) {
        if (ESTADOS.isEmpty()) return;
        // An entry goes only when the player has no session, is not in the server's player list
        // and descartavel holds.
        ESTADOS.entrySet().removeIf(e -> !SESSOES.containsKey(e.getKey())
                && servidor.m_6846_().m_11259_(e.getKey()) == null && e.getValue().descartavel(agora));
    }

    /**
     * Resets the shared static state when the server stops so a later server start in the same
     * process begins with no sessions, tick count or sync history.
     */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        SESSOES.clear();
        ESTADOS.clear();
        tique = 0L;
        sincronizada = null;
        semAnciaoEnviado = null;
        anciaoConferidoEm = 0L;
    }
}
