package com.dragonminez.champions.entrada;

/**
 * Máquina de estados da entrada: salão, idioma, criação, seleção e entrada no jogo.
 *
 * <p>Não conhece MC, rede nem arquivos: é alimentada por eventos (chegou, pronto,
 * idioma, entrar, trocou, criar, criado, sair...) e pelo relógio ({@link #tick}),
 * e devolve o {@link Efeito} que o chamador deve aplicar.
 */
public final class EntradaMaquina {

    public enum Estado {
        /** Voltando do Esc; ao fim do prazo pede a chegada ao salão. */
        VOLTANDO,
        /** No salão, esperando ficar pronto. */
        SALAO,
        /** Escolhendo o idioma. */
        IDIOMA,
        /** Criando um personagem. */
        CRIACAO,
        /** Escolhendo o personagem a jogar. */
        SELECAO,
        /** Entrando no jogo até o prazo acabar. */
        ENTRANDO,
        /** Saiu do salão. */
        SAIU
    }

    /** O que a transição pede fazer do lado da cena/mundo. */
    public enum Efeito {
        NADA,
        /** Evento recebido num estado em que não se aplica. */
        FORA_DE_HORA,
        /** A volta do Esc terminou: chegar ao salão. */
        CHEGAR_AO_SALAO,
        FASE_IDIOMA, FASE_CRIACAO, FASE_SELECAO,
        /** Idioma aceito: gravar a escolha. */
        GRAVAR_IDIOMA,
        /** Pediu um personagem: trocar para o slot pedido. */
        TROCAR,
        /** Pediu a criação num slot. */
        CRIAR_SLOT,
        /** Começa a entrada no jogo. */
        COMECAR_ENTRAR,
        /** Solta o salão. */
        SOLTAR
    }

    /** Durações em ticks. {@code esperaCriado} é quantos ticks a criação espera, com o
     *  personagem já existente, antes de começar a entrar. */
    public record Tempos(int entrar, int entrarRapido, int nascimento, int voltar,
                         int esperaPronto, int esperaCriado) {
        /**
         * With these defaults a newly created character enters in 64 + 60 = 124 ticks, or 48 + 60
         * = 108 in fast mode.
         */
        public static final Tempos PADRAO = new Tempos(64, 48, 60, 30, 600, 100);
        /** Limita cada duração a [0, 1200] ticks (60s); {@code esperaPronto} tem mínimo 20
         *  e {@code esperaCriado} mínimo 1. */
        public Tempos {
            entrar = limite(entrar);
            entrarRapido = limite(entrarRapido);
            nascimento = limite(nascimento);
            voltar = limite(voltar);
            // Clamped first, then raised, so -5 becomes 20 and 5000 becomes 1200. The hall
            // therefore waits at least 20 ticks before it is ready.
            esperaPronto = Math.max(20, limite(esperaPronto));
            // A minimum of 1 means the first tick with an existing character already starts the
            // entry.
            esperaCriado = Math.max(1, limite(esperaCriado));
        }

        private static int limite(int t) { return Math.max(0, Math.min(t, 1200)); }
    }

    public final boolean voltouDoEsc;
    public final boolean teste;

    private final Tempos tempos;

    private Estado estado;
    private int prazo;
    private boolean primeiraVez;
    private boolean rapida;
    private boolean nascimento;
    private int slotPedido = -1;
    private int esperaCriado;

    public EntradaMaquina(boolean voltouDoEsc, boolean teste, boolean rapida, Tempos tempos) {
        this.voltouDoEsc = voltouDoEsc;
        this.teste = teste;
        this.rapida = rapida;
        // A null value falls back to the defaults.
        this.tempos = tempos == null ? Tempos.PADRAO : tempos;
        this.estado = voltouDoEsc ? Estado.VOLTANDO : Estado.SALAO;
        this.prazo = voltouDoEsc ? this.tempos.voltar() : this.tempos.esperaPronto();
    }

    public Estado estado() { return estado; }
    public boolean primeiraVez() { return primeiraVez; }
    /** Se a entrada usa o tempo rápido. */
    public boolean rapida() { return rapida; }
    /** Se a entrada em curso veio de um personagem recém-criado (soma o tempo de nascimento). */
    public boolean nascimento() { return nascimento; }
    public int slotPedido() { return slotPedido; }
    public int prazo() { return prazo; }

    public boolean noSalao() { return estado != Estado.SAIU; }

    /** A criação só é permitida na fase de criação e fora do teste. */
    public boolean permiteCriacao() { return estado == Estado.CRIACAO && !teste; }

    /** A criação foi fechada. Sem seleção, fora de hora; com personagem já criado (fora do
     *  teste) começa a entrar; senão volta para a seleção. */
    public Efeito cancelarCriacao(boolean temPersonagem, boolean temSelecao) {
        // The order matters: without a selection this is out of turn even in SELECAO. Already in
        // SELECAO, it only repeats the phase and changes nothing.
        if (!temSelecao) return Efeito.FORA_DE_HORA;
        if (estado == Estado.SELECAO) return Efeito.FASE_SELECAO;
        if (estado != Estado.CRIACAO) return Efeito.FORA_DE_HORA;
        // Counts as a new character, so the birth time is added.
        if (temPersonagem && !teste) return comecar(true);
        estado = Estado.SELECAO;
        primeiraVez = false;
        nascimento = false;
        // Clears everything left over from the creation so the selection starts clean.
        prazo = 0;
        esperaCriado = 0;
        slotPedido = -1;
        return Efeito.FASE_SELECAO;
    }

    /** Chegou ao salão: recomeça a espera de pronto. */
    public void chegou() {
        estado = Estado.SALAO;
        prazo = tempos.esperaPronto();
    }

