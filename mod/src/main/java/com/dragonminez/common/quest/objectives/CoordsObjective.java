package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.core.BlockPos;

/** Reach a point: within {@code radius} blocks of {@code targetPos}, in {@code dimensionId} when set. */
public class CoordsObjective extends QuestObjective {
    private final BlockPos targetPos;
    private final double radius;
    private final String dimensionId;

    public CoordsObjective(BlockPos targetPos, double radius, String dimensionId) {
        super(ObjectiveType.COORDS, 1);
        this.targetPos = targetPos;
        this.radius = radius > 0 ? radius : 5.0D;
        this.dimensionId = dimensionId == null || dimensionId.isBlank() ? null : dimensionId;
    }

    public BlockPos getTargetPos() { return targetPos; }
    public double getRadius() { return radius; }
    public String getDimensionId() { return dimensionId; }

    /** Whether the block position {@code x, y, z} lies within the radius of the target. */
    public boolean isWithin(double x, double y, double z) {
        double dx = x - (targetPos.m_123341_() + 0.5D);
        double dy = y - targetPos.m_123342_();
        double dz = z - (targetPos.m_123343_() + 0.5D);
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** Context: the player's position as a BlockPos. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof BlockPos pos
                && isWithin(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)) {
            setProgress(1);
        }
        return isCompleted();
    }
}
