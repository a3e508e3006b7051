package com.dragonminez.champions.realidades.servidor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ficha de UM herói (progresso, fila de entregas, recargas, resultado pendente, lab e
 * preferências de apresentação).
 */
public final class Ficha {

    /**
     * novaEntrega refuses any entry beyond MAX_ENTREGAS. feitos is trimmed to MAX_FEITOS.
     */
    public static final int MAX_ENTREGAS = 256;
    public static final int MAX_FEITOS = 2048;

    /** Progresso por rota. */
    public static final class RotaFicha {
        public boolean liberada = false;
        public int vitorias = 0;
        public int finais = 0;
    }

    /** Laboratório. */
    public static final class Lab {
        public int nivel = 1;
        public int xp = 0;
        public Map<String, Integer> mk = new LinkedHashMap<>();
    }

    /** Marcos da semana corrente. */
    public static final class FichaSemana {
        public String id = "";
        public boolean prestigioPago = false;
        public Set<String> meritoFinais = new LinkedHashSet<>();
        public Map<String, Integer> oficina = new LinkedHashMap<>();
        public int patrulha = 0;
        public boolean caixaLendariaUsada = false;
        public int caixas = 0;
    }

    /** Contadores do dia corrente. */
    public static final class FichaDia {
        public String id = "";
        public Map<String, Integer> oficina = new LinkedHashMap<>();
    }

    /** Uma entrega pendente na fila. */
    public static final class Entrega {
        public String op = "";        // id de operação
        public String tipo = "";
        public String ref = "-";
        public long qtd = 1;
        public int tentativas = 0;    // tentativas com falha (espera não conta)
        public long criada = 0L;
        public String estorno = "";   // o que devolver se esgotar as tentativas
        public String opCobranca = ""; // operação da cobrança
        public String visual = "";     // vantagem visual cobrada, removida se devolvida
        public Entrega() {}
        public Entrega(String op, String tipo, String ref, long qtd, long criada) {
            // An absent ref is stored as "-" so that listings always have a token in that
            // position.
            this.op = op; this.tipo = tipo; this.ref = (ref == null || ref.isEmpty()) ? "-" : ref;
            this.qtd = qtd; this.criada = criada;
        }
    }

    public String uuid = "";
    public String nome = ""; // último nome conhecido

    public Map<String, RotaFicha> rotas = new LinkedHashMap<>();
    public Set<String> primeiras = new LinkedHashSet<>();
    public Map<String, Long> marcos = new LinkedHashMap<>(); // marco → quando

    public Lab lab = new Lab();
    public Set<String> arquivo = new LinkedHashSet<>();
    public Set<String> errantesVencidas = new LinkedHashSet<>();
    public Map<String, Long> recordes = new LinkedHashMap<>();   // recorde por cenário

    public FichaSemana semana = new FichaSemana();
    public FichaDia dia = new FichaDia();
    public Map<String, String> preferencias = new LinkedHashMap<>();

    public List<Entrega> entregas = new ArrayList<>();
    public long recargaAte = 0L;
    public List<String> feitos = new ArrayList<>();    // ops já entregues (idempotência)
    public Set<String> visuais = new LinkedHashSet<>(); // vantagens visuais concedidas
    public String volta = "";
    public String ultimoResultado = ""; // "" = nada guardado
    /**
     * The default is true, so a new record with an empty ultimoResultado has nothing pending to
     * show.
     */
    public boolean resultadoVisto = true;

    public List<String> estornos = new ArrayList<>();
    // contadores por oferta; zerados a cada virada de semana
    public Map<String, Integer> opsN = new LinkedHashMap<>();

    /** Ficha do zero com as coleções já montadas. */
    public static Ficha nova(String uuid) {
        Ficha f = new Ficha();
        f.uuid = uuid == null ? "" : uuid;
        // consertar also creates the four fixed routes, so a new record starts with them present.
        f.consertar();
        return f;
    }

