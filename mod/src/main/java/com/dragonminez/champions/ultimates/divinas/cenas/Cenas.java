/*
 * Loads the data-driven scenes for the ultimates, once per run, and serves them afterwards. For
 * each ultimate from UltimatesDivinas.comNormais() that has a scene JSON asset, it hands the clip
 * file to DiretorDivino and reads the scene. It then checks that the scene's family matches the
 * table, registers it with CenasDivinas, DiretorDivino and, when it carries numbers,
 * UltimatesDivinasRegistro. Loaded scenes are kept by scene name. Until registrar() has run, de()
 * and prontas() find nothing, and every method locks on the class.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.servidor.UltimatesDivinasRegistro;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class Cenas {

    private Cenas() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Insertion order follows comNormais(), so the final log line and prontas() list scenes in
     * registration order.
     */
    private static final Map<String, CenaDeDados> PRONTAS = new LinkedHashMap<>();
    /**
     * This is set before the loop, so a second call returns at once even if every scene failed the
     * first time.
     */
    private static boolean feito;

    /**
     * For example, scene "x" gives "animations/entity/races/ultimates_divinas/x.animation.json".
     */
    public static String clipes(String cena) {
        return "animations/entity/races/ultimates_divinas/" + cena + ".animation.json";
    }

    /**
     * Ultimates without this classpath resource are skipped silently rather than logged as
     * failures.
     */
    static boolean temArquivo(String cena) {
        return Cenas.class.getResource("/assets/dragonminez/diretor/cena/" + cena + ".json") != null;
    }

    public static synchronized void registrar() {
        if (feito) return;
        feito = true;
        for (UltimatesDivinas.Ultimate ult : UltimatesDivinas.comNormais()) {
            if (!temArquivo(ult.cena())) continue;
            try {
                DiretorDivino.arquivoDeClipes(clipes(ult.cena()));
                CenaDeDados cena = CenaDeDados.ler(ult.cena());
                // A mismatch throws here so the catch below logs it and leaves the scene out of
                // PRONTAS.
                if (!cena.definicao().family().name().equals(ult.family())) {
                    throw new IllegalArgumentException("a família da cena é " + cena.definicao().family()
                            + " e a da tabela é " + ult.family());
                }
                CenasDivinas.registrar(cena, false);
                DiretorDivino.registrar(cena.definicao().id(), cena.roteiro());
                if (cena.numeros() != null) {
                    UltimatesDivinasRegistro.tecnica(cena.definicao().id(), cena.numeros());
                }
                PRONTAS.put(ult.cena(), cena);
                for (String aviso : cena.roteiro().avisos()) LOG.warn("[Cenas] {}: {}", ult.cena(), aviso);
                for (String sem : cena.roteiro().semVersaoDeMundo()) LOG.warn("[Cenas] {}: a peça {} não tem versão de mundo", ult.cena(), sem);
            } catch (RuntimeException e) {
                LOG.error("[Cenas] {} ficou de fora: {}", ult.cena(), e.toString());
            }
        }
        LOG.info("[Cenas] {} cena(s) em dados: {}", PRONTAS.size(), PRONTAS.keySet());
    }

    /**
     * Resolves the ultimate id to its scene name; returns null for a null or unknown id, or a
     * scene that was not loaded.
     */
    public static synchronized CenaDeDados de(String id) {
        if (id == null) return null;
        UltimatesDivinas.Ultimate ult = UltimatesDivinas.porId(id);
        return ult == null ? null : PRONTAS.get(ult.cena());
    }

    /**
     * Returns a snapshot copy, so later changes to PRONTAS do not show through it.
     */
    public static synchronized List<String> prontas() {
        return Collections.unmodifiableList(new ArrayList<>(PRONTAS.keySet()));
    }
}
