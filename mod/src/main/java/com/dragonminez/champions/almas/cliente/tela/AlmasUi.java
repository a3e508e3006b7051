/*
 * Keeps the client-side state of a soul-collection screen: the current page, the detail sheet,
 * scroll and hover values, a timed message, an awakening scene and a queue of notice cards. Click
 * and hold actions arrive as strings and either change pages or build server requests through
 * AlmasPedidos, which are handed to a Saida. When a projection comes back, aoProjecao matches it
 * to the request it answers. It then shows a message or a scene, refetches the open sheet, and
 * acknowledges newly obtained souls. Every time value is a caller-supplied millisecond clock, and
 * all methods share the same mutable fields.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dragonminez.champions.almas.comum.AlmaFamilia;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

public final class AlmasUi {
    public enum Pagina { ELO, PANTEAO, GUARDIOES, EXPEDICOES, FICHA }

    public interface Saida {
        void enviar(AlmasPedidos.Pedido pedido);
        void irMissoes();
        void irSagas();
        void som();

        default void abrirProva(AlmasModelo.Alma alma, int estrelaNova) {
        }
    }

    public static final String[] SLOTS = {"CHAMADO", "ECO1", "ECO2"};

    /**
     * Null or any unrecognised name falls back to tab 0.
     */
    public static int abaPorNome(String nome) {
        return switch (nome == null ? "" : nome) {
            case "evoluir" -> 1;
            case "chamado" -> 2;
            case "memorias" -> 3;
            default -> 0;
        };
    }

    public record CenaDados(String icone, String nome, int raridade, int de, int para, long inicio) {}

    public record Cartao(String icone, String def, int raridade, int estrelas, int marco, int mais) {}

    public Pagina pagina = Pagina.ELO;
    /**
     * Page that "voltar" returns to from the sheet.
     */
    public Pagina voltarPara = Pagina.PANTEAO;
    public long paginaDesde;
    public String fichaDef;
    public int fichaAba;
    public AlmaFamilia filtro;
    /**
     * Slot name chosen with "trocar:"; while set, picking a tile in PANTEAO equips into this slot
     * instead of opening its sheet.
     */
    public String escolhendo;
    public boolean colocar;
    public float rolGrade;
    public float rolGradeAlvo;
    public float rolFicha;
    public float rolFichaAlvo;
    public int rolFichaMax;
    public int rolGradeMax;
    public String msg;
    public long msgAte;
    public CenaDados cena;
    public int sonsCena;
    /**
     * Notice cards waiting to be shown, oldest first; cartaoDesde is when the front card started,
     * with 0 meaning not started.
     */
    public final Deque<Cartao> cartoes = new ArrayDeque<>();
    public long cartaoDesde;
    public final AlmasPedidos pedidos;
    public final AlmasPedidos.Segurar segurar = new AlmasPedidos.Segurar();
    /**
     * Soul ids already acknowledged by this instance, so each new soul is batched and carded only
     * once.
     */
    private final Set<String> vistas = new HashSet<>();
    /**
     * Only values above zero are kept; a key missing from the map reads as 0.
     */
    private final Map<String, Float> hovers = new HashMap<>();
    private String pedidoFicha = "";

    public static final float CARTAO_S = 2.3f;
    public static final int VISTAS_POR_PEDIDO = 12;

    public AlmasUi(LongSupplier relogio) {
        this.pedidos = new AlmasPedidos(relogio);
    }

    /**
     * Eases the stored value toward 1 or 0 at a rate of 14 per second, snapping when within 0.01.
     * For example, with dt = 0.05 the factor is 0.7, so a value of 0 moves to 0.7 on the first
     * frame.
     */
    public float hover(String chave, boolean ativo, float dt) {
        float v = hovers.getOrDefault(chave, 0f);
        float alvo = ativo ? 1f : 0f;
        v += (alvo - v) * Math.min(1f, dt * 14f);
        if (Math.abs(alvo - v) < 0.01f) v = alvo;
        if (v == 0f) hovers.remove(chave);
        else hovers.put(chave, v);
        return v;
    }

    public void ir(Pagina destino, long agora) {
        // Any page other than PANTEAO drops a pending slot choice.
        if (destino != Pagina.PANTEAO) escolhendo = null;
        pagina = destino;
        paginaDesde = agora;
        colocar = false;
        rolFichaAlvo = 0f;
        rolFicha = 0f;
    }

    public void abrirFicha(String def, int aba, AlmasModelo modelo, long agora, Saida saida) {
        // Opening a sheet from another sheet keeps the earlier return page, so "voltar" goes back
        // past all sheets.
        voltarPara = pagina == Pagina.FICHA ? voltarPara : pagina;
        fichaDef = def;
        fichaAba = aba;
        ir(Pagina.FICHA, agora);
        pedirFicha(modelo, agora, saida);
    }

    public void pedirFicha(AlmasModelo modelo, long agora, Saida saida) {
        // With no principal soul for fichaDef, no request is sent.
        AlmasModelo.Alma principal = modelo.principal(fichaDef);
        if (principal == null) return;
        pedidoFicha = principal.id();
        pedir("abrir", "alma=" + principal.id(), agora, saida);
    }

    /**
     * Unlike abrirDeNovo, this also restarts the page timer.
     */
    public void abrir(long agora, Saida saida) {
        paginaDesde = agora;
        pedir("abrir", "", agora, saida);
    }

    public void abrirDeNovo(long agora, Saida saida) {
        pedir("abrir", "", agora, saida);
    }

    private boolean pedir(String acao, String campos, long agora, Saida saida) {
        // When AlmasPedidos returns no request, nothing is sent and false tells the caller to skip
        // its sound.
        AlmasPedidos.Pedido pedido = pedidos.pedir(acao, campos, agora);
        if (pedido == null) return false;
        saida.enviar(pedido);
        return true;
    }

    public void mensagem(String chave, long agora) {
        msg = chave;
        msgAte = agora + 3200L;
    }

    /**
     * Returns true for every recognised action, even when no request was sent; false lets the
     * caller handle the action itself.
     */
    public boolean clique(String acao, AlmasModelo modelo, long agora, Saida saida) {
        if (acao.startsWith("pag:")) {
            // Pagina.valueOf throws IllegalArgumentException for a name that is not a Pagina
            // constant.
            ir(Pagina.valueOf(acao.substring(4)), agora);
            saida.som();
            return true;
        }
        if (acao.equals("voltar")) {
            if (pagina == Pagina.PANTEAO && escolhendo != null) {
                escolhendo = null;
                ir(Pagina.ELO, agora);
            } else {
                ir(voltarPara, agora);
            }
            saida.som();
            return true;
        }
        if (acao.startsWith("filtro:")) {
            int f = Integer.parseInt(acao.substring(7));
            // A negative index clears the family filter; the grid scroll restarts at the top.
            filtro = f < 0 ? null : AlmaFamilia.de(f);
            rolGrade = rolGradeAlvo = 0f;
            saida.som();
            return true;
        }
        if (acao.startsWith("tile:")) {
            String def = acao.substring(5);
            if (escolhendo != null) {
                AlmasModelo.Alma alma = modelo.principal(def);
                if (alma != null && pedir("equipar", "slot=" + escolhendo + ";alma=" + alma.id(), agora, saida)) {
                    saida.som();
                }
            } else {
                abrirFicha(def, 0, modelo, agora, saida);
                saida.som();
            }
            return true;
        }
        if (acao.startsWith("trocar:")) {
            escolhendo = acao.substring(7);
            // Sets the page directly instead of calling ir, so colocar and the sheet scroll keep
            // their values.
            pagina = Pagina.PANTEAO;
            paginaDesde = agora;
            filtro = null;
            saida.som();
            return true;
        }
        if (acao.startsWith("aba:")) {
            fichaAba = Integer.parseInt(acao.substring(4));
            rolFichaAlvo = rolFicha = 0f;
            saida.som();
            return true;
        }
        if (acao.equals("missao")) {
            saida.som();
            saida.irMissoes();
            return true;
        }
        if (acao.equals("saga")) {
            saida.som();
            saida.irSagas();
            return true;
        }
        if (acao.equals("despertar:ver")) {
            // Opens the sheet of the soul in the CHAMADO slot on tab 1; the sound plays even if
            // that slot is empty.
            AlmasModelo.Alma c = modelo.porId(modelo.chamado);
            if (c != null) abrirFicha(c.def(), 1, modelo, agora, saida);
            saida.som();
            return true;
        }
        if (acao.equals("elo:colocar")) {
            colocar = !colocar;
            saida.som();
            return true;
        }
        if (acao.startsWith("elo:slot:")) {
            AlmasModelo.Alma principal = modelo.principal(fichaDef);
            // The slot name follows the "elo:slot:" prefix. Placing mode closes whether or not a
            // request went out.
            if (principal != null && pedir("equipar", "slot=" + acao.substring(9) + ";alma=" + principal.id(), agora, saida)) {
                saida.som();
            }
            colocar = false;
            return true;
        }
        if (acao.equals("elo:tirar")) {
            AlmasModelo.Alma principal = modelo.principal(fichaDef);
            if (principal != null) {
                // Finds the slot holding this soul; an empty alma field then asks the server to
                // empty it. If the soul is in no slot, nothing is sent.
                String slot = principal.id().equals(modelo.chamado) ? "CHAMADO"
                    : principal.id().equals(modelo.eco1) ? "ECO1"
                    : principal.id().equals(modelo.eco2) ? "ECO2" : null;
                if (slot != null && pedir("equipar", "slot=" + slot + ";alma=", agora, saida)) {
                    saida.som();
                }
            }
            return true;
        }
        if (acao.equals("prova:abrir")) {
            AlmasModelo.Alma principal = modelo.principal(fichaDef);
            AlmasModelo.Cotacao cotacao = modelo.cotacao;
            // The trial opens only when the quote is for this soul, needs a trial not yet done,
            // and the model reports it as open.
            if (principal != null && cotacao != null && cotacao.alma().equals(principal.id())
                    && cotacao.provaPrecisa() && !cotacao.provaFeita()
                    && modelo.provaAberta) {
                saida.som();
                saida.abrirProva(principal, cotacao.estrelaNova());
            }
            return true;
        }
        if (acao.equals("base:aviso")) {
            mensagem("almas.msg.ir_ao_core", agora);
            saida.som();
            return true;
        }
        return false;
    }

    /**
     * Runs after a hold gesture finishes. Every branch needs a principal soul for the open sheet,
     * and unknown actions do nothing.
     */
    public void completouSegurar(String acao, AlmasModelo modelo, long agora, Saida saida) {
        AlmasModelo.Alma principal = modelo.principal(fichaDef);
        if (principal == null) return;
        switch (acao) {
            case "seg:despertar" -> {
                AlmasModelo.Cotacao cotacao = modelo.cotacao;
                // Awakening uses the current quote's star and value, and only when the quote
                // allows it and belongs to this soul.
                if (cotacao != null && cotacao.pode() && cotacao.alma().equals(principal.id())) {
                    pedir("despertar", "alma=" + principal.id() + ";estrela=" + cotacao.estrelaNova()
                        + ";cotacao=" + cotacao.cotacao(), agora, saida);
                }
            }
            case "seg:treinar" -> pedir("treinar", "alma=" + principal.id() + ";xp=" + xpTreino(principal), agora, saida);
            case "seg:dissolver" -> {
                AlmasModelo.Alma alvo = modelo.dissolvivel(fichaDef);
                if (alvo != null) pedir("dissolver", "alma=" + alvo.id(), agora, saida);
            }
        }
    }

    /**
     * XP still needed for the next level, at least 1. For example, 80 of 100 gives 20, and 100 of
     * 100 gives 1.
     */
    public static long xpTreino(AlmasModelo.Alma alma) {
        return Math.max(1L, alma.xpProximo() - alma.xp());
    }

    public void aoProjecao(AlmasModelo antes, AlmasModelo depois, String result, String requestId,
                           long agora, Saida saida) {
        // Only a non-empty id that AlmasPedidos recognises yields the request being answered;
        // otherwise just the new-soul check below runs.
        AlmasPedidos.Pedido resposta = requestId == null || requestId.isEmpty() ? null : pedidos.resposta(requestId);
        if (resposta != null) {
            boolean ok = "SUCCESS".equals(result);
            switch (resposta.acao()) {
                case "despertar" -> {
                    if (ok) {
                        AlmasModelo.Alma de = antes.porId(AlmasPedidos.campo(resposta.campos(), "alma"));
                        AlmasModelo.Alma para = depois.porId(AlmasPedidos.campo(resposta.campos(), "alma"));
                        AlmasModelo.Alma base = para != null ? para : de;
                        if (base != null) {
                            // Star count comes from the new model, or old stars plus one if the
                            // soul is absent there. For example, 3 new stars play a 2→3 scene, and
                            // the start is floored at 1.
                            int novas = para != null ? para.estrelas() : base.estrelas() + 1;
                            cena = new CenaDados(base.icone(), base.nome(), base.raridade(), Math.max(1, novas - 1), novas, agora);
                            sonsCena = 0;
                        }
                    } else {
                        mensagemDe(result, agora);
                    }
                }
                case "treinar" -> {
                    if (ok) {
                        mensagem("almas.msg.treinou", agora);
                    } else {
                        mensagemDe(result, agora);
                    }
                }
                case "dissolver" -> {
                    if (ok) {
                        mensagem("almas.msg.dissolveu", agora);
                    } else if ("INVALID_STATE".equals(result)) {
                        // For INVALID_STATE, a protected soul is reported apart from one that is
                        // held for another reason.
                        mensagem(fichaDef != null && depois.dissolucao(fichaDef).protegida()
                            ? "almas.res.dissolver.protegida" : "almas.res.dissolver.presa", agora);
                    } else {
                        mensagemDe(result, agora);
                    }
                }
                case "equipar" -> {
                    if (!ok) {
                        mensagemDe(result, agora);
                    } else if (pagina == Pagina.PANTEAO && escolhendo != null) {
                        escolhendo = null;
                        ir(Pagina.ELO, agora);
                    }
                }
                default -> { }
            }
            // Other successful actions refetch the open sheet; "abrir" and "vista" are excluded
            // because they do not change it.
            if (ok && pagina == Pagina.FICHA && !"abrir".equals(resposta.acao())
                    && !"vista".equals(resposta.acao())) {
                pedirFicha(depois, agora, saida);
            }
        }
        // Runs on every projection, whether or not it answered one of our requests.
        reconhecerNovas(depois, agora, saida);
    }

    private void mensagemDe(String result, long agora) {
        // Null or unlisted results map to the generic error key.
        mensagem(switch (result == null ? "" : result) {
            case "INSUFFICIENT" -> "almas.res.falta";
            case "CONFLICT", "EXPIRED" -> "almas.res.mudou";
            case "PROVIDER_UNAVAILABLE", "SERVER_UNAVAILABLE" -> "almas.res.fora";
            case "DENIED", "NO_PERMISSION" -> "almas.res.negado";
            case "LIMIT_REACHED" -> "almas.res.limite";
            case "INVALID_STATE" -> "almas.res.estado";
            default -> "almas.res.erro";
        }, agora);
    }

    /**
     * Each new, not yet acknowledged soul goes into "vista" requests of up to 12 ids; for example,
     * 30 souls give batches of 12, 12 and 6. The first three get their own card and the rest share
     * one card whose mais holds their count.
     */
    private void reconhecerNovas(AlmasModelo modelo, long agora, Saida saida) {
        // definitions obtained for the first time by one of the new souls
        Set<String> defsNovas = new HashSet<>();
        int normais = 0;
        int sobras = 0;
        StringBuilder ids = new StringBuilder();
        int naPilha = 0;
        for (AlmasModelo.Alma alma : modelo.almas) {
            if (!alma.nova() || !vistas.add(alma.id())) continue;
            // A definition counts as first obtained when this soul is the only one of its
            // definition in the model.
            if (modelo.daDef(alma.def()).size() == 1) defsNovas.add(alma.def());
            ids.append(naPilha++ == 0 ? "" : ",").append(alma.id());
            if (naPilha == VISTAS_POR_PEDIDO) {
                pedir("vista", "alma=" + ids, agora, saida);
                ids.setLength(0);
                naPilha = 0;
            }
            if (normais < 3) {
                cartoes.addLast(new Cartao(alma.icone(), alma.def(), alma.raridade(), alma.estrelas(), 0, 0));
                normais++;
            } else {
                sobras++;
            }
        }
        if (naPilha > 0) pedir("vista", "alma=" + ids, agora, saida);
        if (sobras > 0) cartoes.addLast(new Cartao("", "", 0, 0, 0, sobras));
        int total = modelo.definicoesObtidas();
        int faltam = total - defsNovas.size();
        // For each milestone 4, 8, 12 and 16, a card is added when the count reaches it only with
        // the new definitions. For example, a total of 9 with 2 new gives faltam 7, so only 8
        // qualifies.
        for (int marco = 4; marco <= 16; marco += 4) {
            if (faltam < marco && total >= marco) cartoes.addLast(new Cartao("", "", 0, 0, marco, 0));
        }
        // The card timer starts only when no scene is playing and no card is already timed.
        if (!cartoes.isEmpty() && cartaoDesde == 0L && cena == null) cartaoDesde = agora;
    }

    /**
     * Cards wait while a scene plays. Each is shown for CARTAO_S seconds, and at most one card is
     * dropped per call.
     */
    public Cartao cartaoAtual(long agora) {
        if (cena != null || cartoes.isEmpty()) return null;
        if (cartaoDesde == 0L) cartaoDesde = agora;
        if ((agora - cartaoDesde) / 1000f >= CARTAO_S) pularCartao(agora);
        return cartoes.peekFirst();
    }

    public void pularCartao(long agora) {
        cartoes.pollFirst();
        // An empty queue resets the timer to 0, so the next batch starts timing when first shown.
        cartaoDesde = cartoes.isEmpty() ? 0L : agora;
    }

    public float tempoCena(long agora) {
        return cena == null ? 0f : (agora - cena.inicio()) / 1000f;
    }

    /**
     * Marks every scene sound as played. Before 3.35 s, the start is moved back so the scene jumps
     * to that point; a later call ends it.
     */
    public void pularCena(long agora) {
        if (cena == null) return;
        sonsCena = AlmasCenas.SONS.length;
        if (tempoCena(agora) < 3.35f) {
            cena = new CenaDados(cena.icone(), cena.nome(), cena.raridade(), cena.de(), cena.para(),
                agora - 3350L);
        } else {
            cena = null;
        }
    }

    /**
     * Returns each scene sound once, in order, after its start time in SONS_S has passed; one
     * sound per call.
     */
    public String proximoSom(long agora) {
        if (cena == null || sonsCena >= AlmasCenas.SONS.length) return null;
        if (tempoCena(agora) < AlmasCenas.SONS_S[sonsCena]) return null;
        return AlmasCenas.SONS[sonsCena++];
    }

}
