package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Locale;

/**
 * Os cards da Sintonia, pintados num {@link Pincel}. Não guarda estado:
 * recebe o quadro e o instante e desenha.
 *
 * <p><b>Prova</b> — card 210×63 com o vaso à esquerda.
 * <b>Lição</b> — card 210×60 com o anel-selo à esquerda.
 */
public final class SintoniaHudPintor {

    public static final int W = 210;
    public static final int H_PROVA = 63;
    public static final int H_LICAO = 60;

    /**
     * At 63 px this clears the left figure column: the vaso spans 10..56 and the ring spans
     * 10..52.
     */
    private static final int X0 = 63;   // borda esquerda de toda figura do miolo
    /**
     * X1 is 202, so the content area is 139 px wide.
     */
    private static final int X1 = W - 8; // borda direita

    /**
     * cont and meta are indices passed to q.num, not the counts themselves. A negative meta marks
     * a count to avoid, and its target is read at index |meta|. tempo shows both values as "m:ss".
     */
    private record Meta(String chave, int cont, int meta, boolean tempo) {}

    private SintoniaHudPintor() {}

    // ===== PROVA: O VASO =====

    /**
     * O card da prova: o vaso à esquerda, o movimento atual, o selo, a meta com
     * seu progresso e a fileira de cacos. {@code espera} são os segundos até
     * poder tentar de novo depois de uma falha.
     */
    public static void prova(Pincel p, VivoQuadro q, VasoEstado vaso, CartaoAnim anim,
                             TextosSintonia texts, long agora, boolean parado, int sucesso, int espera) {
        // movimento is clamped to 0..2 because it indexes SELOS, the "sintonia.vaso.meta." keys
        // and the three diamonds. Index 2 is the timed movement.
        int m = Math.max(0, Math.min(2, q.movimento()));
        int corSelo = SintoniaCores.selo(m);
        boolean fim = q.fim();
        // While running the border uses the seal colour. Once ended it uses sucesso on success or
        // the fixed failure colour.
        int borda = !fim ? corSelo : (q.sucesso() ? sucesso : -1559478);
        moldura(p, W, H_PROVA, borda);

        int ox = 10, oy = 4, ow = 46, oh = 55;
        VasoPintor.desenhar(p, vaso, ox, oy, ow, oh, agora, parado, sucesso, true);

        if (fim) {
            fimProva(p, q, vaso, anim, texts, agora, sucesso, espera);
            return;
        }

        // linha de tag: o movimento da prova e os três losangos de progresso
        String tag = texts.t("sintonia.vaso.movimento", m + 1);
        p.texto(tag, X0, 6, -7561812, false, 0);
        float dx = X0 + (p.largura(tag) + 7);
        int acentuado = -16381683;
        for (int i = 0; i < 3; i++) {
            float px = dx + (i * 9), py = 9.5f;
            boolean ja = i < m, atual = i == m;
            Traco.losango(p, px, py, 3.8f, 3.8f, SintoniaCores.alfa(acentuado, 0.8f));
            if (ja) {
                Traco.losango(p, px, py, 3, 3, SintoniaCores.selo(i));
                Traco.losango(p, px - 0.8f, py - 0.8f, 0.9f, 0.9f, SintoniaCores.alfa(0xFFFFFF, 0.75f));
            } else if (atual) {
                // pulsa ranges over 0.4..1.0 with a period of about 1047 ms. The inner dark
                // diamond's alpha therefore ranges over 0.25..0.7. parado fixes pulsa at 1.
                float pulsa = parado ? 1 : 0.7f + 0.3f * (float) Math.sin(agora * 0.006);
                Traco.losango(p, px, py, 3, 3, SintoniaCores.selo(i));
                Traco.losango(p, px, py, 1.6f, 1.6f, SintoniaCores.alfa(0xFF0D1620, 1 - 0.75f * pulsa));
            } else {
                Traco.losango(p, px, py, 3, 3, 0xFF3B4957);
                Traco.losango(p, px, py, 1.9f, 1.9f, 0xFF0D1620);
            }
        }
        tempo(p, q.txt(8), X1, 6, agora, parado);

        // título: o nome do selo em maiúsculas; a meta do movimento logo abaixo
        titulo(p, maiusculas(texts.t("sintonia.selo." + SintoniaCores.SELOS[m])),
                X0, 16, X1 - X0, corSelo);
        String nums = (m == 2)
                ? relogio(q.num(3)) + " / " + relogio(q.num(4))
                : q.num(1) + " / " + q.num(2);
        // The label is trimmed to leave room for the right-aligned score plus a 5 px gap.
        p.texto(p.caber(texts.t("sintonia.vaso.meta." + m), X1 - X0 - p.largura(nums) - 5),
                X0, 32, -7561812, false, 0);

        // progresso: barra de tempo no terceiro movimento, senão contagem em pontos
        if (m == 2) {
            p.texto(nums, X1, 32, -1774093, false, 2);
            barra(p, X0, 42, X1 - X0, 5, vaso.nivel[2], corSelo, agora, parado);
        } else {
            contagem(p, q.num(1), q.num(2), X1, 32, anim.pulo(1, agora), corSelo);
            pontos(p, X0, 42, X1 - X0, 5, q.num(1), q.num(2), corSelo, anim.pulo(1, agora));
        }

        // fileira de cacos: os tolerados (abertos cheios, o último treme) e, à parte, os selados
        int vida = Math.max(1, q.toleradas());
        // vida is at least 1, so a slot is always drawn. vivos is capped at vida. Only the last
        // open slot (vivos - 1) trembles, and when vivos is 0 none does.
        int vivos = Math.min(q.abertas(), vida);
        float vx = X0;
        for (int i = 0; i < vida; i++) {
            IconesSintonia.caco(p, vx, 51, 9, i < vivos ? 1 : 0, i == vivos - 1 ? vaso.tremor(agora) : 0);
            vx = vx + 11;
        }
        int seladas = q.seladas();
        if (seladas > 0) {
            // Sealed slots show as one icon. From two upward, a "×n" count follows it.
            vx = vx + 3; // respiro entre os tolerados e os selados
            IconesSintonia.caco(p, vx, 51, 9, 2, 0);
            vx = vx + 11;
            if (seladas > 1) {
                String sw = "×" + seladas;
                p.texto(sw, vx, 52, -11157, false, 0);
                vx = vx + (p.largura(sw) + 2);
            }
        }
        String nota = texts.t("sintonia.vaso.nota." + m);
        // The note is right-aligned at X1, and is drawn only if it clears the slot row by 4 px.
        if (vx + 4 + p.largura(nota) <= X1) {
            p.texto(nota, X1, 52, -7956569, false, 2);
        }
    }

