/*
 * Finds the screen rectangle covered by the toasts now shown, or null when there are none. It
 * reads the shown toast list and, for each entry, its slot index, slot count and toast through
 * reflected fields. The lowest slot edge gives the height and the widest toast gives the width,
 * and the box is anchored to the top-right corner of the screen.
 */
package com.dragonminez.champions.client;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Reads the area covered by Minecraft's visible toasts through reflection; gives up for good once that fails. */
final class VanillaToastArea {
    /**
     * Height of one toast slot in pixels.
     */
    private static final int SLOT_HEIGHT = 32;
    private static Field visible;
    private static Field index;
    private static Field slots;
    private static Field toast;
    private static boolean broken;

    private VanillaToastArea() {
    }

    static OverlayPacking.Box area(int screenWidth) {
        if (broken) return null;
        try {
            // The fields are looked up on the first call and reused afterwards.
            if (visible == null) {
                Class<?> instance = Class.forName("net.minecraft.client.gui.components.toasts.ToastComponent$ToastInstance");
                visible = ObfuscationReflectionHelper.findField(ToastComponent.class, "f_94915_");
                index = ObfuscationReflectionHelper.findField(instance, "f_242993_");
                slots = ObfuscationReflectionHelper.findField(instance, "f_243000_");
                toast = ObfuscationReflectionHelper.findField(instance, "f_94931_");
            }
            ToastComponent component = Minecraft.m_91087_().m_91300_();
            List<?> shown = (List<?>) visible.get(component);
            if (shown == null || shown.isEmpty()) return null;
            int bottom = 0, width = 0;
            for (Object one : shown) {
                // Each entry covers at least one slot; at index 1 with 2 slots the bottom is 3 *
                // 32 = 96.
                bottom = Math.max(bottom, (index.getInt(one) + Math.max(1, slots.getInt(one))) * SLOT_HEIGHT);
                if (toast.get(one) instanceof Toast t) width = Math.max(width, t.m_7828_());
            }
            if (bottom <= 0 || width <= 0) return null;
            // The box starts at screenWidth - width (at least 0) with top 0, its width is capped
            // at screenWidth, and bottom gives its height.
            return new OverlayPacking.Box(Math.max(0, screenWidth - width), 0, Math.min(screenWidth, width), bottom);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            broken = true;
            return null;
        }
    }
}
