/*
 * Builds a flat, depth-sorted list of quads from the Shenlong model in a fixed portrait pose, for
 * drawing a preview with the exposed texture. mesh reads the geo JSON again and bakes a separate
 * model instead of using the instance held in GeckoLib's cache, poses it at PORTRAIT_SECONDS
 * through ShenlongPose, and hands it to bake, which walks the bone tree through collect and emits
 * one 21-float record per quad. The result is cached and rebuilt only when GeckoLib's cache yields
 * a different object for the model.
 */
package com.dragonminez.champions.api.client;

import com.dragonminez.champions.dragon.ShenlongPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;
import software.bernie.geckolib.util.JsonUtil;
import software.bernie.geckolib.util.RenderUtils;

public final class ChampionsDragonPreviewApi {
    private static final ResourceLocation MODEL = new ResourceLocation(
            "dragonminez", "geo/entity/dragon/shenlong_champions.geo.json");
    private static final String TEXTURE = "dragonminez:textures/entity/dragon/shenlong_champions.png";
    /**
     * Animation time, in seconds, at which ShenlongPose poses the model for the portrait.
     */
    static final double PORTRAIT_SECONDS = 22.4F;
    /**
     * generation holds the cached GeckoLib model the mesh was built from, compared by identity;
     * cached is the last mesh, empty before the first build and after a failed one.
     */
    private static Object generation; private static float[] cached = new float[0];

    private ChampionsDragonPreviewApi() {}

    public static String texture() {
        return TEXTURE;
    }

    public static float[] mesh() {
        // Until GeckoLib has baked this model, the previous mesh (initially empty) is returned and
        // no build is attempted.
        BakedGeoModel current = GeckoLibCache.getBakedModels().get(MODEL);
        if (current == null) return cached;
        if (generation != current) {
            // Recording the generation and clearing the mesh before the attempt means a failed
            // build yields an empty mesh and is not retried until the cached model object changes.
            generation = current; cached = new float[0];
            // The JSON is read through m_215597_ and baked again rather than reusing current, so
            // the pose below lands on a separate model.
            try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215597_(MODEL)) {
                Model raw = JsonUtil.GEO_GSON.fromJson(reader, Model.class);
                BakedGeoModel baked = BakedModelFactory.DEFAULT_FACTORY.constructGeoModel(GeometryTree.fromModel(raw));
                ShenlongPose.pose(name -> (CoreGeoBone) baked.getBone(name).orElse(null), PORTRAIT_SECONDS);
                cached = bake(baked);
            } catch (Exception failure) {
                LoggerFactory.getLogger("ChampionsDragonPreview")
                        .warn("Could not prepare Shenlong preview", failure);
            }
        }
        return cached;
    }

    /**
     * Each quad becomes 21 floats: four vertices of x, y, z, u, v, then one shade value. Quads are
     * sorted by ascending mean z, and positions are centred on the x/y bounding box and divided by
     * its height. For example, if y spans -1 to 3, height is 4 and cy is 1, so y=3 maps to 0.5 and
     * y=-1 to -0.5; z is divided by height but not centred.
     */
    static float[] bake(BakedGeoModel model) {
        ArrayList<float[]> faces = new ArrayList<>(); PoseStack pose = new PoseStack();
        // The whole model is turned 198 degrees about Axis.f_252436_ before any bone transform,
        // which fixes the viewing angle of the portrait.
        pose.m_252781_(Axis.f_252436_.m_252977_(198F));
        for (GeoBone bone : model.topLevelBones()) collect(bone, pose, faces);
        // A model with no quads returns an empty array, which also keeps the infinite initial
        // bounds from reaching the division below.
        if (faces.isEmpty()) return new float[0];
        float minX=Float.MAX_VALUE,minY=Float.MAX_VALUE,maxX=-Float.MAX_VALUE,maxY=-Float.MAX_VALUE;
        // A stride of 5 visits x at offsets 0, 5, 10 and 15, with the matching y right after each.
        for (float[] face:faces) for(int i=0;i<20;i+=5) {
            minX=Math.min(minX,face[i]);maxX=Math.max(maxX,face[i]);minY=Math.min(minY,face[i+1]);maxY=Math.max(maxY,face[i+1]);
        }
        // The 0.001 floor keeps the division finite when every vertex shares one y.
        float height=Math.max(0.001F,maxY-minY), cx=(maxX+minX)*0.5F, cy=(maxY+minY)*0.5F;
        // The sort key is the average of the four z values at offsets 2, 7, 12 and 17.
        faces.sort(Comparator.comparingDouble(f -> (f[2]+f[7]+f[12]+f[17])*0.25));
        float[] output=new float[faces.size()*21]; int index=0;
        for(float[] face:faces){
            // Faces are normalised in place, and only the positions change; texture coordinates
            // and the shade at offset 20 are copied through unchanged.
            for(int i=0;i<20;i+=5){face[i]=(face[i]-cx)/height;face[i+1]=(face[i+1]-cy)/height;face[i+2]/=height;}
            System.arraycopy(face,0,output,index,21);index+=21;
        }
        return output;
    }

    /**
     * Recursively appends one record per non-null quad of the bone's cubes, with positions
     * transformed by the pose accumulated from all parent bones.
     */
    private static void collect(GeoBone bone, PoseStack pose, List<float[]> faces) {
        // Each push is matched by the pop in a finally block, so sibling bones and cubes start
        // from the parent's matrix even when an exception escapes.
        pose.m_85836_();
        try {
            RenderUtils.prepMatrixForBone(pose, bone);
            for (GeoCube cube : bone.getCubes()) {
                pose.m_85836_();
                try {
                    // The cube's own rotation is applied about its pivot: move to the pivot,
                    // rotate, then move back.
                    RenderUtils.translateToPivotPoint(pose, cube); RenderUtils.rotateMatrixAroundCube(pose, cube); RenderUtils.translateAwayFromPivotPoint(pose, cube);
                    for(GeoQuad quad:cube.quads()) if (quad!=null) {
                        float[] face=new float[21]; int i=0;
                        // Vertices fill offsets 0 to 19 in order, with the transformed position
                        // followed by the texture coordinates as stored.
                        for(GeoVertex vertex:quad.vertices()){Vector3f p=pose.m_85850_().m_252922_().transformPosition(new Vector3f(vertex.position()));face[i++]=p.x;face[i++]=p.y;face[i++]=p.z;face[i++]=vertex.texU();face[i++]=vertex.texV();}
                        // The normal goes through the pose's m_252943_ matrix and is renormalised,
                        // so the lighting dot product below works on a unit vector.
                        Vector3f normal=pose.m_85850_().m_252943_().transform(new Vector3f(quad.normal())).normalize();
                        // The shade runs from 0.68 for faces turned away from the fixed light
                        // direction up to 1.0 when facing it; a dot product of 0.5, for example,
                        // gives 0.68 + 0.16 = 0.84.
                        face[20]=0.68F+0.32F*Math.max(0F,normal.dot(new Vector3f(-0.35F,0.60F,0.72F).normalize()));
                        faces.add(face);
                    }
                } finally { pose.m_85849_(); }
            }
            // Children are visited after the cubes but still inside this bone's push, so they
            // inherit its transform and not the cube rotations.
            for(GeoBone child:bone.getChildBones()) collect(child,pose,faces);
        } finally { pose.m_85849_(); }
    }
}
