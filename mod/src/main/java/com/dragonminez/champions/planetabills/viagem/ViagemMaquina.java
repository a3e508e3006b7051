package com.dragonminez.champions.planetabills.viagem;

/**
 * A viagem de ida ou volta como máquina de estados. Puro: os fatos do mundo chegam como {@link Evento}s e a decisão volta na
 * forma de uma {@link Acao}; a execução não vive aqui. Uma única máquina serve à ida e à volta — o sentido vem capturado no
 * {@link ViagemRegras.Plano}.
 *
 * <p>Tudo em ticks de servidor.
 */
public final class ViagemMaquina {

    public enum Estado {
        /** Esperando o palco montar (ou desistir). */
        PARTINDO,
        /** Está correndo. */
        NA_CORRENTE,
        /** Terminou — a ação devolvida diz se chegou ou se voltou atrás. */
        FIM
    }

    public enum Acao {
        NADA,
        /** Monta a cena e move o jogador. */
        PARTIR,
        /** Devolve tudo como estava e conta o motivo. */
        CANCELAR,
        /** Chegou: efeitos de chegada e o jogador em pé. */
        CONCLUIR
    }

    public enum Evento {
        /** Passou um tique de servidor com o jogador online. */
        TIQUE,
        /** Desiste enquanto o palco monta. */
        DESISTIR,
        /** Pede para encurtar a corrente, quando o plano permite. */
        ENCURTAR,
        /** O server validou o destino. */
        PRONTO,
        /** Não há cena: a máquina parte ou conclui sem ela. */
        SEM_CENA,
        GOLPE,
        OCUPADO,
        MORTE,
        /** Saiu do servidor. */
        SAIDA,
        MUNDO,
        PARADA,
        /** Andou além de {@link #RAIO_ANDOU} blocos. */
        ANDOU
    }

    private Estado estado = Estado.PARTINDO;
    /**
     * Stays empty until the machine reaches FIM.
     */
    private String motivo = "";

    public final ViagemRegras.Plano plano;
    public final long inicio;

    /** Tique em que a corrente começou ({@code -1} enquanto o palco monta). */
    private long partiuEm = -1L;
    /** Primeiro tique em que dá para chegar. */
    private long minimo = Long.MAX_VALUE;
    /** Tique em que a corrente conclui à força. */
    private long limite = Long.MAX_VALUE;

    private boolean encurtou, pronto, semCena;

    public ViagemMaquina(final ViagemRegras.Plano plano, final long tiqueInicio) {
        this.plano = plano;
        this.inicio = tiqueInicio;
    }

    public Estado estado() {
        return this.estado;
    }

    public String motivo() {
        return this.motivo;
    }

    public boolean jaPartiu() {
        return this.partiuEm >= 0;
    }

    public boolean encurtou() {
        return this.encurtou;
    }

    public boolean semCena() {
        return this.semCena;
    }

    public long partiuEm() {
        return this.partiuEm;
    }

    public long limite() {
        return this.limite;
    }

    /** Primeiro tique em que um {@link Evento#PRONTO} já conclui a viagem. */
    public long minimo() {
        return this.minimo;
    }

    public boolean protegido() {
        return this.estado == Estado.NA_CORRENTE && this.plano.protege();
    }

    /** Tempo restante da corrente em ms até {@link #previsto()}. Fonte do countdown. */
    public long restanteMs(final long tique) {
        if (this.estado != Estado.NA_CORRENTE) {
            return 0;
        }

        final long alvo = this.previsto();
        // Ticks become milliseconds at 50 ms each, i.e. 20 ticks per second: 40 ticks left gives
        // 2000 ms. Past due clamps to 0. The state check above guarantees partiuEm is set, so
        // previsto() is finite here.
        return Math.max(0, (alvo - tique) * 50L);
    }

    /**
     * Tique previsto para o fim da corrida: 3s depois do mínimo se encurtou, senão a duração da corrente mais 6,4s a partir
     * da partida. {@link Long#MAX_VALUE} enquanto não partiu.
     */
    public long previsto() {
        if (this.partiuEm < 0) {
            return Long.MAX_VALUE;
        }
        return this.encurtou
                ? this.minimo + ViagemRoteiro.ticks(RAIO_ANDOU)
                : this.partiuEm + ViagemRoteiro.ticks(this.plano.correnteS() + 6.4);
    }

