/*
 * Runs a podium ceremony on the client from a scene packet. The constructor reads up to three
 * podium steps from NBT and builds the stage. It also registers a screen painter and, if the
 * camera is enabled, a camera director. The time `t` is milliseconds since the start time the
 * packet supplies. `quadro` refreshes that time and the eye heights, `tique` fires the timed cues
 * and schedules body animations, `fixar` locks the podium bodies' rotation, `particulas` advances
 * firework bursts and `cinturao` draws the belt. Once 10,300 ms have passed, `tique` calls
 * `encerrar`, which releases every registration; after that each entry point returns early.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.champions.torneio.cena.CenaNbt;
import com.dragonminez.champions.torneio.cena.CerimoniaLinha;
import com.dragonminez.champions.torneio.cliente.TorneioSons;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Cerimônia de pódio ativa no cliente: trava os corpos, toca as deixas, pinta as placas e dirige a câmera. */
final class CerimoniaAtiva {
    /**
     * Owner token for the screen painter and the body animations, and `encerrar` releases them by
     * this same object. Its `toString` only gives it a readable label.
     */
    static final Object DONO = new Object() { public String toString() { return "torneio:cerimonia"; } };
    /**
     * Separate token for the camera director, so the camera can be released on its own. The
     * director is registered only when `comCamera` is true.
     */
    static final Object DONO_CAMERA = new Object() { public String toString() { return "torneio:cerimonia:camera"; } };

    /**
     * Priorities passed to `FightCamera.direct` and `FightAnimator.play` for this ceremony's
     * camera and body clips.
     */
    static final int PRIO_CAMERA = 72;
    static final int PRIO_CORPO = 34;
    /**
     * Compared in squared form in `de`: a spectator more than 160 blocks from the stage centre
     * (distance squared above 25,600) gets no ceremony.
     */
    static final double ALCANCE = 160.0;

    /**
     * One podium entry. `colocacao` is 1 to 3 and selects slot `colocacao - 1` in `degraus`.
     */
    record Degrau(int colocacao, double[] pos, float yaw, UUID uuid, String nome, int aura) {}

    final int torneioId;
    final String torneioNome;
    final String tituloId;
    /**
     * Slots for first, second and third place. A slot stays null when the packet has no valid
     * entry for that place.
     */
    final Degrau[] degraus = new Degrau[3];
    private final CerimoniaPlanos.Palco palco;
    private final CenaRelogio relogio = new CenaRelogio();
    private final long inicioMs;
    private final boolean souDoPodio;
    private final boolean comCamera;
    /**
     * One bit per cue index from 0 to 15. A bit is set once that cue has fired or has been skipped
     * as too late, so no cue ever runs twice.
     */
    private final java.util.BitSet feitas = new java.util.BitSet();
    private boolean terminou;
    private boolean agendado;
    private int corte;
    /**
     * Elapsed milliseconds shared with the painter and the camera plan. The constructor and
     * `quadro` update it, while `tique` works from its own fresh reading.
     */
    double t;

