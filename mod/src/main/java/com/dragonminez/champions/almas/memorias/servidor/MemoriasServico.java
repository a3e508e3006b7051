package com.dragonminez.champions.almas.memorias.servidor;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.almas.memorias.comum.AlmasFalas;
import com.dragonminez.champions.almas.memorias.comum.MemoriaDef;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Glue server-side das Memórias das Almas.
 *
 * <p>Conecta o motor ({@link MemoriasMotor}) ao mundo real: ouve os eventos de
 * progresso do combate, decide o que conta pelo filtro "isto está realmente lutando
 * comigo?", grava em lote numa fila própria, e expõe a lista às telas — via campo
 * ({@code memorias}) no refresh e via uma ação que coleta ({@code memoria_coletar}).
 *
 * <p>{@link #lerPerfis} é o ÚNICO ponto que sabe onde os JSONs moram: os arquivos do
 * mod, lidos dos recursos do jar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MemoriasServico {
    /**
     * Static holder only; every entry point is a static event handler or a callback registered in
     * registrar.
     */
    private MemoriasServico() {}

    private static final long LOTE_MS = 10_000L;
    private static final long AVALIACAO_MS = 30_000L;
    /**
     * Ten ticks is half a second at the standard 20 ticks per second; see the duplicate-kill check
     * in morte.
     */
    private static final long MORTE_REPETIDA_TICKS = 10L;

    /**
     * Reload replaces the whole object, so a reader sees either the old config or the new one,
     * never a partial mix.
     */
    private static volatile MemoriasConfig config = new MemoriasConfig();
    private static volatile MemoriasMotor motor;
    private static volatile MemoriasArmazem armazem;
    private static ExecutorService fila;
    private static long proximoLote;
    private static volatile MinecraftServer servidor;

    /** Chamado pelo {@link MemoriasSetup} no setup FML. */
    public static void registrar() {
        // Three hooks: progress events from the soul extension, the "memorias" field on refresh,
        // and the "memoria_coletar" action.
        AlmasExtensao.ouvir(MemoriasServico::aceito);
        AlmasExtensao.campo("memorias", MemoriasServico::projecao);
        AlmasExtensao.acao("memoria_coletar", MemoriasServico::coletar);
    }

    // ------------------------------------------------------------------
    // Perfis (os JSONs de memórias — única costura com o dado de origem)
    // ------------------------------------------------------------------

    static Map<String, List<MemoriaDef>> lerPerfis() {
        // Insertion order follows AlmasFalas.CHAVES. Each key is stored as "championscore:" plus
        // the key.
        Map<String, List<MemoriaDef>> r = new LinkedHashMap<>();
        for (String c : AlmasFalas.CHAVES) {
            String p = "/data/dragonminez/almas/memorias/" + c + ".json";
            try (InputStream in = MemoriasServico.class.getResourceAsStream(p)) {
                // A missing resource is handled like a read failure. Only that key is logged and
                // skipped, and the remaining keys still load.
                if (in == null) throw new IOException("ausente");
                r.put("championscore:" + c,
                        MemoriaDef.ler(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException falha) {
                LogUtils.getLogger().error("[Almas] memórias de {} fora do jogo: {}", c, falha.toString());
            }
        }
        return r;
    }

    /** Releitura da config — trocas entram na hora; devolve as linhas de diagnóstico. */
    public static List<String> recarregarConfig() {
        List<String> linhas = new ArrayList<>();
        // The current config is passed as the base, so the reload has something to fall back on.
        // On server start a fresh default is passed instead.
        config = MemoriasConfig.ler(
                FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("almas_memorias.json"),
                linhas, config);
        return linhas;
    }

    // ------------------------------------------------------------------
    // Ciclo de vida: arquivos no save, fila daemon, persistência em lote
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void iniciou(ServerStartedEvent e) {
        // Without championscore the fields stay null and ativo() stays false, so every handler
        // returns early.
        if (!ModList.get().isLoaded("championscore")) return; // sem championscore: inerte aqui
        servidor = e.getServer();
        List<String> linhasConfig = new ArrayList<>();
        config = MemoriasConfig.ler(
                FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("almas_memorias.json"),
                linhasConfig, new MemoriasConfig());
        for (String linha : linhasConfig) LogUtils.getLogger().info("[Almas] {}", linha);
        motor = new MemoriasMotor(lerPerfis(), t -> config.teto(t), new PortaReal());
        // There is a single writer thread, so persistence tasks run one at a time in submission
        // order.
        fila = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DMZ-almas-memorias");
            // Daemon, so a pending write never keeps the JVM alive. parou waits for the queue
            // explicitly for that reason.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1); // abaixo da prioridade normal
            return t;
        });
        armazem = new MemoriasArmazem(
                e.getServer().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                        .resolve("dragonminez").resolve("almas").resolve("memorias"),
                fila, MundoArquivos::escreverAtomico);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Captura as referências e zera os campos PRIMEIRO, para que nenhum callback
        // tardio use o armazém já fechado e um reinício não herde referência antiga.
        MemoriasArmazem a = armazem;
        ExecutorService f = fila;
        armazem = null;
        motor = null;
        servidor = null;
        fila = null;
        ULTIMA_VITIMA.clear();
        // Só então grava tudo e esvazia a fila, esperando as escritas pendentes.
        if (a != null) a.gravarTudo();
        if (f != null) {
            f.shutdown();
            try {
                if (!f.awaitTermination(10, TimeUnit.SECONDS))
                    LogUtils.getLogger().warn("[Almas] fila das memórias não terminou em 10 s");
            } catch (InterruptedException i) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // ServerTickEvent fires in both phases; only END is handled, so the check runs once per
        // tick.
        if (e.phase != TickEvent.Phase.END) return;
        MemoriasArmazem a = armazem;
        if (a == null) return;
        long agora = System.currentTimeMillis();
        // proximoLote starts at 0, so the first END tick after start writes a batch. After that,
        // at most one batch every LOTE_MS (10 s).
        if (agora < proximoLote) return;
        proximoLote = agora + LOTE_MS;
        a.gravarLote();
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        MemoriasArmazem a = armazem;
        // Accounts load on login. Until loading finishes, conta() returns null and progress events
        // for that player are dropped.
        if (a != null && e.getEntity() instanceof ServerPlayer p) a.carregar(p.m_20148_());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        MemoriasArmazem a = armazem;
        if (a != null && e.getEntity() instanceof ServerPlayer p) {
            a.descarregar(p.m_20148_());
            // Drops the duplicate-kill entry so the map does not keep players who have left.
            ULTIMA_VITIMA.remove(p.m_20148_());
        }
    }

    // ------------------------------------------------------------------
    // A Porta real — toda a vizinhança que o motor não importa
    // ------------------------------------------------------------------

    private static final class PortaReal implements MemoriasMotor.Porta {
        public String creditarFragmentos(UUID dono, long q, String recibo) {
            return ChampionsAlmaApi.creditarFragmentos(dono, q, recibo).name();
        }
        public String creditarVinculo(UUID dono, String almaId, long xp, String recibo) {
            return ChampionsAlmaApi.creditarVinculo(dono, almaId, xp, recibo).name();
        }
        public boolean dominio(int estrelas, int vinculo) {
            return AlmaRegras.dominio(estrelas, vinculo);
        }
        public boolean provaFeita(String almaId, int estrela) {
            return ChampionsAlmaApi.provaFeita(almaId, estrela);
        }
        public String concederTitulo(UUID dono, String tituloId) {
            MinecraftServer s = servidor;
            // An offline owner gets an empty name; the grant call is still made with the UUID.
            ServerPlayer p = s == null ? null : s.m_6846_().m_11259_(dono);
            return ChampionsTitulosApi.concederUmaVez(dono,
                    p == null ? "" : p.m_36316_().getName(), tituloId, "Almas");
        }
    }

    // ------------------------------------------------------------------
    // O FILTRO de alvos reais
    // ------------------------------------------------------------------

    private static boolean ativo() {
        // Requires engine, store, the config switch and the soul API together. After a stop, motor
        // and armazem are null, which makes this false.
        return motor != null && armazem != null && config.ligado && ChampionsAlmaApi.disponivel();
    }

    /**
     * O alvo conta para a memória do jogador?
     *
     * <p>Ficam de fora: o próprio jogador e outros jogadores, bonecos de treino, mestres,
     * vilões do treino mental, entidades com dono, alvos marcados como alma do Champions,
     * mobs vanilla não hostis, aliados, e tudo o que a elegibilidade de combate negar ou
     * que não seja HOSTIL para o jogador.
     */
    static boolean alvoReal(ServerPlayer p, LivingEntity alvo) {
        // Cheap type checks come first. Registry lookups and combat relation are only reached by
        // candidates that survive them.
        if (alvo == null || alvo == p || alvo instanceof Player) return false;
        if (alvo instanceof ArmorStand || alvo instanceof ShadowDummyEntity
                || alvo instanceof PunchMachineEntity || alvo instanceof MastersEntity
                || alvo instanceof MenteVilaoEntity) return false;
        // A tamed or owned entity is excluded only when its owner value is non-null.
        if (alvo instanceof OwnableEntity dono && dono.m_21805_() != null) return false;
        // Alvo marcado como alma do Champions não conta como ameaça.
        if (alvo.getPersistentData().m_128403_("ChampionsSoul")) return false;
        // Non-hostile entities count only from a non-vanilla namespace. An entity type with no
        // registry key is excluded.
        if (!(alvo instanceof Enemy)) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(alvo.m_6095_());
            if (id == null || "minecraft".equals(id.m_135827_())) return false;
        }
        if (p.m_7307_(alvo)) return false; // aliado, não ameaça
        // Onde o combate não pode tocar, a memória também não conta. Um alvo já morto (um abate)
        // passou por essa porta ao levar o golpe, e canTarget recusa toda entidade morta.
        if (alvo.m_6084_() && !ChampionsCombatEligibility.canTarget(p, alvo)) return false;
        return TargetHelper.getRelation(p, alvo) == TargetHelper.Relation.HOSTILE;
    }

    // ------------------------------------------------------------------
    // Ouvidos: a extensão das almas chama aqui
    // ------------------------------------------------------------------

    static void aceito(ServerPlayer p, String definicao, LivingEntity alvo, int tipo) {
        if (!ativo()) return;
        MemoriasArmazem.Conta c = armazem.conta(p.m_20148_());
        if (c == null) return; // conta ainda não carregada
        long agora = System.currentTimeMillis();
        switch (tipo) {
            // A boss counts twice: once toward CHAMADOS and once toward CHAMADO_CHEFES, keyed by
            // its entity type id as the distinct value.
            case 0 -> { // CHAMADO: alvo válido; chefe conta também por espécie
                // This return leaves the method, so a rejected target here also skips
                // talvezAvaliar. In case 1 a rejected target still reaches it.
                if (!alvoReal(p, alvo)) return;
                contarUma(p, c, definicao, MemoriaDef.Tipo.CHAMADOS, "", agora);
                if (ArtefatosCombate.ehChefe(alvo)) {
                    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(alvo.m_6095_());
                    if (id != null) contarUma(p, c, definicao, MemoriaDef.Tipo.CHAMADO_CHEFES,
                            id.toString(), agora);
                }
            }
            case 1 -> { // CONTRA: só alvo real conta
                if (alvoReal(p, alvo)) contarUma(p, c, definicao, MemoriaDef.Tipo.CONTRAS, "", agora);
            }
            // No target check, so alvo may be null for this type.
            case 2 -> // SUSPIROS: sem filtro de alvo
                contarUma(p, c, definicao, MemoriaDef.Tipo.SUSPIROS, "", agora);
            default -> { /* tipo desconhecido: nada conta */ }
        }
        talvezAvaliar(p, c, agora);
    }

    private static void contarElo(ServerPlayer p, MemoriaDef.Tipo tipo) {
        if (!ativo()) return;
        MemoriasArmazem.Conta c = armazem.conta(p.m_20148_());
        if (c == null) return;
        AlmaView.Elo elo = ChampionsAlmaApi.elo(p);
        if (elo == null) return; // sem elo, nada conta
        long agora = System.currentTimeMillis();
        // Each of the three link slots (chamado, eco1, eco2) that holds an id gets one count. Null
        // and empty slots are skipped.
        for (String id : new String[]{elo.chamado(), elo.eco1(), elo.eco2()}) {
            if (id == null || id.isEmpty()) continue;
            // The definition is looked up once per soul id, then reused from the account. Nothing
            // here invalidates the cache.
            String def = c.defPorAlma.get(id); // cache da definição por alma
            if (def == null) {
                AlmaView.Alma a = ChampionsAlmaApi.alma(p.m_20148_(), id);
                // If the soul cannot be found, only that slot is skipped, and nothing is cached
                // for it.
                if (a == null) continue;
                def = a.definicao();
                c.defPorAlma.put(id, def);
            }
            contarUma(p, c, def, tipo, "", agora);
        }
        talvezAvaliar(p, c, agora);
    }

    private static void contarUma(ServerPlayer p, MemoriasArmazem.Conta c, String def,
                                  MemoriaDef.Tipo tipo, String distinto, long agora) {
        // The registro change counter detects whether contar changed anything. The account is
        // marked dirty only then, which avoids rewriting unchanged accounts.
        long antes = c.registro.mudancas;
        List<MemoriaDef> prontas = motor.contar(c.registro, def, tipo, distinto, agora);
        if (c.registro.mudancas != antes) armazem.marcarSujo(p.m_20148_());
        // Notice type 0 carries the index of each memory that became ready.
        for (MemoriaDef m : prontas) aviso(p, 0, def, m.n());
    }

    private static void talvezAvaliar(ServerPlayer p, MemoriasArmazem.Conta c, long agora) {
        if (agora < c.proximaAvaliacaoMs) return;
        // The next check is scheduled before the API call. A null profile therefore still waits 30
        // s, so the API is queried at most once per window per account.
        c.proximaAvaliacaoMs = agora + AVALIACAO_MS; // re-agendada MESMO se a API calar
        AlmaView.Perfil perfil = ChampionsAlmaApi.perfil(p);
        if (perfil != null) avaliar(p, c, perfil);
    }

    /**
     * Prova e domínio a partir do inventário ATUAL. Prova pronta marca o registro como
     * sujo e avisa; domínio reconhecido grava na hora e avisa.
     */
    private static void avaliar(ServerPlayer p, MemoriasArmazem.Conta c, AlmaView.Perfil perfil) {
        for (var e : agrupar(perfil).entrySet()) {
            String def = e.getKey();
            String chave = AlmasFalas.chaveDaAlma(def);
            if (chave == null) continue;
            MemoriaDef provaPronta = motor.avaliarProva(c.registro, def, e.getValue());
            if (provaPronta != null) {
                armazem.marcarSujo(p.m_20148_());
                aviso(p, 0, def, provaPronta.n());
            }
            // Domain is saved with gravarAgora right away; a ready proof only marks the account
            // dirty and waits for the batch.
            if (motor.avaliarDominio(c.registro, p.m_20148_(), def, chave, e.getValue())) {
                // Domínio: grava imediatamente, sem esperar o lote.
                armazem.gravarAgora(p.m_20148_());
                // Notice type 1 means domain; its index is always 0.
                aviso(p, 1, def, 0);
            }
        }
    }

    private static Map<String, List<MemoriasMotor.AlmaInfo>> agrupar(AlmaView.Perfil perfil) {
        // Souls are grouped by definition, in the order the profile lists them.
        Map<String, List<MemoriasMotor.AlmaInfo>> r = new LinkedHashMap<>();
        for (AlmaView.Alma a : perfil.almas())
            r.computeIfAbsent(a.definicao(), d -> new ArrayList<>())
                    .add(new MemoriasMotor.AlmaInfo(a.id(), a.estrelas(), a.vinculo(), a.noElo()));
        return r;
    }

    private static void aviso(ServerPlayer p, int tipo, String def, int indice) {
        NetworkHandler.sendToPlayer(new AlmaAvisoS2C(tipo, def, indice), p);
    }

    // ------------------------------------------------------------------
    // Abates (LOWEST: depois dos demais ouvintes)
    // ------------------------------------------------------------------

    /** Última vítima por jogador: {id da entidade, tick do abate}. */
    private static final java.util.Map<java.util.UUID, long[]> ULTIMA_VITIMA = new java.util.HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (!ativo() || !alvoReal(p, e.getEntity())) return;
        long tick = p.m_284548_().m_46467_();
        long id = e.getEntity().m_19879_(); // id de instância da entidade
        long[] u = ULTIMA_VITIMA.get(p.m_20148_());
        // Duplicate kill: same entity id within 10 ticks. Example: a kill at tick 1000 blocks the
        // same id at 1009 but counts it at 1010. A negative difference, where the tick went
        // backwards, always counts.
        if (u != null && u[0] == id && tick - u[1] >= 0 && tick - u[1] < MORTE_REPETIDA_TICKS)
            return; // mesma entidade de novo em poucos ticks: 1 abate
        ULTIMA_VITIMA.put(p.m_20148_(), new long[]{id, tick});
        contarElo(p, MemoriaDef.Tipo.ABATES);
    }

    // ------------------------------------------------------------------
    // Ouvidos de esquiva, bloqueio e treino mental
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void esquiva(com.dragonminez.common.events.DMZEvent.PlayerEvasionEvent e) {
        if (e.getPlayer() == null || e.getAttacker() == null || !ativo()) return;
        if (!alvoReal(e.getPlayer(), e.getAttacker())) return;
        contarElo(e.getPlayer(), MemoriaDef.Tipo.ESQUIVAS);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(com.dragonminez.common.events.DMZEvent.PlayerBlockEvent e) {
        if (e.getVictim() == null || e.getAttacker() == null || !ativo()) return;
        if (!alvoReal(e.getVictim(), e.getAttacker())) return;
        contarElo(e.getVictim(), MemoriaDef.Tipo.BLOQUEIOS);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void treino(TreinoMentalEvento.Terminou e) {
        // Only a VITORIA result counts. There is no ativo() check here; contarElo performs it.
        if (e.jogador() == null || e.resultado() != TmResultado.VITORIA) return;
        contarElo(e.jogador(), MemoriaDef.Tipo.TREINOS);
    }

    // ------------------------------------------------------------------
    // Interfaces: campo do refresh + ação que coleta
    // ------------------------------------------------------------------

    /** A projeção para as telas. */
    static JsonElement projecao(ServerPlayer p) {
        // Null omits the field. A loading account gets {"carregando": true} so the screen can tell
        // the two apart.
        if (!ativo()) return null;
        MemoriasArmazem.Conta c = armazem.conta(p.m_20148_());
        JsonObject raiz = new JsonObject();
        if (c == null) {
            raiz.addProperty("carregando", true); // conta ainda carregando
            return raiz;
        }
        AlmaView.Perfil perfil = ChampionsAlmaApi.perfil(p);
        if (perfil == null) return null;
        // Each refresh evaluates directly, outside the 30 s throttle of talvezAvaliar.
        avaliar(p, c, perfil);
        return montar(motor, c.registro, agrupar(perfil));
    }

    /** Monta o JSON das memórias por definição de alma. */
    static JsonObject montar(MemoriasMotor m, MemoriasRegistro r,
                             Map<String, List<MemoriasMotor.AlmaInfo>> grupos) {
        JsonObject raiz = new JsonObject();
        JsonObject defs = new JsonObject();
        int prontas = 0;
        for (var e : grupos.entrySet()) {
            String def = e.getKey();
            // Definitions without a loaded memory profile are left out of "defs".
            if (!m.temPerfil(def)) continue;
            JsonObject o = new JsonObject();
            MemoriasRegistro.Alma a = r.lerAlma(def);
            o.addProperty("dom", a != null && a.dominio);
            o.addProperty("col", a == null ? 0 : a.coletadas());
            JsonArray l = new JsonArray();
            for (MemoriaDef d : m.perfil(def)) {
                JsonObject x = new JsonObject();
                MemoriasMotor.Estado est = m.estado(r, def, d, e.getValue());
                // "prontas" is the total of PRONTA memories across all definitions.
                if (est == MemoriasMotor.Estado.PRONTA) prontas++;
                x.addProperty("n", d.n());
                x.addProperty("est", est.name());
                x.addProperty("tipo", d.tipo().id());
                x.addProperty("at", m.atual(r, def, d, e.getValue()));
                x.addProperty("meta", d.meta());
                x.addProperty("prova", d.estrelaProva());
                x.addProperty("abre", d.abreEstrelas());
                x.addProperty("xp", MemoriasMotor.vinculoDe(d));
                x.addProperty("fr", MemoriasMotor.fragmentosDe(d));
                l.add(x);
            }
            o.add("m", l);
            defs.add(def, o);
        }
        raiz.addProperty("prontas", prontas);
        raiz.add("defs", defs);
        return raiz;
    }

    /** Ação {@code memoria_coletar} com campos {@code <definicao>|<n>} → o enum da API, em texto. */
    static String coletar(ServerPlayer p, String campos, String operacao) {
        if (!ativo()) return ResultCode.PROVIDER_UNAVAILABLE.name();
        MemoriasArmazem.Conta c = armazem.conta(p.m_20148_());
        if (c == null) return ResultCode.PROVIDER_UNAVAILABLE.name();
        // The last '|' is used, so the definition itself may contain '|'. For "a:b|3", def is
        // "a:b" and n is 3. barra <= 0 rejects a missing separator or an empty definition.
        int barra = campos == null ? -1 : campos.lastIndexOf('|');
        if (barra <= 0) return ResultCode.INVALID.name();
        String def = campos.substring(0, barra);
        int n;
        try {
            // An empty or non-numeric index after the bar is INVALID.
            n = Integer.parseInt(campos.substring(barra + 1));
        } catch (NumberFormatException ruim) {
            return ResultCode.INVALID.name();
        }
        AlmaView.Perfil perfil = ChampionsAlmaApi.perfil(p);
        if (perfil == null) return ResultCode.PROVIDER_UNAVAILABLE.name();
        // An unknown definition gets an empty list; the engine decides the result from that.
        List<MemoriasMotor.AlmaInfo> almas = agrupar(perfil).getOrDefault(def, List.of());
        String r = motor.coletar(c.registro, p.m_20148_(), def, n, almas);
        // Only the exact text "SUCCESS" forces an immediate save; any other result leaves the
        // account to the batch.
        if ("SUCCESS".equals(r)) armazem.gravarAgora(p.m_20148_()); // coleta: gravado na hora
        return r;
    }
}
