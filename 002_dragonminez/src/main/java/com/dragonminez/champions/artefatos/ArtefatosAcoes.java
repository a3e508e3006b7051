/*
 * Applies every account-changing artifact action: equip, unequip, level up, reveal, reroll,
 * dismantle, lock, deposit, withdraw and set-preference, with executar choosing one by a byte
 * code. Each action checks the piece, config and player against its rules and returns a Res whose
 * non-zero code names the rejection. On success it changes the ArtefatosConta in memory and calls
 * concluir, which bumps the revision, logs an op, persists through Ctx and reapplies stats when
 * equipment changed. Paid actions go through transacao, which charges external currencies before
 * swapping the piece and rolls back and refunds if anything throws afterwards. The caller's
 * mudaram and sairam sets collect the ids of pieces changed or removed.
 */
package com.dragonminez.champions.artefatos;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * O núcleo das ações de artefato: toda regra que muta a conta vive aqui; o que
 * depende do jogador e do servidor vem pela interface {@link Ctx}.
 */
public final class ArtefatosAcoes {

    /**
     * Used for stat reapplication failures, failures after a charge, and duplicate deposit
     * warnings.
     */
    private static final Logger LOG = LogUtils.getLogger();

    /** O RNG dos sorteios. */
    static Random rng = new Random();

    /**
     * Only static members; the class is never instantiated.
     */
    private ArtefatosAcoes() {}

    /** O que o núcleo pede a quem o chama. */
    public interface Ctx {
        /**
         * The player's id, used as the owner when pieces are checked against or marked in the
         * registry.
         */
        UUID id();

        /** Para mensagens e LOG. */
        String nome();

        /** Usado quando {@code bloquearEmCombate} está ligado. */
        boolean emCombate();

        /** Cobra os custos externos da ação; 0 = sucesso, qualquer outro valor é o código de erro devolvido. */
        byte cobrar(Map<String, Long> moedas, String acao, String alvo, String opId);

        /** Estorna o que foi cobrado quando a ação falha depois da cobrança. */
        void reembolsar(Map<String, Long> moedas, String acao, String alvo, String opId);

        /**
         * Marked with byte 0 when a piece enters the bag, 1 when it is withdrawn and 2 when it is
         * dismantled; depositar also asks it whether a piece may come back.
         */
        ArtefatosRegistro registro();

        /**
         * depositar walks slots 0 to this size minus one for "*" and rejects any single index
         * outside that range.
         */
        int inventarioTamanho();

        /**
         * A null return is read as an empty slot by depositar.
         */
        PecaArtefato inventario(int slot);

        /** Remove a peça do slot do inventário. */
        void tirarInventario(int slot);

        /** Entrega a peça no inventário; {@code false} = sem espaço. */
        boolean darItem(PecaArtefato peca);

        /** Persiste a conta. */
        void gravar(ArtefatosConta conta);

        /** Reaplica os stats da conta no jogador. */
        void aplicar(ArtefatosConta conta);

        /** Gancho chamado ao equipar e desequipar. */
        void evento(String slot, String anterior, String atual, String acao);
    }

    /** O resultado de uma ação: código (0 = ok), a ação e a peça. */
    public record Res(byte codigo, byte acao, String peca) {
        /**
         * Any non-zero code is an error, including codes passed straight through from Ctx.cobrar.
         */
        public boolean ok() {
            return codigo == 0;
        }
    }

    static Res res(byte codigo, byte acao, String peca) {
        return new Res(codigo, acao, peca);
    }

    /**
     * Conclui uma ação JÁ mutada em memória: sobe a revisão, registra a op, grava
     * e, se o equipamento mudou, reaplica os stats.
     */
    static void concluir(Ctx x, ArtefatosConta c, String acao, String peca, boolean equipMudou) {
        // The revision goes up before gravar so the persisted snapshot carries it; transacao
        // restores the old value if a later step throws.
        c.revisao++;
        c.op(UUID.randomUUID().toString(), acao, peca, "ok");
        x.gravar(c);
        // A throw from aplicar is logged and swallowed, so the action still counts as done because
        // the account was already persisted.
        if (equipMudou) {
            try {
                x.aplicar(c);
            } catch (RuntimeException e) {
                LOG.error("[Artefatos] stats de {} não reaplicaram depois de '{}' (a conferência de 2 s tenta de novo)",
                        x.nome(), acao, e);
            }
        }
    }

