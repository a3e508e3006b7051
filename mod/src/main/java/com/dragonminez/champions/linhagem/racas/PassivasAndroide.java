package com.dragonminez.champions.linhagem.racas;

import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.Dash;
import com.dragonminez.champions.linhagem.Golpe;
import com.dragonminez.champions.linhagem.LinhagemCtx;
import com.dragonminez.champions.linhagem.Movimento;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.linhagem.PassivaBase;
import com.dragonminez.champions.linhagem.Recurso;
import com.dragonminez.champions.linhagem.TipoCarga;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.champions.linhagem.TipoQuebra;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * As 20 passivas de Androide. Leem e agem pelo {@link LinhagemCtx}.
 */
public final class PassivasAndroide {

    // Marca de instante ausente.
    static final long NUNCA = -4611686018427387904L;
    // Índice da Barreira Androide em todas().
    static final int NO_BARREIRA = 9;
    // Blocos de folga deixados antes do alvo nos passos.
    static final double FOLGA = 1.5;
    // Ticks em que a chegada da perseguição ainda dá o passo extra.
    static final int CHEGADA_MAX = 100;

    private PassivasAndroide() {}

    /**
     * The order of this list is relied on. ProcessadorFrio reads slot 9 as BarreiraAndroide. The
     * last two super(...) arguments of each passive repeat its group and its slot here;
     * BarreiraAndroide, for example, is 1, 4. Reordering the list means updating both.
     */
    public static List<PassivaBase> todas() {
        return List.of(
            // Escolha 1
            new ReatorContinuo(), new SemFadiga(), new CircuitoFechado(),
            new CargaEstavel(), new SobrecargaPerpetua(),
            // Escolha 2
            new EscudoDeParticulas(), new BarreiraReativa(), new BarreiraDeImpacto(),
            new CamadaSecundaria(), new BarreiraAndroide(),
            // Escolha 3
            new VarreduraRedRibbon(), new ProcessadorFrio(), new AquisicaoDeAlvo(),
            new PerseguicaoIncessante(), new PredadorMecanico(),
            // Escolha 4
            new CadenciaInumana(), new SemRespiracao(), new ReciclagemDeEnergia(),
            new RespostaInstantanea(), new EnergiaSemFim());
    }

    static UUID uuid(LivingEntity e) {
        return e == null ? null : e.m_20148_();
    }

    /**
     * Onde parar andando no plano horizontal até {@code maxBlocos} blocos de {@code de}
     * em direção a {@code ate}, deixando {@code folga} blocos antes do alvo.
     * Null quando já não cabe andar (perto demais ou alvo colado).
     */
    public static Vec3 passoAte(Vec3 de, Vec3 ate, double maxBlocos, double folga) {
        // The negated test also rejects a NaN maxBlocos.
        if (de == null || ate == null || !(maxBlocos > 0)) {
            return null;
        }
        Vec3 dir = new Vec3(ate.f_82479_ - de.f_82479_, 0, ate.f_82481_ - de.f_82481_);
        double dist = dir.m_82553_();
        // Worked example: from (0,0) toward (10,0) with maxBlocos 3 and folga 1.5, dist is 10 and
        // passo is min(3, 8.5) = 3, so the stop is 3 blocks along. At 2 blocks away passo is 0.5.
        // At 1.5 blocks or closer it is 0 or less, and null comes back. The height difference is
        // ignored because dir has no vertical part.
        double passo = Math.min(maxBlocos, dist - folga);
        // Steps of 0.05 or less are dropped. With folga at 0 or above, this also returns before
        // dividing by a dist of 0.
        if (passo <= 0.05) {
            return null;
        }
        return de.m_82549_(dir.m_82490_(passo / dist));
    }

    // ────────────────────── Reator Contínuo ──────────────────────

    /**
     * Em luta, um dash que paga Vigor não pausa a regeneração de Vigor; em troca,
     * por {@code pausa} ticks a regeneração de Vigor fica no {@code piso}.
     */
    public static final class ReatorContinuo extends PassivaBase {

        /**
         * Guarda até quando a regeneração de Vigor fica no piso e quando a última
         * cena foi mostrada.
         */
        public static final class Estado {
            public long reduzidoAte = NUNCA;    // até quando a regeneração fica no piso
            public long ultimaCena = NUNCA;

            /**
             * Registra um dash em luta que pagou Vigor; retorna se ele conta.
             */
            public boolean dash(boolean emLuta, int custoVigor, long agora, int hold) {
                // A free dash, or any dash out of combat, leaves reduzidoAte untouched and skips
                // the whole passive.
                if (!emLuta || custoVigor <= 0) {
                    return false;
                }
                // Each counted dash restarts the window from now rather than extending it. With
                // hold 40, a dash at tick 100 and another at 120 give 160.
                reduzidoAte = agora + hold;
                return true;
            }

            /**
             * Fator da regeneração de Vigor: o piso em luta enquanto dura a redução,
             * senão 1.0.
             */
            public double fator(boolean emLuta, long agora, double piso) {
                // The end is inclusive: the floor still applies on tick reduzidoAte. With
                // reduzidoAte at NUNCA the factor is always 1.0.
                return !emLuta || agora > reduzidoAte ? 1.0 : piso;
            }
        }

