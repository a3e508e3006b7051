package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhueta;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaDivina;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaFormas;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaPaleta;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaPaletas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.champions.divino.visual.aura.AuraPatamarPaleta;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.AuraRacaDef;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.patamar2.logica.AuraFraca;
import com.dragonminez.champions.divino.visual.patamar2.logica.PaletasII;
import com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * As auras da forma II no cliente: monta as paletas de cada raça e degrau a partir de {@code patamar2/aura},
 * a aura fraca da forma, quando declarada, e a aura do Deus Verdadeiro.
 */
public final class AuraII {
    private AuraII() {}

    /** A config da silhueta por raça e degrau. */
    private static final AuraSilhuetaFormas.Config[][] CONFIGS =
        new AuraSilhuetaFormas.Config[RacaDivina.values().length][4];

    /** A config do músculo por degrau (só Humano). */
    private static final AuraSilhuetaFormas.Config[] MUSCULO = new AuraSilhuetaFormas.Config[4];

    /** A config do Deus Verdadeiro, fora da matriz. */
    private static volatile AuraSilhuetaFormas.Config verdadeiro;

    /** A aura fraca da forma por raça, ou nulo quando a raça não a usa. */
    private static final AuraFraca[] DA_FORMA = new AuraFraca[RacaDivina.values().length];

    /** As auras fracas registradas, por id de paleta do degrau. */
    private static volatile Map<String, Fraca> fracas = Map.of();

    /** As forças com que as paletas foram montadas; {@link #mudou} compara com elas. */
    private static volatile float[] forcasFeitas = RecorteDef.Visual.LIGADO.auraBlue();

    /** Uma aura fraca registrada: a definição, a raça e a força do degrau. */
    private record Fraca(AuraFraca def, RacaDivina raca, float forca) {}

