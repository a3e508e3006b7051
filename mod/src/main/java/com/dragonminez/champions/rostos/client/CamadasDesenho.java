package com.dragonminez.champions.rostos.client;

import com.dragonminez.champions.rostos.camadas.CamadasCompositor;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto;
import com.dragonminez.champions.rostos.camadas.CamadasEstado;
import com.dragonminez.champions.rostos.camadas.CamadasPaleta;
import com.dragonminez.champions.rostos.camadas.CamadasRegistro;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * O caminho por camadas dos rostos: para uma raça com conjunto no registro
 * ({@code assets/dragonminez/rostos/camadas/registro.json}), o rosto do quadro atual é composto
 * em pixels ({@link CamadasCompositor}) e desenhado de uma vez sobre o plano frontal da cabeça,
 * engolindo as camadas de olho, extra, nariz e boca do upstream. Sem registro ou sem conjunto
 * para a raça, {@link #inicio} recusa e o desenho segue o caminho antigo.
 */
public final class CamadasDesenho {

    /** Chave de cache de uma composição: o conjunto, o quadro, a íris, o olhar e a paleta. */
    public record Chave(String conjunto, int quadro, int iris, int dx, int dy, int paleta) {}

    static final String RAIZ = "/assets/dragonminez/rostos/camadas/";
    private static final float[] BRANCO = {1f, 1f, 1f};
    private static final Object FALHOU = new Object();

    private static CamadasRegistro registro;
    private static boolean registroLido;
    private static final Map<String, Object> CONJUNTOS = new HashMap<>();
    private static final Map<Integer, CamadasEstado> ESTADOS = new HashMap<>();

    // Estado do quadro, de inicio a fim (uma entidade por vez, como o RostoDesenho).
    private static boolean ativo;
    private static boolean desenhado;
    private static Entity atual;
    private static String conjuntoId;
    private static CamadasConjunto conjunto;
    private static final CamadasEstado.Saida SAIDA = new CamadasEstado.Saida();
    private static final CamadasPaleta PALETA = new CamadasPaleta();
    private static CamadasCompositor.Rascunho rascunho, auxiliar;
    private static final Map<Chave, ResourceLocation> TEXTURAS = new HashMap<>();
    private static int texturas;

    private static final RostoDesenho.Captura CAPTURA = new RostoDesenho.Captura();
    private static final RostoDesenho.Plano PLANO = new RostoDesenho.Plano();

    private CamadasDesenho() {}

    /** Rostos renovados ligados e registro de camadas presente. */
    public static boolean ligado() {
        return RostoConfig.ativo() && RostoConfig.renovados() && registro() != null;
    }

    /** Aceita a entidade quando a raça dela tem conjunto; prepara o estado e a paleta do quadro. */
    public static boolean inicio(Entity entidade, float[] corPele, float parcial, boolean temAlex) {
        ativo = false;
        desenhado = false;
        atual = null;
        if (temAlex || !(entidade instanceof Player jogador) || !ligado()) return false;
        try {
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            String raca = dados == null || dados.getCharacter() == null ? "" : dados.getCharacter().getRaceName();
            String id = registro.conjunto(raca, 0, 0);
            CamadasConjunto c = id == null ? null : conjunto(id);
            if (c == null) return false;
            CamadasEstado estado = ESTADOS.computeIfAbsent(entidade.m_19879_(), k -> new CamadasEstado());
            // Seconds on the client clock drive blinks and transitions.
            double t = (entidade.f_19797_ + parcial) / 20.0;
            estado.passo(c, null, t, "neutro", null, 0f, 0f, 0f, SAIDA);
            PALETA.montar(null, null, null, corPele, null, 0f);
            conjunto = c;
            conjuntoId = id;
            if (rascunho == null || rascunho.cel != c.cel) {
                rascunho = new CamadasCompositor.Rascunho(c.cel);
                auxiliar = new CamadasCompositor.Rascunho(c.cel);
            }
            atual = entidade;
            ativo = true;
            return true;
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[rostos] camadas: {}", e.toString());
            return false;
        }
    }

    /** Cor da esclera vinda do upstream: entra na paleta do quadro. */
    public static void corEsclera(float[] cor) {
        if (ativo && cor != null && cor.length >= 3) PALETA.esclera(cor);
    }

    /**
     * Camada do upstream. As camadas do rosto são engolidas: a primeira delas desenha o rosto
     * composto; as demais só devolvem {@code true}. Outras camadas seguem com o chamador.
     */
    public static boolean camada(GeoRenderer renderer, BakedGeoModel osso, PoseStack pose, Entity entidade,
                                 MultiBufferSource buffers, String caminho, float parcial, int brilho, int overlay,
                                 float alfa) {
        if (!ativo || entidade != atual || caminho == null) return false;
        boolean rosto = RostoTexturas.ehOlho(caminho) || RostoTexturas.ehExtra(caminho)
                || RostoTexturas.ehNariz(caminho) || RostoTexturas.ehBoca(caminho);
        if (!rosto) return false;
        if (desenhado) return true;
        desenhado = true;
        ResourceLocation textura = textura();
        if (textura == null) return true;
        CAPTURA.zerar();
        renderer.reRender(osso, pose, CAPTURA, (GeoAnimatable) entidade, RenderType.m_110458_(RostoTexturas.BRANCO),
                CAPTURA, parcial, brilho, overlay, 1f, 1f, 1f, 1f);
        if (!CAPTURA.escolher(true, PLANO)) return true;
        VertexConsumer consumo = buffers.m_6299_(ModRenderTypes.skinOverlayTranslucent(textura));
        if (!PLANO.inverter) {
            ponto(consumo, 0, 0, alfa, brilho);
            ponto(consumo, 0, 1, alfa, brilho);
            ponto(consumo, 1, 1, alfa, brilho);
            ponto(consumo, 1, 0, alfa, brilho);
        } else {
            ponto(consumo, 1, 0, alfa, brilho);
            ponto(consumo, 1, 1, alfa, brilho);
            ponto(consumo, 0, 1, alfa, brilho);
            ponto(consumo, 0, 0, alfa, brilho);
        }
        return true;
    }

    public static void fim() {
        ativo = false;
        desenhado = false;
        atual = null;
    }

    /** A textura do rosto composto; cada composição distinta é subida uma vez. */
    private static ResourceLocation textura() {
        if (SAIDA.quadro == null) return null;
        Chave chave = new Chave(conjuntoId, SAIDA.quadro.id, SAIDA.iris == null ? 0 : SAIDA.iris.id, SAIDA.dx,
                SAIDA.dy, PALETA.hash());
        ResourceLocation pronta = TEXTURAS.get(chave);
        if (pronta != null) return pronta;
        if (!CamadasCompositor.comporAcesa(conjunto, SAIDA.quadro, SAIDA.iris, SAIDA.dx, SAIDA.dy, SAIDA.nariz,
                SAIDA.narizSobe, SAIDA.boca, PALETA, false, false, false, true, rascunho, auxiliar)) return null;
        int cel = conjunto.cel;
        NativeImage imagem = new NativeImage(cel, cel, false);
        int[] px = rascunho.saida[0];
        for (int y = 0; y < cel; y++) for (int x = 0; x < cel; x++) {
            int a = px[y * cel + x];
            // NativeImage holds ABGR: red and blue swap places.
            imagem.m_84988_(x, y, (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16));
        }
        ResourceLocation local = ResourceLocation.fromNamespaceAndPath("dragonminez", "rostos/camadas_" + (texturas++));
        Minecraft.m_91087_().m_91097_().m_118495_(local, new DynamicTexture(imagem));
        TEXTURAS.put(chave, local);
        return local;
    }

    private static void ponto(VertexConsumer buffer, float cx, float cy, float alfa, int luz) {
        RostoDesenho.Plano p = PLANO;
        // Lifted off the face along the normal so it does not fight the skin surface.
        float recuo = 0.0015f * p.rosto;
        buffer.m_5954_(p.ox + cx * p.eux + cy * p.evx + p.nx * recuo,
                p.oy + cx * p.euy + cy * p.evy + p.ny * recuo,
                p.oz + cx * p.euz + cy * p.evz + p.nz * recuo,
                1f, 1f, 1f, alfa, cx, cy, p.overlay, luz, p.nx, p.ny, p.nz);
    }

    // ---- registro e conjuntos (recursos do jar) ----

    private static CamadasRegistro registro() {
        if (!registroLido) {
            registroLido = true;
            JsonObject j = json(RAIZ + "registro.json");
            registro = j == null ? null : CamadasRegistro.ler(j);
        }
        return registro;
    }

    private static CamadasConjunto conjunto(String id) {
        Object c = CONJUNTOS.get(id);
        if (c == null) {
            try {
                JsonObject j = json(RAIZ + id + "/conjunto.json");
                c = j == null ? FALHOU : CamadasConjunto.ler(id, j, new Leitor(RAIZ + id + "/"));
            } catch (Exception e) {
                LogUtils.getLogger().warn("[rostos] conjunto {} não carregou: {}", id, e.toString());
                c = FALHOU;
            }
            CONJUNTOS.put(id, c);
        }
        return c instanceof CamadasConjunto conj ? conj : null;
    }

    private static JsonObject json(String recurso) {
        try (InputStream in = CamadasDesenho.class.getResourceAsStream(recurso)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lê as imagens e os JSON de um conjunto a partir da pasta dele no jar. */
    private record Leitor(String pasta) implements CamadasConjunto.Leitor {
        @Override
        public CamadasConjunto.Imagem ler(String caminho) throws Exception {
            try (InputStream in = CamadasDesenho.class.getResourceAsStream(resolver(caminho))) {
                if (in == null) throw new java.io.FileNotFoundException(caminho);
                BufferedImage img = ImageIO.read(in);
                if (img == null) throw new java.io.IOException("not an image: " + caminho);
                int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
                return new CamadasConjunto.Imagem(img.getWidth(), img.getHeight(), argb);
            }
        }

        @Override
        public JsonObject json(String caminho) throws Exception {
            JsonObject j = CamadasDesenho.json(resolver(caminho));
            if (j == null) throw new java.io.FileNotFoundException(caminho);
            return j;
        }

        private String resolver(String caminho) {
            // Paths starting with '/' are from the camadas root; the others from the set's folder.
            return caminho.startsWith("/") ? RAIZ + caminho.substring(1) : pasta + caminho;
        }
    }
}