    private CerimoniaAtiva(TorneioCenaS2C p, net.minecraft.nbt.CompoundTag d) {
        this.inicioMs = p.inicioMs();
        this.torneioId = d.m_128451_("torneio");
        this.torneioNome = CenaNbt.texto(d, "nomeTorneio");
        this.tituloId = CenaNbt.texto(d, "titulo");
        net.minecraft.nbt.ListTag ls = d.m_128437_("podio", 10);
        for (int i = 0; i < ls.size(); i++) {
            net.minecraft.nbt.CompoundTag t = ls.m_128728_(i);
            int c = t.m_128451_("colocacao");
            double[] pos = CenaNbt.vec(t, "pos");
            // Entries with a place outside 1 to 3, or without a position, are dropped. A duplicate
            // place overwrites the earlier entry.
            if (c < 1 || c > 3 || pos == null) {
                continue;
            }
            // The aura colour is masked to its low 24 bits. A missing aura falls back to a fixed
            // colour.
            degraus[c - 1] = new Degrau(c, pos, t.m_128457_("yaw"), CenaNbt.uuid(t, "u"),
                CenaNbt.texto(t, "nome"), t.m_128441_("aura") ? t.m_128451_("aura") & 0xFFFFFF : 0xEBC568);
        }
        double[][] pts = new double[3][];
        float[] yaws = new float[3];
        // Default eye heights until `quadro` replaces them with the live values of the loaded
        // players.
        double[] olhos = {1.62, 1.62, 1.62};
        for (int i = 0; i < 3; i++) {
            if (degraus[i] != null) {
                pts[i] = degraus[i].pos();
                yaws[i] = degraus[i].yaw();
            }
        }
        this.palco = new CerimoniaPlanos.Palco(pts, yaws, olhos);
        Minecraft mc = Minecraft.m_91087_();
        UUID eu = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        boolean doPodio = false;
        for (Degrau g : degraus) {
            // With no local player `eu` is null, the comparison is false, and the viewer counts as
            // a spectator.
            if (g != null && g.uuid() != null && g.uuid().equals(eu)) {
                doPodio = true;
            }
        }
        this.souDoPodio = doPodio;
        boolean cam;
        // A config read that throws leaves the camera enabled.
        try {
            cam = ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            cam = true;
        }
        this.comCamera = cam;
        // For a late join, cues that fell due more than 400 ms ago are marked done so `tique`
        // never fires them. For example, at t = 3,000 cues 0, 1 and 2 are marked, but cue 3 (due
        // at 2,900) is only 100 ms old and still fires.
        this.t = relogio.agora() - inicioMs;
        for (int i = 0; i < 16; i++) {
            if (t - momento(i) > 400.0) {
                feitas.set(i);
            }
        }
        // The painter stays active until 10,300 ms but takes over the screen only before 10,000.
        // In that final 300 ms only the fading bars and title remain.
        FightScreen.paint(DONO, 91, new FightScreen.Painter() {
            public boolean active(float now) { return !terminou && t < 10_300.0; }
            public boolean takesOver(float now) { return !terminou && t < 10_000.0; }
            public void paint(GuiGraphics g, float now, int w, int h) { desenhar(g, w, h); }
        });
        if (comCamera) {
            FightCamera.direct(DONO_CAMERA, PRIO_CAMERA, this::plano);
        }
    }

    /** Cria a cerimônia, ou null sem mundo, em outra dimensão ou longe demais do palco. */
    static CerimoniaAtiva de(TorneioCenaS2C p) {
        net.minecraft.nbt.CompoundTag d = p.dados();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        String dim = CenaNbt.texto(d, "dim");
        // An empty dimension string skips the dimension check.
        if (!dim.isEmpty() && !dim.equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
            return null;
        }
        CerimoniaAtiva c = new CerimoniaAtiva(p, d);
        double[] centro = c.palco.centro();
        // Only spectators are range-checked. The constructor has already registered the painter
        // and camera, so `encerrar` must release them before null is returned.
        if (!c.souDoPodio && mc.f_91074_.m_20182_().m_82531_(centro[0], centro[1], centro[2]) > ALCANCE * ALCANCE) {
            c.encerrar();
            return null;
        }
        return c;
    }

    boolean terminou() {
        return terminou;
    }

    /** Prende os controles de quem está no pódio enquanto a cerimônia domina a tela. */
    boolean prende() {
        return !terminou && souDoPodio && t < 10_000.0;
    }

    /**
     * Looks the step's player up by UUID in the current level. Returns null for an empty slot, a
     * missing UUID, no level, or a player that isn't loaded.
     */
    Player entidade(int i) {
        Degrau g = degraus[i];
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return g == null || g.uuid() == null || level == null ? null : level.m_46003_(g.uuid());
    }

    /**
     * Meant to run each frame: it refreshes `t` and copies the live eye height of each loaded
     * player into the stage's eye array, which the camera plans read.
     */
    void quadro() {
        if (terminou) {
            return;
        }
        this.t = relogio.agora() - inicioMs;
        for (int i = 0; i < 3; i++) {
            Player e = entidade(i);
            if (e != null && palco.olhos() != null) {
                palco.olhos()[i] = e.m_20192_();
            }
        }
    }

    /** Trava cada corpo no yaw do seu degrau, com pitch zero. */
    void fixar() {
        // Locking stops at 10,000 ms, together with the screen takeover.
        if (terminou || t >= 10_000.0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < 3; i++) {
            Player e = entidade(i);
            if (e == null) {
                continue;
            }
            float y = degraus[i].yaw();
            // All four rotation fields are set to the step's yaw.
            e.f_20884_ = y;
            e.f_20883_ = y;
            e.f_20886_ = y;
            e.f_20885_ = y;
            // Only the local player also gets the yaw setter and its second yaw field.
            if (e == mc.f_91074_) {
                e.m_146922_(y);
                e.f_19859_ = y;
            }
            e.m_146926_(0f);
            e.f_19860_ = 0f;
        }
    }

