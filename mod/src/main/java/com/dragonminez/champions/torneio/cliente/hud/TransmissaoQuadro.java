/*
 * Builds the broadcast frame for one match from the match view, the caller's context and, only for
 * ranked matches, the "ranq" JSON object. montar first fills both sides through lado, then the
 * header, the center label and the proof text. It then passes the measured texts and widths to
 * TransmissaoLayout.calcular, whose result goes in q.R. The JSON helpers at the end turn missing
 * keys, wrong types and parse exceptions into an empty array, false, 0 or "". Bad or partial
 * ranked data therefore degrades the frame instead of throwing.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.ranqueada.cliente.desenho.RanqArte;
import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Monta o Quadro da transmissao a partir do estado da partida, do JsonObject "ranq" e do contexto do chamador. */
public final class TransmissaoQuadro {

    private TransmissaoQuadro() {
    }

    /** Dados do chamador. lutadores/clas sao indexados por uuid; claA/claB sao o cla de cada lado no torneio,
     *  usado quando nao ha cla por uuid. popA/popB e brilhoA/brilhoB sao repassados aos lados. */
    public static final class Contexto {
        public PartidaVista v;
        public long servidorAgora;
        public int W = 480;
        public int H = 270;
        /**
         * The default is an empty immutable map, so every lookup misses and each member is built
         * as a fresh, absent fighter.
         */
        public Map<UUID, TransmissaoPintor.Lutador> lutadores = Map.of();
        public Map<UUID, String> clas = Map.of();
        public String claA = "";
        public String claB = "";
        /** Dados da ranqueada; so usados quando a partida e ranqueada. */
        public JsonObject ranq;
        /** Torneio: nome e tipoChave (-1 = desconhecido). */
        public String torneioNome = "";
        public int tipoChave = -1;
        /**
         * When false, montar builds no audience entry and the layout leaves its faixa result null.
         */
        public boolean faixa = true;
        public String plano = "";
        public String[][] teclas = new String[0][];
        /** Jogador seguido pela camera. */
        public UUID seguido;
        public float entrada = 1f;
        public float faixaAlfa = 1f;
        /**
         * The -1 defaults are copied unchanged into each side's pop field.
         */
        public float popA = -1f;
        public float popB = -1f;
        public float brilhoA;
        public float brilhoB;
    }

    /** Partida ranqueada = torneioId reservado -77. */
    public static boolean ranqueada(PartidaVista v) {
        // A null view counts as not ranked.
        return v != null && v.torneioId() == -77;
    }

