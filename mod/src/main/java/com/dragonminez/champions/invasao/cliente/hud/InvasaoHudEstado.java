package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.invasao.InvasaoAto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Estado da HUD da invasão no cliente: guarda o último estado e o "você" vindos do servidor e
 * os efeitos recebidos (toasts, alertas, cartões de ato, pousos), e monta a cada frame o
 * {@link Quadro} que o pintor desenha. Só lógica: não desenha nada.
 */
public final class InvasaoHudEstado {

    /** Duração dos toasts, alertas, cartões e rótulos de pouso (ms) e do fade de cada ponta. */
    static final long TOAST_MS = 4000L, ALERTA_MS = 4500L, CARTAO_MS = 3200L, POUSO_MS = 4000L, FADE_MS = 300L;
    /** Quanto tempo o "+N" da parte fica visível (ms). */
    static final long DELTA_MS = 1500L;
    /** Espera com a mira parada num alvo antes da dica do pacto (ms). */
    static final long DICA_MS = 400L;
    /** Quantos toasts ficam empilhados no máximo. */
    static final int MAX_TOASTS = 4;
    static final int COR_TOAST = 0xFF6FE3A1, COR_ALERTA = 0xFFFF5A4D, COR_PROMPT = 0xFFFFD27A;

    /** Forma do cartão de tela: escala do título, soco extra, deslocamento e tamanho do subtítulo,
     *  altura preferida numa tela de 540. */
    public record Forma(float esc, float soco, int subDy, int subTam, int y540) {}

    /** O cartão padrão dos atos. */
    public static final Forma CARTAO = new Forma(5f, 1f, 76, 13, 150);

    /** Texto a traduzir: {@code chave} null junta os args; "" é o 1º arg literal; senão a chave com os args. */
    public record Texto(String chave, Object[] args) {
        public static Texto de(String chave, Object... args) {
            return new Texto(chave, args);
        }

        public static Texto literal(String s) {
            return new Texto("", new Object[]{s == null ? "" : s});
        }
    }

    /** O jogador local. */
    public record Eu(String nome, String uuid, int eid) {}

    /** O que só o cliente sabe: alvo do pacto na mira (e a quantos blocos), desde quando, quem
     *  está na mira, se a tecla de carga está segura e o nome dela. */
    public record Cliente(String alvo, int blocos, long dicaDesde, String mira, boolean carregando, String teclaC) {}

    public record Pouso(int eid, String nome, float alfa) {}

    public record Membro(String nome, float vida, boolean caido, boolean longe, boolean traidor) {}

    public record Parte(String eu, int golpes, int posicao, int delta, float deltaAlfa, float frac,
                        String medalha, List<InvasaoHudDados.Linha> top) {}

    public record Toast(Texto texto, float alfa, int cor) {}

    public record Card(String exercito, int nivel, int relogio, String atoChave, int atoIdx, float defesa,
                       InvasaoHudDados.Pecas pecas) {}

    public record Barra(String nome, float vida, float rastro, boolean escudo) {}

    public record Faixa(boolean eu, String quem, int tempo) {}

    public record Cartao(Texto titulo, Texto sub, int topo, int base, int corSub, float alfa, float soco, Forma forma) {}

    public record Alerta(Texto titulo, Texto sub, float alfa, int cor) {}

    public record Prompt(Texto texto, Texto sub, Texto tecla, float alfa, float frac, int cor) {}

    /** O golpe coletivo aberto, com a tecla de carga e se ela está segura. */
    public record GolpeQ(InvasaoHudDados.Golpe g, boolean segurando, String tecla) {}

    /** O que desenhar neste frame; peças ausentes ficam null (listas vazias). */
    public static final class Quadro {
        public String ato = "";
        public String eu = "";
        public Card card;
        public Barra barra;
        public List<InvasaoHudDados.Tenente> tenentes;
        public Faixa faixa;
        public Alerta alerta;
        public Prompt prompt;
        public List<Toast> toasts = new ArrayList<>();
        public Cartao cartao;
        public Parte parte;
        public List<Membro> pacto;
        public GolpeQ golpe;
        public InvasaoHudDados.Cronica cronica;
        public List<Pouso> pousos = new ArrayList<>();

