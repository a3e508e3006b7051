/*
 * Bridges the server tick and the pure rule machine UltimateRegras for one ultimate attack between
 * an attacking player and a victim. preparar builds a Mundo with two bodies keyed "A" and "V",
 * plugs in a physics adapter and the Ponte threat adapter, and starts the machine, which queues
 * opening events; declarar then registers the declaration under the victim and publishes those
 * queued events as scene packets. Each server tick copies entity state into the Mundo and runs the
 * machine once per pending clock micro-step. Each micro-step's events become scene packets, side
 * effects and a Decisao for the caller. abortar and encerrar close the threat and force phase
 * "FIM", while clash resolves it at once; a static map keyed by victim UUID lets ameacaContra find
 * the live declaration aimed at a player.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.fight.ameaca.AmeacaResultado;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Ponte fina entre o systick/payloads do servidor e a maquina pura UltimateRegras. Ela nao decide
 * nada; so monta o Mundo, injeta adaptadores pequenos, aplica eventos e preserva FIM como estado
 * terminal.
 */
public final class UltimateDeclaracao {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Keys of the two bodies in mundo.corpos; the Fisica adapter treats any id other than ATACANTE
     * as the victim.
     */
    private static final String ATACANTE = "A";
    private static final String VITIMA = "V";

    /**
     * Static index of declarations by victim UUID, filled by registrar and drained by
     * desregistrar. An emptied list is removed, so ameacaContra sees null instead of an empty
     * list; limpar wipes it entirely.
     */
    private static final Map<UUID, List<UltimateDeclaracao>> POR_VITIMA = new HashMap<>();

    private final ServerLevel level;
    private final UUID atacanteId;
    private final UUID vitimaId;
    private final boolean vitimaJogador;
    /**
     * When true no machine is built; the object only answers fase and emDeclaracao and expires
     * after a few ticks.
     */
    private final boolean resposta;
    /**
     * Preview suppresses threat opening in Ponte.abrir and the refund packet in encerrar, but
     * scene packets are still sent.
     */
    private final boolean preview;
    /**
     * Attacker's no-gravity flag at creation, written back onto the attacker when Ponte.resolver
     * runs.
     */
    private final boolean semGravidadeOriginal;

    private final UltimateRegras.Config cfg;
    private final UltimateRegras.Mundo mundo = new UltimateRegras.Mundo();
    private final UltimateRegras.Maquina maquina;
    private final FightNet.Session sessao;
    /**
     * Events produced by maquina.iniciar, held until declarar publishes them.
     */
    private final List<UltimateRegras.Evento> pendentes = new ArrayList<>();

    /**
     * atk and vit are refreshed by every atualizar; vit becomes null once the victim is gone or in
     * another level.
     */
    private ServerPlayer atk;
    private LivingEntity vit;
    private boolean encerrada;
    private boolean registrada;
    private boolean abriuCena;
    /**
     * Counts ticks of a response declaration: ticks one to three return PARADO, the fourth ends
     * it.
     */
    private int respostaTicks;
    /**
     * Victim position at the end of the previous tick, the start point for interpolating
     * micro-steps.
     */
    private Vec3 vitimaAntes;

