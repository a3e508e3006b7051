package com.dragonminez.champions.regras.servidor;

import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.artefatos.ArtefatosConta;
import com.dragonminez.champions.artefatos.ArtefatosServico;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasVinculos;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

// Vincula jogadores a regras de combate por contexto, aplica essas regras aos
// jogadores online e desfaz o que foi aplicado quando deixam de estar vinculados.
public final class RegrasServico {

    private static final Logger LOG = LogUtils.getLogger();
    static final RegrasVinculos VINCULOS = new RegrasVinculos();

    // Estado que alterámos em cada jogador, guardado só em memória.
    private static final class Sobre {
        boolean linhagemNossa;   // true se fomos nós a suspender a linhagem
    }
    /**
     * Entries are created on the first apply and removed on unbind, on leave and on full clear, so
     * an entry exists only while an apply has run and not yet been undone.
     */
    private static final Map<UUID, Sobre> SOBRE = new ConcurrentHashMap<>();

    // Tempo sem uso após o qual um contexto é desvinculado (4 h).
    static final long EXPIRA_MS = 4 * 60 * 60_000L;

    /**
     * Shared by every step and every player and never reset, so after the first logged failure
     * later failures in this class stay silent.
     */
    private static boolean avisou;

    private RegrasServico() {}

    // ---- consultas ----

    /** Sem ninguém vinculado não há regras a aplicar. */
    public static boolean vazio() {
        return VINCULOS.vazio();
    }

    /** Indica se o jogador tem regras ativas. */
    public static boolean temRegras(UUID jogador) {
        // A null id or an empty binding set answers false without asking VINCULOS.
        if (jogador == null || VINCULOS.vazio()) return false;
        return VINCULOS.regrasDe(jogador) != null;
    }

    /** As regras deste jogador agora; null se não está vinculado. */
    public static RegrasDeCombate regras(UUID jogador) {
        return VINCULOS.vazio() ? null : VINCULOS.regrasDe(jogador);
    }

    /** O contexto a que o jogador está vinculado, ou null. */
    public static String contexto(UUID jogador) {
        return VINCULOS.vazio() ? null : VINCULOS.contextoDe(jogador);
    }

    /** As regras partilhadas por dois jogadores, ou null. */
    public static RegrasDeCombate regrasEmComum(UUID a, UUID b) {
        return VINCULOS.vazio() ? null : VINCULOS.regrasEmComum(a, b);
    }

    public static int ultimatesUsadas(UUID jogador) {
        return VINCULOS.ultimatesUsadas(jogador);
    }

    /** Conta uma ultimate iniciada pelo jogador. */
    static void ultimateComecou(UUID jogador) {
        VINCULOS.contarUltimate(jogador);
    }

    // ---- vincular ----

    public static void vincular(String contexto, Collection<UUID> jogadores, RegrasDeCombate regras) {
        if (!RegrasVinculos.contextoValido(contexto)) {
            LOG.warn("[Regras] vincular ignorado: contexto inválido '{}'", contexto);
            return;
        }
        // Runs before the bind and the apply loop, so any reload happens before aplicar checks
        // forms.
        RegrasFormas.recarregarSeMudou();
        // avisa quando um jogador troca de contexto
        if (jogadores != null) {
            for (UUID j : jogadores) {
                // Null entries are skipped here only for the warning.
                String antes = j == null ? null : VINCULOS.contextoDe(j);
                if (antes != null && !antes.equals(contexto)) {
                    LOG.warn("[Regras] {} estava no contexto '{}' e passou para '{}'", j, antes, contexto);
                }
            }
        }
        RegrasVinculos.Mudanca m = VINCULOS.vincular(contexto, jogadores, regras, System.currentTimeMillis());
        // os que entraram e os que mudaram de regras recebem-nas já
        Set<UUID> aplicar = new LinkedHashSet<>(m.entraram());
        aplicar.addAll(m.mudaram());
        for (UUID j : aplicar) {
            // quem não está online recebe as regras em aoEntrar
            aplicar(online(j));
        }
    }

    // ---- desvincular ----

    public static void desvincular(String contexto) {
        // Each player returned by VINCULOS is undone after the unbind, so these calls see no rules
        // for that player.
        for (UUID j : VINCULOS.desvincular(contexto)) {
            desfazer(j);
        }
    }

    public static void removerJogador(String contexto, UUID jogador) {
        // The player is undone only when the removal reports that they were bound to this context.
        if (!VINCULOS.remover(contexto, jogador)) return;
        desfazer(jogador);
    }

    // ---- rounds ----

    public static void novoRound(String contexto) {
        VINCULOS.novoRound(contexto, System.currentTimeMillis());
    }

