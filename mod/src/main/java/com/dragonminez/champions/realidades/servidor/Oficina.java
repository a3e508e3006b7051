/*
 * Checks a shop purchase id against the config and the player's Ficha, then records it. validar
 * picks the branch by prefix: "mk_" ids are prototype upgrades, "vis_" ids are permanent visuals,
 * and anything else is an item. It returns a Compra that is either an error chip with its
 * arguments or a fully resolved purchase, including op ids and delivery data. aplicar takes a
 * valid Compra and writes to the same Ficha. It reserves op numbers in opsN, bumps the weekly and
 * daily counters and the box count, and queues the delivery. The Ficha must not change between the
 * two calls, or the reserved numbers drift from the ops that validar built.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.servidor.api.RealidadesPrototipos;

import java.util.List;

/** Oficina: validação e aplicação das compras de itens, melhorias e visuais. */
public final class Oficina {

    private Oficina() {
    }

    /**
     * Selects the branch aplicar runs; error purchases carry a null tipo.
     */
    public enum Tipo {
        ITEM,
        MELHORIA,
        VISUAL
    }

    /** Contexto vivo exigido por alguns requisitos. Retornar {@code null} = sem resposta. */
    public interface Contexto {

        /**
         * A negative return is treated by requisito as no answer, the same as a missing context.
         */
        int numero(String tipo);

        /**
         * qtd receives the requirement's n clamped to at least 0.
         */
        Boolean fato(String tipo, String id, int qtd);
    }

    /**
     * Resultado de uma compra. Quando válida, {@link #tipo} indica o que {@link #aplicar} deve gravar.
     *
     * @param args argumentos do chip de erro traduzido, nesta ordem.
     */
    public record Compra(
            String erro,
            Tipo tipo,
            String id,
            String op,
            String opEntrega,
            int preco,
            String entregaTipo,
            String entregaRef,
            long qtd,
            String prototipo,
            int mk,
            String[] args) {

        /**
         * Fills args with an empty array, so successful purchases never carry null arguments.
         */
        public Compra(
                String erro,
                Tipo tipo,
                String id,
                String op,
                String opEntrega,
                int preco,
                String entregaTipo,
                String entregaRef,
                long qtd,
                String prototipo,
                int mk) {
            this(erro, tipo, id, op, opEntrega, preco, entregaTipo, entregaRef, qtd, prototipo, mk, new String[0]);
        }

        public boolean ok() {
            return erro.isEmpty();
        }

        /** Bloqueado por requisito. */
        public boolean travado() {
            // Also true for ERRO_REQ_SEM_RESPOSTA and ERRO_REQ_INVALIDO, since every requirement
            // chip shares the PRE_REQ prefix.
            return erro.startsWith(PRE_REQ);
        }

        /**
         * Leaves tipo null, so aplicar must only receive purchases whose ok() is true; a switch on
         * a null tipo throws.
         */
        static Compra erro(String erro, String... args) {
            return new Compra(erro, null, "", "", "", 0, "", "", 0, "", 0, args);
        }
    }

    // ==================== chips de erro ====================

    public static final String PRE_REQ = "realidades.oficina.req.";
    /**
     * Returned when there is no context, or the context gives null or a negative number.
     */
    public static final String ERRO_REQ_SEM_RESPOSTA = PRE_REQ + "sem_resposta";
    public static final String ERRO_REQ_INVALIDO = PRE_REQ + "invalido";

    public static final String ERRO_ITEM = "realidades.erro.oficina_item";
    public static final String ERRO_TETO = "realidades.erro.oficina_teto";
    public static final String ERRO_JA_TEM = "realidades.erro.oficina_ja_tem";
    public static final String ERRO_MK = "realidades.erro.oficina_mk";
    public static final String ERRO_VITRINE = "realidades.erro.oficina_vitrine";
    public static final String ERRO_TETO_DIA = "realidades.erro.oficina_teto_dia";

    /** Prefixo de op usado para numerar as caixas divergentes. */
    static final String CAIXA = "#caixa";

    // ==================== validação ====================

    /** Versão sem dia e sem contexto. */
    public static Compra validar(
            Ficha ficha, String id, String base, RotacaoSemana semana, RealidadesPrototipos protos) {
        // Passes an empty day, so the ficha's day is not rolled. Any requirement that needs the
        // context fails with ERRO_REQ_SEM_RESPOSTA.
        return validar(ficha, id, base, "", semana, protos, null);
    }

