/*
 * Gives each race a panel resource and turns a PainelLeitura into a PainelVista. de returns a
 * cached instance for the ten listed races, and ver combines EsquemaII.comum with the static
 * checks estado, domPode and domAtivo. estado ranks perigo above cheio and pico. The static checks
 * switch on the race string exactly, with no trimming or case folding, so callers outside de must
 * pass the normalised lowercase name. desenhar draws nothing.
 */
package com.dragonminez.champions.divino.visual.patamar2.painel;

import com.dragonminez.champions.divino.visual.logica.PainelEstado;
import com.dragonminez.champions.divino.visual.logica.PainelLeitura;
import com.dragonminez.champions.divino.visual.logica.PainelQuadro;
import com.dragonminez.champions.divino.visual.logica.PainelRecurso;
import com.dragonminez.champions.divino.visual.logica.PainelTextos;
import com.dragonminez.champions.divino.visual.logica.PainelTom;
import com.dragonminez.champions.divino.visual.logica.PainelVista;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Locale;

/**
 * O recurso do painel por raça: decide o estado, o tom e os sinais de dominador de cada botão.
 *
 * <p>Uma instância por raça conhecida, numa tabela fixa.
 */
public final class RecursoII implements PainelRecurso {
    private static final String[] RACAS = {
            "saiyan", "frostdemon", "namekian", "human", "android",
            "bioandroid", "majin", "sphinxian", "demon", "grays"};
    /**
     * The cache is filled in the same order as RACAS, so CACHE[i] always belongs to RACAS[i].
     */
    private static final RecursoII[] CACHE = new RecursoII[RACAS.length];
    static {
        for (int i = 0; i < RACAS.length; i++) CACHE[i] = new RecursoII(RACAS[i]);
    }

    private final String raca;

    private RecursoII(String raca) {
        this.raca = raca;
    }