    private static void fimProva(Pincel p, VivoQuadro q, VasoEstado vaso, CartaoAnim anim,
                                 TextosSintonia texts, long agora, int sucesso, int espera) {
        boolean ok = q.sucesso();
        // The argument to sai reaches 1 at 420 ms after the end. The verdict below is drawn with
        // this alpha.
        float a = SintoniaCores.sai(anim.desdeFim(agora) / 420.0f);
        p.texto(ok ? maiusculas(texts.t("sintonia.prova.nome")) : texts.t("sintonia.vaso.fim"), X0, 6, -7561812, false, 0);
        int acento = ok ? SintoniaCores.clarear(sucesso, 0.15f) : -35709;
        p.comAlfa(a, () -> { // o veredito entra aos poucos
            titulo(p, texts.t(ok ? "sintonia.vaso.aguenta" : "sintonia.vaso.rachou"),
                    X0, 16, X1 - X0, acento);
        });
        if (ok) {
            p.texto(p.caber(maiusculas(texts.t("sintonia.rito.nome")), X1 - X0 - 16), X0, 33, -1325720, false, 0);
            IconesSintonia.visto(p, X1 - 6, 36.5f, 9, -1325720);
            float vx = X0;
            for (int i = 0; i < q.seladas(); i++) {
                IconesSintonia.caco(p, vx, 46, 9, 2, 0);
                vx = vx + 11;
            }
            if (q.seladas() > 0) {
                p.texto(texts.t("sintonia.vaso.emendas", q.seladas()), vx + 3, 47, -11157, false, 0);
            } else {
                p.texto(texts.t("sintonia.vaso.inteiro"), X0, 47, -11157, false, 0);
            }
        } else {
            // This is the remaining wait in whole seconds. For example, espera 30 after 12.5 s
            // gives 30 - 12 = 18, shown as "0:18". It never goes below zero.
            int de = espera <= 0 ? 0
                    : Math.max(0, espera - (int) (anim.desdeFim(agora) / 1000L));
            if (espera > 0) { // contagem regressiva até poder tentar de novo
                p.texto(texts.t("sintonia.vaso.de_novo"), X0, 33, -7561812, false, 0);
                p.texto(relogio(de), X1, 33, -1774093, false, 2);
            }
            p.texto(texts.t("sintonia.vaso.sem_perda"), X0, 47, -7956569, false, 0);
        }
    }

