/*
 * Works out where and how a block's face is drawn in the world: its size in layout units, the pose
 * transform that maps those units onto the face, and the light level to draw with. Both board
 * renderers call `tela` to size their layout, `pose` after pushing the pose stack, and `luz` once
 * per frame.
 */
package com.dragonminez.champions.torneio.cliente.mundo;

import com.dragonminez.champions.torneio.blocos.EntidadeDeFace;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class FaceBloco {

    /**
     * Pushes drawing this far off the face so it does not sit exactly on the block surface.
     */
    private static final double FOLGA = 0.002;

    private FaceBloco() {}

    /**
     * Face size in blocks times `UNI`, rounded; for example, a face 2.5 blocks wide gives 300
     * units.
     */
    static int[] tela(EntidadeDeFace be) {
        return new int[] {
                (int) Math.round(be.larguraFace() * QuadroLayout.UNI),
                (int) Math.round(be.alturaFace() * QuadroLayout.UNI) };
    }

    /**
     * Moves to the face origin, turns by the negated angle of `frente()`, then lifts by the face
     * height so layout y=0 is the top edge. The negative y scale makes layout y grow downward.
     */
    static void pose(PoseStack ps, EntidadeDeFace be) {
        Vec3 o = be.origemFace();
        ps.m_85837_(o.f_82479_, o.f_82480_, o.f_82481_);
        ps.m_252781_(Axis.f_252436_.m_252977_(-be.frente().m_122435_()));
        ps.m_85837_(0.0, be.alturaFace(), FOLGA);
        float s = 1.0f / QuadroLayout.UNI;
        ps.m_85841_(s, -s, s);
    }

    /**
     * With no level it falls back to a fixed packed value. The middle sample uses integer halves,
     * so a 3×2 face offsets 1 block sideways and 1 up.
     */
    static int luz(Level level, BlockPos ancora, Direction frente, int largura, int altura) {
        if (level == null) return 15728880;
        Direction direita = frente.m_122428_();

        // Samples the block in front of the anchor and the middle of the face, keeping the brightest of each light part
        BlockPos a = ancora.m_121945_(frente);
        BlockPos m = a.m_5484_(direita, largura / 2).m_6630_(altura / 2);
        int la = LevelRenderer.m_109541_(level, a);
        int lm = LevelRenderer.m_109541_(level, m);
        int bloco = Math.max(la & 0xFFFF, lm & 0xFFFF);
        int ceu = Math.max((la >> 16) & 0xFFFF, (lm >> 16) & 0xFFFF);
        return (ceu << 16) | bloco;
    }
}
