package com.dragonminez.champions.network;

import com.dragonminez.champions.client.TpLimitClientState;

import java.math.BigInteger;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TpLimitS2C(byte state, String limit) {
    // Estados do teto de treino enviados ao cliente.
    public static final byte UNKNOWN = 0;   // o teto não é conhecido
    public static final byte UNLIMITED = 1; // sem limite
    public static final byte CAPPED = 2;    // há um teto real para mostrar

    // Máximo de dígitos do teto no pacote.
    private static final int MAX_DIGITS = 64;

    /**
     * Every construction path, including decode, normalizes here. Unknown state bytes become
     * UNKNOWN, and limit is non-empty only for CAPPED with a valid number.
     */
    public TpLimitS2C {
        if (state != UNLIMITED && state != CAPPED) state = UNKNOWN;
        if (state != CAPPED || !valid(limit)) {
            // CAPPED with "0" or "12a" becomes UNKNOWN with "". UNLIMITED with "5" stays UNLIMITED
            // with "".
            state = state == CAPPED ? UNKNOWN : state;
            limit = "";
        }
    }

    /**
     * Passing through the compact constructor rejects malformed states or digits from the wire.
     */
    public TpLimitS2C(FriendlyByteBuf buffer) { this(buffer.readByte(), buffer.m_130136_(MAX_DIGITS)); }

    // Converte a resposta do serviço: null é desconhecido, "" é sem limite e
    // qualquer outro texto é o teto.
    public static TpLimitS2C of(String display) {
        if (display == null) return new TpLimitS2C(UNKNOWN, "");
        if (display.isEmpty()) return new TpLimitS2C(UNLIMITED, "");
        // Text that is not a positive number ends up UNKNOWN through the constructor.
        return new TpLimitS2C(CAPPED, display);
    }

    public static void encode(TpLimitS2C message, FriendlyByteBuf buffer) {
        buffer.writeByte(message.state);
        // limit is never null here, because the constructor always sets a string.
        buffer.m_130072_(message.limit, MAX_DIGITS);
    }

    // O teto como número; null quando o estado não é CAPPED.
    public BigInteger cap() { return state == CAPPED ? new BigInteger(limit) : null; }

    /**
     * Accepts 1..64 ASCII digits with a value above zero. "007" passes, "000" fails.
     */
    private static boolean valid(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_DIGITS) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Checking the characters first keeps signs, spaces and non-ASCII digits out, so the
            // BigInteger below never throws.
            if (c < '0' || c > '9') return false;
        }
        return new BigInteger(value).signum() > 0;
    }

    public static void handle(TpLimitS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TpLimitClientState.accept(message)));
        ctx.setPacketHandled(true);
    }
}
