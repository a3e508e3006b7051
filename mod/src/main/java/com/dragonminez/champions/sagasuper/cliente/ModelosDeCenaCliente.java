package com.dragonminez.champions.sagasuper.cliente;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Recursos dos modelos de cena (textura {@code textures/entity/master/cena_*.png}): o brilho sai
 * do glowmask detectado pela convenção {@code cena_*.png} -> {@code cena_*_glowmask.png} (sem
 * glowmask, sem brilho), o eco do Whis pode ser desenhado translúcido, e o culling dos modelos
 * {@code cena_*} usa uma caixa alargada.
 */
public final class ModelosDeCenaCliente {

    private ModelosDeCenaCliente() {}

    /** Desliga o brilho inteiro sem recompilar: {@code -Ddragonminez.champions.cena.brilho=false}. */
    public static final boolean BRILHO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.cena.brilho"));

    /** Desliga o eco translúcido do Whis sem recompilar: {@code -Ddragonminez.champions.cena.ecoTranslucido=false}. */
    public static final boolean ECO_TRANSLUCIDO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.cena.ecoTranslucido"));

    /** Textura do eco do Whis; desenhada translúcida quando {@link #ECO_TRANSLUCIDO}. */
    public static final ResourceLocation ECO = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/master/cena_eco_whis.png");

    private static final String PASTA = "textures/entity/master/cena_";
    private static final Map<ResourceLocation, Boolean> EXISTE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Optional<ResourceLocation>> BRILHOS = new ConcurrentHashMap<>();

    /** Textura detectável no resource manager? (cache por caminho). */
    public static boolean existe(ResourceLocation location) {
        if (location == null) {
            return false;
        }
        // Misses are cached too, including lookups that threw. A texture that appears later is not
        // seen while this cache lives.
        return EXISTE.computeIfAbsent(location, chave -> {
            try {
                return Minecraft.m_91087_().m_91098_().m_213713_(chave).isPresent();
            } catch (Throwable e) {
                return false;
            }
        });
    }

    /**
     * RenderType translúcido do eco — só pra textura do Whis, só com {@link #ECO_TRANSLUCIDO}.
     * Null pra qualquer outra textura.
     */
    public static RenderType tipo(ResourceLocation location) {
        return ECO_TRANSLUCIDO && ECO.equals(location) ? RenderType.m_110470_(location) : null;
    }

    /** Glowmask da textura (mesmo caminho com _glowmask), ou null se não for textura de cena/não existir. */
    public static ResourceLocation brilho(ResourceLocation base) {
        if (!BRILHO || base == null || !"dragonminez".equals(base.m_135827_())) {
            return null;
        }
        String caminho = base.m_135815_();
        // Masks themselves are excluded, so a mask never looks up a cena_x_glowmask_glowmask.png.
        if (!caminho.startsWith(PASTA) || !caminho.endsWith(".png") || caminho.endsWith("_glowmask.png")) {
            return null;
        }
        // Optional lets a miss be cached. ConcurrentHashMap holds no null values, so a null result
        // would leave the key uncached and be retried every frame.
        return BRILHOS.computeIfAbsent(base, chave -> {
            ResourceLocation candidato = ResourceLocation.fromNamespaceAndPath("dragonminez",
                    caminho.substring(0, caminho.length() - 4) + "_glowmask.png");
            return existe(candidato) ? Optional.of(candidato) : Optional.<ResourceLocation>empty();
        }).orElse(null);
    }

    /** Desliga o corte largo do culling sem recompilar: {@code -Ddragonminez.champions.cena.corteLargo=false}. */
    public static final boolean CORTE_LARGO = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.cena.corteLargo"));

    /**
     * Visibilidade com a caixa de culling alargada, só pra modelos {@code cena_*}; false pros demais
     * (ou com o corte largo desligado).
     */
    public static boolean visivelLargo(QuestNPCEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!CORTE_LARGO || entity == null || frustum == null) {
            return false;
        }
        String modelo = entity.getModelKey();
        // A null model key counts as not being a scene model and gives false.
        if (modelo == null || !modelo.startsWith("cena_")) {
            return false;
        }
        // Both tests must pass. The bounding box is widened by 1.7, 0.5 and 1.7 before the frustum
        // check.
        return entity.m_6000_(camX, camY, camZ) && frustum.m_113029_(entity.m_6921_().m_82377_(1.7D, 0.5D, 1.7D));
    }

    /** Gira o bone da cabeça pra onde a entidade olha (pitch/yaw do modelo, em radianos). */
    public static void olhar(CoreGeoBone bone, AnimationState<?> estado) {
        if (bone == null || estado == null) {
            return;
        }
        EntityModelData dados = estado.getData(DataTickets.ENTITY_MODEL_DATA);
        if (dados == null) {
            return;
        }
        // Converts degrees to radians (pi/180). A 90° head yaw becomes about 1.5708.
        bone.setRotX(dados.headPitch() * 0.017453292F);
        bone.setRotY(dados.netHeadYaw() * 0.017453292F);
    }
}
