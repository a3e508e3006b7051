package com.dragonminez.champions.api.comum;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Acesso compartilhado e tolerante ao servidor autoritativo do processo. */
public final class ApiServidor {
    public static final String FORA_DA_THREAD = "fora_da_thread";
    public static final String OFFLINE = "jogador_offline";
    public static final String INVALIDO = "jogador_invalido";
    public static final String VALOR_INVALIDO = "valor_invalido";

    private ApiServidor() {}

    /** Servidor vinculado à thread autoritativa atual, quando existir. */
    public static MinecraftServer servidor() {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        // A server that fails m_18695_ is treated as absent, so naThread, jogador and uuidDe all
        // report nothing in that case.
        return servidor != null && servidor.m_18695_() ? servidor : null;
    }

    /** Indica se a chamada ocorre na thread do servidor. */
    public static boolean naThread() { return servidor() != null; }

    /** UUID a partir do texto, ou null quando vazio ou inválido. */
    public static UUID uuid(String valor) {
        if (valor == null || valor.isBlank()) return null;
        try { return UUID.fromString(valor.trim()); }
        catch (IllegalArgumentException ignorado) { return null; }
    }

    /** Procura estritamente um jogador online; offline nunca é carregado. */
    public static ServerPlayer jogador(String nome) {
        MinecraftServer servidor = servidor();
        if (servidor == null || nome == null || nome.isBlank()) return null;
        // Text that parses as a UUID is looked up only by UUID; anything else is looked up by its
        // trimmed name.
        UUID uuid = uuid(nome);
        return uuid != null ? servidor.m_6846_().m_11259_(uuid)
                : servidor.m_6846_().m_11255_(nome.trim());
    }

    /** Resolve UUID direto ou o nome entre jogadores já ativos. */
    public static UUID uuidDe(String nome) {
        UUID direto = uuid(nome);
        // A well-formed UUID is returned even when no such player is online; only a name needs an
        // online player to resolve.
        if (direto != null) return direto;
        ServerPlayer jogador = jogador(nome);
        return jogador == null ? null : jogador.m_20148_();
    }

    /** Rótulo de auditoria curto e sem quebras de linha. */
    public static String quem(String nome) {
        if (nome == null || nome.isBlank()) return "API";
        // Tabs and line breaks become spaces before trimming, so the 64-character cut applies to
        // the cleaned text.
        String limpo = nome.replaceAll("[\\r\\n\\t]", " ").trim();
        return limpo.length() > 64 ? limpo.substring(0, 64) : limpo;
    }

    /** Identificador trimado e canonicamente minúsculo. */
    public static String id(String valor) {
        return valor == null ? "" : valor.trim().toLowerCase(Locale.ROOT);
    }

    /** Verdadeiro apenas para valores finitos. */
    public static boolean finito(double valor) { return Double.isFinite(valor); }
}
