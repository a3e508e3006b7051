/*
 * Measures and draws each block of a run HUD. Every block has a size method that returns {width,
 * height}, or null when the block should not appear, and a draw method that recomputes that size
 * and paints at the corner it is given. Sizes and drawing therefore agree as long as the state
 * does not change in between. Texts come from Textos.ou with a key and a fallback, and widths come
 * from the pincel's real text widths. Animations compare HudEstado.agora against stored
 * timestamps, and the reduced mode skips the entry fade and passes its flag to the pulses.
 */
package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

/**
 * As peças do HUD da subida das Realidades: cada peça tem a medida ({@code tam...}, {@code {w, h}}
 * ou {@code null} quando não aparece) e o desenho no lugar que o {@link HudArranjo} reservou.
 * Topo (rota, sala, tempo, vidas, vestígios), chefe, avisos, regra, protótipos, parceiros, fila e a
 * vinheta da queda. As medidas saem da largura real dos textos no pincel.
 */
public final class HudPintor {

    private HudPintor() {
    }

    /**
     * Layout measures shared by the size and draw methods. Changing one value moves both sides
     * together, but some offsets inside the methods are written as bare numbers.
     */
    static final int PAD = 5;
    static final int LINHA = 10;
    static final int LOSANGO = 7;
    static final int SLOT = 18;
    static final int VAO = 3;
    static final int PARCEIRO_W = 112;
    static final int PARCEIRO_H = 14;
    static final int AVISO_MAX = 220;
    static final int AVISO_MINI_MAX = 120;

    // ===================================================================== textos

    static String rotaNome(Textos t, HudEstado s) {
        // The verdadeiro flag overrides the route name, whatever s.rota holds.
        if (s.verdadeiro) return t.ou("realidades.rota.verdadeiro", "verdadeiro");
        return t.ou("realidades.rota." + s.rota, s.rota);
    }

    static String salaTexto(Textos t, HudEstado s) {
        // The fallback reads sala/salasTotal, for example "3/7", followed by a middle dot and the
        // room type. The same two numbers are also passed as arguments to the translated key.
        return t.ou("realidades.hud.sala", s.sala + "/" + s.salasTotal, s.sala, s.salasTotal)
                + " \u00b7 " + t.ou("realidades.sala." + s.tipoSala, s.tipoSala);
    }

    static String tempoTexto(HudEstado s) {
        // With the clock off, the result is an empty string, and topo and linhaMini then leave out
        // the time column. Negative times are clamped to zero.
        return s.relogio ? TemaRl.tempo(Math.max(0, s.tempoMs), false) : "";
    }

    static String vidasTexto(HudEstado s) {
        return s.vidas + "/" + s.vidasMax;
    }

    static String vestigiosTexto(Textos t, HudEstado s) {
        // A count of zero or less gives an empty string, which hides the vestígio icon and number.
        return s.vestigiosMostra <= 0 ? "" : TemaRl.numero(s.vestigiosMostra, t.idioma());
    }

    static String avisoTexto(Textos t, HudAvisos.Aviso av) {
        // Explicit text wins. Otherwise the key's arguments are the values of av.x in that map's
        // iteration order.
        if (av.texto != null && !av.texto.isEmpty()) return av.texto;
        Object[] args = av.x.values().toArray();
        return t.ou("realidades.aviso." + av.ref, av.ref, args);
    }

    /**
     * Any tone not listed falls back to the normal text colour.
     */
    static int corTom(int tom) {
        return switch (tom) {
            case HudAvisos.BOM -> 0xFF7CF0A0;
            case HudAvisos.RUIM -> 0xFFFF8E74;
            case HudAvisos.ALERTA -> TemaRl.GOLD;
            default -> TemaRl.TEXT;
        };
    }

    // ===================================================================== topo

