/*
 * Fits painted skin parts from the skin library onto GeckoLib bones of the model held by the
 * current ArmourersRenderScope. applyOverlayVisibility and replacesModel read an entity's override
 * flags through two name-to-property maps. hidden, apply and addPart act only while a scope is
 * current and no transform type is set; otherwise they leave the skin's normal path alone. apply
 * moves the pose from wardrobe space into bone space, and addPart swaps paint parts on a 64 by 64
 * atlas for meshes rebuilt by adapt on the bone's surface patches. Two caches, both gated by
 * MEMO_LIGADO, hold paint-part sets and adapted meshes.
 */
package com.dragonminez.client.render.compat;

import com.dragonminez.client.util.BakedBoneLookup;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import moe.plushie.armourers_workshop.api.skin.ISkinPartType;
import moe.plushie.armourers_workshop.core.client.bake.BakedSkin;
import moe.plushie.armourers_workshop.core.client.bake.BakedSkinPart;
import moe.plushie.armourers_workshop.core.client.bake.PackedQuad;
import moe.plushie.armourers_workshop.core.client.other.SkinOverriddenManager;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderBufferSource;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderContext;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderData;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;
import moe.plushie.armourers_workshop.core.skin.face.SkinCubeFace;
import moe.plushie.armourers_workshop.core.skin.part.SkinPartTypes;
import moe.plushie.armourers_workshop.core.skin.property.SkinProperty;
import moe.plushie.armourers_workshop.core.skin.transform.SkinPartTransform;
import moe.plushie.armourers_workshop.core.skin.transform.SkinTransform;
import moe.plushie.armourers_workshop.utils.math.Rectangle3i;
import moe.plushie.armourers_workshop.utils.math.Vector3i;
import moe.plushie.armourers_workshop.utils.texture.PlayerTextureModel;
import moe.plushie.armourers_workshop.utils.texture.SkyBox;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.json.raw.ModelProperties;

public final class ArmourersWorkshopCompat {
    /**
     * Keys are weak, so an entry goes away once its BakedSkin is collected; Guava weak keys also
     * compare by identity. At most 256 skins are held.
     */
    private static final Cache<BakedSkin, Set<BakedSkinPart>> PAINT = CacheBuilder.newBuilder().weakKeys().maximumSize(256).build();
    /**
     * Adapted meshes keyed by part, bone and slim flag, compared by identity; entries drop after
     * two minutes without access or past 512.
     */
    private static final Cache<MeshKey, BakedSkinPart> MESHES = CacheBuilder.newBuilder().maximumSize(512).expireAfterAccess(2, TimeUnit.MINUTES).build();
    /**
     * getAndDecrement hands out -1, then -2 and so on, so each adapted part gets a distinct
     * negative id.
     */
    private static final AtomicInteger NEXT_PART = new AtomicInteger(-1);
    /**
     * Whether the paint-part and mesh memos above are read and filled. Switched off while a
     * player's render data is lent to another view, so nothing baked for it is kept.
     */
    public static boolean MEMO_LIGADO = true;
    /**
     * Maps the names passed to the visibility predicate onto the entity's overlay override flags.
     */
    private static final Map<String, SkinProperty<Boolean>> OVERLAY_PROPERTIES = Map.of(
            "hideOverlayAll", SkinProperty.OVERRIDE_OVERLAY_ALL,
            "hideOverlayHead", SkinProperty.OVERRIDE_OVERLAY_HAT,
            "hideOverlayChest", SkinProperty.OVERRIDE_OVERLAY_JACKET,
            "hideOverlayArmLeft", SkinProperty.OVERRIDE_OVERLAY_LEFT_SLEEVE,
            "hideOverlayArmRight", SkinProperty.OVERRIDE_OVERLAY_RIGHT_SLEEVE,
            "hideOverlayLegLeft", SkinProperty.OVERRIDE_OVERLAY_LEFT_PANTS,
            "hideOverlayLegRight", SkinProperty.OVERRIDE_OVERLAY_RIGHT_PANTS
    );
    /**
     * Same lookup for the flags that say a whole body model is replaced.
     */
    private static final Map<String, SkinProperty<Boolean>> MODEL_PROPERTIES = Map.of(
            "overrideModelAll", SkinProperty.OVERRIDE_MODEL_ALL,
            "overrideModelHead", SkinProperty.OVERRIDE_MODEL_HEAD,
            "overrideModelChest", SkinProperty.OVERRIDE_MODEL_CHEST,
            "overrideModelArmLeft", SkinProperty.OVERRIDE_MODEL_LEFT_ARM,
            "overrideModelArmRight", SkinProperty.OVERRIDE_MODEL_RIGHT_ARM,
            "overrideModelLegLeft", SkinProperty.OVERRIDE_MODEL_LEFT_LEG,
            "overrideModelLegRight", SkinProperty.OVERRIDE_MODEL_RIGHT_LEG
    );

