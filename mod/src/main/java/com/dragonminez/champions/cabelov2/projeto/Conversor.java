package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairColors;
import com.dragonminez.champions.cabelov2.modelo.HairLimits;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.modelo.HairTransformGenerator;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * v7 → projeto, só em memória.
 *
 * <p>O estilo BASE vira a camada base. Cada enquadramento derivado vira HERDA
 * quando é igual à base, AUTO quando é igual ao que o gerador produz a partir
 * da base, e MANUAL (com a própria camada) quando diverge.
 */
public final class Conversor {

    private Conversor() {}

    static final String[] NOME_FACE = {"Frente", "Costas", "Esquerda", "Direita", "Topo"};

    /** Importa um estilo solto como a base do projeto novo. */
    public static CabeloProjeto deV7(CustomHair estilo) {
        var m = new EnumMap<HairStyleSlot, CustomHair>(HairStyleSlot.class);
        m.put(HairStyleSlot.BASE, estilo);
        return deV7(m);
    }

    public static CabeloProjeto deV7(Map<HairStyleSlot, CustomHair> estilos) {
        CustomHair base = estilos.get(HairStyleSlot.BASE);
        var p = new CabeloProjeto();
        // Without a BASE style the result is a default empty project, and all other slots are
        // ignored.
        if (base == null) return p;

        p.nome = Nbt.limpa(base.getName(), 64);
        int gc = HairColors.parse(base.getGlobalColor());
        // An unparseable colour becomes 0. It takes palette index 0, so strands of that same
        // colour get corPaleta 0.
        p.corGlobal = gc < 0 ? 0 : gc;
        p.paleta.add(p.corGlobal);
        p.careca = base.isKeptEmpty();

        // The base is converted before the forms, so its colours claim the lowest palette indices.
        p.camadas.add(camada(p, base, 0, "Base"));

        for (HairStyleSlot s : HairStyleSlot.values()) {
            if (s == HairStyleSlot.BASE || !estilos.containsKey(s)) continue;
            CustomHair h = estilos.get(s);
            var f = new FormaRegra();
            // Styles are compared by their saved form. This check runs before the generator check,
            // so a slot equal to both the base and the generated result becomes HERDA.
            if (h.save().equals(base.save())) {
                f.modo = FormaRegra.Modo.HERDA;
                p.formas.put(s.getCodeKey(), f);
                continue;
            }
            if (HairTransformGenerator.generate(base, s, HairLimits.current())
                    .save().equals(h.save())) {
                f.modo = FormaRegra.Modo.AUTO; // o v7 era a geração
                p.formas.put(s.getCodeKey(), f);
                continue;
            }
            // Divergiu: vira override com o estilo real do v7.
            f.modo = FormaRegra.Modo.MANUAL;
            // Override ids start at slot index × 1000 + 1. For example, index 2 gives layer id
            // 2001.
            f.camadas.add(camada(p, h, s.index() * 1000, s.getLegacyCodeKey()));
            if (!h.getName().equals(p.nome)) f.nomeV7 = h.getName();
            f.careca = h.isKeptEmpty();
            int fgc = HairColors.parse(h.getGlobalColor());
            // The colour is kept only when it parses and differs from the project colour.
            if (fgc >= 0 && fgc != p.corGlobal) f.corGlobal = fgc;
            p.formas.put(s.getCodeKey(), f);
        }
        return p;
    }

    // uma camada por estilo de origem: cada face vira um grupo auto-nomeado
    public static CabeloProjeto.Camada camada(CabeloProjeto p, CustomHair h, int baseId, String nome) {
        var c = new CabeloProjeto.Camada(baseId + 1, nome);
        for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
            HairStrand[] ss = h.getStrands(face);
            CabeloProjeto.Grupo g = null;
            for (int i = 0; i < ss.length; i++) {
                if (!ss[i].isVisible()) continue; // só transporta o que é visível
                if (g == null) {
                    // The group is created lazily, so a face with no visible strand adds no group.
                    g = new CabeloProjeto.Grupo(baseId + 1 + face.ordinal(), NOME_FACE[face.ordinal()]);
                    c.grupos.add(g);
                }
                Fio f = Fio.daGrade(baseId + 1 + face.strandId(i), face, i, ss[i]);
                f.geo.setColor(null); // a cor passa para a paleta/literal do fio
                f.geo.setTipColor(null);
                int cor = HairColors.parse(ss[i].getColor());
                if (cor >= 0) {
                    int idx = indice(p.paleta, cor);
                    if (idx >= 0) f.corPaleta = idx;
                    else f.cor = cor;
                }
                int ponta = HairColors.parse(ss[i].getTipColor());
                if (ponta >= 0) {
                    int idx = indice(p.paleta, ponta);
                    // The gradient runs from root to tip. The root stop carries no colour (-1,
                    // -1). The tip stop uses the palette index when one exists, otherwise the
                    // literal.
                    f.gradiente.add(new Fio.Parada(0f, -1, -1));
                    f.gradiente.add(new Fio.Parada(1f, idx >= 0 ? -1 : ponta, idx));
                }
                g.fios.add(f);
            }
        }
        return c;
    }

    /**
     * Returns the palette index of cor, appending it while there is room. Returns -1 when the
     * palette is full. This modifies the palette passed in.
     */
    static int indice(List<Integer> paleta, int cor) {
        int i = paleta.indexOf(cor);
        if (i >= 0) return i;
        if (paleta.size() >= CabeloProjeto.MAX_PALETA) return -1; // estoura: vira literal
        paleta.add(cor);
        return paleta.size() - 1;
    }
}