    public static TransmissaoPintor.Quadro montar(Pincel p, Textos textos, Contexto c) {
        PartidaVista v = c.v;
        TransmissaoPintor.Quadro q = new TransmissaoPintor.Quadro();
        q.v = v;
        q.servidorAgora = c.servidorAgora;
        // The ranked data is dropped for non-ranked matches, so cabeca's ranked path, the elo
        // chips and the proof all stay off even if c.ranq is set.
        JsonObject ranq = ranqueada(v) ? c.ranq : null;

        // Both sides share one member count: the larger roster, clamped to 1..2. For example, 3 vs
        // 1 players gives 2, and two empty rosters give 1, so the plates keep the same shape.
        int membros = Math.max(1, Math.min(2, Math.max(v.a().jogadores().size(), v.b().jogadores().size())));
        q.a = lado(textos, v, v.a(), 0xFFE9845C, membros, c, c.claA, ranq, "a");
        q.b = lado(textos, v, v.b(), 0xFF94CFE2, membros, c, c.claB, ranq, "b");
        q.a.pop = c.popA;
        q.b.pop = c.popB;
        q.a.brilhoRound = c.brilhoA;
        q.b.brilhoRound = c.brilhoB;
        // On a tie in victories, all four flags stay false.
        if (v.fase() == 6) {
            byte ga = v.a().vitorias();
            byte gb = v.b().vitorias();
            q.a.venceu = ga > gb;
            q.b.venceu = gb > ga;
            q.a.perdeu = gb > ga;
            q.b.perdeu = ga > gb;
        }

        q.cabeca = cabeca(textos, v, ranq, c);
        q.rotulo = rotulo(textos, v);
        /* Cor do rotulo por fase; alem do melhor-de ganha o acento do lado A. */
        q.corRotulo = switch (v.fase()) {
            case 4, 6 -> 0xFFEBC568;
            case 5 -> 0xFFE58A80;
            // Example of the accent case: melhorDe 3 and roundAtual 4 give the side-A accent. With
            // melhorDe 0 the label is always grey.
            default -> v.melhorDe() > 0 && v.roundAtual() > v.melhorDe() ? 0xFFE9845C : 0xFF8C9DAC;
        };

        if (ranq != null) {
            // provaDe and quemProva use the same scan order and the same test, so the elo and the
            // name come from the same fighter.
            Elo prova = provaDe(ranq);
            if (prova != null) {
                q.prova = textos.t("ranqueada.assistir.hud.prova", RanqArte.nomeEloSo(textos, prova), quemProva(ranq));
                q.corProva = prova.cor();
            }
        }
        q.vencedor = textos.t("transmissao.vencedor");
        q.entrada = c.entrada;
        q.faixaAlfa = c.faixaAlfa;
        q.faixaTitulo = textos.t("torneio.plateia.titulo");
        q.faixaPlano = c.plano;
        q.teclas = c.teclas;

        TransmissaoLayout.Entrada pl = new TransmissaoLayout.Entrada();
        pl.largura = p::largura;
        pl.W = c.W;
        pl.H = c.H;
        pl.membros = membros;
        pl.losangos = PlacarPintor.losangos(v);
        /* Mede o relogio com todos os digitos como "0" para a largura nao oscilar. */
        pl.relogioW = p.larguraTitulo(PlacarPintor.relogio(v, c.servidorAgora).replaceAll("[0-9]", "0"),
                TransmissaoLayout.escalaRelogio(c.H));
        pl.cabeca = q.cabeca;
        pl.rotulo = q.rotulo;
        /* Chip de elo so com um membro por lado; sem elo = 0. */
        pl.eloAW = membros == 1 && q.a.degrau >= 0 ? TransmissaoPintor.larguraElo(p, q.a.elo, q.a.pdl) : 0;
        pl.eloBW = membros == 1 && q.b.degrau >= 0 ? TransmissaoPintor.larguraElo(p, q.b.elo, q.b.pdl) : 0;
        pl.prova = q.prova;
        // calcular writes W, x and y into this entry and may blank its plano when not all keys
        // fit. Because of that, a fresh entry is built on each call.
        if (c.faixa) {
            PlateiaLayout.Entrada f = new PlateiaLayout.Entrada();
            f.largura = p::largura;
            f.titulo = q.faixaTitulo;
            f.plano = q.faixaPlano;
            f.teclas = c.teclas;
            pl.faixa = f;
        }
        // Layout runs last because it measures q.cabeca, q.rotulo, q.prova and the elo chip widths
        // set above.
        q.R = TransmissaoLayout.calcular(pl);
        return q;
    }

