package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.servidor.nucleo.DsAjustes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Um jogador dentro da partida: vidas, estado, ajustes, <b>bênçãos</b> e <b>dádivas</b>.
 */
public final class DsMembro {

    private final UUID uuid;
    private String nome;
    private DsEstadoMembro estado = DsEstadoMembro.OK;
    private int vidas;

    /** Ajustes do jogador. */
    private final DsAjustes ajustes = new DsAjustes();
    /** <b>Bênçãos</b>: uma entrada por id adicionado. */
    private final List<String> bencaos = new ArrayList<>();
    /** <b>Dádivas</b>: id → pilhas. */
    private final Map<String, Integer> dadivas = new LinkedHashMap<>();

    private int entrouEm;
    private double jogado;

    /** Até qual tick real segue derrubado. {@code -1} = não está. */
    private int derrubadoAte = -1;
    /** Até qual tick real segue protegido. */
    private int protegidoAte = -1;
    /** Até qual tick real espera a reconexão. */
    private int reconexaoAte = -1;

    /** Última posição conhecida. */
    Vec3 ultimaPos;

    // ---------------------------------------------------------------------------------- runtime
    // Campos de uso interno do pacote.

    int ignorarSaltoAte = -1073741824;
    /**
     * Starts at -1073741824 so an elapsed time taken from a non-negative tick is large and
     * positive without overflowing int.
     */
    int ultimoEvasivo = -1073741824;
    int ultimoZanzoken = -1073741824;
    /** Progresso de reviver. */
    int reviver;
    UUID revivendoPor;
    /** Quantas vezes já caiu. */
    int quedas;
    boolean desdeInicio = true;
    /** Forças aplicadas: atributo → valor aplicado. */
    final Map<String, Float> forcas = new LinkedHashMap<>();
    /** Último atacante. */
    UUID ultimoAgressor;
    int ultimoAgressorEm = -1073741824;
    /** Estado antes de sair (pra restaurar ao reconectar). */
    DsEstadoMembro antesDeSair = DsEstadoMembro.OK;
    /** Ainda chegando à arena. */
    boolean chegando;

    public DsMembro(UUID uuid, String nome, int vidas, int entrouEm) {
        this.uuid = uuid;
        // A null name becomes empty, and the setter below ignores null or blank, so nome() never
        // returns null.
        this.nome = nome == null ? "" : nome;
        this.vidas = Math.max(0, vidas);
        this.entrouEm = Math.max(0, entrouEm);
    }

    public UUID uuid() { return uuid; }

    public String nome() { return nome; }

    public DsEstadoMembro estado() { return estado; }

    public int vidas() { return vidas; }

    public DsAjustes ajustes() { return ajustes; }

    public int entrouEm() { return entrouEm; }

    public double jogado() { return jogado; }

    public int derrubadoAte() { return derrubadoAte; }

    public int protegidoAte() { return protegidoAte; }

    public int reconexaoAte() { return reconexaoAte; }

    /**
     * A read-only view: callers see later additions but cannot change the list.
     */
    public List<String> bencaos() { return Collections.unmodifiableList(bencaos); }

    public java.util.Map<String, Integer> dadivas() { return Collections.unmodifiableMap(dadivas); }

    public int pilhas(String dadiva) { return dadivas.getOrDefault(dadiva, 0); }

    public boolean emJogo() { return estado.emJogo(); }

    /** O jogador online — {@code null} se não está. */
    @Nullable
    public ServerPlayer jogador(@Nullable MinecraftServer servidor) {
        return servidor == null ? null : servidor.m_6846_().m_11259_(uuid);
    }

    public int quedas() { return quedas; }

    public boolean desdeInicio() { return desdeInicio; }

    /** Fração do progresso de reviver sobre {@code total}, entre 0 e 1. */
    public float reviverFracao(int total) {
        // A total of zero or less returns 0 instead of dividing. The result is capped at 1, so 30
        // of 20 gives 1.0.
        return total <= 0 ? 0.0F : Math.min(1.0F, (float) reviver / total);
    }

    // ---------------------------------------------------------------------------------- mutadores

    /**
     * Ganha {@code n} vidas, <b>limitado por {@code teto}</b>. Nunca tira vidas de quem já está acima
     * do teto.
     *
     * @return quantas vidas ganhou de fato
     */
    public int ganharVida(int n, int teto) {
        int antes = vidas;
        // Worked example: 2 lives, cap 5, n = 4 gives min(5, 6) = 5, so 3 are gained. With 7 lives
        // and cap 5 the cap rises to 7, so nothing is lost and 0 is returned. Negative n counts as
        // 0.
        vidas = Math.max(vidas, Math.min(Math.max(teto, vidas), vidas + Math.max(0, n)));
        return vidas - antes;
    }

    public void nome(String n) { if (n != null && !n.isBlank()) nome = n; }

    public void estado(DsEstadoMembro e) { if (e != null) estado = e; }

    public void vidas(int v) { vidas = Math.max(0, v); }

    /** Perde 1 vida, sem ficar abaixo de zero. */
    public void perderVida() {
        if (vidas > 0) vidas--;
    }

    public void entrouEm(int indice) { entrouEm = Math.max(0, indice); }

    /**
     * NaN and infinities are dropped so they cannot corrupt the running total.
     */
    public void somarJogado(double v) { if (Double.isFinite(v)) jogado += v; }

    /**
     * Stored as given, with no clamp; -1 marks "not downed".
     */
    public void derrubadoAte(int t) { derrubadoAte = t; }

    public void protegidoAte(int t) { protegidoAte = t; }

    public void reconexaoAte(int t) { reconexaoAte = t; }

    /** Adiciona uma <b>bênção</b>. */
    public void bencao(String id) {
        // Duplicates are kept, one entry per call; null or blank ids are ignored.
        if (id != null && !id.isBlank()) bencaos.add(id);
    }

    /**
     * Soma uma pilha da <b>dádiva</b>, limitada a {@code max} (no mínimo 1).
     *
     * @return as pilhas atuais, ou 0 se o id é vazio
     */
    public int dadiva(String id, int max) {
        if (id == null || id.isBlank()) return 0;
        // The count grows by one per call and never passes max. With max 3 and 3 stacks it stays
        // 3. A max of 0 or below acts as 1, so the first stack always lands.
        int p = Math.min(Math.max(1, max), pilhas(id) + 1);
        dadivas.put(id, p);
        return p;
    }
}
