/*
 * Applies the rules of a per-race node tree and reports each outcome as a reason code plus a list
 * of effects, changing the ArvoreEstado passed in as it goes. Points come in through darPontos.
 * Nodes are bought with comprar, which stores them as "aprendendo", or as "liberado" if they were
 * demonstrated before, and liberar promotes them to "liberado". Owned nodes can then be put into
 * two ability slots and two precept slots, saved as sets and restored. Operations that take an op
 * id check it first and record it only on success. A repeat of a recorded id is therefore rejected
 * without touching state.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.Anel;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class ArvoreRegras {
    /**
     * Reason codes returned in Resultado.motivo or Uso.motivo. An empty motivo means success, so
     * none of these codes may be empty.
     */
    public static final String DESLIGADA = "arvore_desligada";
    public static final String SEM_RACA = "sem_raca";
    public static final String SEM_RITO = "sem_rito";
    public static final String DESCONHECIDO = "no_desconhecido";
    public static final String OUTRA_RACA = "outra_raca";
    public static final String NO_DESLIGADO = "no_desligado";
    public static final String ANEL_FECHADO = "anel_fechado";
    public static final String SEM_PD = "sem_pd";
    public static final String JA_COMPRADO = "ja_comprado";
    public static final String DOUTRINA_ESCOLHIDA = "doutrina_ja_escolhida";
    public static final String NAO_COMPRADO = "nao_comprado";
    public static final String JA_LIBERADO = "ja_liberado";
    public static final String EM_LUTA = "em_luta";
    public static final String TIPO_ERRADO = "tipo_errado";
    public static final String VAGA_INVALIDA = "vaga_invalida";
    public static final String SEM_DOUTRINA = "sem_doutrina";
    public static final String PRECISA_DEMONSTRAR = "demonstracao";
    public static final String JA_EQUIPADA = "ja_equipada";
    public static final String SEM_ZENI = "sem_zeni";
    public static final String CONJUNTO_VAZIO = "conjunto_vazio";
    public static final String CANCELADO = "cancelado";
    public static final String FONTE_DESLIGADA = "fonte_desligada";
    public static final String OP_REPETIDO = "op_repetido";
    public static final String VALOR_INVALIDO = "valor_invalido";
    public static final String EM_BREVE = "em_breve";
    /**
     * Mastery needed, together with lapidacao 3, to open the ASSINATURA ring.
     */
    public static final int MAESTRIA_ASSINATURA = 100;
    public static final String HAB_DESLIGADAS = "habilidades_desligadas";
    public static final String SEM_FORMA = "sem_forma";
    public static final String VAGA_VAZIA = "vaga_vazia";
    public static final String SO_NA_SALA = "so_na_sala";
    public static final String PRATO_UNICO = "prato_unico";
    public static final String RECARGA = "recarga";
    public static final String RITMO = "ritmo";
    public static final String PVP_DESLIGADO = "pvp_desligado";
    private ArvoreRegras() {
    }

    /**
     * Snapshot of a player's progress that the checks read: race, whether the rite is done,
     * lapidacao level, mastery, the two exams and whether the player is fighting.
     */
    public record Requisitos(RacaDivina raca, boolean rito, int lapidacao, int maestria, boolean exame1,
                             boolean exame2, boolean emLuta) {
        /**
         * Requirements for a race with every flag false and both levels 0. Under anelAberto this
         * opens no ring, because rito is false.
         */
        public static Requisitos nada(RacaDivina divina) {
            return new Requisitos(divina, false, 0, 0, false, false, false);
        }
    }

    /**
     * Effects a successful operation asks the caller to carry out or report. The permits clause
     * fixes the eight possible kinds.
     */
    public sealed interface Efeito permits PdGanhou, Comprado, Liberado, Equipou, DoutrinaTrocou,
            Entregar, Revogar, Devolvido {
    }

    /**
     * pd is the amount actually added after the 9999 cap, and total is the balance afterwards.
     * darPontos stores the receipt in op.
     */
    public record PdGanhou(int pd, String fonte, int total, String op) implements Efeito {
    }

    public record Comprado(NoDivino no, int custo) implements Efeito {
    }

    public record Liberado(NoDivino no, boolean porStaff) implements Efeito {
    }

    public record Equipou(TipoNo tipo, int vaga, String no) implements Efeito {
    }

    public record DoutrinaTrocou(String de, String para, long zeni) implements Efeito {
    }

    public record Entregar(NoDivino no) implements Efeito {
    }

    /**
     * Names a node whose granted ultimate must be taken back. The string is the value stored for
     * that node in the branch's ults map.
     */
    public record Revogar(NoDivino no, String ultimate) implements Efeito {
    }

    /**
     * pd is the amount refunded for the node, and total is the balance afterwards.
     */
    public record Devolvido(NoDivino no, int pd, int total) implements Efeito {
    }

    /**
     * Outcome of an operation. A failure always carries an empty effect list, and a success may
     * also have none.
     */
    public static final class Resultado {
        public final String motivo;
        public final List<Efeito> efeitos;

        Resultado(String motivo, List<Efeito> efeitos) {
            this.motivo = motivo;
            this.efeitos = efeitos;
        }

        /**
         * Success is defined by motivo being the empty string, which is why every failure code
         * must be non-empty.
         */
        public boolean ok() {
            return this.motivo.isEmpty();
        }

        /**
         * Returns the same value as ok(). It reports true even for successes that produced no
         * effects, such as equipping the node already in a slot.
         */
        public boolean mudou() {
            return ok();
        }

        static Resultado nao(String motivo) {
            return new Resultado(motivo, List.of());
        }

        /**
         * List.of rejects null elements, so no null effect may be passed here.
         */
        static Resultado sim(Efeito... efeitos) {
            return new Resultado("", List.of(efeitos));
        }

        /**
         * Copies the caller's working list, so later changes to that list do not reach the result.
         */
        static Resultado sim(List<Efeito> efeitos) {
            return new Resultado("", List.copyOf(efeitos));
        }
    }

    /**
     * Charges a zeni amount tied to an op id. trocarDoutrina treats false as not enough zeni and
     * then leaves the state unchanged.
     */
    public interface Cobrador {
        boolean cobrar(long valor, String op);
    }

    /**
     * No ring opens without the rite. After that, each ring needs a lapidacao level, and the first
     * two rings can also be opened by an exam. For example, lapidacao 1 with exame2 opens
     * DESPERTAR and DOMINIO but not TRANSCENDENCIA.
     */
    public static boolean anelAberto(Anel anel, Requisitos requisitos) {
        if (anel == null || requisitos == null || !requisitos.rito()) {
            return false;
        }
        return switch (anel) {
            case DESPERTAR -> requisitos.lapidacao() >= 1 || requisitos.exame1();
            case DOMINIO -> requisitos.lapidacao() >= 2 || requisitos.exame2();
            case TRANSCENDENCIA -> requisitos.lapidacao() >= 3;
            case ASSINATURA -> requisitos.lapidacao() >= 3
                    && requisitos.maestria() >= MAESTRIA_ASSINATURA;
        };
    }

    /**
     * Maps the stored status text to a node state. Only "liberado" and "aprendendo" are
     * recognised, and a missing state, branch, node or other text gives null, meaning not owned.
     */
    public static EstadoNo guardado(ArvoreEstado estado, RacaDivina divina, String noId) {
        ArvoreEstado.Ramo ramo = estado == null ? null : estado.ramoSe(divina);
        String situacao = ramo == null ? null : ramo.nos.get(noId);
        if ("liberado".equals(situacao)) {
            return EstadoNo.LIBERADO;
        }
        if ("aprendendo".equals(situacao)) {
            return EstadoNo.APRENDENDO;
        }
        return null;
    }

    /**
     * A node of another race is TRANCADO. An owned node reports its stored state. Any other node
     * is DISPONIVEL only when falta finds nothing missing.
     */
    public static EstadoNo estado(ArvoreEstado estado, ArvoreConfig config, Requisitos requisitos,
                                  NoDivino divino) {
        if (divino == null) {
            return null;
        }
        if (requisitos == null || requisitos.raca() == null
                || !ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            return EstadoNo.TRANCADO;
        }
        EstadoNo guardado = guardado(estado, requisitos.raca(), divino.id());
        if (guardado != null) {
            return guardado;
        }
        return falta(estado, config, requisitos, divino).isEmpty()
                ? EstadoNo.DISPONIVEL
                : EstadoNo.TRANCADO;
    }

    /**
     * Lists what stops a purchase. Most checks return at once with a single entry, but the ring
     * and PD checks can both apply. For example, a closed ring, a cost of 5 and 3 PD give ["anel:"
     * + requirement, "pd:2"]. For an owned node the list is empty unless it is a doctrine other
     * than the chosen one.
     */
    public static List<String> falta(ArvoreEstado estado, ArvoreConfig config, Requisitos requisitos,
                                     NoDivino divino) {
        List<String> faltas = new ArrayList<>(3);
        if (divino == null) {
            return faltas;
        }
        if (requisitos == null || requisitos.raca() == null
                || !ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            faltas.add("outra_raca");
            return faltas;
        }
        if (guardado(estado, requisitos.raca(), divino.id()) != null) {
            if (doutrinaNaoEscolhida(estado, requisitos.raca(), divino)) {
                faltas.add("doutrina");
            }
            return faltas;
        }
        // The coming-soon check runs before the on/off check, so such a node reports EM_BREVE
        // rather than "desligado" while the tree is on.
        if (config.ativa && ArvoreConfig.emBreve(divino)) {
            faltas.add(EM_BREVE);
            return faltas;
        }
        if (!config.ativa || !config.noAtivo(divino)) {
            faltas.add("desligado");
            return faltas;
        }
        if (!requisitos.rito()) {
            faltas.add("rito");
            return faltas;
        }
        if (!anelAberto(divino.anel(), requisitos)) {
            faltas.add("anel:" + divino.anel().requisito);
        }
        int custo = config.custo(divino);
        if (estado.pd < custo) {
            faltas.add("pd:" + (custo - estado.pd));
        }
        return faltas;
    }

    /**
     * Adds 1 to 45 points once per receipt id. The balance is capped at 9999, and only the amount
     * actually gained is recorded in ganhos, the receipt and the history.
     */
    public static Resultado darPontos(ArvoreEstado estado, ArvoreConfig config, int pontos,
                                      String fonte, String recibo, long momento) {
        if (pontos < 1 || pontos > 45 || recibo == null || recibo.isBlank()) {
            return Resultado.nao(VALOR_INVALIDO);
        }
        if (estado.temRecibo(recibo)) {
            return Resultado.nao(OP_REPETIDO);
        }
        // A blank or null source is counted as "api". The source must have a positive setting in
        // config to be accepted.
        String fonteNome = fonte == null || fonte.isBlank() ? "api" : fonte;
        if (config.fonte(fonteNome) <= 0) {
            return Resultado.nao(FONTE_DESLIGADA);
        }
        int antes = estado.pd;
        // Example: with 9990 PD and 20 points the balance becomes 9999 and ganho is 9. A balance
        // already at 9999 still consumes the receipt, with a gain of 0.
        estado.pd = Math.min(9999, estado.pd + pontos);
        int ganho = estado.pd - antes;
        estado.ganhos += ganho;
        estado.guardarRecibo(recibo, ganho);
        estado.historico(momento, ganho, fonteNome, recibo);
        return Resultado.sim(new PdGanhou(ganho, fonteNome, estado.pd, recibo));
    }

    /**
     * Buys a node. The checks run in a fixed order and each one returns early. Nothing is changed
     * until all checks and the optional validator have passed, so any rejection, including
     * CANCELADO, leaves PD and the branch as they were.
     */
    public static Resultado comprar(ArvoreEstado estado, ArvoreConfig config, Requisitos requisitos,
                                    NoDivino divino, String op, Predicate<NoDivino> validador) {
        if (op != null && estado.opUsado(op)) {
            return Resultado.nao(OP_REPETIDO);
        }
        if (divino == null) {
            return Resultado.nao(DESCONHECIDO);
        }
        if (requisitos == null || requisitos.raca() == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (!ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            return Resultado.nao(OUTRA_RACA);
        }
        if (!config.ativa) {
            return Resultado.nao(DESLIGADA);
        }
        if (ArvoreConfig.emBreve(divino)) {
            return Resultado.nao(EM_BREVE);
        }
        if (!config.noAtivo(divino)) {
            return Resultado.nao(NO_DESLIGADO);
        }
        // An owned doctrine that is not the chosen one reports DOUTRINA_ESCOLHIDA, and any other
        // owned node reports JA_COMPRADO.
        if (guardado(estado, requisitos.raca(), divino.id()) != null) {
            return Resultado.nao(doutrinaNaoEscolhida(estado, requisitos.raca(), divino)
                    ? DOUTRINA_ESCOLHIDA : JA_COMPRADO);
        }
        if (!requisitos.rito()) {
            return Resultado.nao(SEM_RITO);
        }
        if (!anelAberto(divino.anel(), requisitos)) {
            return Resultado.nao(ANEL_FECHADO);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(requisitos.raca());
        int custo = config.custo(divino);
        if (estado.pd < custo) {
            return Resultado.nao(SEM_PD);
        }
        // The validator runs last, after the cost check, so it only sees purchases that would
        // otherwise succeed.
        if (validador != null && !validador.test(divino)) {
            return Resultado.nao(CANCELADO);
        }
        estado.pd -= custo;
        // The price is stored per node so that resetar can refund it.
        ramo.pagos.put(divino.id(), custo);
        List<Efeito> efeitos = new ArrayList<>(3);
        efeitos.add(new Comprado(divino, custo));
        entrar(ramo, divino, efeitos);
        // Only the first doctrine bought becomes the chosen one. Buying a doctrine also enters its
        // paired doctrine without charging for it, so that trocarDoutrina can later switch to it.
        if (divino.tipo() == TipoNo.DOUTRINA) {
            if (ramo.doutrina.isEmpty()) {
                ramo.doutrina = divino.id();
            }
            NoDivino outra = ArvoreCatalogo.outraDoutrina(divino);
            if (outra != null && !ramo.nos.containsKey(outra.id())) {
                entrar(ramo, outra, efeitos);
            }
        }
        estado.marcarOp(op);
        return Resultado.sim(efeitos);
    }

    /**
     * True only for a doctrine node when the branch already has a chosen doctrine and it is a
     * different one.
     */
    static boolean doutrinaNaoEscolhida(ArvoreEstado estado, RacaDivina divina, NoDivino divino) {
        ArvoreEstado.Ramo ramo = estado == null ? null : estado.ramoSe(divina);
        if (ramo == null || divino.tipo() != TipoNo.DOUTRINA) {
            return false;
        }
        return !ramo.doutrina.isEmpty() && !ramo.doutrina.equals(divino.id());
    }

    /**
     * Adds a node to the branch. If the node was demonstrated before, for example before a reset,
     * it goes straight to "liberado" with a Liberado effect, plus Entregar for an ultimate.
     * Otherwise it starts as "aprendendo".
     */
    private static void entrar(ArvoreEstado.Ramo ramo, NoDivino divino, List<Efeito> efeitos) {
        if (ramo.demonstrou(divino.id())) {
            ramo.nos.put(divino.id(), "liberado");
            efeitos.add(new Liberado(divino, false));
            if (divino.tipo() == TipoNo.ULTIMATE) {
                efeitos.add(new Entregar(divino));
            }
            return;
        }
        ramo.nos.put(divino.id(), "aprendendo");
    }

    /**
     * Promotes a bought node from "aprendendo" to "liberado". Nodes never bought give
     * NAO_COMPRADO, and already freed nodes give JA_LIBERADO.
     */
    public static Resultado liberar(ArvoreEstado estado, Requisitos requisitos, NoDivino divino,
                                    String op, boolean porStaff) {
        if (op != null && estado.opUsado(op)) {
            return Resultado.nao(OP_REPETIDO);
        }
        if (divino == null) {
            return Resultado.nao(DESCONHECIDO);
        }
        if (requisitos == null || requisitos.raca() == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (!ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            return Resultado.nao(OUTRA_RACA);
        }
        EstadoNo guardado = guardado(estado, requisitos.raca(), divino.id());
        if (guardado == EstadoNo.LIBERADO) {
            return Resultado.nao(JA_LIBERADO);
        }
        if (guardado != EstadoNo.APRENDENDO) {
            return Resultado.nao(NAO_COMPRADO);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(requisitos.raca());
        ramo.nos.put(divino.id(), "liberado");
        // Records the demonstration, which survives resetar. Buying the node again then frees it
        // at once through entrar.
        ramo.marcarDemo(divino.id());
        estado.marcarOp(op);
        List<Efeito> efeitos = new ArrayList<>(2);
        efeitos.add(new Liberado(divino, porStaff));
        if (divino.tipo() == TipoNo.ULTIMATE) {
            efeitos.add(new Entregar(divino));
        }
        return Resultado.sim(efeitos);
    }

    /**
     * True when the node exists, has the given type and race, is switched on and is owned in
     * either state. aplicar uses it to drop saved slot entries that are no longer valid.
     */
    static boolean equipavel(ArvoreEstado estado, ArvoreConfig config, RacaDivina divina,
                             NoDivino divino, TipoNo tipo) {
        return divino != null
                && divino.tipo() == tipo
                && ArvoreCatalogo.daRaca(divino, divina)
                && config.noAtivo(divino)
                && guardado(estado, divina, divino.id()) != null;
    }

    /**
     * Sets slot vaga (1 or 2) of the ability or precept pair. A blank id clears the slot, and
     * putting in the node already there succeeds with no effects. Equipping is refused during a
     * fight.
     */
    public static Resultado equipar(ArvoreEstado estado, ArvoreConfig config,
                                    Requisitos requisitos, TipoNo tipo, int vaga, String noId) {
        if (tipo != TipoNo.HABILIDADE && tipo != TipoNo.PRECEITO) {
            return Resultado.nao(TIPO_ERRADO);
        }
        if (vaga < 1 || vaga > 2) {
            return Resultado.nao(VAGA_INVALIDA);
        }
        if (requisitos == null || requisitos.raca() == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (requisitos.emLuta()) {
            return Resultado.nao(EM_LUTA);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(requisitos.raca());
        // The slot array is the branch's own, so the writes below change the branch directly.
        String[] slots = tipo == TipoNo.HABILIDADE ? ramo.hab : ramo.prec;
        int indice = vaga - 1;
        int outroIndice = 1 - indice;
        String texto = noId == null ? "" : noId.trim();
        if (texto.isEmpty()) {
            if (slots[indice].isEmpty()) {
                return Resultado.sim();
            }
            slots[indice] = "";
            return Resultado.sim(new Equipou(tipo, vaga, ""));
        }
        NoDivino divino = ArvoreCatalogo.no(texto);
        if (divino == null) {
            return Resultado.nao(DESCONHECIDO);
        }
        if (!ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            return Resultado.nao(OUTRA_RACA);
        }
        if (divino.tipo() != tipo) {
            return Resultado.nao(TIPO_ERRADO);
        }
        if (!config.noAtivo(divino)) {
            return Resultado.nao(NO_DESLIGADO);
        }
        if (guardado(estado, requisitos.raca(), divino.id()) == null) {
            return Resultado.nao(NAO_COMPRADO);
        }
        if (divino.id().equals(slots[indice])) {
            return Resultado.sim();
        }
        List<Efeito> efeitos = new ArrayList<>(2);
        // Already in the other slot: swap the two slots.
        if (divino.id().equals(slots[outroIndice])) {
            slots[outroIndice] = slots[indice];
            efeitos.add(new Equipou(tipo, outroIndice + 1, slots[outroIndice]));
        }
        slots[indice] = divino.id();
        efeitos.add(new Equipou(tipo, vaga, divino.id()));
        return Resultado.sim(efeitos);
    }

    /**
     * Saves the branch's current slots as set number 1 to config.conjuntos, overwriting that set.
     * The arrays are cloned so that later equips do not change the saved set.
     */
    public static Resultado salvarConjunto(ArvoreEstado estado, ArvoreConfig config,
                                           RacaDivina divina, int numero) {
        if (divina == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (numero < 1 || numero > config.conjuntos) {
            return Resultado.nao(VALOR_INVALIDO);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(divina);
        ArvoreEstado.Conjunto conjunto = new ArvoreEstado.Conjunto();
        conjunto.hab = ramo.hab.clone();
        conjunto.prec = ramo.prec.clone();
        ramo.conjuntos[numero - 1] = conjunto;
        return Resultado.sim();
    }

    /**
     * Restores a saved set into the live slots, with abilities first and then precepts. Entries
     * that no longer pass equipavel are cleared, and only slots that change produce Equipou
     * effects.
     */
    public static Resultado usarConjunto(ArvoreEstado estado, ArvoreConfig config,
                                         Requisitos requisitos, int numero) {
        if (requisitos == null || requisitos.raca() == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (numero < 1 || numero > config.conjuntos) {
            return Resultado.nao(VALOR_INVALIDO);
        }
        if (requisitos.emLuta()) {
            return Resultado.nao(EM_LUTA);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(requisitos.raca());
        ArvoreEstado.Conjunto conjunto = ramo.conjuntos[numero - 1];
        if (conjunto == null) {
            return Resultado.nao(CONJUNTO_VAZIO);
        }
        List<Efeito> efeitos = new ArrayList<>(4);
        aplicar(estado, config, requisitos.raca(), TipoNo.HABILIDADE, ramo.hab, conjunto.hab,
                efeitos);
        aplicar(estado, config, requisitos.raca(), TipoNo.PRECEITO, ramo.prec, conjunto.prec,
                efeitos);
        return Resultado.sim(efeitos);
    }

    /**
     * Copies the two entries of origem into destino. A null entry counts as empty. An entry that
     * is not equipable is emptied, and so is a second-slot entry equal to the first, which keeps a
     * single copy in slot 1.
     */
    private static void aplicar(ArvoreEstado estado, ArvoreConfig config, RacaDivina divina,
                                TipoNo tipo, String[] destino, String[] origem, List<Efeito> efeitos) {
        for (int i = 0; i < 2; i++) {
            String s = origem[i] == null ? "" : origem[i];
            if (!s.isEmpty() && (!equipavel(estado, config, divina, ArvoreCatalogo.no(s), tipo)
                    || s.equals(origem[1 - i]) && i == 1)) {
                s = "";
            }
            if (!s.equals(destino[i])) {
                destino[i] = s;
                efeitos.add(new Equipou(tipo, i + 1, s));
            }
        }
    }

    /**
     * The first doctrine swap is free when primeiraGratis is set, and every later swap costs
     * config.zeniTroca. A null branch counts as having 0 swaps.
     */
    public static long custoTroca(ArvoreConfig config, ArvoreEstado.Ramo ramo) {
        int trocas = ramo == null ? 0 : ramo.trocasDoutrina;
        return trocas == 0 && config.primeiraGratis ? 0L : config.zeniTroca;
    }

    /**
     * Switches the chosen doctrine to another doctrine of the same race. The new doctrine must
     * already be "liberado", since just being bought is not enough. The player must not be
     * fighting, and any cost is charged before the state is changed.
     */
    public static Resultado trocarDoutrina(ArvoreEstado estado, ArvoreConfig config,
                                           Requisitos requisitos, NoDivino divino, String op,
                                           Cobrador cobrador) {
        if (op != null && estado.opUsado(op)) {
            return Resultado.nao(OP_REPETIDO);
        }
        if (divino == null) {
            return Resultado.nao(DESCONHECIDO);
        }
        if (requisitos == null || requisitos.raca() == null) {
            return Resultado.nao(SEM_RACA);
        }
        if (!ArvoreCatalogo.daRaca(divino, requisitos.raca())) {
            return Resultado.nao(OUTRA_RACA);
        }
        if (divino.tipo() != TipoNo.DOUTRINA) {
            return Resultado.nao(TIPO_ERRADO);
        }
        if (!config.ativa) {
            return Resultado.nao(DESLIGADA);
        }
        if (!config.noAtivo(divino)) {
            return Resultado.nao(NO_DESLIGADO);
        }
        if (requisitos.emLuta()) {
            return Resultado.nao(EM_LUTA);
        }
        ArvoreEstado.Ramo ramo = estado.ramo(requisitos.raca());
        if (ramo.doutrina.isEmpty()) {
            return Resultado.nao(SEM_DOUTRINA);
        }
        if (ramo.doutrina.equals(divino.id())) {
            return Resultado.nao(JA_EQUIPADA);
        }
        if (guardado(estado, requisitos.raca(), divino.id()) != EstadoNo.LIBERADO) {
            return Resultado.nao(PRECISA_DEMONSTRAR);
        }
        long zeni = custoTroca(config, ramo);
        // A free swap never calls the charger. A paid swap fails with SEM_ZENI when there is no
        // charger or the charge is refused, and the state is then left unchanged.
        if (zeni > 0 && (cobrador == null || !cobrador.cobrar(zeni, op))) {
            return Resultado.nao(SEM_ZENI);
        }
        String antiga = ramo.doutrina;
        ramo.doutrina = divino.id();
        ramo.trocasDoutrina++;
        estado.marcarOp(op);
        return Resultado.sim(new DoutrinaTrocou(antiga, divino.id(), zeni));
    }

    /**
     * Replaces every race branch with an empty one and emits Revogar for each granted ultimate. If
     * asked, it refunds the total paid for nodes, capped at 9999. Null or negative stored prices
     * count as 0.
     */
    public static Resultado resetar(ArvoreEstado estado, boolean devolverPd, String op) {
        if (op != null && estado.opUsado(op)) {
            return Resultado.nao(OP_REPETIDO);
        }
        List<Efeito> efeitos = new ArrayList<>();
        int pdPagos = 0;
        for (Map.Entry<?, ArvoreEstado.Ramo> entrada : estado.racas.entrySet()) {
            ArvoreEstado.Ramo antigo = entrada.getValue();
            for (Map.Entry<String, Integer> pagoEntrada : antigo.pagos.entrySet()) {
                pdPagos += Math.max(0, pagoEntrada.getValue() == null ? 0 : pagoEntrada.getValue());
            }
            for (Map.Entry<String, String> ultEntrada : antigo.ults.entrySet()) {
                NoDivino divino = ArvoreCatalogo.no(ultEntrada.getKey());
                if (divino != null) {
                    efeitos.add(new Revogar(divino, ultEntrada.getValue()));
                }
            }
            // Demonstrations and doctrine swap count survive the reset.
            ArvoreEstado.Ramo ramo = new ArvoreEstado.Ramo();
            // The new branch takes the same demos object rather than a copy. Re-bought nodes that
            // were demonstrated before therefore come back as "liberado".
            ramo.demos = antigo.demos;
            ramo.trocasDoutrina = antigo.trocasDoutrina;
            entrada.setValue(ramo);
        }
        if (devolverPd) {
            estado.pd = Math.min(9999, estado.pd + pdPagos);
        }
        estado.marcarOp(op);
        return Resultado.sim(efeitos);
    }

    /**
     * Removes every owned node that is now marked coming-soon, in every branch. It takes back its
     * ultimate if one was granted and refunds its recorded price, capped at 9999. It gives
     * NAO_COMPRADO when there is no state or no such node is found.
     */
    public static Resultado devolverEmBreve(ArvoreEstado estado) {
        List<Efeito> efeitos = new ArrayList<>();
        if (estado == null) {
            return Resultado.nao(NAO_COMPRADO);
        }
        for (ArvoreEstado.Ramo ramo : estado.racas.values()) {
            // Iterates over a copy of the keys because entries are removed from ramo.nos inside
            // the loop.
            for (String id : new ArrayList<>(ramo.nos.keySet())) {
                NoDivino divino = ArvoreCatalogo.no(id);
                if (divino == null || !ArvoreConfig.emBreve(divino)) {
                    continue;
                }
                ramo.nos.remove(id);
                String ultimate = ramo.ults.remove(id);
                if (ultimate != null) {
                    efeitos.add(new Revogar(divino, ultimate));
                }
                Integer pagos = ramo.pagos.remove(id);
                int pago = pagos == null ? 0 : Math.max(0, pagos);
                estado.pd = Math.min(9999, estado.pd + pago);
                efeitos.add(new Devolvido(divino, pago, estado.pd));
            }
        }
        return efeitos.isEmpty() ? Resultado.nao(NAO_COMPRADO) : Resultado.sim(efeitos);
    }

    /**
     * Collects the ids of active passives: the two precept slots and the chosen doctrine. Each
     * must exist, belong to the race, be switched on and, when exigirPvp is set, be PvP-enabled.
     * Freed nodes always count, and "aprendendo" nodes count only inside the room. The
     * LinkedHashSet drops duplicates and keeps slot order.
     */
    public static Set<String> passivasLigadas(ArvoreEstado estado, ArvoreConfig config,
                                              RacaDivina divina, boolean comPassivas, boolean naSala, boolean exigirPvp) {
        Set<String> resultado = new LinkedHashSet<>();
        if (estado == null || divina == null || !config.ativa || !comPassivas) {
            return resultado;
        }
        ArvoreEstado.Ramo ramo = estado.ramoSe(divina);
        if (ramo == null) {
            return resultado;
        }
        String[] ids = {ramo.prec[0], ramo.prec[1], ramo.doutrina};
        for (String id : ids) {
            NoDivino divino = ArvoreCatalogo.no(id);
            if (divino == null || !ArvoreCatalogo.daRaca(divino, divina) || !config.noAtivo(divino)) {
                continue;
            }
            EstadoNo estadoNo = guardado(estado, divina, divino.id());
            if ((!exigirPvp || config.noPvpAtivo(divino))
                    && (estadoNo == EstadoNo.LIBERADO
                    || estadoNo == EstadoNo.APRENDENDO && naSala)) {
                resultado.add(divino.id());
            }
        }
        return resultado;
    }

    /**
     * Result of conferirUso. no is null when no ability node was resolved, and an empty motivo
     * means the ability may be used.
     */
    public record Uso(NoDivino no, String motivo) {
    }

    /**
     * Decides whether the ability in slot vaga may be used. Global switches and arguments are
     * checked first, then the slot's content, then the PvP setting, then the room rule for
     * "aprendendo" nodes and finally ownership.
     */
    public static Uso conferirUso(ArvoreEstado estado, ArvoreConfig config, RacaDivina divina,
                                  int vaga, boolean emForma, boolean naSala, boolean emPvp) {
        if (!config.ativa) {
            return new Uso(null, DESLIGADA);
        }
        if (!config.habilidadesAtivo) {
            return new Uso(null, HAB_DESLIGADAS);
        }
        if (vaga < 1 || vaga > 2) {
            return new Uso(null, VAGA_INVALIDA);
        }
        if (divina == null) {
            return new Uso(null, SEM_RACA);
        }
        if (!emForma) {
            return new Uso(null, SEM_FORMA);
        }
        ArvoreEstado.Ramo ramo = estado == null ? null : estado.ramoSe(divina);
        // A missing branch is looked up as the empty id, so it falls through to VAGA_VAZIA in the
        // same way as an empty slot.
        NoDivino divino = ArvoreCatalogo.no(ramo == null ? "" : ramo.hab[vaga - 1]);
        if (divino == null || divino.tipo() != TipoNo.HABILIDADE
                || !ArvoreCatalogo.daRaca(divino, divina)) {
            return new Uso(null, VAGA_VAZIA);
        }
        if (!config.noAtivo(divino)) {
            return new Uso(divino, NO_DESLIGADO);
        }
        EstadoNo estadoNo = guardado(estado, divina, divino.id());
        if (emPvp && !config.noPvpAtivo(divino)) {
            return new Uso(divino, PVP_DESLIGADO);
        }
        if (estadoNo == EstadoNo.APRENDENDO && !naSala) {
            return new Uso(divino, SO_NA_SALA);
        }
        if (estadoNo != EstadoNo.LIBERADO && estadoNo != EstadoNo.APRENDENDO) {
            return new Uso(divino, NAO_COMPRADO);
        }
        return new Uso(divino, "");
    }

    /**
     * Returns 2 when either argument is 2 and 1 otherwise. For example, (1, 2) gives 2 and (1, 1)
     * gives 1.
     */
    public static int vagaPelaDirecao(int direcao, int outra) {
        return outra == 2 ? 2 : direcao == 2 ? 2 : 1;
    }
}
