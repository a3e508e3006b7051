/*
 * Builds one divine ultimate scene from a JSON object and answers per-phase questions about it.
 * The constructor checks the format and the phase markers, then reads the body paths, weighted
 * contacts, sounds, scalar tracks and colours. It gathers them into a ChampionsUltimateDefinition
 * whose timeline holds every cue sorted by tick. ler turns a scene name into a resource path and
 * passes the parsed object to the constructor. After construction the CenaDivina methods either
 * interpolate the attacker and victim key paths or sample the finished timeline. Bad data fails
 * during construction, mostly with IllegalArgumentException.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.servidor.UltimatesDivinasRegistro;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Uma cena lida de {@code diretor/cena/<nome>.json}: roteiro, FX, números da técnica e a
 *  mecânica da cena (contatos ponderados, tipo de dano, marcos e caminhos dos corpos). */
public final class CenaDeDados implements CenaDivina {

    /**
     * Only documents whose formato equals this value are accepted.
     */
    public static final int FORMATO = 1;

    private final String no;
    private final String clipe;
    private final int duracao;
    private final int ato, atoBatida, climax;
    private final double[][] caminhoAtacante; // chaves [t, x, y, z, heading°]
    private final double[][] caminhoVitima;
    private final double[] pesos;             // peso por contato (cue de contato i = i-ésimo)
    private final int[] moveV;                // [início, fim] em que a vítima se move
    private final boolean depoisDoClimax;
    private final Vec3 origem;                // offset da energia em relação ao atacante
    private final ChampionsUltimateDefinition.DamageKind tipoFinal;
    private final Roteiro roteiro;
    private final ChampionsUltimateDefinition definicao;
    private final List<FxDado> fx;
    private final UltimatesDivinasRegistro.Tecnica tecnica; // null sem bloco "tecnica" no JSON

    public static CenaDeDados ler(String nome) {
        // The name may hold only 1 to 48 lowercase letters, digits or underscores before it is
        // spliced into the resource path, so it cannot contain slashes or dots.
        if (nome == null || !nome.matches("[a-z0-9_]{1,48}"))
            throw new IllegalArgumentException("cena: o nome (" + nome + ")");
        return new CenaDeDados(JsonParser.parseString(
                Recursos.texto("diretor/cena/" + nome + ".json")).getAsJsonObject());
    }

