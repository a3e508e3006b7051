/*
 * Runs the client side of the Porunga summoning scene. Server packets come in through accept,
 * which is registered at client setup. accept keeps the ritual clock, the farewell clock and the
 * altar in static fields. On every frame and tick, the render, fog and tick handlers call
 * estadoAgora() to get one shared state. From it they draw the sky, world darkening, body, effects
 * and particles, drive sound, music and the dragon's head look, and pose the summoner's calling
 * gesture. active() gates all of this. It ends the scene when the player is in a different
 * dimension, when no packet arrives for 6 s, or when the farewell has run past skyBack() plus 4 s.
 * end() restores the shared adeusExterno value, and logout also drops the cached avatar, renderer
 * and GPU-side resources.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.client.CinematicaAlcance;
import com.dragonminez.champions.dragon.DragonPresentations;
import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.champions.dragon.ManagedDragonS2C;
import com.dragonminez.champions.dragon.cena.CenaDragaoRegras;
import com.dragonminez.champions.dragon.cena.cliente.CenaDragaoCliente;
import com.dragonminez.champions.dragon.invocacao.InvocacaoRaios;
import com.dragonminez.champions.esferas.EsferasLinhaTempo;
import com.dragonminez.champions.esferas.EsferasPedidoTela;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A cena cliente da invocação do Porunga: céu, corpo, partículas, som e o gesto do invocador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PorungaCena {

    /**
     * Its hash is mixed into the per-altar seed in accept, so the seed differs from one that uses
     * the position alone.
     */
    public static final String NAMEK = "dragonminez:namek";

    private PorungaCena() {
    }

    /**
     * FMLClientSetupEvent is fired on the mod bus, so this listener needs its own nested class
     * with bus = MOD, while the outer class listens on the game bus.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Each managed dragon packet is offered to accept; a false return leaves it for the
            // generic presentation.
            DragonPresentations.register(PorungaCena::accept);
            // The hook lets the managed presentation hand this scene's altar to the scene:
            // ownership, altar glow and ball pose all come from the Porunga state while the scene
            // runs.
            ManagedDragonPresentation.outroAltar = new ManagedDragonPresentation.OutroAltar() {
                @Override public boolean dono(BlockPos pos) {
                    // Only the altar of the stored packet is claimed, and only while active();
                    // that call can itself end a stale scene.
                    return packet != null && packet.position().equals(pos) && active();
                }
                // Returns -1 when there is no scene state, and otherwise the glow PorungaFx
                // derives from the state.
                @Override public float brilho(BlockPos pos) {
                    PorungaEstado.Estado estado = estadoAgora();
                    return estado == null ? -1f : PorungaFx.brilhoAltar(estado);
                }
                // All offsets are zero; only the scale varies, taken from PorungaFx per ball
                // index, or 1 without a state.
                @Override public ManagedDragonPresentation.BallPose bola(BlockPos pos, int indice) {
                    PorungaEstado.Estado estado = estadoAgora();
                    // As bolas só somem depois do adeus completo; no interrompido continuam visíveis.
                    boolean visivel = !farewell || interrupted || farewellSeconds() < farewellLength();
                    return new ManagedDragonPresentation.BallPose(0f, 0f, 0f, 0f, 0f,
                            estado == null ? 1f : PorungaFx.escalaBola(estado, indice), 0f, visivel);
                }
            };
        }
    }

    /** Devolve {@code false} quando a cena recusou o pedido para o caminho genérico assumi-lo. */
    public static boolean accept(ManagedDragonS2C packet) {
        // doPorunga decides whether the packet belongs to this scene; anything else goes back to
        // the caller as false.
        if (!doPorunga(packet)) return false;
        // DELIVERED only queues the HUD notification and leaves every piece of scene state
        // untouched.
        if (packet.phase().equals("DELIVERED")) {
            ChampionsNotificationHUD.enqueue("dragon:wish_delivered",
                    I18n.m_118938_("championscore.dragon.delivered"),
                    I18n.m_118938_("championscore.dragon.delivered_description"), 160, 0xFF92CBA8);
            return true;
        }

        // CONFIRMED and INTERRUPTED start the farewell; every other phase carries ritual timing.
        boolean terminal = terminal(packet);
        // Monotonic nanosecond clock; every scene time below is a difference of these readings
        // divided by 1e9.
        long nanos = Util.m_137569_();
        // O mesmo altar recomeçando um ritual logo depois de um adeus.
        boolean retry = PorungaCena.packet != null
                && PorungaCena.packet.position().equals(packet.position())
                && farewell && !terminal && packet.elapsed() / 1000.0 < 3.0;
        // A scene is restarted for the first packet, for a different altar, or for a retry.
        // Example of a retry: the same altar is in its farewell and a non-terminal packet arrives
        // with elapsed 1200 ms, and 1.2 < 3.0.
        boolean fresh = PorungaCena.packet == null || !PorungaCena.packet.position().equals(packet.position())
                || retry;
        // Depois do adeus, pacotes atrasados do ritual são ignorados.
        if (!fresh && farewell && !terminal) return true;
        // Resetting here keeps particles, sounds, the frozen pose and the gesture of a previous
        // ritual from leaking into the new one.
        if (fresh) {
            // The seed depends only on the altar position and NAMEK, so the same altar always gets
            // the same lightning and cloud layout.
            seed = packet.position().m_121878_() * -7046029254386353131L ^ NAMEK.hashCode();
            farewell = false;
            lastPose = java.util.Map.of();
            interrupted = false;
            PorungaSom.reiniciar();
            PorungaParticulas.limpar();
            // NaN makes the first particle step after a restart use dt 0 instead of a jump from
            // the old clock.
            ultimoT = Float.NaN;
            gestoInicio = null;
            gestoQuebrado = false;
        }
        if (terminal) {
            // A repeated terminal packet during an ongoing farewell does not restart the farewell
            // clock.
            if (fresh || !farewell) {
                // When the first packet seen is already terminal, the ritual is assumed to have
                // ended at 60 s. Otherwise the current ritual time is frozen; farewell is still
                // false here, so ritualSeconds reads from ritualStart.
                ritualAtEnd = fresh ? 60.0 : ritualSeconds();
                farewellStart = nanos;
                farewell = true;
                // This flag must be set before farewellLength() is read on the next lines, because
                // it picks 4.4 s over 7.6 s.
                interrupted = packet.phase().equals("INTERRUPTED");
                // Guarda o valor anterior uma única vez, para devolvê-lo em end().
                if (Double.isNaN(previousAdeus)) previousAdeus = EsferasLinhaTempo.adeusExterno;
                // Other timeline code reads adeusExterno; end() puts back the value saved just
                // above.
                EsferasLinhaTempo.adeusExterno = farewellLength();
                PorungaMusica.stop(true);
            }
        } else {
            // The server's elapsed time, converted from milliseconds to seconds.
            double elapsed = packet.elapsed() / 1000.0;
            // Example: a first packet with elapsed 10000 ms back-dates ritualStart by 10 s, so
            // ritualSeconds reads 10 at once. Elapsed under 1.5 s counts as 0, so a ritual that
            // has just started begins at zero locally.
            if (fresh) {
                // Assume o tempo que passou: chegar no meio do ritual não o atrasa.
                ritualStart = nanos - (long) ((elapsed < 1.5 ? 0.0 : elapsed) * 1_000_000_000.0);
            } else if (Math.abs((nanos - ritualStart) / 1e9 - elapsed) > 2.0) {
                // Só ressincroniza quando o relógio local desvia mais de 2 s do servidor.
                ritualStart = nanos - (long) (elapsed * 1_000_000_000.0);
            }
        }
        // The stored packet and the receive time feed active()'s 6 s timeout and every handler's
        // altar position.
        PorungaCena.packet = packet;
        received = nanos;
        // The camera is told whether this packet started a new scene.
        PorungaCamera.offer(packet, fresh);
        return true;
    }

    /**
     * Only these two phases end the ritual and open the farewell.
     */
    private static boolean terminal(ManagedDragonS2C packet) {
        return packet.phase().equals("CONFIRMED") || packet.phase().equals("INTERRUPTED");
    }

    /** A decisão mora em {@link CenaDragaoRegras}; aqui só se reúnem o altar do rito e a cena atual. */
    static boolean doPorunga(ManagedDragonS2C pedido) {
        // Without a packet or a dimension the packet can never be Porunga's.
        if (pedido == null || pedido.dimension() == null) return false;
        String dimAltar = null;
        String dimAtual = null;
        long altarAlvo = 0;
        long posAtual = 0;
        // If the rite lookup fails, dimAltar stays null and altarAlvo stays 0, and only the
        // current scene is passed on.
        try {
            BlockPos alvo = CenaDragaoCliente.ritoPorungaAltar();
            if (alvo != null) {
                dimAltar = CenaDragaoCliente.ritoPorungaDim();
                altarAlvo = alvo.m_121878_();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Sem rito conhecido, vale só a cena atual.
        }
        // The current scene is offered as a candidate only while active(); that call may end it
        // first, which leaves dimAtual null.
        if (packet != null && active()) {
            dimAtual = packet.dimension();
            posAtual = packet.position().m_121878_();
        }
        return CenaDragaoRegras.pacoteDoPorunga(pedido.dimension(), pedido.position().m_121878_(),
                dimAltar, altarAlvo, dimAtual, posAtual);
    }

    // #region Tempo sentido

    static final float BALL_Y = 1.1625F;
    /**
     * BALL_Y plus ROOT_ABOVE_BALLS puts the body anchor 27.27125 blocks above the altar block's
     * base.
     */
    static final float ROOT_ABOVE_BALLS = 26.10875F;

    /** Fração do giro até o invocador que a cabeça acompanha. */
    static final float LOOK = 0.4F;
    /**
     * pose() plays "porunga.ergue" from CLIP_INI to CLIP_FIM and then the waiting pose shifted by
     * CLIP_FIM. Example: t=20 plays ergue at 8 s; t=50 plays the waiting pose at 3 s.
     */
    static final float CLIP_INI = 12.0F;
    static final float CLIP_FIM = 47.0F;
    /**
     * REACH and FULL_REACH define the presence ramp. Example: at 176 blocks, (256-176)/(256-96) =
     * 0.5.
     */
    static final double REACH = 256.0;
    static final double FULL_REACH = 96.0;

    // #endregion

    private static ManagedDragonS2C packet;
    /**
     * Nanosecond time of the last accepted packet, checked by active() against the 6 s limit.
     */
    private static long received;

    /**
     * An interrupted farewell is shorter; the length also sets ball visibility, skyBack() and
     * adeusExterno.
     */
    static float farewellLength() {
        return interrupted ? 4.4F : 7.6F;
    }

    static boolean interrompido() {
        return interrupted;
    }

    /** Segundos desde o início do ritual, contando também o adeus; -1 sem cena ativa. */
    public static double ritualSeconds() {
        // In the farewell the clock keeps running from the frozen value. Example: ritualAtEnd 60
        // and 2 s into the farewell gives 62.
        if (!active()) return -1.0;
        long nanos = Util.m_137569_();
        return farewell ? ritualAtEnd + (nanos - farewellStart) / 1e9 : (nanos - ritualStart) / 1e9;
    }

    static double farewellSeconds() {
        // Returns -1 both outside the farewell and when the scene is not active.
        return farewell && active() ? (Util.m_137569_() - farewellStart) / 1e9 : -1.0;
    }

    /**
     * active() has side effects: it calls end() when the scene times out, so many getters here can
     * end the scene.
     */
    static boolean active() {
        Minecraft game = Minecraft.m_91087_();
        if (packet == null || game.f_91073_ == null
                || !game.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension())) return false;
        long nanos = Util.m_137569_();
        if (farewell) {
            // Example for an interrupted farewell: skyBack() is 4.4 + 0.6 = 5.0, so the scene ends
            // after 9.0 s of farewell.
            if ((nanos - farewellStart) / 1e9 > skyBack() + 4.0) {
                end();
                return false;
            }
            return true;
        }
        // Sem pacote novo por 6 s, a cena se encerra.
        if ((nanos - received) / 1e9 > 6.0) {
            end();
            return false;
        }
        return true;
    }

    /**
     * Clearing packet makes every later active() return false until accept stores a new one. The
     * avatar, renderer and level caches survive until logout.
     */
    private static void end() {
        packet = null;
        farewell = false;
        estadoQuadro = null;
        PorungaMusica.stop(true);
        PorungaCamera.stop(false);
        // NaN marks that nothing was saved, so a second end() cannot overwrite adeusExterno with a
        // stale value.
        if (!Double.isNaN(previousAdeus)) {
            EsferasLinhaTempo.adeusExterno = previousAdeus;
            previousAdeus = Double.NaN;
        }
    }

    /**
     * Nanosecond start times of the ritual and of the farewell, both from the same clock as
     * received.
     */
    private static long ritualStart;
    private static long farewellStart;
    private static boolean farewell;
    private static boolean interrupted;
    /**
     * Ritual seconds at the moment the farewell began; ritualSeconds adds the farewell time to it.
     */
    private static double ritualAtEnd;
    /** O valor de {@code adeusExterno} antes da cena, devolvido em {@link #end()}. */
    private static double previousAdeus = Double.NaN;

    /**
     * Fixed per scene in accept, and passed to the lightning, clouds and sound so they stay in
     * step with each other.
     */
    private static long seed;
    private static Level level;
    /**
     * The avatar is bound to level and is recreated in render whenever the client level changes.
     */
    private static DragonWishEntity avatar;
    private static PorungaRenderer renderer;
    /**
     * The last pose of the ritual, kept as the start of the farewell blend.
     */
    private static Map<String, float[]> lastPose = Map.of();

    /** Presença de 1 até {@link #FULL_REACH} blocos do altar, caindo a 0 em {@link #REACH}. */
    static float presence() {
        // Measures from the eye position CinematicaAlcance derives from the camera to the altar
        // block's center at its base height.
        if (packet == null) return 0f;
        Vec3 olho = CinematicaAlcance.olhoDoDesenho(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
        BlockPos pos = packet.position();
        double distancia = olho.m_82554_(new Vec3(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5));
        // Clamped to 0..1: within 96 blocks it is 1, and beyond 256 blocks it is 0.
        return (float) Math.max(0.0, Math.min(1.0, (REACH - distancia) / (REACH - FULL_REACH)));
    }

    static boolean reduzido() {
        return PorungaCamera.reduced() || PorungaConfig.get().efeitos.reduzido;
    }

    /**
     * Returns null when inactive, and every handler stops on null.
     */
    static PorungaEstado.Estado estadoAgora() {
        if (!active()) return null;
        float t = (float) ritualSeconds();
        // O estado do mesmo t é montado uma só vez por quadro.
        if (estadoQuadro != null && Math.abs(estadoQuadro.t() - t) < 1e-4f) return estadoQuadro;
        PorungaEstado.Estado estado = PorungaEstado.estado(t, (float) farewellSeconds(),
                interrupted, (float) skyBack(), reduzido());
        estadoQuadro = estado;
        return estado;
    }

    private static PorungaEstado.Estado estadoQuadro;

    private static final String ESPERA = "porunga.espera_v3";
    private static final String CONCEDER = "porunga.conceder_v3";

    /**
     * The v3 clips are used when PorungaPose has them; otherwise the older names serve.
     */
    private static String espera() {
        return PorungaPose.has(ESPERA) ? ESPERA : "porunga.espera";
    }

    private static String conceder() {
        return PorungaPose.has(CONCEDER) ? CONCEDER : "porunga.conceder";
    }

    /**
     * farewellSeconds() is negative during the ritual, so the first branch runs until the farewell
     * starts.
     */
    private static Map<String, float[]> pose(float t) {
        double sentido = farewellSeconds();
        if (sentido < 0.0) {
            Map<String, float[]> pose;
            // Without the rising clip the waiting pose plays on the ritual clock from the start.
            if (!PorungaPose.has("porunga.ergue")) pose = PorungaPose.pose(espera(), t);
            else pose = t < CLIP_FIM ? PorungaPose.pose("porunga.ergue", Math.max(0f, t - CLIP_INI))
                    : PorungaPose.pose(espera(), t - CLIP_FIM);
            // A última pose do ritual é a base da mistura do adeus.
            lastPose = pose;
            // Every ritual frame overwrites lastPose, so the farewell blends from the last pose
            // actually shown.
            return pose;
        }
        // When interrupted, the target is lastPose itself, so the body holds its final ritual
        // pose. Otherwise the granting clip plays for the first 4 s of the farewell, then the
        // waiting clip on the farewell clock.
        Map<String, float[]> alvo = interrupted ? lastPose
                : sentido < 4.0 ? PorungaPose.pose(conceder(), (float) sentido)
                : PorungaPose.pose(espera(), (float) sentido);
        // The blend weight comes from PorungaEstado.suave over the first 0.45 s of the farewell.
        return PorungaPose.blend(lastPose, alvo, PorungaEstado.suave(0f, 0.45f, (float) sentido));
    }

    // #region Mapeamento

    /** Altura do chão sob o ponto, relativa ao altar, procurando até dez blocos abaixo. */
    static float chao(Level level, BlockPos altar, float x, float z) {
        // The scan starts three blocks above the altar, in the column under offset (x, z) from the
        // altar center, and checks ten blocks down to altar y-6.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                (int) Math.floor(altar.m_123341_() + 0.5 + x), altar.m_123342_() + 3,
                (int) Math.floor(altar.m_123343_() + 0.5 + z));
        for (int desce = 0; desce < 10; desce++) {
            BlockState estado = level.m_8055_(cursor);
            // Blocos sólidos ou com fluido contam como chão.
            if (!estado.m_60795_() && (estado.m_280555_() || !estado.m_60819_().m_76178_())) {
                VoxelShape forma = estado.m_60812_(level, cursor);
                // The top of the collision shape counts, and an empty shape counts as a full
                // block. Example: a full block at altar y-1 gives (y-1+1)-y = 0.
                return (float) (cursor.m_123342_() + (forma.m_83281_() ? 1.0 : forma.m_83297_(Direction.Axis.Y)) - altar.m_123342_());
            }
            cursor.m_122184_(0, -1, 0);
        }
        // When no floor is found within ten blocks, the altar level is used.
        return 0f;
    }

    /** Altura do chão pelo heightmap, relativa ao altar. */
    static float chaoLonge(Level level, BlockPos altar, float x, float z) {
        // One heightmap lookup instead of a block scan. Example: a motion-blocking height of 70
        // with the altar at y 64 gives 6.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(altar.m_123341_() + 0.5 + x), (int) Math.floor(altar.m_123343_() + 0.5 + z))
                - altar.m_123342_();
    }

    // #endregion

    // #region Céu

    /** Calcula os raios vivos deste quadro e o clarão mais forte entre eles. */
    private static void prepararQuadro(PorungaEstado.Estado estado, BlockPos altar) {
        // Called only in the AFTER_SKY stage, so raios and claraoRaios are computed once per frame
        // and reused by the later stage, fog and render.
        var game = Minecraft.m_91087_();
        if (game.f_91073_ == null) return;
        ClientLevel level = game.f_91073_;
        // The floor callback uses the heightmap version, since lightning can land far from the
        // altar.
        raios = InvocacaoRaios.vivos(estado.t(), estado.raios(), seed, (x, z) -> chaoLonge(level, altar, x, z));
        float claro = 0f;
        for (InvocacaoRaios.Raio raio : raios) {
            // Type 0 strikes count at 60% strength. Example: type 0 at force 1 gives 0.6, another
            // type at 0.5 gives 0.5, and the flash is 0.6.
            claro = Math.max(claro, raio.forca(estado.t()) * (raio.tipo() == 0 ? 0.6f : 1f));
        }
        claraoRaios = claro;
    }

    private static List<InvocacaoRaios.Raio> raios = List.of();
    private static float claraoRaios;

    /** Quando o céu volta ao normal, contado desde o início do adeus. */
    static double skyBack() {
        // Example: an interrupted farewell returns the sky 5.0 s after the farewell starts; a
        // completed one waits 7.6 s plus the burst time from EsferasLinhaTempo.
        return interrupted ? farewellLength() + 0.6
                : farewellLength() + EsferasLinhaTempo.estouroDepoisDoAdeus();
    }

    @SubscribeEvent
    public static void ceu(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_SKY
                && stage != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        PorungaEstado.Estado estado = estadoAgora();
        if (estado == null) return;
        // When CenaPosShader asks to defer, this same handler is handed over to be called again
        // later, and nothing is drawn now.
        if (CenaPosShader.adiar()) {
            CenaPosShader.adiar(event, PorungaCena::ceu);
            return;
        }
        float visto = presence();
        // Out of range nothing is drawn and cobreAgora is no longer refreshed, so
        // escondeNuvensVanilla turns false 1.5 s later.
        if (visto <= 0.0f) return;
        var pos = packet.position();
        Vec3 altar = new Vec3(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5);
        Vec3 camera = event.getCamera().m_90583_();
        long inicio = System.nanoTime();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            prepararQuadro(estado, pos);
            // The sun direction comes from the altar's facing. Example: yaw 0 gives (0, 1), along
            // +Z; yaw 90 gives (-1, 0).
            double yaw = Math.toRadians(facing());
            float solX = (float) -Math.sin(yaw);
            float solZ = (float) Math.cos(yaw);
            // Coverage rises over the first 0.6 s, scaled by presence. In the farewell it fades
            // out between skyBack()+2.6 s and +3.8 s of farewell time.
            float cobre = PorungaEstado.suave(0f, 0.6f, estado.t()) * visto;
            if (estado.adeus()) {
                cobre *= 1f - PorungaEstado.suave((float) skyBack() + 2.6f,
                        (float) skyBack() + 3.8f, estado.tAdeus());
            }
            // Stored with a wall-clock time in milliseconds for escondeNuvensVanilla.
            cobreAgora = cobre;
            cobreEm = Util.m_137550_();
            // Cor do céu e da névoa atuais, para o domo se fundir com o horizonte.
            float[] horizonte = null;
            // Without a level, horizonte stays null and the dome gets no horizon colors.
            if (Minecraft.m_91087_().f_91073_ != null) {
                Vec3 ceu = Minecraft.m_91087_().f_91073_.m_171660_(camera, event.getPartialTick());
                float[] nevoa = RenderSystem.getShaderFogColor();
                horizonte = new float[]{(float) ceu.f_82479_, (float) ceu.f_82480_, (float) ceu.f_82481_,
                        nevoa[0], nevoa[1], nevoa[2]};
            }
            Matrix4f matriz = event.getPoseStack().m_85850_().m_252922_();
            PorungaCeu.domo(matriz, escala(estado, visto), claraoRaios * visto, cobre, horizonte, solX, solZ);
            // The clouds get their own copy of the pose matrix and use the same presence-scaled
            // state as the dome.
            PorungaCeu.nuvens(new Matrix4f(matriz), camera, altar, escala(estado, visto), seed, raios);
            // The elapsed nanoseconds are added to the profiling counters in PorungaMedidor.
            PorungaMedidor.ceu += System.nanoTime() - inicio;
        } else {
            var game = Minecraft.m_91087_();
            if (game.f_91073_ == null) return;
            ClientLevel level = game.f_91073_;
            // World darkening is on only when the config allows it and PorungaCorpo reports no
            // shaderpack.
            PorungaCeu.mundo(new Matrix4f(event.getPoseStack().m_85850_().m_252922_()),
                    camera, altar, escala(estado, visto), claraoRaios * visto, (x, z) -> chao(level, pos, x, z),
                    PorungaConfig.get().efeitos.escurecerMundo && !PorungaCorpo.shaderpack());
            PorungaMedidor.mundo += System.nanoTime() - inicio;
        }
    }

    /** Verdadeiro enquanto o céu da cena cobre mais da metade e foi desenhado há menos de 1,5 s. */
    public static boolean escondeNuvensVanilla() {
        // Example: with coverage at 0.8 and the last sky drawn 400 ms ago, vanilla clouds are
        // hidden; after 1.5 s with no sky pass they return.
        return cobreAgora > 0.5f && Util.m_137550_() - cobreEm < 1500;
    }

    private static volatile float cobreAgora;
    private static volatile long cobreEm;

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        PorungaEstado.Estado estado = estadoAgora();
        if (estado == null) return;
        float[] ambiente = PorungaCeu.nevoa(event.getRed(), event.getGreen(), event.getBlue(),
                escala(estado, presence()), claraoRaios * presence());
        event.setRed(ambiente[0]);
        event.setGreen(ambiente[1]);
        event.setBlue(ambiente[2]);
    }

    /** Atenua escuridão, sol e nuvens pela presença do jogador. */
    private static PorungaEstado.Estado escala(PorungaEstado.Estado c, float visto) {
        if (visto >= 0.999f) return c;
        return new PorungaEstado.Estado(c.t(), c.tAdeus(), c.adeus(), c.interrompido(), c.escuro() * visto,
                1f - (1f - c.sol1()) * visto, 1f - (1f - c.sol2()) * visto, 1f - (1f - c.sol3()) * visto,
                c.nuvens() * visto, c.raios(), c.forma(), c.revela(), c.calor(), c.olhos(),
                c.racha(), c.nevoa(), c.pulso(), c.tremor(), c.flash(), c.luzAdeus(), c.ceuVolta(), c.feixe());
    }

    // #endregion

    // #region Dragão

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Body, effects and particles are drawn after the particle stage, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        PorungaEstado.Estado estado = estadoAgora();
        if (estado == null) return;
        if (CenaPosShader.adiar()) {
            CenaPosShader.adiar(event, PorungaCena::render);
            return;
        }
        Minecraft game = Minecraft.m_91087_();
        float visto = presence();
        if (visto <= 0.0f || game.f_91073_ == null) return;

        // The avatar entity belongs to a level, so a new one is made for each client level.
        if (level != game.f_91073_ || avatar == null) {
            level = game.f_91073_;
            avatar = new Avatar(level);
        }
        // Created once and kept until logout.
        if (renderer == null) renderer = PorungaRenderer.create();

        var pos = packet.position();
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 footbase = new Vec3(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5);
        // Example: an altar at y 64 puts the anchor at 64 + 27.27125 = 91.27125.
        Vec3 anchor = new Vec3(footbase.f_82479_, footbase.f_82480_ + BALL_Y + ROOT_ABOVE_BALLS, footbase.f_82481_);
        Matrix4f cena = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        boolean reduzido = reduzido();
        float t = estado.t();
        float yaw = facing();
        ClientLevel level1 = game.f_91073_;

        long inicio = System.nanoTime();
        // The body is drawn only while forma is above -0.01; effects and particles below run
        // either way.
        if (estado.forma() > -0.01f) {
            Map<String, float[]> pose = pose(t);
            try {
                // PorungaCorpo draws the body when pelaTela() is true; otherwise the entity
                // renderer draws it in reserva.
                if (PorungaCorpo.pelaTela()) {
                    PorungaCorpo.desenhar(event.getPoseStack(), cena, camera, footbase, anchor, yaw,
                            event.getPartialTick(), estado, renderer, avatar, pose, lookPitch, lookYaw, reduzido);
                } else {
                    reserva(event, camera, anchor, yaw, estado, pose);
                }
            } catch (RuntimeException erro) {
                // Uma falha no corpo só pula este quadro.
                LogUtil.warn(Env.CLIENT, "Invoca\u00e7\u00e3o do Porunga: o corpo pulou um quadro: {}", erro.toString());
            }
        }
        long afterDragon = System.nanoTime();
        // Effects use the presence-scaled state and the block-scan floor around the altar.
        PorungaFx.desenhar(cena, camera, footbase, escala(estado, visto), raios, reduzido,
                (x, z) -> chao(level1, pos, x, z), visto);
        long depoisFx = System.nanoTime();
        // dt is clamped to 0..0.1 s. Example: a 0.5 s stall steps 0.1, and the first frame after a
        // restart, with NaN, steps 0.
        float dt = Float.isNaN(ultimoT) ? 0f : Math.max(0f, Math.min(0.1f, t - ultimoT));
        // A clock jump of more than 1 s backwards, as after a retry, would leave stale particles,
        // so they are cleared.
        if (t < ultimoT - 1f) PorungaParticulas.limpar(); // t recuou
        ultimoT = t;
        PorungaParticulas.passo(dt, estado, reduzido, camera, footbase);
        PorungaParticulas.desenhar(cena, camera, footbase, estado);
        long hwm = System.nanoTime();
        PorungaMedidor.corpo += afterDragon - inicio;
        PorungaMedidor.fx += depoisFx - afterDragon;
        PorungaMedidor.particulas += hwm - depoisFx;
        // Closes this frame's measurement with the body, effects and particle times added above.
        PorungaMedidor.fechar(t);
    }

    private static float ultimoT = Float.NaN;

    /** Desenho pelo renderer da entidade quando o corpo não é desenhado por {@link PorungaCorpo}. */
    private static void reserva(RenderLevelStageEvent event, Vec3 camera, Vec3 anchor, float yaw,
                                PorungaEstado.Estado estado, Map<String, float[]> pose) {
        // Example: revela 0.3 with forma 0.5 gives alpha 0.3 and assemble 0.7, so the light pass
        // uses min(1.4, 0.84) = 0.84.
        Minecraft game = Minecraft.m_91087_();
        PoseStack pose1 = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = game.m_91269_().m_110104_();
        float alpha = Math.max(0.0f, Math.min(1.0f, estado.revela()));
        float assemble = estado.forma() > 0.0f ? 1.0f - alpha : 0.0f;
        // The avatar's fields are set from the scene clock and the altar facing here, instead of
        // by ticking, because Avatar's tick override is empty.
        avatar.f_19797_ = (int) (estado.t() * 20.0f);
        avatar.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        avatar.m_146922_(yaw);
        avatar.f_19859_ = yaw;
        avatar.f_20884_ = avatar.f_20883_ = yaw;
        avatar.f_20886_ = avatar.f_20885_ = yaw;

        // The renderer takes the pose and the smoothed head angles from tick() directly, in place
        // of its own animation.
        renderer.pose = pose;
        renderer.lookPitch = lookPitch;
        renderer.lookYaw = lookYaw;
        renderer.captura = false;
        // Primeira passada: o corpo revelado; segunda: a luz enquanto ele se forma.
        for (int pass = 0; pass < 2; pass++) {
            renderer.lightPass = pass == 1;
            renderer.alpha = alpha;
            renderer.light = Math.min(1.4f, assemble * 1.2f);
            // A pass with nothing visible is skipped, for example the body pass before the reveal
            // starts.
            if (pass == 0 && alpha <= 0.004f) continue;
            if (pass == 1 && assemble <= 0.004f) continue;
            // The push and pop around each pass keep the camera-relative translation from leaking
            // into the shared pose stack, even if rendering throws.
            pose1.m_85836_();
            try {
                pose1.m_85837_(anchor.f_82479_ - camera.f_82479_, anchor.f_82480_ - camera.f_82480_, anchor.f_82481_ - camera.f_82481_);
                renderer.m_7392_(avatar, yaw, event.getPartialTick(), pose1, buffers, 15728880);
                // Each pass is flushed right away, so the body and the light pass are drawn
                // separately.
                buffers.m_109911_();
            } finally {
                pose1.m_85849_();
            }
        }
    }

    private static final class Avatar extends DragonWishEntity {
        Avatar(Level level) {
            super((EntityType) MainEntities.PORUNGA.get(), level, "porunga");
            setDragonDefinitionId("porunga");
            setGrantedWish(true);
            f_19811_ = true;
        }

        @Override public void m_8119_() {}
    }

    // #endregion

    // #region Jogador

    static final double GUARDA_PERTO = 96.0;

    /**
     * Holds the active() result of the previous tick, so screens are closed only on the tick the
     * scene starts.
     */
    private static boolean guardaEmCena;

    /** Ao entrar na cena, fecha as telas abertas perto do altar, menos a de escolha do pedido. */
    @SubscribeEvent
    public static void guardaTelas(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91074_ == null) {
            guardaEmCena = false;
            return;
        }
        boolean ativo = active();
        // On entry, any open screen except the wish-choosing one is closed when the player is
        // within 96 blocks of the altar, compared as a squared distance of 9216. A missing altar
        // counts as near.
        if (ativo && !guardaEmCena && game.f_91080_ != null) {
            BlockPos altar = packet == null ? null : packet.position();
            boolean perto = altar == null
                    || game.f_91074_.m_20183_().m_123331_(altar) <= GUARDA_PERTO * GUARDA_PERTO;
            if (perto && !escolha(game.f_91080_)) game.m_91152_(null);
        }
        // The read-only wish screen is closed on every tick while the player is in range, not only
        // on entry.
        if (ativo && somenteLeitura(game.f_91080_) && presence() > 0f) game.m_91152_(null);
        guardaEmCena = ativo;
    }

    static boolean emCena() {
        return active() && presence() > 0f;
    }

    /** Ângulos da cabeça do dragão olhando o invocador, suavizados a cada tick. */
    private static float lookPitch;
    private static float lookYaw;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null || game.f_91074_ == null) return;
        PorungaEstado.Estado estado = estadoAgora();
        if (estado == null) return;
        BlockPos pos = packet.position();
        Vec3 altar = new Vec3(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5);
        ClientLevel level1 = game.f_91073_;
        boolean presenting = PorungaCamera.presenting();
        // Sound uses the heightmap floor, like the lightning, so thunder positions match the
        // strikes.
        PorungaSom.tick(estado.t(), estado.tAdeus(), (float) skyBack(), interrupted, presenting, altar, seed,
                estado.raios(), (x, z) -> chaoLonge(level1, pos, x, z));
        // Music starts only before the farewell, within presence range, and before 70 s of ritual.
        if (!farewell && !PorungaMusica.playing() && presence() > 0f && estado.t() < 70f) {
            PorungaMusica.begin(presenting);
        }
        // A cabeça passa a seguir o invocador depois que os olhos aparecem.
        float peso = farewell ? 0f : PorungaEstado.suave(52.9f, 55.4f, estado.t());
        float pitch = 0f;
        float yaw = 0f;
        if (peso > 0f && PorungaCorpo.olhosVistos) {
            // A negative summoner id, or an entity not loaded on this client, makes the head look
            // at the camera instead.
            Entity alvo = packet.summoner() >= 0 ? game.f_91073_.m_6815_(packet.summoner()) : null;
            Vec3 olhar = alvo != null ? alvo.m_146892_() : game.f_91063_.m_109153_().m_90583_();
            float[] esquerdo = PorungaCorpo.OLHOS[0];
            float[] direito = PorungaCorpo.OLHOS[1];
            // The look target is measured from the midpoint of the two eye offsets, relative to
            // the altar.
            double olhosX = altar.f_82479_ + (esquerdo[0] + direito[0]) / 2.0F;
            double olhosY = altar.f_82480_ + (esquerdo[1] + direito[1]) / 2.0F;
            double olhosZ = altar.f_82481_ + (esquerdo[2] + direito[2]) / 2.0F;
            double dx = olhar.f_82479_ - olhosX;
            double dy = olhar.f_82480_ - olhosY;
            double dz = olhar.f_82481_ - olhosZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Example: a summoner 100° off the facing is clamped to 75°, and 75 × 0.4 × full
            // weight gives 30°, about 0.524 rad.
            float giro = Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F
                    - packet.facingYaw());
            float inclina = (float) -(Mth.m_14136_(dy, horizontal) * 57.2957763671875);
            yaw = Mth.m_14036_(giro, -75.0F, 75.0F) * LOOK * peso * 0.017453292F;
            pitch = Mth.m_14036_(inclina, -40.0F, 40.0F) * LOOK * peso * 0.017453292F;
        }
        // Each tick moves 15% of the way to the target, so the head eases in and drifts back to
        // zero when the weight drops to 0.
        lookYaw += (yaw - lookYaw) * 0.15F;
        lookPitch += (pitch - lookPitch) * 0.15F;
    }

    private static final RawAnimation GESTO = RawAnimation.begin().thenPlay("porunga.chamado");
    private static Vec3 gestoInicio;
    private static boolean gestoQuebrado;

    /** A animação de chamado do invocador durante o ritual, ou {@code null}. */
    public static RawAnimation gesto(Player player) {
        // The gesture belongs only to the summoner, only during the ritual, and stops for good
        // once broken. Only a restarted scene in accept clears gestoQuebrado.
        if (packet == null || farewell || gestoQuebrado || packet.summoner() < 0
                || player.m_19879_() != packet.summoner()) return null;
        Minecraft game = Minecraft.m_91087_();
        // Quando o invocador é este cliente, só o próprio jogador local gesticula.
        if (game.f_91074_ != null && game.f_91074_.m_19879_() == packet.summoner() && player != game.f_91074_) {
            return null;
        }
        // The gesture window is 0 to 57.5 s of ritual; outside it the start position is forgotten.
        double t = ritualSeconds();
        if (t < 0.0 || t >= 57.5) {
            gestoInicio = null;
            return null;
        }
        // Through the first second the start position keeps following the player, so settling in
        // place does not count as moving.
        if (t < 1.0) {
            gestoInicio = player.m_20182_();
            return GESTO;
        }
        if (gestoInicio == null) gestoInicio = player.m_20182_();
        // Andar, atacar ou levar dano quebra o gesto.
        if (player.m_20182_().m_82557_(gestoInicio) <= 0.16 && !player.f_20911_
                && (player.f_20916_ <= 0 || t <= 0.3)) {
            return GESTO;
        }
        gestoQuebrado = true;
        return null;
    }

    /**
     * Null when there is no scene packet; the value is not checked against active().
     */
    public static BlockPos shrine() {
        return packet == null ? null : packet.position();
    }

    /**
     * The two checks split EsferasPedidoTela by escolhendo(): choosing screens are kept, and
     * read-only ones are closed by guardaTelas.
     */
    static boolean escolha(Screen tela) {
        return tela instanceof EsferasPedidoTela pedido && pedido.escolhendo();
    }

    static boolean somenteLeitura(Screen tela) {
        return tela instanceof EsferasPedidoTela pedido && !pedido.escolhendo();
    }

    /**
     * Returns 0 when there is no scene; the sky, body and sound all use this facing.
     */
    public static float facing() {
        return packet == null ? 0f : packet.facingYaw();
    }

    public static double farewellNow() {
        return farewellSeconds();
    }

    /** Enquanto gesticula, o corpo do invocador fica virado para o altar. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gestoOlhaAltar(TickEvent.RenderTickEvent event) {
        // Runs at the start of each render frame with the lowest priority, so the turn is applied
        // after other listeners have acted.
        if (event.phase != TickEvent.Phase.START || packet == null || gestoQuebrado) return;
        if (packet.summoner() < 0) return;
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91073_ == null) return;
        // The local player is used when it is the summoner; otherwise the summoner is looked up in
        // the level by id.
        Entity e = game.f_91074_ != null
                && game.f_91074_.m_19879_() == packet.summoner() ? game.f_91074_
                : game.f_91073_.m_6815_(packet.summoner());
        if (!(e instanceof Player player)) return;
        // gesto() may itself break the gesture here, and then the body stops being turned.
        if (gesto(player) == null) return;
        BlockPos altar = packet.position();
        // Minecraft yaw toward the altar center as atan2(-dx, dz). Example: an altar straight
        // ahead along +Z gives 0°.
        float alvo = (float) Math.toDegrees(Math.atan2(
                -(altar.m_123341_() + 0.5 - player.m_20185_()),
                (altar.m_123343_() + 0.5) - player.m_20189_()));
        player.f_20884_ = player.f_20883_ = alvo;
        // A cabeça do jogador local só gira quando a câmera da cena está apresentando.
        if (player != game.f_91074_ || PorungaCamera.presenting()) player.f_20886_ = player.f_20885_ = alvo;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        end();
        avatar = null;
        level = null;
        renderer = null;
        PorungaPose.reload();
        PorungaCorpo.liberar();
        PorungaCeu.liberar();
        PorungaParticulas.limpar();
    }

    // #endregion
}
