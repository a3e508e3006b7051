package com.dragonminez.champions.linhagem.client.momentos;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Motor dos momentos no cliente. Não sabe o que desenha — sabe correr o que
 * a receita pede: gatilhos → instâncias de peça, fim de gatilho → encerrar,
 * "selo", "marca" e "cargas".
 */
public final class LinhagemCompositor {

    /** Flags devolvidas por {@link #cena}. */
    public static final int PULAR_VISUAIS = 1;
    public static final int PULAR_SELO = 2;

    /**
     * Tempo máximo depois do pedido de fim: passado isto, uma peça que ainda
     * não acabou é recolhida à força.
     */
    static final float TETO_SAIDA = 100f;

    static final class Viva {
        final LinhagemMomentos.Def def;
        final LinhagemPeca inst;
        final float inicio;
        float fim;
        float fimPedidoEm;
        final String chave; // gatilho que a originou (para o fim de gatilho)
        boolean fimPedido;
        boolean erro;

        Viva(LinhagemMomentos.Def def, LinhagemPeca inst, float inicio, float fim, String chave) {
            this.def = def;
            this.inst = inst;
            this.inicio = inicio;
            this.fim = fim;
            this.chave = chave;
        }
    }

    private record Agendado(LinhagemMomentos.Def def, float em, String chave, Map<String, Object> ctxEv) {
    }

    private static final class Marca {
        int contagem;
        int max;
        float ate; // tempo de expiração
    }

    final LinhagemMomentos.Momento m;
    final String cor;
    final String cor2;

    Entity dono;
    Entity alvo;
    Vec3 ponto;
    boolean simples;
    boolean reduzido;
    boolean menosParticulas;
    boolean souDono = true;

    final List<Viva> vivas = new ArrayList<>();
    private final List<Agendado> agenda = new ArrayList<>();
    private Marca marca;
    private int cargas;
    private float tempo;
    private boolean seloOk = true;

    /** Resolvedor das peças por kit e nome; pode ser substituído. */
    BiFunction<Character, String, LinhagemPecas.Registro> registro = LinhagemPecas::achar;

    public LinhagemCompositor(LinhagemMomentos.Momento m, int cor, int cor2) {
        this.m = m;
        this.cor = hex(cor);
        this.cor2 = hex(cor2);
    }

    // ===== Eventos =====

    /** Evento de fase/variante. Devolve flags (PULAR_*). */
    public int cena(int fase, int variante, Vec3 pos, float t) {
        String f = String.valueOf(fase);
        String fv = f + ":" + variante;

        // With no selo list every phase allows the seal.
        this.seloOk = m.selo() == null
                || m.selo().contains(fv) || m.selo().contains(f);

        Map<String, List<LinhagemMomentos.Def>> g = m.gatilhos();
        // A "fase:variante" trigger wins over a bare phase trigger. Selo and ate accept either
        // form.
        String chave = g.containsKey(fv) ? fv : g.containsKey(f) ? f : null;

        Map<String, Object> ctxEv = new LinkedHashMap<>();
        ctxEv.put("fase", fase);
        ctxEv.put("variante", variante);
        if (pos != null) this.ponto = pos;

        // 1) Ações sem atraso afinam já as instâncias vivas.
        List<LinhagemMomentos.Def> lista = chave == null ? List.of() : filtrar(g.get(chave));
        for (LinhagemMomentos.Def d : lista) {
            if (d.acao() == null) continue; // peça nova: vai pela agenda
            if (d.em() > 0) continue;       // ação com atraso: vai pela agenda
            criar(d, t, chave, ctxEv);
        }

        // 2) Encerra as vivas cujo `ate` inclui esta fase.
        for (Viva x : new ArrayList<>(vivas)) {
            if (x.fimPedido) continue;
            if (x.def.ate() != null && (x.def.ate().contains(f) || x.def.ate().contains(fv)))
                encerrar(x, t);
        }

        // 3) Peças novas e tudo o que tem atraso entram pela agenda.
        boolean temSelo = false;
        for (LinhagemMomentos.Def d : lista) {
            if (d.acao() == null || d.em() > 0) agendar(d, t, chave, ctxEv);
            if (d.kit() == 'T' && "selo".equals(d.peca()) && LinhagemPecas.existe('T', "selo")) temSelo = true;
        }

        // Uses the phase as a bit index. Java masks the shift to 0..31, so phase 33 tests the same
        // bit as phase 1.
        boolean troca = !simples && "troca".equals(m.modo())
                && (m.fasesReceita() & (1 << fase)) != 0;
        // Flags combine, e.g. a swap plus a shown seal returns 3.
        return (troca ? PULAR_VISUAIS : 0) | ((temSelo || !seloOk) ? PULAR_SELO : 0);
    }

