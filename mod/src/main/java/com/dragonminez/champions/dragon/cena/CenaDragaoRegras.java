package com.dragonminez.champions.dragon.cena;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.DragonSummonObjective;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * [V15-T14] Regras puras da cena própria do dragão e da caça às Esferas (GT 31 e secundárias).
 */
public final class CenaDragaoRegras {

    private CenaDragaoRegras() {}

    public static final String ESFERA_FESTA = "dragonminez:esfera_festa";

    /** Missões com cena própria do dragão. */
    public static final String M26 = "beerus_saga:26";
    public static final String RITO_NAMEK = "beerus_rito_namekian";
    public static final String GT31 = "gt_saga:31";
    /** Ids dos roteiros das cenas próprias. */
    public static final String SHENLONG_26 = "shenlong_26";
    public static final String PORUNGA_RITO = "porunga_rito";
    /** Roteiros das missões com Esferas próprias, conforme {@link EsferasMissaoCfg#missoes}. */
    public static final String SHENLONG_GT31 = "shenlong_gt31";
    public static final String SHENLONG_ESFERAS = "shenlong_esferas";
    public static final String PORUNGA_ESFERAS = "porunga_esferas";
    /** Modos da caça. */
    public static final String COLECAO = "colecao";
    public static final String JUNTAS = "juntas";
    public static final byte TIPO = 22;

    /** Roteiro empacotado no jar. */
    public static final String RECURSO = "/assets/dragonminez/cinematics/cena_dragao.json";

    /** Geometria do anel do Altar: raio, altura e diâmetro das bolas. */
    public static final double ANEL = 1.35;
    public static final double ALTURA_BOLA = 1.1625;
    public static final double DIAMETRO_BOLA = 0.39875;
    /** Intervalo mínimo entre dois pedidos de pulo. */
    public static final long ESPERA_PULO_MS = 3000L;
    /** Dimensão de Namek. */
    public static final String DIM_NAMEK = "dragonminez:namek";

    /**
     * This stays null until the first roteiros() call, then holds the map for the rest of the run.
     */
    private static volatile Map<String, Roteiro> ROTEIROS;

    public static final class Config {
        public String _comentario = "[V15-T14] Cenas proprias do dragao (26 e Rito namekiano) e a caca das Esferas (GT 31 e secundarias). ativo:false = como antes (26 e Rito pedem a invocacao de verdade). caca.ativo:false = GT 31/secundarias so com a invocacao. caca.modo: juntas (as 7 ao mesmo tempo, com ele ou postas por ele no Altar; padrao, decisao do dono 25/11) | colecao (cada Esfera que passou pelas maos do jogador conta). [R1] semAnciao:false = o Rito so junto do anciao (como antes). pular:false = sem pulo com Shift (como antes). [MS1] esferasMissao: GT 31 e as 3 secundarias com Esferas SO da missao (por jogador, em volta dele; com as 7, a cena propria); esferasMissao.ativo:false = a caca/invocacao de verdade, como antes.";
        public boolean ativo = true;
        /** Raio do círculo (blocos). */
        public double raioCirculo = 5.0;
        /** Altura máxima acima/abaixo da origem do círculo. */
        public double alturaCirculo = 3.0;
        /** Zona do CENTRO do anel (blocos). */
        public double centroMinimo = 2.2;
        public long esperaMs = 2000L;
        public boolean consumirEsferas = true;
        public boolean entregarFaltantes = true;
        /** A invocação verdadeira também conta nas missões com cena ou Esferas próprias. */
        public boolean invocacaoRealConta = false;
        /** Distância máxima (blocos) do herói até o dragão para a cena NÃO abortar. */
        public double abortaRaio = 48.0;
        public long pausaMs = 15000L;
        /** [R1] Raio do ancião do rito namekiano. */
        public double raioAnciao = 8.0;
        /** [R1] O rito namekiano pode acontecer sem o ancião por perto. */
        public boolean semAnciao = true;
        /** Shift pode pular a cena. */
        public boolean pular = true;
        /** Tempo mínimo de cena antes de poder pular. */
        public long pularAposMs = 2000L;
        /** Pausa quando não há crédito. */
        public long pausaSemCreditoMs = 5L * 60L * 1000L;
        /** Cooldown do aviso ao grupo. */
        public long avisoGrupoMs = 5 * 60L * 1000L;
        /** Missão → roteiro da cena própria. */
        public Map<String, String> cenas = new LinkedHashMap<>(Map.of(M26, SHENLONG_26, RITO_NAMEK, PORUNGA_RITO));
        public Caca caca = new Caca();
        /** [MS1] Esferas próprias da missão. */
        public EsferasMissaoCfg esferasMissao = new EsferasMissaoCfg();

