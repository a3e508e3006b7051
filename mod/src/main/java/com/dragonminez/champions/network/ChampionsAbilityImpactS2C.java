/*
 * Empty server-to-client signal: it carries no data, and on receipt the client queues one ability
 * impact frame with fixed parameters (0.55f, 0.12f, 1, false) through ImpactFramesHandler.
 */
package com.dragonminez.champions.network;

import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsAbilityImpactS2C() {

    public ChampionsAbilityImpactS2C(FriendlyByteBuf ignored) {
        this();
    }

    /**
     * Writes nothing; the reading constructor likewise consumes nothing.
     */
    public void encode(FriendlyByteBuf ignored) {
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ImpactFramesHandler.addAbilityImpactFrame(new ImpactFrame(0.55f, 0.12f, 1, false)));
        context.get().setPacketHandled(true);
    }
}
