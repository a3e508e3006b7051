package com.dragonminez.champions.divino.racas.demonio;

import com.dragonminez.champions.divino.VisivelDados;

import java.util.ArrayList;
import java.util.List;

/**
 * Traducao da vista dos selos para as marcas e valores de {@link VisivelDados}, e de volta.
 * Forma 0 = selo, 1 = circulo, 2 = parametros. Valor 0 guarda os selos vivos, valor 1 se ha
 * circulo e valor 2 o motivo de o circulo estar aberto.
 */
public final class VistaVisivel {
    private VistaVisivel() {}

    public static final int ESQUEMA = 1;
    /** Id estavel do circulo; as vagas de selo chegam como 0..2. */
    public static final int ID_CIRCULO = 9;
    /**
     * Kept apart from the slot ids 0..2 and ID_CIRCULO.
     */
    public static final int ID_PARAMETROS = 10;

    /** Traduz a vista para as marcas e escreve os valores. Nada faz com vista vazia. */
    public static void preencher(MundoDemonio.Vista vista, VisivelDados dados) {
        if (vista == null || vista.vazia() || dados == null) return;
        int vivos = 0;
        for (MundoDemonio.SeloVisto selo : vista.selos()) {
            // At most three seal marks are written; extra seals in the vista are dropped.
            if (vivos >= 3) break;
            dados.marca(new VisivelDados.Marca(0, selo.vaga(), selo.x(), selo.y(), selo.z(),
                    (float) vista.raioSelo(), selo.fimMs(), selo.integridade(),
                    selo.integridadeMax(), selo.noAr() ? 1 : 0, new float[0]));
            vivos++;
        }
        GeometriaCirculo.Circulo circulo = vista.circulo();
        // The circle is sent only with exactly three seals written, the same rule vista applies
        // when reading.
        boolean temCirculo = circulo != null && vivos == 3;
        if (temCirculo) {
            // The mark carries the plane height at the center, not at A. The plane is linear, so
            // re-anchoring at the center on reading gives the same plane.
            double y = circulo.alturaPlano(circulo.cx(), circulo.cz());
            dados.marca(new VisivelDados.Marca(1, ID_CIRCULO, circulo.cx(), y, circulo.cz(),
                    (float) circulo.raio(), 0L, 0, 0, circulo.forma(),
                    new float[]{(float) circulo.a(), (float) circulo.b(),
                            (float) circulo.acima(), (float) circulo.abaixo()}));
        }
        // Parameters are written even when there is no circle.
        dados.marca(new VisivelDados.Marca(2, ID_PARAMETROS, 0, 0, 0, 0f, 0L, 0, 0, 0,
                new float[]{(float) vista.raioSelo(), (float) vista.acima(), (float) vista.abaixo(),
                        (float) vista.ladoMin(), (float) vista.ladoMax()}));
        // Negative reasons are written as 0.
        dados.valor(0, vivos).valor(1, temCirculo ? 1 : 0).valor(2, Math.max(0, vista.motivoAberto()));
    }

    /** Marca lida do item. */
    public record MarcaLida(int forma, int id, double x, double y, double z, float raio,
                            int faltaMs, int valor, int valorMax, int bits, float[] extras) {}

    /** Remonta a vista a partir das marcas lidas. */
    public static MundoDemonio.Vista vista(int serial, int motivo,
                                           List<MarcaLida> marcas) {
        List<MundoDemonio.SeloVisto> selos = new ArrayList<>(3);
        GeometriaCirculo.Circulo circulo = null;
        double raioSelo = 0;
        double acima = 0;
        double abaixo = 0;
        double ladoMin = 0;
        double ladoMax = 0;
        if (marcas != null) {
            for (MarcaLida marca : marcas) {
                // Seal marks beyond three are ignored; bit 0 of bits carries noAr, and a negative
                // faltaMs becomes 0.
                if (marca.forma() == 0 && selos.size() < 3) {
                    selos.add(new MundoDemonio.SeloVisto(marca.id(),
                            marca.x(), marca.y(), marca.z(), (marca.bits() & 1) != 0,
                            Math.max(0, marca.faltaMs()), marca.valor(), marca.valorMax()));
                } else if (marca.forma() == 1 && marca.extras() != null && marca.extras().length >= 4) {
                    float[] e = marca.extras();
                    // Os vertices nao viajam nas marcas e ficam vazios aqui.
                    circulo = new GeometriaCirculo.Circulo(marca.x(), marca.z(), marca.raio(),
                            marca.x(), marca.z(), e[0], e[1], marca.y(), e[2], e[3],
                            marca.bits(), new double[0], new double[0]);
                } else if (marca.forma() == 2 && marca.extras() != null && marca.extras().length >= 5) {
                    float[] e = marca.extras();
                    raioSelo = e[0];
                    acima = e[1];
                    abaixo = e[2];
                    ladoMin = e[3];
                    ladoMax = e[4];
                }
            }
        }
        // O circulo so vale com os tres selos.
        boolean temCirculo = circulo != null && selos.size() == 3;
        // List.copyOf makes the seal list unmodifiable.
        return new MundoDemonio.Vista(serial, List.copyOf(selos), temCirculo ? circulo : null,
                motivo, raioSelo, acima, abaixo, ladoMin, ladoMax);
    }
}
