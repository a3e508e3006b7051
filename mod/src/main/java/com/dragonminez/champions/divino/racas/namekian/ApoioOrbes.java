/*
 * Capability the orb logic uses to heal, clear slowness, find nearby allies and buff them. The
 * factory de returns the context itself when it already implements the interface. Otherwise, if
 * the context offers the CURA hook, it wraps the context in an adapter that forwards each call and
 * translates Efeito into ContextoDivino.ApoioAliado.
 */
package com.dragonminez.champions.divino.racas.namekian;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.List;
import java.util.UUID;

public interface ApoioOrbes {

    /**
     * Effect to grant an ally: valor is the per-charge strength and capacidade the total, and the
     * adapter turns their ratio into a charge count.
     */
    record Efeito(Efeito.Tipo tipo, double valor, double capacidade, long duracaoMs, String id) {
        public enum Tipo { PODER, GUARDA }
    }

    boolean curar(UUID alvo, double fracao, String origem);
    boolean limparLentidao();
    List<UUID> aliadosProximos(double raio, int max);
    boolean apoiarAliado(UUID alvo, Efeito efeito);

    static ApoioOrbes de(ContextoDivino contexto) {
        if (contexto instanceof ApoioOrbes apoio) return apoio;
        // Null when there is no context or it lacks the CURA hook, so callers must check the
        // result.
        if (contexto == null || !contexto.tem(ContextoDivino.Gancho.CURA)) return null;
        return new ApoioOrbes() {
            @Override public boolean curar(UUID alvo, double fracao, String origem) {
                return contexto.curar(alvo, fracao, origem);
            }
            @Override public boolean limparLentidao() {
                return contexto.limparLentidao();
            }
            @Override public List<UUID> aliadosProximos(double raio, int max) {
                return contexto.aliadosProximos(raio, max);
            }
            @Override public boolean apoiarAliado(UUID alvo, Efeito efeito) {
                if (efeito == null) return false;
                ContextoDivino.ApoioAliado.Tipo tipo = efeito.tipo() == Efeito.Tipo.PODER
                        ? ContextoDivino.ApoioAliado.Tipo.PODER
                        : ContextoDivino.ApoioAliado.Tipo.GUARDA;
                // Charges are capacidade over valor, rounded, and at least 1; a valor below 0.01
                // is treated as 0.01. Example: capacidade 30 and valor 10 give 3, while capacidade
                // 4 and valor 10 round 0.4 to 0, which is lifted to 1.
                int cargas = (int) Math.max(1L, Math.round(efeito.capacidade()
                        / Math.max(0.01, efeito.valor())));
                return contexto.apoiarAliado(alvo, new ContextoDivino.ApoioAliado(
                        tipo, efeito.valor(), cargas, efeito.duracaoMs(), efeito.id()));
            }
        };
    }
}