    /** Topo cheio: linha da rota com os losangos, linha da sala, linha de tempo, vidas e vestígios. */
    public static int[] tamTopo(PincelRl rl, Textos t, HudEstado s) {
        int l1 = rl.largura(rotaNome(t, s)) + 8 + 5 * (LOSANGO + 3);
        int l2 = rl.largura(salaTexto(t, s));
        int l3 = rl.largura(tempoTexto(s)) + 14 + rl.largura(vidasTexto(s)) + 14 + rl.largura(vestigiosTexto(t, s)) + 12;
        return new int[]{Math.max(l1, Math.max(l2, l3)) + PAD * 2, PAD * 2 + LINHA * 3 + 2};
    }

    /** Topo mínimo numa linha; {@code reduzida} deixa só tempo e vidas. */
    public static int[] tamTopoMini(PincelRl rl, Textos t, HudEstado s, boolean reduzida) {
        String linha = linhaMini(t, s, reduzida);
        // The non-reduced line keeps 5*(7+1) = 40 px on the left for the smaller diamonds. The
        // height is 10 + 10 - 2 = 18.
        return new int[]{rl.largura(linha) + PAD * 2 + (reduzida ? 0 : 5 * (LOSANGO + 1)), LINHA + PAD * 2 - 2};
    }

    private static String linhaMini(Textos t, HudEstado s, boolean reduzida) {
        String tempo = tempoTexto(s);
        String base = (tempo.isEmpty() ? "" : tempo + "  ") + vidasTexto(s);
        // With reduzida the room count is dropped. For example, "4/7  time  2/3" becomes "time
        // 2/3".
        return reduzida ? base : s.sala + "/" + s.salasTotal + "  " + base;
    }

    public static void topo(PincelRl rl, Textos t, HudEstado s, int x, int y) {
        // Recomputing the size here gives the same box the layout reserved, provided the state is
        // unchanged.
        int[] tam = tamTopo(rl, t, s);
        int cor = TemaRl.corRota(s.rota);
        // The whole top block, text and icons included, is drawn under the entry alpha.
        float entrada = entrada(s);
        rl.comAlfa(entrada, () -> {
            TemaRl.painel(rl, x, y, tam[0], tam[1], cor, 1f);
            int cx = x + PAD, cy = y + PAD;
            String nome = rotaNome(t, s);
            rl.texto(nome, cx, cy, TemaRl.clarear(cor, 0.3f), true, 0);
            // Once fim is set, position 5 is passed, so diamonds 1 to 4 are drawn as passed and
            // the fifth pulses. The first centre is shifted by half a diamond so its left edge
            // sits 8 px after the name.
            losangos(rl, s.rota, s.fim ? 5 : s.pos, curadas(s), s.agora, s.reduzido,
                    cx + rl.largura(nome) + 8 + LOSANGO / 2f, cy + LOSANGO / 2f, 1f);
            rl.texto(salaTexto(t, s), cx, cy + LINHA, TemaRl.TEXT, false, 0);
            // The third line sits 2 px lower than a plain line step, which matches the extra 2 in
            // tamTopo's height.
            int ly = cy + LINHA * 2 + 2;
            String tempo = tempoTexto(s);
            int lx = cx;
            if (!tempo.isEmpty()) {
                Icones.relogio(rl, lx + 4, ly + 4, 4, TemaRl.TEXT);
                rl.texto(tempo, lx + 10, ly, TemaRl.TEXT, false, 0);
                // This advance equals the 14-plus-width term of tamTopo, so the columns line up
                // with the measured width.
                lx += 14 + rl.largura(tempo);
            }
            Icones.vida(rl, lx + 4, ly + 4, 4, s.vidas > 0);
            // The lives text turns red while queda is positive, which is the 1.2 s after a life is
            // lost.
            rl.texto(vidasTexto(s), lx + 10, ly, queda(s) > 0 ? 0xFFFF8E74 : TemaRl.TEXT, false, 0);
            lx += 14 + rl.largura(vidasTexto(s));
            String vest = vestigiosTexto(t, s);
            if (!vest.isEmpty()) {
                Icones.vestigio(rl, lx + 4, ly + 4, 4);
                // The number glows gold for 900 ms after vestigiosSubiuEm. A negative stamp means
                // no highlight.
                boolean subiu = s.vestigiosSubiuEm >= 0 && s.agora - s.vestigiosSubiuEm < 900;
                rl.texto(vest, lx + 10, ly, subiu ? TemaRl.GOLD : TemaRl.TEXT, false, 0);
            }
        });
    }