    void tique() {
        if (terminou) {
            return;
        }
        double agora = relogio.agora() - inicioMs;
        // Retried on every tick until every present podium player was found, or until 1.5 s have
        // passed.
        if (!agendado) {
            agendarCorpos(agora);
        }
        for (int i = 0; i < 16; i++) {
            int m = momento(i);
            // Skipped if the slot is unused (-1), already done, or not yet due.
            if (m < 0 || feitas.get(i) || agora < m) {
                continue;
            }
            feitas.set(i);
            // A cue reached more than 400 ms late, for example after a stall, is marked done but
            // stays silent.
            if (agora - m <= 400.0) {
                deixa(i);
            }
        }
        // Sets the champion's aura envelope from 5,500 to 8,100 ms. Strength holds at 1.7 until
        // 5,800, then falls linearly: 1.1 at 6,950 and 0.5 at 8,100.
        if (agora >= 5_500.0 && agora < 8_100.0) {
            Player e = entidade(0);
            float k = (float) (agora < 5_800.0
                ? 1.7 : 1.7 - (agora - 5_500.0 - 300.0) / 2_300.0 * 1.2);
            if (e != null) {
                try {
                    AuraSilhuetaApi.definir(e.m_19879_(), "forma#EBC568", k, 0.25f, "envelope");
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        if (agora >= 10_300.0) {
            encerrar();
        }
    }

    /** Momento (ms) de cada deixa; da sexta em diante são os fogos, ou -1 se não houver. */
    private static int momento(int i) {
        return switch (i) {
            case 0 -> 0;
            case 1 -> 1_300;
            case 2 -> 2_100;
            case 3 -> 2_900;
            case 4 -> 5_500;
            case 5 -> 6_000;
            // Indices 6 to 15 map onto `CerimoniaLinha.FOGOS_EM`, so at most ten fireworks are
            // scheduled. Indices beyond that array's length return -1.
            default -> i - 6 < CerimoniaLinha.FOGOS_EM.length ? CerimoniaLinha.FOGOS_EM[i - 6] : -1;
        };
    }

    /**
     * Cues 0–3 and 5 play sounds, cue 4 is the champion's landing, and every later index launches
     * firework number `i - 6`.
     */
    private void deixa(int i) {
        switch (i) {
            case 0 -> TorneioSons.tocar("torneio_chave_fase");
            case 1 -> TorneioSons.tocar("torneio_contagem_3");
            case 2 -> TorneioSons.tocar("torneio_contagem_2");
            case 3 -> TorneioSons.tocar("torneio_contagem_1");
            case 4 -> pouso();
            case 5 -> TorneioSons.tocar("torneio_round_vencido");
            default -> fogo(i - 6);
        }
    }

    /**
     * The landing effect sits at the champion's current position and faces the stage front,
     * flattened to zero height.
     */
    private void pouso() {
        TorneioSons.tocar("torneio_campeao");
        double[] k = posCampeao(1f);
        try {
            FightEffects.spawn(FightClock.now(), FightEffects.FxSet.of("dash_clash_fx"),
                "dash_clash_fx.impact", 9f, 1.7,
                FightEffects.fixed(new Vec3(k[0], k[1], k[2]),
                    new Vec3(palco.frente()[0], 0, palco.frente()[2])));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private void fogo(int n) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        double[] c = palco.centro();
        double[] f = palco.frente();
        // Horizontal vector perpendicular to the stage front, used to spread bursts to either
        // side.
        double[] s = {-f[2], 0, f[0]};
        // Alternates sides and widens every three bursts: n = 0 gives -2, n = 1 gives 3.6, n = 2
        // gives -5.2, and n = 3 gives 2 again.
        double lado = (n % 2 == 0 ? -1 : 1) * (2.0 + (n % 3) * 1.6);
        double cx = c[0] + s[0] * lado;
        double cy = c[1] + 9.0 + (n % 3) * 1.4;
        double cz = c[2] + s[2] * lado;
        int[] cores = {0xEBC568, 0xE9845C, 0x94CFE2, 0xFFF4D8};
        int cor = cores[n % cores.length];
        // The packed colour is split into 0–1 channels, which are passed as the particle's three
        // extra arguments.
        float r = ((cor >> 16) & 0xFF) / 255f;
        float g = ((cor >> 8) & 0xFF) / 255f;
        float b = (cor & 0xFF) / 255f;
        boolean menos = false;
        try {
            menos = FightEffects.reducedParticles();
        } catch (RuntimeException | LinkageError ignored) {
        }
        int raios = menos ? 10 : 20;
        // Seeding with the tournament id and the burst number gives every client the same ray
        // directions for the same burst.
        java.util.Random rnd = new java.util.Random(31L * torneioId + n);
        double[][] dirs = new double[raios][];
        // A uniform angle plus a uniform height in [-1, 1] spreads the rays evenly over a sphere.
        // The random height becomes the Y component.
        for (int i = 0; i < raios; i++) {
            double th = rnd.nextDouble() * Math.PI * 2;
            double z = rnd.nextDouble() * 2 - 1;
            double q = Math.sqrt(1 - z * z);
            dirs[i] = new double[] {q * Math.cos(th), z, q * Math.sin(th)};
        }
        // Only queues the burst. `particulas` draws it over the following calls.
        fogos.add(new Fogo(cx, cy, cz, r, g, b, dirs, 0));
    }

    /**
     * Immutable burst state. `passo` runs from 0 to 4 and sets the ring radius.
     */
    private record Fogo(double x, double y, double z, float r, float g, float b, double[][] dirs, int passo) {}

    private final List<Fogo> fogos = new ArrayList<>();

    /**
     * Each call draws one shell per burst at radius 0.5 + passo × 0.9 (0.5, 1.4, 2.3, 3.2, 4.1)
     * and keeps the burst for the next step. After five calls the burst is dropped.
     */
    void particulas() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || fogos.isEmpty()) {
            return;
        }
        List<Fogo> ainda = new ArrayList<>();
        for (Fogo f : fogos) {
            double raio = 0.5 + f.passo() * 0.9;
            for (double[] d : f.dirs()) {
                try {
                    mc.f_91073_.m_7106_((net.minecraft.core.particles.ParticleOptions) MainParticles.SPARKS.get(),
                        f.x() + d[0] * raio, f.y() + d[1] * raio, f.z() + d[2] * raio, f.r(), f.g(), f.b());
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            if (f.passo() < 4) {
                ainda.add(new Fogo(f.x(), f.y(), f.z(), f.r(), f.g(), f.b(), f.dirs(), f.passo() + 1));
            }
        }
        fogos.clear();
        fogos.addAll(ainda);
    }

    private void agendarCorpos(double agora) {
        // Rebases the clips to the ceremony start, counting 50 ms per clock unit. At agora = 1,000
        // the base is now − 20, so a late viewer sees the poses already in progress.
        float base = FightClock.now() - (float) (agora / 50.0);
        boolean todos = true;
        for (int i = 0; i < 3; i++) {
            Player e = entidade(i);
            // Empty slots don't hold up scheduling, but a podium player who isn't loaded yet does.
            if (degraus[i] == null || degraus[i].uuid() == null) {
                continue;
            }
            if (e == null) {
                todos = false;
                continue;
            }
            try {
                if (i == 0) {
                    FightAnimator.play(e.m_19879_(), DONO, PRIO_CORPO, base,
                        FightAnimator.clip("duelo.pose_lider", true, 6));
                    FightAnimator.play(e.m_19879_(), DONO, PRIO_CORPO, base + 110.0f,
                        FightAnimator.clip("duelo.vitoria_punho_d", false, 3));
                    FightAnimator.play(e.m_19879_(), DONO, PRIO_CORPO, base + 150.0f,
                        FightAnimator.clip("duelo.vitoria_pose_punho_d", true, 4));
                } else {
                    FightAnimator.play(e.m_19879_(), DONO, PRIO_CORPO, base,
                        FightAnimator.clip(i == 1 ? "duelo.vitoria_pose_cintura_d"
                            : "duelo.vitoria_pose_cintura_e", true, 6));
                }
                // The clips for every step end at base + 200.
                FightAnimator.stop(e.m_19879_(), DONO, base + 200.0f);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // After 1.5 s scheduling stops, and a player who loads later never gets the poses.
        this.agendado = todos || agora > 1500.0;
    }

    /**
     * Uses the champion's interpolated position when loaded, otherwise the stage's stored champion
     * point.
     */
    double[] posCampeao(float parcial) {
        Player e = entidade(0);
        if (e != null) {
            Vec3 v = e.m_20318_(parcial);
            return new double[] {v.f_82479_, v.f_82480_, v.f_82481_};
        }
        return palco.campeao();
    }

    /** Cinturão girando acima do campeão, na altura dada pela linha do tempo. */
    void cinturao(PoseStack pose, Vec3 camera, float parcial, MultiBufferSource.BufferSource buffers) {
        if (terminou) {
            return;
        }
        double alto = CerimoniaLinha.alturaCinturao(t);
        // A NaN height from the timeline means the belt isn't shown at this moment.
        if (Double.isNaN(alto)) {
            return;
        }
        ItemStack s;
        try {
            if (!TorneioBlocos.CINTURAO.isPresent()) {
                return;
            }
            s = new ItemStack(TorneioBlocos.CINTURAO.get());
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        double[] k = posCampeao(parcial);
        // Rotation in degrees grows at 0.35 per ms before the landing at 5,500 and at 0.08 per ms
        // after it.
        float giro = (float) (t * (t < 5_500.0 ? 0.35 : 0.08));
        pose.m_85836_();
        // Translation is relative to the camera, 0.95 above the champion's feet plus the timeline
        // height.
        pose.m_85837_(k[0] - camera.f_82479_,
            k[1] + 0.95 + alto - camera.f_82480_,
            k[2] - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(giro));
        pose.m_85841_(1.3f, 1.3f, 1.3f);
        mc.m_91291_().m_269128_(s, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.f_118083_,
            pose, buffers, mc.f_91073_, torneioId);
        pose.m_85849_();
        // The buffers are flushed right away so the belt is drawn within this pose scope.
        buffers.m_109911_();
    }

    private FightCamera.Plan plano(float agora, float parcial) {
        if (terminou) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to a 16:9 aspect when the window height is zero, which avoids dividing by
        // zero.
        double aspecto = mc.m_91268_().m_85442_() > 0
            ? (double) mc.m_91268_().m_85441_() / mc.m_91268_().m_85442_() : 16.0 / 9.0;
        IntroPlanos.Lente lente = new IntroPlanos.Lente(
            mc.f_91066_.m_231837_().m_231551_().intValue(),
            mc.f_91066_.m_231925_().m_231551_(), aspecto);
        IntroPlanos.Plano p = CerimoniaPlanos.plano(palco, t, lente, FightCamera.reducedMotion());
        // A null plan from `CerimoniaPlanos` means this director gives no plan for this frame.
        if (p == null) {
            return null;
        }
        // Counts the plans handed out, and the count is passed into each `Plan`.
        corte++;
        return new FightCamera.Plan(
            new Vec3(p.olho()[0], p.olho()[1], p.olho()[2]),
            new Vec3(p.foco()[0], p.foco()[1], p.foco()[2]),
            (float) p.fov(), corte, 1f, (float) p.tremor());
    }

    private void desenhar(GuiGraphics g, int w, int h) {
        // With reduced motion the slide and punch offsets below are multiplied by zero.
        float mov = FightCamera.reducedMotion() ? 0f : 1f;
        // The letterbox bars ease in over the first 400 ms and ease out over 300 ms after 10,000.
        float barras = t < 10_000.0
            ? CenaPincel.suave(t / 400.0)
            : 1f - CenaPincel.suave((t - 10_000.0) / 300.0);
        // White flash at the landing: alpha falls from 0.45 to 0 over 160 ms.
        if (t >= 5_500.0 && t < 5_500.0 + 160.0) {
            ChampionsFlash.fullScreen(g, 0.45f * (1f - (float) ((t - 5_500.0) / 160.0)), 0xFFF4D8);
        }
        if (t < 8_300.0) {
            String[] nomes = new String[3];
            for (int i = 0; i < 3; i++) {
                nomes[i] = degraus[i] == null ? "" : CenaPincel.limpo(degraus[i].nome());
            }
            int[][] caixas = CenaLayout.placasPodio(w, h, nomes, CenaPincel.medida());
            // All plates fade out together from 8,000 to 8,300 ms.
            float fora = CenaPincel.suave((t - 8_000.0) / 300.0);
            for (int i = 0; i < 3; i++) {
                if (degraus[i] == null || nomes[i].isEmpty()) {
                    continue;
                }
                // Each place has its own entry time. The plate then rises 18 px into place over
                // 220 ms.
                double t0 = CerimoniaLinha.placa(i + 1);
                if (t < t0) {
                    continue;
                }
                float entra = CenaPincel.sai((t - t0) / 220.0);
                float a = entra * (1f - fora);
                // Nearly invisible plates are skipped entirely.
                if (a < 0.02f) {
                    continue;
                }
                int[] c = caixas[i];
                int y = c[1] + Math.round(18f * (1f - entra) * mov);
                int cor = i == 0 ? 0xFFEBC568 : i == 1 ? 0xFFC9D2DC : 0xFFD08A54;
                CenaPincel.placa(g, c[0], y, c[2], c[3], cor, a);
                Component pos = CenaPincel.tr("torneio.cena.colocacao_" + (i + 1));
                CenaPincel.texto(g, pos, c[0] + 8, y + 6, 1f, cor & 0xFFFFFF, a, true);
                Component nome = CenaPincel.lit(nomes[i]);
                float k = i == 0 ? 1.5f : 1f;
                int larg = c[2] - 16;
                // Only the champion's plate uses the larger title style, at scale 1.5.
                if (k >= 1.5f) {
                    CenaPincel.titulo(g, CenaPincel.caber(nome, k, larg), c[0] + 8, y + 17, k, cor & 0xFFFFFF, a);
                } else {
                    CenaPincel.texto(g, CenaPincel.caber(nome, 1f, larg), c[0] + 8, y + 17, 1f,
                        0xFFE4EDF3, a, true);
                }
            }
        }
        if (t >= 8_000.0 && degraus[0] != null) {
            double u = t - 8_000.0;
            // The champion title fades in over 260 ms from 8,000 and fades out with the bars after
            // 10,000.
            float a = CenaPincel.sai(u / 260.0) * (t < 10_000.0 ? 1f
                : 1f - CenaPincel.suave((t - 10_000.0) / 300.0));
            // Punch effect: the scale starts at 1.3 and settles to 1 within 160 ms.
            float soco = 1f + 0.3f * (1f - CenaPincel.sai(u / 160.0)) * mov;
            float cy = h * 0.30f;
            Component tit = CenaPincel.tr("torneio.cena.campeao", CenaPincel.maiusculo(torneioNome));
            float kt = CenaLayout.escalaTitulo(w, CenaPincel.largura(tit), 2f);
            CenaPincel.tituloCentro(g, tit, w / 2f, cy, kt, soco, 0xFFEBC568, a, w * 0.86f);
            Component nome = CenaPincel.lit(CenaPincel.limpo(degraus[0].nome()));
            float kn = CenaLayout.escalaTitulo(w, CenaPincel.largura(nome), 3.2f);
            // The name is placed under the title, with offsets scaled by both fitted scales so
            // larger text doesn't overlap.
            CenaPincel.tituloCentro(g, nome, w / 2f, cy + 8 * kt + 10 + 4 * kn, kn, soco, 0xFFFFFF, a, w * 0.86f);
            // The title line is drawn only when the packet names a title and it resolves to a
            // non-empty name.
            String titulo = tituloId.isEmpty() ? "" : TitulosClienteEstado.nome(tituloId);
            if (!titulo.isEmpty()) {
                Component lt = CenaPincel.tr("torneio.cena.titulo_ganho", titulo);
                CenaPincel.textoCentro(g, CenaPincel.caber(lt, 1f, w - 40), w / 2f,
                    cy + 8 * kt + 18 + 8 * kn, 1f, 0xFFE4EDF3, a, true);
            }
        }
        int bh = CenaLayout.faixa(h, barras);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF020306);
            g.m_280509_(0, h - bh, w, h, 0xFF020306);
        }
    }

    /**
     * Idempotent. Each release sits in its own try so one failure can't skip the others, and
     * clearing `fogos` stops `particulas`.
     */
    void encerrar() {
        if (terminou) {
            return;
        }
        terminou = true;
        try {
            FightCamera.release(DONO_CAMERA);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            FightScreen.release(DONO);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError ignored) {
        }
        fogos.clear();
    }
}
