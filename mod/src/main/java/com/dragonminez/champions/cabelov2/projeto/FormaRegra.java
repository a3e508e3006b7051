/*
 * Holds the rule for how a hair shape grows: a mode, four neutral-at-1 factors, colour choices,
 * per-strand adjustments keyed by id and, only in MANUAL mode, layers. save writes only values
 * that differ from their defaults, and load reads through the tolerant Nbt helpers, clamping
 * ranges and falling back to defaults. Keys outside CHAVES are kept in resto on load and become
 * the base of the next save, so they survive a rewrite. Because modo alone decides whether camadas
 * are written and read, switching modo away from MANUAL before saving drops the layers.
 */
package com.dragonminez.champions.cabelov2.projeto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A REGRA: como a forma cresce. Não é geometria — são parâmetros de calibragem,
 * ajustes por mecha e, no modo MANUAL, as camadas.
 */
public final class FormaRegra {

    /**
     * Only load enforces this cap; save writes every entry in the map.
     */
    public static final int MAX_AJUSTES = 256;

    /**
     * Saved by ordinal, so reordering or inserting constants changes what existing files mean.
     */
    public enum Modo {
        HERDA,
        AUTO,
        AJUSTE,
        MANUAL
    }

    public Modo modo = Modo.AUTO;

    // ── parâmetros da regra, 0..2, 1 = neutro ────────────────────────────────
    public float espetar = 1f;

    public float subir = 1f;
    public float alongar = 1f, volume = 1f;
    public boolean manterFranja;

    /**
     * When corPaleta is 0 or more, save writes only it and cor is lost; load clamps the palette
     * index to 0..15.
     */
    public int corPaleta = -1;
    public int cor = -1;

    // ── ajustes por mecha: id → ajuste ───────────────────────────────────────
    public final Map<Integer, Ajuste> ajustes = new LinkedHashMap<>();

    /** As camadas do MANUAL. Só gravadas e lidas no modo MANUAL. */
    public final List<CabeloProjeto.Camada> camadas = new ArrayList<>();

    /** Nome do asset V7 de origem. null se não se sabe. */
    public String nomeV7;

    public boolean careca;

    /** Cor global (-1 = sem). */
    public int corGlobal = -1;

    /** Chaves desconhecidas, preservadas ao regravar. */
    CompoundTag resto = new CompoundTag();

    /**
     * Each field is written only when it differs from neutral (1 for the scales, 0 for vectors,
     * false for oculto).
     */
    public static final class Ajuste {
        /** 0.1 a 4. */
        public float comprimento = 1, largura = 1;

        /** Rotação da mecha. */
        public float gx, gy, gz;

        public float dx, dy, dz;

        /** Esconde a mecha. */
        public boolean oculto;

        /**
         * The id comes from the map key, since Ajuste does not hold its own.
         */
        CompoundTag save(int id) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("i", id);
            if (comprimento != 1f) t.m_128350_("l", comprimento);
            if (largura != 1f) t.m_128350_("w", largura);
            if (gx != 0 || gy != 0 || gz != 0) t.m_128365_("g", Nbt.floats(gx, gy, gz));
            if (dx != 0 || dy != 0 || dz != 0) t.m_128365_("d", Nbt.floats(dx, dy, dz));
            if (oculto) t.m_128379_("h", true);
            return t;
        }

        static Ajuste load(CompoundTag t) {
            Ajuste a = new Ajuste();
            a.comprimento = Nbt.f(t, "l", 1f, 0.1f, 4f);
            a.largura = Nbt.f(t, "w", 1f, 0.1f, 4f);
            // Rotation parts are clamped to ±360 and displacement to ±720; missing or non-finite
            // parts become 0.
            float[] g = Nbt.floats(t, "g", 3, 360), d = Nbt.floats(t, "d", 3, 720);
            a.gx = g[0];
            a.gy = g[1];
            a.gz = g[2];
            a.dx = d[0];
            a.dy = d[1];
            a.dz = d[2];
            a.oculto = t.m_128471_("h");
            return a;
        }
    }

    /**
     * A key that save writes conditionally must be listed here, or an old copy kept in resto would
     * come back after the field returns to its default.
     */
    static final Set<String> CHAVES = Set.of("m", "rg", "pc", "c", "aj", "cm", "nv", "e", "cg");

    public CompoundTag save() {
        CompoundTag t = Nbt.base(resto);
        t.m_128344_("m", (byte) modo.ordinal());

        // When all are neutral no rg tag is written; load then reads an empty compound, and each
        // factor falls back to 1.
        if (espetar != 1f || subir != 1f || alongar != 1f || volume != 1f || manterFranja) {
            CompoundTag r = new CompoundTag();
            if (espetar != 1f) r.m_128350_("esp", espetar);
            if (subir != 1f) r.m_128350_("sub", subir);
            if (alongar != 1f) r.m_128350_("alo", alongar);
            if (volume != 1f) r.m_128350_("vol", volume);
            if (manterFranja) r.m_128379_("fr", true);
            t.m_128365_("rg", r);
        }

        if (corPaleta >= 0) t.m_128344_("pc", (byte) corPaleta);
        else if (cor >= 0) t.m_128405_("c", cor);

        if (!ajustes.isEmpty()) {
            ListTag l = new ListTag();
            for (var e : ajustes.entrySet()) l.add(e.getValue().save(e.getKey()));
            t.m_128365_("aj", l);
        }
        if (modo == Modo.MANUAL) t.m_128365_("cm", CabeloProjeto.saveCamadas(camadas));

        if (nomeV7 != null) t.m_128359_("nv", nomeV7);
        if (careca) t.m_128379_("e", true);
        if (corGlobal >= 0) t.m_128405_("cg", corGlobal);
        return t;
    }

    public static FormaRegra load(CompoundTag t) {
        FormaRegra f = new FormaRegra();
        f.resto = Nbt.resto(t, CHAVES);

        // An out-of-range ordinal, for example 7 with four modes, becomes AUTO.
        int m = Nbt.i(t, "m", Modo.AUTO.ordinal(), 0, 255);
        f.modo = m < Modo.values().length ? Modo.values()[m] : Modo.AUTO;

        CompoundTag r = t.m_128469_("rg");
        f.espetar = Nbt.f(r, "esp", 1f, 0, 2);
        f.subir = Nbt.f(r, "sub", 1f, 0, 2);
        f.alongar = Nbt.f(r, "alo", 1f, 0, 2);
        f.volume = Nbt.f(r, "vol", 1f, 0, 2);
        f.manterFranja = r.m_128471_("fr");

        f.corPaleta = t.m_128441_("pc") ? Nbt.i(t, "pc", -1, 0, 15) : -1;
        f.cor = Nbt.cor(t, "c");

        ListTag l = t.m_128437_("aj", 10);   // 10 = compound
        // A repeated id overwrites the earlier adjustment but keeps its first position in the
        // LinkedHashMap; an entry without i is stored under id 0.
        for (int i = 0; i < l.size() && i < MAX_AJUSTES; i++) f.ajustes.put(l.m_128728_(i).m_128451_("i"), Ajuste.load(l.m_128728_(i)));

        if (f.modo == Modo.MANUAL) f.camadas.addAll(CabeloProjeto.loadCamadas(t.m_128437_("cm", 10)));

        // 8 = string; the name is cut to 64 characters with control characters, DEL and § removed.
        f.nomeV7 = t.m_128425_("nv", 8) ? Nbt.limpa(t.m_128461_("nv"), 64) : null;
        f.careca = t.m_128471_("e");
        f.corGlobal = Nbt.cor(t, "cg");
        return f;
    }
}