    CenaDeDados(JsonObject j) {
        // A missing formato reads as 0, which never matches FORMATO.
        if ((int) RoteiroDeDados.num(j, "formato", 0) != FORMATO)
            throw new IllegalArgumentException("cena: formato " + FORMATO);
        no = j.get("no").getAsString();
        // The technique name comes from the ultimate map when porId knows the node. Otherwise the
        // suffix is appended directly, so an unmapped node still gets a name of the same shape.
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(no);
        String tecnica = u != null ? u.tecnica() : no + UltimatesDivinas.SUFIXO_TECNICA;
        // Without clipe, a node calmaria gets the clip ult.calmaria.
        clipe = j.has("clipe") ? j.get("clipe").getAsString() : "ult." + no;
        duracao = j.get("duracao").getAsInt();
        JsonObject m = j.getAsJsonObject("marcos");
        int carga = m.get("carga").getAsInt(), solta = m.get("solta").getAsInt();
        int recupera = m.get("recupera").getAsInt();
        climax = m.get("climax").getAsInt();
        // Example: carga 10, solta 20, climax 40, recupera 50 and duracao 60 pass, while a climax
        // equal to recupera is rejected.
        if (!(0 <= carga && carga <= solta && solta <= climax && climax < recupera && recupera <= duracao))
            throw new IllegalArgumentException(no + ": marcos fora de ordem");
        // ato is -1 when the JSON omits it.
        ato = (int) RoteiroDeDados.num(j, "ato", -1);
        // padrão: seis ticks depois do clímax
        atoBatida = (int) RoteiroDeDados.num(j, "atoBatida", climax + 6);
        // A missing tipoFinal means KI, and an unknown name makes valueOf throw.
        tipoFinal = ChampionsUltimateDefinition.DamageKind.valueOf(j.has("tipoFinal")
                ? j.get("tipoFinal").getAsString() : "KI");
        // A missing flag counts as true.
        depoisDoClimax = !j.has("vitimaDepoisDoClimax") || j.get("vitimaDepoisDoClimax").getAsBoolean();
        JsonArray mv = j.has("moveVitima") ? j.getAsJsonArray("moveVitima") : null;
        // Without moveVitima the victim moves from tick 0 through recupera. When moveVitima is
        // present, only its first two entries are read, as start and end.
        moveV = new int[]{
                mv == null ? 0 : mv.get(0).getAsInt(),
                mv == null ? recupera : mv.get(1).getAsInt()};
        JsonObject corpo = j.getAsJsonObject("corpo");
        // Both paths are required, and caminho rejects an empty one.
        caminhoAtacante = caminho(corpo.getAsJsonArray("A"));
        caminhoVitima = caminho(corpo.getAsJsonArray("V"));
        origem = j.has("origem") ? vec(j.getAsJsonArray("origem")) : new Vec3(0.5, 1.1, 0.2);

        // os contatos: um cue por contato de peso positivo, indexado pela ordem
        List<ChampionsUltimateTimeline.Cue> cues = new ArrayList<>();
        List<Double> pesosLista = new ArrayList<>();
        for (var e : RoteiroDeDados.lista(j, "contatos")) {
            JsonObject c = e.getAsJsonObject();
            double peso = RoteiroDeDados.num(c, "peso", 0);
            // Contacts with zero or negative weight get no cue and take no index, so cue index i
            // always points at pesos[i]. Example: weights 0.1, 0 and 0.2 become cues 0 and 1.
            if (peso <= 0) continue;
            cues.add(ChampionsWave3UltimateChoreography.cue(c.get("t").getAsInt(),
                    ChampionsUltimateTimeline.Kind.CONTACT, pesosLista.size()));
            pesosLista.add(peso);
        }
        pesos = pesosLista.stream().mapToDouble(Double::doubleValue).toArray();
        double total = 0;
        for (double p : pesos) total += p;
        // Example: weights 0.2 and 0.25 sum to 0.45 and pass, but 0.3 and 0.3 sum to 0.6 and are
        // rejected.
        if (total > 0.5)
            throw new IllegalArgumentException(no + ": os contatos pagam " + total
                    + " (teto 0,5: o resto é do clímax)");

        // The script is built before the cue list is finished, because its simple tracks supply
        // the cut cues plus extra scalar and vector tracks.
        roteiro = RoteiroDeDados.montar(j, no, tecnica, duracao);

        // os cortes do roteiro vêm antes dos demais cues
        Roteiro.TrilhasSimples disco = roteiro.trilhasSimples(this);
        // Cuts go to the front so that, after the stable sort by tick below, a cut stays ahead of
        // any other cue on the same tick.
        cues.addAll(0, disco.cortes());
        // os marcos de fase
        ChampionsUltimateTimeline.Kind[] kinds = {
                ChampionsUltimateTimeline.Kind.CHARGE, ChampionsUltimateTimeline.Kind.RELEASE,
                ChampionsUltimateTimeline.Kind.CLIMAX, ChampionsUltimateTimeline.Kind.RECOVERY};
        // kinds and marcosTick are paired by position, so both arrays must keep the same order.
        int[] marcosTick = {carga, solta, climax, recupera};
        for (int mi = 0; mi < 4; mi++)
            cues.add(ChampionsWave3UltimateChoreography.cue(marcosTick[mi], kinds[mi]));
        for (var e : RoteiroDeDados.lista(j, "sons")) {
            JsonArray s = e.getAsJsonArray();
            // Each sound entry is read as a tick, a name, two numbers and an optional fifth
            // integer that defaults to 0.
            cues.add(SonsDivinos.deixa(s.get(0).getAsInt(), s.get(1).getAsString(),
                    s.get(2).getAsDouble(), s.get(3).getAsDouble(),
                    s.size() > 4 ? s.get(4).getAsInt() : 0));
        }
        // List.sort is stable, so cues on the same tick keep their insertion order: cuts, then
        // contacts, phase markers and sounds.
        cues.sort(Comparator.comparingInt(ChampionsUltimateTimeline.Cue::tick));

        // The script's tracks are copied into a mutable map. The energy and light tracks added
        // next replace any script track with the same name.
        Map<String, ChampionsUltimateTimeline.ScalarTrack> escalares = new HashMap<>(disco.escalares());
        // The default energy keys are tick and value pairs that stay at 0 from tick 0 to duracao.
        escalares.put("energy", ChampionsWave3UltimateChoreography.scalar(
                j.has("energia") ? nums(j.getAsJsonArray("energia")) : new double[]{0, 0, duracao, 0}));
        // The default light goes 0.10 at tick 0, 0.40 at carga, 1.0 at climax and 0.2 at recupera.
        escalares.put("light.intensity", ChampionsWave3UltimateChoreography.scalar(
                j.has("luz") ? nums(j.getAsJsonArray("luz"))
                        : new double[]{0, 0.10, carga, 0.40, climax, 1.0, recupera, 0.2}));

        // cores needs at least three entries. When only three are given, the fourth colour reuses
        // the second.
        JsonArray cores = j.getAsJsonArray("cores");
        definicao = new ChampionsUltimateDefinition(tecnica,
                new ChampionsUltimateTimeline(duracao, cues, Map.copyOf(escalares), disco.vetores()),
                clipe, clipe + "_reaction", 24, new ChampionsUltimateDefinition.DivinaVisuals(
                ChampionsUltimateDefinition.Family.valueOf(
                        j.get("familia").getAsString()), tecnica,
                RoteiroDeDados.cor(cores.get(0)), RoteiroDeDados.cor(cores.get(1)),
                RoteiroDeDados.cor(cores.get(2)),
                RoteiroDeDados.cor(cores.get(cores.size() > 3 ? 3 : 1)),
                RoteiroDeDados.num(j, "tamanho", 1)));

        List<FxDado> lista = new ArrayList<>();
        for (var donde : RoteiroDeDados.lista(j, "fx"))
            lista.add(FxDado.de(donde.getAsJsonObject(), duracao));
        fx = List.copyOf(lista);
        // This is built last because it needs the family taken from the finished definicao.
        this.tecnica = j.has("tecnica") ? tecnica(j.getAsJsonObject("tecnica"),
                definicao.family()) : null;
    }