    public static void topoMini(PincelRl rl, Textos t, HudEstado s, int x, int y, boolean reduzida) {
        int[] tam = tamTopoMini(rl, t, s, reduzida);
        int cor = TemaRl.corRota(s.rota);
        // Unlike topo, the mini block has no entry fade.
        TemaRl.painel(rl, x, y, tam[0], tam[1], cor, 1f);
        int cx = x + PAD;
        if (!reduzida) {
            // The diamonds are drawn at 0.8 scale and centred vertically in the block.
            losangos(rl, s.rota, s.fim ? 5 : s.pos, curadas(s), s.agora, s.reduzido, cx + LOSANGO / 2f,
                    y + tam[1] / 2f, 0.8f);
            cx += 5 * (LOSANGO + 1);
        }
        rl.texto(linhaMini(t, s, reduzida), cx, y + PAD - 1, TemaRl.TEXT, false, 0);
    }

    /**
     * Entries 1 to 5 of errantes are copied into a six-slot array with index 0 unused, matching
     * the 1-based loop in losangos. This requires errantes to have at least six entries.
     */
    private static boolean[] curadas(HudEstado s) {
        boolean[] c = new boolean[6];
        for (int i = 1; i <= 5; i++) c[i] = s.errantes[i];
        return c;
    }

    /** Entrada do HUD: 0..1 nos primeiros 400 ms (sem animação no modo reduzido). */
    static float entrada(HudEstado s) {
        // For example, 200 ms after entradaEm the raw value is 0.5, and TemaRl.sai then eases it.
        return s.reduzido ? 1f : TemaRl.sai(Math.min(1f, Math.max(0f, (s.agora - s.entradaEm) / 400f)));
    }

    /** Força da queda (0..1) nos 1,2 s depois de perder uma vida. */
    static float queda(HudEstado s) {
        if (s.quedaEm < 0) return 0f;
        long dt = s.agora - s.quedaEm;
        // The fade is linear. At dt = 300 the strength is 1 - 300/1200 = 0.75. A clock behind
        // quedaEm gives 0.
        return dt < 0 || dt > 1200 ? 0f : 1f - dt / 1200f;
    }

    /**
     * Os cinco losangos da rota: os passados cheios, o atual pulsando, os curados (errante vencido)
     * em ouro, os futuros só contorno. Centro do primeiro em (x, y).
     */
    public static void losangos(PincelRl rl, String rota, int pos, boolean[] curada, long agoraMs, boolean reduzido,
                                float x, float y, float escala) {
        int cor = TemaRl.corRota(rota);
        // The OR with 1 forces an odd size, so the diamond has a middle pixel. At scale 0.8,
        // round(5.6) = 6 becomes 7, and the size never drops below 3.
        int tam = Math.max(3, Math.round(LOSANGO * escala) | 1);
        // At scale 1 the step is 7 + 3 = 10 px, the same per-diamond width tamTopo reserves.
        float passo = tam + 3 * escala;
        for (int i = 1; i <= 5; i++) {
            int lx = Math.round(x + (i - 1) * passo - tam / 2f);
            int ly = Math.round(y - tam / 2f);
            // A null or short array simply marks those diamonds as not cured.
            boolean curado = curada != null && i < curada.length && curada[i];
            if (i < pos) {
                rl.losango(lx, ly, tam, curado ? TemaRl.GOLD : cor);
            } else if (i == pos) {
                float pulso = TemaRl.pulso(agoraMs, 1.2f, reduzido);
                // The current diamond's alpha swings between 0.6 and 1.0 with the 1.2 pulse.
                rl.losango(lx, ly, tam, TemaRl.alfa(curado ? TemaRl.GOLD : TemaRl.clarear(cor, 0.3f), 0.6f + 0.4f * pulso));
            } else {
                rl.losangoContorno(lx, ly, tam, TemaRl.alfa(cor, 0.6f));
            }
        }
    }

