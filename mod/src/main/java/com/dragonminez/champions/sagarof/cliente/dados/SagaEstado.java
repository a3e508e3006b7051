package com.dragonminez.champions.sagarof.cliente.dados;

import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseVista;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.ultimates.UltimatesVista;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tudo o que chega da Saga reunido num lugar so: le as paginas do {@code cajado} e da {@code arvore}
 * e a fatia {@code sf13} (com {@code hab}, exames, estrelas e o resto).
 *
 * <p>Alem da fatia nova ela traz dois julgamentos. Um de comparar a pagina anterior com a nova, para
 * dizer o que acabou de acontecer: o nivel que abriu, a nota que saiu, o exercicio entregue, o aprendido
 * e o equipado da arvore, a estrela somada. E um de correlatar com o que a tela pediu, para devolver
 * um RECUSADO ou um SALVO sem a tela carregar promessa nenhuma.
 */
public final class SagaEstado {
    private static final long ESPERA_MS = 2500L;

    /** Um tiro de limite do exame: fortes, segundos e as duas restricoes. */
    public record Limite(int fortes, int segundos, boolean semAjuda, boolean semRetorno) {}

    /** Uma proeza: texto e pontos. */
    public record Proeza(String texto, double pontos) {}

    /** O que a saga conta do que ja foi feito ali. */
    public record NumerosII(
            String raca, List<Proeza> proezas, double teto,
            int[] marcos, int segurar, int desperto, double drenoCrua, double drenoLapidada) {

        public static final NumerosII NENHUM = new NumerosII("", List.of(), 0, new int[0], 0, 0, 0, 0);

        /** Verdadeiro quando a saga marcou o despertar. */
        public boolean chegou() {
            return desperto > 0;
        }
    }

    /** Recarga de um slot de hab: o no, quando acaba e a duracao total. */
    public record Recarga(String no, long ate, long total) {
        public static final Recarga NENHUMA = new Recarga("", 0, 0);
    }

    /** Um fato que acabou de acontecer, para a tela reagir. */
    public enum Fato {
        ARVORE_APRENDEU, ARVORE_LIBEROU, ARVORE_EQUIPOU, ARVORE_TIROU, ARVORE_SALVOU, ARVORE_RECUSA,
        CAJADO_EXERCICIO, CAJADO_NOTA, CAJADO_NIVEL, CAJADO_RELATORIO, CAJADO_PEDIDO, ESTRELA
    }

    /** Pedido que a tela fez, esperando a saga dizer se acatou ou nao. */
    private record Espera(int acao, String no, int vaga, long desde) {}

    private CajadoVista cajado = CajadoVista.VAZIA;
    private ArvoreVista arvore = ArvoreVista.VAZIA;
    private RecorteSaga recorte = RecorteSaga.PADRAO;
    private RepriseVista reprise = RepriseVista.VAZIA;
    private Map<String, ArvoreVista.Demo> demos = Map.of();
    /** Regras das ultimates lidas da fatia {@code ults}, por chave. */
    private Map<String, UltimatesVista.Regra> ults = Map.of();
    /** Ultimo selo divino recebido ({@code danoDivino}). */
    private com.dragonminez.champions.sagarof.cliente.ultimates.SeloDivino selo =
            com.dragonminez.champions.sagarof.cliente.ultimates.SeloDivino.NADA;
    /** Ultimates recem liberadas na arvore, ainda por mostrar. */
    private final Set<String> ultsNovas = new HashSet<>();
    private Limite[][] limites = new Limite[0][];
    private NumerosII ii = NumerosII.NENHUM;
    /**
     * -1 marks that no star count has arrived yet.
     */
    private int estrelas = -1;
    private boolean cajadoChegou;
    private boolean arvoreChegou;
    /** Quando a pagina do cajado trouxe um relatorio novo. */
    private long relatorioMs;
    private final Recarga[] recargas = { Recarga.NENHUMA, Recarga.NENHUMA };

    private final Map<String, Long> novosCajado = new HashMap<>();
    private final Map<String, Long> novosArvore = new HashMap<>();
    private Espera espera;
    /** Ultima vaga que a Saga confirmou ter salvo. */
    private int salvo;

    public CajadoVista cajado() { return cajado; }

    public ArvoreVista arvore() { return arvore; }

    public RecorteSaga recorte() { return recorte; }

