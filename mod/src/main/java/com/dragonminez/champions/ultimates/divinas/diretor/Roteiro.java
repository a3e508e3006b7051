/*
 * Builds and plays back a timed cinematic script for a technique. Construtor checks and collects
 * camera shots, time warps, screen grading, world effects, pieces, energy and body adjustments.
 * construir() sorts and caps these entries and records every cut in a warning list. It also builds
 * a second script for viewers outside the scene, which merges the shared entries with those given
 * through mundo(...). At read time, amostrar turns one tick into a Quadro by evaluating each layer
 * through a Contexto that resolves points against bodies, pieces and arm encounters. Palco
 * coverage is precomputed at construction in quarter-tick steps, and trilhasSimples flattens the
 * camera into per-tick keyed tracks.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable once built, since each list is an unmodifiable copy or a list built by construir. The
 * only object created per read is the Contexto inside amostrar and camera.
 */
public final class Roteiro {
    /**
     * Caps enforced at construction, each with a warning. Plans beyond 32 are dropped after
     * sorting by start. Pieces and energy are limited by how many overlap at once, not by total
     * count.
     */
    public static final int MAX_PLANOS = 32;
    public static final int MAX_PECAS = 4;
    public static final int MAX_ENERGIA = 8;
    public static final int MAX_PEDRAS = 48;
    public static final int MAX_RAIOS_POR_SEGUNDO = 6;
    public static final int MAX_COPIAS = 6;
    public static final int MAX_QUADROS_IMPACTO = 4;
    /**
     * Impact frames are sorted by tick and compared with the last one kept. With frames at 10, 18
     * and 25, the one at 18 is dropped (8 < 12) and the one at 25 is kept (15 after 10).
     */
    public static final int MIN_ENTRE_IMPACTOS = 12;
    /**
     * Longer durations are clipped to this value with a warning, while durations under 20 throw in
     * the Construtor constructor.
     */
    public static final int MAX_DURACAO = 520;
    public static final int MAX_CONTATOS = 64;
    public static final int MAX_PALCOS = 2;
    /**
     * At most 16 palcos in the whole scene and 2 standing at the same tick; palcosNoTeto keeps
     * them greedily in start order.
     */
    public static final int MAX_PALCOS_NA_CENA = 16;
    public static final int MAX_REFLEXOS = 8;
    /**
     * Upper bound for the combined body scale; the lower bound used with it is 0.05.
     */
    public static final double MAX_TAMANHO = 6.0;
    public static final double MAX_RAIO_FEIXE = 12.0;
    public static final double MAX_RAIO_ORBE = 24.0;
    /**
     * Reduced mode caps the flash at 0.5. It multiplies shake, speed lines and aberration by 0.3.
     */
    public static final double BRILHO_REDUZIDO = 0.5;
    public static final double TREMOR_REDUZIDO = 0.3;

    /**
     * Used instead of the larger caps when deFora is set. Beams reach radius 4 and orbs radius 8,
     * stones top out at 24 and rays at 3 per 20 ticks. MUNDO_PECA is handed to piece states and
     * MUNDO_TREMOR scales tremorDeFora.
     */
    public static final double MUNDO_RAIO_FEIXE = 4.0;
    public static final double MUNDO_RAIO_ORBE = 8.0;
    public static final double MUNDO_PECA = 24.0;
    public static final double MUNDO_TREMOR = 0.22;
    public static final int MUNDO_PEDRAS = 24;
    public static final int MUNDO_RAIOS_POR_SEGUNDO = 3;
    /**
     * Further olhar calls past this count are ignored with a warning instead of throwing.
     */
    public static final int MAX_OLHARES = 32;

    /**
     * Lowest height allowed for the camera eye, applied in camera and trilhasSimples.
     */
    public static final double CHAO = 0.15;

    /**
     * Per unit of shake force: peak degrees of pitch and yaw, peak degrees of roll, and the block
     * offset applied to both eye and focus.
     */
    private static final double TREMOR_GRAUS = 3.2;
    private static final double TREMOR_ROLO = 2.4;
    private static final double TREMOR_BLOCOS = 0.05;

    /**
     * A camera shot over the half-open tick range [de, ate); construir guarantees these do not
     * overlap.
     */
    private record Trecho(int de, int ate, Plano plano) {}

    /**
     * Force is clamped to 0..1 and duration to 1..60 ticks by Construtor.tremor.
     */
    private record Tremor(int tick, double forca, int dura) {}

    /**
     * sobe is the ramp-up in ticks (at least 0) and cai the fall (at least 1); both are fed to
     * envelope.
     */
    private record Clarao(int tick, double forca, int cor, int sobe, int cai) {}

    /**
     * quadros is indexed by whole ticks elapsed since tick, so a group with 3 frames shows on
     * ticks tick..tick+2.
     */
    private record QuadrosImpacto(int tick, Ponto centro, Impacto[] quadros) {}

    /**
     * semente is passed through unchanged to the screen crack so its shape stays the same on every
     * frame.
     */
    private record Rachado(int tick, Ponto centro, double forca, int dura, long semente) {}

    private record LinhasVel(int de, int ate, Ponto centro, Trilha forca) {}

    /**
     * sobe and desce are the fade-in and fade-out lengths in ticks, each at least 1.
     */
    private record CeuCena(int de, int ate, int cor, double escuro, int sobe, int desce) {}

    private record RaioCena(int tick, Ponto a, Ponto b, int cor) {}

    private record NevoaCena(int de, int ate, int cor, double perto, double longe) {}

    /**
     * quantidade may be lowered by construir to fit the stone budget; semente drives acaso for
     * each stone.
     */
    private record PedrasCena(int de, int ate, Ponto centro, double raio, int quantidade, double sobe, long semente) {}

    private record CrateraCena(int tick, Ponto centro, double raio) {}

    private record PoeiraCena(int tick, Ponto centro, double raio) {}

    /**
     * b is null for an orb centred on a; otherwise the entry is a beam from a to b. The orb/beam
     * choice also picks the radius cap.
     */
    private record EnergiaCena(
            int de,
            int ate,
            Ponto a,
            Ponto b,
            Trilha raio,
            boolean quente
    ) {}

    /**
     * copias is 1..6 and espaco, the tick gap between copies, is 0.25..10.
     */
    private record RastroCena(int de, int ate, Quem quem, int copias, double espaco) {}

    private record SmearCena(int de, int ate, Quem quem, double forca) {}

    private record SobreporCena(int de, int ate, Quem quem, String clipe, Trilha peso) {}

    /**
     * The entry and exit transitions; palco() ensures their tick lengths together fit inside [de,
     * ate).
     */
    private record PalcoCena(int de, int ate, Palco palco, Troca entra, Troca sai) {}

    private record EsconderCena(int de, int ate, Quem quem) {}

    private record TamanhoCena(int de, int ate, Quem quem, Trilha escala) {}

    private record TingirCena(int de, int ate, Quem quem, int cor, Trilha forca) {}

    /**
     * direitoA and direitoV choose which shoulder of attacker and victim the encounter resolves
     * from.
     */
    private record EncontroCena(int de, int ate, boolean direitoA, boolean direitoV, Trilha peso) {}

    private record OlharCena(int de, int ate, Quem quem, Trilha peso) {}

    /**
     * quadros is 1..64, ticksPorQuadro 0.25..200 and zoom 0.25..8; frames advance in scene time.
     */
    private record ReflexoCena(
            int de,
            int ate,
            Quem quem,
            ResourceLocation textura,
            int quadros,
            double ticksPorQuadro,
            Trilha forca,
            double zoom
    ) {}

    private final String tecnica;
    private final int duracao;

    private final List<Trecho> planos;
    private final List<Tremor> tremores;

    private final Tempo tempo;

    /**
     * Screen layers evaluated per tick in tela; defaults are zero except contrast, which starts at
     * Trilha.UM.
     */
    private final Trilha dessatura;
    private final Trilha contraste;
    private final Trilha exposicao;
    private final Trilha tintaForca;
    private final Trilha vinheta;
    private final Trilha aberracao;
    private final Trilha letterbox;
    private final int corPreservada;
    private final int tinta;
    private final double largura;

    private final List<Clarao> claroes;
    private final List<QuadrosImpacto> impactos;
    private final List<Rachado> rachaduras;
    private final List<LinhasVel> linhas;

    private final List<CeuCena> ceus;
    private final List<RaioCena> raios;
    private final List<NevoaCena> nevoas;
    private final List<PedrasCena> pedras;
    private final List<CrateraCena> crateras;
    private final List<PoeiraCena> poeiras;

    private final List<PecaCena> pecas;
    private final List<EnergiaCena> energias;

    private final List<RastroCena> rastros;
    private final List<SmearCena> smears;
    private final List<SobreporCena> sobrepostos;
    private final List<PalcoCena> palcos;
    private final List<EsconderCena> escondidos;
    private final List<TamanhoCena> tamanhos;
    private final List<TingirCena> tingidos;
    private final List<EncontroCena> encontros;
    private final List<ReflexoCena> reflexos;
    private final List<OlharCena> olhares;

    /**
     * Names of scene-only pieces whose ranges overlap no outside piece or energy; empty for the
     * outside script itself.
     */
    private final List<String> semVersao;

    /**
     * Marks the script built for viewers outside the scene. It switches the ray, stone, energy and
     * piece caps to the MUNDO_* values.
     */
    private final boolean deFora;

    /**
     * Outside version of this script, or null when this script is already the outside one.
     */
    private final Roteiro fora;

    /**
     * Sorted by tick and cut to MAX_CONTATOS, so the latest contacts are the ones dropped.
     */
    private final List<CorposEmContato.Contato> contatos;

    /**
     * True when any kept shot carries tricks; ajustes reads the current shot's tricks only in that
     * case.
     */
    private final boolean comTrapaca;

    /**
     * Half-open windows [de, ate), in quarter ticks, where some palco stands at full strength.
     * palcoLivre reads them and never recomputes them.
     */
    private final List<double[]> cobertos;

    private final List<double[]> cobertosReduzido;

    /**
     * Core, body and aura colors masked to 24 bits, or null when cores(...) was never called;
     * energiaViva then passes -1.
     */
    private final int[] cores;

    private final List<String> avisos;

    static final double SOLTA = 6.0;

    /**
     * Lists passed in are already capped and copied by construir. The others are copied here from
     * the builder.
     */
    private Roteiro(
            Construtor construtor,
            List<String> avisos,
            List<Trecho> planos,
            Tempo tempo,
            List<PecaCena> pecas,
            List<EnergiaCena> energias,
            List<QuadrosImpacto> impactos,
            List<RaioCena> raios,
            List<PedrasCena> pedras
    ) {
        this.tecnica = construtor.tecnica;
        this.duracao = construtor.duracao;
        this.planos = planos;
        this.tempo = tempo;

        // Shakes are not capped, only clamped per entry by Construtor.tremor.
        this.tremores = List.copyOf(construtor.tremores);

        this.dessatura = construtor.dessatura.noTeto();
        this.corPreservada = construtor.corPreservada;
        this.largura = construtor.largura;
        this.contraste = construtor.contraste.noTeto();
        this.exposicao = construtor.exposicao.noTeto();
        this.tinta = construtor.tinta;
        this.tintaForca = construtor.tintaForca.noTeto();
        this.vinheta = construtor.vinheta.noTeto();
        this.aberracao = construtor.aberracao.noTeto();
        this.letterbox = construtor.letterbox.noTeto();
        this.claroes = List.copyOf(construtor.claroes);
        this.impactos = impactos;
        this.rachaduras = List.copyOf(construtor.rachaduras);
        this.linhas = List.copyOf(construtor.linhas);

        this.ceus = List.copyOf(construtor.ceus);
        this.raios = raios;
        this.nevoas = List.copyOf(construtor.nevoas);
        this.pedras = pedras;
        this.crateras = List.copyOf(construtor.crateras);
        this.poeiras = List.copyOf(construtor.poeiras);

        this.pecas = pecas;
        this.energias = energias;

        this.rastros = List.copyOf(construtor.rastros);
        this.smears = List.copyOf(construtor.smears);
        this.sobrepostos = List.copyOf(construtor.sobrepostos);
        // Os palcos que passam do teto (na cena e ao mesmo tempo) ficam de fora, com aviso.
        this.palcos = List.copyOf(construtor.palcosNoTeto(avisos));
        this.escondidos = List.copyOf(construtor.escondidos);
        this.tamanhos = List.copyOf(construtor.tamanhos);
        this.tingidos = List.copyOf(construtor.tingidos);
        this.encontros = List.copyOf(construtor.encontros);
        this.reflexos = List.copyOf(construtor.reflexos);

        // The warning is written before trimming. Sorting first means the contacts kept are the 64
        // earliest.
        if (construtor.contatos.size() > MAX_CONTATOS) {
            avisos.add(construtor.contatos.size() + " contatos cortados em " + MAX_CONTATOS);
        }
        this.contatos = construtor.contatos.stream()
                .sorted(Comparator.comparingInt(CorposEmContato.Contato::tick))
                .limit(MAX_CONTATOS)
                .toList();
        // Só há trapaça se algum plano a pedir.
        this.comTrapaca = planos.stream()
                .anyMatch(trecho -> !trecho.plano.trapacas().isEmpty());
        // Must follow the assignments of palcos, duracao and planos, because faixasCobertas
        // samples palcosVivos, emenda and inicios over the whole duration.
        this.cobertos = faixasCobertas(false);
        this.cobertosReduzido = faixasCobertas(true);
        this.cores = construtor.cores == null ? null : construtor.cores.clone();
        this.olhares = List.copyOf(construtor.olhares);
        this.deFora = construtor.deFora;
        // The builder made by versaoDeFora has deFora set, so its own Roteiro stores no further
        // outside version and this recursion stops after one level.
        this.fora = construtor.deFora ? null : construtor.versaoDeFora();
        this.semVersao = construtor.deFora ? List.of() : construtor.semVersaoDeMundo();
        this.avisos = List.copyOf(avisos);
    }

