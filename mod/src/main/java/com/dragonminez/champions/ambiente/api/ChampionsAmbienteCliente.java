package com.dragonminez.champions.ambiente.api;

import com.dragonminez.champions.ambiente.cliente.EspacoCeu;
import com.dragonminez.champions.ambiente.cliente.NatalCliente;
import com.dragonminez.champions.ambiente.comum.NatalCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;

/**
 * Leituras do lado cliente do Ambiente (Natal e espaço). Falhas de carga ou execução devolvem valores neutros.
 */
public final class ChampionsAmbienteCliente {
    private ChampionsAmbienteCliente() {
    }

    /** Se o Natal assumiu no cliente. */
    public static boolean natalAssumiu() {
        try {
            return NatalCliente.assumiu();
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return false;
        }
    }

    /** Derretimento da geada do show quando o Natal assumiu; 0 caso contrário. */
    public static double derreteGeadaDoShow(double doCache) {
        try {
            // Computed only when natalAssumiu is true; that call already absorbs its own failures.
            return natalAssumiu() ? com.dragonminez.champions.ambiente.comum.NatalCalc.derreteGeadaDoShow(doCache, 54.0)
                    : 0.0;
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return 0.0;
        }
    }

    public static double natalProgresso() {
        try {
            return NatalCliente.progresso();
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return 0.0;
        }
    }

    /** Nome da fase do Natal; vazio se desligado ou indisponível. */
    public static String natalFase() {
        try {
            NatalEstado.Fase fase = NatalCliente.fase();
            // DESLIGADO is reported as "", the same as unavailable.
            return fase == NatalEstado.Fase.DESLIGADO ? "" : fase.name();
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return "";
        }
    }

    public static double natalNivel() {
        try {
            return NatalCliente.nivel();
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return 0.0;
        }
    }

    public static float espaco() {
        try {
            return com.dragonminez.champions.ambiente.cliente.EspacoCeu.forca();
        } catch (RuntimeException | LinkageError nexistaQueNaoDerrubaUmPainel) {
            return 0f;
        }
    }

    /** Neve do show: exige o Natal assumido e pode ser desligada pela propriedade de sistema
     * {@code dragonminez.champions.ambiente.natal.neveDoShow=false}. */
    public static boolean neveDoShow() {
        // Only the exact, case-sensitive value "false" disables; unset or any other value keeps
        // snow on.
        return natalAssumiu() && !"false".equals(System.getProperty("dragonminez.champions.ambiente.natal.neveDoShow"));
    }

    /** Se a força do espaço passa de 0.5. */
    public static boolean noEspaco() {
        // Strictly above 0.5; exactly 0.5 is not space.
        return espaco() > 0.5f;
    }
}
