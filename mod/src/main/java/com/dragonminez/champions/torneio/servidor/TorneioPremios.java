/*
 * Pays out tournament prizes and keeps a queue of prizes that could not be delivered yet. entregar
 * walks each entrant's placement and participation prizes. It grants titles through the titles
 * API, runs other prizes at once for players who are online and queues the rest in PENDENTES.
 * carregar restores that queue from TorneioArquivos, and salvar writes it back after each change.
 * On login, aoEntrar schedules a delayed delivery; tique later hands it to entregarPendentes if
 * the player is still online. executar builds and runs the console command and returns false
 * whenever the prize must stay queued.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dados.TorneioArquivos;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.PremioPendente;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Prêmios de torneio: entrega imediata a quem está on, fila de pendentes para
 * os demais.
 */
public final class TorneioPremios {

    private TorneioPremios() {
    }

    /**
     * Queue of undelivered prizes, in insertion order. Any change is followed by salvar, so the
     * file on disk mirrors this list.
     */
    private static final List<PremioPendente> PENDENTES = new ArrayList<>();
    /** Entregas agendadas para alguns segundos depois do login. */
    private static final Map<UUID, Long> ENTREGAR_EM = new HashMap<>();
    /**
     * Keys of warnings already logged, so each missing template or command root is warned about
     * only once until carregar clears the set.
     */
    private static final Set<String> AVISADOS = new HashSet<>();
    private static TorneioArquivos arquivos;

    /**
     * Replaces the in-memory queue with the stored one. It must run before any delivery, or salvar
     * has no file to write to.
     */
    static void carregar(TorneioArquivos dados) {
        arquivos = dados;
        PENDENTES.clear();
        PENDENTES.addAll(dados.lerPendentes());
        // Fila restaurada de backup: prêmios de comando saem da fila e ficam
        // registrados como não pagos.
        if (dados.pendentesVoltaramDoBackup() && PENDENTES.removeIf(p -> {
            if (p.premio().tipo() != Premio.Tipo.COMANDO) return false;
            ArquivoSeguro.registrarNaoPago("torneio-premio",
                    p.chave() + " de " + p.nome() + ": " + p.premio().valor());
            return true;
        })) {
            // removeIf returns true only when at least one command prize was dropped, so the file
            // is rewritten only when the queue actually shrank.
            salvar();
        }
        ENTREGAR_EM.clear();
        AVISADOS.clear();
    }

    static void parar() {
        PENDENTES.clear();
        ENTREGAR_EM.clear();
        // With arquivos null, salvar does nothing until carregar runs again.
        arquivos = null;
    }

    public static int pendentes() {
        return PENDENTES.size();
    }

    public static int pendentesDe(UUID uuid) {
        int n = 0;
        // Linear scan of the whole queue, counting entries for this player.
        for (PremioPendente p : PENDENTES) if (p.uuid().equals(uuid)) n++;
        return n;
    }

    // ---- Entrega ---------------------------------------------------------

