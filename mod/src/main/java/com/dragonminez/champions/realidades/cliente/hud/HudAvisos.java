package com.dragonminez.champions.realidades.cliente.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongUnaryOperator;

/**
 * Avisos de evento no topo da tela.
 *
 * Cada evento do servidor dura o tempo que o servidor mandou (falas soltas têm um
 * tempo mínimo de leitura) e tem um tom que vira a cor do fundo: bom, ruim, alerta
 * ou neutro.
 *
 * São mostrados até dois avisos: objetivos de gameplay têm vaga garantida, e as
 * falas soltas mais recentes ocupam o que sobra.
 *
 * Avisos do servidor têm REF do catálogo → o texto é montado pelo pintor com os
 * ingredientes do payload. Meta-eventos chegam JÁ com a frase pronta. Objetivos
 * substituem no lugar por tipo ({@code cacada}, {@code cerco}, {@code teste_campo}).
 *
 * Isolado do resto: não enxerga Forge/Minecraft. Tempos = relógio local de parede.
 */
public final class HudAvisos {

    /** Um aviso na tela. O pintor só lê os campos. */
    public static final class Aviso {
        /** Chave de empilhamento: vários avisos podem ficar na tela ao mesmo tempo. */
        public final String grupo;
        /** Ref do catálogo (ou id do meta-evento pré-formatado). */
        public String ref = "";
        /** Texto pronto, só em meta-evento; aviso comum é formatado pelo pintor no idioma do cliente. */
        public String texto;
        /** Ingredientes do payload (nome, onda, ...). */
        public final Map<String, String> x = new HashMap<>();
        /** Natureza da notícia: 0 neutro, 1 bom, 2 ruim, 3 alerta — define a cor do aviso. */
        public int tom;
        /** Objetivo de gameplay: ganha uma vaga garantida, separada das falas soltas. */
        public boolean objetivo;
        /** Chegada do aviso. Nova notícia do mesmo assunto ainda vivo não a reinicia. */
        public long chegou;
        /** Última mudança de conteúdo. */
        public long mudou;
        public long inicio;
        public long fim;
        /** Barra do prazo (início→fim) ou progresso (fração 0..1); -1 = sem barra. */
        public long prazoIni = -1;
        public long prazoFim = -1;
        public float progresso = -1f; // 0..1 quando o evento reporta progresso

        Aviso(String grupo) {
            this.grupo = grupo;
        }

        public boolean temBarra() {
            // A bar exists when there is progress, or a valid interval with prazoIni >= 0 and
            // prazoFim > prazoIni.
            return progresso >= 0f || (prazoFim > prazoIni && prazoIni >= 0);
        }
    }

    static final long MIN_EVENTO_MS = 2_200L;
    public static final long SAIDA_MS = 260L;
    /** Tom do aviso: vira a cor do fundo. */
    public static final int NEUTRO = 0, BOM = 1, RUIM = 2, ALERTA = 3;

    /** Eventos que são OBJETIVOS de gameplay (ganham uma vaga garantida). */
    static final Set<String> OBJETIVOS = Set.of("cerco.ondas", "cerco.zona", "cerco.zona.progresso",
            "cacada", "encruzilhada", "cofre", "cofre.armadilha", "teste_campo", "encruzilhada.premio");

    /** Eventos de FIM que fecham um grupo (o objetivo some na hora). */
    static final Map<String, String[]> FECHA = Map.of(
            "cacada.escapou", new String[]{"cacada"},
            "cerco.zonas.falhou", new String[]{"cerco"},
            "teste_campo.ok", new String[]{"teste_campo"},
            "teste_campo.falhou", new String[]{"teste_campo"},
            "encruzilhada.estavel", new String[]{"encruzilhada", "encruzilhada.premio"},
            "encruzilhada.instavel", new String[]{"encruzilhada", "encruzilhada.premio"},
            "cofre.bau", new String[]{"cofre"},
            "cofre.prototipo", new String[]{"cofre"});

    private final List<Aviso> todos = new ArrayList<>();

