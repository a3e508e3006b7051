package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;

import java.util.ArrayList;
import java.util.List;

/**
 * O quanto da medida que já se fez — "18/60s", "4/7" — e o rótulo que a
 * nomeia, a partir das chaves de tradução {@code sagaui.med.*}.
 */
public final class MedidaTexto {

    private MedidaTexto() {}

    /** A linha do objectivo (regra e alvo da medida). */
    public static String rotulo(TextosSaga t, TreinoVista.Medida m, String batida) {
        if (m == null) return "";
        // manter with alvo faixa is handled as recurso.
        String alvo = "manter".equals(m.regra()) && "faixa".equals(m.alvo())
            ? "recurso" : m.alvo();
        if ("recurso".equals(alvo) && "manter".equals(m.regra())) {
            // Per-batida resource name; an empty translation falls back to the generic text.
            String rec = t.ou("patamar2." + batida + ".recurso", "");
            return rec.isEmpty() ? t.t("sagaui.med.manter")
                : t.t("sagaui.med.manter.recurso", rec);
        }
        // Sem chave para a regra com este alvo, cai na chave só da regra.
        String chave = alvo.isEmpty() ? "" : t.ou("sagaui.med." + m.regra() + "." + alvo, "");
        String rot = chave.isEmpty() ? t.ou("sagaui.med." + m.regra(), "") : chave;
        return rot;
    }

    /**
     * O progresso pela contagem real — "4/7", "18/60s"; em percentagem quando a
     * medida não tem total.
     *
     * <p>{@code partes} é o progresso desta folha, {@code 0..1}.
     */
    public static String quanto(TextosSaga t, TreinoVista.Medida m, double partes) {
        if (m == null) return "";
        double p = Math.max(0.0, Math.min(1.0, partes));
        // The negated test also catches NaN. Example: p 0.456 gives "46%".
        if (!(m.total() > 0)) return Math.round(p * 100) + "%";
        // Uma medida que não conta vezes, com total de 1 ou menos, não mostra número.
        if (!"contar".equals(m.regra()) && m.total() <= 1.0001) return "";
        long lado = Math.round(m.total());
        // Truncado, com uma pequena folga para erros de arredondamento.
        long feitos = Math.min(lado, (long) Math.floor(p * m.total() + 0.0006 * m.total() + 1e-6));
        String chave = "contar".equals(m.regra())
            ? ("dano_bills_pct".equals(m.alvo()) ? "sagaui.med.pct" : "sagaui.med.vezes")
            : "sagaui.med.segundos";
        return t.t(chave, feitos, lado);
    }

    /** O progresso pelo próprio {@code progresso()} da medida. */
    public static String quanto(TextosSaga t, TreinoVista.Medida m) {
        return m == null ? "" : quanto(t, m, m.progresso());
    }

    /** As folhas da árvore de medidas (nós com {@code a} e {@code b}),
     *  em ordem e no máximo quatro. */
    public static List<TreinoVista.Medida> folhas(TreinoVista.Medida m) {
        List<TreinoVista.Medida> out = new ArrayList<>(4);
        abrir(m, out);
        return out;
    }

    private static void abrir(TreinoVista.Medida m, List<TreinoVista.Medida> out) {
        // Depth-first, a before b. Once four leaves are collected, the rest are skipped. A node
        // missing either child counts as a leaf.
        if (m == null || out.size() >= 4) return;
        if (m.a() == null || m.b() == null) { out.add(m); return; }
        abrir(m.a(), out);
        abrir(m.b(), out);
    }
}
