package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Relógio ÚNICO dos recursos da sala (tique fino). Os recursos se registram/saem de uma lista
 * pequena; o tick do servidor dirige só essa lista.
 * <p>
 * Segurança do tique fino: o {@code tick} é protegido por try/finally e um recurso que falha é
 * desligado sem interromper os demais.
 */
public final class Relogio {

    private Relogio() {}

    private static final List<Ticavel> ATIVOS = new ArrayList<>();
    /** Registros feitos durante o tique — aplicados no fim, evita ConcurrentModification. */
    private static final List<Ticavel> NOVOS = new ArrayList<>();
    private static boolean rodando;

    /** Registra um recurso de tique fino (idempotente). */
    public static void entrar(Ticavel quem) {
        if (quem == null) return;
        // While tick runs, registrations wait in NOVOS so ATIVOS is not changed mid-loop. They
        // start ticking on the next tick.
        if (rodando) { NOVOS.add(quem); return; }
        if (!ATIVOS.contains(quem)) ATIVOS.add(quem);
    }

    /** Descadastra um recurso. */
    public static void sair(Ticavel quem) {
        ATIVOS.remove(quem);
        NOVOS.remove(quem);
    }

    /** Recursos de tique fino registrados (diagnóstico). */
    public static int quantos() { return ATIVOS.size(); }

    /**
     * A corrida está em fase de combate e fora de cinemática. Sala fora de combate NÃO tica.
     */
    public static boolean ativa(String run) {
        DsCorrida c = DsService.corrida(run);
        if (c == null) return false;
        DsFase fase = c.fase();
        // Combat phases count only outside a cinematic.
        return fase.emCombate() && !fase.cinematica();
    }

    public static void tick() {
        if (ATIVOS.isEmpty() && NOVOS.isEmpty()) return;
        rodando = true;
        try {
            for (int i = 0; i < ATIVOS.size(); i++) {
                Ticavel t = ATIVOS.get(i);
                try {
                    // Decrementing i after the removal keeps the following entry from being
                    // skipped.
                    if (!t.vivo()) { ATIVOS.remove(i--); continue; }
                    if (!ativa(t.run())) {
                        // Only a vanished run removes the entry. A non-combat phase just skips it.
                        if (DsService.corrida(t.run()) == null) ATIVOS.remove(i--); // corrida acabou
                        // fase não-combate: dorme (continua registrado)
                        continue;
                    }
                    t.tickFino();
                } catch (RuntimeException e) {
                    // Um recurso que falha não derruba os demais: desliga o recurso.
                    LogUtils.getLogger().error("[Desafios/B] tique fino falhou ({}); saindo do relógio",
                            t.getClass().getSimpleName(), e);
                    // The failed resource is dropped, and i-- keeps the loop index aligned with
                    // the shifted list.
                    ATIVOS.remove(i);
                    i--;
                }
            }
        } finally {
            // Runs even if the loop throws, so the flag never stays set and pending entries are
            // always merged without duplicates.
            rodando = false;
            for (Ticavel t : NOVOS) if (!ATIVOS.contains(t)) ATIVOS.add(t);
            NOVOS.clear();
        }
    }

    /** Limpa tudo. */
    public static void limpar() {
        ATIVOS.clear();
        NOVOS.clear();
    }
}
