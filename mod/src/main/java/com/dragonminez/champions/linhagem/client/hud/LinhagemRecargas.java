package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.linhagem.client.LinhagemRacas;

import net.minecraft.network.chat.Component;

/**
 * Attributes racial cooldown ids, pure.
 *
 * <p>Ids start with {@code "ChampionsRacial_"}; the remainder, without an {@code Active} suffix or a
 * trailing {@code _} or {@code .}, names the passiva as text, as a dotted id or as its global number.
 * So a cooldown cell knows which passiva it belongs to without asking the tree.
 */
public final class LinhagemRecargas {

    public static final String PREFIXO = "ChampionsRacial_";

    private LinhagemRecargas() {
    }

    public static boolean nossa(String id) {
        return id != null && id.startsWith(PREFIXO) && id.length() > PREFIXO.length();
    }

    /** The passiva global the cell is counting, or -1 if the remainder matches nothing we know. */
    public static int passiva(String id) {
        // Rejects null, foreign ids and the bare prefix.
        if (!nossa(id)) {
            return -1;
        }
        String resto = id.substring(PREFIXO.length());
        if (resto.endsWith("Active")) {
            resto = resto.substring(0, resto.length() - "Active".length());
        }
        // Only one trailing '_' or '.' is removed, after "Active", so "ChampionsRacial_foo_Active"
        // leaves "foo".
        if (resto.endsWith("_") || resto.endsWith(".")) {
            resto = resto.substring(0, resto.length() - 1);
        }
        int global = LinhagemRacas.deTexto(resto);
        if (global >= 0) {
            return global;
        }
        // Retry with underscores read as dots.
        global = LinhagemRacas.deTexto(resto.replace('_', '.'));
        if (global >= 0) {
            return global;
        }
        // As a last resort the remainder is read as a global number, and it is kept only if
        // LinhagemRacas.valida accepts it.
        try {
            int numerico = Integer.parseInt(resto);
            return LinhagemRacas.valida(numerico) ? numerico : -1;
        } catch (NumberFormatException ignorado) {
            return -1;
        }
    }

    /** The passiva's own translated name, or a generic label when the id names none. */
    public static Component nome(String id) {
        int global = passiva(id);
        // Unrecognised ids still get a label, "Linhagem" by default, so the cell is never unnamed.
        return global < 0
                ? Component.m_264568_("racial_tree.hud.recarga", "Linhagem")
                : Component.m_264568_(LinhagemRacas.chaveNome(global), LinhagemRacas.texto(global));
    }

    public static int cor(String id) {
        int global = passiva(id);
        // Unrecognised ids get a fixed blue-grey. Recognised ones get their race colour.
        return global < 0 ? 0xFFB5C4E8 : LinhagemRacas.cor(LinhagemRacas.raca(global));
    }
}
