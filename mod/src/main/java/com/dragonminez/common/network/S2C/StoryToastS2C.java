package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A story moment of a quest for the client to present: the quest started, one of its objectives
 * was met, it was completed or it failed. The title (a translation key or plain text) is shown
 * when no mission card takes the moment over.
 */
public class StoryToastS2C {
    private static final int TEXT_CAP = 256;

    public enum EventType {
        QUEST_STARTED,
        OBJECTIVE_COMPLETE,
        QUEST_COMPLETE,
        QUEST_FAILED
    }

    private final EventType eventType;
    private final String questId;
    private final String title;

    public StoryToastS2C(EventType eventType, String questId, String title) {
        this.eventType = eventType == null ? EventType.QUEST_STARTED : eventType;
        this.questId = questId == null ? "" : questId;
        this.title = title == null ? "" : title;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getQuestId() {
        return questId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(StoryToastS2C msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.eventType);
        buf.m_130072_(msg.questId, TEXT_CAP);
        buf.m_130072_(msg.title, TEXT_CAP);
    }

    public static StoryToastS2C decode(FriendlyByteBuf buf) {
        return new StoryToastS2C(buf.m_130066_(EventType.class), buf.m_130136_(TEXT_CAP), buf.m_130136_(TEXT_CAP));
    }

    public static void handle(StoryToastS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleStoryToast(msg))
        );
        ctx.get().setPacketHandled(true);
    }
}