    // ===================================================================== chefe

    public static int[] tamChefe(PincelRl rl, Textos t, HudEstado s) {
        // A negative chefeVida means no boss block. Otherwise the width is at least 140 px.
        if (s.chefeVida < 0) return null;
        String nome = t.ou(s.chefeNomeChave, s.chefeNomeChave);
        return new int[]{Math.max(140, rl.largura(nome) + PAD * 2), PAD * 2 + LINHA + 6};
    }

    public static void chefe(PincelRl rl, Textos t, HudEstado s, int x, int y) {
        int[] tam = tamChefe(rl, t, s);
        if (tam == null) return;
        TemaRl.painel(rl, x, y, tam[0], tam[1], 0xFFFF5A4E, 1f);
        rl.texto(t.ou(s.chefeNomeChave, s.chefeNomeChave), x + tam[0] / 2f, y + PAD, TemaRl.TEXT, true, 1);
        // The boss life is clamped to 0..1 before filling the bar.
        TemaRl.barra(rl, x + PAD, y + PAD + LINHA + 1, tam[0] - PAD * 2, 4, Math.max(0f, Math.min(1f, s.chefeVida)),
                0xFFFF5A4E);
    }

    // ===================================================================== avisos

    public static int[] tamAviso(PincelRl rl, Textos t, HudAvisos.Aviso av, long agora) {
        // The result is null before av.inicio, or once av.fim plus the fade-out time has passed. A
        // fim of zero or less means the notice has no end.
        if (av == null || agora < av.inicio || (av.fim > 0 && agora > av.fim + HudAvisos.SAIDA_MS)) return null;
        String texto = avisoTexto(t, av);
        if (texto.isEmpty()) return null;
        // The text width is capped at AVISO_MAX. The extra 6 px make room for the side stripe and
        // the 4 px text indent, and the drawing trims the text to the same cap.
        int w = Math.min(AVISO_MAX, rl.largura(texto)) + PAD * 2 + 6;
        // Notices with a bar get 5 extra pixels of height.
        int h = PAD * 2 + LINHA + (av.temBarra() ? 5 : 0);
        return new int[]{w, h};
    }

    /**
     * Unlike tamAviso, this never returns null and does not check timing. A null notice just
     * measures empty text.
     */
    public static int[] tamAvisoMini(PincelRl rl, Textos t, HudAvisos.Aviso av, long agora) {
        String texto = av == null ? "" : avisoTexto(t, av);
        return new int[]{Math.min(AVISO_MINI_MAX, rl.largura(texto)) + PAD * 2, LINHA + 4};
    }

    /** Alfa do aviso: entra em 200 ms desde que chegou e sai nos últimos {@link HudAvisos#SAIDA_MS}. */
    static float alfaAviso(HudAvisos.Aviso av, long agora, boolean reduzido) {
        // The fade-in is linear over 200 ms, so 100 ms after chegou it reaches 0.5. The fade-out
        // drops to 0 at fim + SAIDA_MS, and the lower of the two values is used.
        float e = reduzido ? 1f : Math.min(1f, Math.max(0f, (agora - av.chegou) / 200f));
        float s = av.fim > 0 ? Math.min(1f, Math.max(0f, (av.fim + HudAvisos.SAIDA_MS - agora) / (float) HudAvisos.SAIDA_MS)) : 1f;
        return Math.min(e, s);
    }

