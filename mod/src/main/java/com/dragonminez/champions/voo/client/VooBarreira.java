package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * A BARREIRA: o estouro do HIPER. Cada estouro desenha um anel de choque que se expande
 * a partir do ponto de partida (mais um anel de cauda atrasado) e um cone de vapor preso
 * ao corpo do jogador, e toca um estrondo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooBarreira {
    private VooBarreira() {}

    /** Maximo de estouros VIVOS ao mesmo tempo. */
    static final int MAX = 6;
    /** Distancia maxima ate onde o estouro de outro jogador e mostrado. */
    static final double PERTO = 96.0;
    /** Vida de um estouro, em ticks. */
    static final double VIDA = 16.0;

    /** Cone de vapor preso ao corpo, voltado pra tras da direcao do voo. */
    static final double CONE_FRENTE = 0.38; // quanto a boca fica a frente do centro do corpo
    static final double CONE_R0 = 0.5; // raio da boca
    static final double CONE_R1 = 1.9; // raio do domo
    static final double CONE_L = 3.0; // comprimento do cone
    static final double CONE_RECUA = 1.8; // quanto a boca recua enquanto o cone se solta
    static final double CONE_ABRE = 0.55; // abertura extra do domo ao se soltar
    static final double CONE_ALFA = 0.7;
    static final double LABIO_ALFA = 0.55;
    static final int CONE_N = 56; // divisoes angulares
    static final int CONE_ANEIS = 9;
    /** Anel de choque que se expande a partir do ponto do estouro. */
    static final double ANEL_R = 9.5;
    static final double ANEL_W = 1.6;
    static final double ANEL_ALFA = 0.6;
    static final double ANEL_NUCLEO = 0.38;
    /** Segundo anel, menor e mais fraco, que nasce atrasado. */
    static final double CAUDA_ATRASO = 1.3;
    static final double CAUDA_R = 0.8;
    static final double CAUDA_ALFA = 0.5;
    static final int ANEL_N = 96;

    /** Um estouro: de onde partiu, pra onde o heroi estava indo, e a cor do poder. */
    record Estouro(int id, double t0, double[] p0, double[] d, double esc, double[] cor, boolean local) {}

    private static final RandomSource RNG = RandomSource.m_216327_();
    private static final List<Estouro> ESTOUROS = new ArrayList<>();

    /** Relogio do inicio da carga do jogador local, ou NaN. */
    private static double cargaT = Double.NaN;
    /** Relogio do ultimo estouro do jogador local, ou NaN. */
    private static double estouroT = Double.NaN;
    /** Falha de desenho ja foi registrada no log (so uma vez). */
    private static boolean avisou;

    /** Cor do vapor. */
    static final double[] VAPOR = {0.93, 0.96, 1.0};
    /** Cor do brilho. */
    static final double[] BRANCO = {1.0, 1.0, 1.0};

    /** Estrondo do proprio jogador (sem posicao) e de outros jogadores (posicionado). */
    static final float ESTRONDO_VOL = 0.75F;
    static final float ESTRONDO_TOM = 0.72F;
    static final float ESTRONDO_VOL_FORA = 1.5F;

    /** Tick: consome os eventos deste tick, cria os estouros e expira os velhos. */
    static void tick(Minecraft mc, LocalPlayer eu, Map<Integer, List<VooFisica.Evento>> doTick) {
        // T0 is one tick behind the clock, the same base the render uses (relogio - 1 + pt). A
        // burst made here therefore has tau = pt in this tick's frames.
        double T0 = VooCliente.relogio - 1;
        if (mc.f_91073_ != null && eu != null) {
            for (Map.Entry<Integer, List<VooFisica.Evento>> en : doTick.entrySet()) {
                // Only the local player's bursts touch cargaT/estouroT and get the unpositioned
                // sound.
                boolean local = en.getKey() == eu.m_19879_();
                for (VooFisica.Evento e : en.getValue()) {
                    if ("HIPER".equals(e.tipo())) {
                        estourar(mc, eu, en.getKey(), e, T0, local);
                    } else if (local && "HIPER_PREPARO".equals(e.tipo())) {
                        cargaT = T0; estouroT = Double.NaN; // carga nova: esquece o estouro velho
                    }
                }
            }
        }
        // VIDA = 16 ticks outlives every drawn part: the main ring stops at tau 12, the tail ring
        // at 13.3 and the cone at 10.
        ESTOUROS.removeIf(x -> T0 - x.t0() > VIDA);
        // Carga e estouro abertos demais deixam de existir.
        if (!Double.isNaN(cargaT) && T0 - cargaT > 20.0) cargaT = Double.NaN;
        if (!Double.isNaN(estouroT) && T0 - estouroT > 20.0) estouroT = Double.NaN;
    }

    private static void estourar(Minecraft mc, LocalPlayer eu, int id,
                                 VooFisica.Evento e, double T0, boolean local) {
        Entity ent = mc.f_91073_.m_6815_(id);
        if (!(ent instanceof AbstractClientPlayer p)) return;
        // Other players count only within PERTO. The distance is compared squared, 96 * 96 = 9216,
        // so no square root is needed.
        if (!local && (p.m_20177_(eu) || p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > PERTO * PERTO)) return;
        double esc = VooConta.escalaDoCorpo(p.m_20205_());
        // O estouro parte do meio do corpo
        double[] origem = {p.f_19854_, p.f_19855_ + 0.9 * esc, p.f_19856_};
        // Direction fallback: the event's direction first, then the displacement between the two
        // position readings, then the vector from m_20154_. unit gives null for missing, short,
        // near-zero or non-finite input, so each case falls through.
        double[] d = unit(e.dir());
        if (d == null) {
            d = unit(new double[] {p.m_20185_() - p.f_19854_, p.m_20186_() - p.f_19855_, p.m_20189_() - p.f_19856_});
        }
        if (d == null) {
            Vec3 l = p.m_20154_();
            d = new double[] {l.f_82479_, l.f_82480_, l.f_82481_};
        }
        int c = TravessiaClient.corAura(p);
        // Unpacks 0xRRGGBB to 0..1 per channel, e.g. 0xFF8000 gives {1.0, 0.502, 0.0}.
        double[] cor = {((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
        // Mesmo jogador dentro de 2 ticks: substitui o estouro anterior sem tocar o som de novo.
        boolean repetido = ESTOUROS.removeIf(x -> x.id() == id && T0 - x.t0() < 2.0);
        // New bursts go to the end, so index 0 is the oldest. At MAX = 6 the oldest is dropped.
        if (ESTOUROS.size() >= MAX) ESTOUROS.remove(0);
        Estouro novo = new Estouro(id, T0, origem, d, esc, cor, local);
        ESTOUROS.add(novo);
        if (!repetido) estrondo(mc, novo);
        // A burst with no charge seen pretends the charge began 3 ticks earlier, so desdeCarga is
        // defined right away. An open charge keeps its start.
        if (local) { estouroT = T0; cargaT = Double.isNaN(cargaT) ? T0 - 3.0 : cargaT; }
    }

    private static void estrondo(Minecraft mc, Estouro x) {
        try {
            SoundEvent s = MainSounds.CHAMPIONS_EXPLOSION_POP.get();
            if (x.local()) { // proprio: sem posicao nem atenuacao
                mc.m_91106_().m_120367_(new SimpleSoundInstance(s.m_11660_(),
                        SoundSource.PLAYERS, ESTRONDO_VOL, ESTRONDO_TOM, RNG,
                        false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
            } else { // outro jogador: no ponto do estouro
                mc.m_91106_().m_120367_(new SimpleSoundInstance(s, SoundSource.PLAYERS,
                        1.5f, ESTRONDO_TOM, RNG, x.p0()[0], x.p0()[1], x.p0()[2]));
            }
        } catch (RuntimeException ignorado) {} // som e so bonus: nao pode quebrar aqui
    }

    /**
     * Drops all bursts and both local clocks. Any later read gives NaN.
     */
    static void limpar() { ESTOUROS.clear(); estouroT = Double.NaN; cargaT = Double.NaN; }

    /**
     * Estouro pedido por uma cena (fora da física do voo), na direção dada. {@code longe} aceita
     * outro jogador além de PERTO; {@code mudo} não toca o estrondo.
     */
    public static void cena(int id, double[] dir, boolean longe, boolean mudo) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer eu = mc.f_91074_;
        if (mc.f_91073_ == null || eu == null) return;
        Entity ent = mc.f_91073_.m_6815_(id);
        if (!(ent instanceof AbstractClientPlayer p)) return;
        boolean local = id == eu.m_19879_();
        if (!local && !longe && p.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > PERTO * PERTO) return;
        double T0 = VooCliente.relogio - 1;
        double esc = VooConta.escalaDoCorpo(p.m_20205_());
        double[] origem = {p.m_20185_(), p.m_20186_() + 0.9 * esc, p.m_20189_()};
        double[] d = unit(dir);
        if (d == null) {
            Vec3 l = p.m_20154_();
            d = new double[] {l.f_82479_, l.f_82480_, l.f_82481_};
        }
        int c = TravessiaClient.corAura(p);
        double[] cor = {((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
        boolean repetido = ESTOUROS.removeIf(x -> x.id() == id && T0 - x.t0() < 2.0);
        if (ESTOUROS.size() >= MAX) ESTOUROS.remove(0);
        Estouro novo = new Estouro(id, T0, origem, d, esc, cor, local);
        ESTOUROS.add(novo);
        if (!repetido && !mudo) estrondo(mc, novo);
        if (local) { estouroT = T0; cargaT = Double.isNaN(cargaT) ? T0 - 3.0 : cargaT; }
    }

    private static double[] unit(double[] v) {
        if (v == null || v.length < 3) return null;
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Lengths under 1e-6 or non-finite give null, never a scaled vector.
        return l < 1e-6 || !Double.isFinite(l) ? null : new double[] {v[0] / l, v[1] / l, v[2] / l};
    }

    /** Tempo desde o ultimo estouro local, ou NaN. */
    static double desdeEstouro(double T) { return Double.isNaN(estouroT) ? Double.NaN : T - estouroT; }

    /** Tempo desde o inicio da carga local, ou NaN. */
    static double desdeCarga(double T) { return Double.isNaN(cargaT) ? Double.NaN : T - cargaT; }

    /** Idade do estouro mais recente do jogador local. */
    public static double idadeDoEstouro(float pt) {
        // Same time base as desenhar, so this matches the tau of the local burst.
        return desdeEstouro(VooCliente.relogio - 1 + pt);
    }

    /** Idade da carga aberta do jogador local. */
    public static double idadeDaCarga(float pt) {
        return desdeCarga(VooCliente.relogio - 1 + pt);
    }

    public static String estado(double T) {
        double te = desdeEstouro(T), d = desdeCarga(T);
        return String.format(Locale.ROOT, "barreira vivos %d estouro %.2f carga %.2f",
                ESTOUROS.size(), te, d);
    }

    /** Buffers proprios, reconstruidos a cada quadro. */
    private static final BufferBuilder VAPOR_BUF = new BufferBuilder(65536);
    private static final BufferBuilder BRILHO_BUF = new BufferBuilder(16384);

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        // Nothing is drawn during the shadow pass. With no bursts, the event ends before any other
        // work.
        if (ESTOUROS.isEmpty() || IrisCompat.isRenderingShadowPass()) return;
        // Com shader pack desenha depois das particulas, por uma passada de efeito; sem ele, no fim do mundo.
        boolean pack = IrisCompat.isShaderPackInUse();
        // Exactly one stage draws per frame: AFTER_PARTICLES under a shader pack, AFTER_LEVEL
        // otherwise.
        if (event.getStage() != (pack ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !ConfigManager.getUserConfig().getFlightTrailsEnabled()) return;
        try {
            float pt = event.getPartialTick();
            Vec3 c = event.getCamera().m_90583_();
            double[] cam = {c.f_82479_, c.f_82480_, c.f_82481_};
            Matrix4f vista = VooRender.vistaDoQuadro();
            double T = VooCliente.relogio - 1 + pt;
            boolean primeira = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
            // Under a pack, the mesh is built later by the effect pass. The lambda captures this
            // frame's matrix, camera and time.
            if (pack) ShaderPackEffectPass.submit(VooBarreira.class, false,
                    () -> malhas(mc, vista, cam, T, pt, primeira));
            else malhas(mc, vista, cam, T, pt, primeira);
        } catch (RuntimeException falha) {
            // Only the first failure is logged. Later failures are swallowed, so a broken effect
            // cannot flood the log every frame.
            if (!avisou) {
                avisou = true;
                LogUtil.error(Env.CLIENT, "v1.1.1: the HIPER barrier effect failed: {}", falha.toString());
            }
        }
    }

    private static void malhas(Minecraft mc, Matrix4f m, double[] cam, double T, float pt, boolean primeira) {
        BufferBuilder vb = VAPOR_BUF, bb = BRILHO_BUF;
        // A builder left open by an exception in an earlier frame is ended and its buffer released
        // first. Otherwise the begin below would find it still building.
        if (vb.m_85732_()) vb.m_231175_().m_231200_();
        if (bb.m_85732_()) bb.m_231175_().m_231200_();
        vb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int nv = 0, nb = 0;
        for (Estouro x : ESTOUROS) {
            double tau = T - x.t0();
            if (tau <= 0) continue; // ainda nao nasceu neste quadro
            // Anel de choque principal.
            if (tau < 12.0) {
                // The main ring is drawn at full scale and weight for tau below 12.
                int[] n = anel(vb, bb, m, cam, x, tau, 1.0, 1.0);
                nv += n[0]; nb += n[1];
            }
            // Anel de cauda, atrasado, menor e mais fraco.
            double cauda = tau - CAUDA_ATRASO;
            // The tail starts 1.3 ticks later and lives until tau 13.3. It is drawn at 0.8 scale
            // and 0.5 weight.
            if (cauda > 0 && cauda < 12.0) {
                int[] n = anel(vb, bb, m, cam, x, cauda, CAUDA_R, CAUDA_ALFA);
                nv += n[0]; nb += n[1];
            }
            // O cone segue o corpo; o dono so nao o ve em primeira pessoa.
            if (tau < 10.0 && (!x.local() || !primeira)) {
                Entity e = mc.f_91073_.m_6815_(x.id());
                if (e != null) {
                    // Interpolated with pt so the cone follows the body smoothly between ticks.
                    // The vertical offset matches the burst origin.
                    double[] meio = {
                            Mth.m_14139_(pt, e.f_19854_, e.m_20185_()),
                            Mth.m_14139_(pt, e.f_19855_, e.m_20186_()) + 0.9 * x.esc(),
                            Mth.m_14139_(pt, e.f_19856_, e.m_20189_())};
                    int[] n = cone(vb, bb, m, cam, x, tau, meio);
                    nv += n[0]; nb += n[1];
                }
            }
        }
        // Vapor em mistura normal, brilho em mistura aditiva.
        BufferBuilder.RenderedBuffer bufV = vb.m_231175_(), bufB = bb.m_231175_();
        ShaderInstance s = GameRenderer.m_172811_();
        try {
            RenderSystem.setShader(() -> s);
            if (nv > 0) {
                // The shader is applied again before each upload because the blend mode changes
                // between them.
                if (s != null) s.m_173363_();
                GalacticDraw.normal();
                BufferUploader.m_231202_(bufV);
            } else bufV.m_231200_();
            if (nb > 0) {
                if (s != null) s.m_173363_();
                GalacticDraw.aditivo();
                BufferUploader.m_231202_(bufB);
            } else bufB.m_231200_();
        } finally {
            // The blend state is restored even when an upload throws.
            GalacticDraw.restaurar();
        }
    }

    /**
     * Cone de vapor: uma casca de aneis que sai da boca, a frente do corpo, e se abre pra
     * tras ate o domo, mais uma faixa de brilho na boca.
     */
    private static int[] cone(BufferBuilder vb, BufferBuilder bb, Matrix4f m,
                              double[] cam, Estouro x, double tau, double[] meio) {
        double vida = VooSensacao.Barreira.coneAlfa(tau);
        // Too faint to see: returns {0, 0} and writes nothing.
        if (vida < 0.004) return new int[2];
        double forma = VooSensacao.Barreira.coneForma(tau),
               solta = VooSensacao.Barreira.coneSolta(tau);
        double esc = x.esc();
        double[] d = x.d();
        double[][] base = VooFx.base(d);
        double[] eixoA = base[0]; double[] eixoB = base[1];
        // Enquanto se solta, a boca recua.
        double recua = CONE_RECUA * solta * esc;
        // The mouth can end up behind the body centre. At esc 1 with solta 1, the offset is 0.38 -
        // 1.8 = -1.42.
        double frente = CONE_FRENTE * esc - recua;
        double[] lab = {
                meio[0] + d[0] * frente,
                meio[1] + d[1] * frente,
                meio[2] + d[2] * frente};
        // At esc 1 fully formed and not released: L = 3.0, r0 = 0.5, r1 = 1.9. With forma 0: L =
        // 1.65, r0 = 0.425, r1 = 1.045.
        double L = CONE_L * esc * (0.55 + 0.45 * forma + 0.30 * solta);
        double r0 = CONE_R0 * esc * (0.85 + 0.15 * forma);
        double r1 = CONE_R1 * esc * (0.55 + 0.45 * forma) + CONE_ABRE * esc * solta;
        int NK = CONE_ANEIS, N = CONE_N;
        // Por anel: posicoes relativas a camera, alfas e cores.
        float[][] px = new float[NK][], al = new float[NK][], cr = new float[NK][];
        for (int k = 0; k < NK; k++) {
            // This divides by NK - 1, so CONE_ANEIS must be at least 2.
            double s = (double) k / (NK - 1);              // 0 = boca, 1 = domo
            // The 0.6 exponent flares near the mouth. At s = 0.5 the radius has covered about 66%
            // of r0 to r1.
            double r = r0 + (r1 - r0) * Math.pow(s, 0.6);
            // Derivada do raio ao longo do eixo, pra normal da casca.
            double dr = (r1 - r0) * 0.6 * Math.pow(Math.max(s, 0.001), -0.4);
            double queda = Math.pow(1 - s, 1.0);
            px[k] = new float[N * 3]; al[k] = new float[N]; cr[k] = new float[N * 3];
            for (int i = 0; i < N; i++) {
                // i / N never reaches 1, so no point repeats the first one. The seam closes
                // through (i + 1) % N.
                double g = (double) i / N * Math.PI * 2;
                double cg = Math.cos(g), sg = Math.sin(g);
                // Direcao radial no plano ortogonal ao voo.
                double rx = eixoA[0] * cg + eixoB[0] * sg;
                double ry = eixoA[1] * cg + eixoB[1] * sg;
                double rz = eixoA[2] * cg + eixoB[2] * sg;
                double wx = lab[0] - d[0] * L * s + rx * r;
                double wy = lab[1] - d[1] * L * s + ry * r;
                double wz = lab[2] - d[2] * L * s + rz * r;
                double nx = rx * L + d[0] * dr, ny = ry * L + d[1] * dr, nz = rz * L + d[2] * dr;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx /= nl; ny /= nl; nz /= nl;
                // Fresnel: a casca aparece mais nas bordas vistas de lado.
                double vx = cam[0] - wx, vy = cam[1] - wy, vz = cam[2] - wz;
                // Floored so a camera sitting on a vertex does not divide by zero.
                double vl = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
                // fres runs from 0 facing the camera to 1 edge-on. That scales alpha between 0.18
                // and 0.80 of its base.
                double fres = Math.pow(1 - Math.min(1, Math.abs((nx * vx + ny * vy + nz * vz) / vl)), 1.6);
                // Estrias que variam com o angulo, a posicao no cone e o tempo.
                double estria = 0.7 + 0.3 * (0.5 + 0.5 * Math.sin(5.0 * g + 2.1 * s + 1.3))
                                    * (0.6 + 0.4 * Math.sin(11.0 * g - 3.0 * s + 0.4 * tau));
                double alfa = CONE_ALFA * vida * queda * (0.18 + 0.62 * fres) * estria;
                // Luz vinda de cima; perto da boca o vapor puxa pra cor do poder.
                double luz = 0.74 + 0.26 * (0.5 + 0.5 * ny);
                // The power color is strongest at the mouth, 16%, and is nearly gone by mid-cone:
                // 0.16 * 0.5^4 = 0.01.
                double tinge = 0.16 * Math.pow(1.0 - s, 4.0);
                // Stored relative to the camera so float precision holds at large world
                // coordinates.
                px[k][i * 3] = (float) (wx - cam[0]);
                px[k][i * 3 + 1] = (float) (wy - cam[1]);
                px[k][i * 3 + 2] = (float) (wz - cam[2]);
                al[k][i] = (float) Math.min(1.0, alfa);
                cr[k][i * 3] = (float) Math.min(1.0, (VAPOR[0] + (x.cor()[0] - VAPOR[0]) * tinge) * luz);
                cr[k][i * 3 + 1] = (float) Math.min(1.0, (VAPOR[1] + (x.cor()[1] - VAPOR[1]) * tinge) * luz);
                cr[k][i * 3 + 2] = (float) Math.min(1.0, (VAPOR[2] + (x.cor()[2] - VAPOR[2]) * tinge) * luz);
            }
        }
        int nv = 0, nb = 0;
        // Casca de vapor entre aneis vizinhos.
        for (int k = 0; k < NK - 1; k++) {
            for (int i = 0; i < N; i++) {
                int j = (i + 1) % N;
                nv += quad(vb, m, px[k], cr[k], al[k], i, j, px[k + 1], cr[k + 1], al[k + 1], 1f);
            }
        }
        // Brilho na boca, apagando ate o segundo anel.
        float[] brilho = new float[N];
        for (int i = 0; i < N; i++)
            brilho[i] = (float) (LABIO_ALFA * vida
                    * (0.35 + 0.65 * Math.min(1.0, al[0][i] / Math.max(0.001, CONE_ALFA * vida))));
        float[] zero = new float[N];
        float[] branco = new float[N * 3];
        for (int i = 0; i < N; i++)
            for (int j = 0; j < 3; j++) branco[i * 3 + j] =
                    (float) (BRANCO[j] * 0.85 + x.cor()[j] * 0.15);
        for (int i = 0; i < N; i++)
            nb += quad(bb, m, px[0], branco, brilho, i, (i + 1) % N, px[1], branco, zero, 1f);
        return new int[] {nv, nb};
    }

    /**
     * Anel de choque: faixa de vapor com o pico no raio atual e um nucleo fino de brilho,
     * no plano ortogonal a direcao do estouro.
     */
    private static int[] anel(BufferBuilder vb, BufferBuilder bb, Matrix4f m,
                              double[] cam, Estouro x, double tau, double escala, double peso) {
        double alfa = VooSensacao.Barreira.anelAlfa(tau) * peso;
        if (alfa < 0.004) return new int[2];
        double esc = x.esc() * escala;
        // The radius starts at 6% so the ring never collapses to a point: 0.57 blocks at esc 1.
        double R = ANEL_R * esc * (0.06 + 0.94 * VooSensacao.Barreira.anelRaio(tau));
        double W = ANEL_W * esc * VooSensacao.Barreira.anelLarg(tau);
        double[][] base = VooFx.base(x.d());
        double[] eixoA = base[0], eixoB = base[1];
        double[] c = x.p0();
        int N = ANEL_N;
        // Cinco raios: borda interna, nucleo interno, pico, nucleo externo, borda externa.
        double[] raios = {R - W / 2, R - W * 0.08, R, R + W * 0.08, R + W / 2};
        float[][] px = new float[5][N * 3];
        for (int k = 0; k < 5; k++)
            for (int i = 0; i < N; i++) {
                double g = (double) i / N * Math.PI * 2;
                double cg = Math.cos(g), sg = Math.sin(g);
                // A negative inner radius, when R < W / 2 early on, is clamped to the centre.
                double r = Math.max(0, raios[k]);
                px[k][i * 3] = (float) (c[0] + (eixoA[0] * cg + eixoB[0] * sg) * r - cam[0]);
                px[k][i * 3 + 1] = (float) (c[1] + (eixoA[1] * cg + eixoB[1] * sg) * r - cam[1]);
                px[k][i * 3 + 2] = (float) (c[2] + (eixoA[2] * cg + eixoB[2] * sg) * r - cam[2]);
            }
        float[] cor = new float[N * 3], core = new float[N * 3];
        // a0 stays zero: the edges and core limits are fully transparent, so each band fades out
        // on both sides.
        float[] a0 = new float[N], aH = new float[N], aC = new float[N];
        for (int i = 0; i < N; i++) {
            double g = (double) i / N * Math.PI * 2;
            // Variacao ao longo da volta.
            double var = 0.78 + 0.22 * (0.5 + 0.5 * Math.sin(3.0 * g + 0.7) * Math.sin(7.0 * g + 2.2));
            double ny = eixoA[1] * Math.cos(g) + eixoB[1] * Math.sin(g);
            double luz = 0.80 + 0.20 * (0.5 + 0.5 * ny);
            aH[i] = (float) (ANEL_ALFA * alfa * var);
            // The core dims as the ring grows, down to half at full radius.
            aC[i] = (float) (0.38 * alfa * var * (1 - VooSensacao.Barreira.anelRaio(tau) * 0.5));
            for (int j = 0; j < 3; j++) {
                cor[i * 3 + j] = (float) (VAPOR[j] * luz);
                core[i * 3 + j] = (float) (BRANCO[j] * 0.88 + x.cor()[j] * 0.12);
            }
        }
        int nv = 0, nb = 0;
        for (int i = 0; i < N; i++) {
            int j = (i + 1) % N;
            // Vapor: da borda interna ao pico e do pico a borda externa.
            nv += quad(vb, m, px[0], cor, a0, i, j, px[2], cor, aH, 1f);
            nv += quad(vb, m, px[2], cor, aH, i, j, px[4], cor, a0, 1f);
            // Brilho: nucleo fino em volta do pico.
            nb += quad(bb, m, px[1], core, a0, i, j, px[2], core, aC, 1f);
            nb += quad(bb, m, px[2], core, aC, i, j, px[3], core, a0, 1f);
        }
        return new int[] {nv, nb};
    }

    /**
     * Um quad entre os pontos i e j de duas fileiras, em dois triangulos. Pula quando os
     * quatro cantos sao praticamente transparentes. Devolve o numero de vertices escritos.
     */
    private static int quad(BufferBuilder b, Matrix4f m, float[] p, float[] c, float[] a,
                            int i, int j, float[] q, float[] cq, float[] aq, float k) {
        // All four corners below 0.002 alpha: no vertices are written, and 0 is returned so the
        // counts can skip uploading.
        if (a[i] < 0.002f && a[j] < 0.002f && aq[i] < 0.002f && aq[j] < 0.002f) return 0;
        // Two triangles, (p_i, p_j, q_j) and (p_i, q_j, q_i), must stay in this order to share the
        // diagonal p_i to q_j.
        v(b, m, p, c, a, i, k);
        v(b, m, p, c, a, j, k);
        v(b, m, q, cq, aq, j, k);
        v(b, m, p, c, a, i, k);
        v(b, m, q, cq, aq, j, k);
        v(b, m, q, cq, aq, i, k);
        return 6;
    }

    /**
     * Alpha is clamped to 0..1 after the k multiplier.
     */
    private static void v(BufferBuilder b, Matrix4f m, float[] p, float[] c, float[] a, int i, float k) {
        b.m_252986_(m, p[i * 3], p[i * 3 + 1], p[i * 3 + 2])
                .m_85950_(c[i * 3], c[i * 3 + 1], c[i * 3 + 2], Math.max(0, Math.min(1, a[i] * k))).m_5752_();
    }
}
