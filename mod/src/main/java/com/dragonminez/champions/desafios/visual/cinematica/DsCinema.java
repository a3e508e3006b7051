/*
 * Drives a client-side challenge cutscene from the shared state: each state update may start,
 * restart or end a scene; a client tick advances its clock, fires timeline events in order and
 * handles the skip key; and a camera plan plus a screen painter read the same static fields to
 * frame the shot and draw overlays. All scene state is static and shared by the tick, render and
 * event handlers, so comecar must run before tick, plano or pintar have anything to work with, and
 * terminar resets it. A "palco" window can pause the scene clock while the world is still loading
 * after a teleport. When the HUD does not draw the palco in a frame, it is drawn at the end of the
 * frame.
 */
package com.dragonminez.champions.desafios.visual.cinematica;

import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.cliente.DsHud;
import com.dragonminez.champions.desafios.comum.DsCores;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.conteudo.entidade.CristalBastiaoEntity;
import com.dragonminez.champions.desafios.visual.fx.DsCorpoChefe;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsFendaMundo;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;
import com.dragonminez.champions.desafios.visual.fx.DsMarcadores;
import com.dragonminez.champions.desafios.visual.fx.DsOrcamento;
import com.dragonminez.champions.desafios.visual.fx.DsParticulas;
import com.dragonminez.champions.desafios.visual.fx.DsPortais;
import com.dragonminez.champions.desafios.visual.hud.DsTelaResultado;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Toca uma cena no {@link FightCamera} (dono {@link #DONO}, prioridade
 * {@link #PRIORIDADE}). Liga/desliga conforme o {@link DsEstado} carregado, dispara os eventos da
 * timeline e pula cenas com Shift.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsCinema {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private DsCinema() {}

    /**
     * Identity token passed to FightCamera.direct/release and FightAnimator.play/release, so the
     * camera and animation claims made here can be released as a group.
     */
    public static final Object DONO = new Object();
    /**
     * Priority passed to FightCamera.direct in comecar along with the plano supplier.
     */
    public static final int PRIORIDADE = 60;
    // --- estado da cena ativa ---
    private static DsCenas.Cena cena;
    /**
     * Short or full version of the scene, chosen from curta in comecar; it supplies the events,
     * camera plans and duration that every other method reads.
     */
    private static DsCenas.Versao ver;
    /**
     * Scene name; empty means no scene. Together with inicio it tells aoEstado whether a state
     * update is a new scene, and it is part of the skip key.
     */
    private static String id = "";
    /**
     * Long.MIN_VALUE marks that no scene is loaded.
     */
    private static long inicio = Long.MIN_VALUE; // inicioFase usado na identidade
    /**
     * curta picks the short version; pulada means skipped; acabou is set once the clock passes
     * duration + 2 ticks; shiftAntes is the skip key's state on the previous tick, used to react
     * only to a fresh press.
     */
    private static boolean curta, pulada, acabou, shiftAntes;
    /**
     * hold is subtracted in tempo, so each tick added here freezes the scene clock for one tick;
     * tick caps it at 60.
     */
    private static float hold, tUltimo = -1f; // hold: ticks em que o palco segurou a cena
    /**
     * Index of the next event in ver.eventos() to fire. The firing loop stops at the first event
     * whose time is still ahead, so events must be listed in time order.
     */
    private static int disparados;
    // referencial fixado no começo da cena
    private static Vec3 frente0 = new Vec3(0, 0, 1), jogador0 = Vec3.f_82478_, fenda0 = Vec3.f_82478_;
    /**
     * Level the reference frame belongs to; a different level in tick counts as a teleport.
     */
    private static Level mundo0;
    /**
     * Tick when the first teleport was seen; Long.MIN_VALUE means none yet. mundoPronto waits 3
     * ticks past it.
     */
    private static long tpVisto = Long.MIN_VALUE;
    /**
     * True only on ticks where hold grew; desenharPalco keeps the palco closed while it is set.
     */
    private static boolean palcoSegurando;
    /**
     * Default theme color, replaced on every active state update in aoEstado.
     */
    private static int corTema = 0x6F5BD6;
    /**
     * Scene time of the "fenda" event that showed the rift, or -1 when none is shown; tick passes
     * the elapsed seconds to DsFendaMundo.tempo.
     */
    private static float fendaDesde = -1f;

    /**
     * Stays true after a skip; it turns false only at the end of the timeline or when the scene is
     * cleared.
     */
    public static boolean ativa() {
        return cena != null && !acabou;
    }

    /** Cena ativa, não pulada, tomando a tela. */
    public static boolean tomandoTela() {
        return ativa() && !pulada && cena.toma();
    }

    /** Cena ativa e não pulada da morte do chefe. */
    public static boolean mostraMorte() {
        return ativa() && !pulada && "chefe_morte".equals(id);
    }

    /** Chamado pelo {@link DsCliente} a cada atualização de estado: liga/desliga a cena. */
    public static void aoEstado(DsEstado antes, DsEstado agora) {
        // An inactive state tears everything down, whatever scene is playing.
        if (!agora.ativa()) {
            terminar();
            return;
        }
        // A color of 0 or 0xFFFFFF counts as unset. In that case a rift run takes
        // DsCores.tema(tier) and any other run takes a fixed color.
        corTema =
                agora.corTema() != 0 && agora.corTema() != 0xFFFFFF
                        ? agora.corTema()
                        : agora.rift() ? DsCores.tema(agora.tier()) : 0x5FE3F0;
        // A null scene name is treated like an empty one.
        String alvo = agora.cena() == null ? "" : agora.cena();
        if (alvo.isEmpty()) {
            // With no scene named, the current scene keeps running while the phase is still
            // cinematic and ends once it is not.
            if (cena != null && !agora.fase().cinematica()) {
                terminar(); // a fase da cena acabou
            }
            return;
        }
        // Restarts when the name changes or when the same name arrives with a new phase start.
        // Repeated updates for the same scene and start do nothing.
        boolean mudou = !alvo.equals(id) || agora.inicioFase() != inicio;
        if (!mudou) return;
        comecar(alvo, agora);
    }

    private static void comecar(String alvo, DsEstado estado) {
        // An unknown scene name ends whatever was playing.
        DsCenas.Cena nova = DsCenas.cena(alvo);
        if (nova == null) {
            terminar();
            return;
        }
        // Same name with only a new start is a re-prime, which keeps the frozen reference frame
        // below.
        boolean mesma = cena != null && alvo.equals(id);
        Minecraft mc = Minecraft.m_91087_();
        cena = nova;
        id = alvo;
        inicio = estado.inicioFase();
        curta = estado.curta();
        ver = nova.versao(curta);
        // Looks up the skip key, so a scene already skipped for this run, name and start comes
        // back already skipped.
        pulada = CenaPulada.CHAVES.chavePulada(chavePulo(), Util.m_137550_());
        acabou = false;
        hold = 0;
        tUltimo = -1;
        disparados = 0;
        palcoSegurando = false;
        // Windows belong to the old timeline. With disparados reset, tick refires every event
        // whose time has already passed in one go.
        JANELAS.clear();
        DsOrcamento.novaCena();
        if (mc.f_91074_ != null && !mesma) { // re-prime (reload) mantém o referencial da cena
            float yaw = mc.f_91074_.m_146908_();
            // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            frente0 = new Vec3(
                    -Mth.m_14031_(yaw * (float) (Math.PI / 180)),
                    0,
                    Mth.m_14089_(yaw * (float) (Math.PI / 180)));
            jogador0 = mc.f_91074_.m_20182_();
            // fenda0 = jogador0 + 3 × frente0 + (0, 1.3, 0), fixed for the rest of the scene.
            fenda0 = jogador0.m_82549_(frente0.m_82490_(3.0)).m_82520_(0, 1.3, 0);
            mundo0 = mc.f_91073_;
            tpVisto = Long.MIN_VALUE;
        }
        // From here on the camera asks plano for a shot every frame until DONO is released.
        FightCamera.direct(DONO, PRIORIDADE, DsCinema::plano);
        // Current scene time, used as the zero point for the music delays below.
        float t0 = tempo(0);
        // as músicas da cena são agendadas já no começo, com atraso em segundos
        for (DsCenas.Evento evento : ver.eventos()) {
            if (!"musica".equals(evento.tipo())) continue;
            String sist = evento.s("sistema", "");
            // With sistema "ls" the event plays only outside a rift. Any other non-empty value
            // plays only in a rift. Empty plays in both.
            if (!sist.isEmpty() && sist.equals("ls") == estado.rift()) continue;
            // Delay in seconds: an event at tick 100 with the scene at tick 40 waits (100 − 40) /
            // 20 = 3 s. Events already in the past start at once.
            float permGrav = Math.max(0f, (evento.t() - t0) / 20f);
            DsMusicaCliente.tocarEm(evento.s("estado", ""), permGrav);
        }
    }

    /** Se a versão atual da cena, ainda tocando, tem evento de música. */
    public static boolean temMusica() {
        // A skipped or finished scene reports no music even when its version has some.
        if (cena == null || ver == null || acabou || pulada) return false;
        for (DsCenas.Evento e : ver.eventos()) if ("musica".equals(e.tipo())) return true;
        return false;
    }

    /** Chave de "já pulei" da cena atual da corrida (ver {@link CenaPulada}). */
    private static String chavePulo() {
        // Key has the form "ds:<run>:<id>:<inicio>", so the same scene in a later phase start gets
        // its own key.
        return "ds:" + DsCliente.corrida() + ":" + id + ":" + inicio;
    }

    public static void terminar() {
        // Returns early when nothing is loaded, so repeated calls do not release the camera and
        // animator again.
        if (cena == null && JANELAS.isEmpty()) return;
        cena = null;
        ver = null;
        id = "";
        inicio = Long.MIN_VALUE;
        JANELAS.clear();
        // Drops the camera and animation claims made under DONO. acabou and pulada are left as
        // they are until the next comecar resets them.
        FightCamera.release(DONO);
        FightAnimator.release(DONO);
        if (DsFendaMundo.ativa()) DsFendaMundo.esconder();
        fendaDesde = -1;
    }

    /**
     * Tempo da cena em ticks desde o {@code inicioFase}, com o tick parcial somado e o hold
     * descontado. Zero sem cena.
     */
    public static float tempo(float quadro) {
        if (cena == null) return 0;
        // Example: agora 1050, inicio 1000, quadro 0.5 and hold 10 give 40.5 ticks. Clamped at 0
        // when the state's start is still ahead.
        return Math.max(
                0f, DsCliente.agora() - inicio + quadro - hold);
    }

    /** Relógio da cena: segura o palco, dispara os eventos e trata o pulo. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at the end phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Called every tick, even with no scene; the flag is true only while a scene runs and has
        // not been skipped.
        DsTelaResultado.tentarAbrir(ativa() && !pulada);
        if (cena == null || mc.f_91074_ == null) return;
        float t = tempo(0);
        // TP (outro mundo ou mais de 8 blocos): reancora no ponto de chegada; a frente só é
        // refeita no primeiro TP visto
        if (mc.f_91073_ != mundo0
                || mc.f_91074_.m_20182_().m_82557_(jogador0) > 64.0) {
            // Entered when the level changed or the player is more than 8 blocks (squared distance
            // over 64) from jogador0. Only the first teleport records tpVisto and re-aims frente0.
            // Later ones just move the anchor, and fenda0 stays put.
            if (tpVisto == Long.MIN_VALUE) {
                tpVisto = DsCliente.agora();
                float yaw = mc.f_91074_.m_146908_();
                frente0 = new Vec3(
                        -Mth.m_14031_(yaw * (float) (Math.PI / 180)),
                        0,
                        Mth.m_14089_(yaw * (float) (Math.PI / 180)));
            }
            jogador0 = mc.f_91074_.m_20182_();
            mundo0 = mc.f_91073_;
        }
        // palco que segura: no fim dele a cena pausa (até 60 ticks) enquanto o mundo não está pronto
        Janela palco = janela("palco", t);
        palcoSegurando = false;
        // Holds when the palco event has "segura", the clock is in the last tick of its duration,
        // fewer than 60 ticks have been held and the world is not ready. Each held tick adds 1 to
        // hold, so the clock stays still for at most 3 s.
        if (palco != null
                && palco.ev().b("segura", false)
                && t >= palco.de() + palco.dur() - 1f
                && hold < 60f
                && !mundoPronto(mc)) {
            hold++;
            palcoSegurando = true;
        }
        // Recomputed because hold may just have grown.
        float agora = tempo(0);
        List<DsCenas.Evento> evs = ver.eventos();
        // Fires every event that is due, in list order. After a long pause or a restart several
        // fire in the same tick, each given the same current time.
        while (disparados < evs.size() && evs.get(disparados).t() <= agora) {
            disparar(evs.get(disparados++), agora);
        }
        // Elapsed rift time in seconds since the event's scheduled time.
        if (fendaDesde >= 0) DsFendaMundo.tempo((agora - fendaDesde) / 20f);
        // The same key shown in the skip hint.
        boolean shift = mc.f_91066_.f_92090_.m_90857_();
        // Reacts only to a fresh press. A negative pular() makes the scene unskippable; otherwise
        // skipping opens at that tick.
        if (shift && !shiftAntes && !pulada && cena.pular() >= 0 && agora >= cena.pular()) {
            pulada = true;
            long agoraMs = Util.m_137550_();
            // Remaining ticks × 50 ms: duration 300 at time 100.5 gives 199 ticks, which is 9950
            // ms.
            long restanteMs =
                    (long) Math.max(0, ver.duracao() - agora) * 50L;
            // Records the skip key with now + remaining time + 60 s, so a re-prime of this scene
            // during that span starts skipped.
            CenaPulada.CHAVES
                    .marcarChave(
                            chavePulo(),
                            agoraMs
                                    + restanteMs
                                    + 60000L,
                            agoraMs);
            DsCliente.pularCena();
            // The camera goes back at once unless the palco is on screen; otherwise the check
            // below releases it once the palco ends.
            if (janela("palco", agora) == null) FightCamera.release(DONO);
        }
        shiftAntes = shift;
        // pulada e sem palco na tela: devolve a câmera
        if (pulada && janela("palco", agora) == null) {
            // Repeated every tick after a skip, so the camera is released as soon as the palco
            // window (including its reveal) closes.
            FightCamera.release(DONO);
        }
        // Ends the timeline 2 ticks after its duration. cena is kept, so the painter can still
        // finish open windows for up to 20 more ticks.
        if (agora > ver.duracao() + 2 && !acabou) {
            acabou = true;
            FightCamera.release(DONO);
            if (DsFendaMundo.ativa()) DsFendaMundo.esconder();
        }
    }

    /**
     * O mundo após o TP está pronto? Passados 3 ticks do TP, o chunk do jogador precisa estar
     * carregado e a sua seção compilada (ou o jogador fora da altura do mundo).
     */
    private static boolean mundoPronto(Minecraft mc) {
        // Without a level or player the world is never ready, so the palco holds until the 60-tick
        // cap.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        // Not ready until a teleport was seen and at least 3 ticks have passed since.
        if (tpVisto == Long.MIN_VALUE || DsCliente.agora() - tpVisto < 3L) return false;
        BlockPos pos = mc.f_91074_.m_20183_();
        // Block coordinates shifted right by 4 give chunk coordinates, e.g. x = −17 gives chunk
        // −2.
        if (!mc.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        return mc.f_91073_.m_151562_(pos.m_123342_()) || mc.f_91060_.m_202430_(pos);
    }

    /**
     * Returns the first window of that type covering t. A palco with de 100, dur 40 and default
     * revela 6 covers 100 to 146.
     */
    private static Janela janela(String tipo, float t) {
        for (Janela j : JANELAS) {
            // o palco fica na tela também durante a revelação
            if (j.tipo().equals(tipo)
                    && t >= j.de()
                    && t
                            <= j.de()
                                    + j.dur()
                                    + (tipo.equals("palco") ? j.ev().f("revela", 6f) : 0f))
                return j;
        }
        return null;
    }

    /**
     * Runs one timeline event; t is unused here, and positional events read their anchors with a
     * full partial tick.
     */
    private static void disparar(DsCenas.Evento ev, float t) {
        Minecraft mc = Minecraft.m_91087_();
        String sist = ev.s("sistema", "");
        // Same sistema filter as the music scheduling in comecar, but read from the current
        // state's rift flag.
        if (!sist.isEmpty() && sist.equals("ls") == DsCliente.estado().rift()) return;
        switch (ev.tipo()) {
            case "som" -> DsMusicaCliente.somCena(
                    ev.s("som", ""), ev.f("vol", 1f), ev.f("tom", 1f));
            // Plays immediately; the same event was also scheduled with a delay in comecar.
            case "musica" -> DsMusicaCliente.tocarEm(ev.s("estado", ""), 0);
            case "abafar" -> DsMusicaCliente.abafar(
                    "desafios", ev.f("alvo", 0.3f), ev.f("rampa", 0.6f));
            case "portal" -> {
                Vec3 onde = ancora(ev.s("onde", "chefe"), 1f);
                // Skipped when no anchor resolves, which happens only without a local player. The
                // portal goes at the anchor raised by "y", with the "atraso" value (default 20) as
                // the cue's duration.
                if (onde != null)
                    DsPortais.receber(
                            DsCue.de("portal", "abrir")
                                    .em(onde.m_82520_(0, ev.f("y", 0f), 0))
                                    .raio(ev.f("raio", 1.6f))
                                    .duracao(ev.i("atraso", 20))
                                    .cor(ev.cor("cor", 0xB07CFF))
                                    .criar(),
                            DsCliente.agora());
            }
            case "corpo" -> DsCorpoChefe.estourar(false);
            case "fenda" -> {
                // "atras" põe a fenda atrás do jogador; senão fica no ponto fixado no começo
                Vec3 onde =
                        "atras".equals(ev.s("onde", "frente"))
                                        && mc.f_91074_ != null
                                ? mc.f_91074_
                                        .m_20182_()
                                        .m_82546_(frente0.m_82490_(2.5))
                                        .m_82520_(0, 1.3, 0)
                                : fenda0;
                // Rift goes at the chosen point, faced against the player's position, or one block
                // behind it along frente0 when there is no player. The seed is the state seed XOR
                // inicio, cut to int.
                DsFendaMundo.mostrar(
                        onde,
                        mc.f_91074_ != null
                                ? mc.f_91074_.m_20182_()
                                : onde.m_82549_(frente0.m_82490_(-1)),
                        corTema,
                        (int) (DsCliente.estado().semente() ^ inicio),
                        "saida".equals(ev.s("modo", "entrada"))
                                ? DsFendaMundo.Modo.SAIDA
                                : DsFendaMundo.Modo.ENTRADA);
                // Uses the event's scheduled time, so a late-fired rift still counts its time from
                // that tick.
                fendaDesde = ev.t();
            }
            case "fendaFim" -> {
                DsFendaMundo.esconder();
                fendaDesde = -1f;
            }
            case "pose" -> pose(ev);
            case "anel" -> {
                Vec3 onde = ancora(ev.s("onde", "jogador"), 1f);
                if (onde != null)
                    DsMarcadores.anel(
                            onde,
                            ev.cor("cor", corTema),
                            ev.f("raio", 6f),
                            ev.i("dur", 20));
            }
            case "colunas" -> colunas(ev);
            case "particulas" -> particulas(ev);
            case "tremor", "fov" -> FightCamera.kick(
                    ev.f("tremor", 0f), ev.f("fov", 0f), ev.f("dur", 10f));
            // Windows are only recorded here; janela, tick and pintar read them later by type and
            // time, with a default duration of 10 ticks.
            case "palco" -> JANELAS.add(
                    new Janela(ev.tipo(), ev.t(), ev.f("dur", 10f), ev));
            case "clarao", "vinheta", "impacto", "barras", "cartao" -> JANELAS.add(
                    new Janela(ev.tipo(), ev.t(), ev.f("dur", 10f), ev));
        }
    }

    /**
     * Index 0 is the leader pose; the rest go to the other players in turn.
     */
    private static final String[] VITORIA = {
        "duelo.vitoria_pose_lider",
        "duelo.vitoria_pose_punho_d",
        "duelo.vitoria_pose_v_e",
        "duelo.vitoria_pose_cintura_d",
        "duelo.vitoria_pose_aponta_e"
    };

    /**
     * Defaults: the local player, looping and a 4-tick transition. An empty clip animates nobody.
     */
    private static void pose(DsCenas.Evento ev) {
        String quem = ev.s("quem", "jogador");
        String clip = ev.s("clip", "");
        boolean loop = ev.b("laco", true);
        int blend = ev.i("transicao", 4);
        // Start time comes from the fight clock, not the scene clock.
        float agora = FightClock.now();
        if ("chefe".equals(quem)) {
            Entity c = chefe();
            // chefe com pose própria no corpo não é animado aqui
            if (c != null && !clip.isEmpty() && !DsCorpoChefe.temPose(c.m_19879_()))
                FightAnimator.play(c.m_19879_(), DONO, 31, agora, FightAnimator.clip(clip, loop, blend));
            return;
        }
        // "grupo" animates every group member loaded on the client; anything else animates the
        // local player only.
        List<Player> alvos = "grupo".equals(quem) ? grupo() : List.of(Minecraft.m_91087_().f_91074_);
        String mvp = mvp();
        int indice = 1; // índice 0 é o MVP; os demais ganham as outras poses em rodízio
        for (Player p : alvos) {
            if (p == null) continue;
            String usa = clip;
            // Example: with no MVP and three players, the first gets VITORIA[0] and the next two
            // get VITORIA[1] and VITORIA[2]. With the MVP third, it is VITORIA[1], VITORIA[2],
            // then VITORIA[0]. A sixth non-MVP player wraps back to VITORIA[1].
            if ("vitoria".equals(clip)) {
                // o MVP (ou, sem MVP, o primeiro) leva a pose de líder; os outros rodiziam as demais
                usa =
                        p.m_20148_().toString().equals(mvp) || mvp.isEmpty() && alvos.get(0) == p && indice == 1
                                ? VITORIA[0]
                                : VITORIA[1 + ((indice++ - 1) % (VITORIA.length - 1))];
            }
            // A player left with no clip is skipped.
            if (!usa.isEmpty()) FightAnimator.play(p.m_19879_(), DONO, 31, agora, FightAnimator.clip(usa, loop, blend));
        }
    }

    /** UUID do MVP em {@code premios} do resultado; vazio se não houver. */
    static String mvp() {
        // Any runtime failure while reading the result counts as no MVP.
        try {
            JsonObject o = DsJsonCue.objeto(DsCliente.resultado());
            if (!o.has("premios") || !o.get("premios").isJsonObject()) return "";
            return DsJsonCue.s(o.getAsJsonObject("premios"), "mvp", "");
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void colunas(DsCenas.Evento ev) {
        int cor = ev.cor("cor", 0x5FE3F0);
        // One column per group member at that member's position, 30 ticks by default.
        for (Player p : grupo()) DsMarcadores.coluna(p.m_20182_(), cor, ev.i("dur", 30));
    }

    private static void particulas(DsCenas.Evento ev) {
        Vec3 onde = ancora(ev.s("onde", "jogador"), 1f);
        if (onde == null) return;
        int qtd = ev.i("n", 30);
        int cor = ev.cor("cor", corTema);
        float vel = ev.f("vel", 0.25f);
        // "n" particles, 30 by default, all from the anchor raised by "y".
        for (int i = 0; i < qtd; i++) {
            // Random direction whose vertical part is made non-negative and scaled by "sobe",
            // normalized, then given a length of vel × (0.4 plus a random factor).
            Vec3 alvo =
                    new Vec3(
                                    DsParticulas.aleatorio().m_188583_(),
                                    Math.abs(DsParticulas.aleatorio().m_188583_()) * ev.f("sobe", 0.6f),
                                    DsParticulas.aleatorio().m_188583_())
                            .m_82541_()
                            .m_82490_(vel * (0.4 + DsParticulas.aleatorio().m_188500_()));
            // Lifetime is 14 plus a random extra below 10, and the color is the event color mixed
            // with white by 0.4.
            DsParticulas.soltar(
                    -90,
                    60,
                    (byte) 0,
                    onde.m_82520_(0, ev.f("y", 1f), 0),
                    alvo,
                    14 + DsParticulas.aleatorio().m_188503_(10),
                    0.3f,
                    DsDesenho.argb(1f, DsDesenho.mix(cor, 0xFFFFFF, 0.4f)),
                    0.01f,
                    0.06f);
        }
    }

    // --- âncoras ---

    /** Entidade do chefe indicada no {@link DsEstado}. */
    static Entity chefe() {
        Minecraft mc = Minecraft.m_91087_();
        int id = DsCliente.estado().chefeEntidade();
        if (mc.f_91073_ == null) return null; // sem mundo não há entidade
        // id negativo: o último corpo do chefe responde por ele
        if (id < 0) return DsCorpoChefe.ultimo();
        // Looks the id up in the current level, which gives null when that entity is not loaded.
        return mc.f_91073_.m_6815_(id);
    }

    /** Primeiro cristal do bastião num raio de 64 blocos do jogador. */
    static Entity cristal() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        // Searches a box grown by 64 around the player's block, not a sphere; "first" is whatever
        // comes first in the returned list.
        List<CristalBastiaoEntity> p =
                mc.f_91073_.m_45976_(
                        CristalBastiaoEntity.class,
                        new AABB(mc.f_91074_.m_20183_()).m_82400_(64.0));
        return p.isEmpty() ? null : p.get(0);
    }

    /** Players do grupo presentes no cliente (pelos membros do HUD); sem nenhum, o próprio jogador. */
    static List<Player> grupo() {
        Minecraft mc = Minecraft.m_91087_();
        List<Player> out = new ArrayList<>();
        if (mc.f_91073_ == null) return out;
        // HUD members not loaded in this level are left out.
        for (DsHud.Membro m : DsCliente.hud().membros()) {
            Player p = mc.f_91073_.m_46003_(m.uuid());
            if (p != null) out.add(p);
        }
        // Falls back to the local player, so the list is empty only without a level.
        if (out.isEmpty() && mc.f_91074_ != null) out.add(mc.f_91074_);
        return out;
    }

    /**
     * Returns null only when there is no local player. Every anchor that cannot resolve falls back
     * to the player's position, while "fenda" always returns the point frozen in comecar.
     */
    static Vec3 ancora(String onde, float quadro) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        return switch (onde) {
            case "chefe" -> {
                Entity e = chefe();
                // sem entidade: a última posição do corpo do chefe
                Vec3 morto =
                        e == null
                                ? DsCorpoChefe.ondeUltimo()
                                : null;
                // Order of preference: live boss entity, then last boss body position, then the
                // player.
                yield e != null ? e.m_20318_(quadro) : morto != null ? morto : mc.f_91074_.m_20318_(quadro);
            }
            case "cristal" -> {
                Entity c = cristal();
                yield c == null
                        ? mc.f_91074_.m_20318_(quadro)
                        : c.m_20318_(quadro);
            }
            case "fenda" -> fenda0;
            case "selo" -> {
                Vec3 s = DsMarcadores.selo();
                yield s == null
                        ? mc.f_91074_.m_20318_(quadro)
                        : s;
            }
            // Center of the group: the sum of positions divided by the count.
            case "grupo" -> {
                List<Player> g = grupo();
                Vec3 soma = Vec3.f_82478_;
                for (Player p : g) soma = soma.m_82549_(p.m_20318_(quadro));
                yield g.isEmpty()
                        ? mc.f_91074_.m_20318_(quadro)
                        : soma.m_82490_(1.0 / g.size());
            }
            default -> mc.f_91074_.m_20318_(quadro); // "jogador"
        };
    }

    /** Frente horizontal da âncora: chefe e cristal olham para o grupo. */
    static Vec3 frente(String onde, Vec3 ancora, float quadro) {
        Minecraft mc = Minecraft.m_91087_();
        // Boss and crystal face the group's center in the horizontal plane. Under 0.5 blocks apart
        // (squared length 0.25) the direction is unusable and frente0 is used.
        if (("chefe".equals(onde) || "cristal".equals(onde)) && mc.f_91074_ != null) {
            Vec3 grupo = ancora("grupo", quadro);
            Vec3 d = new Vec3(grupo.f_82479_ - ancora.f_82479_, 0, grupo.f_82481_ - ancora.f_82481_);
            if (d.m_82556_() > 0.25) return d.m_82541_();
        }
        return frente0; // a frente congelada no começo
    }

    // --- plano de câmera ---

    private static FightCamera.Plan plano(float pitch, float parcial) {
        // Returning null gives the camera no plan for this frame.
        if (cena == null || ver == null || acabou) return null;
        float t = tempo(parcial);
        // After a skip the camera is kept only while the palco is on screen.
        if (pulada && janela("palco", t) == null) return null;
        List<DsCenas.Plano> planos = ver.planos();
        int idx = -1;
        // Plans cover [de, ate); where they overlap, the later one in the list wins.
        for (int i = 0; i < planos.size(); i++)
            if (t >= planos.get(i).de() && t < planos.get(i).ate()) idx = i;
        if (idx < 0) return null; // fora de qualquer plano
        DsCenas.Plano p = planos.get(idx);
        // Progress through the plan, with the span taken as at least 1 tick. de 20, ate 60 and t
        // 30 give k = 0.25, so "entra" yields 0.4375 and "sai" 0.0625.
        float k = (t - p.de()) / Math.max(1f, p.ate() - p.de());
        float s =
                switch (p.curva()) {
                    case "linear" -> k;
                    case "entra" -> 1f - (1f - k) * (1f - k); // desacelerando
                    case "sai" -> k * k; // acelerando
                    default -> FightCamera.smoother(k);
                };
        Vec3 ancora = ancora(p.ancora(), parcial);
        if (ancora == null) return null;
        Vec3 frente = frente(p.ancora(), ancora, parcial);
        // Eye and focus offsets move from their start to their end values with the eased s.
        double[] o = lerp(p.olho(), p.olho2(), s), f = lerp(p.foco(), p.foco2(), s);
        // Offsets are multiplied by the boss height / 2, clamped to 1..4.5: a 5-block boss doubles
        // and a half (×2.5). Factors up to 1.01 leave them unchanged.
        if ("chefe".equals(p.ancora())) { // enquadramento que escala com o tamanho do chefe
            Entity b = chefe();
            double fator =
                    b == null
                            ? 1.0
                            : Mth.m_14008_(
                                    b.m_20206_() / 2.0, 1.0, 4.5);
            if (fator > 1.01) {
                for (int i = 0; i < 3; i++) {
                    o[i] *= fator;
                    f[i] *= fator;
                }
            }
        }
        Vec3 olho = FightCamera.frame(ancora, frente, o[0], o[1], o[2]);
        Vec3 foco = FightCamera.frame(ancora, frente, f[0], f[1], f[2]);
        // FOV moves linearly from fov to fov2 with the same eased s.
        float fov = p.fov() + (p.fov2() - p.fov()) * s;
        return new FightCamera.Plan(
                olho,
                foco,
                fov,
                // a versão curta usa índices de plano próprios
                curta ? idx + 1000 : idx,
                1f,
                p.tremor() * FightCamera.cameraScale());
    }

    private static double[] lerp(double[] a, double[] b, float s) {
        return new double[] {
            a[0] + (b[0] - a[0]) * s, a[1] + (b[1] - a[1]) * s, a[2] + (b[2] - a[2]) * s
        };
    }

    // --- palco ---

    /** Painter do cutscene do desafio para o {@link FightScreen}. */
    public static final FightScreen.Painter PINTOR =
            new FightScreen.Painter() {
                @Override
                public boolean active(float parcial) {
                    // Stays active after the timeline ends while windows remain, up to 20 ticks
                    // past the duration, so late overlays can finish.
                    return cena != null
                            && (!acabou || (!JANELAS.isEmpty() && tempo(0) < ver.duracao() + 20));
                }

                @Override
                public boolean takesOver(float parcial) {
                    // Takes over only for scenes that ask to; a skipped scene keeps the screen
                    // only while the palco shows.
                    return cena != null && !acabou && cena.toma() && (!pulada || palcoAtivo());
                }

                @Override
                public void paint(GuiGraphics g, float quadro, int w, int h) {
                    // Uses the game's own partial tick rather than the frame value passed in.
                    pintar(g, w, h, Minecraft.m_91087_().m_91296_());
                }
            };

    /** Palco (incluída a revelação) na tela agora. */
    private static boolean palcoAtivo() {
        return cena != null && janela("palco", tempo(0)) != null;
    }

    /**
     * Paint order: the palco first, then the bars, then vignette, flash and impact, then title
     * cards on top, then the skip hint.
     */
    static void pintar(GuiGraphics g, int w, int h, float qb) {
        if (cena == null || ver == null) return;
        float t = tempo(qb);
        quadro++;
        Janela palco = janela("palco", t);
        if (palco != null) {
            desenharPalco(g, w, h, palco, t);
            // Tells fimDoQuadro the palco already went out this frame.
            desenhouPalcoNoQuadro = true;
        }
        // Skipped or finished scenes draw only the palco.
        if (pulada && palco == null) return;
        if (acabou) return;
        // barras de cinema entram e saem em 6 ticks
        if (cena.barras()) {
            // Fades in over the first 6 ticks and out over the last 6: duration 200 and t 3 or 197
            // give 0.5.
            float envelope =
                    Math.min(Math.min(1f, t / 6f), Math.min(1f, Math.max(0f, (ver.duracao() - t) / 6f)));
            float barra = h * 0.09f * FightCamera.smooth(envelope);
            // Bars under half a pixel tall are not drawn.
            if (barra > 0.5f) {
                FightScreen.rect(g, 0, 0, w, barra, 0xFF000000);
                FightScreen.rect(g, 0, h - barra, w, h, 0xFF000000);
            }
        }
        for (Janela j : JANELAS) { // vinheta/clarão sob os cartões
            // Progress through the window; windows not yet started or already over are skipped.
            float k = (t - j.de()) / Math.max(1f, j.dur());
            if (k < 0 || k > 1) continue;
            switch (j.tipo()) {
                // Strength follows a sine, peaking at the middle of the window.
                case "vinheta" -> {
                    if (FightScreen.effects())
                        FightScreen.vignette(
                                g,
                                w,
                                h,
                                j.ev().f("forca", 0.5f) * (float) Math.sin(Math.PI * k));
                }
                case "clarao" -> {
                    if (!FightScreen.effects()) break;
                    // o orçamento decide uma única vez por janela se o clarão vale
                    if (!j.ev().b("_ok", false)) {
                        // The budget answer is stored in the event's own properties as _ok/_vale,
                        // so later frames reuse it instead of asking again.
                        boolean podeTarde = DsOrcamento.podeClarao(j.dur() / 20f);
                        j.ev().p().addProperty("_ok", true);
                        j.ev().p().addProperty("_vale", podeTarde);
                    }
                    if (!j.ev().b("_vale", true)) break;
                    // Fades quadratically: forca 0.8 at k 0.5 gives alpha 0.2.
                    FightScreen.rect(
                            g,
                            0,
                            0,
                            w,
                            h,
                            DsDesenho.argb(
                                    j.ev().f("forca", 0.8f) * (1f - k) * (1f - k), j.ev().cor("cor", 0xFFFFFF)));
                }
                case "impacto" -> {
                    // Same one-time budget check as the flash, for the impact lines.
                    if (!j.ev().b("_ok", false)) {
                        boolean podeLinhas = DsOrcamento.podeImpacto();
                        j.ev().p().addProperty("_ok", true);
                        j.ev().p().addProperty("_vale", podeLinhas);
                    }
                    // Drawn only in the first half of the window, centred on the screen.
                    if (j.ev().b("_vale", true) && k < 0.5f)
                        FightScreen.impactFrame(g, w, h, w / 2f, h / 2f);
                }
            }
        }
        for (Janela j : JANELAS)
            if (j.tipo().equals("cartao")) {
                // Cards get elapsed ticks, not a 0..1 fraction.
                float k = t - j.de();
                if (k >= 0 && k <= j.dur())
                    DsCartoes.desenhar(
                            g, w, h, j.ev().s("cartao", ""), k, j.dur(), corTema);
            }
        // dica de pular
        if (!pulada
                && cena.pular() >= 0
                && t >= cena.pular()
                && t < ver.duracao() - 10) {
            // Shown from the skip tick until 10 ticks before the end.
            MutableComponent dica =
                    DsCartoes.t(
                            "dsv.cena.pular",
                            FightScreen.key(Minecraft.m_91087_().f_91066_.f_92090_));
            // Fades in over 8 ticks to 0.8 alpha. The text is right-aligned 12 px from the edge
            // and centred in the bottom bar's height.
            float a = Math.min(1f, (t - cena.pular()) / 8f) * 0.8f;
            FightScreen.label(
                    g,
                    dica,
                    w
                            - 12
                            - Minecraft.m_91087_().f_91062_.m_92852_(dica) / 2f,
                    h - h * 0.09f / 2f,
                    1f,
                    0xC8D3DC,
                    -1,
                    a);
        }
    }

    /**
     * Counts calls to pintar.
     */
    private static long quadro;

    /**
     * Pinta o palco: entra em {@code entra} ticks e, passado o fim (sem estar segurando), se abre
     * em {@code revela} ticks, com o brilho caindo junto.
     */
    private static void desenharPalco(
            GuiGraphics g, int w, int h, Janela ev, float t) {
        float entra = ev.ev().f("entra", 4f), revela = ev.ev().f("revela", 6f);
        float fim = ev.de() + ev.dur();
        // Entrance fraction: entra 4 at de + 2 gives 0.5.
        float a = t < ev.de() + entra ? (t - ev.de()) / entra : 1f;
        float revelaK = 0f, abre = 0f;
        // With revela 6, three ticks past the end gives abre 0.5 and revelaK 0.4, which the
        // default brilho 0.6 turns into 0.24.
        if (t > fim && !palcoSegurando) {
            abre = (t - fim) / revela;
            revelaK = (1f - abre) * 0.8f; // brilho da revelação, caindo até 0
        }
        // tempo do palco em segundos, contando o hold
        float vivo = (t - ev.de() + hold) / 20f;
        // t has the hold subtracted, so adding hold back keeps the palco's own animation running
        // while the scene clock is frozen.
        DsPalcoFenda.desenhar(
                g,
                w,
                h,
                Math.max(0f, Math.min(1f, a)),
                Math.max(0f, Math.min(1f, abre)),
                vivo,
                corTema,
                Math.max(0f, revelaK) * ev.ev().f("brilho", 0.6f));
    }

    private static final org.slf4j.Logger LOG = LogUtils.getLogger();
    /**
     * Cleared at the start of each render tick and set by pintar when it drew the palco.
     */
    private static boolean desenhouPalcoNoQuadro;

    /**
     * Fim do quadro: se o palco está na tela e o HUD não o pintou neste quadro (sem tela nem
     * overlay abertos), pinta-o aqui por cima de tudo, numa projeção de GUI montada à mão.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fimDoQuadro(TickEvent.RenderTickEvent e) {
        // The start phase only resets the flag; drawing happens in the end phase.
        if (e.phase == TickEvent.Phase.START) { desenhouPalcoNoQuadro = false; return; }
        Minecraft mc = Minecraft.m_91087_();
        // Draws here only when pintar did not, and no screen or overlay is open.
        if (cena == null || desenhouPalcoNoQuadro || mc.f_91080_ != null || mc.m_91265_() != null) return;
        Janela palco = janela("palco", tempo(e.renderTickTime));
        if (palco == null) return;
        Window window = mc.m_91268_();
        // Projection, vertex order and model-view are saved first and restored in finally, even
        // when painting throws.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        try {
            // Binds the main render target and clears depth (GL bit 256), so the palco sits above
            // everything already drawn.
            mc.m_91385_().m_83947_(true);
            RenderSystem.clear(256, Minecraft.f_91002_);
            float longe = ForgeHooksClient.getGuiFarPlane();
            // Orthographic projection sized to the window divided by the GUI scale, the same units
            // GUI code uses.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f()
                            .setOrtho(
                                    0f,
                                    (float) (window.m_85441_() / window.m_85449_()),
                                    (float) (window.m_85442_() / window.m_85449_()),
                                    0f,
                                    1000f,
                                    longe),
                    VertexSorting.f_276633_);
            modelView.m_166856_();
            // Moves the model-view to match the GUI far plane.
            modelView.m_85837_(0.0, 0.0, 1000.0 - longe);
            RenderSystem.applyModelViewMatrix();
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            desenharPalco(g, g.m_280182_(), g.m_280206_(), palco, tempo(e.renderTickTime));
            // Flushes what was drawn before the state is restored.
            g.m_280262_();
        } catch (RuntimeException ex) {
            // Failures only reach the debug log; the frame still goes on.
            LOG.debug("[Desafios] palco fora do HUD falhou: {}", ex.toString());
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
        }
    }

    /** Com o palco na tela, as telas de recebimento de mundo e de progresso não abrem. */
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening e) {
        // Only while the palco shows; these loading screens would otherwise cover it during a
        // teleport.
        if (cena == null || !palcoAtivo()) return;
        if (e.getNewScreen() instanceof ReceivingLevelScreen
                || e.getNewScreen() instanceof ProgressScreen)
            e.setCanceled(true);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logging out ends the scene and frees the camera and animator.
        terminar();
    }

    // --- acessores ---

    public static String idAtual() {
        return id;
    }

    public static UUID corrida() {
        return DsCliente.corrida();
    }

    public static DsFase fase() {
        return DsCliente.estado().fase();
    }

    /**
     * Timed overlay from one event: type, start tick, duration in ticks and the event for its
     * parameters.
     */
    record Janela(String tipo, float de, float dur, DsCenas.Evento ev) {}

    /**
     * Windows in firing order; cleared on start and end, and janela returns the first match.
     */
    private static final List<Janela> JANELAS = new ArrayList<>();
}
