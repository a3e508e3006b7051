/*
 * Holds the rules of a racial skill tree and builds the text a menu shows for each node. A
 * player's picks are one long bitmask holding 4 branches of 5 nodes. Prerequisites, point costs
 * and node state come from that mask. item and itemTraco turn a node or a race trait into an Item
 * with translated text from LinhagemTextos, a list of Info rows and a Botao.
 */
package com.dragonminez.champions.linhagem.client.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RacialTreeRules {

    public static final String[] RACAS = {"humano", "androide", "bioandroide", "arcosiano",
            "namek", "majin", "saiyajin", "jiren", "bills", "demonio"};
    /**
     * One colour per RACAS entry, in the same order, so indiceRaca also indexes this array.
     */
    public static final int[] COR = {-868018, -11541505, -7610294, -5085441, -12792961,
            -28728, -11713, -46546, -6657025, -2088129};
    /**
     * Cost by node index: nodes 0 to 3 cost 1 and node 4 (the keystone) costs 3, so a full branch
     * is 7 and all four are 28.
     */
    public static final int[] CUSTO = {1, 1, 1, 1, 3};
    public static final int PR_SEM_PRESTIGIO = 11;
    public static final int PR_TOTAL = 14;
    public static final int PR_PRESTIGIO = 3;
    public static final int PR_DUAS_KEYSTONES = 12;
    /**
     * For each node, a list of alternatives, where each alternative is a set of nodes that must
     * all be owned. Node 0 needs nothing, nodes 1 and 2 need 0, node 3 needs 1 or 2, and node 4
     * needs 3.
     */
    private static final int[][][] REQ = {{}, {{0}}, {{0}}, {{1}, {2}}, {{3}}};

    private RacialTreeRules() {
    }

    /**
     * Bit index in the mask: branch 2, node 3 is bit 13.
     */
    public static int chave(int ramo, int no) {
        return ramo * 5 + no;
    }

    public static boolean tem(long nodes, int ramo, int no) {
        return (nodes >>> chave(ramo, no) & 1L) != 0L;
    }

    /**
     * The labeled continue skips to the next alternative as soon as one required node is missing;
     * the first alternative fully owned returns true.
     */
    public static boolean requisitosOk(long nodes, int ramo, int no) {
        if (REQ[no].length == 0) {
            return true;
        }
        label:
        for (int[] alt : REQ[no]) {
            for (int j : alt) {
                if (!tem(nodes, ramo, j)) {
                    continue label;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only bits 0 to 19 are counted; k % 5 gives the node index used for the cost.
     */
    public static int gasto(long nodes) {
        int s = 0;
        for (int k = 0; k < 20; k++) {
            if ((nodes >>> k & 1L) != 0L) {
                s += CUSTO[k % 5];
            }
        }
        return s;
    }

    public static int keystones(long nodes) {
        int n = 0;
        for (int r = 0; r < 4; r++) {
            if (tem(nodes, r, 4)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The checks run in priority order. With total 11 and branch 0 nodes 0 to 3 owned, 4 points
     * are spent and 7 remain, so keystone 4 (cost 3) is DISPONIVEL. With only 2 left it would be
     * PONTOS.
     */
    public static Estado estado(long nodes, int ramo, int no, int total) {
        if (tem(nodes, ramo, no)) {
            return Estado.ATIVA;
        }
        if (!requisitosOk(nodes, ramo, no)) {
            return Estado.BLOQUEADA;
        }
        return total - gasto(nodes) >= CUSTO[no] ? Estado.DISPONIVEL : Estado.PONTOS;
    }

    /**
     * Picks the parent node to link to: the first node of the first alternative that is fully
     * owned, or else the first alternative. Node 3 with only node 2 owned gives {ramo, 2}.
     */
    public static int[] pai(long nodes, int ramo, int no) {
        if (no == 0) {
            return null;
        }
        for (int[] alt : REQ[no]) {
            boolean todos = true;
            for (int j : alt) {
                if (!tem(nodes, ramo, j)) {
                    todos = false;
                    break;
                }
            }
            if (todos) {
                return new int[]{ramo, alt[0]};
            }
        }
        return new int[]{ramo, REQ[no][0][0]};
    }

    /**
     * Nodes inside an alternative are joined with the "e" text and alternatives with the "ou"
     * text, and node numbers are shown 1-based, so node 3 reads as node 2 or node 3.
     */
    public static String nomeReq(int no, LinhagemTextos T) {
        if (REQ[no].length == 0) {
            return T.t("racial_tree.ui.req.nenhum");
        }
        String ou = null;
        for (int[] alt : REQ[no]) {
            String e = null;
            for (int j : alt) {
                String no2 = T.t("racial_tree.ui.no", j + 1);
                e = e == null ? no2 : T.t("racial_tree.ui.req.e", e, no2);
            }
            ou = ou == null ? e : T.t("racial_tree.ui.req.ou", ou, e);
        }
        return ou;
    }

    public static String chaveLang(String raca, int ramo, int no) {
        return "racial_tree." + raca + "." + ramo + "." + no;
    }

    public static Item item(String raca, int r, int i, long nodes, int total,
                            boolean leitura, boolean semPrestigio, LinhagemTextos T) {
        return item(raca, r, i, nodes, total, leitura, semPrestigio, false, null, T);
    }

    /**
     * The pvp and recarga rows appear only when their translation keys exist. Row order is
     * desligada, pvp, recarga, requisitos, custo. Read-only mode replaces the computed state with
     * LEITURA.
     */
    public static Item item(String raca, int r, int i, long nodes, int total,
                            boolean leitura, boolean semPrestigio, boolean desligada,
                            Numeros numeros, LinhagemTextos T) {
        String b = chaveLang(raca, r, i);
        String pvp = T.tem(b + ".pvp") ? T.t(b + ".pvp", args(numeros, b + ".pvp")) : "";
        String rec = T.tem(b + ".recarga") ? T.t(b + ".recarga", args(numeros, b + ".recarga")) : "";
        Estado st = leitura ? Estado.LEITURA : estado(nodes, r, i, total);
        List<Info> info = new ArrayList<>();
        if (desligada) {
            info.add(new Info("desligada", T.t("racial_tree.ui.info.servidor"),
                    T.t("racial_tree.ui.passiva_desligada")));
        }
        if (!pvp.isEmpty()) {
            info.add(new Info("pvp", T.t("racial_tree.ui.info.pvp"), pvp));
        }
        if (!rec.isEmpty()) {
            info.add(new Info("recarga", T.t("racial_tree.ui.info.recarga"), rec));
        }
        info.add(new Info("requisitos", T.t("racial_tree.ui.info.requisitos"), nomeReq(i, T)));
        info.add(new Info("custo", T.t("racial_tree.ui.info.custo"), T.t("racial_tree.ui.pr", CUSTO[i])));
        // Only DISPONIVEL gets a clickable button. The keystone shows the prestige text when
        // semPrestigio is set and points are short.
        Botao botao = switch (st) {
            case ATIVA -> new Botao(T.t("racial_tree.ui.botao.ativa"), false, true);
            case DISPONIVEL -> new Botao(T.t("racial_tree.ui.botao.desbloquear", CUSTO[i]), true, false);
            case PONTOS -> new Botao(semPrestigio && i == 4
                    ? T.t("racial_tree.ui.prestigio1") : T.t("racial_tree.ui.botao.sem_pr"), false, false);
            case BLOQUEADA -> new Botao(T.t("racial_tree.ui.botao.requisitos"), false, false);
            case LEITURA -> new Botao(T.t("racial_tree.ui.botao.leitura"), false, false);
        };
        // A disabled passive replaces the button unless in read-only mode, and keeps the selected
        // look only when the node is owned.
        if (desligada && st != Estado.LEITURA) {
            botao = new Botao(T.t("racial_tree.ui.botao.desligada"), false, st == Estado.ATIVA);
        }
        return new Item(r, i, i == 4, false, st,
                T.t(b + ".nome"), T.t(b + ".resumo"), T.t(b + ".efeito", args(numeros, b + ".efeito")),
                Collections.unmodifiableList(info), botao, false);
    }

    /**
     * A null Numeros or a null result becomes an empty argument array, so the text is built
     * without arguments.
     */
    private static Object[] args(Numeros n, String chave) {
        if (n == null) {
            return new Object[0];
        }
        Object[] a = n.args(chave);
        return a == null ? new Object[0] : a;
    }

    /**
     * The trait is not a tree node, so it uses -1 for branch and index and is always ATIVA.
     */
    public static Item itemTraco(String raca, LinhagemTextos T) {
        List<Info> info = List.of(
                new Info("origem", T.t("racial_tree.ui.info.origem"), T.t("racial_tree.ui.traco.origem")),
                new Info("custo", T.t("racial_tree.ui.info.custo"), T.t("racial_tree.ui.traco.custo")));
        return new Item(-1, -1, false, true, Estado.ATIVA,
                T.t("racial_tree." + raca + ".traco.nome"),
                T.t("racial_tree." + raca + ".fantasia"),
                T.t("racial_tree." + raca + ".traco.efeito"), info,
                new Botao(T.t("racial_tree.ui.botao.sempre_ativo"), false, true), false);
    }

    /**
     * Linear search; an unknown id gives -1.
     */
    public static int indiceRaca(String id) {
        for (int k = 0; k < RACAS.length; k++) {
            if (RACAS[k].equals(id)) {
                return k;
            }
        }
        return -1;
    }

    public enum Estado {ATIVA, DISPONIVEL, PONTOS, BLOQUEADA, LEITURA}

    public record Info(String tipo, String rotulo, String valor) {
    }

    public record Botao(String texto, boolean ativo, boolean sel) {
    }

    @FunctionalInterface
    public interface Numeros {
        Object[] args(String chave);
    }

    /**
     * c is the branch, i the node and k marks the keystone. The with-methods return copies with
     * the info list (and the merged flag) or the effect replaced. temInfo and info match the first
     * row of the given tipo.
     */
    public record Item(int c, int i, boolean k, boolean traco, Estado estado, String nome,
                       String r, String e, List<Info> info, Botao botao, boolean fundido) {
        public Item comInfo(List<Info> novo, boolean fundir) {
            return new Item(c, i, k, traco, estado, nome, r, e, novo, botao, fundir);
        }

        public Item comEfeito(String novoEfeito, List<Info> novo) {
            return new Item(c, i, k, traco, estado, nome, r, novoEfeito, novo, botao, fundido);
        }

        public boolean temInfo(String tipo) {
            for (Info x : info) {
                if (x.tipo().equals(tipo)) {
                    return true;
                }
            }
            return false;
        }

        public Info info(String tipo) {
            for (Info x : info) {
                if (x.tipo().equals(tipo)) {
                    return x;
                }
            }
            return null;
        }
    }
}
