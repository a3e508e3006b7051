package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/**
 * Fallback for the Shadows overlay: when the v4 flight is not running for the overlay in the outgoing state, its entry
 * is handed to the show's {@code <id>_v3} block, or left out of the state if there is no such block. Also carries the
 * visual options to the client.
 */
public final class AmV4SombrasReserva {

    static final String P = "dragonminez.champions.amanhecer.v4.sombras";

    /** States whose overlay was handed to the v3 block. */
    public static long trocas;

    /** States without an {@code <id>_v3} block: the overlay is absent from the state. */
    public static long semV3;

    static boolean avisou; // the missing v3 block was already reported

    private AmV4SombrasReserva() {}

    // visual

    /** The module's visual config; never null. */
    public static AmV4SombrasVisual visualCfg() {
        AmV4Config c = AmV4Servidor.cfg();
        if (c.sombrasVisual == null) c.sombrasVisual = new AmV4SombrasVisual();
        return c.sombrasVisual;
    }

    // fallback mark

    /**
     * Rewrites the {@code sobrepostos} of the state about to leave for the client: unless the v4 flight owns the overlay,
     * its entry is removed and, when the show has an {@code <id>_v3} block, put under that id with the same time.
     */
    public static void estado(JsonObject o) {
        try {
            // The state is left as it is unless sobrepostos is an object holding the configured
            // overlay as a primitive and the show treats that block as v4.
            if (o == null || !o.has("sobrepostos") || !o.get("sobrepostos").isJsonObject()) return;
            JsonObject so = o.getAsJsonObject("sobrepostos");
            AmV4Config.Sombras k = AmV4Servidor.cfg().sombras;
            String id = k == null ? null : k.sobreposto;
            if (id == null || !so.has(id) || !so.get(id).isJsonPrimitive()) return;
            AmShow S = AmShow.get();
            if (S == null || S.bloco(id) == null || !AmV4Janelas.ehV4(S, id, k.compassos)) return;
            
            long ep = so.get(id).getAsLong();
            // The v4 flight owns this time, so the entry stays unchanged.
            if (viagem(id, ep)) return;
            
            // The entry is removed in every remaining case. An existing _v3 entry keeps its own
            // value.
            so.remove(id);
            String v3 = id + "_v3";
            if (S.bloco(v3) != null && !so.has(v3)) {
                so.addProperty(v3, ep); // the v3 block exists: hand the overlay to it
                trocas++;
            } else if (!so.has(v3)) {
                // No v3 block: the overlay is left out of the state.
                semV3++;
                // Only the first such state is logged, while semV3 keeps counting.
                if (!avisou) {
                    avisou = true;
                    AmV4Servidor.LOG.warn("[Amanhecer/v4/sombras] the trip is off but the show has no {} block: the overlay {} is left out of the state (the server's v3 action still runs)", v3, id);
                }
            }
        } catch (RuntimeException | LinkageError f) { // the fallback never blocks the state
            AmV4Servidor.LOG.debug("[Amanhecer/v4/sombras] reserve failed: {}", f.toString());
        }
    }

    /**
     * {@code true} while the overlay belongs to the v4 flight: the overlay is this piece's and the stored agenda starts at
     * {@code ep} (within 1 ms). Without a server it is assumed to belong to the flight.
     */
    static boolean viagem(String id, long ep) {
        // This is not this piece's active v4 overlay, so the fallback applies.
        if (!AmV4Sombras.minha(id)) return false;
        MinecraftServer s = AmV4Servidor.servidor();
        if (s == null) return true;
        AmV4Dados v = AmV4Dados.de(s);
        // Tolerance is 1 ms: a stored 5000 matches ep from 4999 to 5001. Without a stored agenda
        // the overlay is never the flight's.
        return v.sombrasC0 > 0 && Math.abs(v.sombrasC0 - ep) <= 1L;
    }

    // configuration

    /** Carries the visual options of {@link #visualCfg()} to the client in the {@code sombrasVisual} field. */
    public static void visual(JsonObject x) {
        try {
            AmV4SombrasVisual c = visualCfg();
            JsonObject o = new JsonObject();
            o.addProperty("palco", c.palco);
            o.addProperty("reflexo", c.reflexo);
            // Numbers travel rounded by r3(), so 0.12345 goes out as 0.123.
            o.addProperty("refEsc", r3(c.reflexoEscala));
            o.addProperty("pren", c.prenuncio);
            o.addProperty("prenF", r3(c.prenuncioForca));
            o.addProperty("pinta", c.mundoPinta);
            o.addProperty("tiros", c.tiros);
            o.addProperty("brancos", c.corposBrancos);
            o.addProperty("queda", c.queda);
            o.addProperty("camPx", c.camPuxao);
            o.addProperty("cartao", c.cartaoNoShift);
            o.addProperty("teto", c.tetoParticulas);
            x.add("sombrasVisual", o);
        } catch (RuntimeException | LinkageError f) {
            AmV4Servidor.LOG.debug("[Amanhecer/v4/sombras] state field failed: {}", f.toString());
        }
    }

    /** Rounds to three decimals for the transport. */
    static double r3(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    /** Status line of the admin command. */
    public static String status() {
        AmV4SombrasVisual c = visualCfg();
        AmV4Config.Sombras k = AmV4Servidor.cfg().sombras;
        boolean liga = AmV4Servidor.peca("sombras");
        return String.format(Locale.ROOT,
            "sombras %s (%s): palco=%s reflexo=%s(%.2f) prenuncio=%s(%.2f) mundoPinta=%s tiros=%s brancos=%s queda=%s camPuxao=%s cartao=%s tetoParticulas=%s | reserva v3: %d estado(s)%s",
            liga ? "on" : "OFF", k == null ? "-" : k.sobreposto,
            c.palco, c.reflexo, c.reflexoEscala, c.prenuncio, c.prenuncioForca,
            c.mundoPinta, c.tiros, c.corposBrancos, c.queda, c.camPuxao, c.cartaoNoShift, c.tetoParticulas,
            trocas, semV3 > 0 ? ", " + semV3 + " sem o bloco v3" : "");
    }
}
