package com.dragonminez.champions.missoes.cliente;

import com.dbchampions.core.client.visual.CamadaTardiaPack;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.render.util.FxFormatoShader;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Efeito de chegada dos mobs de missão no cliente.
 *
 * O efeito começa quando a entidade anunciada está (ou entra) no mundo do
 * cliente. Antes da revelação o modelo fica escondido e só o efeito aparece;
 * na revelação saem partículas e som, e o modelo volta a ser desenhado.
 *
 * Estilos: {@code descida} (padrão), {@code terra}, {@code portal},
 * {@code teleporte} e {@code nenhuma} (sem efeito).
 *
 * Desenha no lote tardio do {@link CamadaTardiaPack} quando ativo; senão, no
 * buffer comum seguido da fila adiada do {@link FxFormatoShader}.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MissoesChegada {

    private MissoesChegada() {}

    /** Lote tardio próprio dos fx de chegada. */
    static final class Luz {
        /**
         * One batch shared by every arrival in a frame: desenhar writes all of them into it and
         * then calls depoisDoMundo once.
         */
        static final CamadaTardiaPack.Lote LOTE = new CamadaTardiaPack.Lote(RenderType.m_110502_(), 65536);
    }

    /** Chegada anunciada cuja entidade ainda não existe no cliente. */
    private record Pendente(String missao, long em) {}

    private static final class Ativa {
        final int id;
        final String missao, estilo;
        final int cor;
        final float inicio, revela, dur;
        Vec3 pe;
        float altura = 2f, largura = 0.8f;
        boolean revelada, abortada;

        Ativa(int id, String missao, String estilo, int cor, float inicio) {
            this.id = id; this.missao = missao; this.estilo = estilo; this.cor = cor; this.inicio = inicio;
            // Momento da revelação conforme o estilo.
            this.revela = switch (estilo) {
                // Reveal moments are in FightClock units from inicio. For example, portal reveals
                // at 13 and ends at 13 + 18 = 31.
                case "teleporte" -> 5f;
                case "terra" -> 7f;
                case "portal" -> 13f;
                default -> 11f;
            };
            // Depois da revelação o efeito ainda desvanece por 18.
            this.dur = revela + 18f;
        }
        /**
         * Elapsed time on FightClock, not in ticks. Render can read a value past revela before the
         * next tick sets revelada.
         */
        float t() { return FightClock.now() - inicio; }
    }

    /**
     * Keyed by entity id, so a second announcement for the same id replaces the first and restarts
     * its 3 second window.
     */
    private static final Map<Integer, Pendente> PENDENTES = new HashMap<>();
    /**
     * Also keyed by entity id. While an entry exists and is not revealed, esconder and esconderGeo
     * keep that entity's model hidden.
     */
    private static final Map<Integer, Ativa> ATIVAS = new HashMap<>();

    /**
     * Anuncia a chegada: começa o efeito se a entidade acabou de nascer no
     * cliente, ou fica pendente até ela entrar no mundo.
     */
    static void anunciar(String missao, int id, int objetivo) {
        // The setting is only checked here. Arrivals already pending or active keep running if it
        // changes.
        if (!MissoesClienteConfig.chegada()) return;
        MissoesPerfis.Info info = MissoesPerfis.info(missao);
        if (info == null) return;
        String estilo = info.chegada().isEmpty() ? "descida" : info.chegada();
        if ("nenhuma".equals(estilo)) return;

        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
        // f_19797_ is the entity's age in ticks. Only an entity that has existed for under 5 ticks
        // starts at once. An older one gets no effect and is not queued.
        if (e != null && e.f_19797_ < 5) {
            comecar(e, missao, estilo, info.cor());
        } else if (e == null) {
            // Pending entries are stamped in wall-clock nanoseconds, and tick drops them after 3
            // seconds.
            PENDENTES.put(id, new Pendente(missao, System.nanoTime()));
        }
        // (entidade local já viva há mais de alguns ticks: sem efeito.)
    }

    /** Começa o efeito pendente quando a entidade entra no mundo do cliente. */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        // Only client-side joins count. The entry is removed here, so an entity's effect starts at
        // most once per announcement.
        if (!e.getLevel().m_5776_() || PENDENTES.isEmpty()) return;
        Pendente p = PENDENTES.remove(e.getEntity().m_19879_());
        if (p == null) return;
        MissoesPerfis.Info info = MissoesPerfis.info(p.missao());
        if (info == null) return;
        // "nenhuma" is not checked again here. anunciar returns before queuing that style.
        String estilo = info.chegada().isEmpty() ? "descida" : info.chegada();
        comecar(e.getEntity(), p.missao(), estilo, info.cor());
    }

    private static void comecar(Entity e, String missao, String estilo, int cor) {
        // inicio comes from FightClock, the same clock t() reads, so revela and dur are measured
        // against it.
        Ativa a = new Ativa(e.m_19879_(), missao, estilo, cor, FightClock.now());
        a.pe = e.m_20182_();
        // Size is floored at height 1 and width 0.6 so very small mobs still get a visible effect.
        a.altura = Math.max(1f, e.m_20206_());
        a.largura = Math.max(0.6f, e.m_20205_());
        // Replaces any arrival already active for this id, restarting its timing.
        ATIVAS.put(e.m_19879_(), a);
        switch (estilo) {
            case "teleporte" -> som(MainSounds.CHAMPIONS_ZANZOKEN_TIGHT.get(), a.pe, 0.8f, 1.0f);
            case "portal" -> som(MainSounds.KI_EXPLOSION_CHARGE.get(), a.pe, 0.55f, 0.6f);
            case "terra" -> som(MainSounds.CHAMPIONS_GROUND_IMPACT.get(), a.pe, 0.7f, 0.8f);
            default -> som(MainSounds.CHAMPIONS_FALL_WHOOSH.get(), a.pe, 0.75f, 0.9f);
        }
    }

    // ── dinâmica ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Pendentes que não chegaram em 3s são descartados.
        long agora = System.nanoTime();
        // 3_000_000_000 ns is 3 s, measured on System.nanoTime and not on FightClock.
        PENDENTES.values().removeIf(p -> agora - p.em() > 3_000_000_000L);
        if (ATIVAS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Com a cena de luta assumindo a tela, as chegadas são encerradas.
        boolean cena = FightScreen.takingOver();
        Iterator<Ativa> it = ATIVAS.values().iterator();
        while (it.hasNext()) {
            Ativa a = it.next();
            Entity ent = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(a.id);
            // Removing the entry also ends the hiding. The model is drawn again from the next
            // frame even if it was never revealed.
            if (ent == null || cena || MissoesDiretor.chefeDoEncontro(a.missao, a.id)) { it.remove(); continue; }
            // After the reveal, pe stays fixed, so the ground effects remain where the mob was
            // revealed.
            if (!a.revelada) a.pe = ent.m_20182_(); // segue o mob até a revelação
            float t = a.t();
            // revelada is set first, so revelar runs only once per arrival.
            if (!a.revelada && t >= a.revela) { a.revelada = true; revelar(mc, ent, a); }
            if (t > a.dur) it.remove();
        }
    }

    /** Revelação: faíscas no centro do mob, pulso radial de partículas no chão e o som do estilo. */
    private static void revelar(Minecraft mc, Entity ent, Ativa a) {
        if (mc.f_91073_ == null) return;
        boolean red = MissoesClienteConfig.reduzido();
        RandomSource aleatorio = mc.f_91073_.f_46441_;
        Vec3 centro = ent.m_20182_().m_82520_(0, a.altura * 0.5, 0);
        // cor is packed as 0xRRGGBB. These three channels are passed in the velocity arguments of
        // the SPARKS particle.
        float cr = ((a.cor >> 16) & 0xFF) / 255f;
        float cg = ((a.cor >> 8) & 0xFF) / 255f;
        float cb = (a.cor & 0xFF) / 255f;
        mc.f_91073_.m_7106_(MainParticles.SPARKS.get(), centro.f_82479_, centro.f_82480_, centro.f_82481_, cr, cg, cb);
        // Particle counts: 6 when reduced, 26 for terra, 16 otherwise.
        int n = red ? 6 : ("terra".equals(a.estilo) ? 26 : 16);
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced, with up to 0.3 rad of random offset.
            double ang = i * Math.PI * 2 / n + aleatorio.m_188500_() * 0.3;
            double vel = 0.14 + aleatorio.m_188500_() * 0.2;
            // For terra, every fourth particle is ROCK. With 26 particles, i = 0, 4, ..., 24 gives
            // 7 rocks.
            ParticleOptions p = (i % 4 == 0 && "terra".equals(a.estilo)) ? (ParticleOptions) MainParticles.ROCK.get() : (ParticleOptions) MainParticles.DUST.get();
            mc.f_91073_.m_7106_(p, a.pe.f_82479_, a.pe.f_82480_ + 0.1, a.pe.f_82481_,
                    Math.cos(ang) * vel, 0.06 + aleatorio.m_188500_() * ("terra".equals(a.estilo) ? 0.3 : 0.1), Math.sin(ang) * vel);
        }
        switch (a.estilo) {
            case "teleporte" -> som(MainSounds.ZANZOKEN.get(), a.pe, 0.7f, 1.1f);
            case "portal" -> som(MainSounds.CHAMPIONS_EXPLOSION_POP.get(), a.pe, 0.6f, 0.7f);
            default -> som(MainSounds.CHAMPIONS_GROUND_IMPACT.get(), a.pe, 0.85f, 1.0f);
        }
    }

    /** Antes de revelar, o modelo do mob (e a camada geo) não é desenhado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esconder(RenderLivingEvent.Pre<?, ?> e) {
        if (ATIVAS.isEmpty()) return;
        Ativa a = ATIVAS.get(e.getEntity().m_19879_());
        // HIGHEST priority cancels before other listeners do any work for the hidden mob.
        if (a != null && !a.revelada) e.setCanceled(true);
    }

    /**
     * GeckoLib models are rendered through their own event, so they are cancelled separately.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esconderGeo(GeoRenderEvent.Entity.Pre e) {
        if (ATIVAS.isEmpty()) return;
        Ativa a = ATIVAS.get(e.getEntity().m_19879_());
        if (a != null && !a.revelada) e.setCanceled(true);
    }

    // ── render 3D ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        // Drawing happens only at AFTER_PARTICLES, once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ATIVAS.isEmpty()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            Camera cam = e.getCamera();
            Vec3 cp = cam.m_90583_();
            Matrix4f matriz = e.getPoseStack().m_85850_().m_252922_();
            MultiBufferSource.BufferSource bs = mc.m_91269_().m_110104_();
            // Com o pack ativo grava no lote tardio; sem ele, no buffer comum e na fila adiada.
            boolean tardio = CamadaTardiaPack.ativo();
            VertexConsumer vc = tardio ? Luz.LOTE.caneta() : bs.m_6299_(RenderType.m_110502_());
            for (Ativa a : ATIVAS.values()) {
                float t = a.t();
                // Positions are relative to the camera. lado and brilho depend on this, because
                // they treat the point as the camera-to-point vector.
                Vector3f pe = new Vector3f((float) (a.pe.f_82479_ - cp.f_82479_),
                        (float) (a.pe.f_82480_ - cp.f_82480_), (float) (a.pe.f_82481_ - cp.f_82481_));
                switch (a.estilo) {
                    case "teleporte" -> teleporte(vc, matriz, pe, a, t);
                    case "portal" -> portal(vc, matriz, pe, a, t);
                    case "terra" -> terra(vc, matriz, pe, a, t);
                    default -> descida(vc, matriz, pe, a, t);
                }
            }
            if (tardio) Luz.LOTE.depoisDoMundo();
            else {
                // The common buffer is flushed before the deferred queue is released.
                bs.m_109912_(RenderType.m_110502_());
                FxFormatoShader.soltarAdiado(bs);
            }
        } catch (RuntimeException falha) {
            // A failure only drops this frame's drawing. ATIVAS is untouched, and tick keeps
            // advancing the arrivals.
            LogUtils.getLogger().debug("[DMZ missoes] chegada: {}", falha.toString());
        }
    }

    // ── os 4 estilos ─────────────────────────────────────────────────────────

    /** Smoothstep de x entre lo e hi, em 0..1. */
    private static float liso(float lo, float hi, float x) {
        float t = Mth.m_14036_((x - lo) / (hi - lo), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Descida: antes da revelação uma coluna de luz desce do alto até o mob;
     * depois, a coluna se alarga e apaga, com anel de choque no chão e brilho no corpo.
     */
    private static void descida(VertexConsumer vc, Matrix4f m, Vector3f pe, Ativa a, float t) {
        float topo = 26f;
        // Descida lenta no início e rápida perto da revelação.
        float subida = Math.min(1f, t / a.revela);
        // Height of the leading end: 26 × (1 − s²). Halfway to the reveal it is at 19.5, and at
        // the reveal it reaches 0.
        float cabeca = topo * (1f - subida * subida);
        if (!a.revelada) {
            coluna(vc, m, pe, cabeca, topo, 1.6f, a.cor, 0f, 0.32f);
            coluna(vc, m, pe, cabeca, topo, 0.42f, clarear(a.cor, 0.7f), 0f, 0.9f);
            brilho(vc, m, new Vector3f(pe).add(0, cabeca, 0), 1.4f, clarear(a.cor, 0.6f), 0.7f);
        } else {
            // avanco runs from 0 at the reveal to 1 at dur, over 18 units.
            float avanco = Math.min(1f, (t - a.revela) / (a.dur - a.revela));
            float fade = 1f - liso(0f, 1f, avanco);
            coluna(vc, m, pe, 0f, topo * (0.6f + 0.4f * fade), (1.2f + 1.8f * avanco) * a.largura, a.cor, 0.5f * fade, 0f);
            coluna(vc, m, pe, 0f, topo * 0.8f, 0.5f * a.largura * fade, clarear(a.cor, 0.8f), 0.9f * fade, 0f);
            anel(vc, m, pe, 0.6f + 6.5f * liso(0f, 0.7f, avanco), 0.9f * (1f - avanco) + 0.1f, a.cor, 0.8f * fade);
            brilho(vc, m, new Vector3f(pe).add(0, a.altura * 0.5f, 0), (a.altura * 0.9f + 0.8f) * (0.6f + 0.4f * fade), clarear(a.cor, 0.75f), 0.85f * fade * fade);
        }
    }

    /** Teleporte: brilho piscando antes da revelação; depois, um clarão que se expande e apaga, com anel no chão. */
    private static void teleporte(VertexConsumer vc, Matrix4f m, Vector3f pe, Ativa a, float t) {
        Vector3f centro = new Vector3f(pe).add(0, a.altura * 0.5f, 0);
        if (!a.revelada) {
            // Pisca em ciclos de 2.5: forte por 1.2, fraco no resto.
            float pisca = (t % 2.5f < 1.2f) ? 1f : 0.25f;
            brilho(vc, m, centro, a.altura * 0.6f, clarear(a.cor, 0.5f), 0.45f * pisca);
        } else {
            float avanco = Math.min(1f, (t - a.revela) / (a.dur - a.revela));
            float fade = 1f - liso(0f, 1f, avanco);
            brilho(vc, m, centro, a.altura * (0.7f + 0.6f * avanco), clarear(a.cor, 0.8f), 0.8f * fade * fade);
            anel(vc, m, pe, 0.5f + 3.5f * liso(0f, 0.6f, avanco), 0.5f * (1f - avanco) + 0.08f, a.cor, 0.6f * fade);
        }
    }

    /** Portal: um oval abre até a revelação e fecha de volta depois dela. */
    private static void portal(VertexConsumer vc, Matrix4f m, Vector3f pe, Ativa a, float t) {
        Vector3f centro = new Vector3f(pe).add(0, a.altura * 0.55f, 0);
        float abre = a.revelada
                ? 1f - liso(0f, 1f, Math.min(1f, (t - a.revela) / (a.dur - a.revela)))
                : liso(0f, a.revela, t);
        float alto = (a.altura * 0.75f + 0.6f) * abre;
        float largo = (a.largura * 0.9f + 0.4f) * abre;
        // Below 2% opening nothing is drawn. This happens at the very start and at the very end.
        if (abre < 0.02f) return;
        // The dark fill is drawn before the coloured rim, inside the same batch.
        oval(vc, m, centro, largo, alto, 0x1A0820, 0.75f * abre, true);   // vazio
        oval(vc, m, centro, largo, alto, a.cor, 0.85f * abre, false);     // borda de energia
        // Depois da revelação, um anel no chão que se abre enquanto o portal fecha.
        if (a.revelada) anel(vc, m, pe, 0.6f + 3f * (1f - abre), 0.4f * abre + 0.05f, a.cor, 0.5f * abre);
    }

    /** Terra: anel no chão que cresce até a revelação; depois, uma onda que se abre e apaga, com brilho baixo. */
    private static void terra(VertexConsumer vc, Matrix4f m, Vector3f pe, Ativa a, float t) {
        // Before the reveal, u is not clamped. It can pass 1 briefly until the tick sets revelada,
        // which slightly enlarges the ring.
        float u = a.revelada ? Math.min(1f, (t - a.revela) / (a.dur - a.revela)) : t / a.revela;
        float fade = a.revelada ? 1f - liso(0f, 1f, u) : liso(0f, 1f, u);
        anel(vc, m, pe, a.revelada ? 0.8f + 5f * liso(0f, 0.7f, u) : 0.4f + 0.8f * u, 0.7f * fade + 0.05f, a.cor, 0.7f * fade);
        if (a.revelada) brilho(vc, m, new Vector3f(pe).add(0, 0.6f, 0), 2.2f * fade + 0.5f, clarear(a.cor, 0.5f), 0.55f * fade);
    }

    // ── geometria de luz ─────────────────────────────────────────────────────

    /** Mistura a cor com branco na proporção k (0 = cor original, 1 = branco). */
    static int clarear(int rgb, float k) {
        // k must stay within 0..1. Above 1 a channel passes 255 and spills into the next one.
        // Example: 0x204080 with k 0.5 gives 0x90A0C0.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return (Math.round(r + (255 - r) * k) << 16) | (Math.round(g + (255 - g) * k) << 8)
                | Math.round(b + (255 - b) * k);
    }

    /** Um vértice do quad de luz (cor + alpha por vértice). */
    static void v(VertexConsumer vc, Matrix4f m, Vector3f p, int rgb, float alpha) {
        // Alpha is clamped to 0..255, so alpha values above 1 saturate.
        vc.m_252986_(m, p.x, p.y, p.z).m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                Mth.m_14045_(Math.round(alpha * 255f), 0, 255)).m_5752_();
    }

    /** Quad com alpha por vértice, desenhado nos dois lados (a ordem inversa cobre a face de trás). */
    static void q(VertexConsumer vc, Matrix4f m, int rgb,
                             Vector3f b1, float a1, Vector3f c1, float a2, Vector3f c2, float a3, Vector3f t1, float a4) {
        // Each call writes 8 vertices. The second four repeat the first in reverse order for the
        // back face.
        v(vc, m, b1, rgb, a1); v(vc, m, c1, rgb, a2); v(vc, m, c2, rgb, a3); v(vc, m, t1, rgb, a4);
        v(vc, m, t1, rgb, a4); v(vc, m, c2, rgb, a3); v(vc, m, c1, rgb, a2); v(vc, m, b1, rgb, a1);
    }

    /** Eixo horizontal perpendicular à direção câmera→ponto. */
    private static Vector3f lado(Vector3f p) {
        // This is perpendicular in XZ to the camera-relative point. Directly above or below the
        // camera it falls back to the X axis.
        Vector3f s = new Vector3f(p.z, 0, -p.x);
        float d = s.length();
        return d < 1e-4f ? new Vector3f(1, 0, 0) : s.div(d);
    }

    /** Coluna vertical de y0 a y1 acima de `pe`, com largura `largura` e alpha ao longo da altura dado por {@link #perfil}. */
    private static void coluna(VertexConsumer vc, Matrix4f m, Vector3f pe, float y0, float y1,
                                       float largura, int rgb, float aBaixo, float aCima) {
        // Empty or inverted columns and widths up to 0.001 produce nothing.
        if (y1 <= y0 || largura <= 0.001f) return;
        int linhas = 8;
        // The side axis is computed once, at the column's mid-height, and used for all 8 rows.
        Vector3f s = lado(new Vector3f(pe).add(0, (y0 + y1) / 2f, 0)).mul(largura / 2f);
        for (int i = 0; i < linhas; i++) {
            float ta = (float) i / linhas, tb = (float) (i + 1) / linhas;
            float ya = Mth.m_14179_(ta, y0, y1), yb = Mth.m_14179_(tb, y0, y1);
            float alfaA = perfil(ta, aBaixo, aCima), alfaB = perfil(tb, aBaixo, aCima);
            Vector3f ca = new Vector3f(pe).add(0, ya, 0), cb = new Vector3f(pe).add(0, yb, 0);
            // Duas metades (-s / +s): opacas no eixo, transparentes nas bordas.
            q(vc, m, rgb, new Vector3f(ca).sub(s), 0f, ca, alfaA, cb, alfaB, new Vector3f(cb).sub(s), 0f);
            q(vc, m, rgb, ca, alfaA, new Vector3f(ca).add(s), 0f, new Vector3f(cb).add(s), 0f, cb, alfaB);
        }
    }

    /**
     * Alpha da coluna na altura relativa t (0..1).
     * Com aBaixo 0 e aCima positivo, cai de forma quadrática a partir da base;
     * senão interpola de aBaixo a aCima, com entrada suave na base e saída suave no topo.
     */
    private static float perfil(float t, float aBaixo, float aCima) {
        // In this branch the alpha is aCima at y0 and 0 at y1. During descent the column is
        // brightest at its lower, leading end. Example: aCima 0.9 at t = 0.5 gives 0.225.
        if (aBaixo == 0f && aCima > 0f) return aCima * (1f - t) * (1f - t);
        float base = Mth.m_14179_(t, aBaixo, aCima);
        // Otherwise alpha fades in over the first 8% of the height and out over the top 30%.
        return base * liso(0f, 0.08f, t) * (1f - liso(0.7f, 1f, t));
    }

    /** Anel plano horizontal logo acima de `centro.y`, opaco no raio e transparente nas bordas. */
    private static void anel(VertexConsumer vc, Matrix4f m, Vector3f centro, float raio, float grossura,
                                     int rgb, float alpha) {
        if (alpha < 0.01f || raio <= 0) return;
        int n = 40;
        // The inner radius is floored at 0, so a ring thicker than its radius becomes a filled
        // disc.
        float raioInterno = Math.max(0, raio - grossura), raioExterno = raio + grossura;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Dois quads: interno→raio e raio→externo.
            Vector3f i0 = new Vector3f(centro.x + c0 * raioInterno, centro.y + 0.05f, centro.z + s0 * raioInterno);
            Vector3f i1 = new Vector3f(centro.x + c1 * raioInterno, centro.y + 0.05f, centro.z + s1 * raioInterno);
            Vector3f e0 = new Vector3f(centro.x + c0 * raio, centro.y + 0.05f, centro.z + s0 * raio);
            Vector3f e1 = new Vector3f(centro.x + c1 * raio, centro.y + 0.05f, centro.z + s1 * raio);
            Vector3f f0 = new Vector3f(centro.x + c0 * raioExterno, centro.y + 0.05f, centro.z + s0 * raioExterno);
            Vector3f f1 = new Vector3f(centro.x + c1 * raioExterno, centro.y + 0.05f, centro.z + s1 * raioExterno);
            q(vc, m, rgb, i0, 0f, e0, alpha, e1, alpha, i1, 0f);
            q(vc, m, rgb, e0, alpha, f0, 0f, f1, 0f, e1, alpha);
        }
    }

    /** Disco de luz virado para a câmera: leque do centro (opaco) até a borda (transparente). */
    static void brilho(VertexConsumer vc, Matrix4f m, Vector3f centro, float raio, int rgb, float alpha) {
        if (alpha < 0.01f || raio <= 0) return;
        // The disc is built on the camera's own axes so it faces the viewer.
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        Vector3f dir = new Vector3f(centro).normalize();
        Vector3f dx = new Vector3f(cam.m_252775_()), dy = new Vector3f(cam.m_253028_());
        // If centro is the camera position, normalize gives no direction and the disc is skipped.
        if (dir.lengthSquared() < 1e-6f) return;
        int n = 20;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vector3f p0 = new Vector3f(centro).add(new Vector3f(dx).mul((float) Math.cos(a0) * raio))
                    .add(new Vector3f(dy).mul((float) Math.sin(a0) * raio));
            Vector3f p1 = new Vector3f(centro).add(new Vector3f(dx).mul((float) Math.cos(a1) * raio))
                    .add(new Vector3f(dy).mul((float) Math.sin(a1) * raio));
            // This is a fan triangle expressed as a quad, with centro used twice.
            q(vc, m, rgb, centro, alpha, p0, 0f, p1, 0f, centro, alpha);
        }
    }

    /** Oval vertical de semieixos rx × ry centrado em `centro`. `cheio` preenche a partir do centro; `!cheio` desenha só o aro. */
    private static void oval(VertexConsumer vc, Matrix4f m, Vector3f centro, float rx, float ry,
                                     int rgb, float alpha, boolean cheio) {
        Vector3f dx = lado(centro), dy = new Vector3f(0, 1, 0);
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            if (cheio) {
                Vector3f p0 = new Vector3f(centro).add(new Vector3f(dx).mul(c0 * rx)).add(new Vector3f(dy).mul(s0 * ry));
                Vector3f p1 = new Vector3f(centro).add(new Vector3f(dx).mul(c1 * rx)).add(new Vector3f(dy).mul(s1 * ry));
                q(vc, m, rgb, centro, alpha * 0.6f, p0, alpha, p1, alpha, centro, alpha * 0.6f);
            } else {
                // Aro em dois quads: interno→nominal, nominal→externo (zera nas bordas).
                float k0 = 0.82f, k1 = 1.18f;
                Vector3f i0 = new Vector3f(centro).add(new Vector3f(dx).mul(c0 * rx * k0)).add(new Vector3f(dy).mul(s0 * ry * k0));
                Vector3f i1 = new Vector3f(centro).add(new Vector3f(dx).mul(c1 * rx * k0)).add(new Vector3f(dy).mul(s1 * ry * k0));
                Vector3f e0 = new Vector3f(centro).add(new Vector3f(dx).mul(c0 * rx)).add(new Vector3f(dy).mul(s0 * ry));
                Vector3f e1 = new Vector3f(centro).add(new Vector3f(dx).mul(c1 * rx)).add(new Vector3f(dy).mul(s1 * ry));
                Vector3f f0 = new Vector3f(centro).add(new Vector3f(dx).mul(c0 * rx * k1)).add(new Vector3f(dy).mul(s0 * ry * k1));
                Vector3f f1 = new Vector3f(centro).add(new Vector3f(dx).mul(c1 * rx * k1)).add(new Vector3f(dy).mul(s1 * ry * k1));
                q(vc, m, rgb, i0, 0f, e0, alpha, e1, alpha, i1, 0f);
                q(vc, m, rgb, e0, alpha, f0, 0f, f1, 0f, e1, alpha);
            }
        }
    }

    private static void som(SoundEvent evento, Vec3 p, float vol, float tom) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (evento == null || mc.f_91073_ == null) return;
            // The sound plays as HOSTILE at the given point, using the world's random source.
            mc.m_91106_().m_120367_(new SimpleSoundInstance(evento, SoundSource.HOSTILE, vol, tom, mc.f_91073_.f_46441_, p.f_82479_, p.f_82480_, p.f_82481_));
        } catch (RuntimeException ignorado) {
            // falha ao tocar o som é ignorada: a chegada segue sem som
        }
    }

    /** Ao sair do mundo, descarta chegadas pendentes e ativas. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing ATIVAS also stops any hiding that is still in effect.
        PENDENTES.clear(); ATIVAS.clear();
    }

    // ── introspecção ─────────────────────────────────────────────────────────

    public static int[] ativas() { return ATIVAS.keySet().stream().mapToInt(Integer::intValue).toArray(); }

    public static String debug() {
        return "chegadas=" + ATIVAS.size() + " pendentes=" + PENDENTES.size();
    }
}