        /** Sem nenhuma peça de evento (parte e pacto contam à parte). */
        public boolean vazio() {
            return card == null && barra == null && (tenentes == null || tenentes.isEmpty()) && faixa == null
                    && alerta == null && prompt == null && toasts.isEmpty() && cartao == null && golpe == null
                    && cronica == null && pousos.isEmpty();
        }
    }

    private record Marcado<T>(T valor, long desde, long dura) {}

    private InvasaoHudDados.Estado estado = new InvasaoHudDados.Estado();
    private InvasaoHudDados.Voce voce = new InvasaoHudDados.Voce();
    private long estadoEm;
    private long voceEm;
    private String atoVisto = "";
    private float rastro = -1f;
    private long rastroEm;
    private int delta;
    private long deltaEm = Long.MIN_VALUE / 2;
    private final List<Marcado<Toast>> toasts = new ArrayList<>();
    private Marcado<Alerta> alerta;
    private Marcado<Cartao> cartao;
    private final List<Marcado<Pouso>> pousos = new ArrayList<>();

    public InvasaoHudEstado() {}

    public InvasaoHudDados.Estado estado() {
        return estado;
    }

    public InvasaoHudDados.Voce voce() {
        return voce;
    }

    /** Esquece tudo (saída da invasão ou do servidor). */
    public void limpar() {
        estado = new InvasaoHudDados.Estado();
        voce = new InvasaoHudDados.Voce();
        estadoEm = voceEm = 0L;
        atoVisto = "";
        rastro = -1f;
        delta = 0;
        deltaEm = Long.MIN_VALUE / 2;
        toasts.clear();
        alerta = null;
        cartao = null;
        pousos.clear();
    }

    /** Estado novo do servidor: um ato novo mostra o cartão dele. */
    public void aoEstado(InvasaoHudDados.Estado e, long agora) {
        InvasaoHudDados.Estado novo = e == null ? new InvasaoHudDados.Estado() : e;
        String ato = novo.ato == null ? "" : novo.ato;
        if (!ato.isEmpty() && !ato.equals(atoVisto)) {
            Texto sub = novo.atoNome == null || novo.atoNome.isEmpty() ? null : Texto.literal(novo.atoNome);
            cartao = new Marcado<>(new Cartao(Texto.de("invasao.ato." + ato.toLowerCase(java.util.Locale.ROOT)), sub,
                    0xFFFFE4E4, 0xFFFF6A5E, 0xFFF4E3DC, 1f, 1f, CARTAO), agora, CARTAO_MS);
        }
        atoVisto = ato;
        if (novo.comandante == null) rastro = -1f;
        estado = novo;
        estadoEm = agora;
    }

    /** "Você" novo do servidor: golpes a mais viram o "+N" da parte. */
    public void aoVoce(InvasaoHudDados.Voce v, long agora) {
        InvasaoHudDados.Voce novo = v == null ? new InvasaoHudDados.Voce() : v;
        if (voce.parte >= 0 && novo.parte > voce.parte) {
            // ainda visível: soma ao "+N" em curso
            delta = (agora - deltaEm < DELTA_MS ? delta : 0) + (novo.parte - voce.parte);
            deltaEm = agora;
        }
        voce = novo;
        voceEm = agora;
    }

