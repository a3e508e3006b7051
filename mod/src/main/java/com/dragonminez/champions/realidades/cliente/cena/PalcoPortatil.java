/*
 * Places a fixed layout of named scene points around one origin and facing, with no data file. For
 * each key, ponto looks up a local offset and facing, rotates the offset by the stored yaw and
 * adds the origin.
 */
package com.dragonminez.champions.realidades.cliente.cena;

public final class PalcoPortatil implements Palco {

    private final double x, y, z;
    private final double guinada;

    /**
     * guinadaGraus is the yaw in degrees; ponto derives the rotation from it on every call through
     * Palco.frenteX and Palco.frenteZ.
     */
    public PalcoPortatil(double x, double y, double z, double guinadaGraus) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.guinada = guinadaGraus;
    }

    @Override
    public boolean ponto(String chave, double[] destino) {
        double fx = Palco.frenteX(guinada), fz = Palco.frenteZ(guinada);
        // (ex, ez) is (fx, fz) turned a quarter turn, which gives the sideways axis that lz moves
        // along.
        double ex = -fz, ez = fx;

        double lx, ly, lz;
        double olhar;
        switch (chave) {
            // Several keys share one spot: jogador, entrada and dupla0 all sit on the origin with
            // the origin's facing.
            case "jogador":
            case "entrada":
            case "dupla0":
                lx = 0;
                ly = 0;
                lz = 0;
                olhar = guinada;
                break;
            case "dupla1":
                lx = 0;
                ly = 0;
                lz = 1.6;
                olhar = guinada;
                break;
            case "bulma":
            case "painel":
                lx = 3.2;
                ly = 0;
                lz = -3.4;
                // Here the origin facing is turned by 140; the cases below that add 180 use the
                // origin facing plus a half turn.
                olhar = guinada + 140;
                break;
            case "anel":
            case "orbita":
                lx = 6.5;
                ly = 2.8;
                lz = 0;
                olhar = guinada + 180;
                break;
            case "chefe":
            case "centro":
                lx = 9;
                ly = 0;
                lz = 0;
                olhar = guinada + 180;
                break;
            case "cam0":
                lx = -2.5;
                ly = 2.4;
                lz = 3.5;
                olhar = guinada;
                break;
            case "cam1":
                lx = 1.5;
                ly = 3.2;
                lz = -6;
                olhar = guinada;
                break;
            case "cam2":
                lx = -4;
                ly = 1.7;
                lz = 1.5;
                olhar = guinada;
                break;
            case "cam3":
                lx = -3.5;
                ly = 5.5;
                lz = -2.5;
                olhar = guinada;
                break;
            case "cam4":
                lx = 3.5;
                ly = 3.5;
                lz = 6.5;
                olhar = guinada;
                break;
            case "cam5":
                lx = -1.5;
                ly = 12;
                lz = 1;
                olhar = guinada;
                break;
            case "chegada":
                lx = 3;
                ly = 0;
                lz = 0;
                olhar = guinada;
                break;
            case "anelNexo":
            case "anelNegro":
                lx = 16;
                ly = 9;
                lz = 0;
                olhar = guinada + 180;
                break;
            case "larva":
                lx = 11;
                ly = 2;
                lz = -7;
                olhar = guinada + 180;
                break;
            case "casulo_rei_piccolo":
                lx = 13;
                ly = 6;
                lz = -8;
                olhar = guinada + 180;
                break;
            case "casulo_garlic_jr":
                lx = 5;
                ly = 6;
                lz = -8;
                olhar = guinada + 180;
                break;
            case "casulo_hirudegarn":
                lx = 13;
                ly = 6;
                lz = 8;
                olhar = guinada + 180;
                break;
            case "casulo_dabura":
                lx = 5;
                ly = 6;
                lz = 8;
                olhar = guinada + 180;
                break;
            default:
                // saltoN reads only the digit at index 5. salto0 gives lx 6, lz -6, salto1 gives
                // lx 12, lz -3, and salto12 is read as salto1. A non-digit gives -1, which places
                // the point at lx 12, lz -9.
                if (chave.startsWith("salto") && chave.length() >= 6) {
                    int indice = Character.digit(chave.charAt(5), 10);
                    lx = 9 + (indice % 2 == 0 ? -3 : 3);
                    ly = 0;
                    lz = (indice - 2) * 3.0;
                    olhar = guinada + 180;
                    break;
                }
                // Unknown keys, including a bare salto, return false and leave destino untouched.
                return false;
        }

        // Local offsets (forward, up, side) rotated by the yaw and placed at the origin.
        destino[0] = x + fx * lx + ex * lz;
        destino[1] = y + ly;
        destino[2] = z + fz * lx + ez * lz;
        // The facing is stored as computed, so sums such as guinada + 180 can exceed 360.
        destino[3] = olhar;
        return true;
    }
}
