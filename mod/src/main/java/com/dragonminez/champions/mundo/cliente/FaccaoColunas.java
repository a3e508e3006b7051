package com.dragonminez.champions.mundo.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * O que o servidor mandou das colunas da facção perto de você. A distância vem clampada em 32..512
 * do lado do cliente, porque o RENDERER consome esta lista todo quadro: lixo vindo do fio nunca vira
 * círculo de render. Cada pacote a substitui INTEIRA (é o retrato do que se vê, não um delta).
 */
@OnlyIn(Dist.CLIENT)
public final class FaccaoColunas {
    private FaccaoColunas() {}

    public record Coluna(String dim, double x, double y, double z,
                         /** 0xRRGGBB do LADO que a ergueu -- o renderer não conhece o lado, não deve. */
                         int cor, int nucleo, double alcance) {}

    // Cor e núcleo por lado.
    private static final int Z = 0xFF9A3C, Z_NUCLEO = 0xFFE2B8;
    private static final int F = 0xB06BFF, F_NUCLEO = 0xEADAFF;
    private static final int NINGUEM = 0xE6E6F0, NINGUEM_NUCLEO = 0xFFFFFF;

    /**
     * Volatile and replaced whole with an immutable copy, so a reader sees either the old list or
     * the new one.
     */
    private static volatile List<Coluna> colunas = List.of();
    private static volatile long recebido;

    /** O que o renderer desenha agora. A lista não-vazia há mais de 30s sem pacote novo some SOZINHA. */
    public static List<Coluna> colunas() {
        // A batch received at t is emptied on the first read after t+30000 ms.
        if (!colunas.isEmpty() && System.currentTimeMillis() - recebido > 30_000) colunas = List.of();
        return colunas;
    }

    /** Troca a lista inteira pelo que veio. Qualquer coisa fora da forma esvazia a lista em silêncio. */
    static void receber(JsonObject j) {
        List<Coluna> nova = new ArrayList<>();
        try {
            // Clamp do LADO CLIENTE: o alcance do renderer não depende do fio.
            double dist = j.has("dist") ? Math.max(32, Math.min(512, j.get("dist").getAsDouble())) : 256;
            if (j.has("colunas") && j.get("colunas").isJsonArray())
                for (JsonElement e : j.getAsJsonArray("colunas")) {
                    // Non-object entries are skipped, but an object lacking dim, x, y or z throws
                    // and empties the whole batch.
                    if (!e.isJsonObject()) continue;
                    var o = e.getAsJsonObject();
                    String lado = o.has("lado") ? o.get("lado").getAsString() : "";
                    int cor = "z".equals(lado) ? Z : "freeza".equals(lado) ? F : NINGUEM;
                    int nucleo = "z".equals(lado) ? Z_NUCLEO : "freeza".equals(lado) ? F_NUCLEO : NINGUEM_NUCLEO;
                    nova.add(new Coluna(o.get("dim").getAsString(), o.get("x").getAsDouble(),
                            o.get("y").getAsDouble(), o.get("z").getAsDouble(), cor, nucleo, dist));
                }
        } catch (RuntimeException malformado) {
            nova.clear(); // bateu torto no meio: nada parcial -- a tela é o lote COMPLETO ou nada
        }
        colunas = List.copyOf(nova);
        // The timestamp is refreshed even when the batch came out empty.
        recebido = System.currentTimeMillis();
    }
}
