package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.joml.Vector3f;

/**
 * UM FIO. Tem id, raiz na cabeça, geometria, cor e comportamento.
 *
 * Cor: paleta fixa {@code corPaleta} OU uma só {@code cor} sólida, e opcionalmente um
 * gradiente de até {@link #MAX_PARADAS} paradas ao longo do fio. {@code brilho} deixa o fio emitir.
 */
public final class Fio {

    /**
     * Load keeps only the first MAX_PARADAS stops in file order, then sorts them by t. Any extra
     * stops are dropped, even ones that would sort lower.
     */
    public static final int MAX_PARADAS = 4;

    /** O que fazer com o fio quando há chapéu por cima. */
    public enum Chapeu {
        /**
         * Saved by ordinal under "ch". Reordering or inserting constants changes what existing
         * files load as. ACHATA is the default and is never written.
         */
        ESCONDE,   // some quando tem chapéu em cima
        ACHATA,    // padrão: comprime, não esconde
        FICA       // ignora, atravessa
    }

    /** Uma parada do gradiente: posição {@code t} (0..1) e cor de paleta ou sólida. */
    public record Parada(float t, int cor, int paleta) {

        /**
         * Palette wins over solid colour. With both set only "p" is stored, and with neither set
         * only "t" is stored.
         */
        CompoundTag save() {
            CompoundTag p = new CompoundTag();
            p.m_128350_("t", t);
            if (paleta >= 0) p.m_128344_("p", (byte) paleta);
            else if (cor >= 0) p.m_128405_("c", cor & 0xFFFFFF);
            return p;
        }

        /**
         * A missing "p" gives -1 rather than the clamp minimum, so "no palette" stays distinct
         * from palette 0.
         */
        static Parada load(CompoundTag p) {
            return new Parada(
                    Nbt.f(p, "t", 0f, 0f, 1f),
                    Nbt.cor(p, "c"),
                    p.m_128441_("p") ? Nbt.i(p, "p", -1, 0, 15) : -1);
        }
    }

    // ── física: calibragem POR FIO ───────────────────────────────────────────
    // 4 eixos 0..200%, 100 = neutro.
    public static final class Fisica {

        /**
         * Stored by ordinal. Reordering shifts the profile of saved files, and ordinals past the
         * end load as AUTO.
         */
        public enum Perfil { AUTO, RIGIDO, ESPETADO, SOLTO, LONGO, PESADO, PRESO }

        public Perfil perfil = Perfil.AUTO;
        public int rigidez = 100;
        public int voo = 100;
        public int vento = 100;
        public int ki = 100;

        /**
         * True means save() would produce an empty tag, so Fio.save skips "fi" entirely.
         */
        boolean padrao() {
            return perfil == Perfil.AUTO && rigidez == 100 && voo == 100 && vento == 100 && ki == 100;
        }

        /**
         * Each axis is written as a byte only when it differs from 100. A value of 200 goes in as
         * a negative byte and comes back as 200 through the & 0xFF in load.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (perfil != Perfil.AUTO) t.m_128344_("p", (byte) perfil.ordinal());
            if (rigidez != 100) t.m_128344_("r", (byte) rigidez);
            if (voo != 100) t.m_128344_("v", (byte) voo);
            if (vento != 100) t.m_128344_("w", (byte) vento);
            if (ki != 100) t.m_128344_("k", (byte) ki);
            return t;
        }

        /**
         * Missing keys fall back to 100 and AUTO, so an empty tag resets everything to neutral.
         */
        void load(CompoundTag t) {
            int p = Nbt.i(t, "p", 0, 0, 255);
            this.perfil = p < Perfil.values().length ? Perfil.values()[p] : Perfil.AUTO;
            this.rigidez = t.m_128441_("r") ? t.m_128445_("r") & 0xFF : 100;
            this.voo = t.m_128441_("v") ? t.m_128445_("v") & 0xFF : 100;
            this.vento = t.m_128441_("w") ? t.m_128445_("w") & 0xFF : 100;
            this.ki = t.m_128441_("k") ? t.m_128445_("k") & 0xFF : 100;
            // teto de 200
            this.rigidez = Math.min(200, this.rigidez);
            this.voo = Math.min(200, this.voo);
            this.vento = Math.min(200, this.vento);
            this.ki = Math.min(200, this.ki);
        }

        void copyFrom(Fisica o) {
            this.perfil = o.perfil;
            this.rigidez = o.rigidez;
            this.voo = o.voo;
            this.vento = o.vento;
            this.ki = o.ki;
        }
    }