    public static Compra validar(
            Ficha ficha,
            String id,
            String base,
            String agora,
            RotacaoSemana semana,
            RealidadesPrototipos protos,
            Contexto contexto) {
        if (id == null || id.isBlank()) {
            return Compra.erro(ERRO_ITEM);
        }
        var cfg = RealidadesConfig.oficina();

        // Melhoria de protótipo ("mk_<proto>_<nivel>").
        if (id.startsWith("mk_")) {
            // Splits on the last underscore. "mk_laser_3" gives proto "laser" and nivel 3. "mk_3"
            // has its cut at index 2, which yields an empty proto and ERRO_ITEM. A non-numeric
            // tail makes parseInt throw, which also yields ERRO_ITEM.
            int corte = id.lastIndexOf('_');
            String proto = corte > 3 ? id.substring(3, corte) : "";
            int nivel;
            try {
                nivel = Integer.parseInt(id.substring(corte + 1));
            } catch (RuntimeException ruim) {
                return Compra.erro(ERRO_ITEM);
            }
            // Only levels 2 and 3 are sold, and the prototype must be among the known ids.
            if (proto.isEmpty() || nivel < 2 || nivel > 3 || protos == null || !protos.ids().contains(proto)) {
                return Compra.erro(ERRO_ITEM);
            }
            if (protos.nivel(proto) >= 4) {
                return Compra.erro(ERRO_MK);
            }
            int atual = ficha.mk(proto);
            if (atual >= nivel) {
                return Compra.erro(ERRO_JA_TEM);
            }
            // Levels must be bought in order. Owning level 1 and asking for 3 gives ERRO_MK;
            // owning 2 and asking for 3 passes at the mk3 price.
            if (atual != nivel - 1) { // não pula degrau
                return Compra.erro(ERRO_MK);
            }
            int preco = nivel == 2 ? cfg.melhoria.mk2 : cfg.melhoria.mk3;
            // Upgrades have no delivery, so opEntrega and entregaTipo stay empty and qtd is 0.
            return new Compra(
                    "", Tipo.MELHORIA, id, IdsOp.melhoria(proto, nivel), "", preco, "", "", 0, proto, nivel);
        }

        // Visual permanente.
        if (id.startsWith("vis_")) {
            RealidadesConfig.Visual v = RealidadesConfig.visual(id);
            if (v == null) {
                return Compra.erro(ERRO_ITEM);
            }
            if (ficha.visuais.contains(id)) {
                return Compra.erro(ERRO_JA_TEM);
            }
            // A visual listed in any week's showcase sells only in the week that shows it. Visuals
            // absent from every showcase sell at any time.
            if (emAlgumaVitrine(id) && (semana == null || !semana.vitrine().contains(id))) {
                return Compra.erro(ERRO_VITRINE); // "à venda", mas não NESTA semana
            }
            String op = IdsOp.oficina(base, id, proximoN(ficha, id, 0));
            // The delivery quantity is raised to at least 1.
            return new Compra("", Tipo.VISUAL, id, op, IdsOp.entregaDe(op), v.preco, v.entrega.tipo, v.entrega.ref,
                    Math.max(1, v.entrega.qtd), "", 0);
        }

        // Item permanente.
        RealidadesConfig.Item it = RealidadesConfig.item(id);
        if (it == null || !it.ativo || it.temNiveis()) {
            return Compra.erro(ERRO_ITEM);
        }
        // The weekly sold count serves both as the weekly cap and as the floor for the op number.
        int vendidas = ficha.semana.oficina.getOrDefault(id, 0);
        RealidadesConfig.Limite limite = it.limite();
        if (limite.semana() && vendidas >= limite.qtd) {
            return Compra.erro(ERRO_TETO);
        }
        // Vira o dia da ficha antes de ler o teto diário.
        if (agora != null && !agora.isEmpty()) {
            ficha.dia(agora);
        }
        // The daily count is only used when the ficha's day id equals agora.
        if (limite.dia() && ficha.dia.id.equals(agora) && ficha.dia.oficina.getOrDefault(id, 0) >= limite.qtd) {
            return Compra.erro(ERRO_TETO_DIA);
        }
        // Requirements are checked last, so a cap error wins over a requirement chip.
        Compra negada = requisitos(ficha, it, contexto);
        if (negada != null) {
            return negada;
        }
        // With 2 sold and opsN at 5, n is 6; with 3 sold and opsN at 1, n is 4.
        String op = IdsOp.oficina(base, id, proximoN(ficha, id, vendidas));
        String opEntrega = IdsOp.entregaDe(op);
        String entregaRef = it.entrega.ref;
        if ("caixa_divergente".equals(it.entrega.tipo)) {
            // A caixa tem numeração própria; a lendária só vale uma vez por semana.
            opEntrega = IdsOp.caixa(base, proximoN(ficha, Oficina.CAIXA, ficha.semana.caixas));
            // "-" marks a box without the legendary roll; in PagadorJava.caixa it is sent as an
            // empty ref.
            entregaRef = ficha.semana.caixaLendariaUsada ? "-" : "lendaria";
        }
        return new Compra("", Tipo.ITEM, id, op, opEntrega, it.preco, it.entrega.tipo, entregaRef,
                Math.max(1, it.entrega.qtd), "", 0);
    }

