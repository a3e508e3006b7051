package com.dragonminez.champions.almas.guardioes.cliente;

import com.dragonminez.champions.almas.cliente.tela.AlmaArte;
import com.dragonminez.champions.almas.cliente.tela.AlmasIcones;
import com.dragonminez.champions.almas.cliente.tela.AlmasTexturas;
import com.dragonminez.champions.almas.expedicoes.cliente.ExpedicoesPintor;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;

/**
 * A aba Guardiões: um cabeçalho e um cartão por posto (3 colunas), com retrato, raridade, estado
 * (ativo/ferido), vida, rota, defesas e senzus. Recebe o estado já lido e as texturas, sem globais.
 */
public final class GuardioesPintor {

    private GuardioesPintor() {}

    /** Um alvo clicável deixado para a tela rotear ("core" ou "pag:-1"/"pag:1"). */
    public record Alvo(String id, int x, int y, int w, int h) {
        /**
         * The area is half-open: points on the right or bottom edge fall outside it.
         */
        public boolean em(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /** Os retângulos, separados do desenho, para o clique usar a MESMA geometria. */
    public record Medidas(boolean compacto, int[] cab, int[][] postos, int retrato) {}

    /**
     * Below a height of 220 the layout is compact. With w=300, cw=(300-16)/3=94 and the columns
     * start at x, x+102 and x+204. The third column is 96 wide and absorbs the rounding remainder.
     */
    public static Medidas medir(int x, int y, int w, int h) {
        boolean compacto = h < 220;
        int cabH = compacto ? 30 : 42;
        int g = 8, cw = (w - 2 * g) / 3, cy = y + cabH + 4, ch = h - cabH - 4;
        return new Medidas(compacto, new int[]{x, y, w, cabH},
            new int[][]{{x, cy, cw, ch}, {x + cw + g, cy, cw, ch}, {x + 2 * (cw + g), cy, w - 2 * (cw + g), ch}},
            compacto ? 32 : 64);
    }

    /** Entrada animada: a partir do atraso, o bloco aparece e sobe 6px até o lugar. */
    private static void bloco(Pincel p, float t, float atraso, Runnable f) {
        float e = AlmaArte.ease((t - atraso) / 0.18f);
        p.comAlfa(AlmaArte.sat((t - atraso) / 0.12f), () -> p.desloca(0f, (1f - e) * 6f, f));
    }

    /** Botão com texto (ou seta) que deixa um alvo clicável. */
    private static void botaoTx(Pincel p, List<Alvo> alvos, String id, String txt,
                                int x, int y, int w, int h, boolean aceso, int mx, int my) {
        // Hover uses the same half-open test as Alvo.em.
        boolean sobre = mx >= x && my >= y && mx < x + w && my < y + h;
        AlmaArte.botao(p, x, y, w, h, sobre ? 1f : 0f, false, aceso, 0xFF62D6C3);
        int corTx = aceso ? 0xFFE4EDF3 : 0xFF8C9DAC;
        // As setas são desenhadas como triângulo, não como texto.
        if (txt.equals("<") || txt.equals(">")) {
            float cx = x + w / 2f, cy = y + h / 2f, d = txt.equals("<") ? -3f : 3f;
            // The tip is at cx+d and the base is at cx-d, ±3. The fourth point repeats the third
            // to close the quad, and for "<", d=-3 so the tip points left.
            p.quad(cx + d, cy, cx - d, cy - 3f, cx - d, cy + 3f, cx - d, cy + 3f, corTx);
        } else p.texto(p.caber(txt, w - 8), x + w / 2f, y + (h - 8) / 2f, corTx, false, 1);
        // The target is added even when the button is not aceso, so clicar still receives it and
        // clamps the result itself.
        alvos.add(new Alvo(id, x, y, w, h));
    }

    /** Linha "rótulo .......... valor" numa largura certa, do mesmo jeito nos dois layouts. */
    private static void linha(Pincel p, String rot, String val, int x, int y, int w, int cor) {
        // The value takes priority, and the label gets what remains after a 6 px gap, never below
        // 0. With w=80, a 50 px value and a 40 px label, rw=24.
        int vw = Math.min(p.largura(val), w), rw = Math.max(0, Math.min(p.largura(rot), w - vw - 6));
        p.texto(p.caber(rot, rw), x, y, 0xFF8C9DAC, false, 0);
        p.texto(p.caber(val, w), x + w, y, cor, false, 2);
    }

    /** O que o Guardião está fazendo. A versão curta cabe num cartão estreito. */
    public static String rota(Textos t, GuardioesModelo.Guarda g, boolean curto) {
        // Any route other than FIXED or PATROL, including "" from a missing key, shows the guard
        // text.
        return switch (g.rota()) {
            case "FIXED" -> t.t("almas.guardioes.rota.fixo");
            case "PATROL" -> t.t(curto ? "almas.guardioes.rota.patrulha_curto"
                : "almas.guardioes.rota.patrulha", g.rotaPontos());
            default -> t.t("almas.guardioes.rota.guarda");
        };
    }

    /** O estado do Guardião: ferido (com horas restantes, no mínimo 1), sem energia ou ativo. */
    public static String estado(Textos t, GuardioesModelo m, GuardioesModelo.Guarda g) {
        // feridaS is in seconds and is divided into whole hours: 5400 gives 1, and 300 gives 0,
        // which is raised to 1. Being wounded takes precedence over sem energia.
        return g.feridaS() > 0
            ? t.t("almas.guard.ferido", Math.max(1, g.feridaS() / 3600))
            : t.t(m.semEnergia ? "almas.guardioes.sem_energia" : "almas.guard.ativo");
    }

    public static List<Alvo> desenhar(Pincel p, Textos t, AlmasTexturas tx, int x, int y, int w, int h,
                                      GuardioesModelo m, int pagina, int mx, int my, float seg) {
        var alvos = new ArrayList<Alvo>();
        var L = medir(x, y, w, h);
        // At least one page of 3 posts is always shown, even when postos is 0. paginas rounds up,
        // so 7 posts give 3 pages. This formula must match the clamp in clicar.
        int total = Math.max(3, m.postos), paginas = Math.max(1, (total + 2) / 3);
        int pag = Math.max(0, Math.min(paginas - 1, pagina));

        // Cabeçalho: ícone, título, resumo, botão da Base e setas de página.
        bloco(p, seg, 0.05f, () -> {
            int[] r = L.cab();
            AlmaArte.painel(p, r, 0xFF62D6C3);
            // The icon scale px is 1 in compact and 2 otherwise, giving a 16 or 32 px icon. Text
            // starts 8 px after it.
            int px = L.compacto() ? 1 : 2, ty = r[1] + (L.compacto() ? 4 : 5);
            int tex = r[0] + 8 + 16 * px + 8;
            AlmaArte.sprite(p, AlmasIcones.GUARDIAO, r[0] + 8, r[1] + (r[3] - 16 * px) / 2,
                0xFF62D6C3, px, 1f);
            boolean tem = m.temBase && m.postos > 0;
            String bot = t.t("almas.guard.equipar");
            int bw = tem ? Math.min(124, p.largura(bot) + 16) : 0;
            // This reserves room for the two 18 px arrows and their gaps, but only when there is
            // more than one page.
            int setas = paginas > 1 ? 40 : 0;
            // O compacto mostra uma linha do resumo; o grande quebra em até duas.
            int tw = r[2] - (tex - r[0]) - 8 - (bw > 0 ? bw + 6 : 0) - setas;
            String titulo = tem
                ? t.t("almas.guardioes.base", m.guardas.size(), m.postos)
                : t.t("almas.guard.sem");
            p.texto(p.caber(titulo, tw), tex, ty, 0xFFE4EDF3, false, 0);
            String sub = tem ? t.t("almas.guard.base.txt") : t.t("almas.guard.sem.txt");
            if (L.compacto()) {
                p.texto(p.caber(sub, tw), tex, ty + 10, 0xFF8C9DAC, false, 0);
            } else {
                var linhas = ExpedicoesPintor.quebrar(p, sub, tw);
                for (int k = 0; k < Math.min(2, linhas.size()); k++)
                    p.texto(p.caber(linhas.get(k), tw), tex, ty + 12 + k * 10, 0xFF8C9DAC, false, 0);
            }
            if (tem)
                botaoTx(p, alvos, "core", bot, r[0] + r[2] - bw - 8 - setas, r[1] + (r[3] - 18) / 2, bw, 18, m.noCore, mx, my);
            if (paginas > 1) {
                botaoTx(p, alvos, "pag:-1", "<", r[0] + r[2] - 42, r[1] + (r[3] - 14) / 2, 18, 14, pag > 0, mx, my);
                botaoTx(p, alvos, "pag:1", ">", r[0] + r[2] - 22, r[1] + (r[3] - 14) / 2, 18, 14, pag < paginas - 1, mx, my);
            }
        });

        for (int i = 0; i < 3; i++) {
            final int n = i;
            // There are always three cards, and page pag shows posts pag*3 to pag*3+2. Their entry
            // delays are 0.10, 0.15 and 0.20 s.
            final int posto = pag * 3 + i;
            bloco(p, seg, 0.10f + i * 0.05f, () -> cartao(p, t, tx, L, m, L.postos()[n], posto, alvos, mx, my));
        }
        return alvos;
    }

    private static void cartao(Pincel p, Textos t, AlmasTexturas tx, Medidas L, GuardioesModelo m, int[] r, int posto,
                               List<Alvo> alvos, int mx, int my) {
        int x = r[0], y = r[1], w = r[2], h = r[3], R = L.retrato();
        int bh = L.compacto() ? 14 : 18; // altura dos botões do cartão
        // The plate is drawn before the existence check, so a post the base lacks still leaves an
        // empty card.
        p.plate(x, y, w, h, 5, 0xD0152231);
        // Sem base, todo posto aparece; com base, só os que ela tem.
        boolean existe = !m.temBase || posto < m.postos;
        if (!existe) return;
        // Posts are displayed 1-based.
        p.texto(p.caber(t.t("almas.guard.posto", posto + 1), w / 2), x + 8, y + 5, 0xFF8C9DAC, false, 0);
        var g = m.guardas.get(posto);
        if (g == null) {
            p.texto(t.t("almas.ui.vazio"), x + w / 2f, y + h / 2f - 4, 0xFF8C9DAC, false, 1);
            // Posto vazio: atalho para escolher um Guardião no core.
            if (m.temBase && m.podeEquipar) botaoTx(p, alvos, "core", t.t("almas.guardioes.escolher"),
                x + 8, y + h - bh - 6, w - 16, bh, m.noCore, mx, my);
            return;
        }
        boolean ferida = g.feridaS() > 0;
        int cor = AlmaArte.tier(g.raridade());
        p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(cor, 0.5f));
        // The status gets the card width minus the post label and 22 px of margins and gap.
        p.texto(p.caber(estado(t, m, g), w - 22 - p.largura(t.t("almas.guard.posto", posto + 1))),
            x + w - 8, y + 5, ferida || m.semEnergia ? 0xFFEBC568 : 0xFF8EDB8C, false, 2);
        AlmaArte.retrato(p, tx, g.icone(), x + (w - R) / 2, y + 17, R, g.raridade(), ferida ? 2 : 0, 1f);
        int ny = y + 19 + R;
        p.texto(p.caber(g.nome(), w - 8), x + w / 2f, ny, 0xFFE4EDF3, false, 1);
        AlmaArte.estrelas(p, x + (w - 40) / 2, ny + (L.compacto() ? 9 : 11), g.estrelas(), 5, 1);
        int lx = x + 8, lw = w - 16, passo = L.compacto() ? 9 : 11;
        int ly = ny + (L.compacto() ? 18 : 23);
        // Rótulo da vida antes da barra.
        String rotVida = t.t("almas.guardioes.vida");
        int rv = Math.min(p.largura(rotVida), lw / 3);
        p.texto(p.caber(rotVida, rv), lx, ly, 0xFF8C9DAC, false, 0);
        if (g.vida() >= 0f) // -1 = vida não informada; ferido aparece no "estado".
            AlmaArte.medidor(p, lx + rv + 6, ly + 3, lw - rv - 6, 2, g.vida(), 0xFF8EDB8C);
        // A rota curta entra quando a longa não cabe ao lado do rótulo.
        String rotRota = t.t("almas.guardioes.rota"), valRota = rota(t, g, false);
        if (p.largura(valRota) > lw - p.largura(rotRota) - 6) valRota = rota(t, g, true);
        linha(p, rotRota, valRota, lx, ly + passo, lw, 0xFFE4EDF3);
        // The singular key is used for exactly one defense.
        linha(p, t.t("almas.guardioes.defendeu"),
            t.t(g.defesas() == 1 ? "almas.guardioes.cerco" : "almas.guardioes.cercos", g.defesas()),
            lx, ly + 2 * passo, lw, 0xFFE4EDF3);
        String rotSenzu = t.t("almas.guardioes.senzu");
        String valSenzu = t.t("almas.guardioes.senzu_val", g.senzu(), m.senzuCapacidade);
        if (!L.compacto() && p.largura(rotSenzu) + p.largura(valSenzu) + 6 > lw) {
            // No cartão grande, rótulo e valor que não cabem numa linha são empilhados.
            p.texto(p.caber(rotSenzu, lw), lx, ly + 3 * passo, 0xFF8C9DAC, false, 0);
            p.texto(valSenzu, lx + lw, ly + 4 * passo, 0xFFE4EDF3, false, 2);
        } else linha(p, rotSenzu, valSenzu, lx, ly + 3 * passo, lw, 0xFFE4EDF3);
        // Só o dono vê os botões; o compacto tem um só, o grande tem dois.
        if (!g.meu()) return;
        if (L.compacto())
            botaoTx(p, alvos, "core", t.t("almas.guardioes.gerenciar"), x + 8, y + h - bh - 3, w - 16, bh, m.noCore, mx, my);
        else {
            botaoTx(p, alvos, "core", t.t("almas.guardioes.posicionar"), x + 8, y + h - 2 * bh - 8, w - 16, bh, m.noCore, mx, my);
            botaoTx(p, alvos, "core", t.t("almas.guardioes.trocar"), x + 8, y + h - bh - 5, w - 16, bh, m.noCore, mx, my);
        }
    }
}
