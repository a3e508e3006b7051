/*
 * Holds the state of one invasion piece (beacon, cannon or generator): its type, fixed position
 * and yaw, its lifecycle state with the time of the last change, and its list of valves. The
 * cannon fields (armed shot, shots left, capture progress, owner) are read and written by
 * InvasaoCanhao on each tick. estadoJson turns the whole piece into the JSON sent to clients,
 * including the warning for any armed shot.
 */
package com.dragonminez.champions.invasao.construcao;

import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.invasao.InvasaoSala;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Farol, canhão ou gerador da Invasão, com suas válvulas. */
final class InvasaoPeca {
    /**
     * Each type carries its wire id, the config key for its valve count, and the upper bound on
     * that count.
     */
    enum Tipo {
        FAROL("farol", "valvulasFarol", 3),
        CANHAO("canhao", "valvulasCanhao", 3),
        GERADOR("gerador", "valvulasGerador", 2);

        final String id;
        final String chave;
        final int maxValvulas;
        Tipo(String id, String chave, int maxValvulas) { this.id = id; this.chave = chave; this.maxValvulas = maxValvulas; }
    }

    /**
     * noFio gives the lowercase name used in JSON, so CAPTURADO is sent as "capturado".
     */
    enum Estado { QUEDA, ERGUENDO, VIVO, DESATIVADO, CAPTURADO, TOMBA, DESTROCO;
        String noFio() { return name().toLowerCase(Locale.ROOT); } }

    static final class Valvula {
        double restante;
        final double total;
        ValvulaEntity corpo;
        /** Quanto cada jogador arrancou da válvula. */
        final Map<UUID, Double> contribuiu = new HashMap<>();

        /**
         * A valve starts whole, with restante equal to total, and stays whole while restante is
         * above zero.
         */
        Valvula(double vida) { this.restante = vida; this.total = vida; }

        boolean inteira() { return restante > 0; }

        /**
         * The reference is cleared after removal, so a repeated call skips the body.
         */
        void retirar() {
            if (corpo != null) corpo.m_146870_();
            corpo = null;
        }
    }

    final String id;
    final Tipo tipo;
    final String frente;
    final Vec3 pos;
    final float yaw;
    final List<Valvula> valvulas = new ArrayList<>();

    Estado estado;
    long desdeMs;
    long proximaCapsulaMs;
    long proximaValvulaMs;

    // --- canhão ---
    long proximoTiroMs;
    InvasaoCanhao.Tiro tiro;
    // tiros restantes do canhão capturado
    int tiros;
    boolean inverteMiraHostil;
    int liga = -1;
    // --- captura do canhão ---
    UUID capturando;
    long capturaDesdeMs;
    // --- dono da peça capturada ---
    UUID dono;
    String nomeDono = "";

    final Map<UUID, Long> ultimoGolpeMs = new HashMap<>();
    final Map<UUID, Long> kiContados = new HashMap<>();
    // diagnóstico
    int golpesAceitos, golpesRecusados, corposNascidos, corposFalhos;
    String ultimoGolpe = "-";
    long ultimoRegistroMs, ultimoAceitoMs, ultimoLogMs;

    InvasaoPeca(InvasaoSala s, String id, Tipo tipo, String frente, Vec3 pos, float yaw) {
        this.id = id;
        this.tipo = tipo;
        this.frente = frente;
        this.pos = pos;
        this.yaw = yaw;
        trocar(tipo == Tipo.FAROL ? Estado.QUEDA : Estado.VIVO, s.agoraMs());
        // a vida da válvula escala com a lotação, com um mínimo configurável
        int n = Math.max(1, Math.min(tipo.maxValvulas, s.numInt("pecas", tipo.chave, tipo.maxValvulas)));
        double vida = Math.max(1.0, Math.max(s.num("pecas", "golpesValvulaMin", 20.0),
                s.num("pecas", "golpesValvulaPorLutador", 10.0) * s.lotacao()));
        for (int i = 0; i < n; i++) valvulas.add(new Valvula(vida));
        // The shot count is set for every type. A negative config value becomes 0, and a captured
        // cannon with 0 shots never aims.
        this.tiros = Math.max(0, s.numInt("pecas", "canhaoTiros", 6));
    }

    /**
     * Each change resets desdeMs. The cannon's delays are measured from it, and estadoJson reports
     * the time elapsed since it.
     */
    void trocar(Estado novo, long agora) {
        estado = novo;
        desdeMs = agora;
    }

    boolean caiu() {
        return estado == Estado.TOMBA || estado == Estado.DESTROCO;
    }

    boolean armada() {
        return estado == Estado.VIVO || estado == Estado.CAPTURADO;
    }

    void retirarValvulas() {
        for (Valvula v : valvulas) v.retirar();
    }

    JsonObject estadoJson(long agora) {
        JsonObject j = InvasaoRede.posicao(pos);
        j.addProperty("id", id);
        j.addProperty("tipo", tipo.id);
        j.addProperty("yaw", yaw);
        j.addProperty("estado", estado.noFio());
        // Clamped so a clock behind desdeMs never sends a negative time.
        j.addProperty("ms", Math.max(0L, agora - desdeMs));
        j.addProperty("frente", frente);
        j.addProperty("liga", liga);
        j.addProperty("dono", nomeDono);
        JsonArray v = new JsonArray();
        // Only whether each valve is still whole is sent, in list order.
        for (Valvula valvula : valvulas) v.add(valvula.inteira());
        j.add("valvulas", v);
        // mira and aviso appear only while a shot sits between its warning and its firing.
        if (tiro != null) {
            j.add("mira", InvasaoRede.vetor(tiro.ate()));
            j.add("aviso", InvasaoCanhao.avisoEstado(tiro, agora));
        }
        return j;
    }
}
