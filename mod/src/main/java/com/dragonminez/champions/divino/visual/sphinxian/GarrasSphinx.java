/*
 * Builds a generated visual piece from a skin's JSON: a crown of 28 radial needles around a disc,
 * plus the two energy fists handled by EnergiaPunhoSphinx. ler turns the JSON into an instance,
 * and the constructor records any bad values so that validar can report them. For each entity,
 * novoEstado creates an Estado. vista and caixa copy per-hand camera and box data into it. passo
 * advances its smoothed levels, rotation and strike timing from the raw state integers and the
 * current time in ms. montar then writes triangles into LuzMalha.Saida, and it writes nothing
 * unless vale holds.
 */
package com.dragonminez.champions.divino.visual.sphinxian;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.SinalEstados;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.divino.visual.peca.PecaDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coroa de agulhas radiais + punhos de energia da skin sphinxian, gerados por codigo a partir
 * do JSON da skin.
 */
public final class GarrasSphinx implements PecaDef {

    /** Raça dona da skin sphinxian. */
    public static final String RACA = "sphinxian";
    /** Numero de agulhas da coroa. */
    public static final int AGULHAS = 28;

    /** Osso-pai da coroa e os ossos das duas maos (quadros 1 e 2). */
    static final String[] OSSOS = { "waist", "right_hand_item", "left_hand_item" };

    /** Skin ausente = inerte (nada substitui, nada invalida, nada desenha). */
    public static final GarrasSphinx NENHUMA = new GarrasSphinx(new JsonObject());

    /**
     * Read with default true. vale requires it, so a file can switch the whole piece off.
     */
    public final boolean ativo;
    /**
     * True only when the JSON has at least one key. NENHUMA has it false, so it never draws or
     * replaces anything, and it validates to an empty list.
     */
    private final boolean temArquivo;
    public final boolean sobreAura;

    // Recuo da vista; coroaCamera escolhe a vista em que a coroa e desenhada.
    public final float recuaVista;
    public final float recuaVistaCima;
    /**
     * Set to 2 when coroaCamera is true and to 3 otherwise. The byte is passed unchanged to
     * LuzMalha.triVista in pontaLisa.
     */
    public final byte vistaCoroa;
    /**
     * {@code true} desenha a coroa direto no plano do disco; {@code false} a desenha pela
     * vista {@code vistaCoroa}.
     */
    public final boolean coroaPlano;
    /**
     * Read from the "punho" sub-object. Its ativo flag controls both quadroDoPai and querVista.
     */
    public final EnergiaPunhoSphinx punho;

    // Coroa: centro do disco, raio, comprimento das agulhas e giro (graus por segundo).
    public final float dcx;
    public final float dcy;
    public final float dcz;
    public final float raioCoroa;
    public final float agulhaMin;
    public final float agulhaMax;
    /**
     * Stored in degrees per second and converted to radians only inside passo.
     */
    public final float giro;

    public final int corVioleta;
    public final int corVioletaClara;

    // Quanto o instinto baixo engrossa e acende as agulhas.
    public final float calmoForca;

    /**
     * Read from the same root JSON. The constructor looks up the "instinto" and "exposto" indices
     * in it.
     */
    public final SinalEstados estados;

    /** Nomes que esta skin substitui (so com a skin valida). Imutavel. */
    public final List<String> substitui;

    // Indices dos estados instinto e exposto; ausentes (< 0) tornam a skin invalida.
    private final int iInstinto;
    private final int iExposto;

    /**
     * Initialised before the constructor body runs, so cor can already append to it while colours
     * are read.
     */
    private final List<String> invalidos = new ArrayList<>();

    // Tempo (s) para o bote decair de 1 a 0.
    public static final float BOTE_S = 0.45F;

