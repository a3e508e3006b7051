/*
 * Passes fight-scene packets from the server to handlers registered per scene number. accept drops
 * packets while there is no client level and rewrites the position when CosmosEntityProjection
 * moves it. It then drops repeats by comparing the serial with the last one stored for that
 * session, and calls each handler for the scene in registration order. The handler lists and the
 * serial map are static state shared by every caller.
 */
package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.CosmosEntityProjection;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.linhagem.client.LinhagemClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class FightClientNet {

    private static final Map<Integer, List<Consumer<FightSceneS2C>>> HANDLERS = new HashMap<>();

    /** Último serial visto por sessão; serial 0 só passa na primeira vez. */
    private static final Map<UUID, Integer> SEEN = new LinkedHashMap<>(64, 0.75F, true) {
        // The map is access-ordered, so once it holds more than 256 sessions the least recently
        // used one is evicted, and that session's last serial is forgotten.
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Integer> eldest) { return size() > 256; }
    };

    static {
        register(12, LinhagemClient::onCena);
    }

    private FightClientNet() {}

    public static void register(int scene, Consumer<FightSceneS2C> handler) {
        if (handler != null) HANDLERS.computeIfAbsent(scene, ignored -> new ArrayList<>()).add(handler);
    }

    public static void accept(FightSceneS2C packet) {
        if (packet == null) return;
        if (Minecraft.m_91087_().f_91073_ == null) return;

        if (packet.pos() != null) {
            Vec3 projected = CosmosEntityProjection.position(packet.pos());
            // The packet is rebuilt only when the projected point differs, keeping every other
            // field.
            if (!projected.equals(packet.pos())) {
                packet = new FightSceneS2C(packet.scene(), packet.session(), packet.event(),
                        packet.a(), packet.b(), packet.value(), packet.extra(),
                        packet.serial(), projected, packet.yaw());
            }
        }

        Integer last = SEEN.get(packet.session());
        // With a stored last of 5, serials 3 and 5 are dropped and 7 passes and is stored. Serial
        // 0 passes only while the session has no entry.
        if (packet.serial() == 0 ? last != null : last != null && packet.serial() <= last) return;
        SEEN.put(packet.session(), packet.serial());
        List<Consumer<FightSceneS2C>> list = HANDLERS.get(packet.scene());
        if (list != null) for (Consumer<FightSceneS2C> handler : list) handler.accept(packet);
    }
}
