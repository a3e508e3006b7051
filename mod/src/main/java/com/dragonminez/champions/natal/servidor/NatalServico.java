/*
 * Connects the NatalMotor event engine to a Forge server. On start it reads natal.json and the
 * MARCADORES map and opens persisted state, falling back to memory only. On each server tick it
 * runs the event clock, mostly behind a real-time throttle. The JOG map holds one session record
 * per online player, and zone tracking, HUD, anti-AFK, veins, the heart and PvP all share it.
 * Damage and death listeners decide PvP from both players' zone types and confirmations, scale
 * damage by a log-space power ratio, and turn deaths inside the map into recorded kills plus a
 * return teleport. Client requests arrive through pedido, rate-limited per player and channel, and
 * answers go out as JSON on numbered NatalRede channels.
 */
package com.dragonminez.champions.natal.servidor;

import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.ChampionsCosmeticsScriptApi;
import com.dbchampions.core.api.ChampionsWantedApi;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.eventoaovivo.servidor.EvCore;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.natal.chefes.NatalChefesComandos;
import com.dragonminez.champions.natal.comum.NatalAbate;
import com.dragonminez.champions.natal.comum.NatalCalendario;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalCoracao;
import com.dragonminez.champions.natal.comum.NatalEstado;
import com.dragonminez.champions.natal.comum.NatalFaseVigia;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.dragonminez.champions.natal.comum.NatalRegras;
import com.dragonminez.champions.natal.comum.NatalVeios;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Liga o {@link NatalMotor} ao servidor: carrega config e marcadores, conduz o
 * relógio do evento (HUD, coração, veios, entregas, comunidade), entende a zona
 * em que cada um está e decide o PvP dentro do mapa.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NatalServico {

    /**
     * The class only holds static state and static event handlers, so the constructor is private.
     */
    private NatalServico() {
    }

    /**
     * Shared logger for every "[Natal]" line written by this class; it is public, so other classes
     * can log under the same name.
     */
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * Set in iniciou and cleared in parando. While it is null, tique and veiosMudaram return early
     * and nothing is sent to clients.
     */
    static volatile MinecraftServer servidor;
    /**
     * Null before the server starts and after it stops. Most readers first copy it into a local,
     * so one call keeps working with the same engine even if parando clears the field meanwhile.
     */
    static volatile NatalMotor motor;
    /**
     * Starts as an empty, invalid map, so noMapa and zona report false until carregarMapa replaces
     * it. Each reload swaps in a new map object as a whole.
     */
    static volatile NatalMarcadores.Mapa mapa = NatalMarcadores.vazio("não carregado");

    /* ---- memória de execução ---- */

    static final Random RND = new Random(new SecureRandom().nextLong());
    /** desvio somado ao relógio do sistema, em ms */
    static volatile long desvio = 0L;
    /**
     * Next instant, on the real clock (System.currentTimeMillis, without desvio), at which the
     * throttled part of tique may run. It starts at 0, so the first tick runs it.
     */
    static long proxChecagem;
    /**
     * Next snapshot instant on the real clock. The value 0 means nothing has been scheduled yet,
     * and tique uses that to skip saving on its first pass.
     */
    static long proxFoto;
    /**
     * Next real-clock instant for dispatching pending deliveries; tique moves it forward in 5 s
     * steps.
     */
    static long proxEntregas;
    /**
     * Next real-clock instant for the community check; tique moves it forward in 10 s steps.
     */
    static long proxComunidade;
    /**
     * Next real-clock instant for sweeping expired runtime memory, once per second.
     */
    static long proxVarrer;
    /** último erro ao ler o natal.json */
    static String erroConfig = "";

    /** tudo que precisa ser lembrado por jogador enquanto está online */
    static final class Jog {
        /** id da zona atual ("" fora de qualquer) */
        String zona = "";
        /** tipo da zona atual ("" fora de qualquer) */
        String tipo = "";
        /** última posição fora do vermelho */
        double sx, sy, sz;
        /**
         * Stays false until the player has been seen inside the map outside a red zone. Without
         * it, the red-zone push-back has no position to return the player to.
         */
        boolean temSegura;
        /** último deslocamento real (anti-AFK) */
        double ux, uy, uz;
        /**
         * Event-clock stamps: movimento is the last real move, hudEm the last HUD packet,
         * avisoVermelha the last red-zone or daily-cap warning (both warnings share it), barraEm
         * the last action-bar text, procuradoEm the last wanted update, and morteEm the last
         * handled death.
         */
        long movimento, hudEm, avisoVermelha, barraEm, procuradoEm, morteEm;
        /** último HUD realmente enviado */
        String hud = "";
        /** carteira a reenviar */
        boolean carteiraSuja = true;
        /** voltar à Praça no próximo tique */
        boolean voltar;
        /** estava no mapa no tique passado */
        boolean estavaNoMapa;
        /** ln do poder, em cache por 10 s */
        double lnPoder = Double.NaN;
        /**
         * Event-clock instant at which lnPoder was last computed; lnPoder uses it for its 10 s
         * cache.
         */
        long poderEm;
        /** veio sendo colhido agora (id do MARCADORES), {@code null} se nada */
        String colhendo;
        /** versão dos veios já enviada ao cliente ({@link NatalServico#veiosVersao}) */
        int veiosVisto = -1;
        int coracaoVisto = -1;
    }

    /** estado por sessão, separado da ficha persistida */
    static final Map<UUID, Jog> JOG = new HashMap<>();

    /** início da janela do coração em curso (0 = nenhuma) */
    static long coracaoJanela = 0L;
    /**
     * UUID strings of the players found inside the heart area at the last count. Each count
     * assigns a new list instead of changing this one, so any code still holding the old list
     * keeps an unchanged snapshot.
     */
    static List<String> coracaoQuem = new ArrayList<>();
    /** ms que cada candidato acumulou dentro da área na janela atual */
    static final Map<String, Long> coracaoTempo = new HashMap<>();
    /** último instante contado */
    static long coracaoConferidaEm;

    /** relógio do evento (ms reais mais o desvio) */
    public static long agora() {
        // All event logic reads this shifted clock, so changing desvio moves phases, cooldowns and
        // windows together. The throttles in tique stay on the unshifted system clock.
        return System.currentTimeMillis() + desvio;
    }

    public static NatalMotor motor() {
        return motor;
    }

    public static NatalMarcadores.Mapa mapa() {
        return mapa;
    }

    /**
     * With no engine this returns a new default NatalConfig on each call, so callers can read
     * settings before start or after stop without a null check.
     */
    public static NatalConfig cfg() {
        NatalMotor m = motor;
        return m == null ? new NatalConfig() : m.cfg();
    }

    public static MinecraftServer servidor() {
        return servidor;
    }

    /* ---- ciclo de vida ---- */

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // The server reference is stored before anything else so that the rest of startup can
        // reach the player list and levels.
        servidor = e.getServer();
        // Config is read before the engine is opened because NatalMotor.abrir takes it. lerConfig
        // catches read and parse errors and falls back to defaults.
        NatalConfig cfg = lerConfig();
        try {
            // Persistent state lives in a dragonminez_natal folder resolved under the running
            // world's storage path, so each world keeps its own event state.
            Path dir = e.getServer().m_129843_(LevelResource.f_78182_).resolve("dragonminez_natal");
            motor = NatalMotor.abrir(dir, cfg, true);
            LOG.info("[Natal] estado carregado: {} fichas, seq {}, {} entregas pendentes",
                    motor.estado().fichas.size(), motor.estado().seq,
                    motor.estado().entregas.size());
        } catch (Exception falha) {
            /* sem disco o evento segue só em memória, com aviso alto no log */
            LOG.error("[Natal] não consegui abrir o estado em disco: o evento roda SÓ EM MEMÓRIA até o próximo boot", falha);
            // With memory-only state, anything earned is lost on the next restart; the error log
            // above is the only signal of that.
            motor = NatalMotor.memoria(cfg);
        }
        // The cosmetic-ownership check is attached after both branches, so disk and memory engines
        // alike use jaTem.
        motor.jaTem = NatalServico::jaTem;
        // The map is loaded only after motor is set, because carregarMapa reads its settings
        // through cfg(), which delegates to the engine.
        carregarMapa();
        // Clears any harvest state and bumps the vein version, so each player in the map gets a
        // fresh vein list on their next check.
        veiosResetar();
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        NatalMotor m = motor;
        if (m != null) {
            try {
                // close persists state. A failure here is only logged, so the session cleanup
                // below still runs.
                m.close();
            } catch (RuntimeException falha) {
                LOG.error("[Natal] falha ao gravar no desligamento", falha);
            }
        }
        // Every piece of session state is cleared and motor is nulled, so a later start in the
        // same process begins from nothing. Resetting ligadoCache makes the hot damage and mob
        // paths read the event as off.
        NatalMobs.limpar();
        JOG.clear();
        COLHEITAS.clear();
        NatalCoracaoServico.limpar();
        coracaoTempo.clear();
        motor = null;
        ligadoCache = false;
        servidor = null;
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        // Registers both the event command tree and the boss command tree on the same dispatcher.
        NatalComandos.registrar(e.getDispatcher());
        NatalChefesComandos.registrar(e.getDispatcher());
    }

    /* ---- configuração e marcadores (JSON editável) ---- */

    static Path pastaConfig() {
        // Resolves to <config>/dragonminez/natal. Both the config files and the default
        // MARCADORES.json live there.
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal");
    }

    static NatalConfig lerConfig() {
        Path pasta = pastaConfig();
        try {
            // natal.padrao.json is rewritten with the built-in defaults on every load, so the
            // reference file always matches the running defaults. A write failure is only a
            // warning.
            Files.createDirectories(pasta);
            Files.writeString(pasta.resolve("natal.padrao.json"), new NatalConfig().json(),
                    StandardCharsets.UTF_8);
        } catch (Exception falha) {
            LOG.warn("[Natal] não escrevi natal.padrao.json: {}", falha.toString());
        }
        Path cfg = pasta.resolve("natal.json");
        try {
            // The previous error is cleared before reading, so a corrected file stops reporting
            // the old problem.
            erroConfig = "";
            // A missing natal.json is not an error: defaults are used and erroConfig stays empty.
            if (!Files.exists(cfg)) {
                return new NatalConfig();
            }
            return NatalConfig.ler(Files.readString(cfg, StandardCharsets.UTF_8));
        } catch (Exception falha) {
            // A parse failure is kept in erroConfig so recarregar can hand it back to the command
            // caller, while the event keeps running on defaults.
            erroConfig = "natal.json inválido: " + falha.getMessage();
            LOG.error("[Natal] {} — usando os padrões", erroConfig);
            return new NatalConfig();
        }
    }

    /** Relê {@code natal.json} e {@code MARCADORES.json} sem reiniciar e reenvia
     *  tudo a quem está online. */
    public static String recarregar() {
        // Without an engine there is nothing to reload; the caller gets a plain message instead of
        // an exception.
        NatalMotor m = motor;
        if (m == null) {
            return "servidor sem motor";
        }
        // The new config goes into the engine first, because carregarMapa and veiosResetar read
        // mapa and pvp settings through it.
        m.cfg(lerConfig());
        carregarMapa();
        // In-progress harvests are dropped, since their vein ids refer to the map that is being
        // replaced.
        veiosResetar();
        NatalCoracaoServico.mudou();
        // Every wallet is marked dirty and the last HUD text cleared, because hud only sends when
        // the text differs from jr.hud. The 450 ms spacing still applies to the next send.
        for (Jog jr : JOG.values()) {
            jr.carteiraSuja = true;
            jr.hud = "";
        }
        // Pushes event, gifts and wallet to each online player with the mod channel; enviarTudo
        // skips the others.
        if (servidor != null) {
            for (ServerPlayer q : servidor.m_6846_().m_11314_()) {
                enviarTudo(q);
            }
        }
        // On a broken natal.json the caller receives the error text instead of the success
        // message, even though the map was reloaded.
        return erroConfig.isEmpty() ? "config e mapa recarregados" : erroConfig;
    }

    /** Lê o MARCADORES.json. Erro de marcador nunca derruba o servidor: o mapa
     *  fica desligado e o evento segue. */
    static void carregarMapa() {
        NatalConfig.Mapa mt = cfg().mapa;
        // With mapa.usar=false the map is an empty, invalid one, so every map check reports false
        // and map gameplay stays off.
        if (!mt.usar) {
            mapa = NatalMarcadores.vazio("mapa desligado (mapa.usar=false)");
            return;
        }
        Path raiz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // A blank or null arquivo uses the natal folder. Otherwise the path is resolved from
        // config/dragonminez, not the natal subfolder: "natal/MARCADORES.json" ends up at
        // config/dragonminez/natal/MARCADORES.json.
        Path arq = (mt.arquivo == null || mt.arquivo.isBlank()) ? pastaConfig().resolve("MARCADORES.json") : raiz.resolve(mt.arquivo);
        try {
            if (!Files.exists(arq)) {
                mapa = NatalMarcadores.vazio("MARCADORES.json não encontrado em " + arq);
                LOG.warn("[Natal] {}", mapa.erros());
                return;
            }
            // Marker text is parsed together with the configured x, y, z and rotation, so the same
            // file can be placed at different spots.
            NatalMarcadores.Mapa lido = NatalMarcadores.ler(Files.readString(arq, StandardCharsets.UTF_8),
                    mt.x, mt.y, mt.z, mt.rotacao);
            // Errors and warnings are logged separately. Only errors cause the file to be rejected
            // below.
            if (!lido.valido()) {
                LOG.error("[Natal] MARCADORES.json com erro (mapa NÃO usado): {}", lido.erros());
            }
            if (!lido.avisos().isEmpty()) {
                LOG.warn("[Natal] MARCADORES.json avisos: {}", lido.avisos());
            }
            // An invalid parse is replaced by an empty map that carries the error text, so noMapa,
            // zona and the point lookups all fail instead of using a half-valid layout.
            mapa = lido.valido() ? lido : NatalMarcadores.vazio("MARCADORES.json com erro: " + lido.erros());
        } catch (Exception falha) {
            // Unreadable files end up the same way; the exception never reaches the server.
            mapa = NatalMarcadores.vazio("MARCADORES.json ilegível: " + falha.getMessage());
        }
    }

    /* ---- zona / tipo ---- */

    /** Está na dimensão do evento? */
    static boolean naDimensao(Entity ent) {
        // The entity's dimension id is compared as a string with cfg().mapa.dimensao, so a typo in
        // the config simply means no entity is ever in the map. A null entity is never in it.
        return ent != null
                && ent.m_9236_().m_46472_().m_135782_().toString().equals(cfg().mapa.dimensao);
    }

    /** {@code true} se a entidade está dentro da área do mapa. */
    public static boolean noMapa(Entity ent) {
        NatalMarcadores.Mapa m = mapa;
        // All three checks must pass: a valid map, the configured dimension, and a position inside
        // the map area.
        return m.valido() && naDimensao(ent) && m.naArea(ent.m_20185_(), ent.m_20186_(), ent.m_20189_());
    }

    /** Zona onde a entidade está; {@code null} = fora de qualquer. */
    static NatalMarcadores.Zona zona(Entity ent) {
        NatalMarcadores.Mapa m = mapa;
        if (!m.valido() || !naDimensao(ent)) {
            return null;
        }
        // The foot height is lifted by 0.1 before the lookup, so a player standing exactly on a
        // boundary height is tested just above it.
        return m.zonaEm(ent.m_20185_(), ent.m_20186_() + 0.1, ent.m_20189_());
    }

    static String tipo(ServerPlayer p) {
        // A player without a session record gets "", which every caller treats as being outside
        // any zone.
        Jog jr = JOG.get(p.m_20148_());
        return jr == null ? "" : jr.tipo;
    }

    /** Cache do "o evento está vivo agora?" para os caminhos quentes (dano/mob). */
    static volatile boolean ligadoCache = false;

    /**
     * motor is checked as well, so a cache left true cannot report a running event once the engine
     * is gone.
     */
    static boolean ligado() {
        return motor != null && ligadoCache;
    }

    /** Vigia das fases: avisa quando a fase muda. */
    static final NatalFaseVigia FASE = new NatalFaseVigia();

    /* ====================================================================
     *  REDE: fase a cada virada
     * ==================================================================== */

    /** Manda o evento e os presentes para UM jogador. */
    static void enviarFase(ServerPlayer p, NatalMotor m, long agora) {
        // Players without the mod channel are skipped; they get chat and action-bar fallbacks
        // elsewhere.
        if (!NatalRede.temCanal(p)) {
            return;
        }
        String uuid = p.m_20149_();
        // Channel 0 carries the event payload and channel 1 the gift list; the gift list is built
        // with the hashed address from ip.
        NatalRede.enviar(p, 0, m.eventoJson(uuid, agora, true).toString());
        NatalRede.enviar(p, 1, m.presentesJson(uuid, ip(p), agora).toString());
    }

    /* ====================================================================
     *  CONSULTAS PÚBLICAS para os outros sistemas
     * ==================================================================== */

    /**
     * {@code true} se o evento deixa atingir este jogador agora: evento ligado,
     * jogador dentro da área do mapa, numa zona que não é a segura e sem
     * proteção.
     */
    public static boolean liberado(Entity ent) {
        // Anything other than a server player, or any moment when the event is not live, or a
        // position outside the map area, is not hittable.
        if (!(ent instanceof ServerPlayer p) || !ligado() || !noMapa(p)) {
            return false;
        }
        String t = tipo(p);
        // Standing in the map but outside every zone (empty type) counts as not hittable, the same
        // as the "segura" zone.
        if (t.isEmpty() || "segura".equals(t)) {
            return false;
        }
        // Entry or respawn protection (see proteger) also blocks hits until it expires on the
        // event clock.
        return !protegido(p);
    }

    public static boolean mobLiberado(Entity ent) {
        // Mob decisions are entirely NatalMobs' call; this only exposes its doNatal check.
        return NatalMobs.doNatal(ent);
    }

    public static boolean projetilLiberado(Entity ent) {
        // Both the entity returned by the projectile's m_19749_ must pass liberado and the
        // projectile itself must be inside the map area; a null entity fails liberado.
        return ent instanceof Projectile projetil && liberado(projetil.m_19749_()) && noMapa(ent);
    }

    static boolean protegido(ServerPlayer p) {
        // Protection is stored as an "until" instant on the event clock, keyed by UUID string. An
        // entry in the past counts as unprotected.
        NatalMotor m = motor;
        if (m == null) {
            return false;
        }
        Long ate = m.mem.protecao.get(p.m_20149_());
        return ate != null && ate > agora();
    }

    static void proteger(ServerPlayer p, double segundos) {
        NatalMotor m = motor;
        // Zero or negative durations leave any existing protection untouched, and with no engine
        // nothing is stored.
        if (m != null && segundos > 0.0) {
            // The new end always replaces the old one, even if it is shorter. For example 2.5 s
            // becomes agora() + 2500.
            m.mem.protecao.put(p.m_20149_(), agora() + Math.round(segundos * 1000.0));
        }
    }

    /* ====================================================================
     *  ENTRADA / SAÍDA DO SERVIDOR
     * ==================================================================== */

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        // Runs only for server players while an engine exists; later ticks create the record
        // otherwise.
        if (!(e.getEntity() instanceof ServerPlayer p) || motor == null) {
            return;
        }
        Jog jr = JOG.computeIfAbsent(p.m_20148_(), u -> new Jog());
        // Logging in counts as movement, so the anti-AFK timer starts fresh.
        jr.movimento = agora();
        // A player who logs in inside the map is flagged, and their next conferir sends them to
        // the "retorno" point with protection.
        if (noMapa(p)) {
            jr.voltar = true;
        }
        enviarTudo(p);
        // Players without the mod channel are told to update only while the event is active and
        // the phase is neither DESLIGADO nor FIM.
        if (!NatalRede.temCanal(p) && cfg().ativo && motor.fase(agora()) != NatalCalendario.Fase.DESLIGADO
                && motor.fase(agora()) != NatalCalendario.Fase.FIM) {
            p.m_213846_(NatalTexto.t("natal.aviso.atualize").m_130940_(ChatFormatting.AQUA));
        }
        // Personal milestones are evaluated on each login, so ones reached while offline are
        // handled at once.
        motor.marcosPessoais(p.m_20149_(), nome(p), agora());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        NatalMotor m = motor;
        if (m != null) {
            /* sair marcado em combate no vermelho larga a carga no chão */
            if ("vermelha".equals(tipo(p)) && marcado(p)) {
                largar(p);
            }
            // Runtime memory for the player and any deposit in progress are discarded; a
            // half-finished deposit is lost.
            m.mem.esquecer(p.m_20149_());
            m.mem.depositos.remove(p.m_20149_());
        }
        Jog jr = JOG.get(p.m_20148_());
        // A harvest in progress is released so the vein is free for others, and the change is
        // pushed to clients in the map.
        if (jr != null && jr.colhendo != null) {
            COLHEITAS.remove(jr.colhendo);
            jr.colhendo = null;
            veiosMudaram();
        }
        // NatalMobs is told the owner left before the session record is removed.
        NatalMobs.donoSaiu(p.m_20148_());
        JOG.remove(p.m_20148_());
    }

    static void largar(ServerPlayer p) {
        // largarCarga decides how much of the load leaves the player; only a positive amount
        // becomes a pile.
        long carga = motor.largarCarga(p.m_20149_(), nome(p), agora());
        if (carga > 0L) {
            pilha(p, carga);
        }
    }

    /** Deixa uma pilha de carga no chão, onde o jogador está. */
    static void pilha(ServerPlayer p, long quantia) {
        // Zero or negative amounts create no pile and no particles.
        if (quantia <= 0L) {
            return;
        }
        NatalMotor m = motor;
        // The pile records the dimension id, the position and the amount. It expires at agora()
        // plus chaoSegundos*1000, so 30 seconds gives agora()+30000.
        m.mem.pilhas.add(new NatalMotor.Memoria.Pilha(p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), quantia,
                agora() + m.cfg().pvp.chaoSegundos * 1000L));
        // Particles are spawned only when the player's level is a ServerLevel.
        if (p.m_9236_() instanceof ServerLevel nivel) {
            nivel.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 0.6, p.m_20189_(), 24,
                    0.6, 0.4, 0.6, 0.02);
        }
    }

    static boolean marcado(ServerPlayer p) {
        try {
            // If the combat-tag API throws or is not loaded, the player counts as untagged.
            return ChampionsCombatTagApi.isTagged(p.m_20148_());
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    static int marcaSegundos(ServerPlayer p) {
        try {
            // Remaining seconds are looked up by profile name and clamped at 0. The same failure
            // handling yields 0.
            return (int) Math.max(0L, ChampionsCombatTagApi.remainingSeconds(p.m_36316_().getName()));
        } catch (RuntimeException | LinkageError ignorado) {
            return 0;
        }
    }

    /**
     * The profile name is what the engine, announcements and the wanted API receive.
     */
    static String nome(ServerPlayer p) {
        return p.m_36316_().getName();
    }

    static String ip(ServerPlayer p) {
        try {
            // The address is hashed with the state's seed before use. Any runtime failure yields
            // an empty string.
            return NatalRegras.hashIp(p.m_9239_(), motor.estado().semente);
        } catch (RuntimeException ignorado) {
            return "";
        }
    }

    static ServerLevel nivel(MinecraftServer srv, String id) {
        // A null id is parsed as "". An unparsable id or a null server yields a null level, and
        // callers treat that as "no map".
        ResourceLocation loc = ResourceLocation.m_135820_(id == null ? "" : id);
        return loc != null && srv != null
                ? srv.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, loc)) : null;
    }

    /* ====================================================================
     *  ENTRAR / SAIR DO MAPA
     * ==================================================================== */

    /** Leva o jogador ao ponto "chegada" do MARCADORES. Devolve chave de
     *  mensagem; vazia = sucesso. */
    public static String entrarNoMapa(ServerPlayer p) {
        /* com o show ao vivo, a ida vai para o mapa do show */
        try {
            // While the live show is on, the trip goes to the show: "ok" or "ja_esta" ends here
            // with success. Any other answer, or a failure of the show API, falls through to the
            // normal map.
            if (NatalShowApi.aoVivo()) {
                String irEvento = NatalShowApi.ir(p);
                if ("ok".equals(irEvento) || "ja_esta".equals(irEvento)) {
                    return "";
                }
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // A missing engine and an invalid map both give the same "no map" key.
        if (motor == null || !mapa.valido()) {
            return "natal.erro.sem_mapa";
        }
        // The map is closed when the event is inactive. It is also closed outside the playable
        // window, unless the player passes the permission-level-2 check m_20310_(2).
        if (!motor.cfg().ativo || (!motor.jogavel(agora()) && !p.m_20310_(2))) {
            return "natal.erro.fechado";
        }
        // The "chegada" point and the configured level must both exist; either missing gives the
        // "no map" key.
        NatalMarcadores.Ponto chegada = mapa.ponto("chegada");
        ServerLevel nivel = nivel(p.f_8924_, cfg().mapa.dimensao);
        if (chegada == null || nivel == null) {
            return "natal.erro.sem_mapa";
        }
        // Entry protection starts right after the teleport, so the arrival point cannot be used to
        // catch newcomers.
        tp(p, nivel, chegada);
        proteger(p, cfg().pvp.protecaoEntradaSegundos);
        return "";
    }

    /** Tira o jogador do mapa para a saída configurada (ou o spawn do nível). */
    public static String sairDoMapa(ServerPlayer p) {
        // The show exit is tried first. Its result only matters when the player is not in the map:
        // then success comes from the show instead of the "fora" key.
        boolean evento = false;
        try {
            evento = NatalShowApi.sair(p);
        } catch (RuntimeException | LinkageError ignorado) {
        }
        if (!noMapa(p)) {
            return evento ? "" : "natal.erro.fora";
        }
        // Leaving through this path while combat-tagged in the red drops the load, so leaving
        // cannot be used to escape a fight with it.
        if ("vermelha".equals(tipo(p)) && marcado(p)) {
            /* sair marcado em combate no vermelho larga a carga */
            largar(p);
        }
        NatalConfig.Mapa mt = cfg().mapa;
        // The exit dimension passes through TerraDosJogadores.noServidor. If the level cannot be
        // found, TerraDosJogadores.nivel supplies the level to use.
        ServerLevel nivel = nivel(p.f_8924_,
                TerraDosJogadores.noServidor(mt.saidaDimensao, p.f_8924_));
        if (nivel == null) {
            nivel = TerraDosJogadores.nivel(p.f_8924_);
        }
        double sx = mt.saidaX, sy = mt.saidaY, sz = mt.saidaZ;
        /* saída não configurada: usa o spawn do nível */
        if (sx == 0 && sy == 0 && sz == 0) {
            // All-zero exit coordinates mean the exit is not configured. The level's spawn block
            // is used instead, centred by adding 0.5 on x and z.
            BlockPos spawn = nivel.m_220360_();
            sx = spawn.m_123341_() + 0.5;
            sy = spawn.m_123342_();
            sz = spawn.m_123343_() + 0.5;
        }
        // NatalMobs is told the owner left before the teleport.
        NatalMobs.donoSaiu(p.m_20148_());
        try {
            // EvJuntar.teleportar is preferred; if it throws or is not loaded, the plain m_8999_
            // teleport to the same place is used.
            EvJuntar.teleportar(p, nivel, sx, sy, sz, p.m_146908_(), 0f);
        } catch (RuntimeException | LinkageError ignoradoElo) {
            p.m_8999_(nivel, sx, sy, sz, p.m_146908_(), 0f);
        }
        return "";
    }

    /**
     * Leva o jogador a um ponto por {@link EvJuntar}; se não der, pelo
     * teleporte comum. Zera o movimento e a queda.
     */
    static void tp(ServerPlayer p, ServerLevel destino, NatalMarcadores.Ponto ponto) {
        // Same two-step teleport as in sairDoMapa, but it faces the point's yaw.
        try {
            EvJuntar.teleportar(p, destino, ponto.x(), ponto.y(), ponto.z(),
                    ponto.yaw(), 0f);
        } catch (RuntimeException | LinkageError ignorado) {
            p.m_8999_(destino, ponto.x(), ponto.y(), ponto.z(), ponto.yaw(), 0f);
        }
        // Velocity and fall distance are zeroed, so momentum or a pending fall from before the
        // teleport does not carry over.
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0f;
    }

    /** Volta ao ponto "retorno" com proteção. */
    static void voltarAPraca(ServerPlayer p) {
        // Protection is applied even when the teleport could not happen. It lasts at least 3 s:
        // with protecaoEntradaSegundos=1 the player still gets 3 s.
        NatalMarcadores.Ponto retorno = mapa.ponto("retorno");
        ServerLevel nivel = nivel(p.f_8924_, cfg().mapa.dimensao);
        if (retorno != null && nivel != null) {
            tp(p, nivel, retorno);
        }
        proteger(p, Math.max(3.0, cfg().pvp.protecaoEntradaSegundos));
    }

    /* ====================================================================
     *  TIQUE: o relógio do evento
     * ==================================================================== */

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Work runs once per tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        NatalMotor m = motor;
        MinecraftServer srv = servidor;
        // No work happens before start or after stop.
        if (m == null || srv == null) {
            return;
        }
        // ms is the event clock used by gameplay; cmd is the raw clock used only to pace the
        // throttled sections below.
        long ms = agora();
        long cmd = System.currentTimeMillis();
        /* as colheitas correm a cada tique, fora do intervalo de checagem */
        if (!COLHEITAS.isEmpty()) {
            // Harvest timers are checked every tick, ahead of the throttle, so completion is not
            // delayed by checagemMs.
            try {
                colheitasTique(srv, m, ms);
            } catch (RuntimeException falha) {
                LOG.error("[Natal] erro nas colheitas dos veios", falha);
                // After an error, every harvest is dropped so the same bad entry does not fail on
                // every following tick.
                COLHEITAS.clear();
            }
        }
        // Everything below runs at most once per check interval.
        if (cmd < proxChecagem) {
            return;
        }
        // The interval has a floor of 100 ms: a checagemMs of 50 still spaces checks 100 ms apart.
        proxChecagem = cmd + Math.max(100, m.cfg().mapa.checagemMs);
        try {
            // Expired runtime entries are swept once per real second, independent of the check
            // interval.
            if (cmd >= proxVarrer) {
                proxVarrer = cmd + 1000L;
                m.mem.varrer(ms);
            }
            /* a fase mudou: reenvia evento e presentes a todos */
            if (FASE.mudou(m.fase(ms))) {
                // FASE.mudou reports phase changes; on a change, every online player is sent the
                // event and gifts again.
                for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                    enviarFase(p, m, ms);
                }
            }
            // The event counts as live only when active and inside its playable window. A live
            // show then forces it off, and if the show API fails the value is left as it was.
            boolean vivo = m.cfg().ativo && m.jogavel(ms);
            /* com o show ao vivo o evento do mapa fica parado */
            if (vivo) {
                try {
                    if (NatalShowApi.aoVivo()) {
                        vivo = false;
                    }
                } catch (RuntimeException | LinkageError ignorado) {
                }
            }
            // This cached value is what ligado() gives to damage, mob and vein code until the next
            // check.
            ligadoCache = vivo;
            // The vein system is on only while live, with PvP enabled and a valid map. A flip
            // bumps veiosVersao, so conferir resends veins to each player in the map.
            boolean veiosOn = vivo && m.cfg().sistemas.pvp && mapa.valido();
            if (veiosOn != veiosOnVisto) {
                veiosOnVisto = veiosOn;
                veiosVersao++;
            }
            // The heart service receives its on/off flag each check. The flag also needs the heart
            // system and a heart marker on the map.
            NatalCoracaoServico.tique(vivo
                    && m.cfg().sistemas.pvp
                    && m.cfg().sistemas.coracao
                    && mapa.valido()
                    && mapa.coracao() != null, ms);
            // Each online player is checked: zone, HUD and wallet.
            for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                conferir(p, m, ms, vivo);
            }
            // Heart counting and payout run only while live with both the PvP and heart systems
            // on; espalhar below runs regardless.
            if (vivo && m.cfg().sistemas.pvp && m.cfg().sistemas.coracao) {
                coracao(srv, m, ms);
            }
            NatalCoracaoServico.espalhar(srv, m, ms);
            NatalMobs.tique(srv, m, ms, vivo);
            // Pending deliveries are dispatched every 5 s.
            if (cmd >= proxEntregas) {
                proxEntregas = cmd + 5000L;
                NatalEntregas.despachar(srv, m);
            }
            // Community milestones and the ranking freeze are checked every 10 s.
            if (cmd >= proxComunidade) {
                proxComunidade = cmd + 10000L;
                comunidade(srv, m, ms);
            }
            // On the first pass proxFoto is 0, so only the schedule is set. Later passes take a
            // snapshot and reschedule at least 10 s ahead.
            if (cmd >= proxFoto) {
                /* a primeira volta só agenda a foto */
                if (proxFoto != 0) {
                    m.foto();
                }
                proxFoto = cmd + Math.max(10, m.cfg().persistencia.fotoSegundos) * 1000L;
            }
        } catch (RuntimeException falha) {
            // One failing section stops the rest of this check, but the next check runs normally.
            LOG.error("[Natal] erro no relógio do evento", falha);
        }
    }

    /** Confere um jogador no tique: zona, confirmação do vermelho, pilhas,
     *  depósito, HUD e carteira. */
    static void conferir(ServerPlayer p, NatalMotor m, long ms, boolean vivo) {
        // Creates the session record if absent, so players who were online before the engine
        // existed still get one.
        Jog jr = JOG.computeIfAbsent(p.m_20148_(), u -> new Jog());
        String uuid = p.m_20149_();
        // voltar is handled before the zone is read, so the player is already at "retorno" when
        // the checks below run.
        if (jr.voltar) {
            jr.voltar = false;
            if (noMapa(p)) {
                voltarAPraca(p);
            }
        }
        // Off-map players only keep their wallet in sync; the cleanup below runs only on the tick
        // they leave.
        if (!noMapa(p)) {
            if (jr.estavaNoMapa) {
                /* saiu agora: limpa zona, depósito, colheita e veios no cliente */
                jr.estavaNoMapa = false;
                jr.tipo = "";
                jr.zona = "";
                jr.hud = "";
                // Channel 4 with an empty zona clears the client HUD.
                NatalRede.enviar(p, 4, "{\"zona\":\"\"}");
                m.mem.depositos.remove(uuid);
                interromper(p, jr, false);
                jr.veiosVisto = -1;
                NatalCoracaoServico.saiu(p, jr, ms);
                // An empty, off vein payload on channel 11 clears the vein display. veiosVisto=-1
                // makes the next entry resend the full list.
                NatalRede.enviar(p, 11,
                        NatalVeios.json(ms, false, 0.0, 0L, 0L, 0L, 0L, List.of()));
            }
            if (jr.carteiraSuja) {
                enviarCarteira(p, m, ms, jr);
            }
            return;
        }
        jr.estavaNoMapa = true;
        /* anti-AFK: só deslocamento real conta como movimento */
        double ddx = p.m_20185_() - jr.ux, ddy = p.m_20186_() - jr.uy, ddz = p.m_20189_() - jr.uz;
        // Squared distance above 0.25 means more than 0.5 blocks from the last reference point.
        // The reference only moves when this passes, so slow drift adds up: two 0.3-block steps
        // reach 0.6 blocks, and 0.36 counts.
        if (ddx * ddx + ddy * ddy + ddz * ddz > 0.25) {
            jr.movimento = ms;
            jr.ux = p.m_20185_();
            jr.uy = p.m_20186_();
            jr.uz = p.m_20189_();
        }
        NatalMarcadores.Zona zonaAtiva = zona(p);
        // The previous type is kept both to undo a blocked red entry and to detect the first tick
        // inside red.
        String tipoAnterior = jr.tipo;
        jr.zona = zonaAtiva == null ? "" : zonaAtiva.id();
        jr.tipo = zonaAtiva == null ? "" : zonaAtiva.tipo().id();
        // Veins are resent whenever the global version moved since this player last saw it.
        if (jr.veiosVisto != veiosVersao) {
            enviarVeios(p, m, ms, jr);
        }
        NatalCoracaoServico.conferir(p, jr, m, ms);
        // Falling more than 45 blocks below the lowest zone floor sends the player back; with a
        // floor of 60, anything below 15 triggers it.
        if (p.m_20186_() < mapaPiso() - 45) {
            /* caiu abaixo do mapa: volta à Praça */
            voltarAPraca(p);
            return;
        }
        NatalMarcadores.Ponto volta = mapa.ponto("portal_volta");
        // Standing within 2.2 blocks of "portal_volta" leaves the map. The squared distance is
        // compared with 4.84.
        if (volta != null && p.m_20275_(volta.x(), volta.y(), volta.z()) < 2.2 * 2.2) {
            sairDoMapa(p);
            return;
        }
        NatalEstado.Ficha fc = m.ficha(uuid);
        boolean pvpVivo = vivo && m.cfg().sistemas.pvp;
        /* ---- vermelho sem confirmação: volta à última posição segura ---- */
        if ("vermelha".equals(jr.tipo) && pvpVivo && m.cfg().pvp.exigirConfirmacao
                && !fc.vermelhaAceita && !p.m_7500_() && !p.m_5833_()) {
            // An unconfirmed player who enters red is put back at the last safe spot and their
            // type is restored, so state matches the position they were returned to. Players for
            // whom m_7500_ or m_5833_ holds are exempt.
            if (jr.temSegura) {
                try {
                    p.m_6021_(jr.sx, jr.sy, jr.sz);
                } catch (RuntimeException ignorado) {
                }
                p.m_20256_(Vec3.f_82478_);
                jr.tipo = tipoAnterior;
            }
            // The confirmation request repeats at most every 4 s. The stamp is shared with the
            // daily-cap warning in deposito.
            if (ms - jr.avisoVermelha > 4000) {
                jr.avisoVermelha = ms;
                pedirConfirmacao(p, m);
            }
            // The rest of the check is skipped while the player is held out of red.
            return;
        }
        /* fora do vermelho: é a nova posição segura */
        if (!"vermelha".equals(jr.tipo)) {
            // Any in-map position that is not red, including outside every zone, becomes the new
            // safe spot.
            jr.sx = p.m_20185_();
            jr.sy = p.m_20186_();
            jr.sz = p.m_20189_();
            jr.temSegura = true;
        }
        /* ---- entrou no vermelho: proteção de entrada ---- */
        if ("vermelha".equals(jr.tipo) && !"vermelha".equals(tipoAnterior)) {
            // Protection is granted only on the first check inside red, when the previous type was
            // not red.
            proteger(p, m.cfg().pvp.protecaoEntradaSegundos);
        }
        // While the event is not live, only the HUD is refreshed: no piles, deposits or wanted
        // status.
        if (!vivo) {
            hud(p, m, ms, jr);
            return;
        }
        /* ---- pilhas do chão: quem passar por cima pega ---- */
        if (pvpVivo && "vermelha".equals(jr.tipo)) {
            // Piles within chaoAlcance in the same dimension are offered one by one. The engine
            // decides how much each one gives.
            for (NatalMotor.Memoria.Pilha pl : m.mem.pilhasPerto(p.m_9236_().m_46472_()
                    .m_135782_().toString(), p.m_20185_(), p.m_20186_(), p.m_20189_(), m.cfg().pvp.chaoAlcance, ms)) {
                long tomou = m.pegarPilha(uuid, nome(p), pl, ms);
                if (tomou > 0) {
                    jr.carteiraSuja = true;
                    aviso(p, "natal.aviso.pegou", Long.toString(tomou));
                }
            }
            // Deposit and wanted status only progress while in red with PvP on.
            deposito(p, m, ms, jr, fc);
            procurado(p, m, ms, jr, fc);
        } else {
            // Leaving red cancels a deposit silently. The message is only sent when the deposit is
            // broken from inside red.
            m.mem.depositos.remove(uuid);
        }
        // The HUD is always refreshed; the wallet is sent only when dirty.
        hud(p, m, ms, jr);
        if (jr.carteiraSuja) {
            enviarCarteira(p, m, ms, jr);
        }
    }

    /** Menor y0 das zonas; -64 sem zonas. */
    static double mapaPiso() {
        // Example: zones with y0 values of 40 and 55 give a floor of 40. A map with no zones gives
        // -64.
        double piso = Double.MAX_VALUE;
        for (NatalMarcadores.Zona z : mapa.zonas()) {
            piso = Math.min(piso, z.y0());
        }
        return piso == Double.MAX_VALUE ? -64 : piso;
    }

    /* ---- confirmação do vermelho ---- */

    static void pedirConfirmacao(ServerPlayer p, NatalMotor m) {
        JsonObject o = new JsonObject();
        o.addProperty("tipo", "vermelha_confirmar");
        o.addProperty("perda", m.cfg().pvp.perda);
        // A missing session record gives an empty zona through the default record.
        o.addProperty("zona", JOG.getOrDefault(p.m_20148_(), new Jog()).zona);
        // Channel 8 opens the client prompt. Without the mod, the chat shows the loss as a
        // percentage (perda 0.25 shows 25) followed by a styled line that runs "/natal vermelha
        // aceitar" when clicked.
        if (!NatalRede.enviar(p, 8, o.toString())) {
            /* sem o mod no cliente: aviso no chat com o comando clicável */
            p.m_213846_(NatalTexto.t("natal.vermelha.aviso",
                    Math.round(m.cfg().pvp.perda * 100.0)).m_130940_(ChatFormatting.RED));
            p.m_213846_(NatalTexto.t("natal.vermelha.aceitar").m_130938_(s -> s
                    .m_131140_(ChatFormatting.GOLD).m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/natal vermelha aceitar"))));
        }
    }

    /* ---- depósito na fogueira ---- */

    static void deposito(ServerPlayer p, NatalMotor m, long ms, Jog jr, NatalEstado.Ficha fc) {
        String uuid = p.m_20149_();
        // The fire is looked up at the player's current position on each check, so stepping off it
        // ends the deposit.
        NatalMarcadores.Fogueira fog = mapa.fogueiraDeDeposito(p.m_20185_(), p.m_20186_(), p.m_20189_());
        NatalMotor.Memoria.Deposito dep = m.mem.depositos.get(uuid);
        // No fire or no load cancels a deposit in progress with a message; with no deposit
        // pending, nothing happens.
        if (fog == null || fc.carga <= 0) {
            if (dep != null) {
                m.mem.depositos.remove(uuid);
                aviso(p, "natal.aviso.deposito_interrompido");
            }
            return;
        }
        // Staying at the same fire completes the deposit once fim is reached. Daily tasks advance
        // only when something was actually stored.
        if (dep != null && dep.fogueira.equals(fog.id())) {
            if (ms >= dep.fim) {
                m.mem.depositos.remove(uuid);
                long guardado = m.depositar(uuid, nome(p), fog.id(), ms);
                jr.carteiraSuja = true;
                if (guardado > 0) {
                    aviso(p, "natal.aviso.depositou", Long.toString(guardado));
                    m.diarias(uuid, nome(p), ms);
                }
            }
            return;
        }
        // At the daily cap no deposit starts. A reminder showing tetoDia is sent at most every 6
        // s.
        if (m.podeDepositar(uuid, ms) <= 0) {
            if (ms - jr.avisoVermelha > 6000) {
                jr.avisoVermelha = ms;
                aviso(p, "natal.aviso.teto_dia", Long.toString(m.cfg().pvp.tetoDia));
            }
            return;
        }
        // With depositoSegundos=3.5, the deposit finishes at ms+3500.
        long prontoEm = ms + Math.round(m.cfg().pvp.depositoSegundos * 1000D);
        // A deposit at another fire is replaced here, so moving between fires restarts the timer
        // and announces again.
        m.mem.depositos.put(uuid, new NatalMotor.Memoria.Deposito(fog.id(), ms, prontoEm));
        /* todos no mapa ficam sabendo de quem começou a depositar */
        anunciar(p.f_8924_, "natal.anuncio.depositando",
                new String[] { nome(p), fog.nome() }, fog.x(), fog.y(), fog.z());
    }

    /* ---- procurado: quem carrega muito ---- */

    static void procurado(ServerPlayer p, NatalMotor m, long ms, Jog jr, NatalEstado.Ficha fc) {
        // Only a load above brilhoAcima marks the player as wanted, and the entry is refreshed at
        // most every 4 s.
        if (fc.carga <= m.cfg().pvp.brilhoAcima || ms - jr.procuradoEm < 4000) {
            return;
        }
        jr.procuradoEm = ms;
        JsonObject recompensa = new JsonObject();
        recompensa.addProperty("title", "@natal_carga");
        recompensa.addProperty("amount", Long.toString(fc.carga));
        recompensa.addProperty("resource", "Cristais");
        recompensa.addProperty("seconds", 6);
        try {
            // The wanted entry is keyed by profile name and carries the current load. API failures
            // are ignored.
            ChampionsWantedApi.set(nome(p), recompensa.toString());
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /* ====================================================================
     *  HUD
     * ==================================================================== */

    static void hud(ServerPlayer p, NatalMotor m, long ms, Jog jr) {
        NatalEstado.Ficha fc = m.ficha(p.m_20149_());
        JsonObject local = new JsonObject();
        local.addProperty("zona", jr.zona);
        local.addProperty("tipo", jr.tipo);
        // The PvP flag is true in red, or in amber with the challenge mark on, and only while the
        // PvP system is enabled.
        local.addProperty("pvp", m.cfg().sistemas.pvp
                && ("vermelha".equals(jr.tipo)
                || ("ambar".equals(jr.tipo) && fc.marcaDesafio)));
        local.addProperty("carga", fc.carga);
        // Uses the same brilhoAcima threshold as procurado, so the glow and the wanted status
        // agree.
        local.addProperty("brilha", fc.carga > m.cfg().pvp.brilhoAcima);
        local.addProperty("combate", marcaSegundos(p));
        local.addProperty("marca", fc.marcaDesafio);
        /* depósito com a fração já calculada */
        NatalMotor.Memoria.Deposito deposito = m.mem.depositos.get(p.m_20149_());
        if (deposito != null) {
            JsonObject dj = new JsonObject();
            dj.addProperty("f", deposito.fogueira);
            // Progress is rounded to two decimals and capped at 1. For example, 1200 ms into a
            // 3000 ms deposit gives 0.4. The Math.max(1) keeps a zero-length deposit from dividing
            // by zero.
            dj.addProperty("p", Math.round(Math.min(1D, (double) (ms - deposito.inicio)
                    / Math.max(1L, deposito.fim - deposito.inicio)) * 100) / 100D);
            dj.addProperty("fim", deposito.fim);
            local.add("deposito", dj);
        } else {
            local.add("deposito", JsonNull.INSTANCE);
        }
        Long protecaoAte = m.mem.protecao.get(p.m_20149_());
        // Remaining protection is rounded up to whole seconds: 1500 ms left shows 2, and expired
        // protection shows 0.
        local.addProperty("protecao", protecaoAte == null ? 0L
                : Math.max(0L, (protecaoAte - ms + 999L) / 1000L));
        local.addProperty("desonrado", fc.desonradoAte > ms);
        /* coração: só enquanto está aberto no mapa */
        if (m.cfg().sistemas.coracao && m.cfg().sistemas.pvp
                && NatalCalendario.coracaoAberto(m.cfg(), ms) && mapa.coracao() != null) {
            // The heart block is sent only while the heart window is open and the map has a heart.
            // It reports the window end, whether this player was inside at the last count, and how
            // many were.
            JsonObject coracaoHud = new JsonObject();
            long inicio = NatalCalendario.coracaoInicio(m.cfg(), ms);
            coracaoHud.addProperty("ativo", true);
            coracaoHud.addProperty("fim", inicio
                    + m.cfg().pvp.coracao.duracaoSegundos * 1000L);
            coracaoHud.addProperty("aqui", coracaoQuem.contains(p.m_20149_()));
            coracaoHud.addProperty("n", coracaoQuem.size());
            local.add("coracao", coracaoHud);
        } else {
            local.add("coracao", JsonNull.INSTANCE);
        }
        String enviar = local.toString();
        // Modded clients get the JSON only when it changed and 450 ms have passed since the last
        // send. An unchanged HUD is never resent.
        if (NatalRede.temCanal(p)) {
            /* só envia quando mudou, e no máximo a cada 450 ms */
            if (!enviar.equals(jr.hud) && ms - jr.hudEm >= 450) {
                jr.hud = enviar;
                jr.hudEm = ms;
                NatalRede.enviar(p, 4, enviar);
            }
            return;
        }
        /* sem o mod: action bar a cada 2 s */
        if (ms - jr.barraEm < 2000) {
            // Unmodded clients get a translated action-bar line every 2 s. Outside any zone the
            // key used is "natal.zona.fora".
            return;
        }
        jr.barraEm = ms;
        p.m_5661_(NatalTexto.t("natal.barra",
                NatalTexto.t("natal.zona." + (jr.zona.isEmpty() ? "fora" : jr.zona)),
                fc.carga, marcaSegundos(p)), true);
    }

    static void enviarCarteira(ServerPlayer p, NatalMotor m, long ms, Jog jr) {
        // If hudEm lies ahead of ms, which can happen when desvio moves the clock back, the send
        // is skipped and the wallet stays dirty for a later check.
        if (ms - jr.hudEm < 0) {
            return;
        }
        // The flag is cleared before sending, so a change made during the send marks it dirty
        // again.
        jr.carteiraSuja = false;
        NatalRede.enviar(p, 3, m.carteiraJson(p.m_20149_(), ms).toString());
    }

    /** Marca a carteira do jogador para reenvio no próximo tique. */
    public static void sujarCarteira(ServerPlayer p) {
        // Without a session record this does nothing; the record's default of carteiraSuja=true
        // covers players who gain one later.
        Jog jr = JOG.get(p.m_20148_());
        if (jr != null) {
            jr.carteiraSuja = true;
        }
    }

    /* ====================================================================
     *  REDE: catálogo completo e anúncios
     * ==================================================================== */

    /** Manda evento, presentes e carteira ao jogador. */
    static void enviarTudo(ServerPlayer p) {
        // Sends nothing without an engine or without the mod channel.
        NatalMotor m = motor;
        if (m == null || !NatalRede.temCanal(p)) {
            return;
        }
        long ms = agora();
        String uuid = p.m_20149_();
        NatalRede.enviar(p, 0, m.eventoJson(uuid, ms, true).toString());
        NatalRede.enviar(p, 1, m.presentesJson(uuid, ip(p), ms).toString());
        NatalRede.enviar(p, 3, m.carteiraJson(uuid, ms).toString());
    }

    /** Toast pelo canal do mod; sem ele, a mesma mensagem na action bar. */
    static void aviso(ServerPlayer p, String chave, String... args) {
        // Arguments travel as strings on channel 8. If that send fails, the same key and arguments
        // are shown translated on the action bar.
        JsonObject o = new JsonObject();
        o.addProperty("tipo", "toast");
        o.addProperty("chave", chave);
        JsonArray a = new JsonArray();
        for (String s : args) {
            a.add(s);
        }
        o.add("args", a);
        if (!NatalRede.enviar(p, 8, o.toString())) {
            p.m_5661_(NatalTexto.t(chave, (Object[]) args), true);
        }
    }

    /* ====================================================================
     *  COMUNIDADE, CORAÇÃO
     * ==================================================================== */

    /** Anuncia a quem está no mapa: banner pelo canal do mod; sem ele, no chat. */
    static void anunciar(MinecraftServer srv, String chave, String[] args,
                         double x, double y, double z) {
        // The payload carries the text key, its string arguments and the position rounded to whole
        // blocks.
        JsonObject pedido = new JsonObject();
        pedido.addProperty("chave", chave);
        JsonArray a = new JsonArray();
        for (String s : args) {
            a.add(s);
        }
        pedido.add("args", a);
        JsonArray posicao = new JsonArray();
        posicao.add(Math.round(x));
        posicao.add(Math.round(y));
        posicao.add(Math.round(z));
        pedido.add("pos", posicao);
        String json = pedido.toString();
        for (ServerPlayer gente : srv.m_6846_().m_11314_()) {
            // Players outside the map are skipped, and so are those who accepted the channel-9
            // banner. Only unmodded players inside the map get the chat line.
            if (!noMapa(gente) || NatalRede.enviar(gente, 9, json)) {
                continue;
            }
            /* argumentos que são chaves de texto também são traduzidos */
            Object[] vertidos = new Object[args.length];
            // Arguments that start with "natal." are translated as keys, so names and numbers stay
            // literal while key arguments show as text.
            for (int i = 0; i < args.length; i++) {
                vertidos[i] = args[i].startsWith("natal.") ? NatalTexto.t(args[i]) : args[i];
            }
            gente.m_213846_(NatalTexto.t(chave, vertidos)
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /* ---- coração ---- */

    static void coracao(MinecraftServer srv, NatalMotor m, long ms) {
        NatalMarcadores.Coracao c = mapa.coracao();
        if (c == null) {
            return;
        }
        NatalConfig.Coracao cc = m.cfg().pvp.coracao;
        // inicio is the window start that the calendar gives for ms. It can lie in the future, and
        // that case is handled as the opening countdown.
        long inicio = NatalCalendario.coracaoInicio(m.cfg(), ms);
        long duracaoMs = cc.duracaoSegundos * 1000L;
        /* ---- fecho da janela anterior: paga os elegíveis ---- */
        if (coracaoJanela != 0 && coracaoJanela != inicio
                && ms >= coracaoJanela + duracaoMs) {
            // A tracked window closes once the calendar points to a different start and the
            // window's full duration has passed. A window at T lasting 120 s closes at the first
            // such check at or after T+120000.
            List<String> aptos = NatalCoracao.elegiveis(coracaoQuem, coracaoTempo,
                    cc.minimoSegundos);
            // Payment happens only when this window is newer than the last one the engine paid, so
            // a repeat close cannot pay twice. The returned share is the amount each eligible
            // player is told about.
            if (coracaoJanela > m.coracaoUltimo() && !aptos.isEmpty()) {
                long dividido = m.coracao(new ArrayList<>(aptos), coracaoJanela, ms);
                for (String uuid : aptos) {
                    ServerPlayer p = srv.m_6846_().m_11259_(UUID.fromString(uuid));
                    if (p != null) {
                        sujarCarteira(p);
                        aviso(p, "natal.aviso.coracao", Long.toString(dividido));
                    }
                }
                anunciar(srv, "natal.anuncio.coracao_fim",
                        new String[] { Integer.toString(aptos.size()) },
                        c.x(), c.y(), c.z());
                // The heart service gets the payout so it can show the result.
                NatalCoracaoServico.pagou(ms, dividido, aptos);
            } else if (aptos.isEmpty()) {
                /* ninguém cumpriu o mínimo */
                NatalCoracaoServico.vazio(ms, !coracaoQuem.isEmpty());
            } else {
                /* janela já paga */
                NatalCoracaoServico.mudou();
            }
            // The heart service gets the final counts, and only then are the tracking lists reset
            // for the next window.
            NatalCoracaoServico.fim(coracaoQuem, coracaoTempo);
            coracaoQuem = new ArrayList<>();
            coracaoTempo.clear();
            coracaoJanela = 0;
        }
        /* ---- aviso de abertura ---- */
        if (ms < inicio) {
            // The warning fires in the single check whose remaining time crosses avisoSegundos.
            // With avisoSegundos=30 and checagemMs=500, it fires when 29500 < faltaMs ≤ 30000.
            long faltaMs = inicio - ms;
            if (faltaMs <= cc.avisoSegundos * 1000L
                    && faltaMs > cc.avisoSegundos * 1000L - m.cfg().mapa.checagemMs) {
                anunciar(srv, "natal.anuncio.coracao_em",
                        new String[] { Integer.toString(cc.avisoSegundos) },
                        c.x(), c.y(), c.z());
            }
            // Nothing is counted before the window opens.
            return;
        }
        // The first check inside a new window announces the opening and zeroes the accumulated
        // times.
        if (coracaoJanela != inicio) {
            coracaoJanela = inicio;
            anunciar(srv, "natal.anuncio.coracao_abriu", new String[0],
                    c.x(), c.y(), c.z());
            coracaoTempo.clear();
            /* a contagem começa agora, não no último tique antes da abertura */
            coracaoConferidaEm = ms;
            // The heart service is told the window opened, after the announcement and the reset.
            NatalCoracaoServico.abriu();
        }
        /* ---- quem conta: vivo, no vermelho e dentro da área ---- */
        List<String> agora = new ArrayList<>();
        // Only living, non-spectator players whose cached type is red and who stand inside the
        // heart area (using alturaMeia) are counted.
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            if (!p.m_6084_() || p.m_5833_() || !"vermelha".equals(tipo(p))) {
                continue;
            }
            if (c.dentro(p.m_20185_(), p.m_20186_(), p.m_20189_(), cc.alturaMeia)) {
                agora.add(p.m_20149_());
            }
        }
        // Everyone present now gets credit for the time since the previous count. With checks 500
        // ms apart, each present player gains 500 ms.
        NatalCoracao.acumular(coracaoTempo, agora, ms - coracaoConferidaEm);
        coracaoConferidaEm = ms;
        // The list is replaced by the new one; the HUD and payout read it.
        coracaoQuem = agora;
        NatalCoracaoServico.quem(agora, coracaoTempo, ms);
    }

    /* ---- comunidade ---- */

    static void comunidade(MinecraftServer srv, NatalMotor m, long ms) {
        // The engine may freeze the ranking at this point; this runs on every community check,
        // even when there are no new milestones.
        m.rankingCongelado(ms);
        // New milestones come back as indexes into the configured milestone list.
        List<Integer> novos = m.marcosComunidade(ms);
        if (novos.isEmpty()) {
            return;
        }
        for (int volume : novos) {
            // The milestone value is shown as a rounded percent: 0.5 shows 50.
            int marco = (int) Math.round(m.cfg().comunidade.marcos.get(volume) * 100.0);
            for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                // The announcement goes to every online player, in the map or not. Each one also
                // gets the community payload on channel 5 and a personal milestone check.
                p.m_213846_(NatalTexto.t("natal.anuncio.comunidade", marco)
                        .m_130940_(ChatFormatting.GOLD));
                NatalRede.enviar(p, 5,
                        m.comunidadeJson(p.m_20149_(), ms).toString());
                m.marcosPessoais(p.m_20149_(), nome(p), ms);
            }
        }
    }

    /* ====================================================================
     *  PvP
     * ==================================================================== */

    /** {@code null} = nenhum dos dois está no mapa (o evento não decide). */
    static Boolean pvpPermitido(ServerPlayer atk, ServerPlayer vit) {
        // Map presence comes from estavaNoMapa as set by the last conferir, not from the live
        // position at the moment of the hit.
        Jog jc = JOG.get(atk.m_20148_());
        Jog jv = JOG.get(vit.m_20148_());
        boolean naAtk = jc != null && jc.estavaNoMapa;
        boolean naVit = jv != null && jv.estavaNoMapa;
        // If neither player is in the map, null tells the caller to leave the event untouched.
        if (!naVit && !naAtk) {
            return null;
        }
        NatalMotor m = motor;
        // If either player is in the map, every "no" below cancels the hit. An engine that is off
        // or has PvP disabled blocks it.
        if (m == null || !ligado() || !m.cfg().sistemas.pvp) {
            return false;
        }
        // A hit across the map border is blocked in both directions.
        if (!naVit || !naAtk) {
            return false;
        }
        // Only the victim's protection is checked; the attacker's own protection is removed by
        // golpeou once the hit is accepted.
        if (protegido(vit)) {
            return false;
        }
        // Red against red needs both players to have accepted red when confirmation is required.
        if ("vermelha".equals(jc.tipo) && "vermelha".equals(jv.tipo)) {
            NatalEstado.Ficha a = m.ficha(atk.m_20149_());
            NatalEstado.Ficha b = m.ficha(vit.m_20149_());
            return !m.cfg().pvp.exigirConfirmacao || (a.vermelhaAceita && b.vermelhaAceita);
        }
        // Amber against amber needs the challenge mark on both sides.
        if ("ambar".equals(jc.tipo) && "ambar".equals(jv.tipo)) {
            return m.ficha(atk.m_20149_()).marcaDesafio
                    && m.ficha(vit.m_20149_()).marcaDesafio;
        }
        // Any other pairing, such as red against amber or anything in the safe zone, is blocked.
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ataque(LivingAttackEvent e) {
        // Events that are not one player hitting another, including self-hits, go to NatalMobs for
        // mob rules.
        if (!(e.getEntity() instanceof ServerPlayer vit)
                || !(e.getSource().m_7639_() instanceof ServerPlayer atk) || atk == vit) {
            NatalMobs.ataque(e);
            return;
        }
        Boolean permitido = pvpPermitido(atk, vit);
        // Outside the event's say, the attack passes unchanged.
        if (permitido == null) {
            return;
        }
        if (!permitido) {
            e.setCanceled(true);
            return;
        }
        // An accepted attack removes the attacker's protection and interrupts deposits and
        // harvests.
        golpeou(atk, vit);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent e) {
        // Exact-damage events that are not player against player go to NatalMobs.
        if (!(e.target() instanceof ServerPlayer vit)
                || !(e.attacker() instanceof ServerPlayer atk) || atk == vit) {
            NatalMobs.danoExato(e);
            return;
        }
        Boolean permitido = pvpPermitido(atk, vit);
        if (permitido == null) {
            return;
        }
        if (!permitido) {
            e.setCanceled(true);
            return;
        }
        /* desvantagem de poder */
        double fator = compressao(atk, vit);
        // Scaling applies only when the factor is meaningfully below 1. A factor of 0.5 halves the
        // BigDecimal amount.
        if (fator < 0.999 && e.amount() != null) {
            e.setAmount(e.amount().multiply(BigDecimal.valueOf(fator)));
        }
        // Accepted exact damage triggers the same side effects as an accepted attack.
        golpeou(atk, vit);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void dano(LivingHurtEvent e) {
        // Non-player victims are ignored here; mob damage is not handled in this listener.
        if (!(e.getEntity() instanceof ServerPlayer vit)) {
            return;
        }
        if (!(e.getSource().m_7639_() instanceof ServerPlayer atk) || atk == vit) {
            return;
        }
        Boolean permitido = pvpPermitido(atk, vit);
        if (permitido == null) {
            return;
        }
        if (!permitido) {
            e.setCanceled(true);
            return;
        }
        /* vida exata: a compressão já foi aplicada em danoExato */
        boolean bigDecimal = false;
        // If the exact-health check throws, the player is treated as unmanaged and vanilla scaling
        // applies.
        try {
            bigDecimal = ChampionsExactHealthService.isManaged(vit);
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // Managed victims were already scaled in danoExato, so returning here avoids scaling
        // twice.
        if (bigDecimal) {
            return;
        }
        /* desvantagem de poder */
        double fator = compressao(atk, vit);
        // Vanilla damage is scaled as a float. For example 10 with a factor of 0.4 becomes 4.
        if (fator < 0.999) {
            e.setAmount((float) (e.getAmount() * fator));
        }
    }

    /** Registra no motor o golpe aplicado, como fração da vida máxima do alvo. */
    @SubscribeEvent
    public static void danoComitado(ChampionsDamageCommittedEvent e) {
        if (!(e.getTarget() instanceof ServerPlayer vit)
                || !(e.getAttacker() instanceof ServerPlayer atk) || atk == vit) {
            return;
        }
        NatalMotor m = motor;
        // Hits are recorded only when the victim's cached type is red or amber.
        if (m == null || (!"vermelha".equals(tipo(vit)) && !"ambar".equals(tipo(vit)))) {
            return;
        }
        /* sem leitura da vida exata, assume 0,01 */
        double frac = 0.0;
        try {
            BigDecimal max = ChampionsExactHealthService.maximum(vit);
            // An unreadable or non-positive maximum falls back to 0.01.
            if (max == null || max.signum() <= 0) {
                frac = 0.01;
            }
            // The fraction is taken in log space so huge BigDecimal values cannot overflow a
            // double, and it is capped at 10. For example, 500 damage against 2000 max gives
            // exp(ln 500 − ln 2000) = 0.25. A valid max with no positive amount leaves 0.0.
            if (max != null && max.signum() > 0 && e.getAmount() != null
                    && e.getAmount().signum() > 0) {
                double lnFrac = PercentHpGuard.ln(e.getAmount())
                        - PercentHpGuard.ln(max);
                frac = Math.min(10D, Math.exp(lnFrac));
            }
        } catch (RuntimeException | LinkageError ignorado) {
            frac = 0.01;
        }
        // The hit is stored per attacker–victim pair with the event-clock time. apagouNaVermelha
        // later reads combat start, damage and retaliation from this memory.
        m.mem.golpe(atk.m_20149_(), vit.m_20149_(), frac, agora());
    }

    /** O golpe foi aceito: o atacante perde a proteção, o depósito do alvo
     *  cai e as colheitas dos dois são interrompidas. */
    static void golpeou(ServerPlayer atk, ServerPlayer vit) {
        NatalMotor m = motor;
        if (m == null) {
            return;
        }
        // Attacking ends the attacker's own protection.
        m.mem.protecao.remove(atk.m_20149_());
        // A deposit the victim had in progress is lost, with a message.
        if (m.mem.depositos.remove(vit.m_20149_()) != null) {
            aviso(vit, "natal.aviso.deposito_interrompido");
        }
        /* golpear conta como movimento */
        Jog jr = JOG.get(atk.m_20148_());
        // Attacking refreshes the attacker's anti-AFK stamp.
        if (jr != null) {
            jr.movimento = agora();
        }
        // The attacker's harvest is stopped with a notice, and the victim's is stopped through the
        // same damage path used for any hit.
        if (jr != null && jr.colhendo != null) {
            interromper(atk, jr, true);
        }
        interromperDano(vit);
    }

    /** Fator de dano em (0, 1]: 1.0 = poderes iguais ou atacante mais fraco.
     *  Calculado em log para não estourar. */
    static double compressao(ServerPlayer atk, ServerPlayer vit) {
        NatalMotor m = motor;
        // With the compression system off, damage is never scaled.
        if (m == null || !m.cfg().sistemas.compressao) {
            return 1.0;
        }
        double lnAtk = lnPoder(atk);
        double lnVit = lnPoder(vit);
        // Unknown power, or an attacker no stronger than the victim, leaves damage at full.
        if (!Double.isFinite(lnAtk) || !Double.isFinite(lnVit) || lnAtk <= lnVit) {
            return 1.0;
        }
        // The power ratio is rebuilt from the log difference, clamped at 700 so exp stays finite.
        // A difference of ln 4 gives a ratio of 4, which NatalRegras.compressao turns into a
        // factor using the configured exponent and minimum.
        return NatalRegras.compressao(Math.exp(Math.min(700D, lnAtk - lnVit)), 1.0,
                m.cfg().pvp.compressaoExpoente, m.cfg().pvp.compressaoMinimo);
    }

    /** ln(poder) = média de ln(maior golpe) e ln(vida máxima), em cache por 10 s;
     *  NaN se não der para ler. */
    static double lnPoder(ServerPlayer p) {
        // Creates a session record if absent, since damage can arrive before conferir has seen the
        // player.
        Jog jr = JOG.computeIfAbsent(p.m_20148_(), u -> new Jog());
        long agora = agora();
        // A finite value is reused for 10 s. A NaN is stored but never reused, so failed reads are
        // retried on every call.
        if (!Double.isNaN(jr.lnPoder) && agora - jr.poderEm < 10_000) {
            return jr.lnPoder;
        }
        double ln = Double.NaN;
        try {
            BigDecimal maiorGolpe = PercentHpGuard.strongestHit(p);
            BigDecimal vidaMax = ChampionsExactHealthService.maximum(p);
            // The average of the two logs is the log of their geometric mean. A strongest hit of
            // 100 and a max life of 10000 give ln 1000. The hit is floored at 1, and without exact
            // health the vanilla max from m_21233_ (at least 1) is used.
            ln = 0.5 * (PercentHpGuard.ln(maiorGolpe.max(BigDecimal.ONE))
                    + (vidaMax != null && vidaMax.signum() > 0
                            ? PercentHpGuard.ln(vidaMax) : Math.log(Math.max(1.0F, p.m_21233_()))));
        } catch (RuntimeException | LinkageError ignorado) {
        }
        jr.lnPoder = ln;
        jr.poderEm = agora;
        return ln;
    }

    /* ====================================================================
     *  MORTE NO MAPA
     * ==================================================================== */

    /** No mapa ninguém morre de verdade: a morte é cancelada, o abate vai ao
     *  motor e o jogador volta à Praça no próximo tique. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent e) {
        // Only server players are handled; for non-players, or when m_5776_ holds, the death is
        // left alone.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_5776_()) {
            return;
        }
        NatalMotor m = motor;
        // The death proceeds normally outside the map, with the event off, or when m_9232_,
        // m_5833_ or m_7500_ holds.
        if (m == null || !m.cfg().ativo || !noMapa(p) || p.m_9232_() || p.m_5833_()
                || p.m_7500_()) {
            return;
        }
        // The death is cancelled and the player is set to 30% of max life straight away, so the
        // same damage cannot kill them again before the return.
        e.setCanceled(true);
        manterVivo(p, 0.3);
        Jog jr = JOG.computeIfAbsent(p.m_20148_(), u -> new Jog());
        long ms = agora();
        // Further death events within 2 s are absorbed without recording a second kill.
        if (ms - jr.morteEm < 2000L) {
            return;
        }
        jr.morteEm = ms;
        // NatalMobs releases the player's mobs, and any deposit or harvest is dropped before the
        // kill is judged.
        NatalMobs.dispensar(p.m_20148_());
        m.mem.depositos.remove(p.m_20149_());
        interromper(p, jr, false);
        // Kill accounting happens only inside the playable window, with PvP on, and when the
        // victim was last seen in red; otherwise the player is just sent back.
        if (m.jogavel(ms) && m.cfg().sistemas.pvp && "vermelha".equals(jr.tipo)) {
            // The killer is the source entity only when it is another server player; environmental
            // deaths have no attacker.
            ServerPlayer atk = e.getSource().m_7639_() instanceof ServerPlayer fonte
                    && fonte != p ? fonte : null;
            String uuidAtk = atk == null ? null : atk.m_20149_();
            String uuidVit = p.m_20149_();
            NatalEstado.Ficha fc = m.ficha(uuidVit);
            boolean mesmaParty = false;
            boolean mesmoCla = false;
            // Party and clan lookups are attempted only with an attacker. A failing API leaves the
            // flag false.
            if (atk != null) {
                try {
                    mesmaParty = PartyManager.areInSameParty(atk, p);
                } catch (RuntimeException | LinkageError ignorado) {
                }
                try {
                    UUID claAtk = ChampionsClanApi.clanIdOfPlayer(atk.m_20148_());
                    UUID claVit = ChampionsClanApi.clanIdOfPlayer(p.m_20148_());
                    mesmoCla = claAtk != null && claAtk.equals(claVit);
                } catch (RuntimeException | LinkageError ignorado) {
                }
            }
            double lnAtk = atk == null ? Double.NaN : lnPoder(atk);
            double lnVit = lnPoder(p);
            // The power ratio is clamped to ±700 in log space. When either side is unknown it
            // becomes 0, and the argument that follows it then marks the ratio as unavailable.
            double razao = Double.isFinite(lnAtk) && Double.isFinite(lnVit)
                    ? Math.exp(Math.max(-700.0, Math.min(700.0, lnAtk - lnVit))) : 0.0;
            // The record bundles both UUIDs and hashed addresses, party and clan ties, combat
            // start, damage dealt, whether the victim hit back, the victim's load and the power
            // ratio. The engine returns the loss, the gain, the ground share and a verdict.
            NatalMotor.ResultadoAbate abate = m.apagouNaVermelha(new NatalRegras.Abate(uuidAtk, uuidVit,
                    atk == null ? "" : ip(atk), ip(p), mesmaParty, mesmoCla,
                    atk == null ? 0L : m.mem.inicioCombate(uuidAtk, uuidVit, ms),
                    atk == null ? 0.0 : m.mem.dano(uuidAtk, uuidVit, ms),
                    atk != null && m.mem.atacou(uuidVit, uuidAtk, ms), fc.carga, razao, razao > 0.0 ? 1.0 : 0.0,
                    ms), atk == null ? null : nome(atk), nome(p));
            // The ground share becomes a pile where the victim fell.
            pilha(p, abate.chao());
            sujarCarteira(p);
            // The victim is told the loss only when it is positive.
            if (abate.perda() > 0L) {
                aviso(p, "natal.aviso.perdeu", Long.toString(abate.perda()));
            }
            if (atk != null) {
                sujarCarteira(atk);
                // A paid verdict sends a kill or upset message with the gain. A positive gain also
                // shows a floating number on channel 10 above the victim's head.
                if (abate.veredito().paga()) {
                    aviso(atk, abate.veredito().zebra() ? "natal.aviso.abate_zebra" : "natal.aviso.abate",
                            Long.toString(abate.ganho()));
                }
                if (abate.veredito().paga() && abate.ganho() > 0L) {
                    NatalRede.enviar(atk, 10,
                            NatalAbate.json(p.m_20185_(), p.m_20186_() + p.m_20206_() + 0.25,
                                    p.m_20189_(), abate.ganho(), 1, abate.veredito().zebra() ? 1 : 0, false));
                } else {
                    // An unpaid verdict, or a paid one with zero gain, gets a message keyed by the
                    // verdict's motivo.
                    aviso(atk, "natal.aviso.abate_nao_paga." + abate.veredito().motivo());
                }
                // A dishonour verdict is announced to everyone in the map at the attacker's
                // position.
                if (abate.veredito().desonra()) {
                    anunciar(p.f_8924_, "natal.anuncio.desonrado", new String[] { nome(atk) },
                            atk.m_20185_(), atk.m_20186_(), atk.m_20189_());
                }
                // Only player kills are logged, with the verdict and all three amounts.
                LOG.info("[Natal] abate {} → {}: {} perda {} ganho {} chão {}",
                        nome(atk), nome(p),
                        abate.veredito().paga() ? "pago" : abate.veredito().motivo(),
                        abate.perda(), abate.ganho(), abate.chao());
            }
        }
        try {
            // The combat tag is removed for every handled death, paid or not.
            ChampionsCombatTagApi.untag(p.m_20148_());
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // The return to "retorno" happens on the next conferir, not inside the death event.
        jr.voltar = true;
    }

    /** Devolve uma fração da vida máxima (entre 5% e 100%) e apaga o fogo. */
    static void manterVivo(ServerPlayer p, double fracao) {
        // The fraction is clamped to [0.05, 1]: 0.3 stays 0.3, 0 becomes 0.05.
        double f = Math.max(0.05, Math.min(1.0, fracao));
        try {
            // Exact health is set to the fraction of its maximum, with a floor of 1. Failures are
            // ignored, so vanilla health is still set below.
            if (ChampionsExactHealthService.isManaged(p)) {
                BigDecimal max = ChampionsExactHealthService.maximum(p);
                if (max != null && max.signum() > 0) {
                    ChampionsExactHealthService.setCurrent(p,
                            max.multiply(BigDecimal.valueOf(f)).max(BigDecimal.ONE));
                }
            }
        } catch (RuntimeException ignorado) {
        }
        // Vanilla health is set as well, with a floor of 1.
        p.m_21153_(Math.max(1.0F, (float) (p.m_21233_() * f)));
        p.m_20095_();
    }

    /* ====================================================================
     *  VEIOS
     * ==================================================================== */

    /** colheitas em curso, por id do veio */
    static final Map<String, NatalVeios.Colheita> COLHEITAS = new HashMap<>();
    /** sobe a cada mudança nos veios; quem tiver versão diferente recebe de novo */
    static int veiosVersao;
    /**
     * The vein on/off state seen by the last check; tique bumps veiosVersao when it flips.
     */
    static boolean veiosOnVisto;

    @SubscribeEvent
    public static void clique(PlayerInteractEvent.RightClickBlock e) {
        // Only main-hand clicks count, so one click is not handled twice.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        NatalMotor m = motor;
        // Vein clicks matter only while live, with PvP on, and when the player's cached type is
        // red.
        if (m == null || !ligado() || !"vermelha".equals(tipo(p)) || !m.cfg().sistemas.pvp) {
            return;
        }
        BlockPos pos = e.getPos();
        // The vein is searched around the clicked block's centre, within veio.alcance.
        NatalMarcadores.Ponto veio = mapa.veioPerto(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, m.cfg().pvp.veio.alcance);
        if (veio == null) {
            return;
        }
        // The block interaction is cancelled once a vein matched, so the click does not also act
        // on the block.
        e.setCanceled(true);
        tentarColher(p, m, veio, agora());
    }

    /** Pedido de colheita vindo do cliente. */
    static void colherPedido(ServerPlayer p, NatalMotor m, String id, long ms) {
        // The same gates as clique, plus the dimension check, because the client names the vein by
        // id.
        if (!ligado() || !"vermelha".equals(tipo(p)) || !m.cfg().sistemas.pvp || !naDimensao(p)) {
            return;
        }
        NatalMarcadores.Ponto veio = veio(id);
        // Distance is measured from the player to the vein using alcanceJogador. An unknown id
        // does nothing.
        if (veio != null && NatalVeios.perto(p.m_20185_(), p.m_20186_(), p.m_20189_(), veio.x(),
                veio.y(), veio.z(), m.cfg().pvp.veio.alcanceJogador)) {
            tentarColher(p, m, veio, ms);
        }
    }

    /**
     * Linear search over the map's veins. A null id returns null.
     */
    static NatalMarcadores.Ponto veio(String id) {
        if (id == null) {
            return null;
        }
        for (NatalMarcadores.Ponto ponto : mapa.veios()) {
            if (ponto.id().equals(id)) {
                return ponto;
            }
        }
        return null;
    }

    static void tentarColher(ServerPlayer p, NatalMotor m, NatalMarcadores.Ponto veio, long ms) {
        // Dead players and those for whom m_5833_ holds cannot start a harvest.
        if (p.m_5833_() || !p.m_6084_()) {
            return;
        }
        Jog jr = JOG.computeIfAbsent(p.m_20148_(), u -> new Jog());
        String uuid = p.m_20149_();
        NatalVeios.Colheita atual = COLHEITAS.get(veio.id());
        // Asking again for a vein the same player is already harvesting does nothing and keeps the
        // timer running.
        if (atual != null && atual.uuid().equals(uuid)) {
            return;
        }
        // Engine codes: 1 refuses silently, 2 means the player's own cooldown, 3 means the vein's
        // cooldown, and any other value allows the harvest.
        int pode = m.podeColherVeio(uuid, veio.id(), ms);
        if (pode == 1) {
            return;
        }
        if (pode == 2) {
            aviso(p, "natal.aviso.veio_recarga_eu", NatalVeios.tempo(m.recargaVeio(uuid, ms)));
            return;
        }
        if (pode == 3) {
            // The vein cooldown is shown in seconds rounded up: 1200 ms left shows 2.
            aviso(p, "natal.aviso.veio_recarga",
                    Long.toString((m.veioProntoEm(veio.id(), ms) - ms + 999L) / 1000L));
            return;
        }
        // A vein being harvested by someone else is refused after the cooldown checks.
        if (atual != null) {
            aviso(p, "natal.aviso.veio_ocupado");
            return;
        }
        // A player can only harvest one vein, so starting a new one ends the old one.
        if (jr.colhendo != null) {
            interromper(p, jr, false);
        }
        double segundos = m.cfg().pvp.veio.colherSegundos;
        // A duration of 0.01 s or less pays out immediately with no timer.
        if (segundos <= 0.01) {
            colher(p, m, veio, ms);
            return;
        }
        // The harvest ends at ms plus the rounded duration; 2.5 s gives ms+2500.
        COLHEITAS.put(veio.id(),
                new NatalVeios.Colheita(uuid, veio.id(), ms, ms + Math.round(segundos * 1000.0)));
        jr.colhendo = veio.id();
        veiosMudaram();
    }

    static void colher(ServerPlayer p, NatalMotor m, NatalMarcadores.Ponto veio, long ms) {
        // The engine decides the gain. Zero or less is reported as the player's cooldown.
        long ganho = m.veio(p.m_20149_(), nome(p), veio.id(), ms);
        if (ganho > 0L) {
            sujarCarteira(p);
            aviso(p, "natal.aviso.veio", Long.toString(ganho));
            // The floating gain is shown 2.4 blocks above the vein on channel 10.
            NatalRede.enviar(p, 10, NatalAbate.json(veio.x(), veio.y() + 2.4, veio.z(), ganho, 1, 0, false));
            if (p.m_9236_() instanceof ServerLevel nivel) {
                nivel.m_8767_(ParticleTypes.f_175821_, veio.x(), veio.y() + 0.8, veio.z(), 18, 0.4, 0.4, 0.4, 0.03);
            }
        } else {
            aviso(p, "natal.aviso.veio_recarga_eu", NatalVeios.tempo(m.recargaVeio(p.m_20149_(), ms)));
        }
        // The version is bumped after every attempt, so clients see the new vein cooldown.
        veiosMudaram();
    }

    /** Encerra as colheitas que venceram e cancela as que perderam as condições. */
    static void colheitasTique(MinecraftServer srv, NatalMotor m, long ms) {
        boolean mudou = false;
        List<NatalVeios.Colheita> prontas = null;
        // An explicit iterator is used so entries can be removed during the scan.
        Iterator<NatalVeios.Colheita> it = COLHEITAS.values().iterator();
        while (it.hasNext()) {
            NatalVeios.Colheita colheita = it.next();
            ServerPlayer p = srv.m_6846_().m_11259_(UUID.fromString(colheita.uuid()));
            Jog jr = p == null ? null : JOG.get(p.m_20148_());
            NatalMarcadores.Ponto veio = veio(colheita.veio());
            // A harvest continues only while the owner is online, alive, not a spectator, still
            // tied to this vein, and in red in the event dimension. The vein must still exist, the
            // event must be live with PvP on, and the owner must be within the keep-range.
            boolean segue = p != null && jr != null && colheita.veio().equals(jr.colhendo) && veio != null
                    && p.m_6084_() && !p.m_5833_() && ligado() && m.cfg().sistemas.pvp
                    && "vermelha".equals(jr.tipo) && naDimensao(p)
                    && NatalVeios.pertoParaManter(p.m_20185_(), p.m_20186_(), p.m_20189_(), veio.x(),
                            veio.y(), veio.z(), m.cfg().pvp.veio.alcanceJogador);
            if (!segue) {
                it.remove();
                mudou = true;
                // The interruption notice goes only to a player still tied to this vein; p is
                // non-null whenever jr is.
                if (jr != null && colheita.veio().equals(jr.colhendo)) {
                    jr.colhendo = null;
                    aviso(p, "natal.aviso.veio_interrompido");
                }
                continue;
            }
            // Finished harvests are collected and paid after the loop, keeping payouts apart from
            // the map scan.
            if (ms >= colheita.fim()) {
                it.remove();
                jr.colhendo = null;
                if (prontas == null) {
                    prontas = new ArrayList<>();
                }
                prontas.add(colheita);
            }
        }
        // A finished harvest whose player or vein has disappeared is dropped and only triggers a
        // vein refresh.
        if (prontas != null) {
            for (NatalVeios.Colheita colheita : prontas) {
                ServerPlayer p = srv.m_6846_().m_11259_(UUID.fromString(colheita.uuid()));
                NatalMarcadores.Ponto veio = veio(colheita.veio());
                if (p != null && veio != null) {
                    colher(p, m, veio, ms);
                    continue;
                }
                mudou = true;
            }
        }
        if (mudou) {
            veiosMudaram();
        }
    }

    static void interromper(ServerPlayer p, Jog jr, boolean avisar) {
        if (jr == null || jr.colhendo == null) {
            return;
        }
        NatalVeios.Colheita colheita = COLHEITAS.get(jr.colhendo);
        // The shared entry is removed only if this player owns it, so clearing a stale reference
        // cannot cancel someone else's harvest.
        if (colheita != null && colheita.uuid().equals(p.m_20149_())) {
            COLHEITAS.remove(jr.colhendo);
        }
        jr.colhendo = null;
        if (avisar) {
            aviso(p, "natal.aviso.veio_interrompido");
        }
        // The version is bumped even when nothing was removed.
        veiosMudaram();
    }

    public static void pediuGolpe(ServerPlayer p) {
        // Returns at once when nobody is harvesting; otherwise the player's own harvest is stopped
        // with a notice.
        if (p == null || COLHEITAS.isEmpty()) {
            return;
        }
        Jog jr = JOG.get(p.m_20148_());
        if (jr != null && jr.colhendo != null) {
            interromper(p, jr, true);
        }
    }

    static void interromperDano(LivingEntity ent) {
        // Applies only to server players, and only while some harvest exists.
        if (!(ent instanceof ServerPlayer p) || COLHEITAS.isEmpty()) {
            return;
        }
        Jog jr = JOG.get(p.m_20148_());
        if (jr != null && jr.colhendo != null) {
            interromper(p, jr, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoColheita(LivingHurtEvent e) {
        // Any positive vanilla damage to a harvester stops the harvest. Lowest priority puts it
        // after the PvP listeners.
        if (e.getAmount() > 0.0F && !COLHEITAS.isEmpty()) {
            interromperDano(e.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoExatoColheita(ChampionsExactDamageEvent e) {
        // Exact damage stops a harvest regardless of the amount.
        if (!COLHEITAS.isEmpty()) {
            interromperDano(e.target());
        }
    }

    /**
     * Clears the shared map and every player's reference, then bumps the version so all clients
     * resend.
     */
    static void veiosResetar() {
        COLHEITAS.clear();
        for (Jog jr : JOG.values()) {
            jr.colhendo = null;
        }
        veiosVersao++;
    }

    /**
     * Players in the map get the new vein state at once. Others get it through the version check
     * when they next enter.
     */
    static void veiosMudaram() {
        veiosVersao++;
        MinecraftServer srv = servidor;
        NatalMotor m = motor;
        if (srv == null || m == null) {
            return;
        }
        long ms = agora();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            Jog jr = JOG.get(p.m_20148_());
            if (jr != null && jr.estavaNoMapa) {
                enviarVeios(p, m, ms, jr);
            }
        }
    }

    static void enviarVeios(ServerPlayer p, NatalMotor m, long ms, Jog jr) {
        // The version is recorded even without the mod channel, so conferir does not retry on
        // every check.
        jr.veiosVisto = veiosVersao;
        if (!NatalRede.temCanal(p)) {
            return;
        }
        NatalConfig.Veio cv = m.cfg().pvp.veio;
        // When the vein system is off, an empty list is sent with the off flag.
        boolean on = ligado() && m.cfg().sistemas.pvp && mapa.valido();
        String uuid = p.m_20149_();
        List<NatalVeios.Veio> lista = new ArrayList<>();
        if (on) {
            for (NatalMarcadores.Ponto ponto : mapa.veios()) {
                NatalVeios.Colheita colheita = COLHEITAS.get(ponto.id());
                // Each vein may have a standing point stored under the id given by
                // NatalMarcadores.dePe; it is sent when present.
                NatalMarcadores.Ponto pe = mapa.ponto(NatalMarcadores.dePe(ponto.id()));
                lista.add(new NatalVeios.Veio(ponto.id(), ponto.x(), ponto.y(), ponto.z(),
                        m.veioProntoEm(ponto.id(), ms), colheita == null ? 0L : colheita.ini(),
                        colheita == null ? 0L : colheita.fim(), colheita != null && colheita.uuid().equals(uuid),
                        pe == null ? null : new double[] { pe.x(), pe.y(), pe.z() }));
            }
        }
        // The payload carries the keep-range, the crystals per vein, both cooldown lengths, this
        // player's next-ready time and the vein list.
        NatalRede.enviar(p, 11,
                NatalVeios.json(ms, on && !lista.isEmpty(), cv.alcanceJogador, m.cristaisPorVeio(ms),
                        cv.recargaVeioSegundos * 1000L, m.veioJogadorProntoEm(uuid, ms),
                        cv.recargaJogadorSegundos * 1000L, lista));
    }

    /* ====================================================================
     *  PEDIDOS DA REDE
     * ==================================================================== */

    /** Pedido do cliente no canal {@code canal} (0 a 4), com limite de ritmo. */
    public static void pedido(ServerPlayer p, int canal, String s) {
        NatalMotor m = motor;
        if (m == null) {
            return;
        }
        long ms = agora();
        String uuid = p.m_20149_();
        // Channels outside 0–4 are ignored.
        if (canal < 0 || canal > 4) {
            return;
        }
        // Rate limits are per player and channel. Channel 0 is split further by request kind, so
        // asking for "evento" does not block "bazar".
        String chave = uuid + "#" + canal;
        // Channel 0 allows one request per 200 ms, other channels one per 400 ms, and "tudo" one
        // per 2 s.
        long intervalo = canal == 0 ? 200L : 400L;
        if (canal == 0) {
            String texto = s == null ? "" : s;
            String classe;
            if (texto.startsWith("presente:") || texto.startsWith("presente ")) {
                classe = "presente";
            } else {
                switch (texto) {
                    case "evento":
                    case "presentes":
                    case "carteira":
                    case "comunidade":
                    case "bazar":
                    case "tudo":
                        classe = texto;
                        break;
                    default:
                        classe = "outro";
                        break;
                }
            }
            chave = chave + "#" + classe;
            if (classe.equals("tudo")) {
                intervalo = 2000L;
            }
        }
        // A request that is too soon is dropped. Only gift opening (channel 1) gets a "busy" reply
        // on channel 2, so the client is not left waiting.
        if (m.mem.rapido(chave, ms, intervalo)) {
            if (canal == 1) {
                JsonObject o = new JsonObject();
                o.addProperty("agora", ms);
                o.addProperty("pedido", s);
                o.addProperty("ok", false);
                o.addProperty("erro", "ocupado");
                NatalRede.enviar(p, 2, o.toString());
            }
            return;
        }
        switch (canal) {
            case 0: {
                String texto = s == null ? "" : s;
                if (texto.startsWith("veio:")) {
                    // "veio:<id>" starts a harvest request.
                    colherPedido(p, m, texto.substring("veio:".length()), ms);
                    return;
                }
                if (texto.startsWith("presente:") || texto.startsWith("presente ")) {
                    int numero;
                    try {
                        // The 9-character prefix "presente:" or "presente " is skipped:
                        // "presente:12" gives 12, and a bad number gives -1.
                        numero = Integer.parseInt(texto.substring(9).trim());
                    } catch (RuntimeException ignorado) {
                        numero = -1;
                    }
                    // This only views a gift without opening it; the reply is marked with
                    // ver=true.
                    JsonObject o = NatalMotor.abertoJson(Integer.toString(numero),
                            m.verPresente(uuid, numero), ms);
                    o.addProperty("ver", true);
                    NatalRede.enviar(p, 2, o.toString());
                    return;
                }
                // "tudo" falls through each check below and sends all five payloads.
                if (texto.equals("evento") || texto.equals("tudo")) {
                    NatalRede.enviar(p, 0, m.eventoJson(uuid, ms, true).toString());
                }
                if (texto.equals("presentes") || texto.equals("tudo")) {
                    NatalRede.enviar(p, 1, m.presentesJson(uuid, ip(p), ms).toString());
                }
                if (texto.equals("carteira") || texto.equals("tudo")) {
                    NatalRede.enviar(p, 3, m.carteiraJson(uuid, ms).toString());
                }
                if (texto.equals("comunidade") || texto.equals("tudo")) {
                    NatalRede.enviar(p, 5, m.comunidadeJson(uuid, ms).toString());
                }
                if (texto.equals("bazar") || texto.equals("tudo")) {
                    NatalRede.enviar(p, 6, m.bazarJson(uuid, ms).toString());
                }
                break;
            }
            case 1: {
                int numero;
                try {
                    // Channel 1 opens a gift. A non-numeric text gives -1, and the engine answers
                    // that.
                    numero = Integer.parseInt(s.trim());
                } catch (RuntimeException ignorado) {
                    numero = -1;
                }
                NatalMotor.ResultadoPresente presente = m.abrirPresente(uuid, nome(p), ip(p),
                        numero, ms, RND);
                // Only fresh openings are logged, with rarity, item and conversion.
                if (presente.ok() && !presente.repetido()) {
                    LOG.info("[Natal] presente {} de {}: {} {} ({})",
                            numero, nome(p), presente.aberto().raridade,
                            presente.aberto().itemId, presente.aberto().convertido);
                }
                // The result, refreshed gifts and wallet are sent, then pending deliveries for
                // this player are dispatched.
                NatalRede.enviar(p, 2, NatalMotor.abertoJson(s, presente, ms).toString());
                NatalRede.enviar(p, 1, m.presentesJson(uuid, ip(p), ms).toString());
                NatalRede.enviar(p, 3, m.carteiraJson(uuid, ms).toString());
                NatalEntregas.despacharDe(p, m);
                break;
            }
            case 2: {
                // Channel 2 buys the trimmed item id. The reply, bazar and wallet are refreshed
                // and deliveries dispatched.
                NatalRede.enviar(p, 7,
                        NatalMotor.compraJson(s,
                                m.comprar(uuid, nome(p), s == null ? "" : s.trim(), ms), m.ficha(uuid),
                                ms).toString());
                NatalRede.enviar(p, 6, m.bazarJson(uuid, ms).toString());
                NatalRede.enviar(p, 3, m.carteiraJson(uuid, ms).toString());
                NatalEntregas.despacharDe(p, m);
                break;
            }
            case 3:
                // Channel 3: only the exact text "aceitar" accepts red; any other text declines
                // it.
                m.aceitarVermelha(uuid, nome(p), "aceitar".equals(s));
                hudJa(p);
                break;
            case 4:
                // Channel 4: only "ligar" turns the challenge mark on. Refusals while in combat
                // are not reported back here.
                marcaDesafio(p, "ligar".equals(s));
                hudJa(p);
                break;
            default:
                break;
        }
    }

    /** Liga ou desliga a marca de desafio; não muda em combate. */
    public static String marcaDesafio(ServerPlayer p, boolean ligar) {
        NatalMotor m = motor;
        if (m == null) {
            return "natal.erro.fechado";
        }
        // The mark cannot change while combat-tagged, so it cannot be dropped mid-fight.
        if (marcado(p)) {
            return "natal.erro.em_combate";
        }
        m.marca(p.m_20149_(), nome(p), ligar);
        return "";
    }

    /** Força o reenvio do HUD no próximo tique. */
    static void hudJa(ServerPlayer p) {
        Jog jr = JOG.get(p.m_20148_());
        if (jr != null) {
            // Clearing both the text and the stamp bypasses the unchanged check and the 450 ms
            // spacing.
            jr.hud = "";
            jr.hudEm = 0L;
        }
    }

    /** O jogador já tem o cosmético? */
    static boolean jaTem(String uuid, String item) {
        // A null or empty item is never owned.
        if (item == null || item.isEmpty()) {
            return false;
        }
        try {
            // Ownership is checked only when EvCore reports it is present. Any failure counts as
            // not owned.
            if (!EvCore.presente()) {
                return false;
            }
            return ChampionsCosmeticsScriptApi.has(uuid, item);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }
}