    private static UltimatesDivinasRegistro.Tecnica tecnica(JsonObject j,
                                                            ChampionsUltimateDefinition.Family familia) {
        // Each field missing from the tecnica block falls back to the family default from padrao.
        // tipo is upper-cased before valueOf, so lowercase names are accepted.
        UltimatesDivinasRegistro.Tecnica b = UltimatesDivinasRegistro.padrao(familia);
        return new UltimatesDivinasRegistro.Tecnica(
                j.has("tipo") ? KiAttackData.KiType.valueOf(j.get("tipo").getAsString()
                        .toUpperCase(Locale.ROOT)) : b.tipo(),
                (float) RoteiroDeDados.num(j, "dano", b.dano()),
                (float) RoteiroDeDados.num(j, "tamanho", b.tamanho()),
                (float) RoteiroDeDados.num(j, "velocidade", b.velocidade()),
                (int) RoteiroDeDados.num(j, "recarga", b.recargaS()),
                j.has("animacao") ? j.get("animacao").getAsString() : b.animacao(),
                (int) RoteiroDeDados.num(j, "pvpCast", b.pvpCastTicks()),
                (float) RoteiroDeDados.num(j, "pvpPostura", b.pvpPostura()));
    }

    private static double[][] caminho(JsonArray itens) {
        double[][] out = new double[itens.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = nums(itens.get(i).getAsJsonArray());
            // Each key needs exactly five numbers and a time strictly greater than the key before
            // it. The binary search and the division in em rely on this ordering.
            if (out[i].length != 5 || (i > 0 && out[i][0] <= out[i - 1][0]))
                throw new IllegalArgumentException("corpo: a chave " + i);
        }
        // An empty array skips the loop and is rejected here.
        if (out.length == 0) throw new IllegalArgumentException("corpo vazio");
        return out;
    }

    private static double[] nums(JsonArray array) {
        double[] saida = new double[array.size()];
        for (int i = 0; i < saida.length; i++) saida[i] = array.get(i).getAsDouble();
        return saida;
    }

    private static Vec3 vec(JsonArray v) {
        return new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
    }