    /** Efeito pontual do servidor ("fx:" + tipo). */
    public void aoFx(String tipo, JsonObject j, long agora, Eu eu) {
        if (tipo == null) return;
        switch (tipo) {
            case "traicao" -> {
                String traidor = s(j, "traidor"), vitima = s(j, "vitima");
                boolean fuiEu = eu != null && eu.nome().equals(vitima);
                alerta = new Marcado<>(new Alerta(Texto.de(fuiEu ? "invasao.fx.traicao.voce" : "invasao.fx.traicao", traidor, vitima),
                        Texto.de("invasao.fx.traicao.sub", traidor, vitima), 1f, COR_ALERTA), agora, ALERTA_MS);
            }
            case "aviso" -> alerta = new Marcado<>(new Alerta(texto(j, "titulo", "invasao.fx.aviso"),
                    texto(j, "sub", null), 1f, COR_ALERTA), agora, ALERTA_MS);
            case "selo_ativo" -> alerta = new Marcado<>(new Alerta(Texto.de("invasao.fx.selo_ativo"),
                    Texto.de("invasao.fx.selo_ativo.sub"), 1f, COR_ALERTA), agora, ALERTA_MS);
            case "tenente_pousa" -> {
                int eid = i(j, "eid");
                if (eid >= 0) {
                    pousos.removeIf(m -> m.valor().eid() == eid);
                    pousos.add(new Marcado<>(new Pouso(eid, s(j, "nome"), 1f), agora, POUSO_MS));
                }
            }
            default -> {
                // os demais viram um toast: nome do efeito como chave e o nome/quem do JSON como argumento
                String quem = !s(j, "nome").isEmpty() ? s(j, "nome") : !s(j, "de").isEmpty() ? s(j, "de") : s(j, "quem");
                toasts.add(new Marcado<>(new Toast(Texto.de("invasao.fx." + tipo, quem), 1f, COR_TOAST), agora, TOAST_MS));
                while (toasts.size() > MAX_TOASTS) toasts.remove(0);
            }
        }
    }

    /** Monta o quadro deste frame. */
    public Quadro montar(long agora, Eu eu, Cliente c) {
        Quadro q = new Quadro();
        InvasaoHudDados.Estado e = estado;
        q.ato = e.ato == null ? "" : e.ato;
        q.eu = eu == null ? "" : eu.nome();
        limparVencidos(agora);

        if ("CRONICA".equals(q.ato)) {
            q.cronica = e.cronica;
        } else if (!q.ato.isEmpty()) {
            int rel = e.relogio < 0 ? -1 : (int) Math.max(0, e.relogio - (agora - estadoEm) / 1000L);
            q.card = new Card(e.exercito, e.nivel, rel, "invasao.ato." + q.ato.toLowerCase(java.util.Locale.ROOT),
                    indiceAto(q.ato), e.defesa, e.pecas);
            if (e.comandante != null) {
                float vida = e.comandante.vida();
                // o rastro cai atrás da vida, 0,5 da barra por segundo
                if (rastro < vida) rastro = vida;
                else rastro = Math.max(vida, rastro - 0.5f * Math.max(0, agora - rastroEm) / 1000f);
                rastroEm = agora;
                q.barra = new Barra(e.comandante.nome(), vida, rastro, e.comandante.escudo());
            } else if (!e.tenentes.isEmpty()) {
                q.tenentes = e.tenentes;
            } else if (e.reliquia != null) {
                boolean meu = eu != null && (e.reliquia.portadorEid() == eu.eid() || eu.nome().equals(e.reliquia.portador()));
                int tempo = e.reliquia.tempo() < 0 ? -1 : (int) Math.max(0, e.reliquia.tempo() - (agora - estadoEm) / 1000L);
                q.faixa = new Faixa(meu, e.reliquia.portador() == null ? "" : e.reliquia.portador(), tempo);
            }
            if (e.golpe != null && e.golpe.aberto()) {
                q.golpe = new GolpeQ(e.golpe, c != null && c.carregando(), c == null ? "C" : c.teclaC());
            }
        }

        // dica do pacto (mira parada num alvo), senão o prompt do servidor
        if (c != null && c.alvo() != null && !c.alvo().isEmpty() && agora - c.dicaDesde() >= DICA_MS) {
            q.prompt = new Prompt(Texto.de("invasao.pacto.dica", c.alvo()), Texto.de("invasao.pacto.distancia", c.blocos()),
                    Texto.literal("SHIFT"), alfa(agora, c.dicaDesde() + DICA_MS, Long.MAX_VALUE), 0f, COR_PROMPT);
        } else if (voce.prompt != null) {
            InvasaoHudDados.Prompt p = voce.prompt;
            q.prompt = new Prompt(Texto.de(p.chave(), p.arg()), null, null, 1f, p.frac(), cor(p.cor(), COR_PROMPT));
        }

        for (Marcado<Toast> m : toasts) {
            q.toasts.add(new Toast(m.valor().texto(), alfa(agora, m.desde(), m.dura()), m.valor().cor()));
        }
        if (alerta != null) {
            Alerta a = alerta.valor();
            q.alerta = new Alerta(a.titulo(), a.sub(), alfa(agora, alerta.desde(), alerta.dura()), a.cor());
        }
        if (cartao != null) {
            Cartao k = cartao.valor();
            // o soco começa cheio e some em 0,25 s
            float soco = Math.max(0f, 1f - (agora - cartao.desde()) / 250f);
            q.cartao = new Cartao(k.titulo(), k.sub(), k.topo(), k.base(), k.corSub(),
                    alfa(agora, cartao.desde(), cartao.dura()), soco, k.forma());
        }
        for (Marcado<Pouso> m : pousos) {
            q.pousos.add(new Pouso(m.valor().eid(), m.valor().nome(), alfa(agora, m.desde(), m.dura())));
        }

        if (voce.parte >= 0 && !q.ato.isEmpty()) {
            float da = agora - deltaEm < DELTA_MS ? 1f - (float) (agora - deltaEm) / DELTA_MS : 0f;
            q.parte = new Parte(q.eu, voce.parte, voce.posicao, da > 0 ? delta : 0, da, voce.frac,
                    voce.medalha, voce.top);
        }
        if (!voce.pacto.isEmpty()) {
            List<Membro> ms = new ArrayList<>();
            for (InvasaoHudDados.Aliado a : voce.pacto) ms.add(new Membro(a.nome(), a.vida(), a.caido(), a.longe(), a.traidor()));
            q.pacto = ms;
        }
        return q;
    }

