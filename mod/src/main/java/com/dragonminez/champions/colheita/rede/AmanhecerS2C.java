package com.dragonminez.champions.colheita.rede;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.LoggerFactory;

/** S2C da sequência Amanhecer (servidor → jogador), com payload em JSON. O pacote é entregue a um dos
 *  receptores conforme o tipo: {@link #RECEPTOR}, {@link #RECEPTOR_COMBATE} ou {@link #RECEPTOR_V4}. */
public record AmanhecerS2C(int tipo, String json) {

    /** Tipos abaixo de SALVA vão ao {@link #RECEPTOR}; de SALVA até antes de V4 ao {@link #RECEPTOR_COMBATE};
     *  de V4 em diante ao {@link #RECEPTOR_V4}. */
    public static final int ESTADO = 0, ATO = 1, PREMIO = 2, PESSOAL = 3, GOLPE = 4, SALVA = 5, DESVIE = 6, V4 = 7;
    /** Limite do payload JSON; acima disso envia-se "{}". */
    public static final int MAX = 32_000;

    /**
     * Each receiver starts as a no-op, so packets arriving before one is set are dropped. They are
     * volatile so a receiver set from another thread is seen by the work thread.
     */
    public static volatile Consumer<AmanhecerS2C> RECEPTOR = p -> {};
    /** Receptor dos tipos de combate. */
    public static volatile Consumer<AmanhecerS2C> RECEPTOR_COMBATE = p -> {};
    /** Receptor dos tipos V4. */
    public static volatile Consumer<AmanhecerS2C> RECEPTOR_V4 = p -> {};

    public AmanhecerS2C(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130136_(MAX));
    }

    public static void encode(AmanhecerS2C p, FriendlyByteBuf b) {
        b.m_130130_(p.tipo);
        String j = p.json == null ? "{}" : p.json;
        // JSON over MAX is replaced whole by "{}" rather than cut, since cut JSON would not parse.
        b.m_130072_(j.length() > MAX ? "{}" : j, MAX);
    }

    public static void handle(AmanhecerS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            try {
                // V4 is tested first, so the checks must stay in this order. For example, DESVIE
                // (6) goes to RECEPTOR_COMBATE and anything from 7 up goes to RECEPTOR_V4.
                if (p.tipo() >= AmanhecerS2C.V4) RECEPTOR_V4.accept(p);
                else if (p.tipo() >= AmanhecerS2C.SALVA) RECEPTOR_COMBATE.accept(p);
                else RECEPTOR.accept(p);
            } catch (RuntimeException e) {
                // A failing receiver is only logged at debug level, so the exception does not
                // escape the queued work.
                LoggerFactory.getLogger("DMZ/Amanhecer").debug("[Amanhecer] packet {} failed: {}", p.tipo(), e.toString());
            }
        });
        ctx.setPacketHandled(true);
    }
}
