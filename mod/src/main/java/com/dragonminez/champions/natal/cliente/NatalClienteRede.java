package com.dragonminez.champions.natal.cliente;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado de rede do cliente do sistema de Natal: guarda a ultima resposta
 * recebida para cada viewScreenId e a diferenca de relogio entre cliente e
 * servidor ({@link #agoraServidor()}).
 *
 * <p>{@link #recebeu(int, String)} guarda props por viewScreenId e repassa cada resposta
 * a todos os {@link #ouvintes}.
 */
@OnlyIn(Dist.CLIENT)
public final class NatalClienteRede {

    private NatalClienteRede() {}

    /** Ultimo props recebido por viewScreenId. */
    public static final Map<Integer, String> ultimo = new ConcurrentHashMap<>();

    /** Registro de quem quer ser avisado das respostas. */
    public static final Map<String, BiConsumer<Integer, String>> ouvintes = new ConcurrentHashMap<>();

    /** Campo "agora" da ultima resposta menos System.currentTimeMillis() no recebimento. */
    public static volatile long desvio = 0L;

    public static void recebeu(int viewScreenId, String props) {
        // A null response is not stored and no listener is called.
        if (props == null) return;
        ultimo.put(viewScreenId, props);

        // rel\u00F3gio: confia no "agora" de quem deu a resposta
        int i = props.indexOf("\"agora\":");
        if (i >= 0) {
            // Skip the 8 characters of "agora" with its quotes and colon. Only digits and '-' are
            // read, so a space after the colon gives an empty number, the parse fails and the
            // previous desvio stays.
            int j = i + 8;
            while (j < props.length() && (Character.isDigit(props.charAt(j)) || props.charAt(j) == '-')) j++;
            // Example: agora 1000500 received at local 1000000 gives desvio 500.
            try { desvio = Long.parseLong(props.substring(i + 8, j)) - System.currentTimeMillis(); }
            catch (RuntimeException ignored) { }
        }

        for (BiConsumer<Integer, String> o : ouvintes.values()) {
            // A listener that throws is skipped, so the rest still get the response.
            try { o.accept(viewScreenId, props); } catch (RuntimeException ignored) { }
        }
    }

    /** Momento atual em ms do servidor, estimado pelo desvio. */
    public static long agoraServidor() {
        return System.currentTimeMillis() + desvio;
    }

    public static void limpar() {
        // Registered listeners in ouvintes are kept.
        ultimo.clear();
        desvio = 0L;
    }
}
