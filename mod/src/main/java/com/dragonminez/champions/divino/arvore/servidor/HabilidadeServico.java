/*
 * Handles a player's request to use a tree ability from a direction slot, running its checks in a
 * fixed order: a per-player rate limit, the tree rules in ArvoreRegras, the PonteCajado slot
 * check, then the cooldown. Only then does the node's mechanic or EsbocoHabilidade run. Each
 * refusal returns its reason string and, except for the rate limit, may show the player a
 * throttled localized message. Per-player state lives in three concurrent maps keyed by UUID or
 * uuid|node, which esquecer clears for one player and esquecerTudo for all players.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.MecanicaNo;
import com.dragonminez.champions.divino.arvore.NoDivino;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Uso das habilidades da árvore pelo servidor: confere ritmo, regras, recarga e mecânica, e
 * devolve {@code ""} ou o motivo da recusa.
 */
public final class HabilidadeServico {

    /** Usos aceitos por segundo. */
    public static final int MAX_POR_S = 5;

    /** Intervalo mínimo entre avisos de recusa ao mesmo jogador. */
    public static final long MSG_INTERVALO_MS = 800L;

    private HabilidadeServico() {
    }

    /** Janela deslizante de 1 segundo sobre as últimas 16 marcas. */
    static final class Ritmo {
        /**
         * Ring buffer of accepted call times: cabeca is the next slot to write and total counts
         * filled slots, up to 16.
         */
        private final long[] marcas = new long[16];
        private int cabeca;
        private int total;

        boolean aceitar(long agora, int limite) {
            // limite is clamped to 1..16, because the buffer can only look back 16 marks.
            int cap = Math.max(1, Math.min(marcas.length, limite));
            int recentes = 0;
            // Walks back from the newest mark, and the first mark 1000 ms or older ends the count.
            // With limite 5 and marks at 0, 100, 200, 300 and 400, a call at 500 sees 5 recent
            // marks and is refused. A call at 1050 sees 4 and is accepted.
            for (int i = 0; i < total; i++) {
                if (agora - marcas[(cabeca - 1 - i + marcas.length) % marcas.length] < 1000L) {
                    recentes++;
                } else {
                    break; // as marcas descem no tempo: acabou a janela
                }
            }
            if (recentes >= cap) {
                return false;
            }
            // Only accepted calls are stored, so refused spam does not keep the window full.
            marcas[cabeca] = agora;
            cabeca = (cabeca + 1) % marcas.length;
            total = Math.min(marcas.length, total + 1);
            return true;
        }
    }

    private static final Map<UUID, Ritmo> RITMO = new ConcurrentHashMap<>();
    // chave "uuid|no": fim da recarga dos nós sem mecânica própria.
    private static final Map<String, Long> RECARGA = new ConcurrentHashMap<>();
    /**
     * Time of the last refusal message shown to each player, for the 800 ms throttle.
     */
    private static final Map<UUID, Long> ULTIMA_MSG = new ConcurrentHashMap<>();

    public static void receber(ServerPlayer jogador, int acao, int dx, int dy, int sequencia, long agora) {
        if (jogador == null || acao != 1 || !ArvoreDivinaServico.ligada()) {
            return;
        }
        try {
            // Exceptions are logged with the player's name instead of escaping to the caller.
            usar(jogador, dx, dy, agora);
        } catch (RuntimeException | LinkageError falha) {
            ArvoreDivinaServico.log("Habilidade de " + jogador.m_36316_().getName() + ": " + falha);
        }
    }

