package com.dragonminez.champions.mundo.patrulha.cliente;

import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.mundo.cliente.FaccaoColunas;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenha os faróis verticais das fendas da Patrulha e das colunas de facção:
 * duas faixas (glow e núcleo) voltadas para a câmera e um marcador de base,
 * com alfa decrescendo perto do fim do alcance.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PatrulhaFarol {

    /** Roxo do farol das fendas. */
    private static final int ROXO = 0xA78BFF;
    /** Cor do núcleo do farol das fendas. */
    private static final int NUCLEO = 0xE2DAFF;

    /** Horizontal visibility distance of an open rift. */
    private static final double DISTANCIA = 200.0;
    /** Altura do feixe. */
    private static final double ALTURA = 170.0;
    /** Largura base das faixas. */
    private static final double LARGURA = 6.0;

    private final static ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "patrulha/farol_glow");
    private final static ResourceLocation FITA_TEX = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "patrulha/farol_nucleo");

    private static final BufferBuilder GLOW = new BufferBuilder(2048);
    private static final BufferBuilder FITA = new BufferBuilder(2048);
    private static final GalacticDraw.Quads BASE = new GalacticDraw.Quads();
    /**
     * Reused for every beam; its contents are overwritten before each sprite.
     */
    private static final double[] POS_BASE = new double[3];
    private static final Vector3f DIR = new Vector3f();
    private static final Vector3f CIMA = new Vector3f();
    private static boolean texturas;

    private PatrulhaFarol() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent evento) {
        // The event fires for every stage, and beams are drawn only after particles.
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        java.util.List<PatrulhaCliente.Fenda> fendas = PatrulhaCliente.fendas();
        java.util.List<FaccaoColunas.Coluna> colunas = FaccaoColunas.colunas();
        if (fendas.isEmpty() && colunas.isEmpty()) return;
        desenhar(evento, fendas, colunas);
    }

    private static void desenhar(RenderLevelStageEvent evento,
                                 java.util.List<PatrulhaCliente.Fenda> fendas,
                                 java.util.List<FaccaoColunas.Coluna> colunas) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        String dimensao = mc.f_91073_.m_46472_().m_135782_().toString();
        Vec3 camera = evento.getCamera().m_90583_();
        Matrix4f vista = evento.getPoseStack().m_85850_().m_252922_();
        boolean comecou = false;

        try {
            int n = fendas.size() + colunas.size();
            // A single index walks the rifts first and then the columns; i - fendas.size() indexes
            // the column list.
            for (int i = 0; i < n; i++) {
                double fx, fy, fz;
                double alcance;
                int cor, nucleo;
                if (i < fendas.size()) {
                    PatrulhaCliente.Fenda fenda = fendas.get(i);
                    // Sem filtro por distância vertical: o farol não some visto de baixo ou de cima.
                    if (!fenda.farol() || !dimensao.equals(fenda.dimensao())) continue;
                    fx = fenda.x();
                    fy = fenda.y();
                    fz = fenda.z();
                    alcance = DISTANCIA;
                    cor = ROXO;
                    nucleo = NUCLEO;
                } else {
                    FaccaoColunas.Coluna c = colunas.get(i - fendas.size());
                    if (!dimensao.equals(c.dim())) continue;
                    fx = c.x();
                    fy = c.y();
                    fz = c.z();
                    alcance = c.alcance();
                    cor = c.cor();
                    nucleo = c.nucleo();
                }
                double x = fx - camera.f_82479_;
                double y = fy - camera.f_82480_;
                double z = fz - camera.f_82481_;
                double distancia = Math.hypot(x, z);
                // Only horizontal distance is checked. The negated test also rejects NaN, and a
                // non-finite y is skipped.
                if (!Double.isFinite(y) || !(distancia < alcance)) continue;

                // Fades out over the last 15 blocks of the range.
                float alfa = (float) Math.min(1.0, (alcance - distancia) / 15.0);

                // Textures, buffers and billboard axes are set up only once the first beam passes
                // the filters. When nothing is visible, nothing is begun, uploaded or restored.
                if (!comecou) {
                    prepararTexturas(mc);
                    GLOW.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                    FITA.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                    // The first and second rows of the view matrix give the camera's right and up
                    // directions in world space, which the base sprite uses.
                    DIR.set(vista.m00(), vista.m10(), vista.m20()).normalize();
                    CIMA.set(vista.m01(), vista.m11(), vista.m21()).normalize();
                    BASE.comecar(vista, DIR, CIMA);
                    comecou = true;
                }

                // Perpendicular horizontal, para as faixas ficarem voltadas para a câmera.
                double rx = distancia > 1e-5 ? -z / distancia : DIR.x();
                double rz = distancia > 1e-5 ? x / distancia : DIR.z();

                // Glow largo e colorido (afina para o topo) e núcleo fino de largura constante.
                faixa(GLOW, vista, x, y, z, rx, rz, LARGURA * 3.4, LARGURA * 2.2, cor, alfa);
                faixa(FITA, vista, x, y, z, rx, rz, LARGURA * 0.36, LARGURA * 0.36, nucleo, alfa);

                POS_BASE[0] = x;
                // The base sprite sits 9 blocks above the beam's origin.
                POS_BASE[1] = y + 9.0;
                POS_BASE[2] = z;
                // Marcador de base
                BASE.sprite(POS_BASE, 54.0, 54.0, 0.0F, GalacticDraw.r(cor), GalacticDraw.g(cor),
                        GalacticDraw.b(cor), 0.20F * alfa);
            }

            // Each buffer is uploaded once with all beams in it, so there is one draw per texture
            // however many beams there are.
            if (comecou) {
                subir(GLOW, GLOW_TEX);
                subir(FITA, FITA_TEX);
                BASE.desenhar(GalacticDraw.BRILHO, true);
            }
        } finally {
            // In finally, so render state is restored even if drawing throws, but only if setup
            // happened.
            if (comecou) GalacticDraw.restaurar();
        }
    }

    /** Faixa vertical em duas metades (posição + textura + cor) com largura de base e de topo. */
    private static void faixa(BufferBuilder b, Matrix4f m, double x, double y, double z,
                              double rx, double rz, double base, double topo, int cor, float alfa) {
        // Half widths. The two quads share the centre edge at u=0.5, so each half samples one side
        // of the symmetric texture.
        double b0 = base / 2.0;
        double b1 = topo / 2.0;
        // u: 0/1 nas bordas, 0.5 no centro. v: 1 na base, 0 no topo.
        vertice(b, m, x - rx * b0, y, z - rz * b0, 0.0F, 1.0F, cor, alfa);
        vertice(b, m, x, y, z, 0.5F, 1.0F, cor, alfa);
        vertice(b, m, x, y + ALTURA, z, 0.5F, 0.0F, cor, alfa);
        vertice(b, m, x - rx * b1, y + ALTURA, z - rz * b1, 0.0F, 0.0F, cor, alfa);
        vertice(b, m, x, y, z, 0.5F, 1.0F, cor, alfa);
        vertice(b, m, x + rx * b0, y, z + rz * b0, 1.0F, 1.0F, cor, alfa);
        vertice(b, m, x + rx * b1, y + ALTURA, z + rz * b1, 1.0F, 0.0F, cor, alfa);
        vertice(b, m, x, y + ALTURA, z, 0.5F, 0.0F, cor, alfa);
    }

    private static void vertice(BufferBuilder b, Matrix4f m, double x, double y, double z,
                                float u, float v, int cor, float alfa) {
        b.m_252986_(m, (float) x, (float) y, (float) z)
                .m_7421_(u, v)
                .m_85950_(GalacticDraw.r(cor), GalacticDraw.g(cor), GalacticDraw.b(cor), alfa)
                .m_5752_();
    }

    private static void subir(BufferBuilder b, ResourceLocation textura) {
        ShaderInstance shader = GameRenderer.m_172820_();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, textura);
        shader.m_173363_();
        GalacticDraw.aditivo();
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void prepararTexturas(Minecraft mc) {
        // The textures are built and registered under fixed ids only on the first beam drawn. The
        // flag is never reset.
        if (texturas) return;
        TextureManager tm = mc.m_91097_();
        // Glow: cai suavemente do centro para as bordas; a cor vem do vértice.
        tm.m_118495_(GLOW_TEX, textura(false));
        // Núcleo: perfil estreito, quase constante no centro.
        tm.m_118495_(FITA_TEX, textura(true));
        texturas = true;
    }

    /** Textura branca 64x256 cujo alfa define o perfil vertical e horizontal do feixe:
     * núcleo apertado ou glow largo. */
    private static DynamicTexture textura(boolean nucleo) {
        final int w = 64;
        final int h = 256;
        NativeImage img = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) {
            // Row 0 is the top (t=1), matching v=0 at the top in faixa. Core alpha goes from 0.92
            // at the base to 0 at the top, glow from 0.30 to 0.
            double t = 1.0 - y / (h - 1.0); // 0 na base -> 1 no topo
            double vertical = nucleo
                    ? 0.92 * (1.0 - t * t) : 0.30 * (1.0 - Math.pow(t, 1.6));
            for (int x = 0; x < w; x++) {
                double p = 1.0 - Math.abs(2 * x / (w - 1.0) - 1.0); // 0 bordas, 1 centro
                // q reaches 1 at 55% of the way from edge to centre, so the core is fully opaque
                // across its middle. For example, p=0.275 gives q=0.5 and a smoothstep value of
                // 0.5.
                double q = Math.min(1.0, p / 0.55);
                // horizontal: núcleo quase constante e escurece nas bordas; glow cai quadraticamente.
                double perfil = nucleo ? q * q * (3.0 - 2.0 * q) : p * p;
                int alfa = (int) Math.round(255.0 * vertical * perfil);
                // Alpha goes in the top byte and white in the rest, so only the vertex colour
                // tints the beam.
                img.m_84988_(x, y, (alfa << 24) | 0x00FFFFFF);
            }
        }
        DynamicTexture tex = new DynamicTexture(img);
        tex.m_117960_(true, false);
        return tex;
    }
}
