/*
 * Exposes the ranked mode to other server code as static calls that forward to the ranked
 * services. Status flags go to RanqServico, live-match and spectator control go to RanqAssistir,
 * and the reward callback goes to RanqPremios. Queue, match, account, season and admin calls go to
 * RanqApiPonte, and most of them first check ApiServidor.naThread(). When that check fails they
 * return a neutral value such as "", 0, -1 or an empty list, or the code "fora_da_thread". Player
 * arguments are resolved through ApiServidor to a UUID or an online ServerPlayer. Queue names map
 * to 0 or 1 through fila(), and actions report their outcome as short string codes.
 */
package com.dragonminez.champions.api.ranqueada;

import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.ranqueada.servidor.RanqApiPonte;
import com.dragonminez.champions.ranqueada.servidor.RanqAssistir;
import com.dragonminez.champions.ranqueada.servidor.RanqPremios;
import com.dragonminez.champions.ranqueada.servidor.RanqServico;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsRanqueadaApi {

    public static final int SEM_LIMITE = -1;

    public static final int FORA_DO_AR = -2;

    private ChampionsRanqueadaApi() {}

    /**
     * Hands the callback to RanqPremios and returns whatever its configurar reports; clear() uses
     * the same path with null.
     */
    public static boolean configure(Callback callback) {
        return RanqPremios.configurar(callback);
    }

    public static boolean clear() {
        return RanqPremios.configurar(null);
    }

    public static boolean configured() {
        return RanqPremios.configurado();
    }

    public static boolean ativa() {
        return RanqServico.ativa();
    }

    public static boolean emLuta(UUID uuid) {
        return RanqServico.emLuta(uuid);
    }

    public static boolean semEnsinamentos(UUID uuid) {
        return RanqServico.semEnsinamentos(uuid);
    }

    public static boolean travado(UUID uuid) {
        return RanqServico.travado(uuid);
    }

    public static boolean etiquetaDiaria(UUID uuid) {
        return RanqServico.etiquetaDiaria(uuid);
    }

    public static String elo(String jogador, String fila) {
        return RanqServico.eloTexto(jogador, fila);
    }

    public static String pdl(String jogador, String fila) {
        return RanqServico.pdlTexto(jogador, fila);
    }

    public static String posicao(String jogador, String fila) {
        return RanqServico.posicaoTexto(jogador, fila);
    }

    /**
     * Read-only snapshot of one fighter in a live match, carried inside the side lists of
     * LutaAoVivo.
     */
    public record LutadorAoVivo(UUID uuid, String nome, String elo, int pdl, int sequencia, boolean prova) {}

    /**
     * One live match as returned by aoVivo(): its number and queue, both sides, round and series
     * score, phase byte, spectator counts and the millisecond timing fields.
     */
    public record LutaAoVivo(long numero, String fila, String formato,
                             List<LutadorAoVivo> ladoA, List<LutadorAoVivo> ladoB,
                             int round, int melhorDe, int placarA, int placarB, byte fase,
                             long fimRoundMs, int espectadores, int maxEspectadores,
                             long inicioMs, UUID partidaId) {}

    public static List<LutaAoVivo> aoVivo() {
        return RanqAssistir.aoVivoApi();
    }

    public static long versaoAoVivo() {
        return RanqAssistir.versao();
    }

    public static long assistindo(UUID uuid) {
        return RanqAssistir.luta(uuid);
    }

    public static boolean assistir(ServerPlayer player, String alvo) {
        // A null player is rejected before anything else, and spectating is refused while ranked
        // is inactive, so RanqAssistir is only reached when both checks pass.
        return player != null && RanqServico.ativa() && RanqAssistir.assistir(player, alvo);
    }

    public static boolean sairAssistir(ServerPlayer player) {
        return player != null && RanqAssistir.sair(player, true);
    }

    public static int limitePlateia() {
        return RanqAssistir.limiteGlobal();
    }

    public static int limitePlateia(long luta) {
        // Per-match variant, keyed by the same long match number that assistindo() returns.
        return RanqAssistir.limiteDaLuta(luta);
    }

    public static boolean definirLimitePlateia(int limite) {
        // Every plateia change made through this class passes the literal "API" as its last
        // argument.
        return RanqAssistir.definirLimite(limite, "API");
    }

    public static boolean definirLimitePlateia(long luta, int limite) {
        return RanqAssistir.definirLimite(luta, limite, "API");
    }

    public static void limparLimitePlateia() {
        RanqAssistir.limparLimite("API");
    }

    public static boolean limparLimitePlateia(long luta) {
        return RanqAssistir.limparLimite(luta, "API");
    }

    public static boolean acimaDoTetoTorneio() {
        return RanqAssistir.acima();
    }

    public static void definirAcimaDoTetoTorneio(boolean acima) {
        RanqAssistir.definirAcima(acima, "API");
    }

    public static String plateiaResumo() {
        return RanqAssistir.resumoLimite();
    }

    public static int versaoApi() {
        // Fixed number, 2, that callers can read to tell which set of calls this class offers.
        return 2;
    }

    public static String estadoFila(String jogador) {
        // Off-thread calls return "" without resolving the player, and so does a name that gives
        // no UUID.
        if (!ApiServidor.naThread()) {
            return "";
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        return uuid == null ? "" : RanqApiPonte.filaDe(uuid);
    }

    public static int tamanhoFila(String fila) {
        Integer id = fila(fila);
        // -1 covers both an unknown queue name and an off-thread call. For example "duo" fails
        // fila() and returns -1 before the thread is checked.
        return id == null || !ApiServidor.naThread() ? -1 : RanqApiPonte.tamanhoFila(id);
    }

    public static int cartoes() {
        return ApiServidor.naThread() ? RanqApiPonte.cartoes() : 0;
    }

    public static long partidaDe(String jogador) {
        if (!ApiServidor.naThread()) {
            return 0L;
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        return uuid == null ? 0L : RanqApiPonte.partidaDe(uuid);
    }

    public static List<Long> partidasNoAr() {
        return ApiServidor.naThread() ? RanqApiPonte.partidasNoAr() : List.of();
    }

    public static String partidaJson(long id) {
        // Ids of zero or below return "" without a lookup.
        return id <= 0L || !ApiServidor.naThread() ? "" : RanqApiPonte.partidaJson(id);
    }

    public static String contaJson(String jogador) {
        if (!ApiServidor.naThread()) {
            return "";
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        // Account data is looked up by the UUID's string form, not by the name passed in.
        return uuid == null ? "" : RanqApiPonte.contaJson(uuid.toString());
    }

    public static int temporada() {
        return ApiServidor.naThread() ? RanqApiPonte.temporada() : 0;
    }

    public static String temporadaFim() {
        return ApiServidor.naThread() ? RanqApiPonte.temporadaFim() : "";
    }

    public static String entrarFila(String jogador, String fila) {
        // The queue is validated before the thread and the player, so a bad queue name gives
        // "fila_invalida" even off-thread. Joining also needs the player to be online.
        Integer id = fila(fila);
        if (id == null) {
            return "fila_invalida";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        ServerPlayer player = ApiServidor.jogador(jogador);
        if (player == null) {
            return "jogador_offline";
        }
        return RanqApiPonte.entrar(player, id);
    }

    public static String sairFila(String jogador) {
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        ServerPlayer player = ApiServidor.jogador(jogador);
        return player == null ? "jogador_offline" : RanqApiPonte.sair(player);
    }

    public static String tirarDaFila(String jogador, String admin) {
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        // Needs only a UUID, so an offline player can still be removed; the admin string goes
        // through ApiServidor.quem first.
        return uuid == null ? "jogador_invalido" : RanqApiPonte.tirar(uuid, ApiServidor.quem(admin));
    }

    public static String anularPartida(long id, String admin) {
        if (id <= 0L) {
            return "valor_invalido";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        return RanqApiPonte.anularRetroativa(id, ApiServidor.quem(admin));
    }

    public static String encerrarPartida(long id, String admin) {
        if (id <= 0L) {
            return "valor_invalido";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        return RanqApiPonte.encerrar(id, ApiServidor.quem(admin));
    }

    public static String encerrarPartidaComVencedor(long id, int vencedor, String admin) {
        // Only 1 or 2 are accepted as the winner. For example vencedor 0, or id 0, returns
        // "valor_invalido" before the thread check.
        if (id <= 0L || vencedor != 1 && vencedor != 2) {
            return "valor_invalido";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        return RanqApiPonte.encerrarComVencedor(id, vencedor, ApiServidor.quem(admin));
    }

    public static String ajustar(String jogador, String fila, String comando, String admin) {
        Integer id = fila(fila);
        if (id == null) {
            return "fila_invalida";
        }
        // After trimming, accepts either a signed number of up to six digits, such as "+25" or
        // "-300", or a 2 to 24 character word of letters or underscores. That word may be followed
        // by ":" and one or two digits and then by whitespace and up to six digits, such as
        // "bonus:2 40".
        if (comando == null || !comando.trim().matches("[+-][0-9]{1,6}|[a-zA-Z_]{2,24}(:[0-9]{1,2})?(\\s+[0-9]{1,6})?")) {
            return "alvo_invalido";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        if (uuid == null) {
            return "jogador_invalido";
        }
        // A profile name is passed only when the player is online; offline players send null, and
        // the adjustment runs by UUID.
        ServerPlayer vivo = ApiServidor.jogador(uuid.toString());
        try {
            return RanqApiPonte.ajustar(uuid, vivo == null ? null : vivo.m_36316_().getName(), id, comando.trim(), ApiServidor.quem(admin));
        } catch (RuntimeException e) {
            return "erro: " + e.getClass().getSimpleName();
        }
    }

    public static String liberarPortao(String jogador, boolean zerar, String admin) {
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        UUID uuid = ApiServidor.uuidDe(jogador);
        if (uuid == null) {
            return "jogador_invalido";
        }
        ServerPlayer vivo = ApiServidor.jogador(uuid.toString());
        return RanqApiPonte.liberar(uuid, vivo == null ? null : vivo.m_36316_().getName(), zerar, ApiServidor.quem(admin));
    }

    public static String corteCelestial(String admin) {
        return ApiServidor.naThread() ? RanqApiPonte.corte(ApiServidor.quem(admin)) : "fora_da_thread";
    }

    public static String encerrarTemporada(String confirmar, String admin) {
        // Needs the exact, case-sensitive word "confirmar"; null or any other text gives
        // "sem_confirmar" before the thread is checked.
        if (!"confirmar".equals(confirmar)) {
            return "sem_confirmar";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        return RanqApiPonte.encerrarTemporada(ApiServidor.quem(admin));
    }

    public static String recarregar(String admin) {
        return ApiServidor.naThread() ? RanqApiPonte.recarregar(ApiServidor.quem(admin)) : "fora_da_thread";
    }

    public static int historicoPartidas() {
        // Unlike the setter below, this read is not guarded by naThread().
        return RanqApiPonte.historicoPartidas();
    }

    public static String definirHistoricoPartidas(int quantidade) {
        // Range is 50 to 5000 inclusive, so 49 is rejected and 5000 is stored; success is reported
        // as an empty string.
        if (quantidade < 50 || quantidade > 5000) {
            return "valor_invalido";
        }
        if (!ApiServidor.naThread()) {
            return "fora_da_thread";
        }
        RanqApiPonte.definirHistoricoPartidas(quantidade);
        return "";
    }

    private static Integer fila(String fila) {
        // The name is first normalised by ApiServidor.id, then "solo" maps to 0 and "times" maps
        // to 1. Anything else gives null, which callers turn into "fila_invalida" or -1.
        String nome = ApiServidor.id(fila);
        return nome.equals("solo") ? Integer.valueOf(0) : nome.equals("times") ? Integer.valueOf(1) : null;
    }

    /**
     * Implemented by an economy provider and handed to configure(). Every argument and result is a
     * String, including the player UUID and the amount.
     */
    public interface Callback {

        String saldo(String uuid);

        String pagar(String uuid, String carteira, String quantia, String motivo);

        String debitar(String uuid, String carteira, String quantia, String motivo);
    }
}
