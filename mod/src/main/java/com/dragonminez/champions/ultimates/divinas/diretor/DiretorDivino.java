/*
 * Keeps a process-wide, synchronized registry mapping a technique name to its choreography, and
 * picks the colour triple used for a technique. Registration rejects a choreography whose own
 * technique name differs from the key, then logs every warning that choreography reports. Colour
 * lookup tries the choreography's own colours first, then the technique's visual profile type,
 * then a fixed default. Every colour taken from a profile or default passes through rgb.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiretorDivino {

    public static final int VERSAO = 6;

    private DiretorDivino() {}

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /**
     * Insertion order is kept, so tecnicas() lists techniques in first-registration order;
     * re-registering a technique replaces its choreography without moving its position.
     */
    private static final java.util.Map<String, Roteiro> ROTEIROS = new java.util.LinkedHashMap<>();

    /** Registers a choreography for a technique; logs the choreography's warnings. */
    public static synchronized void registrar(String tecnica, Roteiro roteiro) {
        if (tecnica == null || roteiro == null) throw new IllegalArgumentException("diretor: técnica e roteiro");
        // Requiring the key to equal roteiro.tecnica() means de(x), when non-null, always returns
        // a choreography whose tecnica() is x.
        if (!tecnica.equals(roteiro.tecnica()))
            throw new IllegalArgumentException("diretor: o roteiro é de " + roteiro.tecnica() + ", não de " + tecnica);
        ROTEIROS.put(tecnica, roteiro);
        for (String aviso : roteiro.avisos()) LOG.warn("roteiro {}: {}", tecnica, aviso);
    }

    /** The choreography for {@code tecnica}, or {@code null} if none is registered. */
    public static synchronized Roteiro de(String tecnica) {
        return tecnica == null ? null : ROTEIROS.get(tecnica);
    }

    public static synchronized void tirar(String tecnica) { ROTEIROS.remove(tecnica); }

    /**
     * Returns a copy, so callers can iterate it without holding the lock or seeing later changes.
     */
    public static synchronized java.util.List<String> tecnicas() { return new java.util.ArrayList<>(ROTEIROS.keySet()); }

    /** Sets the file supplying the body clips. */
    public static void arquivoDeClipes(String caminho) { Recursos.arquivoDoCorpo(caminho); }

    /**
     * The colour triple (core / border / contour): the choreography's own, else the technique's
     * visual profile, else a default.
     */
    public static int[] cores(Roteiro roteiro, ChampionsUltimateDefinition tecnica) {
        int[] proprias = roteiro == null ? null : roteiro.cores();
        // The choreography's own array is returned as-is, without the 24-bit masking applied to
        // the other cases.
        if (proprias != null) return proprias;
        Object perfil = tecnica == null ? null : tecnica.profile();
        if (perfil instanceof ChampionsUltimateDefinition.DivinaVisuals d) {
            return rgb(d.coreColor(), d.borderColor(), d.outlineColor());
        }
        if (perfil instanceof ChampionsUltimateDefinition.Wave3Visuals w) {
            return rgb(w.coreColor(), w.borderColor(), w.outlineColor());
        }
        if (perfil instanceof ChampionsUltimateDefinition.RushVisuals r) {
            return rgb(r.coreColor(), r.borderColor(), r.outlineColor());
        }
        if (perfil instanceof ChampionsUltimateDefinition.OrbVisuals o) {
            return rgb(o.coreColor(), o.borderColor(), o.outlineColor());
        }
        // Beam and spirit-bomb profiles expose no colours here, so both share one fixed triple.
        if (perfil instanceof ChampionsUltimateDefinition.BeamVisuals
                || perfil instanceof ChampionsUltimateDefinition.SpiritBombVisuals) {
            return rgb(0xDFFFFF, 0x4FF7FF, 0x158CFF);
        }
        return rgb(0xFFF6D0, 0xFFC040, 0xB06010);
    }

    private static int[] rgb(int core, int borda, int contorno) {
        // Masking keeps only the low 24 bits, so an ARGB value like 0xFF4FF7FF becomes 0x4FF7FF.
        return new int[] {core & 0xFFFFFF, borda & 0xFFFFFF, contorno & 0xFFFFFF};
    }
}
