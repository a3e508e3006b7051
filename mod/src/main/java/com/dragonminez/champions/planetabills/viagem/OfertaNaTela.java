package com.dragonminez.champions.planetabills.viagem;

import com.google.gson.JsonObject;

/**
 * A caixinha de oferta de viagem (ir ou voltar). Pura lógica, zero Minecraft: quem chama decide quando
 * "chegou" e quando "pode mostrar", e aqui fica o relógio das duas coisas: quanto tempo a oferta espera
 * para poder aparecer antes de desistir (ESPERA_MAX_MS, um minuto) e quanto tempo fica na tela antes de
 * sumir sozinha (MOSTRA_MS, trinta segundos).
 *
 * A mensagem da escolha leva só o sentido, nada das teclas.
 */
public final class OfertaNaTela {

    /** Quanto tempo a oferta fica esperando poder aparecer antes de sumir (ms). */
    public static final long ESPERA_MAX_MS = 60_000L;

    /** Tempo máximo que a caixinha fica na tela antes de sumir sozinha (ms, trinta segundos). */
    public static final long MOSTRA_MS = 30_000L;

    /** Identificador da mensagem da escolha do jogador. */
    public static final String OP = "oferta";

    private ViagemRegras.Sentido esperando;
    private ViagemRegras.Sentido mostrando;
    private long esperaAte;
    private long mostraAte;

    /** A chave de tradução da tecla de cada escolha. */
    public static String chaveTecla(ViagemRegras.Sentido sentido) {
        return sentido == ViagemRegras.Sentido.VOLTA ? "viagembills.oferta.tecla.voltar" : "viagembills.oferta.tecla.ir";
    }

    /** A mensagem da escolha: só o sentido, nada das teclas. */
    public static JsonObject mensagem(ViagemRegras.Sentido sentido) {
        JsonObject obj = new JsonObject();
        obj.addProperty("op", OP);
        obj.addProperty("sentido", sentido == ViagemRegras.Sentido.VOLTA ? "voltar" : "ir");
        return obj;
    }

    /** Lê a escolha do jogador; null se a mensagem não é de oferta ou veio torta. */
    public static ViagemRegras.Sentido ler(JsonObject msg) {
        try {
            // A missing "op" or "sentido" field, or one that isn't a string, throws inside this
            // block and is caught, so every malformed message yields null instead of an exception.
            if (msg == null || !OP.equals(msg.get("op").getAsString())) return null;
            String sentido = msg.get("sentido").getAsString();
            return "voltar".equals(sentido) ? ViagemRegras.Sentido.VOLTA : "ir".equals(sentido) ? ViagemRegras.Sentido.IDA : null;
        } catch (RuntimeException ruim) {
            return null;
        }
    }

    /**
     * Chegou uma oferta: ela passa a esperar (até um minuto) poder aparecer. Uma nova chegada troca o
     * sentido da espera e tira da tela a que estava sendo mostrada.
     */
    public void chegou(ViagemRegras.Sentido sentido, long agora) {
        // A null arrival is ignored, so whatever was waiting or showing stays as it was.
        if (sentido == null) return;
        esperando = sentido;
        esperaAte = agora + ESPERA_MAX_MS;
        // A new arrival always takes the box off the screen, even when the new direction equals
        // the one being shown.
        mostrando = null;
    }

    /**
     * Um tique do cliente: quando pode mostrar, a oferta em espera entra na tela por até trinta segundos.
     * Devolve o sentido no tique em que a caixinha aparece, ou null.
     */
    public ViagemRegras.Sentido tique(boolean podeMostrar, long agora) {
        if (mostrando != null && agora >= mostraAte) mostrando = null;
        if (esperando == null) return null;
        // The comparison is strict, so an offer can still appear on the exact deadline tick. For
        // example, arrival at 1000 ms still allows showing at 61000 ms.
        if (agora > esperaAte) {
            esperando = null; // passou do prazo: desiste em silêncio
            return null;
        }
        if (!podeMostrar) return null;
        // Waiting is cleared as the box appears, so the direction is returned on only one tick.
        mostrando = esperando;
        mostraAte = agora + MOSTRA_MS;
        esperando = null;
        return mostrando;
    }

    /** O sentido da caixinha na tela agora, ou null se não tem oferta de pé (também some no prazo). */
    public ViagemRegras.Sentido aparece(long agora) {
        // The box disappears on the deadline itself. For example, shown at 5000 ms, it is visible
        // up to 34999 ms.
        return (mostrando != null && agora < mostraAte) ? mostrando : null;
    }

    /** O jogador apertou a tecla: a caixinha sai da tela. Devolve o sentido. */
    public ViagemRegras.Sentido escolher(long agora) {
        ViagemRegras.Sentido sentido = aparece(agora);
        // This is cleared even when the box had already expired, in which case null is returned.
        mostrando = null;
        return sentido;
    }

    /** Descarta qualquer oferta em jogo. */
    public void soltar() {
        esperando = null;
        mostrando = null;
    }

    /** Tem oferta acontecendo (esperando ou na tela). */
    public boolean ocupada() {
        // An expired box still counts as busy until the next tique or escolher clears it, because
        // aparece only reads state.
        return esperando != null || mostrando != null;
    }
}
