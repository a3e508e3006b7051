package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.rede.TorneioChaveS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.champions.torneio.rede.TorneioTransicaoS2C;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dominio.Confronto;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Envia aos clientes a lista de torneios, a chave e o quadro, com limite de
 * frequência por jogador e por torneio.
 */
public final class TorneioSync {

    private TorneioSync() {
    }

    /** Interesse temporário de cada jogador na lista e na chave de um torneio. */
    private static final Map<UUID, Long> INTERESSE_LISTA = new HashMap<>();
    /**
     * One tournament per player. A new pedirChave replaces the old one. Expiry is in
     * OLHANDO_CHAVE_ATE under the same UUID, and the two maps are pruned together.
     */
    private static final Map<UUID, int[]> OLHANDO_CHAVE = new HashMap<>();
    private static final Map<UUID, Long> OLHANDO_CHAVE_ATE = new HashMap<>();

    /** Jogadores que devem receber a lista de novo. */
    private static final Set<UUID> LISTA_PENDENTE = new LinkedHashSet<>();
    /**
     * Time of each player's last list send, used for the one-second limit.
     */
    private static final Map<UUID, Long> ULTIMA_LISTA = new HashMap<>();

    /**
     * Ids of tournaments whose bracket must be resent in the next tique.
     */
    private static final Set<Integer> CHAVE_SUJA = new LinkedHashSet<>();
    private static final Map<Integer, Long> ULTIMA_CHAVE = new HashMap<>();

    /** Quadros e placas registrados, por dimensão. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> QUADROS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Set<BlockPos>> PLACAS = new HashMap<>();

    /** Versão enviada por jogador: varrer de novo sem mudar nada não reenvia. */
    private static final Map<UUID, Integer> QUADRO_ENVIADO = new HashMap<>();
    private static final Map<UUID, Integer> HALL_ENVIADO = new HashMap<>();
    /**
     * A player whose recorded version differs from the current one gets the board again. Bumping
     * the version resends to everyone nearby.
     */
    private static int quadroVersao = 1;
    private static int hallVersao = 1;

    /** O torneio que o quadro mostrava na última varredura; se mudar, a versão do
     *  quadro sobe. */
    private static int quadroTorneioId = Integer.MIN_VALUE;

    private static long proximaVarredura;
    /** Depois de uma mudança, a próxima varredura pode vir já um segundo depois. */
    private static long proximaVarreduraRapida;
    private static boolean varrerLogo;

    // ---- Estado ----------------------------------------------------------

    static void reiniciar() {
        INTERESSE_LISTA.clear();
        OLHANDO_CHAVE.clear();
        OLHANDO_CHAVE_ATE.clear();
        LISTA_PENDENTE.clear();
        ULTIMA_LISTA.clear();
        CHAVE_SUJA.clear();
        ULTIMA_CHAVE.clear();
        QUADRO_ENVIADO.clear();
        HALL_ENVIADO.clear();
        quadroVersao++;
        hallVersao++;
        varrerLogo = true;
    }

    static void parar() {
        reiniciar();
        QUADROS.clear();
        PLACAS.clear();
    }

    /**
     * CHAVE_SUJA and ULTIMA_CHAVE are per tournament and are not touched here.
     */
    static void sair(UUID uuid) {
        INTERESSE_LISTA.remove(uuid);
        OLHANDO_CHAVE.remove(uuid);
        OLHANDO_CHAVE_ATE.remove(uuid);
        LISTA_PENDENTE.remove(uuid);
        ULTIMA_LISTA.remove(uuid);
        QUADRO_ENVIADO.remove(uuid);
        HALL_ENVIADO.remove(uuid);
    }

    // ---- Quadros e placas -----------------------------------------------

    /** Registra a posição de um quadro carregado, ou a remove ao descarregar. */
    static void quadro(ServerLevel nivel, BlockPos pos, boolean carregado) {
        registrar(QUADROS, nivel, pos, carregado);
        // Only loading bumps the version; unloading leaves what players already received.
        if (carregado) {
            quadroVersao++;
            varrerLogo = true;
        }
    }