    public static void aviso(PincelRl rl, Textos t, HudAvisos.Aviso av, int x, int y, long agora, boolean reduzido) {
        int[] tam = tamAviso(rl, t, av, agora);
        if (tam == null) return;
        int cor = corTom(av.tom);
        rl.comAlfa(alfaAviso(av, agora, reduzido), () -> {
            TemaRl.painel(rl, x, y, tam[0], tam[1], cor, 1f);
            // A 1 px stripe in the tone colour runs down the left edge, inset 3 px at the top and
            // bottom.
            rl.fill(x + 2, y + 3, x + 3, y + tam[1] - 3, cor);
            rl.texto(rl.caber(avisoTexto(t, av), AVISO_MAX), x + PAD + 4, y + PAD, cor, false, 0);
            if (av.temBarra()) {
                // A non-negative progresso is used directly. Otherwise the bar shows elapsed time:
                // with prazoIni 1000, prazoFim 3000 and agora 2500 it gives 1500/2000 = 0.75.
                // Math.max(1, …) avoids dividing by zero when both stamps are equal.
                float p = av.progresso >= 0 ? av.progresso
                        : Math.max(0f, Math.min(1f, (agora - av.prazoIni) / (float) Math.max(1, av.prazoFim - av.prazoIni)));
                TemaRl.barra(rl, x + PAD + 4, y + PAD + LINHA + 1, tam[0] - PAD * 2 - 4, 3, p, cor);
            }
        });
    }

    public static void avisoMini(PincelRl rl, Textos t, HudAvisos.Aviso av, int x, int y, long agora, boolean reduzido) {
        int[] tam = tamAvisoMini(rl, t, av, agora);
        // This reads av.tom with no null or timing check, so av must be non-null here.
        int cor = corTom(av.tom);
        rl.comAlfa(alfaAviso(av, agora, reduzido), () -> {
            TemaRl.painel(rl, x, y, tam[0], tam[1], cor, 1f);
            rl.texto(rl.caber(avisoTexto(t, av), AVISO_MINI_MAX), x + PAD, y + 2, cor, false, 0);
        });
    }

    // ===================================================================== regra

    public static int[] tamRegra(PincelRl rl, Textos t, HudEstado s) {
        return tamRegra(rl, t, s, false);
    }

    /** A placa da regra da divergência; {@code mini} só com o ícone e o medidor. */
    public static int[] tamRegra(PincelRl rl, Textos t, HudEstado s, boolean mini) {
        // An empty or null regraId hides the block. The mini version is one padded icon slot, plus
        // 4 px when a meter is shown.
        if (s.regraId == null || s.regraId.isEmpty()) return null;
        if (mini) return new int[]{SLOT + PAD * 2, SLOT + PAD * 2 + (s.regraMedidor >= 0 ? 4 : 0)};
        String nome = t.ou("realidades.regra." + s.regraId, s.regraId);
        String prox = proximaRegra(t, s);
        int w = SLOT + 6 + Math.max(rl.largura(nome), rl.largura(prox)) + PAD * 2;
        // The height covers at least the icon slot, and two text lines when a countdown is shown.
        int h = PAD * 2 + Math.max(SLOT, LINHA * (prox.isEmpty() ? 1 : 2)) + (s.regraMedidor >= 0 ? 5 : 0);
        return new int[]{w, h};
    }

    private static String proximaRegra(Textos t, HudEstado s) {
        // The countdown disappears once regraProxima is reached. The formatted time serves as both
        // the fallback and the key's argument.
        if (s.regraProxima <= s.agora) return "";
        return t.ou("realidades.hud.regra.proxima", TemaRl.tempo(s.regraProxima - s.agora, false),
                TemaRl.tempo(s.regraProxima - s.agora, false));
    }

    public static void regra(PincelRl rl, Textos t, HudEstado s, int x, int y, boolean mingua) {
        // Passing mingua here chooses the same mini or full size that the layout asked for.
        int[] tam = tamRegra(rl, t, s, mingua);
        if (tam == null) return;
        TemaRl.painel(rl, x, y, tam[0], tam[1], 0xFFB07CFF, 1f);
        String tex = Icones.texRegra(s.regraId);
        // Without the texture, a small 9 px diamond is drawn in the icon slot instead.
        if (rl.existe(tex)) rl.imagemPixel(tex, x + PAD, y + PAD, SLOT, SLOT, 0xFFFFFFFF);
        else rl.losango(x + PAD + 4, y + PAD + 4, 9, 0xFFB07CFF);
        if (!mingua) {
            rl.texto(t.ou("realidades.regra." + s.regraId, s.regraId), x + PAD + SLOT + 6, y + PAD, TemaRl.TEXT, false, 0);
            String prox = proximaRegra(t, s);
            if (!prox.isEmpty()) rl.texto(prox, x + PAD + SLOT + 6, y + PAD + LINHA, TemaRl.DIM, false, 0);
        }
        if (s.regraMedidor >= 0) {
            // The enclosing check keeps the meter non-negative, and min caps it at 1.
            TemaRl.barra(rl, x + PAD, y + tam[1] - PAD - 3, tam[0] - PAD * 2, 3, Math.min(1f, s.regraMedidor), 0xFFB07CFF);
        }
    }

