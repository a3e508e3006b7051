/*
 * Runs the client side of a server-driven invasion cinematic. accept turns server packets into a
 * single static session that starts, ends or updates the scene, and preloads textures, stages,
 * camera and music when a session starts. Forge event handlers then read that shared session each
 * tick and frame: they fire timed sounds, handle the skip key, draw phase-specific world effects
 * and HUD, blend FOV and fog, and freeze movement while presenting. The session is cleared through
 * encerrar on end packets, timeout, player death or absence, logout and player clone.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.GalacticSpaceStage;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;
import com.dragonminez.champions.network.GalacticCinematicS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Sessão da abertura do evento, recebida do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GalacticCinematicClient {

    /**
     * Per-cinematic state built only in accept; its clock is local nanoTime, so the elapsed time
     * at each call drives every timed effect.
     */
    public static final class Sessao {
        /**
         * Server id, matched against end packets and echoed back in the skip packet.
         */
        public long id;
        public GalacticCinematicPlan plan;
        /** nanoTime local em que a sessão começou. */
        long inicio;
        public GalacticCinematicTimeline.Faccao faccao;
        /**
         * Resolved from the plan's raw route value when the session starts.
         */
        public int rota;
        public int destaque;
        public boolean namek;
        /** Fase do plano (1 órbita, 2 consequências, 3 rompimento). */
        public int fase = 2;
        /** {@code true} com rompimento no plano, somente consequências. */
        public boolean rompe;
        /** Segundo em que o relógio da sessão para. */
        float fim = 21.9f;
        /** uuid -> índice em plan.defensores. */
        final Map<UUID, Integer> indice = new HashMap<>();
        /** Clipe por nome de animação, criado uma vez. */
        final Map<String, RawAnimation> clipes = new HashMap<>();
        /** Trilha de sons da fase (resolvida uma vez). */
        GalacticCinematicTimeline.Som[] sons = GalacticCinematicTimeline.SONS;

        /**
         * Upper bound of the last sound window; starting at -1 lets a sound scheduled at 0 fire on
         * the first tick.
         */
        float ultimoSom = -1f;

        /**
         * Clamped clock: in phase 3 with fim 10.5, an age of 12 s still reads 10.5, so timed
         * effects freeze on their final state.
         */
        public float t() {
            return Math.min(fim, idade());
        }

        /** Idade real da sessão em segundos, sem teto. */
        public float idade() {
            // Nanoseconds are divided by 1e9, so 2_500_000_000 ns elapsed gives 2.5 s.
            return (System.nanoTime() - inicio) / 1_000_000_000f;
        }
    }

    private GalacticCinematicClient() {}

    /**
     * Single shared session; readers copy it into a local first so a concurrent teardown cannot
     * null it mid-method.
     */
    static Sessao ativa;
    /**
     * Cleared by skip or end while ativa may linger, so presenting can be false while effects
     * still run.
     */
    private static boolean apresentando;

    /**
     * Phase 0 starts a session, 1 and 2 end a matching one, 3 and 4 only update the orbit stage.
     */
    public static void accept(GalacticCinematicS2C pacote) {
        Minecraft mc = Minecraft.m_91087_();
        // Every packet is dropped when mc.f_91074_ is null.
        if (mc.f_91074_ == null) return;
        switch (pacote.phase()) {
            case 0 -> {
                GalacticCinematicPlan plan;
                try {
                    // A plan that fails to parse aborts the start before ativa is replaced.
                    plan = GalacticCinematicPlan.ler(pacote.plan());
                } catch (RuntimeException ruim) {
                    return;
                }
                Sessao s = new Sessao();
                s.id = pacote.id();
                s.plan = plan;
                s.inicio = System.nanoTime();
                s.fase = plan.fase;
                // A break-through counts only in phase 2; other phases always store false.
                s.rompe = plan.fase == 2 && plan.rompimento();
                // Clock cap per phase: 18.5 s for phase 1, 10.5 s for phase 3, and 21.9 s
                // otherwise.
                s.fim = s.fase == 1 ? 18.5f
                        : s.fase == 3
                        ? 10.5f
                        : 21.9f;
                s.faccao = GalacticCinematicTimeline.faccao(plan.faccao);
                s.rota = GalacticCinematicTimeline.rota(plan.rota);
                s.destaque = GalacticCinematicTimeline.destaque(s.faccao.destaque());
                s.namek = "namek".equals(plan.mundo);
                // Maps each defender uuid to its list position; with a duplicate uuid the later
                // index wins.
                for (int i = 0; i < plan.defensores.size(); i++) s.indice.put(plan.defensores.get(i).uuid(), i);
                // A new start replaces any current session outright.
                ativa = s;
                apresentando = true;

                // Prepara texturas e palcos no início e mede o tempo gasto.
                long t0 = System.nanoTime();
                preaquecer(s);
                long t1 = System.nanoTime();
                // Phase 2 builds the space stage and world effects, and phase 1 builds the orbit
                // scene from the start time.
                if (s.fase == 2) {
                    GalacticCinematicTabelas.carregar();
                    GalacticSpaceStage.preparar(new GalacticSpaceStage.Cena(
                            s.faccao, s.rota, s.namek, plan.semente, s.rompe));
                    GalacticWorldFx.preparar(s);
                } else if (s.fase == 1) {
                    GalacticOrbitStage.cena(plan, s.inicio);
                } else {
                    GalacticOrbitStage.ambiente(plan);
                    GalacticOrbitStage.fimOrbita(plan.id, "breach");
                    // Alinha o relógio ao momento do rompimento, se já conhecido.
                    long r = GalacticOrbitStage.rompidaDesde(plan.id);
                    // A zero result means no known break moment, so the clock keeps its own start.
                    if (r != 0L) s.inicio = r;
                }
                // Trilha da fase, resolvida uma vez.
                s.sons = sonsDa(s);
                long t2 = System.nanoTime();

                if (cameraLigada()) GalacticCinematicCamera.begin();
                GalacticCinematicMusic.begin(s);
                long t3 = System.nanoTime();

                // Only starts longer than 40 ms are logged, split into preload, stage and
                // camera-plus-music times.
                if (t3 - t0 > 40_000_000L) {
                    LogUtil.info(Env.CLIENT, "Galactic cinematic (phase {}) start took {} ms "
                                    + "(preload {}, stages {}, camera+music {})",
                            s.fase, (t3 - t0) / 1_000_000L,
                            (t1 - t0) / 1_000_000L, (t2 - t1) / 1_000_000L, (t3 - t2) / 1_000_000L);
                }
            }
            case 1, 2 -> {
                // Ignora o fim de outra sessão.
                if (ativa == null || ativa.id != pacote.id()) return;
                // Phase 2 fades the music out, while phase 1 leaves it playing and releases the
                // camera softly.
                if (pacote.phase() == 2) GalacticCinematicMusic.stopAll(true);
                encerrar(pacote.phase() == 1);
            }
            case 3 -> {
                // Estado da órbita para quem entrou depois.
                try {
                    GalacticCinematicPlan plan = GalacticCinematicPlan.ler(pacote.plan());
                    // Orbit ambience is applied only when the plan is in phase 1; other phases are
                    // ignored.
                    if (plan.fase == 1)
                        GalacticOrbitStage.ambiente(plan);
                } catch (RuntimeException ignored) {
                    // Estado ilegível é ignorado.
                }
            }
            // Forwards the packet's plan string as the second argument to fimOrbita.
            case 4 -> GalacticOrbitStage.fimOrbita(pacote.id(), pacote.plan());
            default -> {
            }
        }
    }

    /**
     * Builds the sound track per phase; phases 2 and 3 reuse fixed tables.
     */
    private static GalacticCinematicTimeline.Som[] sonsDa(Sessao s) {
        if (s.fase == 2)
            return GalacticCinematicTimeline.sonsDoModo(s.rompe);
        if (s.fase == 3)
            return GalacticOrbitTimeline.SONS_ROMPE;
        List<GalacticCinematicTimeline.Som> l = new ArrayList<>(List.of(GalacticOrbitTimeline.SONS));
        // Sons próprios da facção.
        l.addAll(List.of(GalacticOrbitTimeline.sonsDaFaccao(s.plan.faccao)));
        // Um som de carga por boca.
        int n = Math.max(1, GalacticOrbitStage.bocas().size());
        // Pitch rises 0.06 per mouth, so with n=3 the pitches are 0.70, 0.76 and 0.82.
        for (int o = 0; o < n; o++)
            l.add(new GalacticCinematicTimeline.Som(GalacticOrbitTimeline.acendeBoca(o, n),
                    "ki_disk_charge", 0.5f, 0.70f + 0.06f * o));
        // The list is sorted by start time; clientTick scans the whole array anyway.
        l.sort(java.util.Comparator.comparingDouble(GalacticCinematicTimeline.Som::t));
        return l.toArray(new GalacticCinematicTimeline.Som[0]);
    }

    /**
     * Carrega e envia as texturas da cena antes do primeiro frame.
     */
    private static void preaquecer(Sessao s) {
        GalacticDraw.garantirTexturas();
        net.minecraft.client.renderer.texture.TextureManager tm =
                Minecraft.m_91087_().m_91097_();
        // On Namek a cratered asteroid texture replaces the Earth surface in the list.
        java.util.ArrayList<net.minecraft.resources.ResourceLocation> lista = new java.util.ArrayList<>(List.of(
                com.dragonminez.champions.client.ChampionsSpaceEffects.SKYBOX,
                com.dragonminez.champions.client.ChampionsCosmosClientRenderer.SOLID_MASKS,
                com.dragonminez.champions.client.ChampionsCosmosClientRenderer.FEATURE_MASKS,
                com.dragonminez.champions.client.ChampionsCosmosClientRenderer.GAS_MASKS,
                GalacticDraw.REDEMOINHO,
                s.namek
                        ? net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez",
                                "textures/cosmos/asteroid_material_v1_cratered.png")
                        : com.dragonminez.champions.client.ChampionsCosmosClientRenderer.EARTH_SURFACE,
                com.dragonminez.champions.client.ChampionsCosmosClientRenderer.MOON_SURFACE,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/entity/spacepod.png")));
        // Each faction soldier and member name becomes a texture path under
        // textures/entity/sagas/.
        for (String m : s.faccao.soldados())
            lista.add(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/entity/sagas/" + m + ".png"));
        for (String m : s.faccao.membros())
            lista.add(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/entity/sagas/" + m + ".png"));
        for (net.minecraft.resources.ResourceLocation rl : lista) {
            // The texture is registered first so the following lookup finds it.
            tm.m_118501_(rl, net.minecraft.Util.m_183991_());
            // Ligar a textura força o upload.
            com.mojang.blaze3d.systems.RenderSystem.bindTexture(tm.m_118506_(rl).m_117963_());
        }
        // Resets the binding so later rendering does not inherit the last preloaded texture.
        com.mojang.blaze3d.systems.RenderSystem.bindTexture(0);
    }

    /** Encerra a sessão e solta a câmera. */
    static void encerrar(boolean suave) {
        // Cleared before the camera release so presenting turns false at once.
        apresentando = false;
        GalacticCinematicCamera.release(suave);
        // Só a fase 2 desmonta o palco espacial.
        if (ativa != null && ativa.fase == 2) {
            GalacticSpaceStage.encerrar();
            GalacticWorldFx.soltar(ativa);
        }
        ativa = null;
    }

    /** Sessão ativa e ainda em apresentação. */
    public static boolean presenting() {
        return apresentando && ativa != null;
    }

    /** Câmera segue a config do usuário. */
    static boolean cameraLigada() {
        return com.dragonminez.common.config.ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    /**
     * Clipe de animação do defensor na cena, ou null.
     */
    public static RawAnimation clipFor(Player player) {
        Sessao s = ativa;
        // Phase 3 never overrides animations, and players not in the plan get null.
        if (s == null || s.fase == 3) return null;
        Integer i = s.indice.get(player.m_20148_());
        if (i == null) return null;
        GalacticCinematicPlan.Defensor d = s.plan.defensores.get(i);
        float t = s.t();
        String nome;
        if (s.fase == 1) {
            // Before 11.49 s in phase 1 (14.8 s otherwise) the waiting clip is used, then the
            // guard clip; floorMod keeps negative values in range, so -1 over four entries picks
            // index 3.
            nome = t < 11.49f
                    ? GalacticOrbitTimeline.ESPERAS[Math.floorMod(d.pressagio(), GalacticOrbitTimeline.ESPERAS.length)]
                    : GalacticOrbitTimeline.GUARDAS[Math.floorMod(d.postura(), GalacticOrbitTimeline.GUARDAS.length)];
        } else {
            nome = t < 14.8f
                    ? GalacticCinematicTimeline.PRESSAGIOS[Math.floorMod(
                            d.pressagio(), GalacticCinematicTimeline.PRESSAGIOS.length)]
                    : GalacticCinematicTimeline.POSTURAS[Math.floorMod(
                            d.postura(), GalacticCinematicTimeline.POSTURAS.length)];
        }
        // Caches one clip per name, so repeated frames reuse the same instance.
        return s.clipes.computeIfAbsent(nome, n -> RawAnimation.begin().thenPlayAndHold(n));
    }

    /**
     * Jogador em cena na sessão ativa; na fase 3 ninguém.
     */
    public static boolean inScene(net.minecraft.world.entity.player.Player p) {
        return ativa != null && ativa.fase != 3
                && ativa.indice.containsKey(p.m_20148_());
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick at the END phase and only while a session exists.
        if (e.phase != TickEvent.Phase.END || ativa == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // A missing or dead player or missing level ends everything immediately, without fades.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()) {
            GalacticCinematicMusic.stopAll(false);
            encerrar(false);
            return;
        }
        // The session lives 3 s past its cap, so phase 3 lasts up to 13.5 s of age.
        if (ativa.idade() > ativa.fim + 3f) {
            encerrar(true);
            return;
        }
        float t = ativa.t();

        if (apresentando) {
            // Toca os sons cujo instante passou desde o último tick.
            for (GalacticCinematicTimeline.Som s : ativa.sons) {
                // The half-open window (ultimoSom, t] fires each sound once; once t is clamped,
                // the window is empty and nothing repeats.
                if (s.t() > ativa.ultimoSom && s.t() <= t) {
                    tocar(s.som(), s.volume(), s.tom());
                }
            }
            ativa.ultimoSom = t;
            // Leitura física da tecla de pulo.
            if (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_) && t > 0.5f) {
                apresentando = false;
                GalacticCinematicCamera.release(true);
                GalacticCinematicMusic.skip();
                // Only presentation stops here; ativa stays until timeout or an end packet.
                NetworkHandler.sendToServer(
                        new com.dragonminez.champions.network.GalacticCinematicSkipC2S(ativa.id));
            }
        }
    }

    /** Toca o som localmente. */
    private static void tocar(String som, float volume, float tom) {
        // Unknown sound names in the registry are silently not played.
        var ev = net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_7745_(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", som));
        if (ev != null)
            Minecraft.m_91087_().m_91106_().m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(ev, tom, volume));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        GalacticOrbitStage.render(e);
        // Scene rendering still uses the session after a skip, because only the ativa check
        // applies here.
        Sessao s = ativa; // uma leitura: um teardown no meio da chamada não vê null.
        if (s == null || s.fase != 2) {
            // Outside phase 2, leftover world effects are drawn instead.
            GalacticWorldFx.restos(e);
            return;
        }
        float t = s.t();
        // Palco espacial só com câmera ligada e sem shaders.
        boolean espaco = apresentando && cameraLigada()
                && !IrisCompat.isShaderPackInUse()
                && GalacticCinematicTimeline.planoEm(t).espaco();
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            GalacticWorldFx.ceu(e, s, t, espaco);
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            GalacticWorldFx.mundo(e, s, t, espaco);
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && espaco) {
            GalacticSpaceStage.desenhar(t, e.getPartialTick());
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        if (presenting()) e.setCanceled(true);
    }

    /**
     * HIGH priority runs it ahead of normal-priority HUD listeners; cancelling hides vanilla HUD
     * while the phase's own HUD is drawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hideHud(RenderGuiEvent.Pre e) {
        if (!presenting()) return;
        e.setCanceled(true);
        // presenting() já garantiu que não é nulo.
        Sessao s = ativa;
        float t = s.t();
        if (s.fase == 1)
            GalacticOrbitHud.draw(e.getGuiGraphics(), s, t);
        else if (s.fase == 3)
            GalacticOrbitHud.drawRompe(e.getGuiGraphics(), s, t);
        else
            GalacticCinematicHud.draw(e.getGuiGraphics(), s, t);
    }

    /** FOV segue o peso da câmera. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        float w = GalacticCinematicCamera.weight();
        if (w <= 0f) return;
        // Linear blend by camera weight: vanilla 70, camera 30 and w 0.5 give 70 + (30-70)*0.5 =
        // 50.
        e.setFOV(e.getFOV() + (GalacticCinematicCamera.fov() - e.getFOV()) * w);
    }

    /**
     * Tinge a névoa com a cor de fundo da facção durante a invasão do céu.
     */
    @SubscribeEvent
    public static void corDoCeu(ViewportEvent.ComputeFogColor e) {
        Sessao s = ativa;
        if (s == null || s.fase != 2) return;
        // The blend factor is the effect intensity scaled by 0.45; zero or below leaves fog
        // untouched.
        float k = GalacticWorldFx.invasaoNoCeu(s, s.t()) * 0.45f;
        if (k <= 0f) return;
        // Each channel moves toward 0.9 times the faction colour; red 0.6 toward 0.9 with k 0.45
        // gives 0.6 + 0.3*0.45 = 0.735.
        e.setRed(e.getRed() + (GalacticDraw.r(s.faccao.fundo()) * 0.9f - e.getRed()) * k);
        e.setGreen(e.getGreen() + (GalacticDraw.g(s.faccao.fundo()) * 0.9f - e.getGreen()) * k);
        e.setBlue(e.getBlue() + (GalacticDraw.b(s.faccao.fundo()) * 0.9f - e.getBlue()) * k);
    }

    @SubscribeEvent
    public static void lockInput(MovementInputUpdateEvent e) {
        if (!presenting()) return;
        net.minecraft.client.player.Input in = e.getInput();
        // Both float fields of the input are zeroed and all six boolean fields cleared, so no
        // movement input reaches the player while presenting.
        in.f_108567_ = 0f;
        in.f_108566_ = 0f;
        in.f_108571_ = in.f_108570_ = in.f_108569_ = in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    /** Limpa tudo ao sair. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Music stops and both stages are cleared even when no session is active.
        GalacticCinematicMusic.stopAll(false);
        if (ativa != null) encerrar(false);
        GalacticOrbitStage.limpar();
        GalacticWorldFx.limpar();
    }

    /** Novo player local: encerra a sessão. */
    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone e) {
        // The Clone event ends a live session without any fade.
        if (ativa != null) {
            GalacticCinematicMusic.stopAll(false);
            encerrar(false);
        }
    }
}
