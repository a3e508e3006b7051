/*
 * Client-to-server training packet. Action 0 starts a session for the game, 1 forwards one tick of
 * input tagged with a sequence number, and 2 ends the session; any other action does nothing. The
 * buffer constructor reads fields in the order encode writes them.
 */
package com.dragonminez.common.training;

import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TrainingInputC2S(int action,String game,UUID session,int sequence,int held,int pressed,boolean click,int x,int y) {
    /**
     * held and pressed travel as single bytes and are read back unsigned, so only their low 8 bits
     * survive, and game is limited to 16 characters.
     */
    public TrainingInputC2S(FriendlyByteBuf b){this(b.readUnsignedByte(),b.m_130136_(16),b.m_130259_(),b.m_130242_(),b.readUnsignedByte(),b.readUnsignedByte(),b.readBoolean(),b.m_130242_(),b.m_130242_());}
    public void encode(FriendlyByteBuf b){b.writeByte(action);b.m_130072_(game,16);b.m_130077_(session);b.m_130130_(sequence);b.writeByte(held);b.writeByte(pressed);b.writeBoolean(click);b.m_130130_(x);b.m_130130_(y);}
    /**
     * Runs on the server thread and ignores packets that have no sender. A start error, including
     * a thrown exception mapped to the configuration key, goes back to the player as a finished
     * state built from the error key.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier){var ctx=supplier.get();ctx.enqueueWork(()->{ServerPlayer p=ctx.getSender();if(p==null)return;if(action==0){String error;try{error=TrainingService.beginResult(p,game,session);}catch(RuntimeException e){LogUtils.getLogger().error("[Training] Cannot start {} for {}",game,p.m_36316_().getName(),e);error="gui.dragonminez.training.configuration_error";}if(!error.isEmpty())NetworkHandler.sendToPlayer(new TrainingStateS2C(session,session,0L,"","0",true,Component.m_237115_(error).getString()),p);}else if(action==1)TrainingService.input(p,session,sequence,held,pressed,click,x,y);else if(action==2)TrainingService.end(p,session);});ctx.setPacketHandled(true);}
}
