package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.Random;
import java.util.UUID;

/**
 * A sala do chefe. Com um bossfight configurado, o chefe vem de {@link Mundo#criarChefe};
 * senão (ou se isso falhar) é um divergente reforçado nascido no ponto do chefe.
 *
 * <p>O chefe entra segurado e só é solto quando {@link #entradaAcabou} roda.</p>
 */
public final class SalaChefe extends Sala {

    /** O chefe do bossfight; {@code null} cai pro divergente-fallback. */
    Mundo.Chefe chefe;
    /** Id do divergente-fallback (o chefe-clone), ou "" se não há. */
    String reserva = "";
    /** Já tentou reservar. */
    private boolean tentouReserva;
    /** A cena de entrada ainda está rodando (chefe segurado). */
    private boolean entrando = true;
    /** Quantas vezes o chefe-clone sumiu sem morrer e renasceu. */
    private int renasceuReserva;

    public SalaChefe(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores m,
                     ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice) {
        super(ctx, mundo, cfg, m, conteudo, rnd, tipo, indice);
    }

    @Override
    protected void aoComecar(long agora) {
        ConteudoRealidade.Chefe esc = conteudo.chefe;
        // A negative porJogador in the content means the config default is used.
        double por = (esc.porJogador() >= 0) ? esc.porJogador() : cfg.chefe.porJogadorPadrao;
        if (!esc.bossfight().isEmpty()) {
            try {
                chefe = mundo.criarChefe(esc, lugar, ctx.jogadores().size(), por);
            } catch (RuntimeException e) {                       // chefe inválido → cai pro fallback divergente
                DadosJar.LOG.warn("[Realidades] chefe {} ({}) não começou: {}", esc.id(), esc.bossfight(), e.toString());
                chefe = null;
            }
        }
        // The boss is held during the entrance scene; if holding fails, it is only logged and the
        // fight goes on.
        if (chefe != null) { try { chefe.segurar(true); } catch (RuntimeException e) { DadosJar.LOG.warn("[Realidades] segurar o chefe: {}", e.toString()); } }
        // Sem bossfight ou se criarChefe falhou, o chefe é um divergente reforçado.
        if (chefe == null) reservar();
    }

    /** A cena de entrada terminou: solta o chefe pra lutar. */
    @Override
    public void entradaAcabou() {
        // Only the first call acts, whether it comes from the scene or from the timeout in passo.
        if (!entrando) return;
        entrando = false;
        if (chefe != null) { try { chefe.segurar(false); } catch (RuntimeException e) { DadosJar.LOG.warn("[Realidades] soltar o chefe: {}", e.toString()); } }
        if (!reserva.isEmpty()) soltar(reserva);
    }

    /** Se a cena de entrada ainda está rodando. */
    boolean entrando() { return entrando; }

    /** Nasce o divergente-fallback do chefe no ponto do chefe. */
    private void reservar() {
        // This returns early only after a successful spawn. A refused spawn leaves reserva empty,
        // and passo tries again next tick.
        if (tentouReserva && !reserva.isEmpty()) return;
        tentouReserva = true;
        ConteudoRealidade.Divergente base = conteudo.divergente(conteudo.chefe.id());
        // Com a força do grupo calculada (ou mais de um jogador), a vida do clone é reescalada;
        // o resto segue o fallback.
        SalasConfig.Mult m = cfg.chefe.fallback;
        double[] pack = ConteudoRealidade.forcaChefe(ctx, conteudo.id);
        if (pack != null || ctx.jogadores().size() > 1) {
            double por = (conteudo.chefe.porJogador() >= 0) ? conteudo.chefe.porJogador() : cfg.chefe.porJogadorPadrao;
            // The multiplier is a fresh copy, so cfg.chefe.fallback itself is never altered.
            SalasConfig.Mult eff = new SalasConfig.Mult();
            // With a group strength, the life multiplier is pack[0] divided by the base life,
            // floored at 0.01. Without it, vida 2, por 0.5 and 3 players give 2·(1 + 0.5·2) = 4.
            eff.vida = (pack != null)
                    ? pack[0] / Math.max(0.01, ConteudoRealidade.comForca(ctx, conteudo.id, base).vida())
                    : m.vida * (1 + por * (ctx.jogadores().size() - 1));     // sem força calculada: escala por jogador
            eff.danoCorpo = m.danoCorpo; eff.danoKi = m.danoKi; eff.defesa = m.defesa;
            eff.bp = m.bp; eff.vel = m.vel; eff.ai = m.ai;
            m = eff;
        }
        reserva = nascerEm(base, m, lugar.chefe);                         // no ponto do chefe
        if (!reserva.isEmpty()) {
            mundo.marcarChefe(reserva, conteudo.chefe.id());
            // The clone is held with no end time; entradaAcabou releases it.
            if (entrando) segurar(reserva, Long.MAX_VALUE);               // entra travado p/ a cena; soltamos no fim
        }
    }

