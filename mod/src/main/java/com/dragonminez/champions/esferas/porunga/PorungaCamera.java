/*
 * Drives a client-side cinematic camera for the Porunga summoning ritual. Camera shots are read
 * once from a JSON resource. On each frame, shot() picks the shot for the current ritual second,
 * interpolates its eye and focus keys in the shrine's forward/up/side frame, and blends the result
 * into the player's natural view by a smoothed weight. offer() starts a presentation when a dragon
 * update arrives and the player qualifies; begin() saves and switches the perspective, and
 * restore() puts it back once the weight has faded. Forge handlers read the same static state to
 * adjust FOV, add shake and roll, lock movement, block ritual screens, replace the HUD, and stop
 * the scene on death, damage or the skip key.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dbchampions.core.client.ui.UiSessionScreen;
import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.CinematicaAlcance;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.dragon.ManagedDragonS2C;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Câmera cinemática da invocação do Porunga: planos lidos de arquivo e conduzidos pelo tempo do ritual.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PorungaCamera {

    /**
     * Final camera pose returned by shot(): a world position plus yaw and pitch in degrees.
     */
    public record Shot(Vec3 pos, float yaw, float pitch) {
    }

    /** Chave de uma curva de câmera: tempo, âncora e deslocamento frente/cima/lado no quadro do santuário. */
    record Key(float t, int anchor, float f, float u, float r) {
    }

    /**
     * One shot of the script, active until ritual second `ate`. fov and roll are [time, value]
     * pairs sampled through PorungaEstado.curva. olho and foco are key lists for the eye and the
     * focus. An alvo with terco above zero reframes the focus on an observed body point, while an
     * alvo with terco of zero shifts both keys by that point.
     */
    record Plano(String nome, float de, float ate, String alvo, float terco, float[][] fov, float[][] roll, Key[] olho,
                 Key[] foco) {
    }

    /**
     * Resource path of the shot script. planos() parses it lazily and caches the result until
     * recarregar().
     */
    static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "cinematics/porunga_v2_camera.json");
    /** Último segundo do ritual em que um jogador ainda entra na câmera. */
    static final float JOIN_UNTIL = 40f;

    /** Distância horizontal máxima ao santuário para entrar na câmera. */
    static final float REACH = 96f;

    /**
     * Cached script; null until the first read and again after recarregar().
     */
    private static Plano[] planos;
    /**
     * True while the cinematic drives the camera. It gates the input lock, shake, HUD replacement
     * and the tick checks.
     */
    private static boolean presenting;
    /**
     * While false, shot() eases the weight toward zero and calls restore() once it drops below
     * 0.004.
     */
    private static boolean wanted;
    /**
     * Perspective saved by begin(). Non-null means this class owns the camera; shot() and the FOV
     * handler return early without it.
     */
    private static CameraType previous;
    /** Registra esta câmera como dona da troca de perspectiva enquanto houver uma perspectiva guardada. */
    private static final PlayerPerspectiveToggle.Owner OWNER =
            new PlayerPerspectiveToggle.Owner(() -> previous != null, value -> previous = value);
    /**
     * Blend factor between the natural view and the cinematic view. shot() eases it exponentially
     * each frame toward a target computed from the ritual time.
     */
    private static float weight;
    /**
     * Smoothed eye position from the previous frame. It is null after begin() or restore(), so the
     * next frame cuts instead of easing.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * nanoTime of the previous shot() call. 0 means there was no previous frame, which makes dt 0.
     */
    private static long lastFrame;
    /**
     * Shot index used on the last frame, or 99 during the farewell. A change makes shot() cut
     * without smoothing.
     */
    private static int lastPlan = -1;
    /**
     * Entity id of the summoner, taken from the first dragon update.
     */
    private static int summonerId = -1;
    /**
     * Shown on the title card; when empty, the summoner line is drawn as an empty component.
     */
    private static String summonerName = "";
    /** Momento em que o menu de pedidos fechou; 0 quando não há nenhum pendente. */
    private static long menuFechouEm;
    /**
     * Distance scale from CinematicaAlcance for the current eye/focus pair. Below 1 it also
     * narrows FOV in the ComputeFov handler. restore() resets it to 1.
     */
    private static double alcance = 1.0;

    private PorungaCamera() {
    }

    /**
     * Every entry of "planos" must supply nome, de, ate, fov, rolagem, olho and foco; alvo
     * defaults to empty and terco to 0. Any failure is logged and replaced by a single fallback
     * plan covering 0 to 999 s with FOV 70, eye 60 forward and 20 up, and focus 25 up. Callers
     * therefore always get at least one plan, and the file is not reread until recarregar().
     */
    static Plano[] planos() {
        if (planos != null) return planos;
        try (BufferedReader r = Minecraft.m_91087_().m_91098_().m_215597_(ARQUIVO)) {
            JsonArray array = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("planos");
            Plano[] parsed = new Plano[array.size()];
            for (int i = 0; i < parsed.length; i++) {
                JsonObject p = array.get(i).getAsJsonObject();
                parsed[i] = new Plano(
                        p.get("nome").getAsString(),
                        p.get("de").getAsFloat(),
                        p.get("ate").getAsFloat(),
                        p.has("alvo") ? p.get("alvo").getAsString() : "",
                        p.has("terco") ? p.get("terco").getAsFloat() : 0f,
                        curva(p.getAsJsonArray("fov")),
                        curva(p.getAsJsonArray("rolagem")),
                        chaves(p.getAsJsonArray("olho")),
                        chaves(p.getAsJsonArray("foco")));
            }
            // Assigned only after every entry has parsed, so a failure partway through the loop
            // never caches a partial array.
            planos = parsed;
        } catch (Exception e) {
            LogUtil.warn(Env.CLIENT, "Invocação do Porunga: câmera indisponível: {}", e.toString());
            planos = new Plano[]{new Plano("reserva", 0f, 999f, "", 0f,
                    new float[][]{{0, 70}}, new float[][]{{0, 0}},
                    new Key[]{new Key(0, 0, 60f, 20f, 0f)}, new Key[]{new Key(0, 0, 0f, 25f, 0f)})};
        }
        return planos;
    }

    /** Descarta os planos carregados; a próxima leitura relê o arquivo. */
    public static void recarregar() {
        planos = null;
    }

    /**
     * Reads [time, value] pairs. Extra elements are ignored, and a pair with fewer than two
     * numbers throws, which planos() turns into the fallback.
     */
    private static float[][] curva(JsonArray array) {
        float[][] divisoes = new float[array.size()][2];
        for (int i = 0; i < divisoes.length; i++) {
            JsonArray ponto = array.get(i).getAsJsonArray();
            divisoes[i][0] = ponto.get(0).getAsFloat();
            divisoes[i][1] = ponto.get(1).getAsFloat();
        }
        return divisoes;
    }

    /**
     * Each key is read as [t, anchor, forward, up, side]. A short or non-numeric array throws into
     * the fallback path of planos().
     */
    private static Key[] chaves(JsonArray array) {
        Key[] pontos = new Key[array.size()];
        for (int i = 0; i < pontos.length; i++) {
            JsonArray p = array.get(i).getAsJsonArray();
            pontos[i] = new Key(p.get(0).getAsFloat(), p.get(1).getAsInt(), p.get(2).getAsFloat(),
                    p.get(3).getAsFloat(), p.get(4).getAsFloat());
        }
        return pontos;
    }

    /** Plano do segundo dado do ritual; só o invocador chega ao último plano. */
    static int plano(float ritual, boolean invocador) {
        Plano[] roteiro = planos();
        // Non-summoners stop one plan before the end. With 5 plans and a ritual time past every
        // `ate`, the summoner gets index 4 and everyone else gets 3. With a single plan both get
        // 0.
        int ultimo = invocador ? roteiro.length - 1 : Math.max(0, roteiro.length - 2);
        for (int i = 0; i <= ultimo; i++) {
            if (ritual < roteiro[i].ate()) return i;
        }
        return ultimo;
    }

    /** Interpolação Catmull-Rom entre as chaves, presa às pontas fora do intervalo. */
    private static float[] vetor(Key[] chaves, float t) {
        // Needs at least one key, in ascending time order. Times before the first key or after the
        // last return that key's values unchanged.
        int n = chaves.length;
        if (t <= chaves[0].t()) return new float[]{chaves[0].f(), chaves[0].u(), chaves[0].r()};
        if (t >= chaves[n - 1].t()) return new float[]{chaves[n - 1].f(), chaves[n - 1].u(), chaves[n - 1].r()};
        int i = 0;
        while (t > chaves[i + 1].t()) i++;
        // At the first and last segments the missing neighbour repeats the end key, so the spline
        // is still defined there.
        Key a = chaves[Math.max(0, i - 1)];
        Key b = chaves[i];
        Key c = chaves[i + 1];
        Key d = chaves[Math.min(n - 1, i + 2)];
        // Always divides by a positive span because b.t < t <= c.t. Example: keys at 2 s and 4 s
        // with t = 3 give u = 0.5.
        float u = (t - b.t()) / (c.t() - b.t());
        float u2 = u * u;
        float u3 = u2 * u;
        return new float[]{
                cr(a.f(), b.f(), c.f(), d.f(), u, u2, u3),
                cr(a.u(), b.u(), c.u(), d.u(), u, u2, u3),
                cr(a.r(), b.r(), c.r(), d.r(), u, u2, u3)};
    }

    /**
     * Uniform Catmull-Rom on one coordinate. At u = 0 it yields p1, and at u = 1 the terms
     * collapse to p2, so the curve passes through every key.
     */
    private static float cr(float p0, float p1, float p2, float p3, float u, float u2, float u3) {
        return 0.5f * (2 * p1 + (-p0 + p2) * u
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }

    /**
     * Samples the FOV curve of the given plan at ritual second t.
     */
    static float fov(int plano, float t) {
        return PorungaEstado.curva(planos()[plano].fov(), t);
    }

    /**
     * Samples the roll curve of the given plan; shake() adds it to the camera roll.
     */
    static float rolagem(int plano, float t) {
        return PorungaEstado.curva(planos()[plano].roll(), t);
    }

    /**
     * Called for each managed dragon update. The first update records the summoner and clears the
     * pending menu-close timer. Later updates either end a non-summoner presentation on a terminal
     * phase or try to start one.
     */
    static void offer(ManagedDragonS2C dragon, boolean primeira) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // The summoner's name resolves only if that entity is loaded on this client; otherwise the
        // card shows no name.
        if (primeira) {
            summonerId = dragon.summoner();
            Entity e = summonerId >= 0 ? mc.f_91073_.m_6815_(summonerId) : null;
            summonerName = e instanceof Player p ? p.m_36316_().getName() : "";
            menuFechouEm = 0L;
        }
        if (dragon.phase().equals("CONFIRMED") || dragon.phase().equals("INTERRUPTED")) {
            // stop(true) only clears the flags. The camera stays owned, and shot() fades the
            // weight before restoring the perspective.
            if (presenting && !souInvocador()) {
                stop(true);
            }
            return;
        }
        // A marca usa o palco recebido no pacote.
        boolean pulada = CenaPulada.PORUNGA.pulada(
                CenaPulada.altar(dragon.dimension(), dragon.position().m_121878_()),
                dragon.facingYaw(), dragon.elapsed(), Util.m_137550_());
        // A skip already recorded for this altar, facing and elapsed time keeps later updates from
        // restarting the scene.
        if (!presenting && !pulada && canPresent()) {
            begin();
        }
    }

    /** Grava que a cena deste altar foi pulada, com a rotação e o tempo do ritual. */
    private static void marcarPulada() {
        // Does nothing without a shrine or a running ritual clock. The elapsed ritual time is
        // stored in whole milliseconds.
        BlockPos pos = PorungaCena.shrine();
        double ritualSeconds = PorungaCena.ritualSeconds();
        if (pos == null || ritualSeconds < 0.0) {
            return;
        }
        CenaPulada.PORUNGA.marcar(
                CenaPulada.altar("dragonminez:namek", pos.m_121878_()),
                PorungaCena.facing(),
                (long) (ritualSeconds * 1000.0),
                Util.m_137550_());
    }
    /**
     * Compares the summoner id from the first update with the local player's id; false when there
     * is no local player.
     */
    static boolean souInvocador() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && summonerId == mc.f_91074_.m_19879_();
    }

    static boolean cameraEnabled() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    static boolean reduced() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Gates a new presentation. It requires the camera setting on, reduced motion off, and no
     * other cinematic holding the camera.
     */
    private static boolean canPresent() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        BlockPos shrine = PorungaCena.shrine();
        if (player == null || shrine == null || !cameraEnabled() || reduced() || busy()) {
            return false;
        }
        // Só jogador vivo, fora do modo espectador, sem dano recente e perto do santuário.
        if (!player.m_6084_() || player.m_5833_() || player.f_20916_ > 0) {
            return false;
        }
        // Horizontal distance to the shrine block's centre, compared squared. A player 90 blocks
        // east and 40 north gives 8100 + 1600 = 9700, which exceeds 96² = 9216 and is refused.
        double dx = player.m_20185_() - (shrine.m_123341_() + 0.5);
        double dz = player.m_20189_() - (shrine.m_123343_() + 0.5);
        if (dx * dx + dz * dz > REACH * REACH) {
            return false;
        }
        double seconds = PorungaCena.ritualSeconds();
        // Joining is open only from ritual second 0 to 40, and only when no screen or the ritual
        // screen is open.
        return seconds >= 0.0 && seconds <= JOIN_UNTIL
                && (mc.f_91080_ == null || isRitualScreen(mc.f_91080_));
    }

    /**
     * True when a duel or fusion cinematic holds the mouse or another cinematic has locked the
     * local camera.
     */
    private static boolean busy() {
        return DuelCinematicCamera.locksMouse()
                || FusionCinematicCamera.locksMouse()
                || ChampionsCinematicClientState.isLocalCameraLocked();
    }

    private static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // The transformation camera yields first so the two cameras do not compete.
        TransformationCamera.yieldCamera();
        // begin() closes an open ritual screen; canPresent() allows only that screen or none.
        if (mc.f_91080_ != null && isRitualScreen(mc.f_91080_)) {
            mc.m_91152_(null);
        }
        // The perspective is saved only once. A second begin() while the camera is still owned
        // cannot overwrite the original with third-person.
        if (previous == null) {
            previous = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            OWNER.begin();
        }
        presenting = true;
        wanted = true;
        // Clears the smoothing state so the first cinematic frame cuts to its pose.
        lastPos = null;
        lastFrame = 0L;
        lastPlan = -1;
        PorungaMusica.begin(true);
    }
    /**
     * keepCamera true leaves previous set, so shot() keeps fading out and restores later. false
     * restores the perspective at once.
     */
    static void stop(boolean keepCamera) {
        presenting = false;
        wanted = false;
        if (!keepCamera) {
            restore();
        }
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // The perspective is switched back only if it is still third-person back and the camera
        // entity is the player or a fusion gameplay camera. A perspective changed by something
        // else is left alone, but ownership is released regardless.
        if (previous != null
                && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_ || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        wanted = false;
        presenting = false;
        weight = 0f;
        lastPos = null;
        lastFrame = 0L;
        alcance = 1.0;
        // Clears FlightOrientationHandler state as part of restoring.
        FlightOrientationHandler.reset();
    }

    public static boolean presenting() {
        return presenting;
    }

    /** Plano corrente; 99 na despedida, -1 antes do primeiro plano. */
    public static int planoAgora() {
        return lastPlan;
    }

    /** Converte frente/cima/lado do quadro do santuário em posição no mundo. */
    private static Vec3 resolve(float[] v) {
        BlockPos pos = PorungaCena.shrine();
        // Rotates by the shrine's facing and then translates. Example: facing 0 gives seno 0 and
        // coseno 1, so at shrine (0, 64, 0) the vector (10, 5, 2) maps to (-1.5, 69, 10.5).
        // Requires a non-null shrine, which every caller in shot() has checked.
        double rad = Math.toRadians(PorungaCena.facing());
        double seno = -Math.sin(rad);
        double coseno = Math.cos(rad);
        return new Vec3(pos.m_123341_() + 0.5 + seno * v[0] - coseno * v[2], pos.m_123342_() + v[1],
                pos.m_123343_() + 0.5 + coseno * v[0] + seno * v[2]);
    }

    /** Leva um deslocamento do mundo para o quadro frente/cima/lado do santuário. */
    private static float[] noQuadro(float[] v) {
        double rad = Math.toRadians(PorungaCena.facing());
        double seno = -Math.sin(rad);
        double coseno = Math.cos(rad);
        // Applies the inverse of the rotation in resolve() and skips the translation. With facing
        // 0, the world offset (-2, 0, 10) becomes forward 10, up 0, side 2, which undoes the
        // resolve() example.
        return new float[]{(float) (v[0] * seno + v[2] * coseno), v[1], (float) (-v[0] * coseno + v[2] * seno)};
    }

    /** Ponto observado do corpo no quadro do santuário, ou nulo quando a medição é antiga ou a parte não foi vista. */
    private static float[] alvo(String nome) {
        // Measurements older than 400,000,000 ns (0.4 s) are treated as stale. Only the names
        // "mao_d" and "olhos" are recognised; any other name yields null.
        if (Util.m_137569_() - PorungaCorpo.medidoEm > 400000000L) return null;
        if ("mao_d".equals(nome) && PorungaCorpo.palmaVista) return noQuadro(PorungaCorpo.PALMA);
        if ("olhos".equals(nome) && PorungaCorpo.olhosVistos) {
            float[] a = PorungaCorpo.OLHOS[0];
            float[] b = PorungaCorpo.OLHOS[1];
            // Uses the midpoint of the two observed eye points.
            return noQuadro(new float[]{(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, (a[2] + b[2]) / 2f});
        }
        return null;
    }

    /**
     * Component-wise sum; shot() uses it to place keys relative to a body point.
     */
    private static float[] mais(float[] a, float[] b) {
        return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    /** Move o foco para que o alvo caia na fração vertical pedida da tela. */
    static float[] focoNoTerco(float[] eye, float[] alvo, float terco, float fovVertical) {
        float dx = alvo[0] - eye[0];
        float dy = alvo[1] - eye[1];
        float dz = alvo[2] - eye[2];
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        float raio = (float) Math.sqrt(horizontal * horizontal + dy * dy);
        // When the eye sits on the target there is no direction to use, so the target itself
        // becomes the focus.
        if (raio < 1.0e-3f) return alvo;

        // Target elevation seen from the eye, minus the angle at which a point at fraction terco
        // of the half screen height appears. Example: FOV 70 and terco 0.5 give atan(0.5·tan 35°)
        // ≈ 19.3°, so a target level with the eye is aimed 19.3° below and appears above centre.
        // The returned focus stays at distance raio.
        double angle = Math.atan2(dy, Math.max(1.0e-3, horizontal))
                - Math.atan(terco * Math.tan(Math.toRadians(fovVertical) * 0.5));
        float horizontalAlvo = (float) (Math.cos(angle) * raio);
        // For a target straight above or below, the horizontal direction defaults to +x.
        float nx = horizontal > 1.0e-3f ? dx / horizontal : 1f;
        float nz = horizontal > 1.0e-3f ? dz / horizontal : 0f;
        return new float[]{eye[0] + nx * horizontalAlvo, eye[1] + (float) (Math.sin(angle) * raio),
                eye[2] + nz * horizontalAlvo};
    }

    /** Plano lateral da despedida: olho e foco no quadro do santuário. */
    private static float[][] adeus(float seconds, float skyBack, boolean interrompido) {
        // An interrupted ritual starts pulling back at 0.6 s instead of 3.6 s.
        float inicio = interrompido ? 0.6f : 3.6f;
        float afasta = PorungaEstado.suave(inicio, inicio + 3.4f, seconds);
        float acerta = PorungaEstado.suave(8.0f, 10.8f, seconds);
        float depois = PorungaEstado.suave(skyBack - 0.8f, skyBack + 0.6f, seconds);
        // Eye offsets grow as the pull-back weight afasta rises. With afasta at 1 and depois at 0,
        // the eye sits at forward 28, up 3.6, side -8.
        float lateral = 17.0f + 11.0f * afasta + 4.0f * depois;
        float[] olho = {lateral, 1.4f + 2.2f * afasta - 0.6f * depois, -2.0f - 6.0f * afasta};

        // O foco desce pelo corpo, sobe para o céu e por fim vai ao anel.
        float ponta = PorungaCorpo.pontaVista ? PorungaCorpo.PONTA[1] : 2.0f;
        // The focus moves from high on the body down toward the observed tip (at least 2), then
        // blends toward the sky between 7.2 and 8.2 s, then toward the point (60, 24, 0) around
        // skyBack.
        float[] focoCorpo = {0.0f, 38.0f * (1.0f - afasta) + Math.max(2.0f, ponta) * afasta, 0.0f};
        float[] focoCeu = {0.0f, 6.0f + 58.0f * acerta, 0.0f};
        float[] focoAnel = {60.0f, 24.0f, 0.0f};
        float olhaCeu = PorungaEstado.suave(7.2f, 8.2f, seconds);
        for (int i = 0; i < 3; i++) {
            focoCorpo[i] += (focoCeu[i] - focoCorpo[i]) * olhaCeu;
            focoCorpo[i] += (focoAnel[i] - focoCorpo[i]) * depois;
        }
        return new float[][]{olho, focoCorpo};
    }

    public static Shot shot(BlockGetter level, Entity subject, float partialTick, Vec3 natural) {
        // Returns null when this class does not own the camera or the subject is not the local
        // player, so the caller keeps its own camera.
        if (previous == null || subject != Minecraft.m_91087_().f_91074_) {
            return null;
        }
        long now = Util.m_137569_();
        // Frame time is capped at 0.1 s so a hitch cannot jump the smoothing. The first frame gets
        // dt 0, so nothing eases on it.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1.0e9f);
        lastFrame = now;

        float ritual = (float) PorungaCena.ritualSeconds();
        Vec3 eye = lastPos;
        Vec3 foco = null;
        boolean novoPlano = false;
        float target = 0f;
        // Outside an active presentation the eye stays at lastPos, the focus stays null and the
        // target stays 0, so the view holds still while the weight decays.
        if (wanted && presenting && ritual >= 0f && PorungaCena.shrine() != null) {
            boolean invocador = souInvocador();
            float tchau = (float) PorungaCena.farewellNow();
            // Only the summoner sees the farewell shot; others leave earlier on the plan timeline.
            if (tchau >= 0f && invocador) {
                novoPlano = lastPlan != 99;
                lastPlan = 99;
                float saida = (float) PorungaCena.skyBack();
                float[][] par = adeus(tchau, saida, PorungaCena.interrompido());
                eye = resolve(par[0]);
                foco = resolve(par[1]);
                // The farewell ends at skyBack + 3 s. The target falls over the last 0.8 s, and
                // the flags clear at the end so restore() follows once the weight fades.
                float total = saida + 3.0f;
                target = 1f - PorungaEstado.suave(total - 0.8f, total, tchau);
                if (tchau >= total) {
                    presenting = false;
                    wanted = false;
                }
            } else {
                int p = plano(ritual, invocador);
                Plano roteiro = planos()[p];
                novoPlano = p != lastPlan;
                lastPlan = p;
                float[] olho = vetor(roteiro.olho(), ritual);
                float[] focus = vetor(roteiro.foco(), ritual);
                // Three cases. terco above zero with an observed point reframes the focus. terco
                // above zero without an observation uses the keys as written. terco of zero with
                // an alvo offsets both keys from the observed point, or from a default point when
                // none is observed.
                float[] ponto = roteiro.terco() > 0f ? alvo(roteiro.alvo()) : null;
                if (ponto != null) {
                    focus = focoNoTerco(olho, ponto, roteiro.terco(), fov(p, ritual));
                } else if (!(roteiro.terco() > 0f) && !roteiro.alvo().isEmpty()) {
                    // Sem observação do corpo, usa a posição padrão do alvo.
                    float[] centro = alvo(roteiro.alvo());
                    if (centro == null) {
                        // Default body points in the shrine frame, used when the body has not been
                        // measured recently.
                        centro = "olhos".equals(roteiro.alvo())
                                ? new float[]{1.5f, 43.0f, 0.0f}
                                : new float[]{2.0f, 30.0f, -8.0f};
                    }
                    olho = mais(centro, olho);
                    focus = mais(centro, focus);
                }
                eye = resolve(olho);
                foco = resolve(focus);
                // Entrada suave; quem não invocou sai da cena aos 57,5 s.
                target = Math.min(PorungaEstado.suave(0f, 0.35f, ritual),
                        invocador ? 1f : 1f - PorungaEstado.suave(56.35f, 57.5f, ritual));
                if (!invocador && ritual >= 57.5f) {
                    presenting = false;
                    wanted = false;
                }
            }
        }
        // Ajusta a distância do olho ao alcance cinemático.
        if (foco != null && eye != null) {
            alcance = CinematicaAlcance.escala(eye, foco);
            eye = CinematicaAlcance.aproximar(eye, foco, alcance);
        }
        // Exponential approach at rate 10 while wanted and 12 while releasing. At dt 0.05 and
        // wanted, 1 − e^-0.5 ≈ 0.39 of the remaining gap closes this frame.
        weight += (target - weight)
                * (1f - (float) Math.exp(-dt * (wanted ? 10 : 12)));
        // Once faded out, ownership is released and the caller's camera takes over.
        if (!wanted && weight < 0.004f) {
            restore();
            return null;
        }
        // No cinematic pose has been computed yet, so there is nothing to blend toward.
        if (eye == null) {
            return null;
        }

        Vec3 anchor = subject.m_20299_(partialTick);
        // In first person the blend starts from the subject's eye position; otherwise it starts
        // from the natural camera position passed in.
        Vec3 preserved = previous == CameraType.FIRST_PERSON ? anchor : natural;
        float naturalYaw = subject.m_5675_(partialTick);
        float naturalPitch = subject.m_5686_(partialTick);
        // With a focus, the eye is collision-checked along the line from the focus, so a block
        // between them pulls the camera in.
        Vec3 desired = foco == null ? eye : safe(level, subject, foco, eye);
        // Position smoothing is skipped on the first frame and on shot cuts.
        if (lastPos != null && !novoPlano && foco != null) {
            desired = lastPos.m_165921_(desired, 1.0 - Math.exp(-dt * 20.0f));
        }
        float yaw = lastYaw;
        float pitch = lastPitch;
        if (foco != null) {
            Vec3 direction = foco.m_82546_(desired);
            // Yaw is measured so that looking along +z gives 0: atan2(1, 0) = 90°, minus 90 is 0.
            // Pitch is negated, so looking up is negative.
            yaw = (float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0);
            pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
                    Math.sqrt(direction.f_82479_ * direction.f_82479_
                            + direction.f_82481_ * direction.f_82481_)));
            if (lastPos != null && !novoPlano) {
                float follow = (float) (1.0 - Math.exp(-dt * 20.0f));
                // Yaw eases through the wrapped angle difference, so it turns the short way across
                // ±180°.
                yaw = lastYaw + Mth.m_14177_(yaw - lastYaw) * follow;
                pitch = Mth.m_14179_(follow, lastPitch, pitch);
            }
            // These values update only when there is a focus, so frames without one reuse the last
            // orientation.
            lastPos = desired;
            lastYaw = yaw;
            lastPitch = pitch;
        }

        // Smoothstep of the weight. 0.5 stays 0.5, and 0.25 becomes 0.0625 · 2.5 ≈ 0.156, which
        // softens the start and end of the blend.
        float eased = weight * weight * (3f - 2f * weight);
        OwnEyesLens.frame(subject, previous, eased);
        // Position, yaw and pitch each blend from the natural view toward the cinematic pose by
        // the eased weight.
        return new Shot(
                preserved.m_165921_(desired, eased),
                naturalYaw + Mth.m_14177_(yaw - naturalYaw) * eased,
                Mth.m_14179_(eased, naturalPitch, pitch));
    }

    /** Encurta o trajeto do foco até o olho para parar antes de blocos no caminho. */
    private static Vec3 safe(BlockGetter level, Entity subject, Vec3 eye, Vec3 desired) {
        // Casts eight rays between the corners of a 0.32-block cube around the start point and
        // matching corners around the target, ignoring fluids. Each hit caps the distance at the
        // hit distance minus 0.25, never below 0. Example: for a 10-block line with the nearest
        // hit at 6, the limit is 5.75, and the result is the start point plus 0.575 of the line.
        Vec3 delta = desired.m_82546_(eye);
        double max = delta.m_82553_();
        // Start and target practically coincide, so no cast is made.
        if (max < 1.0e-3) {
            return eye;
        }
        double limit = max;
        for (double x : new double[]{-0.16, 0.16}) {
            for (double y : new double[]{-0.16, 0.16}) {
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 offset = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            eye.m_82549_(offset), desired.m_82549_(offset),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, subject));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        limit = Math.min(limit, Math.max(0.0,
                                eye.m_82549_(offset).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }
        return eye.m_82549_(delta.m_82490_(limit / max));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Acts only while the camera is owned, the weight is positive and the ritual clock runs.
        if (weight <= 0f || previous == null) {
            return;
        }
        float ritual = (float) PorungaCena.ritualSeconds();
        if (ritual < 0f) {
            return;
        }
        // Blends toward the plan's FOV by the weight. The farewell targets 70, and before the
        // first plan the FOV is left unchanged.
        float destino = lastPlan == 99 ? 70f
                : lastPlan >= 0 ? fov(lastPlan, ritual) : (float) event.getFOV();
        event.setFOV(event.getFOV() + (destino - event.getFOV()) * weight);
        // Adds the ritual's FOV kick from PorungaEstado.chuteFov, scaled by the weight.
        event.setFOV(event.getFOV() + PorungaEstado.chuteFov(ritual, PorungaCena.reduzido()) * weight);
        if (alcance < 1.0) {
            // A reach scale below 1 narrows the FOV, and the narrowing is blended in by the
            // weight.
            event.setFOV(CinematicaAlcance.fov(event.getFOV(), 1.0 + (alcance - 1.0) * weight));
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        if (!presenting || weight <= 0f) {
            return;
        }
        // FightCamera.cameraScale() scales all shake; at zero or below nothing is added.
        float mix = FightCamera.cameraScale();
        if (mix <= 0f) {
            return;
        }
        float ritual = (float) PorungaCena.ritualSeconds();
        PorungaEstado.Estado agora = PorungaCena.estadoAgora();
        if (agora == null) {
            return;
        }
        // Shake strength combines the state's tremor with a little of its pulse, scaled by weight
        // and the fight-camera scale.
        float amount = (agora.tremor() + 0.12f * agora.pulso()) * weight * 1.4f * mix;
        if (lastPlan >= 0 && lastPlan < 99) {
            // Shake scales with plan FOV over 70, clamped to 0.5–1.15. FOV 35 gives 0.5 and FOV 90
            // gives 1.15, so wider shots shake more.
            amount *= Math.max(0.5f, Math.min(1.15f, fov(lastPlan, ritual) / 70f));
        }
        double time = Util.m_137569_() / 1.0e9;
        float roll = lastPlan >= 0 && lastPlan < 99 ? rolagem(lastPlan, ritual) * weight : 0f;
        // Each axis uses its own sine frequency (and pitch a phase offset), so the three axes do
        // not move in step.
        event.setYaw(event.getYaw() + (float) (Math.sin(time * 31.1) * amount));
        event.setPitch(event.getPitch() + (float) (Math.sin(time * 37.7 + 0.7) * amount * 0.7));
        event.setRoll(event.getRoll() + roll + (float) (Math.sin(time * 23.3) * amount * 0.35));
        // Chute de câmera do ritual.
        float[] chuteAng = PorungaEstado.chute(ritual, PorungaCena.reduzido());
        event.setPitch(event.getPitch() + chuteAng[0] * weight * mix);
        event.setYaw(event.getYaw() + chuteAng[1] * weight * mix);
        event.setRoll(event.getRoll() + chuteAng[2] * weight * mix);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Once the menu-close time is more than 1000 ms old, the timer is cleared and handled
        // once.
        if (menuFechouEm > 0 && System.currentTimeMillis() - menuFechouEm > 1000) {
            menuFechouEm = 0L;
            // Um segundo após fechar o menu, sem despedida em curso, encerra música e cena.
            if (PorungaCena.farewellNow() < 0.0) {
                PorungaMusica.stop(true);
                if (presenting) {
                    stop(true);
                }
            }
        }
        if (!presenting) {
            return;
        }
        // Morte ou dano contam como cena pulada.
        if (player != null && (!player.m_6084_() || player.f_20916_ > 0)) {
            marcarPulada();
        }
        // stop(false) restores the perspective immediately rather than fading.
        if (player == null || PorungaCena.ritualSeconds() < 0.0 || !player.m_6084_() || player.f_20916_ > 0) {
            PorungaMusica.stop(false);
            stop(false);
            return;
        }
        // A tecla de pular encerra a cena e grava a marca.
        if (mc.f_91066_.f_92090_.m_90857_()) {
            marcarPulada();
            stop(true);
        }
    }

    /** Guarda quando o invocador fecha o menu de pedidos. */
    @SubscribeEvent
    public static void menuFechou(ScreenEvent.Closing event) {
        if (PorungaCena.shrine() == null || !souInvocador()) {
            return;
        }
        // The screen is matched by its simple class name only.
        if (event.getScreen() != null && event.getScreen().getClass().getSimpleName().equals("EsferasPedidoTela")) {
            menuFechouEm = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public static void lockInput(MovementInputUpdateEvent event) {
        // While presenting, zeroes both movement impulses and clears all six movement flags, so
        // the player cannot walk, jump or sneak.
        if (!presenting) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Opening event) {
        // Screens that PorungaCena marks read-only cannot open while the scene runs.
        if (PorungaCena.somenteLeitura(event.getNewScreen())
                && PorungaCena.emCena()) {
            event.setCanceled(true);
            return;
        }
        if (!isRitualScreen(event.getNewScreen())) {
            return;
        }
        // Em Namek, com a câmera ativa, a tela do ritual não abre por cima da cena.
        Minecraft mc = Minecraft.m_91087_();
        // In the Namek dimension, with the camera enabled and reduced motion off, the ritual
        // screen is refused even before presenting, so the scene can start in its place.
        boolean namek = mc.f_91073_ != null
                && "dragonminez:namek".equals(mc.f_91073_.m_46472_().m_135782_().toString());
        if (presenting || (namek && cameraEnabled() && !reduced())) {
            event.setCanceled(true);
        }
    }

    /** Tela de sessão do championscore que abre o ritual do dragão. */
    static boolean isRitualScreen(Screen screen) {
        // Checks that championscore is loaded before calling into Core, which references that
        // mod's UiSessionScreen.
        return screen != null && ModList.get().isLoaded("championscore") && Core.isRitual(screen);
    }

    private static final class Core {
        static boolean isRitual(Screen screen) {
            // Decodes the session payload as UTF-8 and strips backslashes so escaped JSON still
            // matches. Both the dragon kind and the ritual event id must appear.
            return screen instanceof UiSessionScreen ui
                    && new String(ui.sessionPayload(), StandardCharsets.UTF_8)
                    .replace("\\", "").contains("\"kind\":\"dragon\"")
                    && new String(ui.sessionPayload(), StandardCharsets.UTF_8)
                    .replace("\\", "").contains("\"eventId\":\"ritual\"");
        }
    }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hud(RenderGuiEvent.Pre event) {
        if (!presenting) {
            return;
        }
        event.setCanceled(true);
        draw(event.getGuiGraphics(), (float) PorungaCena.ritualSeconds());
    }

    /**
     * Copies the component and applies the menu theme font.
     */
    private static MutableComponent txt(Component base) {
        return base.m_6881_().m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * Cubic ease-out with the input clamped to 0–1. For example, 0.5 gives 1 − 0.125 = 0.875.
     */
    private static float eout(float v) {
        float c = Math.max(0f, Math.min(1f, v));
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    static void draw(GuiGraphics g, float ritual) {
        Minecraft mc = Minecraft.m_91087_();
        // Interface oculta: nada a desenhar.
        if (mc.f_91066_.f_92062_) {
            return;
        }
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        boolean partida = PorungaCena.farewellNow() >= 0.0;
        // Bars retract over the 1.2 s before 59.4 s for the summoner or 57.5 s for others. During
        // the farewell they stay fully extended.
        float fim = souInvocador() ? 59.4f : 57.5f;
        float recolhe = partida ? 1f
                : 1f - PorungaEstado.suave(fim - 1.2f, fim, ritual);
        float faixa = PorungaEstado.suave(0, 0.45f, ritual) * recolhe * weight;
        // Bars reach at most 8.5% of screen height. At a scaled height of 480 and full strength,
        // each bar is 41 px.
        int bar = Math.round(h * 0.085f * faixa);
        if (bar > 0) {
            g.m_280509_(0, 0, w, bar, 0xFF020306);
            g.m_280509_(0, h - bar, w, h, 0xFF020306);
        }

        PorungaEstado.Estado e = PorungaCena.estadoAgora();
        // Flash alpha is capped at 0.22 times the weight, at most (int)(0.22 · 255) = 56.
        if (e != null && e.flash() > 0.004f) {
            int a = (int) (Math.min(0.22f, e.flash()) * weight * 255f);
            // The computed alpha goes into the top byte above the fixed colour.
            g.m_280509_(0, 0, w, h, a << 24 | 0x9CF2B8);
        }

        // O cartão de título não aparece na despedida.
        float cartao = partida ? 0f
                : PorungaEstado.suave(44.886f, 45.486f, ritual)
                * (1f - PorungaEstado.suave(50.199997f, 51.199997f, ritual));
        if (cartao > 0.01f) {
            card(g, w, h, cartao);
        }

        // The skip-key hint sits at the bottom right and fades with the bars.
        if (bar > 0) { // dica da tecla de pular junto às barras
            MutableComponent dica = txt(Component.m_237110_("gui.dragonminez.shenlong.skip",
                    mc.f_91066_.f_92090_.m_90863_()));
            g.m_280614_(mc.f_91062_, dica, w - 12 - mc.f_91062_.m_92852_(dica),
                    h - Math.max(12, bar / 2 + 4), FadeAlpha.text(0xFF8C9DAC, faixa * 0.8f), false);
        }
    }

    /** Cartão de título do Porunga com o nome de quem invocou. */
    private static void card(GuiGraphics g, int w, int h, float a) {
        Font f = Minecraft.m_91087_().f_91062_;
        int cx = 0xFFEBC568;
        MutableComponent kicker = txt(Component.m_237115_("gui.dragonminez.porunga.kicker"));
        MutableComponent titulo = txt(Component.m_237113_("PORUNGA"));
        MutableComponent copy = txt(Component.m_237115_("gui.dragonminez.porunga.subtitle"));
        MutableComponent nome = summonerName.isEmpty() ? txt(Component.m_237119_())
                : txt(Component.m_237110_("gui.dragonminez.porunga.summoner", summonerName));

        // Title scale is the width that fits 62% of the screen minus 40 px, clamped to 1.5–4.
        float tScale = Math.min(4f, Math.max(1.5f, (w * 0.62f - 40f) / Math.max(1, f.m_92852_(titulo))));
        int conteudoW = Math.max(Math.max(f.m_92852_(kicker), f.m_92852_(copy)), Math.max(f.m_92852_(nome),
                ChampionsTitleText.width(f, titulo, tScale))) + 28;
        int cardH = 84;
        // The card slides in from 18 px left of its resting x as the ease-out completes.
        int x = Math.round(Math.max(16f, w * 0.06f) - 18f * (1f - eout(a)));
        int y = Math.round(h * 0.62f - cardH / 2f);
        // The title starts at 1.25× and settles to 1× about 1.8 times faster than the card fade.
        float entrada = 1f + 0.25f * (1f - eout(Math.min(1f, a * 1.8f)));

        ChampionsMenuTheme.panel(g, x, y, conteudoW, cardH, cx, 0.88f * a);
        g.m_280614_(f, kicker, x + 12, y + 8, FadeAlpha.text(cx, a), false);

        // Título escalado a partir do canto superior esquerdo.
        PoseStack pose = g.m_280168_();
        // The push/pop pair keeps the title's translate and scale from leaking into later drawing.
        pose.m_85836_();
        pose.m_252880_(x + 12, y + 34, 0f);
        pose.m_85841_(entrada, entrada, 1f);
        ChampionsTitleText.title(g, titulo, 0f, 3f - 4f * tScale, -1, a, tScale, cx);
        pose.m_85849_();

        g.m_280614_(f, copy, x + 12, y + cardH - 30, FadeAlpha.text(0xFFE4EDF3, a), false);
        g.m_280614_(f, nome, x + 12, y + cardH - 17, FadeAlpha.text(0xFF8C9DAC, a), false);

        // Linhas de acento acima e abaixo do cartão.
        float rise = eout(a * 1.4f);
        // Accent lines grow with the eased alpha; the lower line reaches 55% of the upper line's
        // length.
        g.m_280509_(x + 6, y - 5, Math.round(x + 6 + (conteudoW + 60) * rise), y - 4,
                ChampionsMenuTheme.alpha(cx, a));
        g.m_280509_(x + 6, y + cardH + 4, Math.round(x + 6 + (conteudoW + 60) * rise * 0.55f), y + cardH + 5,
                ChampionsMenuTheme.alpha(cx, a * 0.7f));
    }

}