    // interpolação linear entre as chaves, com busca binária; fora do intervalo, a chave da ponta
    private static double em(double[][] keys, double t, int eixo) {
        // Phases outside the key range are clamped: before the first key returns that key's value,
        // and after the last key returns the last one's.
        if (t <= keys[0][0]) return keys[0][eixo];
        int lo = 0, hi = keys.length - 1;
        if (t >= keys[hi][0]) return keys[hi][eixo];
        while (hi - lo > 1) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            int meio = (lo + hi) >>> 1;
            // The loop keeps keys[lo][0] <= t < keys[hi][0] and ends when lo and hi are adjacent.
            if (keys[meio][0] <= t) lo = meio; else hi = meio;
        }
        // Example: keys at times 0 and 10 holding x values 2 and 6 give, at t 2.5, frac 0.25 and x
        // 3. Strictly increasing times keep the divisor above zero.
        double frac = (t - keys[lo][0]) / (keys[hi][0] - keys[lo][0]);
        return keys[lo][eixo] + (keys[hi][eixo] - keys[lo][eixo]) * frac;
    }

    private static Vec3 lugar(double[][] keys, double t) {
        return new Vec3(em(keys, t, 1), em(keys, t, 2), em(keys, t, 3));
    }

    private static Vec3 frente(double[][] keys, double t) {
        double rad = Math.toRadians(em(keys, t, 4));
        // The heading is in degrees on the horizontal plane: 0 gives (1, 0, 0) and 90 gives about
        // (0, 0, 1).
        return new Vec3(Math.cos(rad), 0, Math.sin(rad));
    }

    // ── a mecânica da cena ────────────────────────────────────────────────────

    public String no() {
        return no;
    }

    public Roteiro roteiro() {
        return roteiro;
    }

    public List<FxDado> fx() {
        return fx;
    }

    public UltimatesDivinasRegistro.Tecnica numeros() {
        return tecnica;
    }

    @Override
    public ChampionsUltimateDefinition definicao() {
        return definicao;
    }

    @Override
    public String clipe() {
        return clipe;
    }

    @Override
    public int atoTick() {
        return ato;
    }

    @Override
    public int atoBatida() {
        return atoBatida;
    }

    @Override
    public boolean moveVitima(double phase) {
        // Both ends are inclusive, and the phase is compared directly against the tick bounds.
        return phase >= moveV[0] && phase <= moveV[1];
    }

    @Override
    public boolean vitimaDepoisDoClimax() {
        return depoisDoClimax;
    }

    @Override
    public boolean temContatos() {
        return pesos.length > 0;
    }

    @Override
    public double pesoContato(int indice) {
        // An out-of-range index, such as a cue index past the last contact, gives 0 instead of
        // throwing.
        return indice >= 0 && indice < pesos.length ? pesos[indice] : 0;
    }

    @Override
    public ChampionsUltimateDefinition.DamageKind tipoFinal() {
        return tipoFinal;
    }

    @Override
    public Vec3 atacante(double phase) {
        return lugar(caminhoAtacante, phase);
    }

    @Override
    public Vec3 vitima(double phase) {
        return lugar(caminhoVitima, phase);
    }

    @Override
    public Vec3 direcaoAtacante(double phase) {
        return frente(caminhoAtacante, phase);
    }

    @Override
    public Vec3 direcaoVitima(double phase) {
        return frente(caminhoVitima, phase);
    }

    @Override
    public Vec3 origemEnergia(double phase) {
        // The energy origin follows the attacker path, shifted by the fixed origem offset read
        // from the JSON.
        return atacante(phase).m_82549_(origem);
    }

    @Override
    public Vec3 impacto() {
        // The impact point is the victim's path position at the climax tick, with the (0, 1, 0)
        // offset applied.
        return vitima(climax).m_82520_(0, 1, 0);
    }

    @Override
    public double raioExplosao(double phase) {
        // This scene type reports no explosion radius, opacity or pulse at any phase.
        return 0;
    }

    @Override
    public double opacidadeExplosao(double phase) {
        return 0;
    }

    @Override
    public double pulso(double phase) {
        return 0;
    }

    @Override
    public double luz(double phase) {
        // Returns 0 while definicao is still unset.
        if (definicao == null) return 0;
        // The sampled light track is clamped to [0, 1], so an authored value of 1.4 returns 1 and
        // -0.2 returns 0.
        return Math.max(0, Math.min(1, definicao.timeline()
                .sample("light.intensity", phase, 0)));
    }
}