        public Config normalizar() {
            // Math.min and Math.max pass NaN through, so non-finite values are replaced before any
            // clamping.
            if (!Double.isFinite(raioCirculo) || raioCirculo < 1.0) raioCirculo = 5.0;
            raioCirculo = Math.min(32.0, raioCirculo);
            if (!Double.isFinite(alturaCirculo) || alturaCirculo < 1.0) alturaCirculo = 3.0;
            if (!Double.isFinite(centroMinimo) || centroMinimo < 0.0) centroMinimo = 2.2;
            // This runs after raioCirculo is settled, so the centre zone stays at least 0.5 blocks
            // inside the circle. For example, raioCirculo 2 caps it at 1.5.
            centroMinimo = Math.min(raioCirculo - 0.5, centroMinimo);
            esperaMs = Math.max(0L, Math.min(30_000L, esperaMs));
            if (!Double.isFinite(abortaRaio) || abortaRaio < 8.0) abortaRaio = 48.0;
            pausaMs = Math.max(0L, Math.min(10 * 60_000L, pausaMs));
            if (!Double.isFinite(raioAnciao) || raioAnciao < 2.0) raioAnciao = 8.0;
            raioAnciao = Math.min(64.0, raioAnciao);
            pularAposMs = Math.max(0L, Math.min(60_000L, pularAposMs));
            pausaSemCreditoMs = Math.max(0L, Math.min(60 * 60_000L, pausaSemCreditoMs));
            // Unlike the other waits, this one has a 10 s floor, so the group warning can never be
            // sent back to back.
            avisoGrupoMs = Math.max(10_000L, Math.min(60 * 60_000L, avisoGrupoMs));
            // A config that sets these to null gets the defaults back, rather than failing later.
            if (cenas == null) cenas = new LinkedHashMap<>(Map.of(M26, SHENLONG_26, RITO_NAMEK, PORUNGA_RITO));
            if (caca == null) caca = new Caca();
            if (caca.missoes == null) caca.missoes = new ArrayList<>(Caca.PADRAO);
            caca.modo = caca.modo == null ? Caca.MODO_PADRAO : caca.modo.trim().toLowerCase(Locale.ROOT);
            // Any unknown mode, after trimming and lowercasing, falls back to juntas.
            if (!COLECAO.equals(caca.modo) && !JUNTAS.equals(caca.modo)) caca.modo = Caca.MODO_PADRAO;
            if (esferasMissao == null) esferasMissao = new EsferasMissaoCfg();
            esferasMissao.normalizar();
            return this;
        }
    }

    public static final class Caca {
        static final List<String> PADRAO = List.of(GT31, "collect_dragon_balls",
            "gohan_dragon_balls_namek", "buu_saga_dragon_balls");
        static final String MODO_PADRAO = JUNTAS;

        public boolean ativo = true;
        /** "juntas" (padrao) = as 7 ao mesmo tempo, com ele ou postas por ele no Altar; "colecao" = cada Esfera conta. */
        public String modo = MODO_PADRAO;
        public List<String> missoes = new ArrayList<>(PADRAO);
        public boolean naMao = true;
        public boolean noAltar = true;
    }

    /** Esferas próprias das missões, por jogador. */
    public static final class EsferasMissaoCfg {
        static Map<String, String> padrao() {
            Map<String, String> m = new LinkedHashMap<>();
            m.put(GT31, SHENLONG_GT31);
            m.put("collect_dragon_balls", SHENLONG_ESFERAS);
            m.put("buu_saga_dragon_balls", SHENLONG_ESFERAS);
            m.put("gohan_dragon_balls_namek", PORUNGA_ESFERAS);
            return m;
        }

        public boolean ativo = true;
        public Map<String, String> missoes = padrao();
        public double longe = 256.0;
        public int espalharDeNovoS = 180;
        public double raioMin = 40.0;
        public double raioMax = 110.0;
        public double raioColeta = 2.2;
        public int raioVer = 160;
        public double redeRaio = 6.0;
        public int redeEsperaS = 8;

