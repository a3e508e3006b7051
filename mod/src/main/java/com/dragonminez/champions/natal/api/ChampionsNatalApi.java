/*
 * Exposes the Christmas event to Skript and outside code as static methods that fetch the current
 * engine from NatalServico.motor() and the current time from NatalServico.agora() on each call,
 * then delegate to the engine, the calendar or the delivery holder. When the engine is null, each
 * engine-backed method returns a neutral value: false, 0, "{}", an empty JSON array or
 * "DESLIGADO". The prize command is a static field on NatalEntregas that is read and written
 * directly, without going through the engine. The ranking methods turn engine rows into JSON
 * arrays with 1-based positions.
 */
package com.dragonminez.champions.natal.api;

import com.dragonminez.champions.natal.comum.NatalCalendario;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.dragonminez.champions.natal.servidor.NatalEntregas;
import com.dragonminez.champions.natal.servidor.NatalServico;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * API do evento de Natal para Skript e código de fora do jar.
 *
 * <p>Tudo é null-safe: sem motor carregado, os métodos devolvem valores neutros.
 */
public final class ChampionsNatalApi {

    private ChampionsNatalApi() {}

    // ---- Comando-prêmio ----

    /** Define o comando do prêmio (null vira vazio). */
    public static void setComandoPremio(String comando) {
        // A null argument is stored as an empty string, so the setter itself never writes null
        // into the shared field.
        NatalEntregas.comandoPremio = comando == null ? "" : comando;
    }

    /** Lê o comando do prêmio. */
    public static String getComandoPremio() {
        return NatalEntregas.comandoPremio;
    }

    // ---- Evento (estado) ----

    public static boolean aberto() {
        NatalMotor m = NatalServico.motor();
        // Short-circuit order means the config flag is checked first, and jogavel runs only when
        // the event is switched on in config.
        return m != null && m.cfg().ativo && m.jogavel(NatalServico.agora());
    }

    public static String fase() {
        NatalMotor m = NatalServico.motor();
        return m == null ? "DESLIGADO" : m.fase(NatalServico.agora()).name();
    }

    public static int semana() {
        NatalMotor m = NatalServico.motor();
        // Without an engine the week is reported as 0.
        return m == null ? 0 : NatalCalendario.semana(m.cfg(), NatalServico.agora());
    }

    public static long aberturaMs() {
        NatalMotor m = NatalServico.motor();
        if (m == null) return 0;
        long agora = NatalServico.agora();
        NatalCalendario.Fase f = m.fase(agora);
        // Returns 0 while the event is off or has not started, so callers can tell "not yet" apart
        // from the -1 cases below.
        if (f == NatalCalendario.Fase.DESLIGADO || f == NatalCalendario.Fase.ANTES) return 0;
        long ab = NatalCalendario.abre(m.cfg(), m.estado().abertoEm);
        // Returns -1 when no opening time is known or when it lies in the future. For example,
        // with agora=5000: ab=0 gives -1, ab=4000 gives 4000, and ab=6000 gives -1.
        return ab <= 0 ? -1 : (ab <= agora ? ab : -1);
    }

    public static boolean abrirEvento(String origem) {
        NatalMotor m = NatalServico.motor();
        // A null origin is labelled "api" so the engine always receives a label.
        return m != null && m.abrirAgora(NatalServico.agora(), origem == null ? "api" : origem);
    }

    /** Força o início da primeira noite agora. */
    public static boolean primeiraNoiteAgora(String origem) {
        NatalMotor m = NatalServico.motor();
        return m != null && m.primeiraNoite(NatalServico.agora(), origem == null ? "api" : origem);
    }

    // ---- Saldos ----

    public static long lascas(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.ficha(jogador).lascas;
    }

    public static long cristais(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.ficha(jogador).cristais;
    }

    public static long carga(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.ficha(jogador).carga;
    }

    public static int presentesAbertos(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.ficha(jogador).presentes.size();
    }

    public static boolean comprou(String jogador, String item) {
        NatalMotor m = NatalServico.motor();
        return m != null && m.ficha(jogador).bazar.contains(item);
    }

