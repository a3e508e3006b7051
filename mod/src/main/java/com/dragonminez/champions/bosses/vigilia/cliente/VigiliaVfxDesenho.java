package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Os efeitos lisos da Vigília: as asas de luz desenhadas como fitas no lugar dos ossos
 * {@code asa_<fileira>_<elo>} do modelo, e os halos da auréola e do núcleo no mundo. O desenho do
 * corpo captura, a cada quadro, onde cada um desses ossos está ({@link #capturar}); daqui sai o
 * desenho, pelas imagens de {@link VigiliaAtlas}.
 */
public final class VigiliaVfxDesenho {

    /** Quadriláteros desenhados no último quadro (para a linha do F3). */
    public static volatile int ultimosQuads;

    /** Osso capturado: fileira e elo da asa, ou -1/-1 para auréola e núcleo. */
    private record Osso(String nome, int fileira, int elo) {
    }

    private static final int ELOS = VigiliaVfx.ELOS;
    private static final int ASAS = VigiliaVfx.ASAS;
    private static final float[] LUZ = {0.78F, 0.86F, 1.0F};

    /** Posições no mundo do último quadro principal: asas [fileira][elo], auréola e núcleo. */
    private static final double[][][] ASA = new double[ASAS][ELOS + 1][3];
    private static final boolean[][] TEM_ASA = new boolean[ASAS][ELOS + 1];
    private static final double[] AUREOLA = new double[3];
    private static final double[] NUCLEO = new double[3];
    private static boolean temAureola, temNucleo;
    /** Quadro em que a passada principal capturou pela última vez. */
    private static long quadroPrincipal = -1L;

    private final Map<GeoBone, Osso> ossos = new IdentityHashMap<>();
    private BakedGeoModel mapeado;
    private final Vector4f ponto = new Vector4f();
    /** A pose da base (olho → origem da entidade), desfeita de baseInv na captura. */
    private final Matrix4f base = new Matrix4f();
    private boolean temBase;
    private double ix, iy, iz;
    private double peX, peY, peZ, yaw;
    private int sombras;
    private int capturas;

    /** O pé suavizado e o yaw com que o corpo é desenhado neste quadro. */
    public void pe(double x, double y, double z, double yaw) {
        this.peX = x;
        this.peY = y;
        this.peZ = z;
        this.yaw = yaw;
    }

    /**
     * A passada pode capturar? A principal sempre; a de sombra só enquanto a principal ainda não
     * capturou neste quadro (com pacote de sombras, a sombra vem antes).
     */
    public static boolean capturaVale(boolean sombra) {
        return !sombra || quadroPrincipal != BossQuadro.id();
    }

    public void contaSombra() {
        this.sombras++;
    }

    /** Começa a captura da passada principal, com a entidade interpolada em (x, y, z). */
    public void novoQuadro(double x, double y, double z) {
        this.ix = x;
        this.iy = y;
        this.iz = z;
        this.capturas = 0;
        this.temBase = false;
        for (boolean[] l : TEM_ASA) java.util.Arrays.fill(l, false);
        temAureola = false;
        temNucleo = false;
        quadroPrincipal = BossQuadro.id();
    }

    /** Acha, uma vez por modelo, os ossos que os efeitos usam. */
    public void mapear(BakedGeoModel modelo) {
        if (modelo == mapeado) return;
        mapeado = modelo;
        ossos.clear();
        Map<String, Osso> nomes = new HashMap<>();
        nomes.put("aureola", new Osso("aureola", -1, -1));
        nomes.put("nucleo", new Osso("nucleo", -1, -1));
        for (int r = 0; r < ASAS; r++) {
            for (int e = 0; e <= ELOS; e++) {
                String n = "asa_" + r + "_" + e;
                nomes.put(n, new Osso(n, r, e));
            }
        }
        for (Map.Entry<String, Osso> e : nomes.entrySet()) {
            modelo.getBone(e.getKey()).ifPresent(b -> ossos.put(b, e.getValue()));
        }
    }

    /** Guarda onde o pivô do osso está no mundo: {@code pose} leva ao olho, {@code baseInv} de volta à entidade. */
    public void capturar(GeoBone osso, Matrix4f pose, Matrix4f baseInv) {
        Osso o = ossos.get(osso);
        if (o == null) return;
        if (!temBase) {
            base.set(baseInv).invert();
            temBase = true;
        }
        ponto.set(osso.getPivotX() / 16.0F, osso.getPivotY() / 16.0F, osso.getPivotZ() / 16.0F, 1.0F)
                .mul(pose).mul(baseInv);
        double[] alvo = o.fileira >= 0 ? ASA[o.fileira][o.elo] : "aureola".equals(o.nome) ? AUREOLA : NUCLEO;
        alvo[0] = ix + ponto.x();
        alvo[1] = iy + ponto.y();
        alvo[2] = iz + ponto.z();
        if (o.fileira >= 0) TEM_ASA[o.fileira][o.elo] = true;
        else if ("aureola".equals(o.nome)) temAureola = true;
        else temNucleo = true;
        capturas++;
    }

    /** Os ossos das asas não são desenhados como cubos: as fitas os substituem (salvo com os efeitos desligados). */
    public boolean pular(GeoBone osso) {
        if (VigiliaVfx.SEM_VFX) return false;
        Osso o = ossos.get(osso);
        return o != null && o.fileira >= 0;
    }

    /** Desenha as fitas das asas, de elo a elo, com a imagem de alfa. */
    public void desenhar(MultiBufferSource origens, VigiliaCorpoCliente est) {
        if (VigiliaVfx.SEM_VFX) {
            ultimosQuads = 0;
            return;
        }
        if (!temBase || est == null || !est.temPe) {
            ultimosQuads = quadsMundo;
            return;
        }
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        VertexConsumer v = origens.m_6299_(BossSemNevoa.tipo(RenderType.m_110488_(VigiliaAtlas.TEX_ALFA)));
        // The base pose maps offsets from the entity origin to the eye, so vertices go relative
        // to (ix, iy, iz).
        Matrix4f pos = base;
        Vec3 origem = new Vec3(ix, iy, iz);
        Matrix3f normal = new Matrix3f();
        int quads = 0;
        double t = BossQuadro.nanos() / 1e9;
        for (int r = 0; r < ASAS; r++) {
            for (int e = 0; e < ELOS; e++) {
                if (!TEM_ASA[r][e] || !TEM_ASA[r][e + 1]) continue;
                double[] a = ASA[r][e], b = ASA[r][e + 1];
                // A fita é larga na raiz e fina na ponta; a largura respira devagar.
                double la = (0.9 - 0.25 * e) * (1.0 + 0.06 * Math.sin(t * 1.7 + r));
                double lb = (0.9 - 0.25 * (e + 1)) * (1.0 + 0.06 * Math.sin(t * 1.7 + r + 0.5));
                float[] uv = e == ELOS - 1 ? VigiliaAtlas.ALFA_ASA_PONTA : VigiliaAtlas.ALFA_ASA;
                quads += fita(v, pos, normal, cam, origem, a, b, la, lb, uv);
            }
        }
        ultimosQuads = quads + quadsMundo;
        quadsMundo = 0;
    }

    private static int quadsMundo;

    /** Os halos da auréola e do núcleo, de frente para a câmera, na passada do mundo. */
    public static void mundo(MultiBufferSource buffers, Matrix4f pos, Camera camera) {
        if (VigiliaVfx.SEM_VFX || quadroPrincipal < 0L) return;
        Vec3 cam = camera.m_90583_();
        VertexConsumer v = buffers.m_6299_(BossSemNevoa.tipo(RenderType.m_110488_(VigiliaAtlas.TEX_SOMA)));
        Matrix3f normal = new Matrix3f();
        Vector3f dir = camera.m_252775_(), cima = camera.m_253028_();
        int q = 0;
        if (temAureola) q += cartaz(v, pos, normal, cam, dir, cima, AUREOLA, 6.0F, VigiliaAtlas.SOMA_HALO, 0.55F);
        if (temNucleo) q += cartaz(v, pos, normal, cam, dir, cima, NUCLEO, 2.4F, VigiliaAtlas.SOMA_OLHO, 0.8F);
        quadsMundo = q;
    }

    /** Diagnóstico: ossos mapeados, capturas do quadro e passadas de sombra. */
    public String diag() {
        return String.format(java.util.Locale.ROOT, "vfx ossos=%d capturas=%d sombras=%d quads=%d pe=(%.1f,%.1f,%.1f) yaw=%.0f",
                ossos.size(), capturas, sombras, ultimosQuads, peX, peY, peZ, yaw);
    }

    private static int fita(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Vec3 origem, double[] a,
                            double[] b, double la, double lb, float[] uv) {
        // Lado da fita: perpendicular ao segmento e à direção da câmera.
        double sx = b[0] - a[0], sy = b[1] - a[1], sz = b[2] - a[2];
        double cx = (a[0] + b[0]) * 0.5 - cam.f_82479_, cy = (a[1] + b[1]) * 0.5 - cam.f_82480_, cz = (a[2] + b[2]) * 0.5 - cam.f_82481_;
        double lx = sy * cz - sz * cy, ly = sz * cx - sx * cz, lz = sx * cy - sy * cx;
        double n = Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (n < 1e-6) return 0;
        lx /= n;
        ly /= n;
        lz /= n;
        float c = 1.0F;
        ver(v, pos, normal, origem, a[0] - lx * la, a[1] - ly * la, a[2] - lz * la, uv[0], uv[1], c);
        ver(v, pos, normal, origem, a[0] + lx * la, a[1] + ly * la, a[2] + lz * la, uv[2], uv[1], c);
        ver(v, pos, normal, origem, b[0] + lx * lb, b[1] + ly * lb, b[2] + lz * lb, uv[2], uv[3], c);
        ver(v, pos, normal, origem, b[0] - lx * lb, b[1] - ly * lb, b[2] - lz * lb, uv[0], uv[3], c);
        return 1;
    }

    private static int cartaz(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Vector3f dir, Vector3f cima,
                              double[] c, float meio, float[] uv, float alfa) {
        double ex = dir.x() * meio, ey = dir.y() * meio, ez = dir.z() * meio;
        double ux = cima.x() * meio, uy = cima.y() * meio, uz = cima.z() * meio;
        ver(v, pos, normal, cam, c[0] - ex - ux, c[1] - ey - uy, c[2] - ez - uz, uv[0], uv[3], alfa);
        ver(v, pos, normal, cam, c[0] + ex - ux, c[1] + ey - uy, c[2] + ez - uz, uv[2], uv[3], alfa);
        ver(v, pos, normal, cam, c[0] + ex + ux, c[1] + ey + uy, c[2] + ez + uz, uv[2], uv[1], alfa);
        ver(v, pos, normal, cam, c[0] - ex + ux, c[1] - ey + uy, c[2] - ez + uz, uv[0], uv[1], alfa);
        return 1;
    }

    /** One vertex at (x, y, z) in the world, written relative to {@code cam} (the origin of {@code pos}). */
    private static void ver(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, double x, double y, double z,
                            float u, float vv, float alfa) {
        // Additive colour premultiplied by alpha, full-bright light.
        v.m_252986_(pos, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                .m_85950_(LUZ[0] * alfa, LUZ[1] * alfa, LUZ[2] * alfa, 1.0F).m_7421_(u, vv).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0F, 1F, 0F).m_5752_();
    }
}
