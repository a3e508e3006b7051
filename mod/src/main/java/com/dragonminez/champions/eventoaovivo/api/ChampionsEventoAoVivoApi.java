/*
 * Static facade that exposes the live event's state to other code as plain strings, numbers and
 * booleans. Methods that take a player resolve it through jogador, by UUID or by name, and need
 * that player to be online. Level, votes and group come from the live EvSessao when EvAgenda has
 * one, and otherwise from the saved EvDados of the current server. When there is no server or no
 * matching player, each method returns a default such as "sem servidor", 0, 1, "0,0", false or "".
 */
package com.dragonminez.champions.eventoaovivo.api;

import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.champions.eventoaovivo.servidor.EvDados;
import com.dragonminez.champions.eventoaovivo.servidor.EvParticipante;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.eventoaovivo.servidor.EvSessao;

import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsEventoAoVivoApi {

    private ChampionsEventoAoVivoApi() {}

    /**
     * Callers check the result for null, which they treat as no running server.
     */
    static MinecraftServer servidor() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** Looks a player up by UUID, or by name when the text is not a UUID. */
    static ServerPlayer jogador(String quem) {
        MinecraftServer servidor = servidor();
        if (servidor == null || quem == null) return null;
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, so a value
        // like "Steve" falls through to the lookup by name.
        try {
            return servidor.m_6846_().m_11259_(UUID.fromString(quem));
        } catch (IllegalArgumentException semUuid) {
            return servidor.m_6846_().m_11255_(quem);
        }
    }

    public static String estado() {
        return EvAgenda.estado().name();
    }

    public static double t() {
        return EvAgenda.t();
    }

    public static long t0() {
        return EvConfig.get().t0EpochMs;
    }

    public static String agendar(long t0EpochMs, String fuso) {
        MinecraftServer servidor = servidor();
        return servidor == null ? "sem servidor" : EvAgenda.agendar(servidor, t0EpochMs, fuso);
    }

    public static String cancelar() {
        MinecraftServer servidor = servidor();
        return servidor == null ? "sem servidor" : EvAgenda.cancelar(servidor);
    }

    public static boolean emSessao(String jogador) {
        // True only when the player is online and EvProtecoes.noShow accepts them.
        ServerPlayer p = jogador(jogador);
        return p != null && EvProtecoes.noShow(p);
    }

    public static boolean bloqueado(String jogador) {
        ServerPlayer p = jogador(jogador);
        return p != null && EvProtecoes.protegido(p);
    }

    public static int nivel() {
        EvSessao sessao = EvAgenda.aoVivo();
        // The live session's current level wins over the saved one, and the result is 1 when there
        // is no server at all.
        if (sessao != null) return sessao.M.nivelAgora();
        MinecraftServer servidor = servidor();
        return servidor == null ? 1 : EvDados.de(servidor).nivel;
    }

    public static String voto() {
        EvSessao sessao = EvAgenda.aoVivo();
        // Format is "doces,ossos". For example, 3 and 5 votes give "3,5".
        if (sessao != null) return sessao.M.votoDoces + "," + sessao.M.votoOssos;
        MinecraftServer servidor = servidor();
        return servidor == null ? "0,0" : EvDados.de(servidor).votoDoces + "," + EvDados.de(servidor).votoOssos;
    }

    public static int grupo(String jogador) {
        ServerPlayer p = jogador(jogador);
        EvSessao sessao = EvAgenda.aoVivo();
        // The group comes from the live participant first, then from the saved Ficha, and is 0
        // when neither exists.
        if (p != null && sessao != null) {
            EvParticipante x = sessao.participante(p.m_20148_());
            if (x != null) return x.grupo;
        }
        MinecraftServer servidor = servidor();
        if (servidor == null || p == null) return 0;
        EvDados.Ficha f = EvDados.de(servidor).fichas.get(p.m_20148_());
        return f == null ? 0 : f.grupo;
    }

    public static String destino() {
        EvConfig.Destino d = EvConfig.get().destino;
        // With a destination this gives "dimension x y z". Without a configured destination it
        // gives the word "praca".
        return d == null ? "praca" : d.dimensao + " " + d.x + " " + d.y + " " + d.z;
    }

    public static boolean participou(String jogador) {
        ServerPlayer p = jogador(jogador);
        MinecraftServer servidor = servidor();
        if (p == null || servidor == null) return false;
        EvDados.Ficha f = EvDados.de(servidor).fichas.get(p.m_20148_());
        // The comparison is inclusive: with a configured minimum of 600, a ficha with exactly 600
        // seconds counts as having participated.
        return f != null && f.segundos >= EvConfig.get().recompensa.minimoSegundos;
    }

    public static String titulos(String jogador) {
        ServerPlayer p = jogador(jogador);
        if (p == null) return "";
        ListTag l = p.getPersistentData()
                .m_128469_("DragonMineZEventoAoVivo")
                .m_128437_("Titulos", 8);
        StringBuilder sb = new StringBuilder();
        // The titles are joined with commas and no spaces, so two entries a and b give "a,b", and
        // an empty list gives "".
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(l.m_128778_(i));
        }
        return sb.toString();
    }
}
