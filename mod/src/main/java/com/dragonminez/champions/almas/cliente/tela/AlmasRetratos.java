package com.dragonminez.champions.almas.cliente.tela;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Os retratos das almas: a textura sai do nome da alma, e as versões filtradas
 * ou em meia escala são geradas quando pedidas.
 */
@OnlyIn(Dist.CLIENT)
public final class AlmasRetratos implements AlmasTexturas {

    public static final AlmasRetratos INSTANCIA = new AlmasRetratos();

    private static final String NS = "dragonminez";
    /**
     * Results, true or false, are cached per alma for the life of the instance.
     */
    private final Map<String, Boolean> existe = new HashMap<>();
    private final Map<String, String> caminhos = new HashMap<>();
    /** Escala de pixels da tela, usada para decidir a meia escala. */
    float pixels = 1f;

    private AlmasRetratos() {}

    private static String origem(String alma) {
        return "textures/item/champions/soul_" + alma + ".png";
    }

    /** Existe arte para essa alma? Testado uma vez só por alma. */
    @Override
    public boolean existe(String alma) {
        // Names outside [a-z0-9_]+ are rejected before a ResourceLocation is built, and they are
        // never cached.
        if (alma == null || alma.isEmpty() || !alma.matches("[a-z0-9_]+")) return false;
        return existe.computeIfAbsent(alma, a -> Minecraft.m_91087_().m_91098_()
                .m_213713_(new ResourceLocation(NS, origem(a))).isPresent());
    }

    /**
     * O caminho final da textura: a original, uma filtrada pelo modo ou sua meia
     * escala quando o tamanho na tela é pequeno.
     */
    @Override
    public String caminho(String alma, int modo, int tamPx) {
        // The threshold is in screen pixels. tamPx 16 at scale 2 gives 32 and half scale; tamPx 17
        // gives 34 and full scale.
        boolean meia = tamPx * pixels <= 32.5f;
        // Only mode 0 at full scale uses the original without generating anything.
        if (modo == 0 && !meia) return origem(alma);
        // Cada textura gerada é montada uma vez e guardada pelo nome.
        String din = "almas_din/" + alma + "_" + modo + (meia ? "_m" : "");
        // A failed build caches the original path as well, so it is not retried.
        return caminhos.computeIfAbsent(din, d -> montar(alma, modo, meia, d));
    }

    /** Lê o png original, filtra, encolhe e registra a gerada. */
    private String montar(String alma, int modo, boolean meia, String din) {
        Minecraft mc = Minecraft.m_91087_();
        // Any exception while reading or registering falls back to the original texture path.
        try (InputStream in = mc.m_91098_()
                .m_215593_(new ResourceLocation(NS, origem(alma))).m_215507_();
             NativeImage origem = NativeImage.m_85058_(in)) {
            int w = origem.m_84982_();
            int h = origem.m_85084_();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int c = origem.m_84985_(x, y);
                    // ABGR do NativeImage para o ARGB que o AlmasFiltros usa.
                    int argb = (c & 0xff00ff00) | (c & 0xff) << 16 | (c >> 16 & 0xff);
                    px[y * w + x] = AlmasFiltros.pixel(argb, modo);
                }
            if (meia) {
                px = AlmasFiltros.meia(px, w, h);
                // Integer halving, so 33 becomes 16.
                w /= 2;
                h /= 2;
            }
            NativeImage saida = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int a = px[y * w + x];
                    // The same byte swap turns the pixels back into NativeImage order.
                    saida.m_84988_(x, y, (a & 0xff00ff00) | (a & 0xff) << 16 | (a >> 16 & 0xff));
                }
            mc.m_91097_().m_118495_(new ResourceLocation(NS, din), new DynamicTexture(saida));
            return din;
        } catch (Exception tratado) {
            return origem(alma);
        }
    }
}
