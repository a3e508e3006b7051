/*
 * Carries one training state message from server to client: the start with seed and config,
 * periodic reward progress, or the final result with finished set and a message.
 */
package com.dragonminez.common.training;

import com.dragonminez.client.gui.character.minigames.ServerTrainingScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TrainingStateS2C(UUID request,UUID session,long seed,String config,String reward,
        boolean finished,String message){
    /**
     * Fields are read in the same order encode writes them; strings longer than 16384, 4096 or 128
     * characters fail.
     */
    public TrainingStateS2C(FriendlyByteBuf b){this(b.m_130259_(),b.m_130259_(),b.readLong(),b.m_130136_(16384),
            b.m_130136_(4096),b.readBoolean(),b.m_130136_(128));}
    public void encode(FriendlyByteBuf b){b.m_130077_(request);b.m_130077_(session);b.writeLong(seed);b.m_130072_(config,16384);
        b.m_130072_(reward,4096);b.writeBoolean(finished);b.m_130072_(message,128);}
    /**
     * Work runs on the main thread and only on the client.
     */
    public void handle(Supplier<NetworkEvent.Context> c){c.get().enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            ()->()->ServerTrainingScreen.accept(this)));c.get().setPacketHandled(true);}
}
