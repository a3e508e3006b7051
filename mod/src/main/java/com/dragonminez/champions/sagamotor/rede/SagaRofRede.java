package com.dragonminez.champions.sagamotor.rede;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tipos de mensagem da saga ROF, levados no mesmo canal do motor (SagaMotorS2C/C2S, via SagaMotorRede).
 *
 * <ul>
 *   <li>Servidor para cliente: {@link #LINHA}, {@link #BRILHO}, {@link #RELOGIO},
 *       {@link #POSES}, {@link #DUBLES}, {@link #CENA}, {@link #REPRISE}, {@link #AMBIENTE}.</li>
 *   <li>Cliente para servidor: {@link #C2S_CENA}, {@link #C2S_REPRISE}.</li>
 * </ul>
 *
 * <p>Os receptores são ligados por {@link #instalarCliente}/{@link #instalarServidor}. Sem nada
 * instalado o pacote é ignorado em silêncio.
 */
public final class SagaRofRede {

    /* ---- servidor para cliente ---- */
    public static final byte LINHA   = 24;
    /**
     * Every code from LINHA (24) to AMBIENTE (31) is inclusive in ehS2C. A new type must stay in
     * or widen this range, and must not overlap 21, 23 or 1 to 9 of SagaMotorS2C.
     */
    public static final byte BRILHO  = 25;
    public static final byte RELOGIO = 26;
    public static final byte POSES   = 27;
    public static final byte DUBLES  = 28;
    public static final byte CENA    = 29;
    public static final byte REPRISE = 30;
    public static final byte AMBIENTE = 31;

    /* ---- cliente para servidor ---- */
    public static final byte C2S_CENA = 6;
    /**
     * 6 and 7 must match SagaMotorC2S.CENA_HISTORIA and REPRISE_INICIAR, or the server never
     * routes them here.
     */
    public static final byte C2S_REPRISE = 7;

    private SagaRofRede() {}

    /** Tipos S2C reservados à saga ROF. */
    public static boolean ehS2C(byte tipo) { return tipo >= LINHA && tipo <= AMBIENTE; }

    /** Tipos C2S reservados à saga ROF. */
    public static boolean ehC2S(byte tipo) { return tipo == C2S_CENA || tipo == C2S_REPRISE; }

    /* =================== ENVIO =================== */

    /** Envia um JSON ao jogador pelo canal do motor. */
    public static void enviar(ServerPlayer para, byte tipo, JsonObject json) {
        // A type outside 24 to 31 or a null player sends nothing. A null json goes out as "{}".
        if (para == null || !ehS2C(tipo)) return;
        com.dragonminez.champions.sagamotor.rede.SagaMotorRede.enviar(para,
                new com.dragonminez.champions.sagamotor.rede.SagaMotorS2C(tipo, json));
    }

    /** Manda um pedido ao servidor. */
    public static void pedir(byte tipo, int seq, int indice) {
        // Only the two ROF request types are sent. Any other type is dropped before reaching the
        // channel.
        if (!ehC2S(tipo)) return;
        com.dragonminez.champions.sagamotor.rede.SagaMotorRede.enviarServidor(
                new com.dragonminez.champions.sagamotor.rede.SagaMotorC2S(tipo, seq, indice));
    }

    /* =================== RECEPÇÃO =================== */

    /** Destino no cliente para os tipos S2C. */
    private static volatile java.util.function.BiConsumer<Byte, JsonObject> cliente = (t, j) -> {};

    /** Destino no servidor para os tipos C2S. */
    private static volatile ReceptorServidor servidor = (sp, t, seq, idx) -> {};

    public interface ReceptorServidor {
        void receber(ServerPlayer sp, byte tipo, int seq, int indice);
    }

    /**
     * Replaces any earlier receiver, and null is rejected. Because the field is volatile, the
     * network thread sees an install made from another thread.
     */
    public static void instalarCliente(java.util.function.BiConsumer<Byte, JsonObject> h) {
        cliente = java.util.Objects.requireNonNull(h);
    }

    public static void instalarServidor(ReceptorServidor h) {
        servidor = java.util.Objects.requireNonNull(h);
    }

    /* Pontos de entrada do handle do motor. Ficam SEM nome de classe de cliente na assinatura,
     * então qualquer lado carrega esta classe sem problema. */

    static void receberCliente(byte tipo, JsonObject json) {
        // Receivers never get null: a missing body becomes an empty object.
        cliente.accept(tipo, json == null ? new JsonObject() : json);
    }

    static void receberServidor(ServerPlayer sp, byte tipo, int seq, int indice) {
        // Until instalarServidor runs, the default receiver drops every request.
        if (sp != null) servidor.receber(sp, tipo, seq, indice);
    }
}