        EsferasMissaoCfg normalizar() {
            if (missoes == null) missoes = padrao();
            if (!Double.isFinite(longe) || longe < 64.0) longe = 256.0;
            longe = Math.min(4096.0, longe);
            espalharDeNovoS = Math.max(30, Math.min(3600, espalharDeNovoS));
            if (!Double.isFinite(raioMin) || raioMin < 8.0) raioMin = 40.0;
            raioMin = Math.min(300.0, raioMin);
            // Resetting raioMax to at least raioMin + 4 keeps a usable ring. raioMin is capped at
            // 300, so the 400 cap below never undoes the gap. For example, raioMin 150 with
            // raioMax 100 gives 154.
            if (!Double.isFinite(raioMax) || raioMax < raioMin + 4.0) raioMax = Math.max(raioMin + 4.0, 110.0);
            raioMax = Math.min(400.0, raioMax);
            if (!Double.isFinite(raioColeta) || raioColeta < 1.0) raioColeta = 2.2;
            raioColeta = Math.min(8.0, raioColeta);
            raioVer = Math.max(16, Math.min(256, raioVer));
            // The network radius is never below the pickup radius. raioColeta is at most 8, so the
            // 32 cap keeps that order.
            if (!Double.isFinite(redeRaio) || redeRaio < raioColeta) redeRaio = Math.max(raioColeta, 6.0);
            redeRaio = Math.min(32.0, redeRaio);
            redeEsperaS = Math.max(1, Math.min(120, redeEsperaS));
            return this;
        }
    }

    /** Roteiro das Esferas próprias da missão, ou null quando vale a invocação verdadeira. */
    public static String esferasDe(Config c, String missionId) {
        if (c == null || c.esferasMissao == null || !c.esferasMissao.ativo || missionId == null
            || c.esferasMissao.missoes == null) return null;
        String id = c.esferasMissao.missoes.get(missionId);
        // Blank roteiro ids count as absent, giving the real summon.
        return id == null || id.isBlank() ? null : id;
    }

    /** Roteiro da cena própria da missão — null = invocação verdadeira como antes. */
    public static String cenaDe(Config c, String missionId) {
        if (c == null || !c.ativo || missionId == null || c.cenas == null) return null;
        String key = c.cenas.get(missionId);
        // A blank scene key counts as absent, just like a missing one.
        return key == null || key.isBlank() ? null : key;
    }

    /** A missão é de caça? (caça ativa, missão na lista e sem Esferas próprias). */
    public static boolean ehCaca(Config c, String missionId) {
        // Missions with their own Esferas never count as hunts, even when listed in caca.missoes.
        // The default lists hold the same four ids, so with esferasMissao active none of the
        // defaults is a hunt.
        return c != null && c.caca != null && c.caca.ativo
            && missionId != null && c.caca.missoes != null && c.caca.missoes.contains(missionId)
            && esferasDe(c, missionId) == null;
    }

    /** A invocação verdadeira conta para a missão? Sem cena e sem Esferas próprias, ou se a config manda. */
    public static boolean invocacaoContaPara(Config c, String missionId) {
        // && binds tighter than ||. The result is true when the mission has neither own Esferas
        // nor its own scene, or whenever invocacaoRealConta is set. A null config returns true
        // through the first branch, before c is ever read.
        return esferasDe(c, missionId) == null && cenaDe(c, missionId) == null || c.invocacaoRealConta;
    }

    /** [R1] Onde a cena do rito namekiano acontece. */
    public enum LugarDoRito { ANCIAO, SEM_ANCIAO, IR_AO_ANCIAO }

    /** Com o ancião perto, cena normal; sem ele só se o servidor dispensou a exigência. */
    public static LugarDoRito lugarDoRito(Config c, boolean anciaoPerto, boolean questRing) {
        if (anciaoPerto) return LugarDoRito.ANCIAO;
        // A quest ring always sends the player to the elder, even when semAnciao is set.
        return c != null && c.semAnciao && !questRing ? LugarDoRito.SEM_ANCIAO : LugarDoRito.IR_AO_ANCIAO;
    }

    /** Pular só depois de {@code pularAposMs} e antes do adeus do roteiro. */
    public static boolean podePular(Config c, Roteiro r, long msDaCena) {
        return c != null && c.pular && r != null && msDaCena >= c.pularAposMs
            && msDaCena < (long) (r.adeusEm() * 1000.0);
    }

