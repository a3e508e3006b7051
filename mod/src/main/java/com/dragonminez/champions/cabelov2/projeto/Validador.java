/*
 * Checks a hair project against caps and trims it to fit them. validar only reads the project and
 * returns one message per broken cap, where an empty list means it can be saved. corrigir changes
 * the project in place: it drops the tail of the palette, layers and accessories, clamps each
 * strand, then removes strands once a running count is exceeded. Both take a Limites, normally
 * PADRAO. custo gives a slot's price in segments.
 */
package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Limites aplicados ao PROJETO INTEIRO.
 */
public final class Validador {

    private Validador() {
    }

    /** Tetos por slot e do projeto. */
    public record Limites(int fios, int segFio, float comprimento, int segForma, int acessorios, int bytesNbt) {

        /**
         * The byte cap is 3/8 of MAX_NBT: 512 * 1024 * 3 / 8 = 196608 bytes of raw NBT, as
         * measured by ProjetoCodigo.bytesNbt.
         */
        public static final Limites PADRAO = new Limites(
                160, 12, 20f, 600, 24, ProjetoCodigo.MAX_NBT * 3 / 8);
    }

    /**
     * Lista em portugues do POR QUE nao cabe. Vazia = pode salvar.
     * Nao mexe em nada.
     */
    public static List<String> validar(CabeloProjeto p, Limites l) {
        List<String> out = new ArrayList<>();
        if (p.paleta.size() > 16) {
            out.add("paleta com mais de 16 cores");
        }
        if (p.camadas.size() > 8) {
            out.add("mais de 8 camadas");
        }
        if (p.acessorios.size() > l.acessorios()) {
            out.add("mais de " + l.acessorios() + " acessórios");
        }
        // Each slot is checked on its own, using the strands that fiosVisiveis reports for that
        // slot.
        for (HairStyleSlot s : HairStyleSlot.values()) {
            List<CabeloProjeto.FioNaCamada> fs = p.fiosVisiveis(s);
            if (fs.size() > l.fios()) {
                out.add(s.getLegacyCodeKey() + ": " + fs.size() + " fios (máx. " + l.fios() + ")");
            }
            int seg = 0;
            for (CabeloProjeto.FioNaCamada fc : fs) {
                HairStrand g = fc.fio().geo;
                seg += g.getSegments();
                if (g.getSegments() > l.segFio()) {
                    out.add(s.getLegacyCodeKey() + ": fio " + fc.fio().id + " com " + g.getSegments() + " segmentos");
                    // Only the first strand that breaks the segment or length cap is reported. The
                    // loop then stops, so the slot's segment total also stops at that strand.
                    break;
                }
                // The 0.01 tolerance lets float rounding pass: with a cap of 20, a length of
                // 20.005 is accepted.
                if (g.getLength() > l.comprimento() + 0.01f) {
                    out.add(s.getLegacyCodeKey() + ": fio " + fc.fio().id + " comprido demais");
                    break;
                }
            }
            if (seg > l.segForma()) {
                out.add(s.getLegacyCodeKey() + ": " + seg + " segmentos (máx. " + l.segForma() + ")");
            }
        }
        // Mensagem sem numero: o limite de bytes nao e mostrado ao operador.
        if (ProjetoCodigo.bytesNbt(p) > l.bytesNbt()) {
            out.add("projeto grande demais");
        }
        return out;
    }

    /**
     * Ajusta o projeto aos limites e devolve quantos ajustes fez.
     *
     * Corta o excesso de paleta, camadas e acessorios do fim, encurta fios e
     * remove os fios que nao cabem mais na conta.
     */
    public static int corrigir(CabeloProjeto p, Limites l) {
        int n = 0;
        while (p.paleta.size() > 16) {
            p.paleta.remove(p.paleta.size() - 1);
            n++;
        }
        while (p.camadas.size() > 8) {
            p.camadas.remove(p.camadas.size() - 1);
            n++;
        }
        while (p.acessorios.size() > l.acessorios()) {
            p.acessorios.remove(p.acessorios.size() - 1);
            n++;
        }
        // Top-level layers and each form's layers are corrected in separate calls, so each call
        // starts its strand and segment counts at zero.
        n += corrigirCamadas(p.camadas, l);
        for (FormaRegra f : p.formas.values()) {
            n += corrigirCamadas(f.camadas, l);
        }
        return n;
    }

    private static int corrigirCamadas(List<CabeloProjeto.Camada> cs, Limites l) {
        int n = 0;
        int fios = 0;
        int seg = 0;
        for (CabeloProjeto.Camada c : cs) {
            for (CabeloProjeto.Grupo g : c.grupos) {
                Iterator<Fio> it = g.fios.iterator();
                while (it.hasNext()) {
                    Fio f = it.next();
                    // grupo simetrico conta em dobro
                    int peso = g.simetrico ? 2 : 1;
                    if (f.geo.getSegments() > l.segFio()) {
                        f.geo.setSegments(l.segFio());
                        n++;
                    }
                    if (f.geo.getLength() > l.comprimento()) {
                        f.geo.setLength(l.comprimento());
                        n++;
                    }
                    // Clamping runs before this check, so the budget is charged the clamped
                    // segment count. Earlier strands keep their place, and any later strand that
                    // would overflow is removed through the iterator.
                    if (fios + peso > l.fios() || seg + peso * f.geo.getSegments() > l.segForma()) {
                        it.remove();
                        n++;
                    } else {
                        fios += peso;
                        seg += peso * f.geo.getSegments();
                    }
                }
            }
        }
        return n;
    }

    /** Custo de um slot no codigo: segmentos visiveis mais 2 por acessorio. */
    public static int custo(CabeloProjeto p, HairStyleSlot s) {
        int seg = 0;
        for (CabeloProjeto.FioNaCamada fc : p.fiosVisiveis(s)) {
            seg += fc.fio().geo.getSegments();
        }
        // For example, visible strands with 100 segments in total plus 3 accessories cost 100 + 2
        // * 3 = 106.
        return seg + 2 * p.acessorios.size();
    }
}