    public RepriseVista reprise() { return reprise; }

    public Map<String, ArvoreVista.Demo> demos() { return demos; }

    public UltimatesVista.Regra regra(String canon) { return ults.getOrDefault(canon, UltimatesVista.Regra.NAO_DISSE); }

    public com.dragonminez.champions.sagarof.cliente.ultimates.SeloDivino selo() { return selo; }

    public Set<String> ultsNovas() { return ultsNovas; }

    public NumerosII ii() { return ii; }

    public int estrelas() { return estrelas; }

    public boolean cajadoChegou() { return cajadoChegou; }

    public boolean arvoreChegou() { return arvoreChegou; }

    public long relatorioMs() { return relatorioMs; }

    /**
     * These return the live maps, which esquecerVelhas and limpar clear in place.
     */
    public Map<String, Long> novosCajado() { return novosCajado; }

    public Map<String, Long> novosArvore() { return novosArvore; }

    public int salvo() { return salvo; }

    /** A tela mandou algo para a arvore: a partir de agora espera saber se a saga acatou. */
    public void pediuArvore(int acao, String no, int vaga, long agora) {
        // A null node is stored as "" so the equals against the tree's last event never meets a
        // null.
        espera = new Espera(acao, no == null ? "" : no, vaga, agora);
    }

    /** Ainda ha um pedido no ar sem resposta, dentro do prazo de espera. */
    public boolean esperandoArvore(long agora) {
        // After 2500 ms this turns false, but the pending request stays stored until a matching
        // page arrives or limpar runs.
        return espera != null && agora - espera.desde() < ESPERA_MS;
    }

    /**
     * Os habs, precs e a doutrina que estao valendo: ativos e liberados, ou aprendendo quando a
     * arvore esta em sala.
     */
    public List<String> ligados() {
        // Room for the two hab slots, the two prec slots and the doctrine.
        List<String> ids = new ArrayList<>(5);
        for (String id : arvore.hab()) ligado(ids, id);
        for (String id : arvore.prec()) ligado(ids, id);
        ligado(ids, arvore.doutrina());
        return ids;
    }

    private void ligado(List<String> ids, String id) {
        ArvoreVista.No no = arvore.no(id);
        // A node counts only when it is active, and either released, or still being learned while
        // the tree is in a room.
        if (no != null && no.ativo() && (no.liberado() || (arvore.sala() && no.aprendendo()))) {
            ids.add(id);
        }
    }

    public Recarga recarga(int slot) {
        // Slots are 1-based. Any other value gives NENHUMA rather than an index error.
        return slot >= 1 && slot <= 2 ? recargas[slot - 1] : Recarga.NENHUMA;
    }

    /** O tiro de um botao do exame, ou null se aquela estrela nem existe. */
    public Limite limite(int nivel, int estrela) {
        // Level and star are both 1-based. Anything outside the grid, or a short row, gives null.
        if (nivel < 1 || nivel > limites.length || estrela < 1) return null;
        Limite[] linha = limites[nivel - 1];
        return linha != null && estrela <= linha.length ? linha[estrela - 1] : null;
    }

    /** Tudo volta ao estado inicial. */
    public void limpar() {
        cajado = CajadoVista.VAZIA;
        arvore = ArvoreVista.VAZIA;
        recorte = RecorteSaga.PADRAO;
        reprise = RepriseVista.VAZIA;
        demos = Map.of();
        ults = Map.of();
        selo = com.dragonminez.champions.sagarof.cliente.ultimates.SeloDivino.NADA;
        ultsNovas.clear();
        limites = new Limite[0][];
        ii = NumerosII.NENHUM;
        estrelas = -1;
        arvoreChegou = false;
        cajadoChegou = false;
        relatorioMs = 0;
        recargas[0] = recargas[1] = Recarga.NENHUMA;
        novosCajado.clear();
        novosArvore.clear();
        espera = null;
        salvo = 0;
    }

    public void recorte(String texto) {
        recorte = RecorteSaga.de(texto);
    }