    // ===== LIÇÃO =====

    /** A contagem principal de cada lição. */
    private static Meta principal(String id, boolean virou) {
        switch (id) {
            case "sentir_1": case "sentir_2": return new Meta("defesas", 1, 2, false);
            case "sentir_3": return virou ? new Meta("contra", 3, 4, false) : new Meta("defesas", 1, 2, false);
            case "conter_1": return new Meta("quebras", 1, 2, false);
            case "conter_2": return new Meta("finalizacao", 1, 2, false);
            case "conter_3": return new Meta("janelas", 1, 2, false);
            case "sustentar_1": return new Meta("cheia", 9, 10, true);
            case "sustentar_2": return new Meta("de_pe", 9, 10, true);
            default: return new Meta("estado", 9, 10, true);
        }
    }

    /** Contadores secundários de cada lição; meta negativa marca uma contagem a evitar (o teto fica em |meta|). */
    private static Meta[] outras(String id, boolean virou) {
        switch (id) {
            case "sentir_1": return new Meta[]{new Meta("acertos", 5, -6, false)};
            case "sentir_2": return new Meta[]{new Meta("lado", 3, 4, false), new Meta("acertos", 5, -6, false)};
            case "sentir_3": return virou
                    ? new Meta[]{new Meta("fintas", 7, -8, false)}
                    : new Meta[]{new Meta("fintas", 7, -8, false), new Meta("acertos", 5, -6, false)};
            case "conter_3": return new Meta[]{new Meta("fora", 5, -6, false)};
            case "sustentar_2":
            case "sustentar_3": return new Meta[]{new Meta("quedas", 11, -6, false)};
            default: return new Meta[0];
        }
    }

