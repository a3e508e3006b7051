/*
 * Keeps a player's tree ultimates in step with ChampionsUltimateTreeApi. Nodes stored as liberado
 * get their ultimate granted and its id recorded in the branch's ults map, and when the recorded
 * id changes the old ultimate is locked. Nodes stored as aprendendo can have their ultimate lent
 * and later taken back, with ults doubling as the record of what was lent. Every API call goes
 * through possui, lock or conceder, which turn exceptions and linkage errors into false, -1 or a
 * log line, so the public methods only ever see plain results.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.common.stats.StatsData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;

/**
 * Entrega e recolhimento da ultimate da árvore por meio de {@link ChampionsUltimateTreeApi}.
 * A entrega usa {@code grantFree} com origem {@value #ORIGEM} quando existe, senão {@code unlock}.
 */
public final class EntregaUltimate {

    /** Origem informada na entrega. */
    public static final String ORIGEM = "divino";

    /**
     * Cached result of the reflective grantFree lookup; null when the API has no such method, and
     * then conceder falls back to unlock.
     */
    private static volatile Method grantFree;
    /**
     * Set once the lookup has run, so a missing grantFree is not searched for again; it is written
     * after grantFree, so a thread that sees it true also sees the looked-up value.
     */
    private static volatile boolean procurou;

    private EntregaUltimate() {
    }

    /**
     * Name passed to the owns, lock and unlock calls of the API.
     */
    static String nome(ServerPlayer jogador) {
        return jogador.m_36316_().getName();
    }

    /** Concede a ultimate do {@code no} e fixa o id no {@code ramo}. */
    public static boolean entregar(ServerPlayer jogador, ArvoreEstado.Ramo ramo, NoDivino no, ArvoreConfig arvore) {
        // Only ULTIMATE nodes carry an ultimate to deliver; anything else is refused without
        // touching the API.
        if (jogador == null || no == null || no.tipo() != TipoNo.ULTIMATE) {
            return false;
        }
        // A null id leaves the node with nothing to grant, record or write a receipt for.
        String id = arvore.ultimateDe(no);
        if (id == null) {
            log("nó " + no.id() + " sem id de ultimate (nem no JSON nem no catálogo)");
            return false;
        }
        // The receipt is written before the grant and whatever its outcome, so it exists even when
        // the grant fails.
        gravarRecibo(jogador, no);
        // Short-circuits: conceder runs only when the player does not already own the id, so a
        // repeat delivery grants nothing new but still counts as success.
        boolean ok = possui(jogador, id) || conceder(jogador, id);
        // The id is recorded only after a successful grant; on failure ults keeps its old value,
        // so conferir tries again on a later call.
        if (ok && ramo != null) {
            String anterior = ramo.ults.put(no.id(), id);
            // O id gravado mudou: a ultimate antiga é retirada.
            if (anterior != null && !anterior.equals(id) && possui(jogador, anterior)) {
                // lock yields -1 when the API call throws; the result is only logged.
                int antiga = lock(jogador, anterior);
                log("nó " + no.id() + ": ultimate " + anterior + " → " + id
                        + " (o JSON trocou o id; a velha saiu: " + antiga + ")");
            }
        }
        if (!ok) {
            log("nó " + no.id() + ": a ultimate " + id + " não entrou agora (fica para o próximo login)");
        }
        return ok;
    }

    /** Retira a ultimate do jogador, se ele a possui. */
    public static void revogar(ServerPlayer jogador, String ultimate) {
        if (jogador == null || ultimate == null || ultimate.isBlank()) {
            return;
        }
        // Ownership is checked first, so lock is only called for an ultimate the player holds.
        if (possui(jogador, ultimate)) {
            lock(jogador, ultimate);
        }
    }

    /**
     * Garante as ultimates dos nós liberados. Devolve {@code true} se algum id gravado mudou.
     */
    public static boolean conferir(ServerPlayer jogador, ArvoreEstado estado, ArvoreConfig arvore, RacaDivina raca) {
        if (jogador == null || estado == null || raca == null) {
            return false;
        }
        // Without a branch for this race there is nothing to check.
        ArvoreEstado.Ramo ramo = estado.ramoSe(raca);
        if (ramo == null) {
            return false;
        }
        boolean trocou = false;
        // Only nodes whose stored state is the string liberado are considered; catalog entries
        // that are missing, not ultimates or of another race are skipped.
        for (Map.Entry<String, String> e : ramo.nos.entrySet()) {
            if (!"liberado".equals(e.getValue())) {
                continue;
            }
            NoDivino no = ArvoreCatalogo.no(e.getKey());
            if (no == null || no.tipo() != TipoNo.ULTIMATE || !ArvoreCatalogo.daRaca(no, raca)) {
                continue;
            }
            String id = arvore.ultimateDe(no);
            // Já gravado e possuído: nada a fazer.
            if (id == null || (id.equals(ramo.ults.get(no.id())) && possui(jogador, id))) {
                continue;
            }
            // Captured before entregar overwrites it, to tell a real id change from a plain
            // re-grant.
            String anterior = ramo.ults.get(no.id());
            entregar(jogador, ramo, no, arvore);
            // A change counts only when the recorded id became the new one. With a recorded and
            // config b, a successful grant gives true. With b already recorded but re-granted
            // because the player lost it, the result is false. A failed grant leaves a in ults and
            // also gives false.
            trocou |= !id.equals(anterior) && id.equals(ramo.ults.get(no.id()));
        }
        return trocou;
    }

    /** Ultimate emprestada a um nó em aprendizado. */
    record Ensaio(ArvoreEstado.Ramo ramo, String no, String ultimate) {
    }

