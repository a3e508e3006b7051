/*
 * Base class for one player's prototype at one mk level, sharing the climb context, the Corpo and
 * the config with its subclasses. Subclasses override the empty event hooks and read their tuning
 * through p, ms and tiques, which apply the overload penalty chosen by falha. A cooldown end time
 * is kept in recargaAte and tested with pronto, and desligar runs aoDesligar once.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.realidades.salas.Marcadores;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.Set;
import java.util.UUID;

public abstract class Prototipo {

    protected final SubidaContexto ctx;
    protected final Corpo corpo;
    protected final PrototiposConfig cfg;
    public final String id;
    public final int mk;
    public final UUID dono;

    protected long recargaAte;

    private boolean desligado;

    protected Prototipo(SubidaContexto ctx, Corpo corpo, PrototiposConfig cfg, String id, int mk, UUID dono) {
        this.ctx = ctx;
        this.corpo = corpo;
        this.cfg = cfg;
        this.id = id;
        // mk below 1 is stored as 1, matching the first level PrototiposConfig.param reads.
        this.mk = Math.max(1, mk);
        this.dono = dono;
    }

    /**
     * Reads the config value, then under a failure mode scales only matching keys: with recarga,
     * recargaS 8 times recargaFator 1.5 gives 12; with curto, duracaoS 5 times efeitoFator 0.6
     * gives 3; other keys stay unchanged.
     */
    protected double p(String chave, double padrao) {
        double base = cfg.param(id, mk, chave, padrao);
        String falha = falha();
        if (falha.isEmpty()) return base;
        if ("recarga".equals(falha) && RECARGAS.contains(chave)) return base * cfg.sobrecarga.recargaFator;
        if ("curto".equals(falha) && DURACOES.contains(chave)) return base * cfg.sobrecarga.efeitoFator;
        return base;
    }

    static final Set<String> RECARGAS = Set.of("recargaS", "recargaCegaS");
    static final Set<String> DURACOES = Set.of("duracaoS", "presoS", "atordoaS",
            "derrubadaS", "semQuedaS", "validadeS", "cegaS");

    // Under the overload divergence each prototype deterministically gets either longer cooldowns or shorter effects.
    public String falha() {
        String vinculo;
        try {
            // A throwing divergence lookup counts as no divergence, so no penalty applies.
            vinculo = ctx.divergencia();
        } catch (RuntimeException ignorado) {
            vinculo = "";
        }
        if (vinculo == null || !vinculo.equals(cfg.sobrecarga.divergencia)) return "";
        // The mix depends only on the seed, the prototype id and the owner, so repeated calls with
        // the same seed give the same mode; its lowest bit picks between the two.
        long mistura = ctx.semente() * 31L + id.hashCode() * 17L + dono.hashCode();
        return (Long.hashCode(mistura) & 1) == 0 ? "recarga" : "curto";
    }

    protected long ms(String chave, double padrao) {
        return (long) (p(chave, padrao) * 1000d);
    }

    protected int tiques(String chave, double padrao) {
        // Seconds to ticks at 20 per second, rounded and at least 1: 2.5 gives 50, 0.01 gives 1.
        return (int) Math.max(1, Math.round(p(chave, padrao) * 20d));
    }

    protected boolean pronto(long agora) {
        return agora >= recargaAte;
    }

    /**
     * Sets the next ready time to agora plus the configured seconds in milliseconds, so pronto
     * stays false until then.
     */
    protected void recarga(long agora, String chave, double padrao) {
        recargaAte = agora + ms(chave, padrao);
    }

    protected boolean combinaAgora() {
        try {
            PrototiposConfig.Def def = cfg.def(id);
            String regra = RealidadesModulos.conteudo().regra(ctx.realidadeId());
            // True only when this prototype's combina list contains the current reality's rule; an
            // exception, a missing def or a missing rule gives false.
            return def != null && regra != null && def.combina.contains(regra);
        } catch (RuntimeException ignorado) {
            return false;
        }
    }

    protected void fx(String evento, Marcadores.Ponto em, int tiqueServidor, float escala, String extra) {
        // Event names become prototipo.<id>.<evento>, or prototipo.<id> when evento is empty.
        corpo.fx("prototipo." + id + (evento.isEmpty() ? "" : "." + evento), em, tiqueServidor, escala, extra);
    }

    public void ligar(long agora) {
    }

    /**
     * The flag is set before aoDesligar runs, so a second call, even one made from inside
     * aoDesligar, does nothing.
     */
    public final void desligar() {
        if (desligado) return;
        desligado = true;
        aoDesligar();
    }

    protected void aoDesligar() {
    }

    public boolean desligado() {
        return desligado;
    }

    /**
     * The hooks from here down are empty or return false or null in this class; subclasses
     * override the ones they react to.
     */
    public void tique(long agora) {
    }

    public void aoGolpear(String alvo, boolean critico, long agora) {
    }

    public boolean aoDash(boolean noAr, long agora) {
        return false;
    }

    public void aoEsquivar(long agora) {
    }

    public void aoBloquear(boolean perfeito, long agora) {
    }

    public void aoPosturaQuebrada(String atacante, long agora) {
    }

    public void aoCarregarKi(long agora) {
    }

    public void aoDispararKi(long agora) {
    }

    public double[] aoModificarDano(boolean recebendo, long agora) {
        return null;
    }

    public boolean aoCair(String mobMorto, long agora) {
        return false;
    }

    public boolean aoParceiroCair(UUID parceiro, String atacante, long agora) {
        return false;
    }

    public boolean semDanoQueda(long agora) {
        return false;
    }
}
