/*
 * Runs the client side of a two-beam clash in a boss scene. comecar parses the JSON definition
 * into two Feixe beams plus shared tracks, and the client tick keeps the clash alive until the
 * scene stops or its duration runs out. Each frame, calcular places both beam origins, the clash
 * sphere and the beams' targets. When the Ki pipeline is usable, both beams are evaluated through
 * KiAvaliador into KiQuadro frames and drawn by a Tarefa queued on PlayerEffectQueue, along with
 * heat distortion, shader spheres and lightning; otherwise simples draws plain orbs and beams
 * after particles. All state lives in static fields shared by these steps, so comecar must run
 * before any frame work, and fim clears the active flag, the beams and the sphere centre.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.client.ki.KiAvaliador;
import com.dragonminez.champions.client.ki.KiDados;
import com.dragonminez.champions.client.ki.KiEstado;
import com.dragonminez.champions.client.ki.KiQuadro;
import com.dragonminez.champions.client.ki.KiRenderizador;
import com.dragonminez.champions.client.ki.KiShaders;
import com.dragonminez.champions.client.ki.KiTela;
import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.shader.KiBloomRenderer;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Choque de feixes no duelo (kame contra galick): cada lado e um ataque Ki de verdade (Ataque ->
 * avaliador -> renderizador), com a esfera de choque entre as pontas. Sem o desenho de Ki disponivel,
 * cai no desenho simples de orbe/feixe.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossClash {

    /** Um dos dois feixes, lido do JSON. */
    private static final class Feixe {
        /**
         * Beam name; it also forms the attack's key and id as bf_clash_ plus this name, so the two
         * beams get distinct ids.
         */
        final String nome;
        /**
         * Actor role looked up with BossCena.atores; only the first id returned is used as the
         * shooter, and with no actor the beam has no origin for that frame.
         */
        final String quem;
        /**
         * Palette and style keys; calcular falls back to kame_azul and torrente when the live
         * KiDados index lacks them.
         */
        final String paleta;
        final String estilo;
        /** deslocamento fixo a partir do ator, ou null para sair da mao */
        final double[] mais;
        /**
         * Multiplier on the evaluated value v[0], applied in both the Ki path and the plain
         * fallback, where it sets the orb radius.
         */
        final double escalaBola;
        final boolean vence;
        /**
         * RGB colour read only by the plain fallback drawing in simples.
         */
        final int corSimples;
        /** o ataque avaliado: disparo/frente/escala moram nele. */
        final KiDados.Ataque ataque = new KiDados.Ataque();
        /**
         * Per-beam evaluation state and frame context, reused every frame instead of being
         * reallocated.
         */
        final KiEstado estado = new KiEstado();
        final KiQuadro.Contexto ctx = new KiQuadro.Contexto();
        /**
         * Built lazily in calcular once the Ki pipeline is usable; null means the Ki path has not
         * been set up for this beam yet.
         */
        KiQuadro quadro;
        /** pontos no mundo, recalculados a cada frame. */
        Vec3 origem;
        Vec3 alvo;
        boolean alvoFixo;
        /** alvo congelado no instante em que o climax comecou. */
        Vec3 alvoClimax;
        /** Y do chao abaixo da origem: cache por tick. */
        double chaoY;
        /**
         * Long.MIN_VALUE makes the first chao call scan the column instead of reusing chaoY.
         */
        long chaoTick = Long.MIN_VALUE;
        /** mao fixada no JSON ("d"/"e"), ou vazio para usar as duas. */
        String mao = "";

        /**
         * Reads the beam's JSON into fields and fills a fresh KiDados.Ataque. The timing defaults
         * chain off each other: disparo 20 with nothing else set gives reforco 20, climax 60,
         * recuperacao 70 and fim 90.
         */
        Feixe(final String nome, final BossFightDef.Json j) {
            this.nome = nome;
            this.quem = j.s("quem", "matador");
            this.paleta = j.s("paleta", "kame_azul");
            this.estilo = j.s("estilo", "torrente");
            this.mais = j.d3("mais");
            this.mao = j.s("mao", "");
            this.escalaBola = j.d("escalaBola", 1.0);
            this.vence = j.b("vence", false);
            this.corSimples = j.cor("corSimples", 0x3FB7FF);
            final KiDados.Ataque a = this.ataque;
            a.chave = a.id = "bf_clash_" + nome;
            a.nome = nome;
            a.paleta = this.paleta;
            a.estilo = this.estilo;
            a.poses = "";
            a.carga = j.d("carga", 0);
            a.disparo = j.d("disparo", 0);
            a.reforco = j.d("reforco", a.disparo);
            a.climax = j.d("climax", a.disparo + 40);
            a.recuperacao = j.d("recuperacao", a.climax + 10);
            a.fim = j.d("fim", a.climax + 30);
            // frente is the reach per unit of scene time after disparo, as used by encosto and
            // simples; escala defaults to 1.25 and feeds the beam thickness in calor and
            // bolaDeChoque.
            a.frente = j.d("frente", 2.0);
            a.alem = j.d("alem", 0);
            a.escalaVisual = j.d("escala", 1.25);
            a.palmas = j.b("palmas", false);
            a.atravessa = false;
            // Each named track is read through trilha, so a name absent from the trilhas object
            // becomes the flat track {0,0,0}.
            final JsonObject t = j.o("trilhas").raw;
            for (int i = 0; i < KiDados.N_TRILHAS; i++) {
                a.trilhas[i] = BossClash.trilha(t.get(KiDados.NOMES_TRILHAS[i]));
            }
            final List<KiDados.Evento> evs = new ArrayList<>();
            // Entries that are not objects, and events whose tipo is unknown, are dropped.
            for (final JsonElement e : j.a("eventos")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                final KiDados.Evento ev = BossClash.evento(new BossFightDef.Json(e.getAsJsonObject()));
                if (ev != null) {
                    evs.add(ev);
                }
            }
            // Events are ordered by chave: by tick when it is set and nonzero, otherwise by de.
            evs.sort((x, y) -> Double.compare(BossClash.chave(x), BossClash.chave(y)));
            a.eventos = evs.toArray(new KiDados.Evento[0]);
            a.planos = new KiDados.Plano[0];
        }
    }

    /**
     * True between a successful comecar and fim; the tick and render handlers return at once while
     * it is false.
     */
    private static boolean ativo;
    /**
     * Scene time at which tick ends the clash: the start time plus dur.
     */
    private static float fimEm;
    private static Feixe kame;
    private static Feixe galick;
    /**
     * Tracks read with KiAvaliador.trilha at scene time. ponto is the lerp factor from the kame
     * origin (0) to the galick origin (1), and values past 1 are handled too. bola is the sphere
     * radius, raios the bolt strength and calor the heat strength.
     */
    private static float[] ponto;
    private static float[] bola;
    private static float[] raios;
    private static float[] calor;
    /** janelas lentas: w[0]=de, w[1]=ate, w[2]=fator, w[3]=volta. */
    private static final List<float[]> LENTO = new ArrayList<>();
    /**
     * Where the kame heads after rompe: a BossCena point for role vencedorOnde at offset
     * vencedorMais. With no offset, the kame never advances.
     */
    private static String vencedorOnde = "chefe";
    private static double[] vencedorMais;
    /**
     * Scene time after which the kame pushes through; the Float.MAX_VALUE default keeps the clash
     * locked for its whole duration.
     */
    private static float rompe = Float.MAX_VALUE;

    private BossClash() {
    }

    /** Tempo da cena com as janelas lentas aplicadas. Depois de cada janela o atraso volta a zero
     *  ao longo de {@code volta}, entao o mapa e continuo. */
    private static float tempoVisual(final float t) {
        // Worked example with one window de=10, ate=20, fator=0.5, volta=4, so perda is 5. t=15
        // gives 12.5, t=20 gives 15, t=22 gives 19.5 and t=24 gives 24 again. Visual time runs at
        // half speed inside the window and faster than real time during the return.
        float atraso = 0f;
        for (final float[] w : BossClash.LENTO) {
            final float de = w[0];
            final float ate = w[1];
            final float fator = w[2];
            // volta is clamped to at least 0.5, so the return division never uses zero or a
            // negative length.
            final float volta = Math.max(0.5f, w[3]);
            final float perda = (ate - de) * (1f - fator);
            if (t <= de) {
                continue;
            }
            if (t <= ate) {
                atraso += (t - de) * (1f - fator);
            } else if (t <= ate + volta) {
                atraso += perda * (1f - (t - ate) / volta);
            }
        }
        return t - atraso;
    }

    /** Origem do feixe: {@code quem}+{@code mais} quando fixa; senao, a mao do ator que atira. */
    private static Vec3 origemDe(final Feixe f, final float t, final float parcial) {
        // With no actor for the role the result is null, and both callers treat that as not ready
        // for this frame.
        final int[] ids = BossCena.atores(f.quem);
        final Entity e = ids.length == 0 ? null : BossCena.entidade(ids[0]);
        if (e == null) {
            return null;
        }
        // Firing is judged from scene time against disparo, so the emission point jumps forward
        // when the beam starts.
        final boolean disparou = t >= f.ataque.disparo;
        // A fixed offset wins over every hand rule, whether the beam is firing or not.
        if (f.mais != null) {
            return BossCena.ponto(f.quem, f.mais, parcial);
        }
        // Recorded hand anchors, requested each tick through LinhagemAncoras.querer; they may
        // still be null here.
        Vec3 d = LinhagemAncoras.gravado(e.m_19879_(), "mao_d");
        Vec3 s = LinhagemAncoras.gravado(e.m_19879_(), "mao_e");
        final Vec3 frente = BossCena.frente(f.quem, e.m_20318_(parcial), parcial);
        /* mao fixada ("d"/"e" no JSON): so essa mao. */
        if ("d".equals(f.mao) || "e".equals(f.mao)) {
            // Before firing, the point sits 0.12 outward along the horizontal line from the
            // actor's feet to the hand, plus 0.06 forward; after firing, it sits 0.22 forward. A
            // hand within 0.01 horizontally of the feet gets no outward push.
            final Vec3 m = BossCorpo.mao(e, "d".equals(f.mao), parcial);
            if (m != null) {
                final Vec3 pe = e.m_20318_(parcial);
                Vec3 fora = new Vec3(m.f_82479_ - pe.f_82479_, 0.0, m.f_82481_ - pe.f_82481_);
                fora = fora.m_82556_() < 1e-4 ? Vec3.f_82478_ : fora.m_82541_();
                return disparou ? m.m_82549_(frente.m_82490_(0.22))
                        : m.m_82549_(fora.m_82490_(0.12)).m_82549_(frente.m_82490_(0.06));
            }
            // Without a body hand, offsets scale with actor height over 1.8, so a 3.6-tall actor
            // doubles them. The side offset is 0.42 right or left, widened to 0.54 before firing.
            final double k = e.m_20206_() / 1.8;
            final double lado = "d".equals(f.mao) ? 0.42 : -0.42;
            return BossCena.ponto(
                    f.quem,
                    disparou ? new double[]{0.75 * k, 1.3 * k, lado * k}
                            : new double[]{-0.15 * k, 0.9 * k, (lado + Math.signum(lado) * 0.12) * k},
                    parcial);
        }
        // A missing recorded anchor swaps in both body hands, but only when both of them are
        // known.
        if (d == null || s == null) {
            final Vec3 bd = BossCorpo.mao(e, true, parcial);
            final Vec3 bs = BossCorpo.mao(e, false, parcial);
            if (bd != null && bs != null) {
                d = bd;
                s = bs;
            }
        }
        if (d != null && s != null) {
            // Midpoint of the two hands, moved 0.18 forward once firing.
            final Vec3 m = d.m_82549_(s).m_82490_(0.5);
            return disparou ? m.m_82549_(frente.m_82490_(0.18)) : m;
        }
        /* sem maos conhecidas: ponto aproximado, escalado pela altura do ator. */
        final double k = e.m_20206_() / 1.8;
        return BossCena.ponto(
                f.quem,
                disparou ? new double[]{0.6 * k, 1.2 * k, 0}
                        : new double[]{0.12 * k, 0.95 * k, 0.36 * k},
                parcial);
    }

    /** Ponto de choque atual entre as duas origens, ou null fora do duelo. */
    static Vec3 ponto(final float parcial) {
        // Only kame is checked for null because comecar builds both beams together and fim clears
        // both.
        if (!BossClash.ativo || BossClash.kame == null) {
            return null;
        }
        final Vec3 a = BossClash.origemDe(BossClash.kame, BossCena.tempo(parcial), parcial);
        final Vec3 b = BossClash.origemDe(BossClash.galick, BossCena.tempo(parcial), parcial);
        if (a == null || b == null) {
            return null;
        }
        // A track value of 0.5 puts the clash halfway between the origins; values past 1
        // extrapolate beyond the galick origin.
        final float k = (float) KiAvaliador.trilha(BossClash.ponto, BossCena.tempo(parcial));
        return a.m_165921_(b, k);
    }

    static void comecar(final BossFightDef.Json p, final float agoraCena) {
        // Clears any running clash first, so a failed parse below never leaves the previous beams
        // active.
        BossClash.fim();
        try {
            BossClash.kame = new Feixe("kame", p.o("kame"));
            BossClash.galick = new Feixe("galick", p.o("galick"));
            // Tracks absent from the definition become {0,0,0} through trilha.
            BossClash.ponto = BossClash.trilha(p.raw.get("ponto"));
            BossClash.bola = BossClash.trilha(p.raw.get("bola"));
            BossClash.raios = BossClash.trilha(p.raw.get("raios"));
            BossClash.calor = BossClash.trilha(p.raw.get("calor"));
            BossClash.LENTO.clear();
            for (final JsonElement e : p.a("lento")) {
                // Each window needs at least de, ate and fator; volta defaults to 2 when it is not
                // given.
                if (e.isJsonArray() && e.getAsJsonArray().size() >= 3) {
                    final JsonArray a = e.getAsJsonArray();
                    BossClash.LENTO.add(new float[]{
                            a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                            a.size() > 3 ? a.get(3).getAsFloat() : 2f
                    });
                }
            }
            final BossFightDef.Json v = p.o("vencedor");
            BossClash.vencedorOnde = v.s("onde", "chefe");
            BossClash.vencedorMais = v.d3("mais");
            BossClash.rompe = p.f("rompe", Float.MAX_VALUE);
            // dur defaults to 160 units of scene time.
            BossClash.fimEm = agoraCena + p.f("dur", 160f);
            // Palettes are registered before ativo is set, so the first calcular can find them in
            // the index.
            BossClash.registrarPaletas(p);
            // Resetting origemFixa re-anchors the local integer origin on the first frame, and
            // clearing montadoQ forces the quadros to be rebuilt.
            BossClash.origemFixa = false;
            BossClash.montadoQ = null;
            BossClash.ativo = true;
        } catch (final RuntimeException e) {
            LogUtils.getLogger().warn("[DMZ bossfight] clash: {}", e.toString());
            BossClash.fim();
        }
    }

    /** Paletas e estilos do duelo entram no indice vivo do KiDados, onde os feixes os acham. */
    private static void registrarPaletas(final BossFightDef.Json p) {
        // Without a KiDados index nothing is registered; calcular then also keeps kiOk false.
        final KiDados d = KiDados.doJar();
        if (d == null) {
            return;
        }
        // New entries replace any existing palette or style with the same key.
        p.o("paletas").forEach((k, v) -> d.paletas.put(k, paleta(v.raw)));
        p.o("estilos").forEach((k, v) -> d.estilos.put(k, BossClash.estilo(v.raw)));
    }

    static void fim() {
        // Tracks and slow windows are not reset here; the next comecar overwrites them.
        BossClash.ativo = false;
        BossClash.pronto = false;
        BossClash.galick = null;
        BossClash.kame = null;
        BossClash.P = null;
    }

    static boolean ativo() {
        return BossClash.ativo;
    }

    /** Desenho dos dois feixes e da esfera, na fila de ataques Ki. */
    private static final class Tarefa implements PlayerEffectQueue.KiRenderTask {
        /**
         * Squared camera distance to the sphere centre, set in calcular so the queue can order
         * this task among other Ki attacks.
         */
        double profundidade;

        @Override
        public double sortDepth() {
            return this.profundidade;
        }

        @Override
        public void render(final PoseStack pose, final Matrix4f projecao) {
            // Draws nothing unless calcular finished this frame with the Ki path available and a
            // built quadro.
            if (!BossClash.ativo || !BossClash.pronto || !BossClash.kiOk
                    || BossClash.kame == null || BossClash.kame.quadro == null) {
                return;
            }
            // During the bloom pass the heat distortion is skipped, and the beams are drawn with
            // the bloom flag.
            final boolean bloom = KiBloomRenderer.isRendering();
            try {
                if (!bloom) {
                    BossClash.calor(projecao);
                }
                // Offset from the camera to the integer local origin, because the quadro geometry
                // is in coordinates relative to ox, oy, oz.
                final float tx = (float) (BossClash.ox - BossClash.cam.f_82479_);
                final float ty = (float) (BossClash.oy - BossClash.cam.f_82480_);
                final float tz = (float) (BossClash.oz - BossClash.cam.f_82481_);
                /* o feixe mais longe da camera vai primeiro. */
                final Feixe longe = BossClash.galick.origem.m_82557_(BossClash.cam)
                        > BossClash.kame.origem.m_82557_(BossClash.cam) ? BossClash.galick : BossClash.kame;
                // The farther beam is drawn first so the nearer one blends over it.
                final Feixe perto = longe == BossClash.kame ? BossClash.galick : BossClash.kame;
                KiRenderizador.desenhar(
                        longe.quadro, BossClash.VISTA, projecao, tx, ty, tz, bloom);
                KiRenderizador.desenhar(
                        perto.quadro, BossClash.VISTA, projecao, tx, ty, tz, bloom);
                // The sphere is drawn after both beams, over their meeting tips.
                BossClash.bolaDeChoque(projecao);
            } catch (final RuntimeException | LinkageError falha) {
                /* LinkageError tambem: falha de vinculo com a pipeline de Ki desliga o desenho de Ki. */
                LogUtils.getLogger().warn("[DMZ bossfight] clash (desenho): {}", falha.toString());
                // Turns off the Ki path until calcular recomputes kiOk on a later frame.
                BossClash.kiOk = false;
            } finally {
                /* devolve o estado de mistura/profundidade/cull esperado pela fila. */
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
            }
        }
    }

    /**
     * Set true by calcular once the frame's positions are computed, and cleared at the start of
     * each AFTER_ENTITIES stage.
     */
    private static boolean pronto;
    /** o desenho de Ki esta disponivel neste frame. */
    private static boolean kiOk;
    /** centro da esfera de choque, no mundo. */
    private static Vec3 P;
    /**
     * Unit direction from the kame origin to the galick origin; (1,0,0) when the two coincide.
     */
    private static Vec3 dirKG = new Vec3(1, 0, 0);
    private static Vec3 cam = Vec3.f_82478_;
    /**
     * Per-frame results of the bola, raios and calor tracks; the sphere radius is also scaled by
     * contact and wobble.
     */
    private static float raioBola;
    private static float intRaios;
    private static float forcaCalor;
    /** tempo da cena com as janelas lentas aplicadas. */
    private static float tVis;
    /** tempo da cena. */
    private static float tCena;
    /**
     * Integer block origin taken from the first frame's sphere centre and kept for the whole
     * clash. The Ki quadros work in coordinates relative to it, so those values stay small near
     * the clash.
     */
    private static int ox;
    private static int oy;
    private static int oz;
    private static boolean origemFixa;
    /**
     * Per-frame copies of the level's model-view and projection matrices, plus scratch space for
     * normal matrices.
     */
    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix3f NORMAL = new Matrix3f();
    /**
     * A single task instance, re-queued each ready frame.
     */
    private static final Tarefa TAREFA = new Tarefa();
    /**
     * Shared generator, reseeded on every raios call, so bolt orientations depend only on the
     * seed.
     */
    private static final Random R = new Random();
    /**
     * Game time of the last config read; MIN_VALUE forces a read on the first tick.
     */
    private static long configEm = Long.MIN_VALUE;
    /**
     * Quality key looked up in KiDados.qualidades: BAIXO, MEDIO or ALTO.
     */
    private static String qualidade = "ALTO";
    /**
     * A value of 0 disables the Ki path; 2 is the PIXEL style, and 1 covers any other style.
     */
    private static int material = 1;
    /**
     * Quality and material the quadros were last built with; a change triggers a rebuild in
     * calcular.
     */
    private static String montadoQ;
    private static int montadoM;

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent e) {
        // Work runs once per client tick, at the END phase.
        if (e.phase != TickEvent.Phase.END || !BossClash.ativo) {
            return;
        }
        // Ends the clash when the boss scene stops or its time passes fimEm; scene time is read
        // with a zero partial tick.
        if (!BossCena.ativa() || BossCena.tempo(0) > BossClash.fimEm) {
            BossClash.fim();
            return;
        }
        /* pede as ancoras dos atores que atiram. */
        for (final int id : BossCena.atores(BossClash.kame.quem)) {
            // Anchor requests are renewed every tick while the clash runs, for every actor of both
            // roles.
            LinhagemAncoras.querer(id, 6);
        }
        for (final int id : BossCena.atores(BossClash.galick.quem)) {
            LinhagemAncoras.querer(id, 6);
        }
        /* qualidade/material do usuario, relidos uma vez por tick do mundo. */
        final Minecraft mc = Minecraft.m_91087_();
        // While game time does not advance, the last read values are kept.
        if (mc.f_91073_ != null && mc.f_91073_.m_46467_() != BossClash.configEm) {
            BossClash.configEm = mc.f_91073_.m_46467_();
            final GeneralUserConfig cfg = ConfigManager.getUserConfig();
            final String qc = cfg.getCinematicQuality();
            // An active shader pack forces BAIXO regardless of the chosen quality. LOW also gives
            // BAIXO, MEDIUM gives MEDIO, and any other value gives ALTO.
            BossClash.qualidade = IrisCompat.isShaderPackInUse(BossClash.configEm) || "LOW".equals(qc) ? "BAIXO"
                    : "MEDIUM".equals(qc) ? "MEDIO" : "ALTO";
            final String st = cfg.getKiUltimateStyle();
            BossClash.material = "OFF".equalsIgnoreCase(st) ? 0 : "PIXEL".equalsIgnoreCase(st) ? 2 : 1;
        }
    }

    // ===== desenho por frame =====

    @SubscribeEvent
    public static void aoRenderizar(final RenderLevelStageEvent e) {
        if (!BossClash.ativo) {
            return;
        }
        // Positions are computed once per frame at AFTER_ENTITIES, outside Iris's shadow pass.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && !IrisCompat.isRenderingShadowPass()) {
            // Cleared before calcular, so a thrown exception or an early return leaves the frame
            // not ready.
            BossClash.pronto = false;
            try {
                BossClash.calcular(e);
            } catch (final RuntimeException falha) {
                LogUtils.getLogger().debug("[DMZ bossfight] clash: {}", falha.toString());
                BossClash.pronto = false;
            }
            // Only queues the task; the Ki drawing itself happens later, when the queue renders.
            if (BossClash.pronto && BossClash.kiOk) {
                PlayerEffectQueue.addCinematicKiAttack(BossClash.TAREFA);
            }
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && BossClash.pronto && !BossClash.kiOk) {
            // Fallback: plain drawing after particles, when positions are ready but the Ki path is
            // not.
            BossClash.simples(e);
        }
    }

    private static void calcular(final RenderLevelStageEvent e) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || BossClash.kame == null) {
            return;
        }
        final float parcial = e.getPartialTick();
        final float t = BossCena.tempo(parcial);
        BossClash.tCena = t;
        // Real scene time drives the tracks and the attack evaluation. tVis, bent by the slow
        // windows, drives shake, wobble and shader time.
        BossClash.tVis = BossClash.tempoVisual(t);
        final Vec3 a = origemDe(BossClash.kame, t, parcial);
        final Vec3 b = origemDe(BossClash.galick, t, parcial);
        if (a == null || b == null) {
            return; // pronto segue false: nada monta.
        }
        final Camera camera = mc.f_91063_.m_109153_();
        // Camera position and matrices are captured here because the queued task and the fallback
        // draw later, without this event.
        BossClash.cam = camera.m_90583_();
        BossClash.VISTA.set(e.getPoseStack().m_85850_().m_252922_());
        BossClash.PROJ.set(e.getProjectionMatrix());

        final Vec3 kg = b.m_82546_(a);
        final double dKG = kg.m_82553_();
        // Origins closer than 1e-4 fall back to the +X axis.
        BossClash.dirKG = dKG < 1e-4 ? new Vec3(1, 0, 0) : kg.m_82490_(1.0 / dKG);
        /* a esfera treme perpendicular ao eixo dos feixes. */
        final double k = KiAvaliador.trilha(BossClash.ponto, t);
        // The sideways axis is the cross product with world up; with vertical beams it degenerates
        // and +X is used instead.
        Vec3 lado = BossClash.dirKG.m_82537_(new Vec3(0, 1, 0));
        lado = lado.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : lado.m_82541_();
        final float rb = (float) KiAvaliador.trilha(BossClash.bola, t);
        // Shake amplitude is 0.09 per unit of the sphere track, capped at 0.35: a value of 2
        // shakes by 0.18.
        final double treme = Math.min(0.35, 0.09 * rb);
        // Sphere centre: the ponto split, plus a sideways sine at rate 1.31 and a vertical cosine
        // at rate 1.73 of visual time, the vertical amplitude being 0.7 of the sideways one.
        BossClash.P = a.m_165921_(b, k)
                .m_82549_(lado.m_82490_(Math.sin(BossClash.tVis * 1.31) * treme))
                .m_82520_(0, Math.cos(BossClash.tVis * 1.73) * treme * 0.7, 0);
        BossClash.intRaios = (float) KiAvaliador.trilha(BossClash.raios, t);
        BossClash.forcaCalor = (float) KiAvaliador.trilha(BossClash.calor, t);
        // Only the first computed frame fixes the local origin; later frames reuse it even as the
        // sphere moves.
        if (!BossClash.origemFixa) {
            BossClash.ox = Mth.m_14107_(BossClash.P.f_82479_);
            BossClash.oy = Mth.m_14107_(BossClash.P.f_82480_);
            BossClash.oz = Mth.m_14107_(BossClash.P.f_82481_);
            BossClash.origemFixa = true;
        }
        /* alvos: o kame segue a esfera e, depois do rompe, avanca ate o vencedor; o galick para na
         * esfera enquanto o ponto nao passa de 1. */
        BossClash.kame.origem = a;
        BossClash.galick.origem = b;
        final Vec3 peitoChefe = BossClash.vencedorMais == null ? null
                : BossCena.ponto(BossClash.vencedorOnde, BossClash.vencedorMais, parcial);
        // romper stays 0 until rompe, then ramps over 3 units of scene time through
        // FightCamera.smooth. With rompe=100 and t=101.5, smooth receives 0.5.
        final double romper = t <= BossClash.rompe || peitoChefe == null ? 0
                : FightCamera.smooth(Mth.m_14036_((t - BossClash.rompe) / 3f, 0, 1));
        // The kame target slides from the sphere to the winner point as romper goes from 0 to 1.
        BossClash.kame.alvo = romper > 0 ? BossClash.P.m_165921_(peitoChefe, romper) : BossClash.P;
        // Once ponto passes 1, the galick target sits 0.02 from its own origin toward the kame,
        // shrinking that beam to almost nothing.
        BossClash.galick.alvo = k <= 1.0 ? BossClash.P
                : b.m_82549_(BossClash.dirKG.m_82490_(-0.02));
        /* a esfera so cresce quando os dois feixes a alcancam. */
        final double contato = Math.min(BossClash.encosto(BossClash.kame, t), BossClash.encosto(BossClash.galick, t));
        // contato is the smaller reach of the two beams, so the sphere waits for the slower one;
        // the two sines add a wobble of up to plus or minus 8 percent.
        BossClash.raioBola = (float) (rb * contato
                * (1 + 0.05 * Math.sin(BossClash.tVis * 1.9) + 0.03 * Math.sin(BossClash.tVis * 3.7)));

        // The Ki path needs a nonzero material, ready Ki shaders, KiUltimates not reporting
        // quebrado, and a KiDados index; this is recomputed every frame.
        BossClash.kiOk = BossClash.material > 0 && KiShaders.prontos()
                && !KiUltimates.quebrado() && KiDados.doJar() != null;
        if (BossClash.kiOk) {
            final KiDados d = KiDados.doJar();
            final KiDados.Qualidade q = d.qualidades.get(BossClash.qualidade);
            // A missing quality entry still marks the frame ready, so the plain fallback draws
            // instead.
            if (q == null) {
                BossClash.kiOk = false;
                BossClash.pronto = true;
                return;
            }
            // Rebuilds both quadros when quality or material changed or either one is missing, so
            // both stay on the same settings.
            if (!BossClash.qualidade.equals(BossClash.montadoQ) || BossClash.material != BossClash.montadoM
                    || BossClash.kame.quadro == null || BossClash.galick.quadro == null) {
                for (final Feixe f : new Feixe[]{BossClash.kame, BossClash.galick}) {
                    if (f.quadro == null) {
                        // A quadro is created once per beam and rebuilt in place afterwards.
                        f.quadro = new KiQuadro(d);
                    }
                    f.quadro.montar(q);
                    f.quadro.material(BossClash.material);
                    f.quadro.paleta(
                            d.paletas.containsKey(f.paleta) ? f.paleta : "kame_azul",
                            d.estilos.containsKey(f.estilo) ? f.estilo : "torrente");
                }
                // Renderer-wide preparation for this quality, done once per rebuild.
                KiRenderizador.preparar(q);
                BossClash.montadoQ = BossClash.qualidade;
                BossClash.montadoM = BossClash.material;
            }
            // Sky value of the client level at this partial tick, remapped from 0.2..1 to 0..1 for
            // the beams' light: 0.6 gives 0.5, and 0.2 or less gives 0.
            final float ceu = mc.f_91073_.m_104805_(parcial);
            for (final Feixe f : new Feixe[]{BossClash.kame, BossClash.galick}) {
                f.quadro.luz(Mth.m_14008_((ceu - 0.2) / 0.8, 0, 1));
                BossClash.atualizar(mc, f, t, parcial);
            }
            // Sort depth is the squared distance from the camera to the sphere centre.
            BossClash.TAREFA.profundidade = BossClash.P.m_82557_(BossClash.cam);
        }
        BossClash.pronto = true;
    }

    /** 0..1: quanto a ponta do feixe ja alcancou a esfera. */
    private static double encosto(final Feixe f, final float t) {
        // Reach starts at 0.6 at disparo and grows by frente per unit of scene time; the result
        // ramps across a 1.2 band around the sphere. Example: disparo 10, frente 2 and t=13 give L
        // 6.6, so at distance 7 the result is (6.6-7+0.6)/1.2, about 0.17.
        final double desde = t - f.ataque.disparo;
        // Before disparo, or without an origin or sphere centre, the beam has not touched.
        if (desde <= 0 || f.origem == null || BossClash.P == null) {
            return 0;
        }
        final double L = desde * f.ataque.frente + 0.6;
        final double dist = f.origem.m_82554_(BossClash.P);
        return Mth.m_14008_((L - dist + 0.6) / 1.2, 0, 1);
    }

    /** Avalia o ataque neste instante e preenche o contexto do quadro do feixe. */
    private static void atualizar(final Minecraft mc, final Feixe f, final float t, final float parcial) {
        final KiEstado E = f.estado;
        // Evaluation uses real scene time; only the shader clock s uses visual time, as tVis
        // divided by 20.
        KiAvaliador.avaliar(f.ataque, t, E);
        E.s = BossClash.tVis / 20.0;
        E.dentro = 0;
        // The sphere size value v[0] is scaled per beam by escalaBola after evaluation.
        E.v[0] *= f.escalaBola;
        final KiQuadro.Contexto c = f.ctx;
        c.ataque = f.ataque;
        // Camera position relative to the local origin.
        c.cam.set(BossClash.cam.f_82479_ - BossClash.ox, BossClash.cam.f_82480_ - BossClash.oy,
                BossClash.cam.f_82481_ - BossClash.oz);
        final float[] m = new float[16];
        BossClash.VISTA.get(m);
        for (int i = 0; i < 16; i++) {
            c.vista[i] = m[i];
        }
        /* fov e aspecto tirados da matriz de projecao. */
        c.fov = Math.toDegrees(2.0 * Math.atan(1.0 / Math.max(BossClash.PROJ.m11(), 1e-6)));
        // For a perspective matrix, m11 is 1/tan(fov/2) and m00 is m11 divided by the aspect
        // ratio, so these lines invert it: m11 of about 1.43 gives roughly 70 degrees. The 1e-6
        // floor avoids division by zero.
        c.aspecto = BossClash.PROJ.m11() / Math.max(BossClash.PROJ.m00(), 1e-6);
        // Both hands are placed at the beam origin, the single emission point of the clash beam.
        BossClash.local(f.origem, c.maos);
        c.maoD.copy(c.maos);
        c.maoE.copy(c.maos);
        /* peito do ator que atira, ou a origem se nao ha ator. */
        final int[] ids = BossCena.atores(f.quem);
        final Entity dono = ids.length == 0 ? null : BossCena.entidade(ids[0]);
        if (dono != null) {
            // The chest sits 0.75 of the actor's height above its interpolated position.
            final Vec3 pe = dono.m_20318_(parcial);
            c.peito.set(pe.f_82479_ - BossClash.ox, pe.f_82480_ + dono.m_20206_() * 0.75 - BossClash.oy,
                    pe.f_82481_ - BossClash.oz);
        } else {
            c.peito.copy(c.maos);
        }
        BossClash.local(f.alvo, c.alvo);
        /* alvo congelado no inicio do climax. */
        if (E.explosaoT0 >= 0) {
            // The first frame with a climax start (explosaoT0 of 0 or more) freezes the current
            // target; the freeze is released once evaluation leaves that state.
            if (f.alvoClimax == null) {
                f.alvoClimax = f.alvo;
            }
            BossClash.local(f.alvoClimax, c.alvoNoClimax);
        } else {
            f.alvoClimax = null;
            c.alvoNoClimax.copy(c.alvo);
        }
        // Ground height under the origin, in local coordinates.
        c.chaoY = BossClash.chao(mc.f_91073_, f, f.origem) - BossClash.oy;
        f.quadro.atualizar(E, c);
        /* u[16] some com a altura da origem sobre o chao; u[17] zera com o alvo alto demais. */
        final double alturaBola = c.maos.y - c.chaoY;
        // Worked values: an origin 2.5 or less above ground keeps u[16] whole, 4 above halves it,
        // and 5.5 or more zeroes it.
        f.quadro.u[16][0] *= Mth.m_14008_(1.0 - (alturaBola - 2.5) / 3.0, 0, 1);
        if (c.alvoNoClimax.y - c.chaoY > 8.0) {
            f.quadro.u[17][0] = 0.0;
        }
    }

    private static void local(final Vec3 mundo, final KiQuadro.V destino) {
        // A null world point leaves destino holding its previous value.
        if (mundo != null) {
            destino.set(mundo.f_82479_ - BossClash.ox, mundo.f_82480_ - BossClash.oy,
                    mundo.f_82481_ - BossClash.oz);
        }
    }

    /** Topo do primeiro bloco com colisao abaixo do ponto (ate 48 blocos), em cache por tick. */
    private static double chao(
            final ClientLevel level, final Feixe f, final Vec3 p) {
        // One scan per beam per game tick; later frames in the same tick reuse chaoY even if the
        // origin has moved.
        final long agora = level.m_46467_();
        if (agora == f.chaoTick) {
            return f.chaoY;
        }
        f.chaoTick = agora;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(
                Mth.m_14107_(p.f_82479_), Mth.m_14107_(p.f_82480_), Mth.m_14107_(p.f_82481_));
        // Walks down from the origin's own block, skipping air and empty collision shapes. A shape
        // topping at 0.5 in block 63 gives 63.5.
        for (int i = 0; i < 48; i++) {
            final BlockState b = level.m_8055_(m);
            if (!b.m_60795_()) {
                final VoxelShape forma = b.m_60812_(level, m);
                if (!forma.m_83281_()) {
                    return f.chaoY = m.m_123342_() + forma.m_83297_(Direction.Axis.Y);
                }
            }
            m.m_122184_(0, -1, 0);
        }
        // With no ground within 48 blocks, the floor is placed 48 below the point.
        return f.chaoY = p.f_82480_ - 48.0;
    }

    /** Distorcao de calor ao longo dos dois feixes e em volta da esfera. */
    private static void calor(final Matrix4f proj) {
        // Skipped below strength 0.01, or without a sphere centre.
        if (BossClash.forcaCalor < 0.01f || BossClash.P == null) {
            return;
        }
        // Beam thickness is v[14] times escalaVisual times v[15]. Bands under 0.05 are passed as
        // null, and band widths are 2.2 times the thickness for kame and 2.0 for galick.
        final double rk = BossClash.kame.estado.v[14] * BossClash.kame.ataque.escalaVisual
                * BossClash.kame.estado.v[15];
        final double rg = BossClash.galick.estado.v[14] * BossClash.galick.ataque.escalaVisual
                * BossClash.galick.estado.v[15];
        final double[][] faixas = {
                rk > 0.05
                        ? new double[]{BossClash.kame.origem.f_82479_, BossClash.kame.origem.f_82480_,
                        BossClash.kame.origem.f_82481_, BossClash.kame.alvo.f_82479_, BossClash.kame.alvo.f_82480_,
                        BossClash.kame.alvo.f_82481_, rk * 2.2} : null,
                rg > 0.05
                        ? new double[]{BossClash.galick.origem.f_82479_, BossClash.galick.origem.f_82480_,
                        BossClash.galick.origem.f_82481_, BossClash.galick.alvo.f_82479_,
                        BossClash.galick.alvo.f_82480_, BossClash.galick.alvo.f_82481_, rg * 2.0} : null
        };
        // Sphere distortion radius is 2.8 times the sphere radius, omitted below 0.05.
        final double[] esfera = BossClash.raioBola > 0.05
                ? new double[]{BossClash.P.f_82479_, BossClash.P.f_82480_, BossClash.P.f_82481_,
                BossClash.raioBola * 2.8} : null;
        // World positions and the camera are passed here, unlike the quadros' local coordinates;
        // time is tVis divided by 20.
        KiTela.calorLivre(BossClash.VISTA, proj, BossClash.cam, esfera, faixas, BossClash.forcaCalor,
                BossClash.tVis / 20.0);
    }

    /**
     * A esfera de choque entre os feixes: tres cascas (lado do galick, lado do kame e o miolo), raios
     * no miolo e raios ao longo do galick enquanto ele dispara.
     */
    private static void bolaDeChoque(final Matrix4f proj) {
        // Skipped for radii under 0.03.
        if (BossClash.raioBola < 0.03 || BossClash.P == null) {
            return;
        }
        /* some quando a camera entra na esfera. */
        final double d = BossClash.cam.m_82554_(BossClash.P);
        // Fade as the camera nears the sphere. With radius 2, a camera at distance 1.8 gives 0, at
        // 2.7 gives 0.5, and at 3.6 or more gives full alpha.
        final float a = Mth.m_14036_(
                (float) ((d - BossClash.raioBola * 0.9) / Math.max(0.5, BossClash.raioBola * 0.9)), 0, 1);
        if (a <= 0.01f) {
            return;
        }
        final float s = BossClash.tVis / 20f;
        // The galick-side shell is shifted 0.14 of the radius along dirKG toward the galick
        // origin; the kame-side shell is shifted 0.12 of the radius toward the kame.
        final Vec3 g = BossClash.dirKG.m_82490_(BossClash.raioBola * 0.14); // cascas em lados opostos.
        final Vec3 k = BossClash.dirKG.m_82490_(-BossClash.raioBola * 0.12);
        // Shells are drawn in order: galick side, kame side, then the core at 0.42 of the radius,
        // each spinning at its own time rate.
        esfera(proj, BossClash.P.m_82549_(g), BossClash.raioBola * 1.00f,
                new float[]{0.96f, 0.70f, 1.00f}, new float[]{0.74f, 0.22f, 1.00f},
                new float[]{0.36f, 0.04f, 0.58f}, 0.75f * a, s);
        esfera(proj, BossClash.P.m_82549_(k), BossClash.raioBola * 0.84f,
                new float[]{0.86f, 0.97f, 1.00f}, new float[]{0.24f, 0.78f, 1.00f},
                new float[]{0.03f, 0.26f, 0.92f}, 0.95f * a, s * 1.15f);
        esfera(proj, BossClash.P, BossClash.raioBola * 0.42f,
                new float[]{0.96f, 0.94f, 1.00f}, new float[]{0.72f, 0.70f, 1.00f},
                new float[]{0.42f, 0.36f, 0.95f}, 0.80f * a, s * 1.4f);
        /* raios no miolo, nas duas cores. */
        if (BossClash.intRaios > 0.02f) {
            // The seed changes each time tVis advances by 2/3, so the bolt layout rerolls at that
            // rate and holds still in between; the two sets use different seeds.
            final int semente = (int) (BossClash.tVis * 1.5f);
            // Bolt strength is capped at 1.3. The purple set gets 4 bolts up to 2.2 in size, the
            // blue set 3 bolts up to 1.8.
            final float ri = Math.min(1.3f, BossClash.intRaios);
            BossClash.raios(proj, BossClash.P, Math.min(2.2f, BossClash.raioBola * 0.95f) * ri,
                    new float[]{0.86f, 0.32f, 1.00f}, 0.60f * ri * a, 4, semente * 7919, s);
            BossClash.raios(proj, BossClash.P, Math.min(1.8f, BossClash.raioBola * 0.80f) * ri,
                    new float[]{0.30f, 0.86f, 1.00f}, 0.50f * ri * a, 3, semente * 104729 + 13, s);
        }
        /* raios ao longo do galick enquanto ele dispara. */
        final double rg = BossClash.galick.estado.v[15];
        // Galick bolts sit 35 percent of the way from its origin to its target and follow its
        // v[15] strength.
        if (rg > 0.05 && BossClash.galick.origem != null && BossClash.galick.alvo != null) {
            final Vec3 meio = BossClash.galick.origem.m_165921_(BossClash.galick.alvo, 0.35);
            BossClash.raios(proj, meio,
                    (float) Math.min(2.0, BossClash.galick.estado.v[14] * BossClash.galick.ataque.escalaVisual * 0.8),
                    new float[]{0.80f, 0.28f, 1.00f}, (float) (0.45 * rg), 2,
                    (int) (BossClash.tVis * 1.5f) * 31 + 5, s);
        }
    }

    // ===== esferas e raios =====

    /** Pilha com a vista do quadro, transladada para {@code c} relativo a camera. */
    private static final PoseStack PILHA = new PoseStack();

    /**
     * Shared static stack reset on each call, so a caller must finish with it before the next
     * call; esfera and raios push and pop around their own transforms.
     */
    private static PoseStack pilhaEm(final Vec3 c) {
        BossClash.PILHA.m_166856_();
        BossClash.PILHA.m_85850_().m_252922_().set(BossClash.VISTA);
        // The normal matrix is taken from the upper 3x3 of the view matrix.
        BossClash.PILHA.m_85850_().m_252943_().set(new Matrix3f(BossClash.VISTA));
        BossClash.PILHA.m_85837_(c.f_82479_ - BossClash.cam.f_82479_, c.f_82480_ - BossClash.cam.f_82480_,
                c.f_82481_ - BossClash.cam.f_82481_);
        return BossClash.PILHA;
    }

    /**
     * Esfera pelo shader do orbe ({@link DMZShaders#ki3dShader}): {@code core} e o miolo, {@code borda}
     * o brilho da borda, {@code contorno} o contorno, {@code alfa} a transparencia.
     */
    private static void esfera(
            final Matrix4f proj,
            final Vec3 c,
            final float raio,
            final float[] core,
            final float[] borda,
            final float[] contorno,
            final float alfa,
            final float segundos) {
        // Returns without drawing when the orb shader or the sphere mesh is not available, or when
        // the radius is 0.01 or less.
        final ShaderInstance sh = DMZShaders.ki3dShader;
        final VertexBuffer malha = KiMeshFactory.getSphereMesh();
        if (sh == null || malha == null || raio <= 0.01f) {
            return;
        }
        // Resets the shader's state before the uniforms below are set.
        DMZShaders.resetVanillaKiState(sh);
        final PoseStack ps = BossClash.pilhaEm(c);
        ps.m_85836_();
        /* dois giros com o tempo para a esfera nao ficar parada. */
        ps.m_252781_(Axis.f_252436_.m_252961_(segundos * 1.7f));
        ps.m_252781_(Axis.f_252529_.m_252961_(segundos * 0.9f));
        // The unit sphere mesh is scaled to the radius.
        ps.m_85841_(raio, raio, raio);
        final Matrix4f m = ps.m_85850_().m_252922_();
        sh.m_173356_("colorCore").m_5889_(core[0], core[1], core[2]);
        sh.m_173356_("colorBorder").m_5889_(borda[0], borda[1], borda[2]);
        sh.m_173356_("colorOutline").m_5889_(contorno[0], contorno[1], contorno[2]);
        sh.m_173356_("time").m_5985_(segundos);
        sh.m_173356_("ProjMat").m_5679_(proj);
        sh.m_173356_("ModelViewMat").m_5679_(m);
        // The normal matrix is the inverse transpose of the model-view, so normals stay correct
        // under the rotations and scale.
        BossClash.NORMAL.set(m).invert().transpose();
        sh.m_173356_("NormalMat").m_200759_(BossClash.NORMAL);
        sh.m_173356_("alphaMult").m_5985_(alfa);
        sh.m_173356_("zCut").m_5985_(-1f);
        sh.m_173356_("zCutFar").m_5985_(2f);
        sh.m_173356_("shapeMode").m_5985_(0f);
        sh.m_173356_("ultimateProfile").m_5985_(0f);
        sh.m_173356_("ultimateLayer").m_5985_(0f);
        sh.m_173356_("beamWorldLength").m_5985_(1f);
        sh.m_173356_("ultimateFront").m_5985_(-1f);
        // Blending on, depth writes off and culling off before drawing, matching the state Tarefa
        // restores.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Uniforms are uploaded with apply; then the mesh is bound, drawn and unbound, and the
        // shader is cleared.
        sh.m_173363_();
        malha.m_85921_();
        malha.m_253207_(m, proj, sh);
        VertexBuffer.m_85931_();
        sh.m_173362_();
        // Pops the push made at the start, leaving the shared stack at its reset pose.
        ps.m_85849_();
    }

    /**
     * {@code n} raios com a malha de raio do AuraRenderer em volta de {@code c}. {@code escala} e o
     * tamanho e {@code semente} sorteia os giros de cada raio.
     */
    private static void raios(
            final Matrix4f proj,
            final Vec3 c,
            final float escala,
            final float[] cor,
            final float alfa,
            final int n,
            final int semente,
            final float segundos) {
        final ShaderInstance sh = DMZShaders.lightningShader;
        final VertexBuffer malha = AuraRenderer.getLightningMesh();
        // Nothing is drawn without the lightning shader or mesh, or when alpha is 0.01 or less, or
        // scale is 0.02 or less.
        if (sh == null || malha == null || alfa <= 0.01f || escala <= 0.02f) {
            return;
        }
        sh.m_173356_("time").m_5985_(segundos);
        sh.m_173356_("speedModifier").m_5985_(2.5f);
        /* cor clara e a cor dada. */
        sh.m_173356_("color1").m_5889_(1f, 0.94f, 1f);
        sh.m_173356_("color2").m_5889_(cor[0], cor[1], cor[2]);
        sh.m_173356_("alp1").m_5985_(Math.min(1f, alfa));
        // The second colour's alpha is a tenth of the first.
        sh.m_173356_("alp2").m_5985_(0.1f * Math.min(1f, alfa));
        sh.m_173356_("projectionMatrix").m_5679_(proj);
        // The render type is set up before drawing and cleared in finally, even if drawing throws.
        final RenderType tipo = ModRenderTypes.getCustomLightning(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/null.png"));
        tipo.m_110185_();
        try {
            sh.m_173363_();
            malha.m_85921_();
            // Reseeding makes each bolt's rotations and scale a pure function of the seed, so the
            // bolts hold still between seed changes.
            BossClash.R.setSeed(semente);
            final PoseStack ps = BossClash.pilhaEm(c);
            // Each bolt takes three random rotations, about X, Y and Z in degrees, and a scale of
            // 0.8 to 1.2 times escala: four random floats per bolt.
            for (int i = 0; i < n; i++) {
                ps.m_85836_();
                ps.m_252781_(Axis.f_252529_.m_252977_(BossClash.R.nextFloat() * 360f));
                ps.m_252781_(Axis.f_252436_.m_252977_(BossClash.R.nextFloat() * 360f));
                ps.m_252781_(Axis.f_252403_.m_252977_(BossClash.R.nextFloat() * 360f));
                final float e = escala * (0.8f + BossClash.R.nextFloat() * 0.4f);
                ps.m_85841_(e, e, e);
                // Model and normal matrices are set per bolt, and apply uploads them again before
                // that bolt's draw.
                sh.m_173356_("modelMatrix").m_5679_(ps.m_85850_().m_252922_());
                sh.m_173356_("normalMatrix")
                        .m_5679_(new Matrix4f(new Matrix3f(ps.m_85850_().m_252943_())));
                sh.m_173363_();
                malha.m_253207_(ps.m_85850_().m_252922_(), proj, sh);
                ps.m_85849_();
            }
        } finally {
            VertexBuffer.m_85931_();
            sh.m_173362_();
            tipo.m_110188_();
        }
    }

    /** Desenho simples de orbe/feixe, usado quando o desenho de Ki nao esta disponivel. */
    private static void simples(final RenderLevelStageEvent e) {
        // Needs the sphere centre and a kame origin from calcular, which sets both origins
        // together.
        if (BossClash.P == null || BossClash.kame == null || BossClash.kame.origem == null) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        final float agora = BossClash.tVis;
        try {
            // The brush is built from the event's pose and camera; DsDesenho.fechar runs in
            // finally, even on failure.
            final DsDesenho.Pincel p = new DsDesenho.Pincel(
                    e.getPoseStack(), e.getCamera(), DsDesenho.luz());
            for (final Feixe f : new Feixe[]{BossClash.kame, BossClash.galick}) {
                // The Ki path is off here, so atualizar did not run; the attack is evaluated in
                // place, with real scene time.
                KiAvaliador.avaliar(f.ataque, BossClash.tCena, f.estado);
                final double fi = f.estado.v[15];
                final double fr = f.estado.v[14] * f.ataque.escalaVisual;
                // v[1] and v[0] drive orb brightness and size, and v[15] and v[14] drive beam
                // strength and width; the orb is drawn at 1.6 times its size.
                final double bi = f.estado.v[1];
                final double br = f.estado.v[0] * f.escalaBola;
                if (bi > 0.02 && br > 0.02) {
                    BossFx.orbeSimples(p, f.origem, (float) (br * 1.6), f.corSimples, 0xFFFFFF, agora, (float) bi);
                }
                if (fi > 0.02 && fr > 0.02 && f.alvo != null) {
                    // Beam length grows like the reach in encosto but is capped at the target
                    // distance: disparo 10, frente 2 and t=12 give 4.6.
                    final double desde = BossClash.tCena - f.ataque.disparo;
                    final double dist = f.origem.m_82554_(f.alvo);
                    final double L = Math.min(dist, Math.max(0, desde * f.ataque.frente + 0.6));
                    if (L > 0.05) {
                        BossFx.feixeSimples(p, f.origem,
                                f.origem.m_82549_(f.alvo.m_82546_(f.origem).m_82541_().m_82490_(L)),
                                (float) (fr * 0.8), f.corSimples, 0xFFFFFF, (float) fi, agora);
                    }
                }
            }
            // The sphere is drawn as two plain orbs: purple at full size at the centre, and blue
            // at 0.75 size, shifted 0.15 of the radius toward the kame.
            if (BossClash.raioBola > 0.03) {
                BossFx.orbeSimples(p, BossClash.P, BossClash.raioBola, 0xB14DFF, 0xFFFFFF, agora, 1f);
                BossFx.orbeSimples(p, BossClash.P.m_82549_(BossClash.dirKG.m_82490_(-BossClash.raioBola * 0.15)),
                        BossClash.raioBola * 0.75f, 0x3FB7FF, 0xFFFFFF, agora, 1f);
            }
        } catch (final RuntimeException falha) {
            LogUtils.getLogger().debug("[DMZ bossfight] clash simples: {}", falha.toString());
        } finally {
            DsDesenho.fechar();
        }
    }

    // ===== parse =============================

    /** [[a,b,c],...] -> float[]{a,b,c,...}; o terceiro valor falta = 0. Ausente/vazio vira {0,0,0}. */
    static float[] trilha(final JsonElement e) {
        // Example: [[0,0],[40,1,2]] becomes {0,0,0,40,1,2}. Each inner array needs at least two
        // numbers.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().isEmpty()) {
            return new float[]{0, 0, 0};
        }
        final JsonArray k = e.getAsJsonArray();
        // Flat array with three floats per key, in JSON order; no sorting is done here.
        final float[] c = new float[k.size() * 3];
        for (int j = 0; j < k.size(); j++) {
            final JsonArray q = k.get(j).getAsJsonArray();
            c[j * 3] = q.get(0).getAsFloat();
            c[j * 3 + 1] = q.get(1).getAsFloat();
            c[j * 3 + 2] = q.size() > 2 ? q.get(2).getAsFloat() : 0f;
        }
        return c;
    }

    private static double chave(final KiDados.Evento e) {
        // A NaN or zero tick falls back to de, which is itself NaN when neither is given;
        // Double.compare sorts NaN keys last.
        return !Double.isNaN(e.tick) && e.tick != 0 ? e.tick : e.de;
    }

    private static KiDados.Evento evento(final BossFightDef.Json o) {
        final KiDados.Evento e = new KiDados.Evento();
        // An unknown or missing tipo maps to -1, and the caller drops the event.
        e.tipo = switch (o.s("tipo", "")) {
            case "impacto" -> 0;
            case "clarao" -> 1;
            case "tremor" -> 2;
            case "pausa" -> 3;
            case "fov" -> 4;
            case "anel" -> 5;
            case "surto" -> 6;
            case "explosao" -> 8;
            case "pilar" -> 9;
            case "linhas" -> 10;
            default -> -1;
        };
        if (e.tipo < 0) {
            return null;
        }
        // tick and de default to NaN so chave can tell unset from set; the other fields default to
        // 0.
        e.tick = o.d("tick", Double.NaN);
        e.dur = o.d("dur", 0);
        e.forca = o.d("forca", 0);
        e.vel = o.d("vel", 0);
        e.larg = o.d("larg", 0);
        e.de = o.d("de", Double.NaN);
        e.ate = o.d("ate", 0);
        e.escala = o.d("escala", 0);
        e.vida = o.d("vida", 0);
        e.altura = o.d("altura", 0);
        final String onde = o.s("onde", "boca");
        // boca gives 0, surto gives 1, and any other name gives 2.
        e.onde = "boca".equals(onde) ? 0 : "surto".equals(onde) ? 1 : 2;
        return e;
    }

    private static double[] vet(final JsonObject o, final String k) {
        // The key must hold an array of numbers; its length is kept as given.
        final JsonArray a = o.getAsJsonArray(k);
        final double[] r = new double[a.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = a.get(i).getAsDouble();
        }
        return r;
    }

    private static double[][] mat(final JsonObject o, final String k) {
        // Rows may differ in length; each row must be an array of numbers.
        final JsonArray a = o.getAsJsonArray(k);
        final double[][] r = new double[a.size()][];
        for (int i = 0; i < r.length; i++) {
            final JsonArray q = a.get(i).getAsJsonArray();
            r[i] = new double[q.size()];
            for (int j = 0; j < q.size(); j++) {
                r[i][j] = q.get(j).getAsDouble();
            }
        }
        return r;
    }

    private static double num(final JsonObject o, final String k, final double padrao) {
        // Missing or non-primitive values give padrao.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : padrao;
    }

    private static KiDados.Paleta paleta(final JsonObject o) {
        // Colour arrays and matrices are required keys read with vet and mat; only the hdr values
        // and tintaMax fall back to defaults through num.
        final KiDados.Paleta p = new KiDados.Paleta();
        p.corpo = BossClash.mat(o, "corpo");
        p.alfas = BossClash.vet(o, "alfas");
        p.hdrFaixa = BossClash.num(o, "hdrFaixa", 1.12);
        p.nucleo = BossClash.vet(o, "nucleo");
        p.hdrNucleo = BossClash.num(o, "hdrNucleo", 1.15);
        p.bordaClara = BossClash.vet(o, "bordaClara");
        p.bordaEscura = BossClash.vet(o, "bordaEscura");
        p.nanquim = BossClash.vet(o, "nanquim");
        p.fita = BossClash.mat(o, "fita");
        p.hdrFita = BossClash.num(o, "hdrFita", 1.30);
        p.raio = BossClash.mat(o, "raio");
        p.hdrRaio = BossClash.num(o, "hdrRaio", 2.00);
        p.estrela = BossClash.mat(o, "estrela");
        p.hdrEstrela = BossClash.num(o, "hdrEstrela", 1.35);
        p.impacto = BossClash.mat(o, "impacto");
        p.hdrImpacto = BossClash.num(o, "hdrImpacto", 1.40);
        p.anel = BossClash.mat(o, "anel");
        p.hdrAnel = BossClash.num(o, "hdrAnel", 1.40);
        p.bolha = BossClash.mat(o, "bolha");
        p.fumaca = BossClash.mat(o, "fumaca");
        p.hdrFumaca = BossClash.num(o, "hdrFumaca", 1.50);
        p.poeira = BossClash.mat(o, "poeira");
        p.brasa = BossClash.mat(o, "brasa");
        p.hdrBrasa = BossClash.num(o, "hdrBrasa", 2.00);
        p.chao = BossClash.mat(o, "chao");
        p.dentro = BossClash.mat(o, "dentro");
        p.hdrDentro = BossClash.num(o, "hdrDentro", 1.30);
        p.tinta = BossClash.vet(o, "tinta");
        p.tintaMax = BossClash.num(o, "tintaMax", 1);
        p.luz = BossClash.vet(o, "luz");
        p.rampa = BossClash.mat(o, "rampa");
        p.hdrRampa = BossClash.num(o, "hdrRampa", 1.05);
        p.brilho = BossClash.vet(o, "brilho");
        p.lingua = BossClash.vet(o, "lingua");
        p.acento = BossClash.vet(o, "acento");
        p.centelha = BossClash.vet(o, "centelha");
        p.hdrCentelha = BossClash.num(o, "hdrCentelha", 1.60);
        return p;
    }

    private static KiDados.Estilo estilo(final JsonObject o) {
        // fluxoB is a required array; every other field has a default from num, such as fluxo 24
        // and borda 1.42.
        final KiDados.Estilo s = new KiDados.Estilo();
        s.fluxoB = BossClash.vet(o, "fluxoB");
        s.torcao = BossClash.num(o, "torcao", 0.5);
        s.estica = BossClash.num(o, "estica", 0.3);
        s.nanquim = BossClash.num(o, "nanquim", 0.85);
        s.detritos = BossClash.num(o, "detritos", 0.0);
        s.fluxo = BossClash.num(o, "fluxo", 24.0);
        s.giro = BossClash.num(o, "giro", 2.5);
        s.escalaAng = BossClash.num(o, "escalaAng", 1.5);
        s.deslocamento = BossClash.num(o, "deslocamento", 0.16);
        s.pulso = BossClash.num(o, "pulso", 0.07);
        s.bulbo = BossClash.num(o, "bulbo", 0.45);
        s.boca = BossClash.num(o, "boca", 0.35);
        s.borda = BossClash.num(o, "borda", 1.42);
        return s;
    }

    /** Linha de auditoria do estado do choque. */
    public static String auditEstado() {
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale.
        return BossClash.ativo
                ? String.format(Locale.ROOT, "clash t=%.1f vis=%.1f bola=%.2f ki=%s q=%s",
                BossClash.tCena, BossClash.tVis, BossClash.raioBola, BossClash.kiOk, BossClash.qualidade)
                : "clash off";
    }

    /** Paletas carregadas no KiDados, ou vazio sem ele. */
    static Map<String, KiDados.Paleta> paletas() {
        // Returns the live index map itself rather than a copy, so later registrations show
        // through; without an index it returns an empty immutable map.
        final KiDados d = KiDados.doJar();
        return d == null ? Map.of() : d.paletas;
    }
}