    // ── estado ───────────────────────────────────────────────────────────────
    public int id;
    /**
     * Saved by ordinal. An out-of-range ordinal in a file is clamped to the last face on load.
     */
    public CustomHair.HairFace face = CustomHair.HairFace.TOP;
    /**
     * Load passes these through raiz, so stored values always end up inside the head box.
     */
    public float rx, ry, rz;                   // posição absoluta da raiz, não offset
    public final HairStrand geo;               // offset=0 SEMPRE; a posição fica na raiz

    /** paleta fixa (-1 = sem). */
    public int corPaleta = -1;
    /** cor sólida RGB (-1 = sem). */
    public int cor = -1;
    /**
     * Sorted by t after load. Copies share the same Parada instances, which are records with final
     * fields.
     */
    public final List<Parada> gradiente = new ArrayList<>();
    /** Brilho próprio do fio: 0 = sem brilho. */
    public int brilho;

    public final Fisica fisica = new Fisica();
    public Chapeu chapeu = Chapeu.ACHATA;
    public boolean semColisaoRosto;

    /** Índice da grade canônica de origem ({@code -1} = fio livre) e o offset original da mecha. */
    public int grade = -1;
    /**
     * Only meaningful while grade >= 0. Load limits each component to ±4.
     */
    public float gox, goy, goz;

    // Chaves desconhecidas, preservadas ao regravar.
    CompoundTag resto = new CompoundTag();

    public Fio(int id) {
        this.id = id;
        this.geo = new HairStrand(0);   // o id da geo não é usado
    }

    /** Fio criado a partir de uma mecha da grade: a raiz vem da posição-base da face mais o offset
     *  da mecha; a geo é copiada com offset zerado e o offset original fica em {@code go*}. */
    public static Fio daGrade(int id, CustomHair.HairFace face, int h, HairStrand modelo) {
        // Example: base (0, 8, -2) plus mecha offset (1, 0.5, 0) gives root (1, 8.5, -2) and go* =
        // (1, 0.5, 0). The root is set directly here, not through raiz, so it is not clamped.
        Fio f = new Fio(id);
        f.face = face;
        Vector3f base = CustomHair.getStrandBasePosition(face, h);
        f.rx = base.x + modelo.getOffsetX();
        f.ry = base.y + modelo.getOffsetY();
        f.rz = base.z + modelo.getOffsetZ();
        f.geo.copyFrom(modelo);
        f.geo.setOffset(0, 0, 0);
        f.grade = face.strandId(h);
        f.gox = modelo.getOffsetX();
        f.goy = modelo.getOffsetY();
        f.goz = modelo.getOffsetZ();
        return f;
    }

    /** Move a raiz, limitada à caixa da cabeça. */
    public void raiz(float x, float y, float z) {
        // Box: x and z in -8..8, y in -4..12. For example, raiz(10, -5, 3) stores (8, -4, 3).
        this.rx = Math.max(-8, Math.min(8, x));
        this.ry = Math.max(-4, Math.min(12, y));
        this.rz = Math.max(-8, Math.min(8, z));
    }

    /** O fio refletido no eixo X, com o id novo. */
    public Fio espelhado(int novoId) {
        // Starting from copia carries colour, physics, hat rule and resto over; only the face, x,
        // geometry and grid data are mirrored.
        Fio m = copia(novoId);
        m.face = CustomHair.mirrorFace(face);
        m.rx = -rx;
        m.geo.mirror();
        // Re-zeroed after mirroring so the geo keeps offset zero, as everywhere else.
        m.geo.setOffset(0, 0, 0);
        // Example: grade 203 decodes as face ordinal 2, mecha 3, and is re-encoded with the
        // mirrored face and index. goy and goz keep their sign.
        if (grade >= 0) {
            // grade = face * 100 + índice da mecha
            CustomHair.HairFace gf = CustomHair.HairFace.values()[grade / 100];
            int h = grade % 100;
            m.grade = CustomHair.mirrorFace(gf).strandId(CustomHair.mirrorIndex(gf, h));
            m.gox = -gox;
        }
        return m;
    }

    /** Duplicata limpa, com o id novo. */
    public Fio copia(int novoId) {
        // Every field must be listed here; a field left out is lost in both copia and espelhado.
        Fio c = new Fio(novoId);
        c.face = face;
        c.rx = rx;
        c.ry = ry;
        c.rz = rz;
        c.geo.copyFrom(geo);
        c.corPaleta = corPaleta;
        c.cor = cor;
        c.gradiente.addAll(gradiente);
        c.brilho = brilho;
        c.fisica.copyFrom(fisica);
        c.chapeu = chapeu;
        c.semColisaoRosto = semColisaoRosto;
        c.grade = grade;
        c.gox = gox;
        c.goy = goy;
        c.goz = goz;
        c.resto = resto.m_6426_();
        return c;
    }

