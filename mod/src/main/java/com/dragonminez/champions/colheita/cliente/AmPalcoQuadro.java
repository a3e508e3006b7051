package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.CeuSemBalanco;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Estado POR QUADRO: relógio do estado, mapeamento palco→jogo e covariantes da câmera.  */
public final class AmPalcoQuadro {

    // ---- estado ----
    /** Nome do palco travado. */
    public String palco;
    /** Tempo atual e duração do beat. */
    public double t, dur;
    /** Bloco âncora do palco travado; dele sai o cenário. */
    public String bloco;
    public AmMotor.Estado est;
    /** Tempo do mundo e tempo parcial de renderização. */
    public double mundo;
    public float pt;
    /** Δt em segundos entre quadros. */
    public double dt;

    AmPalcoQuadro() {
    }

    public final double[] cam = new double[3];              // câmera no ESPAÇO-PALCO
    public final double[] camMundo = new double[3];         // câmera no espaço-mundo
    /** Direções da câmera no espaço-palco, lidas da view: frente, direita e cima. */
    public final double[] camFrente = new double[3], camDireita = new double[3], camCima = new double[3];
    public final Matrix4f mv = new Matrix4f(), mvGiro = new Matrix4f(), proj = new Matrix4f(),
            vista = new Matrix4f(), projJogo = new Matrix4f();
    public double fov = 70.0;
    public int largura = 1;
    public int altura = 1;
    /** Multiplicador das partículas pedidas em {@link #pedir}. */
    public float dens = 1.0f;
    /** Exposição passada ao tone mapping de {@link #tela}. */
    public double exposicao = 1.45;
    public boolean telaCheia2D;
    // Origem do palco no mundo: `relMundo` e `mv` partem dela.
    public final double[] origemMundo = new double[3];
    /** Origem no espaço que o motor exporta: `doShow` subtrai ESTA. */
    public final double[] origemShow = new double[3];
    /** Eixos do palco no mundo (colunas da base palco→jogo). */
    public final double[] ex = new double[3], ey = {0, 1, 0}, ez = new double[3];

    public double curva(String nome, double def) {
        // With est null, returns def instead of throwing.
        return est == null ? def : est.curva(nome, def);
    }

    public String estado(String nome) {
        return est == null ? null : est.estado(nome);
    }

    /** VETOR do estado convertido por {@link #doShow}; null se não houver estado ou vetor. */
    public double[] vetor(String nome) {
        double[] v = est == null ? null : est.vetor(nome);
        return v == null ? null : doShow(v);
    }

    /** Ponto do motor → espaço compartilhado: menos a origem do show, com o eixo z espelhado. */
    public double[] doShow(double[] ponto) {
        // Not its own inverse: a second call subtracts origemShow again and flips z back. Motor
        // points must go through it exactly once.
        return new double[]{ponto[0] - origemShow[0], ponto[1] - origemShow[1], -(ponto[2] - origemShow[2])};
    }

    /** Direção do motor → espaço compartilhado (eixo z espelhado, sem origem). */
    public static double[] dirDoShow(double[] d) {
        // Directions skip origemShow; vectors that are not positions go here, not through doShow.
        return new double[]{d[0], d[1], -d[2]};
    }

    /** O ator do estado com este id; null sem estado. */
    public AmMotor.AtorS ator(String id) {
        return est == null ? null : est.atores.get(id);
    }

    public List<AmMotor.EventoS> eventos() {
        return est == null ? List.of() : est.eventos;
    }

    /** CENÁRIO do bloco do palco travado. */
    public JsonObject cenario() {
        return AmPalcoDados.cenario(bloco);
    }

    /** Pede `n` partículas (escaladas por `dens`) ao orçamento compartilhado de `MultidaoFx`:
     * devolve quantas o palco pode emitir neste quadro (0 = pulou). */
    public int pedir(int n) {
        // Rounds up, so any n ≥ 1 with dens > 0 asks for at least 1; n ≤ 0 or dens ≤ 0 returns 0.
        int pedido = (int) Math.ceil(n * dens);
        if (pedido <= 0) return 0;
        if (!AmMundo.LIMITAR_PARTICULAS) return pedido;
        try {
            // Asks the shared budget in quarters, and each granted unit pays for 4 particles.
            // Example: pedido 200 asks min(max(25, ORCAMENTO_QUADRO/2), 50); a grant of 30 gives
            // min(200, 120) = 120.
            int ate = Math.min(Math.max(25, MultidaoFx.ORCAMENTO_QUADRO / 2), (pedido + 3) / 4);
            return Math.min(pedido, MultidaoFx.pedir(ate) * 4);
        } catch (RuntimeException | LinkageError fora) {
            // sem o orçamento compartilhado, o pedido passa inteiro
            return pedido;
        }
    }

