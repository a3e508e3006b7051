package com.dragonminez.champions.armas.logica;

/**
 * Um lutador: corpo físico, estado de animação e de combate, entrada do tick
 * e estado visual.
 */
public final class Lutador {
    /** Índice no mundo. */
    public int id;
    public String nome = "lutador";
    public boolean npc;
    /** Índice da entidade ou -1. */
    public int entidade = -1;
    public boolean ausente;

    // ---- corpo (colisão) ----
    public double x, y, z;
    public double vx, vy, vz;
    /** Graus. */
    public double yaw;
    /** Inclinação da mira, em graus. */
    public double pitch;
    public double altura = 1.8;
    public double largura = 1.0;
    public boolean noChao = true;
    /** Voo. */
    public boolean voando;

    // ---- animação / combate ----
    public int estado = 0, fase = 0;
    public double tEstado, durEstado;
    public double relogio;
    public Passo passo;
    public double t, tAnt;
    /**
     * -1 marks "no hold deadline"; the other -1 time fields below use the same marker.
     */
    public double segurarAte = -1;
    /** Posições no combo. */
    public int comboIdx, arIdx;
    public double comboFim = -1;
    /** O último passo executado. */
    public Passo ultimoPasso;
    public double fimClipe = -1;
    public int janela = -1;
    /** Estilo atual, índice em {@link #estilos}. */
    public int estiloIdx;
    /**
     * estiloIdx indexes this array, so it must stay between 0 and estilos.length - 1 whenever a
     * new array is assigned.
     */
    public int[] estilos = {0, 1};
    /** Arma na mão, ou -1. */
    public int arma = -1;
    /** Classe de base do personagem, ou -1. */
    public int base = -1;
    /** Alcance da arma na mão. */
    public double alcance = 1.0;
    /** Parada restante. */
    public double parada;
    /** Duração total e classe da parada. */
    public double paradaTotal;
    public int paradaClasse = -1;
    /** Buffer do ataque: comando guardado. */
    public int bufCmd = 0;
    /** Bits dos modificadores junto com o comando. */
    public int bufMods;
    public double bufT, bufAte;
    public boolean bufCedo;
    public boolean avaliaBuffer;
    public boolean semRitmo;
    /** A tecla de ataque está segurada. */
    public boolean segurandoAtaque;
    public boolean ataqueAdiado;
    public int modsAdiados;
    public double tAtaqueApertou;
    public double cargaMs;
    public boolean cargaCheia;
    public boolean guardaSegura;
    public double tGuardaApertou = -1;
    public boolean apertoPendente;
    /** Parries falhos e o instante do último. */
    public int falhas;
    /**
     * Starts far in the past so any "time since last failed parry" check reads as long expired on
     * the first tick.
     */
    public double tUltFalha = -1e5;
    /** Contra-ataque: fim da janela, se foi perfeito e o alvo. */
    public double contraAte = -1;
    public boolean contraPerfeito;
    public int alvoContra = -1;
    /** Barra de postura. */
    public double postura, posturaMax;
    /**
     * Same far-past start as tUltFalha, so no recent posture change is seen at spawn.
     */
    public double tUltPostura = -1e5;
    public double protecaoAte = -1;
    /**
     * Health starts full; vida and vidaMax begin equal.
     */
    public double vida = 1000.0, vidaMax = 1000.0;
    public double danoTotal;
    public long acertados;

    public Passo cleaveP;
    public int cleaveK = -1;
    public double cleaveT = -1;
    /**
     * NaN compares false with every value, so no comparison against the last cleave instant passes
     * until a real time is stored.
     */
    public double cleaveUlt = Double.NaN;

    public double cleaveMin, cleaveMax, cleaveRaio, cleaveY0, cleaveY1;
    public boolean cleaveOk;
    public double cleaveLivreAte = -1;
    public boolean golpeAcertou;
    /** Quanto do avanço já foi feito. */
    public double avancoFeito;

    public int alvo = -1;
    public double dashAte = -1;
    /**
     * dashFim starts far in the past so a just-ended-dash window never looks open at spawn.
     */
    public double dashFim = -1e5, dashDx, dashDz;
    public double dashRecargaAte = -1;
    /**
     * Far-past start so no recent hit or parry is seen at spawn.
     */
    public double tUltAcertoOuParry = -1e5;
    /** Micro-dash: fim, altura do piso e direção. */
    public double microDashFim = Double.NEGATIVE_INFINITY, microDashPisoY;
    public int microDashDir;