    // ── ⇄ NBT ────────────────────────────────────────────────────────────────

    static final Set<String> CHAVES = Set.of("i", "r", "g", "pc", "c", "gr", "e", "fi", "ch", "fc", "go");

    public CompoundTag save() {
        // Unknown keys from the last load form the base, so they survive a save.
        CompoundTag t = Nbt.base(resto);
        t.m_128405_("i", id);

        CompoundTag r = new CompoundTag();
        r.m_128344_("f", (byte) face.ordinal());
        r.m_128365_("p", Nbt.floats(rx, ry, rz));
        t.m_128365_("r", r);

        CompoundTag g = geo.save();
        // Load puts "i" = 0 back before geo.load, matching this removal.
        g.m_128473_("i");   // o id da geo não é gravado
        t.m_128365_("g", g);

        // Only one of "pc" and "c" is ever written, with the palette taking precedence.
        if (corPaleta >= 0) t.m_128344_("pc", (byte) corPaleta);
        else if (cor >= 0) t.m_128405_("c", cor);

        if (!gradiente.isEmpty()) {
            ListTag l = new ListTag();
            for (Parada p : gradiente) l.add(p.save());
            t.m_128365_("gr", l);
        }
        // Zero or negative brilho is not written and loads back as 0.
        if (brilho > 0) t.m_128344_("e", (byte) brilho);

        // Defaults are omitted throughout, so a plain fio saves only "i", "r" and "g".
        if (!fisica.padrao()) t.m_128365_("fi", fisica.save());
        if (chapeu != Chapeu.ACHATA) t.m_128344_("ch", (byte) chapeu.ordinal());
        if (semColisaoRosto) t.m_128379_("fc", true);
        // The grid index is stored as a short. "o" is omitted when all three are zero, and load
        // reads that absence back as zeros.
        if (grade >= 0) {
            CompoundTag go = new CompoundTag();
            go.m_128376_("s", (short) grade);
            if (gox != 0 || goy != 0 || goz != 0) go.m_128365_("o", Nbt.floats(gox, goy, goz));
            t.m_128365_("go", go);
        }
        return t;
    }

    public static Fio load(CompoundTag t) {
        Fio f = new Fio(t.m_128451_("i"));
        // A key read here but missing from CHAVES would also be kept in resto.
        f.resto = Nbt.resto(t, CHAVES);

        CompoundTag r = t.m_128469_("r");
        int fi = Nbt.i(r, "f", CustomHair.HairFace.TOP.ordinal(), 0, CustomHair.HairFace.values().length - 1);
        f.face = CustomHair.HairFace.values()[fi];
        // Read within ±10, then raiz narrows the values to the head box.
        float[] p = Nbt.floats(r, "p", 3, 10);
        f.raiz(p[0], p[1], p[2]);

        CompoundTag g = t.m_128469_("g").m_6426_();
        // The saved geo carries no "i", and 0 is used because the geo id is unused.
        g.m_128405_("i", 0);
        f.geo.load(g);
        // A posição fica na raiz; a geo sempre com offset zero.
        f.geo.setOffset(0, 0, 0);

        // Absent "pc" means -1. A present value is clamped to 0..15.
        f.corPaleta = t.m_128441_("pc") ? Nbt.i(t, "pc", -1, 0, 15) : -1;
        f.cor = Nbt.cor(t, "c");

        ListTag l = t.m_128437_("gr", 10);   // 10 = compound
        for (int i = 0; i < l.size() && i < MAX_PARADAS; i++) f.gradiente.add(Parada.load(l.m_128728_(i)));
        f.gradiente.sort((a, b) -> Float.compare(a.t(), b.t()));

        // Read unsigned, giving 0..255.
        f.brilho = t.m_128441_("e") ? t.m_128445_("e") & 0xFF : 0;

        if (t.m_128425_("fi", 10)) f.fisica.load(t.m_128469_("fi"));

        // Ordinals past the end of the enum fall back to ACHATA.
        int ch = Nbt.i(t, "ch", Chapeu.ACHATA.ordinal(), 0, 255);
        f.chapeu = ch < Chapeu.values().length ? Chapeu.values()[ch] : Chapeu.ACHATA;
        f.semColisaoRosto = t.m_128471_("fc");

        if (t.m_128425_("go", 10)) {
            CompoundTag go = t.m_128469_("go");
            // 499 is face ordinal 4, mecha 99 under face * 100 + index.
            f.grade = Nbt.i(go, "s", -1, 0, 499);
            float[] o = Nbt.floats(go, "o", 3, 4);
            f.gox = o[0];
            f.goy = o[1];
            f.goz = o[2];
        }
        return f;
    }
}
