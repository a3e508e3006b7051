package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * As cenas-exemplo do diretor:
 * <ul>
 *   <li>{@link CenaExemploMao}</li>
 *   <li>{@link CenaExemploDragao}</li>
 *   <li>{@link CenaExemploPalco}</li>
 *   <li>{@link CenaExemploLuta}</li>
 * </ul>
 */
public final class ExemplosDiretor {

    /**
     * Built once, lazily. It is read and written only inside the synchronized cenas().
     */
    private static Map<String, CenaExemplo> cenas;

    private ExemplosDiretor() {}

    /** As cenas-exemplo, por id. */
    public static synchronized Map<String, CenaExemplo> cenas() {
        if (cenas == null) {
            // LinkedHashMap keeps the order of the array below, so registration follows it. If two
            // scenes share an id, the later one replaces the earlier.
            Map<String, CenaExemplo> mapa = new LinkedHashMap<>();
            for (CenaExemplo cena : new CenaExemplo[]{
                    new CenaExemploMao(), new CenaExemploDragao(), new CenaExemploPalco(), new CenaExemploLuta()}) {
                mapa.put(cena.definicao().id(), cena);
            }
            // All callers get this same map, which can still be changed.
            cenas = mapa;
        }
        return cenas;
    }

    public static CenaDivina cena(String id) {
        // An unknown id gives null.
        return cenas().get(id);
    }

    /** Registra o roteiro de cada cena-exemplo no {@link DiretorDivino}. */
    public static void registrar() {
        cenas().forEach((id, cena) -> DiretorDivino.registrar(id, roteiro(cena)));
    }

    /**
     * {@code -Ddragonminez.champions.diretorExemplo=true} liga as cenas-exemplo; sem a propriedade nada é
     * registrado.
     */
    public static boolean ligadosNaJvm() {
        // Case is ignored and whitespace trimmed, so " TRUE " turns it on. Any other value, or
        // none, leaves it off.
        return "true".equalsIgnoreCase(System.getProperty("dragonminez.champions.diretorExemplo", "false").trim());
    }

    /** Registra as cenas no {@link CenasDivinas} e os roteiros no diretor, só com a propriedade ligada. */
    public static void noJogo() {
        // The property is read on every call.
        if (!ligadosNaJvm()) return;
        // Scenes go into CenasDivinas before their scripts reach the director.
        cenas().values().forEach(cena -> CenasDivinas.registrar(cena, false));
        registrar();
    }

    private static Roteiro roteiro(CenaExemplo cena) {
        return cena.roteiro();
    }
}