    /** Alimenta a máquina e devolve o que fazer. Evento que não se aplica ao estado devolve {@link Acao#NADA}. */
    public Acao em(final Evento evento, final long tique) {
        // FIM absorbs every later event and every later partiu() call.
        if (this.estado == Estado.FIM) {
            return Acao.NADA;
        }

        if (this.estado == Estado.PARTINDO) {
            return switch (evento) {
                // Sem cena parte logo; com cena espera o palco montar.
                case TIQUE -> !this.semCena && tique - this.inicio < ViagemRoteiro.ticks(4.6)
                        ? Acao.NADA
                        : Acao.PARTIR;
                case SEM_CENA -> {
                    this.semCena = true;
                    yield Acao.PARTIR;
                }
                case DESISTIR -> cancelar(M_DESISTIU);
                case GOLPE -> cancelar(M_GOLPE);
                case OCUPADO -> cancelar(M_OCUPADO);
                case MORTE -> cancelar(M_MORTE);
                case SAIDA -> cancelar(M_SAIDA);
                case MUNDO -> cancelar(M_MUNDO);
                case PARADA -> cancelar(M_PARADA);
                // PRONTO is only remembered while the stage mounts. It takes effect on the first
                // current tick at or after minimo.
                case PRONTO -> {
                    this.pronto = true;
                    yield Acao.NADA;
                }
                default -> Acao.NADA;
            };
        }

        // NA_CORRENTE — só conclui, nunca cancela.
        return switch (evento) {
            // Order matters: no scene concludes at once, then a ready destination past minimo, and
            // only then the forced limit. The limit concludes even without PRONTO.
            case TIQUE -> this.semCena
                    ? concluir(M_SEM_CENA)
                    : this.pronto && tique >= this.minimo ? concluir(M_PRONTO)
                    : tique >= this.limite ? concluir(M_LIMITE) : Acao.NADA;
            case SEM_CENA -> {
                this.semCena = true;
                yield concluir(M_SEM_CENA);
            }
            case MORTE -> concluir(M_MORTE);
            case SAIDA -> concluir(M_SAIDA);
            case MUNDO -> concluir(M_MUNDO);
            case PARADA -> concluir(M_PARADA);
            case PRONTO -> {
                this.pronto = true;
                yield tique >= this.minimo ? concluir(M_PRONTO) : Acao.NADA;
            }
            case ENCURTAR -> {
                // ENCURTAR counts once. Math.min means shortening can only pull minimo and limite
                // earlier. With curtaS 2.5 and limiteExtraS 12, minimo is 1.5 s and limite 25.5 s
                // from this tick.
                if (this.plano.podeEncurtar() && !this.encurtou) {
                    this.encurtou = true;
                    this.minimo = Math.min(this.minimo, tique + ViagemRoteiro.ticks(this.plano.curtaS() * 0.6));
                    this.limite = Math.min(this.limite, tique + ViagemRoteiro.ticks(
                            this.plano.curtaS() + 3.0 + 8.0
                                    + this.plano.limiteExtraS()));
                }
                yield Acao.NADA;
            }
            case ANDOU -> concluir(M_ANDOU);
            default -> Acao.NADA;
        };
    }

    /** O palco montou (ou tentou). Se não montou, a viagem é cancelada. */
    public Acao partiu(final boolean montado, final long tique) {
        if (this.estado != Estado.PARTINDO) {
            return Acao.NADA;
        }
        // A failed mount leaves partiuEm at -1, so chegouDeFato() stays false.
        if (!montado) {
            return cancelar(M_FALHOU);
        }

        this.estado = Estado.NA_CORRENTE;
        this.partiuEm = tique;
        // minimo is the surf-reduced duration plus 5.2 s. With correnteS 20 and ganho 0.35 that is
        // about 14.81 + 5.2 = 20.01 s after departure. limite with extra 12 is 20 + 14.4 + 12 =
        // 46.4 s.
        this.minimo = tique + Math.max(0, ViagemRoteiro.ticks(this.plano.correnteMinS() + 5.7 - 0.5));
        this.limite = tique + ViagemRoteiro.ticks(this.plano.correnteS() + 6.4
                + 8.0 + this.plano.limiteExtraS());
        // A SEM_CENA seen before departure ends the trip here. partiuEm is already set, so it
        // counts as an arrival.
        return this.semCena ? concluir(M_SEM_CENA) : Acao.NADA;
    }

    private Acao cancelar(final String motivo) {
        this.estado = Estado.FIM;
        this.motivo = motivo;
        return Acao.CANCELAR;
    }

    private Acao concluir(final String motivo) {
        this.estado = Estado.FIM;
        this.motivo = motivo;
        return Acao.CONCLUIR;
    }

    /**
     * Andou mais de {@link #RAIO_ANDOU} blocos no plano desde o ponto inicial? Distância não finita não conta.
     */
    public static boolean andou(final double xInicio, final double zInicio, final double xAgora, final double zAgora) {
        final double dx = xAgora - xInicio;
        final double dz = zAgora - zInicio;
        final double m = dx * dx + dz * dz;
        // Squared distances avoid the square root. Exactly 3 blocks does not count, and NaN or
        // infinite coordinates give false.
        return Double.isFinite(m) && m > RAIO_ANDOU * RAIO_ANDOU;
    }

    /**
     * A viagem chegou de verdade? Só se partiu, terminou e o motivo não é morte, troca de mundo ou saída do servidor.
     */
    public boolean chegouDeFato() {
        // PARADA, ANDOU, LIMITE, PRONTO and SEM_CENA all count as arrival. Only death, world
        // change and logout do not.
        return jaPartiu()
                && this.estado == Estado.FIM
                && !M_MORTE.equals(this.motivo)
                && !M_MUNDO.equals(this.motivo)
                && !M_SAIDA.equals(this.motivo);
    }

    /** Decide se o dano cancela a viagem. Puro, para a decisão ganhar teste. */
    public static boolean cancelaDanoExato(final boolean playerAtingido, final boolean temEscudo, final boolean naCorrente) {
        // && binds tighter than ||. On the current this is always true, whatever the hit or
        // shield.
        return playerAtingido && !temEscudo || naCorrente;
    }

    /** Raio, em blocos, além do qual o jogador conta como tendo andado. */
    public static final double RAIO_ANDOU = 3.0;

    public static final String M_DESISTIU = "desistiu";
    public static final String M_GOLPE = "golpe";
    public static final String M_OCUPADO = "ocupado";
    public static final String M_MORTE = "morte";
    public static final String M_SAIDA = "saida";
    public static final String M_MUNDO = "mundo";
    public static final String M_PARADA = "parada";
    public static final String M_FALHOU = "falhou";
    public static final String M_LIMITE = "limite";
    public static final String M_PRONTO = "pronto";
    public static final String M_SEM_CENA = "sem_cena";
    public static final String M_ANDOU = "andou";

}