    /**
     * Chegou um aviso do servidor (FX EVENTO); o texto sai do catálogo com os
     * ingredientes do {@code extraJson}.
     */
    public void receber(String ref, long inicioMs, long duracaoMs, String extraJson,
                        LongUnaryOperator paraLocal, long agora) {
        if (ref == null || ref.isEmpty()) {
            return;
        }
        Map<String, String> x = new HashMap<>();
        ler(extraJson, x);
        boolean objetivo = OBJETIVOS.contains(ref);
        // Falas soltas formam um grupo por ref; objetivos, um grupo por tipo
        // (exceto o prêmio da encruzilhada, que tem grupo próprio).
        String grupo = !objetivo ? "ev:" + ref
                : ref.equals("encruzilhada.premio") ? ref : tipo(ref);
        // Closing runs before placing the new aviso and only shortens objectives still alive.
        // "cacada.escapou" is not an objective: it lands in its own "ev:" group while the "cacada"
        // objective ends at once.
        String[] fechaRegras = FECHA.get(ref);
        if (fechaRegras != null) {
            for (Aviso a : todos) {
                for (String g : fechaRegras) {
                    if (a.objetivo && a.grupo.equals(g) && a.fim > agora) {
                        a.fim = agora;
                    }
                }
            }
        }
        // Início nunca no futuro: evento sem início ou adiantado começa agora.
        long inicioEv = Math.min(agora, inicioMs <= 0L ? agora : inicioMs);
        Aviso novo = achar(grupo);
        // It is born if it did not exist or its exit had already finished (fim + 260 < agora). An
        // aviso still fading out is revived without resetting chegou.
        boolean nasce = novo == null || novo.fim + SAIDA_MS < agora;
        if (novo == null) {
            novo = new Aviso(grupo);
            todos.add(novo);
        }
        // Going between "cerco.zona..." refs via "cerco.zona.progresso" does not count as a ref
        // change. "cerco.zona" itself always marks mudou.
        boolean trocouRef = !ref.equals(novo.ref)
                && !(ref.equals("cerco.zona.progresso") && novo.ref.startsWith("cerco.zona"));
        // Assunto novo (ou já saído) nasce aqui; troca de ref marca mudança.
        if (nasce) {
            novo.chegou = agora;
            novo.mudou = agora;
        } else if (trocouRef || ref.equals("cerco.zona")) {
            novo.mudou = agora;
        }
        novo.ref = ref;
        novo.texto = null;
        novo.x.clear();
        novo.x.putAll(x);
        novo.objetivo = objetivo;
        novo.tom = tom(ref);
        novo.inicio = inicioEv;
        // Progresso da zona conserva o início do prazo anterior.
        long imA = novo.prazoIni;
        novo.prazoIni = -1;
        novo.prazoFim = -1;
        novo.progresso = -1f;
        // Prazo: fimMs do servidor → relógio local; fase com duração instala a barra
        // a partir do início do aviso.
        long fimMs = (long) HudAvisos.num(x.get("fimMs"));
        long duracaoFase = (long) HudAvisos.num(x.get("duracaoMs"));
        // Bar precedence: the server's fimMs, then duracaoMs from the payload, then, for an
        // objective only, its own duration if above 1500 ms.
        if (fimMs > 0) {
            novo.prazoFim = paraLocal.applyAsLong(fimMs);
            novo.prazoIni = !nasce && ref.equals("cerco.zona.progresso") && imA >= 0
                    ? imA : inicioEv;
        } else if (duracaoFase > 0) {
            novo.prazoIni = inicioEv;
            novo.prazoFim = inicioEv + duracaoFase;
        } else if (objetivo && duracaoMs > 1500L) {
            novo.prazoIni = inicioEv;
            novo.prazoFim = inicioEv + duracaoMs;
        }
        if (ref.startsWith("cerco.zona")) {
            // Clamped to 0..1. A missing progresso becomes 0, so every cerco.zona ref shows a bar.
            novo.progresso = (float) Math.max(0, Math.min(1, HudAvisos.num(x.get("progresso"))));
        }
        // Fala solta tem tempo mínimo de leitura; objetivo dura ao menos até o fim do prazo.
        long ate = inicioEv + Math.max(objetivo ? 0L : MIN_EVENTO_MS, duracaoMs);
        if (objetivo && novo.prazoFim > 0) {
            ate = Math.max(ate, novo.prazoFim);
        }
        // At least 400 ms from now, so a late event still shows briefly.
        novo.fim = Math.max(ate, agora + 400L);
    }

    /** Meta-evento: frase já montada, com tom e duração próprios. */
    public void pronto(String avisoId, String texto, int tom, long agora, long duracao) {
        Aviso novo = achar("pr:" + avisoId);
        if (novo == null) {
            novo = new Aviso("pr:" + avisoId);
            todos.add(novo);
        }
        // chegou only restarts if the previous one had already left. mudou is always marked.
        if (novo.fim + HudAvisos.SAIDA_MS < agora) {
            novo.chegou = agora;
        }
        novo.mudou = agora;
        novo.ref = avisoId;
        novo.texto = texto;
        novo.tom = tom;
        novo.objetivo = false;
        novo.inicio = agora;
        novo.fim = agora + Math.max(MIN_EVENTO_MS, duracao);
        novo.prazoIni = -1;
        novo.prazoFim = -1;
        novo.progresso = -1f;
    }

