package com.dragonminez.champions.torneio.cliente.desenho;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * O mesmo {@link Pincel} imediato em espaco do mundo, usado pelas cenas 3D: mesmas cores, mesma
 * fonte, mesmo alinhamento de texto, mesma matematica de alpha que o desenho na tela.
 *
 * <h2>Como ele desenha</h2>
 * As quads sao emitidas direto no {@link MultiBufferSource}, com as matrizes do {@link PoseStack}
 * posicionadas onde cada painel deve ficar.
 *
 * <h2>Por que existe o {@code camada}</h2>
 * Duas quads na mesma profundidade brigam. Por isso cada primitiva recebe um {@code camada}
 * crescente no eixo Z, na ordem em que e desenhada.
 */
@OnlyIn(Dist.CLIENT)
public final class PincelMundo implements Pincel {

    /** Folga de Z por camada. */
    public static final float CAMADA = 0.01F;

    /** ResourceLocation de cada textura, montada uma vez. */
    private static final Map<String, ResourceLocation> TEXTURAS = new HashMap<>();

    private final PoseStack ps;
    private final MultiBufferSource buf;
    private final Font font;
    private final int luz;
    private final long agora;
    /**
     * Accumulated alpha multiplier, 1 meaning unchanged. comAlfa multiplies it and restores it on
     * exit.
     */
    private float ga = 1F;
    /**
     * Depth of the last primitive. It only grows and is never reset here, so the tenth primitive
     * sits at 0.10 in front of where drawing started.
     */
    private float z;

    /**
     * Cleaned component per distinct string, built once. It is never cleared, so it grows with
     * every new string drawn by this instance.
     */
    private final Map<String, Component> comps = new HashMap<>();

    public PincelMundo(PoseStack ps, MultiBufferSource buf, Font font, int luz, long agoraMs) {
        this.ps = ps;
        this.buf = buf;
        this.font = font;
        this.luz = luz;
        this.agora = agoraMs;
    }

    /** Aplica o alpha acumulado ao ARGB. */
    private int ink(int argb) {
        // Only the alpha byte is scaled and RGB is kept. ga is clamped to [0,1]. For example,
        // alpha 0x80 (128) with ga 0.5 gives 64.
        int a = Math.round((argb >>> 24 & 0xFF) * Math.max(0F, Math.min(1F, ga)));
        return a << 24 | (argb & 0x00FFFFFF);
    }

    /** Cada primitiva ganha a proxima camada, na ordem em que o desenho acontece. */
    private float proxZ() {
        z += CAMADA;
        return z;
    }

    // ---------------------------- primitivas ----------------------------

