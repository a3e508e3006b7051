package com.dragonminez.champions.garimpo.rede;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → jogador: o comando de um efeito do garimpo. {@code fx} escolhe o efeito;
 * {@code x/y/z} a âncora; {@code cor} a cor; {@code escala} o tamanho; {@code inicioMs} e
 * {@code duracaoMs} o tempo; {@code extra} leva dados adicionais como {@code k=v;k=v}.
 */
public final class GarimpoFxS2C {

    public final String fx;
    public final int frente;
    public final double x;
    public final double y;
    public final double z;
    public final int cor;
    public final float escala;
    public final long inicioMs;
    public final int duracaoMs;
    public final String extra;

    public GarimpoFxS2C(String fx, int frente, double x, double y, double z, int cor,
                        float escala, long inicioMs, int duracaoMs, String extra) {
        this.fx = fx == null ? "" : fx;
        this.frente = frente;
        this.x = x;
        this.y = y;
        this.z = z;
        this.cor = cor;
        this.escala = escala;
        this.inicioMs = inicioMs;
        this.duracaoMs = duracaoMs;
        this.extra = extra == null ? "" : extra;
    }

    /**
     * Mirror of encode. fx and extra are bound to 32 and 256 on both sides.
     */
    public GarimpoFxS2C(FriendlyByteBuf buf) {
        this.fx = buf.m_130136_(32);
        this.frente = buf.m_130242_();
        // The fixed block after frente is three doubles (24 bytes), cor 4, escala 4, inicioMs 8
        // and duracaoMs 4, for 44 bytes.
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.cor = buf.readInt();
        this.escala = buf.readFloat();
        this.inicioMs = buf.readLong();
        this.duracaoMs = buf.readInt();
        this.extra = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        GarimpoRede.str(buf, fx, 32);
        buf.m_130130_(frente);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(cor);
        buf.writeFloat(escala);
        buf.writeLong(inicioMs);
        buf.writeInt(duracaoMs);
        GarimpoRede.str(buf, extra, 256);
    }

    /** Quebra {@code extra} num mapa chave → valor, na ordem em que os pares aparecem. */
    public Map<String, String> extraMapa() {
        Map<String, String> mapa = new LinkedHashMap<>();
        // Empty extra gives an empty map rather than an entry built from the empty string.
        if (extra.isEmpty()) return mapa;
        for (String par : extra.split(";")) {
            int igual = par.indexOf('=');
            // Pairs without '=' or with an empty key are skipped. The value is everything after
            // the first '=', so it may itself hold '='. A repeated key keeps its first position
            // but takes the last value: "a=1;b;=x;a=2" gives {a=2}.
            if (igual > 0) mapa.put(par.substring(0, igual), par.substring(igual + 1));
        }
        return mapa;
    }

    /** Serializa {@code k,v,k,v,...} preservando a ordem dos argumentos. */
    public static String extra(Object... kv) {
        if (kv == null) return "";
        StringBuilder sb = new StringBuilder();
        // Walks the arguments in pairs; an odd trailing element has no value and is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Null or empty keys drop their whole pair, and a null value is written as the text
            // "null". extra("r", 2, "c", null, "x") gives "r=2;c=null". Nothing is escaped, so a
            // ';' in a value or an '=' in a key splits differently in extraMapa.
            if (kv[i] == null) continue;
            String chave = String.valueOf(kv[i]);
            if (chave.isEmpty()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(chave).append('=').append(kv[i + 1]);
        }
        return sb.toString();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
