/*
 * Builds the tips for the game tab: instalar registers dicas as the tip supplier with ComoSaga,
 * and each call to dicas joins the bundled JSON catalog with the current saga state and player
 * snapshot, then hands both to DicasSaga.montar. The catalog is read only once and kept; when the
 * resource is missing or does not parse as an object, it stays empty and dicas returns an empty
 * list.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.sagarof.cliente.como.ComoSaga;
import com.dragonminez.champions.sagarof.cliente.como.DicasSaga;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dicas da aba jogo, montadas a partir do catálogo padrão e do estado atual do jogador.
 */
@OnlyIn(Dist.CLIENT)
final class DicasJogo {

    private DicasJogo() {
    }

    private static final String CATALOGO = "/data/dragonminez/divino/dicas_padrao.json";
    /**
     * Null only before the first read; afterwards never null, so a failed read is not retried.
     */
    private static JsonObject catalogo;

    /** Registra o fornecedor de dicas. */
    static void instalar() {
        ComoSaga.instalarDicas(DicasJogo::dicas);
    }

    private static List<ComoSaga.Dica> dicas() {
        JsonObject obj = catalogo();
        if (obj.size() == 0) return List.of();
        SagaEstado s = SagaUiCliente.ESTADO;
        var fx = JogadorSaga.foto();
        // Awakened only when the stored form II state is for the player's current race and holds
        // at least one feat; the first feat's text is then passed on.
        boolean desper = s.ii().raca().equals(fx.id()) && !s.ii().proezas().isEmpty();
        // The staff level counts only for the current race and has a floor of 1, e.g. level 0 for
        // the same race still gives 1.
        int lap = s.cajado().raca().equals(fx.id())
                ? Math.max(1, s.cajado().nivel()) : 1;
        return DicasSaga.montar(obj, new DicasSaga.Contexto(TextosJogo.JOGO,
                fx.id(), desper ? s.ii().proezas().get(0).texto() : "",
                fx.degrau(), lap, TextosJogo::curta));
    }

    /** Lê o catálogo padrão uma vez e o mantém; vazio se faltar ou for inválido. */
    private static JsonObject catalogo() {
        if (catalogo != null) return catalogo;
        // Set before reading so that a missing or broken resource is remembered as empty and not
        // read again on every call.
        catalogo = new JsonObject();
        try (InputStream in = DicasJogo.class.getResourceAsStream(CATALOGO)) {
            if (in == null) return catalogo;
            JsonElement el = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (el.isJsonObject()) catalogo = el.getAsJsonObject();
        } catch (IOException | RuntimeException ignorar) {
        }
        return catalogo;
    }
}