    private static TransmissaoPintor.Lado lado(Textos textos, PartidaVista v, LadoVista src, int acento,
                                               int membros, Contexto c, String clanTorneio,
                                               JsonObject ranq, String ladoJson) {
        TransmissaoPintor.Lado l = new TransmissaoPintor.Lado();
        l.acento = acento;
        l.rounds = src.rounds();
        List<UUID> jogadores = src.jogadores();
        l.membros = new TransmissaoPintor.Lutador[membros];
        // A duo name such as "A & B" splits into {"A", "B"}. With one member, the whole name is
        // kept even if it contains "&".
        String[] nomes = membros == 1 ? new String[]{src.nome()} : src.nome().split("\\s*&\\s*");
        for (int i = 0; i < membros; i++) {
            UUID id = i < jogadores.size() ? jogadores.get(i) : null;
            TransmissaoPintor.Lutador base = id == null ? null : c.lutadores.get(id);
            // A known fighter's object from the caller's map is used directly, so the fields
            // written below land on that shared object.
            TransmissaoPintor.Lutador m = base != null ? base : new TransmissaoPintor.Lutador();
            if (base == null) {
                m.presente = false;
            }
            m.id = id;
            /* Sem nome conhecido, usa o nome do lado (dividido por "&" em duplas). */
            if (m.nome == null || m.nome.isEmpty()) {
                m.nome = i < nomes.length ? nomes[i] : "";
            }
            String cla = id == null ? null : c.clas.get(id);
            m.cla = cla != null && !cla.isEmpty() ? cla : (clanTorneio == null ? "" : clanTorneio);
            // Only duos can show a fallen member. If ativos is shorter than the roster, the member
            // counts as standing.
            m.caiu = membros > 1 && i < src.ativos().size() && !src.ativos().get(i);
            m.seguido = id != null && id.equals(c.seguido);
            // An absent member gets empty health text instead of a percentage.
            m.vidaTexto = m.presente ? Math.round(TransmissaoPintor.clamp(m.vida) * 100F) + "%" : "";
            if (m.forma == null || m.forma.isEmpty()) {
                // A form sent by the caller is kept. Otherwise an absent member shows the
                // out-of-range text.
                m.forma = m.presente ? "" : textos.t("transmissao.fora_alcance");
            }
            l.membros[i] = m;
        }

        /* Elo so com um membro por lado. */
        if (ranq != null && membros == 1 && !jogadores.isEmpty()) {
            JsonObject r = lutadorJson(ranq, ladoJson, jogadores.get(0));
            if (r != null && bool(r, "col")) {
                l.degrau = (int) num(r, "d");
                l.celestial = bool(r, "c");
                l.elo = RanqArte.nomeElo(textos, l.degrau, l.celestial);
                l.pdl = textos.t("ranqueada.ui.pdl_curto", num(r, "pd"));
            }
        }
        return l;
    }

    /** Cabeca por modo: torneio = nome + rodada; ranqueada = prefixo + fila + espectadores. */
    static String cabeca(Textos textos, PartidaVista v, JsonObject ranq, Contexto c) {
        if (ranqueada(v)) {
            String fila = ranq == null ? "" : str(ranq, "fila");
            String nomeFila = fila.isEmpty() ? "" : textos.ou("ranqueada.fila." + fila, "");
            long aud = ranq == null ? 0L : num(ranq, "esp");
            String audOut = aud > 0 ? " \u00b7 " + textos.t("ranqueada.assistir.hud.assistindo", aud) : "";
            // For example, prefix, queue name and audience are joined with " · ". The queue part
            // is omitted when it is unknown and the audience part when it is zero. Locale.ROOT
            // keeps the upper-casing the same on any system locale.
            return (textos.t("ranqueada.prefixo") + (nomeFila.isEmpty() ? "" : " \u00b7 " + nomeFila) + audOut)
                    .toUpperCase(Locale.ROOT);
        }
        String etapa = c.torneioNome == null ? "" : c.torneioNome.trim();
        /* Sem tipoChave ou sem total de rodadas, fica so o nome do torneio. */
        String rodada = c.tipoChave >= 0 && v.totalRodadas() > 0
                ? TorneioFormato.nomeOnda(textos, (byte) c.tipoChave, v.rodada(), v.totalRodadas()) : "";
        // If both name and round are empty the header is "", and layout then reserves no header
        // strip.
        return (etapa.isEmpty() ? rodada : rodada.isEmpty() ? etapa : etapa + " \u00b7 " + rodada)
                .toUpperCase(Locale.ROOT);
    }

