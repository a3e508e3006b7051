package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.eventoaovivo.cliente.EvRelogio;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cache do client vindo dos S2C do Amanhecer, com o desvio do relógio do servidor
 * ({@code agora} é epoch do servidor).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmanhecerCliente {

    private AmanhecerCliente() {
    }

    /**
     * These start as empty objects, so the getters never return null.
     */
    private static JsonObject estado = new JsonObject();
    private static JsonObject ato = new JsonObject();
    private static JsonObject premio = new JsonObject();
    /** {@code agora(servidor) - agora(client)} em ms. */
    private static long desvioMs;
    private static long atoRecebidoMs;

    /** Recebimento do S2C: 0 = estado, 1 = ato, 2 = prêmio. */
    public static void receber(AmanhecerS2C pacote) {
        JsonObject j;
        try {
            j = JsonParser.parseString(pacote.json() == null ? "{}" : pacote.json()).getAsJsonObject();
        } catch (RuntimeException ex) {
            return;
        }
        switch (pacote.tipo()) {
            case 0 -> {
                estado = j;
                if (j.has("agora")) {
                    // Offset is server time minus client time: server 1000500 against client
                    // 1000000 gives 500 ms.
                    desvioMs = j.get("agora").getAsLong() - System.currentTimeMillis();
                }
            }
            case 1 -> {
                ato = j;
                atoRecebidoMs = System.currentTimeMillis();
            }
            // Unknown types are parsed and then ignored.
            case 2 -> premio = j;
            default -> {
            }
        }
    }

    public static JsonObject estado() {
        return estado;
    }

    public static JsonObject ultimoAto() {
        return ato;
    }

    public static JsonObject premio() {
        return premio;
    }

    /** Etapa atual ou {@code ""} se nenhuma lembrada. */
    public static String etapa() {
        return estado.has("etapa") ? estado.get("etapa").getAsString() : "";
    }

    /** Segundos decorridos na etapa atual (pelo relógio do servidor corrigido). */
    public static double segundosNoAto() {
        if (!estado.has("etapaMs")) return 0;
        // With desvioMs 500 and the client clock at 10000, the server time is 10500; etapaMs 9500
        // gives 1.0 s.
        long agoraServidor = System.currentTimeMillis() + desvioMs;
        return (agoraServidor - estado.get("etapaMs").getAsLong()) / 1000.0;
    }

    /** Instante (ms, relógio do client) em que o último ato chegou. */
    public static long recebidoAtoMs() {
        return atoRecebidoMs;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Fresh empty objects restore the state before any packet, so no getter returns null.
        estado = new JsonObject();
        ato = new JsonObject();
        premio = new JsonObject();
        desvioMs = 0;
        atoRecebidoMs = 0;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setupAmanhecerCliente(FMLClientSetupEvent ev) {
            AmanhecerS2C.RECEPTOR = AmCliente::receber;
            // gancho do relógio do show, isolado: se falhar, só avisa
            try {
                EvRelogio.T0_EXTRA = AmCliente::t0Relogio;
            } catch (RuntimeException | LinkageError erro) {
                AmCliente.LOG.warn("[Amanhecer] the show clock hook is missing: {}", erro.toString());
            }
        }
    }
}