    /**
     * O card da lição: o anel-selo à esquerda (enche com o progresso), o cabeçalho com
     * o selo e o grau, o nome da lição, a contagem principal e as secundárias.
     * {@code espera} são os segundos até poder tentar de novo depois de uma falha.
     */
    public static void licao(Pincel p, VivoQuadro q, CartaoAnim anim, TextosSintonia texts,
                             long agora, boolean parado, int espera) {
        // A negative selo becomes 0. There is no upper clamp here.
        int m = Math.max(0, q.selo());
        int corSelo = SintoniaCores.selo(m);
        boolean fim = q.fim();
        moldura(p, W, H_LICAO, fim && !q.sucesso() ? 0xFFE58A80 : corSelo);

        // ===== o ANEL-SELO =====
        int sx = 31, sy = 30, R = 21;
        // On success the ring is drawn full regardless of anim.progresso.
        float enche = fim && q.sucesso() ? 1 : anim.progresso; // aprovado: anel cheio
        float virada = anim.virada(agora);
        Traco.anel(p, sx, sy, R, 4.4f, 36, SintoniaCores.alfa(-16381683, 0.85f)); // vala
        Traco.anel(p, sx, sy, R, 2.6f, 36, 0xFF1B2733);
        // Near-empty progress draws no arc. This avoids a degenerate arc with a glow at the top.
        if (enche > 0.003f) {
            // a0 = -π/2 starts the arc at the top, since screen y points down. a1 sweeps 2π·enche.
            // The segment count is 36·enche, at least 2. For example, enche 0.5 gives 18 segments
            // and a half ring ending at the bottom.
            float a0 = -1.5707964f, a1 = a0 + 6.2831855f * enche;
            Traco.arco(p, sx, sy, R, 2.6f, a0, a1, Math.max(2, Math.round(36 * enche)),
                    SintoniaCores.mix(corSelo, 0xFFFFFFFF, virada * 0.6f));
            Traco.arco(p, sx, sy, R + 0.7f, 0.8f, a0, a1, Math.max(2, Math.round(36 * enche)),
                    SintoniaCores.alfa(SintoniaCores.clarear(corSelo, 0.6f), 0.8f));
            // brilho na ponta do arco (só enquanto a lição corre)
            float cxp = sx + (float) Math.cos(a1) * R, cyp = sy + (float) Math.sin(a1) * R;
            // The glow at the arc tip is shown only while the lesson runs.
            if (!fim) {
                p.halo(cxp, cyp, 6, 6, corSelo, 0.7f);
            }
        }
        if (virada > 0.01f) { // brilho da virada atrás do selo
            p.halo(sx, sy, R * 2.1f, R * 2.1f, corSelo, 0.5f * virada);
        }
        // On failure the seal fades to 0.2. Otherwise its alpha rises from 0.45 to 1.0 with
        // progress.
        IconesSintonia.selo(p, m, sx, sy, 30, fim && !q.sucesso() ? 0.2f : 0.45f + 0.55f * enche,
        false, agora, parado);

        // ===== o CABEÇALHO: selo por extenso + grau, e o relógio à direita =====
        String fama = maiusculas(texts.t("sintonia.selo." + SintoniaCores.SELOS[m]));
        p.texto(fama, X0, 6, corSelo, false, 0);
        p.texto(texts.t("sintonia.cartao.grau", q.grau()), X0 + (p.largura(fama) + 6), 6, -7561812, false, 0);
        if (!fim) {
            tempo(p, q.txt(12), X1, 6, agora, parado);
        }
        p.texto(p.caber(texts.t("sintonia.licao." + q.id() + ".nome"), X1 - X0), X0, 17, -1774093, false, 0);

        // ===== fim da lição: veredito e, na falha, o relógio até a nova tentativa =====
        if (fim) {
            boolean lib = q.sucesso();
            float aFim = SintoniaCores.sai(anim.desdeFim(agora) / 420.0f);
            p.comAlfa(aFim, () -> {
                titulo(p, texts.t(lib ? "sintonia.cartao.conquistado" : "sintonia.cartao.de_novo"),
                        X0, 29, X1 - X0, lib ? corSelo : -1734016);
            });
            // This is the same countdown as in the vaso card: espera minus whole seconds since the
            // end, floored at 0.
            int de2 = espera <= 0 ? 0 : Math.max(0, espera - (int) (anim.desdeFim(agora) / 1000L));
            String no = texts.t("sintonia.cartao.nada_se_perde");
            // sucesso: avisa que liberou; falha: de novo + o relógio, ou só "nada se perde"
            String meio = lib ? texts.t("sintonia.cartao.barra_liberada")
                                    : (espera > 0 ? texts.t("sintonia.vaso.de_novo") + " " + relogio(de2) : no);
            int cMeio = lib ? -7561812 : -1774093;
            p.texto(p.caber(meio, X1 - X0), X0, 46, cMeio, false, 0);
            float mx = (float) (X0 + (p.largura(meio) + 8));
            // mx uses the full width of meio even when caber trimmed it, so the hint can be
            // dropped when it would in fact fit.
            if (!lib && espera > 0 && mx + p.largura(no) <= X1) {
                p.texto(no, X1, 46, -7956569, false, 2);
            }
            // An ended card skips the progress and secondary lines.
            return;
        }

        // estado PREPARO: o aviso pisca em vez da contagem
        if (q.preparo()) {
            // The alpha ranges over 0.2..1.0 with a period of about 785 ms. parado holds it at 1.
            float pisca = parado ? 1 : (0.6f + 0.4f * (float) Math.sin(agora * 0.008));
            p.texto(texts.t("sintonia.cartao.preparo"), X0, 31,
                    SintoniaCores.alfa(-1774093, pisca), false, 0);
            if (q.lentidao() > 0.001f) {
                p.texto(texts.t("sintonia.cartao.ajuda", Math.round(q.lentidao() * 100)), X0, 46, -1325720, false, 0);
            }
            // During preparo the counts are not drawn.
            return;
        }

        // ===== linha de PROGRESSO: a contagem principal da lição =====
        Meta pr = principal(q.id(), q.virou());
        // o placar alinhado à direita limita a largura do rótulo
        String tagL = pr.tempo() ? (relogio(q.num(pr.cont())) + " / " + relogio(q.num(pr.meta())))
                : (q.num(pr.cont()) + " / " + q.num(pr.meta()));
        // This is the label width left after the right-aligned score and a 5 px gap.
        int rl = X1 - X0 - p.largura(tagL) - 5;
        p.texto(p.caber(texts.t("sintonia.cartao." + pr.chave()), rl), X0, 30, -7561812, false, 0);
        if (pr.tempo()) {
            p.texto(tagL, X1, 30, -1774093, false, 2);
            barra(p, X0, 40, X1 - X0, 5, anim.progresso, corSelo, agora, parado);
        } else {
            contagem(p, q.num(pr.cont()), q.num(pr.meta()), X1, 30, anim.pulo(pr.cont(), agora), corSelo);
            pontos(p, X0, 40, X1 - X0, 5, q.num(pr.cont()), q.num(pr.meta()), corSelo, anim.pulo(pr.cont(), agora));
        }

        // linha B: as contagens secundárias, enquanto couberem
        float lx = X0;
        for (Meta o : outras(q.id(), q.virou())) {
            boolean ruim = o.meta() < 0;
            // alvo comes from index |meta|, so "acertos" (5, -6) compares q.num(5) against
            // q.num(6).
            int atual = q.num(o.cont()), alvo = q.num(Math.abs(o.meta()));
            String rot = texts.t("sintonia.cartao." + o.chave());
            String val = atual + "/" + alvo;
            // For a count to reach, the value takes the selo colour once atual >= alvo. For a
            // count to avoid, it stays neutral at zero, turns to the warning colour above zero,
            // and turns red at or over the limit.
            int cv = !ruim ? (atual >= alvo ? corSelo : -1774093)
                : (atual <= 0 ? -7561812 : (atual >= alvo ? 0xFFE58A80 : 0xFFFFC857));
            // The loop stops at the first pair that does not fit. Later entries are dropped even
            // if they are shorter, so the order in outras decides what survives.
            if (lx + p.largura(rot) + 3 + p.largura(val) > X1) {
                break;
            }
            p.texto(rot, lx, 49, -7956569, false, 0);
            lx = lx + (p.largura(rot) + 3);
            float pu = anim.pulo(o.cont(), agora);
            // Only counts to avoid flash towards white with the pulo.
            p.texto(val, lx, 49, (ruim && pu > 0) ? SintoniaCores.mix(cv, 0xFFFFFFFF, pu * 0.7f) : cv, false, 0);
            lx = lx + (p.largura(val) + 7);
        }
        // a nota da lição, se couber
        String nt = switch (q.id()) {
            case "conter_1", "conter_3" -> texts.t("sintonia.vaso.nota.1");
            case "conter_2" -> texts.t("sintonia.cartao.sem_forma");
            default -> "";
        };
        // The note follows the secondary counts at lx. The help text is right-aligned and shown
        // only if it clears lx.
        if (!nt.isEmpty() && lx + p.largura(nt) <= X1) {
            p.texto(nt, lx, 49, -7956569, false, 0);
            lx = lx + (p.largura(nt) + 9);
        }
        if (q.lentidao() > 0.001f) {
            String ajuda = texts.t("sintonia.cartao.ajuda", Math.round(q.lentidao() * 100));
            if (lx + p.largura(ajuda) <= X1) {
                p.texto(ajuda, X1, 49, SintoniaCores.alfa(-1325720, 0.85f), false, 2);
            }
        }
    }