    /** Um vertice com cor e luz. */
    private void v(VertexConsumer vc, Matrix4f m, float x, float y, float zz, int c) {
        // The unsigned shift keeps alpha above 0x7F from turning negative. Red, green and blue
        // come from bits 16, 8 and 0.
        vc.m_252986_(m, x, y, zz)
          .m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24)
          .m_85969_(luz)
          .m_5752_();
    }

    /** Quad com cor por vertice; sai nos dois sentidos, frente e verso. */
    private void quad4(float ax, float ay, int ca,
                       float bx, float by, int cb,
                       float cx, float cy, int cc,
                       float dx, float dy, int cd) {
        // A fully transparent quad returns before proxZ, so it does not use up a layer.
        if ((ca >>> 24) == 0 && (cb >>> 24) == 0 && (cc >>> 24) == 0 && (cd >>> 24) == 0) return;
        float zz = proxZ();
        Matrix4f m = ps.m_85850_().m_252922_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_269058_());
        // Frente: (A,B,C,D)
        v(vc, m, ax, ay, zz, ca); v(vc, m, bx, by, zz, cb);
        v(vc, m, cx, cy, zz, cc); v(vc, m, dx, dy, zz, cd);
        // Verso: (D,C,B,A)
        v(vc, m, dx, dy, zz, cd); v(vc, m, cx, cy, zz, cc);
        v(vc, m, bx, by, zz, cb); v(vc, m, ax, ay, zz, ca);
    }

    // ---------------------------- retangulos ----------------------------

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // An empty or inverted rectangle draws nothing and takes no layer.
        if (x1 <= x0 || y1 <= y0) return;
        int c = ink(argb);
        quad4(x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
    }

    /** Placa de cantos cortados, em duas quads. */
    @Override
    public void plate(int x, int y, int w, int h, int cut, int argb) {
        if (w <= 0 || h <= 0) return;
        int c = ink(argb);
        // Tested after ink, so a colour faded to zero by comAlfa is skipped too.
        if ((c >>> 24) == 0) return;
        // The cut is clamped to [0, half the shorter side] so the cut corners never cross. For
        // example, w=40, h=10, cut=8 gives k=5.
        float k = Math.max(0F, Math.min(cut, Math.min(w, h) / 2F));
        float zz = proxZ();
        Matrix4f m = ps.m_85850_().m_252922_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_269058_());
        // The two quads share the diagonal from (x, y+k) to (x+w, y+h-k). q1 carries the top-left
        // cut and q2 the bottom-right cut. Both use one layer.
        float[][] q1 = {{x, y + k}, {x + k, y}, {x + w, y}, {x + w, y + h - k}};
        float[][] q2 = {{x, y + k}, {x + w, y + h - k}, {x + w - k, y + h}, {x, y + h}};
        for (float[][] q : new float[][][]{q1, q2}) {
            for (int i = 0; i < 4; i++) v(vc, m, q[i][0], q[i][1], zz, c);
            // The same four vertices in reverse, so the plate also shows from behind.
            for (int i = 3; i >= 0; i--) v(vc, m, q[i][0], q[i][1], zz, c);
        }
    }

    @Override
    public void gradV(int x0, int y0, int x1, int y1, int topo, int base) {
        int a = ink(topo), b = ink(base);
        quad4(x0, y0, a, x0, y1, b, x1, y1, b, x1, y0, a);
    }

    @Override
    public void gradH(int x0, int y0, int x1, int y1, int esquerda, int direita) {
        int a = ink(esquerda), b = ink(direita);
        quad4(x0, y0, a, x0, y1, a, x1, y1, b, x1, y0, b);
    }

    @Override
    public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                     int argb) {
        int c = ink(argb);
        quad4(ax, ay, c, bx, by, c, cx, cy, c, dx, dy, c);
    }

    @Override
    public void luz(int x0, int y0, int x1, int y1, int argb) {
        // Sem aditivo neste caminho: a luz e uma faixa clara translucida.
        fill(x0, y0, x1, y1, Cores.vezesAlfa(argb, 0.6F));
    }

    @Override
    public void halo(float cx, float cy, float rx, float ry, int argb, float potencia) {
        // Sem halo no mundo.
    }

    @Override
    public void imagem(String textura, float x, float y, float w, float h, int argb) {
        int c = ink(argb);
        if ((c >>> 24) == 0) return;
        // Every key resolves in the dragonminez namespace. The map is static, shared by all
        // instances and never cleared.
        ResourceLocation rl = TEXTURAS.computeIfAbsent(textura, t -> new ResourceLocation("dragonminez", t));
        float zz = proxZ();
        Matrix4f m = ps.m_85850_().m_252922_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_110497_(rl));
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF, a = c >>> 24;
        // UVs cover the whole texture, 0 to 1, with v growing along y.
        float[][] p = {{x, y, 0F, 0F}, {x, y + h, 0F, 1F}, {x + w, y + h, 1F, 1F}, {x + w, y, 1F, 0F}};
        for (int i = 0; i < 4; i++) {
            vc.m_252986_(m, p[i][0], p[i][1], zz).m_6122_(r, g, b, a).m_7421_(p[i][2], p[i][3]).m_85969_(luz).m_5752_();
        }
        for (int i = 3; i >= 0; i--) {
            vc.m_252986_(m, p[i][0], p[i][1], zz).m_6122_(r, g, b, a).m_7421_(p[i][2], p[i][3]).m_85969_(luz).m_5752_();
        }
    }

    // ---------------------------- texto ----------------------------

    private Component comp(String s) {
        return comps.computeIfAbsent(s, k -> ChampionsMenuTheme.clean(Component.m_237113_(k)));
    }

    @Override
    public int largura(String s) {
        return (s == null || s.isEmpty()) ? 0 : font.m_92852_(comp(s));
    }

    @Override
    public void texto(String s, float x, float y, int argb, boolean sombra, int alinha) {
        textoEscala(s, x, y, 1F, argb, sombra, alinha);
    }

    @Override
    public void textoEscala(String s, float x, float y, float k, int argb, boolean sombra, int alinha) {
        if (s == null || s.isEmpty()) return;
        int c = ink(argb);
        // Below 4, not just zero. The font treats alpha under 4 as fully opaque, so such text
        // would flash solid instead of fading out.
        if ((c >>> 24) < 4) return;
        float w = largura(s) * k;
        // alinha is 0 for left, 1 for centre and 2 for right. For example, w=40 centred at x=100
        // starts at 80.
        float x0 = alinha == 1 ? x - w / 2F : alinha == 2 ? x - w : x;
        float zz = proxZ();
        ps.m_85836_();
        ps.m_252880_(x0, y, zz);
        // Only x and y are scaled, so the layer depth stays as placed.
        if (k != 1F) ps.m_85841_(k, k, 1F);
        font.m_272077_(comp(s), 0F, 0F, c, sombra, ps.m_85850_().m_252922_(), buf,
                Font.DisplayMode.POLYGON_OFFSET, 0, luz);
        ps.m_85849_();
    }

    @Override
    public void titulo(String s, float x, float y, float esc, int cor, float alfa, int glow) {
        // No mundo o glow, quando ha, vira a cor do texto, sempre com sombra.
        textoEscala(s, x, y, esc, Cores.alfa(glow == 0 ? cor : 0xFF000000 | glow, alfa), true, 0);
    }

    @Override
    public int larguraTitulo(String s, float esc) {
        return Math.round(largura(s) * esc);
    }

    // ---------------------------- transformacoes ----------------------------

    @Override
    public void comAlfa(float a, Runnable f) {
        float antes = ga;
        // Nested calls multiply, so 0.5 inside 0.5 gives 0.25. The finally block restores the
        // outer value even if f throws.
        ga = antes * Math.max(0F, Math.min(1F, a));
        try {
            f.run();
        } finally {
            ga = antes;
        }
    }

    @Override
    public void desloca(float dx, float dy, Runnable f) {
        // A zero shift runs f without touching the matrix stack.
        if (dx == 0F && dy == 0F) {
            f.run();
            return;
        }
        ps.m_85836_();
        ps.m_252880_(dx, dy, 0F);
        try {
            f.run();
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    public void escala(float cx, float cy, float k, Runnable f) {
        // Scales about (cx, cy) by moving the pivot to the origin, scaling and moving back. Depth
        // is left unscaled.
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0F);
        ps.m_85841_(k, k, 1F);
        ps.m_252880_(-cx, -cy, 0F);
        try {
            f.run();
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    public void gira(float cx, float cy, float rad, Runnable f) {
        ps.m_85836_();
        // Rotates by rad about the pivot (cx, cy), using the same move, apply, move-back pattern
        // as escala.
        ps.m_252880_(cx, cy, 0F);
        ps.m_252781_(Axis.f_252403_.m_252961_(rad));
        ps.m_252880_(-cx, -cy, 0F);
        try {
            f.run();
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    public void recorte(int x, int y, int w, int h, Runnable f) {
        // Sem recorte neste caminho: o conteudo e desenhado inteiro.
        f.run();
    }

    @Override
    public float alfa() {
        return ga;
    }

    @Override
    public long agoraMs() {
        return agora;
    }
}
