/*
 * Client-side handling of the travel offer. A received JSON payload is parsed into a direction and
 * queued in FILA. tique then puts the queued offer on screen as a notification card tied to the
 * current level. escolher accepts the showing offer and sends its command through WhisViagemOpcao.
 * Every path that replaces or ends an offer first removes the card by its CARTAO id. HUD calls
 * swallow runtime and linkage errors, so the offer logic keeps working without the notification
 * HUD.
 */
package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.planetabills.viagem.OfertaNaTela;
import com.dragonminez.champions.planetabills.viagem.ViagemRegras;
import com.dragonminez.champions.planetabills.viagem.WhisDialogo;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public final class PlanetaBillsOferta {
    static final String CARTAO = "dmz_viagem_bills:oferta";
    static final int COR = 12819455;
    private PlanetaBillsOferta() {}
    public record Estado(ViagemRegras.Sentido sentido, String chaveRotulo, String chaveTecla) {
        public boolean ir() { return sentido == ViagemRegras.Sentido.IDA; }
    }
    static final OfertaNaTela FILA = new OfertaNaTela();
    // Level the offer card was shown in; a level change drops the offer.
    private static Object nivel;
    /**
     * Returns null while nothing is on screen. Otherwise it pairs the direction with its dialogue
     * text key and its key-hint key.
     */
    public static Estado aparece() {
        ViagemRegras.Sentido s = FILA.aparece(System.currentTimeMillis());
        return s == null ? null : new Estado(s, WhisDialogo.chaveTexto(s), OfertaNaTela.chaveTecla(s));
    }
    public static boolean querAcao() {
        return FILA.aparece(System.currentTimeMillis()) != null;
    }
    /**
     * The card is removed and the command sent only after FILA yields a direction. A false result
     * lets the caller treat the key press as unused.
     */
    public static boolean escolher() {
        ViagemRegras.Sentido s = FILA.escolher(System.currentTimeMillis());
        if (s == null) return false;
        tirarCartao();
        WhisViagemOpcao.mandar(WhisDialogo.comando(s));
        return true;
    }
    /**
     * A payload that parses to no direction is ignored. A valid one clears the current card before
     * it is queued.
     */
    static void receber(JsonObject p) {
        ViagemRegras.Sentido s = OfertaNaTela.ler(p);
        if (s == null) return;
        tirarCartao();
        FILA.chegou(s, System.currentTimeMillis());
    }
    public static void tique(boolean podeAgir, String rotuloTecla) {
        if (!FILA.ocupada()) return;
        var mc = Minecraft.m_91087_();
        ClientLevel mundo = mc.f_91073_;
        // A showing offer belongs to the level stored in nivel. If the client level differs,
        // including null, the card and offer are dropped instead of ticking.
        if (FILA.aparece(System.currentTimeMillis()) != null && mundo != nivel) { tirarCartao(); FILA.soltar(); nivel = null; return; }
        ViagemRegras.Sentido novo = FILA.tique(podeAgir, System.currentTimeMillis());
        if (novo == null) return;
        nivel = mundo;
        try {
            // The body is the key hint with rotuloTecla filled in. 600 and COR go to the HUD
            // unchanged.
            ChampionsNotificationHUD.enqueue(CARTAO,
                    Component.m_237115_(WhisDialogo.chaveTexto(novo)).getString(),
                    Component.m_237110_(OfertaNaTela.chaveTecla(novo), rotuloTecla).getString(),
                    600, COR);
        } catch (RuntimeException | LinkageError statusOpcional) { }
    }
    private static void tirarCartao() {
        try { ChampionsNotificationHUD.remove(CARTAO); } catch (RuntimeException | LinkageError statusOpcional) { }
    }
    static void soltar() { FILA.soltar(); nivel = null; }
}