    /** A moldura do card: sombra, corpo escuro, gradiente e fios na cor de borda. */
    public static void moldura(Pincel p, int w, int h, int bp) {
        p.plate(-1, -1, w + 2, h + 2, 6, SintoniaCores.alfa(-16381683, 0.62f));
        p.plate(0, 0, w, h, 5, SintoniaCores.alfa(-15919584, 0.9f));
        p.gradV(0, 5, w, h - 5, SintoniaCores.alfa(0xFFFFFF, 0.05f), SintoniaCores.alfa(0x000000, 0.16f));
        p.fill(5, 0, 30, 1, SintoniaCores.alfa(bp, 0.85f));
        p.gradH(30, 0, w / 2 + 20, 1, SintoniaCores.alfa(bp, 0.85f), SintoniaCores.alfa(bp, 0.0f));
        // The left border wire is at most 27 px tall.
        p.fill(0, 6, 1, Math.min(h - 5, 27), SintoniaCores.alfa(bp, 0.75f));
        p.gradH(w / 2, h - 1, w - 6, h, SintoniaCores.alfa(bp, 0.0f), SintoniaCores.alfa(bp, 0.38f));
    }

    /** O título do card em escala 1.5 se couber em {@code max}; senão, texto normal recortado. */
    private static void titulo(Pincel p, String s, float x, float y, int max, int cor) {
        if (p.larguraTitulo(s, 1.5f) <= max) {
            p.titulo(s, x, y, 1.5f, cor, 1.0f, 0);
        } else {
            p.texto(p.caber(s, max), x, y + 2, cor, true, 0);
        }
    }