    // ---- mapeamento palco→jogo e covariantes ----

    /** Ponto do ESPAÇO-PALCO → DELTA no mundo, RELATIVO à câmera (escreve em `saida`). */
    public void relMundo(double x, double y, double z, double[] saida) {
        // Relative to camMundo, which only matrizes writes; before it runs this frame, the
        // previous camera is used.
        saida[0] = origemMundo[0] + ex[0] * x + ey[0] * y + ez[0] * z - camMundo[0];
        saida[1] = origemMundo[1] + ex[1] * x + ey[1] * y + ez[1] * z - camMundo[1];
        saida[2] = origemMundo[2] + ex[2] * x + ey[2] * y + ez[2] * z - camMundo[2];
    }

    public void dirMundo(double x, double y, double z, double[] saida) {
        saida[0] = ex[0] * x + ey[0] * y + ez[0] * z;
        saida[1] = ex[1] * x + ey[1] * y + ez[1] * z;
        saida[2] = ex[2] * x + ey[2] * y + ez[2] * z;
    }

    /** Ponto do espaço-palco → ESPAÇO-DA-VISTA, via `mv`. */
    public void naVista(double x, double y, double z, float[] saida) {
        // mv carries origin minus camera, so the result is camera-relative view space.
        Vector4f v = new Vector4f((float) x, (float) y, (float) z, 1f).mul(mv);
        saida[0] = v.x;
        saida[1] = v.y;
        saida[2] = v.z;
    }

    /** `mv` CÓPIA com translação extra e escala. */
    public Matrix4f mvDe(double dx, double dy, double dz, double escala) {
        // Works on a copy, so the translation and scale never touch the frame's mv.
        return new Matrix4f(mv).translate((float) dx, (float) dy, (float) dz).scale((float) escala);
    }

