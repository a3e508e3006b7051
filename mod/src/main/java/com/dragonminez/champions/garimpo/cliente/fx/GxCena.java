/*
 * Holds one frame of scene state: time, camera origin and matrices, its own copy of the ambient
 * values, ambient anchors, and fixed pools of field objects. Every pool object is allocated once.
 * limpar resets the counts, each builder call such as veio() hands out the next slot to fill, and
 * readers use the first nVeios, nPortais and so on entries. Slots are reused across rebuilds, so
 * any field a builder does not write keeps its value from the previous scene.
 */
package com.dragonminez.champions.garimpo.cliente.fx;

import java.lang.reflect.Array;
import java.util.function.Supplier;

import org.joml.Matrix4f;

/**
 * Estado da cena a desenhar: camera, ambiente e os objetos do campo, guardados
 * em pools reaproveitados a cada montagem.
 */
public final class GxCena {

    public double t;
    public boolean movimentoReduzido;
    public boolean planeta;
    /**
     * It is a separate instance, so the scene can hold a copy taken through GxAmbiente.copiarPara
     * instead of the buffer that amostra keeps overwriting.
     */
    public final GxAmbiente.Valor amb = new GxAmbiente.Valor();
    public double cx, cy, cz;

    // ==================== OBJETOS DO CAMPO ====================

    public static final class Veio {
        public double x, y, z, escala = 1, giro;
        public long semente;
        public Object malha;
        public long malhaChave = Long.MIN_VALUE;
        public boolean raro;
        public int minerio;
        public double golpes;
        public double gnx, gny = 1, gnz;
        public boolean temFratura;
        public double fnx, fny, fnz;
        public boolean instavel;
        public double clarao;
        public double esgotado;
        public double cinza;
        public double brota = 1;
        public double some;
        public double estouroS = -1;
        public double alvoX, alvoY, alvoZ;
        public double alfa = 1;
    }

    public static final class Extratora {
        public double x, y, z;
        /**
         * Colours are packed ARGB ints with a full alpha byte in the top eight bits.
         */
        public int corDono = 0xFFB8C4D0, corEnche = 0xFFB8C4D0;
        public double enche, disputa, dominada, quente;
        public double ligada = 1, broca = 0.3, ejeta = -1;
        /**
         * There is fixed room for six beams, and nFeixes tells how many rows of feixes and entries
         * of corFeixe are in use.
         */
        public final double[][] feixes = new double[6][3];
        public final int[] corFeixe = new int[6];
        public int nFeixes;
        public double raioAnel = 9;
        public double desce = 1;
        public double ejX = Double.NaN, ejY, ejZ;
        public double alfa = 1;
    }

    public static final class Doca {
        public double x, y, z;
        public double recusa, deposito;
        public double lanca = -1;
        public double raio = 6.4;
        public int cor = 0xFF5FD8FF;
        public double alfa = 1;
    }

    public static final class Capsula {
        public double x, y, z;
        public boolean carregada;
        public int cor = 0xFFF5C542;
        /** Ultimas posicoes, para o rastro. */
        public final double[][] rastro = new double[12][3];
        /**
         * Counts how many of the twelve rastro rows hold positions.
         */
        public int nRastro;
        public double lancada = -1;
        public boolean presa;
        public final double[] lado = {1, 0, 0}, eixo = {0, 1, 0}, frente = {0, 0, 1};
        public double escala, flutua;
    }

    public static final class Katchin {
        public boolean ativo;
        public double x, y, z, raio = 11;
        public double abre, racha, tremor, clarao;
        public double quebraS = -1;
    }

    // ==================== FRAME DE VISAO ====================

    public final Matrix4f proj = new Matrix4f();
    public final Matrix4f vista = new Matrix4f();
    /** Origem da camera. */
    public double ox, oy, oz;
    /** Tamanho do render. */
    public int largura = 1920, altura = 1080;

    // ==================== VOCABULARIO DA AMBIENCIA ====================

    public static final int
            AMB_OUTRO = 0, AMB_BORDA = 1, AMB_CASCATA = 2, AMB_VAPOR = 3, AMB_BRASA = 4, AMB_LUZ = 5,
            AMB_BOCA = 6, AMB_LUZ_FRIA = 7, AMB_PLUMA = 8, AMB_RESPIRO = 9;
    public static final int AMB_CEU_ESTRELA = 10;
    public static final int AMB_POEIRA = 11;

    /** Tipo de ancora pelo nome; nome desconhecido ou null da AMB_OUTRO. */
    public static int tipoAmbiente(String tipo) {
        if (tipo == null)
            return AMB_OUTRO;
        // The name must match exactly, including case, and any other string falls to the default.
        return switch (tipo) {
            case "borda" -> AMB_BORDA;
            case "cascata" -> AMB_CASCATA;
            case "vapor" -> AMB_VAPOR;
            case "brasa" -> AMB_BRASA;
            case "luz" -> AMB_LUZ;
            case "boca" -> AMB_BOCA;
            case "luz_fria" -> AMB_LUZ_FRIA;
            case "pluma" -> AMB_PLUMA;
            case "respiro" -> AMB_RESPIRO;
            case "ceu_estrela" -> AMB_CEU_ESTRELA;
            case "poeira" -> AMB_POEIRA;
            case "destroco" -> AMB_DESTROCO;
            default -> AMB_OUTRO;
        };
    }

