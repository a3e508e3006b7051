/*
 * Passes the server's language choice and a "configured" flag to the client's
 * ChampionsLanguageManager. Both the sending and the receiving constructor normalize the code, and
 * they keep configured only if the raw code is supported. The receiving side therefore checks the
 * flag again instead of taking the sender's value as is.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.client.ChampionsLanguageManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ChampionsLanguageSyncS2C {
    private final String languageCode;
    private final boolean configured;

    public ChampionsLanguageSyncS2C(String languageCode, boolean configured) {
        this.languageCode = ChampionsLanguagePreference.normalize(languageCode);
        // Support is checked on the raw input, not on the normalized code. An unsupported raw code
        // turns configured off even if it normalizes to a valid one.
        this.configured = configured && ChampionsLanguagePreference.isSupported(languageCode);
    }

    public ChampionsLanguageSyncS2C(FriendlyByteBuf buffer) {
        // Read with the same 16-character limit that encode writes with.
        String rawLanguage = buffer.m_130136_(16);
        this.languageCode = ChampionsLanguagePreference.normalize(rawLanguage);
        this.configured = buffer.readBoolean() && ChampionsLanguagePreference.isSupported(rawLanguage);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(languageCode, 16);
        buffer.writeBoolean(configured);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsLanguageManager.applyServerPreference(languageCode, configured)));
        // Marked handled straight away; the language is applied later, when the queued work runs
        // on the client.
        context.setPacketHandled(true);
    }

    public String languageCode() {
        return languageCode;
    }

    public boolean configured() {
        return configured;
    }
}
