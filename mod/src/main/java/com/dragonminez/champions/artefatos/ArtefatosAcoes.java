package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Ações sobre a conta de artefatos do jogador. As ações do jogador recebem o mundo por
 * {@link Ctx}; {@link #executar} despacha pelo código da ação e uma ação desconhecida vira erro.
 */
public final class ArtefatosAcoes {

    private static final Logger LOG = LogUtils.getLogger();

    static Random rng = new Random();

    /** Modo de rerrolar que usa um Estabilizador e abre uma escolha entre antes e depois. */
    public static final String ESTAB = "estab";
    /** Respostas da escolha aberta pelo Estabilizador. */
    public static final String ESTAB_ANTIGA = "estab:antiga";
    public static final String ESTAB_NOVA = "estab:nova";

    private ArtefatosAcoes() {}

    /** O que as ações precisam do jogador e do servidor. */
    public interface Ctx {
        UUID id();

        /** Nome de exibição, usado nos logs. */
        String nome();

        boolean emCombate();

        /** Cobra as moedas com o op; 0 = cobrou, senão o código de erro. */
        byte cobrar(Map<String, Long> moedas, String acao, String alvo, String op);

        /** Devolve o que foi cobrado com o mesmo op. */
        void reembolsar(Map<String, Long> moedas, String acao, String alvo, String op);

        /** Saldos atuais da economia; null por padrão. */
        default Map<String, Long> saldos() {
            return null;
        }

        ArtefatosRegistro registro();

        int inventarioTamanho();

        /** Peça no slot do inventário; null se não houver. */
        PecaArtefato inventario(int slot);

        /** Tira o item do slot do inventário. */
        void tirarInventario(int slot);

        /** Entrega a peça no inventário; false se não coube. */
        boolean darItem(PecaArtefato peca);

        /** Persiste a conta. */
        void gravar(ArtefatosConta conta);

        /** Reaplica os stats das peças equipadas. */
        void aplicar(ArtefatosConta conta);

        /** Registra um evento da ação. */
        void evento(String tipo, String de, String para, String acao);
    }

    /** Resultado de uma ação: código (0 = ok), ação e peça. */
    public record Res(byte codigo, byte acao, String peca) {
        public boolean ok() {
            return codigo == 0;
        }
    }

    static Res res(byte codigo, byte acao, String alvo) {
        return new Res(codigo, acao, alvo);
    }

    /**
     * Sela uma ação: sobe a revisão, registra o op e grava. {@code reaplicarStats} reaplica os
     * stats; se falhar, só loga.
     */
    static void concluir(Ctx ctx, ArtefatosConta conta, String acao, String alvo, boolean reaplicarStats) {
        // Revision and op log are updated before gravar, so the saved account already carries
        // them.
        conta.revisao++;
        conta.op(UUID.randomUUID().toString(), acao, alvo, "ok");
        ctx.gravar(conta);
        // Stats are reapplied only after the account is persisted. A failure is logged and not
        // rethrown, so the action still counts as done.
        if (reaplicarStats) {
            try {
                ctx.aplicar(conta);
            } catch (RuntimeException e) {
                LOG.error("[Artefatos] stats de {} n\u00e3o reaplicaram depois de '{}' "
                        + "(a confer\u00eancia de 2 s tenta de novo)", ctx.nome(), acao, e);
            }
        }
    }

    // --- ações simples ---

    /** Equipar uma peça da bolsa; a que estava no slot volta para a bolsa. */
    public static Res equipar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                              String alvo, Set<String> tocados) {
        byte acao = 1;
        int i = conta.indiceNaBolsa(alvo);
        if (i < 0) {
            // Já equipada ou inexistente.
            return res(conta.contem(alvo) ? (byte) 1 : (byte) 2, acao, alvo);
        }
        PecaArtefato peca = conta.bolsa.get(i);
        // Tipo, conjunto ou raridade que sumiram da config deixam a peça na bolsa.
        if (values.slot(peca.tipo) == null) {
            return res((byte) 3, acao, alvo);
        }
        ArtefatosConfig.Conjunto conjunto = values.conjunto(peca.conjunto);
        if (conjunto == null || !conjunto.ativo || values.raridade(peca.raridade) == null) {
            return res((byte) 13, acao, alvo);
        }
        if (values.limites.bloquearEmCombate && ctx.emCombate()) {
            return res((byte) 12, acao, alvo);
        }
        // One piece leaves the bag and at most one enters, so no capacity check is needed.
        PecaArtefato estavaNoSlot = conta.slots.get(peca.tipo);
        conta.bolsa.remove(i);
        conta.slots.put(peca.tipo, peca);
        if (estavaNoSlot != null) conta.bolsa.add(estavaNoSlot);
        if (estavaNoSlot != null) tocados.add(estavaNoSlot.id);
        tocados.add(peca.id);
        concluir(ctx, conta, "equipar", alvo, true);
        ctx.evento(peca.tipo, estavaNoSlot != null ? estavaNoSlot.id : "", peca.id, "equipar");
        return res((byte) 0, acao, alvo);
    }

    /** Desequipar para a bolsa; recusa com a bolsa no máximo (capacidade + excedente). */
    public static Res desequipar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                                 String alvo, Set<String> tocados) {
        byte acao = 2;
        String usada = conta.onde(alvo);
        if (usada == null) return res((byte) 2, acao, alvo);
        if (usada.isEmpty()) return res((byte) 1, acao, alvo); // já está na bolsa
        if (values.limites.bloquearEmCombate && ctx.emCombate()) {
            return res((byte) 12, acao, alvo);
        }
        // Limit is capacity plus the excess margin. With 50 + 10, a bag already holding 60
        // refuses.
        if (conta.bolsa.size() >= values.limites.bolsaCapacidade + values.limites.bolsaExcedente) {
            return res((byte) 9, acao, alvo);
        }
        PecaArtefato peca = conta.slots.remove(usada);
        conta.bolsa.add(peca);
        tocados.add(peca.id);
        concluir(ctx, conta, "desequipar", alvo, true);
        ctx.evento(usada, peca.id, "", "desequipar");
        return res((byte) 0, acao, alvo);
    }

    /**
     * Evoluir até N níveis (no máximo 10 por vez e até o nível máximo), parando onde faltarem
     * fragmentos ou saldo. {@code semCusto} não cobra nada.
     */
    public static Res evoluir(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                              String alvo, String niveisTxt, Set<String> tocados, boolean semCusto) {
        byte acao = 3;
        PecaArtefato peca = conta.achar(alvo);
        if (peca == null) return res((byte) 2, acao, alvo);
        int nivelMax = ArtefatosRegras.nivelMax(values, peca);
        // A non-positive maximum is treated as a config error (13).
        if (nivelMax <= 0) return res((byte) 13, acao, alvo);
        if (peca.nivel >= nivelMax) return res((byte) 4, acao, alvo);

        int niveis;
        try {
            // Null or empty means one level. The text is trimmed, and anything unparsable is code
            // 1.
            niveis = niveisTxt == null || niveisTxt.isEmpty() ? 1 : Integer.parseInt(niveisTxt.trim());
        } catch (NumberFormatException e) {
            return res((byte) 1, acao, alvo);
        }
        // Requested levels are clamped to 1..10 and to what is left. Example: level 7 of 20 asking
        // 50 gives min(50, 13) = 13, then 10. Asking 0 or less gives 1.
        ArtefatosRegras.Plano plano = ArtefatosRegras.planoEvoluir(values, peca,
                Math.max(1, Math.min(10,
                        Math.min(niveis, nivelMax - peca.nivel))),
                semCusto ? Long.MAX_VALUE : conta.fragmentos,
                semCusto ? null : ctx.saldos());
        // The plan may cover fewer levels than asked; only zero is an error. parouPor null or
        // "fragmentos" gives 6, any other reason gives 7.
        if (plano.niveis() == 0) {
            // Parou por algo que não são fragmentos: falta de saldo na economia.
            boolean faltouSaldo = plano.parouPor() != null
                    && !"fragmentos".equals(plano.parouPor());
            return res(faltouSaldo ? (byte) 7 : (byte) 6,
                    acao, alvo);
        }
        PecaArtefato depois = peca.comNivel(peca.nivel + plano.niveis());
        return transacao(ctx, conta, acao, "evoluir", peca, depois,
                semCusto ? 0L : plano.fragmentos(), semCusto ? Map.of() : plano.externos(), tocados);
    }

    /**
     * Revelar uma secundária oculta. Fecha a escolha pendente do Estabilizador se ela for
     * desta peça.
     */
    public static Res revelar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                              String alvo, Set<String> tocados, boolean semCusto) {
        byte acao = 4;
        PecaArtefato p = conta.achar(alvo);
        if (p == null) return res((byte) 2, acao, alvo);
        if (values.raridade(p.raridade) == null) return res((byte) 13, acao, alvo);
        // semCusto also skips the check that a hidden secondary is left.
        if (!semCusto && ArtefatosRegras.revelacoesDisponiveis(values, p) < 1) {
            return res((byte) 5, acao, alvo); // nada a revelar
        }

        List<ArtefatosRegras.Custo> custos = ArtefatosRegras.custos(values, p, "revelar");
        long frag = ArtefatosRegras.quantia(custos, "fragmentos");
        if (!semCusto && frag > conta.fragmentos) return res((byte) 6, acao, alvo);
        Map<String, Long> ext = soma(ArtefatosRegras.externos(custos));
        if (!semCusto && semSaldo(ctx, ext)) return res((byte) 7, acao, alvo);

        return transacao(ctx, conta, acao, "revelar", p, ArtefatosRegras.revelar(values, rng, p),
                semCusto ? 0L : frag, semCusto ? Map.of() : ext, tocados, fimDaEscolha(conta, alvo));
    }

    /** Rerrolar as secundárias. */
    public static Res rerrolar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                               String alvo, Set<String> tocados) {
        return rerrolar(ctx, values, conta, alvo, "", tocados);
    }

    /**
     * Rerrolar as secundárias. Com {@link #ESTAB} gasta um Estabilizador e guarda na conta a
     * escolha entre antes e depois; {@link #ESTAB_ANTIGA}/{@link #ESTAB_NOVA} respondem essa escolha.
     */
    public static Res rerrolar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                               String alvo, String modoOuEscolha, Set<String> tocados) {
        // Null and blank both mean a plain rerroll. The two answers are routed before any cost
        // check, since answering costs nothing.
        String m = modoOuEscolha == null ? "" : modoOuEscolha.trim();
        if (ESTAB_ANTIGA.equals(m) || ESTAB_NOVA.equals(m)) {
            return escolher(ctx, conta, alvo, ESTAB_ANTIGA.equals(m), tocados);
        }
        boolean estab = ESTAB.equals(m);
        byte acao = 5;
        if (!m.isEmpty() && !estab) return res((byte) 1, acao, alvo);
        PecaArtefato p = conta.achar(alvo);
        if (p == null) return res((byte) 2, acao, alvo);
        if (values.raridade(p.raridade) == null) return res((byte) 13, acao, alvo);
        if (p.secundarias.isEmpty()) return res((byte) 5, acao, alvo);
        // Bad mode, no Estabilizador and another open choice all share code 1.
        if (estab && conta.estabilizadores < 1) return res((byte) 1, acao, alvo);
        // Só uma escolha pendente por vez.
        if (estab && escolhaPendenteEmOutra(conta, alvo)) {
            return res((byte) 1, acao, alvo);
        }

        List<ArtefatosRegras.Custo> custos = ArtefatosRegras.custos(values, p, "rerrolar");
        long frag = ArtefatosRegras.quantia(custos, "fragmentos");
        if (frag > conta.fragmentos) return res((byte) 6, acao, alvo);
        Map<String, Long> ext = soma(ArtefatosRegras.externos(custos));
        if (semSaldo(ctx, ext)) return res((byte) 7, acao, alvo);

        PecaArtefato novo = ArtefatosRegras.rerrolar(values, rng, p);
        // A plain rerroll replaces the secondaries, so a pending choice for this piece could no
        // longer match "depois". It is closed in the same transaction and restored if the
        // transaction fails.
        if (!estab) return transacao(ctx, conta, acao, "rerrolar", p, novo, frag, ext, tocados,
                fimDaEscolha(conta, alvo)); // fecha a escolha pendente só se for desta peça
        // Estabilizador: a peça nova entra já, e a escolha guarda antes e depois.
        int estabilizadores = conta.estabilizadores;
        CompoundTag escolhaAnterior = conta.escolha;
        CompoundTag esc = new CompoundTag();
        // The choice keeps the piece id plus full saves of before and after. escolher and
        // escolhaPendenteEmOutra compare the live secondaries to "depois" to tell whether it is
        // still valid.
        esc.m_128359_("peca", p.id);
        esc.m_128365_("antes", p.salvar());
        esc.m_128365_("depois", novo.salvar());
        return transacao(ctx, conta, acao, "rerrolar+estab", p, novo, frag, ext, tocados, new Junto(
                () -> { conta.estabilizadores = estabilizadores - 1; conta.escolha = esc; },
                () -> { conta.estabilizadores = estabilizadores; conta.escolha = escolhaAnterior; }));
    }

    /**
     * Responde a escolha do Estabilizador. {@code antiga} volta as secundárias de antes; a nova
     * já está na peça. Se a peça mudou desde a escolha, a escolha vence sem efeito.
     */
    public static Res escolher(Ctx ctx, ArtefatosConta conta, String alvo, boolean antiga, Set<String> tocados) {
        byte acao = 5;
        CompoundTag esc = conta.escolha;
        if (esc == null || alvo == null || !alvo.equals(esc.m_128461_("peca"))) {
            return res((byte) 1, acao, alvo);
        }
        PecaArtefato atual = conta.achar(alvo);
        PecaArtefato antes = PecaArtefato.de(esc.m_128469_("antes"));
        PecaArtefato depois = PecaArtefato.de(esc.m_128469_("depois"));
        // Vencida: a peça sumiu ou suas secundárias já não são as do "depois".
        boolean vencida = atual == null || antes == null || depois == null
                || !atual.secundarias.equals(depois.secundarias);

        // Stale and "nova" both just drop the choice, since the new secondaries are already on the
        // piece. Stale returns 2 if the piece is gone and 1 otherwise, and no stats are reapplied.
        if (vencida || !antiga) {
            conta.escolha = null;
            concluir(ctx, conta, vencida ? "estab:vencida" : "estab:nova", alvo, false);
            return res(vencida ? (atual == null ? (byte) 2 : (byte) 1) : (byte) 0, acao, alvo);
        }

        // Only the secondaries come from the snapshot; the current reveal count is kept.
        conta.substituir(atual.comSecundarias(antes.secundarias, atual.revelacoes));
        conta.escolha = null;
        // Reaplica stats só se a peça estiver equipada.
        concluir(ctx, conta, "estab:antiga", alvo, !conta.onde(alvo).isEmpty());
        tocados.add(alvo);
        return res((byte) 0, acao, alvo);
    }

    /** Há uma escolha ainda válida aberta em outra peça? */
    static boolean escolhaPendenteEmOutra(ArtefatosConta conta, String alvoNovo) {
        CompoundTag esc = conta.escolha;
        // No choice, or one for the same piece, never blocks.
        if (esc == null || esc.m_128461_("peca").equals(alvoNovo)) return false;
        PecaArtefato atual = conta.achar(esc.m_128461_("peca"));
        PecaArtefato depois = PecaArtefato.de(esc.m_128469_("depois"));
        // Same validity test as escolher: the choice counts only while the piece still carries the
        // "depois" secondaries.
        return atual != null && depois != null && atual.secundarias.equals(depois.secundarias);
    }

    /** Passos extras de uma transação e como desfazê-los se ela falhar. */
    record Junto(Runnable fazer, Runnable desfazer) {}

    /** Par fazer/desfazer que fecha a escolha pendente, só se for a do {@code alvo}; senão null. */
    static Junto fimDaEscolha(ArtefatosConta conta, String alvo) {
        CompoundTag esc = conta.escolha;
        // Null tells transacao there are no extra steps.
        if (esc == null || alvo == null || !alvo.equals(esc.m_128461_("peca"))) return null;
        return new Junto(() -> conta.escolha = null, () -> conta.escolha = esc);
    }

    /** Falta saldo na economia para os custos externos? */
    private static boolean semSaldo(Ctx ctx, Map<String, Long> ext) {
        // With no external costs the balances are never queried.
        return !ext.isEmpty() && ArtefatosRegras.falta(ctx.saldos(), ext) != null;
    }

    /** Agrega por moeda mantendo a ordem de aparição. */
    static Map<String, Long> soma(List<ArtefatosRegras.Custo> custos) {
        Map<String, Long> out = new LinkedHashMap<>();
        // Repeated currencies are merged in first-seen order. Example: [A 5, B 3, A 2] gives {A=7,
        // B=3}.
        for (ArtefatosRegras.Custo c : custos) out.merge(c.moeda(), c.quantia(), Long::sum);
        return out;
    }

    /** Troca {@code de} por {@code para}, sem passos extras. */
    static Res transacao(Ctx ctx, ArtefatosConta conta, byte acao, String nome,
                         PecaArtefato de, PecaArtefato para, long frag, Map<String, Long> ext,
                         Set<String> tocados) {
        return transacao(ctx, conta, acao, nome, de, para, frag, ext, tocados, null);
    }

    /**
     * Cobra a economia e depois troca {@code de} por {@code para}, desconta os fragmentos e roda
     * o {@code junto}. Se algo falhar depois da cobrança, desfaz tudo e reembolsa.
     */
    static Res transacao(Ctx ctx, ArtefatosConta conta, byte acao, String nome,
                         PecaArtefato de, PecaArtefato para, long frag, Map<String, Long> ext,
                         Set<String> tocados, Junto junto) {
        // The op id is shared by cobrar and reembolsar, so a refund matches exactly this charge.
        String opId = UUID.randomUUID().toString();
        // Checked again before the charge, so a fragment shortfall returns 6 without touching the
        // economy.
        if (frag > conta.fragmentos) return res((byte) 6, acao, de.id);
        byte erroCobrar = ctx.cobrar(ext, nome, de.id, opId);
        if (erroCobrar != 0) return res(erroCobrar, acao, de.id);
        // Snapshot taken only after the charge succeeds. The catch restores these exact values,
        // because the subtraction changes fragmentos and concluir bumps revisao.
        long antesFrag = conta.fragmentos;
        int antesRev = conta.revisao;
        try {
            // A false return means the piece id is no longer in the account. Throwing sends it
            // through the refund path instead of keeping a charge with no change.
            if (!conta.substituir(para)) {
                throw new IllegalStateException("a pe\u00e7a sumiu da conta durante a a\u00e7\u00e3o");
            }
            conta.fragmentos -= frag;
            if (conta.fragmentos < 0) throw new IllegalStateException("fragmentos negativos");
            // Extra steps run after the piece and fragments changed but before concluir, so a
            // failure in them or in gravar is still undone below.
            if (junto != null) junto.fazer().run();
            // Reaplica stats só se a peça estiver equipada.
            boolean equipada = !conta.onde(para.id).isEmpty();
            concluir(ctx, conta, nome, de.id, equipada);
            tocados.add(para.id);
            return res((byte) 0, acao, de.id);
        } catch (RuntimeException e) {
            LOG.error("[Artefatos] {} de {} falhou depois da cobran\u00e7a (op {}): reembolsando {}",
                    nome, ctx.nome(), opId, ext, e);
            // Rollback restores the piece, fragments, revision and extra steps, then refunds with
            // the same op. The result is code 16.
            conta.substituir(de);
            conta.fragmentos = antesFrag;
            conta.revisao = antesRev;
            if (junto != null) junto.desfazer().run();
            ctx.reembolsar(ext, nome, de.id, opId);
            return res((byte) 16, acao, de.id);
        }
    }

    // --- desmontar / travar ---

    /**
     * Desmonta as peças da bolsa listadas por vírgula (até 64), somando os fragmentos num só
     * commit. Equipadas, travadas e inexistentes ficam de fora; o código da primeira recusada
     * volta se nenhuma sair.
     */
    public static Res desmontar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                                String alvo, Set<String> tocados) {
        byte acao = 6;
        List<String> ids = new ArrayList<>();
        // A null list splits as empty. Blanks and repeats are dropped, and ids past the 64th are
        // ignored without error.
        for (String s : (alvo == null ? "" : alvo).split(",")) {
            s = s.trim();
            if (!s.isEmpty() && !ids.contains(s) && ids.size() < 64) ids.add(s);
        }
        if (ids.isEmpty()) return res((byte) 1, acao, "");
        int primeiroSkip = 0;
        long fragTotal = 0;
        List<PecaArtefato> alvos = new ArrayList<>();
        for (String id : ids) {
            String usada = conta.onde(id);
            // onde: null means missing (2), "" means in the bag, anything else means equipped
            // (18). Locked bag pieces give 11.
            int skip = usada == null ? 2
                    : usada.isEmpty() ? 0 : 18;
            PecaArtefato p = skip != 0 ? null : conta.achar(id);
            if (p != null && p.trava) skip = 11;
            if (skip != 0) {
                // Only the first refusal code is kept, and it is returned only when nothing was
                // taken apart.
                if (primeiroSkip == 0) primeiroSkip = skip;
                continue;
            }
            alvos.add(p);
            // Fragments are summed before anything is removed, so removal and credit commit
            // together in one concluir.
            fragTotal += ArtefatosRegras.fragmentosAoDesmontar(values, p);
        }
        if (alvos.isEmpty()) return res((byte) primeiroSkip, acao, ids.get(0));
        for (PecaArtefato p : alvos) {
            // The index is looked up again per piece because each removal shifts the list.
            conta.bolsa.remove(conta.indiceNaBolsa(p.id));
            tocados.add(p.id);
        }
        conta.fragmentos += fragTotal;
        concluir(ctx, conta, "desmontar", alvos.size() + " pe\u00e7a(s)", false);
        for (PecaArtefato p : alvos) {
            // Registry marks are written only after the account is persisted.
            ctx.registro().marcar(p.id, (byte) 2, ctx.id());
        }
        // A partial success still returns 0, with the first removed id.
        return res((byte) 0, acao, alvos.get(0).id);
    }

    /** Trava/destrava. Peça travada não desmonta. */
    public static Res bloquear(Ctx ctx, ArtefatosConta conta, String alvo, boolean travar, Set<String> tocados) {
        byte acao = 7;
        PecaArtefato p = conta.achar(alvo);
        if (p == null) return res((byte) 2, acao, alvo);
        // No change: success without a commit or a revision bump.
        if (p.trava == travar) return res((byte) 0, acao, alvo); // já está assim
        conta.substituir(p.comTrava(travar));
        tocados.add(alvo);
        concluir(ctx, conta, travar ? "travar" : "destravar", alvo, false);
        return res((byte) 0, acao, alvo);
    }

    /**
     * Deposita do inventário para a bolsa: {@code indice} é um slot ou {@code "*"} para todos.
     * Duplicatas recusadas pelo registro vão para a quarentena da conta; a bolsa cheia para o
     * depósito.
     */
    public static Res depositar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                                String indice, Set<String> tocados) {
        byte acao = 8;
        List<Integer> slots = new ArrayList<>();
        // "*" walks every inventory slot; any other text must be a slot number.
        boolean batch = "*".equals(indice);
        if (batch) {
            for (int i = 0; i < ctx.inventarioTamanho(); i++) slots.add(i);
        } else {
            try {
                slots.add(Integer.parseInt(indice == null ? "" : indice.trim()));
            } catch (NumberFormatException e) {
                return res((byte) 1, acao, "");
            }
        }

        int primeiroSkip = 0;
        int depositadas = 0;
        boolean comDuplicata = false;
        String ultima = "";
        for (int slot : slots) {
            // Only a single given slot can be out of range (code 1).
            if (slot < 0 || slot >= ctx.inventarioTamanho()) {
                return res((byte) 1, acao, "");
            }
            PecaArtefato p = ctx.inventario(slot);
            if (p == null) {
                // Empty slots are skipped silently in batch mode; a single empty slot is code 2.
                if (!batch) primeiroSkip = 2;
                continue;
            }
            // A refused piece leaves the inventory either way and goes to quarantine as its full
            // save plus reason and time in ms.
            if (!ctx.registro().podeDepositar(p.id, ctx.id(), conta.contem(p.id))) {
                ArtefatosRegistro.Entrada prova = ctx.registro().entrada(p.id);
                LOG.warn("[Artefatos] DUPLICATA: {} tentou depositar {} (registro: {}); o item foi para a quarentena da conta",
                        ctx.nome(), p, prova == null ? "sem entrada" : prova);
                CompoundTag q = p.salvar();
                q.m_128359_("motivo", "duplicata");
                q.m_128356_("quando", System.currentTimeMillis());
                conta.quarentena.add(q);
                ctx.tirarInventario(slot);
                comDuplicata = true;
                if (primeiroSkip == 0) primeiroSkip = 14;
                continue;
            }
            // Deposits stop at bolsaCapacidade alone. The bolsaExcedente margin used by desequipar
            // and entregarNaBolsa does not apply here.
            if (conta.bolsa.size() < values.limites.bolsaCapacidade) {
                ctx.tirarInventario(slot);
                conta.bolsa.add(p);
                tocados.add(p.id);
                ctx.registro().marcar(p.id, (byte) 0, ctx.id());
                depositadas++;
                ultima = p.id;
                continue;
            }
            if (primeiroSkip == 0) primeiroSkip = 9;
            // Stops at the first piece that does not fit; later slots are left as they are.
            break; // bolsa cheia
        }
        // A quarantine alone still changes the account, so it is committed even with nothing
        // deposited.
        if (depositadas == 0 && !comDuplicata) {
            return res(primeiroSkip == 0 ? (byte) 2 : (byte) primeiroSkip, acao, "");
        }
        concluir(ctx, conta, "depositar", depositadas + " pe\u00e7a(s)"
                + (comDuplicata ? " + duplicata em quarentena" : ""), false);
        // 0 when anything was deposited; with only duplicates it is 14. ultima is the last
        // deposited id or "".
        return res(depositadas > 0 ? (byte) 0 : (byte) primeiroSkip, acao, ultima);
    }

    /** Tira uma peça da bolsa para o inventário; sem vaga, ela fica na bolsa. */
    public static Res retirar(Ctx ctx, ArtefatosConta conta, String alvo, Set<String> tocados) {
        byte acao = 9;
        int i = conta.indiceNaBolsa(alvo);
        // 18 means the account holds the piece outside the bag, that is, equipped.
        if (i < 0) return res(conta.contem(alvo) ? (byte) 18 : (byte) 2,
                acao, alvo);
        PecaArtefato p = conta.bolsa.get(i);
        // The item is handed out first. The bag loses the piece only after darItem succeeds, so a
        // full inventory changes nothing (10).
        if (!ctx.darItem(p)) return res((byte) 10, acao, alvo);
        conta.bolsa.remove(i);
        concluir(ctx, conta, "retirar", alvo, false);
        ctx.registro().marcar(p.id, (byte) 1, ctx.id());
        tocados.add(alvo);
        return res((byte) 0, acao, alvo);
    }

    /** Define a preferência {@code conjunto:tipo} (o tipo é opcional); vazio limpa. */
    public static Res preferencia(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta, String par) {
        byte acao = 10;
        // Clearing also commits, even if nothing was set.
        if (par == null || par.isEmpty()) {
            conta.prefConjunto = "";
            conta.prefTipo = "";
        } else {
            // Split at the first colon only: "a:b:c" gives set "a" and type "b:c".
            String[] par2 = par.split(":", 2);
            String tipo = par2.length > 1 ? par2[1].trim() : "";
            String cj = ArtefatosIds.id(par2[0].trim()), tp = tipo.isEmpty() ? "" : ArtefatosIds.id(tipo);
            ArtefatosConfig.Conjunto c = values.conjunto(cj);
            if (c == null || !c.ativo || c.pecas.isEmpty()
                    || tp == null || (!tp.isEmpty() && !c.pecas.contains(tp))) {
                return res((byte) 1, acao, "");
            }
            if (!ArtefatosRegras.escolhivel(values, c)) {
                return res((byte) 1, acao, "");
            }
            conta.prefConjunto = cj;
            conta.prefTipo = tp;
        }
        concluir(ctx, conta, "preferencia", par == null ? "" : par, false);
        return res((byte) 0, acao, "");
    }

    /**
     * Entrega uma peça nova direto na bolsa, até capacidade + excedente. False = bolsa no máximo.
     * Um uuid que a conta já tem é erro.
     */
    public static boolean entregarNaBolsa(Ctx ctx, ArtefatosConfig.Values values,
                                          ArtefatosConta conta, PecaArtefato peca, String acao) {
        // A repeated uuid is thrown, not returned. false means only that the bag is at capacity
        // plus excess.
        if (conta.contem(peca.id)) {
            throw new IllegalStateException("uuid repetido " + peca.id);
        }
        if (conta.bolsa.size() >= values.limites.bolsaCapacidade + values.limites.bolsaExcedente) {
            return false;
        }
        conta.bolsa.add(peca);
        concluir(ctx, conta, acao, peca.id, false);
        ctx.registro().marcar(peca.id, (byte) 0, ctx.id());
        return true;
    }

    /** Despacha a ação do protocolo. {@code extra} = níveis, modo, ids, "0"/"1", slot ou par, conforme a ação. */
    public static Res executar(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta,
                               byte acao, String alvo, String extra, Set<String> tocados,
                               Set<String> tocadosItens) {
        // desmontar and retirar report into tocadosItens; the others report into tocados.
        return switch (acao) {
            case 1 -> equipar(ctx, values, conta, alvo, tocados);
            case 2 -> desequipar(ctx, values, conta, alvo, tocados);
            case 3 -> evoluir(ctx, values, conta, alvo,
                    extra, tocados, false);
            case 4 -> revelar(ctx, values, conta, alvo,
                    tocados, false);
            case 5 -> rerrolar(ctx, values, conta, alvo,
                    extra, tocados);
            // Takes the id list from extra when given, else from alvo.
            case 6 -> desmontar(ctx, values, conta,
                    extra != null && !extra.isEmpty() ? extra : alvo, tocadosItens);
            // Only the exact text "0" unlocks; null or anything else locks.
            case 7 -> bloquear(ctx, conta, alvo, !"0".equals(extra), tocados);
            case 8 -> depositar(ctx, values, conta, extra, tocados);
            case 9 -> retirar(ctx, conta, alvo, tocadosItens);
            case 10 -> preferencia(ctx, values, conta, extra);
            default -> res((byte) 1, acao, alvo); // ação desconhecida
        };
    }

    // --- API ---

    /** Op aparado se tiver de 1 a 96 caracteres de [A-Za-z0-9_.:-]; senão null. */
    static String opValido(String op) {
        String limpo = op == null ? "" : op.trim();
        // Example: "  a:42  " gives "a:42". An empty string, or one of 97 characters, gives null.
        return limpo.matches("[A-Za-z0-9_.:-]{1,96}") ? limpo : null;
    }

    /** Soma fragmentos (com teto em Long.MAX_VALUE) uma única vez por op. */
    static boolean fragmentosOp(ArtefatosConta conta, long quantia, String op) {
        if (conta.feito(op)) {
            return false;
        }
        // Saturates instead of overflowing. Holding MAX_VALUE - 5 and adding 10 gives MAX_VALUE.
        conta.fragmentos = quantia > Long.MAX_VALUE - conta.fragmentos ? Long.MAX_VALUE : conta.fragmentos + quantia;
        // Marking the op in the same step makes a repeat of it a no-op that returns false.
        conta.marcarFeito(op, "");
        conta.revisao++;
        conta.op(op, "fragmentos+op", Long.toString(quantia), "ok");
        return true;
    }

    /** Soma Estabilizadores (teto 9999) uma única vez por op. */
    static boolean estabilizadorOp(ArtefatosConta conta, int quantia, String op) {
        if (conta.feito(op)) {
            return false;
        }
        // Added as long so a large quantia cannot wrap an int. Example: 9990 + 20 gives 9999.
        conta.estabilizadores = (int) Math.min(9999L, (long) conta.estabilizadores + quantia);
        conta.marcarFeito(op, "");
        conta.revisao++;
        conta.op(op, "estabilizador+op", Integer.toString(quantia), "ok");
        return true;
    }

    /** Peça sorteada pela Caixa Divergente, ou o erro e se vale esperar para tentar de novo. */
    record Caixa(PecaArtefato peca, String erro, boolean espera) {}

    /** Sorteia uma peça do conjunto "divergente" pela fonte "realidades", com o piso de raridade. */
    static Caixa caixa(ArtefatosConfig.Values values, Random random, String piso) {
        if (values == null || !values.ativo) {
            return new Caixa(null, "artefatos desligados", true);
        }
        ArtefatosConfig.Conjunto conjunto = values.conjunto("divergente");
        if (conjunto == null || !conjunto.ativo || conjunto.pecas == null || conjunto.pecas.isEmpty()) {
            return new Caixa(null, "conjunto divergente ausente ou desligado", true);
        }
        ArtefatosConfig.Fonte fonte = values.fonte("realidades");
        if (fonte == null || !fonte.ativo) {
            return new Caixa(null, "fonte realidades ausente ou desligada", true);
        }
        String raridade = ArtefatosRegras.rolarRaridadeComPiso(values, fonte, random, piso);
        if (raridade == null) {
            return new Caixa(null, "piso '" + piso + "' desconhecido/desligado ou fonte sem raridade", true);
        }
        // Type is drawn uniformly from the set's pieces.
        String tipo = conjunto.pecas.get(random.nextInt(conjunto.pecas.size()));
        PecaArtefato.Origem origem = new PecaArtefato.Origem(fonte.id, fonte.tipo, fonte.detalhes,
                System.currentTimeMillis());
        return new Caixa(ArtefatosRegras.novaPeca(values, random, conjunto.id, tipo, raridade, origem,
                UUID.randomUUID()), "", false);
    }

    /** Marca o op como feito e tenta pôr a peça na bolsa; false = bolsa cheia (vai como item). */
    static boolean caixaNaConta(Ctx ctx, ArtefatosConfig.Values values, ArtefatosConta conta, PecaArtefato peca,
                                String op) {
        // The op is marked with the piece id before delivery, so resultadoDe returns that id on a
        // retry even when the piece went out as an item.
        conta.marcarFeito(op, peca.id);
        if (entregarNaBolsa(ctx, values, conta, peca, "caixa_divergente")) {
            return true;
        }
        // Full bag: this still commits so the op mark is persisted. The caller hands the item out.
        concluir(ctx, conta, "caixa_divergente:item", peca.id, false);
        return false;
    }

    /** Dá fragmentos uma vez por op. False com op inválido, quantia ≤ 0 ou jogador ausente. */
    public static boolean apiDarFragmentosOp(String jogador, long quantia, String op) {
        String opLimpo = opValido(op);
        if (opLimpo == null || quantia <= 0L) {
            ArtefatosServico.ultimoErro = "darFragmentosOp: op inv\u00e1lido ou quantia \u2264 0 (" + op + ", " + quantia + ")";
            return false;
        }
        ServerPlayer player = ArtefatosApiPonte.jogador(jogador);
        // An absent player returns false without setting ultimoErro.
        if (player == null) {
            return false;
        }
        ArtefatosConta conta = ArtefatosConta.ler(player);
        if (!fragmentosOp(conta, quantia, opLimpo)) {
            return true; // op já aplicado
        }
        conta.gravar(player);
        ArtefatosServico.sync(player, conta, false, false, Set.of(), Set.of(), null);
        return true;
    }

    /** Dá Estabilizadores uma vez por op (teto 9999). False com op inválido, quantia ≤ 0 ou jogador ausente. */
    public static boolean apiDarEstabilizador(String jogador, int quantia, String op) {
        String opLimpo = opValido(op);
        if (opLimpo == null || quantia <= 0) {
            ArtefatosServico.ultimoErro = "darEstabilizador: op inv\u00e1lido ou quantia \u2264 0 (" + op + ", " + quantia + ")";
            return false;
        }
        ServerPlayer player = ArtefatosApiPonte.jogador(jogador);
        if (player == null) {
            return false;
        }
        ArtefatosConta conta = ArtefatosConta.ler(player);
        // Count before adding, used only to log what the cap cut off: 9990 + 20 logs 11.
        int antes = conta.estabilizadores;
        if (!estabilizadorOp(conta, quantia, opLimpo)) {
            return true; // op já aplicado
        }
        if ((long) antes + quantia > 9999L) {
            LOG.warn("[Artefatos] {} chegou ao teto de {} Estabilizadores: {} do op {} n\u00e3o couberam",
                    player.m_36316_().getName(), 9999, (long) antes + quantia - 9999L, opLimpo);
        }
        conta.gravar(player);
        ArtefatosServico.sync(player, conta, false, false, Set.of(), Set.of(), null);
        enviarEstabilizador(player);
        return true;
    }

    /** Estabilizadores do jogador; 0 se ausente. */
    public static int apiEstabilizadores(String jogador) {
        ServerPlayer player = ArtefatosApiPonte.jogador(jogador);
        return player == null ? 0 : ArtefatosConta.ler(player).estabilizadores;
    }

    /**
     * Entrega uma Caixa Divergente uma vez por op. Devolve o id da peça, o resultado já gravado
     * para o op, "espera" ou "erro:...".
     */
    public static String apiDarCaixaDivergente(String jogador, String piso, String op) {
        String opLimpo = opValido(op);
        if (opLimpo == null) {
            ArtefatosServico.ultimoErro = "darCaixaDivergente: op inv\u00e1lido (" + op + ")";
            return "erro:op";
        }
        ServerPlayer player = ArtefatosApiPonte.jogador(jogador);
        if (player == null) {
            // An absent player answers "espera" so the caller can try again.
            return "espera";
        }
        ArtefatosConfig.Values values = ArtefatosConfig.get();
        ArtefatosConta conta = ArtefatosConta.ler(player);
        // A result already recorded for this op is returned as is, so a retry never rolls a second
        // piece.
        String anterior = conta.resultadoDe(opLimpo);
        if (anterior != null) {
            return anterior;
        }
        Caixa caixa = caixa(values, rng, piso);
        if (caixa.peca() == null) {
            ArtefatosServico.ultimoErro = "darCaixaDivergente: " + caixa.erro();
            LOG.warn("[Artefatos] Caixa Divergente de {} (op {}) n\u00e3o saiu: {}",
                    player.m_36316_().getName(), opLimpo, caixa.erro());
            // Every failure built by caixa sets espera, so this answers "espera".
            return caixa.espera() ? "espera" : "erro:" + caixa.erro();
        }
        PecaArtefato peca = caixa.peca();
        ArtefatosServico.CtxJogador ctx = new ArtefatosServico.CtxJogador(player, values);
        boolean naBolsa;
        try {
            naBolsa = caixaNaConta(ctx, values, conta, peca, opLimpo);
        } finally {
            // fechar runs even when delivery throws.
            ctx.fechar();
        }
        LOG.info("[Artefatos] Caixa Divergente de {} (op {}, piso '{}'): {}{}",
                player.m_36316_().getName(), opLimpo, piso, peca, naBolsa ? "" : " (bolsa cheia: item)");
        try {
            if (naBolsa) {
                ArtefatosServico.sync(player, conta, false, false, Set.of(peca.id), Set.of(), null, (byte) 100,
                        peca.id);
            } else {
                // Bolsa cheia: vai como item para o inventário, ou cai no chão.
                ItemStack stack = ArtefatoItem.stack(peca);
                // Marked 1, as retirar does for a piece taken out as an item, before it reaches
                // the inventory.
                ArtefatosRegistro.de(player.f_8924_).marcar(peca.id, (byte) 1, player.m_20148_());
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
                ArtefatosServico.sync(player, conta, false, false, Set.of(), Set.of(), null);
            }
        } catch (RuntimeException e) {
            LOG.error("[Artefatos] Caixa Divergente de {} (op {}): entregue, mas o aviso ao cliente falhou",
                    player.m_36316_().getName(), opLimpo, e);
        }
        return peca.id;
    }

    /** Manda ao cliente os Estabilizadores e a escolha pendente. */
    public static void enviarEstabilizador(ServerPlayer player) {
        if (player == null || player.m_9232_()) {
            return;
        }
        // Failures here are logged and never thrown to the caller.
        try {
            ArtefatosConta conta = ArtefatosConta.ler(player);
            NetworkHandler.sendToPlayer(ArtefatosSyncS2C.estabilizador(conta.revisao, conta.estabilizadores,
                    conta.escolha), player);
        } catch (RuntimeException e) {
            LOG.warn("[Artefatos] Estabilizador de {} n\u00e3o foi ao cliente: {}", player.m_36316_().getName(),
                    e.toString());
        }
    }
}