    private UltimateDeclaracao(ServerLevel level, ServerPlayer atacante, LivingEntity vitima,
                               KiAttackData attack, double alcance, boolean resposta, boolean preview) {
        this.level = level;
        this.atacanteId = atacante.m_20148_();
        this.vitimaId = vitima.m_20148_();
        this.vitimaJogador = vitima instanceof Player;
        this.resposta = resposta;
        this.preview = preview;
        this.semGravidadeOriginal = atacante.m_20068_();
        this.cfg = UltimatePvpServico.regras();
        this.atk = atacante;
        this.vit = vitima;
        // One scene session per declaration, reused by every enviar call.
        this.sessao = UltimateCena.sessao(atacante, vitima);

        UltimateRegras.Corpo corpoA = new UltimateRegras.Corpo();
        UltimateRegras.Corpo corpoV = new UltimateRegras.Corpo();
        // The attacker body is always a player; the victim body mirrors the entity type.
        corpoA.jogador = true;
        corpoV.jogador = vitimaJogador;
        mundo.corpos.put(ATACANTE, corpoA);
        mundo.corpos.put(VITIMA, corpoV);
        // livre shifts the entity's bounding box by the offset from its current position to p, and
        // accepts the point only if that box lies within build height, inside the world border,
        // over loaded chunks and free of collisions.
        mundo.fisica = new UltimateRegras.Fisica() {
            @Override public boolean livre(String id, UltimateRegras.Vec p) {
                LivingEntity e = ATACANTE.equals(id) ? atk : vit;
                if (e == null) return false;
                AABB caixa = e.m_20191_().m_82386_(
                        p.x() - e.m_20185_(), p.y() - e.m_20186_(), p.z() - e.m_20189_());
                return carregado(caixa) && level.m_45756_(e, caixa);
            }
            @Override public boolean linha(String de, String para) {
                // Linha de visao exige os dois corpos presentes.
                return atk != null && vit != null && atk.m_142582_(vit);
            }
        };

        UltimateRegras.Opcoes op = new UltimateRegras.Opcoes();
        op.alcance = alcance;
        op.familia = familia(attack);
        op.rush = UltimatePvpServico.rush();
        // A response declaration carries no machine, so every method checks resposta or a null
        // maquina before touching it.
        this.maquina = resposta ? null
                : new UltimateRegras.Maquina(cfg, new Ponte(), ATACANTE, VITIMA, op);
    }

    /** Abre a declaracao quando possivel; respostas voltam sem iniciar a maquina. */
    public static UltimateDeclaracao preparar(ServerPlayer atacante, LivingEntity vitima,
                                              KiAttackData attack, double alcance,
                                              boolean resposta, boolean preview) {
        // Only server-side levels can host a declaration; any other case yields null.
        if (atacante == null || vitima == null
                || !(atacante.m_9236_() instanceof ServerLevel level)) return null;
        // Any runtime failure during setup is logged and turns into null, so the caller sees no
        // declaration.
        try {
            UltimateDeclaracao d =
                    new UltimateDeclaracao(level, atacante, vitima, attack, alcance, resposta, preview);
            if (resposta) return d;

            // Estado inicial do mundo no tick atual.
            d.atualizar(atacante, vitima, vitima.m_20182_(), AmeacaRelogio.agora(), true);
            d.vitimaAntes = vitima.m_20182_();
            UltimateRegras.Corpo corpoA = d.mundo.corpos.get(ATACANTE);
            UltimateRegras.Corpo corpoV = d.mundo.corpos.get(VITIMA);
            corpoA.barras = d.cfg.barras;
            // Victim stagger, launch and knockdown are sampled once at opening; each read goes
            // through seguro, so a failing read counts as false.
            corpoV.hitstun = seguro(() -> ChampionsStagger.blocksDash(vitima));
            corpoV.lancado = seguro(() -> HitReactions.launched(vitima));
            corpoV.caido = seguro(() -> HitReactions.downed(vitima));
            // iniciar only fills pendentes; nothing reaches clients until declarar runs.
            d.maquina.iniciar(d.mundo, d.pendentes);
            return d;
        } catch (RuntimeException falha) {
            LOGGER.error("[Champions] ultimate declaration failed for {}", atacante.m_20148_(), falha);
            return null;
        }
    }

    /** Fecha uma tentativa recusada sem publicar eventos. */
    public void abortar() {
        // Marking encerrada makes later declarar, clash and encerrar return early and tick report
        // a technical refund.
        if (encerrada) return;
        encerrada = true;
        // The threat is closed with reason "SEM_KI" and the phase forced to FIM, with no packet
        // sent.
        if (maquina != null && !"FIM".equals(maquina.fase)) {
            maquina.fecharAmeaca(new ArrayList<>(), AmeacaRelogio.agora(), "SEM_KI");
            maquina.fase = "FIM";
        }
    }