    /**
     * Distribui os prêmios do torneio a cada inscrito, uma única vez. Quem
     * estiver on recebe na hora; o resto fica pendente para {@link #entregarPendentes}.
     */
    static void entregar(Torneio t, MinecraftServer s, long agora) {
        if (t.premiosEntregues) return;
        // The flag is set before anything is paid, so a repeated call for the same tournament
        // returns at once and pays nothing twice.
        t.premiosEntregues = true;

        boolean mudou = false;
        // Total de prêmios do torneio, só para o registro final.
        int premios = 0;

        for (Inscricao i : t.inscritos) {
            // Entries flagged falso receive no prizes at all.
            if (i.falso) continue;
            // Funde as posições: a colocação também ganha a recompensa de participação.
            List<String> posicoes = new ArrayList<>(2);
            // With colocacao "1" the player is paid for both "1" and "participacao". An empty
            // colocacao yields participation only.
            if (!i.colocacao.isEmpty()) posicoes.add(i.colocacao);
            posicoes.add("participacao");

            // With no server or an offline player, p stays null, so every non-title prize goes to
            // the queue.
            ServerPlayer p = s == null ? null : s.m_6846_().m_11259_(i.uuid);
            int entregues = 0;
            int guardados = 0;
            for (String pos : posicoes) {
                List<Premio> lista = t.premios.de(pos);
                for (int n = 0; n < lista.size(); n++) {
                    Premio pr = lista.get(n);
                    // Titles and prizes marked unpaid are counted too, so the log line at the end
                    // appears whenever any prize was configured.
                    premios++;
                    // Chave por torneio, posição, jogador e índice do prêmio.
                    String chave = PremioPendente.chave(t.id, pos, i.uuid, n);

                    // Titles are never queued: a failed grant is only logged, and the prize is not
                    // retried.
                    if (pr.tipo() == Premio.Tipo.TITULO) {
                        if (!ChampionsTitulosApi.conceder(i.uuid, i.nome, pr.valor(), t.nome)) {
                            LogUtils.getLogger().warn(
                                    "[Torneios] #{}: o título '{}' não existe no catálogo; não dado a {}",
                                    t.id, pr.valor(), i.nome);
                        }
                        continue;
                    }

                    // Torneio travado: o comando não roda e fica registrado como não pago.
                    if (pr.tipo() == Premio.Tipo.COMANDO && arquivos != null && arquivos.torneioTravado(t.id)) {
                        ArquivoSeguro.registrarNaoPago("torneio-premio", chave + " de " + i.nome + ": " + pr.valor());
                        continue;
                    }

                    // The key uses index n in the position's list, so two identical prizes in the
                    // same list still get distinct keys.
                    PremioPendente pp = new PremioPendente(chave, i.uuid, i.nome, pr,
                            t.id, pos, agora);
                    if (p != null && executar(s, pp, p)) {
                        entregues++;
                    } else {
                        PENDENTES.add(pp);
                        guardados++;
                        mudou = true;
                    }
                }
            }
            if (p != null && entregues > 0) {
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.premios", t.nome));
            }
            if (p != null && guardados > 0) {
                TorneioTextos.para(p, Component.m_237115_("torneio.aviso.premios_pendentes"));
            }
        }

        // The queue is saved once per call, not once per queued prize.
        if (mudou) salvar();

        if (premios > 0) t.registrar(agora, "prêmios entregues; pendentes agora: " + PENDENTES.size());
    }

    /** Ao logar, agenda a entrega dos prêmios pendentes. */
    static void aoEntrar(ServerPlayer p, long agora) {
        // Nothing is scheduled if the player has no pending prize. A new login overwrites any
        // earlier deadline; with entregaAposLoginSegundos 5 and agora 1000, delivery is due at
        // 6000.
        if (pendentesDe(p.m_20148_()) == 0) return;
        ENTREGAR_EM.put(p.m_20148_(), agora + TorneioServico.geral().entregaAposLoginSegundos * 1000L);
    }

