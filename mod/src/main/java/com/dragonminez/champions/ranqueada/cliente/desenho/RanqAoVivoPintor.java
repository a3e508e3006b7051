/*
 * Draws, from the live JSON packet in the view, the ranked Live tab as one row per fight on air,
 * plus two small HUD cards: one for a spectator and one badge for a fighter who has an audience.
 * The page method draws into the given panel and appends a clickable target for each watch button
 * to the caller's list, tagged with the fight number. The width methods build the same strings as
 * the drawing methods, so a caller can size a card before drawing it.
 */
package com.dragonminez.champions.ranqueada.cliente.desenho;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A aba Ao vivo da ranqueada (as lutas no ar, do pacote ao vivo) e os dois cartões do HUD da
 * plateia: o do espectador e o selo de quem luta com gente assistindo.
 */
public final class RanqAoVivoPintor {

    private RanqAoVivoPintor() {}

    /**
     * Row height in pixels: the title sits at +4, the subtitle at +16 and the button spans +4 to
     * +20, so 34 leaves a small gap before the next row.
     */
    private static final int LINHA = 34;
    private static final int OURO = 0xFFE8C35A;
    private static final int CINZA = 0xFF8C9DAC;
    private static final int BRANCO = 0xFFF2F2F2;

    /** Quantas lutas o pacote ao vivo traz no ar. */
    public static long noAr(RanqTabPintor.Vista v) {
        // A missing or malformed packet counts as zero fights on air instead of failing.
        JsonArray lutas = lutas(v.aoVivo);
        return lutas == null ? 0L : lutas.size();
    }

    /** A página Ao vivo: uma linha por luta, com o botão de assistir quando cabe. */
    public static void pagina(Pincel p, Textos tx, RanqTabPintor.Vista v, List<RanqTabPintor.Alvo> alvos,
                              int x, int y, int w, int h, int mx, int my) {
        RanqArte.painel(p, x, y, w, h, OURO);
        // While the packet is loading, only the loading message is drawn, and no rows or targets
        // are added.
        if (v.aoVivoCarregando) {
            p.texto(tx.t("ranqueada.ui.carregando"), x + 12, y + 16, CINZA, false, 0);
            return;
        }
        JsonArray lutas = lutas(v.aoVivo);
        if (lutas == null || lutas.isEmpty()) {
            p.texto(tx.t("ranqueada.ui.aovivo.vazio"), x + 12, y + 16, CINZA, false, 0);
            return;
        }
        int ly = y + 8;
        for (JsonElement el : lutas) {
            // Stops at the first row that would pass the panel bottom or at the first non-object
            // entry, so no later fight is shown. E.g. with y=0 and h=100, rows start at 8 and 42,
            // and the third at 76 would end at 110, so it is dropped.
            if (ly + LINHA > y + h || !el.isJsonObject()) break;
            JsonObject luta = el.getAsJsonObject();
            long n = RanqTabPintor.num(luta, "n");
            String titulo = "#" + n + " " + RanqTabPintor.str(luta, "formato")
                    + " · " + nomes(luta, "a") + " x " + nomes(luta, "b");
            p.texto(titulo, x + 12, ly + 4, BRANCO, false, 0);
            String sub = RanqTabPintor.num(luta, "esp") + "/" + RanqTabPintor.num(luta, "max");
            // The score is added only when the fight has a "pa" field, and "pb" is read together
            // with it.
            if (luta.has("pa")) sub += " · " + RanqTabPintor.num(luta, "pa") + "-" + RanqTabPintor.num(luta, "pb");
            String motivo = RanqTabPintor.str(luta, "motivo");
            // A non-empty reason is used as a key suffix under ranqueada.plateia, and it also
            // hides the watch button below.
            if (!motivo.isEmpty()) sub += " · " + tx.t("ranqueada.plateia." + motivo);
            p.texto(sub, x + 12, ly + 16, CINZA, false, 0);
            String eu = RanqTabPintor.str(luta, "eu");
            // The button shows only when the viewer has no role in the fight (eu empty) and
            // nothing blocks watching. When eu is set, its label is drawn right-aligned instead.
            if (eu.isEmpty() && motivo.isEmpty()) {
                String rotulo = tx.t("ranqueada.ui.aovivo.assistir");
                int bw = p.largura(rotulo) + 12;
                int bx = x + w - bw - 10;
                // The hover test uses a half-open box that matches the 16-pixel plate drawn at
                // ly+4.
                boolean sobre = mx >= bx && mx < bx + bw && my >= ly + 4 && my < ly + 20;
                p.plate(bx, ly + 4, bw, 16, 3, sobre ? 0xFF3A4A5A : 0xFF26323E);
                p.texto(rotulo, bx + 6, ly + 8, OURO, false, 0);
                // The target id carries the fight number, so a click can say which fight to watch.
                alvos.add(new RanqTabPintor.Alvo("assistir:" + n, bx, ly + 4, bw, 16));
            } else if (!eu.isEmpty()) {
                p.texto(tx.t("ranqueada.ui.aovivo." + eu), x + w - 10, ly + 8, OURO, false, 2);
            }
            ly += LINHA;
        }
    }