    /** Marca o vínculo do jogador como usado agora. */
    public static void tocarJogador(UUID jogador) {
        if (jogador != null && !VINCULOS.vazio()) {
            VINCULOS.tocar(jogador, System.currentTimeMillis());
        }
    }

    // ---- aplicar e desfazer ----
    // Cada passo é isolado: uma falha não impede os restantes.

    /** Aplica as regras do jogador, se as tiver. */
    static void aplicar(ServerPlayer p) {
        if (p == null) return;
        RegrasDeCombate r = regras(p.m_20148_());
        if (r == null) return;

        // Without stats data, flight and forms are skipped; the other steps still run.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        Sobre s = SOBRE.computeIfAbsent(p.m_20148_(), k -> new Sobre());

        // só reativamos a linhagem se fomos nós a suspendê-la
        passo("linhagem", () -> {
            // The player is suspended only when nobody else already suspended them, and the flag
            // records that we did it. This way neither a later apply nor desfazer lifts a
            // suspension set elsewhere.
            if (!r.passivasRaciais() && !s.linhagemNossa && !LinhagemServico.jogadorSuspenso(p)) {
                LinhagemServico.suspenderJogador(p, true);
                s.linhagemNossa = true;
            } else if (r.passivasRaciais() && s.linhagemNossa) {
                LinhagemServico.suspenderJogador(p, false);
                s.linhagemNossa = false;
            }
        });

        passo("artefatos", () -> reaplicarArtefatos(p));
        passo("armas", () -> ArmasEstilosJogador.enviar(p));
        // voo e formas fora da regra são retirados
        if (d != null) {
            passo("voo", () -> RodadaReset.voo(p, d, r, false));
            passo("formas", () -> { if (RodadaReset.formas(p, d, r, false)) StatsEvents.publishCurrentState(p, d); });
        }
        // Fury is zeroed only when the rules forbid it, and desfazer does not restore it.
        if (!r.furia()) {
            passo("furia", () -> FuriaService.zerarParaRegras(p));
        }
    }

    /** Descongela o jogador e repõe o que as regras lhe alteraram. */
    static void desfazer(UUID jogador) {
        if (jogador == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The player is unfrozen even when offline; the server passed may be null.
        RegrasCongelamento.congelar(server, jogador, false);
        // The entry is dropped before the online check. For an offline player the flag is lost,
        // and the lineage is not reactivated here.
        Sobre s = SOBRE.remove(jogador);
        ServerPlayer p = online(jogador);
        if (p == null) return;

        if (s != null && s.linhagemNossa) {
            passo("linhagem", () -> LinhagemServico.suspenderJogador(p, false));
        }
        passo("artefatos", () -> reaplicarArtefatos(p));
        passo("armas", () -> ArmasEstilosJogador.enviar(p));
    }

    private static void reaplicarArtefatos(ServerPlayer p) {
        ArtefatosServico.aplicar(p, ArtefatosConta.ler(p));
    }

    // ---- entrada e saída ----

    /** Aplica as regras a um jogador vinculado que entra no servidor. */
    static void aoEntrar(ServerPlayer p) {
        if (p == null) return;
        if (temRegras(p.m_20148_())) {
            // Drops any leftover entry, so aplicar starts with linhagemNossa false.
            SOBRE.remove(p.m_20148_());
            aplicar(p);
        }
    }

    static void aoSair(UUID jogador) {
        // Only the in-memory state is cleared. The binding stays, so aoEntrar applies the rules
        // again on return.
        SOBRE.remove(jogador);
    }

    /** Desvincula os contextos sem uso há mais de EXPIRA_MS. */
    static void expirar() {
        for (String c : VINCULOS.expirados(System.currentTimeMillis(), EXPIRA_MS)) {
            LOG.warn("[Regras] contexto '{}' sem uso há mais de 4 h: desvinculado (vínculo esquecido por quem o criou?)", c);
            desvincular(c);
        }
    }

    /** Desfaz todos os vínculos e limpa o estado guardado. */
    static void limpar() {
        for (UUID j : VINCULOS.limpar()) {
            desfazer(j);
        }
        // Also clears entries for players that the unbind did not return.
        SOBRE.clear();
        RegrasCongelamento.limpar();
    }

    static ServerPlayer online(UUID jogador) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || jogador == null ? null : server.m_6846_().m_11259_(jogador);
    }

    // Corre um passo isolado; só a primeira falha é registada.
    private static void passo(String nome, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            if (!avisou) {
                avisou = true;
                LOG.warn("[Regras] sobreposição '{}' falhou: {}", nome, e.toString());
            }
        }
    }
}