    /** Devolve a PRIMEIRA falha entre os requisitos do item, ou null se todos forem atendidos. */
    static Compra requisitos(Ficha ficha, RealidadesConfig.Item item, Contexto contexto) {
        // A null list counts as empty, and failures are reported in list order.
        for (RealidadesConfig.Requisito r : item.requisitos == null ? List.<RealidadesConfig.Requisito>of() : item.requisitos) {
            Compra negada = requisito(ficha, r, contexto);
            if (negada != null) {
                return negada;
            }
        }
        return null;
    }

    /** null = atendido. */
    static Compra requisito(Ficha f, RealidadesConfig.Requisito r, Contexto contexto) {
        // Null tipo or id become empty, so an unknown or missing tipo falls to ERRO_REQ_INVALIDO.
        String tipo = r.tipo == null ? "" : r.tipo;
        String id = r.id == null ? "" : r.id;
        String nome = r.nome();
        String n = Integer.toString(r.n);
        return switch (tipo) {
            case "final" -> id.isBlank()
                    ? Compra.erro(ERRO_REQ_INVALIDO)
                    : f.finais(id) > 0
                            ? null
                            : Compra.erro(PRE_REQ + "final", rotulo(r, "realidades.rota." + id));
            // Counts routes that have any final; the chip argument is the required n.
            case "finais" -> f.rotasComFinal() >= r.n
                    ? null
                    : Compra.erro(PRE_REQ + "finais", n);
            case "lab" -> f.lab.nivel >= r.n ? null : Compra.erro(PRE_REQ + "lab", n);
            // The label falls back to a lore translation key when the requirement has no name.
            case "realidade" -> id.isBlank()
                    ? Compra.erro(ERRO_REQ_INVALIDO)
                    : f.primeiras.contains(id)
                            ? null
                            : Compra.erro(PRE_REQ + "realidade", rotulo(r, "realidades.lore.realidade." + id + ".titulo"));
            case "saga", "missao", "divino" -> {
                // "divino" não precisa de id; os demais sim.
                if (!tipo.equals("divino") && id.isBlank()) {
                    yield Compra.erro(ERRO_REQ_INVALIDO);
                }
                // A missing context yields null here, which becomes the no-answer chip rather than
                // a failure.
                Boolean feito = contexto == null ? null : contexto.fato(tipo, id, Math.max(0, r.n));
                if (feito == null) {
                    yield Compra.erro(ERRO_REQ_SEM_RESPOSTA);
                }
                if (feito) {
                    yield null;
                }
                yield switch (tipo) {
                    // With n above 0 the chip names both the saga and the mission count.
                    case "saga" -> r.n > 0
                            ? Compra.erro(PRE_REQ + "saga_missao", nome, n)
                            : Compra.erro(PRE_REQ + "saga", nome);
                    case "missao" -> Compra.erro(PRE_REQ + "missao", nome);
                    default -> Compra.erro(PRE_REQ + "divino");
                };
            }
            case "prestigio", "rift", "maestria" -> {
                // -1 stands for no answer. If numero("rift") returns 3 and n is 5, the chip is
                // PRE_REQ + "rift" with argument "5".
                int valor = contexto == null ? -1 : contexto.numero(tipo);
                if (valor < 0) {
                    yield Compra.erro(ERRO_REQ_SEM_RESPOSTA);
                }
                yield valor >= r.n ? null : Compra.erro(PRE_REQ + tipo, n);
            }
            default -> Compra.erro(ERRO_REQ_INVALIDO);
        };
    }