    // ===================================================================== protótipos

    public static int[] tamPrototipos(PincelRl rl, Textos t, HudEstado s) {
        int n = s.prototipos.size();
        if (n == 0) return null;
        int acoes = 0;
        for (HudEstado.Proto p : s.prototipos) acoes = Math.max(acoes, rl.largura(p.acao));
        // n slots with a VAO gap between each pair, for example 3*21 - 3 = 60 px. The width is the
        // larger of that row and the widest action text.
        int w = Math.max(n * (SLOT + VAO) - VAO, acoes) + PAD * 2;
        return new int[]{w, SLOT + LINHA + PAD * 2};
    }

    /** A prateleira numa linha compacta: um losango por protótipo. */
    public static int[] tamPrototiposLinha(HudEstado s) {
        // Counting at least one slot means the compact size is never null, even with no
        // prototypes.
        int n = Math.max(1, s.prototipos.size());
        return new int[]{n * (LOSANGO + VAO) - VAO + PAD * 2, LOSANGO + PAD * 2};
    }

    public static void prototipos(PincelRl rl, Textos t, HudEstado s, int x, int y, boolean compacto) {
        int[] tam = compacto ? tamPrototiposLinha(s) : tamPrototipos(rl, t, s);
        if (tam == null) return;
        TemaRl.painel(rl, x, y, tam[0], tam[1], TemaRl.GOLD, 1f);
        for (int i = 0; i < s.prototipos.size(); i++) {
            HudEstado.Proto p = s.prototipos.get(i);
            int cor = corNivel(p.nivel);
            // The flash lasts 600 ms from lampejoEm. A negative stamp means no flash.
            boolean lampejo = p.lampejoEm >= 0 && s.agora - p.lampejoEm < 600;
            if (compacto) {
                rl.losango(x + PAD + i * (LOSANGO + VAO), y + PAD, LOSANGO, lampejo ? 0xFFFFFFFF : cor);
                continue;
            }
            int sx = x + PAD + i * (SLOT + VAO), sy = y + PAD;
            // A flashing slot fills with its tier colour at 0.8 alpha instead of the dark plate.
            rl.plate(sx, sy, SLOT, SLOT, 3, lampejo ? TemaRl.alfa(cor, 0.8f) : 0xC0101820);
            String tex = Icones.texPrototipo(p.id);
            if (rl.existe(tex)) rl.imagemPixel(tex, sx + 1, sy + 1, SLOT - 2, SLOT - 2, 0xFFFFFFFF);
            // A positive mk is drawn in the slot's lower-right corner, anchored at its right edge.
            if (p.mk > 0) rl.texto(String.valueOf(p.mk), sx + SLOT - 1, sy + SLOT - 8, cor, true, 2);
        }
        if (!compacto) {
            String acao = "";
            // If several prototypes have an action text, the last non-empty one is shown.
            for (HudEstado.Proto p : s.prototipos) if (!p.acao.isEmpty()) acao = p.acao;
            if (!acao.isEmpty()) rl.texto(rl.caber(acao, tam[0] - PAD * 2), x + PAD, y + PAD + SLOT + 1, TemaRl.DIM, false, 0);
        }
    }

    /**
     * Tiers 2 to 4 have their own colours, and every other value falls to the default.
     */
    static int corNivel(int nivel) {
        return switch (nivel) {
            case 4 -> 0xFFFF8E74;
            case 3 -> 0xFFB07CFF;
            case 2 -> 0xFF5FB7E8;
            default -> 0xFF9ED7B8;
        };
    }

    // ===================================================================== parceiros

