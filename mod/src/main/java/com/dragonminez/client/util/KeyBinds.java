package com.dragonminez.client.util;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * As teclas do mod. Cada tecla é lida pela parte dona da sua ação (os menus de atributos e de
 * utilidades e o sentido de ki por {@link com.dragonminez.client.events.MenuKeyEvents}, a mira por
 * {@link com.dragonminez.client.events.LockOnEvent}, consumíveis, radar e o resto pelos seus
 * próprios tratadores do cliente; a tecla de voo por {@link com.dragonminez.client.events.FlySkillEvent},
 * a de dash por {@link com.dragonminez.client.events.DashKeyEvent},
 * a transmissão instantânea por CombatITClient, as teclas de ação e de transformação instantânea
 * por TransformationCamera). As teclas de descer, de baixar a liberação e da nave espacial não têm
 * leitor: só o ChampionsGameplayInputGuard as esvazia.
 * Registradas no barramento do mod, só no cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KeyBinds {

    public static final String CATEGORY = "key.categories.dragonminez";

    public static final KeyMapping STATS_MENU = key("stats_menu", GLFW.GLFW_KEY_V);
    public static final KeyMapping UTILITY_MENU = key("utility_menu", GLFW.GLFW_KEY_X);
    public static final KeyMapping KI_CHARGE = key("ki_charge", GLFW.GLFW_KEY_C);
    public static final KeyMapping FURIA = key("furia", GLFW.GLFW_KEY_C);
    public static final KeyMapping ACTION_KEY = key("action_key", GLFW.GLFW_KEY_G);
    public static final KeyMapping SECOND_FUNCTION_KEY = key("second_function_key", GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyMapping DASH_KEY = key("dash_key", GLFW.GLFW_KEY_R);
    public static final KeyMapping SUPER_DASH = key("super_dash", GLFW.GLFW_KEY_F);
    public static final KeyMapping BLOCK_KEY = key("block_key", GLFW.GLFW_KEY_B);
    public static final KeyMapping LOCK_ON = key("lock_on", GLFW.GLFW_KEY_TAB);
    public static final KeyMapping KI_SENSE = key("ki_sense", GLFW.GLFW_KEY_K);
    public static final KeyMapping FLY_KEY = key("fly_key", GLFW.GLFW_KEY_Z);
    public static final KeyMapping DESCEND = key("descend", GLFW.GLFW_KEY_H);
    public static final KeyMapping INSTANT_TRANSMISSION = key("instant_transmission", GLFW.GLFW_KEY_I);
    public static final KeyMapping INSTANT_TRANSFORM = key("instant_transform", GLFW.GLFW_KEY_Y);
    public static final KeyMapping LOWER_RELEASE = key("lower_release", GLFW.GLFW_KEY_J);
    public static final KeyMapping SPACEPOD_MENU = key("spacepod_menu", GLFW.GLFW_KEY_P);
    public static final KeyMapping RACIAL_TREE = key("racial_tree", GLFW.GLFW_KEY_O);
    public static final KeyMapping ALMA_CHAMAR = key("alma_chamar", GLFW.GLFW_KEY_N);
    public static final KeyMapping COSMOS_RADAR = key("cosmos_radar", GLFW.GLFW_KEY_M);
    public static final KeyMapping COSMOS_FOCUS_NEXT = key("cosmos_focus_next", GLFW.GLFW_KEY_PERIOD);
    public static final KeyMapping COSMOS_FOCUS_CLEAR = key("cosmos_focus_clear", GLFW.GLFW_KEY_COMMA);
    public static final KeyMapping CONSUMABLE_MENU = key("consumable_menu", GLFW.GLFW_KEY_L);
    public static final KeyMapping CONSUMABLE_USE = key("consumable_use", GLFW.GLFW_KEY_U);
    public static final KeyMapping CONSUMABLE_NEXT = key("consumable_next", GLFW.GLFW_KEY_T);
    public static final KeyMapping RHYTHM_LEFT = key("rhythm_left", GLFW.GLFW_KEY_LEFT);
    public static final KeyMapping RHYTHM_DOWN = key("rhythm_down", GLFW.GLFW_KEY_DOWN);
    public static final KeyMapping RHYTHM_UP = key("rhythm_up", GLFW.GLFW_KEY_UP);
    public static final KeyMapping RHYTHM_RIGHT = key("rhythm_right", GLFW.GLFW_KEY_RIGHT);

    /** The four technique-bar slots, keys 1 to 4; the Ctrl page switch shifts them to slots 5 to 8. */
    public static final KeyMapping[] TECHNIQUE_SLOTS = {
            key("technique_slot_1", GLFW.GLFW_KEY_1), key("technique_slot_2", GLFW.GLFW_KEY_2),
            key("technique_slot_3", GLFW.GLFW_KEY_3), key("technique_slot_4", GLFW.GLFW_KEY_4)};

    /** Every mapping above, in the order they are registered. */
    public static final KeyMapping[] ALL = {
            STATS_MENU, UTILITY_MENU, KI_CHARGE, FURIA, ACTION_KEY, SECOND_FUNCTION_KEY, DASH_KEY, SUPER_DASH,
            BLOCK_KEY, LOCK_ON, KI_SENSE, FLY_KEY, DESCEND, INSTANT_TRANSMISSION, INSTANT_TRANSFORM,
            LOWER_RELEASE, SPACEPOD_MENU, RACIAL_TREE, ALMA_CHAMAR, COSMOS_RADAR, COSMOS_FOCUS_NEXT,
            COSMOS_FOCUS_CLEAR, CONSUMABLE_MENU, CONSUMABLE_USE, CONSUMABLE_NEXT, RHYTHM_LEFT, RHYTHM_DOWN,
            RHYTHM_UP, RHYTHM_RIGHT, TECHNIQUE_SLOTS[0], TECHNIQUE_SLOTS[1], TECHNIQUE_SLOTS[2], TECHNIQUE_SLOTS[3]};

    static {
        // The Fury shares the Ki-charge key and is told apart by Ctrl held.
        FURIA.setKeyModifierAndCode(KeyModifier.CONTROL, FURIA.getKey());
    }

    private KeyBinds() {
    }

    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping("key.dragonminez." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, keyCode, CATEGORY);
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : ALL) {
            event.register(mapping);
        }
    }

    /**
     * Whether the key bound to the mapping is held right now, read from the keyboard rather than
     * from the mapping's state, so it holds while a screen is open or the mapping's modifier is not.
     * An unbound mapping is never down; a mouse binding falls back to the mapping's own state.
     */
    public static boolean isPhysicallyDown(KeyMapping mapping) {
        if (mapping == null || mapping.m_90862_()) {
            return false;
        }
        InputConstants.Key key = mapping.getKey();
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return mapping.m_90857_();
        }
        return InputConstants.m_84830_(window(), key.m_84873_());
    }

    /** Whether the mapping's key and the modifier it needs (if any) are both held. */
    public static boolean isChordDown(KeyMapping mapping) {
        if (!isPhysicallyDown(mapping)) {
            return false;
        }
        KeyModifier modifier = mapping.getKeyModifier();
        return modifier == null || modifier == KeyModifier.NONE || isBarModifierActive(modifier);
    }

    /** Whether the modifier key (either side) is held: Ctrl opens the second technique page. */
    public static boolean isBarModifierActive(KeyModifier modifier) {
        if (modifier == null) {
            return false;
        }
        long window = window();
        return switch (modifier) {
            case CONTROL -> InputConstants.m_84830_(window, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.m_84830_(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
            case SHIFT -> InputConstants.m_84830_(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.m_84830_(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
            case ALT -> InputConstants.m_84830_(window, GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.m_84830_(window, GLFW.GLFW_KEY_RIGHT_ALT);
            case NONE -> false;
        };
    }

    private static long window() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.m_91268_() == null ? 0L : mc.m_91268_().m_85439_();
    }
}