    /** Consome a abertura pura e publica somente os efeitos prometidos pela maquina. */
    public void declarar() {
        if (encerrada) return;
        // registrar ignores response declarations, so only real attacks enter the victim index.
        registrar();
        if (resposta) return;
        for (UltimateRegras.Evento e : pendentes) {
            switch (e.tipo) {
                case "DECLARACAO" -> {
                    // Flags are packed as bits: ki family 1, short 2, pvp 4, rush 8; a short pvp
                    // ki declaration without rush gives 1|2|4 = 7.
                    int extra = ("ki".equals(e.texto("familia")) ? 1 : 0)
                            | (e.sim("curta") ? 2 : 0)
                            | (e.sim("pvp") ? 4 : 0)
                            | (e.sim("rush") ? 8 : 0);
                    // Event code 0 carries the declaration duration and the packed flags.
                    enviar(0, (int) e.numero("duracao"), extra,
                            atk == null ? null : atk.m_20182_());
                }
                case "VOO_SUPRIMIDO" -> suprimirVoo(vit);
                default -> {
                }
            }
        }
        // Clearing makes a repeated declarar publish nothing; registration is already idempotent.
        pendentes.clear();
    }

    /** Um passo servidor; consome todos os micro-passos acumulados do relogio. */
    public Decisao tick(ServerPlayer atacante, LivingEntity vitima) {
        if (encerrada) return Decisao.fim("ult_estorno:TECNICO");
        if (resposta) {
            return ++respostaTicks > 3 ? Decisao.fim("ult_estorno:TECNICO") : Decisao.parado();
        }
        if (maquina == null || "FIM".equals(maquina.fase)) return Decisao.fim("ult_estorno:TECNICO");

        // Zero pending micro-steps means the clock did not advance, so the machine is not ticked
        // and only the current phase is reported.
        int n = AmeacaRelogio.passos();
        if (n <= 0) {
            return "INVESTIDA".equals(maquina.fase) ? Decisao.mover(atacante.m_20182_()) : Decisao.parado();
        }
        long base = AmeacaRelogio.base();
        // Null when the victim is missing or in another level; interpolation then passes null
        // positions.
        Vec3 agoraV = vitima == null || vitima.m_9236_() != level ? null : vitima.m_20182_();
        // Without a previous sample the start equals the current position, so no interpolation
        // happens.
        Vec3 antes = vitimaAntes == null || agoraV == null ? agoraV : vitimaAntes;
        // A jump larger than max(saltoSumico, 6.5 per step) counts as a teleport; with n = 2 the
        // limit is at least 13 blocks, so a 20-block move skips interpolation.
        if (antes != null && agoraV != null
                && antes.m_82554_(agoraV) > Math.max(cfg.saltoSumico, 6.5D * n)) antes = agoraV; // tp/sumico

        Decisao fim = null;
        // Step k places the victim at fraction k/n between the two samples (n = 4 gives 25%, 50%,
        // 75%, 100%) at time base+k; only the first step reloads the attacker position from the
        // world, later ones keep the machine's own. The loop stops at the first capture or end.
        for (int k = 1; k <= n && fim == null; k++) {
            Vec3 vk = agoraV == null ? null : antes.m_165921_(agoraV, (double) k / n);
            atualizar(atacante, vitima, vk, base + k, k == 1);
            List<UltimateRegras.Evento> ev = new ArrayList<>();
            maquina.tick(mundo, ev);
            Decisao d = aplicar(ev, atacante, vitima);
            if (d.acao() == Acao.CAPTURAR || d.acao() == Acao.FIM) fim = d;
            // A machine that reached FIM without emitting a FIM event still ends the declaration
            // as a technical refund.
            if ("FIM".equals(maquina.fase) && fim == null) fim = Decisao.fim("ult_estorno:TECNICO");
        }
        vitimaAntes = agoraV;
        if (fim != null) return fim;
        // While charging, the caller is told to move the attacker to the machine's computed
        // position.
        UltimateRegras.Vec p = mundo.corpos.get(ATACANTE).pos;
        if ("INVESTIDA".equals(maquina.fase)) {
            return Decisao.mover(p == null ? atacante.m_20182_() : new Vec3(p.x(), p.y(), p.z()));
        }
        return Decisao.parado();
    }

