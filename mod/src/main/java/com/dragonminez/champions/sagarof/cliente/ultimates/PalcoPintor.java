package com.dragonminez.champions.sagarof.cliente.ultimates;

import com.dragonminez.champions.divino.arvore.cliente.IconesArvore;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Cena estilizada de cada Ultimate: elipse do palco (sempre desenhada) + efeito da família (imperativo ou {@link Cena}). */
public final class PalcoPintor {
    /**
     * Full turn in radians (2π), used for closed ellipses and angle steps.
     */
    private static final float TAU = 6.2831855F;

    private PalcoPintor() {}

    /** Palco: elipse no chão onde o efeito acontece. {@code altura} = espaço entre o topo do cartão e o chão. */
    public record Area(float cx, float chao, float altura, float raio, int cor, int borda) {}

    /** Cena de UMA Ultimate: o usuário provê o efeito em {@link #desenhar}. */
    public interface Cena {
        /** Desenha o efeito. {@code progresso} ∈ [0,1] ao longo de {@link #duracaoMs()}; {@code camada}: false = atrás do corpo, true = à frente. */
        void desenhar(Quadro q, Area area, float progresso, boolean camada);

        /** Tempo de um ciclo ({@link #desenhar} progresso 0→1). Default 3,6s; quem desenha usa no mínimo 400ms. */
        default long duracaoMs() { return 3600L; }

        /** Clipe de laço da Ultimate. */
        default String clipe(String ultimateId) { return "ult." + ultimateId + "_laco"; }
    }

    /**
     * Concurrent map because quadro removes a failing scene while drawing, not only via registrar.
     */
    private static final Map<String, Cena> CENAS = new ConcurrentHashMap<>();

    /** Registra a cena de uma Ultimate por id. null = volta à cena padrão da família. */
    public static void registrar(String ultimateId, Cena cena) {
        // ConcurrentHashMap rejects null keys and values, so a null id is ignored and a null scene
        // means removal.
        if (ultimateId == null) return;
        if (cena == null) CENAS.remove(ultimateId); else CENAS.put(ultimateId, cena);
    }

    /**
     * A null id returns null without touching the map, since get(null) would throw here.
     */
    public static Cena cena(String ultimateId) { return ultimateId == null ? null : CENAS.get(ultimateId); }

    /** Clipe de laço por id (da cena registrada ou o padrão). */
    public static String clipe(String ultimateId) {
        Cena c = cena(ultimateId);
        // Without a registered scene the name follows the same pattern as Cena.clipe's default.
        return c == null ? "ult." + ultimateId + "_laco" : c.clipe(ultimateId);
    }

    /** Famílias com faixa de passos e palco próprio — o resto cai no efeito padrão. */
    public static final Set<String> FAMILIAS = Set.of("contra", "atraso", "campo", "captura");

