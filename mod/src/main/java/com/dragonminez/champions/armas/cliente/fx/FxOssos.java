package com.dragonminez.champions.armas.cliente.fx;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.joml.Matrix4f;

/**
 * Matrizes de ossos capturadas por entidade. Cada matriz guarda o quadro em
 * que foi gravada; só vale no mesmo quadro do GL.
 */
public final class FxOssos {
    private FxOssos() {}

    public static final class Ossos {
        public final Matrix4f item = new Matrix4f();
        public final Matrix4f esquerda = new Matrix4f();
        public final Matrix4f cintura = new Matrix4f();
        public final Matrix4f bracoE = new Matrix4f();
        public long qItem = -1, qEsquerda = -1, qCintura = -1, qBracoE = -1;

        /** Cor do Ki. NaN quando não setado. */
        public float corR = Float.NaN, corG, corB;
        /** Último quadro em que a entrada foi pedida. Usado pra limpar entries stale. */
        public long ultimoUso;

        /**
         * Each check compares against the current frame number, so a matrix written in an earlier
         * frame reads as absent even though its values stay in place.
         */
        public boolean temItem()    { return qItem     == FxGl.quadroN; }
        public boolean temEsquerda(){ return qEsquerda == FxGl.quadroN; }
        public boolean temCintura() { return qCintura  == FxGl.quadroN; }
        public boolean temBracoE()  { return qBracoE   == FxGl.quadroN; }
    }

    private static final Int2ObjectOpenHashMap<Ossos> MAPA = new Int2ObjectOpenHashMap<>();

    public static Ossos de(int entidade) {
        Ossos o = MAPA.get(entidade);
        if (o == null) {
            o = new Ossos();
            MAPA.put(entidade, o);
        }
        // Touching the entry here keeps limpar from removing an entity that is still asked for.
        o.ultimoUso = FxGl.quadroN;
        return o;
    }

    public static Ossos ver(int entidade) { return MAPA.get(entidade); }

    /** Tick chama periodicamente pra remover entries não usadas desde antesDe. */
    public static void limpar(long antesDe) {
        // Entries stamped at or after antesDe survive; ver does not refresh ultimoUso.
        MAPA.int2ObjectEntrySet().removeIf(e -> e.getValue().ultimoUso < antesDe);
    }

    public static void zerar() { MAPA.clear(); }
}