    /** Aviso novo fura o cooldown; repetido do mesmo id espera o cooldown. */
    public static boolean avisarDeNovo(String ultimo, long ultimoNoMs, String novo, long agoraMs, long cooldownMs) {
        if (novo == null) return false;
        if (!novo.equals(ultimo)) return true;
        // A different id always passes at once. A negative cooldown is treated as zero.
        return agoraMs - ultimoNoMs >= Math.max(0L, cooldownMs);
    }

    /** Distância horizontal até a posição anterior dentro do limite. */
    public static boolean parado(double lastX, double lastZ, double x, double z, double distancia) {
        // A NaN last position means there is no earlier sample, so it never counts as stopped.
        if (Double.isNaN(lastX) || Double.isNaN(lastZ)) return false;
        return Math.hypot(x - lastX, z - lastZ) <= distancia;
    }

    /** O pulo pode voltar a pedir confirmação somente após {@link #ESPERA_PULO_MS}. */
    public static boolean podePedirPuloDeNovo(long ultimoPulo, long msDaCena) {
        // A negative ultimoPulo means no earlier skip request, so the first request always passes.
        return ultimoPulo < 0L || msDaCena - ultimoPulo >= ESPERA_PULO_MS;
    }

    /**
     * Namek sempre vale; fora dela, só se a dimensão e o carimbo batem com os do Porunga ou os
     * da saga.
     */
    public static boolean pacoteDoPorunga(String dimAtual, long agoraMs,
                                           String dimPorunga, long porungaAteMs,
                                           String dimSaga, long sagaAteMs) {
        if (dimAtual == null) return false;
        if (DIM_NAMEK.equals(dimAtual)) return true;
        if (dimAtual.equals(dimPorunga) && agoraMs == porungaAteMs) return true;
        return dimAtual.equals(dimSaga) && agoraMs == sagaAteMs;
    }

    // ==================== Roteiro (DADO do JSON) ====================

    /** Uma fala da cena, de {@code de} até {@code ate} segundos. */
    public record Fala(double de, double ate, String quem, String chave, boolean raca) {}

    /** Um roteiro de cena: o dragão, as Esferas, os marcos das fases e as falas. */
    public record Roteiro(String id, String dragao, String esferas,
                          double selecaoEm, double adeusEm,
                          List<Fala> falas) {
        /** O dragão é o Porunga? */
        public boolean porunga() { return "porunga".equals(dragao); }
    }

    /** Leitor do JSON — falas inválidas são ignoradas. */
    public static Map<String, Roteiro> ler(JsonObject root) {
        Map<String, Roteiro> out = new LinkedHashMap<>();
        if (root == null || !root.has("cenas") || !root.get("cenas").isJsonObject()) return out;
        for (var e : root.getAsJsonObject("cenas").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            List<Fala> falas = new ArrayList<>();
            if (c.has("falas") && c.get("falas").isJsonArray()) {
                for (JsonElement f : c.getAsJsonArray("falas")) {
                    if (!f.isJsonObject()) continue;
                    JsonObject fo = f.getAsJsonObject();
                    String chave = texto(fo, "chave", "");
                    double de = numero(fo, "de", 0.0);
                    double ate = numero(fo, "ate", 0.0);
                    // This is written as !(ate > de) so that NaN bounds are dropped along with
                    // empty or reversed intervals.
                    if (chave.isEmpty() || !(ate > de)) continue;
                    falas.add(new Fala(de, ate, texto(fo, "quem", ""), chave,
                        fo.has("raca") && fo.get("raca").isJsonPrimitive() && fo.get("raca").getAsBoolean()));
                }
            }
            double selecao = numero(c, "selecaoEm", 60.0);
            // The farewell is kept at least 1 s after selection, then capped at 89 s. For example,
            // selecaoEm 60 with adeusEm 50 gives 61.
            double adeus = Math.max(selecao + 1.0, numero(c, "adeusEm", 80.0));
            // Missing dragao and esferas default to shenlong and festa.
            out.put(e.getKey(), new Roteiro(e.getKey(), texto(c, "dragao", "shenlong"), texto(c, "esferas", "festa"),
                selecao, Math.min(89.0, adeus), List.copyOf(falas)));
        }
        return out;
    }