    /**
     * Chegou uma pagina do cajado: o {@code sf13} primeiro, a fatia {@code ativo}/{@code niveis} depois.
     * Os "novos" so aparecem depois da primeira pagina da mesma raca, porque a primeira nao e
     * conquista nenhuma, e sim o chao de onde se mede.
     */
    public List<Fato> cajado(String json, long agora) {
        List<Fato> fatos = new ArrayList<>();
        JsonObject obj = ler(json);
        if (obj == null) return fatos;
        JsonObject recado = RecorteSaga.obj(obj, "sf13");
        if (recado != null) recado(recado, agora, fatos);
        // The page is rebuilt only when it carries ativo or niveis, so a message that carries just
        // sf13 leaves the current page and its baseline untouched.
        if (obj.has("ativo") || obj.has("niveis")) {
            pagina(CajadoVista.de(obj), agora, fatos);
        }
        return fatos;
    }

    private void pagina(CajadoVista atual, long agora, List<Fato> fatos) {
        CajadoVista antiga = cajado;
        // Changes only count when an earlier page of the same race with at least one level was
        // seen. The first page, or a race change, only sets the baseline.
        boolean reacendeu = cajadoChegou && antiga.raca().equals(atual.raca()) && !antiga.niveis().isEmpty();
        cajado = atual;
        cajadoChegou = true;
        if (!atual.relatorio().vazio() && !atual.relatorio().equals(antiga.relatorio())) {
            if (reacendeu) fatos.add(Fato.CAJADO_RELATORIO);
            // The report time is recorded even on the baseline page. Only the CAJADO_RELATORIO
            // fact waits for reacendeu.
            relatorioMs = agora;
        }
        if (!reacendeu) return;

        for (CajadoVista.Nivel nivel : atual.niveis()) {
            CajadoVista.Nivel velho = antiga.nivelDe(nivel.n());
            if (velho == null) continue;
            if (nivel.aberto() && !velho.aberto()) {
                novosCajado.put("nivel:" + nivel.n(), agora);
                fatos.add(Fato.CAJADO_NIVEL);
            }
            for (CajadoVista.Exercicio ex : nivel.exercicios()) {
                for (CajadoVista.Exercicio ve : velho.exercicios()) {
                    if (ex.id().equals(ve.id()) && ex.feito() && !ve.feito()) {
                        novosCajado.put("ex:" + ex.id(), agora);
                        fatos.add(Fato.CAJADO_EXERCICIO);
                    }
                }
            }
            int de = velho.exame().grau();
            int para = nivel.exame().grau();
            // cada nota nova entra um pouco depois da anterior
            for (int n = de + 1; n <= para; n++) {
                // Each new grade gets its own timestamp 160 ms after the previous one so the
                // grades appear one by one. Example: a grade going from 1 to 4 marks notes 2, 3
                // and 4 at agora, agora+160 and agora+320.
                novosCajado.put("nota:" + nivel.n() + ":" + n, agora + 160L * (n - de - 1));
            }
            if (para > de) fatos.add(Fato.CAJADO_NOTA);
        }
        // A request counts as delivered only when it is the same non-empty id that was not done
        // before. A new request arriving already done is not reported.
        if (atual.pedido().feito() && !antiga.pedido().feito()
                && atual.pedido().id().equals(antiga.pedido().id()) && !atual.pedido().id().isEmpty()) {
            fatos.add(Fato.CAJADO_PEDIDO);
        }
    }

    /** Le a fatia {@code sf13} e atualiza cada parte que vier nela. */
    private void recado(JsonObject sf13, long agora, List<Fato> fatos) {
        JsonObject rep = RecorteSaga.obj(sf13, "reprise");
        if (rep != null) reprise = RepriseVista.de(rep);
        JsonObject dm = RecorteSaga.obj(sf13, "demos");
        if (dm != null) demos = ArvoreVista.demos(dm);
        JsonObject ult = RecorteSaga.obj(sf13, "ults");
        if (ult != null) ults = regras(ult);
        JsonObject sd = RecorteSaga.obj(sf13, "danoDivino");
        if (sd != null) selo = com.dragonminez.champions.sagarof.cliente.ultimates.SeloDivino.de(sd);
        JsonObject jarros = RecorteSaga.obj(sf13, "ii");
        if (jarros != null) ii = numeros(jarros);
        if (sf13.has("exames")) limites = limites(RecorteSaga.arr(sf13, "exames"));
        if (sf13.has("estrelas")) {
            int especifico = (int) Math.max(0, Math.min(9999, RecorteSaga.num(sf13, "estrelas", 0)));
            // ESTRELA fires only after a first count was already read, since -1 means nothing has
            // arrived yet. The count is clamped to 0..9999 first.
            if (estrelas >= 0 && especifico > estrelas) fatos.add(Fato.ESTRELA);
            estrelas = especifico;
        }
        JsonObject hab = RecorteSaga.obj(sf13, "hab");
        if (hab != null) {
            for (int slot = 1; slot <= 2; slot++) {
                JsonObject r = RecorteSaga.obj(hab, Integer.toString(slot));
                if (r == null) continue;
                // Remaining time is clamped to 0..3,600,000 ms, and total is never below it.
                // Example: falta 5000 with total 3000 gives total 5000, so the bar never goes past
                // full.
                long falta = (long) Math.max(0, Math.min(3_600_000, RecorteSaga.num(r, "falta", 0)));
                long total = (long) Math.max(falta, Math.min(3_600_000, RecorteSaga.num(r, "total", 0)));
                recargas[slot - 1] = new Recarga(RecorteSaga.txt(r, "no"), agora + falta, total);
            }
        }
    }