    private void limparVencidos(long agora) {
        for (Iterator<Marcado<Toast>> it = toasts.iterator(); it.hasNext(); ) if (vencido(it.next(), agora)) it.remove();
        pousos.removeIf(m -> vencido(m, agora));
        if (alerta != null && vencido(alerta, agora)) alerta = null;
        if (cartao != null && vencido(cartao, agora)) cartao = null;
    }

    private static boolean vencido(Marcado<?> m, long agora) {
        return agora - m.desde() >= m.dura();
    }

    /** Alfa com fade de entrada e de saída. */
    static float alfa(long agora, long desde, long dura) {
        float entra = Math.min(1f, Math.max(0f, (agora - desde) / (float) FADE_MS));
        if (dura == Long.MAX_VALUE) return entra;
        float sai = Math.min(1f, Math.max(0f, (desde + dura - agora) / (float) FADE_MS));
        return Math.min(entra, sai);
    }

    /** Índice do ato na ordem de {@link InvasaoAto}; 0 se desconhecido. */
    static int indiceAto(String ato) {
        try {
            return InvasaoAto.valueOf(ato).ordinal();
        } catch (IllegalArgumentException ignorado) {
            return 0;
        }
    }

    /** Cor "#RRGGBB"/"RRGGBB"/"AARRGGBB"; vazia ou inválida dá o padrão. */
    static int cor(String s, int padrao) {
        if (s == null || s.isEmpty()) return padrao;
        String h = s.startsWith("#") ? s.substring(1) : s;
        try {
            long v = Long.parseLong(h, 16);
            return h.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (NumberFormatException ignorado) {
            return padrao;
        }
    }

    private static Texto texto(JsonObject j, String k, String padrao) {
        String v = s(j, k);
        if (!v.isEmpty()) return new Texto(v, new Object[0]);
        return padrao == null ? null : Texto.de(padrao);
    }

    private static String s(JsonObject j, String k) {
        try {
            JsonElement e = j == null ? null : j.get(k);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException ignorado) {
            return "";
        }
    }

    private static int i(JsonObject j, String k) {
        try {
            JsonElement e = j == null ? null : j.get(k);
            return e == null || e.isJsonNull() ? -1 : e.getAsInt();
        } catch (RuntimeException ignorado) {
            return -1;
        }
    }
}
