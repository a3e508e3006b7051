/*
 * Carries a one-byte kind and a JSON text capped at MAX characters from server to client. handle
 * routes by kind: 24–31 go to the SagaRofRede receiver, 23 to the Planeta Bills travel client, 21
 * without a "cena" key to the mission-spheres client, and everything else to SagaMotorCliente.
 * Client-only targets are reached through DistExecutor.unsafeRunWhenOn, so those calls run only on
 * the client dist. corpo turns bad text into an empty object, so receivers always get a
 * JsonObject.
 */
package com.dragonminez.champions.sagamotor.rede;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Mensagem do servidor para o cliente. */
public record SagaMotorS2C(byte tipo, String json) {

    /**
     * The same cap bounds both reading and writing; encode sends "{}" instead of overflowing it.
     */
    public static final int MAX = 8192;

    /**
     * Named kinds are 1–9; kinds 21 and 23 are tested as literals in handle, and 24–31 belong to
     * SagaRofRede.
     */
    public static final byte INTERESSE   = 1;
    public static final byte INTERESSE_FIM = 2;
    public static final byte MIRA   = 3;
    public static final byte ESCOLHA = 4;
    public static final byte ESCOLHA_FECHA = 5;
    public static final byte HAKAI = 6;
    public static final byte PAINEL_OFF = 7;
    public static final byte PALCO = 8;
    public static final byte CHOQUE  = 9;

    /**
     * A null body is sent as "{}".
     */
    public SagaMotorS2C(byte tipo, JsonObject corpo) { this(tipo, corpo == null ? "{}" : corpo.toString()); }

    public SagaMotorS2C(FriendlyByteBuf buf) { this(buf.readByte(), buf.m_130136_(MAX)); }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(tipo);
        String s = json == null ? "{}" : json;
        // Length is counted in chars: a 9000-char JSON exceeds 8192 and the client receives "{}",
        // an empty body.
        buf.m_130072_(s.length() > MAX ? "{}" : s, MAX);
    }

    /** Corpo JSON; texto corrompido ou vazio vira {@code {}}. */
    public JsonObject corpo() {
        // Parsed anew on each call with no caching, so handle may parse the same text twice (kind
        // 21 parses in its test and again inside the task).
        try {
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            // Valid JSON that is not an object, such as an array, also yields an empty object.
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        /* Tipos da saga ROF seguem para o receptor instalado no cliente. */
        if (com.dragonminez.champions.sagamotor.rede.SagaRofRede.ehS2C(tipo)) {
            // Parsed once on the network thread and captured, so the queued task reuses this
            // object.
            com.google.gson.JsonObject corpo = corpo();
            ctx.get().enqueueWork(() -> com.dragonminez.champions.sagamotor.rede.SagaRofRede.receberCliente(tipo, corpo));
            ctx.get().setPacketHandled(true);
            return;
        }
        /* Tipo 23: viagem do Planeta Bills. */
        if (tipo == 23) {
            ctx.get().enqueueWork(() ->
                    net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                            () -> () -> com.dragonminez.champions.planetabills.viagem.cliente.ViagemCliente.receber(corpo())));
            ctx.get().setPacketHandled(true);
            return;
        }
        /* Tipo 21 sem o marcador "cena": progresso das esferas da missão. */
        if (tipo == 21 && !corpo().has("cena")) {
            ctx.get().enqueueWork(() ->
                    net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                            () -> () -> com.dragonminez.champions.dragon.cena.cliente.EsferasMissaoCliente.receber(corpo())));
            ctx.get().setPacketHandled(true);
            return;
        }
        /* Demais tipos vão ao cliente do motor. */
        ctx.get().enqueueWork(() ->
                net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                        () -> () -> com.dragonminez.champions.sagamotor.cliente.SagaMotorCliente.receber(this)));
        // Marked handled on every path, whether or not a client-side receiver acts.
        ctx.get().setPacketHandled(true);
    }
}