    /**
     * Turns one micro-step's events into packets and side effects. CAPTURA always overrides the
     * decision, while FIM only sets it if nothing was set before, so a capture wins regardless of
     * event order.
     */
    private Decisao aplicar(List<UltimateRegras.Evento> ev, ServerPlayer atacante, LivingEntity vitima) {
        Decisao d = null;
        Vec3 destino = null;
        boolean noPasso = false;
        for (UltimateRegras.Evento e : ev) {
            switch (e.tipo) {
                case "VOO_SUPRIMIDO" -> suprimirVoo(vitima);
                // Event code 1 sends speed in hundredths (1.25 becomes 125) and the time left
                // until contact, clamped at zero.
                case "INVESTIDA" -> enviar(1,
                        (int) Math.round(e.numero("vel") * 100D),
                        (int) Math.max(0L, maquina.contato() - mundo.t), atacante.m_20182_());
                case "PASSO" -> {
                    // The last PASSO destination is kept for the MOVER decision and the rush end
                    // move below.
                    destino = new Vec3(e.numero("x"), e.numero("y"), e.numero("z"));
                    enviar(2, UltimateCena.modo(e.texto("modo")),
                            (int) Math.round(e.numero("vel") * 100D), destino);
                }
                case "CHOQUE" -> {
                    // Unknown result names fall back to NADA instead of throwing.
                    AmeacaResultado r = resultado(e.texto("resultado"));
                    enviar(3, r.ordinal(), e.sim("guarda") ? 1 : 0,
                            vitima == null ? atacante.m_20182_() : vitima.m_20182_());
                }
                case "CONTRA" -> {
                    // No rush, o passo entra no mesmo tick antes do contra-ataque.
                    if (rush()) noPasso = noPasso(atacante, vitima);
                    // Counters only run for player victims not already in Zanzoken defense; see
                    // contra.
                    contra(atacante, vitima);
                }
                case "CAPTURA" -> {
                    // Event code 7 reports the capture and whether the victim was guarding.
                    d = Decisao.capturar(e.sim("guarda"));
                    enviar(7, e.sim("guarda") ? 1 : 0, 0,
                            vitima == null ? null : vitima.m_20182_());
                }
                case "FIM" -> {
                    if (d == null) d = Decisao.fim(prefixo(e.texto("motivo")));
                }
                default -> {
                }
            }
        }
        if (d != null) {
            // No rush, um fim sem passo executado ainda move o atacante ate a posicao calculada.
            if (d.acao() == Acao.FIM && rush() && destino != null && !noPasso) noPasso(atacante, vitima);
            if (d.acao() != Acao.FIM) desregistrar(); // a captura sai do registro de ameacas
            return d;
        }
        if ("INVESTIDA".equals(maquina.fase)) {
            return Decisao.mover(destino != null ? destino : atacante.m_20182_());
        }
        return Decisao.parado();
    }

    /**
     * Moves the attacker to the machine's position through the rush cinematic; true only if that
     * call completed, failures are logged and return false.
     */
    private boolean noPasso(ServerPlayer atacante, LivingEntity vitima) {
        UltimateRegras.Vec p = mundo.corpos.get(ATACANTE).pos;
        if (atacante == null || p == null) return false;
        try {
            ChampionsCinematicService.moveRush(atacante, new Vec3(p.x(), p.y(), p.z()), vitima);
            return true;
        } catch (RuntimeException | LinkageError falha) {
            LOGGER.warn("[Champions] rush step move failed: {}", falha.toString());
            return false;
        }
    }