    /** Tique: executa as entregas cujo prazo passou, se o jogador continua on. */
    static void tique(MinecraftServer s, long agora) {
        if (ENTREGAR_EM.isEmpty() || s == null) return;
        Iterator<Map.Entry<UUID, Long>> it = ENTREGAR_EM.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Entries not yet due stay in the map. A due entry is removed even if the player has
            // left, and the next login schedules it again.
            if (agora < e.getValue()) continue;
            it.remove();
            ServerPlayer p = s.m_6846_().m_11259_(e.getKey());
            if (p != null) entregarPendentes(s, p);
        }
    }

    /**
     * Runs every queued prize of this player and removes only those that executar ran. Failed
     * prizes stay queued for the next login or call. It saves and notifies only when n > 0, and
     * returns n.
     */
    public static int entregarPendentes(MinecraftServer s, ServerPlayer p) {
        int n = 0;
        Iterator<PremioPendente> it = PENDENTES.iterator();
        while (it.hasNext()) {
            PremioPendente pp = it.next();
            if (!pp.uuid().equals(p.m_20148_())) continue;
            if (executar(s, pp, p)) { it.remove(); n++; }
        }
        if (n > 0) {
            salvar();
            TorneioTextos.para(p, Component.m_237110_("torneio.aviso.premios_entregues", n));
        }
        return n;
    }

    /** Substitui placeholders e roda o comando. Retorna true só se ele rodou. */
    static boolean executar(MinecraftServer s, PremioPendente pp, ServerPlayer p) {
        // Jogador desconectado não recebe.
        if (s == null || p == null || p.m_9232_()) return false;
        ConfigGeral g = TorneioServico.geral();
        Premio pr = pp.premio();
        // A command prize is its own template; every other type takes its template from the
        // general config, keyed by type id.
        String modelo = pr.tipo() == Premio.Tipo.COMANDO
                ? pr.valor() : g.comandoPremio(pr.tipo().id());
        if (modelo == null || modelo.isBlank()) {
            avisarUmaVez("sem:" + pr.tipo().id(),
                    "geral.json não tem comando para prêmios do tipo '" + pr.tipo().id() + "'");
            return false;
        }

        String cmd = modelo
                .replace("{player}", p.m_36316_().getName())
                .replace("{uuid}", pp.uuid().toString())
                .replace("{quantidade}", String.valueOf(pr.quantidade()))
                .replace("{chave}", pp.chave())
                .replace("{torneio}", String.valueOf(pp.torneioId()))
                .replace("{posicao}", pp.posicao());
        // {valor} is replaced only for non-command types; in a command prize the text stays as
        // written.
        if (pr.tipo() != Premio.Tipo.COMANDO) cmd = cmd.replace("{valor}", pr.valor());
        // The leading slash is removed so that the first word matches the name of a root node in
        // the command tree.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);

        // Comando inexistente: o prêmio fica pendente.
        String raiz = cmd.split(" ", 2)[0];
        // Only the first word is checked against the command tree, so an unknown root returns
        // false and the prize stays queued.
        if (s.m_129892_().m_82094_().getRoot().getChild(raiz) == null) {
            avisarUmaVez("raiz:" + raiz, "o comando '" + raiz
                            + "' não existe (o 77_champions_torneios.sk está carregado?); prêmios ficam pendentes");
            return false;
        }
        try {
            // true here only means that dispatching did not throw a RuntimeException; a thrown
            // failure returns false, and the prize stays queued.
            s.m_129892_().m_230957_(s.m_129893_().m_81324_(), cmd);
            LogUtils.getLogger().info("[Torneios] prêmio {} entregue a {}: {}",
                    pp.chave(), p.m_36316_().getName(), cmd);
            return true;
        } catch (RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] o comando do prêmio {} falhou: {}", pp.chave(), cmd, falha);
            return false;
        }
    }

    private static void avisarUmaVez(String chave, String msg) {
        // Set.add returns false for a key already seen, which suppresses the repeat warning.
        if (AVISADOS.add(chave)) LogUtils.getLogger().warn("[Torneios] {}", msg);
    }

    /** Entrega uma lista de prêmios; os que não puderem ser entregues agora
     *  entram na fila de pendentes. */
    public static void entregarComandos(MinecraftServer s, List<PremioPendente> lista, long agora) {
        // Delivers like entregar, without the title handling or the locked-tournament check;
        // anything that does not run is queued and saved.
        if (lista == null || lista.isEmpty()) return;
        boolean mudou = false;
        for (PremioPendente pp : lista) {
            ServerPlayer p = s == null ? null : s.m_6846_().m_11259_(pp.uuid());
            if (p != null && executar(s, pp, p)) continue;
            PENDENTES.add(pp);
            mudou = true;
        }
        if (mudou) salvar();
    }

    // ---- Skript ----------------------------------------------------------

    /** Verifica se a raiz do comando existe no grafo de comandos do servidor. */
    public static boolean comandoExiste(MinecraftServer s, String comando) {
        // A null server or a null or blank command counts as not existing.
        if (s == null || comando == null || comando.isBlank()) return false;
        String c = comando.trim();
        if (c.startsWith("/")) c = c.substring(1);
        String raiz = c.split(" ", 2)[0];
        try {
            return s.m_129892_().m_82094_().getRoot().getChild(raiz) != null;
        } catch (RuntimeException e) {
            // Any failure while looking up the command tree is treated as a missing command.
            return false;
        }
    }

    /** Roda um comando como console, se a raiz dele existir. */
    public static boolean console(MinecraftServer s, String comando) {
        // comandoExiste trims and strips its own copy, so the same steps repeat here; " /give x"
        // becomes "give x", whose root is "give".
        if (!comandoExiste(s, comando)) return false;
        String c = comando.trim();
        if (c.startsWith("/")) c = c.substring(1);
        try {
            s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c);
            LogUtils.getLogger().info("[Torneios] Skript: {}", c);
            return true;
        } catch (RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] o comando {} falhou", c, falha);
            return false;
        }
    }

    private static void salvar() {
        // A copy is passed, so later changes to the queue do not alter what is being saved.
        if (arquivos != null) arquivos.salvarPendentes(new ArrayList<>(PENDENTES));
    }
}