    /** Rotulo central: fim de round, resultado com vencedor, ou o rotulo do placar. */
    static String rotulo(Textos textos, PartidaVista v) {
        if (v.fase() == 4) {
            // The round number is the count of both sides' round entries, at least 1.
            int total = v.a().rounds().length + v.b().rounds().length;
            return textos.t("transmissao.round.fim", Math.max(1, total));
        }
        if (v.fase() == 6) {
            byte ga = v.a().vitorias();
            byte gb = v.b().vitorias();
            // A tie in victories shows the plain end text with no name.
            String vencedor = ga > gb ? v.a().nome() : gb > ga ? v.b().nome() : "";
            return vencedor.isEmpty() ? textos.t("torneio.hud.fim") : textos.t("torneio.hud.fim") + " \u00b7 " + vencedor;
        }
        return PlacarPintor.rotulo(textos, v);
    }

    /** Elo em prova: o degrau seguinte ao do primeiro lutador em prova que nao e celestial. */
    static Elo provaDe(JsonObject ranq) {
        for (String lado : new String[]{"a", "b"}) {
            for (JsonElement el : arr(ranq, lado)) {
                JsonObject r = el.getAsJsonObject();
                if (bool(r, "pv") && !bool(r, "c")) {
                    // Targets the next degrau, capped at 29. A fighter at d=29 keeps 29.
                    return Elo.doDegrau(Math.min(29, (int) num(r, "d") + 1));
                }
            }
        }
        return null;
    }

    static String quemProva(JsonObject ranq) {
        for (String lado : new String[]{"a", "b"}) {
            for (JsonElement el : arr(ranq, lado)) {
                JsonObject r = el.getAsJsonObject();
                // Returns the "n" field of the same fighter provaDe picks, or "" if none.
                if (bool(r, "pv") && !bool(r, "c")) return str(r, "n");
            }
        }
        return "";
    }

    static JsonObject lutadorJson(JsonObject ranq, String lado, UUID id) {
        String alvo = id.toString();
        // The given side is searched first, then "a" and "b". A fighter listed under the other
        // side is still found, at the cost of rescanning the first side.
        for (String chave : new String[]{lado, "a", "b"}) {
            for (JsonElement el : arr(ranq, chave)) {
                JsonObject r = el.getAsJsonObject();
                if (alvo.equals(str(r, "u"))) return r;
            }
        }
        return null;
    }

    /** Mapa jogador->cla a partir dos dados da ranqueada. */
    public static Map<UUID, String> clasRanqueada(JsonObject ranq) {
        // Entries with no clan or an unparsable uuid are skipped. When a uuid appears twice, the
        // later entry (side b) wins.
        Map<UUID, String> out = new HashMap<>();
        if (ranq == null) return out;
        for (String lado : new String[]{"a", "b"}) {
            for (JsonElement el : arr(ranq, lado)) {
                JsonObject r = el.getAsJsonObject();
                String cl = str(r, "cl");
                if (cl.isEmpty()) continue;
                try {
                    out.put(UUID.fromString(str(r, "u")), cl);
                } catch (IllegalArgumentException ignorado) {
                    /* uuid invalido: segue sem cla */
                }
            }
        }
        return out;
    }

    static JsonArray arr(JsonObject r, String k) {
        // The empty array lets callers loop without checking for null.
        return r != null && r.has(k) && r.get(k).isJsonArray() ? r.getAsJsonArray(k) : new JsonArray();
    }

    static boolean bool(JsonObject r, String k) {
        try {
            // A value that cannot be read as a boolean throws inside the try and yields false.
            return r != null && r.has(k) && r.get(k).getAsBoolean();
        } catch (RuntimeException ruim) {
            return false;
        }
    }

    static long num(JsonObject r, String k) {
        try {
            // A missing key or an unreadable value both give 0.
            return r != null && r.has(k) ? r.get(k).getAsLong() : 0L;
        } catch (RuntimeException ruim) {
            return 0;
        }
    }

    static String str(JsonObject r, String k) {
        try {
            // A JSON null, a missing key or a non-string value that throws all give "".
            return r != null && r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsString() : "";
        } catch (RuntimeException ruim) {
            return "";
        }
    }
}
