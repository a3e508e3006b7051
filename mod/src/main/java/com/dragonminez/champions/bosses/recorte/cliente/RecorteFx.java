/*
 * Receives boss effect and scenery messages, turns each "recorte_" effect into a timed Fx entry or
 * hands it to RecorteSombra or RecorteCorpoFino, and draws the live entries after particles each
 * frame. Drawing happens in two batches on one texture: glowing ribbons first (plane, slash,
 * shadow, sky line), then textured paper cards (loose paper, garlands, flying dolls, falling
 * strips). The UV rectangles for both batches are read from the boss geometry JSON on the first
 * frame that has something to draw. If that read fails, nothing is drawn. All state is static; a
 * "limpar" scenery message or logging out clears it. Effects expire by age measured on a local
 * millisecond clock.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossCenarioVisao;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.executor.anim.CenaPonte;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * Efectos de cliente del Recorte: el plano y el tajo dibujados como fitas brillantes, papel suelto,
 * guirnaldas y muñecos volando, y las tiras cayendo del cielo. La sombra se dibuja en {@link RecorteSombra}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RecorteFx {
    private RecorteFx() {
    }

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/recorte/recorte.png");
    /**
     * RGB triples in the 0..1 range, passed straight to vert as vertex colour.
     */
    private static final float[] AMBAR = {1.00f, 0.71f, 0.278f};
    private static final float[] FRIO = {0.61f, 0.784f, 1.00f};
    private static final float[] CLARO = {0.886f, 0.855f, 1.00f};
    private static final float[] BRANCO = {1.00f, 1.00f, 1.00f};
    /**
     * Upper bound on cards per loose-paper effect; that effect's raio is used as the card count
     * and is clamped to 1..256.
     */
    private static final int QUADRO_PAPEL = 256;

    /**
     * One live effect. The final fields are copied from the message. The mutable fields are filled
     * per type from the extra string. inicio uses the local clock, not the message's inicioMs.
     */
    private static final class Fx {
        final String tipo;
        final double x;
        final double y;
        final double z;
        final float raio;
        final float forca;
        final long inicio;
        final long durMs;
        final String extra;
        double dx;
        double dz;
        /**
         * -1 means no target; inteiro also returns -1 on unparsable text, so bad input behaves as
         * "no target".
         */
        int alvo = -1;
        double larg;
        long seguirMs;
        long perfeitaMs;
        /**
         * Seed for the hashed scatter, so two bursts at the same spot differ; it takes the low 16
         * bits of inicioMs, e.g. 0x12345 gives 0x2345.
         */
        int semente;
        double[][] pontos;

        Fx(BossFxVisao v, long agora) {
            this.tipo = v.fx;
            this.x = v.x;
            this.y = v.y;
            this.z = v.z;
            this.raio = v.raio;
            this.forca = v.forca;
            this.inicio = agora;
            this.durMs = v.duracaoMs;
            this.extra = v.extra == null ? "" : v.extra;
            this.semente = (int) (v.inicioMs & 0xFFFFL);
        }
    }

    /**
     * Effects still being drawn. aoFx adds and replaces entries; render removes them once they are
     * older than their duration.
     */
    private static final List<Fx> ATIVOS = new ArrayList<>();
    private static boolean ceu;
    private static boolean tiras;
    /**
     * Last sky-line anchor. An anchor with X and Z both 0 is treated as "none seen yet".
     */
    private static double ceuX;
    private static double ceuY;
    private static double ceuZ;

    /**
     * Derived from nanoTime, so it only moves forward; only differences between two readings are
     * meaningful.
     */
    private static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    static {
        // Runs when the class loads and registers the two handlers with BossesCliente under keys 3
        // and 6.
        BossesCliente.aoReceber(3, RecorteFx::aoFx);
        BossesCliente.aoReceber(6, RecorteFx::aoCenario);
    }

    /**
     * Does not reset the sky-line anchor, so the sky line can reappear at the old anchor until
     * saiu clears it.
     */
    private static void limpar() {
        ATIVOS.clear();
        ceu = false;
        tiras = false;
        RecorteSombra.limpar();
        RecorteCorpoFino.limpar();
    }

    private static void aoFx(String s) {
        // A cheap substring test skips the JSON parse for messages meant for other bosses.
        if (s == null || !s.contains("recorte_")) return;
        BossFxVisao v = BossesRede.ler(s, BossFxVisao.class);
        if (v == null || v.fx == null || !v.fx.startsWith("recorte_")) return;
        Fx fx = new Fx(v, agora());
        if ("recorte_plano".equals(v.fx)) {
            // Expected form is "alvo;larg;seguirMs;perfeitaMs", e.g. "42;3;800;150". With fewer
            // than four fields the defaults stay: no target and no follow window.
            String[] p = fx.extra.split(";");
            if (p.length >= 4) {
                fx.alvo = inteiro(p[0]);
                fx.larg = numero(p[1]);
                fx.seguirMs = (long) numero(p[2]);
                fx.perfeitaMs = (long) numero(p[3]);
            }
            // Only one plane exists at a time; a new plane replaces the previous one.
            ATIVOS.removeIf(o -> o.tipo.equals(fx.tipo));
        } else if ("recorte_talho".equals(v.fx)) {
            // Expected form is "dx;dz", the slash direction. Unparsable values become 0.
            String[] p = fx.extra.split(";");
            if (p.length >= 2) {
                fx.dx = numero(p[0]);
                fx.dz = numero(p[1]);
            }
            // A slash ends any active plane, since the plane is the lead-up to it.
            ATIVOS.removeIf(o -> o.tipo.equals("recorte_plano"));
        } else if ("recorte_guirlanda".equals(v.fx)) {
            fx.alvo = inteiro(fx.extra);
        } else if ("recorte_recortado".equals(v.fx)) {
            // La entidad indicada queda prendida al cuerpo fino durante la duración del efecto.
            int obj = inteiro(fx.extra);
            if (obj >= 0) RecorteCorpoFino.prender(obj, v.duracaoMs);
            // These types and the two below return early and never enter ATIVOS; their state lives
            // in the other classes.
            return;
        } else if ("recorte_solto".equals(v.fx)) {
            // Suelta la entidad del cuerpo fino.
            int obj = inteiro(fx.extra);
            if (obj >= 0) RecorteCorpoFino.soltar(obj);
            return;
        } else if ("recorte_sombra".equals(v.fx)) {
            RecorteSombra.comecar(v, fx.inicio);
            return;
        } else if ("recorte_bonecos".equals(v.fx)) {
            // Expected form is "x,y,z" entries separated by ";", one destination per flying doll.
            fx.pontos = pontos(fx.extra);
        }
        ATIVOS.add(fx);
    }

    private static void aoCenario(String s) {
        // Clear messages are let through even without "recorte_" so a general reset also reaches
        // this class.
        if (s == null || !(s.contains("recorte_") || s.contains("\"limpar\":true"))) return;
        BossCenarioVisao v = BossesRede.ler(s, BossCenarioVisao.class);
        if (v == null) return;
        // limpar takes precedence; the message's peca is ignored when it is set.
        if (v.limpar) {
            limpar();
            return;
        }
        // estado above 0 switches the piece on, and 0 or below switches it off. Unknown pieces are
        // ignored.
        if ("recorte_ceu".equals(v.peca)) ceu = v.estado > 0;
        else if ("recorte_tiras".equals(v.peca)) tiras = v.estado > 0;
    }

    private static double[][] pontos(String s) {
        // Empty text gives zero points. An entry with fewer than three parts becomes (0,0,0); e.g.
        // "1,2,3;4,5" gives [[1,2,3],[0,0,0]].
        String[] p = s.isEmpty() ? new String[0] : s.split(";");
        double[][] r = new double[p.length][];
        for (int i = 0; i < p.length; i++) {
            String[] c = p[i].split(",");
            r[i] = c.length < 3 ? new double[3]
                    : new double[]{numero(c[0]), numero(c[1]), numero(c[2])};
        }
        return r;
    }

    /**
     * Surrounding spaces are tolerated; any other bad text yields -1, which callers read as "no
     * entity".
     */
    private static int inteiro(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Bad text yields 0, so a malformed direction or time simply counts as zero.
     */
    private static double numero(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Also forgets the sky anchor so the line does not reappear at the previous world's
        // position. ceuY needs no reset because only X and Z are checked.
        limpar();
        ceuZ = ceuX = 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent evento) {
        // Draws once per frame, at the AFTER_PARTICLES stage only.
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns early when there is nothing to draw, which also skips the UV load and the fog
        // change.
        if (ATIVOS.isEmpty() && !ceu && !tiras && !RecorteSombra.ativa()) return;
        // Nada se dibuja mientras la escena oculta al boss.
        if (CenaPonte.bossOculto()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // uvLidos is set before reading, so a failed read is never retried; a null uvFio then
        // disables all drawing.
        if (!uvLidos) lerUvs(mc);
        if (uvFio == null) return;
        long agora = agora();
        Vec3 cam = evento.getCamera().m_90583_();
        PoseStack ps = evento.getPoseStack();
        ps.m_85836_();
        // Vertices are given in world coordinates, so the stack is shifted by -camera; fita still
        // uses cam separately, only to orient ribbons.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f p = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        // La niebla se aleja solo mientras se dibujan los efectos.
        float nF0 = RenderSystem.getShaderFogStart();
        float nF1 = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Math.max(nF0, 400f));
        RenderSystem.setShaderFogEnd(Math.max(nF1, 1200f));
        try {

            // Two render types share the texture. The ribbon batch is ended before the paper
            // buffer is requested, so the two are flushed in that order.
            RenderType fio = RenderType.m_234338_(TEX);
            RenderType papel = RenderType.m_110458_(TEX);

            VertexConsumer fiosVc = buf.m_6299_(fio);
            RecorteSombra.desenhar(fiosVc, p, n, uvFio, agora);
            for (Iterator<Fx> it = ATIVOS.iterator(); it.hasNext(); ) {
                Fx fx = it.next();
                long idade = agora - fx.inicio;
                // Every effect lives at least 200 ms, so a zero duration still flashes briefly.
                // Expiry happens only in this first loop, including for paper types that are drawn
                // later.
                if (idade >= Math.max(fx.durMs, 200)) {
                    it.remove();
                    continue;
                }
                float t = idade / 1000f;
                if ("recorte_plano".equals(fx.tipo)) plano(fiosVc, p, n, cam, mc, fx, idade);
                else if ("recorte_talho".equals(fx.tipo)) talho(fiosVc, p, n, cam, fx, t);
            }
            if (ceu) linhaCeu(fiosVc, p, n, cam, mc);
            buf.m_109912_(fio);

            VertexConsumer papelVc = buf.m_6299_(papel);
            for (Fx fx : ATIVOS) {
                float t = (agora - fx.inicio) / 1000f;
                if ("recorte_papel".equals(fx.tipo) || "recorte_peca".equals(fx.tipo))
                    papelSolto(papelVc, p, n, cam, fx, t);
                else if ("recorte_guirlanda".equals(fx.tipo))
                    guirlanda(papelVc, p, n, cam, mc, fx, t);
                else if ("recorte_bonecos".equals(fx.tipo)) bonecosVoando(papelVc, p, n, cam, fx, t);
            }
            // Uses the absolute clock rather than an effect age, so the strips keep a steady phase
            // across toggles.
            if (tiras) tirasDoCeu(papelVc, p, n, cam, agora / 1000f);
            buf.m_109912_(papel);
        } finally {
            RenderSystem.setShaderFogStart(nF0);
            RenderSystem.setShaderFogEnd(nF1);
            ps.m_85849_();
        }
    }

    /**
     * Plano ámbar que avanza desde el origen hacia el objetivo; mientras sigue al objetivo la
     * dirección se recalcula. En la ventana final ("perfeita") los bordes pasan a blanco.
     */
    private static void plano(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Minecraft mc, Fx fx, long idade) {
        // The direction is re-aimed at the target each frame during the follow window, or until a
        // first direction exists; after that it stays frozen. With no target and no direction,
        // nothing is drawn.
        if (idade <= fx.seguirMs || (fx.dx == 0 && fx.dz == 0)) {
            Entity alvo = fx.alvo >= 0 ? mc.f_91073_.m_6815_(fx.alvo) : null;
            if (alvo != null) {
                double ax = alvo.m_20185_() - fx.x;
                double az = alvo.m_20189_() - fx.z;
                double dist = Math.sqrt(ax * ax + az * az);
                if (dist > 0.001) {
                    fx.dx = ax / dist;
                    fx.dz = az / dist;
                }
            }
        }
        if (fx.dx == 0 && fx.dz == 0) return;
        // Fraction of the lifetime elapsed, capped at 1; the max with 1 avoids division by zero.
        float prog = Math.min(1f, (float) idade / Math.max(1L, fx.durMs));
        float raio = fx.raio;
        float altura = fx.forca * 1.0f;
        // True once the remaining time fits in the perfect window; e.g. durMs 2000 and perfeitaMs
        // 300 turn white from 1700 ms.
        boolean perfeita = fx.durMs - idade <= fx.perfeitaMs;
        float[] cor = perfeita ? BRANCO : AMBAR;
        // The panel starts 40% of raio out, capped at 62, and its front grows from there to raio;
        // e.g. raio 100 and prog 0.5 give ini 40 and frente 70.
        double ini = Math.min(62.0, raio * 0.4);
        double x0 = fx.x + fx.dx * ini;
        double z0 = fx.z + fx.dz * ini;
        double x1 = fx.x + fx.dx * raio;
        double z1 = fx.z + fx.dz * raio;
        double frente = ini + (raio - ini) * prog;
        double xf = fx.x + fx.dx * frente;
        double zf = fx.z + fx.dz * frente;
        double yBase = fx.y + 1.0;
        double yTopo = fx.y + 1.0 + altura;
        // A faint full-length panel, then a brighter one only up to the moving front.
        quadMundo(b, p, n, cam, x0, yBase, z0, x1, yTopo, z1, AMBAR, 0.071499996f);
        quadMundo(b, p, n, cam, x0, yBase, z0, xf, yTopo, zf, AMBAR, 0.165f);
        float brilho = perfeita ? 1f : 0.75f;
        float grossura = perfeita ? 0.5f : 0.28f;
        // Top edge, far-end post, and a thicker post at the moving front.
        fita(b, p, n, cam, new double[][]{{x0, yTopo, z0}, {x1, yTopo, z1}}, grossura, cor, brilho * 0.8f);
        fita(b, p, n, cam, new double[][]{{x1, yBase, z1}, {x1, yTopo, z1}}, grossura, cor, brilho * 0.8f);
        fita(b, p, n, cam, new double[][]{{xf, yBase, zf}, {xf, yTopo, zf}}, grossura * 1.4f, cor, 0.55f);
    }

    /**
     * Tajo frío: un corte a ras de suelo y otra fita más clara que baja en diagonal,
     * con un destello inicial y fundido al final.
     */
    private static void talho(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Fx fx, float t) {
        float dur = fx.durMs / 1000f;
        // Fundido final suave.
        float kFim = 1f - liso(dur * 0.20f, dur, t);
        // The flash starts at 2.8 and decays toward 0.6; at t = 0.12 s it is about 1.41.
        float gm = 0.6f + 2.2f * (float) Math.exp(-t / 0.12f);
        // Points along the slash direction: the ground cut sits 1 block up, while the second
        // ribbon descends from 62 to 1.5 blocks.
        double[][] corte = {ponto(fx, 60, 1), ponto(fx, 112, 1), ponto(fx, 164, 1)};
        double[][] brotes = {ponto(fx, 54, 62), ponto(fx, 98, 34), ponto(fx, 148, 1.5)};
        fitaDupla(b, p, n, cam, corte, gm * 0.7f, FRIO, kFim);
        fitaDupla(b, p, n, cam, brotes, gm * 0.55f, CLARO, kFim * 0.9f);
    }

    /** Punto del tajo a {@code dist} bloques del origen y {@code alt} sobre él. */
    private static double[] ponto(Fx fx, double dist, double alt) {
        return new double[]{fx.x + fx.dx * dist, fx.y + alt, fx.z + fx.dz * dist};
    }

    /** Línea brillante en el cielo, anclada al último cuerpo del Recorte visto. */
    private static void linhaCeu(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Minecraft mc) {
        // The anchor follows a loaded body entity. Otherwise the last anchor is kept, and if none
        // has ever been seen the line is skipped.
        RecorteCorpoEntity fantasma = corpoPerto(mc);
        if (fantasma != null) {
            ceuX = fantasma.m_20185_();
            ceuY = fantasma.m_20186_();
            ceuZ = fantasma.m_20189_();
        } else if (ceuX == 0 && ceuZ == 0) return;
        double[][] brilho = {{ceuX + 160, ceuY + 240, ceuZ - 300}, {ceuX + 40, ceuY + 150, ceuZ - 270},
                {ceuX - 90, ceuY + 70, ceuZ - 240}};
        fitaDupla(b, p, n, cam, brilho, 0.5f, FRIO, 0.55f);
    }

    /**
     * Returns the first matching entity in the level's iteration order; no distance is compared.
     */
    private static RecorteCorpoEntity corpoPerto(Minecraft mc) {
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof RecorteCorpoEntity c) return c;
        }
        return null;
    }

    /* ===================================================== papel ===================================================== */

    private static void papelSolto(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Fx fx, float t) {
        // Outward spread easing toward 1/1.2 of the radius, e.g. t = 1 gives about 0.58. A 3t²
        // drop is subtracted from height below.
        float k = (1f - (float) Math.exp(-1.2f * t)) / 1.2f;
        // forca is clamped to 0.05..1 as a size scale for both spread and card size.
        int qtd = Math.min(QUADRO_PAPEL, Math.max(1, (int) fx.raio));
        for (int i = 0; i < qtd; i++) {
            float escala = Math.max(0.05f, Math.min(1f, fx.forca));
            // The hash depends only on index and seed, so each card keeps the same direction every
            // frame without stored state.
            float ang = hsh(i, 10 + fx.semente) * 6.283f;
            float al = hsh(i, 11 + fx.semente) * 3.14f;
            float raio = (12f + 34f * hsh(i, 12 + fx.semente)) * escala;
            double px = fx.x + Math.cos(ang) * Math.sin(al) * raio * k;
            double py = fx.y + Math.cos(al) * raio * k - 3.0f * t * t;
            double pz = fx.z + Math.sin(ang) * Math.sin(al) * raio * k;
            // Every seventh card uses the doll picture and the rest use the strip.
            float[] uv = (i % 7 == 0) ? uvBoneco : uvTira;
            float tam = (2.0f + 3.4f * hsh(i, 5)) * Math.max(0.25f, escala);
            carta(b, p, n, cam, uv, px, py, pz, t * (3.0f + 5.0f * hsh(i, 4)) + i, tam);
        }
    }

    /**
     * Twelve doll cards fly into a ring of radius raio around the target, or around the origin
     * when the target is gone; the ring turns 0.6 rad/s. Each card starts from an offset around
     * the body entity, if one is loaded.
     */
    private static void guirlanda(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Minecraft mc, Fx fx, float t) {
        Entity alvo = fx.alvo >= 0 ? mc.f_91073_.m_6815_(fx.alvo) : null;
        RecorteCorpoEntity fantasma = corpoPerto(mc);
        double cx = alvo == null ? fx.x : alvo.m_20185_();
        double cz = alvo == null ? fx.z : alvo.m_20189_();
        int qtd = 12;
        // Flight time is the duration minus 1.5 s, at least 0.2 s; e.g. 4000 ms gives 2.5 s. Cards
        // start 0.05 s apart.
        float dur = Math.max(0.2f, fx.durMs / 1000f - 1.5f);
        for (int i = 0; i < qtd; i++) {
            float ang = i / (float) qtd * 6.283f + t * 0.6f;
            // The card size goes from 9 at launch to 1.6 on arrival.
            float k = eout((t - i * 0.05f) / dur);
            if (k <= 0) continue;
            double gx = cx + Math.cos(ang) * fx.raio;
            double gy = fx.y + 0.85 + Math.sin(ang * 3 + t * 2) * 0.15;
            double gz = cz + Math.sin(ang) * fx.raio;
            double ox = fantasma == null ? gx : fantasma.m_20185_() + 40 - i * 2;
            double oy = fantasma == null ? gy : fantasma.m_20186_() + 8 - i;
            double oz = fantasma == null ? gz : fantasma.m_20189_() + 6 + i;
            carta(b, p, n, cam, uvBoneco,
                    ox + (gx - ox) * k, oy + (gy - oy) * k, oz + (gz - oz) * k,
                    -ang + 1.57f, 9.0f + -7.4f * k);
        }
    }

    private static void bonecosVoando(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, Fx fx, float t) {
        if (fx.pontos == null) return;
        // Flight time leaves 60 ms per point so the staggered last card lands before expiry; e.g.
        // 3000 ms and 10 points give 2.4 s, and the last card ends at 2.94 s.
        float dur = Math.max(0.2f, (fx.durMs - fx.pontos.length * 60f) / 1000f);
        for (int i = 0; i < fx.pontos.length; i++) {
            float k = eout((t - i * 0.06f) / dur);
            // Cards not yet launched, or already landed, are hidden.
            if (k <= 0 || k >= 1) continue;
            double[] alvo = fx.pontos[i];
            double px = fx.x + (alvo[0] - fx.x) * k;
            // A sine bump adds up to 6 blocks of arc midway; the 0.87 lifts the landing point.
            double py = fx.y + (alvo[1] + 0.87 - fx.y) * k + Math.sin(k * Math.PI) * 6.0;
            double pz = fx.z + (alvo[2] - fx.z) * k;
            carta(b, p, n, cam, UV_BONECOS[i % UV_BONECOS.length], px, py, pz,
                    -i * 0.5f + t * 2.0f, 9.0f + -7.45f * k);
        }
    }

    /**
     * 48 strips inside a 90 by 90 area centred on the camera, so they always surround the viewer.
     * Each falls from 42 blocks above to 28 below over its own 16..22 s cycle, and the modulo
     * wraps it back to the top.
     */
    private static void tirasDoCeu(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, float t) {
        for (int i = 0; i < 48; i++) {
            float ciclo = 16f + 6f * hsh(i, 1);
            float caida = (t + hsh(i, 2) * ciclo) % ciclo;
            double tx = cam.f_82479_ + (hsh(i, 3) - 0.5) * 90 + Math.sin(t * 0.3 + i) * 1.5;
            double ty = cam.f_82480_ + 42 - (caida / ciclo) * 70;
            double tz = cam.f_82481_ + (hsh(i, 4) - 0.5) * 90 + Math.cos(t * 0.27 + i) * 1.5;
            carta(b, p, n, cam, uvTira, tx, ty, tz, t * (0.6f + hsh(i, 5)) + i, 1.6f + 2.2f * hsh(i, 6));
        }
    }

    /* ===================================================== primitivas ===================================================== */

    /**
     * Fita con halo: una pasada ancha y tenue y, encima, otra fina con el color aclarado.
     */
    private static void fitaDupla(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, double[][] no,
                                  float grossura, float[] cor, float a) {
        // Nearly invisible ribbons are skipped. The halo is five times wider at a quarter of the
        // alpha, and the core colour is halfway to white; FRIO becomes about (0.805, 0.892, 1).
        if (a <= 0.003f) return;
        fita(b, p, n, cam, no, grossura * 5f, cor, a * 0.25f);
        fita(b, p, n, cam, no, grossura,
                new float[]{Math.min(1f, cor[0] * 0.5f + 0.5f),
                        Math.min(1f, cor[1] * 0.5f + 0.5f),
                        Math.min(1f, cor[2] * 0.5f + 0.5f)}, a);
    }

    /**
     * Each segment becomes a quad widened along the cross product of its direction and the
     * camera-to-midpoint vector, so it faces the camera around its own axis.
     */
    private static void fita(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, double[][] no,
                             float grossura, float[] cor, float a) {
        for (int i = 0; i + 1 < no.length; i++) {
            double[] q = no[i];
            double[] r = no[i + 1];
            double sx = r[0] - q[0];
            double sy = r[1] - q[1];
            double sz = r[2] - q[2];
            double meioX = (q[0] + r[0]) / 2.0 - cam.f_82479_;
            double meioY = (q[1] + r[1]) / 2.0 - cam.f_82480_;
            double meioZ = (q[2] + r[2]) / 2.0 - cam.f_82481_;
            double px = sy * meioZ - sz * meioY;
            double py = sz * meioX - sx * meioZ;
            double pz = sx * meioY - sy * meioX;
            double l = Math.sqrt(px * px + py * py + pz * pz);
            // When the camera lies on the segment's line the cross product vanishes, and that
            // segment is skipped.
            if (l < 1e-6) continue;
            double w = grossura / 2.0f / l;
            px *= w;
            py *= w;
            pz *= w;
            // In polylines of three or more points the outermost ends fade to alpha 0, giving
            // tapered tips.
            float aQ = i == 0 ? 0f : a;
            float aR = i + 2 == no.length ? 0f : a;
            // Con solo dos puntos ambos extremos quedan opacos.
            if (no.length == 2) {
                aQ = a;
                aR = a;
            }
            vert(b, p, n, cam, q[0] - px, q[1] - py, q[2] - pz, cor, aQ, uvFio[0], uvFio[1]);
            vert(b, p, n, cam, q[0] + px, q[1] + py, q[2] + pz, cor, aQ, uvFio[2], uvFio[1]);
            vert(b, p, n, cam, r[0] + px, r[1] + py, r[2] + pz, cor, aR, uvFio[2], uvFio[3]);
            vert(b, p, n, cam, r[0] - px, r[1] - py, r[2] - pz, cor, aR, uvFio[0], uvFio[3]);
        }
    }

    /**
     * Vertical panel between heights y1 and y2 from (x1,z1) to (x2,z2). The last four vertices
     * repeat the first four in reverse, so the back face is drawn too.
     */
    private static void quadMundo(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam,
                                  double x1, double y1, double z1, double x2, double y2, double z2,
                                  float[] cor, float a) {
        vert(b, p, n, cam, x1, y1, z1, cor, a, uvFio[0], uvFio[1]);
        vert(b, p, n, cam, x1, y2, z1, cor, a, uvFio[2], uvFio[1]);
        vert(b, p, n, cam, x2, y2, z2, cor, a, uvFio[2], uvFio[3]);
        vert(b, p, n, cam, x2, y1, z2, cor, a, uvFio[0], uvFio[3]);
        vert(b, p, n, cam, x2, y1, z2, cor, a, uvFio[0], uvFio[3]);
        vert(b, p, n, cam, x2, y2, z2, cor, a, uvFio[2], uvFio[3]);
        vert(b, p, n, cam, x1, y2, z1, cor, a, uvFio[2], uvFio[1]);
        vert(b, p, n, cam, x1, y1, z1, cor, a, uvFio[0], uvFio[1]);
    }

    /**
     * Upright card centred on x,y,z, turned by giro radians around the vertical axis. Its width is
     * h and its height is h times the stored aspect ratio. The vertex colour is always white and
     * opaque, so any transparency comes from the texture; a null UV draws nothing.
     */
    private static void carta(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam, float[] uv,
                              double x, double y, double z, float giro, float h) {
        if (uv == null) return;
        double ox = Math.cos(giro) * h * 0.5;
        double oz = Math.sin(giro) * h * 0.5;
        double oy = h * uv[4] * 0.5;
        double x1 = x - ox, x2 = x + ox, z1 = z - oz, z2 = z + oz;
        double y1 = y - oy, y2 = y + oy;
        float[] branco = {1f, 1f, 1f};
        vert(b, p, n, cam, x1, y1, z1, branco, 1f, uv[0], uv[3]);
        vert(b, p, n, cam, x1, y2, z1, branco, 1f, uv[0], uv[1]);
        vert(b, p, n, cam, x2, y2, z2, branco, 1f, uv[2], uv[1]);
        vert(b, p, n, cam, x2, y1, z2, branco, 1f, uv[2], uv[3]);
    }

    private static void vert(VertexConsumer b, Matrix4f p, Matrix3f n, Vec3 cam,
                             double wx, double wy, double wz, float[] cor, float a, float u, float v) {
        // Every vertex gets the same overlay, the same fixed light value and an upward normal.
        b.m_252986_(p, (float) wx, (float) wy, (float) wz)
                .m_85950_(cor[0], cor[1], cor[2], a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(n, 0f, 1f, 0f)
                .m_5752_();
    }

    /**
     * Smoothstep from a to b; the 1e-4 floor avoids division by zero. For example a = 0.4, b = 2
     * and x = 1.2 give 0.5.
     */
    private static float liso(float a, float b, float x) {
        float t = Math.max(0f, Math.min(1f, (x - a) / Math.max(1e-4f, b - a)));
        return t * t * (3f - 2f * t);
    }

    /**
     * Cubic ease-out clamped to 0..1; e.g. 0.5 gives 0.875.
     */
    private static float eout(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Returns the fractional part, so the value is in [0,1) and always the same for the same pair.
     */
    private static float hsh(int i, int s) {
        double v = Math.sin(i * 127.1 + s * 311.7) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /**
     * Each UV array holds u0, v0, u1, v1 and the height-to-width ratio. It is null when the bone
     * was not found, and carta skips null.
     */
    private static float[] uvFio;
    private static float[] uvBoneco;
    private static float[] uvTira;
    private static final float[][] UV_BONECOS = new float[3][];
    private static boolean uvLidos;

    private static void lerUvs(Minecraft mc) {
        // Fields assigned before an error keep their values; later ones stay null.
        uvLidos = true;
        ResourceLocation geo = ResourceLocation.fromNamespaceAndPath("dragonminez",
                "geo/entity/recorte/recorte.geo.json");
        // Reads the first geometry entry and its texture size, then one rectangle per needed bone.
        try (InputStreamReader r = new InputStreamReader(mc.m_91098_().m_215595_(geo),
                StandardCharsets.UTF_8)) {
            JsonObject raiz = JsonParser.parseReader(r).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            float texW = raiz.getAsJsonObject("description").get("texture_width").getAsFloat();
            float texH = raiz.getAsJsonObject("description").get("texture_height").getAsFloat();
            uvFio = uvDe(raiz, "corpo", texW, texH);
            uvBoneco = uvDe(raiz, "boneco_d_0", texW, texH);
            uvTira = uvDe(raiz, "tira_0_3", texW, texH);
            for (int i = 0; i < UV_BONECOS.length; i++)
                UV_BONECOS[i] = uvDe(raiz, "boneco_d_" + i, texW, texH);
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[Bosses] recorte: geo ilegível, sem efeitos: {}", e.toString());
        }
    }

    /**
     * Uses the first bone with this name that has cubes, and that bone's first cube's north face.
     * Returns null if no such bone exists.
     */
    private static float[] uvDe(JsonObject raiz, String osso, float texW, float texH) {
        for (JsonElement ossoEl : raiz.getAsJsonArray("bones")) {
            JsonObject b = ossoEl.getAsJsonObject();
            if (!osso.equals(b.get("name").getAsString()) || !b.has("cubes")) continue;
            JsonObject north = b.getAsJsonArray("cubes").get(0).getAsJsonObject()
                    .getAsJsonObject("uv").getAsJsonObject("north");
            JsonArray at = north.getAsJsonArray("uv");
            JsonArray tam = north.getAsJsonArray("uv_size");
            float u0 = at.get(0).getAsFloat();
            float v0 = at.get(1).getAsFloat();
            float w = tam.get(0).getAsFloat();
            float h = tam.get(1).getAsFloat();
            // The coordinates are inset by half a pixel so neighbouring texels do not bleed in;
            // e.g. u0 10, w 4 and texW 64 span 10.5/64 to 13.5/64.
            return new float[]{
                    (u0 + 0.5f) / texW, (v0 + 0.5f) / texH,
                    (u0 + w - 0.5f) / texW, (v0 + h - 0.5f) / texH,
                    h / Math.max(1f, w)   // alto/ancho de la placa original
            };
        }
        return null;
    }
}
