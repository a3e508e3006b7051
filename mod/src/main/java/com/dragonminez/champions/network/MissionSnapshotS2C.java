/*
 * Carries the server's mission list, up to four tracked mission ids, a tracker-visibility flag and
 * an optional focused id to the client, where ChampionsMissionClientState.apply receives it.
 * encode and decode must walk the same field order: for each mission its id, category, reset time,
 * abandonable flag, status, title and description, then objectives, then progress values; after
 * all missions come the tracked ids, the visibility flag and the focus. Both sides clamp the
 * counts (512 missions, 32 objectives and 32 progress entries per mission, 4 tracked ids, 4 text
 * entries), so oversized lists are cut short, not rejected.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.client.ChampionsMissionClientState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MissionSnapshotS2C {
    private final List<WireMission> missions;
    private final List<String> tracked;
    private final boolean trackerVisible;
    /**
     * Null unless it names one of the tracked ids, as the four-argument constructor enforces.
     */
    private final String focused;

    /**
     * Wire form of one mission. title, description and objective text are maps that writeText cuts
     * to four entries, and progress values are clamped to 0..1,000,000 on both ends.
     */
    public record WireMission(String id, String category, Map<String, String> title, Map<String, String> description, long resetAt, boolean abandonable, String status, List<Integer> progress, List<WireObjective> objectives) {}
    public record WireObjective(String id, int required, Map<String, String> text, MissionMarker marker) {}

    /**
     * Builds a message with no focus.
     */
    public MissionSnapshotS2C(List<WireMission> missions, List<String> tracked, boolean trackerVisible) { this(missions, tracked, trackerVisible, null); }

    public MissionSnapshotS2C(List<WireMission> missions, List<String> tracked, boolean trackerVisible, String focused) {
        // Null lists become empty and other lists are copied into unmodifiable ones, so later
        // changes by the caller do not reach the message; List.copyOf throws NullPointerException
        // on a null element.
        this.missions = missions == null ? List.of() : List.copyOf(missions);
        this.tracked = tracked == null ? List.of() : List.copyOf(tracked);
        this.trackerVisible = trackerVisible;
        // A focus that is not in the tracked list is dropped. For example, tracked [a, b] with
        // focus c gives null.
        this.focused = focused == null || !this.tracked.contains(focused) ? null : focused;
    }

    public static void encode(MissionSnapshotS2C message, FriendlyByteBuf buffer) {
        // The count is capped at 512 and the loop walks the same sublist, so the written count
        // always matches the entries that follow.
        buffer.m_130130_(Math.min(message.missions.size(), 512));
        for (WireMission mission : message.missions.subList(0, Math.min(message.missions.size(), 512))) {
            // A negative resetAt is floored to 0 before it is written.
            buffer.m_130072_(mission.id(), 96); buffer.m_130072_(mission.category(), 48); buffer.m_130103_(Math.max(0L, mission.resetAt())); buffer.writeBoolean(mission.abandonable()); buffer.m_130072_(mission.status(), 16); writeText(buffer, mission.title()); writeText(buffer, mission.description());
            buffer.m_130130_(Math.min(mission.objectives().size(), 32));
            for (WireObjective objective : mission.objectives().subList(0, Math.min(mission.objectives().size(), 32))) {
                // required is raised to at least 1 only when sending; decode keeps whatever value
                // it reads.
                buffer.m_130072_(objective.id(), 96); buffer.m_130130_(Math.max(1, objective.required())); writeText(buffer, objective.text()); writeMarker(buffer, objective.marker());
            }
            buffer.m_130130_(Math.min(mission.progress().size(), 32));
            // Each value is clamped to 0..1,000,000, so -5 goes out as 0 and 2,000,000 goes out as
            // 1,000,000.
            for (int value : mission.progress().subList(0, Math.min(mission.progress().size(), 32))) buffer.m_130130_(Math.max(0, Math.min(1000000, value)));
        }
        buffer.m_130130_(Math.min(message.tracked.size(), 4));
        for (String id : message.tracked.subList(0, Math.min(message.tracked.size(), 4))) buffer.m_130072_(id, 128);
        buffer.writeBoolean(message.trackerVisible);
        // A presence flag comes before the focus id so decode knows whether to read one.
        buffer.writeBoolean(message.focused != null);
        if (message.focused != null) buffer.m_130072_(message.focused, 128);
    }

    public static MissionSnapshotS2C decode(FriendlyByteBuf buffer) {
        // Math.max(0, ...) turns a negative count into zero loop passes.
        int missionCount = Math.max(0, Math.min(buffer.m_130242_(), 512)); List<WireMission> missions = new ArrayList<>();
        for (int i = 0; i < missionCount; i++) {
            String id = buffer.m_130136_(96), category = buffer.m_130136_(48); long resetAt = buffer.m_130258_(); boolean abandonable = buffer.readBoolean();
            String status = buffer.m_130136_(16);
            Map<String, String> title = readText(buffer), description = readText(buffer); int objectiveCount = Math.max(0, Math.min(buffer.m_130242_(), 32)); List<WireObjective> objectives = new ArrayList<>();
            // Java evaluates arguments left to right, which keeps the reads in the order encode
            // wrote id, required, text and marker.
            for (int j = 0; j < objectiveCount; j++) objectives.add(new WireObjective(buffer.m_130136_(96), buffer.m_130242_(), readText(buffer), readMarker(buffer)));
            int progressCount = Math.max(0, Math.min(buffer.m_130242_(), 32)); List<Integer> progress = new ArrayList<>();
            for (int j = 0; j < progressCount; j++) progress.add(Math.max(0, Math.min(1000000, buffer.m_130242_())));
            missions.add(new WireMission(id, category, title, description, resetAt, abandonable, status, progress, objectives));
        }
        int trackedCount = Math.max(0, Math.min(buffer.m_130242_(), 4)); List<String> tracked = new ArrayList<>(); for (int i=0;i<trackedCount;i++) tracked.add(buffer.m_130136_(128));
        boolean trackerVisible = buffer.readBoolean();
        String focused = buffer.readBoolean() ? buffer.m_130136_(128) : null;
        // Building through the constructor checks the focus again against the decoded tracked
        // list.
        return new MissionSnapshotS2C(missions, tracked, trackerVisible, focused);
    }

    public static void handle(MissionSnapshotS2C message, Supplier<NetworkEvent.Context> context) {
        // enqueueWork moves the update onto the main thread, and DistExecutor runs it only on the
        // client, so the client state class is not touched on a dedicated server.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChampionsMissionClientState.apply(message)));
        context.get().setPacketHandled(true);
    }

    public List<WireMission> missions() { return missions; }
    public List<String> tracked() { return tracked; }
    public boolean trackerVisible() { return trackerVisible; }
    public String focused() { return focused; }
    /**
     * A null map is sent as empty. Only the first four entries in iteration order are written, and
     * the count written matches them.
     */
    private static void writeText(FriendlyByteBuf buffer, Map<String, String> values) { Map<String,String> safe=values==null?Map.of():values; buffer.m_130130_(Math.min(safe.size(),4)); int c=0; for(var e:safe.entrySet()){ if(c++>=4)break; buffer.m_130072_(e.getKey(),16); buffer.m_130072_(e.getValue(),512);}}
    /**
     * A LinkedHashMap keeps entries in the order they arrived; a repeated key keeps the later
     * value.
     */
    private static Map<String,String> readText(FriendlyByteBuf buffer){int n=Math.min(buffer.m_130242_(),4);var map=new LinkedHashMap<String,String>();for(int i=0;i<n;i++)map.put(buffer.m_130136_(16),buffer.m_130136_(512));return map;}
    /**
     * An entity marker sends only its UUID. A position marker sends its dimension (null becomes an
     * empty string) and its coordinates. Both kinds then send color, icon, beam flag and arrival
     * radius.
     */
    private static void writeMarker(FriendlyByteBuf b, MissionMarker m) { b.writeBoolean(m != null); if (m == null) return; b.writeBoolean(m.isEntity()); if (m.isEntity()) b.m_130077_(m.entityId()); else { b.m_130072_(m.dimension() == null ? "" : m.dimension(), 128); b.writeDouble(m.x()); b.writeDouble(m.y()); b.writeDouble(m.z()); } b.writeInt(m.color()); b.m_130072_(m.icon(), 128); b.writeBoolean(m.beam()); b.writeDouble(m.arrivalRadius()); }
    /**
     * Fields that the chosen kind does not carry stay null or zero. The trailing constructor
     * arguments are read left to right, matching the write order.
     */
    private static MissionMarker readMarker(FriendlyByteBuf b) { if (!b.readBoolean()) return null; boolean entity = b.readBoolean(); String dim=null; double x=0,y=0,z=0; UUID id=null; if (entity) id=b.m_130259_(); else { dim=b.m_130136_(128); x=b.readDouble(); y=b.readDouble(); z=b.readDouble(); } return new MissionMarker(dim,x,y,z,id,b.readInt(),b.m_130136_(128),b.readBoolean(),b.readDouble()); }
}