    private ArmourersWorkshopCompat() {
    }

    /**
     * Returns without changing the skeleton when the policy rejects the entity or it has no skin
     * render data.
     */
    public static void applyOverlayVisibility(BakedGeoModel skeleton, Entity source) {
        if (!ArmourersRenderPolicy.supports(source)) return;
        SkinRenderData skin = SkinRenderData.of(source);
        if (skin == null) return;

        SkinOverriddenManager overrides = skin.getOverriddenManager();
        ArmourersOverlayVisibility.apply(skeleton, name -> overrides.contains(OVERLAY_PROPERTIES.get(name)));
    }

    /**
     * Same guards as applyOverlayVisibility, but answers false when either fails.
     */
    public static boolean replacesModel(Entity source, GeoBone source_) {
        if (!ArmourersRenderPolicy.supports(source)) return false;
        SkinRenderData skin = SkinRenderData.of(source);
        if (skin == null) return false;

        SkinOverriddenManager overrides = skin.getOverriddenManager();
        return ArmourersOverlayVisibility.replacesModel(source_, name -> overrides.contains(MODEL_PROPERTIES.get(name)));
    }

    /**
     * The null check comes first so current().player is only read when a scope exists.
     */
    private static boolean active(SkinRenderContext sctx) {
        return ArmourersRenderScope.current() != null && sctx.getTransformType() == null
                && ArmourersRenderPolicy.supports(ArmourersRenderScope.current().player);
    }

    /**
     * A part with no mapped bone is never hidden; otherwise it follows the bone's visibility.
     */
    public static boolean hidden(Entity source, BakedSkinPart part, SkinRenderContext sctx) {
        if (!active(sctx) || ArmourersRenderScope.current().player != source) return false;
        GeoBone bone_ = bone(part.getType());
        return bone_ != null && !ArmourersGeometry.visible(bone_);
    }

    /**
     * Returns false with the pose untouched when inactive, when rendering another entity, or when
     * no bone maps; true means the pose now sits in the bone's space.
     */
    public static boolean apply(Entity source, BakedSkinPart part, BakedSkin skin, SkinRenderContext sctx) {
        if (!active(sctx) || ArmourersRenderScope.current().player != source) return false;
        GeoBone target = bone(part.getType());
        if (target == null) return false;

        SkinPartTransform transform = part.getTransform();
        // The part transform is set up and pushed before the bone matrix and popped after it, so
        // its own offsets wrap the bone placement.
        transform.setup(sctx.getPartialTicks(), source);
        transform.pre(sctx.pose());

        // Local matrix starts as the wardrobe-to-bone mapping and is refined below.
        Matrix4f local = ArmourersGeometry.wardrobeToBone(target);
        // Paint parts remapped onto the bone surface by adapt (64 by 64 atlas, bone with cubes) are
        // left as is; all other parts are fitted to the slot box and shifted by partition.
        if (!paintParts(skin).contains(part) || !standardAtlas() || target.getCubes().isEmpty()) {
            // Lookup uses the base type, so a second partition such as BIPPED_CHEST2 shares the
            // slot box of BIPPED_CHEST.
            SkyBox slot = PlayerTextureModel.STAVE_V2.get(baseType(part.getType()));
            if (slot != null) {
                Rectangle3i box = slot.getBounds();
                local.mul(ArmourersGeometry.attachmentFit(target,
                        new Vector3f(box.getX(), box.getY(), box.getZ()),
                        new Vector3f(box.getWidth(), box.getHeight(), box.getDepth()), replacesModel(source, target)));
            }

            // Applied after the fit, so the shift is in slot units: a chest second partition moves
            // 6 down its Y axis, an arm one 4.
            local.translate(0, partitionOffset(part.getType()), 0);
        }
        ArmourersGeometry.multiply(sctx.pose().pose(), local);
        transform.post(sctx.pose());
        return true;
    }