    /** Contagem e tempo da marca; ticks <= 0 encerra-a. */
    public void marca(int contagem, int max, int ticks, float t) {
        if (ticks <= 0) {
            fimGatilho("marca", t);
            marca = null;
            return;
        }
        Map<String, Object> ctxEv = new LinkedHashMap<>();
        ctxEv.put("contagem", contagem);
        ctxEv.put("max", max);
        if (marca == null) {
            marca = new Marca();
            marca.contagem = contagem;
            marca.max = max;
            marca.ate = t + ticks;
            List<LinhagemMomentos.Def> l = m.gatilhos().get("marca");
            if (l != null) for (LinhagemMomentos.Def d : filtrar(l)) agendar(d, t, "marca", ctxEv);
        } else {
            marca.contagem = contagem;
            marca.max = max;
            marca.ate = t + ticks;
            for (Viva x : new ArrayList<>(vivas)) {
                if (!"marca".equals(x.chave)) continue;
                nivel(x, ctxEv, t);
            }
        }
    }

    /** Cargas acumuladas. A primeira agenda as peças do gatilho "cargas"; as
     * seguintes mandam "nivel" às vivas. 0 encerra tudo como fim de gatilho. */
    public void cargas(int n, float t) {
        int antes = cargas;
        cargas = n;
        if (n <= 0) {
            fimGatilho("cargas", t);
            return;
        }
        Map<String, Object> ctxEv = new LinkedHashMap<>();
        ctxEv.put("nivel", n);
        // The local list shadows the field and holds only charge pieces not yet ending.
        List<Viva> vivas = new ArrayList<>();
        for (Viva x : this.vivas) if ("cargas".equals(x.chave) && !x.fimPedido) vivas.add(x);
        List<LinhagemMomentos.Def> l = m.gatilhos().get("cargas");
        // Pieces are only scheduled on the first charge. Counts above zero later, or live charge
        // pieces, only get "nivel".
        if (vivas.isEmpty() && antes <= 0 && l != null) {
            for (LinhagemMomentos.Def d : filtrar(l)) agendar(d, t, "cargas", ctxEv);
        } else {
            for (Viva x : vivas) nivel(x, ctxEv, t);
        }
    }

    /** Versão simples: só o que for marcado essencial na receita. */
    private List<LinhagemMomentos.Def> filtrar(List<LinhagemMomentos.Def> l) {
        if (!simples) return l;
        List<LinhagemMomentos.Def> o = new ArrayList<>();
        for (LinhagemMomentos.Def d : l) if (d.essencial()) o.add(d);
        return o;
    }