    /** O hall da fama mudou: as placas são reenviadas a quem está perto. */
    static void hallMudou() {
        hallVersao++;
        varrerLogo = true;
    }

    static void placa(ServerLevel nivel, BlockPos pos, boolean carregada) {
        registrar(PLACAS, nivel, pos, carregada);
        if (carregada) {
            hallVersao++;
            varrerLogo = true;
        }
    }

    private static void registrar(Map<ResourceKey<Level>, Set<BlockPos>> mapa,
                                  ServerLevel nivel, BlockPos pos, boolean sim) {
        if (nivel == null || pos == null) return;
        if (sim) {
            mapa.computeIfAbsent(nivel.m_46472_(), k -> new HashSet<>()).add(pos.m_7949_());
        } else {
            Set<BlockPos> conjunto = mapa.get(nivel.m_46472_());
            if (conjunto != null) {
                conjunto.remove(pos);
                // Empty sets are dropped, so once nothing is registered the isEmpty check in tique
                // skips the sweep.
                if (conjunto.isEmpty()) mapa.remove(nivel.m_46472_());
            }
        }
    }

    public static int quadrosRegistrados() {
        int n = 0;
        for (Set<BlockPos> s : QUADROS.values()) n += s.size();
        return n;
    }

    public static int placasRegistradas() {
        int n = 0;
        for (Set<BlockPos> s : PLACAS.values()) n += s.size();
        return n;
    }

    // ---- Lista -----------------------------------------------------------

