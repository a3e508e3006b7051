package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.FusionCinematicS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Cinematica de fusao, lado cliente. Recebe {@link FusionCinematicS2C}, toca a posse GeckoLib,
 * conduz a camera por {@link FusionCinematicCamera} e desenha barras negras, flash e legenda do
 * titulo por cima.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionCinematicClient {

    private static final FusionCinematicTimelines.Timeline MET = FusionCinematicTimelines.METAMORU;
    private static final FusionCinematicTimelines.Timeline POT0 = FusionCinematicTimelines.POTARA_INICIO;
    private static final FusionCinematicTimelines.Timeline POT = FusionCinematicTimelines.POTARA;

    /** posse GeckoLib por personagem; so a animacao corporal que toca. {@code since} e o instante
     *  (nanos) em que a posse comecou. */
    record Clip(RawAnimation anim, long since, boolean snap) {}
    /** clip ativa por id de entidade. */
    private static final Map<Integer, Clip> CLIPS = new HashMap<>();

    /** uma fusao ao vivo. Cronometragem usa o relogio local (nanos) desde a chegada do pacote, nao
     *  ticks. */
    static final class Session {
        long id;
        int type;
        int leftId;
        int rightId;
        int leaderId;
        Vec3 center;
        float yaw;
        String name = "";
        int color = 0xFF7FD0FF;
        int earLeader;
        int earPartner;
        long startNanos;
        long contactNanos = -1L;
        boolean fused;

        /** tempo desde o inicio, em ticks (50 ms). */
        float t() {
            // Wall-clock ticks rather than game ticks, so the cinematic keeps running through lag
            // or a paused client. For example, 1 s is 1e9 ns, which is 20 ticks.
            return (System.nanoTime() - startNanos) / 5.0E7F;
        }

        /** tempo do fecho em ticks, ou {@code -1} enquanto ainda e a abertura. */
        float tContact() {
            return contactNanos < 0L ? -1f : (System.nanoTime() - contactNanos) / 5.0E7F;
        }

        boolean potara() {
            return type == 1;
        }

        /** potara: os dois estao sendo puxados um para o outro (a partir do tick 48, antes do contato). */
        boolean pulling() {
            return potara() && contactNanos < 0L && t() >= 48.0F;
        }

        /** curva que comanda: na potara, a abertura ate o contato e depois o fecho. */
        FusionCinematicTimelines.Timeline tl() {
            return !potara() ? MET : contactNanos < 0L ? POT0 : POT;
        }

        float tt() {
            // Before contact, potara time is clamped to the opening's duration, so the opening
            // holds its last values until contact. After contact the clock restarts at 0 on the
            // closing timeline.
            return !potara() ? t() : contactNanos < 0L ? Math.min(t(), POT0.duration()) : tContact();
        }

        /** participante desta fusao? — os dois de origem ou o lider ja formado. */
        boolean member(int entityId) {
            return entityId == leftId || entityId == rightId || entityId == leaderId;
        }
    }

    private static final Map<Long, Session> SESSIONS = new HashMap<>();
    /** sessao cuja camera o jogador local esta conduzindo, ou {@code null}. */
    static Session active;
    /** a cinematica esta sendo exibida ao jogador local; cai quando ele pula a cena. */
    private static boolean presenting;
    private static long lastId = -1L;
    private static long lastPhase = -1L;

    private static float pullSpeed;
    private static float lastPullDist = -1f;

    private FusionCinematicClient() {
    }

    // recepcao (rede)

    public static void accept(FusionCinematicS2C pkt) {
        // ignora repeticao exata do mesmo pacote.
        if (pkt.id() == lastId && pkt.phase() == lastPhase) return;
        // Only the immediately preceding (id, phase) pair is remembered. A repeat that arrives
        // after any other packet is processed again.
        lastId = pkt.id();
        lastPhase = pkt.phase();
        Minecraft mc = Minecraft.m_91087_();
        // sem player nao ha nada para fazer.
        if (mc.f_91074_ == null) return;
        // so os participantes de origem podem assumir a camera.
        boolean meu = mc.f_91074_.m_19879_() == pkt.leftId() || mc.f_91074_.m_19879_() == pkt.rightId();
        long now = System.nanoTime();
        String tipo = pkt.type() == 0 ? "metamoru" : "potara";
        switch (pkt.phase()) {
            case 0 -> {
                Session s = new Session();
                s.id = pkt.id();
                s.type = pkt.type();
                s.leftId = pkt.leftId();
                s.rightId = pkt.rightId();
                s.leaderId = pkt.leaderId();
                s.center = new Vec3(pkt.cx(), pkt.cy(), pkt.cz());
                s.yaw = pkt.yaw();
                s.name = pkt.fusionName();
                s.color = pkt.color();
                s.earLeader = pkt.earringLeader();
                s.earPartner = pkt.earringPartner();
                s.startNanos = now;
                // A start packet with an existing id replaces that session.
                SESSIONS.put(s.id, s);

                if (pkt.type() == 0) {
                    // metamoru: cada lado toca a sua danca e segura a ultima pose.
                    CLIPS.put(pkt.leftId(), new Clip(RawAnimation.begin().thenPlayAndHold("fusao.metamoru_esquerda"), now, true));
                    CLIPS.put(pkt.rightId(), new Clip(RawAnimation.begin().thenPlayAndHold("fusao.metamoru_direita"), now, true));
                } else {
                    // potara: pega o brinco e depois segura a pose do puxao.
                    CLIPS.put(pkt.leftId(), new Clip(RawAnimation.begin()
                            .thenPlay("fusao.potara_brinco_esquerda")
                            .thenPlayAndHold("fusao.potara_puxao_esquerda"), now, false));
                    CLIPS.put(pkt.rightId(), new Clip(RawAnimation.begin()
                            .thenPlay("fusao.potara_brinco_direita")
                            .thenPlayAndHold("fusao.potara_puxao_direita"), now, false));
                }
                // so participantes vivos (e nao fantasmas) com a camera ligada assumem o enquadramento.
                if (meu && cameraEnabled() && mc.f_91074_.m_6084_() && !spirit()) {
                    active = s;
                    presenting = true;
                    // Resetting the last distance makes the first pull tick report speed 0 instead
                    // of a jump from a previous session.
                    lastPullDist = -1f;
                    FusionCinematicCamera.begin();
                }
            }
            case 1 -> {
                // fecho: registra o contato e recentra a cena.
                Session s = SESSIONS.get(pkt.id());
                if (s != null) {
                    // Setting contactNanos switches tl() to the closing timeline, restarts tt()
                    // from zero and ends pulling().
                    s.contactNanos = now;
                    s.center = new Vec3(pkt.cx(), pkt.cy(), pkt.cz());
                }
            }
            case 2 -> {
                // revelacao: os dois de origem largam a posse, o lider toca a revelacao.
                CLIPS.remove(pkt.leftId());
                CLIPS.remove(pkt.rightId());
                CLIPS.put(pkt.leaderId(), new Clip(RawAnimation.begin().thenPlayAndHold("fusao.revelacao_" + tipo), now, true));
                Session s = SESSIONS.get(pkt.id());
                if (s != null) {
                    s.fused = true;
                    // An empty name in the reveal keeps the name received at the start.
                    if (!pkt.fusionName().isEmpty()) s.name = pkt.fusionName();
                }
            }
            case 3, 4 -> {
                // fim: limpa as tres posses e a sessao; a fase 3 solta a camera suavemente.
                CLIPS.remove(pkt.leftId());
                CLIPS.remove(pkt.rightId());
                CLIPS.remove(pkt.leaderId());
                SESSIONS.remove(pkt.id());
                // The camera is only touched when the ending session is the one this player is
                // driving. Phase 3 releases smoothly and phase 4 cuts at once.
                if (active != null && active.id == pkt.id()) {
                    stop(pkt.phase() == 3);
                }
            }
            // Unknown phases do nothing but still count for the duplicate check above.
            default -> {
            }
        }
    }

    static void stop(boolean suave) {
        active = null;
        presenting = false;
        FusionCinematicCamera.release(suave);
    }

    // leitura compartilhada: renderizacao + overlay (abaixo)

    /** clip a ser tocada para {@code player}, ou {@code null} fora de fusao. */
    public static RawAnimation clipFor(Player player) {
        Clip c = CLIPS.get(player.m_19879_());
        return c == null ? null : c.anim();
    }

    /** {@code true} se a clip de {@code player} esta marcada com snap. */
    public static boolean snap(Player player) {
        Clip c = CLIPS.get(player.m_19879_());
        return c != null && c.snap();
    }

    /** o jogador local esta sendo conduzido pela cinematica. */
    public static boolean presenting() {
        // Both flags are needed, because presenting can outlive the session only between stop
        // calls.
        return presenting && active != null;
    }

    static boolean cameraEnabled() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    /** o jogador local e fantasma: sem camera/tela de fusao. */
    static boolean spirit() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
    }

    /** {@return amostra da trilha escolhida na curva ativa}, ou 0 sem sessao ativa. */
    static float track(Function<FusionCinematicTimelines.Timeline, FusionCinematicTimelines.Key[]> pick) {
        if (active == null) return 0f;
        return FusionCinematicTimelines.scalar(pick.apply(active.tl()), active.tt());
    }

    /** {@return a sessao de potara que tem esta entidade como participante (de origem ou lider),
     *  ou {@code null}} */
    private static Session potaraOf(Entity e) {
        for (Session s : SESSIONS.values()) {
            // Returns the first potara session containing the entity. Metamoru sessions are never
            // matched.
            if (s.potara() && s.member(e.m_19879_())) return s;
        }
        return null;
    }

    /** {@return o peso do brilho do brinco de {@code e} no instante, ou 0 fora de potara ou apos a fusao} */
    public static float earringGlow(Entity e) {
        Session s = potaraOf(e);
        if (s == null || s.fused) return 0f;
        boolean lider = e.m_19879_() == s.leaderId;
        // This picks the timeline from the entity's own session instead of the active one, so the
        // glow also works for fusions the local player only watches.
        FusionCinematicTimelines.Timeline tl = s.contactNanos < 0L ? POT0 : POT;
        return FusionCinematicTimelines.scalar(lider ? tl.earringA() : tl.earringB(), s.tt());
    }

    /** {@return a cor do brinco de {@code e}, ou 0 sem sessao de potara} */
    public static int earringColor(Entity e) {
        Session s = potaraOf(e);
        return s == null ? 0 : e.m_19879_() == s.leaderId ? s.earLeader : s.earPartner;
    }

    /** {@return o avanco 0..1 do anel do brinco de {@code e}} em janelas de 5 ticks (a propria de cada
     *  lado e a do tick 37), ou -1 fora delas, apos o contato ou sem potara.
     */
    public static float earringRing(Entity e) {
        Session s = potaraOf(e);
        if (s == null || s.contactNanos >= 0L) return -1f;
        float t = s.t();
        // The leader's own window starts at tick 11 and the other side's at tick 27. Both share
        // the window at 37. For example, the partner at t = 29.5 gives (29.5 - 27) / 5 = 0.5.
        int own = e.m_19879_() == s.leaderId ? 11 : 27;
        for (int base : new int[] { own, 37 }) {
            if (t >= base && t < base + 5) return (t - base) / 5f;
        }
        return -1f;
    }

    /** {@return id do dono do brinco do lado pedido (lider ou parceiro)}, ou -1 sem sessao ativa. */
    static int earringOwner(boolean lider) {
        if (active == null) return -1;
        // The partner is whichever origin id is not the leader. If the leader matches neither,
        // this returns leftId.
        return lider ? active.leaderId : (active.leaderId == active.leftId ? active.rightId : active.leftId);
    }

    // ── tick: carrega a sessao ativa, encerra quando a animacao drena ou o jogador morre ───────

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // sessao encerra sozinha depois da animacao drenar
        SESSIONS.values().removeIf(s -> (s.tt() > s.tl().duration() + 40 && s.contactNanos >= 0L)
                // backstop: nenhuma sessao passa de 900 ticks
                || s.t() > 900f);
        // This runs after the cleanup above, so an expired active session is caught by the
        // containsKey check below.
        if (active == null) return;
        // se o jogador morreu, sumiu ou virou fantasma, solta
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_21224_() || spirit()) {
            stop(false);
            return;
        }
        if (!SESSIONS.containsKey(active.id)) {
            // The session ended on its own, so the camera is released smoothly.
            stop(true);
            return;
        }
        // a tecla de pular solta a camera, mas a sessao continua ativa.
        if (presenting && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
            presenting = false;
            FusionCinematicCamera.release(true);
        }

        if (active.pulling()) {
            // velocidade do puxao: quanto a distancia entre os dois encolheu desde o ultimo tick.
            Entity l = mc.f_91073_.m_6815_(active.leftId);
            Entity r = mc.f_91073_.m_6815_(active.rightId);
            if (l != null && r != null) {
                float d = l.m_20270_(r);
                // Pull speed is the distance shrink per tick, in blocks, never negative. The HUD
                // maps it to clamp(speed / 2, 0.2, 1). For example, 1.2 blocks per tick gives 0.6.
                pullSpeed = lastPullDist < 0f ? 0f : Math.max(0f, lastPullDist - d);
                lastPullDist = d;
            }
        } else pullSpeed = 0f;
    }

    // ── HUD: esconde tudo e pinta o overlay cinematografico ────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hideHud(RenderGuiEvent.Pre e) {
        if (!presenting()) return;
        // esconde a HUD do jogo inteira e pinta o overlay no lugar.
        e.setCanceled(true);
        draw(e.getGuiGraphics());
    }

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        // com a GUI escondida, o overlay tambem some.
        if (mc.f_91066_.f_92062_) return;

        final int w = mc.m_91268_().m_85445_();
        final int h = mc.m_91268_().m_85446_();

        // os efeitos de tela podem ser desligados na config, preservando a cena/camera.
        boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        float m = FusionCinematicCamera.weight(); // peso da cinematica (blend de entrada/saida)
        // Bars are scaled by the camera blend weight and kept non-negative.
        float bars = Math.max(track(FusionCinematicTimelines.Timeline::bars) * m, 0f);
        float black = track(FusionCinematicTimelines.Timeline::black);
        float flash = track(FusionCinematicTimelines.Timeline::flash);
        float impact = track(FusionCinematicTimelines.Timeline::impact);
        float title = track(FusionCinematicTimelines.Timeline::title);
        // Active cannot be null here because draw only runs when presenting() is true.
        float speed = active.pulling() ? Mth.m_14036_(pullSpeed / 2.0f, 0.2f, 1.0f) : track(FusionCinematicTimelines.Timeline::speed);

        // ── trilha de velocidade (antes das barras, que ficam por cima) ──
        if (speed > 0.01f && FightCamera.speedLinesOn()) speedLines(g, w, h, speed);

        // ── flash branco, intensidade via alpha ──
        if (effects && flash > 0.002f)
            g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFAEC, flash * ChampionsFlash.k()));

        // ── quadro de impacto, so no frame que o ChampionsFlash libera ──
        if (effects && impact > 0.01f && ChampionsFlash.claimFrame()) impactFrame(g, w, h, Math.min(1f, impact));

        // ── tela preta ─────────
        if (black > 0.002f)
            g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF020306, black));

        // ── barras letterbox, entrando com o peso da cinematica ──
        int bh = (int) (h * 0.085f * bars);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF020306);
            g.m_280509_(0, h - bh, w, h, 0xFF020306);
        }

        // ── titulo logo abaixo da barra de cima ──
        if (title > 0.01f) drawTitle(g, w, bh + (int) (h * 0.11f), title);

        // ── dica pra pular (dentro da barra de baixo) ──────────────────────────
        if (bh > 0) {
            MutableComponent skip = text(Component.m_237110_("gui.dragonminez.fusion.skip",
                    mc.f_91066_.f_92090_.m_90863_()));
            g.m_280614_(mc.f_91062_, skip,
                    w - 12 - mc.f_91062_.m_92852_(skip), h - Math.max(12, bh / 2 + 4),
                    ChampionsMenuTheme.alpha(0xFFB2BFCD, bars * 0.8f), false);
        }
    }

    /** aplica a fonte do tema do menu ao texto. */
    private static MutableComponent text(Component component) {
        return component.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static void drawTitle(GuiGraphics g, int w, int y, float a) {
        Minecraft mc = Minecraft.m_91087_();

        MutableComponent rot = text(Component.m_237115_("gui.dragonminez.fusion.title"));
        MutableComponent nome = text(Component.m_237113_(active.name));
        MutableComponent sub = text(Component.m_237115_(
                active.type == 0 ? "gui.dragonminez.fusion.metamoru" : "gui.dragonminez.fusion.potara"));

        float sRot = 1.6f;
        float sNome = 2.6f;
        // rotulo e nome lado a lado, centralizados juntos
        int wRot = ChampionsTitleText.width(mc.f_91062_, rot, sRot);
        // The name width includes the 4 * scale gap placed between label and name, matching the x
        // offset below.
        int wNome = (int) (ChampionsTitleText.width(mc.f_91062_, nome, sNome) + 4 * sNome);
        int x0 = (w - (wRot + wNome)) / 2;
        // sobe um pouco enquanto aparece
        float rise = 6 * (1f - Mth.m_14036_(a * 1.4f, 0f, 1f));
        ChampionsTitleText.title(g, rot, x0, y - 9 * sRot + rise, 0xFFFFD57A, a, sRot, 0);
        ChampionsTitleText.title(g, nome, x0 + wRot + (int) (4 * sNome), y - 9 * sNome + rise,
                0xFFFFFFFF, a, sNome, active.color);

        // tipo de fusao, centralizado um nivel abaixo
        int wSub = mc.f_91062_.m_92852_(sub);
        g.m_280614_(mc.f_91062_, sub, (w - wSub) / 2, (int) (y + 6 + rise), ChampionsMenuTheme.alpha(0xFFDCEBFF, a * 0.9f), false);

        // traco fino da cor da fusao separando titulo de legenda
        int half = (int) ((wRot + wNome) * Mth.m_14036_(a * 1.15f, 0f, 1f));
        g.m_280509_((w - half) / 2, (int) (y + 18 + rise), (w + half) / 2, (int) (y + 19 + rise),
                ChampionsMenuTheme.alpha(active.color, a));
    }

    /**
     * Trilha de velocidade: riscos horizontais brancos atravessando a tela, mais numerosos e opacos
     * com {@code strength}. Pseudo-aleatoria a partir do indice e de um seed do relogio.
     */
    private static void speedLines(GuiGraphics g, int w, int h, float strength) {
        // The seed changes every 50 ms, so the streaks jump to new positions about 20 times a
        // second.
        long seed = System.nanoTime() / 50_000_000L; // ~20 "frames" por segundo para a trilha nao ficar estatica
        // There are at most 26 streaks at strength 1. Strength below about 0.04 draws none.
        int n = (int) (26 * strength);
        for (int i = 0; i < n; i++) {
            // The fractional part of a large multiple of sin gives a repeatable pseudo-random
            // value in [0, 1) for each index and seed.
            float r = frac((float) Math.sin(i * 12.9898 + seed * 78.233) * 43758.5f);
            float r2 = frac((float) Math.sin(i * 39.346 + seed * 11.135) * 24634.6f);
            // faixa horizontal aleatoria, evitando os 8% de topo/baixo
            int y = (int) (h * (0.08f + r * 0.84f));
            // comprimento aleatorio
            int len = (int) (w * (0.12f + r2 * 0.30f));
            // a posicao x desliza com o seed para os riscos atravessarem a tela
            int x = (int) ((w + len) * frac(r2 * 7.31f + seed * 0.37f)) - len;
            // Every third streak is 2 px thick and the rest are 1 px.
            g.m_280509_(x, y, x + len, y + (i % 3 == 0 ? 2 : 1), ChampionsMenuTheme.alpha(0xFFFFFFFF, (0.25f + 0.45f * r2) * strength));
        }
    }

    /** Quadro de impacto estilo anime: branco por cima da cena + listras negras irregulares saindo
     *  do centro. */
    private static void impactFrame(GuiGraphics g, int w, int h, float a) {
        g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFFFF, a));
        // listras do centro (cx,cy) ate alem da borda; largura irregular fixa por indice
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer buf = g.m_280091_().m_6299_(RenderType.m_285907_());
        float cx = w / 2f;
        float cy = h * 0.45f;
        // The radius is the screen diagonal, so the stripes reach past every corner wherever the
        // centre lies.
        float rad = (float) Math.hypot(w, h);
        int segments = 22;
        float r0 = h * 0.06f;
        int col = ChampionsMenuTheme.alpha(0xFF000000, a);
        for (int i = 0; i < segments; i++) {
            // Odd stripes are turned an extra 0.05 rad to break the symmetry.
            double a0 = (i / (double) segments) * Math.PI * 2.0 + (i % 2) * 0.05;
            // The half-width ranges from 0.05 to 0.11 rad and is fixed per index, so the pattern
            // does not flicker between frames.
            double w0 = 0.05 + 0.06 * Math.abs(Math.sin(i * 3.7)); // semilargura irregular
            float[][] v = {
                    { cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0 },
                    { cx + (float) Math.cos(a0 - w0) * rad, cy + (float) Math.sin(a0 - w0) * rad },
                    { cx + (float) Math.cos(a0 + w0) * rad, cy + (float) Math.sin(a0 + w0) * rad }
            };
            // cada triangulo vai como um quad degenerado (ultimo vertice repetido)
            for (int k : new int[] { 0, 2, 1, 1 }) {
                // The packed ARGB colour is split into its channels, with alpha in the top byte.
                buf.m_252986_(mat, v[k][0], v[k][1], 0f).m_6122_((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, col >>> 24).m_5752_();
            }
        }
        g.m_280262_();
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    // ── camera: sacudida e FOV ────────────

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        // sacudida so enquanto a cinematica e exibida
        if (!presenting()) return;
        // escala de camera do jogador; 0 desliga a sacudida de fusao
        float scale = FightCamera.cameraScale();
        if (scale <= 0f) return;
        // The amplitude is the shake track times the camera blend, 1.8 and the player's camera
        // scale.
        float s = track(FusionCinematicTimelines.Timeline::shake) * FusionCinematicCamera.weight() * 1.8f * scale;
        // Different frequencies on each axis keep yaw, pitch and roll from moving in step. Pitch
        // is reduced to 0.7 and roll to 0.35.
        double t = System.nanoTime() / 1.0e9;
        e.setYaw(e.getYaw() + (float) (Math.sin(t * 31.1) * s));
        e.setPitch(e.getPitch() + (float) (Math.sin(t * 37.7 + 0.7) * s * 0.7));
        e.setRoll(e.getRoll() + (float) (Math.sin(t * 23.3) * s * 0.35));
    }

    /** O fator de FOV do ultimo quadro com sessao. */
    private static float lastFov = 1f;

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // vale enquanto houver sessao ou a camera ainda estiver saindo
        if (active == null && FusionCinematicCamera.weight() <= 0f) return;
        float wgt = FusionCinematicCamera.weight();
        // sem sessao → o ultimo fator, que sai com a camera; durante o puxao, fixo em 1.18
        float fovFactor = active == null ? lastFov : active.pulling() ? 1.18f : track(FusionCinematicTimelines.Timeline::fov);
        lastFov = fovFactor;
        // The factor is blended by the camera weight. For example, 1.18 at weight 0.5 multiplies
        // FOV by 1.09. With no session the last factor fades out with the weight.
        e.setFOV(e.getFOV() * (1f + (fovFactor - 1f) * wgt));
    }

    // ── input: trava movimento ─────────────────

    @SubscribeEvent
    public static void lockInput(MovementInputUpdateEvent e) {
        // trava o movimento ate a fusao se completar
        if (active != null && !active.fused) {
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
    }

    // ── ciclo de vida ─────────────────────────────────────────────────

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // desconectar limpa todo o estado e solta a camera.
        CLIPS.clear();
        SESSIONS.clear();
        FusionEarringGlow.clear();
        active = null;
        presenting = false;
        FusionCinematicCamera.release(false);
    }

    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone e) {
        // a entidade do jogador foi recriada; solta a camera.
        if (active != null) stop(false);
    }
}