    // =======================================================================
    // CONSTRUTORES
    // =======================================================================

    /** Começa o roteiro de uma técnica (duração em ticks, até {@link #MAX_DURACAO}). */
    public static Construtor de(String tecnica, int duracao) {
        // The Construtor constructor rejects a bad id or a duration under 20.
        return new Construtor(tecnica, duracao);
    }

    /**
     * Mutable builder. Adders validate their arguments and clamp values; ranges go through faixa
     * and ticks through tick. Caps and cross-checks are left to construir. Scene-only and
     * world-only entries are tracked here for the outside version.
     */
    public static final class Construtor {
        private final String tecnica;
        private final int duracao;
        /**
         * Shared with the final Roteiro, which copies it after palcosNoTeto and the contact trim
         * add their own warnings.
         */
        private final List<String> avisos = new ArrayList<>();

        private final List<Trecho> planos = new ArrayList<>();
        private final List<Tremor> tremores = new ArrayList<>();

        private final List<Tempo.Trecho> tempos = new ArrayList<>();

        /**
         * soMundo compares these fields by identity with Trilha.ZERO and Trilha.UM to tell whether
         * a setter was called.
         */
        private Trilha dessatura = Trilha.ZERO;
        private Trilha contraste = Trilha.UM;
        private Trilha exposicao = Trilha.ZERO;
        private Trilha tintaForca = Trilha.ZERO;
        private Trilha vinheta = Trilha.ZERO;
        private Trilha aberracao = Trilha.ZERO;
        private Trilha letterbox = Trilha.ZERO;
        /**
         * Default preserved hue for desaturation and default tint color, both 24-bit RGB.
         */
        private int corPreservada = 0xFFD060;
        private int tinta = 0xFFFFFF;
        private double largura = 0.10;

        private final List<Clarao> claroes = new ArrayList<>();
        private final List<QuadrosImpacto> impactos = new ArrayList<>();
        private final List<Rachado> rachaduras = new ArrayList<>();
        private final List<LinhasVel> linhas = new ArrayList<>();

        private final List<CeuCena> ceus = new ArrayList<>();
        private final List<RaioCena> raios = new ArrayList<>();
        private final List<NevoaCena> nevoas = new ArrayList<>();
        private final List<PedrasCena> pedras = new ArrayList<>();
        private final List<CrateraCena> crateras = new ArrayList<>();
        private final List<PoeiraCena> poeiras = new ArrayList<>();

        private final List<PecaCena> pecas = new ArrayList<>();
        private final List<EnergiaCena> energias = new ArrayList<>();

        private final List<RastroCena> rastros = new ArrayList<>();
        private final List<SmearCena> smears = new ArrayList<>();
        private final List<SobreporCena> sobrepostos = new ArrayList<>();
        private final List<PalcoCena> palcos = new ArrayList<>();
        private final List<EsconderCena> escondidos = new ArrayList<>();
        private final List<TamanhoCena> tamanhos = new ArrayList<>();
        private final List<TingirCena> tingidos = new ArrayList<>();
        private final List<EncontroCena> encontros = new ArrayList<>();
        private final List<ReflexoCena> reflexos = new ArrayList<>();
        private final List<CorposEmContato.Contato> contatos = new ArrayList<>();
        private final List<OlharCena> olhares = new ArrayList<>();
        private int[] cores;

        /**
         * Identity set, because the entry records compare by value. A HashSet would confuse a
         * scene-only entry with an equal entry added outside soCena.
         */
        private final Set<Object> soDaCena =
                Collections.newSetFromMap(new IdentityHashMap<>());

        /**
         * Child builder made lazily by mundo(...) and reused across calls; crianca marks it so it
         * cannot nest mundo or build its own outside version.
         */
        private Construtor doMundo;
        private boolean crianca;
        private boolean deFora;

        private Construtor(String tecnica, int duracao) {
            // Technique ids are 1 to 64 characters of lowercase letters, digits and underscore.
            if (tecnica == null || !tecnica.matches("[a-z0-9_]{1,64}")) {
                throw new IllegalArgumentException("roteiro: o id da técnica");
            }
            if (duracao < 20) {
                throw new IllegalArgumentException(
                        "roteiro " + tecnica + ": duração em ticks (20..." + MAX_DURACAO + ")");
            }
            this.tecnica = tecnica;
            if (duracao > MAX_DURACAO) avisos.add("duração " + duracao + " cortada em " + MAX_DURACAO);
            this.duracao = Math.min(duracao, MAX_DURACAO);
        }

        /**
         * Validates a half-open range and clamps its end to the duration. With duracao 100,
         * faixa(90, 130) gives [90, 100]. faixa(100, 110) throws, as does any range with ate <=
         * de.
         */
        private int[] faixa(int de, int ate, String quem) {
            if (de < 0 || ate <= de || de >= duracao) {
                throw new IllegalArgumentException(
                        tecnica + ": " + quem + " [" + de + ", " + ate + ")");
            }
            return new int[]{de, Math.min(ate, duracao)};
        }

        /**
         * Only negative ticks are rejected; a tick past the duration is accepted and simply never
         * fires in time-bounded checks.
         */
        private int tick(int tick, String quem) {
            if (tick < 0) throw new IllegalArgumentException(tecnica + ": " + quem + " no tick " + tick);
            return tick;
        }

        private Ponto ponto(Ponto ponto, String quem) {
            if (ponto == null) throw new IllegalArgumentException(tecnica + ": " + quem + " sem ponto");
            return ponto;
        }

        // =======================================================================
        // A visão de fora
        // =======================================================================
        // As listas abaixo também valem para quem olha de fora; o que entra num
        // soCena(...) fica só na cena, e o que entra num mundo(...) só fora dela.

        private List<List<?>> listasDoMundo() {
            return List.of(tremores, raios, pedras, crateras, poeiras,
                    pecas, energias, rastros, smears);
        }

        /** As entradas de dentro entram só na visão de dentro. */
        public Construtor soCena(Consumer<Construtor> quais) {
            int[] antes = listasDoMundo().stream().mapToInt(List::size).toArray();
            quais.accept(this);
            int i = 0;
            for (List<?> lista : listasDoMundo()) {
                for (int k = antes[i]; k < lista.size(); k++) soDaCena.add(lista.get(k));
                i++;
            }
            return this;
        }

        /** Entradas só para a visão de quem olha de fora. */
        public Construtor mundo(Consumer<Construtor> quais) {
            // Rejects nesting, since the child builder is flagged crianca.
            if (crianca) throw new IllegalArgumentException(tecnica + ": mundo dentro de mundo");
            if (doMundo == null) {
                doMundo = new Construtor(tecnica, duracao);
                doMundo.crianca = true;
            }
            // The consumer runs before the check, so a rejected call still leaves its entries in
            // the child builder when the exception is thrown.
            quais.accept(doMundo);
            if (!doMundo.soMundo()) {
                throw new IllegalArgumentException(tecnica + ": em mundo(...) "
                        + "só entram peças, energia, pedras, cratera, poeira, raio, rastro, smear e tremor");
            }
            return this;
        }

        /**
         * True only when the builder holds nothing but the world kinds listed in the exception of
         * mundo: no shots, time warps, screen layers, palcos, body edits, contacts, colors or
         * scene-only marks.
         */
        private boolean soMundo() {
            return planos.isEmpty() && tempos.isEmpty() && claroes.isEmpty() && impactos.isEmpty()
                    && rachaduras.isEmpty() && linhas.isEmpty() && ceus.isEmpty()
                    && nevoas.isEmpty() && palcos.isEmpty() && escondidos.isEmpty()
                    && tamanhos.isEmpty() && tingidos.isEmpty() && encontros.isEmpty()
                    && reflexos.isEmpty() && contatos.isEmpty() && sobrepostos.isEmpty()
                    && olhares.isEmpty() && soDaCena.isEmpty()
                    && cores == null && dessatura == Trilha.ZERO && contraste == Trilha.UM
                    && exposicao == Trilha.ZERO && tintaForca == Trilha.ZERO
                    && vinheta == Trilha.ZERO && aberracao == Trilha.ZERO
                    && letterbox == Trilha.ZERO;
        }

        /**
         * Appends the scene entries not marked scene-only, then every entry of the same kind from
         * the child builder. The cast is sound because daCena holds X.
         */
        @SuppressWarnings("unchecked")
        private <X> void juntar(List<X> saida, List<X> daCena,
                                Function<Construtor, List<X>> de) {
            for (Object item : daCena) {
                if (!soDaCena.contains(item)) saida.add((X) item);
            }
            if (doMundo != null) saida.addAll(de.apply(doMundo));
        }

        // Peças só da cena sem nada do mundo no mesmo intervalo.
        private List<String> semVersaoDeMundo() {
            List<String> os = new ArrayList<>();
            for (PecaCena peca : pecas) {
                if (!soDaCena.contains(peca)) continue;
                boolean temversao = false;
                if (doMundo != null) {
                    for (PecaCena outra : doMundo.pecas) {
                        temversao |= outra.de < peca.ate && peca.de < outra.ate;
                    }
                    for (EnergiaCena outra : doMundo.energias) {
                        temversao |= outra.de < peca.ate && peca.de < outra.ate;
                    }
                }
                if (!temversao) os.add(peca.nome);
            }
            return List.copyOf(os);
        }

        /** A versão para quem olha de fora: o que não é só da cena, mais o do mundo. */
        private Roteiro versaoDeFora() {
            if (crianca) return null;
            Construtor de = new Construtor(tecnica, duracao);
            de.deFora = true;
            // Time warps, overlays, encounters, contacts, gazes and colors are shared unchanged,
            // so both views keep the same scene clock and body ties.
            de.tempos.addAll(tempos);
            de.sobrepostos.addAll(sobrepostos);
            de.encontros.addAll(encontros);
            de.contatos.addAll(contatos);
            de.olhares.addAll(olhares);
            de.cores = cores;
            juntar(de.tremores, tremores, c -> c.tremores);
            juntar(de.raios, raios, c -> c.raios);
            juntar(de.pedras, pedras, c -> c.pedras);
            juntar(de.crateras, crateras, c -> c.crateras);
            juntar(de.poeiras, poeiras, c -> c.poeiras);
            juntar(de.energias, energias, c -> c.energias);
            juntar(de.rastros, rastros, c -> c.rastros);
            juntar(de.smears, smears, c -> c.smears);
            juntar(de.pecas, pecas, c -> c.pecas);
            // peca() checks names only within one builder. Merging the shared scene pieces with
            // the world pieces can pair two equal names, and this pass rejects that pair.
            for (int i = 0; i < de.pecas.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (de.pecas.get(i).nome.equals(de.pecas.get(j).nome)) {
                        throw new IllegalArgumentException(tecnica + ": a peça "
                                + de.pecas.get(i).nome + " já aparece para todos "
                                + "(ponha a da cena em soCena)");
                    }
                }
            }
            return de.construir();
        }