    /** O salão ficou pronto. Decide a fase: idioma se ainda não escolhido (ou no teste),
     *  criação na primeira vez, senão seleção. */
    public Efeito pronto(boolean temPersonagem, boolean temIdioma) {
        // Only SALAO moves on. In any other state this just repeats the current phase, or NADA, so
        // repeated calls are harmless.
        if (estado == Estado.SALAO) {
            // Test mode always behaves like a first time and always passes through IDIOMA, which
            // then leads to CRIACAO.
            primeiraVez = teste || !temPersonagem;
            estado = teste || !temIdioma ? Estado.IDIOMA
                    : primeiraVez ? Estado.CRIACAO : Estado.SELECAO;
            esperaCriado = 0;
        }
        return faseAtual();
    }

    private Efeito faseAtual() {
        return switch (estado) {
            case IDIOMA -> Efeito.FASE_IDIOMA;
            case CRIACAO -> Efeito.FASE_CRIACAO;
            case SELECAO -> Efeito.FASE_SELECAO;
            default -> Efeito.NADA;
        };
    }

    /** Idioma escolhido; se aceito, segue para a criação ou a seleção. */
    public Efeito idioma(boolean aceito) {
        if (estado != Estado.IDIOMA) return Efeito.FORA_DE_HORA;
        // A rejected language keeps IDIOMA and is not treated as out of turn.
        if (!aceito) return Efeito.NADA;
        estado = primeiraVez ? Estado.CRIACAO : Estado.SELECAO;
        esperaCriado = 0;
        return Efeito.GRAVAR_IDIOMA;
    }

    public Efeito sair() {
        // There is no leaving from CRIACAO, VOLTANDO or ENTRANDO. Use pular to cut an entry short.
        if (estado != Estado.SALAO && estado != Estado.IDIOMA && estado != Estado.SELECAO)
            return Efeito.FORA_DE_HORA;
        estado = Estado.SAIU;
        return Efeito.SOLTAR;
    }

    public Efeito entrar(int slotEscolhido) {
        if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
        // The state does not change. It waits for trocou, and the slot is not validated here.
        slotPedido = slotEscolhido;
        return Efeito.TROCAR;
    }

    /** A troca respondeu. Com personagem, começa a entrar; vazio, abre a criação. */
    public Efeito trocou(boolean temPersonagem) {
        if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
        primeiraVez = !temPersonagem;
        // An existing character enters without the birth time.
        if (temPersonagem) return comecar(false);
        estado = Estado.CRIACAO;
        esperaCriado = 0;
        return Efeito.FASE_CRIACAO;
    }

    /** Pede a criação no slot dado. */
    public Efeito criar(int slot) {
        if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
        slotPedido = slot;
        return Efeito.CRIAR_SLOT;
    }

    /** A criação abriu a partir da seleção. */
    public Efeito criacaoAberta() {
        if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
        primeiraVez = true;
        estado = Estado.CRIACAO;
        esperaCriado = 0;
        return Efeito.FASE_CRIACAO;
    }

    public Efeito criado(boolean temPersonagem) {
        if (estado != Estado.CRIACAO) return Efeito.FORA_DE_HORA;
        // No teste começa a entrar mesmo sem personagem.
        if (!temPersonagem && !teste) return Efeito.NADA;
        return comecar(true);
    }

    private Efeito comecar(boolean nasceu) {
        nascimento = nasceu;
        estado = Estado.ENTRANDO;
        // Fast mode is read now, so calling rapida(boolean) later does not change an entry already
        // under way.
        prazo = (rapida ? tempos.entrarRapido() : tempos.entrar())
                + (nasceu ? tempos.nascimento() : 0);
        return Efeito.COMECAR_ENTRAR;
    }

    public Efeito pular() {
        // Outside ENTRANDO this returns NADA, not FORA_DE_HORA.
        if (estado != Estado.ENTRANDO) return Efeito.NADA;
        estado = Estado.SAIU;
        return Efeito.SOLTAR;
    }

    /** A saída foi recusada: volta para a seleção. */
    public Efeito saidaRecusada() {
        // Any SAIU reopens the selection, whether it came from sair, pular or the end of the
        // entry.
        if (estado != Estado.SAIU) return Efeito.FORA_DE_HORA;
        estado = Estado.SELECAO;
        return Efeito.FASE_SELECAO;
    }

    /** Define se a entrada usa o tempo rápido. */
    public void rapida(boolean rapida) { this.rapida = rapida; }

    public Efeito tick(boolean temPersonagem, boolean temIdioma) {
        switch (estado) {
            case VOLTANDO -> {
                // The state stays VOLTANDO, so CHEGAR_AO_SALAO repeats on every tick until
                // chegou() is called.
                if (--prazo > 0) return Efeito.NADA;
                return Efeito.CHEGAR_AO_SALAO;
            }
            case SALAO -> {
                // pronto always leaves SALAO, so this fires only once.
                if (--prazo > 0) return Efeito.NADA;
                return pronto(temPersonagem, temIdioma);
            }
            case CRIACAO -> {
                // Só fora do teste: com o personagem já existente, espera alguns ticks
                // antes de começar a entrar.
                if (!temPersonagem || teste) {
                    // If the character disappears, the wait starts over from zero.
                    esperaCriado = 0;
                    return Efeito.NADA;
                }
                // With esperaCriado 100, the entry starts on the 100th consecutive tick that has a
                // character.
                if (++esperaCriado < tempos.esperaCriado()) return Efeito.NADA;
                return comecar(true);
            }
            case ENTRANDO -> {
                // With a zero deadline, --prazo reaches -1 and the entry ends on the first tick.
                if (--prazo > 0) return Efeito.NADA;
                estado = Estado.SAIU;
                return Efeito.SOLTAR;
            }
            default -> { return Efeito.NADA; }
        }
    }
}
