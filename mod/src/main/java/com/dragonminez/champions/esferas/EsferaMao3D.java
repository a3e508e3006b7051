/*
 * During model baking, wraps the inventory models of dball1..7 and dball1..7_namek in Envoltorio,
 * which records each model's star count. When the item is shown in a hand and EsferasConfig.mao3d
 * is on, Envoltorio applies its own first- or third-person transform and returns a Bola3D. That
 * model is built from the quads in EsferaModelo3D and textured with the matching dballblock
 * sprite. Each wrapper caches its Bola3D and rebuilds it when the quad list instance changes. Any
 * other context, or a build that cannot finish, returns the original model.
 */
package com.dragonminez.champions.esferas;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EsferaMao3D {

    private EsferaMao3D() {
    }

    // envolve os modelos de inventario das esferas (normais e namek)
    @SubscribeEvent
    public static void embrulhar(ModelEvent.ModifyBakingResult e) {
        // Ids with no baked model are skipped. The namek loop gives the same star count n, so both
        // variants end up with the same sprite.
        for (int n = 1; n <= 7; n++) {
            ModelResourceLocation id = new ModelResourceLocation(new ResourceLocation("dragonminez", "dball" + n), "inventory");
            BakedModel original = e.getModels().get(id);
            if (original != null) {
                e.getModels().put(id, new Envoltorio(original, n));
            }
        }
        for (int n = 1; n <= 7; n++) {
            ModelResourceLocation id = new ModelResourceLocation(new ResourceLocation("dragonminez", "dball" + n + "_namek"), "inventory");
            BakedModel original = e.getModels().get(id);
            if (original != null) {
                e.getModels().put(id, new Envoltorio(original, n));
            }
        }
    }

    /**
     * Only the four first- and third-person hand contexts qualify; GUI, ground, fixed and head use
     * the original model.
     */
    static boolean mao(ItemDisplayContext contexto) {
        return contexto == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || contexto == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || contexto == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || contexto == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    // transformacoes da esfera na mao: primeira e terceira pessoa
    static final ItemTransform PRIMEIRA = new ItemTransform(
        new Vector3f(-8f, 200f, 0f), new Vector3f(0.04f, 0.16f, 0.02f), new Vector3f(0.42f, 0.42f, 0.42f));
    /**
     * Each transform is rotation in degrees, translation and scale; the first-person ball is
     * larger (0.42 against 0.34).
     */
    static final ItemTransform TERCEIRA = new ItemTransform(
        new Vector3f(8f, 20f, 0f), new Vector3f(0.000f, 0.17f, 0.06f), new Vector3f(0.34f, 0.34f, 0.34f));

    static final class Envoltorio extends BakedModelWrapper<BakedModel> {

        private final int estrelas;
        /**
         * Built lazily on first use in a hand and replaced when velho reports a new quad source.
         */
        private Bola3D bola;

        Envoltorio(BakedModel original, int estrelas) {
            super(original);
            this.estrelas = estrelas;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack ps, boolean esquerda) {
            if (!mao(ctx) || !EsferasConfig.mao3d()) {
                // fora da mao (ou com a opcao desligada) fica o modelo original
                return super.applyTransform(ctx, ps, esquerda);
            }
            // A null result from criar (no quads yet or a missing texture) falls back to the
            // original model, and the build is tried again on the next call.
            if (bola == null || bola.velho()) {
                bola = Bola3D.criar(estrelas);
            }
            if (bola == null) {
                return super.applyTransform(ctx, ps, esquerda);
            }
            (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    ? PRIMEIRA : TERCEIRA).m_111763_(esquerda, ps);
            // The hand transform has already been applied to ps, with the left-hand flag, so
            // Bola3D itself carries no transforms.
            return bola;
        }
    }

    // esfera 3D montada a partir dos quads de EsferaModelo3D; refeita quando a fonte muda
    static final class Bola3D implements BakedModel {

        private final List<BakedQuad> quads;
        private final TextureAtlasSprite sprite;
        /**
         * The quad list this model was built from. velho compares it by identity, so any new list
         * instance triggers a rebuild, even if its contents are equal.
         */
        private final Object fonte;

        private Bola3D(List<BakedQuad> quads, TextureAtlasSprite sprite, Object fonte) {
            this.quads = quads;
            this.sprite = sprite;
            this.fonte = fonte;
        }

        boolean velho() {
            return fonte != EsferaModelo3D.quads();
        }

        // retorna null se nao houver quads ou se a textura estiver faltando
        static Bola3D criar(int estrelas) {
            List<EsferaModelo3D.Quad> qs = EsferaModelo3D.quads();
            if (qs == null) {
                return null;
            }
            TextureAtlasSprite sp = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(
                    new ResourceLocation("dragonminez", "block/custom/dballblock" + Math.max(1, Math.min(7, estrelas))));
            // A sprite whose name is "missingno" counts as absent, so no model is built with the
            // placeholder texture.
            if (sp == null || sp.m_245424_().m_246162_().m_135815_().equals("missingno")) {
                return null;
            }
            List<BakedQuad> out = new ArrayList<>();
            for (EsferaModelo3D.Quad q : qs) {
                // Each vertex takes 8 ints (4 vertices, 32 ints in all): x, y, z as float bits,
                // packed colour, u, v, packed light, and packed normal.
                int[] vertices = new int[32];
                Vector3f n = q.normal();
                // Each normal component is scaled to a signed byte. For example, (0, 1, 0) packs
                // to 0x7F00, and -1 becomes -127 & 0xFF = 0x81.
                int normal = ((int) (n.x() * 127f) & 0xFF)
                        | (((int) (n.y() * 127f) & 0xFF) << 8)
                        | (((int) (n.z() * 127f) & 0xFF) << 16);
                for (int k = 0; k < 4; k++) {
                    int base = k * 8;
                    // Shifts every coordinate by half a unit on each axis.
                    vertices[base] = Float.floatToRawIntBits(q.xyz()[k * 3] + 0.5f);
                    vertices[base + 1] = Float.floatToRawIntBits(q.xyz()[k * 3 + 1] + 0.5f);
                    vertices[base + 2] = Float.floatToRawIntBits(q.xyz()[k * 3 + 2] + 0.5f);
                    // -1 is all bits set, which means opaque white, so the texture colour is
                    // unchanged.
                    vertices[base + 3] = -1;
                    // The sprite lookup takes coordinates in 0..16 units, so the 0..1 uvs from
                    // EsferaModelo3D are multiplied by 16.
                    vertices[base + 4] = Float.floatToRawIntBits(sp.m_118367_(q.uv()[k * 2] * 16f));
                    vertices[base + 5] = Float.floatToRawIntBits(sp.m_118393_(q.uv()[k * 2 + 1] * 16f));
                    vertices[base + 6] = 0;
                    vertices[base + 7] = normal;
                }
                // Tint index -1 means the quad is never tinted. The face direction is the one
                // nearest the quad normal.
                out.add(new BakedQuad(vertices, -1, Direction.m_122372_(n.x(), n.y(), n.z()), sp, true));
            }
            // The quad list is an immutable copy; qs is stored as the source that velho checks.
            return new Bola3D(List.copyOf(out), sp, qs);
        }

        @Override
        public List<BakedQuad> m_213637_(BlockState estado, Direction lado, RandomSource aleatorio) {
            // Every quad is returned for the null side only, so requests for a specific face get
            // an empty list.
            return lado == null ? quads : List.of();
        }

        @Override
        public boolean m_7541_() {
            return false;
        }

        @Override
        public boolean m_7539_() {
            return true;
        }

        @Override
        public boolean m_7547_() {
            return true;
        }

        @Override
        public boolean m_7521_() {
            return false;
        }

        @Override
        public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() {
            return sprite;
        }

        @Override
        public ItemOverrides m_7343_() {
            return ItemOverrides.f_111734_;
        }

        @Override
        public ItemTransforms m_7442_() {
            return ItemTransforms.f_111786_;
        }
    }
}