    /**
     * Prefixes the reason by its end policy, e.g. a reason with policy ESTORNO becomes
     * "ult_estorno:" plus the reason; any other policy but ERRO falls to "ult_fim:".
     */
    static String prefixo(String motivo) {
        return switch (UltimateRegras.politicaFim(motivo)) {
            case "ERRO" -> "ult_erro:" + motivo;
            case "ESTORNO" -> "ult_estorno:" + motivo;
            default -> "ult_fim:" + motivo;
        };
    }

    /** Resolve um clash imediato e tira a declaracao do registro. */
    public void clash() {
        // Syncs the Mundo at the current clock time and lets the machine resolve a clash
        // immediately; CHOQUE events become code 3 with the CLASH result and CLASH events code 8.
        // It does not set encerrada.
        if (encerrada || maquina == null || "FIM".equals(maquina.fase)) return;
        long agora = AmeacaRelogio.agora();
        if (atk != null && vit != null) atualizar(atk, vit, vit.m_20182_(), agora, true);
        List<UltimateRegras.Evento> ev = new ArrayList<>();
        maquina.clashAgora(mundo, ev, agora, mundo.corpos.get(ATACANTE), mundo.corpos.get(VITIMA));
        for (UltimateRegras.Evento e : ev) {
            if ("CHOQUE".equals(e.tipo)) enviar(3, AmeacaResultado.CLASH.ordinal(), 0,
                    vit == null ? null : vit.m_20182_());
            if ("CLASH".equals(e.tipo)) enviar(8, 0, 0,
                    atk == null ? null : atk.m_20182_());
        }
        desregistrar();
    }

    /**
     * Idempotent close: unregisters first, closes the threat with the mapped reason, sends the
     * refund packet (code 9) only outside preview and for ESTORNO-policy reasons, then always
     * attempts the end packet (code 10).
     */
    public void encerrar(String motivo) {
        if (encerrada) return;
        encerrada = true;
        desregistrar();
        UltimateMotivo reason = motivoDoFim(motivo);
        if (maquina != null && !"FIM".equals(maquina.fase)) {
            maquina.fecharAmeaca(new ArrayList<>(), AmeacaRelogio.agora(), reason.name());
            maquina.fase = "FIM";
        }
        if (!preview && "ESTORNO".equals(UltimateRegras.politicaFim(motivo))) {
            enviar(9, reason.codigo, 0, atk == null ? null : atk.m_20182_());
        }
        enviar(10, reason.codigo, 0,
                atk == null ? null : atk.m_20182_());
    }

    /** Traduz o motivo textual de encerramento para UltimateMotivo. */
    static UltimateMotivo motivoDoFim(String motivo) {
        // Null becomes an empty string; any reason starting with "clash" maps to CLASH, and
        // unmatched text is left to UltimateMotivo.de.
        String r = motivo == null ? "" : motivo;
        if (r.startsWith("clash")) return UltimateMotivo.CLASH;
        if (r.equals("opening_dead")) return UltimateMotivo.ATACANTE_MORTO;
        if (r.equals("opening_logout") || r.equals("opening_dimension")) {
            return UltimateMotivo.ATACANTE_SAIU;
        }
        return UltimateMotivo.de(r);
    }

    public boolean emDeclaracao() {
        // Response declarations always count as declaring; otherwise the machine's response window
        // decides.
        return resposta || (maquina != null && maquina.janelaDeResposta());
    }

    public boolean resposta() { return resposta; }
    public boolean rush() { return maquina != null && maquina.rush(); }
    public String fase() { return resposta ? "DECLARACAO" : maquina == null ? "FIM" : maquina.fase; }
    public UltimateRegras.Config cfg() { return cfg; }
    public LivingEntity atacante() {
        // Looks the attacker up by UUID in the player list, so the result is null when offline or
        // with no server.
        MinecraftServer server = level.m_7654_();
        return server == null ? null : server.m_6846_().m_11259_(atacanteId);
    }