        /** Vira a cabeça de quem para os olhos do outro corpo; o olhar perde a
         *  força quando o ângulo com a frente passa de 60 graus. */
        public Construtor olhar(int de, int ate, Quem quem, Trilha peso) {
            // The range is checked before the cap, so a bad range throws even when the gaze would
            // have been ignored.
            int[] d = faixa(de, ate, "olhar");
            if (olhares.size() >= MAX_OLHARES) {
                avisos.add("olhar em " + d[0] + " fora: " + MAX_OLHARES + " na cena");
                return this;
            }
            olhares.add(new OlharCena(d[0], d[1], Objects.requireNonNull(quem), peso.noTeto()));
            return this;
        }

        /**
         * Shots are only collected here; overlap between shots is rejected later in construir.
         */
        public Construtor plano(int de, int ate, Plano plano) {
            int[] d = faixa(de, ate, "plano");
            if (plano == null) throw new IllegalArgumentException(tecnica + ": plano vazio");
            plano.conferir();
            planos.add(new Trecho(d[0], d[1], plano));
            return this;
        }

        /** A câmera pronta: um plano por faixa. */
        public Construtor camera(CameraDados dados) {
            // One plano call per range of the prepared camera data, so each range goes through the
            // same checks.
            for (int i = 0; i < dados.quantos(); i++) {
                plano(dados.planos().get(i).de, dados.planos().get(i).ate, dados.plano(i));
            }
            return this;
        }

        /** Um contato com entrada e saída de 8 ticks. */
        public Construtor contato(int tick, Quem quem, Osso alvo, Osso proprio, double folga) {
            // Delegates with 8 ticks for entry and exit.
            return contato(tick, quem, alvo, proprio, folga, 8.0, 8.0);
        }

        /** Um contato com a folga e os ticks de entrada e saída. */
        public Construtor contato(int tick, Quem quem, Osso alvo, Osso proprio, double folga,
                                  double entrada, double saida) {
            // Folga is clamped to 0..3 and entry and exit to 1..40 ticks before storing.
            tick(tick, "contato");
            if (quem == null || alvo == null || proprio == null) {
                throw new IllegalArgumentException(tecnica + ": contato sem quem ou osso");
            }
            contatos.add(new CorposEmContato.Contato(
                    tick, quem, alvo, proprio, lim(folga, 0.0, 3.0),
                    lim(entrada, 1.0, 40.0), lim(saida, 1.0, 40.0)));
            return this;
        }

        /**
         * Stores one shake, with force clamped to 0..1 and duration to 1..60 ticks.
         */
        public Construtor tremor(int tick, double forca, int duracaoTremor) {
            tremores.add(new Tremor(
                    tick(tick, "tremor"), lim(forca, 0.0, 1.0), Math.max(1, Math.min(60, duracaoTremor))
            ));
            return this;
        }

        /**
         * Adds a slow-motion range whose scale is clamped to 0.1..1.
         */
        public Construtor lento(int de, int ate, double escala) {
            int[] d = faixa(de, ate, "lento");
            tempos.add(new Tempo.Trecho(d[0], d[1], lim(escala, 0.1, 1.0)));
            return this;
        }

        /**
         * A freeze is a time range with scale 0, lasting 1 to 8 ticks from tick; its end is not
         * clamped to the duration.
         */
        public Construtor parada(int tick, int duracaoParada) {
            tick(tick, "parada");
            tempos.add(new Tempo.Trecho(tick, tick + Math.max(1, Math.min(8, duracaoParada)), 0.0));
            return this;
        }

        public Construtor gradacao(Trilha dessatura, int corPreservada) {
            return gradacao(dessatura, corPreservada, 0.10);
        }

        /**
         * The preserved color is masked to 24 bits and the band width clamped to 0.01..0.5.
         */
        public Construtor gradacao(Trilha dessatura, int corPreservada, double largura) {
            this.dessatura = dessatura;
            this.corPreservada = corPreservada & 0xFFFFFF;
            this.largura = lim(largura, 0.01, 0.5);
            return this;
        }

        public Construtor contraste(Trilha contraste) {
            this.contraste = contraste;
            return this;
        }

        public Construtor exposicao(Trilha exposicao) {
            this.exposicao = exposicao;
            return this;
        }

        public Construtor tinta(int cor, Trilha forca) {
            this.tinta = cor & 0xFFFFFF;
            this.tintaForca = forca;
            return this;
        }

        public Construtor vinheta(Trilha forca) {
            this.vinheta = forca;
            return this;
        }

        public Construtor aberracao(Trilha forca) {
            this.aberracao = forca;
            return this;
        }

        /**
         * Force is clamped to 0..1, rise to at least 0 ticks and fall to at least 1.
         */
        public Construtor clarao(int tick, double forca, int cor, int sobe, int cai) {
            claroes.add(new Clarao(
                    tick(tick, "clarão"), lim(forca, 0.0, 1.0), cor & 0xFFFFFF, Math.max(0, sobe), Math.max(1, cai)
            ));
            return this;
        }

        /**
         * At least one frame is required; the array is cloned so later changes to the caller's
         * array do not reach the script.
         */
        public Construtor impacto(int tick, Ponto centro, Impacto... quadros) {
            if (quadros == null || quadros.length == 0) {
                throw new IllegalArgumentException(tecnica + ": impacto sem quadros");
            }
            impactos.add(new QuadrosImpacto(tick(tick, "impacto"), ponto(centro, "impacto"), quadros.clone()));
            return this;
        }

        /**
         * Crack duration is clamped to 4..120 ticks and force to 0..1.
         */
        public Construtor rachadura(int tick, Ponto centro, double forca, int duracaoRachadura, long semente) {
            rachaduras.add(new Rachado(
                    tick(tick, "rachadura"),
                    ponto(centro, "rachadura"),
                    lim(forca, 0.0, 1.0),
                    Math.max(4, Math.min(120, duracaoRachadura)),
                    semente
            ));
            return this;
        }

        public Construtor linhas(int de, int ate, Ponto centro, Trilha forca) {
            int[] d = faixa(de, ate, "linhas");
            linhas.add(new LinhasVel(d[0], d[1], ponto(centro, "linhas"), forca.noTeto()));
            return this;
        }

        public Construtor letterbox(Trilha forca) {
            this.letterbox = forca;
            return this;
        }

        public Construtor ceu(int de, int ate, int cor, double escuro) {
            return ceu(de, ate, cor, escuro, 10, 10);
        }

        public Construtor ceu(int de, int ate, int cor, double escuro, int sobe, int desce) {
            int[] d = faixa(de, ate, "céu");
            ceus.add(new CeuCena(
                    d[0], d[1], cor & 0xFFFFFF, lim(escuro, 0.0, 1.0), Math.max(1, sobe), Math.max(1, desce)
            ));
            return this;
        }

        public Construtor raio(int tick, Ponto a, Ponto b, int cor) {
            raios.add(new RaioCena(
                    tick(tick, "raio"), ponto(a, "raio"), ponto(b, "raio"), cor & 0xFFFFFF
            ));
            return this;
        }

        /**
         * Near distance is at least 0 and far at least two beyond the given near value.
         */
        public Construtor nevoa(int de, int ate, int cor, double perto, double longe) {
            int[] d = faixa(de, ate, "névoa");
            nevoas.add(new NevoaCena(d[0], d[1], cor & 0xFFFFFF, Math.max(0, perto), Math.max(perto + 2, longe)));
            return this;
        }

        /**
         * Radius 0.5..24, rise height 0..24, count at least 0; the count may still be cut by the
         * budget in construir.
         */
        public Construtor pedras(int de, int ate, Ponto centro, double raio, int quantidade, double sobe, long semente) {
            int[] d = faixa(de, ate, "pedras");
            pedras.add(new PedrasCena(
                    d[0], d[1], ponto(centro, "pedras"), lim(raio, 0.5, 24.0),
                    Math.max(0, quantidade), lim(sobe, 0.0, 24.0), semente
            ));
            return this;
        }

        /**
         * Stores a crater at one tick with its radius clamped to 0.5..16.
         */
        public Construtor cratera(int tick, Ponto centro, double raio) {
            crateras.add(new CrateraCena(
                    tick(tick, "cratera"), ponto(centro, "cratera"), lim(raio, 0.5, 16.0)
            ));
            return this;
        }

        /**
         * Stores a dust burst at one tick with its radius clamped to 0.5..24.
         */
        public Construtor poeira(int tick, Ponto centro, double raio) {
            poeiras.add(new PoeiraCena(
                    tick(tick, "poeira"), ponto(centro, "poeira"), lim(raio, 0.5, 24.0)
            ));
            return this;
        }

        /** Um palco na faixa, entrando e saindo por corte
         *  (até {@link #MAX_PALCOS} ao mesmo tempo). */
        public Construtor palco(int de, int ate, Palco palco) {
            // Both transitions default to cuts, which take no ticks.
            return palco(de, ate, palco, Troca.corte(), Troca.corte());
        }

        /** Um palco com a troca de entrada e a de saída. */
        public Construtor palco(int de, int ate, Palco palco, Troca entra, Troca sai) {
            // Null transitions become cuts. Their tick lengths must fit the clamped range, so [10,
            // 20) with two 6-tick transitions throws (12 > 10).
            int[] d = faixa(de, ate, "palco");
            if (palco == null) {
                throw new IllegalArgumentException(tecnica + ": palco vazio");
            }
            Troca ent = entra == null ? Troca.corte() : entra;
            Troca sai2 = sai == null ? Troca.corte() : sai;
            if (ent.ticks + sai2.ticks > d[1] - d[0]) {
                throw new IllegalArgumentException(tecnica + ": o palco [" + de + ", " + ate
                        + ") é menor que as trocas dele");
            }
            palcos.add(new PalcoCena(d[0], d[1], palco, ent, sai2));
            return this;
        }

        /** Só os que cabem: até {@link #MAX_PALCOS_NA_CENA} na cena e
         *  {@link #MAX_PALCOS} ao mesmo tempo. */
        private List<PalcoCena> palcosNoTeto(List<String> avisos) {
            List<PalcoCena> salvos = new ArrayList<>();
            List<PalcoCena> ordem = new ArrayList<>(palcos);
            ordem.sort(Comparator.comparingInt(PalcoCena::de));
            for (PalcoCena novo : ordem) {
                if (salvos.size() >= MAX_PALCOS_NA_CENA) {
                    avisos.add("palco em " + novo.de + " fora: " + MAX_PALCOS_NA_CENA + " na cena");
                    continue;
                }
                List<int[]> ocupado = salvos.stream()
                        .map(p -> new int[]{p.de, p.ate}).toList();
                if (juntos(ocupado, novo.de, novo.ate) >= MAX_PALCOS) {
                    avisos.add("palco em " + novo.de + " fora: " + MAX_PALCOS
                            + " ao mesmo tempo");
                    continue;
                }
                salvos.add(novo);
            }
            return salvos;
        }

        /**
         * Names must be unique within this builder. The merged outside list is checked again in
         * versaoDeFora.
         */
        public Construtor peca(PecaCena peca) {
            if (peca == null) {
                throw new IllegalArgumentException(tecnica + ": peça vazia");
            }
            for (PecaCena outra : pecas) {
                if (outra.nome.equals(peca.nome)) {
                    throw new IllegalArgumentException(
                            tecnica + ": duas peças com o nome " + peca.nome);
                }
            }
            pecas.add(peca);
            return this;
        }

        /** Um feixe de {@code a} até {@code b}. */
        public Construtor feixe(
                int de,
                int ate,
                Ponto a,
                Ponto b,
                Trilha raio,
                boolean quente
        ) {
            // The beam's radius track is stored capped by noTeto; the per-kind radius ceiling is
            // applied only when energy is read.
            int[] d = faixa(de, ate, "feixe");
            energias.add(new EnergiaCena(
                    d[0], d[1], ponto(a, "feixe"), ponto(b, "feixe"), raio.noTeto(), quente
            ));
            return this;
        }

