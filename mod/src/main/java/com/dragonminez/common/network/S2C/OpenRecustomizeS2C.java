package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Opens the character customisation screen on the client (a Re-Customize wish or the API granted
 * it). It carries nothing: the server checks every change the screen sends back.
 */
public class OpenRecustomizeS2C {

    public OpenRecustomizeS2C() {
    }

    public static void encode(OpenRecustomizeS2C msg, FriendlyByteBuf buf) {
    }

    public static OpenRecustomizeS2C decode(FriendlyByteBuf buf) {
        return new OpenRecustomizeS2C();
    }

    public static void handle(OpenRecustomizeS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandler::openRecustomize)
        );
        ctx.get().setPacketHandled(true);
    }
}
