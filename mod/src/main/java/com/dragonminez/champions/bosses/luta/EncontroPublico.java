package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.servidor.BossCatalogo;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EncontroDriver;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightConfig;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.init.entities.goals.SagasUseSkillGoal;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * O {@link EncontroDriver} dos bosses publicos: nasce o corpo de cada frente, conduz o seu
 * {@link ContextoEncontro} e o fecha.
 *
 * <p>Corpos e capangas sao reencontrados pelo seu {@link UUID} nos mapas estaticos, que resolvem
 * o contexto de cada um no servidor.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EncontroPublico implements EncontroDriver {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    public static final EncontroPublico INSTANCIA = new EncontroPublico();

    /** Tag do capanga de um encontro publico: guarda o id do evento dono. */
    public static final String TAG_CAPANGA = "dmz_boss_capanga";

    /** Mantem o chunk do corpo carregado. */
    static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("dragonminez_bosses", Comparator.comparingLong(ChunkPos::m_45588_));

    /** Corpo -> contexto, por UUID. */
    private static final Map<UUID, ContextoEncontro> POR_CORPO = new HashMap<>();
    private static final Map<UUID, ContextoEncontro> POR_CAPANGA = new HashMap<>();

    private EncontroPublico() {
    }

    /** Liga este driver e o medidor da vitoria no servico de bosses. */
    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        // Both the driver and the victory meter are installed before the server starts, on each
        // server start.
        BossesServico.driver(INSTANCIA);
        BossesServico.aoMedirVitoria(MEDIDOR_VITORIA);
    }

    /**
     * O medidor da vitoria mundial: ate onde a cena de vitoria mais longa das frentes nao
     * universais se estende no relogio do Diretor; 0 fora do mundial ou com a chave desligada.
     */
    static final BossesServico.CenaVitoria MEDIDOR_VITORIA = EncontroPublico::fimDaVitoriaMs;

    static long fimDaVitoriaMs(EventoBoss boss) {
        // The result is 0 when the switch is off, the event is null or the event is not MUNDIAL.
        // Otherwise, UNIVERSAL fronts are ignored and the longest remaining victory scene is
        // measured from now in the Director's clock.
        if (!BossesChave.ligada() || boss == null || boss.categoria != BossCategoria.MUNDIAL) return 0L;
        long restaMs = 0L;
        for (EventoBoss.Frente f : boss.frentes.values()) {
            if (f.estadoEncontro instanceof ContextoEncontro ctx && !ctx.universal()) {
                restaMs = Math.max(restaMs, ctx.restaVitoria());
            }
        }
        return VitoriaMundial.fimNoDiretor(BossesServico.agoraMs(), restaMs);
    }

    /**
     * Avisa no log as duracoes das cenas de golpe e de queda do boss que nao cabem no relogio da
     * vitoria. Devolve os avisos.
     */
    static List<String> avisarDuracoes(BossFightDef def) {
        List<String> avisos = new ArrayList<>();
        // A def without a public section yields an empty list. An empty warning from duracao means
        // the scene fits, so nothing is logged.
        if (def == null || def.publico == null) return avisos;
        for (String cena : List.of("golpe", "quedaBoss")) {
            String grupo = def.publico.cena(cena);
            String aviso = VitoriaMundial.duracao(grupo, AjusteEncontro.durNoJson(def, grupo)).aviso();
            if (!aviso.isEmpty()) {
                avisos.add(aviso);
                LOG.warn("[Bosses] {}: {}", def.id, aviso);
            }
        }
        return avisos;
    }

    /** Registra o validador da secao {@code encontro} da config, antes dos outros ouvintes da subida. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        BossesConfig.validador("encontro", AjusteEncontro::validarSecao);
    }

    /** Registra cada boss publico no catalogo e avisa as duracoes que nao cabem no relogio. */
    @SubscribeEvent
    public static void subiu(ServerStartedEvent event) {
        for (BossFightDef def : BossFightDefs.publicos()) {
            registrarNoCatalogo(def);
            avisarDuracoes(def);
        }
    }

    /**
     * Registra a ficha do boss no catalogo (categoria, planetas, id da luta, fases e tempo maximo)
     * e os golpes do seu codice.
     */
    static void registrarNoCatalogo(BossFightDef def) {
        if (def == null || def.publico == null) return;
        List<String> ids = new ArrayList<>();
        for (BossFightDef.Fase fase : def.fases) ids.add(fase.id());
        // Any category other than exactly "universal", including null, is registered as MUNDIAL.
        BossCategoria categoria = "universal".equals(def.publico.categoria())
                ? BossCategoria.UNIVERSAL : BossCategoria.MUNDIAL;
        BossCatalogo.registrar(new BossCatalogo.Entrada(def.publico.chave(), categoria,
                def.publico.planetas(), def.id, ids, def.publico.tempoMaxSeg()));
        List<BossCatalogo.Golpe> golpes = new ArrayList<>();
        for (BossFightDef.GolpeCodice g : def.publico.codice()) {
            golpes.add(new BossCatalogo.Golpe(g.nomeKey(), g.dicaKey(), g.aviso(), g.apice()));
        }
        BossCatalogo.golpes(def.publico.chave(), golpes);
    }

    /**
     * Cancela a entrada no mundo de corpos e capangas de boss que nenhum encontro vivo conhece.
     */
    @SubscribeEvent
    public static void entrouNoMundo(EntityJoinLevelEvent event) {
        if (!BossesChave.ligada() || event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        CompoundTag dados = mob.getPersistentData();
        boolean ehCorpo = dados.m_128441_("dmz_boss_corpo");
        boolean ehCapanga = dados.m_128441_(TAG_CAPANGA);
        if (!ehCorpo && !ehCapanga) return;
        // The maps are static and cleared on shutdown. A tagged body or henchman loaded from disk
        // after a restart is never in them, so its entry into the world is cancelled.
        if (POR_CORPO.containsKey(mob.m_20148_()) || POR_CAPANGA.containsKey(mob.m_20148_())) return;
        LOG.info("[Bosses] corpo órfão removido: {}", mob.m_6095_().m_20675_());
        event.setCanceled(true);
    }

    /** Desligamento: fecha cada encontro e limpa os registros. */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        if (POR_CORPO.isEmpty()) return;
        // The loop runs over a copy, so the maps may change while each context closes. Both maps
        // are cleared afterwards even if a context left its own entries behind.
        for (ContextoEncontro ctx : new ArrayList<>(POR_CORPO.values())) {
            ctx.fechar("parando");
        }
        POR_CORPO.clear();
        POR_CAPANGA.clear();
    }

    // ============ o contrato ============

    @Override
    public LivingEntity nascer(EventoBoss ev, EventoBoss.Frente f) {
        if (!BossesChave.ligada() || ev == null || f == null) return null;
        // Repeated calls are idempotent. A live body whose context is not leaving is returned as
        // it is, and no second body or ticket is created.
        if (f.estadoEncontro instanceof ContextoEncontro vivo
                && !vivo.saindo && vivo.corpo() != null && vivo.corpo().m_6084_()) {
            return vivo.corpo();
        }
        try {
            return nascerProtegido(ev, f);
        } catch (RuntimeException | LinkageError e) {
            // Uma falha no nascimento nao sobe ao chamador: fica no log e a frente nao nasce.
            LOG.error("[Bosses] {} não nasceu: {}", ev.bossId, e.toString(), e);
            return null;
        }
    }

    private LivingEntity nascerProtegido(EventoBoss ev, EventoBoss.Frente f) {
        BossFightDef def = defDe(ev);
        if (def == null || def.publico == null) {
            LOG.warn("[Bosses] {} sem encontro público (def {})", ev.bossId, ev.defId);
            return null;
        }
        if (!BossFightConfig.ativo(def.id)) {
            LOG.warn("[Bosses] {} desligado em bossfights.json", def.id);
            return null;
        }
        AjusteEncontro.Resultado ajuste = AjusteEncontro.de(def);
        BossFightDef defResolvida = ajuste.def();
        ServerLevel nivel = nivelDe(ev);
        if (nivel == null) {
            LOG.warn("[Bosses] {} sem mundo", ev.bossId);
            return null;
        }
        double[] ponto = pontoDoCorpo(ev, nivel);
        ChunkPos chunk = new ChunkPos(BlockPos.m_274561_(ponto[0], ponto[1], ponto[2]));
        // The ticket radius is the zone radius in chunks plus 2, clamped to [2, 8]. For example,
        // raioZona 40 gives ceil(2.5) + 2 = 5, raioZona 200 gives 15 and is cut to 8, and raioZona
        // 0 gives 2.
        int raio = Math.max(2, Math.min(8, (int) Math.ceil(ev.raioZona / 16.0) + 2));
        // The ticket is added before the body exists. The finally block releases it with the same
        // chunk, radius and value, because a release with different arguments would not match this
        // ticket.
        nivel.m_7726_().m_8387_(TICKET, chunk, raio, chunk);

        ContextoEncontro ctx = new ContextoEncontro(ev, f, defResolvida, ajuste, nivel, chunk, raio);
        boolean sucesso = false;
        DBSagasEntity corpo = null;
        try {
            nivel.m_6325_(chunk.f_45578_, chunk.f_45579_);
            // Only the first entity of phase 0 becomes the body. An empty set makes next() throw;
            // nascer catches that, and the finally block still releases the ticket.
            corpo = criarCorpo(nivel, defResolvida.fase(0).entidades().iterator().next());
            if (corpo == null) {
                LOG.warn("[Bosses] {}: a fase 0 não tem corpo de saga", defResolvida.id);
                return null;
            }
            // A frente 0 do MUNDIAL nasce no chao do terreno; as demais, no Y do ponto.
            double y = ev.categoria == BossCategoria.MUNDIAL && f.instancia == 0
                    ? chao(nivel, ponto) : ponto[1];
            corpo.m_7678_(ponto[0], y, ponto[2], (float) ponto[3], 0.0f);
            ctx.casa = new Vec3(ponto[0], y, ponto[2]);
            corpo.m_5616_((float) ponto[3]);
            corpo.m_5618_((float) ponto[3]);

            configurarCorpo(corpo, ctx);
            // Registering the body before it is added to the world is required. configurarCorpo
            // has already written the dmz_boss_corpo tag, so entrouNoMundo would cancel the join
            // of any tagged body missing from POR_CORPO. On every later failure, the finally block
            // takes it out again with esquecer.
            conhecer(corpo, ctx);
            if (!nivel.m_7967_(corpo)) {
                LOG.warn("[Bosses] {}: o mundo recusou o corpo", defResolvida.id);
                return null;
            }
            // Com o jogo em EXACT, um corpo que nao e alvo exato cancela o encontro.
            if (!EncontroCalculo.corpoAceito(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
                    ChampionsExactHealthService.isExact(corpo))) {
                LOG.error("[Bosses] {}: o corpo {} não é alvo exato com o jogo em EXACT; sem ele o gancho de dano e o Chamado das Almas não valem. Cancelado.",
                        defResolvida.id, corpo.m_6095_().m_20675_());
                corpo.m_146870_();
                return null;
            }

            // f.corpo and f.estadoEncontro are set only after the encounter opens, so a failed
            // start leaves the front without a context. faseBarra restarts at 0 for each new body.
            ctx.aberto = BossFightService.iniciarPublico(defResolvida, corpo,
                    "publico:" + ev.id + ":" + f.numero, ctx);
            rastrear(corpo, ctx);
            f.corpo = corpo;
            f.estadoEncontro = ctx;
            ev.faseBarra = 0;

            // sucesso is set only after the aoNascer hook, so an exception from a mechanic still
            // counts as a failure and runs the rollback in the finally block.
            ctx.mecanica("aoNascer", m -> m.aoNascer(ev, f));
            sucesso = true;
            return corpo;
        } finally {
            // Any early return or exception before sucesso is set ends here. The chunk ticket is
            // released, the body is dropped from POR_CORPO, and it is discarded unless it is
            // already removed.
            if (!sucesso) {
                // Falhou: devolve o ticket do chunk e desfaz o corpo. Com o encontro ja aberto,
                // fechar encerra a plateia, solta o ticket e tira o contexto da frente.
                if (ctx.aberto != null) ctx.fechar("erro");
                else nivel.m_7726_().m_8438_(TICKET, chunk, raio, chunk);
                if (corpo != null) {
                    esquecer(corpo);
                    // The EXACT check may already have discarded the body, so it is not discarded
                    // a second time.
                    if (!corpo.m_213877_()) corpo.m_146870_();
                }
            }
        }
    }

    private static BossFightDef defDe(EventoBoss ev) {
        // The def named by defId is preferred only when it has a public section. Otherwise the def
        // is looked up by the boss key, which may be null.
        BossFightDef porDono = BossFightDefs.porId(ev.defId);
        if (porDono != null && porDono.publico != null) return porDono;
        return BossFightDefs.porChave(ev.bossId);
    }

    /**
     * UNIVERSAL nasce no nivel da sala ({@link SalaServico#nivel}), se houver; sem ele, e sempre
     * no MUNDIAL, usa o mundo do proprio evento.
     */
    private static ServerLevel nivelDe(EventoBoss ev) {
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            // The server comes from the event's level, or from the running server when the event
            // has no level. Without a room level, UNIVERSAL falls back to ev.nivel, which may be
            // null.
            MinecraftServer servidor = ev.nivel != null ? ev.nivel.m_7654_() : ServerLifecycleHooks.getCurrentServer();
            ServerLevel sala = servidor == null ? null : SalaServico.nivel(servidor);
            if (sala != null) return sala;
        }
        return ev.nivel;
    }

    private static double[] pontoDoCorpo(EventoBoss ev, ServerLevel nivel) {
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            AbismoMapa.Ponto casa = AbismoMapa.corpo(ev.bossId);
            if (casa != null) return new double[]{casa.x(), casa.y(), casa.z(), casa.yaw()};
        }
        // A missing centre puts the body at the world origin with yaw 0.
        Vec3 centro = ev.centro == null ? Vec3.f_82478_ : ev.centro;
        return new double[]{centro.f_82479_, centro.f_82480_, centro.f_82481_, 0.0};
    }

    private static double chao(ServerLevel nivel, double[] ponto) {
        int topo = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(ponto[0]), (int) Math.floor(ponto[2]));
        // A heightmap top at or just above the minimum build height means the column has no
        // ground, so the point's own Y is kept. With a minimum of -64, a top of -63 falls back to
        // ponto[1].
        return topo <= nivel.m_141937_() + 1 ? ponto[1] : topo;
    }

    @Override
    public void passo(EventoBoss ev, EventoBoss.Frente f, long agoraMs) {
        if (!BossesChave.ligada() || f == null) return;
        if (f.estadoEncontro instanceof ContextoEncontro ctx) {
            try {
                ctx.passo(agoraMs);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] passo de {}: {}", ev.bossId, e.toString(), e);
            }
        }
    }

    @Override
    public void cena(EventoBoss ev, EventoBoss.Frente f, String chave, Collection<ServerPlayer> elenco) {
        if (!BossesChave.ligada() || f == null) return;
        // Scenes need an open encounter. A missing public section or an empty or null line for the
        // key is silently ignored.
        if (!(f.estadoEncontro instanceof ContextoEncontro ctx) || ctx.aberto == null) return;
        // A fala vem do publico do def; ausente ou em branco, nada acontece.
        if (ctx.def.publico == null) return;
        String texto = ctx.def.publico.cena(chave);
        if (texto == null || texto.isEmpty()) return;
        try {
            ctx.noContexto(() -> ctx.aberto.cena(texto, elenco));
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Bosses] cena {} de {}: {}", chave, ev.bossId, e.toString(), e);
        }
    }

    @Override
    public void remover(EventoBoss ev, EventoBoss.Frente f, boolean corpoVisivel) {
        if (f == null) return;
        if (f.estadoEncontro instanceof ContextoEncontro ctx) {
            try {
                ctx.noContexto(() -> ctx.remover(corpoVisivel));
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] remover {}: {}", ev.bossId, e.toString(), e);
                // If removal fails, the context is still closed with "erro", so it does not stay
                // registered.
                ctx.fechar("erro");
            }
            return;
        }
        // Sem contexto, o corpo ainda precisa sair do mundo.
        if (f.corpo != null && !f.corpo.m_213877_()) f.corpo.m_146870_();
        f.corpo = null;
    }

    /**
     * O contexto desta frente.
     *
     * @return o contexto, ou {@code null} se a frente nao tem encontro publico.
     */
    private static ContextoEncontro ctx(EventoBoss.Frente f) {
        return f != null && f.estadoEncontro instanceof ContextoEncontro c ? c : null;
    }

    // ============ o contexto (a jogada das mecanicas) ============

    /** Todo encontro publico vivo. */
    static List<ContextoEncontro> contextos() {
        // A context can be mapped by more than one body UUID. The LinkedHashSet keeps each context
        // once, in the order the HashMap yields them.
        return new ArrayList<>(new LinkedHashSet<>(POR_CORPO.values()));
    }

    /** Forca um golpe no encontro aberto da frente. */
    public static void forcarGolpe(EventoBoss.Frente f, String golpeId) {
        ContextoEncontro ctx = ctx(f);
        if (ctx != null && ctx.aberto != null) ctx.aberto.forcarGolpe(golpeId);
    }

    /** Leva o chefe da frente ao ar, na altura dada. */
    public static void chefeNoAr(EventoBoss.Frente f, double alturaPadrao) {
        ContextoEncontro ctx = ctx(f);
        if (ctx != null) ctx.noAr(alturaPadrao);
    }

    /** Nasce um capanga da receita dada na posicao dada; {@code null} sem encontro. */
    public static Mob capanga(EventoBoss.Frente f, String receita, Vec3 pos) {
        ContextoEncontro ctx = ctx(f);
        return ctx == null ? null : ctx.nascerCapanga(receita, pos);
    }

    /**
     * Abre uma cena da mecanica no encontro aberto da frente.
     *
     * @return {@code true} se a cena abriu.
     */
    public static boolean cenaAberta(EventoBoss.Frente f, String chave, boolean comBarulho) {
        ContextoEncontro ctx = ctx(f);
        return ctx != null && ctx.aberto != null && ctx.aberto.abrir(chave, comBarulho, 0.0, null, null);
    }

    /** Os jogadores do encontro da frente; vazio sem encontro aberto. */
    public static List<ServerPlayer> elenco(EventoBoss.Frente f) {
        ContextoEncontro ctx = ctx(f);
        return ctx == null || ctx.aberto == null ? List.of() : ctx.aberto.elenco();
    }

    /** A fase do encontro da frente, ou -1 sem encontro aberto. */
    public static int fase(EventoBoss.Frente f) {
        ContextoEncontro ctx = ctx(f);
        return ctx == null || ctx.aberto == null ? -1 : ctx.aberto.fase();
    }

    /** O alvo do proximo golpe do encontro da frente, ou {@code null}. */
    public static ServerPlayer alvoGolpe(EventoBoss.Frente f) {
        ContextoEncontro ctx = ctx(f);
        return ctx == null || ctx.aberto == null ? null : ctx.aberto.alvoGolpe();
    }

    /** Se o encontro da frente esta ocupado com uma cena. */
    public static boolean emCena(EventoBoss.Frente f) {
        ContextoEncontro ctx = ctx(f);
        return ctx != null && ctx.aberto != null && ctx.aberto.ocupado();
    }

    /** Valida todos os ajustes de encontro. */
    public static List<String> validarAjustes() {
        return AjusteEncontro.validarTudo();
    }

    /**
     * O {@code vidaFator} da chave na secao {@code encontro} da config; ausente, invalido ou fora
     * de [0.05, 20] rende 1.0.
     */
    public static double vidaFator(String chavePlaneta) {
        JsonElement tabela = BossesConfig.secao("encontro").get(chavePlaneta);
        if (tabela == null || !tabela.isJsonObject()) return 1.0;
        JsonElement fator = tabela.getAsJsonObject().get("vidaFator");
        if (fator == null || !fator.isJsonPrimitive() || !fator.getAsJsonPrimitive().isNumber()) return 1.0;
        double valor = fator.getAsDouble();
        // Only finite values in [0.05, 20] are kept. For example, 0.01, 25 and NaN all yield 1.0,
        // while 0.05 and 20 are used as given.
        return Double.isFinite(valor) && valor >= 0.05 && valor <= 20.0 ? valor : 1.0;
    }

    /**
     * Repassa a acao do jogador aos encontros abertos com mecanica em cujo elenco ele esta.
     */
    public static void acaoJogador(ServerPlayer p, String acao) {
        if (POR_CORPO.isEmpty() || p == null) return;
        // The loop runs over a copy, so a mechanic reacting to the action may change POR_CORPO
        // without breaking it. Contexts that are leaving, have no open encounter, have no
        // mechanic, or do not have the player in their cast are skipped.
        for (ContextoEncontro ctx : new ArrayList<>(POR_CORPO.values())) {
            if (ctx.aberto == null || ctx.saindo) continue;
            if (BossesServico.mecanica(ctx.ev.bossId) == null) continue;
            if (!ctx.aberto.noElenco(p.m_20148_())) continue;
            ctx.acaoJogador(p, acao);
        }
    }

    /** Das acoes de combate, so o ataque chega as mecanicas, como acao {@code "ataque"}. */
    public static void acaoCombate(ServerPlayer p, ChampionsCombatActionC2S.Action acao) {
        // Only attack actions pass, and they reach the mechanics under the single name "ataque".
        if (!AcaoJogador.ehAtaque(acao)) return;
        acaoJogador(p, "ataque");
    }

    // ============ nascimento: corpo e capangas ============

    /**
     * Cria o corpo pelo id de entidade.
     *
     * @return o corpo, ou {@code null} se o tipo nao existe ou nao e um {@link DBSagasEntity}.
     */
    static DBSagasEntity criarCorpo(ServerLevel nivel, String entidadeId) {
        return criarMob(nivel, entidadeId) instanceof DBSagasEntity corpo ? corpo : null;
    }

    /** Cria um {@link Mob} pelo id de entidade; uma entidade que nao e Mob e descartada. */
    static Mob criarMob(ServerLevel nivel, String entidadeId) {
        EntityType<?> tipo = EntityType.m_20632_(entidadeId).orElse(null);
        if (tipo == null) {
            LOG.warn("[Bosses] entidade desconhecida: {}", entidadeId);
            return null;
        }
        Entity entidade = tipo.m_20615_(nivel);
        if (entidade instanceof Mob mob) return mob;
        // A created entity that is not a Mob is discarded at once, so it never lingers unused.
        if (entidade != null) entidade.m_146870_();
        return null;
    }

    /**
     * Equilibra e marca o corpo do boss publico pelo nivel dos presentes, limpa o seu cerebro e
     * tira dele as skills e os goals de skill da saga.
     */
    static void configurarCorpo(DBSagasEntity corpo, ContextoEncontro ctx) {
        CompoundTag dados = corpo.getPersistentData();
        int nivel = nivelDosPresentes(ctx);
        PlanetPower.tag(corpo, null, nivel, PlanetPower.creature(nivel, 1.0, 1.0, "boss"),
                "boss_publico", "boss");
        dados.m_128359_("dmz_planet_posture", "0");
        dados.m_128379_("dmz_planet_rewarded", true);
        // The value is "eventId#frontNumber". entrouNoMundo checks only that the key is present.
        dados.m_128359_("dmz_boss_corpo", ctx.ev.id + "#" + ctx.f.numero);
        dados.m_128379_("dmz_quest_no_transform", true);
        dados.m_128405_("dmz_quest_ai_tier", 3);
        corpo.m_21530_();
        // Body damage is the boss factor scaled by the encounter's danoFator.
        DanoJusto.marcar(corpo, DanoJusto.fatorChefe() * ctx.ajuste.danoFator(), "boss");
        limparCerebro(corpo);
        // The skill goals are removed before the pool is cleared. A pool that rejects clear()
        // keeps its skills, but the goals that used them are already gone.
        corpo.f_21345_.m_148105_().removeIf(g -> g.m_26015_() instanceof SagasUseSkillGoal);
        try {
            corpo.getSkillPool().clear();
        } catch (UnsupportedOperationException ignorado) {
            // pool imutavel: fica como esta.
        }
    }

    /**
     * Capanga: vida em golpes do mais forte do elenco, marcas do encontro e cerebro limpo.
     */
    static void configurarCapanga(Mob capanga, ContextoEncontro ctx) {
        CompoundTag dados = capanga.getPersistentData();
        // The strongest hit starts at 1, so an empty cast still yields a positive value. The
        // henchman's health is that hit times capangaGolpes, with a floor of 1. For example, a hit
        // of 250 with 4 golpes gives 1000, and 0 golpes gives 1.
        BigDecimal maior = BigDecimal.ONE;
        // ctx.aberto must be open here, because the cast is read from it.
        for (ServerPlayer p : ctx.aberto.elenco()) maior = maior.max(PercentHpGuard.strongestHit(p));
        int nivel = nivelDosPresentes(ctx);
        PlanetPower.Stats base = PlanetPower.creature(nivel, 1.0, 1.0, "normal");
        BigDecimal vida = maior.multiply(BigDecimal.valueOf(ctx.ajuste.capangaGolpes())).max(BigDecimal.ONE);
        PlanetPower.tag(capanga, null, nivel,
                new PlanetPower.Stats(vida, base.melee(), base.ki(), base.rewardFactor()), "capanga_publico",
                "normal");
        dados.m_128359_("dmz_planet_posture", "0");
        dados.m_128379_("dmz_planet_rewarded", true);
        // The tag holds only the event id. Its presence marks the mob as a henchman for
        // entrouNoMundo.
        dados.m_128359_(TAG_CAPANGA, ctx.ev.id);
        dados.m_128379_("dmz_quest_no_transform", true);
        capanga.m_21530_();
        DanoJusto.marcar(capanga, DanoJusto.fatorTropa() * ctx.ajuste.capangaDanoFator(), "normal");
        limparCerebro(capanga);
    }

    /** Tira do cerebro os goals de vaguear e de mirar o alvo mais proximo. */
    private static void limparCerebro(Mob mob) {
        mob.f_21345_.m_148105_().removeIf(g -> g.m_26015_() instanceof RandomStrollGoal);
        mob.f_21346_.m_148105_().removeIf(g -> g.m_26015_() instanceof NearestAttackableTargetGoal);
    }

    private static int nivelDosPresentes(ContextoEncontro ctx) {
        // The level never drops below 1, even with no player present.
        int melhor = 1;
        // UNIVERSAL conta os jogadores da frente; MUNDIAL, os vivos dentro do raio da zona.
        double raio2 = (double) ctx.ev.raioZona * ctx.ev.raioZona;
        for (ServerPlayer p : ctx.nivel.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_()
                    && (ctx.universal() ? ctx.f.jogadores.contains(p.m_20148_())
                    : p.m_20182_().m_82557_(ctx.ev.centro) <= raio2)) {
                melhor = Math.max(melhor, DanoJusto.nivel(p));
            }
        }
        return melhor;
    }

    // ============ o registro por uuid ============

    /** O contexto de um corpo. */
    static ContextoEncontro doCorpo(UUID uuid) {
        return uuid == null ? null : POR_CORPO.get(uuid);
    }

    /** O contexto de um capanga publico. */
    static ContextoEncontro doCapanga(UUID uuid) {
        return uuid == null ? null : POR_CAPANGA.get(uuid);
    }

    static void conhecer(LivingEntity entidade, ContextoEncontro ctx) {
        POR_CORPO.put(entidade.m_20148_(), ctx);
    }

    static void esquecer(LivingEntity entidade) {
        POR_CORPO.remove(entidade.m_20148_());
    }

    static void conhecerCapanga(LivingEntity entidade, ContextoEncontro ctx) {
        POR_CAPANGA.put(entidade.m_20148_(), ctx);
    }

    static void esquecerCapanga(LivingEntity entidade) {
        POR_CAPANGA.remove(entidade.m_20148_());
    }

    /** Descarta o capanga pelo seu UUID. */
    static void esquecerCapanga(UUID uuid) {
        POR_CAPANGA.remove(uuid);
    }

    /** Rastreia a entidade ate o raio da zona mais a margem {@code rastreioMargem} da config. */
    static void rastrear(Entity entidade, ContextoEncontro ctx) {
        double margem = BossesConfig.numero("encontro", "rastreioMargem", 48.0);
        // The tracking limit is passed squared. For example, raioZona 64 plus the default margin
        // 48 is 112, which gives 12544.
        double hipotenusa = ctx.ev.raioZona + margem;
        BossFightService.rastrear(entidade, hipotenusa * hipotenusa);
    }

    static void pararRastreio(Entity entidade) {
        BossFightService.pararRastreio(entidade);
    }
}
