/*
 * Server-to-client boss-fight message: a type byte plus a JSON text whose meaning depends on that
 * type. It is either built from a JsonObject on the server or read back from the buffer, written
 * with a 16384-character cap, and on the client passed whole to BossFightClient.receber on the
 * main thread, which can read the body through corpo().
 */
package com.dragonminez.champions.bossfight.net;

import com.dragonminez.champions.bossfight.client.BossFightClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C do Boss Fight. O conteudo vai todo num JSON; o {@code tipo} diz o que ele representa
 * ({@link #ESTADO}, {@link #CENA}, {@link #CENA_FIM}, {@link #TROCA}, {@link #FALA}, {@link #MUSICA},
 * {@link #GOLPE}, {@link #FIM}, {@link #ANIM}, {@link #EVENTO}).
 */
public record BossFightS2C(byte tipo, String json) {

    /**
     * Length cap used both when writing and reading the string; encode sends an oversized body as
     * "{}" instead of failing.
     */
    public static final int MAX = 16384;

    public static final byte ESTADO = 1;
    public static final byte CENA = 2;
    public static final byte CENA_FIM = 3;
    public static final byte TROCA = 4;
    public static final byte FALA = 5;
    public static final byte MUSICA = 6;
    public static final byte GOLPE = 7;
    public static final byte FIM = 8;
    public static final byte ANIM = 9;
    public static final byte EVENTO = 10;

    /**
     * A null object is sent as the empty object "{}".
     */
    public BossFightS2C(byte tipo, JsonObject json) { this(tipo, json == null ? "{}" : json.toString()); }

    public BossFightS2C(FriendlyByteBuf buf) { this(buf.readByte(), buf.m_130136_(MAX)); }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(tipo);
        String s = json == null ? "{}" : json;
        buf.m_130072_(s.length() > MAX ? "{}" : s, MAX);
    }

    /**
     * Never throws: null text, malformed JSON or a non-object root such as an array all yield a
     * fresh empty JsonObject.
     */
    public JsonObject corpo() {
        try {
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner call only on the physical client, so a dedicated server
        // never touches BossFightClient.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BossFightClient.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}