    @Override
    protected void passo(long agora) {
        // A cena de entrada passou do limite (mais 3s de folga): solta sozinho.
        if (entrando && agora - inicio > (long) (cfg.chefe.entradaMaxS * 1000.0) + 3000L) entradaAcabou();
        if (chefe != null) {
            try { chefe.tique(agora); } catch (RuntimeException e) { DadosJar.LOG.warn("[Realidades] chefe: {}", e.toString()); }
            if (chefe.derrotado()) { acabar(SalaExecucao.Estado.VENCIDA, "chefe morto"); return; }
            // Chefe perdido: encerra e cai pro divergente-fallback.
            if (chefe.perdido()) { try { chefe.encerrar(); } catch (RuntimeException ignored) { /* já sumiu */ } chefe = null; reservar(); }
            return;
        }
        if (reserva.isEmpty()) { reservar(); return; }
        // The clone left inimigos either by vanishing (it is listed in sumidos) or by dying.
        if (!inimigos.containsKey(reserva)) {
            // O clone sumiu sem morrer: renasce no ponto do chefe, até o limite renascerMax.
            if (sumidos.remove(reserva)) {
                // A negative renascerMax counts as 0, meaning no respawns.
                if (renasceuReserva < Math.max(0, cfg.chefe.renascerMax)) {
                    renasceuReserva++;
                    DadosJar.LOG.warn(
                            "[Realidades] subida {}: chefe-clone sumiu sem morrer; renasce no ponto ({}a vez)",
                            ctx.subida(), renasceuReserva);
                    // Both fields are reset so reservar does not return early.
                    reserva = ""; tentouReserva = false;
                    reservar();
                    return;
                }
                // Once the respawns are used up, the room counts as won, never lost.
                acabar(SalaExecucao.Estado.VENCIDA, "chefe-clone sumiu " + (renasceuReserva + 1) + " vezes sem morrer: sala dada como vencida (nunca derrota)");
            } else {
                acabar(SalaExecucao.Estado.VENCIDA, "chefe-clone morto");
            }
        }
    }

    @Override
    public boolean chefeProntoParaLutar() {
        if (chefe == null) return true;                               // nada a esperar (divergente-fallback)
        // Passado entradaMaxS desde o início da sala, libera de qualquer jeito.
        if ((double) (ctx.agoraMs() - inicio) >= cfg.chefe.entradaMaxS * 1000.0) return true;
        // A failure in pronto counts as ready, so the fight never waits forever.
        try { return chefe.pronto(); } catch (RuntimeException e) { return true; }
    }

    @Override
    protected void aoEncerrar() {
        if (chefe != null) { try { chefe.encerrar(); } catch (RuntimeException ignored) { /* já sumiu — melhor-esforço */ } }
    }

    /** Se o chefe vem do bossfight. */
    public boolean usaBossfight() { return chefe != null; }

    @Override
    public float chefeVida() {
        try {
            if (chefe != null) {
                // Sem barra enquanto a cena de entrada roda.
                if (!chefeProntoParaLutar() && !chefe.derrotado()) return -1f;
                return (float) Math.max(0.0, Math.min(1.0, chefe.fracaoVida()));
            }
            if (reserva.isEmpty() || !inimigos.containsKey(reserva)) return -1f;
            double f = mundo.fracaoVida(reserva);
            // A negative fraction from the world also maps to -1.
            return f < 0 ? -1f : (float) Math.min(1.0, f);
        } catch (RuntimeException e) { return -1f; }
    }

    @Override
    public String devDanoChefe(double fracao, UUID atacante) {
        String uuid;
        if (chefe != null) {
            // Antes da cena acabar o chefe não toma esse dano.
            if (!chefeProntoParaLutar()) return "o chefe ainda está entrando (cena)";
            if (chefe.derrotado()) return "o chefe já caiu";
            uuid = chefe.uuid();
        } else if (!reserva.isEmpty() && inimigos.containsKey(reserva)) {
            uuid = reserva;                                   // divergente-fallback
        } else return "o chefe não está em cena";
        return mundo.ferirFracao(uuid, fracao, atacante);
    }
}
