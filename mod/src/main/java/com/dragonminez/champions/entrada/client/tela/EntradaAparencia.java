/*
 * Holds a snapshot of a character's customizable appearance: race, gender, class, four hair slots,
 * head bone, face parts, chest scale and seven colours. It can write that snapshot back onto a
 * Character and, if asked, send it to the server. de reads the Character and em writes it back,
 * and both pass every hair through copia. chave builds a text key that leaves out whatever a given
 * category varies, and equality and hashing are built on that key.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.C2S.UpdateCustomHairC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.character.Character;

import java.util.Objects;

/**
 * Instantâneo da aparência personalizável do personagem. Usado na prévia: guarda o estado, permite aplicar
 * variantes no Character e depois {@linkplain #em restaurar} o original.
 */
record EntradaAparencia(String raca, String genero, String classe, int hairId, CustomHair[] cabelos,
                         boolean base, String ossos, int corpo, int olhos, int rosto, int nariz, int boca,
                         int tatuagem, float peito, String[] cores) {

    static EntradaAparencia de(Character c) {
        // The slot order is base, SSJ, SSJ2, SSJ3. It matches indices 0–3 in em and the slot
        // numbers sent in aplicar.
        CustomHair[] h = {copia(c.getHairBase()), copia(c.getHairSSJ()), copia(c.getHairSSJ2()), copia(c.getHairSSJ3())};
        // The colour order is body, body2, body3, hair, eye1, eye2, aura, and em reads them back
        // by index 0–6.
        return new EntradaAparencia(
                c.getRace(), c.getGender(), c.getCharacterClass(), c.getHairId(), h, c.isRenderHairBase(), c.getActiveHeadBone(),
                c.getBodyType(), c.getEyesType(), c.getFaceStyle(), c.getNoseType(), c.getMouthType(), c.getTattooType(),
                c.getBoobScale(),
                new String[]{c.getBodyColor(), c.getBodyColor2(), c.getBodyColor3(), c.getHairColor(), c.getEye1Color(), c.getEye2Color(), c.getAuraColor()});
    }

    /**
     * A null hair becomes a new CustomHair, so cabelos never holds null when codigo or the setters
     * read it.
     */
    private static CustomHair copia(CustomHair h) { return h == null ? new CustomHair() : h.copy(); }

    /** Grava o estado em {@code c} <b>sem</b> sincronizar. */
    void em(Character c) {
        // Race is set only when it differs, while every other field is always overwritten.
        if (!Objects.equals(c.getRace(), raca)) c.setRace(raca);
        c.setGender(genero);
        c.setCharacterClass(classe);
        c.setHairId(hairId);
        c.setHairBase(copia(cabelos[0]));
        c.setHairSSJ(copia(cabelos[1]));
        c.setHairSSJ2(copia(cabelos[2]));
        c.setHairSSJ3(copia(cabelos[3]));
        c.setRenderHairBase(base);
        c.setActiveHeadBone(ossos);
        c.setBodyType(corpo);
        c.setEyesType(olhos);
        c.setFaceStyle(rosto);
        c.setNoseType(nariz);
        c.setMouthType(boca);
        c.setTattooType(tatuagem);
        c.setBoobScale(peito);
        c.setBodyColor(cores[0]);
        c.setBodyColor2(cores[1]);
        c.setBodyColor3(cores[2]);
        c.setHairColor(cores[3]);
        c.setEye1Color(cores[4]);
        c.setEye2Color(cores[5]);
        c.setAuraColor(cores[6]);
    }

    /** Aplica o estado e o <b>sincroniza ao servidor</b>. */
    void aplicar(Character c) { aplicar(c, true); }

    /** Como {@link #aplicar(Character)}, mas pode ficar só local, sem rede. */
    void aplicar(Character c, boolean enviar) {
        // em runs first, so StatsSyncC2S is built from the already updated Character.
        em(c);
        if (!enviar) return;
        NetworkHandler.sendToServer(new StatsSyncC2S(c));
        CustomHair[] h = {c.getHairBase(), c.getHairSSJ(), c.getHairSSJ2(), c.getHairSSJ3()};
        // One packet is sent per slot, 0 to 3. When enviar is false, no packet is sent at all.
        for (int i = 0; i < 4; i++) NetworkHandler.sendToServer(new UpdateCustomHairC2S(i, h[i]));
    }

    /**
     * Chave da aparência para a categoria {@code cat}: as partes que a própria categoria varia
     * (gênero/tipo, cabelo, rosto, tatuagem) ficam de fora.
     */
    String chave(String cat) {
        // pr/ac/chf drop the hair part, olh/nar/boc drop the face part, gen/tipo drop gender plus
        // body, and tat drops the tattoo. For example, with "olh", two snapshots that differ only
        // in eyes give the same key.
        boolean cab = cat.equals("pr") || cat.equals("ac") || cat.equals("chf"), rst = cat.equals("olh") || cat.equals("nar") || cat.equals("boc");
        return String.join("|", raca,
                cat.equals("gen") || cat.equals("tipo") ? "" : genero + corpo,
                cab ? "" : hairId + ossos + base + codigo(),
                rst ? "" : olhos + ":" + rosto + ":" + nariz + ":" + boca,
                cat.equals("tat") ? "" : String.valueOf(tatuagem),
                String.valueOf(peito),
                String.join(",", cores));
    }

    /** Código de cada cabelo, separados por '/'. */
    private String codigo() { StringBuilder sb = new StringBuilder(); for (CustomHair h : cabelos) sb.append(HairManager.toCode(h)).append('/'); return sb.toString(); }

    /**
     * "" matches no category, so the key keeps every part. Class is not in the key, so it is
     * compared separately. hashCode stays consistent because equal objects share the key.
     */
    @Override public boolean equals(Object o) { return o instanceof EntradaAparencia a && chave("").equals(a.chave("")) && Objects.equals(classe, a.classe); }
    @Override public int hashCode() { return chave("").hashCode(); }
}