    /** Cartão da página: ícone animado + palco da família + 3 passos. */
    public static void desenhar(Quadro q, UltimatesVista.Cartao cad, boolean emAnim,
                                int x, int y, int w, int h, int cor, int borda) {
        Pincel p = q.p;
        boolean comum = cad.comum();
        // Common cards ignore the type colors and always use this fixed fill and border pair.
        int co = comum ? 0xFF7FD4FF : cor;
        int bo = comum ? 0xFFEBC568 : borda;
        int legivel = Kit.legivel(co);
        Kit.cartao(p, x, y, w, h, legivel, false);

        boolean viva = cad.viva();
        boolean temPasso = FAMILIAS.contains(cad.familia());
        // Faixa inferior reservada à linha de 3 passos, abaixo da elipse.
        final int STEPS_H = 30;
        int altoFaixa = temPasso ? STEPS_H : 0;
        // With the step strip there is a 4 px gap above it, otherwise 2 px. Example: y=0, h=200
        // gives popBot=200-30-4=166.
        int popBot = y + h - altoFaixa - (temPasso ? 4 : 2);

        // Fundo do cartão na cor do tipo.
        p.gradV(x + 1, y + 1, x + w - 1, y + Math.round(h * 0.45f), SintoniaCores.alfa(co, 0.05f), SintoniaCores.alfa(co, viva ? 0.10f : 0.05f));
        p.gradV(x + 1, y + Math.round(h * 0.45f), x + w - 1, popBot, SintoniaCores.alfa(co, viva ? 0.10f : 0.05f), SintoniaCores.alfa(co, viva ? 0.24f : 0.09f));
        float cx = x + w / 2f;
        // Chão do palco logo acima da faixa; o ícone fica no espaço entre o topo e o chão.
        float chao = popBot - 17;
        // Continuing the example: chao=149 and alt=141, the height available to icon and stage.
        float alt = chao - y - 8f;
        // The radius is capped by width and by height so the ellipse fits both. With w=160,
        // alt=141: min(64, 77.55)=64.
        float r = Math.min(w * 0.4f, alt * 0.55f);
        float iy = y + 8 + alt * 0.4f;
        if (viva) {
            p.halo(cx, iy, alt * 0.62f, alt * 0.60f, co, 0.20f + 0.06f * q.onda(2600, 0.5f));
            // Runas esparsas girando em volta do ícone.
            float giroA = q.giro(42000, 0.10f);
            // 18 runes, with even ones reaching farther (0.50 vs 0.43 of alt); outer ends are
            // clamped 4 px inside the card.
            for (int k = 0; k < 18; k++) {
                double ang = giroA + TAU * k / 18f;
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                float ri = alt * 0.30f, re = alt * (k % 2 == 0 ? 0.50f : 0.43f);
                Kit.seg(p, cx + cs * ri, iy + sn * ri * 0.9f,
                        Math.max(x + 4, Math.min(x + w - 4, cx + cs * re)),
                        Math.max(y + 4, Math.min(popBot - 4, iy + sn * re * 0.9f)), 1f,
                        SintoniaCores.alfa(legivel, 0.13f));
            }
        }
        float rIcon = Math.min(w * 0.36f, alt * 0.36f);
        // Ícone esmaecido: mais apagado durante a animação e quando bloqueado.
        p.comAlfa(emAnim ? 0.14f : (viva ? 0.34f : 0.62f), () ->
                IconesArvore.desenhar(p, IconesArvore.de(cad.id(), "ultimate"),
                        cx, iy, rIcon, viva ? legivel : SintoniaCores.mix(0xFF8C9BA8, legivel, 0.30f), bo,
                        viva, (q.reduzido || emAnim) ? -1 : q.agora));
        // Anel fino em volta do ícone, com um arco girando.
        Kit.arco(p, cx, iy, rIcon * 1.18f, 0.9f, 0f, TAU, SintoniaCores.alfa(legivel, 0.16f));
        // Both arc ends use the same rotation so the 1.1 rad highlight keeps its length while it
        // turns.
        Kit.arco(p, cx, iy, rIcon * 1.18f, 1.4f, q.giro(15000, 0.4f), q.giro(15000, 0.4f) + 1.1f, SintoniaCores.alfa(legivel, 0.50f));

        // 2) palco da família — elipse + efeito.
        float ayR = Math.max(5f, r * 0.2f);
        // This ayR formula must match the one in quadro so the family effect lines up with the
        // drawn ellipse.
        Kit.elipse(p, cx, chao, r, ayR, 0xB0060B11);                 // base (escurece o chão)
        Kit.elipse(p, cx, chao, r * 0.98f, ayR * 0.96f, SintoniaCores.alfa(co, viva ? 0.16f : 0.06f)); // cama na cor do tipo
        Kit.arcoElipse(p, cx, chao, r, ayR, 1.1f, 0f, TAU, SintoniaCores.alfa(legivel, viva ? 0.75f : 0.28f)); // aro
        Kit.arcoElipse(p, cx, chao, r * 0.8f, ayR * 0.76f, 0.7f, 0f, TAU, SintoniaCores.alfa(legivel, 0.25f)); // anel interno sutil
        Area area = new Area(cx, chao, alt, r, co, bo);
        // Looked up once per frame; both layers of this frame reuse the same scene even if it is
        // removed meanwhile.
        Cena cena = cena(cad.id());
        // Progresso do ciclo da cena (fixo em 0,6 no modo reduzido).
        float prog = q.reduzido ? 0.6f : (q.agora % (cena == null ? 4200 : Math.max(400, cena.duracaoMs()))) / (float) (cena == null ? 4200 : Math.max(400, cena.duracaoMs()));
        // Back layer only for live cards; locked ones get no effect, only the veil drawn later.
        if (viva) quadro(q, cad, cena, area, prog, false);
        // Corpo sobre o palco; durante a animação leva o clipe da Ultimate.
        q.corpos.add(new Quadro.Corpo("II@" + (emAnim ? clipe(cad.id()) : ""),
                Math.round(cx - w * 0.36f), y + 6,
                Math.round(w * 0.72f), Math.round(chao - y - 3f), 1f));
        // Front layer, veil, labels and steps are queued together; their order inside keeps labels
        // and the strip above every stage effect.
        q.depois.add(() -> {
            if (viva) quadro(q, cad, cena, area, prog, true);
            else { // bloqueada/off: véu sobre a mesma cena, não "some"
                p.gradV(x + 1, y + 1, x + w - 1, y + h - 1, 0x700D1721, 0x9C0D1721);
            }
            // etiquetas por ÚLTIMO — nenhum efeito/véu do palco pode sobrescrevê-las
            etiquetas(q, cad, x, y, w);
            // linha de 3 passos por último (contornos finos não devem ser engolidos)
            if (temPasso) passos(q, cad.familia(), x + 5, y + h - altoFaixa - 4, w - 10, altoFaixa, legivel, prog, viva);
        });
    }