    /** Remonta as paletas e configs de todas as raças e põe em {@code defsPorId} as definições registradas. */
    public static void recarregar(Map<String, AuraRacaDef> defsPorId) {
        // Weak auras are collected here and published only after every race, so readers never see
        // a half-filled map.
        Map<String, Fraca> novas = new HashMap<>();
        // Only degrees 0 to 2 index this, so auraBlue() must hold at least three strengths.
        float[] forcas = RecorteII.visual().auraBlue();
        for (RacaDivina raca : RacaDivina.values()) {
            // Each race's slots are cleared first, so a race that fails or drops its weak aura
            // keeps no stale entry.
            DA_FORMA[raca.ordinal()] = null;
            Arrays.fill(CONFIGS[raca.ordinal()], null);
            try {
                JsonObject obj = VisualRecursos.secao(raca.id, "patamar2/aura");
                Montada montada = montar(raca, obj);
                AuraFraca fraca = AuraFraca.ler(obj);
                AuraSilhuetaPaleta de = fraca == null ? null : AuraSilhuetaPaletas.resolver(fraca.de(), null);
                // The weak aura counts as the form's only when its source resolves to a divine
                // palette with exactly the requested id.
                boolean daForma = de != null && de.ehDivina() && de.id.equals(fraca.de());
                if (daForma) {
                    DA_FORMA[raca.ordinal()] = fraca;
                }
                for (int degrau = 0; degrau < 4; degrau++) {
                    String id = PaletasII.id(raca.id, degrau);
                    String motor = montada.defs()[degrau].formatoEfetivo().motor;
                    // Degree 3 always takes the built lapidada data, even for a race that uses the
                    // form's aura.
                    if (daForma && degrau < 3) {
                        // Os três primeiros degraus usam a paleta da forma, enfraquecida pela força do degrau.
                        AuraSilhuetaPaletas.registrar(AuraSilhuetaPaleta.divina(id,
                            fraca.paleta(de.divina, forcas[degrau]), de.formato));
                        // At full strength there is nothing to weaken, so no Fraca is kept and
                        // quadro leaves that degree alone.
                        if (forcas[degrau] < 1.0F) {
                            novas.put(id, new Fraca(fraca, raca, forcas[degrau]));
                        }
                    } else {
                        AuraSilhuetaPaletas.registrar(AuraSilhuetaPaleta.divina(id, montada.dados()[degrau], motor));
                        // Definitions are listed only for degrees built from montada.
                        defsPorId.put(id, montada.defs()[degrau]);
                        // Every degree built from montada keeps its config, for races with a weak
                        // aura too.
                        CONFIGS[raca.ordinal()][degrau] = new AuraSilhuetaFormas.Config(id, null, 1.0F, 0.35F,
                            true, true, true, true, true, true, 0.0F, motor);
                        if (raca == RacaDivina.HUMANO) {
                            // The muscle config differs from the normal one only in
                            // intensidadeParado, 1.0 against 0.35.
                            MUSCULO[degrau] = new AuraSilhuetaFormas.Config(id, null, 1.0F, 1.0F,
                                true, true, true, true, true, true, 0.0F, motor);
                        }
                    }
                }
                // Degrees 1 and 2 hold the same objects as 0 and 3, so logging these two covers
                // every problem once.
                for (AuraRacaDef def : new AuraRacaDef[] {montada.defs()[0], montada.defs()[3]}) {
                    for (String problema : def.problemas()) {
                        LogUtil.error(Env.CLIENT, "Aura da forma II ({}): {}", raca.id, problema);
                    }
                }
            } catch (RuntimeException e) {
                LogUtil.error(Env.CLIENT,
                    "Aura da forma II ({}): a defini\u00e7\u00e3o n\u00e3o montou ({}); fica a aura da forma",
                    raca.id, e.toString());
                // Palettes already registered for earlier degrees stay; only this race's configs
                // are emptied.
                Arrays.fill(CONFIGS[raca.ordinal()], null);
                if (raca == RacaDivina.HUMANO) {
                    Arrays.fill(MUSCULO, null);
                }
            }
        }
        fracas = Map.copyOf(novas);
        // mudou compares against this exact array.
        forcasFeitas = forcas;
        try {
            verdadeiro = verdadeiro(VerdadeiroII.arquivo());
        } catch (RuntimeException e) {
            // A null config makes verdadeiro(StatsData) return null.
            verdadeiro = null;
            LogUtil.error(Env.CLIENT, "Aura do Super Saiyajin Deus Verdadeiro: n\u00e3o montou ({}); fica a de hoje",
                e.toString());
        }
    }

    /** Os quatro degraus montados: as definições e os dados da paleta, na mesma ordem. */
    public record Montada(AuraRacaDef[] defs, AuraSilhuetaDivina[] dados) {}

    /** Se as forças atuais diferem das usadas na última montagem. */
    public static boolean mudou() {
        float[] tinta = RecorteII.visual().auraBlue();
        // The same reference means nothing changed; otherwise the contents are compared.
        return tinta != forcasFeitas && !Arrays.equals(tinta, forcasFeitas);
    }

    /** Lê a definição crua e a lapidada da raça e monta os quatro degraus sobre a divina da base. */
    public static Montada montar(RacaDivina raca, JsonObject obj) {
        int divinaPadrao = Cor.hex(raca.corAura, 16743476);
        AuraRacaDef crua = AuraRacaDef.ler(raca.id, obj, divinaPadrao, "");
        AuraRacaDef lapida = AuraRacaDef.ler(raca.id, obj, divinaPadrao, "lapidada");
        AuraSilhuetaPaleta resolvida = AuraSilhuetaPaletas.resolver(crua.base, null);
        // A base that does not resolve, or is not divine, falls back to DEUS_DADOS.
        AuraSilhuetaDivina divina = resolvida != null && resolvida.ehDivina()
            ? resolvida.divina : AuraSilhuetaPaletas.DEUS_DADOS;
        return montar(crua, lapida, divina);
    }