    /**
     * A lista mudou: marca para reenvio os inscritos on e quem ainda tem
     * interesse na lista dentro do prazo.
     */
    static void listaMudou(MinecraftServer s, Torneio t, long agora) {
        if (s == null) return;
        for (Inscricao i : t.inscritos) {
            if (i.falso) continue;
            ServerPlayer p = s.m_6846_().m_11259_(i.uuid);
            if (p != null) LISTA_PENDENTE.add(i.uuid);
        }
        Iterator<Map.Entry<UUID, Long>> it = INTERESSE_LISTA.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Expired interest is purged here rather than on a timer.
            if (e.getValue() < agora) {
                it.remove();
                continue;
            }
            LISTA_PENDENTE.add(e.getKey());
        }
        // Only tipo 0 tournaments affect the board version.
        if (t.tipo == 0) {
            quadroVersao++;
            varrerLogo = true;
        }
    }

    /** Marca o jogador para receber a lista no próximo tique. */
    static void listaPara(UUID uuid) {
        LISTA_PENDENTE.add(uuid);
    }

    // ---- Chave -----------------------------------------------------------

    static void chaveMudou(Torneio t) {
        CHAVE_SUJA.add(t.id);
        if (t.tipo == 0) {
            quadroVersao++;
            varrerLogo = true;
        }
    }

    // ---- Pedidos que vêm do cliente -------------------------------------

    /** Registra interesse na lista por um prazo e envia a lista já. */
    static void pedirLista(ServerPlayer p, long agora) {
        INTERESSE_LISTA.put(p.m_20148_(), agora + TorneioServico.geral().listaInteresseSegundos * 1000L);
        enviarLista(p, agora);
    }

    /** Registra que o jogador olha a chave deste torneio, com prazo, e envia a
     *  chave já. */
    static void pedirChave(ServerPlayer p, Torneio t, long agora) {
        OLHANDO_CHAVE.put(p.m_20148_(), new int[]{t.id});
        // The interest window uses the same setting as the list interest.
        OLHANDO_CHAVE_ATE.put(p.m_20148_(), agora + TorneioServico.geral().listaInteresseSegundos * 1000L);
        TorneioRede.paraJogador(new TorneioChaveS2C((byte) 0,
                TorneioVistas.para(TorneioVistas.chave(t, agora), t, p.m_20148_())), p);
    }

    static void enviarLista(ServerPlayer p, long agora) {
        // An explicit send also clears the pending mark and restarts the one-second limit.
        LISTA_PENDENTE.remove(p.m_20148_());
        ULTIMA_LISTA.put(p.m_20148_(), agora);
        TorneioRede.paraJogador(TorneioVistas.lista(p, agora), p);
    }

    // ---- Avanço ----------------------------------------------------------

    /**
     * Envia a transição de rodada, com a chave atualizada e o próximo confronto
     * de cada jogador, a todos os destinatários da chave.
     */
    static void transicao(MinecraftServer s, Torneio t, int deRodada, long agora) {
        // Sent at once, without the two-second limit. Stamping ULTIMA_CHAVE afterwards keeps tique
        // from resending the bracket within two seconds.
        if (s == null || t.chave == null) return;
        ChaveVista base = TorneioVistas.chave(t, agora);
        for (ServerPlayer p : destinatariosChave(s, t, agora)) {
            // No next match is sent as id -1 and call time 0.
            Confronto prox = t.confrontoDe(p.m_20148_());
            TorneioRede.paraJogador(new TorneioTransicaoS2C(deRodada, t.rodadaAtual,
                    TorneioVistas.para(base, t, p.m_20148_()),
                    prox == null ? -1 : prox.id,
                    prox == null ? 0L : prox.chamadaMs), p);
        }
        CHAVE_SUJA.remove(t.id);
        ULTIMA_CHAVE.put(t.id, agora);
        if (t.tipo == 0) {
            quadroVersao++;
            varrerLogo = true;
        }
    }

    /**
     * Para quem vai a chave: os inscritos on e quem pediu a chave deste torneio
     * dentro do prazo. Pedidos vencidos são descartados aqui.
     */
    private static List<ServerPlayer> destinatariosChave(MinecraftServer s, Torneio t, long agora) {
        List<ServerPlayer> lista = new ArrayList<>();
        Set<UUID> vistos = new HashSet<>();
        for (Inscricao i : t.inscritos) {
            if (i.falso) continue;
            ServerPlayer p = s.m_6846_().m_11259_(i.uuid);
            if (p != null && vistos.add(i.uuid)) lista.add(p);
        }
        Iterator<Map.Entry<UUID, int[]>> it = OLHANDO_CHAVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> e = it.next();
            Long ate = OLHANDO_CHAVE_ATE.get(e.getKey());
            if (ate == null || ate < agora) {
                it.remove();
                OLHANDO_CHAVE_ATE.remove(e.getKey());
                continue;
            }
            if (e.getValue()[0] != t.id) continue;
            if (vistos.add(e.getKey())) {
                ServerPlayer p = s.m_6846_().m_11259_(e.getKey());
                if (p != null) lista.add(p);
            }
        }
        return lista;
    }

    // ---- O tique ---------------------------------------------------------

    static void tique(MinecraftServer s, long agora) {
        if (s == null) return;

        // Lista: no máximo um envio por segundo por jogador.
        if (!LISTA_PENDENTE.isEmpty()) {
            // Iterates a copy because enviarLista removes from LISTA_PENDENTE.
            for (UUID uuid : new ArrayList<>(LISTA_PENDENTE)) {
                // A player never sent a list defaults to 0 and passes. Example: last send 10000
                // and now 10600 gives 600, so the player waits.
                if (agora - ULTIMA_LISTA.getOrDefault(uuid, 0L) < 1000L) continue;
                ServerPlayer p = s.m_6846_().m_11259_(uuid);
                // Offline: sai da fila.
                if (p == null) LISTA_PENDENTE.remove(uuid);
                else enviarLista(p, agora);
            }
        }

        // Chave: no máximo um envio a cada dois segundos por torneio.
        if (!CHAVE_SUJA.isEmpty()) {
            for (Integer id : new ArrayList<>(CHAVE_SUJA)) {
                if (agora - ULTIMA_CHAVE.getOrDefault(id, 0L) < 2000L) continue;
                // The dirty mark is cleared and the time stamped even when the tournament or its
                // bracket is gone, so an id is never retried forever.
                CHAVE_SUJA.remove(id);
                ULTIMA_CHAVE.put(id, agora);
                Torneio t = TorneioServico.torneio(id);
                if (t == null || t.chave == null) continue;
                ChaveVista base = TorneioVistas.chave(t, agora);
                for (ServerPlayer p : destinatariosChave(s, t, agora)) {
                    TorneioRede.paraJogador(new TorneioChaveS2C((byte) 0,
                            TorneioVistas.para(base, t, p.m_20148_())), p);
                }
            }
        }

        if (QUADROS.isEmpty() && PLACAS.isEmpty()) return;
        // A sweep runs when the regular interval has passed, or when a change asked for one and at
        // least a second has passed. Example: with quadroVerificacaoSegundos 10 and a sweep at 0,
        // the normal sweep is at 10000 and the fast one at 1000.
        if (agora < proximaVarredura && !(varrerLogo && agora >= proximaVarreduraRapida)) return;
        varrer(s, agora);
    }

    /** Envia o quadro e a lista a quem está dentro do raio de um quadro ou placa
     *  e ainda não tem a versão atual. */
    private static void varrer(MinecraftServer s, long agora) {
        ConfigGeral g = TorneioServico.geral();
        proximaVarredura = agora + g.quadroVerificacaoSegundos * 1000L;
        proximaVarreduraRapida = agora + 1000L;
        varrerLogo = false;

        Torneio q = TorneioServico.torneioDoQuadro();

        int qid = q == null ? -1 : q.id;
        // Changing to no tournament (-1) also bumps the version.
        if (qid != quadroTorneioId) {
            quadroTorneioId = qid;
            quadroVersao++;
        }

        // Squared radius compared with squared distance. Example: 16 blocks gives 256.
        double r2 = (double) g.quadroRaioBlocos * g.quadroRaioBlocos;

        // Built lazily at most once per sweep and shared by every nearby player.
        ChaveVista vista = null;
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> e : QUADROS.entrySet()) {
            ServerLevel nivel = s.m_129880_(e.getKey());
            if (nivel == null) continue;
            for (ServerPlayer p : nivel.m_6907_()) {
                Integer enviada = QUADRO_ENVIADO.get(p.m_20148_());
                if (enviada != null && enviada == quadroVersao) continue;
                if (!perto(p, e.getValue(), r2)) continue;
                if (q != null) {
                    if (vista == null) vista = TorneioVistas.chave(q, agora);
                    TorneioRede.paraJogador(new TorneioChaveS2C((byte) 1, vista), p);
                }
                // Recorded even when there is no board tournament, so the player is not revisited
                // until the version changes.
                QUADRO_ENVIADO.put(p.m_20148_(), quadroVersao);
            }
        }

        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> e : PLACAS.entrySet()) {
            ServerLevel nivel = s.m_129880_(e.getKey());
            if (nivel == null) continue;
            for (ServerPlayer p : nivel.m_6907_()) {
                Integer enviada = HALL_ENVIADO.get(p.m_20148_());
                if (enviada != null && enviada == hallVersao) continue;
                if (!perto(p, e.getValue(), r2)) continue;
                // Respeita o limite de um envio de lista por segundo; senão fica na fila.
                if (agora - ULTIMA_LISTA.getOrDefault(p.m_20148_(), 0L) >= 1000L) enviarLista(p, agora);
                else LISTA_PENDENTE.add(p.m_20148_());
                // Recorded even when the send was deferred to the queue, so the next sweep does
                // not queue the player again.
                HALL_ENVIADO.put(p.m_20148_(), hallVersao);
            }
        }
    }

    /**
     * Measures to each block's centre (+0.5 per axis) and stops at the first point in range.
     */
    private static boolean perto(ServerPlayer p, Set<BlockPos> pontos, double r2) {
        for (BlockPos b : pontos) {
            if (p.m_20275_(b.m_123341_() + 0.5, b.m_123342_() + 0.5, b.m_123343_() + 0.5) <= r2)
                return true;
        }
        return false;
    }
}