    // Etiquetas do cartão: comum no canto esquerdo; desligada/sem PvP no direito, com dica no hover.
    private static void etiquetas(Quadro q, UltimatesVista.Cartao cad, int x, int y, int w) {
        Pincel p = q.p;
        if (cad.comum()) Kit.etiqueta(p, x + 8, y + 6, q.t("sagaui.arvore.comum"), 0xFF7FD4FF, false);
        // Being switched off wins over no-PvP; only one right-hand label is shown.
        String t = !cad.ligada() ? q.t("sagaui.ult.desligada")
                : cad.semPvp() ? q.t("sagaui.arvore.sem_pvp") : "";
        if (t.isEmpty()) return;
        int lw = Kit.larguraEtiqueta(p, t);
        int tx = x + w - 8 - lw;
        Kit.etiqueta(p, tx, y + 6, t, 0xFFE58A80, false);
        if (q.sobre(tx, y + 5, lw, 11))
            q.dica(q.t(!cad.ligada() ? "sagaui.ult.desligada.dica" : "sagaui.arvore.sem_pvp.dica"), tx + lw / 2, y + 5);
    }

    // 3 passos da família na faixa inferior: pictograma esquemático + verbo curto,
    // com setas entre eles mostrando a ordem. O passo ativo segue o progresso do
    // palco (prog = 0→1 por loop) e ganha cor clara e um halo.
    private static void passos(Quadro q, String fam, int x, int y, int w, int h, int cor, float prog, boolean viva) {
        Pincel p = q.p;
        p.plate(x, y, w, h, 3, 0xC80A131B);
        float cw = w / 3f;
        // segmento ativo do ciclo (nenhum se bloqueada ou no modo reduzido)
        int ativo = (!viva || q.reduzido) ? -1 : (prog < 0.34f ? 0 : prog < 0.6f ? 1 : 2);
        for (int i = 0; i < 3; i++) {
            float ci = x + cw * (i + 0.5f);
            int c = ativo == i ? SintoniaCores.clarear(cor, 0.35f) : SintoniaCores.mix(0xFF8C9DAC, cor, 0.45f);
            // foco do passo ativo: halo atrás do pictograma
            if (ativo == i) p.halo(ci, y + 11, 16f, 11f, cor, 0.28f);
            pictograma(p, fam, i, ci, y + 11, 7.2f, c);
            Kit.encaixa(p, q.t("sagaui.ult.passo." + fam + "." + (i + 1)), ci, y + h - 9, Math.round(cw) - 4, 0.75f,
                    ativo == i ? 0xFFFFFFFF : 0xFF8C9DAC, 1);
            // Arrows sit on the boundaries between thirds, so only two for three steps.
            if (i < 2) Kit.seta(p, x + cw * (i + 1), y + 11, 2.6f, 0, SintoniaCores.alfa(cor, 0.65f));
        }
        // hover mostra a descrição da família
        if (q.sobre(x, y, w, h)) q.dica(UltimatesPintor.familiaDesc(q, fam), x + w / 2, y);
    }

