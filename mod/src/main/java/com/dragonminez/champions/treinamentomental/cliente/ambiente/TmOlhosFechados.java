package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Gera, a partir das texturas de olho da cabeça, as imagens usadas no olho fechado: a pálpebra (a silhueta
 * opaca da esclera pintada de branco), a linha (a borda de baixo da camada do olho) e a sobrancelha sem o
 * contorno. As geradas ficam em memória como texturas dinâmicas e são liberadas por {@link #limpar()}.
 */
public final class TmOlhosFechados {

    private TmOlhosFechados() {}

    /** Cor do contorno desenhado na pálpebra. */
    public static final float[] COR_LINHA = {0.09f, 0.06f, 0.06f};

    /** Classes de uma textura de olho, devolvidas por {@link #classe(String)}. */
    public static final int MANTER = 0;
    public static final int ESCLERA = 1;
    public static final int IRIS = 2;
    public static final int SOBRANCELHA = 3;

    /** Classifica uma textura de olho pelo nome do arquivo. */
    public static int classe(final String textura) {
        // This check runs first, so these textures stay MANTER even if a later pattern also
        // matches them.
        if (textura == null || textura.contains("ssj3eyebrows")) {
            return MANTER;
        }
        // The first pattern that matches decides the class: iris, then sclera, then eyebrow.
        if (P_IRIS.matcher(textura).find()) {
            return IRIS;
        }
        if (P_ESCLERA.matcher(textura).find()) {
            return ESCLERA;
        }
        if (P_SOBRANCELHA.matcher(textura).find()) {
            return SOBRANCELHA;
        }
        return MANTER;
    }

    /** Caminho da máscara que acompanha uma textura de sobrancelha ({@code _3.png} vira {@code _0.png}). */
    public static String mascaraDaSobrancelha(final String textura) {
        // Only a trailing "_3.png" is replaced, and any other name comes back unchanged. A null
        // textura throws.
        return textura.replaceAll("_3\\.png$", "_0.png");
    }

    // Padrões de nome de arquivo de cada classe de textura de olho.
    private static final Pattern P_ESCLERA = Pattern.compile(
            "(_eye_\\d+_0|_eye_layer0|janemba_eye_0|majin_eye_2_0|shiyoken_eye0|"
                    + "_eyes_base|_eyes_sclera|eyes_hd_\\d+_base|"
                    + "eyes_calm|eyes_feline|eyes_pupilless)\\.png$");
    private static final Pattern P_IRIS = Pattern.compile(
            "(_eye_\\d+_[12]|_eye_layer1|janemba_eye_1|majin_eye_2_1|shiyoken_eye1|"
                    + "_eyes_left|_eyes_right|eyes_hd_\\d+_(left|right)|ssj4_eyes_\\d+)\\.png$");
    private static final Pattern P_SOBRANCELHA = Pattern.compile("_eye_\\d+_3\\.png$");

    /**
     * The key is the operation prefix plus the resource path(s). An empty Optional caches a
     * failure so it is not retried until limpar.
     */
    private static final Map<String, Optional<ResourceLocation>> FEITAS = new ConcurrentHashMap<>();
    /**
     * This is the suffix of the generated texture ids. limpar does not reset it, so ids are never
     * reused.
     */
    private static int contador;

    /**
     * A pálpebra: todo pixel opaco do olho pintado de branco. {@code empty} se não houver textura para ler.
     */
    public static Optional<ResourceLocation> palpebra(final ResourceLocation olho) {
        return feita("palpebra:" + olho, () -> {
            NativeImage m = ler(olho);
            if (m == null) {
                return null;
            }
            int w = m.m_84982_();
            int h = m.m_85084_();
            // The output starts fully transparent, so only the pixels painted below become
            // visible.
            NativeImage out = vazia(w, h);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (opaco(m, x, y)) {
                        out.m_84988_(x, y, 0xFFFFFFFF);
                    }
                }
            }
            m.close();
            return out;
        });
    }

    /**
     * A linha: a borda de baixo das partes opacas do olho, com espessura que escala com a altura da textura
     * (1 pixel a cada 64). {@code empty} se não houver textura.
     */
    public static Optional<ResourceLocation> linha(final ResourceLocation olho) {
        return feita("linha:" + olho, () -> {
            NativeImage m = ler(olho);
            if (m == null) {
                return null;
            }
            int w = m.m_84982_();
            int h = m.m_85084_();
            // At height 64 the thickness is 1, at 128 it is 2, and at 16 round(0.25)=0 is raised
            // to 1.
            int esp = Math.max(1, Math.round(h / 64f));
            NativeImage out = vazia(w, h);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // A pixel is on the bottom edge when it is opaque and the pixel below it is
                    // transparent or outside the image.
                    if (!opaco(m, x, y) || (y + 1 < h && opaco(m, x, y + 1))) {
                        continue;
                    }
                    // This paints upward from the edge for at most esp pixels. It stops at the
                    // image top or at the first transparent pixel, so the line stays inside the
                    // eye shape.
                    for (int k = 0; k < esp && y - k >= 0 && opaco(m, x, y - k); k++) {
                        out.m_84988_(x, y - k, 0xFFFFFFFF);
                    }
                }
            }
            m.close();
            return out;
        });
    }

    /**
     * A sobrancelha sem o contorno: mantém só os pixels opacos da sobrancelha que não têm pixel opaco de
     * {@code pele} por perto. {@code empty} se faltar uma das texturas ou os tamanhos diferirem.
     */
    public static Optional<ResourceLocation> semContorno(final ResourceLocation sobrancelha,
                                                         final ResourceLocation pele) {
        return feita("sem:" + sobrancelha + "|" + pele, () -> {
            NativeImage s = ler(sobrancelha);
            NativeImage m = ler(pele);
            // Every image that was read is closed before returning null, which feita then caches
            // as empty.
            if (s == null || m == null || s.m_84982_() != m.m_84982_() || s.m_85084_() != m.m_85084_()) {
                if (s != null) {
                    s.close();
                }
                if (m != null) {
                    m.close();
                }
                return null;
            }
            int w = s.m_84982_();
            int h = s.m_85084_();
            // raio da vizinhança verificada em torno de cada pixel, escalado com a altura da textura
            int r = Math.max(1, Math.round(h / 64f));
            NativeImage out = vazia(w, h);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (opaco(s, x, y)) {
                        boolean perto = false;
                        // The loops stop at the first opaque skin pixel inside the (2r+1) by
                        // (2r+1) square. Neighbours outside the image count as transparent.
                        for (int dx = -r; dx <= r && !perto; dx++) {
                            for (int dy = -r; dy <= r && !perto; dy++) {
                                int xx = x + dx;
                                int yy = y + dy;
                                perto = xx >= 0 && yy >= 0 && xx < w && yy < h && opaco(m, xx, yy);
                            }
                        }
                        if (!perto) {
                            // A kept pixel copies the original eyebrow colour, alpha included.
                            out.m_84988_(x, y, s.m_84985_(x, y));
                        }
                    }
                }
            }
            s.close();
            m.close();
            return out;
        });
    }

    private static boolean opaco(final NativeImage i, final int x, final int y) {
        // The top byte of the pixel is alpha. Anything above 16 of 255 counts as opaque, so faint
        // fringes are ignored.
        return (i.m_84985_(x, y) >>> 24) > 16;
    }

    private static NativeImage vazia(final int w, final int h) {
        NativeImage out = new NativeImage(w, h, true);
        // This fills the whole image with 0, which is transparent black.
        out.m_84997_(0, 0, w, h, 0);
        return out;
    }

    private static NativeImage ler(final ResourceLocation rl) {
        try {
            Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(rl);
            if (r.isEmpty()) {
                return null;
            }
            try (InputStream in = r.get().m_215507_()) {
                return NativeImage.m_85058_(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gera (uma vez por chave) a imagem e devolve o id da textura dinâmica, guardando {@code empty}
     * nas falhas para não reprocessar o png a cada frame.
     */
    private static Optional<ResourceLocation> feita(final String chave, final Supplier<NativeImage> gerar) {
        Optional<ResourceLocation> pronta = FEITAS.get(chave);
        if (pronta != null) {
            return pronta;
        }
        Optional<ResourceLocation> f = Optional.empty();
        try {
            // A generator that returns null leaves f empty, and that result is cached.
            NativeImage img = gerar.get();
            if (img != null) {
                ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", "tm_olhos/gerada_" + contador++);
                // The output image is not closed here. The registered DynamicTexture holds it
                // until limpar releases the id.
                Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(img));
                f = Optional.of(rl);
            }
        } catch (RuntimeException | LinkageError falha) {
            f = Optional.empty();
        }
        FEITAS.put(chave, f);
        return f;
    }

    /** Libera as texturas geradas e esvazia o cache. */
    public static void limpar() {
        for (Optional<ResourceLocation> o : FEITAS.values()) {
            // Only present ids are released. Empty entries are simply dropped by the clear below.
            o.ifPresent(rl -> Minecraft.m_91087_().m_91097_().m_118513_(rl));
        }
        FEITAS.clear();
    }
}