    /** Monta os degraus da crua à lapidada; os do meio misturam as duas. */
    public static Montada montar(AuraRacaDef crua, AuraRacaDef lapida, AuraSilhuetaDivina divina) {
        AuraSilhuetaDivina casa = AuraPatamarPaleta.montar(crua, divina);
        AuraSilhuetaDivina transmutada = AuraPatamarPaleta.montar(lapida, divina);

        AuraRacaDef[] defs = new AuraRacaDef[4];
        AuraSilhuetaDivina[] dados = new AuraSilhuetaDivina[4];
        int ultimo = 3;
        for (int k = 0; k <= ultimo; k++) {
            // With ultimo at 3, k*2 < 3 holds only for k 0 and 1, so defs are crua, crua, lapida,
            // lapida.
            defs[k] = k * 2 < ultimo ? crua : lapida;
            // Degrees 1 and 2 mix from casa toward transmutada at 1/3 and 2/3.
            dados[k] = k == 0 ? casa
                : k == ultimo ? transmutada
                : AuraSilhuetaDivina.mistura(casa, transmutada, (float) k / ultimo);
        }
        return new Montada(defs, dados);
    }

    /** Registra a paleta do Deus Verdadeiro e devolve a config dele. */
    private static AuraSilhuetaFormas.Config verdadeiro(JsonObject obj) {
        AuraSilhuetaPaleta de = AuraSilhuetaPaletas.resolver(VisualArquivos.texto(obj, "base", "deus"), null);
        // Falls back to DEUS_RESERVA when the base does not resolve to a divine palette.
        if (de == null || !de.ehDivina()) {
            de = AuraSilhuetaPaletas.DEUS_RESERVA;
        }
        AuraSilhuetaPaletas.registrar(AuraSilhuetaPaleta.divina("divino_saiyan_verdadeiro",
            AuraPatamarPaleta.doPaletasJson(VisualArquivos.obj(obj, "aura"), de.divina), de.formato));
        JsonObject intensidade = VisualArquivos.obj(obj, "intensidade");
        // Intensities default to 0.72 when lit and 0.32 when idle, bounded within 0.2 to 1.0 and
        // 0.0 to 1.0.
        return new AuraSilhuetaFormas.Config("divino_saiyan_verdadeiro", null,
            (float) VisualArquivos.num(intensidade, "ligada", 0.72, 0.2, 1.0),
            (float) VisualArquivos.num(intensidade, "parado", 0.32, 0.0, 1.0),
            true, true, true, true, true, true, 0.0F, de.formato);
    }

    /** A silhueta da forma que o jogador está sustentando agora, ou {@code null} (sem forma, ou aura desligada). */
    @Nullable
    public static AuraSilhuetaFormas.Config configDe(StatsData data, FormaII forma) {
        if (forma == null || !RecorteII.visual().auras()) return null;
        Player jogador = data.getPlayer();
        // Without a player the degree is 0. It indexes four-slot arrays, so it must stay within 0
        // to 3.
        int degrau = jogador == null ? 0 : JogadorII.degrau(jogador.m_19879_(), forma.raca);
        // O músculo só vale para o Humano e quando está acima de 0.02.
        if (forma.raca == RacaDivina.HUMANO && MUSCULO[degrau] != null && NosIICliente.musculo(jogador) > 0.02F) {
            return MUSCULO[degrau];
        }
        // Below degree 3 a race with a weak aura never falls back to CONFIGS. A null from daForma
        // means no silhouette.
        if (DA_FORMA[forma.raca.ordinal()] != null && degrau < 3) {
            return daForma(jogador, forma.raca, degrau);
        }
        return CONFIGS[forma.raca.ordinal()][degrau];
    }

    /** Por degrau: a última config da forma vista e a cópia dela com o id do degrau. */
    private static final AuraSilhuetaFormas.Config[] DE_HOJE = new AuraSilhuetaFormas.Config[4];
    private static final AuraSilhuetaFormas.Config[] MAIS_FRACA = new AuraSilhuetaFormas.Config[4];

