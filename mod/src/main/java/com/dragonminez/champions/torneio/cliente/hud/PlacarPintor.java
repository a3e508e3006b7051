/*
 * Turns a PartidaVista into scoreboard inputs and paints a computed layout. entrada fills a
 * PlacarLayout.Entrada with the same relogio, rotulo, chips and textoChip helpers that desenhar
 * later draws with, so the text that is measured matches the text that is drawn. That Entrada goes
 * through PlacarLayout.calcular, and the resulting Resultado is handed to desenhar. desenhar
 * paints both side plates, an optional underline for a followed player, face squares, the clock
 * box, and then the label and chips; side A is left-aligned and side B is mirrored.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.RegraChip;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlacarPintor {

    private PlacarPintor() {
    }

    public static String relogio(PartidaVista p, long servidorAgora) {
        // Phase 5 shows the remaining pause time, and with no end time a dash is shown. Otherwise
        // it shows the time left, clamped at zero: an end of 65000 with now at 5000 gives 60000
        // ms.
        if (p.fase() == 5) return TorneioFormato.relogio(Math.max(0L, p.pausaRestanteMs()));
        if (p.fimMs() <= 0L) return "—";
        return TorneioFormato.relogio(Math.max(0L, p.fimMs() - servidorAgora));
    }

    public static String rotulo(Textos tx, PartidaVista p) {
        return switch (p.fase()) {
            case 0 -> tx.t("torneio.hud.chamada", p.confrontoId());
            case 5 -> tx.t("torneio.hud.pausa");
            case 6 -> tx.t("torneio.hud.fim");
            default -> {
                // A round past the best-of count, such as round 4 of a best-of 3, shows the
                // sudden-death text; otherwise both the round and the best-of count are shown as
                // at least 1.
                if (p.melhorDe() > 0 && p.roundAtual() > p.melhorDe()) {
                    yield tx.t("torneio.hud.morte_subita");
                }
                yield tx.t("torneio.hud.round",
                        Integer.valueOf(Math.max(1, p.roundAtual())),
                        Integer.valueOf(Math.max(1, p.melhorDe())));
            }
        };
    }

    public static List<RegraChip> chips(PartidaVista p) {
        List<RegraChip> l = new ArrayList<>();
        // chips ordered by type, highest first, at most MAX_CHIPS
        for (byte tipo : new byte[]{2, 1, 0}) {
            for (RegraChip c : p.chips()) {
                if (c.tipo() == tipo && l.size() < PlacarLayout.MAX_CHIPS) {
                    l.add(c);
                }
            }
        }
        return l;
    }

    public static String textoChip(Textos tx, RegraChip c) {
        // With an empty argument only the key is passed. Otherwise the key joined with the
        // argument is passed as the second value, and the argument as a further one.
        return c.arg().isEmpty() ? tx.ou(c.chave(), c.chave()) : tx.ou(c.chave(), c.chave() + " " + c.arg(), c.arg());
    }

    public static int losangos(PartidaVista p) {
        // Diamonds per side are the wins needed: best of 3 gives 2, best of 5 gives 3, and zero
        // gives 1, with a cap of 5.
        return Math.max(1, Math.min(5, p.melhorDe() / 2 + 1));
    }

    public static int membros(PartidaVista v) {
        // Faces appear only in modo 1, counted by the larger roster and clamped to 1..2.
        if (v.modo() != 1) return 0;
        return Math.max(1, Math.min(2, Math.max(v.a().jogadores().size(), v.b().jogadores().size())));
    }

    public static PlacarLayout.Entrada entrada(Pincel p, Textos tx, PartidaVista v, int W, long servidorAgora, boolean compacto) {
        PlacarLayout.Entrada e = new PlacarLayout.Entrada();
        e.largura = p::largura;
        e.W = W;
        e.nomeA = v.a().nome();
        e.nomeB = v.b().nome();
        e.losangos = losangos(v);
        e.compacto = compacto;
        e.membros = membros(v);
        // digits replaced by "0" so the clock width does not jitter as time changes
        String rel = relogio(v, servidorAgora).replaceAll("[0-9]", "0");
        // Uses the same scales as escalaRelogio in PlacarLayout, so the box fits the clock text as
        // drawn.
        e.relogioW = p.larguraTitulo(rel, compacto ? 1.25F : 1.5F);
        e.rotulo = rotulo(tx, v);

        List<String> cs = new ArrayList<>();
        for (RegraChip c : chips(v)) {
            cs.add(textoChip(tx, c));
        }
        e.chips = cs.toArray(new String[0]);
        return e;
    }

    public static void desenhar(Pincel p, Textos tx, PlacarLayout.Resultado R, PartidaVista v, long servidorAgora) {
        // Draws with no followed player, so there is no follow underline and no follow frame on
        // faces.
        desenhar(p, tx, R, v, servidorAgora, null);
    }

    public static void desenhar(Pincel p, Textos tx, PlacarLayout.Resultado R, PartidaVista v, long servidorAgora, UUID seguido) {
        boolean pausa = v.fase() == 5;

        // meuLado 1 and 2 mark the viewer's own side, which gets a brighter name and an underline.
        lado(p, R.placaA, R.nomeA, R.losangosA, v.a(), -1473444, true,
                v.meuLado() == 1, R.losango);
        lado(p, R.placaB, R.nomeB, R.losangosB, v.b(), -7024670, false,
                v.meuLado() == 2, R.losango);

        if (seguido != null) {
            seguido(p, R.nomeA, v.a(), seguido, true);
            seguido(p, R.nomeB, v.b(), seguido, false);
        }
        // Faces are drawn after the plates so that they sit on top of them.
        rostos(p, R.rostosA, v.a(), seguido);
        rostos(p, R.rostosB, v.b(), seguido);

        relogioCaixa(p, R.relogio, v, servidorAgora, R.escalaRelogio);
        resto(p, tx, R, v, pausa);
    }

    private static void seguido(Pincel p, int[] nome, LadoVista l, UUID seguido, boolean esquerda) {
        // Only the side whose roster contains the followed player gets an underline. It is placed
        // at the same offset as the own-side underline and aligned like the name.
        if (!l.jogadores().contains(seguido)) return;
        String n = p.caber(l.nome(), nome[2]);
        int w = p.largura(n);
        int nx = esquerda ? nome[0] : nome[0] + nome[2] - w;
        p.fill(nx, nome[1] + 9, nx + w, nome[1] + 10, Cores.alfa(-7024670, 0.9F));
    }

    private static void rostos(Pincel p, int[][] rs, LadoVista l, UUID seguido) {
        // Stops at the shorter of the layout's face slots and the roster; a missing ativos entry
        // counts as not fallen.
        for (int k = 0; k < rs.length && k < l.jogadores().size(); k++) {
            int[] r = rs[k];
            boolean caiu = k < l.ativos().size() && !l.ativos().get(k);
            boolean segue = seguido != null && seguido.equals(l.jogadores().get(k));
            // The frame color goes to the followed player first, then to a fallen fighter, and
            // otherwise is the normal frame.
            p.fill(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1] + r[3] + 1,
                    segue ? -7024670 : (caiu ? -12969444 : -16051688));
            p.rosto(l.jogadores().get(k), r[0], r[1], r[2], caiu);
            if (caiu) {
                // A fallen fighter gets a diagonal slash across the face.
                p.linha(r[0], r[1] + r[3], r[0] + r[2], r[1], 1.3F, Cores.alfa(-1734016, 0.9F));
            }
        }
    }

    public static void relogioCaixa(Pincel p, int[] r, PartidaVista v, long servidorAgora, float esc) {
        boolean pausa = v.fase() == 5;
        p.plate(r[0], r[1], r[2], r[3], 5, Cores.alfa(-16117221, 0.96F));
        // Draws a 2-pixel bar along the bottom, colored differently during the pause.
        p.fill(r[0] + 2, r[1] + r[3] - 2, r[0] + r[2] - 5, r[1] + r[3], pausa ? -1734016 : -1325720);

        String rel = relogio(v, servidorAgora);
        // With no end time the remaining time is treated as unbounded, so the last-ten-seconds
        // glow never turns on.
        long resta = v.fimMs() <= 0L ? Long.MAX_VALUE : v.fimMs() - servidorAgora;
        // last ten seconds of a running round get a different glow
        boolean ultimos = !pausa && v.fase() == 3 && resta <= 10000L;
        int tw = p.larguraTitulo(rel, esc);
        float th = 8.0F * esc;
        int glow = ultimos ? 15043200 : (pausa ? 6057598 : 15451496);
        // Centers the text horizontally, and vertically above the bottom bar, using 8 times the
        // scale as the text height; the text is dimmed during the pause.
        p.titulo(rel, r[0] + (r[2] - tw) / 2.0F, r[1] + (r[3] - 2 - th) / 2.0F + 1.0F,
                esc, pausa ? -4734260 : -2068, pausa ? 0.7F : 1.0F, glow);
    }

    private static void resto(Pincel p, Textos tx, PlacarLayout.Resultado R, PartidaVista v, boolean pausa) {
        int[] lr = R.rotulo;
        String rot = rotulo(tx, v);
        // The label is shortened to the row width and centered.
        p.texto(p.caber(rot, lr[2]), lr[0] + lr[2] / 2.0F, lr[1] + 1,
                pausa ? -1734016 : -7561812, true, 1);

        List<RegraChip> cs = chips(v);
        // Pairs layout rectangles with chips by index. The layout may have dropped trailing chips
        // to fit, leaving fewer rectangles than chips.
        for (int i = 0; i < R.chips.length && i < cs.size(); i++) {
            ArteTorneio.chipPequeno(p, R.chips[i], textoChip(tx, cs.get(i)), cs.get(i).tipo());
        }
    }

    private static void lado(Pincel p, int[] r, int[] nome, int[][] los, LadoVista l, int acento,
                             boolean esquerda, boolean eu, int d) {
        p.plate(r[0], r[1], r[2], r[3], 4, Cores.alfa(-15721689, 0.96F));
        // The accent bar is at most 34 pixels or a third of the plate, whichever is smaller. It
        // sits at the outer left on side A and is right-aligned on side B.
        int sx = esquerda ? r[0] + 4 : r[0] + r[2] - 4 - Math.min(34, r[2] / 3);
        p.fill(sx, r[1], sx + Math.min(34, r[2] / 3), r[1] + 2, acento);

        String n = p.caber(l.nome(), nome[2]);
        // Side B's name is right-aligned inside its area.
        int nx = esquerda ? nome[0] : nome[0] + nome[2] - p.largura(n);
        p.texto(n, nx, nome[1], eu ? Cores.clarear(-1325720, 0.2F) : -1774093, true, 0);
        if (eu) {
            p.fill(nx, nome[1] + 9, nx + p.largura(n), nome[1] + 10, Cores.alfa(-1325720, 0.8F));
        }

        byte[] rs = l.rounds();
        for (int k = 0; k < los.length; k++) {
            int[] q = los[k];
            // Each recorded round fills a diamond, and codes 1, 2 and 3 put K, R or T on it;
            // diamonds beyond the recorded rounds are drawn as outlines.
            if (k < rs.length) {
                p.losango(q[0], q[1], d, -1325720);
                String letra = switch (rs[k]) {
                    case 1 -> "K";
                    case 2 -> "R";
                    case 3 -> "T";
                    default -> "";
                };
                if (!letra.isEmpty()) {
                    // Full-size diamonds (9) get a larger letter than compact ones (7).
                    float k2 = d >= 9 ? 0.75F : 0.6F;
                    p.textoEscala(letra, q[0] + d / 2.0F + 0.5F, q[1] + (d - 7.0F * k2) / 2.0F, k2,
                            -15067896, false, 1);
                }
            } else {
                p.losangoContorno(q[0], q[1], d, Cores.alfa(-7561812, 0.8F));
            }
        }
    }
}
