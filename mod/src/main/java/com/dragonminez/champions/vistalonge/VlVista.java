package com.dragonminez.champions.vistalonge;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Uma vista de longe: uma região, o público que a recebe e o estado dela.
 */
public final class VlVista {

    /**
     * A quem a vista é enviada.
     */
    public enum Publico {
        PERTO,
        LISTA,
        TAG,
        TODOS;

        /**
         * Lê o nome sem diferenciar maiúsculas; nulo ou desconhecido vira PERTO.
         */
        public static Publico de(String texto) {
            // Null or unknown names fall back to PERTO instead of throwing.
            if (texto == null) return PERTO;
            try {
                return Publico.valueOf(texto.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return PERTO;
            }
        }
    }

    final String id;
    VlRegiao regiao;
    ResourceKey<Level> dimKey;
    Publico publico = Publico.PERTO;
    /**
     * margem em chunks; -1 usa a do config.
     */
    int margem = -1;
    String tag = "";
    /**
     * The reference is final, but the set itself is mutable.
     */
    final Set<UUID> jogadores = new HashSet<>();
    Predicate<ServerPlayer> filtro;
    int prioridade;
    int raio;
    boolean raioAuto;
    String aviso = "";
    boolean ligada;
    long fimMs;
    boolean preassar;
    boolean temporaria;
    /**
     * quem criou a vista
     */
    String origem = "api";
    long ligadaMs;
    int focoX = Integer.MIN_VALUE, focoZ;
    long cursor;
    long cursorFimMs;

    VlVista(String id, VlRegiao regiao) {
        this.id = id;
        this.regiao = regiao;
    }

    public String id() {
        return id;
    }

    public VlRegiao regiao() {
        return regiao;
    }

    public Publico publico() {
        return publico;
    }

    public int prioridade() {
        return prioridade;
    }

    public int raio() {
        return raio;
    }

    public boolean ligada() {
        return ligada;
    }

    public long fimMs() {
        return fimMs;
    }

    public String origem() {
        return origem;
    }

    /**
     * Any negative margin means the config's margemPerto; 0 is a valid explicit margin.
     */
    int margem(VlConfig.Valores config) {
        return margem >= 0 ? margem : config.margemPerto;
    }

    /**
     * Assinatura de id, região e prioridade, barata de comparar.
     */
    String assinatura() {
        // Dimension, audience, radius and the other fields are left out, so changing them does not
        // change this value. Example: id "a", chunks 0,0..3,3, priority 2 gives "a@0,0,3,3p2".
        return id + "@" + regiao.minX() + "," + regiao.minZ() + "," + regiao.maxX() + "," + regiao.maxZ()
                + "p" + prioridade;
    }
}
