/*
 * Builds and sends the server-to-client scene packets. A Session fixes a scene id, a session UUID
 * and two ints a and b, then stamps each packet with a serial. open always uses serial 0, while
 * next increments first, so successive next calls send 1, 2, 3. Each packet goes to both entities
 * and to whoever tracks them.
 */
package com.dragonminez.champions.fight;

import com.dragonminez.common.network.NetworkHandler;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Helpers compartidos del protocolo de escenas autoritativas. */
public final class FightNet {
    private FightNet() {}

    /** Identidad única de una secuencia servidor->cliente. */
    public static final class Session {
        public final int scene;
        public final UUID id;
        public final int a;
        public final int b;
        private int serial;

        public Session(int scene, UUID id, int a, int b) {
            this.scene = scene;
            // A null id gets a fresh random UUID, so each such session is distinct.
            this.id = id != null ? id : UUID.randomUUID();
            this.a = a;
            this.b = b;
        }

        public FightSceneS2C open(int event, int value, int extra, Vec3 pos, float yaw) {
            return new FightSceneS2C(scene, id, event, a, b, value, extra, 0, pos, yaw);
        }

        public FightSceneS2C next(int event, int value, int extra, Vec3 pos, float yaw) {
            return new FightSceneS2C(scene, id, event, a, b, value, extra,
                    ++serial, pos, yaw);
        }

        public void send(Entity first, Entity second, FightSceneS2C packet) {
            FightNet.send(packet, first, second);
        }

        public void open(Entity first, Entity second, int event, int value, int extra, Vec3 pos, float yaw) {
            send(first, second, open(event, value, extra, pos, yaw));
        }

        public void next(Entity first, Entity second, int event, int value, int extra, Vec3 pos, float yaw) {
            send(first, second, next(event, value, extra, pos, yaw));
        }
    }

    public static void send(FightSceneS2C packet, Entity first, Entity second) {
        if (packet == null) return;
        if (first != null) NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        // When both arguments are the same object it is sent only once. A null packet or a null
        // entity sends nothing for that slot.
        if (second != null && second != first) NetworkHandler.sendToTrackingEntityAndSelf(packet, second);
    }
}
