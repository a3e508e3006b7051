package com.dragonminez.champions.fauna.espaco.cliente;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Imagem plana do longe. Cada especie e renderizada UMA vez num alvo de cor, em grade de
 * 8 guinadas x 3 alturas; cada corpo visivel ao longe vira um quadrado texturizado com a celula do
 * angulo certo vista do olho. Imagens sem uso por 5 minutos sao soltas.
 */
public final class FaunaImpostores {

    /**
     * Each column covers 360/8 = 45 degrees of yaw around the body's front. This count sets the
     * atlas width, the column rounding in celula and the u coordinates in quadrado.
     */
    static final int GUINADAS = 8;
    /**
     * Must match the length of PITCH. The 17.5-degree cut in celula sits halfway between the grid
     * pitches 35 and 0.
     */
    static final int ALTURAS = 3;

    private FaunaImpostores() {}

    /** Pitches da grade, de cima (0) a baixo (2). */
    static final float[] PITCH = {35f, 0f, -35f};

    /** Um atlas: GUINADAS x ALTURAS celulas quadradas num alvo de cor. Coluna 0 = guinada 0 (a frente). */
    static final class Atlas {
        final TextureTarget alvo;
        final int cel;
        /** Semi-largura do quadro no mundo, em blocos (escala 1). */
        final float meia;
        long usadoEm;
        Atlas(TextureTarget alvo, int cel, float meia) { this.alvo = alvo; this.cel = cel; this.meia = meia; }
    }

    /**
     * An entry exists only after a successful generation, so pedir and pronto treat presence as
     * "ready".
     */
    private static final Map<String, Atlas> ATLAS = new HashMap<>();
    /** FIFO das especies a gerar. */
    private static final Deque<String> PEDIDOS = new ArrayDeque<>();
    /**
     * Created on the first generation and reused by every later one.
     */
    private static BufferBuilder bufGerar;
    /** Depois de uma falha na geracao, a imagem plana fica desligada ate soltar(true). */
    private static boolean falhou;

    /** Um quadrado a desenhar: especie, posicao ja suavizada, guinada, escala e alfa. */
    record Item(String especie, double x, double y, double z, float yaw, float escala, float alfa) {}

    /** Enfileira a especie pra imagem plana se ainda nao tem. */
    static void pedir(String especie) {
        // No duplicates: a species that is already built or already queued is not queued again.
        // The contains check walks the whole queue.
        if (falhou || ATLAS.containsKey(especie) || PEDIDOS.contains(especie)) return;
        // Unknown species never enter the queue, so gerarPendente can call DesenhoEspecies.de
        // without a null check.
        if (DesenhoEspecies.de(especie) == null) return;
        PEDIDOS.addLast(especie);
    }

    /** A especie ja tem imagem plana pronta? */
    static boolean pronto(String especie) { return ATLAS.containsKey(especie); }

    /** Gera no maximo UMA imagem enfileirada. */
    static void gerarPendente() {
        // At most one atlas per call, so the rendering cost is spread over many calls.
        if (PEDIDOS.isEmpty() || falhou) return;
        String especie = PEDIDOS.pollFirst();
        try {
            // Sem duracao do clipe ainda: recoloca no fim da fila e tenta depois.
            if (FaunaCorpos.duracaoTiques(especie, DesenhoEspecies.de(especie).clipeVivo()) <= 0) {
                // The species goes to the tail so species queued behind it are not held up.
                PEDIDOS.addLast(especie);
                return;
            }
            Atlas a = gerar(especie);
            if (a != null) ATLAS.put(especie, a);
        } catch (RuntimeException | LinkageError e) {
            // The species was already polled, and soltar(true) clears the queue when it resets the
            // flag.
            falhou = true;
            LogUtils.getLogger().warn("[fauna] imagem plana desligada: {}", e.toString());
        }
    }

    /** Semi-largura da celula no mundo, a partir da largura e altura da bbox, pra cobrir o corpo
     *  em qualquer guinada. Mesma conta na geracao e no desenho. */
    static float meiaCelula(DesenhoEspecie d) {
        float hx = d.larguraVb() * 0.5f, hy = d.alturaVb() * 0.5f;
        // hx*sqrt(2) is the half-diagonal of a square footprint. The 0.8 frames tighter than that.
        // Example: hx=2, hy=1 gives sqrt(8+1) = 3, then 2.4 after the 0.8.
        return (float) Math.sqrt(hx * hx * 2f + hy * hy) * 0.8f;
    }

