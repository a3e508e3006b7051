/*
 * Draws the ultimate rush on the client. The pressing player's client predicts the wind-up and the
 * dash itself, and server scene events confirm, correct or end each run. Runs are kept in CORRIDAS
 * by attacker entity id, and in POR_SESSAO by server session once a declaration arrives. The
 * client tick advances, re-predicts and expires runs. The render tick moves each attacker to its
 * drawn point at START and puts it back at END. Server step positions overwrite the predicted
 * trail, and the visible jump is stored as an error that fades over two ticks.
 */
package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.client.ChampionsBattleMeterHud;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ultimate.UltimateInvestida;
import com.dragonminez.champions.combat.ultimate.UltimatePvpServico;
import com.dragonminez.champions.combat.ultimate.UltimateRegras;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.ameaca.AmeacaResultado;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.common.network.C2S.TechniqueChargeC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Apresentação do Ultimate Rush no cliente.
 *
 * <p>Quem APERTA prevê o preparo e o dash localmente; quem ASSISTE desenha a partir
 * das mensagens do servidor. A posição desenhada é trocada na entidade só durante o
 * render e restaurada em seguida.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvestidaCliente {

    /**
     * Holds only static state and is never instantiated.
     */
    private InvestidaCliente() {}

    /**
     * Trava de runtime: desativa a apresentação sem rebuild. JVM arg:
     * {@code -Ddragonminez.champions.ultimateRush=false}.
     */
    public static final boolean ATIVO =
            !"false".equalsIgnoreCase(System.getProperty(
                    "dragonminez.champions.ultimateRush", "true"));

    // Eventos crus do servidor.
    private static final int E_DECLARA = 0;
    /**
     * Every event except the declaration and the refusal is looked up through POR_SESSAO by
     * session, so it is ignored until a declaration has registered that session.
     */
    private static final int E_INVESTIDA = 1;
    private static final int E_PASSO = 2;
    private static final int E_CHOQUE = 3;
    private static final int E_ERRO = 4;
    private static final int E_RECUSA = 6;
    private static final int E_CAPTURA = 7;
    private static final int E_CLASH = 8;
    private static final int E_ESTORNO = 9;
    private static final int E_FIM = 10;
    // Bits de extra do E_DECLARA.
    private static final int DECLARA_KI = 1;
    /**
     * The declaration's extra field is a bitmask: bit 1 sets Corrida.ki, bit 2 sets Corrida.curta
     * and bit 0x8 says the server grants the rush.
     */
    private static final int DECLARA_CURTA = 2;
    private static final int DECLARA_RUSH = 0x8;

    // ---------------------------------------------------------------------
    // Constantes — tempos em ticks de 20 Hz
    // ---------------------------------------------------------------------

    /** FOV do preparo. */
    static final float LENTE_PREPARO = -0.045f;
    /** FOV no auge do dash. */
    static final float LENTE_ESTOURO = 0.110f;
    /** Rastro da câmera: constante de tempo (s) e deslocamento máximo. */
    static final double RASTRO_TAU = 0.032;
    /**
     * In ajustarCamera the lagged point moves toward the body by 1 - exp(-dt / RASTRO_TAU) each
     * frame; at dt = 0.016 s that is about 0.39 of the gap. RASTRO_MAX caps the camera offset in
     * blocks.
     */
    static final double RASTRO_MAX = 1.6;
    /** Um eco a cada 1,05 bloco percorrido. */
    static final double ECO_PASSO = 1.05;
    /**
     * Both values are passed unchanged into every FightAfterimages.Echo spawned by ecos.
     */
    static final float ECO_TICKS = 5f;
    static final float ECO_ALFA = 0.42f;

    static final double AJUSTE_PRESS = 2.0;
    static final double AJUSTE_ERRO = 2.0;
    static final double AJUSTE_SOLTA = 2.5;
    /** Previsão que não vira sessão em 12 ticks é descartada. */
    static final double ESPERA_MAX = 12.0;
    /** Dois segundos sem palavra do servidor soltam a corrida. */
    static final double SILENCIO = 40.0;
    static final double RECUO = 3.0;

    /**
     * PREVISTO exists only for a local guess that the server has not yet declared. PREPARO follows
     * a declaration, INVESTIDA covers the dash and CONTATO follows a capture. ENTREGA bridges the
     * body into a cinematic, and SOLTANDO eases back to the real position until the run is removed
     * 4.5 ticks later.
     */
    enum Fase { PREVISTO, PREPARO, INVESTIDA, CONTATO, ENTREGA, SOLTANDO }

    /** Uma investida desenhada. */
    static final class Corrida {
        /**
         * Key of the run in CORRIDAS; only one run exists per attacker.
         */
        final int atkId;
        /**
         * True when the attacker is the local player. Only such runs draw a position during
         * PREVISTO and PREPARO, fire camera kicks and may start the dash from their own predicted
         * ignition.
         */
        final boolean local;

        /**
         * Null until a declaration arrives; also the key in POR_SESSAO.
         */
        UUID sessao;
        /**
         * -1 until a target is known from the prediction or the declaration.
         */
        int vitId = -1;
        Fase fase;
        /** Relógio local no início da corrida. */
        double t0;
        /** Relógio em que o dash começa (Double.NaN = ainda não). */
        double ignicao = Double.NaN;
        /** Última palavra do servidor, no relógio local. */
        double ultimaPalavra;
        /** Quando a soltura começou (Double.NaN = não). */
        double soltoEm = Double.NaN;
        /**
         * Clock at which the current error residue was captured; NaN means there is no residue to
         * fade.
         */
        double erroEm = Double.NaN;
        /** Quando o corpo foi entregue à cinemática (Double.NaN = não). */
        double entregaEm = Double.NaN;
        /**
         * Estimated local clock of the server's declaration: t0 plus one-way latency when
         * predicted, corrected in declara once the real declaration arrives.
         */
        double declarou = Double.NaN;
        /** Posição desenhada no momento da entrega. */
        Vec3 entregaDe;
        /** Duração do preparo em ticks. */
        int preparo = -1;
        /**
         * Number of step events received since the dash began; it is also the trilha index the
         * next server step refers to.
         */
        int passosServidor;
        /** Passo do contato, relativo à largada; -1 = ainda não conhecido. */
        int contatoEm = -1;
        boolean ki;
        boolean curta;
        /**
         * Ensures the dash sound plays once per run even if the dash restarts.
         */
        boolean somDado;
        boolean sonsDaDeclaracao;
        /**
         * Set by the capture event; stops repredizer from rewriting the trail.
         */
        boolean capturou;

        /**
         * True only for runs created by prever from a key press; only those can start their own
         * dash at ignicaoPrevista.
         */
        boolean previsto;
        /**
         * Guards the single camera kick fired when the drawn time reaches the contact step.
         */
        boolean chegou;
        /**
         * Maximum range from the technique definition. It stays NaN for runs created from a server
         * declaration, which makes alcancavel return false for them.
         */
        double alcance = Double.NaN;

        /**
         * Origin of the dash: the local position when predicted, or the server position from the
         * declaration or dash event.
         */
        Vec3 inicio;
        /**
         * Position on screen when the wind-up began; preparo slides from here to inicio over two
         * ticks.
         */
        Vec3 deTela;
        /** Onde a soltura começou (null = volta direto à posição real). */
        Vec3 soltoDe;
        /** Resíduo da reconciliação, desaparecendo suavemente. */
        Vec3 erro = Vec3.f_82478_;

        /**
         * Last position placed on the entity, or null when nothing was drawn this frame.
         * ajustarCamera and entregar read it.
         */
        Vec3 apresentado;
        /**
         * Point at which the last echo was placed; ecos carries any leftover distance from here.
         */
        Vec3 ultimoEco;
        /**
         * Victim position at the last prediction; repredizer compares against it to decide whether
         * to re-simulate.
         */
        Vec3 vitPrevista;

        /**
         * trilha.get(k) is the position k steps after ignition, and estados.get(k) is the
         * simulator state at the same step. Every add and remove in this class touches both lists
         * together so their indices stay aligned.
         */
        final List<Vec3> trilha = new ArrayList<>();
        final List<UltimateInvestida.Estado> estados = new ArrayList<>();
        /** Câmera: desvio de FOV suavizado. */
        float lente;

        Corrida(int atkId, boolean local) {
            this.atkId = atkId;
            this.local = local;
        }
    }

    // ---------------------------------------------------------------------
    // Estado
    // ---------------------------------------------------------------------

    private static final Map<Integer, Corrida> CORRIDAS = new HashMap<>();
    /**
     * Holds the same Corrida objects as CORRIDAS; solto removes the entry while the caller removes
     * the CORRIDAS entry.
     */
    private static final Map<UUID, Corrida> POR_SESSAO = new HashMap<>();
    /** Último claim de rush recebido do servidor (null = nenhum ainda). */
    private static Boolean servidorRush;

    // ---------------------------------------------------------------------
    // Relógio monotônico em ticks, independente de fps
    // ---------------------------------------------------------------------

    private static final long EPOCA = System.nanoTime();

    /** Ticks (50 ms) monotônicos desde a carga da classe. */
    static double relogio() {
        // Divides nanoseconds by 50,000,000, so one unit is one 20 Hz tick; 1.5 s reads as 30.0.
        // Fractions are kept so trajeto can interpolate between steps.
        return (System.nanoTime() - EPOCA) / 50_000_000.0;
    }

    // ---------------------------------------------------------------------
    // Entrada: o hook de keybind
    // ---------------------------------------------------------------------

    /**
     * Envia o início da carga ao servidor e tenta prever a investida localmente.
     */
    public static boolean apertar(int slot, String tecnica, int alvoId) {
        // The charge start goes out before the prediction, so the server sees the press even if
        // prediction throws. A failed prediction is logged at debug level and swallowed, and the
        // method returns true in every case.
        NetworkHandler.sendToServer(TechniqueChargeC2S.start(slot, alvoId));

        try {
            prever(tecnica, alvoId);
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[Champions] rush prediction skipped: {}", e.toString());
        }
        return true;
    }

    /**
     * Palpite local do preparo; o servidor confirma ou recusa.
     */
    private static void prever(String tecnica, int alvoId) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer eu = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        // No guess is made when the presentation is off, when the server's last declaration said
        // no rush, when the player or level is missing, or when a few player-state checks fail.
        if (!ATIVO || Boolean.FALSE.equals(servidorRush) || eu == null || level == null
                || !eu.m_6084_() || eu.m_20159_()
                || !eu.m_21205_().m_41619_()) return;
        // A running cinematic or an existing run for this player also blocks a second prediction.
        if (ChampionsCinematicClientState.isActive()) return;
        if (CORRIDAS.containsKey(eu.m_19879_())) return;

        if (!UltimatePvpServico.config().rushEnabled()) return;
        // The rush needs the config flag and at least five bars on the battle meter.
        if (ChampionsBattleMeterHud.bars() < 5) return;

        ChampionsUltimateDefinition def = ChampionsUltimateAttacks.definition(tecnica);
        Entity alvo = alvoId >= 0 ? level.m_6815_(alvoId) : null;
        // The target must be a living entity other than the player, within the technique's
        // maxRange, and visible along a ray not blocked by block colliders.
        if (def == null || !(alvo instanceof LivingEntity) || !alvo.m_6084_()
                || alvo == eu) return;
        if (eu.m_20270_(alvo) > def.maxRange()) return;
        if (!visivel(eu, alvo)) return;

        Corrida c = new Corrida(eu.m_19879_(), true);
        c.vitId = alvo.m_19879_();
        c.fase = Fase.PREVISTO;
        c.previsto = true;
        c.alcance = def.maxRange();
        c.t0 = relogio();
        // Guesses when the server will declare: now plus half the ping in ticks.
        c.declarou = c.t0 + umaVia();
        c.ultimaPalavra = c.t0;
        c.inicio = eu.m_20182_();
        // deTela is read with the frame's partial tick, so the wind-up slide starts from what is
        // already on screen.
        c.deTela = eu.m_20318_(mc.m_91296_());
        c.ki = ChampionsUltimateAttacks.damageKind(tecnica)
                == ChampionsUltimateDefinition.DamageKind.KI;

        UltimateRegras.Config cfg = regras();
        UltimateRegras.Vec vit =
                UltimateRegras.Vec.ZERO;
        // The wind-up is estimated by simulating steps to contact against the target's current
        // position with zero victim velocity. The floor is pisoCombo when the target's stagger
        // blocks the dash, otherwise pisoAmeaca. For example, a floor of 10 and contact after 4
        // steps gives 10 - 4 + 1 = 7 ticks, unless preparoMin is larger.
        boolean curtaPalpite = ChampionsStagger.blocksDash(
                (net.minecraft.world.entity.LivingEntity) alvo);
        UltimateInvestida.Numeros nPalpite = cfg.investida();
        int alcancou = UltimateInvestida.passosAteContato(nPalpite,
                UltimateInvestida.novo(vec(c.inicio)), vec(alvo.m_20182_()),
                vit, null);
        int piso = curtaPalpite ? cfg.pisoCombo : cfg.pisoAmeaca;
        c.preparo = Math.max(cfg.preparoMin, piso - alcancou + 1);
        CORRIDAS.put(c.atkId, c);

        // Opens the approach prediction for 12 ticks, the same span ESPERA_MAX allows before an
        // unconfirmed guess is dropped.
        ChampionsCombatApproachClientState.predictOpening(12);
        // Animations run on FightClock ticks, while run timing uses relogio.
        preparoVisual(c, eu, FightClock.tick());
        sonsDaDeclaracao(c, eu);
    }

    /**
     * Casts a ray from the first entity's m_146892_ point to the centre of the target's box
     * against block colliders, ignoring fluids; returns true only when nothing is hit.
     */
    private static boolean visivel(Entity de, Entity para) {
        Vec3 a = de.m_146892_();
        Vec3 b = para.m_20191_().m_82399_();
        return de.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                a, b,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, de))
                .m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    static UltimateRegras.Config regras() {
        // The rules config is rebuilt from the service on every call, so config changes apply to
        // the next use.
        return UltimateRegras.Config.de(UltimatePvpServico.config().regras());
    }

    // ---------------------------------------------------------------------
    // Eventos do servidor
    // ---------------------------------------------------------------------

    /**
     * @return se esta classe tratou a mensagem.
     */
    static boolean evento(FightSceneS2C p, LivingEntity atk, float at) {
        // One clock reading is used for every timestamp this event sets.
        double agora = relogio();

        if (p.event() == E_DECLARA) {
            boolean rush = (p.extra() & DECLARA_RUSH) != 0;
            // Records the server's latest rush flag; a false value makes prever skip all later
            // guesses until limpar resets it.
            servidorRush = rush;
            Corrida previsto = CORRIDAS.get(p.a());
            if (!rush) {
                // Declaração sem rush apaga o palpite local ainda não confirmado.
                if (previsto != null && previsto.local
                        && previsto.fase == Fase.PREVISTO) {
                    liberarCamada(previsto.atkId, at);
                    CORRIDAS.remove(p.a());
                }
                return false;
            }
            if (!ATIVO) {
                // With the presentation off, the player's own declaration still plays its sounds,
                // but the event is reported as unhandled.
                if (AmeacaClient.eu(p.a()) && atk != null) {
                    sonsDaDeclaracao(new Corrida(p.a(), true), atk);
                }
                return false;
            }
            declara(p, atk, at, agora);
            return true;
        }

        if (!ATIVO) {
            return false;
        }

        // Recusa do servidor: desfaz a previsão local.
        if (p.event() == E_RECUSA) {
            // A refusal carries no session known here, so the local player's run is looked up by
            // entity id and dropped only if it is still an unconfirmed guess.
            Corrida c = Minecraft.m_91087_().f_91074_ == null ? null
                    : CORRIDAS.get(Minecraft.m_91087_().f_91074_.m_19879_());
            if (c != null && c.local && c.fase == Fase.PREVISTO) {
                liberarCamada(c.atkId, at);
                CORRIDAS.remove(c.atkId);
                ChampionsCombatApproachClientState.cancelPrediction();
            }
            return false;
        }

        Corrida c = POR_SESSAO.get(p.session());
        if (c == null) return false;
        // Any event for a known session resets the silence timer checked in manter.
        c.ultimaPalavra = agora;

        switch (p.event()) {
            case E_INVESTIDA -> {
                investida(c, p, atk, agora);
                return true;
            }
            case E_PASSO -> {
                passo(c, p, agora);
                return true;
            }
            case E_CHOQUE -> {
                // Contact is recorded at the number of steps received so far.
                c.contatoEm = c.passosServidor;
                AmeacaClient.Corpo corpo = AmeacaClient.CORPOS.get(c.atkId);
                if (corpo != null) corpo.investida = false;
                Entity vit = Minecraft.m_91087_().f_91073_ == null ? null
                        : Minecraft.m_91087_().f_91073_.m_6815_(p.b());
                AmeacaResultado[] rs = AmeacaResultado.values();
                // Counts as a guard when extra bit 1 is set or when value indexes GUARDA in
                // AmeacaResultado. The bounds check turns an out-of-range value into no match
                // instead of an exception.
                boolean guarda = (p.extra() & 1) != 0
                        || (p.value() >= 0 && p.value() < rs.length
                        && rs[p.value()] == AmeacaResultado.GUARDA);
                if (guarda && p.b() >= 0) {
                    AmeacaClient.guarda(p.b(),
                            vit == null ? p.pos() : vit.m_20182_(), at);
                }
                boolean perfeito = p.value() >= 0 && p.value() < rs.length
                        && rs[p.value()] == AmeacaResultado.PERFEITO;
                // A perfect result stops the attacker's animation layer at once.
                if (perfeito) liberarCamada(c.atkId, at);
                return true;
            }
            case E_ERRO, E_CLASH, E_ESTORNO, E_FIM -> {
                // Error, clash, refund and end all start the release, and the event is still
                // reported as unhandled.
                soltar(c, agora);
                return false;
            }
            case E_CAPTURA -> {
                c.capturou = true;
                // A capture moves the run to CONTATO unless it is already releasing.
                if (c.fase != Fase.SOLTANDO) c.fase = Fase.CONTATO;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Confirma ou cria a corrida a partir da declaração do servidor.
     */
    private static void declara(FightSceneS2C p, LivingEntity atk, float at, double agora) {
        AmeacaClient.Corpo corpo = AmeacaClient.corpo(p.a());
        // declaraAte lasts at least one tick past now; a value of 0 gives at + 1.
        corpo.declaraAte = at + Math.max(1, p.value());
        corpo.visto = at;
        corpo.vitId = p.b();
        corpo.tipo = AmeacaTipo.ULTIMATE;

        Corrida c = CORRIDAS.get(p.a());
        // A pending local guess is reused so the scene already shown continues. Any other existing
        // run is unlinked from its session and replaced by a fresh one.
        boolean previsto = c != null && c.local && c.fase == Fase.PREVISTO;
        if (!previsto) {
            if (c != null) solto(c);
            c = new Corrida(p.a(), AmeacaClient.eu(p.a()));
            c.t0 = agora;
            c.inicio = p.pos();
            CORRIDAS.put(c.atkId, c);
        }
        c.sessao = p.session();
        POR_SESSAO.put(c.sessao, c);
        c.vitId = p.b();
        c.ki = (p.extra() & DECLARA_KI) != 0;
        c.curta = (p.extra() & DECLARA_CURTA) != 0;
        // The server's value is the wind-up length in ticks, at least 1.
        c.preparo = Math.max(1, p.value());
        c.fase = Fase.PREPARO;
        c.ultimaPalavra = agora;

        if (previsto) {
            // A previsão já está em cena; só reconcilia o relógio e a origem.
            c.declarou = Math.max(c.t0, agora - umaVia());
            // If the server origin differs by more than 0.01 block, the wind-up slide restarts
            // from the drawn position. Setting t0 to agora - 1 puts it halfway through the
            // two-tick slide.
            if (p.pos() != null && p.pos().m_82557_(c.inicio) > 1.0e-4) {
                c.deTela = posicaoDesenhada(c, agora);
                c.inicio = p.pos();
                c.t0 = agora - 1.0;
            }
        } else if (atk != null) {
            preparoVisual(c, atk, at);
            if (c.local) sonsDaDeclaracao(c, atk);
        }

        if (atk instanceof net.minecraft.world.entity.player.Player pl) {
            // Only player attackers get the aura strike.
            ChampionsAuraState.strike(pl, 0.0);
        }
    }

    /**
     * Pose de declaração, virada para a vítima.
     */
    private static void preparoVisual(Corrida c, LivingEntity atk, float at) {
        AmeacaCenasCliente.DonoCorpo dono =
                new AmeacaCenasCliente.DonoCorpo(atk.m_19879_(), 1);
        FightAnimator.clearAdditive(atk.m_19879_());
        // Shorter wind-ups play the pose faster: preparo 7 gives 14 / 7 = 2x, and 14 or more ticks
        // plays at 1x.
        float rapidez = Math.max(1f, 14f / Math.max(1, c.preparo));
        FightAnimator.play(atk.m_19879_(), dono, 27,
                at, FightAnimator.hold(c.ki
                        ? "combat.ulp_declara_ki"
                        : "combat.ulp_declara_rush", 2).faster(rapidez));
        int vit = c.vitId;
        // The facing lasts 60 ticks and re-reads the victim on each call, falling back to the
        // attacker's f_20883_ when the victim is not loaded.
        FightAnimator.face(atk.m_19879_(), dono, 27, at,
                at + 60f, () -> {
                    ClientLevel level = Minecraft.m_91087_().f_91073_;
                    Entity v = level == null ? null : level.m_6815_(vit);
                    return v == null ? atk.f_20883_
                            : AmeacaClient.yaw(atk.m_20182_(), v.m_20182_());
                });
        // Camera kicks only ever apply to the local player's own run.
        if (c.local) FightCamera.kick(0.45f, 0.020f, 8f);
    }

    private static void sonsDaDeclaracao(Corrida c, Entity atk) {
        // The flag makes the declaration sounds play once per run, whether they were triggered by
        // prediction or by the declaration.
        if (c.sonsDaDeclaracao || atk == null) return;
        c.sonsDaDeclaracao = true;
        Vec3 o = atk.m_20182_().m_82520_(0, 0.5, 0);
        FightSounds.play(o, new FightSounds.Cue(0.0f, "critic_punch1", 0.8f, 1.15f), 1f);
        FightSounds.play(o, new FightSounds.Cue(0.0f, "champions_sun_pressure", 0.9f, 1.0f), 1f);
        FightSounds.play(o, new FightSounds.Cue(0.0f, "aura_start", 0.75f, 1.10f), 1f);
    }

    private static void investida(Corrida c, FightSceneS2C p, LivingEntity atk, double agora) {
        // A local run that already started its own dash ignores the server's dash event, so its
        // trail is not reset mid-flight.
        if (c.local && c.fase == Fase.INVESTIDA) return;
        if (p.pos() != null) c.inicio = p.pos();
        // A local run ignites at its predicted time but no earlier than half a tick ago. For
        // example, now 20 and predicted 18 gives 19.5. A remote run ignites now.
        double ignicao = c.local
                ? Math.max(agora - 0.5, ignicaoPrevista(c)) : agora;
        iniciarDash(c, atk, ignicao);
    }

    /** Começa o dash: reinicia a trilha e prevê até o contato. */
    private static void iniciarDash(Corrida c, LivingEntity atk, double quando) {
        // Restarts the trail at inicio with a fresh simulator state, clears contact and step
        // counts, then predicts from step 0.
        c.fase = Fase.INVESTIDA;
        c.ignicao = quando;
        c.trilha.clear();
        c.estados.clear();
        c.trilha.add(c.inicio);
        c.estados.add(UltimateInvestida.novo(vec(c.inicio)));
        c.contatoEm = -1;
        c.passosServidor = 0;
        c.ultimoEco = c.inicio;
        prever(c, 0);

        float at = FightClock.tick();
        AmeacaClient.Corpo corpo = AmeacaClient.corpo(c.atkId);
        // Uses the predicted contact step for declaraAte, or 3 ticks when no contact was found.
        corpo.declaraAte = at + Math.max(1, c.contatoEm >= 0 ? c.contatoEm : 3);
        corpo.visto = at;
        corpo.vitId = c.vitId;
        if (atk == null) return;
        AmeacaCenasCliente.DonoCorpo dono =
                new AmeacaCenasCliente.DonoCorpo(atk.m_19879_(), 1);
        FightAnimator.play(atk.m_19879_(), dono, 27,
                at, FightAnimator.loop("combat.ulp_investida", 1));
        if (!c.somDado) {
            c.somDado = true;
            FightSounds.play(atk.m_20182_().m_82520_(0, 1, 0),
                    new FightSounds.Cue(0.0f, "champions_dash_comet", 0.6f, 1.2f), 1f);
        }
        if (c.local) FightCamera.kick(0.35f, 0.0f, 5f);
    }

    // ---------------------------------------------------------------------
    // Passos autoritativos
    // ---------------------------------------------------------------------

    /** Aplica a posição do servidor no passo k e guarda o salto como erro a dissolver. */
    private static void passo(Corrida c, FightSceneS2C p, double agora) {
        // The step counter only advances during the dash or contact phases, so it matches trilha
        // indices measured from the last ignition.
        if (c.fase != Fase.INVESTIDA && c.fase != Fase.CONTATO) return;
        int k = ++c.passosServidor;
        Vec3 pos = p.pos();
        if (pos == null || c.trilha.isEmpty()) return;

        Vec3 antes = posicaoDesenhada(c, agora);
        boolean mudou = false;
        // O desenho nunca fica adiantado em relação ao passo confirmado.
        if (!Double.isNaN(c.ignicao) && agora - c.ignicao < k) {
            c.ignicao = agora - k;
            mudou = true;
        }
        // Pads with copies of the last point so that index k exists.
        while (c.trilha.size() <= k) {
            c.trilha.add(c.trilha.get(c.trilha.size() - 1));
            c.estados.add(c.estados.get(c.estados.size() - 1).copia());
        }
        // A gap of 0.05 block or more replaces step k with the server position. It builds the
        // state from step k - 1, with speed extra/100 (150 gives 1.5) and direction from the move,
        // drops all later guesses, and re-predicts unless contact is already known at or before k.
        if (c.trilha.get(k).m_82557_(pos) >= 0.05 * 0.05) {
            UltimateInvestida.Estado e = c.estados.get(k - 1).copia();
            Vec3 d = pos.m_82546_(c.trilha.get(k - 1));
            e.pos = vec(pos);
            e.v = p.extra() / 100.0;
            e.k = k;
            if (d.m_82556_() > 1.0e-6) e.dir = vec(d.m_82541_());
            c.trilha.set(k, pos);
            c.estados.set(k, e);
            while (c.trilha.size() > k + 1) {
                c.trilha.remove(c.trilha.size() - 1);
                c.estados.remove(c.estados.size() - 1);
            }
            if (c.contatoEm > k || c.contatoEm < 0) {
                c.contatoEm = -1;
                prever(c, k);
            }
            mudou = true;
        }
        // Nothing changed on screen, so no error residue is needed.
        if (!mudou) return;

        Vec3 depois = posicaoDesenhada(c, agora);
        if (antes != null && depois != null) {
            // The new error is the old drawn point minus the new one plus what remains of the
            // previous error. The picture therefore does not jump, and erroAgora fades it out over
            // two ticks.
            c.erro = antes.m_82546_(depois).m_82549_(erroAgora(c, agora));
            c.erroEm = agora;
        }
    }

    /**
     * Repeated calls keep the first release point. soltoDe may be null, and then the body returns
     * straight to its real position.
     */
    private static void soltar(Corrida c, double agora) {
        if (c.fase == Fase.SOLTANDO) return;
        c.soltoDe = posicaoDesenhada(c, agora);
        c.soltoEm = agora;
        c.fase = Fase.SOLTANDO;
    }

    /**
     * Stops the animation and the facing on the layer owned by DonoCorpo(atkId, 1).
     */
    private static void liberarCamada(int atkId, float at) {
        AmeacaCenasCliente.DonoCorpo dono =
                new AmeacaCenasCliente.DonoCorpo(atkId, 1);
        FightAnimator.stop(atkId, dono, at);
        FightAnimator.unface(atkId, dono, at);
    }

    /**
     * Simula a trilha a partir do passo {@code desde}, extrapolando a vítima em
     * velocidade constante, até o contato, uma parede ou o horizonte.
     */
    private static void prever(Corrida c, int desde) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Nothing is predicted when the victim is not loaded or when desde has no stored state.
        Entity vit = level == null ? null : level.m_6815_(c.vitId);
        Entity atk = level == null ? null : level.m_6815_(c.atkId);
        if (vit == null || desde >= c.estados.size()) return;

        UltimateRegras.Config cfg = regras();
        UltimateInvestida.Numeros n = cfg.investida();
        UltimateInvestida.Estado e = c.estados.get(desde).copia();
        Vec3 w = velocidade(vit);
        c.vitPrevista = vit.m_20182_();
        // Ticks already lived since ignition, so the victim is extrapolated from its present
        // position to each future step.
        double passoAgora = Double.isNaN(c.ignicao) ? 0.0 : relogio() - c.ignicao;
        // The victim is placed at its position for step desde. The loop adds w once more before
        // each step, so step k aims at the victim's extrapolated spot for step k.
        Vec3 v0 = vit.m_20182_().m_82549_(w.m_82490_(desde - passoAgora));
        // Without a loaded attacker, the simulator runs with a null world.
        UltimateInvestida.Mundo mundo = atk == null ? null
                : (pes, delta) -> passa(level, atk, pes, delta);
        // Stops at contact, at a wall, after investidaMax + 2 steps or at the horizon. When
        // contact is already known, the loop does not run.
        for (int k = desde + 1; k <= desde + n.horizonte && c.contatoEm < 0; k++) {
            v0 = v0.m_82549_(w);
            UltimateInvestida.Passo p = UltimateInvestida.passo(n, e, vec(v0), vec(w), mundo);
            c.trilha.add(new Vec3(p.pos().x(), p.pos().y(), p.pos().z()));
            // estados receives a copy, so the stored entry stays apart from e as the loop
            // continues.
            c.estados.add(e.copia());
            if (p.contato()) {
                c.contatoEm = k;
            }
            if (p.parede() || k > cfg.investidaMax + 2) {
                break;
            }
        }
    }

    /** O corpo cabe ao longo do deslocamento, amostrado a cada 0,25 bloco? */
    private static boolean passa(ClientLevel level, Entity corpo, UltimateRegras.Vec pes, UltimateRegras.Vec delta) {
        Vec3 p0 = new Vec3(pes.x(), pes.y(), pes.z());
        Vec3 d = new Vec3(delta.x(), delta.y(), delta.z());
        // Moves the entity's box to the feet position pes. It then checks n evenly spaced offsets
        // along delta, with n = ceil(length / 0.25) and at least 1; a 1.1 block move gives 5
        // samples. Returns false at the first sample that collides.
        AABB caixa = corpo.m_20191_().m_82383_(p0.m_82546_(corpo.m_20182_()));
        int n = Math.max(1, Mth.m_14165_(d.m_82553_() / 0.25));
        for (int i = 1; i <= n; i++) {
            if (!level.m_45756_(corpo, caixa.m_82383_(d.m_82490_((double) i / n)))) {
                return false;
            }
        }
        return true;
    }

    /** Velocidade do último tick; saltos de teleporte contam como parado. */
    private static Vec3 velocidade(Entity e) {
        // The current position minus the stored previous one. A squared length over 64, meaning
        // more than 8 blocks in one tick, is treated as a teleport and gives zero.
        Vec3 v = e.m_20182_().m_82492_(e.f_19854_, e.f_19855_, e.f_19856_);
        return v.m_82556_() > 64.0 ? Vec3.f_82478_ : v;
    }

    /**
     * Null means nothing is drawn and the real position shows. Remote runs draw nothing during the
     * wind-up.
     */
    static Vec3 posicaoDesenhada(Corrida c, double agora) {
        if (c == null) return null;
        Vec3 base = switch (c.fase) {
            case PREVISTO, PREPARO -> c.local ? preparo(c, agora) : null;
            case INVESTIDA, CONTATO -> trajeto(c, agora);
            case ENTREGA, SOLTANDO -> null;
        };
        return base == null ? null : base.m_82549_(erroAgora(c, agora));
    }

    /**
     * Slides from deTela to inicio along FightCamera.smooth over two ticks; without deTela the run
     * stays at inicio.
     */
    private static Vec3 preparo(Corrida c, double agora) {
        if (c.deTela == null) return c.inicio;
        double u = Mth.m_14008_((agora - c.t0) / 2.0, 0.0, 1.0);
        return c.deTela.m_165921_(c.inicio, FightCamera.smooth((float) u));
    }

    /**
     * u is ticks since ignition, held at the contact step or the last point. For example, u = 2.3
     * lies 0.3 of the way from trilha[2] to trilha[3]. If step 3 is the contact, f is eased to 1 -
     * 0.7 * 0.7 = 0.51.
     */
    private static Vec3 trajeto(Corrida c, double agora) {
        if (c.trilha.isEmpty()) return c.inicio;
        double u = Double.isNaN(c.ignicao) ? 0.0 : Math.max(0.0, agora - c.ignicao);
        int ultimo = c.trilha.size() - 1;
        int fim = c.contatoEm >= 0 ? Math.min(c.contatoEm, ultimo) : ultimo;
        if (u >= fim) return c.trilha.get(fim);
        int k = (int) Math.floor(u);
        double f = u - k;
        // Último trecho antes do contato desacelera.
        if (k + 1 == fim && c.contatoEm >= 0) {
            f = 1.0 - (1.0 - f) * (1.0 - f);
        }
        return c.trilha.get(k).m_165921_(c.trilha.get(k + 1), f);
    }

    /**
     * The residue shrinks along FightCamera.smooth over two ticks and is cleared once that time
     * has passed.
     */
    private static Vec3 erroAgora(Corrida c, double agora) {
        if (Double.isNaN(c.erroEm) || c.erro.m_82556_() < 1e-8) return Vec3.f_82478_;
        double u = (agora - c.erroEm) / 2.0;
        if (u >= 1.0) {
            c.erro = Vec3.f_82478_;
            return Vec3.f_82478_;
        }
        return c.erro.m_82490_(1.0 - FightCamera.smooth((float) u));
    }

    // ---------------------------------------------------------------------
    // Render: troca temporária da posição das entidades
    // ---------------------------------------------------------------------

    private static final Map<Entity, double[]> TROCADOS = new IdentityHashMap<>();
    private static Vec3 rastro;
    private static long rastroNs;

    /**
     * Restores at END, and also at START before swapping again, so an entity can never stay at a
     * drawn position across frames.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRender(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            restaurar();
            return;
        }
        restaurar();
        if (CORRIDAS.isEmpty() || !ATIVO) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        double agora = relogio();
        // Iterates a copy because a failing run is removed from CORRIDAS inside the loop.
        for (Corrida c : new ArrayList<>(CORRIDAS.values())) {
            try {
                desenhar(c, level, agora, event.renderTickTime);
            } catch (RuntimeException falha) {
                LogUtils.getLogger().warn("[Champions] rush presentation dropped: {}", falha.toString());
                CORRIDAS.remove(c.atkId);
                solto(c);
            }
        }
    }

    private static void desenhar(Corrida c, ClientLevel level, double agora, float renderTickTime) {
        Entity atk = level.m_6815_(c.atkId);
        if (atk == null) return;
        // A locally predicted run starts its own dash at the predicted ignition while the target
        // is still reachable, without waiting for the server's dash event; manter runs the same
        // check each tick.
        if (c.local && c.previsto && c.fase == Fase.PREPARO && agora >= ignicaoPrevista(c) && alcancavel(c, atk)) {
            iniciarDash(c, atk instanceof LivingEntity l ? l : null, ignicaoPrevista(c));
        }
        boolean feixe = ChampionsCinematicClientState.isActive() && ChampionsCinematicClientState.isBeamFamily();
        // Once a cinematic owns the attacker's pose, the dash hands over to it.
        if ((c.fase == Fase.INVESTIDA || c.fase == Fase.CONTATO) && cinematicaDona(atk)) {
            entregar(c, atk, agora, renderTickTime);
        }
        if (c.fase == Fase.ENTREGA) {
            // The bridge lasts three ticks with a cubic ease-out; u = 0.5 gives f = 1 - 0.125 =
            // 0.875. Its end point is the cinematic attacker position lowered by 0.75 of the
            // attacker's m_20206_ value.
            double u = (agora - c.entregaEm) / 3.0;
            if (u < 1.0 && c.entregaDe != null && ChampionsCinematicClientState.isActive()) {
                // Leva o corpo da última posição desenhada até a posição da cinemática.
                Vec3 alvo = ChampionsCinematicClientState.attackerPosition().m_82492_(0.0, atk.m_20206_() * 0.75, 0.0);
                double f = 1.0 - Math.pow(1.0 - Mth.m_14008_(u, 0.0, 1.0), 3.0);
                Vec3 p = c.entregaDe.m_165921_(alvo, f);
                trocar(atk, p);
                c.apresentado = p;
                return;
            }
            // After the bridge, a beam-family cinematic eases the body out from the last drawn
            // point, while any other cinematic stops drawing at once.
            c.soltoDe = feixe ? c.apresentado : null;
            c.fase = Fase.SOLTANDO;
            c.soltoEm = agora;
            if (!feixe) return;
        }
        boolean soltando = c.fase == Fase.SOLTANDO && c.soltoDe != null;
        // While a cinematic owns the pose, nothing is drawn except a beam-family release.
        if (cinematicaDona(atk) && (!soltando || !feixe)) return;
        Vec3 p = posicaoDesenhada(c, agora);
        if (soltando) {
            // The release slides from soltoDe to the entity's partial-tick position over 2.5
            // ticks, then hands control back by returning null.
            double u = (agora - c.soltoEm) / 2.5;
            p = u >= 1.0 ? null : c.soltoDe.m_165921_(atk.m_20318_(renderTickTime), FightCamera.smooth((float) u));
        }
        if (p == null) {
            c.apresentado = null;
            return;
        }
        trocar(atk, p);
        c.apresentado = p;
        ecos(c, atk, p, agora);
        // Fires a single kick when the drawn time reaches the contact step.
        if (c.local && !c.chegou && c.contatoEm >= 0 && !Double.isNaN(c.ignicao) && agora - c.ignicao >= c.contatoEm) {
            c.chegou = true;
            FightCamera.kick(0.55f, -0.02f, 5f);
        }
    }

    /** Passa o corpo para a cinemática, com ponte visual quando possível. */
    private static void entregar(Corrida c, Entity atk, double agora, float pt) {
        // A bridge needs a drawn point and a camera the cinematic has not locked. Otherwise the
        // run releases directly and its layer stops, and a locked camera during a dash also clears
        // the afterimages.
        boolean corrida = c.fase == Fase.INVESTIDA || c.fase == Fase.CONTATO;
        Vec3 de = !corrida ? null : c.apresentado != null ? c.apresentado : posicaoDesenhada(c, agora);
        c.soltoDe = null;
        c.soltoEm = agora;
        c.entregaEm = agora;
        if (de != null && atk != null && !ChampionsCinematicClientState.isLocalCameraLocked()) {
            c.entregaDe = de;
            c.fase = Fase.ENTREGA;
            poseDaEntrega(atk, pt);
        } else {
            c.entregaDe = null;
            c.fase = Fase.SOLTANDO;
            liberarCamada(c.atkId, FightClock.tick());
            if (corrida && ChampionsCinematicClientState.isLocalCameraLocked()) {
                FightAfterimages.clear();
            }
        }
    }

    /**
     * Holds the cinematic's clip three ticks ahead of its current time, matching the three-tick
     * bridge in desenhar, and stops the layer one tick after that. Without a usable clip, the
     * layer stops immediately.
     */
    private static void poseDaEntrega(Entity atk, float pt) {
        float at = FightClock.tick();
        AmeacaCenasCliente.DonoCorpo dono =
                new AmeacaCenasCliente.DonoCorpo(atk.m_19879_(), 1);
        FightAnimator.unface(atk.m_19879_(), dono, at);
        try {
            String clipe = ChampionsCinematicClientState.animationClip(atk);
            double tempo = ChampionsCinematicClientState.animationTime(atk, pt);
            if (clipe != null && !clipe.isBlank() && Double.isFinite(tempo)) {
                FightAnimator.play(atk.m_19879_(), dono, 27, at,
                        FightAnimator.hold(clipe, 3).at((float) Math.max(0.0, tempo + 3.0)));
                FightAnimator.stop(atk.m_19879_(), dono, at + 3f + 1f);
                return;
            }
        } catch (RuntimeException e) {
            // Sem clipe da cinemática: para a camada já.
        }
        FightAnimator.stop(atk.m_19879_(), dono, at);
    }

    private static boolean cinematicaDona(Entity e) {
        return ChampionsCinematicClientState.isActive() && ChampionsCinematicClientState.ownsPose(e);
    }

    private static void trocar(Entity e, Vec3 p) {
        // Only the first swap per frame saves values, so restaurar returns the entity's real state
        // even if trocar is called twice.
        if (TROCADOS.containsKey(e)) return;
        TROCADOS.put(e, new double[]{e.m_20185_(), e.m_20186_(), e.m_20189_(),
                e.f_19854_, e.f_19855_, e.f_19856_,
                e.f_19790_, e.f_19791_, e.f_19792_});
        e.m_146884_(p);
        // Both previous-position triples are set to p too, so any partial-tick interpolation
        // during render lands on p.
        e.f_19854_ = e.f_19790_ = p.f_82479_;
        e.f_19855_ = e.f_19791_ = p.f_82480_;
        e.f_19856_ = e.f_19792_ = p.f_82481_;
    }

    private static void restaurar() {
        if (TROCADOS.isEmpty()) return;
        for (Map.Entry<Entity, double[]> en : TROCADOS.entrySet()) {
            Entity e = en.getKey();
            double[] v = en.getValue();
            e.m_6034_(v[0], v[1], v[2]);
            e.f_19854_ = v[3];
            e.f_19855_ = v[4];
            e.f_19856_ = v[5];
            e.f_19790_ = v[6];
            e.f_19791_ = v[7];
            e.f_19792_ = v[8];
        }
        // Clearing leaves the map empty for the next frame's first check.
        TROCADOS.clear();
    }

    /** Ecos ao longo do caminho desenhado, no máximo 8 por frame. */
    private static void ecos(Corrida c, Entity atk, Vec3 p, double agora) {
        // Echoes only appear in the dash phase, once ignition has passed.
        if (c.fase != Fase.INVESTIDA || c.ultimoEco == null || !(atk instanceof LivingEntity vivo)) return;
        if (Double.isNaN(c.ignicao) || agora < c.ignicao) return;
        Vec3 d = p.m_82546_(c.ultimoEco);
        double l = d.m_82553_();
        boolean poucas = FightEffects.reducedParticles();
        double passo = poucas ? 2.1 : ECO_PASSO;
        if (l < passo) return;
        // Scales echoes by height relative to 1.8, but no smaller than 0.6.
        float esc = Math.max(0.6f, vivo.m_20206_() / 1.8f);
        float yaw = vivo.f_20883_;
        float quando = FightClock.now();
        // Places up to 8 echoes per frame, one every passo blocks, and advances ultimoEco by the
        // distance used. For example, 3.5 blocks at 1.05 gives 3 echoes, and the remaining 0.35
        // carries into the next frame.
        int n = (int) Math.min(8.0, Math.floor(l / passo));
        for (int i = 1; i <= n; i++) {
            Vec3 q = c.ultimoEco.m_82549_(d.m_82490_(i * passo / l));
            FightAfterimages.spawn(new FightAfterimages.Echo(quando, q, yaw, "combat.ulp_investida", 4.0,
                    16764778, ECO_ALFA, ECO_TICKS, esc, c.vitId));
        }
        c.ultimoEco = c.ultimoEco.m_82549_(d.m_82490_(n * passo / l));
    }

    // ---------------------------------------------------------------------
    // Câmera
    // ---------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        Corrida c = minha();
        // The FOV follows only the local player's run and drops to zero while any cinematic plays.
        if (c == null || !ATIVO || ChampionsCinematicClientState.isActive()) {
            if (c != null) c.lente = 0f;
            return;
        }
        double agora = relogio();
        float alvo = switch (c.fase) {
            case PREVISTO, PREPARO ->
                    LENTE_PREPARO * FightCamera.smooth((float) ((agora - c.t0) / Math.max(1, c.preparo)));
            case INVESTIDA -> {
                // During the first 0.6 tick the FOV blends from the wind-up value to
                // LENTE_ESTOURO. It then decays toward 45% of that value as u reaches the contact
                // step: 0.110 * 0.45 = 0.0495, the value held during CONTATO.
                double u = Double.isNaN(c.ignicao) ? 0.0 : Math.max(0.0, agora - c.ignicao);
                int fim = Math.max(1, c.contatoEm >= 0 ? c.contatoEm : c.trilha.size() - 1);
                float subida = FightCamera.smooth((float) (u / 0.6));
                yield (float) (LENTE_PREPARO * (1.0 - subida)
                        + LENTE_ESTOURO * subida * (1.0 - 0.55 * Mth.m_14008_(u / fim, 0.0, 1.0)));
            }
            case CONTATO -> 0.0495f;
            case ENTREGA, SOLTANDO -> 0f;
        };
        // Each FOV event moves lente 60% of the way to its target.
        c.lente += (alvo - c.lente) * 0.6f;
        // Applies a multiplicative FOV change scaled by FightCamera.punchScale.
        event.setFOV(event.getFOV() * (1.0 + c.lente * FightCamera.punchScale()));
    }

    /** Câmera em terceira pessoa atrasa um pouco atrás do corpo durante o dash. */
    public static Vec3 ajustarCamera(Vec3 normal, float partialTick) {
        Corrida c = minha();
        Minecraft mc = Minecraft.m_91087_();
        // Lag applies only in back third-person view, during the dash or contact, with a drawn
        // body; any other case resets the lag point.
        if (c == null || !ATIVO || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK
                || ChampionsCinematicClientState.isActive()
                || c.apresentado == null || (c.fase != Fase.INVESTIDA && c.fase != Fase.CONTATO)) {
            rastro = null;
            return normal;
        }
        long agora = System.nanoTime();
        Vec3 corpo = c.apresentado;
        if (rastro == null) {
            rastro = corpo;
            rastroNs = agora;
            return normal;
        }
        // Real frame time in seconds, clamped to 0..0.05, so a long pause cannot snap the lag.
        double dt = Math.min(0.05, Math.max(0.0, (agora - rastroNs) / 1.0e9));
        rastroNs = agora;
        rastro = rastro.m_165921_(corpo, 1.0 - Math.exp(-dt / RASTRO_TAU));
        Vec3 atras = rastro.m_82546_(corpo);
        double l = atras.m_82553_() * FightCamera.motionScale();
        if (l < 0.001) return normal;
        // Pushes the camera back along the lag direction by the lag length times motionScale, at
        // most RASTRO_MAX. The original camera is kept when a visual ray to the new point hits a
        // block.
        Vec3 desejado = normal.m_82549_(atras.m_82541_().m_82490_(Math.min(RASTRO_MAX, l)));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(normal, desejado, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? desejado : normal;
    }

    private static Corrida minha() {
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        return eu == null ? null : CORRIDAS.get(eu.m_19879_());
    }

    // ---------------------------------------------------------------------
    // Ciclo de vida
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Leaving the world clears every run.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            limpar();
            return;
        }
        if (CORRIDAS.isEmpty()) return;
        try {
            manter(mc);
        } catch (RuntimeException falha) {
            LogUtils.getLogger().warn("[Champions] rush presentation reset: {}", falha.toString());
            limpar();
        }
    }

    private static void manter(Minecraft mc) {
        double agora = relogio();
        Iterator<Corrida> it = CORRIDAS.values().iterator();
        while (it.hasNext()) {
            Corrida c = it.next();
            Entity atk = mc.f_91073_.m_6815_(c.atkId);
            // A missing or dead attacker ends the run immediately.
            if (atk == null || !atk.m_6084_()) {
                solto(c);
                it.remove();
                continue;
            }
            if (c.local && c.previsto && c.fase == Fase.PREPARO && agora >= ignicaoPrevista(c) && alcancavel(c, atk)) {
                iniciarDash(c, atk instanceof LivingEntity l ? l : null, ignicaoPrevista(c));
            }
            // A guess the server has not declared within 12 ticks is released.
            if (c.fase == Fase.PREVISTO && agora - c.t0 > ESPERA_MAX) {
                liberarCamada(c.atkId, FightClock.tick());
                soltar(c, agora);
            }
            // A cinematic taking the pose triggers the handover even without a render frame.
            if (cinematicaDona(atk) && c.fase != Fase.SOLTANDO && c.fase != Fase.ENTREGA) {
                entregar(c, atk, agora, mc.m_91296_());
            }
            if (c.fase == Fase.INVESTIDA && !c.capturou) {
                repredizer(c, agora);
            }
            // Forty ticks without any server event releases the run.
            if (agora - c.ultimaPalavra > SILENCIO && c.fase != Fase.SOLTANDO) {
                liberarCamada(c.atkId, FightClock.tick());
                soltar(c, agora);
            }
            // Removal waits 4.5 ticks after release, longer than the 2.5-tick slide in desenhar.
            if (c.fase == Fase.SOLTANDO && agora - c.soltoEm > 4.5) {
                solto(c);
                it.remove();
            }
        }
    }

    static double ignicaoPrevista(Corrida c) {
        // Predicted ignition is the declaration (or start) plus the wind-up minus one tick;
        // declared at 100 with preparo 7 gives 106.
        return (Double.isNaN(c.declarou) ? c.t0 : c.declarou) + c.preparo - 1.0;
    }

    /** Meia latência do jogador local, em ticks (ping limitado a 400 ms). */
    static double umaVia() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            ClientPacketListener con = mc.m_91403_();
            PlayerInfo info = con != null && mc.f_91074_ != null ? con.m_104949_(mc.f_91074_.m_20148_()) : null;
            // Reads the player's m_105330_ latency as milliseconds, clamps it to 0..400, halves it
            // and converts to ticks; 120 ms gives 1.2 ticks. Any failure gives 0.
            return info == null ? 0.0 : Math.max(0, Math.min(400, info.m_105330_())) / 2.0 / 50.0;
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    private static boolean alcancavel(Corrida c, Entity atk) {
        Entity vit = atk.m_9236_().m_6815_(c.vitId);
        if (vit == null || !vit.m_6084_() || Double.isNaN(c.alcance)) return false;
        // Reachable while the victim is within alcance + alcanceExtra - 0.5 of the dash origin and
        // still visible. NaN alcance, as on server-created runs, always gives false.
        return c.inicio.m_82554_(vit.m_20182_()) <= c.alcance + regras().alcanceExtra - 0.5 && visivel(atk, vit);
    }

    /**
     * Refaz a parte ainda não vivida da trilha quando a vítima se afastou da posição
     * usada na última previsão.
     */
    private static void repredizer(Corrida c, double agora) {
        if (Double.isNaN(c.ignicao) || c.trilha.isEmpty()) return;
        // k is the first step not yet lived, but never earlier than the steps the server has
        // confirmed. Nothing is redone when the trail already ends at or before k.
        int k = Math.max(c.passosServidor, (int) Math.floor(Math.max(0, agora - c.ignicao)) + 1);
        if (k >= c.trilha.size() - 1) return;
        Entity vit2 = Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_6815_(c.vitId);
        // The predicted contact is kept while the victim stays within 0.1 block of the position
        // used by the last prediction.
        if (vit2 != null && c.vitPrevista != null && c.contatoEm >= 0
                && vit2.m_20182_().m_82557_(c.vitPrevista) < 0.01) return;
        while (c.trilha.size() > k + 1) {
            c.trilha.remove(c.trilha.size() - 1);
            c.estados.remove(c.estados.size() - 1);
        }
        // A contact beyond k is discarded and the trail is re-simulated from step k.
        if (c.contatoEm > k) c.contatoEm = -1;
        if (c.contatoEm < 0) prever(c, k);
    }

    private static void solto(Corrida c) {
        // Only unlinks the session; callers remove the CORRIDAS entry themselves.
        if (c.sessao != null) POR_SESSAO.remove(c.sessao);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    static void limpar() {
        // Restores first so that no entity is left at a drawn position after the maps are emptied.
        restaurar();
        CORRIDAS.clear();
        POR_SESSAO.clear();
        rastro = null;
        servidorRush = null;
    }

    // =====================================================================
    // Consultas para hooks externos
    // =====================================================================

    /** O corpo está sendo entregue à cinemática? */
    public static boolean segura(Entity e) {
        // True only while the body is in its bridge toward the cinematic.
        if (e == null || !ATIVO || CORRIDAS.isEmpty()) return false;
        Corrida c = CORRIDAS.get(e.m_19879_());
        return c != null && c.fase == Fase.ENTREGA;
    }

    public static boolean desenhando(int entityId) {
        Corrida c = CORRIDAS.get(entityId);
        // Remote runs are not drawn during the wind-up, so only local ones count in PREVISTO and
        // PREPARO.
        return c != null && (c.fase == Fase.INVESTIDA || c.fase == Fase.CONTATO
                || c.local && (c.fase == Fase.PREVISTO || c.fase == Fase.PREPARO));
    }

    static UltimateRegras.Vec vec(Vec3 v) {
        return new UltimateRegras.Vec(v.f_82479_, v.f_82480_, v.f_82481_);
    }
}