    public static String usar(ServerPlayer jogador, int dx, int dy, long agora) {
        UUID uuid = jogador.m_20148_();
        // The rate limit runs before any state is read, and its refusal is silent.
        if (!RITMO.computeIfAbsent(uuid, u -> new Ritmo()).aceitar(agora, MAX_POR_S)) {
            return "ritmo";
        }
        ArvoreConfig arvore = ArvoreConfig.servidor();
        ArvoreEstado estado = ArvoreArmazem.ler(jogador);
        RacaDivina raca = ArvoreDivinaServico.raca(jogador);
        // dx and dy pick the slot; conferirUso then resolves the node in it and checks the rules,
        // given whether the player is in a demonstration room and in PvP.
        int vaga = ArvoreRegras.vagaPelaDirecao(dx, dy);
        boolean pvp = ArvoreDivinaServico.emPvp(jogador);
        ArvoreRegras.Uso uso = ArvoreRegras.conferirUso(estado, arvore, raca, vaga,
                ArvoreDivinaServico.formaII(jogador), DemonstracaoServico.naSala(uuid), pvp);
        if (!uso.motivo().isEmpty()) {
            recusa(jogador, uso.motivo(), 0L, agora);
            return uso.motivo();
        }
        NoDivino no = uso.no();
        if (!PonteCajado.habilidadeLiberada(uuid, vaga)) {
            recusa(jogador, "prato_unico", 0L, agora);
            return "prato_unico";
        }
        MecanicaNo mecanica = ArvoreCatalogo.mecanica(no);
        long restante;
        try {
            // A node's own mechanic reports its cooldown; otherwise the time left comes from
            // RECARGA. A failing cooldown query counts as no cooldown.
            restante = mecanica != null ? Math.max(0, mecanica.recargaMs(jogador)) : recargaRestante(uuid, no.id(), agora);
        } catch (RuntimeException | LinkageError falha) {
            restante = 0L;
        }
        if (restante > 0) {
            recusa(jogador, "recarga", restante, agora);
            return "recarga";
        }

        String falha;
        try {
            // Nodes without a mechanic fall back to EsbocoHabilidade; a mechanic that throws
            // becomes erro and is logged.
            falha = mecanica != null ? mecanica.usar(jogador, vaga, dy) : EsbocoHabilidade.usar(jogador, no, vaga);
        } catch (RuntimeException | LinkageError erro) {
            ArvoreDivinaServico.log("mecânica de " + no.id() + " falhou: " + erro);
            falha = "erro";
        }
        // Resposta nula da mecânica conta como sucesso.
        if (falha == null) {
            falha = "";
        }
        if (!falha.isEmpty()) {
            recusa(jogador, falha, 0L, agora);
            return falha;
        }
        if (mecanica == null) { // sem mecânica própria, a recarga é contada aqui
            // The cooldown starts only after a successful use: recargaS is read from the config
            // for the PvP or normal case, with a default of 12.0, so 12.0 gives agora + 12000.
            RECARGA.put(uuid + "|" + no.id(),
                    agora + Math.round(arvore.numero(no, "recargaS", pvp, 12.0) * 1000.0));
        }
        PonteCajado.sinal(jogador, no.id());
        // The event is only emitted when something listens for it.
        if (Avisos.ouvindo("arvore.habilidade.usada")) {
            Avisos.emitir("arvore.habilidade.usada", uuid.toString(), jogador.m_36316_().getName(),
                    "no", no.id(), "vaga", vaga);
        }
        return "";
    }

    static long recargaRestante(UUID uuid, String no, long agora) {
        Long ate = RECARGA.get(uuid + "|" + no);
        // Zero when no cooldown was recorded or it has already passed.
        return ate == null ? 0L : Math.max(0L, ate - agora);
    }

    private static void recusa(ServerPlayer jogador, String motivo, long recargaMs, long agora) {
        // Excesso de ritmo não gera aviso.
        if ("ritmo".equals(motivo)) {
            return;
        }
        Long ultima = ULTIMA_MSG.get(jogador.m_20148_());
        // Refusal messages are throttled to one per 800 ms per player; the timestamp is only
        // updated when a message is actually sent.
        if (ultima != null && agora - ultima < MSG_INTERVALO_MS) {
            return;
        }
        ULTIMA_MSG.put(jogador.m_20148_(), agora);
        String lingua = ArvoreTextos.lingua(jogador);
        // The remaining ms are rounded up to whole seconds: 1 ms and 1000 ms show 1, and 1001 ms
        // shows 2.
        jogador.m_5661_(Component.m_237113_(recargaMs > 0
                ? ArvoreTextos.t(lingua, "arvore.habilidade.recarga", (recargaMs + 999L) / 1000L)
                : ArvoreTextos.motivo(lingua, motivo)), true);
    }

    public static void esquecer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        RITMO.remove(uuid);
        ULTIMA_MSG.remove(uuid);
        // Cooldown keys are uuid|node, so this prefix removes every node's cooldown for this
        // player.
        String prefixo = uuid + "|";
        RECARGA.keySet().removeIf(chave -> chave.startsWith(prefixo));
    }

    public static void esquecerTudo() {
        RITMO.clear();
        RECARGA.clear();
        ULTIMA_MSG.clear();
    }
}