    private void nivel(Viva x, Map<String, Object> ctxEv, float t) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("n", ctxEv.get("nivel"));
        d.put("nivel", ctxEv.get("nivel"));
        // Context keys are copied last, so they overwrite "n" and "nivel" when present.
        d.putAll(ctxEv);
        evento(x, "nivel", d, t);
    }

    // ===== Agenda e gatilhos =====

    private void agendar(LinhagemMomentos.Def d, float t, String chave, Map<String, Object> ctxEv) {
        agenda.add(new Agendado(d, t + d.em(), chave, ctxEv));
    }

    void criar(LinhagemMomentos.Def d, float t, String chave, Map<String, Object> ctxEv) {
        Map<String, Object> ev = new LinkedHashMap<>(ctxEv);
        // Completa o evento com os valores atuais de cargas e marca.
        if (ev.get("nivel") == null) ev.put("nivel", cargas);
        if (ev.get("contagem") == null && marca != null) ev.put("contagem", marca.contagem);
        if (ev.get("max") == null && marca != null) ev.put("max", marca.max);
        Map<String, Object> params = resolver(d.params(), ev);

        // Actions return before the visibility and unico checks, which apply only to new pieces.
        if (d.acao() != null) {
            // Ação: manda o evento às instâncias vivas da mesma peça.
            for (Viva x : new ArrayList<>(vivas)) {
                if (x.def.kit() == d.kit() && x.def.peca().equals(d.peca()))
                    evento(x, d.acao(), params, t);
            }
            return;
        }
        // Owner-only T pieces are skipped on other players' clients.
        if (d.kit() == 'T' && "dono".equals(d.visivel()) && !souDono) return;

        // Earlier instances of the same piece are removed before the new one, so at most one stays
        // live.
        if (d.unico()) {
            for (Viva x : new ArrayList<>(vivas))
                if (x.def.kit() == d.kit() && x.def.peca().equals(d.peca())) remover(x);
        }

        LinhagemPecas.Registro r = registro.apply(d.kit(), d.peca());
        // An unknown kit or piece is skipped silently. A failing factory is logged and skipped.
        if (r == null) return;
        // Added after resolver so engine "_" keys overwrite same-named recipe params.
        extras(params, d);
        Object varianteObj = ev.get("variante");
        MomentoCtx ctx = new MomentoCtx(dono, alvo, cor(cor), cor(cor2), d.onde(), ponto,
                params,
                varianteObj instanceof Number n ? n.intValue() : 0, tempo, simples, reduzido);
        LinhagemPeca inst;
        try {
            inst = r.fabrica().criar(ctx);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[Linhagem] peça {}.{} falhou ao criar: {}",
                    d.kit(), d.peca(), e.toString());
            return;
        }
        if (inst == null) return;
        // A positive dur is fixed, 0 takes the registry's ticks, and a negative dur lasts forever.
        // Only that endless case is capped by max, e.g. t=10 and max=60 give fim=70.
        float dur = d.dur() > 0 ? d.dur()
                : (d.dur() == 0 ? r.ticks() : Float.POSITIVE_INFINITY);
        Viva x = new Viva(d, inst, t, t + dur, chave);
        if (d.max() > 0 && dur == Float.POSITIVE_INFINITY) x.fim = t + d.max();
        vivas.add(x);
    }

    /** O que o motor acrescenta às params: duração, passiva, raça, dono,
     * redução de partículas e, se houver, a entidade da receita. */
    private void extras(Map<String, Object> p, LinhagemMomentos.Def d) {
        p.put("_dur", d.dur());
        p.put("_passiva", m.id());
        p.put("_raca", m.raca());
        p.put("_souDono", souDono);
        p.put("_menosParticulas", menosParticulas);
        if (d.entidade() != null) p.put("_entidade", d.entidade());
    }

    private void evento(Viva x, String nome, Map<String, Object> d, float t) {
        try {
            x.inst.evento(nome, d, t - x.inicio);
        } catch (RuntimeException e) {
            falhou(x, e);
        }
    }

    void encerrar(Viva x, float t) {
        if (x.fimPedido) return;
        x.fimPedido = true;
        x.fimPedidoEm = t;
        try {
            x.inst.encerrar(t - x.inicio);
        } catch (RuntimeException e) {
            falhou(x, e);
        }
        // A saída da peça manda a partir de agora: acabou() decide quando sai de vista.
        x.fim = temSaida(x.inst) ? Float.POSITIVE_INFINITY : Math.min(x.fim, t);
    }

    /**
     * Caches per class whether the piece overrides encerrar(float). getMethod only sees public
     * methods, so a non-public override counts as no custom exit.
     */
    private static final ClassValue<Boolean> SAIDA = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> c) {
            try {
                return c.getMethod("encerrar", float.class).getDeclaringClass() != LinhagemPeca.class;
            } catch (NoSuchMethodException e) {
                return false;
            }
        }
    };

    static boolean temSaida(LinhagemPeca p) {
        return SAIDA.get(p.getClass());
    }

    private void fimGatilho(String chave, float t) {
        for (Viva x : new ArrayList<>(vivas))
            if (chave.equals(x.chave)) encerrar(x, t);
    }

    private void remover(Viva x) {
        try {
            x.inst.remover();
        } catch (RuntimeException e) {
            falhou(x, e);
        }
        vivas.remove(x);
    }

    // ===== Quadro =====

    /** Corre as durações e a agenda. */
    public void passo(float t) {
        this.tempo = t;
        // The mark expires before due pieces are created, so a "marca" piece due now still starts
        // after the ending.
        if (marca != null && t >= marca.ate) {
            fimGatilho("marca", t);
            marca = null;
        }
        List<Agendado> venc = new ArrayList<>();
        agenda.removeIf(ag -> {
            if (ag.em() <= t) {
                venc.add(ag);
                return true;
            }
            return false;
        });
        // The scheduled time, not the current one, is the start, so local time stays relative to
        // when the piece was due. The event context is the one captured at scheduling.
        for (Agendado a : venc) criar(a.def(), a.em(), a.chave(), a.ctxEv());

        for (Viva x : new ArrayList<>(vivas)) {
            if (!x.fimPedido && t >= x.fim) encerrar(x, t);
            boolean acabou;
            try {
                acabou = x.inst.acabou();
            } catch (RuntimeException e) {
                falhou(x, e);
                acabou = true;
            }
            // A peça manda na própria saída; o compositor só age se ela não
            // acabar sozinha a tempo do teto de segurança.
            if (acabou || (x.fimPedido && (t >= x.fim || t >= x.fimPedidoEm + TETO_SAIDA)))
                remover(x);
        }
    }

    /** Atualiza só as peças do kit C. */
    public void atualizarCorpo(float t) {
        for (Viva x : new ArrayList<>(vivas))
            if (x.def.kit() == 'C') um(x, t);
    }

    public void atualizarOutras(float t) {
        for (Viva x : new ArrayList<>(vivas))
            if (x.def.kit() != 'C') um(x, t);
    }

    private void um(Viva x, float t) {
        try {
            x.inst.atualizar(t - x.inicio);
        } catch (RuntimeException e) {
            falhou(x, e);
        }
    }

    private void falhou(Viva x, RuntimeException e) {
        // Logs only the first failure of each instance to avoid flooding per frame.
        if (x.erro) return;
        x.erro = true;
        LogUtils.getLogger().warn("[Linhagem] peça {}.{} ({}): {}",
                x.def.kit(), x.def.peca(), m.id(), e.toString());
    }

    // ===== Saída =====

    /** Remove todas as peças e zera agenda, marca e cargas. */
    public void limpar() {
        for (Viva x : new ArrayList<>(vivas)) remover(x);
        agenda.clear();
        marca = null;
        cargas = 0;
    }

    public boolean vazio() {
        // Positive charges keep the compositor non-empty even with no pieces or agenda.
        return vivas.isEmpty() && agenda.isEmpty() && marca == null && cargas <= 0;
    }

    public boolean temMarca() {
        return marca != null;
    }

    public List<String> vivasIds() {
        List<String> o = new ArrayList<>();
        for (Viva x : vivas) o.add(x.def.kit() + "." + x.def.peca());
        return o;
    }

    Map<String, Object> resolver(Map<String, Object> params, Map<String, Object> ev) {
        Map<String, Object> out = new LinkedHashMap<>();
        Object variante = ev.get("variante");
        for (Map.Entry<String, Object> e : params.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("corPorVariante")) continue; // entra na cor abaixo
            if ("variante".equals(v)) {
                // Chaves com "cor" recebem a variante como cor (#RRGGBB); as outras, o valor cru.
                out.put(k, k.toLowerCase().contains("cor") ? hex(variante instanceof Number n ? n.intValue() : 0) : variante);
            } else if ("contagem".equals(v)) {
                out.put(k, ev.get("contagem"));
            } else if ("nivel".equals(v)) {
                out.put(k, ev.get("nivel"));
            } else if (v instanceof String s && s.matches("(nivel|variante|contagem)/\\d+")) {
                // Valor do evento dividido pelo número dado.
                String[] ab = s.split("/");
                Object a = ev.get(ab[0]);
                out.put(k, (a instanceof Number n ? n.doubleValue() : 0.0)
                        / Double.parseDouble(ab[1]));
            } else if ("cor".equals(v)) out.put(k, cor);
            else if ("cor2".equals(v)) out.put(k, cor2);
            else out.put(k, v);
        }
        // Tabela variante→cor: a variante atual escolhe a cor.
        if (params.get("corPorVariante") instanceof Map<?, ?> cpv && variante != null) {
            // Looked up by the variante's text, e.g. 2 reads key "2", and it overrides any "cor"
            // set above.
            Object c = cpv.get(String.valueOf(variante));
            if (c != null) out.put("cor", c);
        }
        // Event values are exposed under their own names unless a param already used that key.
        if (ev.get("nivel") != null && out.get("nivel") == null) out.put("nivel", ev.get("nivel"));
        if (ev.get("contagem") != null && out.get("contagem") == null) {
            out.put("contagem", ev.get("contagem"));
            if (out.get("max") == null) out.put("max", ev.get("max"));
        }
        return out;
    }

    static String hex(int c) {
        // Alpha is dropped, e.g. 0x80FF8800 gives "#FF8800".
        return String.format("#%06X", c & 0xFFFFFF);
    }

    private static int cor(String h) {
        return MomentoCtx.cor(h, 0xFFFFFF);
    }
}