    /** Nós em aprendizado, ativos, cuja ultimate ainda não foi emprestada. */
    static List<Ensaio> aEmprestar(ArvoreEstado estado, ArvoreConfig arvore, RacaDivina raca) {
        List<Ensaio> em = new ArrayList<>();
        // A missing state or an inactive tree lends nothing.
        ArvoreEstado.Ramo ramo = estado == null || !arvore.ativa ? null : estado.ramoSe(raca);
        if (ramo == null) {
            return em;
        }
        for (Map.Entry<String, String> e : ramo.nos.entrySet()) {
            // A node already present in ults has been lent, so it is not lent twice.
            if (!"aprendendo".equals(e.getValue()) || ramo.ults.containsKey(e.getKey())) {
                continue;
            }
            NoDivino no = ArvoreCatalogo.no(e.getKey());
            if (no == null || no.tipo() != TipoNo.ULTIMATE || !ArvoreCatalogo.daRaca(no, raca)
                    || !arvore.noAtivo(no)) {
                continue;
            }
            String id = arvore.ultimateDe(no);
            if (id != null) {
                em.add(new Ensaio(ramo, no.id(), id));
            }
        }
        return em;
    }

    /** Ultimates emprestadas a nós ainda em aprendizado. */
    static List<Ensaio> aTirar(ArvoreEstado estado) {
        List<Ensaio> fora = new ArrayList<>();
        if (estado == null) {
            return fora;
        }
        // Scans every race's branch, not only the current one, and picks ults entries whose node
        // is still aprendendo; ultimates of liberado nodes are never returned here.
        for (ArvoreEstado.Ramo ramo : estado.racas.values()) {
            for (Map.Entry<String, String> e : ramo.ults.entrySet()) {
                if ("aprendendo".equals(ramo.nos.get(e.getKey()))) {
                    fora.add(new Ensaio(ramo, e.getKey(), e.getValue()));
                }
            }
        }
        return fora;
    }

    /** Empresta ou retira as ultimates dos nós em aprendizado. Devolve {@code true} se algo mudou. */
    public static boolean ensaiar(ServerPlayer jogador, ArvoreEstado estado, ArvoreConfig arvore,
                                  RacaDivina raca, boolean emprestar) {
        if (jogador == null || estado == null) {
            return false;
        }
        boolean mudou = false;
        if (emprestar) {
            for (Ensaio e : aEmprestar(estado, arvore, raca)) {
                // Recorded only when this call made the grant: an ultimate the player already
                // owned stays out of ults, so the later withdrawal will not lock it.
                if (!possui(jogador, e.ultimate()) && conceder(jogador, e.ultimate())) {
                    e.ramo().ults.put(e.no(), e.ultimate());
                    mudou = true;
                }
            }
        } else {
            // Each entry is dropped from ults even when the player no longer owns the ultimate,
            // and each one found counts as a change.
            for (Ensaio e : aTirar(estado)) {
                if (possui(jogador, e.ultimate())) {
                    lock(jogador, e.ultimate());
                }
                e.ramo().ults.remove(e.no());
                mudou = true;
            }
        }
        return mudou;
    }

    /**
     * Any failure of the API counts as not owned.
     */
    static boolean possui(ServerPlayer jogador, String ultimate) {
        try {
            return ChampionsUltimateTreeApi.owns(nome(jogador), ultimate);
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    static int lock(ServerPlayer jogador, String ultimate) {
        try {
            return ChampionsUltimateTreeApi.lock(nome(jogador), ultimate);
        } catch (RuntimeException | LinkageError falha) {
            return -1;
        }
    }

    /** Usa {@code grantFree} por reflexão quando existe; senão, {@code unlock}. */
    static boolean conceder(ServerPlayer jogador, String ultimate) {
        // With grantFree, the player object and ORIGEM are passed and only an explicit
        // Boolean.TRUE counts as granted; without it, unlock is called by name.
        Method conceder = metodo();
        try {
            if (conceder != null) {
                return Boolean.TRUE.equals(conceder.invoke(null, jogador, ultimate, ORIGEM));
            }
            return ChampionsUltimateTreeApi.unlock(nome(jogador), ultimate);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError falha) {
            log("entrega da ultimate " + ultimate + " falhou: " + falha);
            return false;
        }
    }

    private static Method metodo() {
        if (!procurou) {
            try {
                grantFree = ChampionsUltimateTreeApi.class.getMethod("grantFree",
                        ServerPlayer.class, String.class, String.class);
            } catch (NoSuchMethodException | RuntimeException | LinkageError ausente) {
                grantFree = null;
            }
            procurou = true;
        }
        return grantFree;
    }

    /** Grava o recibo da ultimate do nó nas escolhas de recompensa do jogador. */
    static void gravarRecibo(ServerPlayer jogador, NoDivino no) {
        try {
            StatsData dados = ArvoreArmazem.dados(jogador);
            if (dados != null) {
                // The receipt key is the node id under champions:ult_divina/, stored with the tag
                // champions:arvore_divina; with no stats data no receipt is written.
                DivinoFormas.gravarRecibo(dados.getPlayerQuestData().getRewardChoices(),
                        "champions:ult_divina/" + no.id(), "champions:arvore_divina");
            }
        } catch (RuntimeException | LinkageError ignorada) {
            // Failures are logged and swallowed, so they never stop the grant that follows.
            log("recibo da ultimate " + no.id() + ": " + ignorada);
        }
    }

    /**
     * Logging must not throw, so even errors from the logger are swallowed.
     */
    private static void log(String mensagem) {
        try {
            LogManager.getLogger("dragonminez")
                    .info("[sf11 arvore] {}", mensagem);
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }
}
