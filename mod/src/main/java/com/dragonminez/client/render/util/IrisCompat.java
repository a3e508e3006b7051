package com.dragonminez.client.render.util;

import java.lang.reflect.Method;

/**
 * Asks Iris/Oculus, when installed, whether a shader pack is in use and whether the shadow pass is
 * being drawn. Reached through reflection so the mod runs without it; without it, or on any
 * failure, both answers are false.
 */
public final class IrisCompat {

    private static boolean resolved;
    private static Object api;
    private static Method shaderPackInUse;
    private static Method renderingShadowPass;

    /** Game time of the last cached answer, and the answer itself. */
    private static long cachedTime = Long.MIN_VALUE;
    private static boolean cachedInUse;

    private IrisCompat() {
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = type.getMethod("getInstance").invoke(null);
            shaderPackInUse = type.getMethod("isShaderPackInUse");
            renderingShadowPass = type.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            api = null;
        }
    }

    private static boolean ask(Method method) {
        resolve();
        if (api == null || method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(api));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Whether a shader pack is active. */
    public static boolean isShaderPackInUse() {
        return ask(shaderPackInUse);
    }

    /** Same answer, asked at most once per game tick: callers in a frame share it. */
    public static boolean isShaderPackInUse(long gameTime) {
        if (gameTime != cachedTime) {
            cachedTime = gameTime;
            cachedInUse = isShaderPackInUse();
        }
        return cachedInUse;
    }

    /** Whether the shader pack is drawing its shadow map now; effects skip that pass. */
    public static boolean isRenderingShadowPass() {
        return ask(renderingShadowPass);
    }
}