    /** Renderiza a grade 8x3 num alvo de cor de 64px por celula (128 se o raio passa de 20).
     *  Restaura o estado de render no fim. */
    private static Atlas gerar(String especie) {
        DesenhoEspecie d = DesenhoEspecies.de(especie);
        Minecraft mc = Minecraft.m_91087_();
        // A 128px cell gives a 1024x384 target; a 64px cell gives 512x192.
        int cel = d.raio() > 20f ? 128 : 64;
        float meia = meiaCelula(d);
        TextureTarget alvo = new TextureTarget(cel * GUINADAS, cel * ALTURAS, true, Minecraft.f_91002_);
        alvo.m_83931_(0f, 0f, 0f, 0f); // transparente: borda do quadro nao ganha fundo
        alvo.m_83954_(Minecraft.f_91002_);
        alvo.m_83936_(GL11.GL_LINEAR); // filtro linear

        // Projection, sorting and model-view are saved so the finally block restores them even if
        // drawing throws.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntes = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_(); // identidade
        RenderSystem.applyModelViewMatrix();
        // The renderer tint is shared state; it is swapped below and put back in finally.
        float[] tintaAntes = FaunaCorpos.RENDERER.tinta;
        try {
            // The ortho depth span of 4*meia+64 on each side keeps the rotated model from being
            // cut in depth.
            alvo.m_83947_(true); // ativa o FBO
            // ortografica que cobre a celula inteira (|x|,|y| <= meia)
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(-meia, meia, -meia, meia, -4f * meia - 64f, 4f * meia + 64f),
                    VertexSorting.f_276633_);
            Lighting.m_84931_(); // luz fixa de item
            FaunaCorpos.RENDERER.tinta = new float[] {1f, 1f, 1f}; // tinta neutra: a tinta entra no quadrado
            FaunaCorpos.Corpo corpo = new FaunaCorpos.Corpo(especie);
            // A fixed time, so every cell shows the same pose.
            corpo.tempo = 1.0;
            corpo.prepararTique();
            if (bufGerar == null) bufGerar = new BufferBuilder(1 << 18);
            MultiBufferSource.BufferSource buf = MultiBufferSource.m_109898_(bufGerar);
            for (int linha = 0; linha < ALTURAS; linha++) {
                for (int col = 0; col < GUINADAS; col++) {
                    // Viewport y counts from the bottom, so row 0 (pitch 35) lands in the top
                    // strip at y = 2*cel. That is why quadrado flips v.
                    RenderSystem.viewport(col * cel, (ALTURAS - 1 - linha) * cel, cel, cel);
                    // Example: col 2 gives 90 degrees.
                    float alfa = col * 360f / GUINADAS;
                    float phi = PITCH[linha];
                    PoseStack ps = new PoseStack();
                    // centro da bbox girado fica na origem da celula
                    Vector3f c = centroGirado(d, alfa, phi, 0f);
                    // The translation is pushed first, so it reaches the vertices after both
                    // rotations. It subtracts a centre rotated by the same alfa and phi.
                    ps.m_252880_(-c.x, -c.y, -c.z);
                    ps.m_252781_(Axis.f_252529_.m_252977_(phi)); // X: pitch da camera
                    ps.m_252781_(Axis.f_252436_.m_252977_(-alfa)); // Y: guinada
                    FaunaCorpos.desenhar(ps, corpo, buf);
                    // Flushed per cell because the viewport changes before the next cell.
                    buf.m_109911_();
                }
            }
        } catch (Throwable t) {
            alvo.m_83930_();
            throw t;
        } finally {
            FaunaCorpos.RENDERER.tinta = tintaAntes;
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
            mc.m_91385_().m_83947_(true);
        }
        return new Atlas(alvo, cel, meia);
    }

    /** Centro da bbox girado pela guinada do corpo e pela guinada/pitch da celula — o mesmo calculo
     *  na geracao e no desenho. */
    static Vector3f centroGirado(DesenhoEspecie d, float alfa, float phi, float yawCorpo) {
        Vector3f c = new Vector3f(d.centroVb()[0], d.centroVb()[1], d.centroVb()[2]);
        // The rotation order must stay the same for generation and drawing: body yaw as 180 -
        // yawCorpo, then cell yaw, then pitch.
        c.rotateY((float) Math.toRadians(180f - yawCorpo));
        c.rotateY((float) Math.toRadians(-alfa));
        c.rotateX((float) Math.toRadians(phi));
        return c;
    }

    /** Celula do atlas que mostra este corpo visto da camera: coluna pela guinada ao redor da
     *  frente DELE e linha pela elevacao da camera. */
    static int[] celula(double cx, double cy, double cz, double px, double py, double pz, float yawCorpo) {
        double dx = cx - px, dy = cy - py, dz = cz - pz;
        double h = Math.sqrt(dx * dx + dz * dz);
        double yr = Math.toRadians(yawCorpo);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        // (dx, dz) points from the body to the camera. atan2(cross, dot) gives the signed angle
        // from the body's front, in -180..180.
        double a = Math.toDegrees(Math.atan2(fz * dx - fx * dz, fx * dx + fz * dz)); // 0 = camera na frente
        // Example: a=100 gives 2.22, rounded to col 2. a=-100 gives -2, and floorMod turns that
        // into col 6.
        int col = Math.floorMod(Math.round((float) (a / (360.0 / GUINADAS))), GUINADAS);
        // The floor on h keeps a camera straight above or below at about plus or minus 90 degrees,
        // so it gets row 0 or row 2.
        double elev = Math.toDegrees(Math.atan2(dy, Math.max(1e-6, h)));
        int linha = elev > 17.5 ? 0 : elev < -17.5 ? 2 : 1;
        return new int[] {col, linha};
    }

    // ===== Desenho do lote =====

    /** Abre um lote por especie com o atlas dela como textura e desenha um quadrado por corpo. */
    static void desenhar(List<Item> itens, FaunaFitas.Lote lote, Vec3 cam, Matrix4f vista,
                         double porPx, Vector3f direita, Vector3f cima,
                         float far, float[] tinta, long agoraMs) {
        if (itens.isEmpty()) return;
        // Mais longe primeiro.
        List<Item> ordem = new ArrayList<>(itens);
        // Farthest first, so nearer translucent quads blend over farther ones.
        ordem.sort((a, b) -> Double.compare(dist2(b, cam), dist2(a, cam)));
        String atual = null;
        Atlas atlas = null;
        for (Item it : ordem) {
            Atlas at = ATLAS.get(it.especie());
            // The item is skipped this frame. It appears once gerarPendente has built its atlas.
            if (at == null) { pedir(it.especie()); continue; } // imagem a caminho
            at.usadoEm = agoraMs;
            // Items are sorted by distance, not species, so every change of species closes one
            // batch and opens another.
            if (!it.especie().equals(atual)) {
                // Flushes the previous batch with the previous species' atlas texture.
                if (atual != null && atlas != null)
                    lote.desenhar(null, atlas.alvo.m_83975_(), false);
                lote.comecar(vista, cam, porPx, direita, cima);
                atual = it.especie();
                atlas = at;
            }
            quadrado(lote, it, at, cam, direita, cima, far, tinta);
        }
        // The last batch is still open after the loop.
        if (atual != null && atlas != null)
            lote.desenhar(null, atlas.alvo.m_83975_(), false);
    }

    /** Um quadrado texturizado no mundo. O tamanho sai do enquadramento do atlas vezes a escala
     *  da instancia. */
    private static void quadrado(FaunaFitas.Lote lote, Item it, Atlas at, Vec3 cam,
                                 Vector3f dir, Vector3f up, float far, float[] tinta) {
        DesenhoEspecie d = DesenhoEspecies.de(it.especie());
        // celula: pelo angulo camera-instancia; guinada/escala vem do item
        int[] cl = celula(cam.f_82479_, cam.f_82480_, cam.f_82481_, it.x(), it.y(), it.z(), it.yaw());
        // Only body yaw (cell angles 0) times the instance scale, so the quad is centred on the
        // bbox centre.
        Vector3f c = centroGirado(d, 0f, 0f, it.yaw()).mul(it.escala());
        // Puxa o quadrado pra dentro do far (FaunaLod.puxar), mantendo a direcao a partir da camera.
        double px = it.x() + c.x, py = it.y() + c.y, pz = it.z() + c.z;
        double dx = px - cam.f_82479_, dy = py - cam.f_82480_, dz = pz - cam.f_82481_;
        double dd = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: far=200 gives lim=180. With dd=300, k=0.6 and the point moves to 180 along the
        // same ray.
        float k = FaunaLod.puxar((float) dd, far);
        px = cam.f_82479_ + dx * k;
        py = cam.f_82480_ + dy * k;
        pz = cam.f_82481_ + dz * k;
        // The half-size shrinks by the same k, so the quad covers the same angle from the camera.
        double h = at.meia * it.escala() * k;
        double[][] cantos = {
                {px - dir.x() * h - up.x() * h, py - dir.y() * h - up.y() * h, pz - dir.z() * h - up.z() * h},
                {px + dir.x() * h - up.x() * h, py + dir.y() * h - up.y() * h, pz + dir.z() * h - up.z() * h},
                {px + dir.x() * h + up.x() * h, py + dir.y() * h + up.y() * h, pz + dir.z() * h + up.z() * h},
                {px - dir.x() * h + up.x() * h, py - dir.y() * h + up.y() * h, pz - dir.z() * h + up.z() * h},
        };
        float u0 = cl[0] / (float) GUINADAS, u1 = (cl[0] + 1) / (float) GUINADAS;
        // linha 0 fica no alto do alvo, entao o v e invertido
        float v1 = 1f - cl[1] / (float) ALTURAS, v0 = 1f - (cl[1] + 1) / (float) ALTURAS;
        lote.quad(cantos, u0, v1, u1, v0, tinta, it.alfa());
    }

    /**
     * Squared distance, used only for ordering.
     */
    private static double dist2(Item i, Vec3 c) {
        double x = i.x() - c.f_82479_, y = i.y() - c.f_82480_, z = i.z() - c.f_82481_;
        return x * x + y * y + z * z;
    }

    // ===== Corpos externos, so como imagem plana =====

    /** Corpo posicionado de fora, desenhado so como imagem plana. Suaviza entre as atualizacoes;
     *  some se nao atualiza ha 8s. */
    static final class Externo {
        String especie;
        double x, y, z, ax, ay, az;
        float yaw, escala;
        long ms;
        boolean novo = true;
    }

    private static final Map<Object, Externo> EXTERNOS = new HashMap<>();

    static void externo(Object chave, String especie, double x, double y, double z, float yaw, float escala) {
        // The first call creates the entry. novo makes that first position a snap instead of a
        // slide from 0,0,0.
        Externo e = EXTERNOS.computeIfAbsent(chave, k -> new Externo());
        e.especie = especie;
        e.ax = x;
        e.ay = y;
        e.az = z;
        e.yaw = yaw;
        // A non-positive scale becomes 1.
        e.escala = escala <= 0f ? 1f : escala;
        e.ms = System.currentTimeMillis();
        if (e.novo) {
            e.x = x;
            e.y = y;
            e.z = z;
            e.novo = false;
        }
    }

    static void tirarExterno(Object chave) { EXTERNOS.remove(chave); }

    /** Suaviza os externos e joga os que estao no alcance da imagem na lista do lote. */
    static void externos(List<Item> out, Vec3 cam, float dt, long agoraMs, float far) {
        // Time constant 0.6s: with dt=0.6, k is about 0.63 of the gap per call.
        float k = 1f - (float) Math.exp(-dt / 0.6f);
        Iterator<Externo> it = EXTERNOS.values().iterator();
        while (it.hasNext()) {
            Externo e = it.next();
            // Dropped after 8000ms without a call to externo.
            if (agoraMs - e.ms > 8000) { it.remove(); continue; }
            e.x += (e.ax - e.x) * k;
            e.y += (e.ay - e.y) * k;
            e.z += (e.az - e.z) * k;
            DesenhoEspecie d = DesenhoEspecies.de(e.especie);
            if (d == null) continue; // especie desconhecida
            double dx = e.x - cam.f_82479_, dy = e.y - cam.f_82480_, dz = e.z - cam.f_82481_;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            DesenhoParametros.Lod lod = DesenhoParametros.lod(d.porte());
            // Out-of-range bodies are still smoothed above; they are only left out of the list.
            if (dist > lod.imagem()) continue;
            out.add(new Item(e.especie, e.x, e.y, e.z, e.yaw, e.escala,
                    FaunaLod.alfaImagem(dist, lod)));
        }
    }

    /** Solta os atlas sem uso ha mais de 5 minutos; com {@code tudo}, solta todos e zera a fila,
     *  os externos e a falha. */
    static void soltar(boolean tudo, long agoraMs) {
        Iterator<Map.Entry<String, Atlas>> it = ATLAS.entrySet().iterator();
        while (it.hasNext()) {
            Atlas a = it.next().getValue();
            // 300_000ms = 5 minutes since the last frame that drew the atlas.
            if (tudo || agoraMs - a.usadoEm > 300_000L) {
                // The entry leaves the map now; the target itself is released later on the render
                // thread.
                RenderSystem.recordRenderCall(a.alvo::m_83930_); // libera so com o render thread
                it.remove();
            }
        }
        if (tudo) {
            PEDIDOS.clear();
            EXTERNOS.clear();
            // Clearing the flag lets generation run again.
            falhou = false;
        }
    }

    /** Atlas gerados. */
    static int atlasProntos() { return ATLAS.size(); }
}
