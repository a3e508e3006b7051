package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * A camada v4 no cliente.
 *
 * <p>Três pontas:
 * <ul>
 *   <li>roteador do S2C {@code k}: despacha o json pela chave —
 *   {@link #ouvir(String, Consumer)} recebe as mensagens da chave, {@link #ultimo}
 *   é a versão pull;</li>
 *   <li>toggles {@link #opcao}/{@link #peca}: lidos do bloco v4 do último estado,
 *   com fallback quando o pacote ou a chave faltam;</li>
 *   <li>o C2S ({@link #mandar}).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmV4Cliente {

    private AmV4Cliente() {
    }

    /**
     * ConcurrentHashMap plus CopyOnWriteArrayList let ouvir run during a dispatch without a
     * ConcurrentModificationException; a dispatch iterates over a snapshot.
     */
    private static final Map<String, List<Consumer<JsonObject>>> OUVINTES = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> ULTIMO = new ConcurrentHashMap<>();

    /** Liga o receptor estático do S2C no setup do cliente. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setupAmV4Cliente(FMLClientSetupEvent ev) {
            // Until client setup runs, S2C v4 packets are not routed here.
            AmanhecerS2C.RECEPTOR_V4 = AmV4Cliente::receber;
        }
    }

    /** Registra um ouvinte para a chave v4. */
    public static void ouvir(String k, Consumer<JsonObject> ouvinte) {
        if (k == null || ouvinte == null) return;
        // Registering the same listener twice makes it run twice; nothing here removes listeners.
        OUVINTES.computeIfAbsent(k, x -> new CopyOnWriteArrayList<>()).add(ouvinte);
    }

    /** Entrada do roteador (o receptor estático do {@link AmanhecerS2C}). */
    public static void receber(AmanhecerS2C p) {
        if (p == null) return;
        receber(p.json());
    }

    public static void receber(String json) {
        JsonObject o;
        try {
            // A null payload becomes "{}", which has no key and is dropped below; non-object JSON
            // throws and is ignored too.
            o = JsonParser.parseString(json == null ? "{}" : json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return; // lixo é ignorado
        }
        // The key must be a primitive; a number key is used as its text.
        String k = o.has("k") && o.get("k").isJsonPrimitive() ? o.get("k").getAsString() : "";
        if (k.isEmpty()) return;
        // The same object is cached and passed to every listener, so a listener's change is
        // visible through ultimo.
        o.addProperty("_recebidoMs", AmCliente.agoraMs());
        // Cached before dispatch so a listener calling ultimo(k) already sees this message.
        ULTIMO.put(k, o);
        List<Consumer<JsonObject>> ous = OUVINTES.get(k);
        if (ous != null) for (Consumer<JsonObject> c : ous) {
            // Each listener is isolated so one failure does not stop the others.
            try {
                c.accept(o);
            } catch (RuntimeException | LinkageError ex) {
                AmCliente.LOG.warn("[Amanhecer] v4: o ouvinte de '{}' falhou: {}", k, ex.toString());
            }
        }
    }

    /** O último payload da chave (versão pull). */
    public static JsonObject ultimo(String k) {
        return k == null ? null : ULTIMO.get(k);
    }

    // =================================================================
    // TOGGLES do bloco v4 do estado
    // =================================================================

    /** O bloco v4 do último "estado" (chave "v4") — null = sem bloco. */
    private static volatile JsonObject v4;
    private static volatile long v4Ms;

    /** O bloco v4 do último "estado", ou null sem bloco. */
    public static JsonObject estadoV4() {
        return v4;
    }

    /** "estado" chegou: guarda o bloco v4 (ou o apaga, se faltar). */
    public static void estado(JsonObject estadoCompleto) {
        try {
            JsonElement je = estadoCompleto == null ? null : estadoCompleto.get("v4");
            // A missing or non-object "v4" clears the block, sending every toggle back to its
            // default.
            v4 = je != null && je.isJsonObject() ? je.getAsJsonObject() : null;
            v4Ms = System.currentTimeMillis();
        } catch (RuntimeException ex) {
            v4 = null;
        }
    }

    /** Toggle da peça do palco (chaves em "pecas"). true = nasce.
     *  Perfil local sem v4 = false; sem bloco v4/sem a chave = true. */
    public static boolean peca(String k) {
        // The local profile wins over anything the server sends.
        if (!AmCliente.perfil().v4) return false; // o perfil local desligado prevalece
        JsonObject o = v4;
        if (o == null || !o.has("pecas") || !o.get("pecas").isJsonObject()) return true;
        JsonObject p = o.getAsJsonObject("pecas");
        if (!p.has(k) || !p.get(k).isJsonPrimitive()) return true;
        try {
            // Gson reads a non-boolean primitive by text, so "yes" or 1 give false, not the
            // default true.
            return p.get(k).getAsBoolean();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /** Toggle por grupo: {@code opcao(grupo, chave, padrao)}; sem o valor devolve o padrão. */
    public static boolean opcao(String grupo, String k, boolean padrao) {
        JsonObject o = v4;
        if (o == null || !o.has(grupo) || !o.get(grupo).isJsonObject()) return padrao;
        JsonObject p = o.getAsJsonObject(grupo);
        if (!p.has(k) || !p.get(k).isJsonPrimitive()) return padrao;
        try {
            // As in peca: a non-boolean primitive reads as false, not as padrao.
            return p.get(k).getAsBoolean();
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    // =================================================================
    // O C2S
    // =================================================================

    /** Manda um {@link AmanhecerC2S} ao servidor. No-op com o perfil local sem v4. */
    public static void mandar(int doc, String k, long agMs) {
        if (!AmCliente.perfil().v4) return;
        try {
            NetworkHandler.sendToServer(new AmanhecerC2S(doc, k == null ? "" : k, agMs));
        } catch (RuntimeException | LinkageError ex) {
            AmCliente.LOG.debug("[Amanhecer] v4: C2S {} falhou: {}", doc, ex.toString());
        }
    }

    /** Ao sair: limpa o cache dos payloads e o bloco v4. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        // Listeners survive logout; only the payload cache and the v4 block are reset.
        ULTIMO.clear();
        v4 = null;
    }
}
