/*
 * Holds the event HUD's mutable state as public fields, grouped into phase and clock, contract,
 * pocket, exit, objective, notices, compass and personal result. Per-type counts use seven-entry
 * arrays. Notices and compass marks are preallocated pools whose used length is tracked by nAvisos
 * and nMarcas, so their objects are refilled rather than reallocated. Times are in milliseconds,
 * and several start at -1 to mean "not yet".
 */
package com.dragonminez.champions.garimpo.cliente.hud;

/** Estado da HUD do evento. */
public final class GarimpoHudEstado {

    // fase e relógio
    public int fase;
    public long faseFimMs;
    public long inicioMs;
    public long fimMs;
    public int batida;
    public long batidaMs;

    // contrato
    public String nivelNomeLang = "";
    public String faixaLang = "";
    public int nivelOrdem;
    public int nivelCor = 0xFFCFD8E6;
    public int papel;
    public boolean pvp;
    public boolean tregua;
    public boolean reduzido;
    public boolean primeiraVez;
    public boolean entradaAberta;
    public boolean semQuorum;
    public boolean foraDaFaixa;
    public int naFrente;
    public long cascaAteMs;
    public long reaparecerMs;

    // bolso
    public final int[] carga = new int[7];
    public final int[] remessa = new int[7];
    /** Teto do contrato por tipo. */
    public final int[] teto = new int[7];
    public int cargaTotal;
    public int capacidade = 60;
    public boolean inativo;
    public boolean levandoCapsula;
    public boolean semPagamento;
    public boolean tetoCheio;
    public boolean naDoca;

    // saída (-1 = sem saída em curso)
    public long saidaDesdeMs = -1;
    public long saidaParouMs = -1;
    public int saidaMs = 3000;

    // objetivo
    public int objetivo;
    public int objetivoArg;
    /**
     * Starts at -1, below any real distance, so an unset distance can be told apart from zero.
     */
    public double objetivoDist = -1;
    public String objetivoAlvo = "";
    public long objetivoDesdeMs;

    // avisos
    public static final class Aviso {
        public String texto = "";
        public int tom;
        public long inicioMs, fimMs;
    }
    /**
     * There are only two notice slots, and nAvisos says how many of them currently hold valid
     * data.
     */
    public final Aviso[] avisos = {new Aviso(), new Aviso()};
    public int nAvisos;

    // bússola
    public static final class Marca {
        public int tipo;
        public double x, y;
        public boolean naTela;
        public double ang, dist;
        public String rotulo = "";
        public String sub = "";
        public int cor;
        public String letra = "";
        public int estado;
        public double progresso;
    }
    public final Marca[] marcas = new Marca[24];
    /**
     * Counts marks handed out by marca(). Once it reaches 24 it stops growing, and every further
     * call returns the same last Marca, so only that one gets overwritten.
     */
    public int nMarcas;
    /** Próxima marca livre; com todas em uso, reusa a última. */
    public Marca marca() { return nMarcas < marcas.length ? marcas[nMarcas++] : marcas[marcas.length - 1]; }

    // -1 = ainda não mostrado
    public long cartoesDesdeMs = -1;
    public long caiuDesdeMs = -1;
    public String perdas = "";

    public static final int BONUS_GANHOU = 1, BONUS_SAIU_CEDO = 2, BONUS_AUSENTE = 3;

    // meu resultado
    public static final class Resultado {
        public boolean ativo;
        public long desdeMs;
        public final int[] ganho = new int[7];
        public final int[] teto = new int[7];
        public String momento = "";
        public int motivo;
        public int veios, capsulas, golpesKatchin, quedas;
        public int cor = 0xFFCFD8E6; public String nivelNome = "";
        public boolean parcial;
        public int bonusPct; public int bonusEstado;
    }
    public final Resultado resultado = new Resultado();

    public static final int MOTIVO_PARCIAL = 6;

    public long agoraMs;

    public GarimpoHudEstado() {
        // Filling every slot up front means marca() never returns null.
        for (int i = 0; i < marcas.length; i++) marcas[i] = new Marca();
        cartoesDesdeMs = -1;
        caiuDesdeMs = -1;
        perdas = "";
    }

    /**
     * The && binds tighter than ||, so this reads (fase != 0 && fase != 12) || resultado.ativo.
     * For example, fase 12 with an active result still gives true.
     */
    public boolean ativo() { return fase != 0 && fase != 12 || resultado.ativo; }
}