    /** Contagem "atual / total" alinhada à direita em {@code x}; o número atual acende com o pulo. */
    private static void contagem(Pincel p, int atual, int total, float x, float y, float pulo, int ac) {
        String sufixo = " / " + total;
        String numAtual = Integer.toString(atual);
        p.texto(sufixo, x, y, -7561812, false, 2);
        // The current number mixes from the neutral colour toward ac in proportion to pulo.
        int cor = (pulo > 0)
                ? SintoniaCores.mix(-1774093, ac, pulo)
                : -1774093;
        p.texto(numAtual, x - p.largura(sufixo), y, cor, false, 2);
    }

    /** O cronômetro alinhado à direita; nos últimos 15s fica em cor de alerta e pulsa. */
    private static void tempo(Pincel p, String txt, float ancoraX, float y, long agora, boolean parado) {
        if (txt == null || txt.isEmpty()) {
            return;
        }
        int s = segundos(txt);
        // An unparseable time (-1) never triggers the alert colour.
        boolean aperto = s >= 0 && s <= 15;
        int cor = aperto
                ? SintoniaCores.mix(-1734016, 0xFFFFFFFF, parado ? 0 : 0.3f * (0.5f + 0.5f * (float) Math.sin(agora * 0.012)))
                : -7561812;
        p.texto(txt, ancoraX, y, cor, false, 2);
    }