    /**
     * Skips ended and response entries; the first one in its response window wins, otherwise the
     * first remaining in insertion order, or null.
     */
    public static UltimateDeclaracao ameacaContra(ServerPlayer p) {
        List<UltimateDeclaracao> l = p == null ? null : POR_VITIMA.get(p.m_20148_());
        if (l == null) return null;
        UltimateDeclaracao fallback = null;
        for (UltimateDeclaracao d : l) {
            if (d.encerrada || d.resposta) continue;
            if (d.emDeclaracao()) return d;
            if (fallback == null) fallback = d;
        }
        return fallback;
    }

    /**
     * Idempotent; the registrada flag stops a declaration being added twice.
     */
    private void registrar() {
        if (registrada || resposta) return;
        registrada = true;
        POR_VITIMA.computeIfAbsent(vitimaId, k -> new ArrayList<>()).add(this);
    }

    private void desregistrar() {
        if (!registrada) return;
        registrada = false;
        List<UltimateDeclaracao> l = POR_VITIMA.get(vitimaId);
        if (l != null) {
            l.remove(this);
            if (l.isEmpty()) POR_VITIMA.remove(vitimaId);
        }
    }

    public static void limpar() { POR_VITIMA.clear(); }

    /**
     * Rewrites the Mundo from live entities for time t. The attacker position is overwritten only
     * when doMundo is set or no position exists yet, and the victim's sr and ult inputs are reset
     * on every call.
     */
    private void atualizar(ServerPlayer atacante, LivingEntity vitima, Vec3 vitimaPos,
                           long t, boolean doMundo) {
        atk = atacante;
        mundo.t = t;
        UltimateRegras.Corpo corpoA = mundo.corpos.get(ATACANTE);
        UltimateRegras.Corpo corpoV = mundo.corpos.get(VITIMA);
        if (doMundo || corpoA.pos == null) corpoA.pos = vec(atacante.m_20182_());
        corpoA.vivo = atacante.m_6084_();
        corpoA.presente = true;
        corpoA.atordoado = atordoado(atacante);
        UltimateRegras.Entrada ev = mundo.entrada(VITIMA);
        ev.sr = null;
        ev.ult = false;

        if (vitima != null && vitima.m_9236_() == level) {
            vit = vitima;
            corpoV.presente = true;
            corpoV.saiu = false;
            corpoV.pos = vec(vitimaPos != null ? vitimaPos : vitima.m_20182_());
            corpoV.vivo = vitima.m_6084_() && !vitima.m_21224_();
            Vec3 olhar = vitima.m_20154_();
            corpoV.olhar = new UltimateRegras.Vec(olhar.f_82479_, olhar.f_82480_, olhar.f_82481_);
            corpoV.ocupado = seguro(() -> ChampionsCinematicService.ultimateBusyBody(vitima));
            // Remaining exposure turns into an absolute time: at t = 100 with 20 remaining,
            // exposto is 120; zero or less gives null.
            int exposto = UltimateExposto.restante(vitima);
            corpoV.exposto = exposto > 0 ? Long.valueOf(mundo.t + exposto) : null;
            corpoV.estado = "chao";
            corpoV.boost = false;
            corpoV.hiper = false;
            if (vitima instanceof ServerPlayer p) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                // Only a player with the "fly" skill active counts as flying: flight mode 0 maps
                // to "voo_busca", any other mode to "voo_combate".
                if (data != null && data.getSkills().isSkillActive("fly")) {
                    corpoV.estado = data.getStatus().getFlightMode() == 0 ? "voo_busca" : "voo_combate";
                }
                corpoV.boost = seguro(() -> VooServico.boosting(p));
                corpoV.hiper = seguro(() -> VooServico.hiper(p));
            }
            ev.guarda = bloqueando(vitima);
            return;
        }