        ReatorContinuo() {
            super(1, 0, 0);
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash dash) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.dash(c.emLuta(), dash.vigor, c.agora(), c.ticks("pausa"))) {
                return;
            }
            // Reached only for counted dashes, so lifting the Vigor pause and lowering regen to
            // the floor always come together.
            c.semPausaVigor();
            // No máximo uma cena a cada 60 ticks de dashes.
            if (c.agora() - e.ultimaCena >= 60) {
                e.ultimaCena = c.agora();
                c.cena(0, null);
            }
        }

        @Override
        public double regen(LinhagemCtx c, Recurso r) {
            return r == Recurso.VIGOR
                ? c.estado(Estado.class, Estado::new).fator(c.emLuta(), c.agora(), c.f("piso")) : 1.0;
        }
    }

    // ────────────────────── Sem Fadiga ──────────────────────

    /**
     * Fora de luta o voo não custa nada; em luta, com o Boost ligado, o custo do voo
     * cai {@code descontoBoost}.
     */
    public static final class SemFadiga extends PassivaBase {

        /**
         * Fator do custo do voo: 0.0 fora de luta; em luta 1.0, ou 1.0 menos o
         * desconto com o Boost ligado.
         */
        public static final class Estado {
            public static double fator(boolean emLuta, boolean boostLigado, double descontoBoost) {
                if (!emLuta) {
                    return 0.0;
                }
                // descontoBoost 0.3 gives 0.7 in combat with the Boost on.
                return boostLigado ? 1.0 - descontoBoost : 1.0;
            }
        }

        SemFadiga() {
            super(1, 0, 1);
        }

        @Override
        public double custoVoo(LinhagemCtx c, boolean boostLigado) {
            return Estado.fator(c.emLuta(), boostLigado, c.f("descontoBoost"));
        }
    }

    // ────────────────────── Circuito Fechado ──────────────────────

    /**
     * Drenos de Ki e Vigor recebidos caem {@code reducao}; fora de recarga, o dreno
     * ainda devolve {@code devolve} do recurso drenado.
     */
    public static final class CircuitoFechado extends PassivaBase {

        /** Só Ki e Vigor são cobertos. */
        public static final class Estado {
            public static boolean cobre(Recurso r) {
                return r == Recurso.KI || r == Recurso.VIGOR;
            }
        }

        CircuitoFechado() {
            super(1, 0, 2);
        }

        @Override
        public double drenoRecebido(LinhagemCtx c, Recurso recurso, LivingEntity quem) {
            if (!Estado.cobre(recurso)) {
                return 1.0; // outros recursos passam intactos
            }
            // The reduction returned below applies even during recharge. Only the refund and its
            // scene wait for recharge.
            if (!c.emRecarga()) {
                double devolve = c.f("devolve");
                if (recurso == Recurso.KI) {
                    c.kiMais(devolve);
                } else {
                    c.vigorMais(devolve);
                }
                // Recharge starts only after a refund, so drains during recharge never extend it.
                c.recargaSegundos("intervalo");
                c.cena(0, quem);
            }
            // reducao 0.25 returns 0.75 for Ki and Vigor drains.
            return 1.0 - c.f("reducao");
        }
    }

    // ────────────────────── Carga Estável ──────────────────────

    /**
     * Com Ki e Vigor acima do {@code limiar}, a guarda perdida enquanto carrega cai
     * {@code reducaoGuarda}; iniciar a carga de uma técnica nesse estado mostra a cena.
     */
    public static final class CargaEstavel extends PassivaBase {

        public static final class Estado {
            public static boolean estavel(double ki, double vigor, double limiar) {
                // Strictly above limiar, whereas SobrecargaPerpetua also accepts values equal to
                // it.
                return ki > limiar && vigor > limiar;
            }
        }

        CargaEstavel() {
            super(1, 0, 3);
        }

        @Override
        public double guardaRecebida(LinhagemCtx c, LivingEntity atacante, boolean bloqueio, TipoGolpe tipo) {
            // Guard damage is scaled during any charge; only the scene below requires a technique
            // charge.
            if (!c.carregando()) {
                return 1.0;
            }
            return Estado.estavel(c.ki(), c.vigor(), c.f("limiar")) ? 1.0 - c.f("reducaoGuarda") : 1.0;
        }

        @Override
        public void cargaIniciada(LinhagemCtx c, TipoCarga tipo) {
            if (tipo == TipoCarga.TECNICA && Estado.estavel(c.ki(), c.vigor(), c.f("limiar"))) {
                c.cena(0, null);
            }
        }
    }

    // ────────────────────── Sobrecarga Perpétua ──────────────────────

    /**
     * Em luta, com Ki e Vigor no {@code limiar} ou acima, liga a sobrecarga depois do
     * {@code aquecimento}: técnicas custam {@code desconto} a menos, Ki e Vigor
     * regeneram {@code regen} a mais e a barra ganha {@code barra} a mais. Abaixo do
     * limiar por {@code queda} ticks ela cai e só religa depois de {@code volta} ticks.
     */
    public static final class SobrecargaPerpetua extends PassivaBase {

        public static final int NADA = 0;
        public static final int LIGOU = 1;
        public static final int CAIU = 2;
        public static final int AVISO = 3;     // ligada, mas abaixo do limiar
        public static final int SEGUROU = 4;   // voltou acima do limiar dentro da janela de queda

        /**
         * Máquina da sobrecarga: acumula tempo acima do limiar pra ligar, abre a
         * janela de queda quando fica abaixo e trava o religamento após uma queda.
         */
        public static final class Estado {
            public int acumulado;
            public boolean ligada;
            public boolean jaLigou;
            public long abaixoDesde = NUNCA;
            public long bloqueadaAte = NUNCA;   // trava o religamento após uma queda

            /**
             * Um tique da máquina de {@code dt} ticks; retorna o evento ocorrido.
             */
            public int passo(boolean emLuta, boolean acima, long agora, int dt, int aquecimento, int queda,
                             int volta) {
                if (!emLuta) {
                    boolean estava = ligada;
                    zerar(); // fora de luta zera tudo
                    return estava ? CAIU : NADA;
                }
                if (ligada) {
                    if (acima) {
                        // SEGUROU only when the fall window had opened. An unbroken stay above
                        // gives NADA.
                        boolean avisou = abaixoDesde != NUNCA;
                        abaixoDesde = NUNCA;
                        return avisou ? SEGUROU : NADA;
                    }
                    if (abaixoDesde == NUNCA) {
                        abaixoDesde = agora;  // abre a janela da queda
                        return AVISO;
                    }
                    // Example with queda 40: dropping below at tick 100 gives AVISO, then NADA
                    // until tick 140. At 140 it falls (CAIU), and turning on again is locked until
                    // 140 plus volta.
                    if (agora - abaixoDesde < queda) {
                        return NADA;          // abaixo, mas dentro da janela
                    }
                    ligada = false;
                    abaixoDesde = NUNCA;
                    bloqueadaAte = agora + volta;
                    acumulado = 0;
                    return CAIU;
                }
                // While off, a single tique below discards the warm-up progress.
                if (!acima) {
                    acumulado = 0;
                    return NADA;
                }
                acumulado += dt;
                // O aquecimento vale só na primeira ligada da luta; depois de uma
                // queda religa assim que a trava passa.
                if (agora < bloqueadaAte || acumulado < (jaLigou ? 0 : aquecimento)) {
                    return NADA;
                }
                ligada = true;
                jaLigou = true;
                return LIGOU;
            }

            public void zerar() {
                acumulado = 0;
                ligada = false;
                jaLigou = false;
                abaixoDesde = NUNCA;
                bloqueadaAte = NUNCA;
            }
        }

        SobrecargaPerpetua() {
            super(1, 0, 4);
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            double lim = c.f("limiar");
            int evento = e.passo(c.emLuta(), c.ki() >= lim && c.vigor() >= lim,
                c.agora(), 5, c.ticks("aquecimento"), c.ticks("queda"), c.ticks("volta"));
            switch (evento) {
                case LIGOU -> { c.cargas(1, 1); c.janela(0, 0); c.cena(0, c.oponente()); }
                case CAIU -> { c.cargas(0, 0); c.janela(0, 0); c.cena(2, null); }
                // Ficou abaixo do limiar: a janela mostra o prazo até cair.
                case AVISO -> c.janela(c.ticks("queda"), c.ticks("queda"));
                // Voltou acima a tempo: fecha a janela.
                case SEGUROU -> c.janela(0, 0);
                default -> {
                }
            }
        }

        private boolean ligada(LinhagemCtx c) {
            return c.estado(Estado.class, Estado::new).ligada;
        }

        @Override
        public double custoTecnica(LinhagemCtx c) {
            return ligada(c) ? 1.0 - c.f("desconto") : 1.0;
        }

        @Override
        public double regen(LinhagemCtx c, Recurso r) {
            // Boosts every resource other than VIDA, and only in combat, even while ligada.
            return r != Recurso.VIDA && c.emLuta() && ligada(c) ? 1.0 + c.f("regen") : 1.0;
        }

        @Override
        public int ganhoBarra(LinhagemCtx c, int pontos) {
            // pontos 10 with barra 0.25 gives 12.5, rounded to 13.
            return ligada(c) ? (int) Math.round(pontos * (1.0 + c.f("barra"))) : pontos;
        }

        @Override
        public void saiuLuta(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // The scene is checked before zerar. Once the state is zeroed, the out-of-combat
            // branch of passo reports NADA, so the fall scene shows only once.
            if (e.ligada) {
                c.cena(2, null);
            }
            e.zerar();
            c.cargas(0, 0);
            c.janela(0, 0);
        }
    }

    // ────────────────────── Escudo de Partículas ──────────────────────

    /**
     * Bloquear Ki sem parry devolve Ki proporcional ao dano bloqueado; dano de Ki do
     * oponente bloqueado de frente cai {@code reducao}.
     */
    public static final class EscudoDeParticulas extends PassivaBase {

        public static final class Estado {
            public static boolean deFrente(double angulo) {
                // Strictly under 90 degrees; exactly 90 does not count as from the front.
                return angulo < 90.0;
            }

            /**
             * Ki devolvido: a fração da vida máxima que o dano bloqueado representa
             * (até 1), vezes {@code fator}, aplicada ao Ki máximo. Zero sem dados válidos.
             */
            public static BigDecimal ki(BigDecimal retido, BigDecimal vidaMax, BigDecimal kiMax, double fator) {
                if (retido == null || vidaMax == null || kiMax == null
                        || vidaMax.signum() <= 0 || kiMax.signum() <= 0) {
                    return BigDecimal.ZERO;
                }
                // Worked example: retido 50 of vidaMax 200, with fator 0.4 and kiMax 1000, gives
                // 0.25 × 0.4 × 1000 = 100 Ki. Blocked damage above max life caps the fraction at
                // 1. A negative retido or fator gives zero. The fraction is computed in double, so
                // very large values lose precision.
                double fracao = Math.min(1.0, retido.doubleValue() / vidaMax.doubleValue());
                return kiMax.multiply(BigDecimal.valueOf(Math.max(0.0, fator) * Math.max(0.0, fracao)));
            }
        }

        EscudoDeParticulas() {
            super(1, 1, 0);
        }

        @Override
        public void bloqueou(LinhagemCtx c, LivingEntity atacante, boolean perfeito, BigDecimal bruto,
                             TipoGolpe tipo) {
            // Perfect blocks and non-Ki hits give nothing back.
            if (perfeito || tipo != TipoGolpe.KI) {
                return;
            }
            BigDecimal d = Estado.ki(bruto, c.vidaMax(), c.kiMax(), c.f("devolve"));
            if (d.signum() <= 0) {
                return;
            }
            c.somarKi(d);
            c.cena(0, atacante);
        }

        @Override
        public double danoRecebido(LinhagemCtx c, Golpe g) {
            // All four must hold: from the opponent, Ki, blocked, and from the front.
            return g.deOponente && g.ki() && g.bloqueado && Estado.deFrente(g.angulo) ? 1.0 - c.f("reducao") : 1.0;
        }
    }

    // ────────────────────── Barreira Reativa ──────────────────────

    /**
     * Aparar um projétil pequeno de Ki, fora de recarga, o guia de volta até quem atirou.
     */
    public static final class BarreiraReativa extends PassivaBase {

        BarreiraReativa() {
            super(1, 1, 1);
        }

        @Override
        public void kiAparado(LinhagemCtx c, Entity projetil, LivingEntity atirador) {
            if (c.emRecarga() || !c.projetilPequeno(projetil)) {
                return; // projéteis grandes não são desviados
            }
            // Recharge starts only after a redirect; large projectiles leave it untouched.
            c.guiar(projetil, atirador);
            c.recargaSegundos("recarga");
            c.cena(0, atirador);
        }
    }

    // ────────────────────── Barreira de Impacto ──────────────────────

    /**
     * Ao sofrer uma quebra (exceto de barreira), com inimigos no {@code raio} e fora de
     * recarga, solta uma onda que empurra e tira guarda. O stun de quebra de postura
     * que coincide com a onda cai {@code reducaoStun}.
     */
    public static final class BarreiraDeImpacto extends PassivaBase {

        public static final class Estado {
            /** Reduz um stun em {@code reducao} (0.30 = 30% menos), arredondando. */
            public static int reduzir(int ticks, double reducao) {
                // ticks 40 with reducao 0.30 gives 28.
                return (int) Math.round(ticks * (1.0 - reducao));
            }

            public long reduzirAte = NUNCA;
        }

        private boolean disparar(LinhagemCtx c, LivingEntity atacante) {
            double raio = c.f("raio");
            if (c.emRecarga() || c.inimigos(raio).isEmpty()) {
                return false;
            }
            c.onda(raio, c.f("empurrao"), c.f("guarda"));
            // Keeps the stun reduction open for this tick and the next two. A posture-break stun
            // that lands shortly after the break is still cut.
            c.estado(Estado.class, Estado::new).reduzirAte = c.agora() + 2L;
            c.recargaSegundos("recarga");
            c.cena(0, atacante);
            return true;
        }

        BarreiraDeImpacto() {
            super(1, 1, 2);
        }

        @Override
        public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra tipo) {
            // Barrier breaks do not trigger the wave; every other break type does.
            if (tipo != TipoQuebra.BARREIRA) {
                disparar(c, atacante);
            }
        }

        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun origem, int ticks) {
            if (origem.familia() != OrigemStun.QUEBRA_POSTURA) {
                return ticks; // outros stuns entram cheios
            }
            // Reduz se a onda acabou de sair (até 2 ticks antes) ou sai agora.
            Estado e = c.estado(Estado.class, Estado::new);
            // The stun is reduced either because the wave left within the last 2 ticks or because
            // it fires now, with no attacker for the scene. If the wave is in recharge or no enemy
            // is in range, the stun passes in full.
            if (c.agora() > e.reduzirAte && !disparar(c, null)) {
                return ticks;
            }
            // Cleared so that one wave reduces only one stun.
            e.reduzirAte = NUNCA;
            return Estado.reduzir(ticks, c.f("reducaoStun"));
        }
    }

    // ────────────────────── Camada Secundária ──────────────────────

    /**
     * Ao sofrer uma quebra (exceto de barreira), fora de recarga, arma por
     * {@code duracao} ticks uma redução de {@code reducao} no próximo golpe do oponente.
     */
    public static final class CamadaSecundaria extends PassivaBase {

        public static final class Estado {
            public long armadaEm = NUNCA;   // a janela só vale depois do instante armado
            public long ate = NUNCA;

            /** Arma a janela por {@code duracao} ticks a partir de agora. */
            public void armar(long agora, int duracao) {
                armadaEm = agora;
                ate = agora + duracao;
            }

            /** A janela está armada e aberta. */
            public boolean vale(long agora) {
                // The window opens only strictly after armadaEm, so a hit handled on the arming
                // tick does not use it. The end, ate, is inclusive.
                return ate != NUNCA && agora > armadaEm && agora <= ate;
            }

            public void gastar() {
                armadaEm = NUNCA;
                ate = NUNCA;
            }
        }

        CamadaSecundaria() {
            super(1, 1, 3);
        }

        @Override
        public void quebraSofrida(LinhagemCtx c, LivingEntity atacante, TipoQuebra tipo) {
            if (tipo == TipoQuebra.BARREIRA || c.emRecarga()) {
                return;
            }
            int ticks = c.ticks("duracao");
            c.estado(Estado.class, Estado::new).armar(c.agora(), ticks);
            // Recharge starts when the window is armed, not when it is spent.
            c.recargaSegundos("intervalo");
            c.janela(ticks, ticks);
            c.cena(0, atacante);
        }

        @Override
        public double danoRecebido(LinhagemCtx c, Golpe g) {
            if (!g.deOponente) {
                return 1.0;
            }
            if (!c.estado(Estado.class, Estado::new).vale(c.agora())) {
                return 1.0;
            }
            // Marca o golpe pra gastar a janela em aoReceber.
            g.usar(no());
            return 1.0 - c.f("reducao");
        }

        /** Gasta a janela depois do golpe que a usou. */
        @Override
        public void aoReceber(LinhagemCtx c, Golpe g) {
            if (!g.usou(no())) {
                return;
            }
            c.estado(Estado.class, Estado::new).gastar();
            c.janela(0, 0);
            c.cena(1, g.atacante);
        }
    }

    // ────────────────────── Barreira Android ──────────────────────

    /**
     * Bloqueando há {@code segurar} ticks com Ki suficiente, ergue uma barreira com vida
     * proporcional ao Ki máximo, por até {@code duracaoMax} ticks e com lentidão. Cada
     * tique drena Ki; ela cai ao soltar o bloqueio, sem Ki ou quebrada. Nos primeiros
     * {@code perfeita} ticks, o primeiro golpe na barreira devolve os projéteis pequenos
     * por perto.
     */
    public static final class BarreiraAndroide extends PassivaBase {

        public static final class Estado {
            public int id = -1;
            public boolean erguida;
            public boolean perfeitaVista;   // a perfeita dispara uma vez por barreira
            public long erguidaEm = NUNCA;

            /**
             * Pode erguer: não erguida, fora de recarga, bloqueando há tempo bastante
             * e com Ki mínimo.
             */
            public static boolean podeErguer(boolean erguida, boolean emRecarga, int bloqueandoHa,
                                             int segurar, double ki, double kiMin) {
                return !erguida && !emRecarga && bloqueandoHa >= segurar && ki >= kiMin;
            }

            /** Ainda dentro da janela perfeita desde que foi erguida. */
            public boolean perfeita(long agora, int perfeita) {
                // Inclusive: with perfeita 10 and the barrier raised at tick 100, ticks 100
                // through 110 count.
                return erguida && agora - erguidaEm <= perfeita;
            }

            /** Dreno de um tique: um quarto do dreno por segundo sobre o Ki máximo. */
            public static BigDecimal drenoPorTique(BigDecimal kiMax, double porSegundo) {
                // dreno 0.08 with kiMax 1000 gives 1000 × 0.02 = 20 Ki per tique. A negative rate
                // drains nothing.
                return kiMax == null ? BigDecimal.ZERO
                    : kiMax.multiply(BigDecimal.valueOf(Math.max(0.0, porSegundo) / 4.0));
            }
        }

        BarreiraAndroide() {
            super(1, 1, 4);
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            long agora = c.agora();
            if (!e.erguida) {
                if (!Estado.podeErguer(false, c.emRecarga(), c.bloqueandoHa(),
                    c.ticks("segurar"), c.ki(), c.f("kiMin"))) {
                    return;
                }
                // kiMax 1000 with vida 0.5 gives 500 life. The floor is 1.
                float vida = (float) Math.max(1.0, c.kiMax().doubleValue() * c.f("vida"));
                int dur = c.ticks("duracaoMax");
                int id = c.erguerBarreira(vida, (float) c.f("raio"), dur);
                // A negative id means nothing was raised. The state stays down with no recharge,
                // and the next tique tries again.
                if (id < 0) {
                    return;
                }
                e.id = id;
                e.erguida = true;
                e.perfeitaVista = false;
                e.erguidaEm = agora;
                c.lentidaoTicks(null, c.f("lentidao"), dur);
                c.janela(dur, dur);
                c.cena(0, null, 0);
                return;
            }

            // Checks run in order. A broken barrier or a released block falls without charging Ki,
            // and pagarKi is reached only on a tique that would keep the barrier up. Failing to
            // pay also drops it.
            boolean quebrou = !c.barreiraAtiva(e.id);
            if (quebrou || c.bloqueandoHa() <= 0
                || !c.pagarKi(Estado.drenoPorTique(c.kiMax(), c.f("dreno")))) {
                cair(c, e, quebrou);
            }
        }

        /** Derruba a barreira (já quebrada ou desfeita aqui) e entra em recarga. */
        private void cair(LinhagemCtx c, Estado e, boolean quebrou) {
            // A broken barrier is not undone a second time. Only a drop from releasing the block
            // or running out of Ki calls desfazerBarreira.
            if (!quebrou) {
                c.desfazerBarreira(e.id);
            }
            e.erguida = false;
            e.id = -1;
            c.velocidadeTicks(null, 1.0, 1);
            // Every fall, broken or not, starts recharge, and recharge blocks podeErguer until it
            // ends.
            c.recargaSegundos("recarga");
            c.janela(0, 0);
            c.cena(2, null, quebrou ? 1 : 0);
        }

        @Override
        public double barreiraAbsorve(LinhagemCtx c, LivingEntity atacante, double dano) {
            Estado e = c.estado(Estado.class, Estado::new);
            int perfeita = c.ticks("perfeita");
            if (!e.perfeita(c.agora(), perfeita)) {
                return 1.0;
            }
            // Every hit inside the window returns 0.0, not only the first. The projectile return
            // and its scene happen once per barrier; perfeitaVista is reset on raising. The search
            // radius is the barrier radius plus 1 block.
            if (!e.perfeitaVista) {
                e.perfeitaVista = true;
                c.cena(0, atacante, 1);
                // Devolve os projéteis pequenos perto da barreira.
                for (Entity k : c.projeteisPerto(c.f("raio") + 1.0)) {
                    if (c.projetilPequeno(k)) {
                        c.devolverProjetil(k, 1.0);
                    }
                }
            }
            return 0.0;
        }
    }

    // ────────────────────── Varredura Red Ribbon ──────────────────────

    /**
     * A cada {@code intervalo} ticks marca o alvo travado com a vida e a fração de
     * guarda lidas (0..100).
     */
    public static final class VarreduraRedRibbon extends PassivaBase {

        /**
         * Leituras da varredura: vida e guarda escaladas a 0..100. Vida de jogador e
         * guarda inexistente ficam {@link #ESCONDIDA}.
         */
        public static final class Estado {
            /** Valor de leitura escondida. */
            public static final int ESCONDIDA = 127;

            /**
             * 127 lies outside 0..100, so a hidden reading never collides with a real percentage.
             * Player life is always hidden, and a negative guarda hides the guard reading.
             */
            public static int[] leitura(boolean jogador, double vida, double guarda) {
                return new int[] {
                    jogador ? ESCONDIDA : pct(vida),
                    guarda < 0 ? ESCONDIDA : pct(guarda) };
            }

            static int pct(double fracao) {
                // Clamped to 0..1 before scaling: 0.456 gives 46 and 1.2 gives 100.
                return (int) Math.round(Math.max(0.0, Math.min(1.0, fracao)) * 100.0);
            }

            public UUID travado;
            public UUID varrido;
            public long proxima = NUNCA;

            /**
             * Se é hora de varrer {@code alvo}: troca de alvo varre na hora, depois a
             * cada {@code intervalo} ticks.
             */
            public boolean varrer(UUID alvo, long agora, int intervalo) {
                // Clearing varrido makes the next target scan at once, even if it is the same one.
                if (alvo == null) {
                    varrido = null;
                    return false;
                }
                // A target switch scans on this same call. The same target waits until proxima.
                if (!alvo.equals(varrido)) {
                    varrido = alvo;
                    proxima = agora;
                }
                if (agora < proxima) {
                    return false;
                }
                proxima = agora + intervalo;
                return true;
            }
        }

        VarreduraRedRibbon() {
            super(1, 2, 0);
        }

        @Override
        public void alvoTravado(LinhagemCtx c, LivingEntity alvo) {
            Estado e = c.estado(Estado.class, Estado::new);
            UUID novo = PassivasAndroide.uuid(alvo);
            LivingEntity velho = c.oponente();
            // The old mark is erased only if the previous lock is still the current opponent.
            // Locking the same target again keeps its mark.
            if (e.travado != null && !e.travado.equals(novo) && velho != null
                && e.travado.equals(velho.m_20148_())) {
                c.marcaSo(velho, 0, 0, 0); // largou o anterior: apaga a marca
            }
            e.travado = novo;
            // Forces a scan on the next tique.
            e.proxima = c.agora();
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // With no lock and out of combat, nothing is scanned. In combat the current locked
            // target is read even if alvoTravado never fired.
            LivingEntity alvo = e.travado == null && !c.emLuta() ? null : c.alvoTravado();
            int janela = c.ticks("intervalo");
            if (!e.varrer(PassivasAndroide.uuid(alvo), c.agora(), janela) || alvo == null) {
                return;
            }
            // Sem guarda máxima a leitura da guarda fica escondida.
            double guarda = c.guardaMaxDe(alvo).signum() > 0 ? c.fracaoGuardaDe(alvo) : -1;
            int[] l = Estado.leitura(alvo instanceof Player, c.vidaDe(alvo), guarda);
            c.marcaSo(alvo, l[0], l[1], janela + 10);   // 10 ticks de folga até a próxima varredura
            c.cena(0, alvo);
        }
    }

    // ────────────────────── Processador Frio ──────────────────────

    /**
     * Uma lentidão ou stun da mesma origem repetido dentro de {@code janela} ticks cai
     * {@code reducao}.
     */
    public static final class ProcessadorFrio extends PassivaBase {

        public static final class Estado {
            /**
             * Hora da última ocorrência por origem; limpa ao passar de 16 entradas.
             */
            final Map<String, Long> vistos = new HashMap<>();

            public int aplicar(String fonte, long agora, int ticks, int janela, double reducao) {
                // At 17 entries the whole map is dropped. Every origin loses its history, and its
                // next repeat enters full.
                if (vistos.size() > 16) {
                    vistos.clear();
                }
                Long antes = vistos.get(fonte);
                // Example with janela 40: a stun at 0 enters full. One at 30 is reduced and
                // removes the entry. One at 50 is full again and restarts the count. The limit is
                // inclusive.
                if (antes != null && agora - antes <= janela) {
                    vistos.remove(fonte); // a próxima da mesma origem volta a entrar cheia
                    return (int) Math.round(ticks * (1.0 - reducao));
                }
                vistos.put(fonte, agora);
                return ticks;
            }
        }

        ProcessadorFrio() {
            super(1, 2, 1);
        }

        private int reduzir(LinhagemCtx c, String fonte, int ticks) {
            Estado e = c.estado(Estado.class, Estado::new);
            int r = e.aplicar(fonte, c.agora(), ticks, c.ticks("janela"), c.f("reducao"));
            // The scene fires only when the result changed. A reducao of 0, or rounding back to
            // the same ticks, shows no scene.
            if (r != ticks) {
                c.cena(0, null);
            }
            return r;
        }

        @Override
        public int lentidao(LinhagemCtx c, String origem, int ticks) {
            // A lentidão da própria Barreira Android erguida não é reduzida.
            if ("velocidade".equals(origem)) {
                // Index 9 must stay BarreiraAndroide's slot in todas(); NO_BARREIRA holds the same
                // value. While the barrier is raised, every slowness from origin "velocidade"
                // passes at full length and is not recorded in vistos.
                PassivasAndroide.BarreiraAndroide.Estado b =
                    c.estadoDe(9, PassivasAndroide.BarreiraAndroide.Estado.class);
                if (b != null && b.erguida) {
                    return ticks;
                }
            }
            // The prefixes keep a slowness and a stun with the same origin name apart in one map.
            return reduzir(c, "lentidao:" + origem, ticks);
        }

        @Override
        public int atordoamento(LinhagemCtx c, OrigemStun origem, int ticks) {
            return reduzir(c, "stun:" + origem.familia(), ticks);
        }
    }

    // ────────────────────── Aquisição de Alvo ──────────────────────

    /**
     * Manter o mesmo alvo por {@code tempo} ticks arma: o próximo projétil pequeno
     * contra ele sai {@code velocidade} mais rápido e, com o alvo travado, guiado.
     */
    public static final class AquisicaoDeAlvo extends PassivaBase {

        public static final class Estado {
            public UUID alvo;
            public long desde = NUNCA;
            public boolean armado;
            public boolean travado;

            public void travou(UUID alvo, long agora) {
                this.alvo = alvo;
                desde = agora;
                armado = false;
            }

            /**
             * Um tique: arma depois de {@code tempo} no mesmo alvo e desarma na troca.
             * Retorna 1 ao armar, -1 ao desarmar, 0 sem evento.
             */
            public int passo(UUID alvo, long agora, int tempo) {
                // A null or different target restarts the timer and disarms. -1 only if it was
                // armed.
                if (alvo == null || !alvo.equals(this.alvo)) {
                    boolean estava = armado;
                    travou(alvo, agora);
                    return estava ? -1 : 0;
                }
                if (!armado && agora - desde >= tempo) {
                    armado = true;
                    return 1;
                }
                return 0;
            }
        }

        AquisicaoDeAlvo() {
            super(1, 2, 2);
        }

        @Override
        public void alvoTravado(LinhagemCtx c, LivingEntity alvo) {
            // Only records whether a lock exists. The target itself is read on each tique.
            c.estado(Estado.class, Estado::new).travado = alvo != null;
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            LivingEntity alvo = !e.travado && !c.emLuta() ? null : c.alvoTravado();
            int evento = e.passo(PassivasAndroide.uuid(alvo), c.agora(), c.ticks("tempo"));
            if (evento == 1) {
                c.cargas(1, 1);
                c.cena(0, alvo);
            } else if (evento == -1) {
                c.cargas(0, 0); // trocou de alvo: desarma
                c.cena(2, null);
            }
        }

        @Override
        public void projetilDisparado(LinhagemCtx c, Entity projetil) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.armado || !c.projetilPequeno(projetil)) {
                return;
            }
            LivingEntity alvo = c.alvoTravado();
            // The projectile counts only while the current lock is the target that armed it.
            // Firing here spends the arming and restarts the timer on the same target.
            if (alvo == null || !alvo.m_20148_().equals(e.alvo)) {
                return;
            }
            // velocidade 0.5 multiplies the speed by 1.5.
            c.acelerar(projetil, 1.0 + c.f("velocidade"));
            if (e.travado) {
                c.guiar(projetil, alvo);
            }
            e.travou(e.alvo, c.agora());
            c.cargas(0, 0);
        }
    }

    // ────────────────────── Perseguição Incessante ──────────────────────

    /**
     * Acertar Ki num alvo a pelo menos {@code distMin} blocos arma por {@code janela}
     * ticks: o dash até ele ou a perseguição custam {@code desconto} a menos e andam
     * {@code blocos} a mais.
     */
    public static final class PerseguicaoIncessante extends PassivaBase {

        public static final class Estado {
            public UUID alvo;
            /** Alvo da perseguição que ainda ganha o passo extra na chegada. */
            public UUID chegada;
            public long ate = NUNCA;
            public long chegadaAte = NUNCA;

            /**
             * Arma contra {@code alvo} se ele está a pelo menos {@code distMin}.
             * Retorna se armou.
             */
            public boolean arma(UUID alvo, double distancia, double distMin, long agora, int janela) {
                // A missing target id or a distance under distMin leaves any earlier arming in
                // place. Arming again replaces the target and restarts the window.
                if (alvo == null || distancia < distMin) {
                    return false;
                }
                this.alvo = alvo;
                ate = agora + janela;
                return true;
            }

            /** Alvo certo e janela aberta. */
            public boolean vale(UUID alvo, long agora) {
                // The window end is inclusive.
                return this.alvo != null && this.alvo.equals(alvo) && agora <= ate;
            }

            /** Custo com o desconto, arredondado. */
            public static int custo(int base, double desconto) {
                // base 15 with desconto 0.3 gives 10.5, rounded to 11.
                return (int) Math.round(base * (1.0 - desconto));
            }
        }

        PerseguicaoIncessante() {
            super(1, 2, 3);
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.ki()) {
                return;
            }
            int janela = c.ticks("janela");
            if (c.estado(Estado.class, Estado::new)
                    .arma(g.alvoId, c.distancia(g.alvo), c.f("distMin"), c.agora(), janela)) {
                c.janela(janela, janela);
                c.cena(0, g.alvo);
            }
        }

        @Override
        public void custoDash(LinhagemCtx c, Dash dash) {
            // Só o dash até o alvo conta.
            if (!dash.paraAlvo) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.vale(PassivasAndroide.uuid(dash.alvo), c.agora())) {
                return;
            }
            double desc = c.f("desconto");
            dash.ki = Estado.custo(dash.ki, desc);
            dash.vigor = Estado.custo(dash.vigor, desc);
            dash.distancia += c.f("blocos");
            // Marked so that aoDash consumes the window only for a dash that actually happens.
            dash.usar(no());
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash dash) {
            if (!dash.usou(no())) {
                return;
            }
            consumir(c, dash.alvo);
        }

        @Override
        public double custoChampions(LinhagemCtx c, AcaoChampions acao, LivingEntity alvo) {
            Estado e = c.estado(Estado.class, Estado::new);
            return acao == AcaoChampions.PERSEGUICAO && e.vale(PassivasAndroide.uuid(alvo), c.agora())
                ? 1.0 - c.f("desconto") : 1.0;
        }

        @Override
        public void aoAcaoChampions(LinhagemCtx c, AcaoChampions acao, LivingEntity alvo) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (acao != AcaoChampions.PERSEGUICAO || !e.vale(PassivasAndroide.uuid(alvo), c.agora())) {
                return;
            }
            // A chegada ainda dá o passo extra por CHEGADA_MAX ticks.
            e.chegada = PassivasAndroide.uuid(alvo);
            e.chegadaAte = c.agora() + CHEGADA_MAX;
            // consumir clears alvo but not chegada, so the arrival step survives consuming the
            // window.
            consumir(c, alvo);
        }

        @Override
        public void perseguicaoChegou(LinhagemCtx c, LivingEntity alvo, Vec3 visto) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.chegada == null || alvo == null || !e.chegada.equals(alvo.m_20148_())
                || c.agora() > e.chegadaAte) {
                return;
            }
            // One use only: cleared before the step, so it is spent even when passoAte finds no
            // room.
            e.chegada = null;
            // Steps from the seen point toward the target's current position, up to blocos and
            // stopping FOLGA (1.5) blocks short.
            Vec3 destino = PassivasAndroide.passoAte(visto, c.posicaoDe(alvo), c.f("blocos"), FOLGA);
            if (destino != null) {
                c.passoPara(destino);
            }
        }

        private void consumir(LinhagemCtx c, LivingEntity alvo) {
            c.estado(Estado.class, Estado::new).alvo = null; // consumido
            c.janela(0, 0);
            c.cena(1, alvo);
        }
    }

    // ────────────────────── Predador Mecânico ──────────────────────

    /**
     * Em luta, focar o mesmo alvo por {@code foco} ticks o vira presa: quando ele dá
     * dash, vanish, zanzoken ou chega, é marcado por {@code aviso} ticks, e o próximo
     * golpe leve nele nessa janela dá um passo de {@code passo} blocos até ele.
     */
    public static final class PredadorMecanico extends PassivaBase {

        public static final class Estado {
            public UUID alvo;
            public long desde = NUNCA;
            public long proximoAviso = NUNCA;
            public long passoAte = NUNCA;   // até quando o golpe leve dá o passo
            public boolean ligado;

            /**
             * Um tique do foco: troca de alvo desliga, e mirar o mesmo por {@code foco}
             * liga. Retorna 1 ao ligar, -1 ao desligar, 0 sem evento.
             */
            public int foco(UUID alvo, long agora, int foco) {
                if (alvo == null || !alvo.equals(this.alvo)) {
                    boolean estava = ligado;
                    this.alvo = alvo;
                    desde = agora;
                    ligado = false;
                    passoAte = NUNCA;
                    return estava ? -1 : 0;
                }
                if (!ligado && agora - desde >= foco) {
                    ligado = true;
                    return 1;
                }
                return 0;
            }

            /** Movimentos do oponente que a passiva lê. */
            public static boolean lido(Movimento m) {
                return m == Movimento.DASH || m == Movimento.DASH_PARA_LONGE
                    || m == Movimento.VANISH || m == Movimento.ZANZOKEN
                    || m == Movimento.IT_CHEGADA;
            }

            /** No máximo um aviso por {@code intervalo}; abre o passo por {@code tolerancia}. */
            public boolean viu(UUID alvo, Movimento m, long agora, int intervalo, int tolerancia) {
                // Rate limit: with intervalo 60, a read at tick 100 blocks new warnings until 160.
                // Each accepted read reopens the step window for tolerancia ticks.
                if (!ligado || alvo == null || !alvo.equals(this.alvo) || agora < proximoAviso
                    || !lido(m)) {
                    return false;
                }
                proximoAviso = agora + intervalo;
                passoAte = agora + tolerancia;
                return true;
            }

            /** A janela do passo está aberta. */
            public boolean passo(long agora) {
                return passoAte != NUNCA && agora <= passoAte;
            }
        }

        PredadorMecanico() {
            super(1, 2, 4);
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Out of combat the focus gets null, which turns it off and closes any step window.
            int ev = e.foco(c.emLuta() ? PassivasAndroide.uuid(c.alvoTravado()) : null, c.agora(),
                c.ticks("foco"));
            if (ev == 1) {
                c.cargas(1, 1);
                c.cena(0, c.alvoTravado());
            } else if (ev == -1) {
                c.cargas(0, 0);
                c.janela(0, 0);
                c.cena(2, null);
            }
        }

        @Override
        public void oponenteMoveu(LinhagemCtx c, LivingEntity entidade, Movimento m, Vec3 destino) {
            Estado e = c.estado(Estado.class, Estado::new);
            int aviso = c.ticks("aviso");
            if (!e.viu(PassivasAndroide.uuid(entidade), m, c.agora(),
                c.ticks("intervalo"), aviso)) {
                return;
            }
            c.marcaSo(entidade, 0, 0, aviso);
            if (destino != null) {
                c.cena(0, entidade, 1, destino);
            } else {
                c.cena(0, entidade, 1);
            }
            c.janela(aviso, aviso);
        }

        @Override
        public void golpeLeve(LinhagemCtx c, LivingEntity alvo) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.passo(c.agora()) || alvo == null
                || !alvo.m_20148_().equals(e.alvo)) {
                return;
            }
            // Spent before moving. The window and scene close even when passoAte returns null.
            e.passoAte = NUNCA;
            // From the player's own position toward the target, up to passo blocks and stopping
            // 1.5 short.
            Vec3 destino = PassivasAndroide.passoAte(c.posicao(), c.posicaoDe(alvo), c.f("passo"), FOLGA);
            if (destino != null) {
                c.passoPara(destino);
            }
            c.janela(0, 0);
            c.cena(1, alvo);
        }
    }

    // ────────────────────── Cadência Inumana ──────────────────────

    /**
     * A cada {@code golpes} golpes de combo seguidos (sem pausa maior que
     * {@code intervalo}), tira a pausa do Vigor e devolve {@code ki} de Ki.
     */
    public static final class CadenciaInumana extends PassivaBase {

        public static final class Estado {
            public int seguidos;
            public long ultimo = NUNCA;

            /** Conta o golpe; retorna se fechou um ciclo de {@code janela} golpes. */
            public boolean golpe(long agora, int intervalo, int janela) {
                // ultimo starts at NUNCA (about -4.6e18), so the first hit always restarts the
                // count. The subtraction cannot overflow for real tick values. A gap of exactly
                // intervalo keeps the chain going.
                if (agora - ultimo > intervalo) {
                    seguidos = 0;
                }
                seguidos += 1;
                ultimo = agora;
                // With golpes 5, the 5th, 10th, 15th… consecutive hits close a cycle. seguidos is
                // not reset when a cycle closes.
                return seguidos % Math.max(1, janela) == 0;
            }
        }

        CadenciaInumana() {
            super(1, 3, 0);
        }

        @Override
        public void aoCausar(LinhagemCtx c, Golpe g) {
            if (!g.conta || g.tipo != TipoGolpe.COMBO) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int janela = c.i("golpes");
            boolean fechou = e.golpe(c.agora(), c.ticks("intervalo"), janela);
            // Shows progress inside the current cycle: 7 hits with golpes 5 show 2 of 5, and a
            // closing hit shows 0.
            c.cargas(e.seguidos % janela, janela);
            if (!fechou) {
                return;
            }
            c.semPausaVigor();
            c.kiMais(c.f("ki"));
            c.cena(0, g.alvo);
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Clears the displayed count as soon as the chain lapses, without waiting for another
            // hit.
            if (e.seguidos > 0 && c.agora() - e.ultimo > c.ticks("intervalo")) {
                e.seguidos = 0; // parou de bater: zera a contagem
                c.cargas(0, 0);
            }
        }
    }

    // ────────────────────── Sem Respiração ──────────────────────

    /**
     * Técnicas de onda ou feixe em carga custam {@code desconto} a menos.
     */
    public static final class SemRespiracao extends PassivaBase {

        /** Tipos de Ki com desconto. */
        public static final class Estado {
            public static boolean ondaOuFeixe(String tipoKi) {
                // An exact, case-sensitive match; a null type is simply false.
                return "WAVE".equals(tipoKi) || "BEAM".equals(tipoKi);
            }
        }

        SemRespiracao() {
            super(1, 3, 1);
        }

        @Override
        public double custoTecnica(LinhagemCtx c) {
            String carga = c.tecnicaCarregando();
            return Estado.ondaOuFeixe(c.tipoKi(carga)) ? 1.0 - c.f("desconto") : 1.0;
        }
    }

    // ────────────────────── Reciclagem de Energia ──────────────────────

    /**
     * Fora de recarga, derrotar um inimigo devolve Ki e Vigor ({@code retorno}, ou
     * {@code retornoChefe} contra chefes) e quebrar a postura ou o rebote de um alvo
     * devolve {@code retornoQuebra}.
     */
    public static final class ReciclagemDeEnergia extends PassivaBase {

        ReciclagemDeEnergia() {
            super(1, 3, 2);
        }

        @Override
        public void derrota(LinhagemCtx c, LivingEntity vitima) {
            if (c.emRecarga()) {
                return;
            }
            // Kills and breaks share one recharge, so whichever comes first blocks the other.
            devolver(c, c.ehChefe(vitima) ? c.f("retornoChefe") : c.f("retorno"), vitima);
        }

        @Override
        public void quebraCausada(LinhagemCtx c, LivingEntity alvo, TipoQuebra tipo, TipoGolpe golpe) {
            if (c.emRecarga() || tipo == TipoQuebra.BARREIRA) {
                return;
            }
            devolver(c, c.f("retornoQuebra"), alvo);
        }

        private void devolver(LinhagemCtx c, double fracao, LivingEntity alvo) {
            // The same value is added to both Ki and Vigor.
            c.kiMais(fracao);
            c.vigorMais(fracao);
            c.recargaSegundos("recarga");
            c.cena(0, alvo);
        }
    }

    // ────────────────────── Resposta Instantânea ──────────────────────

    /**
     * Ao fim de um atordoamento, fora de recarga, o próximo dash dentro de
     * {@code janela} ticks sai de graça e dá {@code armadura} ticks em que golpes de
     * reação nível 0 não fazem efeito.
     */
    public static final class RespostaInstantanea extends PassivaBase {

        /**
         * Janela do dash grátis e fim da armadura.
         */
        public static final class Estado {
            public long ate = NUNCA;
            public long armaduraAte = NUNCA;

            public boolean armado(long agora) {
                return ate != NUNCA && agora <= ate;
            }

            /**
             * Nível da reação: com armadura, o nível 0 vira -1; o resto passa igual.
             */
            public static int reacao(int base, boolean armadura) {
                // Only level 0 changes; higher levels pass through even with armor.
                return armadura && base == 0 ? -1 : base;
            }
        }

        RespostaInstantanea() {
            super(1, 3, 3);
        }

        @Override
        public void atordoamentoTerminou(LinhagemCtx c, OrigemStun origem, LivingEntity alvo) {
            if (c.emRecarga()) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            int janela = c.ticks("janela");
            // Recharge starts when the window opens, whether or not a dash follows.
            e.ate = c.agora() + janela;
            c.recargaSegundos("recarga");
            c.janela(janela, janela);
            c.cena(0, alvo);
        }

        @Override
        public void custoDash(LinhagemCtx c, Dash dash) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (!e.armado(c.agora())) {
                return;
            }
            // Marked so the window is spent and the armor starts only if the dash actually
            // happens.
            dash.gratis();
            dash.usar(no());
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash dash) {
            if (!dash.usou(no())) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            e.ate = NUNCA;
            e.armaduraAte = c.agora() + c.ticks("armadura");
            c.janela(0, 0);
            c.cena(1, null);
        }

        @Override
        public int reacao(LinhagemCtx c, LivingEntity atacante, int base) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Inclusive: the armor holds on tick armaduraAte. At NUNCA it never holds.
            return Estado.reacao(base, c.agora() <= e.armaduraAte);
        }
    }

    // ────────────────────── Energia Sem Fim ──────────────────────

    /**
     * Em luta, ganha uma célula a cada {@code intervalo} ticks, até {@code max}. Uma
     * célula cobre a falta de Ki da técnica em carga (a mesma carga não gasta outra) ou
     * baixa o custo de um dash que não caberia no Vigor ou Ki atual; cada uso trava o
     * ganho por {@code trava} ticks.
     */
    public static final class EnergiaSemFim extends PassivaBase {

        static final String PEDIDO = "";

        /**
         * {@code tecnica} é a carga já coberta por uma célula; enquanto for a mesma,
         * a falta de Ki é coberta sem gastar outra.
         */
        public static final class Estado {
            public int celulas;
            public int acumulado;
            public long travaAte = NUNCA;
            public String tecnica;   // null = nenhuma carga coberta

            /** Um tique de {@code dt} ticks: acumula e retorna se ganhou uma célula. */
            public boolean passo(boolean emLuta, long agora, int dt, int intervalo, int max) {
                if (!emLuta) {
                    celulas = 0;
                    acumulado = 0;
                    tecnica = null;
                    travaAte = NUNCA;
                    return false;
                }
                // When full or locked, no progress accrues. gastar does not reset acumulado, so
                // after the lock it resumes where it stopped.
                if (agora < travaAte || celulas >= max) {
                    return false;
                }
                // With dt 5 and intervalo 100, a cell arrives every 20 tiques of combat outside
                // the lock.
                acumulado += dt;
                if (acumulado < intervalo) {
                    return false;
                }
                acumulado = 0;
                celulas += 1;
                return true;
            }

            /** Gasta uma célula e trava o ganho por {@code trava} ticks. */
            public void gastar(long agora, int trava) {
                celulas = Math.max(0, celulas - 1);
                travaAte = agora + trava;
            }

            /**
             * Custo de dash que excede o atual vira o atual arredondado pra baixo menos
             * 1 (mínimo 0); -1 quando o custo é zero ou já cabe.
             */
            public static int pagar(int custo, double atual) {
                // Worked example: custo 30 with atual 12.7 gives 11. custo 12 with atual 12.7
                // gives -1. -1 means "leave unchanged", which is distinct from a valid cost of 0.
                if (custo <= 0 || custo <= atual) {
                    return -1;
                }
                return (int) Math.max(0, Math.floor(atual) - 1);
            }
        }

        EnergiaSemFim() {
            super(1, 3, 4);
        }

        @Override
        public void tique(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            int antes = e.celulas;
            int max = c.i("max");
            boolean ganhou = e.passo(c.emLuta(), c.agora(), 5, c.ticks("intervalo"), max);
            // Also refreshes the display when the count changed without a gain, as in the reset
            // out of combat.
            if (ganhou || e.celulas != antes) {
                // With no cells the bar total is 0.
                c.cargas(e.celulas, e.celulas > 0 ? max : 0);
            }
        }

        /** Gasta uma célula e atualiza as cargas. */
        private void usar(LinhagemCtx c, Estado e) {
            // Each spend restarts the lock from now.
            e.gastar(c.agora(), c.ticks("trava"));
            int max = c.i("max");
            c.cargas(e.celulas, max);
            c.cena(1, null);
        }

        @Override
        public boolean cobrirFaltaKi(LinhagemCtx c, BigDecimal falta) {
            Estado e = c.estado(Estado.class, Estado::new);
            String carga = c.tecnicaCarregando();
            if (carga == null) {
                carga = "";
            }
            // A repeat shortfall in the same charge is covered for free. A new charge needs a cell
            // in hand.
            boolean mesma = carga.equals(e.tecnica);
            if (!mesma && e.celulas <= 0) {
                return false;
            }
            // Soma 1 acima da falta.
            c.kiSomar(falta.add(BigDecimal.ONE));
            if (!mesma) {
                // tecnica is set before usar, so later shortfalls in this charge do not spend
                // again.
                e.tecnica = carga;   // carga nova: gasta uma célula
                usar(c, e);
            }
            return true;
        }

        @Override
        public void cargaIniciada(LinhagemCtx c, TipoCarga tipo) {
            if (tipo != TipoCarga.TECNICA) {
                return;
            }
            Estado e = c.estado(Estado.class, Estado::new);
            e.tecnica = "".equals(e.tecnica) ? c.tecnicaCarregando() : null;
        }

        @Override
        public int kiDisparo(LinhagemCtx c, KiAttackData tec, int recarga) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Firing ends the coverage, so the next charge needs a new cell.
            e.tecnica = null;   // disparou: a carga coberta acabou
            return recarga;
        }

        @Override
        public void cargaInterrompida(LinhagemCtx c) {
            c.estado(Estado.class, Estado::new).tecnica = null;
        }

        @Override
        public void custoDash(LinhagemCtx c, Dash dash) {
            Estado e = c.estado(Estado.class, Estado::new);
            if (e.celulas <= 0) {
                return;
            }
            int v = Estado.pagar(dash.vigor, c.vigorAtual().doubleValue());
            int k = Estado.pagar(dash.ki, c.kiAtual().doubleValue());
            // A single cell covers both the Vigor and the Ki shortfall of one dash.
            if (v < 0 && k < 0) {
                return; // o dash cabe: não gasta célula
            }
            // Only the resource that would not fit is lowered.
            if (v >= 0) {
                dash.vigor = v;
            }
            if (k >= 0) {
                dash.ki = k;
            }
            // Marked so that the cell is spent only if the dash actually happens.
            dash.usar(no());
        }

        @Override
        public void aoDash(LinhagemCtx c, Dash dash) {
            if (!dash.usou(no())) {
                return;
            }
            usar(c, c.estado(Estado.class, Estado::new));
        }

        @Override
        public void saiuLuta(LinhagemCtx c) {
            Estado e = c.estado(Estado.class, Estado::new);
            // Reuses the out-of-combat branch of passo; the other arguments are ignored there.
            e.passo(false, c.agora(), 0, 1, 0);   // fora de luta zera tudo
            c.cargas(0, 0);
        }
    }
}