        /** Uma esfera no ponto. */
        public Construtor orbe(int de, int ate, Ponto centro, Trilha raio, boolean quente) {
            int[] d = faixa(de, ate, "orbe");
            energias.add(new EnergiaCena(
                    d[0], d[1], ponto(centro, "orbe"), null, raio.noTeto(), quente
            ));
            return this;
        }

        /**
         * Stores the core, body and aura colors used by energy, each masked to 24 bits.
         */
        public Construtor cores(int nucleo, int corpo, int aura) {
            this.cores = new int[]{nucleo & 0xFFFFFF, corpo & 0xFFFFFF, aura & 0xFFFFFF};
            return this;
        }

        /** Imagens de quem acabou de estar lá. */
        public Construtor rastro(int de, int ate, Quem quem, int copias, double espaco) {
            // Only counts above 6 get a warning; counts below 1 are raised to 1 silently.
            int[] d = faixa(de, ate, "rastro");
            if (copias > MAX_COPIAS) avisos.add("rastro de " + copias + " cópias cortado em " + MAX_COPIAS);
            rastros.add(new RastroCena(
                    d[0], d[1], quem, Math.max(1, Math.min(MAX_COPIAS, copias)), lim(espaco, 0.25, 10.0)
            ));
            return this;
        }

        public Construtor smear(int de, int ate, Quem quem, double forca) {
            int[] d = faixa(de, ate, "smear");
            // Stores a motion smear for the range with its strength clamped to 0..1.
            smears.add(new SmearCena(d[0], d[1], quem, lim(forca, 0.0, 1.0)));
            return this;
        }

        /** Um clipe por cima da animação daquele corpo. */
        public Construtor sobrepor(int de, int ate, Quem quem, String clipe, Trilha peso) {
            // A blank or null clip name is rejected; the weight track is capped like the other
            // tracks.
            int[] d = faixa(de, ate, "sobrepor");
            if (clipe == null || clipe.isBlank()) {
                throw new IllegalArgumentException(tecnica + ": sobrepor sem clipe");
            }
            sobrepostos.add(new SobreporCena(d[0], d[1], quem, clipe, peso.noTeto()));
            return this;
        }

        /** Some com o corpo. */
        public Construtor esconder(int de, int ate, Quem quem) {
            int[] d = faixa(de, ate, "esconder");
            escondidos.add(new EsconderCena(d[0], d[1], Objects.requireNonNull(quem)));
            return this;
        }

        /** Muda a escala do corpo inteiro. */
        public Construtor tamanho(int de, int ate, Quem quem, Trilha escala) {
            int[] d = faixa(de, ate, "tamanho");
            tamanhos.add(new TamanhoCena(d[0], d[1], Objects.requireNonNull(quem), escala.noTeto()));
            return this;
        }

        /** Pinta o corpo com uma cor. */
        public Construtor tingir(int de, int ate, Quem quem, int cor, Trilha forca) {
            int[] d = faixa(de, ate, "tingir");
            tingidos.add(new TingirCena(
                    d[0], d[1], Objects.requireNonNull(quem), cor & 0xFFFFFF, forca.noTeto()
            ));
            return this;
        }

        /** Um encontro entre os braços dos dois corpos; não pode cruzar outro. */
        public Construtor encontro(int de, int ate, boolean direitoA, boolean direitoV, Trilha peso) {
            // Encounters may touch but not overlap: [10, 20) followed by [20, 30) is accepted.
            int[] d = faixa(de, ate, "encontro");
            for (EncontroCena outro : encontros) {
                if (outro.de < d[1] && d[0] < outro.ate) {
                    throw new IllegalArgumentException(tecnica + ": dois encontros ao mesmo tempo em " + d[0]);
                }
            }
            encontros.add(new EncontroCena(d[0], d[1], direitoA, direitoV, peso.noTeto()));
            return this;
        }

        public Construtor reflexo(int de, int ate, Quem quem, ResourceLocation textura, Trilha forca) {
            // A still reflection: one frame, one tick per frame, zoom 1.
            return reflexo(de, ate, quem, textura, 1, 1.0, forca, 1.0);
        }

        /** Um reflexo animado: quadros, ticks por quadro e zoom. */
        public Construtor reflexo(
                int de, int ate, Quem quem, ResourceLocation textura,
                int quadros, double ticksPorQuadro, Trilha forca, double zoom
        ) {
            // The texture check comes before the cap, so a missing texture throws even when the
            // cap would have dropped the entry.
            int[] d = faixa(de, ate, "reflexo");
            if (textura == null) {
                throw new IllegalArgumentException(tecnica + ": reflexo sem textura");
            }
            if (reflexos.size() >= MAX_REFLEXOS) {
                avisos.add("reflexo em " + d[0] + " fora: " + MAX_REFLEXOS + " na cena");
                return this;
            }
            reflexos.add(new ReflexoCena(
                    d[0], d[1], Objects.requireNonNull(quem), textura,
                    Math.max(1, Math.min(64, quadros)), lim(ticksPorQuadro, 0.25, 200.0),
                    forca.noTeto(), lim(zoom, 0.25, 8.0)
            ));
            return this;
        }

        /**
         * Order matters. Shots are sorted and overlaps rejected before trimming to 32. Pieces are
         * capped before conferirPecas, so a dropped piece fails any point that names it. Impacts,
         * rays and stones are then capped in tick or insertion order.
         */
        public Roteiro construir() {
            List<Trecho> planos = new ArrayList<>(this.planos);
            planos.sort(Comparator.comparingInt(Trecho::de));
            for (int i = 1; i < planos.size(); i++) {
                if (planos.get(i).de < planos.get(i - 1).ate) {
                    throw new IllegalArgumentException(tecnica + ": o plano ["
                            + planos.get(i).de + ", " + planos.get(i).ate
                            + ") pisa no plano [" + planos.get(i - 1).de + ", "
                            + planos.get(i - 1).ate + ")");
                }
            }
            if (planos.size() > MAX_PLANOS) {
                avisos.add(planos.size() + " planos cortados em " + MAX_PLANOS);
                // subList is a view of the sorted copy; it is copied for good when passed to the
                // Roteiro constructor.
                planos = planos.subList(0, MAX_PLANOS);
            }
            for (Trecho trecho : planos) {
                if (trecho.plano.cortouChaves()) {
                    avisos.add("trilho com mais de 128 chaves cortado");
                }
            }
            for (Trilha trilha : List.of(dessatura, contraste, exposicao, tintaForca, vinheta, aberracao, letterbox)) {
                if (trilha.chaves() > 128) {
                    avisos.add("trilha com " + trilha.chaves() + " chaves cortada em 128");
                }
            }

            // Pieces are filtered in insertion order, not start order, so a piece added later
            // loses its place even if it starts earlier than the ones it overlaps.
            List<PecaCena> pecas = new ArrayList<>();
            for (PecaCena peca : this.pecas) {
                if (juntos(pecas.stream().map(p -> new int[]{p.de, p.ate}).toList(), peca.de, peca.ate)
                        >= MAX_PECAS) {
                    avisos.add("peça " + peca.nome + " fora: " + MAX_PECAS + " ao mesmo tempo");
                    continue;
                }
                pecas.add(peca);
            }
            // Toda peça citada por um ponto precisa existir.
            conferirPecas(planos, pecas);

            List<EnergiaCena> energias = new ArrayList<>();
            // Same concurrency rule as pieces, with up to 8 beams or orbs standing at one tick.
            for (EnergiaCena energia : this.energias) {
                if (juntos(energias.stream().map(e -> new int[]{e.de, e.ate}).toList(),
                        energia.de, energia.ate) >= MAX_ENERGIA) {
                    avisos.add("feixe/orbe em " + energia.de + " fora: " + MAX_ENERGIA + " ao mesmo tempo");
                    continue;
                }
                energias.add(energia);
            }

            List<QuadrosImpacto> impactos = new ArrayList<>();
            List<QuadrosImpacto> ordem = new ArrayList<>(this.impactos);
            ordem.sort(Comparator.comparingInt(QuadrosImpacto::tick));
            for (QuadrosImpacto impacto : ordem) {
                // Spacing is measured against the last kept frame, not the last requested one.
                if (!impactos.isEmpty() && impacto.tick - impactos.get(impactos.size() - 1).tick < MIN_ENTRE_IMPACTOS) {
                    avisos.add("impact frame em " + impacto.tick + " fora: " + MIN_ENTRE_IMPACTOS + " ticks entre um e outro");
                    continue;
                }
                // Extra frames beyond four are cut off the end of the array.
                if (impacto.quadros.length > MAX_QUADROS_IMPACTO) {
                    avisos.add("impact frame em " + impacto.tick + " cortado em " + MAX_QUADROS_IMPACTO + " quadros");
                    impacto = new QuadrosImpacto(
                            impacto.tick, impacto.centro, Arrays.copyOf(impacto.quadros, MAX_QUADROS_IMPACTO)
                    );
                }
                impactos.add(impacto);
            }

            List<RaioCena> raios = new ArrayList<>();
            List<RaioCena> ordemRaios = new ArrayList<>(this.raios);
            ordemRaios.sort(Comparator.comparingInt(RaioCena::tick));
            for (RaioCena raio : ordemRaios) {
                // Rays are in tick order, so this counts kept rays in the 20 ticks before this
                // one. With the full cap of 6, rays at ticks 0 to 6 keep the first six and drop
                // the seventh. A ray at 20 no longer counts the one at 0.
                long pedidos = raios.stream().filter(r -> raio.tick - r.tick < 20).count();
                int maximo = deFora ? MUNDO_RAIOS_POR_SEGUNDO : MAX_RAIOS_POR_SEGUNDO;
                if (pedidos >= maximo) {
                    avisos.add("raio em " + raio.tick + " fora: " + maximo + " por segundo");
                    continue;
                }
                raios.add(raio);
            }

            List<PedrasCena> pedras = new ArrayList<>();
            for (PedrasCena grupo : this.pedras) {
                int jaPedidas = 0;
                for (PedrasCena outro : pedras) {
                    if (outro.de < grupo.ate && grupo.de < outro.ate) jaPedidas += outro.quantidade;
                }
                // Budget per group is the cap minus the stones of every kept group overlapping it.
                // With cap 48, a group [0, 40) of 30 is kept whole. A following group [20, 60) of
                // 30 gets 18 and a warning; a group left with zero is omitted.
                int caem = Math.max(0, Math.min(grupo.quantidade, (deFora ? MUNDO_PEDRAS : MAX_PEDRAS) - jaPedidas));
                if (caem < grupo.quantidade) {
                    avisos.add("pedras em " + grupo.de + " cortadas de " + grupo.quantidade + " para " + caem);
                }
                if (caem > 0) pedras.add(new PedrasCena(
                        grupo.de, grupo.ate, grupo.centro, grupo.raio, caem, grupo.sobe, grupo.semente
                ));
            }

            return new Roteiro(this, avisos, List.copyOf(planos), new Tempo(tempos),
                    List.copyOf(pecas), List.copyOf(energias), List.copyOf(impactos),
                    List.copyOf(raios), List.copyOf(pedras));
        }

