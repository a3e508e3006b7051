package com.dragonminez.champions.invasao;

import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Uma sala: o estado de uma invasão em andamento, com a zona, o ato, a conta de golpes
 * e os dados anexados pelas regras.
 */
public final class InvasaoSala {

    /** A invasão do mundo que esta sala governa. */
    final GalacticInvasion inv;
    final InvasaoConfig.Numeros num;

    /** A conta de golpes desta sala. */
    final ContaGolpes conta = new ContaGolpes();

    /**
     * Field initialisers run before the constructor body, so inicioMs is already set when
     * proximoSegundoMs is computed. atoDesdeMs starts equal to it.
     */
    final long inicioMs = agoraMs();
    InvasaoAto ato = InvasaoAto.REUNIAO;
    long atoDesdeMs = inicioMs;
    boolean assumida;
    String resultado;

    final String exercito;

    /** A lotação usada para escolher a faixa. */
    int lotacaoNoAto = 1;

    // ---- a zona ------------------------------------------------------------------------------------

    /** Os jogadores registrados na zona. */
    final Set<UUID> naZona = new LinkedHashSet<>();

    /** Quanto tempo um jogador segue ativo depois de agir. */
    static final long TELEGRAFO_MS = 5000;

    final Map<UUID, Long> ativoAte = new HashMap<>();

    final Map<UUID, Long> ativoMs = new HashMap<>();

    final Map<UUID, String> nomes = new HashMap<>();
    private final Map<String, Object> dados = new HashMap<>();
    String ultimoEstado = "";
    /**
     * Starts at the lowest long, below any clock reading.
     */
    long proximoEstadoMs = Long.MIN_VALUE;
    long proximoSegundoMs;
    long proximaGuiaMs = Long.MIN_VALUE;
    long lutaDesdeMs;

    /** Os golpes que cada jogador deu no boss. */
    private final Map<UUID, Double> golpesProprios = new HashMap<>();
    /** O Nv. da invasão, lido do nome. */
    final int nivel;

    InvasaoSala(GalacticInvasion inv) {
        this.inv = inv;
        this.num = InvasaoConfig.foto();
        this.proximoSegundoMs = inicioMs + 1000L;
        this.exercito = exercitoDe(inv);
        this.nivel = nivelDe(inv);
        // O balde da conta vem da config, com o padrão da própria conta.
        this.conta.baldePorSeg = num.numero("parte", "baldePorSeg", conta.baldePorSeg);
        this.conta.baldeRajada = num.numero("parte", "baldeRajada", conta.baldeRajada);
    }

    // ---- leitura -----------------------------------------------------------------------------------

    public GalacticInvasion inv() {
        return inv;
    }

    public String id() {
        return inv.id();
    }

    public InvasaoAto ato() {
        return ato;
    }

    /** O relógio único que esta sala usa. */
    public long agoraMs() {
        return ChampionsCombatClock.nowMs();
    }

    public long msNoAto() {
        return Math.max(0, agoraMs() - atoDesdeMs);
    }

    public long msDesdeInicio() {
        return Math.max(0, agoraMs() - inicioMs);
    }

    /** Quanto da reunião sobra, em tiques. */
    int tiquesRestantesReuniao() {
        // prepareSeconds is converted to ms, so 30 s of preparation 1 000 ms after the start
        // leaves 29 000 ms, or 580 ticks.
        return restantesEmTiques(definicao().prepareSeconds() * 1000L, msDesdeInicio());
    }

    /** Milissegundos restantes convertidos em tiques de 50 ms, arredondando para cima. */
    static int restantesEmTiques(long totalMs, long decorridoMs) {
        long ms = Math.max(0, totalMs - decorridoMs);
        final int passo = 50;
        // Ceiling division into 50 ms ticks: 120 ms left gives (120 + 49) / 50 = 3 ticks. Zero or
        // negative time left gives 0.
        return (int) ((ms + passo - 1) / passo);
    }