    /** Encerra na hora os objetivos ainda vivos. */
    public void fecharObjetivos(long agora) {
        for (Aviso a : todos) {
            if (a.objetivo && a.fim > agora) {
                a.fim = agora;
            }
        }
    }

    /** Apaga todos os avisos. */
    public void limpar() {
        todos.clear();
    }

    /** Varre expirados. */
    public void varrer(long agora) {
        // Removed only after the SAIDA_MS margin, so the exit can still be drawn.
        todos.removeIf(a -> agora > a.fim + SAIDA_MS);
    }

    /**
     * Os avisos vivos, até 2: os objetivos mais recentes em ordem de chegada (só uma
     * vaga se houver fala solta), completados pelas falas soltas mais recentes.
     */
    public List<Aviso> lista(long agora) {
        List<Aviso> obj = new ArrayList<>();
        List<Aviso> liga = new ArrayList<>();
        for (Aviso a : todos) {
            // Avisos between fim and fim + SAIDA_MS are still listed, during their exit.
            if (agora > a.fim + SAIDA_MS) continue; // expirado: sai na hora
            (a.objetivo ? obj : liga).add(a);
        }
        obj.sort((p, q) -> Long.compare(p.chegou, q.chegou));
        liga.sort((p, q) -> Long.compare(q.chegou, p.chegou));
        List<Aviso> saida = new ArrayList<>(2);
        // Three objectives and one loose line give the newest objective plus the line. Three
        // objectives alone give the two newest, in arrival order. Objectives always come first.
        int vagasObj = liga.isEmpty() ? 2 : 1;
        for (int i = Math.max(0, obj.size() - vagasObj); i < obj.size(); i++) saida.add(obj.get(i));
        for (Aviso a : liga) {
            if (saida.size() >= 2) break;
            saida.add(a);
        }
        return saida;
    }

    public int tamanho() {
        return todos.size();
    }

    private Aviso achar(String grupo) {
        for (Aviso a : todos) {
            if (a.grupo.equals(grupo)) {
                return a;
            }
        }
        return null;
    }

    /** Tipo do aviso: a ref até o primeiro ponto. */
    static String tipo(String ref) {
        int ponto = ref.indexOf('.');
        return ponto < 0 ? ref : ref.substring(0, ponto);
    }

    /** Tom (cor de fundo) de linha por evento — a cor carrega a mensagem. */
    static int tom(String ref) {
        return switch (ref) {
            // boa notícia / descoberta útil
            case "encruzilhada.estavel", "cofre.bau", "cofre.prototipo", "cofre.armadilha.vista",
                 "teste_campo.ok", "leitor_rota.surpresa", "encruzilhada.premio" -> BOM;
            // ruim: perdeu, falhou, armadilha
            case "cacada.escapou", "cerco.zonas.falhou", "teste_campo.falhou", "cofre.armadilha" -> RUIM;
            // alerta
            case "cacada.salto", "cacada.reforco", "encruzilhada.instavel", "confronto.leva" -> ALERTA;
            default -> NEUTRO;
        };
    }

    /** Lê os ingredientes do extraJson (achatado, pode ter listas). */
    public static void ler(String json, Map<String, String> x) {
        if (json == null || json.isBlank()) {
            return;
        }
        // A failure mid-read keeps in x whatever was already inserted.
        try {
            JsonElement el = JsonParser.parseString(json);
            if (!el.isJsonObject()) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                // Primitives become text and arrays are joined with commas. Nested objects and
                // null are dropped.
                if (v.isJsonPrimitive()) {
                    x.put(e.getKey(), v.getAsString());
                } else if (v.isJsonArray()) {
                    StringBuilder sb = new StringBuilder();
                    for (JsonElement it : v.getAsJsonArray()) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(it.isJsonPrimitive() ? it.getAsString() : it.toString());
                    }
                    x.put(e.getKey(), sb.toString());
                }
            }
        } catch (RuntimeException ignorado) {
        }
    }

    /**
     * null, empty or unparsable input returns 0, and callers treat 0 as "absent".
     */
    public static double num(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