    /**
     * Returns the quad count from the builder; unlike apply it does not check that the scoped
     * player is the entity being rendered.
     */
    public static int addPart(SkinRenderBufferSource.ObjectBuilder builder, BakedSkinPart part, BakedSkin skin, ColorScheme scheme, boolean shouldRender, SkinRenderContext sctx) {
        if (!active(sctx)) return builder.addPart(part, skin, scheme, shouldRender, sctx);
        GeoBone target = bone(part.getType());
        if (target == null) return builder.addPart(part, skin, scheme, shouldRender, sctx);

        // A hidden bone still builds its quads but with rendering turned off.
        shouldRender &= ArmourersGeometry.visible(target);
        // Only paint parts on a 64 by 64 atlas are remapped; everything else goes through the
        // builder unchanged.
        if (paintParts(skin).contains(part) && standardAtlas()) {
            BakedSkinPart adapted = adapt(part, target, ArmourersRenderScope.current().slim);
            int quads = builder.addPart(adapted, skin, scheme, shouldRender, sctx);

            GeoBone shell = ArmourersGeometry.overlay(target);
            if (shell != null && ArmourersGeometry.visible(shell)) {
                // Push and pop sit in try/finally so the pose stack stays balanced if the builder
                // throws.
                sctx.pushPose();
                try {
                    // The pose is already in the target's space, so inverse(target) times shell
                    // gives the shell's offset from the target.
                    ArmourersGeometry.multiply(sctx.pose().pose(), ArmourersGeometry.bonePose(target).invert()
                            .mul(ArmourersGeometry.bonePose(shell)));
                    quads += builder.addPart(adapt(part, shell, ArmourersRenderScope.current().slim),
                            skin, scheme, shouldRender, sctx);
                } finally {
                    sctx.popPose();
                }
            }

            // The chest paint is also drawn on the bone named boobas when it is a direct child of
            // the body bone and has cubes; that copy also needs the child bone visible.
            if (part.getType() == SkinPartTypes.BIPPED_CHEST) {
                GeoBone chest = BakedBoneLookup.getBone(ArmourersRenderScope.current().model, "boobas").orElse(null);
                if (chest != null && chest.getParent() == target && !chest.getCubes().isEmpty()) {
                    sctx.pushPose();
                    try {
                        Matrix4f delta = ArmourersGeometry.bonePose(target).invert()
                                .mul(ArmourersGeometry.bonePose(chest));
                        ArmourersGeometry.multiply(sctx.pose().pose(), delta);
                        quads += builder.addPart(adapt(part, chest, ArmourersRenderScope.current().slim),
                                skin, scheme, shouldRender && ArmourersGeometry.visible(chest), sctx);
                    } finally {
                        sctx.popPose();
                    }
                }
            }
            return quads;
        }
        return builder.addPart(part, skin, scheme, shouldRender, sctx);
    }

    /**
     * Exact comparison: any atlas other than 64 by 64 skips the paint remap.
     */
    private static boolean standardAtlas() {
        ModelProperties properties = ArmourersRenderScope.current().model.properties();
        return properties.textureWidth() == 64.0 && properties.textureHeight() == 64.0;
    }

    // Paint parts are the trailing skin parts, matched in order against the packed paint data.
    private static Set<BakedSkinPart> paintParts(BakedSkin baked) {
        // With the memo off the set is rebuilt on every call and never stored.
        Set<BakedSkinPart> cached = MEMO_LIGADO ? PAINT.getIfPresent(baked) : null;
        if (cached != null) return cached;

        List<ISkinPartType> data = new ArrayList<>();
        // Collects the part type of each packed paint entry, in order.
        PackedQuad.from(baked.getSkin().getPaintData()).forEach((source, painting) -> data.add(source));
        List<BakedSkinPart> ordered = baked.getSkinParts();
        // Identity set, so membership means the very same part object.
        Set<BakedSkinPart> dest = Collections.newSetFromMap(new IdentityHashMap<>());
        // Example: five parts and two paint entries give start 3, so parts 3 and 4 are matched
        // against entries 0 and 1. One type mismatch empties the whole set; more entries than
        // parts also leaves it empty.
        if (ordered.size() >= data.size()) {
            int start = ordered.size() - data.size();
            for (int index = 0; index < data.size(); index++) {
                if (ordered.get(start + index).getType() != data.get(index)) {
                    dest.clear();
                    break;
                }
                dest.add(ordered.get(start + index));
            }
        }
        if (MEMO_LIGADO) PAINT.put(baked, dest);
        return dest;
    }