    public static boolean darLascas(String jogador, long quantia, String origem) {
        NatalMotor m = NatalServico.motor();
        // A zero amount short-circuits to false before admin is called. Negative amounts pass
        // through unchanged, and a null origin here defaults to "skript" rather than "api".
        return m != null && quantia != 0 && m.admin(jogador, null, "lascas", quantia,
                origem == null ? "skript" : origem, NatalServico.agora());
    }

    public static long pagarGeneral(String origem, String destino, String tipo, String valor) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.general(origem, destino, tipo, valor, NatalServico.agora());
    }

    // ---- Comunidade ----

    public static String comunidadeJson() {
        NatalMotor m = NatalServico.motor();
        // Passes null as the first argument to comunidadeJson and serialises the result; "{}"
        // stands in when there is no engine.
        return m == null ? "{}" : m.comunidadeJson(null, NatalServico.agora()).toString();
    }

    // ---- Ranking ----

    public static String topJson(int n) {
        NatalMotor m = NatalServico.motor();
        JsonArray arr = new JsonArray();
        if (m == null) return arr.toString();
        int pos = 1;
        // Clamps the requested size to 1..100 before asking the engine, so n=0 asks for 1 row and
        // n=500 asks for 100.
        for (NatalMotor.Linha l : m.top(Math.max(1, Math.min(100, n)), NatalServico.agora())) {
            JsonObject o = new JsonObject();
            o.addProperty("pos", pos++);
            o.addProperty("uuid", l.uuid());
            o.addProperty("nome", l.nome());
            o.addProperty("pontos", l.pontos());
            o.addProperty("cristais", l.cristais());
            o.addProperty("abates", l.abates());
            arr.add(o);
        }
        return arr.toString();
    }

    /** Lascas ganhas pelo jogador. */
    public static long lascasGanhas(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.ficha(jogador).lascasGanhas;
    }

    /** Top de ganhadores de Lascas. */
    public static String topLascasJson(int n) {
        NatalMotor m = NatalServico.motor();
        JsonArray arr = new JsonArray();
        if (m == null) return arr.toString();
        int pos = 1;
        // Uses the engine's topPve list with the same 1..100 clamp.
        for (NatalMotor.Linha l : m.topPve(Math.max(1, Math.min(100, n)), NatalServico.agora())) {
            JsonObject o = new JsonObject();
            o.addProperty("pos", pos++);
            o.addProperty("uuid", l.uuid());
            o.addProperty("nome", l.nome());
            // The row's pontos value is published under the key "lascas" in this ranking.
            o.addProperty("lascas", l.pontos());
            arr.add(o);
        }
        return arr.toString();
    }

    /** Alias de {@link #topJson}. */
    public static String topPvpJson(int n) {
        // Returns exactly the topJson output, including all of its fields.
        return topJson(n);
    }

    /** Se o ranking está congelado agora. */
    public static boolean rankingCongelado() {
        NatalMotor m = NatalServico.motor();
        return m != null && m.rankingCongelado(NatalServico.agora());
    }

    /** Degelo manual do ranking; true se degelou. */
    public static boolean degelar(String origem) {
        NatalMotor m = NatalServico.motor();
        return m != null && m.degelar(NatalServico.agora(), origem == null ? "api" : origem);
    }

    public static boolean degelado() {
        NatalMotor m = NatalServico.motor();
        return m != null && m.degelado(NatalServico.agora());
    }

    public static int posicao(String jogador) {
        NatalMotor m = NatalServico.motor();
        return m == null ? 0 : m.posicao(jogador, NatalServico.agora());
    }

    public static double fracaoComunidade() {
        NatalMotor m = NatalServico.motor();
        // A meta of zero or less returns 0 instead of dividing by it.
        if (m == null || m.cfg().comunidade.meta <= 0) return 0;
        // Capped at 1.0, so 750 of 1000 gives 0.75 while 1500 of 1000 gives 1.0.
        return Math.min(1.0, (double) m.estado().comunidadeLascas / (double) m.cfg().comunidade.meta);
    }
}
