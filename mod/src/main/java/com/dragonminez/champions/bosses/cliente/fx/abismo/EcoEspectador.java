/*
 * Drives a client-side spectator camera that, while the boss fight is judged to be in progress,
 * follows one other player or shows a wide shot around the boss. comecar registers a plan supplier
 * with FightCamera and a hint painter with FightScreen. The END client tick refreshes the fighter
 * list, keeps or picks the target, folds mouse motion into orbit offsets and stores a frame
 * relative to an anchor, and plano turns that frame into a smoothed, blended camera plan on each
 * draw. Input handlers switch target, toggle the wide shot or release the camera into LIVRE mode,
 * and a network listener marks fallen players in CAIDOS. All state is static and shared by these
 * handlers.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.BossParteVisao;
import com.dragonminez.champions.bosses.fenda.RevelacaoDados;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bossfight.client.BossCena;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera de espectador do Eco: segue um lutador (ou mostra o plano geral da sala) enquanto a luta
 * segue em curso. Clicar troca o alvo, pular alterna o plano geral e andar solta a camera, que
 * volta sozinha depois de {@link #PARADO_S} segundos parada.
 *
 * <p>O quadro e calculado no tique por {@link EcoEnquadra} e guardado relativo a uma ancora; na
 * hora de desenhar ({@link #plano}) ele e suavizado e, numa troca de alvo, misturado com o ultimo
 * quadro mostrado durante {@link #PASSAGEM_S} segundos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EcoEspectador {

    /**
     * Static-only holder; no instance is ever created.
     */
    private EcoEspectador() {

    }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses/Cenas");

    /**
     * Identity key under which the camera plan is registered with FightCamera and later released;
     * its toString only returns a fixed label.
     */
    private static final Object DONO = new Object() {
        @Override
        public String toString() {
            return "eco:espectador";
        }
    };

    /**
     * Separate key for the hint painter on FightScreen, so the camera and the painter are
     * registered and released independently.
     */
    private static final Object DICA = new Object() {
        @Override
        public String toString() {
            return "eco:espectador:dica";
        }
    };

    /**
     * Mode constants: DESLIGADO means no camera, SEGUIR follows alvo, GERAL frames the fighters
     * and the boss, and LIVRE hands the view back to the player until PARADO_S seconds pass
     * without activity.
     */
    static final int PRIORIDADE = 57;
    static final int DESLIGADO = 0;
    static final int SEGUIR = 1;
    static final int GERAL = 2;
    static final int LIVRE = 3;

    /**
     * System property read by antiga(); when EcoEnquadra.antiga accepts its value, comecar does
     * nothing. ENTRA_S is the fade-in time given to each plan, PASSAGEM_S the length of the blend
     * after a target change, and CORTE_LONGE the distance above which passar cuts instead of
     * blending.
     */
    public static final String PROPRIEDADE = "dragonminez.bosses.ecoCamera";
    public static final double ENTRA_S = 0.8;
    public static final double PASSAGEM_S = 0.9;
    public static final double CORTE_LONGE = 60.0;

    /**
     * PARADO_S is the idle time in LIVRE before voltar runs; CAIDO_TROCA_S is the window during
     * which tique passes caido=true to manter; DICA_S and DICA_ACAO_S bound how long the controls
     * hint stays after the mode starts or after the last gesture.
     */
    public static final double PARADO_S = 5.0;
    public static final double CAIDO_TROCA_S = 1.5;
    public static final double DICA_S = 7.0;
    public static final double DICA_ACAO_S = 4.0;

    /**
     * Bounds for the mouse-driven orbit giro (degrees of yaw) and alturaExtra, the mouse idle time
     * before both decay, and the minimum gap in milliseconds between handled clicks.
     */
    public static final double GIRO_MAX = 150.0;
    public static final double ALTURA_MIN = -1.2;
    public static final double ALTURA_MAX = 8.0;
    public static final double VOLTA_GIRO_S = 4.0;
    public static final double CLIQUE_MS = 220.0;

    /**
     * Rates passed to EcoEnquadra.aproximar in plano for eye and focus smoothing.
     */
    static final double TAXA_OLHO = 2.6;
    static final double TAXA_FOCO = 4.0;

    /**
     * Delegates the property check to EcoEnquadra.antiga; a true result blocks comecar.
     */
    public static boolean antiga() {
        return EcoEnquadra.antiga(System.getProperty(PROPRIEDADE));
    }

    static boolean ligado() {
        return modo != DESLIGADO;
    }

    /**
     * Only SEGUIR and GERAL produce frames; LIVRE counts as ligado but not assistindo, so
     * atualizarPlano and plano return early in it.
     */
    static boolean assistindo() {
        return modo == SEGUIR || modo == GERAL;
    }

    /**
     * Every handler checks this first, so parar setting it to DESLIGADO silences them all.
     */
    private static int modo = DESLIGADO;

    /**
     * geralPedido records that the user asked for the wide shot, which stops tique from switching
     * back to SEGUIR on its own; alvo is the followed player's id string built in lutadores, and
     * alvoOnde its last anchor, handed to manter as a position hint.
     */
    private static boolean geralPedido;
    private static String alvo;
    private static String alvoNome = "";
    private static String avisoNome = "";
    private static double[] alvoOnde;
    /**
     * Nanosecond timestamps: desdeNs marks when the current mode began (fade-in and wide-shot
     * sway), acaoNs the last gesture, paradoNs the last activity seen in LIVRE, caidoDesdeNs when
     * the target was first seen fallen (0 means not fallen), avisoNs when a lost-target notice
     * began. ultimoCliqueMs is in wall-clock milliseconds.
     */
    private static long desdeNs;
    private static long acaoNs;
    private static long paradoNs;
    private static long caidoDesdeNs;
    private static long avisoNs;
    private static long ultimoCliqueMs;
    private static long mouseNs;
    /**
     * giro and alturaExtra are user offsets built from mouse motion; yawAntes and pitchAntes hold
     * the last seen rotation used to measure that motion, and pulavaAntes the last jump flag for
     * edge detection.
     */
    private static double giro;
    private static double alturaExtra;
    private static float yawAntes;
    private static float pitchAntes;
    private static boolean pulavaAntes;

    /**
     * Frame from the last tick: the anchor position plus eye and focus offsets relative to it.
     * Keeping offsets lets plano re-add them to an interpolated anchor on each draw.
     */
    private static double[] ancoraTique;
    private static double[] olhoRel;
    private static double[] focoRel;

    /**
     * Smoothed offsets kept by plano; setting them to null restarts smoothing. ancoraId is the
     * entity id of a followed body, or -1 in the wide shot, where the anchor is the boss base.
     */
    private static double[] olhoRelS;
    private static double[] focoRelS;
    private static int ancoraId = -1;

    /**
     * deOlho and deFoco are where a blend starts, copied by passar from ultimoOlho and ultimoFoco,
     * the last drawn eye and focus; passagemNs 0 means no blend is running.
     */
    private static double[] deOlho;
    private static double[] deFoco;
    private static double[] ultimoOlho;
    private static double[] ultimoFoco;
    private static long passagemNs;

    /**
     * quadroNs is the previous draw time used for dt; corte goes into every plan and is
     * incremented on each hard cut.
     */
    private static long quadroNs;
    private static int corte = 900;

    /**
     * Lets callers hide the local player's own body while a frame is shown; always false in LIVRE
     * and DESLIGADO.
     */
    public static boolean escondeCorpo(int idEntidade) {
        if (modo != SEGUIR && modo != GERAL) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == idEntidade;
    }

    /**
     * If reading the user config throws, the camera is treated as enabled.
     */
    private static boolean cameraLigada() {
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException ignorado) {
            return true;
        }
    }

    /**
     * Does nothing unless the property, config, local player, dimension and scene checks all pass.
     * It resets frame state, seeds the previous rotation so the first tick sees no mouse motion,
     * builds the fighter list and asks manter for a start target near the boss base; with none it
     * falls back to GERAL. Only then are the plan supplier and hint painter registered.
     */
    static void comecar() {
        if (antiga() || !cameraLigada()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null || !AbismoCliente.naDimensao() || VoltaCena.ativa() || EcoCena.naDerrota()) {
            return;
        }

        zerarPlano();

        alvo = null;
        alvoOnde = null;
        giro = 0;
        alturaExtra = 0;
        geralPedido = false;
        yawAntes = minecraft.f_91074_.m_146908_();
        pitchAntes = minecraft.f_91074_.m_146909_();
        modo = SEGUIR;
        desdeNs = acaoNs = System.nanoTime();

        lutadores(minecraft);

        double[] base = bossBase();
        alvo = EcoEnquadra.manter(LUTADORES, null, base, false);
        if (alvo == null) {
            modo = GERAL;
        }

        atualizarNome();

        // The supplier calls plano with the partial tick whenever FightCamera asks for a plan.
        FightCamera.directVisualOnly(DONO, PRIORIDADE, (tempo, parcial) -> plano(parcial));
        FightScreen.paint(DICA, 630, PINTOR);

        LOG.info("[Cenas] Eco: c\u00e2mera de espectador ({}, {} lutador(es) \u00e0 vista)",
                modo == SEGUIR ? "seguindo " + alvoNome : "plano geral", LUTADORES.size());
    }

    /**
     * Returns at once when already off. Releases both registrations and clears frame state;
     * geralPedido and CAIDOS are left as they are.
     */
    static void parar() {
        if (modo == DESLIGADO) {
            return;
        }

        modo = DESLIGADO;
        FightCamera.release(DONO);
        FightScreen.release(DICA);
        zerarPlano();
        alvo = null;
        LOG.info("[Cenas] Eco: c\u00e2mera de espectador encerrada");
    }

    /**
     * Drops every stored frame, smoothed offset and blend source, so plano returns null until a
     * tick has produced a new frame.
     */
    private static void zerarPlano() {
        focoRelS = null;
        olhoRelS = null;
        focoRel = null;
        olhoRel = null;
        ancoraTique = null;
        ultimoFoco = null;
        ultimoOlho = null;
        deFoco = null;
        deOlho = null;
        ancoraId = -1;
        passagemNs = 0;
        quadroNs = 0;
    }

    /**
     * Releasing the camera returns the view to the player, and paradoNs starts the PARADO_S
     * countdown checked in tique.
     */
    private static void livre() {
        modo = LIVRE;
        paradoNs = acaoNs = System.nanoTime();

        FightCamera.release(DONO);
    }

    /**
     * Re-reads the rotation so looking around in LIVRE is not counted as orbit input, resets
     * offsets, and picks GERAL if the user asked for it or there is no target, else SEGUIR. The
     * plan supplier is registered again because livre released it.
     */
    private static void voltar() {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ != null) {
            yawAntes = minecraft.f_91074_.m_146908_();
            pitchAntes = minecraft.f_91074_.m_146909_();
        }

        zerarPlano();
        giro = 0;
        alturaExtra = 0;
        modo = geralPedido || alvo == null ? GERAL : SEGUIR;
        desdeNs = acaoNs = System.nanoTime();

        FightCamera.directVisualOnly(DONO, PRIORIDADE, (tempo, parcial) -> plano(parcial));
    }

    /**
     * Starts a blend from the last drawn frame to a freshly computed one: the source is saved
     * before atualizarPlano runs, smoothing restarts, and the new frame is computed at once. If
     * the new eye is more than CORTE_LONGE away, for example 75 units, the source is dropped and
     * corte is bumped, so the change is a cut instead of a slide.
     */
    private static void passar() {
        deOlho = ultimoOlho;
        deFoco = ultimoFoco;
        passagemNs = System.nanoTime();
        focoRelS = null;
        olhoRelS = null;
        acaoNs = passagemNs;

        atualizarPlano(Minecraft.m_91087_());

        if (deOlho != null && olhoRel != null && ancoraTique != null) {
            double[] destino = {
                    ancoraTique[0] + olhoRel[0],
                    ancoraTique[1] + olhoRel[1],
                    ancoraTique[2] + olhoRel[2],
            };

            // Destino longe demais: corta em vez de deslizar
            if (CameraSegura.distancia(deOlho, destino) > CORTE_LONGE) {
                deFoco = null;
                deOlho = null;
                corte++;
            }
        }
    }

    /**
     * Cycles the target among current fighters in list order, which lutadores sorts by name; from
     * GERAL the current target passed is null. A null result changes nothing; otherwise it forces
     * SEGUIR, clears the wide-shot request, offsets and fallen timer, and blends to the new
     * target.
     */
    private static void trocarAlvo(int sentido) {
        List<String> ids = new ArrayList<>();
        for (EcoEnquadra.Lutador lutador : LUTADORES) {
            ids.add(lutador.id());
        }

        String novo = EcoEnquadra.trocar(ids, modo == GERAL ? null : alvo, sentido);

        if (novo == null) {
            return;
        }

        alvo = novo;
        geralPedido = false;
        modo = SEGUIR;
        giro = 0;
        alturaExtra = 0;
        caidoDesdeNs = 0;

        atualizarNome();
        passar();
    }

    /**
     * Leaving GERAL needs at least one fighter; if no target is kept, manter picks one near the
     * boss, and if that fails too the mode stays GERAL. In GERAL with no fighters the else branch
     * runs and just sets geralPedido again. Either way offsets reset and passar blends.
     */
    private static void alternarGeral() {
        if (modo == GERAL && !LUTADORES.isEmpty()) {
            geralPedido = false;

            if (alvo == null) {
                alvo = EcoEnquadra.manter(LUTADORES, null, bossBase(), false);
            }

            modo = alvo == null ? GERAL : SEGUIR;
        } else {
            geralPedido = true;
            modo = GERAL;
        }

        giro = 0;
        alturaExtra = 0;

        atualizarNome();
        passar();
    }

    /**
     * LUTADORES and CORPOS are rebuilt together and keyed by the same id strings; CAIDOS maps an
     * entity id to an expiry in wall-clock milliseconds, written by fx and read by lutadores.
     */
    private static final List<EcoEnquadra.Lutador> LUTADORES = new ArrayList<>();
    private static final Map<String, AbstractClientPlayer> CORPOS = new HashMap<>();
    private static final Map<Integer, Long> CAIDOS = new ConcurrentHashMap<>();

    /**
     * Rebuilds the fighter list from other players, skipping the local player and any for which
     * m_5833_ is true, m_6084_ is false or m_213877_ is true. Expired CAIDOS entries are purged
     * first, so a fighter counts as fallen only while its expiry is still ahead. Sorting by
     * profile name, ignoring case, gives trocarAlvo a stable order between ticks.
     */
    private static void lutadores(Minecraft minecraft) {
        LUTADORES.clear();
        CORPOS.clear();

        if (minecraft.f_91073_ == null) {
            return;
        }

        long agora = System.currentTimeMillis();
        CAIDOS.values().removeIf(fim -> fim < agora);

        List<AbstractClientPlayer> vistos = new ArrayList<>();
        for (AbstractClientPlayer jogador : minecraft.f_91073_.m_6907_()) {
            if (jogador == minecraft.f_91074_) {
                continue;
            }

            if (jogador.m_5833_() || !jogador.m_6084_() || jogador.m_213877_()) {
                continue;
            }

            vistos.add(jogador);
        }

        vistos.sort((esquerda, direita) ->
                esquerda.m_36316_().getName().compareToIgnoreCase(direita.m_36316_().getName()));

        for (AbstractClientPlayer jogador : vistos) {
            String id = jogador.m_20148_().toString();
            LUTADORES.add(new EcoEnquadra.Lutador(
                    id,
                    new double[]{jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_()},
                    CAIDOS.containsKey(jogador.m_19879_())));
            CORPOS.put(id, jogador);
        }
    }

    private static Palco palco() {
        return ChegadaCena.palcoDaSala();
    }

    /**
     * Null when there is no palco, the body id is negative, or there is no world.
     */
    private static Entity corpoDoBoss() {
        Palco palco = palco();

        Minecraft minecraft = Minecraft.m_91087_();

        return palco != null && palco.corpoId >= 0 && minecraft.f_91073_ != null
                ? minecraft.f_91073_.m_6815_(palco.corpoId)
                : null;
    }

    /**
     * Falls back in order to the boss body position, a copy of palco.corpo, the local player's
     * position, then the origin.
     */
    private static double[] bossBase() {
        Entity corpo = corpoDoBoss();

        if (corpo != null) {
            return new double[]{corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_()};
        }

        Palco palco = palco();
        if (palco != null) {
            return palco.corpo.clone();
        }

        LocalPlayer local = Minecraft.m_91087_().f_91074_;

        return local == null
                ? new double[]{0, 0, 0}
                : new double[]{local.m_20185_(), local.m_20186_(), local.m_20189_()};
    }

    /**
     * With reveal data the top and width come from RevelacaoPlanos.Medidas and the face height
     * from the data; without it the top is at least 2.0 and the width at least 1.0, so a missing
     * body of size 0 still gives a 2.0 by 1.0 target. Errors while loading the data are swallowed
     * and treated as no data.
     */
    private static EcoEnquadra.Boss boss() {
        Palco palco = palco();
        Entity corpo = corpoDoBoss();

        double alturaCorpo = corpo == null ? 0.0 : corpo.m_20206_();
        double larguraCorpo = corpo == null ? 0.0 : corpo.m_20205_();
        RevelacaoDados dados = null;

        if (palco != null) {
            try {
                dados = ChegadaCena.dadosDe(palco.boss);
            } catch (RuntimeException | LinkageError ignorado) {
            }
        }

        double rosto = Double.NaN;
        double topo;
        double largura;

        if (dados != null) {
            RevelacaoPlanos.Medidas medidas = RevelacaoPlanos.Medidas.de(dados, alturaCorpo, larguraCorpo);
            rosto = dados.rosto;
            topo = medidas.topo();
            largura = medidas.largura();
        } else {
            topo = Math.max(alturaCorpo, 2.0);
            largura = Math.max(larguraCorpo, 1.0);
        }

        return new EcoEnquadra.Boss(bossBase(), EcoCena.miraAcima(rosto, alturaCorpo), topo, largura);
    }

    /**
     * Aspect is the ratio of the two window values, for example 1920 over 1080 gives about 1.778;
     * a zero divisor falls back to 16/9.
     */
    private static EcoEnquadra.Lente lente(Minecraft minecraft) {
        double aspecto = minecraft.m_91268_().m_85442_() > 0
                ? (double) minecraft.m_91268_().m_85441_() / minecraft.m_91268_().m_85442_()
                : 16.0 / 9.0;

        return new EcoEnquadra.Lente(minecraft.f_91066_.m_231837_().m_231551_(), aspecto);
    }

    /**
     * Cache for lutaEmCurso: the last raw state string and the answer computed for it.
     */
    private static String estadoLido;
    private static boolean emCurso = true;

    /**
     * No state received yet counts as in progress. Otherwise it parses the state, takes the event
     * id from channel 2 when it can, and matches events by that id, or by category universal when
     * no id is known; the last match wins. With no match or a parse error the answer is true; with
     * a match it is what EcoEnquadra.emCurso returns for that event's phase and end reason.
     */
    private static boolean lutaEmCurso() {
        String bruto = BossesCliente.ultimo(0);

        if (bruto == null) {
            return true;
        }

        // Mesmo texto recebido: reaproveita o resultado anterior
        if (bruto == estadoLido) {
            // The check above compares references, so an equal string in a new object is parsed
            // again.
            return emCurso;
        }

        estadoLido = bruto;

        try {
            Estado estado = BossesRede.ler(bruto, Estado.class);

            String eventoId = null;

            try {
                BossParteVisao parte = BossesRede.ler(BossesCliente.ultimo(2), BossParteVisao.class);
                if (parte != null) {
                    eventoId = parte.eventoId;
                }
            } catch (RuntimeException ignorado) {
            }

            boolean achou = false;
            boolean encerrada = true;

            if (estado != null && estado.eventos != null) {
                for (Evento evento : estado.eventos) {
                    if (evento == null) {
                        continue;
                    }

                    boolean nossa = eventoId != null && !eventoId.isEmpty()
                            ? eventoId.equals(evento.id)
                            : "universal".equals(evento.categoria);

                    if (nossa) {
                        achou = true;
                        encerrada = EcoEnquadra.emCurso(evento.fase, evento.motivoFim);
                    }
                }
            }

            emCurso = !achou || encerrada;
        } catch (RuntimeException ignorado) {
            emCurso = true;
        }

        return emCurso;
    }

    /**
     * Minimal shapes for BossesRede.ler; only the fields read here are declared.
     */
    private static final class Estado {
        List<Evento> eventos;
    }

    private static final class Evento {
        String id;
        String categoria;
        String fase;
        String motivoFim;
    }

    /**
     * Reads CORPOS, so it gives an empty name unless lutadores has already put the target's body
     * there.
     */
    private static void atualizarNome() {
        AbstractClientPlayer corpo = alvo == null ? null : CORPOS.get(alvo);
        alvoNome = corpo == null ? "" : corpo.m_36316_().getName();
    }

    /**
     * Runs once per client tick at END. Any failed condition, including the fight no longer being
     * in progress, stops the camera. In LIVRE it only watches for activity and returns to watching
     * after PARADO_S idle seconds while ChegadaCena.sessao() is null. Otherwise it updates the
     * target, folds mouse motion into giro and alturaExtra, and recomputes the frame.
     */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (modo == DESLIGADO) {
            return;
        }

        LocalPlayer local = minecraft.f_91074_;

        if (local == null || minecraft.f_91073_ == null || !AbismoCliente.naDimensao()
                || VoltaCena.ativa() || EcoCena.naDerrota() || !EcoCena.eco() || !lutaEmCurso()) {
            parar();
            return;
        }

        lutadores(minecraft);
        long agora = System.nanoTime();

        if (modo == LIVRE) {
            // A yaw or pitch change above 0.6 degrees, or f_91080_ being set, counts as activity
            // and restarts the idle countdown.
            boolean mexeu = Math.abs(Mth.m_14177_(local.m_146908_() - yawAntes)) > 0.6F
                    || Math.abs(local.m_146909_() - pitchAntes) > 0.6F
                    || minecraft.f_91080_ != null;

            if (mexeu) {
                paradoNs = agora;
            }

            yawAntes = local.m_146908_();
            pitchAntes = local.m_146909_();

            if ((agora - paradoNs) / 1e9 >= PARADO_S && ChegadaCena.sessao() == null) {
                voltar();
            }

            return;
        }

        // When the followed fighter is fallen, caido is true for CAIDO_TROCA_S seconds from first
        // sight and false after, so a fall seen at 0 s gives true until 1.5 s; manter chooses the
        // next target from this flag and the last anchor.
        if (modo == SEGUIR) {
            EcoEnquadra.Lutador atual = null;
            for (EcoEnquadra.Lutador lutador : LUTADORES) {
                if (lutador.id().equals(alvo)) {
                    atual = lutador;
                }
            }

            if (atual == null || !atual.caido()) {
                caidoDesdeNs = 0;
            } else if (caidoDesdeNs == 0) {
                caidoDesdeNs = agora;
            }

            boolean caido = caidoDesdeNs != 0 && (agora - caidoDesdeNs) / 1e9 < CAIDO_TROCA_S;

            String proximo = EcoEnquadra.manter(LUTADORES, alvo, alvoOnde, caido);

            // No fighter kept: drop to the wide shot.
            if (proximo == null) {
                modo = GERAL;
                atualizarNome();
                passar();
            } else if (!proximo.equals(alvo)) {
                String perdido = alvoNome;
                alvo = proximo;
                giro = 0;
                alturaExtra = 0;
                caidoDesdeNs = 0;

                atualizarNome();

                if (!perdido.isEmpty()) {
                    avisoNome = perdido;
                    avisoNs = agora;
                }

                passar();
            }
        } else if (!geralPedido && !LUTADORES.isEmpty()) {
            alvo = EcoEnquadra.manter(LUTADORES, null, bossBase(), false);

            if (alvo != null) {
                modo = SEGUIR;
                atualizarNome();
                passar();
            }
        }

        // Mouse motion becomes orbit input only while f_91080_ is null. Yaw change adds straight
        // to giro, bounded by GIRO_MAX; pitch adds 0.08 per degree to alturaExtra, so a 10 degree
        // change adds 0.8 within ALTURA_MIN and ALTURA_MAX.
        if (minecraft.f_91080_ == null) {
            float girou = Mth.m_14177_(local.m_146908_() - yawAntes);
            float subiu = local.m_146909_() - pitchAntes;

            if (Math.abs(girou) + Math.abs(subiu) > 0.25F) {
                mouseNs = agora;
            }

            giro = Mth.m_14008_(giro + girou, -GIRO_MAX, GIRO_MAX);
            alturaExtra = Mth.m_14008_(alturaExtra + subiu * 0.08, ALTURA_MIN, ALTURA_MAX);
        }

        // Updated even while f_91080_ is set, so motion made then is never applied later.
        yawAntes = local.m_146908_();
        pitchAntes = local.m_146909_();

        // Mouse parado: o giro e a altura extra voltam aos poucos a zero
        if ((agora - mouseNs) / 1e9 > VOLTA_GIRO_S) {
            // Each tick multiplies both offsets by e^-0.03, about 0.970; after 100 ticks, 5 s at
            // 20 ticks per second, about 5% of the offset remains.
            double volta = Math.exp(-0.03);
            giro *= volta;
            alturaExtra *= volta;
        }

        atualizarPlano(minecraft);
    }

    /**
     * Following: the anchor is the target body, the focus 1.3 above its feet, and alvoOnde and
     * ancoraId are updated. Wide shot: the anchor is the boss base, the focus its aim point, and
     * framing uses every fighter's feet, the room center and a sway. EcoEnquadra.seguro then
     * adjusts eye and focus against the world; on null or an exception the previous frame stays as
     * it was.
     */
    private static void atualizarPlano(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || !assistindo()) {
            return;
        }

        EcoEnquadra.Boss boss = boss();
        EcoEnquadra.Lente lente = lente(minecraft);
        double[] ancora;
        EcoEnquadra.Quadro quadro;
        double[] foco;

        if (modo == SEGUIR && alvo != null && CORPOS.containsKey(alvo)) {
            AbstractClientPlayer corpo = CORPOS.get(alvo);
            ancora = new double[]{corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_()};
            alvoOnde = ancora;
            ancoraId = corpo.m_19879_();

            quadro = EcoEnquadra.seguir(ancora, boss, lente, giro, alturaExtra);
            foco = new double[]{ancora[0], ancora[1] + 1.3, ancora[2]};
        } else {
            List<double[]> pes = new ArrayList<>();
            for (EcoEnquadra.Lutador lutador : LUTADORES) {
                pes.add(lutador.pes());
            }

            Palco palco = palco();
            // The room center is palco.dP negated on x and z with y 0, or null without a palco.
            // The sway below reaches 18 degrees 12.5 s into the mode and is back at 0 at 25 s; it
            // is added to giro.
            double[] centro = palco == null ? null : new double[]{-palco.dP[0], 0.0, -palco.dP[2]};
            // Plano geral oscila 18 graus para cada lado num ciclo de 50 s
            double rotacao = 18.0 * Math.sin(2.0 * Math.PI * ((System.nanoTime() - desdeNs) / 1e9) / 50.0);

            ancora = boss.base();
            ancoraId = -1;
            quadro = EcoEnquadra.geral(pes, boss, centro, lente, giro + rotacao);
            foco = boss.miraNoMundo();
        }

        // gira tells seguro whether the frame follows a body.
        boolean gira = ancoraId >= 0;
        double[][] olhoFoco;

        try {
            olhoFoco = EcoEnquadra.seguro(new CenasCamera.MundoCliente(minecraft.f_91073_, minecraft.f_91073_),
                    quadro, foco, gira);
        } catch (RuntimeException ignorado) {
            olhoFoco = null;
        }

        if (olhoFoco == null) {
            return;
        }

        // Offsets are stored relative to the anchor so plano can move them with the interpolated
        // body.
        ancoraTique = ancora;
        olhoRel = new double[]{olhoFoco[0][0] - ancora[0], olhoFoco[0][1] - ancora[1], olhoFoco[0][2] - ancora[2]};
        focoRel = new double[]{olhoFoco[1][0] - ancora[0], olhoFoco[1][1] - ancora[1], olhoFoco[1][2] - ancora[2]};
    }

    /**
     * dt is real time since the last draw, capped at 0.1 s and 0 on the first draw. For a followed
     * body the anchor is its position at the partial tick; the stored offsets are smoothed toward
     * the tick values and re-added. During a blend eye and focus are mixed from the saved source
     * with the weight from EcoEnquadra.passagem until it reaches 1.
     */
    private static FightCamera.Plan plano(float parcial) {
        if (!assistindo() || olhoRel == null || ancoraTique == null) {
            return null;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return null;
        }

        long agora = System.nanoTime();
        double dt = quadroNs == 0 ? 0.0 : Math.min(0.1, (agora - quadroNs) / 1e9);
        quadroNs = agora;

        double[] ancora = ancoraTique;
        if (ancoraId >= 0) {
            Entity corpo = minecraft.f_91073_.m_6815_(ancoraId);
            if (corpo != null) {
                Vec3 pos = corpo.m_20318_(parcial);
                ancora = new double[]{pos.f_82479_, pos.f_82480_, pos.f_82481_};
            }
        }

        olhoRelS = EcoEnquadra.aproximar(olhoRelS, olhoRel, TAXA_OLHO, dt);
        focoRelS = EcoEnquadra.aproximar(focoRelS, focoRel, TAXA_FOCO, dt);

        double[] olho = {ancora[0] + olhoRelS[0], ancora[1] + olhoRelS[1], ancora[2] + olhoRelS[2]};
        double[] foco = {ancora[0] + focoRelS[0], ancora[1] + focoRelS[1], ancora[2] + focoRelS[2]};

        if (passagemNs != 0) {
            double k = EcoEnquadra.passagem((agora - passagemNs) / 1e9, PASSAGEM_S);

            if (deOlho != null && deFoco != null && k < 1.0) {
                olho = EcoEnquadra.mistura(deOlho, olho, k);
                foco = EcoEnquadra.mistura(deFoco, foco, k);
            }

            if (k >= 1.0) {
                passagemNs = 0;
            }
        }

        // guardaDoQuadro checks the eye against the world. If the smoothed eye fails, the raw tick
        // eye is tried and, when it passes, smoothing snaps to it and any blend ends. If neither
        // passes, the last drawn eye is reused, and with none the plan is null. An exception here
        // leaves the eye as computed.
        try {
            CenasCamera.MundoCliente mundo = new CenasCamera.MundoCliente(minecraft.f_91073_, minecraft.f_91073_);
            double[] guardado = EcoEnquadra.guardaDoQuadro(mundo, olho);

            if (guardado == null) {
                guardado = EcoEnquadra.guardaDoQuadro(mundo, new double[]{
                        ancoraTique[0] + olhoRel[0],
                        ancoraTique[1] + olhoRel[1],
                        ancoraTique[2] + olhoRel[2],
                });

                if (guardado != null) {
                    olhoRelS = olhoRel.clone();
                    passagemNs = 0;
                }
            }

            if (guardado != null) {
                olho = guardado;
            } else if (ultimoOlho != null) {
                olho = ultimoOlho;
            } else {
                return null;
            }
        } catch (RuntimeException ignorado) {
        }

        // Saved for passar, which starts the next blend from these.
        ultimoOlho = olho;
        ultimoFoco = foco;

        // Fade-in from 0 to 1 over ENTRA_S; 0.4 s into the mode gives 0.5.
        float entrada = (float) Math.min(1.0, (agora - desdeNs) / 1e9 / ENTRA_S);

        return new FightCamera.Plan(new Vec3(olho[0], olho[1], olho[2]), new Vec3(foco[0], foco[1], foco[2]),
                1f, corte, entrada, 0f);
    }

    /**
     * Handles attack and use clicks while the camera is on and f_91080_ is null, even when already
     * canceled. Both are canceled without a swing so the click never acts on the world. Clicks
     * within CLIQUE_MS of the last handled one are dropped; in LIVRE a click returns to watching,
     * otherwise attack passes +1 and use -1 to trocarAlvo.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void clique(InputEvent.InteractionKeyMappingTriggered evento) {
        if (modo == DESLIGADO || !AbismoCliente.naDimensao() || Minecraft.m_91087_().f_91080_ != null) {
            return;
        }

        if (!evento.isAttack() && !evento.isUseItem()) {
            return;
        }

        evento.setCanceled(true);
        evento.setSwingHand(false);

        long agora = System.currentTimeMillis();

        if (agora - ultimoCliqueMs < CLIQUE_MS) {
            return;
        }

        ultimoCliqueMs = agora;

        if (modo == LIVRE) {
            voltar();
            return;
        }

        trocarAlvo(evento.isAttack() ? 1 : -1);
    }

    /**
     * Nonzero f_108567_ or f_108566_, or f_108573_, counts as movement and releases the camera; in
     * LIVRE movement or the jump flag only restarts the idle countdown. While watching, the jump
     * flag is cleared so the player stays put, and only its rising edge toggles the wide shot, so
     * holding it toggles once.
     */
    @SubscribeEvent
    public static void entrada(MovementInputUpdateEvent evento) {
        if (modo == DESLIGADO) {
            return;
        }

        Input input = evento.getInput();

        boolean moveu = input.f_108567_ != 0 || input.f_108566_ != 0 || input.f_108573_;

        if (modo == LIVRE) {
            if (moveu || input.f_108572_) {
                paradoNs = System.nanoTime();
            }
            pulavaAntes = input.f_108572_;
            return;
        }

        if (moveu) {
            livre();
            pulavaAntes = input.f_108572_;
            return;
        }

        boolean pediu = input.f_108572_ && !pulavaAntes;
        pulavaAntes = input.f_108572_;
        input.f_108572_ = false;

        if (pediu) {
            alternarGeral();
        }
    }

    private static boolean assinou;

    /**
     * CAIDOS is cleared on each login, but the channel 3 listener is registered only on the first,
     * so it never runs twice per message.
     */
    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn evento) {
        CAIDOS.clear();
        if (assinou) {
            return;
        }

        assinou = true;

        BossesCliente.aoReceber(3, EcoEspectador::fx);
    }

    /**
     * Stops the camera and clears caches so a later session starts with no fallen marks and the
     * fight assumed in progress.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        parar();
        CAIDOS.clear();
        estadoLido = null;
        emCurso = true;
    }

    /**
     * The substring check skips parsing for unrelated payloads. An fx of exactly caido marks the
     * entity id in extra as fallen until now plus max(1000, duracaoMs) plus 1500 ms, so 500 ms
     * gives 2500 ms and 3000 ms gives 4500 ms; any other fx starting with caido clears the mark.
     * Unparsable data or a non-numeric extra is ignored.
     */
    private static void fx(String dados) {
        if (dados == null || !dados.contains("caido")) {
            return;
        }

        BossFxVisao vis;

        try {
            vis = BossesRede.ler(dados, BossFxVisao.class);
        } catch (RuntimeException ruim) {
            return;
        }

        if (vis == null || vis.fx == null || !vis.fx.startsWith("caido")) {
            return;
        }

        int id;

        try {
            id = Integer.parseInt(vis.extra);
        } catch (NumberFormatException ignorado) {
            return;
        }

        if ("caido".equals(vis.fx)) {
            CAIDOS.put(id, System.currentTimeMillis() + Math.max(1000L, vis.duracaoMs)
                    + 1500L);
        } else {
            CAIDOS.remove(id);
        }
    }

    /**
     * Draws the on-screen hints while the camera is on and BossCena.auditCena() is empty, or when
     * that query throws.
     */
    private static final FightScreen.Painter PINTOR = new FightScreen.Painter() {
        @Override
        public boolean active(float parcial) {
            if (modo == DESLIGADO) {
                return false;
            }

            try {
                return BossCena.auditCena().isEmpty();
            } catch (RuntimeException | LinkageError ruim) {
                return true;
            }
        }

        // The mode line uses alfa, ChegadaLinha.ss over 0.2 to 0.7 s of mode time. The lost-target
        // notice shows for 2.5 s at 0.85 times one minus ss over 2.0 to 2.5 s. Outside LIVRE the
        // controls line follows mode time while it is under DICA_S, then time since the last
        // gesture against DICA_ACAO_S, through ss over the last 0.8 s of that window; below 0.02
        // it is not drawn.
        @Override
        public void paint(GuiGraphics graphics, float parcial, int largura, int altura) {
            Minecraft minecraft = Minecraft.m_91087_();
            long agora = System.nanoTime();
            double noModo = (agora - desdeNs) / 1e9;
            double noGesto = (agora - acaoNs) / 1e9;

            float alfa = (float) ChegadaLinha.ss(0.2, 0.7, noModo);

            Component dica;

            if (modo == LIVRE) {
                dica = FightScreen.text("bosses.cenas.eco.livre", FightScreen.key(minecraft.f_91066_.f_92096_));
            } else if (modo == SEGUIR && !alvoNome.isEmpty()) {
                dica = FightScreen.text("bosses.cenas.eco.seguindo", alvoNome);
            } else {
                dica = FightScreen.text(LUTADORES.isEmpty() ? "bosses.cenas.eco.ninguem" : "bosses.cenas.eco.geral");
            }

            FightScreen.label(graphics, dica, largura * 0.5f, altura - 82f,
                    FightScreen.fit(dica, 1.1f, largura * 0.70f), 0xE2DAFF, 0x0B0716, 0.9f * alfa);

            double doAviso = (agora - avisoNs) / 1e9;

            if (avisoNs != 0 && doAviso < 2.5 && !avisoNome.isEmpty()) {
                Component caiu = FightScreen.text("bosses.cenas.eco.caiu", avisoNome);
                float sumir = (float) (0.85 * (1.0 - ChegadaLinha.ss(2.0, 2.5, doAviso)));

                FightScreen.label(graphics, caiu, largura * 0.5f, altura - 133f,
                        FightScreen.fit(caiu, 0.9f, largura * 0.70f), 0xC9B8FF, 0x0B0716, sumir);
            }

            if (modo == LIVRE) {
                return;
            }

            boolean cartao = noModo < DICA_S;
            float dosControles = (float) (alfa
                    * ChegadaLinha.ss(-0.8, 0.0, cartao ? DICA_S - noModo : DICA_ACAO_S - noGesto)
                    * 0.85);

            if (dosControles > 0.02f) {
                Component controles = FightScreen.text("bosses.cenas.eco.controles",
                        FightScreen.key(minecraft.f_91066_.f_92096_),
                        FightScreen.key(minecraft.f_91066_.f_92095_),
                        FightScreen.key(minecraft.f_91066_.f_92089_));

                FightScreen.label(graphics, controles, largura * 0.5f, altura - 120f,
                        FightScreen.fit(controles, 0.9f, largura * 0.86f), 0xC9B8FF, 0x0B0716,
                        dosControles);
            }
        }
    };
}