    /**
     * Codes: 1 if the piece is known but not in the bag (already equipped), 2 if unknown, 3 if its
     * type has no slot, 13 if its set is missing or inactive or its rarity unknown, 12 if combat
     * blocks it. A displaced piece goes back to the bag with no capacity check, since the equipped
     * piece left the bag first and the size stays the same.
     */
    public static Res equipar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String uuid, Set<String> mudaram) {
        byte acao = 1;
        int i = c.indiceNaBolsa(uuid);
        if (i < 0) return res(c.contem(uuid) ? (byte) 1 : (byte) 2, acao, uuid);
        PecaArtefato peca = c.bolsa.get(i);
        if (cfg.slot(peca.tipo) == null) return res((byte) 3, acao, uuid);
        ArtefatosConfig.Conjunto cj = cfg.conjunto(peca.conjunto);
        if (cj == null || !cj.ativo || cfg.raridade(peca.raridade) == null) {
            return res((byte) 13, acao, uuid);
        }
        if (cfg.limites.bloquearEmCombate && x.emCombate()) return res((byte) 12, acao, uuid);
        PecaArtefato antes = c.slots.get(peca.tipo);
        c.bolsa.remove(i);
        c.slots.put(peca.tipo, peca);
        if (antes != null) {
            c.bolsa.add(antes);
            mudaram.add(antes.id);
        }
        mudaram.add(peca.id);
        concluir(x, c, "equipar", uuid, true);
        // Runs after concluir, so the hook sees the saved state; an empty slot is passed as "" for
        // the previous piece.
        x.evento(peca.tipo, antes == null ? "" : antes.id, peca.id, "equipar");
        return res((byte) 0, acao, uuid);
    }

    /**
     * onde returns null for an unknown piece (code 2) and "" for one in the bag (code 1). The bag
     * may grow up to capacity plus excedente: with 100 and 10, a bag of 110 rejects with code 9.
     */
    public static Res desequipar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String uuid, Set<String> mudaram) {
        byte acao = 2;
        String slot = c.onde(uuid);
        if (slot == null) return res((byte) 2, acao, uuid);
        if (slot.isEmpty()) return res((byte) 1, acao, uuid);
        if (cfg.limites.bloquearEmCombate && x.emCombate()) return res((byte) 12, acao, uuid);
        if (c.bolsa.size() >= cfg.limites.bolsaCapacidade + cfg.limites.bolsaExcedente) {
            return res((byte) 9, acao, uuid);
        }
        PecaArtefato peca = c.slots.remove(slot);
        c.bolsa.add(peca);
        mudaram.add(peca.id);
        concluir(x, c, "desequipar", uuid, true);
        x.evento(slot, peca.id, "", "desequipar");
        return res((byte) 0, acao, uuid);
    }

    /**
     * When gratis is true, fragment affordability is not checked and nothing is charged. An
     * unparseable arg returns code 1, and a missing or empty arg asks for one level.
     */
    public static Res evoluir(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String uuid, String arg,
                              Set<String> mudaram, boolean gratis) {
        byte acao = 3;
        PecaArtefato peca = c.achar(uuid);
        if (peca == null) return res((byte) 2, acao, uuid);
        int max = ArtefatosRegras.nivelMax(cfg, peca);
        if (max <= 0) return res((byte) 13, acao, uuid);
        if (peca.nivel >= max) return res((byte) 4, acao, uuid);
        int pedidos;
        try {
            pedidos = arg == null || arg.isEmpty() ? 1 : Integer.parseInt(arg.trim());
        } catch (NumberFormatException e) {
            return res((byte) 1, acao, uuid);
        }
        // Entre 1 e 10 níveis por pedido, sem passar do máximo da peça.
        pedidos = Math.max(1, Math.min(10, Math.min(pedidos, max - peca.nivel)));
        long frag = 0;
        Map<String, Long> ext = new LinkedHashMap<>();
        int niveis = 0;
        // Each level's cost is taken at the level it starts from. The loop stops at the first
        // level whose fragments cannot be paid. For example, with 100 fragments and costs of 40
        // per level, 2 of 3 requested levels go through for 80. External currencies are only
        // summed here; cobrar decides whether they are paid.
        for (int n = 0; n < pedidos; n++) {
            List<ArtefatosRegras.Custo> cs = ArtefatosRegras.custosNo(cfg, peca.raridade, "evoluir", peca.nivel + n);
            long f = ArtefatosRegras.quantia(cs, "fragmentos");
            if (!gratis && frag + f > c.fragmentos) break;
            frag += f;
            for (ArtefatosRegras.Custo cu : ArtefatosRegras.externos(cs)) ext.merge(cu.moeda(), cu.quantia(), Long::sum);
            niveis++;
        }
        // Code 6 means not even the first level's fragments are affordable.
        if (niveis == 0) return res((byte) 6, acao, uuid);
        return transacao(x, c, acao, "evoluir", peca, peca.comNivel(peca.nivel + niveis),
                gratis ? 0 : frag, gratis ? Map.of() : ext, mudaram);
    }

    /**
     * Code 5 when no reveal is available, unless the action is free; the cost is the fixed
     * "revelar" list for this piece.
     */
    public static Res revelar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String uuid, Set<String> mudaram,
                              boolean gratis) {
        byte acao = 4;
        PecaArtefato peca = c.achar(uuid);
        if (peca == null) return res((byte) 2, acao, uuid);
        if (cfg.raridade(peca.raridade) == null) return res((byte) 13, acao, uuid);
        if (!gratis && ArtefatosRegras.revelacoesDisponiveis(cfg, peca) < 1) {
            return res((byte) 5, acao, uuid);
        }
        List<ArtefatosRegras.Custo> cs = ArtefatosRegras.custos(cfg, peca, "revelar");
        long frag = ArtefatosRegras.quantia(cs, "fragmentos");
        if (!gratis && frag > c.fragmentos) return res((byte) 6, acao, uuid);
        // The draw happens before charging, so a rejected charge simply discards the drawn piece.
        PecaArtefato nova = ArtefatosRegras.revelar(cfg, rng, peca);
        return transacao(x, c, acao, "revelar", peca, nova, gratis ? 0 : frag,
                gratis ? Map.of() : soma(ArtefatosRegras.externos(cs)), mudaram);
    }

    /**
     * There is no free mode. A piece with no secondary stats has nothing to reroll and returns
     * code 5.
     */
    public static Res rerrolar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String uuid, Set<String> mudaram) {
        byte acao = 5;
        PecaArtefato peca = c.achar(uuid);
        if (peca == null) return res((byte) 2, acao, uuid);
        if (cfg.raridade(peca.raridade) == null) return res((byte) 13, acao, uuid);
        if (peca.secundarias.isEmpty()) return res((byte) 5, acao, uuid);
        List<ArtefatosRegras.Custo> cs = ArtefatosRegras.custos(cfg, peca, "rerrolar");
        long frag = ArtefatosRegras.quantia(cs, "fragmentos");
        if (frag > c.fragmentos) return res((byte) 6, acao, uuid);
        return transacao(x, c, acao, "rerrolar", peca, ArtefatosRegras.rerrolar(cfg, rng, peca),
                frag, soma(ArtefatosRegras.externos(cs)), mudaram);
    }

    /**
     * Merges costs in the same currency: 50 and 30 of one currency give 80. LinkedHashMap keeps
     * first-seen order.
     */
    static Map<String, Long> soma(List<ArtefatosRegras.Custo> l) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (ArtefatosRegras.Custo cu : l) m.merge(cu.moeda(), cu.quantia(), Long::sum);
        return m;
    }

    /**
     * Cobra os custos externos e troca a peça pela nova versão, descontando os
     * fragmentos. Se algo falhar depois da cobrança, a conta volta ao estado
     * anterior e o cobrado é reembolsado pela mesma op.
     */
    static Res transacao(Ctx x, ArtefatosConta c, byte acao, String nome, PecaArtefato antes, PecaArtefato nova,
                         long fragmentos, Map<String, Long> externos, Set<String> mudaram) {
        // One op id ties the charge to a possible refund, since cobrar and reembolsar both receive
        // it.
        String op = UUID.randomUUID().toString();
        // Checked again here because transacao is the step that actually subtracts; with free
        // actions the amount is 0 and this check cannot fail.
        if (fragmentos > c.fragmentos) {
            return res((byte) 6, acao, antes.id);
        }
        // A non-zero charge code is returned as-is before any mutation.
        byte cobranca = x.cobrar(externos, nome, antes.id, op);
        if (cobranca != 0) return res(cobranca, acao, antes.id);
        // Fragments and revision are snapshotted so the catch block can restore them.
        long fragAntes = c.fragmentos;
        int revAntes = c.revisao;
        try {
            // A failed swap means the piece is no longer in the account; throwing sends it into
            // the rollback and refund path.
            if (!c.substituir(nova)) throw new IllegalStateException("a peça sumiu da conta durante a ação");
            c.fragmentos -= fragmentos;
            if (c.fragmentos < 0) throw new IllegalStateException("fragmentos negativos");
            // Stats are reapplied only when the new version sits in an equipment slot, not in the
            // bag.
            boolean equipada = !c.onde(nova.id).isEmpty();
            concluir(x, c, nome, antes.id, equipada);
            mudaram.add(nova.id);
            return res((byte) 0, acao, antes.id);
        } catch (RuntimeException falha) {
            LOG.error("[Artefatos] {} de {} falhou depois da cobrança (op {}): reembolsando {}",
                    nome, x.nome(), op, externos, falha);
            // Restores the old piece, fragments and revision, then refunds under the same op and
            // reports code 16.
            c.substituir(antes);
            c.fragmentos = fragAntes;
            c.revisao = revAntes;
            x.reembolsar(externos, nome, antes.id, op);
            return res((byte) 16, acao, antes.id);
        }
    }

    /**
     * The list is comma-separated. Entries are trimmed, empty ones and duplicates are dropped, and
     * at most 64 are kept, so "a, b,,a" becomes [a, b]. Errors are 2 for unknown, 18 for equipped
     * and 11 for locked. Valid pieces are still dismantled alongside invalid ones and the result
     * is 0; only when none is valid is the first error returned with the first id.
     */
    public static Res desmontar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String lista, Set<String> sairam) {
        byte acao = 6;
        List<String> ids = new ArrayList<>();
        for (String s : (lista == null ? "" : lista).split(",")) {
            String t = s.trim();
            if (!t.isEmpty() && !ids.contains(t) && ids.size() < 64) ids.add(t);
        }
        if (ids.isEmpty()) return res((byte) 1, acao, "");
        byte primeiroErro = 0;
        long ganho = 0;
        List<PecaArtefato> fora = new ArrayList<>();
        // All pieces are validated and the gain summed before any removal, so a rejection leaves
        // the bag untouched. Each removal then looks up the index again because earlier removals
        // shift it.
        for (String id : ids) {
            String onde = c.onde(id);
            byte erro = onde == null ? (byte) 2
                    : !onde.isEmpty() ? (byte) 18 : (byte) 0;
            PecaArtefato peca = erro == 0 ? c.achar(id) : null;
            if (peca != null && peca.trava) erro = 11;
            if (erro != 0) {
                if (primeiroErro == 0) primeiroErro = erro;
                continue;
            }
            fora.add(peca);
            ganho += ArtefatosRegras.fragmentosAoDesmontar(cfg, peca);
        }
        if (fora.isEmpty()) return res(primeiroErro, acao, ids.get(0));
        for (PecaArtefato peca : fora) {
            c.bolsa.remove(c.indiceNaBolsa(peca.id));
            sairam.add(peca.id);
        }
        c.fragmentos += ganho;
        // equipMudou is false because only pieces in the bag can be dismantled.
        concluir(x, c, "desmontar", fora.size() + " peça(s)", false);
        for (PecaArtefato peca : fora) x.registro().marcar(peca.id, (byte) 2, x.id());
        return res((byte) 0, acao, fora.get(0).id);
    }

    /**
     * Setting the lock to its current state returns 0 without saving or bumping the revision.
     */
    public static Res bloquear(Ctx x, ArtefatosConta c, String uuid, boolean trava, Set<String> mudaram) {
        byte acao = 7;
        PecaArtefato peca = c.achar(uuid);
        if (peca == null) return res((byte) 2, acao, uuid);
        if (peca.trava == trava) return res((byte) 0, acao, uuid);
        c.substituir(peca.comTrava(trava));
        mudaram.add(uuid);
        concluir(x, c, trava ? "travar" : "destravar", uuid, false);
        return res((byte) 0, acao, uuid);
    }

    /**
     * Move peças do inventário para a bolsa; {@code "*"} percorre todos os slots,
     * senão o arg é o índice de um slot. Duplicatas vão para a quarentena da conta.
     */
    public static Res depositar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String arg, Set<String> mudaram) {
        // With "*", empty slots are skipped silently; with a single index, an empty slot yields
        // code 2 and a non-numeric arg code 1.
        byte acao = 8;
        List<Integer> slots = new ArrayList<>();
        boolean todos = "*".equals(arg);
        if (todos) {
            for (int i = 0; i < x.inventarioTamanho(); i++) slots.add(i);
        } else {
            try {
                slots.add(Integer.parseInt(arg == null ? "" : arg.trim()));
            } catch (NumberFormatException e) {
                return res((byte) 1, acao, "");
            }
        }
        byte primeiroErro = 0;
        int entrou = 0;
        boolean confiscou = false;
        String ultimo = "";
        for (int i : slots) {
            if (i < 0 || i >= x.inventarioTamanho()) return res((byte) 1, acao, "");
            PecaArtefato peca = x.inventario(i);
            if (peca == null) {
                if (!todos) primeiroErro = 2;
                continue;
            }
            // Peça que o registro não aceita de volta é tratada como duplicata.
            if (!x.registro().podeDepositar(peca.id, x.id(), c.contem(peca.id))) {
                ArtefatosRegistro.Entrada e = x.registro().entrada(peca.id);
                LOG.warn("[Artefatos] DUPLICATA: {} tentou depositar {} (registro: {}); o item foi para a quarentena da conta",
                        x.nome(), peca, e == null ? "sem entrada" : e);
                CompoundTag q = peca.salvar();
                q.m_128359_("motivo", "duplicata");
                q.m_128356_("quando", System.currentTimeMillis());
                c.quarentena.add(q);
                x.tirarInventario(i);
                confiscou = true;
                if (primeiroErro == 0) primeiroErro = 14;
                continue;
            }
            // Deposits stop at bolsaCapacidade, while desequipar and entregarNaBolsa may fill up
            // to capacity plus excedente. The first piece that does not fit ends the loop, and
            // later slots stay in the inventory.
            if (c.bolsa.size() < cfg.limites.bolsaCapacidade) {
                x.tirarInventario(i);
                c.bolsa.add(peca);
                mudaram.add(peca.id);
                x.registro().marcar(peca.id, (byte) 0, x.id());
                entrou++;
                ultimo = peca.id;
            } else {
                if (primeiroErro == 0) primeiroErro = 9;
                break;
            }
        }
        // Nothing entered and nothing was confiscated, so nothing is saved; with no recorded error
        // the code is 2.
        if (entrou == 0 && !confiscou) {
            return res(primeiroErro == 0 ? (byte) 2 : primeiroErro, acao, "");
        }
        // Also saves when only a duplicate was quarantined; in that case the result carries the
        // first error code with an empty id.
        concluir(x, c, "depositar", entrou + " peça(s)" + (confiscou ? " + duplicata em quarentena" : ""), false);
        return res(entrou > 0 ? (byte) 0 : primeiroErro, acao, ultimo);
    }

    /** Tira a peça da bolsa e entrega no inventário. */
    public static Res retirar(Ctx x, ArtefatosConta c, String uuid, Set<String> sairam) {
        // Code 18 if the piece is equipped, 2 if unknown. darItem runs before the bag removal, so
        // a full inventory (code 10) leaves the bag as it was.
        byte acao = 9;
        int i = c.indiceNaBolsa(uuid);
        if (i < 0) return res(c.contem(uuid) ? (byte) 18 : (byte) 2, acao, uuid);
        PecaArtefato peca = c.bolsa.get(i);
        if (!x.darItem(peca)) return res((byte) 10, acao, uuid);
        c.bolsa.remove(i);
        concluir(x, c, "retirar", uuid, false);
        x.registro().marcar(peca.id, (byte) 1, x.id());
        sairam.add(uuid);
        return res((byte) 0, acao, uuid);
    }

    /**
     * Define a preferência de conjunto e tipo no formato {@code conjunto[:tipo]};
     * com arg vazio, limpa a preferência.
     */
    public static Res preferencia(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, String arg) {
        // For "set:type" both parts pass through ArtefatosIds.id; split with limit 2 means "a:b:c"
        // yields type "b:c". The set must exist, be active and have pieces. A null type id, or a
        // type not among the set's pieces, returns code 1; an empty type leaves only the set
        // preferred.
        byte acao = 10;
        if (arg == null || arg.isEmpty()) {
            c.prefConjunto = "";
            c.prefTipo = "";
            concluir(x, c, "preferencia", "", false);
            return res((byte) 0, acao, "");
        }
        String[] partes = arg.split(":", 2);
        String bruto = partes.length > 1 ? partes[1].trim() : "";
        String cj = ArtefatosIds.id(partes[0].trim());
        String tipo = bruto.isEmpty() ? "" : ArtefatosIds.id(bruto);
        ArtefatosConfig.Conjunto conj = cfg.conjunto(cj);
        if (conj == null || !conj.ativo || conj.pecas.isEmpty()
                || tipo == null || !tipo.isEmpty() && !conj.pecas.contains(tipo)) {
            return res((byte) 1, acao, "");
        }
        c.prefConjunto = cj;
        c.prefTipo = tipo;
        concluir(x, c, "preferencia", arg, false);
        return res((byte) 0, acao, "");
    }

    /**
     * Entrega uma peça na bolsa, com a mesma conclusão de uma ação. Devolve
     * {@code false} se a bolsa já está no teto (capacidade + excedente).
     */
    public static boolean entregarNaBolsa(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, PecaArtefato peca, String motivo) {
        // A repeated id throws instead of returning false; false is returned only when the bag has
        // reached capacity plus excedente.
        if (c.contem(peca.id)) throw new IllegalStateException("uuid repetido " + peca.id);
        if (c.bolsa.size() >= cfg.limites.bolsaCapacidade + cfg.limites.bolsaExcedente) return false;
        c.bolsa.add(peca);
        concluir(x, c, motivo, peca.id, false);
        x.registro().marcar(peca.id, (byte) 0, x.id());
        return true;
    }

    /** Despacha a ação pelo byte recebido. */
    public static Res executar(Ctx x, ArtefatosConfig.Values cfg, ArtefatosConta c, byte acao, String uuid,
                               String arg, Set<String> mudaram, Set<String> sairam) {
        // evoluir and revelar are never free through this path. desmontar takes the list in arg
        // when given, otherwise the single uuid. bloquear unlocks only for arg "0"; any other
        // value, including null, locks. An unknown byte returns code 1.
        return switch (acao) {
            case 1 -> equipar(x, cfg, c, uuid, mudaram);
            case 2 -> desequipar(x, cfg, c, uuid, mudaram);
            case 3 -> evoluir(x, cfg, c, uuid, arg, mudaram, false);
            case 4 -> revelar(x, cfg, c, uuid, mudaram, false);
            case 5 -> rerrolar(x, cfg, c, uuid, mudaram);
            case 6 -> desmontar(x, cfg, c, arg != null && !arg.isEmpty() ? arg : uuid, sairam);
            case 7 -> bloquear(x, c, uuid, !"0".equals(arg), mudaram);
            case 8 -> depositar(x, cfg, c, arg, mudaram);
            case 9 -> retirar(x, c, uuid, sairam);
            case 10 -> preferencia(x, cfg, c, arg);
            default -> res((byte) 1, acao, uuid);
        };
    }

}
