package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.medida.SemanaCajado;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Os pedidos da missão semanal de <i>Whis</i>: leitura e validação dos campos de cada pedido e o
 * sorteio de um por semana, com a semente do servidor.
 * <pre>
 *   id       exercício do pedido
 *   evento   (opcional) sinal que conta; por omissão é o {@code id}
 *   n        quantos sinais são precisos (1 a 1000)
 *   chefe    só conta perto de um combate com chefe
 *   numaLuta a contagem tem de ser feita numa só luta</pre>
 */
public final class PedidoWhis {

    /**
     * Every member is static, so nothing needs an instance.
     */
    private PedidoWhis() {
    }

    // Ids de tier fixo não servem de pedido.
    private static final Pattern TIER_FIXO =
            Pattern.compile("^(rift|ls|last_stand)_?t(ier)?_?[0-9].*");

    /** Tempo sem contacto com chefe após o qual começa uma luta nova. */
    public static final long LUTA_ACABA_MS = 30_000L;

    /** Um pedido só vale com id de exercício, sem tier fixo nem PvP, e {@code n} entre 1 e 1000. */
    public static boolean valido(JsonObject pedido) {
        if (pedido == null) return false;
        // Ids are lowercased, so "Rift_T1" is judged the same as "rift_t1".
        String id = CajadoConfig.texto(pedido, "id").toLowerCase(Locale.ROOT);
        // Fixed-tier ids such as rift_t1, ls_tier2 or last_stand_t3 are rejected, even when they
        // are valid exercise ids.
        if (!CajadoIds.ID_EXERCICIO.matcher(id).matches() || TIER_FIXO.matcher(id).matches()) return false;
        if (CajadoConfig.bool(pedido, "pvp", false) || CajadoConfig.bool(pedido, "tierFixo", false)) return false;
        // O evento, se houver, também tem de ser um id válido e não de PvP/duelo.
        String evento = CajadoConfig.texto(pedido, "evento").toLowerCase(Locale.ROOT);
        // The evento is rejected if "pvp" or "duelo" appears anywhere in it, not just as a whole
        // word.
        if (!evento.isEmpty() && (!CajadoIds.ID_EXERCICIO.matcher(evento).matches()
                || evento.contains("pvp") || evento.contains("duelo"))) return false;
        // A missing n counts as 1, so it is valid. Fractions pass the range check: 2.5 is accepted
        // here.
        double n = CajadoConfig.num(pedido, "n", 1);
        return n >= 1 && n <= 1000;
    }

    /** O id do pedido. */
    public static String id(JsonObject pedido) {
        return CajadoConfig.texto(pedido, "id").toLowerCase(Locale.ROOT);
    }

    /** O sinal que conta para o pedido. Por omissão o id. */
    public static String evento(JsonObject pedido) {
        String evento = CajadoConfig.texto(pedido, "evento").toLowerCase(Locale.ROOT);
        // An empty or missing evento falls back to the lowercased id.
        return evento.isEmpty() ? id(pedido) : evento;
    }

    /** Quantos sinais o pedido exige, entre 1 e 1000. */
    public static int n(JsonObject pedido) {
        // Clamped and truncated: 0 gives 1, 2.7 gives 2, and 5000 gives 1000.
        return (int) Math.max(1, Math.min(1000, CajadoConfig.num(pedido, "n", 1)));
    }

    /** Se o pedido só conta perto de um combate com chefe. */
    public static boolean chefe(JsonObject pedido) {
        return CajadoConfig.bool(pedido, "chefe", false);
    }

    /** Se a contagem do pedido tem de ser feita numa só luta. */
    public static boolean numaLuta(JsonObject pedido) {
        return CajadoConfig.bool(pedido, "numaLuta", false);
    }

    /** O pedido desta semana, ou {@code null} sem pedidos.
     *
     * @param semente a semente do servidor ({@link CaprichoSemana#semente}).
     */
    public static JsonObject daSemana(long semana, List<JsonObject> lista, long semente) {
        // A null list is treated like an empty one, so the result is null.
        List<JsonObject> ativas = lista == null ? List.of() : lista;
        if (ativas.isEmpty()) return null;
        // The pick depends on the list size, so adding or removing pedidos can change the current
        // week's pedido.
        return ativas.get(SemanaCajado.sortear(semana, ativas.size(),
                semente ^ 0x5748495350L, -1));
    }

    /** Os campos do pedido enviados ao cliente. */
    public static JsonObject json(JsonObject pedido) {
        JsonObject json = new JsonObject();
        if (pedido == null) return json;
        json.addProperty("id", id(pedido));
        json.addProperty("evento", evento(pedido));
        json.addProperty("n", n(pedido));
        json.addProperty("chefe", chefe(pedido));
        json.addProperty("numaLuta", numaLuta(pedido));
        return json;
    }

    /** Se o pedido tem o campo com valor não nulo. */
    static boolean temCampo(JsonObject pedido, String campo) {
        // A field set to JSON null counts as absent.
        JsonElement valor = pedido == null ? null : pedido.get(campo);
        return valor != null && !valor.isJsonNull();
    }
}