    /** Nome do requisito quando ele traz um; senão a chave de tradução dada. */
    static String rotulo(RealidadesConfig.Requisito r, String chaveLore) {
        return r.nome != null && !r.nome.isBlank() ? r.nome : chaveLore;
    }

    /** Próximo n da op: maior n reservado + 1, e nunca menos que {@code piso} + 1. */
    static int proximoN(Ficha ficha, String prefixoOp, int piso) {
        // piso 2 with no entry gives 3; piso 0 with an entry of 4 gives 5.
        return Math.max(piso, ficha.opsN.getOrDefault(prefixoOp, 0)) + 1;
    }

    static boolean emAlgumaVitrine(String id) {
        // A null rotation list or a null week counts as not listed.
        List<List<String>> vitrine = RealidadesConfig.rotacao().vitrine;
        if (vitrine == null) {
            return false;
        }
        for (List<String> semana : vitrine) {
            if (semana != null && semana.contains(id)) {
                return true;
            }
        }
        return false;
    }

    // ==================== aplicação ====================

    /**
     * Aplica a compra na ficha e, para VISUAL e ITEM, enfileira a entrega. {@code now} vira
     * {@code criada}; o estorno usa "vestigios:" + preço.
     */
    public static void aplicar(Ficha ficha, Compra compra, long now) {
        // Expects the same Ficha state that validar saw, so that each proximoN here repeats the
        // value validar put into the op.
        switch (compra.tipo()) {
            // Writes the upgrade level directly; no delivery is queued.
            case MELHORIA -> ficha.lab.mk.put(compra.prototipo(), compra.mk());
            case VISUAL -> {
                // Reserves the n used in the visual's op, with the same floor of 0 as validar.
                ficha.opsN.put(compra.id(), proximoN(ficha, compra.id(), 0));
                ficha.visuais.add(compra.id());
                Ficha.Entrega l = entrega(ficha, compra, now);
                l.visual = compra.id();
            }
            case ITEM -> {
                // Reserva o próximo n sobre o total vendido na semana.
                ficha.opsN.put(
                        compra.id(),
                        proximoN(ficha, compra.id(), ficha.semana.oficina.getOrDefault(compra.id(), 0)));
                if ("caixa_divergente".equals(compra.entregaTipo())) {
                    // Reserves the box number before caixas++, again matching the floor validar
                    // used.
                    ficha.opsN.put(Oficina.CAIXA, proximoN(ficha, Oficina.CAIXA, ficha.semana.caixas));
                }
                ficha.semana.oficina.merge(compra.id(), 1, Integer::sum);
                // The daily counter only moves when the ficha has a day set.
                if (!ficha.dia.id.isEmpty()) {
                    ficha.dia.oficina.merge(compra.id(), 1, Integer::sum);
                }
                if ("caixa_divergente".equals(compra.entregaTipo())) {
                    ficha.semana.caixas++;
                    if ("lendaria".equals(compra.entregaRef())) {
                        // After this, later boxes in the same week get the "-" ref from validar.
                        ficha.semana.caixaLendariaUsada = true;
                    }
                }
                entrega(ficha, compra, now);
            }
            default -> {
                // nada a gravar
            }
        }
    }

    /**
     * Tags the delivery with a refund of "vestigios:" plus the price, and links it to the charge
     * op through opCobranca. If novaEntrega rejects it, the counters and reservations made in
     * aplicar are kept and only a warning is logged.
     */
    private static Ficha.Entrega entrega(Ficha ficha, Compra compra, long now) {
        var l = new Ficha.Entrega(compra.opEntrega(), compra.entregaTipo(), compra.entregaRef(), compra.qtd(), now);
        l.estorno = "vestigios:" + compra.preco();
        l.opCobranca = compra.op();
        if (!ficha.novaEntrega(l)) {
            // Compra gravada sem entrega na fila: só avisa no log.
            RealidadesLog.aviso("oficina: entrega {} de {} não entrou na fila (repetida ou fila cheia)", compra.opEntrega(), ficha.nome);
        }
        return l;
    }
}