    // ---- reação ao acerto ----
    public int reacao = 0;
    /** Direção do empurrão. */
    public double reacaoDx, reacaoDz;
    public boolean lancado, levantando, apanhandoNoAr;
    /** Golpe final: direção, passo e alvo. */
    public int finalDir, finalPasso, finalAlvo = -1;

    public Passo forcarPasso;
    public double avisoMs;
    public boolean avisoVermelho;
    public double sx0, sz0, syaw0;
    public double segVisEm = -1, segVisAte = -1;
    public double desvioEmenda = -1;
    public String desvioProximo;
    public boolean saltoPendente;
    /** Carga do disparo. */
    public boolean carregando, cargaFeita, projFeito;
    public int cargaNivel, cargaGuardada;
    public boolean ondaFeita;
    /** Escola do estilo divino (0 nenhuma) e volta da corrente (0 A, 1 B). */
    public int escola, volta;
    /** Marca: quem a deixou (-1 nenhuma) e até quando vale. */
    public int marcaDe = -1;
    public double marcaAte = -1;

    public double multDano = 1.0, multPostura = 1.0;
    public boolean inaparavelAgora;
    public boolean embainhado;
    public boolean pressa;
    public int ritmoNivel;
    public boolean tropeco;
    public boolean estaloFeito;
    /** Multiplicador da velocidade da animação. */
    public double velMult = 1.0;

    public boolean gpAtivo;
    public double gpUltimo = -1;
    public double tGuardaSeguraDesde;
    public double avEscala = 1.0;

    public double agulhasEm = -1;
    public int agulhasAlvo = -1;
    /** Quantidade de pontos do arco, -1 sem arco. */
    public int arcoN = -1;
    /** Até 32 pontos (x, y, z) do arco. */
    public final double[] arcoPts = new double[96];

    /** Animação de transição pendente. */
    public String transicaoClipe;
    public double transicaoAte = -1;
    public int armaDepois = -1;
    public boolean preIai;
    public double preIaiT, preIaiAte, preIaiVel;

    /** Barra de ki. */
    public double ki, kiMax;
    /** Comprimento, como fração da lâmina. */
    public double comprimento = 1.0;
    /** A lâmina some até esse instante. */
    public double laminaApagadaAte = -1;
    /** Instante do último gasto de ki. */
    public double tUltGastoKi = -1e5;

    /** Cena em curso. */
    public Cena cena;
    public double cenaT;
    public int cenaEv;
    public int cenaOutro = -1;
    public double cenaOx, cenaOz, cenaYaw, cenaDx, cenaDz;
    public double cenaOy;
    public boolean cenaSolta;
    public double cenaGuardado;

    /**
     * ent, vis and sub are final, so each tick overwrites their fields in place and the references
     * never change.
     */
    public final Entrada ent = new Entrada();
    public final Visual vis = new Visual();
    /**
     * Exactly two sub-registers; index only with 0 or 1.
     */
    public final SubRegistro[] sub = {new SubRegistro(), new SubRegistro()};
    /** Posição anterior (para interpolar entre ticks). */
    public double px, py, pz, pyaw;
    public double livreTick;

    /** Entrada do tick. */
    public static final class Entrada {
        public double frente, lado, yaw;
        public double tAtaque;
        public boolean ataque, soltouAtaque, segura, guarda, dash, troca, pulo, espaco, shift, finaliza;
        /**
         * Tick copy of the held-guard flag; the fighter keeps its own guardaSegura across ticks.
         */
        public boolean guardaSegura;
        /** Instante em que a guarda foi apertada. */
        public double tGuarda = -1;
    }

    /**
     * Estado visual do lutador.
     */
    public static final class Visual {
        /** Animação tocando. */
        public String clipe = "";
        public double t, tInicio;
        /**
         * Previous clip and sequence start empty and zero, so the first clip change has nothing to
         * blend from.
         */
        public String clipeAnt = "";
        public int seqAnt;
        public double vel = 1.0;
        /** Sequência do clipe. */
        public int seq;
        /** Mistura entre clipes. */
        public double mistura = 120.0;
        public boolean segurando;
        public double brilho;
        public int aviso;
        public boolean avisoVermelho;
        public String base = "";
        public double tremor;
    }

    /**
     * Registro de tempos e sequências de um sub-relógio do lutador.
     */
    public static final class SubRegistro {
        /**
         * Both timestamps start at 0.
         */
        public double t0 = 0, t1 = 0;
        public int seq0, seq1;
        public double congela;
        public double anda;
    }
}
