package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.prototipos.PrototiposModulo;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

import java.util.Random;
import java.util.UUID;

/**
 * Cofre: abre quando alguém chega perto, manda PRONTO ou o tempo acaba. Se sorteou armadilha,
 * nasce uma emboscada antes do prêmio; o prêmio é um protótipo extra ou vestígios.
 */
public final class SalaCofre extends Sala {

    enum Fase { FECHADO, EMBOSCADA, ABERTO }

    /** Sorteou armadilha e nenhum jogador a tirou (leitor_rota): a emboscada nasce na abertura. */
    final boolean armadilha;
    /** Sorteou protótipo: o prêmio tenta um protótipo extra antes dos vestígios. */
    final boolean prototipo;
    /** Uma armadilha sorteada foi tirada por um jogador (leitor_rota). */
    boolean armadilhaTirada;
    Fase fase = Fase.FECHADO;
    private long abreSozinho;
    private long inicioEmboscada;
    private long fimEmboscada;
    /** Quando a fase ABERTO vira VENCIDA. */
    private long fimSala;
    /** Vestígios dados por esta sala. */
    int vestigios;
    /** O último protótipo dado por esta sala, ou "". */
    String prototipoDado = "";

    public SalaCofre(SubidaContexto ctx, Mundo mundo, SalasConfig cfg, Marcadores m,
                     ConteudoRealidade conteudo, Random rnd, TipoSala tipo, int indice) {
        super(ctx, mundo, cfg, m, conteudo, rnd, tipo, indice);
        // Both rolls happen in the constructor, always in this order: trap first, then prototype.
        boolean sorteou = rnd.nextDouble() < cfg.cofre.armadilhaChance;
        boolean tirado = false;
        for (UUID u : ctx.jogadores())
            tirado |= PrototiposModulo.param(ctx, u, "leitor_rota", "tiraArmadilha", 0.0) > 0;
        // armadilhaTirada and armadilha are never both true.
        armadilhaTirada = sorteou && tirado;
        armadilha = sorteou && !tirado;
        prototipo = rnd.nextDouble() < cfg.cofre.prototipoChance;
    }

    @Override
    protected void aoComecar(long agora) {
        abreSozinho = agora + (long) (cfg.cofre.abrirS * 1000.0);
        aviso("cofre", lugar.centro, (int) (cfg.cofre.abrirS * 1000.0), (float) cfg.cofre.raioAbrir,
                json("tirada", armadilhaTirada));
        if (armadilha) {
            // quem tem lanterna_aura vê a armadilha
            for (UUID u : ctx.jogadores())
                if (PrototiposModulo.param(ctx, u, "lanterna_aura", "revelaArmadilha", 0.0) > 0)
                    aviso(u, "cofre.armadilha.vista", lugar.centro, 4000, 0f, "");
        }
    }

    /** Abertura antecipada pelo PRONTO. */
    @Override
    public void acao(UUID jogador, Acao acao,
                     String vagaId, int indice, int slot) {
        // PRONTO only counts while the vault is closed and the room has started.
        if (acao == Acao.PRONTO && fase == Fase.FECHADO && comecou())
            abrir(ctx.agoraMs());
    }

    @Override
    protected void passo(long agora) {
        switch (fase) {
            case FECHADO -> {
                // Abre sozinho no prazo ou quando alguém chega perto.
                if (agora < abreSozinho && !alguemPerto(lugar.centro, cfg.cofre.raioAbrir)) break;
                abrir(agora);
            }
            case EMBOSCADA -> {
                // The ambush ends at its deadline, or when nobody is alive after a 1500 ms grace,
                // so it does not end before its enemies spawn.
                if (agora >= fimEmboscada || (vivos() == 0 && agora - inicioEmboscada > 1500)) premio(agora);
            }
            case ABERTO -> { if (agora >= fimSala) estado = SalaExecucao.Estado.VENCIDA; }
            default -> {
            }
        }
    }

    /** Abre o cofre: emboscada se há armadilha, senão o prêmio. Só age com o cofre fechado. */
    void abrir(long agora) {
        // This guard keeps PRONTO and proximity from opening the vault twice.
        if (fase != Fase.FECHADO) return;
        if (armadilha) {
            fase = Fase.EMBOSCADA;
            inicioEmboscada = agora;
            fimEmboscada = agora + (long) (cfg.cofre.armadilhaS * 1000.0);
            aviso("cofre.armadilha", lugar.centro, (int) (cfg.cofre.armadilhaS * 1000.0), 0f, "");
            int n = escalar(cfg.cofre.armadilhaInimigos);
            for (int i = 0; i < n; i++) { if (nascer(conteudo.sortear(rnd), false).isEmpty()) break; }
        } else premio(agora);
    }

    /** O prêmio: um protótipo extra por jogador OU os vestígios da faixa. Idempotente. */
    void premio(long agora) {
        // This guard keeps the reward from being given twice; the room stays open 1500 ms more so
        // the notice can show.
        if (fase == Fase.ABERTO) return;
        fase = Fase.ABERTO;
        fimSala = agora + 1500;
        if (prototipo) {
            StringBuilder ids = new StringBuilder();
            for (UUID u : ctx.jogadores()) {
                String id = PrototiposModulo.darExtra(ctx, u, rnd);
                // An empty id means that player received no prototype.
                if (!id.isEmpty()) {
                    prototipoDado = id;
                    ids.append(ids.length() == 0 ? "" : ",").append(id);
                }
            }
            // If no player got a prototype, the code falls through to vestígios.
            if (!prototipoDado.isEmpty()) {
                aviso("cofre.prototipo", lugar.centro, 2500, 0f,
                        json("ids", ids.toString()));
                return;
            }
        }
        int[] f = faixa();
        // The draw is uniform and inclusive, so {5, 15} gives 5 to 15.
        vestigios = f[0] + (f[1] > f[0] ? rnd.nextInt(f[1] - f[0] + 1) : 0);
        if (vestigios > 0) ctx.somarVestigios(vestigios, "cofre");
        aviso("cofre.bau", lugar.centro, 2500, 0f, json("vestigios", vestigios));
    }

    /** Faixa de vestígios do cofre na config geral (padrão {5,15} se ausente ou inválida). */
    static int[] faixa() {
        try {
            int[] v = RealidadesConfig.geral().vestigios.cofre;
            // A valid range is returned as the config's own array, not a copy.
            if (v != null && v.length == 2 && v[0] <= v[1]) return v;
        } catch (RuntimeException ignored) { /* config indisponível */ }
        return new int[]{5, 15};
    }

    /** Fase atual do cofre. */
    public Fase fase() { return fase; }
}