    // Pictograma esquemático de cada passo da família.
    private static void pictograma(Pincel p, String fam, int passo, float cx, float cy, float s, int c) {
        float th = 1.1f;
        // Key is family name plus step index 0..2, e.g. "contra1"; any other family falls to the
        // default glyph.
        switch (fam + passo) {
            case "contra0" -> { Kit.disco(p, cx, cy, s * 0.28f, c); Kit.arco(p, cx, cy, s * 0.85f, th, 0.6f, 5.6831856f, SintoniaCores.alfa(c, 0.8f)); }
            case "contra1" -> { Kit.disco(p, cx - s * 0.3f, cy, s * 0.28f, c); Kit.seg(p, cx + s * 1.1f, cy - s * 0.5f, cx + s * 0.1f, cy, th * 1.4f, c); Kit.arco(p, cx - s * 0.3f, cy, s * 0.65f, th, -0.9f, 0.9f, c); }
            case "contra2" -> { Kit.disco(p, cx - s * 0.75f, cy, s * 0.28f, c); for (int i=0;i<3;i++) Kit.arco(p, cx - s*0.75f, cy, s*(0.7f+0.42f*i), th, -0.75f, 0.75f, SintoniaCores.alfa(c, 1f-0.22f*i)); }
            case "atraso0" -> { Kit.seg(p, cx - s, cy, cx + s*0.15f, cy, th*1.3f, c); Kit.disco(p, cx + s*0.45f, cy, s*0.22f, c); }
            case "atraso1" -> { Kit.anel(p, cx, cy, s * 0.85f, th, SintoniaCores.alfa(c, 0.75f)); Kit.seg(p, cx, cy, cx, cy - s*0.6f, th, c); Kit.seg(p, cx, cy, cx + s*0.42f, cy + s*0.2f, th, c); }
            case "atraso2","captura2" -> { for (int i=0;i<8;i++){ double a=TAU*i/8f; float co=(float)Math.cos(a), si=(float)Math.sin(a); float len = i%2==0 ? 1.05f : 0.75f; Kit.seg(p, cx+co*s*0.3f, cy+si*s*0.3f, cx+co*s*len, cy+si*s*len, th, c);} Kit.disco(p, cx, cy, s*0.24f, 0xFFFFFFFF); }
            case "campo0" -> { Kit.arcoElipse(p, cx, cy + s*0.3f, s*1.15f, s*0.45f, th, 0f, TAU, SintoniaCores.alfa(c,0.8f)); Kit.seg(p, cx, cy - s*0.8f, cx, cy + s*0.3f, th, c); Kit.tri(p, cx, cy - s*0.8f, cx + s*0.6f, cy - s*0.55f, cx, cy - s*0.3f, c); }
            case "campo1" -> { Kit.arcoElipse(p, cx, cy + s*0.45f, s*1.15f, s*0.45f, th, 0f, TAU, SintoniaCores.alfa(c,0.6f)); for(int i=-1;i<=1;i++) Kit.seg(p, cx+i*s*0.5f, cy - s, cx+i*s*0.5f, cy + s*(i==0?0.5f:0.25f), th*1.2f, c); }
            case "campo2" -> { for(int i=0;i<3;i++) Kit.arcoElipse(p, cx, cy + s*0.35f, s*(0.5f+0.36f*i), s*(0.2f+0.14f*i), th, 0f, TAU, SintoniaCores.alfa(c,1f-0.25f*i)); Kit.disco(p, cx - s*0.4f, cy - s*0.5f, 1f, c); Kit.disco(p, cx + s*0.35f, cy - s*0.75f, 1f, c); }
            case "captura0" -> { Kit.disco(p, cx, cy, s*0.28f, c); Kit.arco(p, cx, cy, s*0.8f, th*1.3f, 1.8849558f, 4.3982296f, c); Kit.arco(p, cx, cy, s*0.8f, th*1.3f, -1.2566371f, 1.2566371f, c); }
            case "captura1" -> { Kit.disco(p, cx + s*0.55f, cy - s*0.35f, s*0.26f, c); Kit.arco(p, cx - s*0.2f, cy + s*0.55f, s*1.1f, th, -1.5079645f, -0.25132743f, c); Kit.anel(p, cx + s*0.55f, cy - s*0.35f, s*0.52f, th, SintoniaCores.alfa(c,0.8f)); }
            default -> Kit.brilho(p, cx, cy, s, c);
        }
    }