    public Vec3 centro() {
        return inv.center();
    }

    public double raio() {
        return num.numero("zona", "raio", 96);
    }

    public ServerLevel nivel() {
        return inv.level();
    }

    public GalacticDefinition definicao() {
        return inv.definition();
    }

    /** O Nv. do cabeçalho, lido do nome. */
    public int nivelInvasao() {
        return nivel;
    }

    /** O Nv. (1 a 4) lido do nome, do id e dos nomes traduzidos da definição; 1 se não houver. */
    static int nivelDe(GalacticInvasion inv) {
        StringBuilder b = new StringBuilder(inv.definition().name())
                .append(' ').append(inv.definition().id());
        for (String n : inv.definition().names().values()) b.append(' ').append(n);
        // Matches "nv" in any case, an optional dot, optional spaces and one digit from 1 to 4.
        // The first match in name, then id, then translated names wins. "Nv. 3" gives 3, while
        // "nv5" does not match and falls back to 1.
        Matcher m = Pattern
                .compile("(?i)nv\\.?\\s*([1-4])").matcher(b);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }


    /** Qual exército esta invasão arma: "cooler", "ginyu" ou "freeza". */
    public String exercito() {
        return exercito;
    }

    /** Como a sala acabou. */
    public String resultado() {
        return resultado;
    }

    public boolean assumida() {
        return assumida;
    }

    // ---- a zona ------------------------------------------------------------------------------------

