/*
 * Layers a weapon-carrying pose on top of the clip that FightAnimator plays. A client tick handler
 * keeps an Estado for each player whose clip starts with "armas." (or who is in a Furia charge),
 * holding smoothed local velocities, ground and flight blends, gait phase and class timestamps. A
 * render-frame handler turns remote players in guard or stance toward their smoothed yaw.
 * processar is called each frame with the bone queues: it reads the clip's pose, classifies the
 * clip, fills the shared QUADRO state and passes it to ArmasPorteMistura, then writes the blended
 * degrees back as fixed single points. The same tick also drives "presence" layers, which are
 * additive Ki-weapon guard loops played through FightAnimator for players without a local body.
 * Clips are read lazily from ARQUIVO and cached until esquecer clears them.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.client.ChampionsCinematicAnimationController;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.ChampionsCorpseRender;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.AnimationPointQueue;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Porte das armas por cima da animacao do {@link FightAnimator}: le a pose
 * do clipe nos ossos e mistura guarda, movimento, voo e respiracao antes de
 * escrever de volta nas filas do quadro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasPorte {
    /**
     * Holds only static members and is never instantiated.
     */
    private ArmasPorte() {}

    /**
     * Animation file read by clipes(); if it is missing or cannot be parsed, processar writes
     * nothing and the clip plays unchanged.
     */
    public static final ResourceLocation ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/armas_porte.animation.json");

    /** Chave de saida segura: -Ddragonminez.armas.porte=false (ou CHAMPIONS_PORTE=0). */
    static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.armas.porte", "true"))
            && !"0".equals(System.getenv("CHAMPIONS_PORTE"));

    /**
     * LIGADO is fixed when the class initializes: the system property and the environment variable
     * are read once, so changing them at runtime has no effect.
     */
    public static boolean ligado() { return LIGADO; }

    /**
     * Parsed clips, null until the first successful read or after esquecer.
     */
    private static volatile ArmasPorteClipes clipes;
    /**
     * Failure latch: once the resource is missing or a read throws, clipes() returns null without
     * retrying until esquecer resets it.
     */
    private static volatile boolean falhou;

    /**
     * Returns the cached clips on the fast path. Otherwise it reads and parses the file once,
     * logging and latching on an absent resource or on any exception from reading or parsing.
     */
    static ArmasPorteClipes clipes() {
        ArmasPorteClipes leitura = clipes;
        if (leitura != null) return leitura;
        if (falhou) return null;
        try {
            Optional<Resource> recurso = Minecraft.m_91087_().m_91098_().m_213713_(ARQUIVO);
            if (recurso.isEmpty()) {
                falhou = true;
                ArmasCliente.LOG.warn("[armas] sem {}: o porte fica desligado", ARQUIVO);
                return null;
            }
            // The reader is closed by try-with-resources, and the parsed result is stored in the
            // volatile field before it is returned.
            try (Reader leitor = new InputStreamReader(recurso.get().m_215507_(), StandardCharsets.UTF_8)) {
                clipes = ArmasPorteClipes.ler(leitor);
            }
            return clipes;
        } catch (Exception erro) {
            falhou = true;
            ArmasCliente.LOG.warn("[armas] n\u00e3o li {}: {}", ARQUIVO, erro.toString());
            return null;
        }
    }

    /**
     * Resets both the cache and the latch so the next clipes() call reads the file again; the
     * per-style cache in processar is also rebuilt, because clipesDoCache will no longer match the
     * new instance.
     */
    public static void esquecer() {
        clipes = null;
        falhou = false;
    }

    /** Familia do estilo: amplitude da respiracao e cadencia de andar e de corrida. */
    record Familia(String id, double respira, double cad, double cadCorre) {}

    /**
     * Families keyed by id. Callers use getOrDefault, so an unknown id falls back to PADRAO.
     */
    static final Map<String, Familia> FAMILIAS = new HashMap<>();
    /**
     * PADRAO is not placed in FAMILIAS; its id "padrao" is the initial familia of every Estado and
     * resolves to this record through the fallback.
     */
    static final Familia PADRAO = new Familia("padrao", 1.0, 1.08, 1.0);
    static {
        // Registers eleven families. They differ only in breathing and walking cadence, and all of
        // them share a running cadence of 1.0.
        for (Familia f : new Familia[]{
                new Familia("relampago", 1.0, 1.12, 1.0),
                new Familia("pesada", 1.15, 0.88, 1.0),
                new Familia("iai", 0.85, 1.0, 1.0),
                new Familia("ki", 1.0, 1.15, 1.0),
                new Familia("ki_ceifa", 1.0, 1.04, 1.0),
                new Familia("ki_lanca", 1.0, 1.06, 1.0),
                new Familia("base_um", 1.0, 1.06, 1.0),
                new Familia("base_estocada", 1.0, 1.10, 1.0),
                new Familia("base_garra", 1.05, 1.12, 1.0),
                new Familia("base_pesada", 1.15, 0.90, 1.0),
                new Familia("base_haste", 1.05, 1.0, 1.0)}) {
            // A repeated id here would overwrite the earlier entry.
            FAMILIAS.put(f.id, f);
        }
    }

    /** Classes do clipe de cima. */
    static final int OUTRO = 0;
    /**
     * GUARDA and GUARDA_AR both count as guard (daGuarda); switching between the two does not
     * restart the class ramp, as Estado.marcar shows.
     */
    static final int GUARDA = 1;
    static final int GUARDA_AR = 2;
    static final int ESTANCIA = 3;
    static final int CIMA = 4;
    /** Guarda durante a busca de voo (fly ativo no modo 0). */
    static final int VOO_BUSCA = 5;
    /** Carga de Ki do DMZ ou carga da Furia. */
    static final int CARGA = 6;

    /** Cadencias {andar, correr} da familia: as do arquivo, ou as da propria familia. */
    static double[] cadencias(Familia familia) {
        // Reads the volatile field once so both checks see the same instance. Cadences from the
        // file win whenever clips are loaded and hold an entry for this family.
        ArmasPorteClipes lidos = clipes;
        double[] doArquivo = lidos == null ? null : lidos.cadencia(familia.id());
        return doArquivo != null ? doArquivo : new double[]{familia.cad(), familia.cadCorre()};
    }

    /** Familia pelo id do clipe: armas.base.X.* vira base_X; as outras pelo prefixo. */
    static String familiaDoClipe(String clipe) {
        // Non-weapon clips map to no family. The caller then keeps the Estado's previous family.
        if (clipe == null || !clipe.startsWith("armas.")) return null;
        if (clipe.startsWith("armas.base.")) {
            // 11 is the length of "armas.base.". For example, "armas.base.estocada.guarda" gives
            // resto "estocada.guarda" and returns "base_estocada", while "armas.base.guarda" has
            // no second dot and returns null.
            String resto = clipe.substring(11);
            int ponto = resto.indexOf('.');
            return ponto > 0 ? "base_" + resto.substring(0, ponto) : null;
        }
        // The ceifa and lanca prefixes are tested before the generic "armas.ki." so they are not
        // swallowed by it.
        if (clipe.startsWith("armas.ki.ceifa.")) return "ki_ceifa";
        if (clipe.startsWith("armas.ki.lanca.")) return "ki_lanca";
        if (clipe.startsWith("armas.ki.")) return "ki";
        // Only these three plain families are recognised; a clip such as "armas.outro.guarda"
        // returns null.
        for (String nome : new String[]{"relampago", "pesada", "iai"}) {
            if (clipe.startsWith("armas." + nome + ".")) return nome;
        }
        return null;
    }

    /** Classe do clipe; fora dos sufixos conhecidos, o estado 2 do lutador conta como estancia. */
    static int classe(String clipe, int estadoLutador) {
        // Suffix tests: ".guarda_ar" does not end with ".guarda", so the order of the two guard
        // checks is safe. For example, "armas.x.golpe_cima" is CIMA, and "armas.x.golpe" is
        // ESTANCIA only when the fighter state is 2 (callers pass -1 when there is no fighter).
        // Non-weapon clips are always OUTRO.
        if (clipe == null || !clipe.startsWith("armas.")) return OUTRO;
        if (clipe.endsWith(".guarda")) return GUARDA;
        if (clipe.endsWith(".guarda_ar")) return GUARDA_AR;
        if (clipe.endsWith("_cima")) return CIMA;
        if (clipe.endsWith(".bloqueio") || clipe.endsWith(".aguardar")) return ESTANCIA;
        return estadoLutador == 2 ? ESTANCIA : OUTRO;
    }

    static boolean daGuarda(int classe) { return classe == GUARDA || classe == GUARDA_AR; }

    /** Estado comportamental por sacado. */
    static final class Estado {
        /**
         * Entity id, used to find the player again in aoQuadro and to prune the state in aoTick.
         */
        final int id;
        /**
         * Long.MIN_VALUE marks a state that atualizar has never run on; processar skips it, and
         * atualizar treats it as a discontinuity.
         */
        long tick = Long.MIN_VALUE;
        double x, y, z;
        /**
         * Family id used to look up cadences, breathing and style clips. aoTick overwrites it only
         * with a non-empty style.
         */
        String familia = "padrao";
        /**
         * True when there is no predicted local body; only these players are yaw-steered in
         * aoQuadro.
         */
        boolean remoto;

        /**
         * Each field ending in "a" holds the previous tick's value, so processar can interpolate
         * between ticks with the render partial.
         */
        double vF, vD, vY;       // velocidade local suavizada (blocos/s)
        double vFa, vDa, vYa;    // anterior
        double vDr;              // deriva sem o extra de giro
        double mover, movera;
        double corre, correa;
        /**
         * Both start at 1, so a new state begins as grounded.
         */
        double chao = 1, chaoa = 1;
        double voo, vooa;
        double rapido, rapidoa;
        double porte, portea;    // quanto do porte de movimento o corpo segue (0..1)
        double fase, fasea;
        /**
         * Flight, breathing and weight timers in seconds, advanced by DT only while the body is
         * not stopped.
         */
        double tVoo, tVooa, tResp, tRespa, tPeso, tPesoa;
        double yaw, yawa;        // yaw suavizada do sacado
        /**
         * Previous axis yaw; the difference to the current axis times 20 gives the turn rate in
         * degrees per second.
         */
        double yawCorpo;         // ultimo yaw do eixo, para a velocidade de giro
        boolean temYaw;
        int classe = OUTRO;
        /**
         * The class being left when the state drops to OUTRO, which drives the three-tick exit
         * fade in processar.
         */
        int classeSaida = OUTRO;
        /**
         * Timestamps start at -1000 so that every elapsed-time ramp starts already saturated.
         */
        float tClasse = -1000, tSaida = -1000;
        float tTroca = -1000, tSaiBusca = -1000;
        /**
         * Whether the current style's clips carry the left arm, copied in processar and read by
         * bracoNoPorte.
         */
        boolean esqNoPorte;
        /** Ultima pose lida ou aplicada (graus), base da volta. */
        final double[][] ultimo = new double[ArmasPorteClipes.OSSOS.length][6];
        /**
         * Time of the last cede or charge frame; the return blend toward ultimo runs for four
         * ticks after it.
         */
        float tCede = -1000;
        boolean temUltimo;
        /**
         * Set in each processar call while a DMZ strike owns the bones.
         */
        boolean cedendo;
        /** Pose da arma no voo de pe (graus), exposta em poseParaTroca. */
        final double[][] trocaVoo = new double[ArmasPorteClipes.OSSOS.length][6];
        /** trocaVoo vale neste quadro. */
        boolean temTrocaVoo;
        /** Raiz do corpo ao entrar no golpe de cima. */
        final double[] raizCima = new double[6];
        /**
         * Cleared whenever the class is not CIMA, so re-entering the same top clip restarts tCima
         * and raizCima.
         */
        String clipeCima;
        float tCima = -1000;
        /** Ultima pose montada pelo porte (graus). */
        final double[][] antes = new double[ArmasPorteClipes.OSSOS.length][6];
        /**
         * False until the first full processar pass, so a cede cannot blend from an empty pose.
         */
        boolean temAntes;
        /** Quando o porte comecou a ceder ao golpe do DMZ. */
        float tCedeIni = -1000;
        /** Memoria da volta por osso. */
        final double[][] memoVolta = new double[ArmasPorteClipes.OSSOS.length][5];
        /**
         * Snapshot of antes taken on entering CARGA, which the charge ramps away from.
         */
        final double[][] entrada = new double[ArmasPorteClipes.OSSOS.length][6];
        boolean temEntrada;
        /** Pouso: quando e com que forca. */
        float tPouso = -1000;
        /**
         * Landing strength kept in the range 0.3 to 1.0.
         */
        double forcaPouso;
        /** Chao no tick anterior, para achar a borda do pouso. */
        boolean noChaoAnt = true;

        Estado(int id) { this.id = id; }

        /**
         * Does nothing for an unchanged class. Any change stamps tTroca, and leaving VOO_BUSCA
         * also stamps tSaiBusca. Dropping to OUTRO records the exit time and the class left. Other
         * changes restart tClasse, except a move between the two guard classes: GUARDA to
         * GUARDA_AR keeps the ramp, while GUARDA to CIMA restarts it.
         */
        void marcar(int classe, float agora) {
            if (classe == this.classe) return;
            tTroca = agora;
            if (this.classe == VOO_BUSCA) tSaiBusca = agora;
            if (classe == OUTRO) {
                tSaida = agora;
                classeSaida = this.classe;
            } else if (!daGuarda(classe) || !daGuarda(this.classe)) {
                tClasse = agora;
            }
            this.classe = classe;
        }

        /**
         * parcial 0 gives a and 1 gives b.
         */
        double lerp(double a, double b, float parcial) { return a + (b - a) * parcial; }
    }

    /**
     * Created and pruned in aoTick, and read by processar and the public queries.
     */
    private static final Map<Integer, Estado> ESTADOS = new HashMap<>();

    /** Passo de um tick, em segundos. */
    private static final double DT = 0.05;

    static Estado estado(int id) { return ESTADOS.get(id); }

    /** Diagnostico: {porte, mover, classe, rapido, voo}, ou null sem estado. */
    public static double[] diagnostico(int id) {
        // The class is returned as a double inside the array.
        Estado e = ESTADOS.get(id);
        return e == null ? null
                : new double[]{e.porte, e.mover, e.classe, e.rapido, e.voo};
    }

    /** Avanca as velocidades locais do sacado neste tick. */
    static void atualizar(Estado e, AbstractClientPlayer sacado, long tick) {
        // A discontinuity is the first update, a gap of more than 2 ticks, or a clock that went
        // backwards. For example, a last tick of 100 and a current tick of 103 give a gap of 3, so
        // no velocity is taken from that step.
        boolean soltava = e.tick == Long.MIN_VALUE || tick - e.tick > 2 || tick < e.tick;
        // Current values move into the previous slots before they are recomputed, so the render
        // interpolation spans exactly this tick.
        e.vFa = e.vF; e.vDa = e.vD; e.vYa = e.vY;
        e.movera = e.mover; e.correa = e.corre; e.chaoa = e.chao; e.vooa = e.voo;
        e.rapidoa = e.rapido; e.portea = e.porte; e.fasea = e.fase;
        e.tVooa = e.tVoo; e.tRespa = e.tResp; e.tPesoa = e.tPeso;
        e.yawa = e.yaw;
        // Displacement since the position stored on the previous tick, before that stored position
        // is replaced.
        double dx = sacado.m_20185_() - e.x, dy = sacado.m_20186_() - e.y, dz = sacado.m_20189_() - e.z;
        e.x = sacado.m_20185_(); e.y = sacado.m_20186_(); e.z = sacado.m_20189_();
        e.tick = tick;
        // salto grande (teleporte) ou tick perdido nao entra como velocidade
        if (soltava || dx * dx + dy * dy + dz * dz > 9.0) { dx = 0; dy = 0; dz = 0; }
        // The predicted body, if any, decides which yaw the local axis uses.
        ArmasCorpo corpo = ArmasCliente.corpo(sacado.m_19879_());
        float rawYaw = sacado.m_6080_();
        // The smoothed yaw moves 60% of the signed angular difference toward the raw yaw each
        // tick; a discontinuity snaps both the current and previous yaw to the raw value.
        if (e.temYaw && !soltava) e.yaw += ArmasPorteConta.difAng(rawYaw, e.yaw) * 0.6;
        else { e.yaw = rawYaw; e.yawa = rawYaw; e.temYaw = true; }
        // com corpo previsto o eixo vai pela yaw do lutador; senao pela yaw suavizada
        float eixoYaw = corpo != null && corpo.previsto && corpo.L != null ? (float) corpo.L.yaw : (float) e.yaw;
        // loc[0] receives the forward component and loc[1] the sideways component of the
        // horizontal step in the frame of eixoYaw.
        double[] loc = new double[2];
        ArmasPorteConta.local(dx, dz, eixoYaw, loc);
        // Turn rate in degrees per second; it is zero on a discontinuity so a snapped yaw does not
        // read as a spin.
        double rotSpeed = soltava ? 0 : ArmasPorteConta.difAng(eixoYaw, e.yawCorpo) * 20.0;
        e.yawCorpo = eixoYaw;
        double extra = 0;
        // Only when nearly stationary (under 0.6 blocks/s) does turning above 40 deg/s add
        // sideways drift: 0.009 per extra deg/s, capped at 1.9, with the sign of the turn. For
        // example, 140 deg/s gives (140 - 40) * 0.009 = 0.9.
        if (Math.hypot(loc[0], loc[1]) * 20.0 < 0.6)
            extra = Math.signum(rotSpeed) * Math.min(1.9, Math.max(0, Math.abs(rotSpeed) - 40.0) * 0.009);
        e.vF = ArmasPorteConta.seguir(e.vF, loc[0] * 20.0, DT, 0.09, 0.09);
        e.vD = ArmasPorteConta.seguir(e.vD, loc[1] * 20.0 + extra, DT, 0.09, 0.12);
        // Same sideways speed without the turning extra, so the carriage weight (porte) ignores
        // turning on the spot.
        e.vDr = ArmasPorteConta.seguir(e.vDr, loc[1] * 20.0, DT, 0.09, 0.12);
        e.vY = ArmasPorteConta.seguir(e.vY, dy * 20.0, DT, 0.12, 0.12);
        double porteSpeed = Math.hypot(e.vF, e.vDr);
        boolean combate = vooCombate(sacado);
        boolean chao = sacado.m_20096_();
        // A landing is the edge from air to ground while falling faster than 3 blocks/s. Force =
        // (-vY - 3) / 9, clamped: -9 gives 0.667, -4 gives 0.111 raised to 0.3, and -15 gives 1.33
        // capped to 1.0.
        if (chao && !e.noChaoAnt && !soltava && e.vY < -3.0) {
            e.tPouso = tick;
            e.forcaPouso = ArmasPorteConta.clamp((-e.vY - 3.0) / 9.0, 0.3, 1.0);
        }
        e.noChaoAnt = chao;
        e.chao = ArmasPorteConta.seguir(e.chao, chao ? 1 : 0, DT, 0.05, 0.07);
        e.voo = ArmasPorteConta.seguir(e.voo, combate ? 1 : 0, DT, 0.2, 0.2);
        // Here rapido only ever decays toward zero.
        e.rapido = ArmasPorteConta.seguir(e.rapido, 0, DT, 0.25, 0.3);
        e.mover = ArmasPorteConta.seguir(e.mover,
                ArmasPorteConta.suave(0.35, 1.7, Math.hypot(e.vF, e.vD)), DT, 0.08, 0.14);
        e.porte = ArmasPorteConta.seguir(e.porte,
                ArmasPorteConta.suave(0.6, 1.9, porteSpeed), DT, 0.2, 0.32);
        // Running is either the flag tested first or a speed ramp between 5.4 and 7.4 blocks/s. It
        // is then zeroed at or below 2.4 blocks/s, so a running flag while nearly still does not
        // count.
        double corrida = Math.max(sacado.m_20142_() ? 1 : 0,
                ArmasPorteConta.suave(5.4, 7.4, porteSpeed));
        e.corre = ArmasPorteConta.seguir(e.corre, corrida * (porteSpeed > 2.4 ? 1 : 0),
                DT, 0.15, 0.22);
        // fase, voo, respiracao e peso so andam quando o corpo nao esta parado
        if (corpo == null || !corpo.parado()) {
            double[] cad = cadencias(FAMILIAS.getOrDefault(e.familia, PADRAO));
            // Walking and running step rates use reference speeds of 4.317 and 5.612, with the
            // family cadence scaled by 1.5 for running; the step rate is blended by how much the
            // player runs.
            double linha = ArmasPorteConta.cadencia(Math.hypot(e.vF, e.vD), 4.317, cad[0]);
            double trote = ArmasPorteConta.cadencia(Math.hypot(e.vF, e.vD), 5.612, 1.5 * cad[1]);
            double passo = ArmasPorteConta.lerp(linha, trote, e.corre);
            // The phase advances only while movement is above 0.01, so a standing player keeps the
            // phase where the step ended.
            if (e.mover > 0.01) e.fase += passo * DT;
            e.tVoo += DT;
            e.tResp += DT;
            e.tPeso += DT;
        }
        if (soltava) {
            // apos um salto no tick, a memoria e colada no presente para nao interpolar do passado
            e.vFa = e.vF; e.vDa = e.vD; e.vYa = e.vY;
            e.fasea = e.fase; e.tVooa = e.tVoo; e.tRespa = e.tResp; e.tPesoa = e.tPeso;
            e.yawa = e.yaw;
        }
    }

    /**
     * Returns null when the capability is absent or the lookup throws, including linkage errors.
     */
    private static StatsData dados(Player corpo) {
        try { return StatsProvider.get(StatsCapability.INSTANCE, corpo).orElse(null); }
        catch (RuntimeException | LinkageError ignorado) { return null; }
    }

    /** Voo de combate: fly ativo com modo de voo, ou voo comum sem a habilidade. */
    public static boolean vooCombate(Player corpo) {
        // Gives false for a null body, for the first condition tested, and while super dash
        // travel, combat approach travel or (for the local player only) on-foot cosmos navigation
        // is active; any error from those checks also gives false.
        if (corpo == null || corpo.m_21255_()) return false;
        try {
            if (SuperDashClientState.isTravelling(corpo.m_19879_())
                    || ChampionsCombatApproachClientState.isTravelling(corpo.m_19879_())
                    || corpo == Minecraft.m_91087_().f_91074_
                    && CosmosNavigationClient.flyingOnFoot()) return false;
        } catch (RuntimeException | LinkageError falha) { return false; }
        StatsData dados = dados(corpo);
        // With the "fly" skill active, only a non-zero flight mode counts; mode 0 belongs to
        // vooBusca, so the two can never both be true for such a player.
        boolean alado = dados != null && dados.getSkills().isSkillActive("fly");
        if (alado) return dados.getStatus().getFlightMode() != 0;
        // Without the skill, the result falls back to the two remaining flight flags.
        return corpo.m_150110_().f_35935_
                || corpo instanceof IPlayerAnimatable folha && folha.dragonminez$isFlying();
    }

    /** Busca de voo: fly ativo no modo de voo 0. */
    public static boolean vooBusca(Player corpo) {
        // Applies the same exclusions as vooCombate, then requires the fly skill in flight mode 0.
        if (corpo == null || corpo.m_21255_()) return false;
        try {
            if (SuperDashClientState.isTravelling(corpo.m_19879_())
                    || ChampionsCombatApproachClientState.isTravelling(corpo.m_19879_())
                    || corpo == Minecraft.m_91087_().f_91074_
                    && CosmosNavigationClient.flyingOnFoot()) return false;
        } catch (RuntimeException | LinkageError falha) { return false; }
        StatsData dados = dados(corpo);
        return dados != null && dados.getSkills().isSkillActive("fly")
                && dados.getStatus().getFlightMode() == 0;
    }

    /** Voando sem que o porte cubra o voo. */
    public static boolean vooSemPorte(Entity alvo) {
        // Non-players always give false. A flying player is uncovered when the carriage is off or
        // when neither combat nor search flight applies.
        if (alvo instanceof Player corpo && ArmasAnimacao.voando(alvo))
            return !LIGADO || !(vooCombate(corpo) || vooBusca(corpo));
        return false;
    }

    /** Voo de combate ou busca com o porte ligado. */
    public static boolean vooComPorte(Player corpo) {
        return LIGADO && (vooCombate(corpo) || vooBusca(corpo));
    }

    /** Clipe de arma com estado de porte em voo de combate. */
    public static boolean vooDePe(Player corpo) {
        // Needs a weapon clip, an existing Estado and combat flight.
        if (!LIGADO || corpo == null) return false;
        String clipe = FightAnimator.clipName(corpo);
        return clipe != null && clipe.startsWith("armas.") && ESTADOS.containsKey(corpo.m_19879_()) && vooCombate(corpo);
    }

    public static boolean emBusca(Entity alvo) {
        Estado estado = alvo != null && LIGADO ? ESTADOS.get(alvo.m_19879_()) : null;
        return estado != null && estado.classe == VOO_BUSCA;
    }

    /** Braco no porte durante a busca de voo; o esquerdo so quando o estilo o leva. */
    public static boolean bracoNoPorte(Entity alvo, boolean direito) {
        // During search flight the right arm is always held; the left is held only when the
        // style's clips carry it.
        Estado estado = alvo != null && LIGADO ? ESTADOS.get(alvo.m_19879_()) : null;
        return estado != null && estado.classe == VOO_BUSCA && (direito || estado.esqNoPorte);
    }

    /**
     * Runs at the END phase, once per client tick.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoTick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        // Without a level or with the carriage off, every state is dropped and every presence
        // layer released.
        if (mundo == null || !LIGADO) {
            if (!ESTADOS.isEmpty()) ESTADOS.clear();
            if (!PRESENCAS.isEmpty()) soltarPresencas();
            return;
        }
        // Same clock that processar reads through FightClock.now(), so tick stamps and frame times
        // compare directly.
        long t = FightClock.tick();
        try {
            for (AbstractClientPlayer sacado : mundo.m_6907_()) {
                // Presences are updated for every player before the weapon-clip filter, since Ki
                // presences are meant for players without a weapon clip.
                presenca(sacado);
                String clipe = FightAnimator.clipName(sacado);
                Estado vivo = ESTADOS.get(sacado.m_19879_());
                // A Furia charge only counts for a player that already has a state; it keeps an
                // Estado alive but never creates one.
                boolean carga = vivo != null && cargaDaFuria(sacado, clipe);
                if (!carga && (clipe == null || !clipe.startsWith("armas."))) continue;
                if (vivo == null) ESTADOS.put(sacado.m_19879_(), vivo = new Estado(sacado.m_19879_()));
                ArmasCorpo corpo = ArmasCliente.corpo(sacado.m_19879_());
                // a carga nunca muda a familia
                String estilo = carga ? "" : (corpo != null ? ArmasCliente.estiloIdDe(corpo) : "");
                if (estilo.isEmpty() && !carga) estilo = familiaDoClipe(clipe);
                if (estilo != null && !estilo.isEmpty()) vivo.familia = estilo;
                vivo.remoto = corpo == null || !corpo.previsto;
                atualizar(vivo, sacado, t);
            }
            // poda de quem saiu do mundo ou parou de atualizar
            ESTADOS.values().removeIf(quem -> mundo.m_6815_(quem.id) == null || t - quem.tick > 60);
            // Releases the FightAnimator layer before forgetting a presence whose entity left the
            // level.
            PRESENCAS.keySet().removeIf(idSacado -> {
                if (mundo.m_6815_(idSacado) != null) return false;
                FightAnimator.release(PRESENCAS.get(idSacado).dono);
                return true;
            });
        } catch (RuntimeException falha) {
            // Errors are logged so that one bad player does not stop later ticks.
            ArmasCliente.LOG.error("[armas] erro no tick do porte", falha);
        }
    }

    /** Render: remotos em guarda ou estancia seguem a yaw suavizada, interpolada no quadro. */
    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent evento) {
        // Runs before rendering and does nothing when there are no states.
        if (evento.phase != TickEvent.Phase.START || ESTADOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        float parcial = evento.renderTickTime;
        for (Estado e : ESTADOS.values()) {
            // Only remote players with a yaw that are in guard or stance are steered; the && binds
            // tighter than ||, so every other class is skipped.
            if (!e.remoto || !e.temYaw || !daGuarda(e.classe) && e.classe != ESTANCIA) continue;
            if (!(mc.f_91073_.m_6815_(e.id) instanceof AbstractClientPlayer sacado) || !sacado.m_6084_()) continue;
            // When FightAnimator (from 10) or an external owner holds the pose, the yaw is left to
            // that owner.
            if (FightAnimator.ownsPoseFrom(sacado, 10)) continue;
            if (FightAnimator.externalOwns(sacado)) continue;
            // Interpolates from the previous to the current smoothed yaw along the shortest angle
            // using the frame partial. The same value goes into both fields, so nothing is left to
            // interpolate between them.
            float yaw = (float) (e.yawa + ArmasPorteConta.difAng(e.yaw, e.yawa) * parcial);
            sacado.f_20883_ = yaw;
            sacado.f_20884_ = yaw;
        }
    }

    // ------------------------------------------------------------------ corpo

    /** Dono da camada de presenca no FightAnimator. */
    record PresencaDono(int entidade) {}

    /**
     * Holds the owner key used with FightAnimator and the clip now playing, which is null when no
     * layer is active.
     */
    static final class Presenca {
        final PresencaDono dono;
        String clipe;
        Presenca(int entidade) { dono = new PresencaDono(entidade); }
    }

    /** Presenca de arma de Ki por sacado sem corpo local. */
    private static final Map<Integer, Presenca> PRESENCAS = new HashMap<>();

    /** Guarda de Ki; no ar sem voo de combate usa a variante _ar. */
    static String clipeKi(Player corpo) {
        // A negative Ki type means no guard clip. Type 1 gives ceifa, type 2 gives lanca, and any
        // other non-negative type gives the plain Ki guard.
        int tipo = ArmasArma.kiTipo(corpo);
        if (tipo < 0) return null;
        String base = tipo == 1 ? "armas.ki.ceifa.guarda"
                : tipo == 2 ? "armas.ki.lanca.guarda" : "armas.ki.guarda";
        // Off the ground without combat flight picks the "_ar" variant. For example, type 2 in the
        // air gives "armas.ki.lanca.guarda_ar".
        boolean ar = !corpo.m_20096_() && (!LIGADO || !vooCombate(corpo));
        return ar ? base + "_ar" : base;
    }

    /** Golpe ou disparo de Ki do DMZ em curso. */
    static boolean golpeDoDmz(AbstractClientPlayer sacado) {
        // True while DMZ's combat placement weight is above zero or it is shooting Ki.
        return sacado instanceof IPlayerAnimatable dmz
                && (dmz.dragonminez$getCombatPlacementWeight() > 0f || dmz.dragonminez$isShootingKi());
    }

    /** Carga da Furia em quem tem corpo ou presenca. */
    static boolean cargaDaFuria(AbstractClientPlayer sacado, String clipe) {
        // A Furia charge counts only for a player with a local body or an active presence entry.
        return clipe != null && clipe.startsWith("combat.fur_carga")
                && (ArmasCliente.corpo(sacado.m_19879_()) != null
                || PRESENCAS.containsKey(sacado.m_19879_()));
    }

    /** A carga da Furia e segurada pelo porte (classe CARGA). */
    public static boolean seguraCarga(Entity alvo, String clipe) {
        // Read by other code to decide whether the carriage holds the Furia charge; it needs the
        // charge clip and a state currently in CARGA.
        if (!LIGADO || alvo == null || clipe == null || !clipe.startsWith("combat.fur_carga"))
            return false;
        Estado estado = ESTADOS.get(alvo.m_19879_());
        return estado != null && estado.classe == CARGA;
    }

    /**
     * Requires both the Ki-charging status and DMZ actually playing "base.ki_charge"; missing
     * stats give false.
     */
    static boolean cargaDoDmz(Player dono) {
        StatsData dados = dados(dono);
        if (dados == null || !dados.getStatus().isChargingKi()) return false;
        return dono instanceof IPlayerAnimatable dmz
                && "base.ki_charge".equals(dmz.dragonminez$getCurrentPlayingAnimation());
    }

    /** O porte cede ao golpe do DMZ neste quadro. */
    public static boolean cedeAoDmz(Entity alvo) {
        // Reflects the value processar set on its latest frame for this player.
        Estado estado = alvo != null && LIGADO ? ESTADOS.get(alvo.m_19879_()) : null;
        return estado != null && estado.cedendo;
    }

    /**
     * Busy while DMZ plays a "ki." or "transf." animation or any of the listed status flags holds;
     * missing stats also count as busy.
     */
    static boolean dmzOcupado(AbstractClientPlayer sacado) {
        if (sacado instanceof IPlayerAnimatable dmz) {
            String atual = dmz.dragonminez$getCurrentPlayingAnimation();
            if (atual != null && (atual.startsWith("ki.") || atual.startsWith("transf."))) return true;
        }
        StatsData dados = dados(sacado);
        if (dados == null) return true;
        Status status = dados.getStatus();
        return status.isChargingKi() || status.isBlocking() || status.isActionCharging()
                || status.isKnockedDown() || status.isStunned() || status.getPotaraPoseTimer() > 0;
    }

    /**
     * Requires the first check to pass and the next four to fail, no uncovered flight, and not a
     * mannequin; an error from the mannequin check denies the presence.
     */
    static boolean podePresenca(AbstractClientPlayer sacado) {
        if (!sacado.m_6084_() || sacado.m_5803_() || sacado.m_6069_()
                || sacado.m_20159_() || sacado.m_20143_()) return false;
        if (vooSemPorte(sacado)) return false;
        try { return !ChampionsCorpseRender.isMannequin(sacado); }
        catch (RuntimeException | LinkageError falha) { return false; }
    }

    /**
     * Three outcomes. A null wish releases the layer and removes the entry. An empty wish (DMZ
     * busy) releases only the clip and keeps the entry. A clip name makes sure that loop is
     * playing.
     */
    static void presenca(AbstractClientPlayer sacado) {
        int id = sacado.m_19879_();
        Presenca vivo = PRESENCAS.get(id);
        String desejado;
        try {
            desejado = LIGADO && !ArmasCliente.dono(sacado)
                    && ArmasCliente.corpo(id) == null && ArmasArma.armaDeKi(sacado)
                    && podePresenca(sacado) ? clipeKi(sacado) : null;
            // A busy DMZ suppresses the guard, unless the busy state is a DMZ strike or Ki charge.
            if (desejado != null && !golpeDoDmz(sacado) && !cargaDoDmz(sacado)
                    && dmzOcupado(sacado)) desejado = "";
        } catch (RuntimeException | LinkageError falha) { desejado = null; }
        if (desejado == null || desejado.isEmpty()) {
            if (vivo != null && vivo.clipe != null) { FightAnimator.release(vivo.dono); vivo.clipe = null; }
            if (desejado == null && vivo != null) PRESENCAS.remove(id);
            return;
        }
        if (vivo == null) PRESENCAS.put(id, vivo = new Presenca(id));
        // Nothing to do when the same clip is still held by this owner in FightAnimator.
        if (desejado.equals(vivo.clipe) && FightAnimator.has(id, vivo.dono)) return;
        // Uses a transition of 4 from no clip and 3 when switching clips.
        int transicao = vivo.clipe == null ? 4 : 3;
        FightAnimator.release(vivo.dono);
        // The old layer is released first, then the loop is played additively under the same
        // owner.
        FightAnimator.play(id, vivo.dono, 5,
                FightClock.tick(),
                FightAnimator.loop(desejado, transicao).withAdditive());
        vivo.clipe = desejado;
    }

    /** Presenca ativa e dona da pose: sem golpe, carga do DMZ ou busca de voo. */
    public static boolean presencaDona(Entity alvo) {
        // Needs a live layer, no DMZ strike or charge, and no search flight.
        if (!LIGADO || !(alvo instanceof AbstractClientPlayer sacado)) return false;
        Presenca vivo = PRESENCAS.get(sacado.m_19879_());
        return vivo != null && vivo.clipe != null && FightAnimator.has(sacado.m_19879_(), vivo.dono)
                && !golpeDoDmz(sacado) && !cargaDoDmz(sacado) && !emBusca(sacado);
    }

    /** Presenca com clipe ativo. */
    public static boolean emPresenca(Entity alvo) {
        Presenca vivo = alvo == null ? null : PRESENCAS.get(alvo.m_19879_());
        return vivo != null && vivo.clipe != null;
    }

    /**
     * Releases every owner before clearing, so no layer is left without an entry.
     */
    private static void soltarPresencas() {
        for (Presenca vivo : PRESENCAS.values()) FightAnimator.release(vivo.dono);
        PRESENCAS.clear();
    }

    /** Jeito de mistura da familia. */
    static ArmasPorteMistura.Jeito jeito(Familia f) { return new ArmasPorteMistura.Jeito(f.id(), f.respira()); }

    // ------------------------------------------------------------------ corpo

    /** Buffers do quadro (graus e unidades), reusados a cada chamada. */
    private static final double[][] POSE = new double[ArmasPorteClipes.OSSOS.length][6];
    /**
     * Blended output of misturar, written back to the queues and kept as antes.
     */
    private static final double[][] SAIDA = new double[ArmasPorteClipes.OSSOS.length][6];
    /**
     * Bone readings for the charge and for flight blends; the flight read overwrites the charge
     * read in the same buffer.
     */
    private static final double[][] BAIXO = new double[ArmasPorteClipes.OSSOS.length][6];
    /**
     * Per bone, whether rotation [0] and position [1] came from the queue rather than from the
     * bone fallback.
     */
    private static final boolean[][] TEM = new boolean[ArmasPorteClipes.OSSOS.length][2];
    /**
     * Per bone, whether misturar wants rotation [0] or position [1] written back.
     */
    private static final boolean[][] ESCREVE = new boolean[ArmasPorteClipes.OSSOS.length][2];
    /**
     * One shared instance; each processar call overwrites every field it reads.
     */
    private static final ArmasPorteMistura.Estado QUADRO = new ArmasPorteMistura.Estado();
    /**
     * Style clips per family, cleared whenever the clips instance changes.
     */
    private static final Map<String, ArmasPorteMistura.Clipes> CLIPES_DO_ESTILO = new HashMap<>();
    private static ArmasPorteClipes clipesDoCache;
    private static final Map<String, ArmasPorteMistura.Jeito> JEITOS = new HashMap<>();
    private static final double[] EUL_C = new double[6];
    /**
     * Start and end rotations of bone 1 during a CIMA transition.
     */
    private static final double[] CIMA_INI = new double[3], CIMA_FIM = new double[3];
    /**
     * Start, end and blended poses of the weapon bones used by trocaDaArma.
     */
    private static final double[][] INI = new double[ArmasPorteClipes.OSSOS.length][6];
    private static final double[][] FIM = new double[ArmasPorteClipes.OSSOS.length][6];
    private static final double[][] TROCA = new double[ArmasPorteClipes.OSSOS.length][6];

    /**
     * Monta o porte sobre as filas do quadro: le a pose do clipe, mistura
     * guarda, movimento, voo e respiracao e escreve o resultado de volta.
     */
    public static void processar(Entity entidade, String clipeCima, Map<String, CoreGeoBone> ossos,
            Map<String, BoneAnimationQueue> filas, EasingType easing, float parcial, double olharX, double olharY) {
        // Unless the carriage is on, the entity is a client player, and both a top clip and queues
        // are present, the clip is left unchanged.
        if (!LIGADO || !(entidade instanceof AbstractClientPlayer sacado) || clipeCima == null || filas == null)
            return;
        Estado e = ESTADOS.get(sacado.m_19879_());
        // Needs at least one atualizar tick, otherwise the previous and current values are
        // meaningless.
        if (e == null || e.tick == Long.MIN_VALUE) return;
        ArmasPorteClipes lidos = clipes();
        if (lidos == null) return;
        ArmasCorpo corpo = ArmasCliente.corpo(sacado.m_19879_());
        Lutador lutador = corpo != null ? corpo.L : null;
        Presenca presenca = PRESENCAS.get(sacado.m_19879_());
        // The previous frame's cede flag, needed to detect the first cede frame.
        boolean cedia = e.cedendo;
        // Cedes only while a weapon clip runs with an active presence and a DMZ strike is in
        // progress.
        e.cedendo = clipeCima.startsWith("armas.") && presenca != null && presenca.clipe != null
                && golpeDoDmz(sacado);
        if (e.cedendo) {
            // o golpe do DMZ fica com os ossos; o osso 3 sai da pose anterior em 2 ticks e o 7 a segura
            e.temTrocaVoo = false;
            float agora = FightClock.now();
            // The cede start time is stamped only on the first cede frame, so the two-tick blend
            // measures from there.
            if (!cedia) e.tCedeIni = agora;
            // Reads the live bone transforms before the queues are cleared, so ultimo holds the
            // DMZ pose.
            lerOssos(ossos, e.ultimo);
            // Empties all nine channels of every queue so the strike's transforms are not
            // overridden by the clip.
            for (BoneAnimationQueue fila : filas.values()) limpar(fila);
            if (e.temAntes) {
                // Bone 3 eases from the last carriage pose to the live pose over 2 ticks, with
                // rotations slerped through quaternions and positions lerped; once the weight
                // reaches 1, the live pose is left alone.
                double volta = ArmasPorteConta.suave(0.0, 2.0, agora - e.tCedeIni);
                if (volta < 1.0) {
                    double[] de = e.antes[3];
                    double[] para = e.ultimo[3];
                    ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(ArmasPorteConta.qEuler(de[0], de[1], de[2]),
                            ArmasPorteConta.qEuler(para[0], para[1], para[2]), volta), para, EUL_C);
                    for (int k = 3; k < 6; k++) EUL_C[k] = ArmasPorteConta.lerp(de[k], para[k], volta);
                    System.arraycopy(EUL_C, 0, e.ultimo[3], 0, 6);
                    BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[3]);
                    if (fila != null) {
                        porRot(fila, EUL_C);
                        porPos(fila, EUL_C);
                    }
                }
                // Bone 7 stays at the last carriage pose for the whole cede.
                System.arraycopy(e.antes[7], 0, e.ultimo[7], 0, 6);
                BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[7]);
                if (fila != null) {
                    porRot(fila, e.antes[7]);
                    porPos(fila, e.antes[7]);
                }
            }
            // Marks ultimo as valid and stamps tCede, so guard or search frames within 4 ticks
            // blend back from it.
            e.temUltimo = true;
            e.tCede = agora;
            return;
        }
        boolean cargaDmz = clipeCima.startsWith("armas.") && cargaDoDmz(sacado);
        // CARGA wins over the clip's own class, and a guard class becomes VOO_BUSCA during search
        // flight.
        int nova = cargaDmz || cargaDaFuria(sacado, clipeCima) ? CARGA
                : classe(clipeCima, lutador != null ? lutador.estado : -1);
        if (daGuarda(nova) && vooBusca(sacado)) nova = VOO_BUSCA;
        float agora = FightClock.now();
        // This runs before marcar because it compares against the previous class; entering CARGA
        // saves antes as the start pose of the charge.
        if (nova == CARGA && e.classe != CARGA) {
            e.temEntrada = e.temAntes;
            if (e.temAntes) {
                for (int k = 0; k < ArmasPorteClipes.OSSOS.length; k++)
                    System.arraycopy(e.antes[k], 0, e.entrada[k], 0, 6);
            }
        }
        // A new CIMA clip restarts its timer and root; the root starts from the standing-flight
        // pose when the last frame offered one, otherwise from zeros.
        if (nova == CIMA && !clipeCima.equals(e.clipeCima)) {
            e.clipeCima = clipeCima;
            e.tCima = agora;
            Arrays.fill(e.raizCima, 0.0);
            if (e.temTrocaVoo) System.arraycopy(e.trocaVoo[0], 0, e.raizCima, 0, 6);
        } else if (nova != CIMA) {
            e.clipeCima = null;
        }
        e.marcar(nova, agora);
        Familia familia = FAMILIAS.getOrDefault(e.familia, PADRAO);
        // A reread of the clip file invalidates the style cache by identity.
        if (clipesDoCache != lidos) {
            CLIPES_DO_ESTILO.clear();
            clipesDoCache = lidos;
        }
        ArmasPorteMistura.Clipes doEstilo = CLIPES_DO_ESTILO.computeIfAbsent(familia.id(),
                id -> ArmasPorteMistura.Clipes.de(lidos, id));
        // Only weapon clips get the weapon-bone transition, so a Furia charge clip is excluded.
        if (clipeCima.startsWith("armas.")) trocaDaArma(filas, easing, doEstilo.pegada);
        e.esqNoPorte = doEstilo.esquerdaNoPorte;
        ArmasPorteMistura.Estado q = QUADRO;
        q.mascara = nova;
        q.sai = 1.0;
        // Search weight rises over 5 ticks after entering VOO_BUSCA. After leaving search into a
        // guard, it fades from 1 to 0 over 5 ticks, for example 1 - suave(0, 5, 2) two ticks after
        // leaving.
        q.busca = nova == VOO_BUSCA ? ArmasPorteConta.suave(0.0, 5.0, agora - e.tClasse)
                : daGuarda(nova) && agora - e.tSaiBusca < 5.0F
                ? 1.0 - ArmasPorteConta.suave(0.0, 5.0, agora - e.tSaiBusca) : 0.0;
        q.baixo = null;
        // The charge weight ramps up over 4 ticks from the start of CARGA.
        q.carga = nova == CARGA ? ArmasPorteConta.suave(0.0, 4.0, agora - e.tClasse) : 0.0;
        if (cargaDmz) {
            lerOssos(ossos, BAIXO);
            q.baixo = BAIXO;
        }
        // Standing-flight weight is zero outside guard, CIMA and stance; otherwise it is the
        // interpolated flight blend clamped to the range 0 to 1.
        q.vooPe = !daGuarda(nova) && nova != CIMA && nova != ESTANCIA || !LIGADO ? 0.0
                : Mth.m_14036_((float) e.lerp(e.vooa, e.voo, Mth.m_14036_(parcial, 0.0F, 1.0F)), 0.0F, 1.0F);
        // Either search or standing flight needs the bones' current transforms as the lower layer.
        if (q.busca > 1e-06 || q.vooPe > 1e-06) {
            lerOssos(ossos, BAIXO);
            // For standing flight, the cinematic controller's weapon flight pose is copied into
            // BAIXO when that controller is present.
            if (q.vooPe > 1e-06 && sacado instanceof GeoAnimatable animavel
                    && (AnimationController<?>) animavel.getAnimatableInstanceCache()
                    .getManagerForId(sacado.m_19879_()).getAnimationControllers()
                    .get("controller") instanceof ChampionsCinematicAnimationController controlador) {
                controlador.copiarVooArmas(BAIXO);
            }
            q.baixo = BAIXO;
        }
        // trocaVoo is passed as the weapon pose only with standing flight; temTrocaVoo records
        // whether it was offered this frame, for poseParaTroca and the next CIMA root.
        q.poseArma = q.vooPe > 1e-06 ? e.trocaVoo : null;
        e.temTrocaVoo = q.poseArma != null;
        // When leaving a class the carriage fades over 3 ticks under the CIMA mask; with no class
        // left, or after 3 ticks, nothing is written.
        if (nova == OUTRO) {
            // saida: o porte se desfaz em 3 ticks depois de deixar uma classe
            if (e.classeSaida == OUTRO || agora - e.tSaida > 3.0F) return;
            q.sai = 1.0 - ArmasPorteConta.suave(0.0, 3.0, agora - e.tSaida);
            q.mascara = CIMA;
        }
        float p = Mth.m_14036_(parcial, 0.0F, 1.0F);
        // The guard ramp runs 5 ticks from tClasse. The idle weight applies only to GUARDA and
        // runs 5 ticks from the last class change.
        q.rampa = daGuarda(nova) ? ArmasPorteConta.suave(0.0, 5.0, agora - e.tClasse) : 0.0;
        q.parado = nova == GUARDA ? ArmasPorteConta.suave(0.0, 5.0, agora - e.tTroca) : 0.0;
        q.vF = e.lerp(e.vFa, e.vF, p);
        q.vD = e.lerp(e.vDa, e.vD, p);
        q.vY = e.lerp(e.vYa, e.vY, p);
        q.mover = e.lerp(e.movera, e.mover, p);
        q.corre = e.lerp(e.correa, e.corre, p);
        q.chao = e.lerp(e.chaoa, e.chao, p);
        q.voo = e.lerp(e.vooa, e.voo, p);
        q.rapido = e.lerp(e.rapidoa, e.rapido, p);
        q.porte = e.lerp(e.portea, e.porte, p);
        q.fase = e.lerp(e.fasea, e.fase, p);
        q.tVoo = e.lerp(e.tVooa, e.tVoo, p);
        q.tResp = e.lerp(e.tRespa, e.tResp, p);
        q.tPeso = e.lerp(e.tPesoa, e.tPeso, p);
        // The landing pulse lasts 7 ticks. For force 1 at 3.5 ticks, pouso is 0.5 and the value is
        // sin(pi/2)^0.8 * (1 - 0.175) = 0.825; outside that window it is 0.
        double pouso = (agora - e.tPouso) / 7.0;
        q.pouso = pouso >= 0.0 && pouso < 1.0
                ? e.forcaPouso * Math.pow(Math.sin(Math.PI * pouso), 0.8) * (1.0 - 0.35 * pouso) : 0.0;
        q.olharX = olharX;
        q.olharY = olharY;
        // Look weight defaults to 1 and is reduced by the engage facing weight; if that call
        // fails, it stays 1.
        q.pesoOlhar = 1.0;
        try {
            q.pesoOlhar = 1.0F - EngageClient.facingWeight(sacado, parcial);
        } catch (RuntimeException | LinkageError ignorado) {}
        // Rotation comes from the queue when all three channels have a point; otherwise it is the
        // bone's rotation relative to its initial snapshot in degrees, or zero with no bone.
        for (int k = 0; k < ArmasPorteClipes.OSSOS.length; k++) {
            BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[k]);
            CoreGeoBone osso = ossos.get(ArmasPorteClipes.OSSOS[k]);
            TEM[k][0] = fila != null && lerRot(fila, easing, POSE[k]);
            TEM[k][1] = fila != null && lerPos(fila, easing, POSE[k]);
            if (!TEM[k][0]) {
                if (osso != null) {
                    BoneSnapshot neutro = osso.getInitialSnapshot();
                    POSE[k][0] = Math.toDegrees(osso.getRotX() - neutro.getRotX());
                    POSE[k][1] = Math.toDegrees(osso.getRotY() - neutro.getRotY());
                    POSE[k][2] = Math.toDegrees(osso.getRotZ() - neutro.getRotZ());
                } else {
                    POSE[k][0] = 0.0;
                    POSE[k][1] = 0.0;
                    POSE[k][2] = 0.0;
                }
            }
            if (!TEM[k][1]) {
                // The fallback position of bone 0 is always zero, and x is negated to match lerPos
                // and porPos.
                if (k != 0 && osso != null) {
                    POSE[k][3] = -osso.getPosX();
                    POSE[k][4] = osso.getPosY();
                    POSE[k][5] = osso.getPosZ();
                } else {
                    POSE[k][3] = 0.0;
                    POSE[k][4] = 0.0;
                    POSE[k][5] = 0.0;
                }
            }
        }
        // Standing flight with no root rotation in the queue starts the root from zero. In CIMA,
        // bone 1's transition endpoints and eased fraction drive trocaCorpoNoAr, with a weight
        // that grows over 5 ticks from tCima.
        if (q.vooPe > 1e-06 && !TEM[0][0]) {
            Arrays.fill(POSE[0], 0.0);
            if (nova == CIMA) {
                BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[1]);
                AnimationPoint rx = fila == null ? null : fila.rotationXQueue().peekLast();
                AnimationPoint ry = fila == null ? null : fila.rotationYQueue().peekLast();
                AnimationPoint rz = fila == null ? null : fila.rotationZQueue().peekLast();
                boolean emTroca = deTransicao(rx) && deTransicao(ry) && deTransicao(rz);
                double fracao = 1.0;
                if (emTroca) {
                    CIMA_INI[0] = Math.toDegrees(rx.animationStartValue());
                    CIMA_INI[1] = Math.toDegrees(ry.animationStartValue());
                    CIMA_INI[2] = Math.toDegrees(rz.animationStartValue());
                    CIMA_FIM[0] = Math.toDegrees(rx.animationEndValue());
                    CIMA_FIM[1] = Math.toDegrees(ry.animationEndValue());
                    CIMA_FIM[2] = Math.toDegrees(rz.animationEndValue());
                    // The fraction is obtained by easing a synthetic point from 0 to 1 at the same
                    // tick and transition length.
                    fracao = EasingType.lerpWithOverride(new AnimationPoint(null, rx.currentTick(),
                            rx.transitionLength(), 0.0, 1.0), easing);
                }
                ArmasPorteMistura.trocaCorpoNoAr(POSE, e.raizCima,
                        ArmasPorteConta.suave(0.0, 5.0, agora - e.tCima), emTroca ? CIMA_INI : null,
                        emTroca ? CIMA_FIM : null, fracao);
            }
        }
        ArmasPorteMistura.misturar(POSE, TEM, q,
                JEITOS.computeIfAbsent(familia.id(), id -> jeito(familia)), doEstilo, SAIDA, ESCREVE);
        // In CARGA the output blends back from entrada with weight 1 - carga until the ramp
        // completes. Each charge frame is then saved in ultimo with tCede stamped, so leaving the
        // charge into guard blends back over 4 ticks.
        if (nova == CARGA) {
            if (e.temEntrada && q.carga < 1.0) {
                ArmasPorteMistura.voltaDe(SAIDA, e.entrada, 1.0 - q.carga, doEstilo, ESCREVE, e.memoVolta);
            } else {
                for (double[] memo : e.memoVolta) memo[4] = 0.0;
            }
            for (int k = 0; k < ArmasPorteClipes.OSSOS.length; k++)
                System.arraycopy(SAIDA[k], 0, e.ultimo[k], 0, 6);
            e.temUltimo = true;
            e.tCede = agora;
        } else if (e.temUltimo && agora - e.tCede < 4.0F && (daGuarda(nova) || nova == VOO_BUSCA)) {
            double peso = 1.0 - ArmasPorteConta.suave(0.0, 4.0, agora - e.tCede);
            ArmasPorteMistura.voltaDe(SAIDA, e.ultimo, peso, doEstilo, ESCREVE, e.memoVolta);
        } else {
            // Zeroing slot 4 of every bone's memory resets the return blend when none is running.
            for (double[] memo : e.memoVolta) memo[4] = 0.0;
        }
        // Writes only the channels misturar marked; the others keep the clip's own points.
        for (int k = 0; k < ArmasPorteClipes.OSSOS.length; k++) {
            BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[k]);
            if (fila == null) continue;
            if (ESCREVE[k][0]) porRot(fila, SAIDA[k]);
            if (ESCREVE[k][1]) porPos(fila, SAIDA[k]);
        }
        // Saves this frame's output as the start pose for a later cede or charge.
        for (int k = 0; k < ArmasPorteClipes.OSSOS.length; k++)
            System.arraycopy(SAIDA[k], 0, e.antes[k], 0, 6);
        e.temAntes = true;
    }

    /** Pose da arma no voo de pe para o osso pedido, enquanto valer; null fora disso. */
    public static double[] poseParaTroca(Entity alvo, String osso) {
        String clipe = alvo == null ? null : FightAnimator.clipName(alvo);
        if (!LIGADO || clipe == null || !clipe.startsWith("armas.")) return null;
        Estado e = alvo == null ? null : ESTADOS.get(alvo.m_19879_());
        if (e == null || !e.temTrocaVoo) return null;
        for (int i = 0; i < ArmasPorteClipes.OSSOS.length; i++) {
            if (ArmasPorteClipes.OSSOS[i].equals(osso)) return e.trocaVoo[i];
        }
        return null;
    }

    /** Ponto de transicao entre clipes (sem quadro-chave) ainda em curso. */
    private static boolean deTransicao(AnimationPoint ponto) {
        // A transition point has no keyframe and a positive length.
        return ponto != null && ponto.keyFrame() == null && ponto.transitionLength() > 0;
    }

    /**
     * Runs only while every weapon bone is in a clip-to-clip rotation transition; any missing
     * queue or non-transition rotation returns without writing anything.
     */
    private static void trocaDaArma(Map<String, BoneAnimationQueue> filas, EasingType easing, double[] pegada) {
        double fracao = -1;
        for (int i : ArmasPorteMistura.OSSOS_DA_ARMA) {
            BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[i]);
            if (fila == null) return;
            AnimationPoint rx = fila.rotationXQueue().peekLast();
            AnimationPoint ry = fila.rotationYQueue().peekLast();
            AnimationPoint rz = fila.rotationZQueue().peekLast();
            if (!deTransicao(rx) || !deTransicao(ry) || !deTransicao(rz)) return;
            // The eased fraction is taken once from the first bone, clamped to the range 0 to 1,
            // and shared by all weapon bones.
            if (fracao < 0) fracao = Mth.m_14008_(EasingType.lerpWithOverride(
                    new AnimationPoint(null, rx.currentTick(), rx.transitionLength(), 0, 1), easing), 0, 1);
            INI[i][0] = Math.toDegrees(rx.animationStartValue());
            INI[i][1] = Math.toDegrees(ry.animationStartValue());
            INI[i][2] = Math.toDegrees(rz.animationStartValue());
            FIM[i][0] = Math.toDegrees(rx.animationEndValue());
            FIM[i][1] = Math.toDegrees(ry.animationEndValue());
            FIM[i][2] = Math.toDegrees(rz.animationEndValue());
            AnimationPoint px = fila.positionXQueue().peekLast();
            AnimationPoint py = fila.positionYQueue().peekLast();
            AnimationPoint pz = fila.positionZQueue().peekLast();
            // o x da posicao e negado, como em lerPos
            boolean comPos = px != null && py != null && pz != null;
            // Without all three position points, both ends of the position are zero.
            INI[i][3] = comPos ? -px.animationStartValue() : 0;
            INI[i][4] = comPos ? py.animationStartValue() : 0;
            INI[i][5] = comPos ? pz.animationStartValue() : 0;
            FIM[i][3] = comPos ? -px.animationEndValue() : 0;
            FIM[i][4] = comPos ? py.animationEndValue() : 0;
            FIM[i][5] = comPos ? pz.animationEndValue() : 0;
            // posicao fora de transicao: inicio e fim ficam no valor atual
            if (comPos && (!deTransicao(px) || !deTransicao(py) || !deTransicao(pz))) {
                double linearX = EasingType.lerpWithOverride(px, easing);
                double linearY = EasingType.lerpWithOverride(py, easing);
                double linearZ = EasingType.lerpWithOverride(pz, easing);
                INI[i][3] = FIM[i][3] = -linearX;
                INI[i][4] = FIM[i][4] = linearY;
                INI[i][5] = FIM[i][5] = linearZ;
            }
        }
        // Blends the start and end poses at the shared fraction with the style's grip into TROCA.
        ArmasPorteMistura.trocaDaArma(INI, FIM, fracao, pegada, TROCA);
        for (int i : ArmasPorteMistura.OSSOS_DA_ARMA) {
            BoneAnimationQueue fila = filas.get(ArmasPorteClipes.OSSOS[i]);
            // The first loop already returned on any missing queue, so every queue fetched here
            // exists.
            porRot(fila, TROCA[i]);
            // posicao so se as tres filas de posicao tiverem ponto
            if (fila.positionXQueue().peekLast() != null
                    && fila.positionYQueue().peekLast() != null
                    && fila.positionZQueue().peekLast() != null) porPos(fila, TROCA[i]);
        }
    }

    /**
     * Needs a point on all three rotation channels; each value is eased and converted from radians
     * to degrees.
     */
    private static boolean lerRot(BoneAnimationQueue f, EasingType easing, double[] saida) {
        AnimationPoint rx = f.rotationXQueue().peekLast();
        AnimationPoint ry = f.rotationYQueue().peekLast();
        AnimationPoint rz = f.rotationZQueue().peekLast();
        if (rx == null || ry == null || rz == null) return false;
        saida[0] = Math.toDegrees(EasingType.lerpWithOverride(rx, easing));
        saida[1] = Math.toDegrees(EasingType.lerpWithOverride(ry, easing));
        saida[2] = Math.toDegrees(EasingType.lerpWithOverride(rz, easing));
        return true;
    }

    /**
     * Needs a point on all three position channels; x is negated, and porPos negates it back.
     */
    private static boolean lerPos(BoneAnimationQueue f, EasingType easing, double[] saida) {
        AnimationPoint px = f.positionXQueue().peekLast();
        AnimationPoint py = f.positionYQueue().peekLast();
        AnimationPoint pz = f.positionZQueue().peekLast();
        if (px == null || py == null || pz == null) return false;
        saida[3] = -EasingType.lerpWithOverride(px, easing);
        saida[4] = EasingType.lerpWithOverride(py, easing);
        saida[5] = EasingType.lerpWithOverride(pz, easing);
        return true;
    }

    /**
     * A missing bone reads as all zeros; otherwise rotation is taken relative to the initial
     * snapshot in degrees, with position x negated.
     */
    private static void lerOssos(Map<String, CoreGeoBone> ossos, double[][] saida) {
        for (int i = 0; i < ArmasPorteClipes.OSSOS.length; i++) {
            CoreGeoBone osso = ossos.get(ArmasPorteClipes.OSSOS[i]);
            if (osso == null) { Arrays.fill(saida[i], 0); continue; }
            BoneSnapshot neutro = osso.getInitialSnapshot();
            saida[i][0] = Math.toDegrees(osso.getRotX() - neutro.getRotX());
            saida[i][1] = Math.toDegrees(osso.getRotY() - neutro.getRotY());
            saida[i][2] = Math.toDegrees(osso.getRotZ() - neutro.getRotZ());
            saida[i][3] = -osso.getPosX();
            saida[i][4] = osso.getPosY();
            saida[i][5] = osso.getPosZ();
        }
    }

    /**
     * Clears rotation, position and scale, all nine channels.
     */
    private static void limpar(BoneAnimationQueue fila) {
        fila.rotationXQueue().clear();
        fila.rotationYQueue().clear();
        fila.rotationZQueue().clear();
        fila.positionXQueue().clear();
        fila.positionYQueue().clear();
        fila.positionZQueue().clear();
        fila.scaleXQueue().clear();
        fila.scaleYQueue().clear();
        fila.scaleZQueue().clear();
    }

    /**
     * One point with no keyframe, zero length and equal start and end values holds the value
     * constant for the frame.
     */
    private static void por(AnimationPointQueue fila, double valor) {
        fila.clear();
        fila.add(new AnimationPoint(null, 0, 0, valor, valor));
    }

    /**
     * Converts the pose's degrees back to the radians the queues hold.
     */
    private static void porRot(BoneAnimationQueue fila, double[] pose) {
        por(fila.rotationXQueue(), Math.toRadians(pose[0]));
        por(fila.rotationYQueue(), Math.toRadians(pose[1]));
        por(fila.rotationZQueue(), Math.toRadians(pose[2]));
    }

    /**
     * Negates x back, so a pose read with lerPos and written here keeps its original sign.
     */
    private static void porPos(BoneAnimationQueue fila, double[] pose) {
        por(fila.positionXQueue(), -pose[3]);
        por(fila.positionYQueue(), pose[4]);
        por(fila.positionZQueue(), pose[5]);
    }
}