        vit = vitima != null && vitima.m_9236_() == level ? vitima : null;
        boolean online = level.m_7654_() != null && level.m_7654_().m_6846_().m_11259_(vitimaId) != null;
        // An absent player victim is marked as having left only if no longer online; a non-player
        // victim stays present but is treated as dead.
        if (vitimaJogador) {
            corpoV.presente = false;
            corpoV.saiu = !online;
        } else {
            corpoV.presente = true;
            corpoV.vivo = false;
        }
        ev.guarda = false;
    }

    private static UltimateRegras.Vec vec(Vec3 p) {
        return new UltimateRegras.Vec(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    private static boolean atordoado(ServerPlayer p) {
        // Stunned by the stun effect or by the stats status flag.
        if (p.m_21023_(MainEffects.STUN.get())) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getStatus().isStunned()).orElse(false);
    }

    private static boolean bloqueando(LivingEntity e) {
        // Blocking by the vanilla shield check or by the stats status flag; no capability reads as
        // false.
        if (e.m_21254_()) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, e)
                .map(d -> d.getStatus().isBlocking()).orElse(false);
    }

    private boolean carregado(AABB caixa) {
        // True only if the box lies within build height, inside the world border and every chunk
        // it spans is loaded.
        return caixa.f_82289_ >= level.m_141937_()
                && caixa.f_82292_ <= level.m_151558_()
                && level.m_6857_().m_61935_(caixa)
                && level.m_46832_(
                BlockPos.m_274561_(caixa.f_82288_, caixa.f_82289_, caixa.f_82290_),
                BlockPos.m_274561_(caixa.f_82291_, caixa.f_82292_, caixa.f_82293_));
    }

    /**
     * "ki" only when the attack's damage kind is KI; a null attack or a failed lookup gives
     * "rush".
     */
    private static String familia(KiAttackData attack) {
        try {
            return attack != null
                    && ChampionsUltimateAttacks.damageKind(attack.getId()) == ChampionsUltimateDefinition.DamageKind.KI
                    ? "ki" : "rush";
        } catch (RuntimeException e) {
            return "rush";
        }
    }

    private static AmeacaResultado resultado(String nome) {
        try { return AmeacaResultado.valueOf(nome); } catch (RuntimeException e) { return AmeacaResultado.NADA; }
    }

    /**
     * Exceptions and linkage errors read as false so probing calls never break the tick.
     */
    private static boolean seguro(BooleanSupplier s) {
        try { return s.getAsBoolean(); } catch (RuntimeException | LinkageError e) { return false; }
    }

    private void suprimirVoo(LivingEntity vitima) {
        if (!(vitima instanceof ServerPlayer p)) return;
        try { VooServico.parar(p); } catch (RuntimeException | LinkageError ignored) {}
        // Flight lock in clock units is max(10, fimDeclaracao + investidaMax + 10 - t), converted
        // to server ticks; e.g. 40 + 30 + 10 - 25 = 55.
        int trava = AmeacaRelogio.paraTicksDoServidor((int)
                Math.max(10L, maquina == null ? 10L : maquina.fimDeclaracao() + cfg.investidaMax + 10L - mundo.t));
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            if (!data.getSkills().isSkillActive("fly")) return;
            boolean trocou = data.getStatus().getFlightMode() == 0;
            // Search flight (mode 0) is switched to mode 1 and synced to clients; the lock
            // cooldown is only ever raised, never shortened.
            if (trocou) data.getStatus().setFlightMode(1);
            data.getCooldowns().setCooldown("CombatFlyLock",
                    Math.max(data.getCooldowns().getCooldown("CombatFlyLock"), trava));
            if (trocou) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        });
    }

    private static void contra(ServerPlayer atacante, LivingEntity vitima) {
        if (!(vitima instanceof ServerPlayer v) || atacante == null) return;
        try {
            // Triggers the perfect counter only when Zanzoken defense is not already active for
            // the victim.
            if (!ZanzokenDefense.active(v)) ZanzokenDefense.contraAmeaca(v, atacante, v.m_20182_(), true);
        } catch (RuntimeException | LinkageError falha) {
            LOGGER.warn("[Champions] ultimate perfect counter failed: {}", falha.toString());
        }
    }

    /**
     * The first packet is flagged as opening the scene; position and yaw default to the attacker,
     * or the victim when the attacker is gone, and nothing is sent when both are missing.
     */
    private void enviar(int evento, int value, int extra, Vec3 pos) {
        LivingEntity primeiro = atk != null ? atk : vit;
        if (primeiro == null) return;
        UltimateCena.enviar(sessao, !abriuCena, atk, vit, evento, value, extra,
                pos == null ? primeiro.m_20182_() : pos, primeiro.m_146908_());
        abriuCena = true;
    }

    /** Converte o motivo interno/ultimate no texto enviado ao fechar a ameaca. */
    static String textoDoFecho(String motivo) {
        // ALVO_SUMIU becomes "sumiu"; ERRO-policy reasons without an "ult_" prefix get "erro:"
        // before the lowercased text; everything else is just lowercased.
        String m = motivo == null ? "" : motivo;
        if ("ALVO_SUMIU".equals(m)) return "sumiu";
        if ("ERRO".equals(UltimateRegras.politicaFim(m)) && !m.startsWith("ult_")) {
            return "erro:" + m.toLowerCase(Locale.ROOT);
        }
        return m.toLowerCase(Locale.ROOT);
    }

    public enum Acao { PARADO, MOVER, CAPTURAR, FIM }

    /**
     * Result of a tick: MOVER carries a destination, CAPTURAR the victim's guard, FIM a prefixed
     * reason.
     */
    public record Decisao(Acao acao, Vec3 destino, boolean guarda, String motivo) {
        static Decisao parado() { return new Decisao(Acao.PARADO, null, false, null); }
        static Decisao mover(Vec3 destino) { return new Decisao(Acao.MOVER, destino, false, null); }
        static Decisao capturar(boolean guarda) { return new Decisao(Acao.CAPTURAR, null, guarda, null); }
        static Decisao fim(String motivo) { return new Decisao(Acao.FIM, null, false, motivo); }
    }

    /** Adapta a porta Ameaca ao registry real sem deixar falhas vazarem para o tick. */
    private final class Ponte implements UltimateRegras.Ameaca {
        /**
         * Returns threat id 0 in preview, when either entity is missing, or on failure; negative
         * ids from the registry are clamped to 0.
         */
        @Override public int abrir(UltimateRegras.Mundo mundoAtual, String idAtacante, String idVitima,
                                   long contato, int janela) {
            if (preview || UltimateDeclaracao.this.atk == null || UltimateDeclaracao.this.vit == null) return 0;
            try {
                return Math.max(0, AmeacaApi.abrir(
                        UltimateDeclaracao.this.atk, UltimateDeclaracao.this.vit,
                        AmeacaTipo.ULTIMATE, contato, janela));
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("[Champions] threat open failed: {}", e.toString());
                return 0;
            }
        }
        @Override public void atualizar(int id, long contato) {
            // Failures are swallowed so a registry error never reaches the tick.
            try { AmeacaApi.atualizar(id, contato); } catch (RuntimeException | LinkageError ignored) {}
        }
        @Override public void marcarClash(int id) {
            try { AmeacaApi.marcarClash(id); } catch (RuntimeException | LinkageError ignored) {}
        }
        @Override public String resolver(UltimateRegras.Mundo mundoAtual, int id, long tempo) {
            // Restores the attacker's no-gravity flag before the threat is resolved.
            if (UltimateDeclaracao.this.atk != null) UltimateDeclaracao.this.atk.m_20242_(semGravidadeOriginal);
            try {
                AmeacaResultado r = AmeacaApi.resolver(id, tempo);
                // A null result or a failure both resolve as "NADA".
                return r == null ? "NADA" : r.name();
            } catch (RuntimeException | LinkageError e) {
                return "NADA";
            }
        }
        @Override public void fechar(int id, String motivo) {
            try { AmeacaApi.fechar(id, textoDoFecho(motivo)); } catch (RuntimeException | LinkageError ignored) {}
        }
    }
}