    /**
     * It is declared after tipoAmbiente but can still be used there because it is a compile-time
     * constant.
     */
    public static final int AMB_DESTROCO = 12;
    /**
     * These are parallel arrays indexed by anchor, holding a position, a type code and two extra
     * values for each entry. Only the first nAncoras entries count. There is no pool method for
     * them, so writers must stay within 512, and limpar does not reset nAncoras.
     */
    public final double[][] ancoras = new double[512][3];
    public final int[] ancoraTipo = new int[512];
    public final double[] ancoraA = new double[512], ancoraB = new double[512];
    public int nAncoras;
    public double longe;

    // ==================== O CAMPO ====================

    public static final class Portal {
        public double x, y, z;
        public final double[] dir = {1, 0, 0}, cima = {0, 1, 0}, frente = {0, 0, 1};
        public double raio = 9;
        public double raioZona;
        public int nivel;
        public double abre, popS = -1, drone = -1, fecha, pulso, feixe = 1;
    }

    public final Portal[] portais = criar(8, Portal::new);
    public int nPortais;

    /** Proximo portal livre do pool; cheio, reusa o ultimo. */
    public Portal portal() {
        // Once the pool is full the count stays at 8 and the last slot is handed out again, so a
        // ninth request overwrites the eighth portal instead of failing. The other pool methods
        // below follow the same rule.
        return nPortais < portais.length ? portais[nPortais++] : portais[portais.length - 1];
    }

    public final Veio[] veios = criar(128, Veio::new);
    public int nVeios;

    public Veio veio() {
        return nVeios < veios.length ? veios[nVeios++] : veios[veios.length - 1];
    }

    public final Extratora[] extratoras = criar(4, Extratora::new);
    public int nExtratoras;

    public Extratora extratora() {
        return nExtratoras < extratoras.length ? extratoras[nExtratoras++] : extratoras[extratoras.length - 1];
    }

    public final Doca[] docas = criar(4, Doca::new);
    public int nDocas;

    public Doca doca() {
        return nDocas < docas.length ? docas[nDocas++] : docas[docas.length - 1];
    }

    public final Capsula[] capsulas = criar(12, Capsula::new);
    public int nCapsulas;

    public Capsula capsula() {
        return nCapsulas < capsulas.length ? capsulas[nCapsulas++] : capsulas[capsulas.length - 1];
    }

    /**
     * This is a single instance rather than a pool; ativo marks it in use, and limpar clears that
     * flag.
     */
    public final Katchin katchin = new Katchin();

    // ==================== PEDRAS DA MINA ====================

    public static final class Pedra {
        public double x, y, z;
        public int minerio;
        public double vida = 1;
        public long semente;
    }

    public final Pedra[] pedras = criar(96, Pedra::new);
    public int nPedras;

    public Pedra pedra() {
        return nPedras < pedras.length ? pedras[nPedras++] : pedras[pedras.length - 1];
    }

    // ==================== O POD ====================

    public static final class Pod {
        public boolean ativo;
        public double x, y, z;
        public double abre, rastro, giro;
        public double escala = 1;
        public int cor = 0xFFCFD8E6;
    }

    public final Pod pod = new Pod();

    // ==================== EFEITOS ATMOSFERICOS ====================

    public double popX, popY, popZ;
    /**
     * -1 is the off value that limpar restores.
     */
    public double popS = -1;
    public double cascaX, cascaY, cascaZ, cascaForca;
    public double desabaRaio, desabaForca;

    /** Esvazia os pools e desliga os efeitos para remontar a cena. */
    public void limpar() {
        // Only counts and effect values are reset, and pooled objects keep their old fields. Time,
        // the camera, amb and the anchors, including nAncoras, are left as they are.
        nPedras = 0;
        nCapsulas = 0;
        nDocas = 0;
        nExtratoras = 0;
        nVeios = 0;
        nPortais = 0;
        katchin.ativo = false;
        desabaForca = 0;
        desabaRaio = 0;
        pod.ativo = false;
        popS = -1;
        cascaForca = 0;
    }

    /** Array de n objetos novos, com o tipo concreto do primeiro. */
    private static <T> T[] criar(int n, Supplier<T> f) {
        // A generic T[] cannot be created directly, so the objects go into an Object[] first. n
        // must be at least 1, and every caller here passes a positive size.
        Object[] a = new Object[n];
        for (int i = 0; i < n; i++)
            a[i] = f.get();
        // Array.newInstance uses the runtime class of the first element, so the result is a real
        // Portal[], Veio[] and so on that fits the typed fields; the cast is unchecked.
        T[] t = (T[]) Array.newInstance(a[0].getClass(), n);
        System.arraycopy(a, 0, t, 0, n);
        return t;
    }
}