    public static int[] tamParceiros(HudEstado s) {
        int n = s.parceiros.size();
        if (n == 0) return null;
        // The width is fixed, with one 14 px row per partner. For example, 3 partners give 42 + 10
        // - 2 = 50 px of height.
        return new int[]{PARCEIRO_W, n * PARCEIRO_H + PAD * 2 - 2};
    }

    public static void parceiros(PincelRl rl, Textos t, HudEstado s, int x, int y) {
        int[] tam = tamParceiros(s);
        if (tam == null) return;
        TemaRl.painel(rl, x, y, tam[0], tam[1], 0xFF9ED7B8, 1f);
        for (int i = 0; i < s.parceiros.size(); i++) {
            HudEstado.Parceiro p = s.parceiros.get(i);
            int ry = y + PAD + i * PARCEIRO_H;
            boolean caiu = p.caiuEm >= 0;
            // Any non-negative caiuEm marks the partner as down, which greys the face and dims the
            // name.
            rl.rosto(p.uuid, x + PAD, ry, 10, caiu);
            String nome = caiu ? t.ou("realidades.hud.parceiro_caiu", p.nome, p.nome) : p.nome;
            // The name is clipped so 40 px stay free on the right for the life bar and the count.
            rl.texto(rl.caber(nome, tam[0] - PAD * 2 - 40), x + PAD + 13, ry, caiu ? TemaRl.DIM : TemaRl.TEXT, false, 0);
            TemaRl.barra(rl, x + tam[0] - PAD - 34, ry + 3, 22, 3, Math.max(0f, Math.min(1f, p.vida)), 0xFF9ED7B8);
            rl.texto(String.valueOf(p.vidas), x + tam[0] - PAD, ry, TemaRl.TEXT, false, 2);
        }
    }

    // ===================================================================== fila e vinheta

    public static int[] tamFila(PincelRl rl, Textos t, HudEstado s) {
        // The 12 extra pixels hold the clock icon drawn before the text.
        return new int[]{rl.largura(filaTexto(t, s)) + PAD * 2 + 12, LINHA + PAD * 2};
    }

    private static String filaTexto(Textos t, HudEstado s) {
        // A positive position reads "#n". Zero or less shows the joining text instead.
        return s.filaPos > 0 ? t.ou("realidades.hud.fila", "#" + s.filaPos, s.filaPos)
                : t.ou("realidades.hud.fila_entrando", "...");
    }

    public static void fila(PincelRl rl, Textos t, HudEstado s, int x, int y) {
        int[] tam = tamFila(rl, t, s);
        TemaRl.painel(rl, x, y, tam[0], tam[1], TemaRl.GOLD, 1f);
        Icones.relogio(rl, x + PAD + 4, y + tam[1] / 2f, 4, TemaRl.GOLD);
        rl.texto(filaTexto(t, s), x + PAD + 12, y + PAD, TemaRl.TEXT, false, 0);
    }

    /** Borda vermelha da tela logo depois de uma queda, mais forte com a última vida. */
    public static void vinheta(PincelRl rl, HudEstado s, int w, int h) {
        float k = queda(s);
        // On the last life, when the run allows more than one, a soft pulse of up to 0.25 keeps
        // the border visible. Reduced mode skips this pulse.
        if (s.vidas <= 1 && s.vidasMax > 1 && !s.reduzido) k = Math.max(k, 0.25f * TemaRl.pulso(s.agora, 0.8f, false));
        if (k <= 0.01f) return;
        int cor = TemaRl.alfa(0xFFFF2A1E, 0.45f * k);
        // The border is a tenth of the shorter side, but never under 12 px. A 1920x1080 screen
        // gives 108 px.
        int borda = Math.max(12, Math.min(w, h) / 10);
        // Four gradients each fade from the red at the screen edge to transparent inward.
        rl.gradV(0, 0, w, borda, cor, 0x00000000);
        rl.gradV(0, h - borda, w, h, 0x00000000, cor);
        rl.gradH(0, 0, borda, h, cor, 0x00000000);
        rl.gradH(w - borda, 0, w, h, 0x00000000, cor);
    }
}