    /** Le as regras de cada ultimate ({@code on}, {@code pvp}), no maximo 64. */
    private static Map<String, UltimatesVista.Regra> regras(JsonObject obj) {
        Map<String, UltimatesVista.Regra> mapa = new HashMap<>();
        for (var e : obj.entrySet()) {
            // At most 64 rules are kept, in the order the entries are iterated. Later ones are
            // dropped and non-object values are skipped.
            if (e.getValue().isJsonObject() && mapa.size() < 64) {
                JsonObject r = e.getValue().getAsJsonObject();
                mapa.put(e.getKey(), new UltimatesVista.Regra(sim(r, "on"), sim(r, "pvp")));
            }
        }
        return mapa;
    }

    private static int sim(JsonObject r, String chave) {
        // Three states: -1 when the key is absent, 1 when true, 0 otherwise.
        return !r.has(chave) ? -1 : RecorteSaga.bool(r, chave, false) ? 1 : 0;
    }

    private static NumerosII numeros(JsonObject obj) {
        List<Proeza> proezas = new ArrayList<>();
        for (JsonElement el : RecorteSaga.arr(obj, "proezas")) {
            // At most three feats are kept. Entries without text are skipped and do not use up a
            // place, and negative points become 0.
            if (el.isJsonObject() && proezas.size() < 3) {
                String texto = RecorteSaga.txt(el.getAsJsonObject(), "t");
                if (!texto.isEmpty()) proezas.add(new Proeza(texto, Math.max(0, RecorteSaga.num(el.getAsJsonObject(), "p", 0))));
            }
        }
        JsonArray marcos = RecorteSaga.arr(obj, "marcos");
        JsonArray jarro = RecorteSaga.arr(obj, "dreno");
        // At most eight marks are read. A non-numeric entry becomes 0, so later positions keep
        // their index.
        int[] faixas = new int[Math.min(8, marcos.size())];
        for (int i = 0; i < faixas.length; i++) {
            faixas[i] = marcos.get(i).isJsonPrimitive() && marcos.get(i).getAsJsonPrimitive().isNumber() ? marcos.get(i).getAsInt() : 0;
        }
        return new NumerosII(
                RecorteSaga.txt(obj, "raca"), List.copyOf(proezas), Math.max(0, RecorteSaga.num(obj, "teto", 0)),
                faixas, (int) RecorteSaga.num(obj, "segurar", 0), (int) RecorteSaga.num(obj, "desperto", 0),
                numero(jarro, 0), numero(jarro, 1));
    }

    private static double numero(JsonArray jarro, int i) {
        try {
            return i < jarro.size() && jarro.get(i).isJsonPrimitive() ? jarro.get(i).getAsDouble() : 0;
        } catch (RuntimeException inutil) {
            return 0;
        }
    }

    private static Limite[][] limites(JsonArray fita) {
        // The grid is capped at 3 levels with 4 stars each. A non-array row gives an empty row,
        // and a non-object entry gives a Limite with -1 counts and both flags false.
        Limite[][] grade = new Limite[Math.min(3, fita.size())][];
        for (int n = 0; n < grade.length; n++) {
            JsonArray linha = fita.get(n).isJsonArray() ? fita.get(n).getAsJsonArray() : new JsonArray();
            grade[n] = new Limite[Math.min(4, linha.size())];
            for (int e = 0; e < grade[n].length; e++) {
                JsonObject r = linha.get(e).isJsonObject() ? linha.get(e).getAsJsonObject() : new JsonObject();
                grade[n][e] = new Limite((int) RecorteSaga.num(r, "f", -1), (int) RecorteSaga.num(r, "s", -1),
                        RecorteSaga.bool(r, "a", false), RecorteSaga.bool(r, "c", false));
            }
        }
        return grade;
    }

