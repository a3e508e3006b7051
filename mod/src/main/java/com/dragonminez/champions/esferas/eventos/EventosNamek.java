package com.dragonminez.champions.esferas.eventos;

import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.api.ChampionsWaypointApi;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.api.waypoint.WaypointOptions;
import com.dbchampions.core.api.waypoint.WaypointPresentation;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.common.init.MainEntities;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os eventos do Shenlong no Namekusei: {@value #COLINA}, {@value #FALSAS} e {@value #GINYU}.
 * Registra os efeitos de desejo no Core, roda o evento ativo a cada tick, paga as recompensas
 * pelo Core e guarda o estado em disco.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EventosNamek {
    private EventosNamek() {}

    /** O planeta: a dimensão Namekusei do DMZ. */
    public static final ResourceKey<Level> NAMEK = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("dragonminez", "namek"));
    public static final String COLINA = "namek_hill";
    public static final String FALSAS = "namek_fake_balls";
    public static final String GINYU = "ginyu_hunt";

    static final String TAG = "dmz_evento_namek";
    static final String NS = "dmz_eventos_namek";
    static final Gson GSON = new Gson();
    static MinecraftServer servidor;
    static Evento atual;
    static UUID criando;
    static final List<Pagamento> pendentes = new ArrayList<>();
    private static long ultimoSalvar;
    private static long ultimoPagar;
    /** Atraso dos títulos de evento nascidos dentro da entrega de um desejo. */
    static final long ESPERA_TITULO_DESEJO_MS = 8500L;

    record TituloAdiado(ServerPlayer p, Component titulo, Component sub, long quando) {}

    /** Crédito pelo Core; devolve APPLIED, RETRY ou UNCERTAIN. */
    public interface Pagador {
        String creditar(UUID operacao, UUID jogador, String recurso, String quantia);
    }

    /** Títulos nascidos dentro de uma entrega de desejo, esperando a hora de sair. */
    static final List<TituloAdiado> titulosAdiados = new ArrayList<>();
    private static boolean entregandoDesejo;

    /** Um crédito a fazer, identificado pela operação. */
    record Pagamento(UUID operacao, UUID jogador, String recurso, String quantia) {}

    // === costuras de teste ===
    public static Function<ServerLevel, List<ServerPlayer>> jogadores = ServerLevel::m_6907_;
    public static Function<UUID, UUID> claDe = EventosNamek::claCore;
    /** Tempo de membro no clã pelo Core; negativo = sem resposta. */
    public static ToLongFunction<UUID> membroHa = EventosNamek::membroCore;
    /** IP do jogador para a regra anti-alt da Colina. */
    public static Function<ServerPlayer, String> ipDe = EventosNamek::ipReal;
    public static Pagador pagador = EventosNamek::pagarCore;
    public static LongSupplier relogio = System::currentTimeMillis;
    /** Desliga a escrita em disco nos testes. */
    public static boolean salvarEmDisco = true;
    /**
     * Modo manual: o tick do servidor não avança os eventos e os títulos não são adiados.
     */
    public static boolean manual;
    public static int cadenciaToque = 4;

    static long agora() {
        return relogio.getAsLong();
    }

    // ——— o evento que manda no planeta agora ———
    /** Base dos eventos ativos: barra de boss, waypoints, salvar/carregar. */
    abstract static class Evento {
        final String tipo;
        final UUID grant;
        final UUID invocador;
        final UUID claInvocador;
        final ServerLevel nivel;
        final long inicio;
        long fim;
        boolean acabou;
        final ServerBossEvent barra;
        private long ultimoSegundo;

        Evento(String tipo, UUID grant, UUID invocador, UUID claInvocador, ServerLevel nivel,
               long inicio, long fim, BossEvent.BossBarColor cor) {
            this.tipo = tipo;
            this.grant = grant;
            this.invocador = invocador;
            this.claInvocador = claInvocador;
            this.nivel = nivel;
            this.inicio = inicio;
            this.fim = fim;
            this.barra = new ServerBossEvent(Component.m_237119_(), cor, BossEvent.BossBarOverlay.PROGRESS);
        }

        /** Roda todo tick. */
        void tick(long agora) {}

        /** Chamado uma vez por segundo. */
        abstract void segundo(long agora);

        /** Fecha o evento com o motivo dado. */
        abstract void encerrar(String motivo);

        /** Escreve o estado vivo pra montar depois. */
        abstract JsonObject salvar();

        final void passo(long agora) {
            if (acabou) return;
            tick(agora);
            // ultimoSegundo starts at 0 and agora is wall-clock milliseconds, so the first passo
            // runs segundo immediately.
            if (agora - ultimoSegundo >= 1000L) {
                ultimoSegundo = agora;
                // Barra só pra quem tá na arena agora.
                Set<ServerPlayer> aqui = new HashSet<>(jogadores.apply(nivel));
                // Iterates over a copy because players are removed from the bar's own collection
                // inside the loop.
                for (ServerPlayer p : List.copyOf(barra.m_8324_()))
                    if (!aqui.contains(p)) barra.m_6539_(p);
                for (ServerPlayer p : aqui)
                    if (!barra.m_8324_().contains(p)) barra.m_6543_(p);
                segundo(agora);
            }
            // acabou is checked again because tick or segundo may already have ended the event.
            if (!acabou && agora >= fim) terminar("tempo");
        }

        final void terminar(String motivo) {
            // acabou is set before encerrar runs, so any nested call to terminar from inside
            // encerrar, or a later passo or tick, returns at once and the cleanup below happens
            // only once.
            if (acabou) return;
            acabou = true;
            try {
                encerrar(motivo);
            } finally {
                // Limpa tudo mesmo se o encerrar lançar: barra, waypoints, marcas, estado.
                barra.m_7706_();
                for (ServerPlayer p : jogadores.apply(nivel))
                    try {
                        ChampionsWaypointApi.clear(p, NS);
                    } catch (RuntimeException | LinkageError e) {
                        // best-effort
                    }
                // Marcas locais: depois do clear, um waypoint do próximo evento re-envia
                // (não fica "igual ao último mostrado" sobre um ícone que já não tem lá).
                VISTOS.clear();
                // Only clears the slot if this event is still the current one, so an old event
                // finishing late never wipes a newer one. The save that follows then writes no
                // event, because atual is null or already ended.
                if (atual == this) atual = null;
                EventosNamek.salvar(true);
            }
        }

        JsonObject base() {
            JsonObject o = new JsonObject();
            o.addProperty("tipo", tipo);
            o.addProperty("grant", grant.toString());
            o.addProperty("invocador", invocador.toString());
            if (claInvocador != null) o.addProperty("cla", claInvocador.toString());
            o.addProperty("inicio", inicio);
            o.addProperty("fim", fim);
            return o;
        }
    }

    // ——— elegibilidade ———
    /** Se um novo evento pode começar: só um evento ativo por vez. */
    public static String podeComecar() {
        // Any value other than "success" is a refusal code.
        return atual != null && !atual.acabou ? "world_event_active" : "success";
    }

    // ——— tick do servidor ———
    @SubscribeEvent
    public static void passo(TickEvent.ServerTickEvent e) {
        // Runs once per tick, on the END phase only. Nothing advances before the server is set,
        // and nothing advances in manual mode, where titles are never deferred either.
        if (e.phase != TickEvent.Phase.END || servidor == null || manual) return;
        long agora = agora();
        // Títulos adiados que já chegaram na hora.
        if (!titulosAdiados.isEmpty()) {
            Iterator<TituloAdiado> it = titulosAdiados.iterator();
            while (it.hasNext()) {
                TituloAdiado t = it.next();
                // Entries not yet due stay in the list. A due entry is always removed, even when
                // the player check below means no title is sent.
                if (agora < t.quando()) continue;
                it.remove();
                if (!t.p().m_9232_()) enviarTitulo(t.p(), t.titulo(), t.sub());
            }
        }
        try {
            if (atual != null) atual.passo(agora);
        } catch (RuntimeException falha) {
            // Um evento que lança não derruba o tick: é encerrado.
            LogUtils.getLogger().error("[DMZ eventos Namek] falha no evento {}: encerrando",
                    atual == null ? "-" : atual.tipo, falha);
            // terminar is a no-op if the event already ended, so a failure inside encerrar does
            // not loop.
            if (atual != null) atual.terminar("falha");
        }
        // Pending payments are retried at most once every 60 s, and only when there are some. The
        // timer starts at 0, so the first tick with pending payments retries at once.
        if (agora - ultimoPagar >= 60_000L && !pendentes.isEmpty()) {
            ultimoPagar = agora;
            tentarPendentes();
        }
        // A periodic save every 20 s, only while an event exists.
        if (agora - ultimoSalvar >= 20_000L && atual != null) {
            ultimoSalvar = agora;
            salvar(false);
        }
    }

    // ——— dano e morte ———
    @SubscribeEvent
    public static void apanhou(LivingHurtEvent e) {
        if (atual instanceof CacadaGinyu g && !g.acabou) g.apanhou(e);
    }

    @SubscribeEvent
    public static void morreu(LivingDeathEvent e) {
        if (atual instanceof CacadaGinyu g && !g.acabou) g.morreu(e);
        if (atual instanceof EsferasFalsas f && !f.acabou && e.getEntity() instanceof ServerPlayer sp)
            f.morreuJogador(sp);
    }

    // ——— entidade nova com a tag: cancela se não for do evento ———
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !e.getEntity().m_19880_().contains(TAG)) return;
        // Item com a tag: quem decide é EsferasFalsas.daqui.
        if (e.getEntity() instanceof ItemEntity it) {
            if (!EsferasFalsas.daqui(it)) e.setCanceled(true);
            return;
        }
        // Só passa a entidade do evento vivo ou do evento que está sendo criado.
        boolean deste = (atual != null && !atual.acabou && e.getEntity().m_19880_()
                .contains("dmz_evento_" + atual.grant))
                || (criando != null && e.getEntity().m_19880_().contains("dmz_evento_" + criando));
        if (!deste) e.setCanceled(true);
    }

    // ——— ligação ———
    /** Sem a ponte do dragão gerenciado ativa, os eventos não se registram. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void iniciou(ServerStartedEvent e) {
        servidor = e.getServer();
        // servidor is still set, so saving and ticking work, but without the bridge no wish effect
        // is registered and nothing is loaded.
        if (!ManagedDragonBridge.active()) return;
        Registro.registrar();
        carregar();
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        // Save while servidor is still set, because arquivo needs it, and only then clear the
        // in-memory state. The next start loads it back from disk.
        if (servidor != null) salvar(true);
        if (atual != null) atual.barra.m_7706_();
        atual = null;
        pendentes.clear();
        titulosAdiados.clear();
        servidor = null;
    }

    /**
     * Registra os três efeitos de desejo no Core, tirando antes o provedor anterior do mesmo
     * efeito, se houver.
     */
    static final class Registro {
        static final Map<String, ChampionsDragonApi.WishProvider> PROVEDORES =
                new HashMap<>();

        static void registrar() {
            for (String efeito : List.of(COLINA, FALSAS, GINYU)) {
                ChampionsDragonApi.WishProvider p = new ChampionsDragonApi.WishProvider() {
                    @Override
                    public String eligible(DragonCycle.Grant g) {
                        return EventosNamek.elegivel(efeito, g);
                    }

                    @Override
                    public ChampionsDragonApi.Delivery grant(DragonCycle.Grant g) {
                        return EventosNamek.entregar(efeito, g);
                    }
                };
                // registrar runs on every server start. Removing the provider kept from the
                // previous run keeps each effect registered once when the server restarts in the
                // same process.
                ChampionsDragonApi.WishProvider antigo = PROVEDORES.put(efeito, p);
                if (antigo != null) ChampionsDragonApi.unregisterWishEffect(efeito, antigo);
                ChampionsDragonApi.registerWishEffect(efeito, p);
            }
        }
    }

    static String elegivel(String efeito, DragonCycle.Grant g) {
        // The grant that owns the live event stays eligible, so the Core can ask again for that
        // same grant.
        if (atual != null && !atual.acabou && !atual.grant.equals(g.id()))
            return "world_event_active";
        // Without a running server or the Namek level, no wish effect can be granted.
        if (servidor == null || servidor.m_129880_(NAMEK) == null) return "providers_unavailable";
        // A Caçada do Ginyu precisa da entidade registrada.
        if (GINYU.equals(efeito) && MainEntities.SAGA_GINYU.get() == null)
            return "providers_unavailable";
        return "success";
    }

    static ChampionsDragonApi.Delivery entregar(String efeito, DragonCycle.Grant g) {
        // Idempotência: o mesmo pedido com o mesmo evento vivo não inicia outro.
        if (atual != null && atual.grant.equals(g.id())) return ChampionsDragonApi.Delivery.APPLIED;
        if (atual != null && !atual.acabou) return ChampionsDragonApi.Delivery.RETRY;
        ServerLevel nivel = servidor == null ? null : servidor.m_129880_(NAMEK);
        if (nivel == null) return ChampionsDragonApi.Delivery.RETRY;
        // Santuário do Namek = os eventos nascem aqui; sem ele, o ponto de spawn do mundo.
        BlockPos sh = santuario();
        // With no shrine position, events centre on the level's spawn point.
        BlockPos centro = sh != null ? sh : nivel.m_220360_();
        // Títulos avisados durante a criação ficam adiados (ver avisar).
        entregandoDesejo = true;
        Evento ev;
        try {
            ev = criar(efeito, g.id(), g.player(), g.clan(), nivel, centro,
                    Parametros.de(g.wish(), g.id()), null);
        } finally {
            entregandoDesejo = false;
        }
        // A null from criar, meaning an unknown type or an event that could not start, leaves
        // atual alone and asks the Core to retry.
        if (ev == null) return ChampionsDragonApi.Delivery.RETRY;
        atual = ev;
        salvar(true);
        return ChampionsDragonApi.Delivery.APPLIED;
    }

    static BlockPos santuario() {
        // Sem o Core (ou sem santuário), null: o chamador cai no spawn do mundo.
        try {
            DragonCycle.Position s = ChampionsCoreServer.get().dragons().shrine("namek");
            return s == null ? null : new BlockPos(s.x(), s.y(), s.z());
        } catch (RuntimeException | LinkageError semCore) {
            return null;
        }
    }

    /**
     * Cria um evento do tipo (null se o tipo não existe ou o evento não pôde começar).
     */
    public static Evento criar(String efeito, UUID grant, UUID invocador, UUID cla,
                            ServerLevel nivel, BlockPos centro, Parametros p,
                            List<BlockPos> posicoes) {
        long agora = agora();
        // Set for the duration of creation so entrou lets the new event's tagged entities in. The
        // finally resets it whether creation returns, returns null or throws.
        criando = grant;
        try {
            Evento ev = switch (efeito) {
                case COLINA -> ReiDaColina.comecar(grant, invocador, cla, nivel, centro, p,
                        posicoes == null || posicoes.isEmpty() ? null : posicoes.get(0), agora);
                case FALSAS -> EsferasFalsas.comecar(grant, invocador, cla, nivel, centro, p,
                        posicoes, agora);
                case GINYU -> CacadaGinyu.comecar(grant, invocador, cla, nivel, centro, p,
                        posicoes == null || posicoes.isEmpty() ? null : posicoes.get(0), agora);
                default -> null;
            };
            return ev;
        } finally {
            criando = null;
        }
    }

    /** Põe um evento pronto como o atual. */
    public static void definirAtual(Evento e) {
        atual = e;
    }

    public static Evento atual() {
        return atual;
    }

    // ——— parâmetros ———
    /** Parâmetros de um evento, lidos do desejo. */
    public record Parametros(long duracaoMs, long zeni, long essencias, Map<String, String> extra) {
        public static Parametros de(DragonCycle.Wish w) {
            return new Parametros(w.durationMillis(), num(w.zeni()), num(w.essences()),
                    w.params() == null ? Map.of() : Map.copyOf(w.params()));
        }

        /**
         * Com faixa de zeni no desejo, sorteia o zeni pela semente e recalcula as chaves
         * proporcionais; sem faixa, os valores literais do desejo.
         */
        public static Parametros de(DragonCycle.Wish w, UUID semente) {
            Parametros p = de(w);
            long[] faixa = ChampionsDragonApi.zeniRange(w, "zeni");
            if (faixa == null)
                return p;
            long z = ChampionsDragonApi.rollZeni(faixa[0], faixa[1], semente, "zeni");
            return new Parametros(p.duracaoMs(), z, p.essencias(),
                    proporcionais(p.extra(), z));
        }

        /**
         * As chaves {@code *_pct} viram, sob a chave base, a porcentagem do zeni sorteado,
         * arredondada para baixo ao milhar.
         */
        static Map<String, String> proporcionais(Map<String, String> params, long z) {
            Map<String, String> extra = new HashMap<>(params);
            for (String k : List.of("fake_zeni", "top_zeni")) {
                String pct = extra.get(k + "_pct");
                if (pct == null)
                    continue;
                try {
                    // Multiply first, then cut to whole thousands. For example, z = 1_234_567 and
                    // pct = 25 gives 30_864_175 / 100 = 308_641, and then 308_641 / 1000 * 1000 =
                    // 308_000. An unparseable pct leaves the key as it was in params.
                    extra.put(k, Long.toString(z * Long.parseLong(pct.trim()) / 100 / 1000 * 1000));
                } catch (NumberFormatException ignorado) {
                }
            }
            return Map.copyOf(extra);
        }

        long l(String k, long padrao, long min, long max) {
            try {
                // The value is clamped to [min, max]. For example, "500" with min 0 and max 300
                // gives 300. A missing key falls back to padrao, which is clamped too. An
                // unparseable value returns padrao unclamped.
                return Math.max(min, Math.min(max,
                        Long.parseLong(extra.getOrDefault(k, Long.toString(padrao)).trim())));
            } catch (NumberFormatException e) {
                return padrao;
            }
        }

        double d(String k, double padrao, double min, double max) {
            try {
                return Math.max(min, Math.min(max,
                        Double.parseDouble(extra.getOrDefault(k, Double.toString(padrao)).trim())));
            } catch (NumberFormatException e) {
                return padrao;
            }
        }

        private static long num(String s) {
            try {
                // Null or non-numeric text counts as 0. The NullPointerException is caught along
                // with NumberFormatException.
                return Long.parseLong(s.trim());
            } catch (RuntimeException e) {
                return 0L;
            }
        }
    }

    // ——— o Core, por baixo ———
    static UUID claCore(UUID jogador) {
        try {
            return ChampionsClanApi.clanIdOfPlayer(jogador);
        } catch (RuntimeException | LinkageError e) {
            // sem o Core, sem clã
            return null;
        }
    }

    static long membroCore(UUID jogador) {
        try {
            return ChampionsClanApi.memberSinceSeconds(jogador.toString());
        } catch (RuntimeException | LinkageError e) {
            return -1L;
        }
    }

    /**
     * IP do jogador para a regra anti-alt da Colina; sem IP, uma chave {@code "?" + UUID}.
     */
    static String ipReal(ServerPlayer p) {
        try {
            String ip = p.m_9239_();
            // Players without an address get a key unique to their own UUID, so they never share a
            // key with anyone else.
            return ip == null || ip.isBlank() ? "?" + p.m_20148_() : ip;
        } catch (RuntimeException e) {
            return "?" + p.m_20148_();
        }
    }

    /** Jogável de verdade: vivo, fora de criativo e de espectador. */
    static boolean jogavel(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_7500_();
    }

    /** Última atividade registrada por jogador. */
    private static final Map<UUID, double[]> ATIVIDADE = new HashMap<>();

    /**
     * Confere se o jogador mexeu: {@code >1 bloco²} de movimento OU {@code yaw>8°} OU
     * {@code pitch>6°}. Um movimento menor não zera o tempo parado.
     */
    static void conferirAtividade(ServerPlayer p, long agora) {
        double[] a = ATIVIDADE.get(p.m_20148_());
        // [0] ultimoMov (ms), [1..3] x,y,z, [4] yaw, [5] pitch.
        if (a == null) {
            ATIVIDADE.put(p.m_20148_(),
                    new double[] {agora, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            p.m_146908_(), p.m_146909_()});
            return;
        }
        double dx = p.m_20185_() - a[1], dy = p.m_20186_() - a[2], dz = p.m_20189_() - a[3];
        float dyaw = Math.abs(Mth.m_14177_(p.m_146908_() - (float) a[4]));
        float dpit = Math.abs(p.m_146909_() - (float) a[5]);
        // Não mexeu além dos limiares: o milímetro não reseta o relógio de parado.
        if (dx * dx + dy * dy + dz * dz > 1.0 || dyaw > 8.0f || dpit > 6.0f)
            ATIVIDADE.put(p.m_20148_(),
                    new double[] {agora, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            p.m_146908_(), p.m_146909_()});
    }

    /** Marca o jogador como ativo agora, na posição atual. */
    static void marcarAtivo(ServerPlayer p, long agora) {
        ATIVIDADE.put(p.m_20148_(),
                new double[] {agora, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        p.m_146908_(), p.m_146909_()});
    }

    /** Segundos parado (0 = acabou de mexer, ou ainda não foi medido). */
    static double parado(ServerPlayer p, long agora) {
        double[] a = ATIVIDADE.get(p.m_20148_());
        // Seconds since the last counted movement. For example, 45_000 ms since the mark gives
        // 45.0. A player never checked reads as 0.
        return a == null ? 0.0 : (agora - a[0]) / 1000.0;
    }

    // ——— terreno ———
    /**
     * Topo da coluna com chão sólido e sem fluido embaixo e espaço livre pra um corpo em
     * cima; null se o chunk não está carregado ou não há lugar.
     */
    static BlockPos chao(ServerLevel nivel, int x, int z) {
        // Chunk coordinates are block coordinates shifted right by 4. For example, x = 31 gives 1,
        // and x = -1 gives -1.
        if (!nivel.m_7232_(x >> 4, z >> 4)) return null;
        BlockPos topo = nivel.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        // A top at or just above the minimum build height means the column has no usable floor.
        if (topo.m_123342_() <= nivel.m_141937_() + 1) return null;
        BlockPos baixo = topo.m_7495_();
        if (!nivel.m_6425_(baixo).m_76178_() || !nivel.m_8055_(baixo).m_60804_(nivel, baixo))
            return null;
        // Both the spawn block and the one above it must be air, to fit a two-block-tall body.
        return nivel.m_46859_(topo) && nivel.m_46859_(topo.m_7494_()) && podeNascer(nivel, topo)
                ? topo
                : null;
    }

    /**
     * Costura de teste: se a posição está fora das zonas protegidas. O padrão pergunta à
     * política de mundo do Core e às zonas do Core; sem o Core, libera.
     */
    public static BiPredicate<ServerLevel, BlockPos> zonaLivre =
            EventosNamek::zonaLivreCore;

    /** Dentro da borda do mundo e numa zona livre. */
    static boolean podeNascer(ServerLevel nivel, BlockPos p) {
        // Both the world border and the zone check must pass.
        return nivel.m_6857_().m_61937_(p) && zonaLivre.test(nivel, p);
    }

    static boolean zonaLivreCore(ServerLevel nivel, BlockPos p) {
        try {
            ChampionsDragonApi.WorldPolicy pol = ChampionsDragonApi.worldPolicy();
            if (pol != null && !pol.spawnAllowed(nivel, p)) return false;
            ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
            // A position inside any Core zone is not free. With no running Core, or on any
            // failure, spawning is allowed.
            return core == null || core.cores()
                    .findContaining(nivel.m_46472_().m_135782_().toString(),
                            p.m_123341_(), p.m_123342_(), p.m_123343_()) == null;
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    // ——— chunks ———
    /** Ticket que mantém carregado um chunk usado pelo evento; tem de ser solto no fim. */
    static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(NS,
            Comparator.comparingLong(ChunkPos::m_45588_), 600);

    static void pedirChunk(ServerLevel nivel, int x, int z) {
        ChunkPos cp = new ChunkPos(x >> 4, z >> 4);
        // Adding and removing must use the same ticket type, chunk, level 0 and key, or
        // soltarChunk will not release what pedirChunk took.
        nivel.m_7726_().m_8387_(TICKET, cp, 0, cp);
    }

    static void soltarChunk(ServerLevel nivel, int x, int z) {
        ChunkPos cp = new ChunkPos(x >> 4, z >> 4);
        nivel.m_7726_().m_8438_(TICKET, cp, 0, cp);
    }

    // ——— mensagens: chat + títulos ———
    static void avisar(ServerLevel nivel, Component chat, Component titulo, Component sub) {
        for (ServerPlayer p : jogadores.apply(nivel)) avisar(p, chat, titulo, sub);
    }

    static void avisar(ServerPlayer p, Component chat, Component titulo, Component sub) {
        if (chat != null) p.m_213846_(chat);
        // Título nascido dentro da entrega de um desejo: sai só depois da espera.
        if (titulo != null && entregandoDesejo && !manual) {
            titulosAdiados.add(new TituloAdiado(p, titulo, sub, agora() + ESPERA_TITULO_DESEJO_MS));
            return;
        }
        enviarTitulo(p, titulo, sub);
    }

    static void enviarTitulo(ServerPlayer p, Component titulo, Component sub) {
        if (titulo == null || p.f_8906_ == null) return;
        // Fade-in, stay and fade-out in ticks. At 20 ticks per second that is 0.5 s, 3 s and 1 s.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        // The subtitle is sent before the title so it is in place when the title packet makes the
        // client show it.
        if (sub != null) p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(titulo));
    }

    // ——— waypoints ———
    static ResourceLocation idMarca(String s) {
        return new ResourceLocation(NS, s);
    }

    /**
     * Assinatura do último waypoint mostrado por (jogador, nome): o mesmo waypoint não é
     * reenviado.
     */
    static final Map<ServerPlayer, Map<String, Integer>> VISTOS = new WeakHashMap<>();

    static void marcar(ServerPlayer p, String nome, ServerLevel nivel, BlockPos pos,
                       Component rotulo, String icone, int cor, double area, UUID entidade) {
        // The signature covers everything sent, so any change to position, label, icon, colour,
        // area or entity causes a resend.
        int assinatura = Objects.hash(nivel.m_46472_(), pos, rotulo, icone, cor, area, entidade);
        // Keyed weakly by player object, so entries for players no longer referenced drop out on
        // their own.
        Map<String, Integer> vistos = VISTOS.computeIfAbsent(p, k -> new HashMap<>());
        Integer antes = vistos.get(nome);
        if (antes != null && antes == assinatura) return;
        try {
            WaypointOptions op = new WaypointOptions(cor, 0.75f, 48.0f, 0.8f, 100000.0, true, true, true, true);
            WaypointPresentation ap = new WaypointPresentation(Component.m_237119_(), icone, area, entidade, 100, false, 0);
            ChampionsWaypointApi.show(p, idMarca(nome),
                    new Waypoint(nivel.m_46472_(), pos, rotulo, op, ap));
            // The signature is stored only after show succeeds, so a failed show is tried again on
            // the next call.
            vistos.put(nome, assinatura);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    static void desmarcar(ServerPlayer p, String nome) {
        Map<String, Integer> vistos = VISTOS.get(p);
        if (vistos != null) vistos.remove(nome);
        try {
            ChampionsWaypointApi.removeIfShown(p, idMarca(nome));
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    // ——— texto ———
    static String tempo(long ms) {
        // Minutes and zero-padded seconds. For example, 125_400 ms gives "2:05". A negative time
        // shows "0:00".
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    static String nome(UUID jogador) {
        if (servidor != null) {
            ServerPlayer p = servidor.m_6846_().m_11259_(jogador);
            if (p != null) return p.m_36316_().getName();
        }
        // An offline or unknown player shows as the first 8 characters of the UUID.
        return jogador.toString().substring(0, 8);
    }

    /**
     * Nome legível do clã (costura de teste; o padrão lê do Core). Sem o Core ou sem o clã,
     * prefixo curto do UUID.
     */
    public static Function<UUID, String> nomeDoCla = EventosNamek::nomeClaCore;

    static String nomeCla(UUID cla) {
        return nomeDoCla.apply(cla);
    }

    static String nomeClaCore(UUID cla) {
        try {
            ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
            ClanSnapshot snap = core == null ? null : core.clans().snapshot(cla);
            if (snap != null)
                return snap.tag() == null || snap.tag().isBlank() ? snap.name()
                        : snap.name() + " [" + snap.tag() + "]";
        } catch (RuntimeException | LinkageError e) {
            // sem o Core (ou clã sumido), cai no fallback do prefixo do UUID
        }
        // Without the Core or the clan, the first 6 characters of the UUID are shown.
        return cla.toString().substring(0, 6);
    }

    /**
     * Tag curta do clã ({@code [TAG]}); sem tag, o nome até 12 caracteres; sem o Core,
     * prefixo do UUID. Costura de teste; o padrão lê do Core.
     */
    public static Function<UUID, String> tagDoCla = EventosNamek::tagClaCore;

    static String tagCla(UUID cla) {
        return tagDoCla.apply(cla);
    }

    static String tagClaCore(UUID cla) {
        try {
            ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
            ClanSnapshot snap = core == null ? null : core.clans().snapshot(cla);
            if (snap != null)
                return snap.tag() == null || snap.tag().isBlank()
                        ? (snap.name().length() > 12 ? snap.name().substring(0, 12) : snap.name())
                        : "[" + snap.tag() + "]";
        } catch (RuntimeException | LinkageError e) {
            // sem o Core, cai no fallback do prefixo do UUID
        }
        return cla.toString().substring(0, 6);
    }

    // ——— pagamento: o seam (idempotente pela operação determinística) ———
    /** Identidade determinística da operação: grant, tipo, jogador e recurso. */
    static UUID operacao(UUID grant, String tipo, UUID jogador, String recurso) {
        // Name-based UUID over grant, type, player and resource. The same four inputs always give
        // the same id, so a retry, even after a restart, carries the operation id of the first
        // attempt.
        return UUID.nameUUIDFromBytes((grant + ":" + tipo + ":" + jogador + ":" + recurso)
                .getBytes(StandardCharsets.UTF_8));
    }

    static void pagar(UUID grant, String tipo, UUID jogador, long zeni, long essencias) {
        // Zero or negative amounts create no payment. Zeni and essences are separate operations
        // with separate ids.
        if (zeni > 0) pagar(new Pagamento(operacao(grant, tipo, jogador, "zeni"), jogador,
                "zeni", Long.toString(zeni)));
        if (essencias > 0) pagar(new Pagamento(operacao(grant, tipo, jogador, "essencias"), jogador,
                "essencias", Long.toString(essencias)));
    }

    private static void pagar(Pagamento p) {
        String r;
        try {
            r = pagador.creditar(p.operacao(), p.jogador(), p.recurso(), p.quantia());
        } catch (RuntimeException falha) {
            r = "RETRY";
        }
        // RETRY and UNCERTAIN are both kept for retry. The same operation is never queued twice,
        // so a second call for an already pending payment adds nothing.
        if (!"APPLIED".equals(r)
                && pendentes.stream().noneMatch(x -> x.operacao().equals(p.operacao())))
            pendentes.add(p);
    }

    /** Tenta de novo os pagamentos pendentes e salva o estado. */
    static void tentarPendentes() {
        for (Pagamento p : List.copyOf(pendentes)) {
            String r;
            try {
                r = pagador.creditar(p.operacao(), p.jogador(), p.recurso(), p.quantia());
            } catch (RuntimeException falha) {
                r = "RETRY";
            }
            // Only APPLIED removes a payment, matched by record equality. Everything else stays
            // queued.
            if ("APPLIED".equals(r)) pendentes.remove(p);
        }
        // Saves after every retry round, even when nothing was paid.
        salvar(true);
    }

    /** O pagador de produção: os recursos, pela porta do Core. */
    static String pagarCore(UUID operacao, UUID jogador, String recurso, String quantia) {
        try {
            ChampionsDragonApi.Rewards r = ChampionsDragonApi.rewards();
            if (r == null) return "RETRY";
            ChampionsDragonApi.Delivery d = r.credit(operacao, jogador, recurso, quantia);
            // A null answer becomes UNCERTAIN, which pagar keeps pending, and is not treated as
            // paid.
            return d == null ? "UNCERTAIN" : d.name();
        } catch (RuntimeException | LinkageError semCore) {
            return "RETRY";
        }
    }

    // ——— anti-alt ———
    /** Um jogador por IP, na ordem dada. */
    static List<UUID> umPorIp(List<UUID> ordem, Map<UUID, String> ips) {
        return PlacarColina.umPorIp(ordem, ips);
    }

    // ——— estado em disco ———
    private static Path arquivo() {
        return servidor == null ? null :
                servidor.m_129843_(LevelResource.f_78182_).resolve("data").resolve(NS + ".json");
    }

    static void salvar(boolean ja) {
        if (!salvarEmDisco) return;
        Path f = arquivo();
        if (f == null) return;
        try {
            JsonObject o = new JsonObject();
            // An ended event is not written, so after a restart only a running event is rebuilt.
            if (atual != null && !atual.acabou) o.add("evento", atual.salvar());
            JsonArray pg = new JsonArray();
            for (Pagamento p : pendentes) {
                JsonObject j = new JsonObject();
                j.addProperty("op", p.operacao().toString());
                j.addProperty("jogador", p.jogador().toString());
                j.addProperty("recurso", p.recurso());
                j.addProperty("quantia", p.quantia());
                pg.add(j);
            }
            o.add("pendentes", pg);
            // Serializa aqui, na thread do tick; a gravação vai pela fila do ArquivoSeguro.
            ArquivoSeguro.enfileirar(f, GSON.toJson(o));
        } catch (Exception falha) {
            LogUtils.getLogger().warn("[DMZ eventos Namek] não consegui salvar o estado: {}", falha.toString());
        }
    }

    static void carregar() {
        Path f = arquivo();
        if (f == null || !Files.exists(f)) return;
        try {
            ArquivoSeguro.conferir(f);
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            // Pending payments are replaced only once the file has parsed. A malformed entry stops
            // loading at that point: entries read before it stay in the list and the event is not
            // loaded.
            pendentes.clear();
            if (o.has("pendentes"))
                for (JsonElement e : o.getAsJsonArray("pendentes")) {
                    JsonObject j = e.getAsJsonObject();
                    pendentes.add(new Pagamento(UUID.fromString(j.get("op").getAsString()),
                            UUID.fromString(j.get("jogador").getAsString()),
                            j.get("recurso").getAsString(), j.get("quantia").getAsString()));
                }
            if (o.has("evento")) {
                JsonObject j = o.getAsJsonObject("evento");
                ServerLevel nivel = servidor.m_129880_(NAMEK);
                // An unknown tipo sets atual to null. If the Namek level is missing, atual is left
                // untouched.
                if (nivel != null) atual = switch (j.get("tipo").getAsString()) {
                    case COLINA -> ReiDaColina.carregar(j, nivel);
                    case FALSAS -> EsferasFalsas.carregar(j, nivel);
                    case GINYU -> CacadaGinyu.carregar(j, nivel);
                    default -> null;
                };
            }
        } catch (Exception falha) {
            // Estado corrompido não derruba o servidor: o evento interrompido não volta.
            LogUtils.getLogger().error("[DMZ eventos Namek] estado ilegível; o evento interrompido não volta", falha);
        }
    }

    static UUID uuid(JsonObject o, String k) {
        // An absent key or a JSON null gives null. Text that is not a UUID throws.
        return o.has(k) && !o.get(k).isJsonNull() ? UUID.fromString(o.get(k).getAsString()) : null;
    }

    static JsonArray pos(BlockPos p) {
        JsonArray a = new JsonArray();
        a.add(p.m_123341_());
        a.add(p.m_123342_());
        a.add(p.m_123343_());
        return a;
    }

    static BlockPos pos(JsonArray a) {
        // Expects exactly x, y and z as integers, as written by pos(BlockPos).
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }
}