    /**
     * Reads the model of the current scope, so callers must have checked active first.
     */
    private static GeoBone bone(ISkinPartType part) {
        part = baseType(part);
        String geo;
        // Head and hat share the head bone, feet fall to their legs, the skirt goes to the waist
        // bone; any other type maps to no bone.
        if (part == SkinPartTypes.BIPPED_HEAD || part == SkinPartTypes.BIPPED_HAT) geo = "head";
        else if (part == SkinPartTypes.BIPPED_CHEST) geo = "body";
        else if (part == SkinPartTypes.BIPPED_LEFT_ARM) geo = "left_arm";
        else if (part == SkinPartTypes.BIPPED_RIGHT_ARM) geo = "right_arm";
        else if (part == SkinPartTypes.BIPPED_LEFT_LEG || part == SkinPartTypes.BIPPED_LEFT_FOOT) geo = "left_leg";
        else if (part == SkinPartTypes.BIPPED_RIGHT_LEG || part == SkinPartTypes.BIPPED_RIGHT_FOOT) geo = "right_leg";
        else if (part == SkinPartTypes.BIPPED_SKIRT) geo = "waist";
        else return null;
        return BakedBoneLookup.getBone(ArmourersRenderScope.current().model, geo).orElse(null);
    }

    /**
     * Folds each second partition onto its base part; all other types pass through.
     */
    private static ISkinPartType baseType(ISkinPartType part) {
        if (part == SkinPartTypes.BIPPED_CHEST2) return SkinPartTypes.BIPPED_CHEST;
        if (part == SkinPartTypes.BIPPED_LEFT_ARM2) return SkinPartTypes.BIPPED_LEFT_ARM;
        if (part == SkinPartTypes.BIPPED_RIGHT_ARM2) return SkinPartTypes.BIPPED_RIGHT_ARM;
        if (part == SkinPartTypes.BIPPED_LEFT_LEG2) return SkinPartTypes.BIPPED_LEFT_LEG;
        if (part == SkinPartTypes.BIPPED_RIGHT_LEG2) return SkinPartTypes.BIPPED_RIGHT_LEG;
        return part;
    }

    /**
     * Offsets, in slot units, of the second partitions; base parts get 0.
     */
    private static float partitionOffset(ISkinPartType part) {
        if (part == SkinPartTypes.BIPPED_CHEST2 || part == SkinPartTypes.BIPPED_LEFT_LEG2
                || part == SkinPartTypes.BIPPED_RIGHT_LEG2) return 6;
        if (part == SkinPartTypes.BIPPED_LEFT_ARM2 || part == SkinPartTypes.BIPPED_RIGHT_ARM2) return 4;
        return 0;
    }

    /**
     * Returns the original part, uncached, when either layout is missing or the bone has no cubes.
     */
    private static BakedSkinPart adapt(BakedSkinPart original, GeoBone target, boolean slim) {
        MeshKey key = new MeshKey(original, target, slim);
        BakedSkinPart cached = MEMO_LIGADO ? MESHES.getIfPresent(key) : null;
        if (cached != null) return cached;

        // Indexes every painted face by its position and facing so the sampled lookups below can
        // find it.
        Map<FaceKey, SkinCubeFace> source = new HashMap<>();
        original.forEach((face, painting) -> painting.forEach(lookup -> source.put(new FaceKey(lookup.x,
                lookup.y, lookup.z, lookup.getDirection()), lookup)));

        // Target layout follows the 64 by 64 player texture, slim or wide arms; the source layout
        // is the library's own slot layout.
        SkyBox output = PlayerTextureModel.of(64, 64, slim).get(original.getType());
        SkyBox input = PlayerTextureModel.STAVE_V2.get(original.getType());
        if (output == null || input == null || target.getCubes().isEmpty()) return original;

        Rectangle3i res = output.getBounds();
        Rectangle3i src = input.getBounds();
        Map<Integer, SkinCubeFace> query = new HashMap<>();
        output.forEach((texel, x, y, z, direction) -> {
            // Maps each output cell back to the matching source cell, axis by axis.
            int sx = sample(x, res.getX(), res.getWidth(), src.getX(), src.getWidth());
            int sy = sample(y, res.getY(), res.getHeight(), src.getY(), src.getHeight());
            int sz = sample(z, res.getZ(), res.getDepth(), src.getZ(), src.getDepth());

            SkinCubeFace face = source.get(new FaceKey(sx, sy, sz, direction));
            // Row-major index on the 64 texel wide atlas: u 10, v 2 gives 138. Later cells landing
            // on the same texel overwrite earlier ones.
            if (face != null) query.put(texel.v * 64 + texel.u, face);
        });

        List<SkinCubeFace> faces = new ArrayList<>();
        // Walks the bone's surface patches and keeps only those whose base texel has paint.
        for (ArmourersGeometry.Patch patch : ArmourersGeometry.surface(target)) {
            // Texel the patch covers in the base skin layer.
            int texel = ArmourersGeometry.baseTexel(target, patch.u(), patch.v());
            // The hat layer sits 32 texels to the right of the head in the atlas.
            if (original.getType() == SkinPartTypes.BIPPED_HAT) texel += 32;
            SkinCubeFace painting = query.get(texel);
            if (painting != null) faces.add(new FittedPaintFace(painting, original, patch,
                    original.getType() == SkinPartTypes.BIPPED_HAT));
        }
        // Bounds come from the source slot box, with the identity transform and the original
        // render shape.
        PackedQuad packed = new PackedQuad(src, SkinTransform.IDENTIFIER, original.getRenderShape(), faces);
        BakedSkinPart result = new BakedSkinPart(original.getPart(), packed);
        // The fresh id keeps the rebuilt part apart from the original it came from.
        result.setId(NEXT_PART.getAndDecrement());
        if (MEMO_LIGADO) MESHES.put(key, result);
        return result;
    }