    /** Verdadeiro enquanto {@link AuraSilhuetaFormas#daForma} é consultada por aqui. */
    private static boolean perguntando;

    public static boolean perguntando() {
        return perguntando;
    }

    /** A config da forma do jogador com o id do degrau, quando a paleta dela é a da aura fraca; senão nulo. */
    @Nullable
    private static AuraSilhuetaFormas.Config daForma(@Nullable Player jogador, RacaDivina raca, int degrau) {
        AuraFraca fraca = jogador == null ? null : DA_FORMA[raca.ordinal()];
        if (fraca == null) {
            return null;
        }
        // The flag is up only while AuraSilhuetaFormas.daForma runs, and finally lowers it even if
        // that call throws.
        perguntando = true;
        AuraSilhuetaFormas.Config casa;
        try {
            casa = AuraSilhuetaFormas.daForma(jogador);
        } finally {
            perguntando = false;
        }
        // A form config is reused only when it is painted with the weak aura's source palette.
        if (casa == null || !fraca.de().equals(casa.paleta())) {
            return null;
        }
        // Identity check: the copy is rebuilt only when the form hands out a different config
        // object. The copy keeps every field but the id.
        if (DE_HOJE[degrau] != casa) {
            DE_HOJE[degrau] = casa;
            MAIS_FRACA[degrau] = new AuraSilhuetaFormas.Config(
                PaletasII.id(raca.id, degrau), casa.cor(),
                casa.intensidade(), casa.intensidadeParado(),
                casa.sempre(), casa.substitui(), casa.contorno(), casa.aro(), casa.calor(), casa.faiscas(),
                casa.brilhoCorpo(), casa.formato(), casa.ajustes());
        }
        return MAIS_FRACA[degrau];
    }

    // ═══ A aura vista numa entidade ═══

    /** A opacidade e o sinal suavizados de uma entidade, com o instante em que foi vista. */
    private static final class Peso {
        /**
         * A new weight starts fully opaque.
         */
        float opaca = 1.0F;
        float sinal;
        long visto;
    }

    private static final Int2ObjectOpenHashMap<Peso> PESOS = new Int2ObjectOpenHashMap<>();
    /**
     * After 1.5 s without being drawn, an entity counts as entering again.
     */
    private static final long VISTO_MS = 1500L;