    public static int larguraCartaoEspectador(Pincel p, Textos tx, JsonObject aw, int larguraArena) {
        int texto = Math.max(p.largura(titulo(tx, aw)), p.largura(rodape(tx, aw)));
        // The width is at least the wider text plus 16 px of padding, and at least the arena width
        // capped at 220. E.g. text 150 and arena 300 give max(166, 220) = 220.
        return Math.max(texto + 16, Math.min(larguraArena, 220));
    }

    public static int alturaCartaoEspectador(JsonObject aw) {
        // The height is fixed and the packet is not read.
        return 28;
    }

    /** O cartão de quem assiste: a luta e o aviso de como sair. */
    public static void cartaoEspectador(Pincel p, Textos tx, JsonObject aw, int largura, long agora) {
        p.plate(0, 0, largura, alturaCartaoEspectador(aw), 3, 0xC0101820);
        p.texto(titulo(tx, aw), largura / 2f, 4, OURO, true, 1);
        p.texto(rodape(tx, aw), largura / 2f, 16, CINZA, false, 1);
    }

    public static int larguraSelo(Pincel p, Textos tx, long espectadores) {
        return p.largura(selo(tx, espectadores)) + 12;
    }

    /** O selo de quem luta: quantos assistem. */
    public static void seloLutador(Pincel p, Textos tx, long espectadores, long agora) {
        String texto = selo(tx, espectadores);
        p.plate(0, 0, p.largura(texto) + 12, 12, 3, 0xC0101820);
        p.texto(texto, 6, 2, OURO, false, 0);
    }

    private static String titulo(Textos tx, JsonObject aw) {
        return tx.t("ranqueada.hud.assistindo", RanqTabPintor.num(aw, "n"), RanqTabPintor.str(aw, "formato"));
    }

    private static String rodape(Textos tx, JsonObject aw) {
        return tx.t("ranqueada.hud.assistindo.sair", RanqTabPintor.num(aw, "esp"), RanqTabPintor.num(aw, "max"));
    }

    private static String selo(Textos tx, long espectadores) {
        return tx.t("ranqueada.hud.plateia", espectadores);
    }

    /**
     * Returns null unless the packet holds a "lutas" array, and both callers treat null like an
     * empty list.
     */
    private static JsonArray lutas(JsonObject pacote) {
        return pacote != null && pacote.has("lutas") && pacote.get("lutas").isJsonArray()
                ? pacote.getAsJsonArray("lutas") : null;
    }

    private static String nomes(JsonObject luta, String lado) {
        // A side that is absent or not an array shows as "?". Non-object members are skipped, so a
        // side with no valid members gives an empty string.
        if (!luta.has(lado) || !luta.get(lado).isJsonArray()) return "?";
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : luta.getAsJsonArray(lado)) {
            if (!e.isJsonObject()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(RanqTabPintor.str(e.getAsJsonObject(), "n"));
        }
        return sb.toString();
    }
}