    /**
     * Rotação 3×3 (linha-major) levada ao mundo: `base · rot`, com a base de colunas
     * `ex`, `ey`, `ez`.
     */
    public double[] rotMundo(double[] quats) {
        // base em linha-major: colunas {ex, ey, ez}
        double[] base = {ex[0], ey[0], ez[0], ex[1], ey[1], ez[1], ex[2], ey[2], ez[2]};
        double[] out = new double[9];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // out = base · quats, with quats read row-major (row k starts at index 3k).
                out[r * 3 + c] = base[r * 3] * quats[c] + base[r * 3 + 1] * quats[3 + c] + base[r * 3 + 2] * quats[6 + c];
            }
        }
        return out;
    }

    /**
     * Rotação 3×3 do ATOR a partir de yaw, pitch e rolo (graus): os eixos horizontais do yaw
     * como colunas, compostos com `Rp(-pitch)·Rr(rolo)`.
     */
    public static double[] rotAtor(double yaw, double pitch, double rolo) {
        double ay = Math.toRadians(yaw);
        double sy = Math.sin(ay), cy = Math.cos(ay);
        // eixos horizontais do yaw
        double[] frente = {-sy, 0, -cy}, lado = {-cy, 0, sy};
        // Rp(-pitch) × Rr(rolo) (3×3, linha-major).
        double pa = Math.toRadians(-pitch), ra = Math.toRadians(rolo);
        double cp = Math.cos(pa), sp = Math.sin(pa), cr = Math.cos(ra), sr = Math.sin(ra);
        // Already multiplied out: Rp turns about x, Rr about z, and the roll is applied to a
        // vector first.
        double[] m = {cr, -sr, 0, cp * sr, cp * cr, -sp, sp * sr, sp * cr, cp};
        // COL0 = lado, COL1 = cima (0,1,0), COL2 = frente
        double[] col0 = lado, col1 = {0, 1, 0}, col2 = frente;
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i * 3 + j] = col0[i] * m[j] + col1[i] * m[3 + j] + col2[i] * m[6 + j];
        return r;
    }

    /**
     * Desenha um modelo AVULSO num ponto do espaço-palco, com rotação, escala e brilho.
     */
    public void modelo(MultiBufferSource bufs, String chave, String modelo, String variante, String clipe, double tl,
                       double lx, double ly, double lz, double[] rot, double esc, double bril) {
        double[] rel = new double[3];
        relMundo(lx, ly, lz, rel);
        PoseStack pilha = new PoseStack();
        pilha.m_85850_().m_252922_().set(vista);
        pilha.m_85850_().m_252943_().set(new Matrix3f(vista));
        pilha.m_85837_(rel[0], rel[1], rel[2]);
        // The position is already in the pose translation, so the instance origin is 0; rotation
        // is taken to world axes by rotMundo.
        EvAtoresRender.desenharAvulso(pilha, bufs, new EvAtores.Inst(chave, modelo, variante, clipe, tl,
                new double[]{0, 0, 0}, rotMundo(rot), new double[]{esc, esc, esc}, Math.max(0, bril), "palco", "evento", false, null));
    }

    /** Desenha um ator do estado, se visível e com escala. */
    public void ator(MultiBufferSource bufs, AmMotor.AtorS a) {
        // Nearly invisible (vis ≤ 0.02) or zero-scale actors return before any allocation or draw.
        if (a == null || a.vis <= 0.02 || a.esc <= 1e-5) return;
        double[] p = doShow(a.pos);            // ator → COMPARTILHADO
        // Brightness fades with vis and stops at full once vis ≥ 1; modelo clamps negatives to 0.
        modelo(bufs, "am_palco_" + a.id, a.modelo, a.variante, a.clipe, a.tl, p[0], p[1], p[2],
                rotAtor(a.yaw, a.pitch, a.rolo), a.esc, a.brilho * Math.min(1.0, a.vis));
    }

    /**
     * Tone mapping com a exposição do quadro. ESCREVE SRGB (0..1) em `saida`.
     */
    public void tela(double r, double g, double b, float[] saida) {
        AmPalcoRuido.tela(r, g, b, exposicao, saida);
    }

    // ---- helpers do mapeamento ----

    /**
     * EIXOS do palco no mundo a partir do seno e cosseno do giro.
     */
    void eixos(double sin, double cos) {
        // ex=(-cos,0,sin), ey=(0,1,0), ez=(-sin,0,-cos)
        ex[0] = -cos;
        // With sin² + cos² = 1, ex and ez stay horizontal and unit length. ey is not written here.
        // Example: sin 0, cos 1 gives ex (-1,0,0), ez (0,0,-1).
        ex[1] = 0;
        ex[2] = sin;
        ez[0] = -sin;
        ez[1] = 0;
        ez[2] = -cos;
    }

    void matrizes(Matrix4f viewMatrix, Matrix4f projMatrix, double camX, double camY, double camZ) {
        this.vista.set(viewMatrix);
        this.projJogo.set(projMatrix);
        this.camMundo[0] = camX;
        this.camMundo[1] = camY;
        this.camMundo[2] = camZ;
        // base palco→jogo: colunas ex, ey, ez
        Matrix4f basePalco = new Matrix4f((float) ex[0], (float) ex[1], (float) ex[2], 0,
                (float) ey[0], (float) ey[1], (float) ey[2], 0,
                (float) ez[0], (float) ez[1], (float) ez[2], 0, 0, 0, 0, 1);
        // mvGiro = view · base (só giro); mv = view · T(origem − câmera) · base
        this.mvGiro.set(viewMatrix).mul(basePalco);
        CeuSemBalanco.vista(projMatrix, this.mvGiro);
        this.mv.set(viewMatrix)
                .translate((float) (origemMundo[0] - camX), (float) (origemMundo[1] - camY), (float) (origemMundo[2] - camZ))
                .mul(basePalco);
        // proj gets its own near and far planes (0.1 to 8000); projJogo keeps the game's
        // projection.
        this.proj.set(AmPalcoGl.comPlanos(projMatrix, 0.1f, 8000f));
        this.fov = AmPalcoGl.fovDe(projMatrix);
        double rx = camX - origemMundo[0], ry = camY - origemMundo[1], rz = camZ - origemMundo[2];
        this.cam[0] = ex[0] * rx + ex[1] * ry + ex[2] * rz;
        // cam[1] takes ry as is because ey is (0,1,0); paraPalco's saida[1] relies on the same
        // thing, so both must change if ey ever tilts.
        this.cam[1] = ry;
        this.cam[2] = ez[0] * rx + ez[1] * ry + ez[2] * rz;
        // covariantes: linhas da view levadas ao espaço-palco
        double[] cx = {viewMatrix.m00(), viewMatrix.m10(), viewMatrix.m20()};
        double[] cy = {viewMatrix.m01(), viewMatrix.m11(), viewMatrix.m21()};
        double[] cz = {viewMatrix.m02(), viewMatrix.m12(), viewMatrix.m22()};
        paraPalco(cx, this.camDireita);
        paraPalco(cy, this.camCima);
        paraPalco(cz, this.camFrente);
        this.camFrente[0] = -this.camFrente[0];
        this.camFrente[1] = -this.camFrente[1];
        this.camFrente[2] = -this.camFrente[2]; // a frente é a −linha da view
    }

    void paraPalco(double[] dir, double[] saida) {
        // direção do mundo → espaço-palco (projeção em ex, y, ez)
        saida[0] = ex[0] * dir[0] + ex[1] * dir[1] + ex[2] * dir[2];
        saida[1] = dir[1];
        saida[2] = ez[0] * dir[0] + ez[1] * dir[1] + ez[2] * dir[2];
    }
}
// fim do AmPalcoQuadro