    /** Roteiros padrão, usados sem o JSON. */
    public static Map<String, Roteiro> roteirosPadrao() {
        Map<String, Roteiro> out = new LinkedHashMap<>();
        out.put(SHENLONG_26, new Roteiro(SHENLONG_26, "shenlong", "festa", 60.0, 64.4, List.of(
            new Fala(0.6, 3.0, "jogador", "dmz.cena.shenlong.chamado", false),
            new Fala(44.0, 48.6, "npc:shenlong", "missoes.beerus.26.fala.1", false),
            new Fala(48.8, 54.6, "npc:shenlong", "missoes.beerus.26.fala.2", false),
            new Fala(54.8, 60.0, "npc:shenlong", "missoes.beerus.26.fala.3", true),
            new Fala(60.2, 64.0, "npc:shenlong", "missoes.beerus.26.fecho", false))));
        out.put(PORUNGA_RITO, new Roteiro(PORUNGA_RITO, "porunga", "namek", 59.0, 60.0, List.of(
            new Fala(0.8, 4.6, "jogador", "dmz.cena.porunga.chamado", false),
            new Fala(16.6, 21.8, "npc:namek_elder", "dmz.cena.porunga.canto", false),
            new Fala(51.4, 56.2, "npc:porunga", "missoes.beerus.rito_namekian.fala.3", false),
            new Fala(56.4, 59.9, "npc:porunga", "missoes.beerus.rito_namekian.fecho", false))));
        out.put(SHENLONG_GT31, new Roteiro(SHENLONG_GT31, "shenlong", "festa", 60.0, 64.4, List.of(
            new Fala(0.6, 3.0, "jogador", "dmz.esferas_missao.chamado.shenlong", false),
            new Fala(44.0, 48.6, "npc:shenlong", "missoes.gt.31.cena.1", false),
            new Fala(48.8, 54.6, "npc:shenlong", "missoes.gt.31.cena.2", false),
            new Fala(54.8, 60.0, "npc:shenlong", "missoes.gt.31.cena.3", false),
            new Fala(60.2, 64.0, "npc:shenlong", "missoes.gt.31.cena.fecho", false))));
        out.put(SHENLONG_ESFERAS, new Roteiro(SHENLONG_ESFERAS, "shenlong", "festa", 60.0, 64.4, List.of(
            new Fala(0.6, 3.0, "jogador", "dmz.esferas_missao.chamado.shenlong", false),
            new Fala(44.0, 48.6, "npc:shenlong", "dmz.esferas_missao.shenlong.1", false),
            new Fala(48.8, 54.6, "npc:shenlong", "dmz.esferas_missao.shenlong.2", false),
            new Fala(54.8, 60.0, "npc:shenlong", "dmz.esferas_missao.shenlong.3", false),
            new Fala(60.2, 64.0, "npc:shenlong", "dmz.esferas_missao.shenlong.fecho", false))));
        out.put(PORUNGA_ESFERAS, new Roteiro(PORUNGA_ESFERAS, "porunga", "namek", 59.0, 60.0, List.of(
            new Fala(0.8, 4.6, "jogador", "dmz.cena.porunga.chamado", false),
            new Fala(51.4, 56.2, "npc:porunga", "dmz.esferas_missao.porunga.1", false),
            new Fala(56.4, 59.9, "npc:porunga", "dmz.esferas_missao.porunga.fecho", false))));
        return out;
    }