        /**
         * Collects every piece name read by any point: plans, impacts, cracks, lines, bolts,
         * energy, stones, craters, dust, and the pieces' own paths and gaze targets. It throws on
         * the first name no piece kept under the cap carries.
         */
        private void conferirPecas(List<Trecho> planos, List<PecaCena> vivas) {
            // nasCenas collects every referenced name and pecas the names actually kept, so a
            // missing name is found by set difference.
            Set<String> nasCenas = new HashSet<>();
            Set<String> pecas = new HashSet<>();
            for (PecaCena peca : vivas) {
                pecas.add(peca.nome);
                peca.em.pecasUsadas(nasCenas);
                if (peca.olha != null) peca.olha.pecasUsadas(nasCenas);
            }
            for (Trecho trecho : planos) {
                trecho.plano.pecasUsadas(nasCenas);
            }
            for (QuadrosImpacto impacto : impactos) {
                impacto.centro.pecasUsadas(nasCenas);
            }
            for (Rachado rachado : rachaduras) {
                rachado.centro.pecasUsadas(nasCenas);
            }
            for (LinhasVel linhas : linhas) {
                linhas.centro.pecasUsadas(nasCenas);
            }
            for (RaioCena raio : this.raios) {
                raio.a.pecasUsadas(nasCenas);
                raio.b.pecasUsadas(nasCenas);
            }
            for (EnergiaCena energia : energias) {
                energia.a.pecasUsadas(nasCenas);
                if (energia.b != null) energia.b.pecasUsadas(nasCenas);
            }
            for (PedrasCena grupo : pedras) {
                grupo.centro.pecasUsadas(nasCenas);
            }
            for (CrateraCena cratera : crateras) {
                cratera.centro.pecasUsadas(nasCenas);
            }
            for (PoeiraCena poeira : poeiras) {
                poeira.centro.pecasUsadas(nasCenas);
            }
            // Iteration order of the HashSet decides which missing name is reported when several
            // are absent.
            for (String nome : nasCenas) {
                if (!pecas.contains(nome)) {
                    throw new IllegalArgumentException(tecnica + ": a peça \"" + nome
                            + "\" não existe " + (deFora ? "para quem olha de fora" : "na cena"));
                }
            }
        }

