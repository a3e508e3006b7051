package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Plano de UMA missão em grupo na arena: pedir vaga, esperar, colar, levar,
 * lutar e sair.
 *
 * Não conhece servidor, mundo nem Minecraft.
 */
public final class ArenaMissaoPlano {

    /**
     * LIVRE and MUNDO are terminal; see acabou().
     */
    public static enum Estado { PEDINDO, ESPERANDO, COLANDO, LEVANDO, LUTANDO, SAINDO, LIVRE, MUNDO }

    /** Regras lidas do JSON. Tudo clampado: a entrada é externa, não confia. */
    public record Regras(String modelo, String entradas, String chefe,
            double reconexaoS, boolean esperar, double esperaMaxS, double saidaS,
            int vagas, double colarMaxS, double tentarCadaS) {

        public static Regras ler(JsonObject caminho) {
            // A null result means there is no plan, and callers must check for it.
            if (caminho == null) return null;
            String modelo = s(caminho, "modelo", "");
            if (modelo.isEmpty()) return null; // sem modelo não há plano
            return new Regras(
                    modelo,
                    s(caminho, "entradas", "entrada.a."),
                    s(caminho, "chefe", "chefe"),
                    clamp(d(caminho, "reconexaoS", 90), 0, 600),
                    "esperar".equalsIgnoreCase(s(caminho, "semVaga", "mundo")),
                    clamp(d(caminho, "esperaMaxS", 45), 0, 600),
                    clamp(d(caminho, "saidaS", 6), 0, 60),
                    (int) clamp(d(caminho, "vagas", 4), 1, 8),
                    clamp(d(caminho, "colarMaxS", 30), 5, 300),
                    clamp(d(caminho, "tentarCadaS", 5), 1, 60));
        }
    }

    private final Regras regras;
    private Estado estado = Estado.PEDINDO;
    private final long inicioMs;
    /**
     * Only mudar() updates this. ESPERANDO is entered without touching it.
     */
    private long desdeMs;        // quando entrou no estado atual
    private long proximaTentativaMs;

    public ArenaMissaoPlano(Regras regras, long agoraMs) {
        this.regras = regras;
        this.inicioMs = agoraMs;
        this.desdeMs = agoraMs;
        this.proximaTentativaMs = agoraMs;
    }

    public Estado estado() { return estado; }
    public Regras regras() { return regras; }

    /** Deve tentar pedir vaga agora? (PEDINDO = 1ª tentativa; ESPERANDO = nova chance.) */
    public boolean deveTentar(long agoraMs) {
        // PEDINDO retries on every call. Only ESPERANDO waits for proximaTentativaMs.
        return estado == Estado.PEDINDO || (estado == Estado.ESPERANDO && agoraMs >= proximaTentativaMs);
    }

    /** Vaga reservada: passa a COLANDO. */
    public void reservou(long agoraMs) { mudar(Estado.COLANDO, agoraMs); }

    /** Sem vaga: espera e tenta de novo se as regras mandam esperar e ainda há
     *  tempo; senão vai pro mundo. */
    public Estado semVaga(long agoraMs) {
        // The wait limit counts from plan creation, not from the last try. With 45 s and
        // tentarCadaS 5, retries fall at 5 to 40 s, and a miss at 45 s goes to MUNDO. An
        // esperaMaxS of 0 goes straight to MUNDO.
        if (regras.esperar() && (agoraMs - inicioMs) < (long) (regras.esperaMaxS() * 1000)) {
            // This is set directly, so desdeMs keeps the time of the earlier state.
            estado = Estado.ESPERANDO;
            proximaTentativaMs = agoraMs + (long) (regras.tentarCadaS() * 1000);
        } else {
            mudar(Estado.MUNDO, agoraMs);
        }
        return estado;
    }

    /** Colagem pronta: de COLANDO pra LEVANDO. */
    public void pronta(long agoraMs) {
        if (estado == Estado.COLANDO) mudar(Estado.LEVANDO, agoraMs);
    }

    /** Colagem passou de colarMaxS: desiste e vai pro mundo. */
    public boolean colagemVenceu(long agoraMs) {
        // The comparison is strict, so exactly colarMaxS has not expired yet. deveLiberar uses >=
        // instead.
        if (estado == Estado.COLANDO && (agoraMs - desdeMs) > (long) (regras.colarMaxS() * 1000)) {
            mudar(Estado.MUNDO, agoraMs);
            return true;
        }
        return false;
    }

    /** Falha: vai pro mundo, salvo se já está lutando, saindo ou liberado. */
    public void falhou(long agoraMs) {
        // Once the fight has begun, a failure no longer throws the mission to the world. A failure
        // while already in MUNDO re-enters it and resets desdeMs.
        if (estado == Estado.LUTANDO || estado == Estado.SAINDO || estado == Estado.LIVRE) return;
        mudar(Estado.MUNDO, agoraMs);
    }

    /** Chefe chegou: LEVANDO vira LUTANDO. */
    public void chefeChegou(long agoraMs) {
        if (estado == Estado.LEVANDO) mudar(Estado.LUTANDO, agoraMs);
    }

    /** Fim da luta: começa a saída. */
    public void fimDaLuta(long agoraMs) {
        // If the fight ends before the boss arrives, the mission still passes through SAINDO. From
        // PEDINDO or ESPERANDO this does nothing.
        if (estado == Estado.LUTANDO || estado == Estado.LEVANDO || estado == Estado.COLANDO)
            mudar(Estado.SAINDO, agoraMs);
    }

    /** Depois de saidaS em SAINDO, libera (LIVRE). */
    public boolean deveLiberar(long agoraMs) {
        // A saidaS of 0 releases on the first call after SAINDO.
        if (estado == Estado.SAINDO && (agoraMs - desdeMs) >= (long) (regras.saidaS() * 1000)) {
            mudar(Estado.LIVRE, agoraMs);
            return true;
        }
        return false;
    }

    /** Quantos dos pedidos cabem na arena: limitado pelas vagas e pelo tamanho do grupo. */
    public int quantosEntram(int pedidos, int membrosNoGrupo) {
        // Example: vagas 4, 3 members and 5 requests gives 3. A group of 0 counts as 1, and
        // negative requests give 0.
        return Math.max(0, Math.min(pedidos, Math.min(regras.vagas(), Math.max(1, membrosNoGrupo))));
    }

    /** Entrada do jogador i (0-based) no modelo (entradas + "1", "2", ...). */
    public String entradaDe(int indice, int total) {
        int n = Math.max(1, total);
        // The index wraps. With entradas "entrada.a.", total 4 and indice 5, the result is
        // "entrada.a.2". A total of 0 or less always gives "...1".
        return regras.entradas() + ((indice % n) + 1);
    }

    public boolean naArena() { return estado == Estado.LEVANDO || estado == Estado.LUTANDO || estado == Estado.SAINDO; }

    /** Estado terminal. */
    public boolean acabou() { return estado == Estado.LIVRE || estado == Estado.MUNDO; }

    private void mudar(Estado novo, long agoraMs) { estado = novo; desdeMs = agoraMs; }

    // --- leitores tolerantes ---

    private static String s(JsonObject o, String k, String d) {
        JsonElement e = o.get(k);
        // JSON objects, arrays and JSON null fall back to the default. A number comes back as its
        // text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : d;
    }

    private static double d(JsonObject o, String k, double d) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return d;
        // NaN, infinities and unparsable strings fall back to the default, so clamp never sees
        // NaN.
        try { double v = e.getAsDouble(); return Double.isFinite(v) ? v : d; }
        catch (RuntimeException ignored) { return d; }
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