    /**
     * Samples at the cell centre and clamps to the last source cell. Example: value 5, start 4,
     * extent 4, source 0 to 8 gives (1.5 × 8) / 4 = 3, so cell 3.
     */
    private static int sample(int value, int start, int extent, int sourceStart, int sourceExtent) {
        return sourceStart + Math.min(sourceExtent - 1, (int) ((value - start + 0.5f) * sourceExtent / extent));
    }

    /**
     * Equality and hash both use identity of part and bone, overriding the record default that
     * would call their equals methods.
     */
    private record MeshKey(BakedSkinPart part, GeoBone target, boolean slim) {
        @Override
        public boolean equals(Object object) {
            return object instanceof MeshKey key && part == key.part && target == key.target && slim == key.slim;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * System.identityHashCode(part) + System.identityHashCode(target)) + (slim ? 1 : 0);
        }
    }

    /**
     * Plain record equality, so lookups match on equal coordinates and direction.
     */
    private record FaceKey(int x, int y, int z, Direction direction) {
    }

    /**
     * Draws a painted face at a bone patch by letting the source face emit its vertices while
     * positions and normals are swapped for the patch's.
     */
    private static final class FittedPaintFace extends SkinCubeFace {
        private final SkinCubeFace source;
        private final BakedSkinPart original;
        private final ArmourersGeometry.Patch patch;
        private final boolean hat;

        FittedPaintFace(SkinCubeFace source, BakedSkinPart original,
                        ArmourersGeometry.Patch patch, boolean hat) {
            super(new Vector3i(source.x, source.y, source.z), source.getColor(), source.alpha,
                    source.getDirection(), source.getType());
            this.source = source;
            this.original = original;
            this.patch = patch;
            this.hat = hat;
        }

        @Override
        public void render(BakedSkinPart part, ColorScheme scheme, int packedLight,
                           int packedOverlay, PoseStack pose, VertexConsumer buffer) {
            // Renders through the original part, not the part passed in, and counts emitted
            // vertices in index.
            source.render(original, scheme, packedLight, packedOverlay, pose, new VertexConsumer() {
                private int index;

                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    // Incoming coordinates are ignored; the patch vertex at the current index is
                    // used, and hat faces are pushed 0.025 out along the patch normal to sit above
                    // the base layer.
                    Vector3f position = new Vector3f(patch.vertices()[index]);
                    if (hat) position.fma(0.025f, patch.normal());
                    // Transformed by the pose matrix of the stack passed to render.
                    buffer.m_252986_(pose.m_85850_().m_252922_(), position.x, position.y, position.z);
                    return this;
                }

                @Override
                public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                    // Colour and the other attributes are forwarded unchanged.
                    buffer.m_6122_(red, green, blue, alpha);
                    return this;
                }

                @Override
                public VertexConsumer m_7421_(float u, float v) {
                    buffer.m_7421_(u, v);
                    return this;
                }

                @Override
                public VertexConsumer m_7122_(int u, int v) {
                    buffer.m_7122_(u, v);
                    return this;
                }

                @Override
                public VertexConsumer m_7120_(int u, int v) {
                    buffer.m_7120_(u, v);
                    return this;
                }

                @Override
                public VertexConsumer m_5601_(float x, float y, float z) {
                    // Incoming normal is ignored in favour of the patch normal, transformed by the
                    // pose's normal matrix.
                    Vector3f normal = patch.normal();
                    buffer.m_252939_(pose.m_85850_().m_252943_(), normal.x, normal.y, normal.z);
                    return this;
                }

                @Override
                public void m_5752_() {
                    // Advances the index after forwarding, so the next position call takes the
                    // next patch vertex.
                    buffer.m_5752_();
                    index++;
                }

                @Override
                public void m_7404_(int red, int green, int blue, int alpha) {
                    buffer.m_7404_(red, green, blue, alpha);
                }

                @Override
                public void m_141991_() {
                    buffer.m_141991_();
                }
            });
        }
    }
}