    /** O relógio "m:ss" em segundos (−1 se não parseia). */
    static int segundos(String t) {
        // "1:05" gives 65, and " 2: 07" gives 127 after the trims. With no colon or a non-numeric
        // part it gives -1.
        int c = t.indexOf(':');
        if (c < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(t.substring(0, c).trim()) * 60 + Integer.parseInt(t.substring(c + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Formata segundos em "m:ss". */
    public static String relogio(int secs) {
        int s = Math.max(0, secs);
        // 65 gives "1:05" and 600 gives "10:00". Negative input shows "0:00".
        return (s / 60) + ":" + ((s % 60 < 10) ? "0" : "") + (s % 60);
    }

    /** Progresso discreto em segmentos; o último preenchido brilha com o pulo. Acima de 12
     * segmentos vira a barra contínua. */
    public static void pontos(Pincel p, int x0, int y, int w, int hgt, int atual, int n, int ac, float pulo) {
        // n is at least 1, which avoids a division by zero. atual is kept within 0..n.
        int n2 = Math.max(1, n);
        int at = Math.max(0, Math.min(n2, atual));
        // With more than 12 segments it draws a plain bar: agora 0 and parado true give a tip
        // without pulse.
        if (n2 > 12) {
            barra(p, x0, y, w, hgt, at / (float) n2, ac, 0, true);
            return;
        }
        // Each segment is at most 14 px wide, with 2 px gaps, starting at x0; segments are not
        // stretched to fill w. With w 139: n 2 gives 68, capped to 14; n 12 gives (139 - 22) / 12
        // = 9.
        int ew = Math.min(14, (w - 2 * (n2 - 1)) / n2); // largura de cada segmento, até 14px
        for (int i = 0; i < n2; i++) {
            int ex0 = x0 + (i * (ew + 2));
            boolean dentro = i < at;
            p.fill(ex0 - 1, y - 1, ex0 + ew + 1, y + hgt + 1, SintoniaCores.alfa(-16381683, 0.55f));
            if (dentro) {
                int acFino = (i == at - 1 && pulo > 0) ? SintoniaCores.mix(ac, 0xFFFFFFFF, pulo * 0.85f) : ac;
                p.gradV(ex0, y, ex0 + ew, y + hgt, SintoniaCores.clarear(acFino, 0.28f),
                        SintoniaCores.escurecer(acFino, 0.18f));
                p.fill(ex0, y, ex0 + ew, y + 1, SintoniaCores.clarear(acFino, 0.6f));
                if (i == at - 1 && pulo > 0.02f) { // o último segmento brilha com o pulo
                    p.halo(ex0 + (ew / 2.0f), y + (hgt / 2.0f), ew * 1.3f, hgt * 2.6f,
                            ac, 0.8f * pulo);
                }
            } else {
                p.fill(ex0, y, ex0 + ew, y + hgt, 0xFF1A2632);
                p.fill(ex0, y, ex0 + ew, y + 1, 0xFF0F1820);
            }
        }
    }

    /** A barra de progresso contínua: trilha escura, preenchimento com topo claro, ponta que
     * pulsa enquanto não completa, e três divisórias. */
    public static void barra(Pincel p, int x, int y, int w, int hgt, float frac, int ac, long agora, boolean parado) {
        float f = SintoniaCores.limita(frac);
        // trilha: contorno escuro, fundo e verniz de topo
        p.fill(x - 1, y - 1, x + w + 1, y + hgt + 1, SintoniaCores.alfa(-16381683, 0.55f));
        p.fill(x, y, x + w, y + hgt, 0xFF1A2632);
        p.fill(x, y, x + w, y + 1, 0xFF0F1820);
        // For example, w 139 and f 0.5 give fw 70.
        int fw = Math.round(w * f);
        if (fw > 0) {
            p.gradV(x, y, x + fw, y + hgt, SintoniaCores.clarear(ac, 0.3f), SintoniaCores.escurecer(ac, 0.2f));
            p.fill(x, y, x + fw, y + 1, SintoniaCores.clarear(ac, 0.62f));
            // The bright tip and its pulse appear only on a partly filled bar.
            if (fw < w) { // a ponta do preenchimento
                p.fill(x + fw - 1, y, x + fw, y + hgt, SintoniaCores.clarear(ac, 0.75f));
                p.halo(x + fw, y + hgt / 2.0f, 7, 6, ac, parado ? 0.5f : (0.45f + 0.25f * (float) Math.sin(agora * 0.008)));
            }
        }
        // divisórias em quartos
        for (int s = 1; s < 4; s++) {
            // The integer quarters for w 139 fall at 34, 69 and 104.
            p.fill(x + (s * w / 4), y, x + (s * w / 4) + 1, y + hgt, SintoniaCores.alfa(0xFF0A1118, 0.75f));
        }
    }

    /** Maiúsculas em locale fixo; null vira "". */
    public static String maiusculas(String s) {
        // Locale.ROOT keeps the case mapping independent of the user's locale; in Turkish, for
        // example, "i" would otherwise map to a dotted capital.
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }
}