        /**
         * Highest number of given intervals standing at one tick inside [de, ate). Overlap counts
         * only change at interval starts, so each overlapping interval's start is clipped to de
         * and tested. An empty list gives 0.
         */
        private static int juntos(List<int[]> intervalos, int de, int ate) {
            int melhor = 0;
            for (int[] a : intervalos) {
                int tick = Math.max(a[0], de);
                if (tick >= ate || tick >= a[1]) continue;
                int vivos = 0;
                for (int[] b : intervalos) {
                    if (tick >= b[0] && tick < b[1]) vivos++;
                }
                melhor = Math.max(melhor, vivos);
            }
            return melhor;
        }
    }

    // =======================================================================
    // LEITURA
    // =======================================================================

    public String tecnica() {
        return tecnica;
    }

    public int duracao() {
        return duracao;
    }

    public Tempo tempo() {
        return tempo;
    }

    public int quantosPlanos() {
        return planos.size();
    }

    public List<Integer> inicios() {
        // Start ticks of the kept shots in order; the first entry is the scene's first shot, not
        // necessarily tick 0.
        return planos.stream().map(trecho -> trecho.de).toList();
    }

    public List<PecaCena> pecas() {
        return pecas;
    }

    /** A versão da cena para quem olha de fora. */
    public Roteiro fora() {
        // Returns this script itself when it is already the outside version.
        return deFora ? this : fora;
    }

    /** As peças só da cena que ficam sem versão para quem olha de fora. */
    public List<String> semVersaoDeMundo() {
        return semVersao;
    }

    /**
     * O tremor para quem olha de fora, já na força do mundo. A presença cai de
     * um a zero entre 24 e 48.
     */
    public Vec3 tremorDeFora(double tick, double tempoCena) {
        double presenca = 1.0 - lim((tempoCena - 24.0) / 24.0, 0.0, 1.0);
        if (presenca <= 0.0) return Vec3.f_82478_;
        double grausX = 0.0;
        double grausY = 0.0;
        double rolo = 0.0;
        for (Tremor tremor : tremores) {
            double passado = tick - tremor.tick;
            if (passado < 0.0 || passado >= tremor.dura) continue;
            double queda = (1.0 - passado / tremor.dura);
            double forca = tremor.forca * queda * queda * MUNDO_TREMOR * presenca;
            double fase = tick * 2.6;
            grausX += Plano.ruido(fase, tremor.tick + 11) * TREMOR_GRAUS * forca;
            grausY += Plano.ruido(fase * 1.13, tremor.tick + 12) * TREMOR_GRAUS * forca;
            rolo += Plano.ruido(fase * 0.91, tremor.tick + 13) * TREMOR_ROLO * forca;
        }
        return new Vec3(grausX, grausY, rolo);
    }

    /** Os avisos do que o construtor cortou. */
    public List<String> avisos() {
        return avisos;
    }

    public int[] cores() {
        return cores == null ? null : cores.clone();
    }

    public boolean temCamera() {
        return !planos.isEmpty();
    }

    /**
     * True when any grading layer is animated, vignette starts above zero, or any flash, impact,
     * crack or speed line is present; letterbox is not considered.
     */
    public boolean temTela() {
        for (Trilha camada : List.of(dessatura, contraste, exposicao, tintaForca, vinheta, aberracao)) {
            if (camada.chaves() > 1 || (camada == vinheta && vinheta.em(0.0) > 0.0)) return true;
        }
        return !claroes.isEmpty() || !impactos.isEmpty() || !rachaduras.isEmpty() || !linhas.isEmpty();
    }

    /** Quantos impact-frames a técnica marcou. */
    public int quantosImpactos() {
        return impactos.size();
    }

    /** Quantos planos fecham nesses ossos. */
    public int closes(Osso... focos) {
        Set<Osso> procurados = Set.of(focos);
        int achados = 0;
        for (Trecho trecho : planos) {
            if (trecho.plano.closeEm() != null && procurados.contains(trecho.plano.closeEm())) achados++;
        }
        return achados;
    }

    /** Há trecho lento ou parado. */
    public boolean mexeNoTempo() {
        return tempo.cena(duracao) < duracao - 1.0e-6;
    }

    /** Tudo que o roteiro tem a dizer sobre o tick. */
    public Quadro amostrar(double tick, Corpos corpos, boolean reduzido) {
        if (!Double.isFinite(tick)) tick = 0.0;
        Corpos vistos = comContatos(corpos);
        Contexto ctx = new Contexto(vistos, reduzido);
        double cena = tempo.cena(tick);
        return new Quadro(
                tick,
                cena,
                camera(tick, ctx, reduzido),
                tela(tick, ctx, reduzido),
                mundo(tick, cena, ctx, reduzido),
                pecasVivas(tick, ctx, reduzido),
                energiaViva(tick, cena, ctx, reduzido),
                corpo(tick, vistos, reduzido)
        );
    }

    /** Sem contatos, os corpos ficam como vieram. */
    Corpos comContatos(Corpos corpos) {
        // Wraps only when contacts exist and the bodies are not already wrapped, so wrapping is
        // never stacked.
        return contatos.isEmpty() || corpos instanceof CorposEmContato
                ? corpos
                : new CorposEmContato(corpos, contatos);
    }

    /** As folgas dos contatos da técnica. */
    public List<double[]> folgasDosContatos(Corpos corpos) {
        // The cast holds because comContatos returns CorposEmContato whenever contacts exist.
        return contatos.isEmpty() ? List.of() : ((CorposEmContato) comContatos(corpos)).folgas();
    }

    // =======================================================================
    // O PALCO
    // =======================================================================

    /** Se o roteiro tem algum palco. */
    public boolean temPalco() {
        return !palcos.isEmpty();
    }

    /** Os palcos do roteiro, na ordem em que entram na cena. */
    public List<Palco> palcos() {
        // Repeated entries of the same palco collapse into one, keeping first-entry order.
        return palcos.stream().map(PalcoCena::palco).distinct().toList();
    }

    /** As texturas dos reflexos, para carregar antes da cena. */
    public Set<ResourceLocation> texturasDosReflexos() {
        Set<ResourceLocation> texturas = new LinkedHashSet<>();
        for (ReflexoCena reflexo : reflexos) texturas.add(reflexo.textura);
        return texturas;
    }

    /** Os palcos de pé no {@code tick}, sem contexto para o eixo. */
    private List<Quadro.PalcoVivo> palcosVivos(double tick, boolean reduzido) {
        return palcosVivos(tick, reduzido, null);
    }

    /**
     * Os palcos de pé no {@code tick}, com a força da troca; a troca mais
     * adiantada (entrada ou saída) dá o modo e o eixo.
     */
    private List<Quadro.PalcoVivo> palcosVivos(double tick, boolean reduzido, Contexto ctx) {
        if (palcos.isEmpty()) return List.of();
        List<Quadro.PalcoVivo> vivos = new ArrayList<>();
        for (PalcoCena cena : palcos) {
            // No modo reduzido, um palco que sai por corte fica de pé até a
            // entrada calma do seguinte terminar.
            int ate = reduzido ? cena.ate + emenda(cena) : cena.ate;
            // In reduced mode the window may extend past ate by emenda, holding the palco while
            // the next one enters calmly.
            if (tick < cena.de || tick >= ate) continue;
            Troca entra = reduzido ? cena.entra.calma() : cena.entra;
            // The extended tail uses a cut exit, so the palco stays at full strength until the
            // extended end.
            Troca sai = ate > cena.ate ? Troca.corte()
                    : (reduzido ? cena.sai.calma() : cena.sai);
            // corte é degrau: força cheia desde o primeiro tick
            double k;
            if (entra.ticks == 0) {
                k = 1.0;
            } else {
                k = lim(entra.curva.em((tick - cena.de) / entra.ticks), 0.0, 1.0);
            }
            double saida;
            if (sai.ticks == 0) {
                saida = 1.0;
            } else {
                saida = lim(sai.curva.em((cena.ate - tick) / sai.ticks), 0.0, 1.0);
            }
            // The weaker of the two ramps decides which transition supplies the mode, axis and
            // border.
            Troca por = saida < k ? sai : entra;
            k = Math.min(k, saida);
            if (k <= 0.002) continue;
            vivos.add(new Quadro.PalcoVivo(cena.palco, k, k >= 1.0 ? Troca.Modo.CORTE : por.modo,
                    eixo(por, tick, reduzido, ctx), por.borda, por.corBorda));
        }
        return vivos;
    }

    /**
     * O eixo de uma troca: o dela, ou, se ela tem centro, a direção da câmera
     * até esse centro no mesmo tick.
     */
    private Vec3 eixo(Troca troca, double tick, boolean reduzido, Contexto ctx) {
        if (troca.centro() == null || ctx == null) return troca.eixo;
        Quadro.Camera cam = camera(tick, ctx, reduzido);
        if (cam == null) return troca.eixo;
        return Ponto.unitario(troca.centro().em(tick, ctx).m_82546_(cam.olho()), troca.eixo);
    }


    /** Ticks a mais que um palco que sai por corte fica de pé: a entrada
     *  calma mais longa dos que começam quando ele acaba. */
    private int emenda(PalcoCena sai) {
        if (sai.sai.modo() != Troca.Modo.CORTE) return 0;
        int maior = 0;
        for (PalcoCena outro : palcos) {
            if (outro != sai && outro.de == sai.ate) {
                maior = Math.max(maior, outro.entra.calma().ticks());
            }
        }
        return maior;
    }

    /**
     * Quanto um palco cobre a tela no tick: zero fora das janelas cobertas,
     * um dentro, com rampas de 6 ticks nas bordas que não caem num corte de plano.
     */
    public double palcoLivre(double tick, boolean reduzido) {
        double de = -1.0;
        double ate = -1.0;
        for (double[] janela : (reduzido ? cobertosReduzido : cobertos)) {
            if (tick >= janela[0] && tick < janela[1]) {
                de = janela[0];
                ate = janela[1];
            }
        }
        if (de < 0.0) return 0.0;
        double k = (tick - de) / 6.0;
        double fim = (ate - tick) / 6.0;
        // um corte de plano dentro da janela dispensa a rampa daquele lado
        for (int primeiro : inicios()) {
            if (primeiro >= de && primeiro <= tick) k = 1.0;
            if (primeiro > tick && primeiro <= ate) fim = 1.0;
        }
        k = lim(Math.min(k, fim), 0.0, 1.0);
        return k * k * (3.0 - 2.0 * k);
    }

    /** O mapa de ticks cobertos por um palco à tela inteira. */
    private List<double[]> faixasCobertas(boolean reduzido) {
        if (palcos.isEmpty()) return List.of();
        List<double[]> janelas = new ArrayList<>();
        double de = -1.0;
        for (int i = 0; i <= duracao * 4; i++) {
            double tick = i / 4.0;
            double cobertura = 0.0;
            for (Quadro.PalcoVivo vivo : palcosVivos(tick, reduzido)) {
                cobertura = Math.max(cobertura, vivo.k());
            }
            boolean coberto = i < duracao * 4 && cobertura >= 1.0;
            if (coberto && de < 0.0) de = tick;
            if (!coberto && de >= 0.0) {
                janelas.add(new double[]{de, tick});
                de = -1.0;
            }
        }
        return janelas;
    }

    /** O contexto de leitura dos pontos: corpos, peças e encontros da cena.
     *  {@code fundo} corta ciclos entre peças que leem umas às outras. */
    private final class Contexto implements Ponto.Contexto {
        final Corpos corpos;
        final boolean reduzido;
        int fundo;

        Contexto(Corpos corpos, boolean reduzido) {
            this.corpos = corpos;
            this.reduzido = reduzido;
        }

        @Override
        public Corpos corpos() {
            return corpos;
        }

        /** O estado da peça no tick, preso à faixa dela. */
        private PecaCena.Estado estado(String nome, double tick) {
            // A null state here makes peca() return (0, 1, 0) and frenteDaPeca return (1, 0, 0).
            if (fundo >= MAX_PECA_FUNDO) return null;
            for (PecaCena peca : pecas) {
                if (!peca.nome.equals(nome)) continue;
                fundo++;
                try {
                    // The tick is clamped into the piece's range, so reads before or after it see
                    // its first or last state.
                    return peca.estado(Math.max(peca.de, Math.min(peca.ate, tick)), this, tempo, reduzido,
                            deFora ? MUNDO_PECA : 0.0);
                } finally {
                    fundo--;
                }
            }
            return null;
        }

        @Override
        public Vec3 peca(String nome, String osso, double tick) {
            PecaCena.Estado estado = estado(nome, tick);
            if (estado == null) return new Vec3(0.0, 1.0, 0.0);
            // With no bone name the piece's own position is returned; an unknown bone also falls
            // back to it.
            if (osso == null || osso.isEmpty()) return estado.pos();
            Vec3 naPeca = corpos.ossoDaPeca(estado.peca(), estado, osso, tick);
            return naPeca == null ? estado.pos() : naPeca;
        }

        @Override
        public Vec3 encontro(double tick) {
            // O encontro mais perto do tick, lido no tick preso à faixa dele.
            EncontroCena perto = null;
            // Picks the encounter nearest in time. The tiny term added after an end breaks ties
            // toward one not yet started. At tick 25, one ending at 20 scores 5 plus a tiny term
            // and one starting at 30 scores 5, so the second wins.
            double melhor = Double.MAX_VALUE;
            for (EncontroCena e : encontros) {
                double longe = tick < e.de ? e.de - tick
                        : tick >= e.ate ? tick - e.ate + 1.0e-6 : 0.0;
                if (longe < melhor) {
                    melhor = longe;
                    perto = e;
                }
            }
            if (perto == null) {
                return Ponto.Contexto.super.encontro(tick);
            }
            // The chosen encounter is read at the tick clamped just inside its range.
            return resolver(perto, lim(tick, perto.de, perto.ate - 1.0e-4), corpos).ponto();
        }

        @Override
        public Vec3 frenteDaPeca(String nome, double tick) {
            PecaCena.Estado estado = estado(nome, tick);
            return estado == null ? new Vec3(1.0, 0.0, 0.0) : estado.frente();
        }
    }

    // Guarda de ciclo entre peças que leem a leitura uma da outra.
    private static final int MAX_PECA_FUNDO = 4;

    /** O encontro resolvido num tick. */
    private Encontro.Solucao resolver(EncontroCena cena, double tick, Corpos corpos) {
        return Encontro.resolver(
                corpos.ombro(Quem.ATACANTE, cena.direitoA, tick),
                corpos.ombro(Quem.VITIMA, cena.direitoV, tick),
                corpos.braco(Quem.ATACANTE), corpos.braco(Quem.VITIMA),
                corpos.frente(Quem.ATACANTE, tick)
        );
    }

    /**
     * Os ajustes dos corpos: encontros, esconder, tamanho, tinta, contatos,
     * trapaças e reflexos.
     */
    private void ajustes(
            double tick, double cena, Corpos corpos, boolean reduzido,
            List<Quadro.Ajuste> saida, List<Quadro.Braco> bracos,
            List<Quadro.Reflexo> reflexosSaida, Quadro.Toque[] toque
    ) {
        // O encontro desloca os corpos na medida do peso.
        Vec3 recuoA = Vec3.f_82478_;
        Vec3 recuoV = Vec3.f_82478_;
        // Only the first encounter active at the tick with weight above 0.003 is applied; later
        // ones are skipped by the break.
        for (EncontroCena cena2 : encontros) {
            if (tick < cena2.de || tick >= cena2.ate) continue;
            double k = lim(cena2.peso.em(tick), 0.0, 1.0);
            if (k <= 0.003) continue;
            Encontro.Solucao acerto = resolver(cena2, tick, corpos);
            recuoA = acerto.deslocaA().m_82490_(k);
            recuoV = acerto.deslocaV().m_82490_(k);
            bracos.add(new Quadro.Braco(Quem.ATACANTE, cena2.direitoA, acerto.bracoA(), k));
            bracos.add(new Quadro.Braco(Quem.VITIMA, cena2.direitoV, acerto.bracoV(), k));
            toque[0] = new Quadro.Toque(acerto.ponto(), k, acerto.folga());
            break;
        }

        // O palco que cobre ao menos metade da tela pode tingir os corpos.
        Quadro.PalcoVivo cheia = null;
        // The last standing palco covering at least half strength, in list order, supplies the
        // body tint.
        for (Quadro.PalcoVivo vivo : palcosVivos(tick, reduzido)) {
            if (vivo.k() >= 0.5) cheia = vivo;
        }

        // As trapaças do plano atual.
        List<Plano.Trapaca> trapacas = comTrapaca
                ? planos.get(indiceDoPlano(tick)).plano.trapacas() : List.of();

        // For each body: hidden if any hide range covers the tick, scale tracks multiplied
        // together, and the strongest tint kept. A palco tint replaces it only when stronger.
        for (Quem quem : Quem.values()) {
            boolean some = false;
            double esc = 1.0;
            double tinta = 0.0;
            int cor = 0xFFFFFF;
            for (EsconderCena c : escondidos) {
                some |= c.quem == quem && tick >= c.de && tick < c.ate;
            }
            for (TamanhoCena c : tamanhos) {
                if (c.quem != quem || tick < c.de || tick >= c.ate) continue;
                esc *= lim(c.escala.em(tick), 0.05, MAX_TAMANHO);
            }
            for (TingirCena c : tingidos) {
                if (c.quem != quem || tick < c.de || tick >= c.ate) continue;
                double k = lim(c.forca.em(tick), 0.0, 1.0);
                if (k > tinta) {
                    tinta = k;
                    cor = c.cor;
                }
            }
            if (cheia != null && cheia.palco().forcaTinta() > tinta) {
                tinta = cheia.palco().forcaTinta();
                cor = cheia.palco().tintaCorpo();
            }
            Vec3 trilho = quem == Quem.ATACANTE ? recuoA : recuoV;
            // O deslocamento que os contatos pedem para este corpo.
            Vec3 levado = corpos instanceof CorposEmContato encaixado
                    ? encaixado.desloca(quem, tick) : Vec3.f_82478_;
            // a última trapaça de quem vale; as escalas se multiplicam
            Vec3 passo = Vec3.f_82478_;
            // Tricks of the current shot apply to their body; the last offset and turn win, while
            // scale factors multiply into esc.
            double giro = 0.0;
            for (Plano.Trapaca trapaca : trapacas) {
                if (trapaca.quem() != quem) continue;
                passo = new Vec3(trapaca.dx(), trapaca.dy(), trapaca.dz());
                giro = trapaca.giro();
                esc *= trapaca.escala();
            }
            // Clamped once more after tricks, since their factors can push the product past the
            // limits.
            esc = lim(esc, 0.05, MAX_TAMANHO);
            Quadro.Ajuste ajuste = new Quadro.Ajuste(quem, some, esc, trilho, cor, tinta,
                    levado, passo, giro);
            // An adjustment is emitted only when the body is hidden, tinted, tricked, pushed by an
            // encounter or moved by contacts.
            if (some || tinta > 0.004 || ajuste.trapaceia()
                    || trilho.m_82556_() > 1.0e-8 || levado.m_82556_() > 1.0e-8) {
                saida.add(ajuste);
            }
        }

        // Os reflexos: o último de cada corpo vale.
        for (ReflexoCena cena2 : reflexos) {
            // For each active reflection of a body, the later entry in list order replaces the
            // earlier one.
            if (tick < cena2.de || tick >= cena2.ate) continue;
            double k = lim(cena2.forca.em(tick), 0.0, 1.0);
            if (k <= 0.004) continue;
            // o quadro da animação conta no tempo da cena
            int quadro = (int) Math.floor((cena - tempo.cena(cena2.de)) / cena2.ticksPorQuadro);
            // The frame comes from scene time since the entry start. With 2 ticks per frame and 4
            // frames, 9 scene ticks in gives floor 4.5 = 4, wrapped by floorMod to frame 0.
            reflexosSaida.removeIf(r -> r.quem() == cena2.quem);
            reflexosSaida.add(new Quadro.Reflexo(
                    cena2.quem, cena2.textura,
                    Math.floorMod(quadro, cena2.quadros), cena2.quadros, k,
                    0.0, 0.0, cena2.zoom
            ));
        }
    }

    /** A câmera no tick, para quem pede só ela. */
    public Quadro.Camera camera(double tick, Corpos corpos, boolean reduzido) {
        // Public entry that builds its own context, so a non-finite tick falls back to 0 as in
        // amostrar.
        return camera(Double.isFinite(tick) ? tick : 0.0,
                new Contexto(comContatos(corpos), reduzido), reduzido);
    }

    public Quadro.Corpo corpo(double tick, Corpos corpos) {
        return corpo(tick, corpos, false);
    }

    /** Rastros, smears, sobreposições, olhares e ajustes dos corpos no tick. */
    public Quadro.Corpo corpo(double tick, Corpos corpos, boolean reduzido) {
        Corpos vistos = comContatos(corpos);

        List<Quadro.Copia> copias = new ArrayList<>();
        for (RastroCena rastro : rastros) {
            // Trails outlive their range by half their length. With 4 copies 2 ticks apart ending
            // at 30, they fade out until 34 and fade in over their first 3 ticks.
            double fim = rastro.ate + rastro.copias * rastro.espaco * 0.5;
            if (tick < rastro.de || tick >= fim) continue;
            double alfa = Math.min(1.0, (tick - rastro.de + 1.0) / 3.0)
                    * Math.min(1.0, (fim - tick) / Math.max(1.0, fim - rastro.ate));
            // Copy i is sampled i gaps back. At full alpha with 4 copies the weights are 0.5,
            // 0.375, 0.25 and 0.125; samples before tick 0 end the loop.
            for (int i = 1; i <= rastro.copias; i++) {
                double quando = tick - i * rastro.espaco;
                if (quando < 0.0) break;
                double peso = 0.5 * alfa * (1.0 - (double) (i - 1) / rastro.copias);
                if (peso > 0.02) {
                    copias.add(new Quadro.Copia(rastro.quem, quando, tempo.cena(quando),
                            vistos.pes(rastro.quem, quando), vistos.frente(rastro.quem, quando), peso));
                }
            }
        }

        List<Quadro.Smear> borroes = new ArrayList<>();
        for (SmearCena smear : smears) {
            if (tick < smear.de || tick >= smear.ate) continue;
            // Speed is the foot movement across one tick, centred on the tick. A smear appears
            // only above 0.18 blocks per tick while time is not frozen. Its strength reaches full
            // at 0.9.
            Vec3 passo = vistos.pes(smear.quem, tick + 0.5).m_82546_(vistos.pes(smear.quem, tick - 0.5));
            double velocidade = passo.m_82553_();
            if (velocidade > 0.18 && tempo.fator(tick) > 0.0) {
                borroes.add(new Quadro.Smear(smear.quem, smear.forca * lim(velocidade / 0.9, 0.0, 1.0), passo));
            }
        }

        List<Quadro.Sobreposto> sobre = new ArrayList<>();
        for (SobreporCena s : sobrepostos) {
            if (tick < s.de || tick >= s.ate) continue;
            // Overlay weight may reach 2; the clip time is scene time since the overlay started,
            // so slow motion slows the clip.
            double peso = lim(s.peso.em(tick), 0.0, 2.0);
            if (peso > 0.004) {
                sobre.add(new Quadro.Sobreposto(s.quem, s.clipe, tempo.cena(tick) - tempo.cena(s.de), peso));
            }
        }

        List<Quadro.Ajuste> ajustesVivos = new ArrayList<>(2);
        List<Quadro.Braco> bracos = new ArrayList<>(2);
        List<Quadro.Reflexo> reflexosVivos = new ArrayList<>(2);
        Quadro.Toque[] toque = {null};
        List<Quadro.Olhar> olharesVivos = new ArrayList<>(2);
        for (OlharCena olhar : olhares) {
            if (tick < olhar.de || tick >= olhar.ate) continue;
            // The direction is from this body's head to the other body's eyes. The gaze is dropped
            // when they nearly coincide; otherwise the angle with the body's facing sets the fade.
            Vec3 para = vistos.osso(olhar.quem == Quem.ATACANTE ? Quem.VITIMA : Quem.ATACANTE, Osso.OLHOS, tick)
                    .m_82546_(vistos.osso(olhar.quem, Osso.CABECA, tick));
            if (para.m_82556_() < 0.01) continue;
            Vec3 direcao = para.m_82541_();
            double angulo = Math.toDegrees(Math.acos(lim(direcao.m_82526_(vistos.frente(olhar.quem, tick)), -1.0, 1.0)));
            // o olhar perde a força entre 60 e 110 graus da frente
            double peso = lim(olhar.peso.em(tick), 0.0, 1.0) * (1.0 - lim((angulo - 60.0) / 50.0, 0.0, 1.0));
            // A later gaze of the same body always removes the earlier one, even if its own weight
            // is too small to be added. At 85 degrees the fade factor is 0.5.
            olharesVivos.removeIf(o -> o.quem() == olhar.quem);
            if (peso > 0.003) {
                olharesVivos.add(new Quadro.Olhar(olhar.quem, direcao, peso));
            }
        }

        // Skips ajustes when no contact, trick, hide, scale, tint, encounter, reflection or palco
        // exists, as none could produce output.
        if (!contatos.isEmpty() || comTrapaca || !escondidos.isEmpty() || !tamanhos.isEmpty() || !tingidos.isEmpty()
                || !encontros.isEmpty() || !reflexos.isEmpty() || !palcos.isEmpty()) {
            ajustes(tick, tempo.cena(tick), vistos, reduzido, ajustesVivos, bracos, reflexosVivos, toque);
        }
        return copias.isEmpty() && borroes.isEmpty() && sobre.isEmpty() && ajustesVivos.isEmpty()
                && bracos.isEmpty() && reflexosVivos.isEmpty() && olharesVivos.isEmpty()
                ? Quadro.Corpo.NADA
                : new Quadro.Corpo(copias, borroes, sobre, ajustesVivos, bracos, toque[0], reflexosVivos,
                        olharesVivos);
    }

    /**
     * Linear scan over shots sorted by start. Ticks before the second shot map to 0, and ticks in
     * a gap stay on the earlier shot. With starts 0, 40 and 80, tick 50 gives 1.
     */
    private int indiceDoPlano(double tick) {
        int i = 0;
        while (i + 1 < planos.size() && tick >= planos.get(i + 1).de) i++;
        return i;
    }

    private Quadro.Camera camera(double tick, Contexto ctx, boolean reduzido) {
        if (planos.isEmpty()) return null;
        int indice = indiceDoPlano(tick);
        Trecho trecho = planos.get(indice);
        // Clamped into the shot, so ticks past its end hold its last moment instead of
        // extrapolating.
        double cena = lim(tick, trecho.de, trecho.ate - 1.0e-4);

        Plano.Amostra quadro = trecho.plano.amostrar(
                cena, trecho.de, trecho.ate, indice, ctx, reduzido ? TREMOR_REDUZIDO : 1.0,
                reduzido ? 0.0 : 1.0
        );
        Vec3 olho = quadro.olho();
        Vec3 foco = quadro.alvo();

        double pitch = 0.0;
        double yaw = 0.0;
        double roll = 0.0;
        // Each shake falls off quadratically with age. Reduced mode scales it by 0.3 and drops
        // roll, while eye and focus still move by the same offset so framing holds.
        for (Tremor tremor : tremores) {
            double passado = tick - tremor.tick;
            if (passado < 0.0 || passado >= tremor.dura) continue;
            double forca = (1.0 - passado / tremor.dura);
            forca = tremor.forca * forca * forca * (reduzido ? TREMOR_REDUZIDO : 1.0);
            double fase = tick * 2.6;
            pitch += Plano.ruido(fase, tremor.tick + 11) * TREMOR_GRAUS * forca;
            yaw += Plano.ruido(fase * 1.13, tremor.tick + 12) * TREMOR_GRAUS * forca;
            roll += reduzido
                    ? 0.0
                    : Plano.ruido(fase * 0.91, tremor.tick + 13) * TREMOR_ROLO * forca;
            // o tremor também desloca olho e foco juntos
            Vec3 dentro = new Vec3(
                    Plano.ruido(fase, tremor.tick + 14),
                    Plano.ruido(fase, tremor.tick + 15),
                    Plano.ruido(fase, tremor.tick + 16)
            ).m_82490_(TREMOR_BLOCOS * forca);
            olho = olho.m_82549_(dentro);
            foco = foco.m_82549_(dentro);
        }

        // A câmera não desce abaixo do chão.
        if (olho.f_82480_ < CHAO) olho = new Vec3(olho.f_82479_, CHAO, olho.f_82481_);

        return new Quadro.Camera(olho, foco, quadro.fov(), quadro.rolo(), indice,
                new Vec3(pitch, yaw, roll), quadro.perto());
    }

    /**
     * The strongest flash at the tick wins and sets the light color; its strength follows envelope
     * with the entry's rise and fall.
     */
    private Quadro.Tela tela(double tick, Contexto ctx, boolean reduzido) {
        double clarao = 0.0;
        int luz = 0xFFFFFF;
        for (Clarao c : claroes) {
            double forca = c.forca * envelope(tick - c.tick, c.sobe, c.cai);
            if (forca > clarao) {
                clarao = forca;
                luz = c.cor;
            }
        }

        int impacto = 0;
        Vec3 centro = Vec3.f_82478_;
        double idade = 0.0;
        for (QuadrosImpacto grupo : impactos) {
            double passado = tick - grupo.tick;
            // In reduced mode every impact becomes a 0.45 white flash over 3 ticks up and 10 down,
            // and no impact frame is shown.
            if (reduzido) {
                // na tela reduzida o impacto vira um clarão breve
                double ecoo = 0.45 * envelope(passado, 3.0, 10.0);
                if (ecoo > clarao) {
                    clarao = ecoo;
                    luz = 0xFFFFFF;
                }
                continue;
            }
            // In full mode the frame index is the whole ticks since the impact; the last group
            // showing a frame supplies mode, centre and age.
            if (passado < 0.0 || passado >= grupo.quadros.length) continue;
            impacto = grupo.quadros[(int) passado].modo();
            centro = grupo.centro.em(tick, ctx);
            idade = passado;
        }

        Quadro.Rachadura racha = null;
        for (Rachado rachado : rachaduras) {
            double passado = tick - rachado.tick;
            if (passado < 0.0 || passado >= rachado.dura) continue;
            // In reduced mode a crack only adds a weak flash.
            if (reduzido) {
                clarao = Math.max(clarao, 0.30 * rachado.forca * envelope(passado, 3.0, 10.0));
                continue;
            }
            // Cracks fade over their last 35% of life, at least 4 ticks. For a 40-tick crack,
            // fading lasts 14 ticks, so 7 ticks from the end the strength is halved.
            double vida = Math.min(1.0, (rachado.dura - passado) / Math.max(4.0, rachado.dura * 0.35));
            racha = new Quadro.Rachadura(
                    rachado.centro.em(tick, ctx), rachado.forca * vida, passado, rachado.semente
            );
        }

        Quadro.Linhas linhas = null;
        for (LinhasVel c : this.linhas) {
            if (tick < c.de || tick >= c.ate) continue;
            // The strongest active speed-line entry is kept; reduced mode scales it by 0.3.
            double forca = lim(c.forca.em(tick), 0.0, 1.0) * (reduzido ? TREMOR_REDUZIDO : 1.0);
            if (forca > 0.004 && (linhas == null || forca > linhas.forca())) {
                linhas = new Quadro.Linhas(c.centro.em(tick, ctx), forca);
            }
        }

        // Every layer is clamped here: contrast 0.6..1.6, exposure -1..1 (upper 0.25 when
        // reduced), flash capped by BRILHO_REDUZIDO when reduced.
        return new Quadro.Tela(
                lim(dessatura.em(tick), 0.0, 1.0),
                corPreservada,
                largura,
                lim(contraste.em(tick), 0.6, 1.6),
                lim(exposicao.em(tick), -1.0, reduzido ? 0.25 : 1.0),
                tinta,
                lim(tintaForca.em(tick), 0.0, 1.0),
                lim(vinheta.em(tick), 0.0, 1.0),
                lim(aberracao.em(tick), 0.0, 1.0) * (reduzido ? TREMOR_REDUZIDO : 1.0),
                Math.min(reduzido ? BRILHO_REDUZIDO : 1.0, clarao),
                luz,
                impacto,
                centro,
                idade,
                racha,
                linhas,
                lim(letterbox.em(tick), 0.0, 1.0)
        );
    }

    /**
     * Rays live 4 ticks. In full mode a ray holds 1 for the first tick, 0.35 until 1.6, then falls
     * linearly from 0.85 to 0 at 4. Reduced mode uses a half-sine peaking at 0.5. Only full-mode
     * rays pass their brightness to the sky.
     */
    private Quadro.Mundo mundo(double tick, double cena, Contexto ctx, boolean reduzido) {
        double brilho = 0.0;

        List<Quadro.Raio> pedidos = new ArrayList<>();
        for (RaioCena raio : raios) {
            double idade = tick - raio.tick;
            if (idade < 0.0 || idade >= 4.0) continue;
            double forca;
            if (reduzido) {
                forca = 0.5 * Math.sin(Math.PI * idade / 4.0);
            } else if (idade < 1.0) {
                forca = 1.0;
            } else if (idade < 1.6) {
                forca = 0.35;
            } else {
                forca = Math.max(0.0, 0.85 * (1.0 - (idade - 1.6) / 2.4));
            }
            pedidos.add(new Quadro.Raio(
                    raio.a.em(tick, ctx), raio.b.em(tick, ctx), raio.cor, forca,
                    idade, raio.tick * 31L + raio.cor
            ));
            if (!reduzido) brilho = Math.max(brilho, forca);
        }

        Quadro.Ceu ceu = null;
        // Sky weight eases in over sobe ticks and out over desce. The strongest active sky wins,
        // and on ties the later entry does.
        for (CeuCena c : ceus) {
            if (tick < c.de || tick >= c.ate) continue;
            double peso = Math.min(
                    Curva.SUAVE.em((tick - c.de) / c.sobe),
                    Curva.SUAVE.em((c.ate - tick) / c.desce)
            );
            if (ceu == null || peso >= ceu.forca()) {
                ceu = new Quadro.Ceu(c.cor, c.escuro, peso, brilho);
            }
        }

        Quadro.Nevoa nevoa = null;
        // Fog fades in and out over 10 ticks at each end, and the strongest active entry wins.
        for (NevoaCena c : nevoas) {
            if (tick < c.de || tick >= c.ate) continue;
            double peso = Math.min(
                    Curva.SUAVE.em((tick - c.de) / 10.0),
                    Curva.SUAVE.em((c.ate - tick) / 10.0)
            );
            if (nevoa == null || peso >= nevoa.forca()) {
                nevoa = new Quadro.Nevoa(c.cor, c.perto, c.longe, peso);
            }
        }

        List<Quadro.Pedra> pedras = new ArrayList<>();
        for (PedrasCena grupo : this.pedras) {
            if (tick < grupo.de || tick >= grupo.ate) continue;
            pedras(grupo, tick, cena, ctx, pedras);
        }

        List<Quadro.Cratera> crateras = new ArrayList<>();
        // A crater stays from its tick to the end of the technique. Its centre is read at its own
        // tick, so it does not follow moving points. It fades over the last 15 ticks, so with
        // duration 200, tick 192 gives 8/15.
        for (CrateraCena cratera : this.crateras) {
            double idade = tick - cratera.tick;
            if (idade < 0.0 || tick >= duracao) continue;
            // a marca some nos últimos 15 ticks da técnica
            double vida = Math.min(1.0, (duracao - tick) / 15.0);
            crateras.add(new Quadro.Cratera(
                    cratera.centro.em(cratera.tick, ctx), cratera.raio,
                    Curva.SAI_FORTE.em(idade / 7.0),
                    Math.exp(-idade / 22.0) * (reduzido ? 0.5 : 1.0),
                    vida, cratera.tick * 7L + 3L
            ));
        }

        List<Quadro.Poeira> poeiras = new ArrayList<>();
        for (PoeiraCena poeira : this.poeiras) {
            // Dust age is counted in scene time, so slow motion stretches its 30-tick life.
            double idade = cena - tempo.cena(poeira.tick);
            double vida = 30.0;
            if (tick < poeira.tick || idade >= vida) continue;
            double vivo = Curva.SAI.em(idade / vida);
            poeiras.add(new Quadro.Poeira(
                    poeira.centro.em(poeira.tick, ctx), poeira.raio * (0.12 + 0.88 * vivo),
                    (0.35 + 0.10 * poeira.raio) * (0.5 + 0.5 * vivo),
                    0.7 * (1.0 - idade / vida) * Math.min(1.0, (idade + 1.0) / 2.0)
            ));
        }

        return new Quadro.Mundo(ceu, nevoa, pedidos, pedras, crateras, poeiras,
                palcosVivos(tick, reduzido, ctx));
    }

    /**
     * Each stone draws four fixed values from acaso by seed, index and channel, so its path is
     * identical on every frame. Times are scene ticks since the group start, and the span is at
     * least 1. The cap is counted over the output list, so earlier groups use it up first.
     */
    private void pedras(
            PedrasCena grupo, double tick, double cena, Contexto ctx, List<Quadro.Pedra> saida
    ) {
        Vec3 centro = grupo.centro.em(tick, ctx);
        double nasce = tempo.cena(grupo.de);
        double ate = Math.max(1.0, tempo.cena(grupo.ate) - nasce);
        double passado = cena - nasce;
        int cap = deFora ? MUNDO_PEDRAS : MAX_PEDRAS;
        for (int i = 0; i < grupo.quantidade && saida.size() < cap; i++) {
            double angulo = acaso(grupo.semente, i, 1);
            double longe = acaso(grupo.semente, i, 2);
            double altura = acaso(grupo.semente, i, 3);
            double vida = acaso(grupo.semente, i, 4);

            // cada pedra espera o seu tempo antes de subir
            double espera = altura * Math.min(18.0, ate * 0.3);
            // Stones with a larger height value wait longer, up to 30% of the span and at most 18
            // ticks. A 60-tick span gives a wait of height × 18.
            if (passado < espera) continue;
            // Rise time is 70% of the span, at most 40 ticks.
            double idade = (passado - espera) / Math.min(40.0, ate * 0.7);
            double subida = Curva.SAI.em(idade);
            double ang = angulo * Math.PI * 2.0 + passado * 0.004 * (longe - 0.5);
            double raioAtual = grupo.raio * Math.sqrt(0.08 + 0.92 * longe);
            // nos últimos 12 ticks as pedras voltam para baixo do chão
            double escoar = lim((passado - (ate - 12.0)) / 12.0, 0.0, 1.0);
            // Height starts at -0.35 below the ground and climbs to the group's rise height scaled
            // by the stone's life value, with a small bob.
            double alt = -0.35 + subida * (0.35 + grupo.sobe * (0.3 + 0.7 * vida))
                    + 0.12 * Math.sin(passado * 0.13 + i) * subida;
            // Sinking pulls the height back to -0.35 quadratically as escoar reaches 1.
            alt = alt - (alt + 0.35) * escoar * escoar;

            double escala = 0.16 + 0.46 * altura * altura + 0.08 * vida;
            // A stone fades in over 4 ticks once risen, and fades out during the last 30% of the
            // sink.
            double vidaPedra = Math.min(1.0, (passado - espera) / 4.0)
                    * (1.0 - lim((escoar - 0.7) / 0.3, 0.0, 1.0));
            Vec3 rotacao = new Vec3(
                    angulo * 360.0 + passado * (2.2 - 4.4 * longe),
                    longe * 360.0 + passado * (1.6 - 3.2 * altura),
                    altura * 360.0 + passado * (1.8 - 3.6 * vida)
            );
            saida.add(new Quadro.Pedra(
                    new Vec3(
                            centro.f_82479_ + Math.cos(ang) * raioAtual,
                            alt,
                            centro.f_82481_ + Math.sin(ang) * raioAtual
                    ),
                    rotacao,
                    escala,
                    vidaPedra,
                    i
            ));
        }
    }

    /**
     * Pieces are taken in list order and the loop stops at MAX_PECAS. Nearly invisible states are
     * skipped but still occupy no slot.
     */
    private List<PecaCena.Estado> pecasVivas(double tick, Contexto ctx, boolean reduzido) {
        List<PecaCena.Estado> vivas = new ArrayList<>();
        for (PecaCena peca : pecas) {
            if (!peca.viva(tick)) continue;
            if (vivas.size() >= MAX_PECAS) break;
            PecaCena.Estado estado = peca.estado(tick, ctx, tempo, reduzido, deFora ? MUNDO_PECA : 0.0);
            if (estado.alfa() > 0.004 && estado.escala() > 0.004) vivas.add(estado);
        }
        return vivas;
    }

    /**
     * Radius is clamped per kind and per view, and a radius under 0.01 is skipped. Alpha rises
     * over 3 ticks and falls over the last 5; in [10, 30) tick 10 gives 1/3 and tick 28 gives 0.4.
     * Reduced mode scales alpha by 0.8.
     */
    private List<Quadro.Energia> energiaViva(double tick, double cena, Contexto ctx, boolean reduzido) {
        List<Quadro.Energia> vivas = new ArrayList<>();
        int nucleo = cores == null ? -1 : cores[0];
        int corpo  = cores == null ? -1 : cores[1];
        int aura   = cores == null ? -1 : cores[2];
        for (EnergiaCena energia : energias) {
            if (tick < energia.de || tick >= energia.ate) continue;
            if (vivas.size() >= MAX_ENERGIA) break;

            double teto = energia.b == null
                    ? (deFora ? MUNDO_RAIO_ORBE : MAX_RAIO_ORBE)
                    : (deFora ? MUNDO_RAIO_FEIXE : MAX_RAIO_FEIXE);
            double raio = lim(energia.raio.em(tick), 0.0, teto);
            if (raio < 0.01) continue;

            double alfa = Math.min(1.0, Math.min((tick - energia.de + 1.0) / 3.0, (energia.ate - tick) / 5.0));
            if (reduzido) alfa *= 0.8;

            vivas.add(new Quadro.Energia(
                    energia.a.em(tick, ctx),
                    energia.b == null ? null : energia.b.em(tick, ctx),
                    raio,
                    alfa,
                    energia.quente,
                    nucleo,
                    corpo,
                    aura,
                    cena
            ));
        }
        return vivas;
    }

    /**
     * A smooth rise over sobe ticks, then a quadratic fall over desce. With sobe 3 and desce 10, 8
     * ticks in gives a remainder of 0.5 and a value of 0.25; negative or late ages give 0.
     */
    private static double envelope(double passado, double sobe, double desce) {
        if (passado < 0.0 || passado >= sobe + desce) return 0.0;
        if (passado < sobe) return Curva.SUAVE.em(passado / sobe);
        double resto = 1.0 - (passado - sobe) / Math.max(0.001, desce);
        return resto * resto;
    }

    /**
     * A non-finite value maps to min, so NaN or infinite tracks fall back to the lower bound
     * instead of spreading.
     */
    static double lim(double valor, double min, double max) {
        return !Double.isFinite(valor) ? min : Math.max(min, Math.min(max, valor));
    }

    /** Um número entre 0 e 1 fixo por semente, posição e canal. */
    public static double acaso(long semente, int posicao, int canal) {
        long h = semente * 0x9E3779B97F4A7C15L + posicao * 0xC2B2AE3D27D4EB4FL + canal * 1609587929392839161L;
        h = (h ^ (h >>> 32)) * -2960836687051489901L;
        h = (h ^ (h >>> 32)) * -2960836687051489901L;
        return ((h ^ (h >>> 32)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Camera position and focus tracks keyed by name, a single fov track, and cut cues for the
     * shared timeline.
     */
    public record TrilhasSimples(
            Map<String, ChampionsUltimateTimeline.VectorTrack> vetores,
            Map<String, ChampionsUltimateTimeline.ScalarTrack> escalares,
            List<ChampionsUltimateTimeline.Cue> cortes
    ) {}

    /** Amostra a câmera da cena em trilhas simples. */
    public TrilhasSimples trilhasSimples(CenaDivina cena) {
        return trilhasSimples(new CorposDaCena(cena, tempo));
    }

    /**
     * Samples one key per whole tick from 0 through the duration with the reduced context and both
     * shot factors at 0. Fov is divided by 70. The key just before each shot start uses HOLD
     * easing, so fov jumps at the cut. A cue marks each shot after the first that starts inside
     * the duration.
     */
    public TrilhasSimples trilhasSimples(Corpos corpos) {
        if (planos.isEmpty()) throw new IllegalStateException("roteiro sem planos: " + tecnica);
        Contexto ctx = new Contexto(corpos, true);
        List<ChampionsUltimateTimeline.VectorKey> positions = new ArrayList<>();
        List<ChampionsUltimateTimeline.VectorKey> focuses = new ArrayList<>();
        List<ChampionsUltimateTimeline.Key> fovs = new ArrayList<>();
        List<ChampionsUltimateTimeline.Cue> cuts = new ArrayList<>();
        Set<Integer> cortes = new HashSet<>(inicios());
        for (int tick = 0; tick <= duracao; tick++) {
            int indice = indiceDoPlano(tick);
            Trecho trecho = planos.get(indice);
            Plano.Amostra quadro = trecho.plano.amostrar(
                    lim(tick, trecho.de, trecho.ate - 1.0e-4), trecho.de, trecho.ate, indice, ctx, 0.0, 0.0);
            Vec3 olho = quadro.olho().f_82480_ < CHAO
                    ? new Vec3(quadro.olho().f_82479_, CHAO, quadro.olho().f_82481_) : quadro.olho();
            positions.add(new ChampionsUltimateTimeline.VectorKey(tick, olho, ChampionsUltimateTimeline.Easing.LINEAR));
            focuses.add(new ChampionsUltimateTimeline.VectorKey(tick, quadro.alvo(), ChampionsUltimateTimeline.Easing.LINEAR));
            fovs.add(new ChampionsUltimateTimeline.Key(tick, quadro.fov() / 70.0,
                    cortes.contains(tick + 1) ? ChampionsUltimateTimeline.Easing.HOLD : ChampionsUltimateTimeline.Easing.LINEAR));
        }
        for (int i = 1; i < planos.size(); i++) {
            if (planos.get(i).de < duracao) {
                cuts.add(new ChampionsUltimateTimeline.Cue(planos.get(i).de, ChampionsUltimateTimeline.Kind.CAMERA_CUT, i));
            }
        }
        Map<String, ChampionsUltimateTimeline.VectorTrack> v = new LinkedHashMap<>();
        v.put("camera.position", new ChampionsUltimateTimeline.VectorTrack(positions.toArray(new ChampionsUltimateTimeline.VectorKey[0])));
        v.put("camera.focus", new ChampionsUltimateTimeline.VectorTrack(focuses.toArray(new ChampionsUltimateTimeline.VectorKey[0])));
        return new TrilhasSimples(v, Map.of("fov", new ChampionsUltimateTimeline.ScalarTrack(fovs.toArray(new ChampionsUltimateTimeline.Key[0]))), cuts);
    }
}