    /**
     * Ajusta o estado e o quadro da aura de uma entidade à aura fraca da paleta. Sem aura fraca, só leva a
     * opacidade guardada da entidade de volta a 1. Devolve o quadro preenchido, ou nulo quando não há aura fraca.
     */
    @Nullable
    public static AuraPatamar.Quadro quadro(AuraSilhuetaPaleta paleta, AuraSilhueta.Estado estado,
                                           @Nullable Entity entity,
                                           boolean forte, AuraPatamar.Quadro quadro) {
        Fraca fraca = fracas.get(paleta.id);
        // With no weak aura and no stored weights there is nothing to fade.
        if (fraca == null && PESOS.isEmpty()) {
            return null;
        }
        long agora = VisualJogador.agora();
        Peso peso = entity == null ? null : PESOS.get(entity.m_19879_());
        // Sem peso, ou visto há mais de VISTO_MS, conta como entrada.
        boolean entrada = peso == null || agora - peso.visto > VISTO_MS;
        if (fraca == null) {
            if (peso == null) {
                return null;
            }
            // Eases the stored opacity back toward 1 with a 0.30 s constant. The weight is dropped
            // on entry, when strong, once above 0.995, or off a divine palette.
            if (!entrada && !forte && !(peso.opaca > 0.995F) && paleta.ehDivina()) {
                peso.opaca += (1.0F - peso.opaca) * anda(agora - peso.visto, 0.30F);
                peso.visto = agora;
                estado.opacidade *= peso.opaca;
                return null;
            }
            // entity is non-null here, since a null entity has no weight and already returned.
            PESOS.remove(entity.m_19879_());
            return null;
        }
        // Os valores do jogador só entram de perto e com a aura reagindo.
        int[] intelecto = null;
        if (entity instanceof Player && DivinoClienteOpcoes.auraReagePassiva()) {
            double distancia = VisualDivino.config().estadoNaAuraDistancia;
            // Both sides are squared distances.
            if (VisualJogador.distancia2(entity) <= distancia * distancia) {
                intelecto = JogadorII.valores(entity.m_19879_(), fraca.raca);
            }
        }
        float sinal = fraca.def.sinal(intelecto, fraca.forca);
        // The signal is added to the degree's strength before deriving opacity, brightness and
        // height.
        float opacidade = AuraFraca.sobra(fraca.def.opacidade(), fraca.forca + sinal);
        if (entity != null) {
            if (peso == null) {
                // Past 96 entries all weights are dropped before the new one is added.
                if (PESOS.size() > 96) PESOS.clear();
                PESOS.put(entity.m_19879_(), peso = new Peso());
            }
            // Between frames, opacity eases with a 0.30 s constant and the signal with 0.50 s. On
            // entry or when strong, both jump to the target.
            if (!entrada && !forte) {
                peso.opaca += (opacidade - peso.opaca) * anda(agora - peso.visto, 0.30F);
                peso.sinal += (sinal - peso.sinal) * anda(agora - peso.visto, 0.50F);
            } else {
                // An entry made after the state's time passes 1 starts fully opaque and eases down
                // from there.
                peso.opaca = entrada && !forte && estado.tempo > 1.0F ? 1.0F : opacidade;
                peso.sinal = sinal;
            }
            peso.visto = agora;
            opacidade = peso.opaca;
            sinal = peso.sinal;
        }
        estado.opacidade *= opacidade;
        // The frame object is reused, so every field is set on each call.
        quadro.def = null;
        quadro.desce = false;
        quadro.raioChao = 0.0F;
        quadro.alturaRelativa = 0.0F;
        quadro.cresce = 0.0F;
        quadro.cresceBrasas = 1.0F;
        quadro.cresceLargura = 1.0F;
        // Kept at 0.01 or above so the brightness ratio never divides by zero.
        float aCasa = Math.max(0.01F, AuraFraca.sobra(fraca.def.brilho(), fraca.forca));
        float aPedida = AuraFraca.sobra(fraca.def.brilho(), fraca.forca + sinal);
        // Ratios against the degree's own strength, so a zero signal gives 1 for both height and
        // brightness.
        quadro.cresceAltura = AuraFraca.sobra(fraca.def.altura(), fraca.forca + sinal)
            / AuraFraca.sobra(fraca.def.altura(), fraca.forca);
        quadro.cresceBrilho = aPedida / aCasa;
        quadro.soCresce = true;
        return quadro;
    }

    /** O fator de aproximação para o intervalo dado; de 250 ms para cima alcança o alvo. */
    private static float anda(long dtMs, float vista05s) {
        // Exponential approach: 100 ms at 0.30 gives 1 - e^(-0.333), about 0.28. From 250 ms it
        // returns 1, and a negative interval gives 0.
        return dtMs >= 250L ? 1.0F : 1.0F - (float) Math.exp(-Math.max(0L, dtMs) / 1000.0F / vista05s);
    }

    /** A config do Deus Verdadeiro quando a aura reage e o jogador está calmo; senão nulo. */
    @Nullable
    public static AuraSilhuetaFormas.Config verdadeiro(StatsData data) {
        // The volatile field is read once, so the check and the return use the same config.
        AuraSilhuetaFormas.Config verdadeiro = AuraII.verdadeiro;
        if (verdadeiro == null || !DivinoClienteOpcoes.auraReagePassiva()) {
            return null;
        }
        Player jogador = data.getPlayer();
        return jogador != null && VerdadeiroII.calmo(jogador.m_19879_()) ? verdadeiro : null;
    }
}