    /** A instância da raça. */
    public static RecursoII de(String raca) {
        // Lookup trims and lowercases with Locale.ROOT, so " Saiyan " finds the cached saiyan
        // instance; null becomes the empty key.
        String chave = raca == null ? "" : raca.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < RACAS.length; i++) {
            // Unknown keys get a new instance on every call, so two calls for the same unknown
            // race return different objects.
            if (RACAS[i].equals(chave)) return CACHE[i];
        }
        // Raça não cadastrada: instância nova, fora da tabela.
        return new RecursoII(chave);
    }

    /** A raça desta instância. */
    public String raca() {
        return raca;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long ms) {
        // The interface form always uses etapa 0.
        return ver(l, t, ms, 0);
    }

    public PainelVista ver(PainelLeitura l, PainelTextos t, long ms, int etapa) {
        EsquemaII.Comum c = EsquemaII.comum(l, raca, etapa);
        PainelEstado estado = estado(raca, l, etapa);
        // degrau indexes EsquemaII.T_DEGRAU directly, so it must lie within that array; with no
        // PainelTextos the name is empty.
        String nome = t == null ? "" : t.T(EsquemaII.T_DEGRAU[c.degrau()]);
        // Degrau 3 ou mais acende o núcleo; acima de zero, o texto.
        PainelTom tom = c.degrau() >= 3 ? PainelTom.NUCLEO : c.degrau() > 0 ? PainelTom.TEXTO : PainelTom.MUDO;
        return new PainelVista(estado, nome, tom, domPode(raca, l, etapa), domAtivo(raca, l, etapa));
    }

    /**
     * O estado do botão.
     *
     * <p><b>PRECEDÊNCIA:</b> PERIGO primeiro, depois CHEIO (cheio ou pico), senão VAZIO ou MEIO.
     */
    public static PainelEstado estado(String raca, PainelLeitura l, int etapa) {
        EsquemaII.Comum c = EsquemaII.comum(l, raca, etapa);
        // Because danger is tested first, a full resource whose race is in danger still reports
        // PERIGO.
        if (perigo(raca, l, etapa)) return PainelEstado.PERIGO;
        // pico lets a race count as full even when comum does not report it full.
        if (c.cheio() || pico(raca, l, etapa)) return PainelEstado.CHEIO;
        return c.vazio() ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    /** O que põe o recurso da raça em perigo. */
    static boolean perigo(String raca, PainelLeitura l, int etapa) {
        switch (raca == null ? "" : raca) {
            case "saiyan": {
                EsquemaII.LeituraSaiyan s = EsquemaII.saiyan(l, etapa);
                // Danger lasts while the flag is set or its millisecond counter is still positive;
                // human and frostdemon follow the same pattern.
                return s.kiAgitado() || s.kiAgitadoMs() > 0L;
            }
            case "frostdemon": {
                EsquemaII.LeituraFrostdemon f = EsquemaII.frostdemon(l, etapa);
                return f.ouroApagado() || f.ouroApagadoMs() > 0L;
            }
            case "namekian":
                return EsquemaII.namekian(l, etapa).porUmGolpe();
            case "human": {
                EsquemaII.LeituraHuman h = EsquemaII.human(l, etapa);
                return h.manjado() || h.manjadoMs() > 0L;
            }
            case "android":
                return EsquemaII.android(l, etapa).travaMs() > 0L;
            case "bioandroid":
                // Only bioandroid uses a numeric threshold: a drenoExtra of 30 or more.
                return EsquemaII.bioandroid(l, etapa).drenoExtra() >= 30;
            case "majin": {
                EsquemaII.LeituraMajin m = EsquemaII.majin(l, etapa);
                return m.travado() || m.noLimite();
            }
            case "sphinxian":
                return EsquemaII.sphinxian(l, etapa).semLuaMs() > 0L;
            case "demon":
                return EsquemaII.demon(l, etapa).semFe();
            case "grays":
                return EsquemaII.grays(l, etapa).golpeVazioMs() > 0L;
            // Races not listed here are never in danger.
            default:
                return false;
        }
    }

    /** O pico que conta como cheio. */
    static boolean pico(String raca, PainelLeitura l, int etapa) {
        switch (raca == null ? "" : raca) {
            case "saiyan":
                return EsquemaII.saiyan(l, etapa).azulPleno();
            case "frostdemon": {
                EsquemaII.LeituraFrostdemon f = EsquemaII.frostdemon(l, etapa);
                // Frostdemon peaks at faixa 3 or more, but only while ouroApagado is false.
                return !f.ouroApagado() && f.faixa() >= 3;
            }
            case "human":
                return EsquemaII.human(l, etapa).truque();
            // Only saiyan, frostdemon and human can have a peak.
            default:
                return false;
        }
    }

    // ---- sinais do dominador ----

    /** Se o dominador pode ser usado agora. */
    static boolean domPode(String raca, PainelLeitura l, int etapa) {
        EsquemaII.Comum c = EsquemaII.comum(l, raca, etapa);
        switch (raca == null ? "" : raca) {
            case "saiyan": {
                EsquemaII.LeituraSaiyan s = EsquemaII.saiyan(l, etapa);
                // Saiyan needs at least 3 of the resource, while most other gated races need 1,
                // and none of them may be in their danger state.
                return c.recurso() >= 3 && !s.kiAgitado() && s.kiAgitadoMs() <= 0L;
            }
            case "frostdemon":
                return !EsquemaII.frostdemon(l, etapa).ouroApagado();
            case "namekian":
                // Namekian can always use it, whatever the reading.
                return true;
            case "human": {
                EsquemaII.LeituraHuman h = EsquemaII.human(l, etapa);
                return c.recurso() >= 1 && !h.manjado() && h.manjadoMs() <= 0L;
            }
            case "android":
                return c.recurso() >= 1 && EsquemaII.android(l, etapa).travaMs() <= 0L;
            case "bioandroid": {
                EsquemaII.LeituraBioandroid b = EsquemaII.bioandroid(l, etapa);
                // Bioandroid ignores the common resource and depends only on acesos or copia.
                return b.acesos() > 0 || b.copia();
            }
            case "majin":
                return !EsquemaII.majin(l, etapa).travado();
            case "sphinxian":
                return c.recurso() >= 1 && EsquemaII.sphinxian(l, etapa).semLuaMs() <= 0L;
            case "demon":
                return !EsquemaII.demon(l, etapa).semFe();
            case "grays":
                return c.recurso() >= 1;
            default:
                // For a race not in the table, any positive resource is enough.
                return c.recurso() > 0;
        }
    }

    /** Se o dominador está ativo. */
    static boolean domAtivo(String raca, PainelLeitura l, int etapa) {
        // Only saiyan, frostdemon, human and majin can report an active dominator; every other
        // race returns false.
        switch (raca == null ? "" : raca) {
            case "saiyan": {
                EsquemaII.LeituraSaiyan s = EsquemaII.saiyan(l, etapa);
                return s.pontoAzul() || s.pontoAzulMs() > 0L;
            }
            case "frostdemon": {
                EsquemaII.LeituraFrostdemon f = EsquemaII.frostdemon(l, etapa);
                return f.sorriso() || f.sorrisoMs() > 0L;
            }
            case "human": {
                EsquemaII.LeituraHuman h = EsquemaII.human(l, etapa);
                return h.truque() || h.truqueMs() > 0L;
            }
            case "majin": {
                return EsquemaII.majin(l, etapa).laco();
            }
            default:
                return false;
        }
    }

    @Override
    public void desenhar(Pincel p, PainelQuadro f) {}
}
