/*
 * Decides whether the camera's hurt roll should be skipped because a cinematic or fight scene is
 * driving the camera. Each scene kind has a system property, and setting it to vanilla hands the
 * roll back to the game. sceneOnScreen combines those properties with the scene states, and
 * suppress feeds the result into a single Gate that remembers ownership across frames for one
 * entity.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.fight.client.FightCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SceneHurtTilt {
    public static final String ULTIMATE_SWITCH = "dragonminez.champions.ultimateHurtTilt";
    public static final String FIGHT_SWITCH = "dragonminez.champions.fightSceneHurtTilt";
    private SceneHurtTilt() {}

    private static final Gate GATE = new Gate();

    public static boolean ultimateOwnsTilt() {
        // Any value other than vanilla, compared without regard to case, leaves ownership with the
        // scene; an unset property defaults to scene.
        return !"vanilla".equalsIgnoreCase(System.getProperty(ULTIMATE_SWITCH, "scene"));
    }

    public static boolean fightSceneOwnsTilt() {
        return !"vanilla".equalsIgnoreCase(System.getProperty(FIGHT_SWITCH, "scene"));
    }

    public static boolean sceneOnScreen() {
        try {
            if (ultimateOwnsTilt() && ChampionsCinematicClientState.isLocalCameraLocked()) return true;
            return fightSceneOwnsTilt() && FightCamera.claimsControlNow();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Decides whether the vanilla hurt roll should be skipped for the current hurt
     * cycle. A cycle is owned by the scene if a scene was on screen for the camera
     * entity when its hurt time rose; ownership ends when the hurt time reaches zero.
     */
    public static boolean suppress(Entity camera) {
        if (!(camera instanceof LivingEntity living) || living.m_21224_()) {
            GATE.reset();
            return false;
        }
        // A scene counts only when camera is the same object as the client's m_91288_.
        boolean scene = camera == Minecraft.m_91087_().m_91288_() && sceneOnScreen();
        return GATE.suppress(scene, camera.m_19879_(), living.f_20916_);
    }

    static final class Gate {
        private int entity = Integer.MIN_VALUE;
        private int lastHurt;
        private boolean owned;

        boolean suppress(boolean scene, int entityId, int hurtTime) {
            // A different entity id starts the gate fresh, so state from one entity never carries
            // over to another.
            if (entityId != this.entity) {
                this.entity = entityId;
                this.owned = false;
                this.lastHurt = 0;
            }
            // Ownership is decided only when hurtTime rises, for example from 0 to 10. A scene
            // that appears while the count runs down from 10 does not claim the cycle, and a scene
            // that ends mid-cycle keeps it until hurtTime reaches 0.
            if (hurtTime > this.lastHurt) this.owned = scene;
            if (hurtTime <= 0) this.owned = false;
            this.lastHurt = hurtTime;
            return this.owned;
        }

        void reset() {
            this.entity = Integer.MIN_VALUE;
            this.owned = false;
            this.lastHurt = 0;
        }
    }
}