    /** Os jogadores registrados que estão dentro da zona agora. */
    public List<ServerPlayer> jogadores() {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID u : naZona) {
            // Players not found by UUID come back as null and are filtered out by dentro.
            ServerPlayer p = inv.level().m_7654_().m_6846_().m_11259_(u);
            if (dentro(p)) out.add(p);
        }
        return out;
    }

    public boolean naZona(ServerPlayer p) {
        return dentro(p);
    }

    boolean dentro(ServerPlayer p) {
        // Null, spectator, dead or other-level players are never inside.
        if (p == null || p.m_5833_() || !p.m_6084_() || p.m_9236_() != inv.level()) return false;
        double r = raio();
        // The squared distance is compared with r², so no square root is needed. A player exactly
        // on the edge counts as inside.
        return p.m_20182_().m_82557_(centro()) <= r * r;
    }

    /** O tamanho da zona: mínimo 1. */
    public int lotacao() {
        // Counts registered UUIDs, not players inside now, and never returns less than 1.
        return Math.max(1, naZona.size());
    }

    /** A faixa de tamanho da sala: 0, 1 ou 2. */
    public int faixa() {
        // Uses the occupancy captured in lotacaoNoAto, not the live zone size. With the defaults,
        // 1–7 gives 0, 8–24 gives 1 and 25 or more gives 2.
        int n = lotacaoNoAto;
        if (n <= num.inteiro("tamanho", "faixa1Ate", 7)) return 0;
        if (n <= num.inteiro("tamanho", "faixa2Ate", 24)) return 1;
        return 2;
    }

    /** O valor da config para a faixa atual, com o padrão da faixa. */
    public int porFaixa(String base, int p1, int p2, int p3) {
        int f = faixa();
        // The key is the base plus the 1-based band, so band 0 reads base + "1".
        return num.inteiro("tamanho", base + (f + 1), f == 0 ? p1 : f == 1 ? p2 : p3);
    }

    public double num(String secao, String campo, double padrao) {
        return num.numero(secao, campo, padrao);
    }

    public int numInt(String secao, String campo, int padrao) {
        return num.inteiro(secao, campo, padrao);
    }

    public boolean numLogico(String secao, String campo, boolean padrao) {
        return num.logico(secao, campo, padrao);
    }

    public InvasaoConfig.Numeros numeros() {
        return num;
    }

    // ---- a conta: o golpe cai no boss, a reação no papel -------------------------------------------

    public ContaGolpes conta() {
        return conta;
    }

    /** Um golpe no boss: grava na conta e devolve o quanto contou. */
    public double golpe(ServerPlayer p, String alvo, double golpes) {
        if (p == null || golpes <= 0) return 0.0;
        lembrar(p);
        ContaGolpes.Parte pt = conta.parte(p.m_20148_().toString());
        pt.nome = p.m_36316_().getName();
        double v = conta.golpe(pt.conta, "boss", golpes,
                agoraMs());                                            // a sala grava no mesmo relógio
        // The account may credit less than was given, or nothing. Only a positive credit updates
        // golpesProprios and activity.
        if (v > 0.0) {
            golpesProprios.merge(p.m_20148_(), v, Double::sum);
            ativo(p);
        }
        return v;
    }

    public void papel(ServerPlayer p, String papel, double golpes) {
        if (p == null || golpes <= 0) return;
        lembrar(p);
        conta.papel(p.m_20148_().toString(), papel, golpes);
        conta.parte(p.m_20148_().toString()).nome = p.m_36316_().getName();
        ativo(p);
    }

    /** Golpes do próprio jogador neste boss. */
    public double golpesProprios(UUID u) {
        return golpesProprios.getOrDefault(u, 0.0);
    }

    /** Passa uma fração da parte de um jogador para outro; devolve o quanto foi movido. */
    public double transferirParte(UUID de, UUID para, double fracao) {
        // Moving to oneself is a no-op. The fraction is clamped to [0, 1].
        if (de.equals(para)) return 0;
        ContaGolpes.Parte a = conta.existente(de.toString());
        double k = Math.max(0, Math.min(1, fracao));
        if (a == null || k <= 0 || a.total() <= 0) return 0;
        // With a total of 100 and a fraction of 0.25, 25 moves across and the source keeps 75% of
        // each component.
        double movido = a.total() * k;
        ContaGolpes.Parte b = conta.parte(para.toString());
        // The recipient's name is filled from nomes only when empty. An unknown UUID leaves it "".
        if (b.nome.isEmpty()) b.nome = nome(para);
        b.golpesNoBoss += a.golpesNoBoss * k;
        b.golpesOutros += a.golpesOutros * k;
        a.golpesNoBoss *= 1 - k;
        a.golpesOutros *= 1 - k;
        // Each role is visited once, adding k of it to the recipient and leaving 1 − k behind, so
        // the sum of both stays the same.
        a.papeis.replaceAll((papel, valor) -> {
            b.papeis.merge(papel, valor * k, Double::sum);
            return valor * (1 - k);
        });
        return movido;
    }


    public double parteDe(UUID u) {
        ContaGolpes.Parte p = conta.existente(u.toString());
        return p == null ? 0.0 : p.total();
    }

    void lembrar(ServerPlayer p) {
        nomes.put(p.m_20148_(), p.m_36316_().getName());
    }

    /** Marca o jogador como ativo pelos próximos {@value #TELEGRAFO_MS} ms. */
    void ativo(ServerPlayer p) {
        ativoAte.put(p.m_20148_(), agoraMs() + TELEGRAFO_MS);
    }

    public long ativoMs(UUID u) {
        return ativoMs.getOrDefault(u, 0L);
    }

    public String nome(UUID u) {
        return nomes.getOrDefault(u, "");
    }

    // ---- o dado anexado: cada regra guarda o seu na sala -------------------------------------------

    /** Pede (ou cria) o dado da regra nesta sala: existe enquanto a sala existe. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T dado(String chave, Supplier<T> criar) {
        // Synchronized, so the creator runs at most once per key in this room.
        return (T) dados.computeIfAbsent(chave, k -> criar.get());
    }

    /** O dado da regra, se já existir; senão null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T dadoSe(String chave) {
        return (T) dados.get(chave);
    }


    // ---- o canal da cena ---------------------------------------------------------------------------

    /** Manda uma cena para quem está na zona agora. */
    public void evento(String tipo, JsonObject j) {
        InvasaoRede.paraZona(this, "fx", comTipo(tipo, j));
    }

    /** A mesma cena, para um jogador só. */
    public void paraJogador(ServerPlayer p, String tipo, JsonObject j) {
        InvasaoRede.enviar(p, "fx", comTipo(tipo, j));
    }

    static JsonObject comTipo(String tipo, JsonObject j) {
        // A deep copy keeps the caller's object unchanged. "tipo" replaces any key already named
        // that.
        JsonObject o = j == null ? new JsonObject() : j.deepCopy();
        o.addProperty("tipo", tipo);
        return o;
    }

    // ---- agir --------------------------------------------------------------------------------------

    /** Desembarca {@code n} unidades em {@code onde}. */
    public void desembarcar(GalacticDefinition.Unit u, int n, Vec3 onde) {
        if (u != null && n > 0) inv.ivDesembarcar(u, n, onde);
    }

    public boolean anexar(Mob mob, String rank, int pontos) {
        return inv.attach(mob, rank, pontos);
    }

    /** As unidades da invasão, só para leitura. */
    public Set<UUID> unidades() {
        return Collections.unmodifiableSet(inv.ivUnidades());
    }

    public int vivos() {
        return inv.ivVivos();
    }

    public void pressionar(double unidades) {
        if (unidades > 0) inv.ivPressionar(unidades);
    }

    /** Encerra a sala com vitória. */
    public void vencer() {
    inv.ivEncerrar("victory");
    }

    /** Encerra a sala com derrota, com o motivo dado ou "defeat". */
    public void perder(String motivo) {
        // A null or blank reason becomes "defeat".
        inv.ivEncerrar(motivo == null || motivo.isBlank() ? "defeat" : motivo);
    }

    /** As unidades de todas as ondas da definição, filtradas pelo rank (null: todas). */
    public List<GalacticDefinition.Unit> unidadesDaDefinicao(String rank) {
        List<GalacticDefinition.Unit> out = new ArrayList<>();
        for (GalacticDefinition.Wave w : definicao().waves()) {
            for (GalacticDefinition.Unit u : w.units()) {
                if (rank == null || rank.equals(rankDe(u))) out.add(u);
            }
        }
        return out;
    }

    /** O rank de uma unidade: "boss", "elite" ou "normal". */
    public static String rankDe(GalacticDefinition.Unit u) {
        if (u.boss()) return "boss";
        String r = u.rank() == null ? "" : u.rank().trim().toLowerCase(Locale.ROOT);
        // The boss flag wins over the rank text. Anything other than boss or elite becomes
        // "normal".
        return r.equals("boss") ? "boss" : r.equals("elite") ? "elite" : "normal";
    }

    static String exercitoDe(GalacticInvasion inv) {
        // Escolhido na definição tem prioridade.
        JsonElement escolhido = inv.definition().source().get("invasaoExercito");
        if (escolhido != null && escolhido.isJsonPrimitive()) {
            String id = escolhido.getAsString();
            // Only these three ids are accepted. Any other value falls through to the text search.
            if (id.equals("cooler") || id.equals("ginyu") || id.equals("freeza")) return id;
        }
        // Senão, procura o nome no id, no nome e nas entidades das ondas.
        StringBuilder b = new StringBuilder(inv.definition().id()).append(' ').append(inv.definition().name());
        for (GalacticDefinition.Wave w : inv.definition().waves()) {
            for (GalacticDefinition.Unit u : w.units()) {
                b.append(' ').append(u.entity());
            }
        }
        String t = b.toString().toLowerCase(Locale.ROOT);
        // Order matters: text containing both "ginyu" and "cooler" gives "ginyu".
        if (t.contains("ginyu")) return "ginyu";
        if (t.contains("cooler")) return "cooler";
        if (t.contains("frieza") || t.contains("freeza")) return "freeza";
        // Por último, pela dimensão.
        String dim = inv.level().m_46472_().m_135782_().toString();
        return dim.contains("namek") ? "ginyu" : "cooler";
    }
}
