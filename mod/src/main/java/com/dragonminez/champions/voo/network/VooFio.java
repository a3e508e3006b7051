/*
 * Shared wire helpers for both message records. VooRegras.layout(tipo, doServidor) gives the byte,
 * float and double counts for a type, and every read, write and normalize method sizes its work
 * from those counts. Reading and writing use the same counts, so both ends stay aligned as long as
 * they agree on the layout. A type with no layout carries no payload.
 */
package com.dragonminez.champions.voo.network;

import com.dragonminez.champions.voo.VooRegras;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

final class VooFio {

    private VooFio() {
    }

    static byte[] lerBytes(FriendlyByteBuf buf, int tipo, boolean doServidor) {
        // Reads exactly the layout count. With no layout the count is 0 and nothing is consumed
        // from the buffer.
        byte[] r = new byte[conta(tipo, doServidor, 0)];
        for (int i = 0; i < r.length; i++) {
            r[i] = buf.readByte();
        }
        return r;
    }

    static float[] lerFloats(FriendlyByteBuf buf, int tipo, boolean doServidor) {
        float[] r = new float[conta(tipo, doServidor, 1)];
        for (int i = 0; i < r.length; i++) {
            r[i] = buf.readFloat();
        }
        return r;
    }

    static double[] lerDoubles(FriendlyByteBuf buf, int tipo, boolean doServidor) {
        double[] r = new double[conta(tipo, doServidor, 2)];
        for (int i = 0; i < r.length; i++) {
            r[i] = buf.readDouble();
        }
        return r;
    }

    static void escrever(FriendlyByteBuf buf, int tipo, boolean doServidor,
                         byte[] b, float[] f, double[] d) {
        // Writes exactly the layout count for each kind, padding with zeros for a null or short
        // array and dropping extras. The stream therefore matches what the ler methods read back.
        int n = conta(tipo, doServidor, 0);
        for (int i = 0; i < n; i++) {
            buf.writeByte(b != null && i < b.length ? b[i] : 0);
        }
        n = conta(tipo, doServidor, 1);
        for (int i = 0; i < n; i++) {
            buf.writeFloat(f != null && i < f.length ? f[i] : 0f);
        }
        n = conta(tipo, doServidor, 2);
        for (int i = 0; i < n; i++) {
            buf.writeDouble(d != null && i < d.length ? d[i] : 0d);
        }
    }

    private static int conta(int tipo, boolean doServidor, int qual) {
        int[] l = VooRegras.layout(tipo, doServidor);
        // l holds the byte, float and double counts at indices 0, 1 and 2, and qual picks one of
        // them.
        return l == null ? 0 : l[qual];
    }

    static byte[] bytes(byte[] b, int tipo, boolean doServidor) {
        int[] l = VooRegras.layout(tipo, doServidor);
        // With a layout, Arrays.copyOf returns a new array of that exact length; without one, the
        // caller's own array is returned.
        return l == null ? (b == null ? new byte[0] : b) : Arrays.copyOf(b == null ? new byte[0] : b, l[0]);
    }

    static float[] floats(float[] f, int tipo, boolean doServidor) {
        int[] l = VooRegras.layout(tipo, doServidor);
        return l == null ? (f == null ? new float[0] : f) : Arrays.copyOf(f == null ? new float[0] : f, l[1]);
    }

    static double[] doubles(double[] d, int tipo, boolean doServidor) {
        int[] l = VooRegras.layout(tipo, doServidor);
        return l == null ? (d == null ? new double[0] : d) : Arrays.copyOf(d == null ? new double[0] : d, l[2]);
    }

    static byte[] herda(VooRegras.Herda h) {
        // A null Herda still yields four zero bytes, so the payload has the same length either
        // way.
        return h == null
                ? new byte[4]
                : new byte[]{(byte) h.tipo(), (byte) h.lado(), (byte) h.dur(), (byte) h.t0()};
    }

    static int bitsAscensao(boolean chao, VooRegras.Herda h) {
        // Both true gives 3, chao alone gives 1, and herda alone gives 2.
        return (chao ? 1 : 0) | (h != null ? 2 : 0);
    }

    static byte[] juntar(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String texto(byte[] b, float[] f, double[] d) {
        return Arrays.toString(b) + " " + Arrays.toString(f) + " " + Arrays.toString(d);
    }
}