    /**
     * Chegou uma pagina da arvore: compara com a anterior e devolve o que mudou, e julga o ultimo
     * pedido da tela contra o que a saga passou a dizer.
     */
    public List<Fato> arvore(String json, long agora) {
        List<Fato> fatos = new ArrayList<>();
        JsonObject obj = ler(json);
        if (obj == null) return fatos;
        ArvoreVista nova = ArvoreVista.de(obj);
        ArvoreVista antiga = arvore;
        // Same rule as the staff page: the first page, or a page for another race, is only a
        // baseline.
        boolean mesmaRaca = arvoreChegou && antiga.raca().equals(nova.raca()) && !antiga.nos().isEmpty();
        arvore = nova;
        arvoreChegou = true;

        Espera pedido = espera;
        // The request is answered only when the action and node of the tree's last event match it.
        // The wait is cleared on that match alone, even after ESPERA_MS has passed. A non-empty r
        // means refused, and action 4 with no refusal stores the slot as saved.
        if (pedido != null && pedido.acao() == nova.ultimo().acao() && pedido.no().equals(nova.ultimo().no())) {
            espera = null;
            if (!nova.ultimo().r().isEmpty()) {
                fatos.add(Fato.ARVORE_RECUSA);
            } else if (pedido.acao() == 4) {
                salvo = pedido.vaga();
                fatos.add(Fato.ARVORE_SALVOU);
            }
        }

        if (!mesmaRaca) return fatos;
        boolean apr = false, lib = false, equ = false, tir = false;
        for (ArvoreVista.No no : nova.nos()) {
            ArvoreVista.No velho = antiga.no(no.id());
            if (velho == null) continue;
            if (no.comprado() && !velho.comprado()) {
                novosArvore.put("compra:" + no.id(), agora);
                apr = true;
            }
            if (no.liberado() && !velho.liberado()) {
                novosArvore.put("lib:" + no.id(), agora);
                lib = true;
                // Released ultimates are only added here. The set is emptied only by limpar or by
                // whoever holds the returned live set.
                if (no.ultimate()) ultsNovas.add(no.id());
            }
        }
        for (int slot = 0; slot < 2; slot++) {
            // An empty slot never counts as equipping. Emptying a previously filled slot is
            // counted as removing.
            if (!nova.hab()[slot].isEmpty() && !nova.hab()[slot].equals(antiga.hab()[slot])) {
                novosArvore.put("eq:hab:" + (slot + 1), agora);
                equ = true;
            }
            if (!nova.prec()[slot].isEmpty() && !nova.prec()[slot].equals(antiga.prec()[slot])) {
                novosArvore.put("eq:prec:" + (slot + 1), agora);
                equ = true;
            }
            tir |= (nova.hab()[slot].isEmpty() && !antiga.hab()[slot].isEmpty())
                    || (nova.prec()[slot].isEmpty() && !antiga.prec()[slot].isEmpty());
        }
        if (!nova.doutrina().isEmpty() && !nova.doutrina().equals(antiga.doutrina())) {
            novosArvore.put("eq:doutrina:1", agora);
            equ = true;
        }
        // One fact per pair: releasing outranks learning, and equipping outranks removing.
        if (lib) fatos.add(Fato.ARVORE_LIBEROU);
        else if (apr) fatos.add(Fato.ARVORE_APRENDEU);
        if (equ) fatos.add(Fato.ARVORE_EQUIPOU);
        else if (tir) fatos.add(Fato.ARVORE_TIROU);
        return fatos;
    }

    public void esquecerVelhas(long agora) {
        // Marks older than 4 s are dropped. The staggered grade marks carry future times, so they
        // live correspondingly longer.
        novosCajado.values().removeIf(t -> agora - t > 4_000);
        novosArvore.values().removeIf(t -> agora - t > 4_000);
    }

    static JsonObject ler(String json) {
        // Blank, unparsable or non-object text gives null. Both callers then return an empty fact
        // list and change nothing.
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException lixo) {
            return null;
        }
    }
}
