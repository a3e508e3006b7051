/*
 * Runs a draw callback at one chosen world render stage. That stage is the caller's composed stage
 * when a Minecraft static flag is set or a shader pack is in use, and AFTER_WEATHER otherwise. At
 * AFTER_WEATHER the draw runs under an identity model-view matrix.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ChampionsCardStage {
    private ChampionsCardStage() {
    }

    public static void run(RenderLevelStageEvent event, RenderLevelStageEvent.Stage composedStage, Runnable draw) {
        // The callback runs only at the stage that is picks, so at most one stage per frame draws.
        if (!is(event, composedStage)) return;
        // Composed stages draw with the current model-view as is.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            draw.run();
            return;
        }
        // At AFTER_WEATHER the draw runs under an identity model-view matrix.
        try (ScopedModelView ignored = new ScopedModelView(new Matrix4f())) {
            draw.run();
        }
    }

    public static boolean is(RenderLevelStageEvent event, RenderLevelStageEvent.Stage composedStage) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When the level is null, only the first flag decides the result.
        boolean composed = Minecraft.m_91085_() || level != null && IrisCompat.isShaderPackInUse(level.m_46467_());
        return event.getStage() == (composed ? composedStage : RenderLevelStageEvent.Stage.AFTER_WEATHER);
    }
}
