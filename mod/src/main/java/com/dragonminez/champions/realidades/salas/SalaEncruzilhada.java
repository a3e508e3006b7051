package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.prototipos.PrototiposModulo;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.Random;
import java.util.UUID;

/**
 * Encruzilhada: a sala abre com duas portas, uma estável e uma instável. A porta
 * é escolhida por ação de rede, ao chegar perto de uma delas ou, vencido o prazo,
 * fica a estável. A instável rende Vestígios extras e pontos, mas traz mais
 * inimigos e elites.
 */
public final class SalaEncruzilhada extends SalaConfronto {

    /** Nenhuma porta escolhida ainda. */
    public static final int SEM = -1;
    /**
     * Stays SEM until escolher runs; after that the value never changes, and every check treats
     * any value other than SEM as final.
     */
    int porta = SEM; // 0 = estável, 1 = instável

    /** A porta veio de uma ação de rede e não da posição dos jogadores. */
    boolean pelaRede;
    private long prazoEscolha;
    int vestigiosPagos;

    public SalaEncruzilhada(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores marcadores,
            ConteudoRealidade conteudo, Random rng, TipoSala tipo, int idx) {
        super(ctx, mundo, cfg, marcadores, conteudo, rng, tipo, idx);
    }

    @Override
    protected void aoComecar(long agora) {
        // escolhaS is in seconds and is multiplied before the cast, so fractions keep their
        // milliseconds: 20 gives 20000 ms and 2.5 gives 2500 ms.
        prazoEscolha = agora + (long) (cfg.encruzilhada.escolhaS * 1000);
        int base = vestigiosBase();
        int extra = extraInstavel(base);
        // fimMs is sent on the server clock. The time left (prazoEscolha - agora) is added to
        // ctx.agoraServidorMs(), so the deadline matches even when the two clocks differ.
        aviso("encruzilhada", lugar.centro, (int) (cfg.encruzilhada.escolhaS * 1000),
                (float) cfg.encruzilhada.raioPorta,
                json("estavel", lugar.estavel, "instavel", lugar.instavel,
                        "fimMs", ctx.agoraServidorMs() + (prazoEscolha - agora)));
        // só quem tem o Leitor de Rota vê quanto cada porta vale
        for (UUID id : ctx.jogadores()) {
            // Only players with a positive "leitor_rota" value get this notice. Everyone else sees
            // only the shared door notice.
            if (PrototiposModulo.mk(ctx, id, "leitor_rota") > 0) {
                // With base 10 and factor 1.5, this shows 10 for the stable door and 15 for the
                // unstable one.
                aviso(id, "encruzilhada.premio", lugar.centro, (int) (cfg.encruzilhada.escolhaS * 1000), 0f,
                        json("estavel", base, "instavel", base + extra,
                                "inimigosInstavel", cfg.encruzilhada.instavelElites));
            }
        }
    }

    @Override
    public void acao(UUID id, Acao cod, String dados, int x, int y) {
        // Ignored before the room starts and after a door is fixed, so late or repeated actions do
        // nothing. x == 1 means unstable, and any other x means stable.
        if (cod == Acao.ESCOLHER_PORTA && porta == SEM && comecou()) {
            escolher(x == 1 ? 1 : 0, true, ctx.agoraMs());
        }
    }

    @Override
    protected void passo(long agora) {
        // Waves do not advance while no door is chosen, because super.passo runs only after the
        // choice.
        if (porta == SEM) {
            double raio = cfg.encruzilhada.raioPorta;
            // The unstable door is checked first, so players near both doors in the same tick
            // choose it. The deadline counts only when nobody is near either door.
            if (alguemPerto(lugar.instavel, raio)) {
                escolher(1, false, agora);
            } else if (alguemPerto(lugar.estavel, raio)) {
                escolher(0, false, agora);
            } else if (agora >= prazoEscolha) {
                escolher(0, false, agora); // prazo vencido: fica a porta estável
            }
            return;
        }
        super.passo(agora);
    }

    /** Fixa a porta uma única vez e monta as levas correspondentes. */
    void escolher(int p, boolean redeAcerto, long agora) {
        // This guard stops payout, wave setup and notices from running twice when a network action
        // and proximity both fire.
        if (porta != SEM) return;
        porta = p;
        pelaRede = redeAcerto;
        boolean instavel = p == 1;
        boolean instAntes = ctx.portaEscolhida(p);
        // Payment needs all three conditions: the unstable door, chosen by proximity, and not
        // chosen before. An unstable door chosen over the network still gets the harder waves but
        // pays nothing.
        if (instavel && !redeAcerto && !instAntes) {
            // o extra da porta instável só é pago se essa porta ainda não tinha sido escolhida
            vestigiosPagos = extraInstavel(vestigiosBase());
            if (vestigiosPagos > 0) {
                ctx.somarVestigios(vestigiosPagos, "instavel");
            }
            ctx.pontos(cfg.encruzilhada.pontosInstavel);
        }
        // Clamped to at least 1.0, so a configured value below 1 never gives the unstable door
        // fewer enemies than the stable one.
        double mult = instavel ? Math.max(1.0, cfg.encruzilhada.instavelInimigos) : 1.0;
        int elites = instavel ? cfg.encruzilhada.instavelElites : 0;
        montar(cfg.encruzilhada.levas, true, mult, elites);
        aviso(instavel ? "encruzilhada.instavel" : "encruzilhada.estavel",
                instavel ? lugar.instavel : lugar.estavel, 1500, 0f, "");
        // The first wave is released at the moment of choice.
        soltarProxima(agora);
    }

    /** Vestígios base da rota atual; 0 se a configuração falhar. */
    int vestigiosBase() {
        try {
            // Any RuntimeException while reading the config gives a base of 0. The extra then
            // rounds to 0, and nothing is paid.
            return Math.round(RealidadesConfig.geral().vestigios.realidade.de(ctx.rota().chave()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Fator da porta instável; 1.5 se a configuração falhar. */
    static double fatorInstavel() {
        try {
            return RealidadesConfig.geral().vestigios.instavelFator;
        } catch (RuntimeException e) {
            return 1.5;
        }
    }

    /** Vestígios a mais que a porta instável paga sobre a base. */
    static int extraInstavel(int base) {
        // Example: base 10 and factor 1.5 give round(5.0) = 5. A factor of 1.0 gives 0. A factor
        // below 1 gives a negative extra, which escolher does not pay.
        return (int) Math.round(base * (fatorInstavel() - 1.0));
    }

    public int porta() { return porta; }
}