    private static void quadro(Quadro q, UltimatesVista.Cartao cad, Cena cena, Area area, float prog, boolean camada) {
        if (cena != null) {
            // A scene that throws is removed, so later frames fall back to the family effect; this
            // frame's front layer still calls it.
            try { cena.desenhar(q, area, prog, camada); }
            catch (RuntimeException | LinkageError e) { CENAS.remove(cad.id()); } // cena com erro é descartada, não derruba o desenho
            return;
        }
        Pincel p = q.p;
        int legivel = Kit.legivel(area.cor());
        // Minimum 5 keeps small stages from collapsing into a flat line.
        float ayR = Math.max(5f, area.raio() * 0.2f);
        float cx = area.cx(), chao = area.chao();
        switch (cad.familia()) {
            case "contra" -> {
                if (!camada) {
                    // Aim reaches 1 at prog 0.34, shrinking the ring from 1.35× to 0.73× the
                    // radius.
                    float apon = Kit.suave(Math.min(1f, prog / 0.34f));
                    if (prog < 0.60f) { // mira fecha no palco
                        Kit.arcoElipse(p, cx, chao, area.raio() * (1.35f - 0.62f * apon), ayR * (1.35f - 0.62f * apon), 1.4f, 0f, TAU, SintoniaCores.alfa(legivel, 0.25f + 0.5f * apon));
                    } else { // ondas nascem do chão e correm o palco
                        for (int i = 0; i < 3; i++) {
                            // Three waves, each starting 0.07 after the previous and lasting 0.26;
                            // the last spans 0.74..1.0.
                            float t = Kit.limita((prog - 0.60f - i * 0.07f) / 0.26f);
                            if (t > 0f && t < 1f)
                                Kit.arcoElipse(p, cx, chao, area.raio() * (0.5f + 0.85f * Kit.sai(t)), ayR * (0.5f + 0.85f * Kit.sai(t)), 1.8f, 0f, TAU, SintoniaCores.alfa(legivel, 0.85f * (1f - t)));
                        }
                    }
                } else if (prog > 0.34f && prog < 0.60f) { // arco e brilho à frente do corpo
                    float t = (prog - 0.34f) / 0.26f;
                    float ccy = chao - area.altura() * 0.52f;
                    Kit.arco(p, cx + area.raio() * 0.42f, ccy, area.altura() * 0.16f, 1.8f, -1.1f, 1.1f, SintoniaCores.alfa(0xFFFFFFFF, 0.8f * (1f - t)));
                    Kit.brilho(p, cx + area.raio() * 0.62f, ccy, 6f + 5f * t, SintoniaCores.alfa(SintoniaCores.clarear(legivel, 0.5f), 1f - t));
                }
            }
            case "atraso" -> {
                if (!camada) {
                    // o círculo carrega (varre o palco) e depois solta
                    Kit.arcoElipse(p, cx, chao, area.raio() * 1.12f, ayR * 1.12f, 1.6f, -1.5707964f, -1.5707964f + TAU * Math.min(1f, prog / 0.6f), SintoniaCores.alfa(legivel, 0.8f));
                    if (prog >= 0.6f) { // impacto: aro estourando no palco
                        // Impact time runs 0→1 over the last 40% of the cycle.
                        float t = (prog - 0.6f) / 0.4f;
                        Kit.arcoElipse(p, cx, chao, area.raio() * (0.4f + 0.95f * Kit.sai(t)), ayR * (0.4f + 0.95f * Kit.sai(t)), 2.6f * (1f - t) + 0.6f, 0f, TAU, SintoniaCores.alfa(SintoniaCores.clarear(legivel, 0.4f), 1f - t));
                    }
                } else if (prog >= 0.6f) {
                    Kit.faiscas(p, cx, chao - area.altura() * 0.34f, area.raio() * 1.15f, 16, (prog - 0.6f) / 0.4f, SintoniaCores.clarear(legivel, 0.45f));
                }
            }
            case "campo" -> {
                float ent = Kit.sai(Math.min(1f, prog / 0.34f));
                if (!camada) {
                    // a área cresce e pulsa depois do impacto
                    Kit.elipse(p, cx, chao, area.raio() * 1.22f * ent, ayR * 1.22f * ent, SintoniaCores.alfa(legivel, 0.10f + (prog > 0.6f ? 0.1f * (0.5f + 0.5f * (float) Math.sin(prog * 40f)) : 0f)));
                    Kit.arcoElipse(p, cx, chao, area.raio() * 1.22f * ent, ayR * 1.22f * ent, 1.4f, 0f, TAU, SintoniaCores.alfa(legivel, 0.85f));
                    if (prog > 0.34f && prog < 0.66f) { // aro luminoso expandindo
                        float t = (prog - 0.34f) / 0.32f;
                        Kit.arcoElipse(p, cx, chao, area.raio() * 1.22f * t, ayR * 1.22f * t, 2f, 0f, TAU, SintoniaCores.alfa(0xFFFFFFFF, 0.7f * (1f - t)));
                    }
                }
                if (prog > 0.55f) { // partículas sobem pela área, alternando entre as camadas
                    for (int i = 0; i < 8; i++) {
                        // Even particles draw behind the body, odd ones in front, four per layer.
                        if ((i % 2 == 0) != camada) continue;
                        float t = (prog - 0.55f) / 0.45f;
                        // Height wraps within [0,1); alpha sin(π·cy) fades each particle in and
                        // out at both ends.
                        float cy = (t * 1.6f + i * 0.27f) % 1f;
                        double aa = i * 2.399;
                        Kit.disco(p, cx + (float) Math.cos(aa) * area.raio() * 1.05f, chao + (float) Math.sin(aa) * ayR - cy * area.altura() * 0.3f, 1.1f,
                                SintoniaCores.alfa(SintoniaCores.clarear(legivel, 0.4f), (float) Math.sin(Math.PI * cy)));
                    }
                }
            }
            case "captura" -> {
                // os arcos fecham, seguram e depois se soltam
                float fecha = prog < 0.34f ? Kit.sai(prog / 0.34f)
                        : (prog < 0.6f ? 1f : 1f - Kit.suave((prog - 0.6f) / 0.4f));
                float sw = prog < 0.34f ? 0f : (prog - 0.34f) * 3.2f; // oscilação dos arcos
                for (int i = 0; i < 3; i++) { // 3 arcos, defasados
                    float r = area.raio() * (1.55f - 0.55f * fecha) * (1f - 0.1f * i);
                    float ay = chao - area.altura() * (0.16f + 0.18f * i);
                    // Front arcs start at 0.15 and back arcs at π+0.15, each spanning π−0.3, so
                    // the halves never overlap and leave side gaps.
                    float s0 = camada ? 0.15f : 3.2915928f, s1 = s0 + (float) Math.PI - 0.3f;
                    Kit.arcoElipse(p, cx, ay, r, r * 0.22f, 1.5f, s0 + (float) Math.sin(sw + i) * 0.2f, s1 + (float) Math.sin(sw + i) * 0.2f, SintoniaCores.alfa(legivel, (0.25f + 0.55f * fecha) * (camada ? 1f : 0.6f)));
                }
                if (camada && prog >= 0.6f) {
                    Kit.faiscas(p, cx, chao - area.altura() * 0.34f, area.raio(), 12, (prog - 0.6f) / 0.4f, SintoniaCores.clarear(legivel, 0.45f));
                }
            }
            // Fallback: one ring growing from 0.5× to 1.1× the radius while fading to nothing at
            // prog 1.
            default -> { if (!camada) Kit.arcoElipse(p, cx, chao, area.raio() * (0.5f + 0.6f * prog), ayR * (0.5f + 0.6f * prog), 1.4f, 0f, TAU, SintoniaCores.alfa(legivel, 0.6f * (1f - prog))); }
        }
    }
}
