package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.common.config.FormConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Aparência da forma II lida dos arquivos embutidos no jar, uma vez por raça, e aplicada sobre os dados
 * de forma.
 */
public final class AparenciaII {
    private AparenciaII() {}

    /**
     * EnumMap is not thread-safe, so it is only touched inside the synchronized doJar. VAZIA is
     * cached as well, so a missing or broken file is not read again.
     */
    private static final Map<RacaDivina, AparenciaIIDef> LIDAS = new EnumMap<>(RacaDivina.class);

    /** O estado lido uma vez por raça e guardado. */
    public static synchronized AparenciaIIDef doJar(RacaDivina raca) {
        if (raca == null) return AparenciaIIDef.VAZIA;
        return LIDAS.computeIfAbsent(raca, AparenciaII::ler);
    }

    private static AparenciaIIDef ler(RacaDivina raca) {
        // The leading slash makes Class.getResourceAsStream resolve from the jar root instead of
        // this package.
        String caminho = "/assets/dragonminez/" + VisualArquivos.caminho(raca.id, "patamar2/aparencia");
        try (InputStream entrada = AparenciaII.class.getResourceAsStream(caminho)) {
            if (entrada == null) return AparenciaIIDef.VAZIA;
            try (Reader leitor = new InputStreamReader(entrada, StandardCharsets.UTF_8)) {
                return AparenciaIIDef.ler(VisualArquivos.objeto(leitor, caminho));
            }
        } catch (Exception erro) {
            return AparenciaIIDef.VAZIA;
        }
    }

    /**
     * Aplica as cores da aparência da raça nos dados de forma. Campos vazios no arquivo não tocam o
     * campo correspondente.
     *
     * @return ``true`` se ao menos um campo foi aplicado
     */
    public static boolean aplicar(RacaDivina raca, FormConfig.FormData perfil) {
        if (raca == null || perfil == null) return false;
        try {
            return aplicar(doJar(raca), perfil);
        } catch (RuntimeException | LinkageError bug) {
            return false;
        }
    }

    static boolean aplicar(AparenciaIIDef lida, FormConfig.FormData perfil) {
        boolean feito = false;
        // Each non-empty field overwrites the profile value. An empty field leaves it as it is.
        if (!lida.corpo1().isEmpty()) { perfil.setBodyColor1(lida.corpo1()); feito = true; }
        if (!lida.corpo2().isEmpty()) { perfil.setBodyColor2(lida.corpo2()); feito = true; }
        if (!lida.corpo3().isEmpty()) { perfil.setBodyColor3(lida.corpo3()); feito = true; }
        if (!lida.cabelo().isEmpty()) { perfil.setHairColor(lida.cabelo()); feito = true; }
        if (!lida.olho1().isEmpty()) { perfil.setEye1Color(lida.olho1()); feito = true; }
        if (!lida.olho2().isEmpty()) { perfil.setEye2Color(lida.olho2()); feito = true; }
        return feito;
    }
}