    /**
     * Preenche o que faltar (ficha lida de versão antiga) mas NUNCA troca/zera o que existe.
     */
    public Ficha consertar() {
        if (rotas == null) rotas = new LinkedHashMap<>();
        // These four routes always exist after repair. Entries that already exist are kept as they
        // are.
        for (String k : new String[]{"maquina", "magia", "poder", "verdadeiro"}) {
            rotas.computeIfAbsent(k, x -> new RotaFicha());
        }
        if (primeiras == null) primeiras = new LinkedHashSet<>();
        if (marcos == null) marcos = new LinkedHashMap<>();
        if (lab == null) lab = new Lab();
        if (lab.mk == null) lab.mk = new LinkedHashMap<>();
        if (arquivo == null) arquivo = new LinkedHashSet<>();
        if (errantesVencidas == null) errantesVencidas = new LinkedHashSet<>();
        if (recordes == null) recordes = new LinkedHashMap<>();
        if (semana == null) semana = new FichaSemana();
        if (semana.meritoFinais == null) semana.meritoFinais = new LinkedHashSet<>();
        if (semana.oficina == null) semana.oficina = new LinkedHashMap<>();
        if (dia == null) dia = new FichaDia();
        if (dia.oficina == null) dia.oficina = new LinkedHashMap<>();
        if (dia.id == null) dia.id = "";
        if (preferencias == null) preferencias = new LinkedHashMap<>();
        if (entregas == null) entregas = new ArrayList<>();
        if (feitos == null) feitos = new ArrayList<>();
        if (visuais == null) visuais = new LinkedHashSet<>();
        if (volta == null) volta = "";
        if (ultimoResultado == null) ultimoResultado = "";
        if (nome == null) nome = "";
        if (estornos == null) estornos = new ArrayList<>();
        if (opsN == null) opsN = new LinkedHashMap<>();
        // entrega sem o campo visual → vazio
        for (Entrega e : entregas) { if (e != null && e.visual == null) e.visual = ""; }
        return this;
    }

    public RotaFicha rota(String k) {
        return rotas.computeIfAbsent(k, x -> new RotaFicha());
    }

    /** Finais da rota. */
    public int finais(String rota) {
        RotaFicha r = rotas.get(rota);
        return r == null ? 0 : r.finais;
    }

    public int rotasComFinal() {
        int n = 0;
        // "verdadeiro" is not counted, so the result is in 0..3.
        for (String r : new String[]{"maquina", "magia", "poder"}) {
            if (finais(r) > 0) n++;
        }
        return n;
    }

    /** Vira a semana quando muda: tudo semanal e os contadores de oferta recomeçam. */
    public boolean semana(String id) {
        // id must not be null. Replacing the whole FichaSemana resets every weekly mark at once.
        // opsN is cleared here for the same week change.
        if (id.equals(semana.id)) return false;
        semana = new FichaSemana();
        semana.id = id;
        opsN.clear();
        return true;
    }

    public boolean dia(String id) {
        // Null or empty ids are ignored, so the daily counters reset only on a real change of day.
        if (id == null || id.isEmpty() || id.equals(dia.id)) return false;
        dia = new FichaDia();
        dia.id = id;
        return true;
    }

    /** Op já conhecida (feita ou na fila). */
    public boolean conhece(String op) {
        // These are linear scans of both lists, bounded by MAX_FEITOS and MAX_ENTREGAS.
        if (feitos.contains(op)) return true;
        for (Entrega e : entregas) if (e.op.equals(op)) return true;
        return false;
    }

    /**
     * Põe a entrega na fila. {@code false} = nula, op inválida, op já conhecida ou fila cheia.
     */
    public boolean novaEntrega(Entrega e) {
        // Validity and duplicates are checked before capacity. A false result does not say which
        // rule failed.
        if (e == null || !IdsOp.valido(e.op) || conhece(e.op)) return false;
        if (entregas.size() >= MAX_ENTREGAS) return false;
        entregas.add(e);
        return true;
    }

    /** Remove da fila e marca como FEITA (guarda só as últimas MAX_FEITOS). */
    public void entregue(String op) {
        // This removes every queued entry with this op, not just the first.
        entregas.removeIf(e -> e.op.equals(op));
        // Only the last MAX_FEITOS ops are remembered. An op evicted from the front can be
        // accepted again by novaEntrega.
        if (!feitos.contains(op)) feitos.add(op);
        while (feitos.size() > MAX_FEITOS) feitos.remove(0);
    }

    /** Um marco que nunca se repete. true = marcado agora. */
    public boolean marcar(String marco, long tique) {
        // Later calls never overwrite the first timestamp.
        if (marcos.containsKey(marco)) return false;
        marcos.put(marco, tique);
        return true;
    }

    public int mk(String chave) {
        // A missing value and a stored value below 1 both read as 1.
        return Math.max(1, lab.mk.getOrDefault(chave, 1));
    }

    public long recorde(String cenario) {
        // -1 means there is no record for this scenario.
        return recordes.getOrDefault(cenario, -1L);
    }
}
