package com.dragonminez.champions.api.vistalonge;

import com.dragonminez.champions.vistalonge.VistaLonge;
import com.dragonminez.champions.vistalonge.VlRegiao;
import com.dragonminez.champions.vistalonge.VlVista;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ponte do motor de vista longa pro Skript: só uma fachada estática fina por cima de
 * {@link VistaLonge}.
 */
public final class ChampionsVistaLongeApi {

    private ChampionsVistaLongeApi() {
    }

    static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** Acha o jogador online por UUID ou, se não for UUID, por nome. */
    static ServerPlayer jogador(String id) {
        // Null when no server is running, when the id is null, or when no online player matches.
        MinecraftServer s = server();
        if (s == null || id == null) return null;
        // A string that parses as a UUID is only looked up by UUID and is never retried as a name.
        // Anything that does not parse is taken as a name.
        try {
            return s.m_6846_().m_11259_(UUID.fromString(id));
        } catch (IllegalArgumentException notUuid) {
            return s.m_6846_().m_11255_(id);
        }
    }

    public static boolean ligado() {
        return VistaLonge.ligado();
    }

    /** Região por caixa de blocos. Um quadro inválido devolve a mensagem do erro. */
    public static String definir(String nome, String mundo, double x1, double z1, double x2, double z2, int prioridade) {
        try {
            // Only IllegalArgumentException is turned into text. A box rejected by deBlocos or
            // such an exception from definir reaches the script as the message instead of being
            // thrown.
            return VistaLonge.definir(nome, VlRegiao.deBlocos(mundo, x1, z1, x2, z2, prioridade), "skript");
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Região por raio em volta de um ponto. */
    public static String definirRaio(String nome, String mundo, double x, double z, double raio, int prioridade) {
        try {
            return VistaLonge.definir(nome, VlRegiao.deRaio(mundo, x, z, raio, prioridade), "skript");
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Detecta a região em volta do ponto. Devolve a mensagem do erro em vez de soltar uma região
     *  inválida. */
    public static String definirAuto(String nome, String mundo, double x, double z, int raio, int prioridade) {
        try {
            return VistaLonge.detectar(nome, mundo, x, z, raio, prioridade, "skript");
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    public static String alcance(String nome, int alcance) {
        return VistaLonge.alcance(nome, alcance);
    }

    public static String publicoPerto(String nome, int raio) {
        return VistaLonge.publicoPerto(nome, raio);
    }

    public static String publicoLista(String nome) {
        return VistaLonge.publicoLista(nome);
    }

    public static String publicoTag(String nome, String tag) {
        return VistaLonge.publicoTag(nome, tag);
    }

    public static String publicoTodos(String nome) {
        return VistaLonge.publicoTodos(nome);
    }

    /** Acrescenta o jogador online ao público da região. */
    public static String adicionar(String nome, String quem) {
        ServerPlayer p = jogador(quem);
        // An offline or unknown player gets a message with the raw input, and VistaLonge is not
        // called.
        return p == null ? "jogador não está online: " + quem : VistaLonge.jogador(nome, p.m_20148_(), true);
    }

    /** Tira o jogador online do público da região. */
    public static String tirar(String nome, String quem) {
        ServerPlayer p = jogador(quem);
        return p == null ? "jogador não está online: " + quem : VistaLonge.jogador(nome, p.m_20148_(), false);
    }

    /** Prioridade da região. */
    public static String prioridade(String nome, int prioridade) {
        return VistaLonge.prioridade(nome, prioridade);
    }

    public static String ligar(String nome) {
        return VistaLonge.ligar(nome, 0, true);
    }

    public static String ligarPor(String nome, double segundos) {
        // Seconds become milliseconds, floored at 1 so even a zero or negative duration stays
        // distinct from the 0 that ligar passes. For example, 2.5 s gives 2500 and 0.0001 s gives
        // 1.
        return VistaLonge.ligar(nome, Math.max(1L, (long) (segundos * 1000L)), true);
    }

    public static String desligar(String nome) {
        return VistaLonge.desligar(nome);
    }

    public static String apagar(String nome) {
        return VistaLonge.remover(nome);
    }

    /** Recalcula a região. Devolve o resumo. */
    public static String reassar(String nome) {
        return VistaLonge.reassar(nome);
    }

    /** Define o foco x/z da região. Devolve a mensagem do resultado. */
    public static String foco(String nome, double x, double z) {
        return VistaLonge.foco(nome, x, z);
    }

    /** Cena cinemática no jogador, com duração de pelo menos um segundo. Devolve vazio se o jogador
     *  não está online. */
    public static String cena(String quem, String regiao, double x, double y, double z, double segundos) {
        ServerPlayer p = jogador(quem);
        // Unlike adicionar and tirar, an offline player yields an empty string rather than a
        // message.
        if (p == null) return "";
        // The clamp is applied in seconds before converting, so 0.3 s becomes 1000 ms and 2.5 s
        // becomes 2500 ms.
        return VistaLonge.cena(p, "skript", regiao, x, y, z, (long) (Math.max(1.0, segundos) * 1000.0), 50);
    }

    /** Encerra a cena da vista longa do jogador. */
    public static void fimCena(String quem) {
        // An offline or unknown player is passed on as null, and the same holds in progresso.
        VistaLonge.fimCena(jogador(quem), "skript");
    }

    public static boolean ligada(String nome) {
        VlVista v = VistaLonge.vista(nome);
        // A name with no view counts as off.
        return v != null && v.ligada();
    }

    /** Progresso da vista longa do jogador. */
    public static double progresso(String quem) {
        return VistaLonge.progresso(jogador(quem));
    }

    public static String status(String nome) {
        return VistaLonge.status(nome);
    }

    public static String recarregar() {
        String problema = VistaLonge.recarregar();
        // A null result means no problem. The script always gets a string, which is empty on
        // success.
        return problema == null ? "" : problema;
    }
}
