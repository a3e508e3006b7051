package com.dragonminez.champions.mundo.cliente.cena;

import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.mundo.legado.LegadoCenaServico;
import com.dragonminez.champions.mundo.rede.LegadoCenaS2C;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Orquestração client-side: sessões, sons, câmera, entrada e HUD. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LegadoCenaCliente {
    /**
     * Cue times are in ticks. Entries must stay sorted by t because sons() walks them with a
     * single index and stops at the first later cue.
     */
    static final Som[] SONS = {
        new Som(0f, () -> MainSounds.CHAMPIONS_FALL_WHOOSH, 0.3f, 0.75f),
        new Som(16f, () -> MainSounds.AURA_START, 0.5f, 1.0f),
        new Som(17f, () -> MainSounds.CHAMPIONS_ORBS_CONVERGE, 0.45f, 1.0f),
        new Som(40f, () -> MainSounds.OOZARU_HEARTBEAT, 0.8f, 1.0f),
        new Som(52f, () -> MainSounds.ABSORB1, 0.9f, 1.0f),
        new Som(52f, () -> MainSounds.KI_SPARKS, 0.45f, 1.0f),
        new Som(68f, () -> MainSounds.CHAMPIONS_GENKI_CHARGE, 0.35f, 1.0f),
        new Som(80f, () -> MainSounds.INSTA_FORM_ON, 1.0f, 1.0f),
        new Som(80f, () -> MainSounds.CHAMPIONS_GROUND_IMPACT, 0.7f, 1.0f),
        new Som(84f, () -> MainSounds.CHAMPIONS_ULTIMATE_EXPLOSION, 0.5f, 1.0f),
        new Som(96f, () -> MainSounds.CHAMPIONS_GROUND_IMPACT, 0.35f, 1.2f),
        new Som(112f, () -> MainSounds.CONFIRM_MENU, 0.6f, 1.0f),
    };

    /** Instantes em que sons ainda tocando são parados, pelo nome. */
    static final Para[] PARAS = {
        new Para(52f, "oozaru_heartbeat"),
        new Para(80f, "champions_genki_charge"),
        new Para(110f, "champions_ultimate_explosion"),
    };

    /**
     * Keyed by entity id, so one player has at most one session. A new start replaces the old one.
     */
    private static final Map<Integer, Sessao> POR_JOGADOR = new HashMap<>();
    /**
     * The local player's presented session. Other players' sessions live only in POR_JOGADOR.
     */
    static Sessao ativa;
    private static boolean apresentando;
    /** Instante {@code t} a partir do qual a apresentação assume a câmera. */
    private static float desde;

    private LegadoCenaCliente() {
    }

    // ==================== CHEGADA DA SESSÃO ====================

    public static void receber(LegadoCenaS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (p.fase() == 0) {
            // Sessão anterior do mesmo jogador é substituída
            Sessao antiga = POR_JOGADOR.get(p.playerId());
            if (antiga != null) {
                pararSons(antiga);
            }
            Sessao s = new Sessao();
            s.id = p.id();
            s.playerId = p.playerId();
            s.pes = new Vec3(p.x(), p.y(), p.z());
            s.yaw = p.yaw();
            s.estagio = p.estagio();
            // Forces the alpha byte to opaque whatever the packet sent.
            s.cor = p.cor() | 0xFF000000;
            s.fitas = LegadoCenaRoteiro.coresFitas(s.estagio, s.cor, LegadoCenaServico.COR);
            s.inicio = System.nanoTime();
            // Animação do selo, segurando o último frame.
            s.clipe = RawAnimation.begin().thenPlayAndHold("legado.selo");
            POR_JOGADOR.put(s.playerId, s);
            // Só o jogador local, vivo e fora do modo espírito, apresenta a cena
            if (mc.f_91074_.m_19879_() == s.playerId && mc.f_91074_.m_6084_() && !espirito()) {
                String modo = modo();
                if (!"DESLIGADA".equals(modo)) {
                    ativa = s;
                    apresentando = true;
                    // CURTA starts presenting at tick 52 (2.6 s). Before that the session runs but
                    // does not take the camera or HUD.
                    desde = "CURTA".equals(modo) ? 52f : 0f;
                    // Sem atraso, a câmera assume já; a entrada atrasada (CURTA) fica para o tick.
                    if (desde <= 0f && cameraLigada()) {
                        LegadoCenaCamera.begin();
                    }
                }
            }
        } else {
            Sessao s = POR_JOGADOR.get(p.playerId());
            // An end packet only removes the session with the same id, so a late end for a
            // replaced session leaves the newer one running.
            if (s != null && s.id == p.id()) {
                POR_JOGADOR.remove(p.playerId());
                // Fim antes do t 123 corta os sons; depois deixa terminarem.
                if (s.t() < 123f) {
                    pararSons(s);
                }
            }
            if (ativa != null && ativa.id == p.id()) {
                parar(true);
            }
        }
    }

    static void parar(boolean recompor) {
        ativa = null;
        apresentando = false;
        LegadoCenaCamera.release(recompor);
    }

    // ==================== PREDICATES EXTERNOS ====================

    /** Animação da cena para o jogador, ou null sem sessão. */
    public static RawAnimation clipFor(Player player) {
        Sessao s = POR_JOGADOR.get(player.m_19879_());
        return s == null ? null : s.clipe;
    }

    /** Se a entidade tem sessão viva. */
    public static boolean inScene(Entity entidade) {
        return entidade != null && POR_JOGADOR.containsKey(entidade.m_19879_());
    }

    /** Se a cena está sendo apresentada ao jogador local. */
    public static boolean presenting() {
        // False before desde, which keeps CURTA from taking the HUD and camera early.
        return apresentando && ativa != null && ativa.t() >= desde;
    }

    static Iterable<Sessao> sessoes() {
        return POR_JOGADOR.values();
    }

    // ==================== CONFIG ====================

    static String modo() {
        try {
            // Falls back to full cutscenes if the config cannot be read.
            return ConfigManager.getUserConfig().getTransformationCutscenes();
        } catch (RuntimeException | LinkageError semConfig) {
            return "COMPLETA";
        }
    }

    static boolean cameraLigada() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    /** Se o jogador local está como espírito. */
    static boolean espirito() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
    }

    public static float escala(Entity entidade) {
        if (entidade instanceof Player p) {
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(stats -> Mth.m_14036_(stats.getCharacter().getResolvedModelScaling()[1] / 0.9375f, 0.5f, 2.5f))
                .orElse(1f);
        }
        return 1f;
    }

    // ==================== TICK ====================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Descarta sessões velhas e toca os sons de cada uma
        POR_JOGADOR.values().removeIf(s -> {
            // Uses idade(), which is uncapped unlike t(). After 184 ticks (9.2 s) without an end
            // packet the session is dropped.
            boolean velha = s.idade() > 184f;
            if (velha) {
                pararSons(s); // watchdog: FIM perdido não deixa som tocando pra sempre
            }
            return velha;
        });
        for (Sessao s : POR_JOGADOR.values()) {
            sons(mc, s);
        }

        if (ativa == null) {
            return;
        }
        // Jogador ausente, morto ou espírito: solta a câmera na hora
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_21224_() || espirito()) {
            parar(false);
            return;
        }
        // A newer session for the same player replaced this one, so the camera is released
        // smoothly.
        if (POR_JOGADOR.get(ativa.playerId) != ativa) { // outra sessão tomou o lugar
            parar(true);
            return;
        }
        // Entrada atrasada da câmera enquanto a cena dura
        if (apresentando && !LegadoCenaCamera.ativa() && ativa.t() >= desde
            && ativa.t() < 114f && cameraLigada()) {
            LegadoCenaCamera.begin();
        }
        // A tecla pula a apresentação, com saída suave da câmera
        if (apresentando && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
            apresentando = false;
            LegadoCenaCamera.release(true);
        }
    }

    private static void sons(Minecraft mc, Sessao s) {
        float t = s.t();
        while (s.proximoSom < SONS.length && SONS[s.proximoSom].t() <= t) {
            Som cue = SONS[s.proximoSom++];
            // Cue atrasado mais de 6 ticks é pulado
            if (t - cue.t() > 6f) {
                continue;
            }
            try {
                RegistryObject<SoundEvent> ev = cue.ev().get();
                SimpleSoundInstance som = new SimpleSoundInstance(ev.get(), SoundSource.PLAYERS,
                    cue.volume(), cue.tom(), RandomSource.m_216327_(), s.pes.f_82479_, s.pes.f_82480_ + 1,
                    s.pes.f_82481_);
                mc.m_91106_().m_120367_(som);
                s.tocando.add(new Tocando(ev.getId().m_135815_(), som));
            } catch (RuntimeException ignorado) {
                // Som indisponível: ignora
            }
        }
        // Para, pelo nome, os sons que devem terminar neste instante
        for (Para parada : PARAS) {
            // The stop is checked within a 1.2-tick window after its time, so a client tick
            // normally lands inside it once.
            if (t >= parada.t() && t - parada.t() < 1.2f) {
                s.tocando.removeIf(x -> {
                    if (!x.nome().equals(parada.nome())) {
                        return false;
                    }
                    mc.m_91106_().m_120399_(x.som());
                    return true;
                });
            }
        }
    }

    private static void pararSons(Sessao s) {
        Minecraft mc = Minecraft.m_91087_();
        for (Tocando x : s.tocando) {
            mc.m_91106_().m_120399_(x.som());
        }
        s.tocando.clear();
    }

    // ==================== FOLLOW ====================

    /**
     * Congela o corpo na yaw da sessão; a cabeça também, exceto a do jogador local quando a cena
     * não está sendo apresentada.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void virarCorpo(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || POR_JOGADOR.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        for (Sessao s : POR_JOGADOR.values()) {
            if (!(mc.f_91073_.m_6815_(s.playerId) instanceof LivingEntity corpo)) {
                continue;
            }
            // Body yaw is forced every frame for every session. The head is also frozen, except
            // the local player's head while not presenting (after a skip or before desde).
            corpo.f_20883_ = corpo.f_20884_ = s.yaw;
            if (corpo != mc.f_91074_ || presenting()) {
                corpo.f_20885_ = corpo.f_20886_ = s.yaw;
            }
        }
    }

    // ==================== PRESENÇA ====================

    /** Esconde a HUD e desenha a tela da cena durante a apresentação. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void esconderHud(RenderGuiEvent.Pre e) {
        if (!presenting()) {
            return;
        }
        // Cancelling the event hides the vanilla HUD, and the scene overlay is drawn in its place.
        e.setCanceled(true);
        LegadoCenaTela.desenhar(e.getGuiGraphics(), ativa, ativa.t());
    }

    // ==================== CÂMERA ====================

    /** Rolo do plano e tremor de câmera na mão, escalados pelo peso. */
    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        if (!presenting()) {
            return;
        }
        float w = LegadoCenaCamera.weight();
        float t = ativa.t();
        LegadoCenaRoteiro.Plano p = LegadoCenaCamera.plano();
        float rollScale = FightCamera.rollScale();
        if (p != null && p.rolo != 0.0) {
            // Roll is scaled by camera weight, so it fades in and out with the scene camera.
            e.setRoll(e.getRoll() + (float) p.rolo * w * rollScale);
        }

        // Escala de câmera zero desliga também o tremor.
        float escala = FightCamera.cameraScale();
        // Roll has already been applied at this point. Only the tremor is skipped.
        if (escala <= 0f) {
            return;
        }
        float tremor = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.TREMOR, t) * w * 1.6f * escala;
        if (tremor <= 0.001f) {
            return;
        }
        // Three unrelated sine frequencies keep the shake from looking periodic. Pitch gets 0.7
        // and roll 0.35 of the yaw amplitude.
        double tempo = System.nanoTime() / 1e9;
        e.setYaw(e.getYaw() + (float) (Math.sin(tempo * 31.1) * tremor));
        e.setPitch(e.getPitch() + (float) (Math.sin(tempo * 37.7 + 0.7) * tremor * 0.7));
        e.setRoll(e.getRoll() + (float) (Math.sin(tempo * 23.3) * tremor * 0.35));
    }

    /** FOV do plano (dolly ou fator), blendado pelo peso. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        float w = LegadoCenaCamera.weight();
        if (w <= 0f) {
            return;
        }
        LegadoCenaRoteiro.Plano p = LegadoCenaCamera.plano();
        if (p == null) {
            return;
        }
        double f0 = e.getFOV();
        double alvo = p.dolly ? LegadoCenaRoteiro.fovDolly(f0, p.dollyD) : f0 * p.fov;
        // Weight is clamped to [0,1], so at 0.5 the FOV sits halfway between vanilla and the
        // plan's value.
        e.setFOV(f0 + (alvo - f0) * Mth.m_14036_(w, 0f, 1f));
    }

    /** Tranca a movimentação do jogador local enquanto há cena. */
    @SubscribeEvent
    public static void travarEntrada(MovementInputUpdateEvent e) {
        // Input is locked if the local player presents a scene or merely has a session, so
        // skipping does not free movement.
        if (ativa == null && (Minecraft.m_91087_().f_91074_ == null
            || !inScene(Minecraft.m_91087_().f_91074_))) {
            return;
        }
        Input in = e.getInput();
        in.f_108567_ = 0f;
        in.f_108566_ = 0f;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    // ==================== HIGIENE ====================

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        for (Sessao s : POR_JOGADOR.values()) {
            pararSons(s);
        }
        POR_JOGADOR.clear();
        ativa = null;
        apresentando = false;
        // Immediate restore. Nothing is left to fade while disconnected.
        LegadoCenaCamera.release(false);
    }

    /** Ao renascer, a apresentação termina e a câmera é solta na hora. */
    @SubscribeEvent
    public static void renasceu(ClientPlayerNetworkEvent.Clone e) {
        if (ativa != null) {
            parar(false);
        }
    }

    // ==================== ESTADO ====================

    static final class Sessao {
        long id;
        int playerId;
        Vec3 pes;
        float yaw;
        int estagio;
        int cor;
        int[] fitas;
        long inicio;
        RawAnimation clipe;
        int proximoSom;
        final List<Tocando> tocando = new ArrayList<>();

        float t() {
            // Ticks since start (50 ms each), capped at 124 so script lookups never run past the
            // end.
            return Math.min(124f, (System.nanoTime() - inicio) / 50_000_000f);
        }

        float idade() {
            return (System.nanoTime() - inicio) / 50_000_000f;
        }
    }

    /** Handle do som tocando, não o evento -- é o handle que o SoundManager sabe parar. */
    record Tocando(String nome, SoundInstance som) {
    }

    record Som(float t, Supplier<RegistryObject<SoundEvent>> ev, float volume, float tom) {
    }

    record Para(float t, String nome) {
    }
}
