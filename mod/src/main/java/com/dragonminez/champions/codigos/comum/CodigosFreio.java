/*
 * Throttles code-redemption attempts per account (keyed by a UUID string), per IP address and
 * across the whole server. Callers record each try with tentou and each failure with falhou, then
 * ask esperaMs how long the next try must wait. All public methods lock the instance, and settings
 * are re-read through the supplier on every call.
 */
package com.dragonminez.champions.codigos.comum;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class CodigosFreio {

    private final Supplier<CodigosConfig> cfg;

    private static final class Conta {
        int falhas;
        long ultimaFalha;
        long bloqueadoAte;
        long ultimaTentativa;
    }

    /**
     * Failure timestamps, oldest first, plus the distinct accounts seen in the current burst from
     * one IP.
     */
    private static final class Janela {
        final ArrayDeque<Long> falhas = new ArrayDeque<>();
        final Set<String> contas = new HashSet<>();
        long bloqueadoAte;
    }

    private final Map<String, Conta> jogadores = new HashMap<>();
    private final Map<String, Janela> ips = new HashMap<>();
    private final Janela global = new Janela();

    public CodigosFreio(Supplier<CodigosConfig> cfg) {
        this.cfg = cfg;
    }

    private CodigosConfig.Antichute c() {
        return cfg.get().antichute;
    }

    /**
     * The wait is the latest of three times, minus now and floored at zero: the account lock, the
     * last attempt plus the spacing, and the IP lock. Example: last attempt 1000, intervaloMs
     * 2000, now 2500 gives 500 ms. During the global brake, accounts that have failed before use
     * globalIntervalo, in seconds.
     */
    public synchronized long esperaMs(String uuid, String ip, long agora) {
        long ate = 0L;
        Conta conta = jogadores.get(uuid);
        if (conta != null) {
            ate = Math.max(ate, conta.bloqueadoAte);
            long intervalo = freioGlobal(agora) && conta.falhas > 0
                    ? c().globalIntervalo * 1000L : c().intervaloMs;
            if (conta.ultimaTentativa > 0) {
                ate = Math.max(ate, conta.ultimaTentativa + intervalo);
            }
        }
        Janela jip = ip == null || ip.isEmpty() ? null : ips.get(ip);
        if (jip != null) {
            ate = Math.max(ate, jip.bloqueadoAte);
        }
        return Math.max(0L, ate - agora);
    }

    public synchronized void tentou(String uuid, long agora) {
        jogadores.computeIfAbsent(uuid, k -> new Conta()).ultimaTentativa = agora;
        // Pruning runs only here, on each attempt while the account map holds more than 20000
        // entries.
        if (jogadores.size() > 20000) {
            podar(agora);
        }
    }

    /**
     * Returns true only for the failure that turns the global brake on, not for later failures
     * while it is active.
     */
    public synchronized boolean falhou(String uuid, String ip, boolean contaNova, long agora) {
        CodigosConfig.Antichute a = c();

        Conta conta = jogadores.computeIfAbsent(uuid, k -> new Conta());
        if (conta.ultimaFalha > 0 && agora - conta.ultimaFalha > a.esquecerHoras * 3600_000L) {
            conta.falhas = 0;
        }
        conta.falhas++;
        conta.ultimaFalha = agora;
        int limite = contaNova ? a.contaNovaLivres : a.livres;
        if (conta.falhas > limite) {
            // Lock length follows the esperas list in seconds and stays on its last step. Example:
            // livres 3 and esperas [5, 30] give 5 s on failure 4 and 30 s from failure 5 onward.
            // New accounts use contaNovaLivres and contaNovaFator instead. Max keeps a longer lock
            // that already exists.
            int passo = a.esperas.get(Math.min(a.esperas.size() - 1, conta.falhas - limite - 1));
            double base = Math.max(1, passo);
            double fator = contaNova ? a.contaNovaFator : 1.0;
            conta.bloqueadoAte = Math.max(conta.bloqueadoAte, agora + Math.round(base * fator * 1000.0));
        }

        if (ip != null && !ip.isEmpty()) {
            Janela j = ips.computeIfAbsent(ip, k -> new Janela());
            int recentes = contar(j, agora, a.ipJanelaMin);
            // A count of one means this failure opened a fresh window, so accounts from an earlier
            // burst are dropped.
            if (recentes <= 1) {
                j.contas.clear();
            }
            j.contas.add(uuid);
            // An IP is locked only when the recent failures come from at least two different
            // accounts.
            if (recentes >= a.ipFalhas && j.contas.size() >= 2) {
                j.bloqueadoAte = agora + (long) a.ipBloqueioMin * 60_000L;
                j.falhas.clear();
                j.contas.clear();
            }
        }

        boolean jaFrenado = freioGlobal(agora);
        int ondas = contar(global, agora, a.globalJanelaMin);
        if (ondas >= a.globalFalhas) {
            global.bloqueadoAte = agora + (long) a.globalFreioMin * 60_000L;
            global.falhas.clear();
            return !jaFrenado;
        }
        return false;
    }

    /**
     * Adds now before trimming, so the count always includes the current failure.
     */
    private static int contar(Janela janela, long agora, int minutos) {
        janela.falhas.addLast(agora);
        long inicio = agora - minutos * 60_000L;
        while (!janela.falhas.isEmpty() && janela.falhas.peekFirst() < inicio) {
            janela.falhas.removeFirst();
        }
        return janela.falhas.size();
    }

    public synchronized boolean freioGlobal(long agora) {
        return global.bloqueadoAte > agora;
    }

    public synchronized int falhas(String uuid) {
        Conta conta = jogadores.get(uuid);
        return conta == null ? 0 : conta.falhas;
    }

    public synchronized void perdoar(String uuid) {
        jogadores.remove(uuid);
    }

    public synchronized void soltarGlobal() {
        global.bloqueadoAte = 0L;
        global.falhas.clear();
    }

    /**
     * Runs under the lock held by tentou. An entry goes only once it is unlocked and its latest
     * activity is older than esquecerHoras.
     */
    private void podar(long agora) {
        long limite = agora - c().esquecerHoras * 3600_000L;
        Iterator<Conta> it = jogadores.values().iterator();
        while (it.hasNext()) {
            Conta conta = it.next();
            if (conta.bloqueadoAte < agora && conta.ultimaFalha < limite && conta.ultimaTentativa < limite) {
                it.remove();
            }
        }
        ips.values().removeIf(j -> j.bloqueadoAte < agora
                && (j.falhas.isEmpty() || j.falhas.peekLast() < limite));
    }
}
