package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ChampionsLanguageSyncS2C;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The language the player picked on the client. The server stores it as the player's preference
 * and answers with the stored value.
 */
public final class ChampionsLanguageSelectC2S {
    private final String languageCode;

    public ChampionsLanguageSelectC2S(String languageCode) {
        this.languageCode = languageCode == null ? "" : languageCode;
    }

    public ChampionsLanguageSelectC2S(FriendlyByteBuf buffer) {
        // Same 16-character limit as the sync packet.
        this.languageCode = buffer.m_130136_(16);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(languageCode, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // An unsupported code changes nothing and gets no answer.
            if (player == null || !ChampionsLanguagePreference.isSupported(languageCode)) return;
            ChampionsLanguagePreference.set(player, languageCode);
            NetworkHandler.sendToPlayer(
                    new ChampionsLanguageSyncS2C(ChampionsLanguagePreference.get(player), true), player);
        });
        context.setPacketHandled(true);
    }
}