    /** Carregado uma vez do recurso e guardado no volátil. Falha ou vazio → padrão. */
    public static Map<String, Roteiro> roteiros() {
        // Concurrent first calls may each load the resource. Each builds a complete map, and
        // whichever write lands last stays cached.
        Map<String, Roteiro> cache = ROTEIROS;
        if (cache != null) return cache;
        Map<String, Roteiro> lidos = null;
        try (InputStream in = CenaDragaoRegras.class.getResourceAsStream(RECURSO)) {
            if (in != null) {
                lidos = ler(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception ignore) {
            lidos = null;
        }
        // A JSON with at least one valid scene replaces the defaults wholesale. Ids it lacks are
        // still served per id by roteiro().
        if (lidos == null || lidos.isEmpty()) lidos = roteirosPadrao(); // JSON ausente/quebrado não derruba a missão
        ROTEIROS = lidos;
        return lidos;
    }

    public static Roteiro roteiro(String id) {
        if (id == null) return null;
        Roteiro r = roteiros().get(id);
        // This per-id fallback covers ids that the JSON does not define.
        return r != null ? r : roteirosPadrao().get(id);
    }

    /** A fase da cena no instante dado (ms desde a entrada). */
    public static String fase(Roteiro r, long msDaEntrada) {
        double s = msDaEntrada / 1000.0;
        // The farewell is tested first, since adeusEm always lies after selecaoEm in read
        // roteiros.
        if (s >= r.adeusEm()) return "CONFIRMED";
        return s >= r.selecaoEm() ? "SELECTION" : "RITUAL";
    }

    /** A fala que está no ar no segundo dado da cena. */
    public static Fala falaEm(Roteiro r, double seg) {
        if (r == null) return null;
        // Intervals are [de, ate), and the first matching line wins if two overlap.
        for (Fala f : r.falas()) if (seg >= f.de() && seg < f.ate()) return f;
        return null;
    }

    /** Rampa de 0.25 s nos dois lados da fala. */
    public static float alfa(Fala f, double seg) {
        if (f == null) return 0f;
        // There is a 0.25 s ramp on each side. For a line from 44.0 to 48.6, at 44.1 the result is
        // 0.4, and in the middle it is clamped to 1.
        double a = Math.min((seg - f.de()) / 0.25, (f.ate() - seg) / 0.25);
        return (float) Math.max(0.0, Math.min(1.0, a));
    }

    /**
     * Índice (0-based) da fala entre as que não são do jogador, e o total delas; -1 se a fala não
     * está entre elas.
     */
    public static int[] indiceFala(Roteiro r, Fala atual) {
        int idx = -1;
        int n = 0;
        if (r != null) {
            for (Fala f : r.falas()) {
                if ("jogador".equals(f.quem())) continue;
                // This compares by reference, so atual must be the very instance from this
                // roteiro's list, as falaEm returns it. An equal Fala built elsewhere leaves idx
                // at -1.
                if (f == atual) idx = n;
                n++;
            }
        }
        return new int[] {idx, n};
    }

    // ==================== Geometria do círculo ====================

    /** A posição da esfera {@code i} no anel do Altar (offsets relativos ao bloco-âncora). */
    public static double[] esferaNoAnel(int i) {
        // Here i is 0-based, and the seven Esferas are spaced 2π/7 apart. i = 0 sits at (1.35,
        // 1.1625, 0).
        double ang = i * Math.PI * 2 / 7;
        return new double[] {Math.cos(ang) * ANEL, ALTURA_BOLA, Math.sin(ang) * ANEL};
    }

    /** Início, atraso por esfera e duração da subida (segundos). */
    public static final double SUBIDA_INICIO = 0.12;
    public static final double SUBIDA_PASSO = 0.07;
    public static final double SUBIDA_DURA = 0.90;

    /** Progresso da subida da esfera {@code i} no tempo {@code dt}: 0 em repouso, 1 no anel (ease-out cúbico). */
    public static double subida(int i, double dt) {
        // Each Esfera starts 0.07 s after the previous one. For example, i = 6 starts at 0.54 s
        // and arrives at 1.44 s. Ease-out at p = 0.5 gives 0.875.
        double p = (dt - SUBIDA_INICIO - i * SUBIDA_PASSO) / SUBIDA_DURA;
        if (p <= 0.0) return 0.0;
        if (p >= 1.0) return 1.0;
        return 1.0 - (1.0 - p) * (1.0 - p) * (1.0 - p);
    }

    /**
     * A posição da esfera {@code i} no tempo {@code dt}: da origem até o anel, com arco; sem
     * origem ou com a subida completa, a posição no anel.
     */
    public static double[] esferaEm(int i, double dt, double[] origem) {
        double[] alvo = esferaNoAnel(i);
        double p = subida(i, dt);
        if (p >= 1.0 || origem == null) return alvo;
        // arco vertical somado à interpolação
        double arco = Math.sin(Math.PI * Math.max(0.0, Math.min(1.0, (dt - SUBIDA_INICIO - i * SUBIDA_PASSO) / SUBIDA_DURA))) * 0.55;
        return new double[] {
            origem[0] + (alvo[0] - origem[0]) * p,
            origem[1] + (alvo[1] - origem[1]) * p + arco,
            origem[2] + (alvo[2] - origem[2]) * p
        };
    }

    // ==================== Máscara das 7 Esferas ====================

    public static int mascara(Collection<Integer> indices) {
        int m = 0;
        if (indices != null) for (Integer i : indices) {
            // Indices are 1-based and Esfera i sets bit i-1. Nulls and values outside 1..7 are
            // skipped, and duplicates land on the same bit. For example, {1, 3, 7} gives 0b1000101
            // = 69.
            if (i != null && i >= 1 && i <= 7) m |= (1 << (i - 1));
        }
        return m;
    }

    public static boolean temAs7(int m) {
        // Bits above the seventh are ignored.
        return (m & 0x7F) == 0x7F;
    }

    public static int quantas(int m) {
        return Integer.bitCount(m & 0x7F);
    }

    /** As Esferas que ainda faltam (1-based), em ordem. */
    public static List<Integer> faltando(int m) {
        List<Integer> out = new ArrayList<>();
        // The result is 1-based, matching the indices given to mascara.
        for (int i = 1; i <= 7; i++) if ((m & (1 << (i - 1))) == 0) out.add(i);
        return out;
    }

    // ==================== Círculo ====================

    public enum NoCirculo { FORA, CENTRO, DENTRO }

    public static NoCirculo noCirculo(Config c, double dx, double dy, double dz) {
        // This is a cylinder test. Exactly raioCirculo still counts as inside, while the centre
        // zone is strictly below centroMinimo.
        double dh = Math.sqrt(dx * dx + dz * dz);
        if (dh > c.raioCirculo || Math.abs(dy) > c.alturaCirculo) return NoCirculo.FORA;
        return dh < c.centroMinimo ? NoCirculo.CENTRO : NoCirculo.DENTRO;
    }

    /**
     * Yaw de quem está no centro do bloco ({@code sx}, {@code sz}) olhando para ({@code jx},
     * {@code jz}); perto demais, o oposto do yaw dado.
     */
    public static float olhandoPara(double sx, double sz, double jx, double jz, float fallbackYaw) {
        // The target is measured from the centre of the block holding (sx, sz), not the raw
        // position.
        double dx = jx - (Math.floor(sx) + 0.5);
        double dz = jz - (Math.floor(sz) + 0.5);
        // Under 0.1 blocks the atan2 direction is unstable, so this turns to face opposite the
        // given yaw.
        if (dx * dx + dz * dz < 0.01) return fallbackYaw + 180f;
        // Yaw 0 faces +Z and 90 faces -X. For example, dx = -1, dz = 0 gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Avanço para a frente segundo o yaw do jogador. */
    public static double[] aFrente(double x, double z, float yaw, double dist) {
        double r = Math.toRadians(yaw);
        // This uses the same yaw convention as olhandoPara: yaw 0 advances along +Z.
        return new double[] {x - Math.sin(r) * dist, z + Math.cos(r) * dist};
    }

    // ==================== Progresso da caça ====================

    /**
     * Máscara das Esferas cujo dono, nas listas, é o titular: {@code player:<uuid>} na primeira
     * e o UUID puro na segunda, cada uma só se habilitada.
     */
    public static int estrelasDe(List<String> porPlayer, List<String> porUuid, UUID titular,
                                  boolean usarPlayer, boolean usarUuid) {
        if (titular == null) return 0;
        String kp = "player:" + titular;
        String ku = titular.toString();
        int m = 0;
        // These lists are 0-based by position, so entry i sets bit i. A shorter list just leaves
        // the later bits clear.
        for (int i = 0; i < 7; i++) {
            if (usarPlayer && porPlayer != null && i < porPlayer.size() && kp.equals(porPlayer.get(i)))
                m |= (1 << i);
            if (usarUuid && porUuid != null && i < porUuid.size() && ku.equals(porUuid.get(i)))
                m |= (1 << i);
        }
        return m;
    }

    /** O resultado de um passo da caça. */
    public record PassoCaca(int mascara, boolean conclui) {}

    /** JUNTAS só vale a máscara atual (as 7 ao mesmo tempo); COLEÇÃO acumula com a anterior. */
    public static PassoCaca cacaPasso(String modo, int mascara, int bit) {
        // In JUNTAS the previous mask is ignored; only the seven held at once count. In COLECAO
        // bits accumulate: 0b0001111 | 0b1110000 = 0x7F, which concludes.
        if (JUNTAS.equals(modo)) {
            return new PassoCaca(bit & 0x7F, temAs7(bit));
        }
        int novo = (mascara | bit) & 0x7F;
        return new PassoCaca(novo, temAs7(novo));
    }

    // ==================== Donos e contêineres ====================

    /** As 7 do mesmo {@code player:<uuid>} → o UUID dele; senão null. */
    public static UUID donoDas7(List<String> titulares) {
        // All seven owners must be the identical string. "player:" is 7 characters, so
        // substring(7) is the UUID text.
        if (titulares == null || titulares.size() != 7) return null;
        String t0 = titulares.get(0);
        if (t0 == null || !t0.startsWith("player:")) return null;
        for (String t : titulares) if (!t0.equals(t)) return null;
        try {
            return UUID.fromString(t0.substring(7));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** {@code container:<dim>:<x>:<y>:<z>} → {dim, x, y, z}, ou null. */
    public static Object[] conteiner(String token) {
        if (token == null || !token.startsWith("container:")) return null;
        // The dimension id can itself contain colons, so the three coordinates are taken from the
        // end and the rest is joined back. For example, "container:minecraft:overworld:10:-5:3"
        // gives {"minecraft:overworld", 10, -5, 3}.
        String[] parts = token.substring("container:".length()).split(":");
        if (parts.length < 4) return null;
        try {
            int z = Integer.parseInt(parts[parts.length - 1]);
            int y = Integer.parseInt(parts[parts.length - 2]);
            int x = Integer.parseInt(parts[parts.length - 3]);
            String dim = String.join(":", Arrays.copyOf(parts, parts.length - 3));
            return dim.isEmpty() ? null : new Object[] {dim, x, y, z};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Índice do objetivo de invocação pendente da vez numa missão aceita e não concluída, ou -1. */
    public static int summonDaVez(Quest quest, PlayerQuestData data, String questId) {
        if (quest == null || data == null || questId == null
            || !data.isQuestAccepted(questId) || data.isQuestCompleted(questId)) return -1;
        List<QuestObjective> objetivos = quest.getObjectives();
        for (int i = 0; i < objetivos.size(); i++) {
            QuestObjective objetivo = objetivos.get(i);
            // Pending means progress below the required amount, and this is checked before the
            // objective's type.
            if (data.getObjectiveProgress(questId, i) < quest.getObjectiveRequired(data, questId, i)) {
                if (objetivo instanceof DragonSummonObjective) return i;
                // fora de missão paralela, o objetivo pendente bloqueia os seguintes
                if (!quest.isParallelObjectives()) return -1;
            }
        }
        return -1;
    }

    /** O dragão e o conjunto de Esferas de um objetivo de summon; o que faltar é deduzido do outro. */
    public static String[] dragaoEConjunto(DragonSummonObjective obj) {
        String dragon = obj == null || obj.getDragonId() == null ? "" : obj.getDragonId().trim().toLowerCase(Locale.ROOT);
        String set = obj == null || obj.getBallSetId() == null ? "" : obj.getBallSetId().trim().toLowerCase(Locale.ROOT);
        // A missing set is inferred from the dragon: porunga gives namek, anything else gives
        // earth.
        if (set.isEmpty()) set = "porunga".equals(dragon) ? "namek" : "earth";
        // A missing dragon is inferred from the set, so only the namek set yields porunga.
        if (dragon.isEmpty()) dragon = "namek".equals(set) ? "porunga" : "shenron";
        return new String[] {dragon, set};
    }

    // ==================== JSON ====================

    private static String texto(JsonObject o, String k, String padrao) {
        // A numeric or boolean primitive comes back as its text form.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : padrao;
    }

    private static double numero(JsonObject o, String k, double padrao) {
        try {
            // A string primitive that is not a number throws here, and the default is returned
            // instead.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /** Serializa as falas do roteiro. */
    public static JsonArray falasJson(Roteiro r) {
        JsonArray arr = new JsonArray();
        for (Fala f : r.falas()) {
            JsonObject fo = new JsonObject();
            fo.addProperty("de", f.de());
            fo.addProperty("ate", f.ate());
            fo.addProperty("quem", f.quem());
            fo.addProperty("chave", f.chave());
            // raca is written only when true. The reader treats a missing key as false, so a round
            // trip keeps the value.
            if (f.raca()) fo.addProperty("raca", true);
            arr.add(fo);
        }
        return arr;
    }
}