    private GarrasSphinx(JsonObject json) {
        this.temArquivo = json.size() > 0;
        this.ativo = VisualArquivos.bool(json, "ativo", true);
        this.sobreAura = VisualArquivos.bool(json, "sobreAura", true);
        this.recuaVista = (float)VisualArquivos.num(json, "recuaVista", 0.0D, 0.0D, 4.0D);
        this.recuaVistaCima = (float)VisualArquivos.num(json, "recuaVistaCima", 0.0D, 0.0D, 4.0D);
        this.vistaCoroa = VisualArquivos.bool(json, "coroaCamera", false) ? (byte) 2 : (byte) 3;
        this.coroaPlano = VisualArquivos.bool(json, "coroaPlano", false);
        this.punho = EnergiaPunhoSphinx.ler(VisualArquivos.obj(json, "punho"));

        // Used when "disco" is absent. Only the first three components are taken as the disc
        // centre.
        float[] disco = VisualArquivos.vetor(json, "disco", 3, new float[] { 0.00F, 1.78F, -0.04F });
        this.dcx = disco[0];
        this.dcy = disco[1];
        this.dcz = disco[2];
        this.raioCoroa = (float)VisualArquivos.num(json, "raioCoroa", 0.72D, 0.30D, 1.50D);
        this.agulhaMin = (float)VisualArquivos.num(json, "agulhaMin", 0.14D, 0.02D, 1.00D);
        this.agulhaMax = (float)VisualArquivos.num(json, "agulhaMax", 0.40D, 0.02D, 1.50D);
        this.giro = (float)VisualArquivos.num(json, "giro", 8.0D, -90.0D, 90.0D);

        JsonObject calmo = VisualArquivos.obj(json, "calmo");
        this.calmoForca = (float)VisualArquivos.num(calmo, "forca", 1.0D, 0.0D, 1.0D);

        this.corVioleta = cor(json, "violeta", 0xA060FF);
        this.corVioletaClara = cor(json, "violetaClara", 0xE6D2FF);

        this.estados = SinalEstados.ler(json);
        this.iInstinto = estados.indice("instinto");
        this.iExposto = estados.indice("exposto");

        List<String> sub = new ArrayList<>();
        // A missing key or a non-array value leaves the list empty. An element that getAsString
        // rejects is skipped and recorded as an error instead.
        if (json.has("substitui") && json.get("substitui").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("substitui")) {
                try {
                    sub.add(e.getAsString());
                } catch (RuntimeException ex) {
                    this.invalidos.add("substitui: item inválido");
                }
            }
        }
        this.substitui = Collections.unmodifiableList(sub);
    }

    public static GarrasSphinx ler(JsonObject json) {
        // Null or empty JSON returns the shared inert instance rather than a new one.
        return (json == null || json.size() == 0) ? NENHUMA : new GarrasSphinx(json);
    }

    /**
     * Returns the default when the key is absent. A value that Cor.hex rejects also falls back to
     * the default, and the bad text is logged in invalidos.
     */
    private int cor(JsonObject j, String chave, int padrao) {
        String raw = VisualArquivos.texto(j, chave, null);
        if (raw == null) return padrao;
        try {
            return Cor.hex(raw);
        } catch (IllegalArgumentException e) {
            this.invalidos.add("cor '" + chave + "' inválida: " + raw);
            return padrao;
        }
    }

    @Override public boolean vale() {
        return temArquivo && ativo && iInstinto >= 0 && iExposto >= 0;
    }

    @Override public String osso() { return OSSOS[0]; }
    /**
     * A clone is returned so that callers cannot rewrite the shared static array.
     */
    @Override public String[] ossos() { return OSSOS.clone(); }

    @Override
    public boolean quadroDoPai(int quadro) {
        // Frames 1 and 2 are the two hand bones in OSSOS.
        return this.punho.ativo && (quadro == 1 || quadro == 2);
    }

    @Override
    public void caixa(Object estado, int quadro, float[] caixa) {
        // Frame 1 maps to maos[0] and frame 2 to maos[1]. A null array or one shorter than 6
        // clears temCaixa instead of copying.
        if (!(estado instanceof Estado) || quadro < 1 || quadro > 2) return;
        EnergiaPunhoSphinx.Mao mao = ((Estado)estado).maos[quadro - 1];
        mao.temCaixa = caixa != null && caixa.length >= 6;
        if (mao.temCaixa) System.arraycopy(caixa, 0, mao.caixa, 0, 6);
    }

    @Override public boolean querVista() { return this.punho.ativo; }

    @Override
    public void vista(Object estado, int quadro, float[] olho, float[] corpo, float golpe) {
        if (!(estado instanceof Estado)) return;
        Estado e = (Estado)estado;
        // golpe is clamped to 0..1 and stored before the frame check, so a call with any frame
        // number still updates the strike value that passo reads.
        e.golpe = Math.max(0F, Math.min(1F, golpe));
        if (quadro < 1 || quadro > 2) return;
        EnergiaPunhoSphinx.Mao mao = e.maos[quadro - 1];
        mao.temOlho = olho != null && olho.length >= 3;
        if (mao.temOlho) System.arraycopy(olho, 0, mao.olho, 0, 3);
        mao.temCorpo = corpo != null && corpo.length >= 12;
        if (mao.temCorpo) System.arraycopy(corpo, 0, mao.corpo, 0, 12);
    }

    @Override
    public Object novoEstado() { Estado e = new Estado(); return e; }

    @Override public boolean substitui(String material) {
        return vale() && material != null && this.substitui.contains(material);
    }
    @Override public boolean sobreAura() { return this.sobreAura; }
    @Override public float recuaVista() { return this.recuaVista; }
    @Override public float recuaVistaCima() { return this.recuaVistaCima; }
    @Override public int trisMax() { return 5768; }

    @Override
    public List<String> validar() {
        List<String> erros = new ArrayList<>();
        String origem = "sphinxian/garras";
        for (String inv : this.invalidos) erros.add(origem + ": " + inv);
        // Without a file, only parse errors are reported. The missing-state checks are skipped, so
        // NENHUMA validates clean.
        if (!temArquivo) return erros;
        erros.addAll(this.estados.validar(origem));
        if (this.iInstinto < 0) erros.add(origem + ": falta o estado 'instinto'");
        if (this.iExposto < 0) erros.add(origem + ": falta o estado 'exposto'");
        // Each of the two configured violets is checked with Cor.azulCiano.
        for (int c : new int[] { this.corVioleta, this.corVioletaClara }) {
            if (Cor.azulCiano(c)) erros.add(origem + ": " + Cor.hex(c) + " é AZUL-CIANO");
        }
        erros.addAll(this.punho.validar(origem + "/punho"));
        // The needle length in montar interpolates from agulhaMin to agulhaMax, so this order
        // matters.
        if (this.agulhaMax < this.agulhaMin) erros.add(origem + ": agulhaMax < agulhaMin");
        return erros;
    }

    /** Instinto cru, limitado a 0..5. */
    public int instinto(int[] crus) {
        if (crus == null) return 0;
        // deCrus is indexed at iInstinto and the result is clamped to 0..5. For example, a raw
        // value of 7 gives 5.
        return Math.max(0, Math.min(5, this.estados.deCrus(crus, null)[this.iInstinto]));
    }

    public boolean exposto(int[] crus) {
        return crus != null && this.estados.deCrus(crus, null)[this.iExposto] > 0;
    }

    /**
     * Mutable per-entity state. passo writes it and montar reads it.
     */
    public static final class Estado {
        public float nivel;  // 0..5 (instinto, suavizado)
        public float apaga;  // 0 aceso → 1 apagado (exposto)
        public float bote;   // 1 no bote, decai em BOTE_S segundos
        public double giro;  // giro acumulado em radianos (para com a coroa apagada)
        /**
         * False until the first passo, which snaps the values instead of easing them.
         */
        boolean visto;
        long ultimo;
        /**
         * Starts at -1, so ehBote cannot fire on the first comparison.
         */
        public int ultimoCru = -1;
        public float golpe;   // golpe atual vindo da vista, 0..1
        public float golpeAntes;
        public float golpeT;  // segundos desde o inicio do golpe em curso
        public boolean emGolpe;
        public final EnergiaPunhoSphinx.Mao[] maos;

        public Estado() {
            this.maos = new EnergiaPunhoSphinx.Mao[] { new EnergiaPunhoSphinx.Mao(), new EnergiaPunhoSphinx.Mao() };
        }
    }

    /**
     * Avanca o estado a partir dos crus; {@code ultimo} e o instante atual em ms.
     */
    public void passo(int[] crus, long ultimo, Estado e) {
        int inst = instinto(crus);
        boolean exposto = exposto(crus);
        float nivAlvo = inst;
        float apagaAlvo = exposto ? 1F : 0F;
        float dt = 0F;

        // On the first call, level and fade jump straight to their targets, and the rotation phase
        // comes from wall time. For example, ultimo=1,234,567 ms gives 34,567 ms after the mod,
        // and 34.567 s × 8°/s is about 276.5°, which is converted to radians.
        if (!e.visto) {
            e.visto = true;
            e.nivel = nivAlvo;
            e.apaga = apagaAlvo;
            e.giro = Math.toRadians(this.giro * ((ultimo % 600000L) / 1000.0D));
        } else {
            // The frame gap is clamped to 0..250 ms, so a 1000 ms pause advances only 0.25 s.
            dt = Math.max(0L, Math.min(250L, ultimo - e.ultimo)) / 1000F;
            if (ehBote(e.ultimoCru, inst, exposto)) e.bote = 1F;
            else e.bote = Math.max(0F, e.bote - dt / BOTE_S);
            // Exponential easing with time constants of 0.15 s and 0.12 s. With dt=0.05 the factor
            // is 1−e^(−1/3)≈0.283, so a level of 0 heading to 5 becomes about 1.42.
            e.nivel += (nivAlvo - e.nivel) * (1F - (float)Math.exp(-dt / 0.15F));
            e.apaga += (apagaAlvo - e.apaga) * (1F - (float)Math.exp(-dt / 0.12F));
            // Rotation is scaled by 1−apaga, so the crown stops turning once it is fully dark.
            e.giro += Math.toRadians(this.giro) * dt * (1F - e.apaga);
        }
        e.ultimoCru = inst;
        e.ultimo = ultimo;

        // Novo golpe: sobe a partir de ~0 ou cai bruscamente em relacao ao quadro anterior.
        boolean comeca = e.golpe > 0.001F && (e.golpeAntes <= 0.001F || e.golpe < e.golpeAntes - 0.25F);
        if (comeca) {
            e.emGolpe = true;
            e.golpeT = 0F;
            for (EnergiaPunhoSphinx.Mao m : e.maos) m.bateu = false;
        } else if (e.emGolpe) {
            e.golpeT += dt;
            // A strike closes only after 0.6 s and once golpe has returned to about zero.
            if (e.golpeT > 0.6F && e.golpe <= 0.001F) e.emGolpe = false; // fecha
        }
        e.golpeAntes = e.golpe;

        // maos[0] gets side 1 and maos[1] gets side −1. Both share the same strike flags and
        // timer.
        for (int i = 0; i < 2; i++) {
            this.punho.passo(e.maos[i], i == 0 ? 1 : -1, ultimo, dt, e.emGolpe, e.golpeT);
        }
        // If neither hand registered a hit by 0.14 s into the strike, both get a forced
        // half-strength impact.
        if (e.emGolpe && e.golpeT >= 0.14F && !e.maos[0].bateu && !e.maos[1].bateu) {
            for (EnergiaPunhoSphinx.Mao m : e.maos) {
                m.impacto = 1F; m.forca = 0.5F; m.bateu = true;
            }
        }
    }

    /**
     * Bote: o instinto anterior (>= 3) cai a 0 sem exposto.
     */
    public static boolean ehBote(int ultimoCru, int cru, boolean exposto) {
        // For example, 4→0 while not exposed is a pounce, 2→0 is not, and 4→0 while exposed is
        // not.
        return ultimoCru >= 3 && cru == 0 && !exposto;
    }

    @Override
    public void montar(int[] crus, boolean ativo, long ultimo, Object estadoMana, int ossoLivre,
                       LuzMalha.Saida out) {
        // tris is reset before the validity check, so an invalid skin outputs zero triangles.
        out.tris = 0;
        if (!vale()) return;
        // Without a supplied Estado, a fresh one is created, so passo snaps instead of easing and
        // nothing persists between calls.
        Estado e = estadoMana instanceof Estado ? (Estado)estadoMana : new Estado();
        passo(crus, ultimo, e);
        // The animation clock is the ms time modulo 600,000, expressed in seconds.
        montar(e, (ultimo % 600000L) / 1000.0D, out);
    }

    /**
     * Desenha coroa + punhos do {@code e} no espaco do osso {@code waist}; {@code segundos}
     * anima a fase.
     */
    public void montar(Estado e, double segundos, LuzMalha.Saida out) {
        out.tris = 0;
        if (!vale()) return;

        float acordado = 1F - e.apaga;
        // calmo is 1 at level 0 and 0 at level 4.9 or above, scaled by calmoForca. For example,
        // level 2.45 gives 0.5.
        float calmo = this.calmoForca * Math.max(0F, Math.min(1F, (4.9F - e.nivel) / 4.9F));

        out.ossoAtual = 0; // espaco do osso waist

        // The needles are skipped entirely when the crown is almost fully faded.
        if (acordado > 0.02F) {
            for (int i = 0; i < AGULHAS; i++) {
                // The needles are spaced 2π/28 apart, offset by the accumulated rotation.
                double ang = e.giro + (Math.PI * 2D) * i / AGULHAS;
                double fx = Math.cos(ang);
                double fy = Math.sin(ang);
                double px = -fy, py = fx; // perpendicular

                // h stays in 0..1, and odd needles vary less. For i=0, h≈0.5+0.5·sin(0.7)≈0.822,
                // so len≈0.14+0.26·0.822≈0.354 with the defaults.
                double h = 0.5D + 0.5D * Math.sin(i * 2.399D + 0.7D) * (i % 2 == 0 ? 1D : 0.55D);
                double len = this.agulhaMin + (this.agulhaMax - this.agulhaMin) * h;
                double base = this.raioCoroa;
                double topo = this.raioCoroa + len;

                // Each needle is drawn twice: a wider outer glow about three times as wide and
                // extended by 0.04, then a narrower light core on top.
                double lar = (0.016D + 0.008D * h) * (1D + 0.35D * calmo);
                double larI = (0.016D + 0.008D * h) * 3.0D * (1D + 1.0D * calmo);
                // swish ranges from 0.5 to 1.0 and differs per needle through the i·1.7 phase.
                float swish = (float)(0.75D + 0.25D * Math.sin(segundos * 2.3D + i * 1.7D)); // cintilacao
                float aOutI = (0.28F + 0.37F * calmo) * acordado * swish;
                pontaLisa(out, fx, fy, px, py, base, topo + 0.04D, larI, 0.6D, 1.3D,
                          this.corVioleta, aOutI, this.corVioleta, 0.0F);
                pontaLisa(out, fx, fy, px, py, base, topo, lar, 0.7D, 1.25D,
                          this.corVioletaClara, 0.95F * acordado * swish, this.corVioleta, (0.10F + 0.30F * calmo) * acordado);
            }
        }

        // Os dois punhos.
        this.punho.montar(e.nivel, e.apaga, e.bote, segundos, out,
                          (byte) 1, (byte) 2,
                          e.maos[0], e.maos[1]);

        // ossoAtual is restored to the waist space after the fist drawing, which is handed frames
        // 1 and 2.
        out.ossoAtual = 0;
    }

    /** Agulha: tres triangulos da base ate a ponta; as bordas externas da base sao transparentes. */
    private void pontaLisa(LuzMalha.Saida out, double fx, double fy, double px, double py,
                           double base, double topo, double lar, double baseIn, double topoFora,
                           int corMeio, float aMeio, int corLado, float aLado) {
        // e is the base point on the ring and t is the tip. px1/py1 give the inner half-width
        // (baseIn) and px0/py0 the wider outer half-width (topoFora), both applied at the base.
        float ex = (float)(fx * base), ey = (float)(fy * base);
        float tx = (float)(fx * topo), ty = (float)(fy * topo);
        float px1 = (float)(px * lar * baseIn), py1 = (float)(py * lar * baseIn);
        float px0 = (float)(px * lar * topoFora), py0 = (float)(py * lar * topoFora);
        // In plane mode, absolute coordinates are emitted at the disc's z, offset by the disc
        // centre. bx/by and mx/my equal ex/ey and px1/py1.
        if (this.coroaPlano) {
            float bx = (float)(fx * base), by = (float)(fy * base);
            float mx = (float)(px * lar * baseIn), my = (float)(py * lar * baseIn);
            LuzMalha.tri3(out, (byte) 1,
                this.dcx + bx + mx, this.dcy + by + my, this.dcz, corMeio, aMeio,
                this.dcx + bx - mx, this.dcy + by - my, this.dcz, corMeio, aMeio,
                this.dcx + tx, this.dcy + ty, this.dcz, corLado, aLado);
            // The two side triangles run from the inner base edge to the outer base edge, with
            // alpha 0 at the outer corner, so the needle sides fade out.
            LuzMalha.tri3(out, (byte) 1,
                this.dcx + bx + px0, this.dcy + by + py0, this.dcz, corMeio, 0F,
                this.dcx + bx + mx, this.dcy + by + my, this.dcz, corMeio, aMeio,
                this.dcx + tx, this.dcy + ty, this.dcz, corLado, aLado);
            LuzMalha.tri3(out, (byte) 1,
                this.dcx + bx - mx, this.dcy + by - my, this.dcz, corMeio, aMeio,
                this.dcx + bx - px0, this.dcy + by - py0, this.dcz, corMeio, 0F,
                this.dcx + tx, this.dcy + ty, this.dcz, corLado, aLado);
            return;
        }
        // In view mode, the disc centre and the 2D offsets go to triVista with vistaCoroa. The
        // triangles are the same three as in plane mode.
        LuzMalha.triVista(out, this.vistaCoroa, this.dcx, this.dcy, this.dcz, 0F,
            ex + px1, ey + py1, corMeio, aMeio,
            ex - px1, ey - py1, corMeio, aMeio,
            tx, ty, corLado, aLado);
        LuzMalha.triVista(out, this.vistaCoroa, this.dcx, this.dcy, this.dcz, 0F,
            ex + px0, ey + py0, corMeio, 0F,
            ex + px1, ey + py1, corMeio, aMeio,
            tx, ty, corLado, aLado);
        LuzMalha.triVista(out, this.vistaCoroa, this.dcx, this.dcy, this.dcz, 0F,
            ex - px1, ey - py1, corMeio, aMeio,
            ex - px0, ey - py0, corMeio, 0F,
            tx, ty, corLado, aLado);
    }

}
