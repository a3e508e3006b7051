package com.dragonminez.champions.divino.visual.aura;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhueta;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaDivina;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaFormas;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaPaleta;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaPaletas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.AuraFormato;
import com.dragonminez.champions.divino.visual.logica.AuraRacaDef;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.AuraII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.VerdadeiroII;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O cliente da aura de patamar na silhueta. Cada ra&ccedil;a vem de uma definição ({@link AuraRacaDef})
 * e a silhueta a usa como dado de render: ou como paleta própria com a sua configuração, ou, quando a
 * definição segue a base de hoje, sobre a paleta divina herdada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuraPatamar {

    private AuraPatamar() { }

    /** As definições em vigor, indexadas pelo id da paleta. */
    private static volatile Map<String, AuraRacaDef> porPaleta = Map.of();

    /**
     * A configuração de silhueta de cada ra&ccedil;a. Índice = {@code RacaDivina.ordinal()}; {@code null}
     * quando a ra&ccedil;a segue a base de hoje ou a definição não montou.
     */
    private static final AuraSilhuetaFormas.Config[] CONFIGS = new AuraSilhuetaFormas.Config[RacaDivina.values().length];

    /** A versão dos recursos com que a montagem foi feita. */
    private static volatile int versaoFeita = -1;

    /** A configuração visual em vigor quando montou; trocá-la reconstrói. */
    private static volatile VisualConfig configFeita;

    /** A definição de cada ra&ccedil;a que segue a base de hoje ({@code null} nas demais). */
    private static final AuraRacaDef[] HOJE = new AuraRacaDef[RacaDivina.values().length];

    /** Se alguma ra&ccedil;a segue a base de hoje. */
    private static volatile boolean temHoje;

    /** O que se desenha de um ator neste quadro: a definição, os uniformes e as medidas da carga. */
    public static final class Quadro {
        /** A definição que governa o quadro. */
        public AuraRacaDef def;

        /** Os valores de cada uniforme de {@link AuraRacaDef#UNIFORMES}. */
        public final float[][] uniformes = new float[AuraRacaDef.UNIFORMES.length][4];

        /** Se a fumaça desce. */
        public boolean desce;

        /** A altura da energia relativa à da forma. */
        public float alturaRelativa = 1f;

        /** O raio do chão (a poça da fumaça). */
        public float raioChao;

        /** Os multiplicadores da carga (ver {@link AuraRacaDef#multiplicadores}). */
        public float cresceAltura = 1f, cresceLargura = 1f, cresceBrilho = 1f, cresceBrasas = 1f;

        /** A intensidade alisada da carga. */
        public float cresce;

        /** Se o quadro só leva a carga, sem os uniformes da definição. */
        public boolean soCresce;

        /** Passa os uniformes deste quadro ao shader, sem alocar. */
        public void aplicar(ShaderInstance shader) {
            for (int i = 0; i < uniformes.length; i++) {
                float[] v = uniformes[i];
                shader.m_173356_(AuraRacaDef.UNIFORMES[i]).m_5805_(v[0], v[1], v[2], v[3]);
            }
        }
    }

    private static final Quadro QUADRO = new Quadro();

    /** O estado alisado por ator; {@code visto} avança a cada vez que o ator é desenhado. */
    private static final class Suave {
        float nivel = 1f, ganho = 1f, fio = 1f, cresce;
        AuraRacaDef def;
        /** O pico segurado da carga. */
        final AuraRacaDef.Pico pico = new AuraRacaDef.Pico();
        long visto;
    }
    private static final Int2ObjectOpenHashMap<Suave> SUAVES = new Int2ObjectOpenHashMap<>();
    private static final float[] ALVOS = new float[4];
    private static final float[] MULT = new float[4];

    /** Até quanto tempo desde o último desenho o pico ainda se segura. */
    static final long PICO_VISTO_MS = 2000L;

    /** A carga passiva de um ator e a definição que a desenha. Um objeto só, reusado. */
    public static final class Passiva { public float k; public AuraRacaDef def; }
    private static final Passiva PASSIVA = new Passiva();

    @SubscribeEvent
    public static void aoRegistrarRecarga(RegisterClientReloadListenersEvent event) {
        // Rebuilds all definitions whenever client resources reload.
        VisualRecursos.aoRecarregar(AuraPatamar::recarregar);
    }

    /** Lê a definição de cada ra&ccedil;a e registra a paleta e a configuração correspondentes. */
    public static synchronized void recarregar() {
        // The map is filled locally and published whole at the end, so defDe never sees a
        // half-filled map. CONFIGS and HOJE are written in place during the loop.
        Map<String, AuraRacaDef> porPaleta = new HashMap<>();
        boolean acesa = false;
        VisualConfig config = VisualDivino.config();

        for (RacaDivina raca : RacaDivina.values()) {
            // HOJE is cleared before the try, so a race whose definition fails or no longer
            // follows today's base keeps no stale entry.
            HOJE[raca.ordinal()] = null;
            try {
                // Com o gancho "auraExtra" ligado, a variante declarada vai para a definição
                String variante = config.gancho("auraExtra", raca.id)
                        ? config.texto(raca.id, "auraVariante") : "";
                AuraRacaDef def = AuraRacaDef.ler(raca.id, VisualRecursos.secao(raca.id, "aura"),
                        Cor.hex(raca.corAura, 0xFF7C34), variante);

                AuraSilhuetaPaleta reserva = AuraSilhuetaPaletas.resolver(def.base, null);
                if (def.baseDeHoje) {
                    // Reusa a paleta divina da base (ou a de reserva) sob o id desta definição
                    AuraSilhuetaPaleta base = reserva != null && reserva.ehDivina() ? reserva
                            : AuraSilhuetaPaletas.DEUS_RESERVA;
                    AuraSilhuetaPaletas.registrar(AuraSilhuetaPaleta.divina(def.paletaId(), base.divina, base.formato));
                    porPaleta.put(def.paletaId(), def);
                    // Races on today's base get no silhouette config here. configDe returns null
                    // for them, and quadro finds them through HOJE.
                    CONFIGS[raca.ordinal()] = null;
                    HOJE[raca.ordinal()] = def;
                    acesa = true;
                    for (String problema : def.problemas()) {
                        LogUtil.error(Env.CLIENT, "Aura divina ({}): {}", raca.id, problema);
                    }
                    continue;
                }

                AuraSilhuetaDivina aura = AuraPatamarPaleta.montar(def, reserva != null && reserva.ehDivina()
                        ? reserva.divina : AuraSilhuetaPaletas.DEUS_DADOS);
                AuraFormato formato = def.formatoEfetivo();
                AuraSilhuetaPaletas.registrar(AuraSilhuetaPaleta.divina(def.paletaId(), aura, formato.motor));
                porPaleta.put(def.paletaId(), def);
                CONFIGS[raca.ordinal()] = new AuraSilhuetaFormas.Config(def.paletaId(), null,
                        1f, 0.35f, true, true, true, true, true, true, 0f, formato.motor);
                for (String problema : def.problemas()) {
                    LogUtil.error(Env.CLIENT, "Aura divina ({}): {}", raca.id, problema);
                }
            } catch (RuntimeException erro) {
                // Uma definição que falha deixa a ra&ccedil;a com a aura da forma
                LogUtil.error(Env.CLIENT,
                        "Aura divina ({}): a definição não montou ({}); a raça fica com a aura da forma",
                        raca.id, erro.toString());
                // A failed race is left out of porPaleta and CONFIGS, so the form's own aura is
                // drawn.
                CONFIGS[raca.ordinal()] = null;
            }
        }
        AuraII.recarregar(porPaleta);
        AuraPatamar.porPaleta = Map.copyOf(porPaleta);
        temHoje = acesa;
        // These are set last. garantir compares against them to decide on a rebuild.
        versaoFeita = VisualRecursos.versao();
        configFeita = config;
    }

    /** Remonta quando os recursos, a configuração visual ou o patamar 2 mudaram. */
    private static void garantir() {
        // The config is compared by identity. VisualDivino.config() keeps the same instance while
        // DivinoConfig is unchanged.
        if (versaoFeita != VisualRecursos.versao() || configFeita != VisualDivino.config() || AuraII.mudou()) recarregar();
    }

    /**
     * A configuração de silhueta para o jogador; {@code null} quando a parte está desligada, não há
     * ra&ccedil;a nem forma do patamar 2, ou a forma ativa desligou a aura da silhueta.
     */
    @Nullable
    public static AuraSilhuetaFormas.Config configDe(@Nullable StatsData data) {
        if (!VisualDivino.ligado(VisualConfig.Parte.AURA) || AuraII.perguntando()) return null;
        RacaDivina raca = VisualJogador.racaDe(data, VisualConfig.Parte.AURA);
        FormaII fii = raca == null ? JogadorII.formaDe(data, VisualConfig.Parte.AURA) : null;
        if (raca == null && fii == null) return null;
        // A forma pediu que sua silhueta não use aura
        FormConfig.FormData formaAtiva = data.getCharacter().getActiveFormData();
        if (formaAtiva != null
                && Boolean.FALSE.equals(formaAtiva.getSilhouetteAura().getEnabled())) return null;

        // The rebuild runs only after the cheap checks say an aura will be asked for.
        garantir();
        if (fii != null) return AuraII.configDe(data, fii);
        // For Saiyajin, a conditional config from AuraII takes precedence. Otherwise the race's
        // own entry is used.
        if (raca == RacaDivina.SAIYAJIN) {
            AuraSilhuetaFormas.Config deusCondicional = AuraII.verdadeiro(data);
            if (deusCondicional != null) return deusCondicional;
        }
        // This is null for races on today's base and for races whose definition failed.
        return CONFIGS[raca.ordinal()];
    }

    /** A definição de aura dessa paleta, ou {@code null}. */
    @Nullable
    public static AuraRacaDef defDe(@Nullable String paletaId) {
        return paletaId == null ? null : porPaleta.get(paletaId);
    }

    /**
     * O quadro de quem se desenha sob essa paleta, com os alvos da definição alisados por ator
     * ({@code instantaneo} desliga o alisamento). {@code null} quando não há aura de patamar a desenhar.
     * O quadro devolvido é reusado a cada chamada.
     */
    @Nullable
    public static Quadro quadro(@Nullable AuraSilhuetaPaleta paleta, AuraSilhueta.Estado estado,
                                @Nullable Entity ator, boolean instantaneo) {
        if (paleta == null) return null;
        // This rebuilds here only after a first reload and only when the visual config changed. A
        // new resource version waits for configDe.
        if (configFeita != null && configFeita != VisualDivino.config() && VisualDivino.ligado(VisualConfig.Parte.AURA)) {
            garantir();
        }

        AuraRacaDef def = porPaleta.get(paleta.id);
        if (def == null) {
            // A palette without a definition here is first offered to AuraII, which fills the same
            // shared QUADRO.
            Quadro devedor = AuraII.quadro(paleta, estado, ator, instantaneo, QUADRO);
            if (devedor != null) return devedor;
        }
        if (def == null && "divino_saiyan_verdadeiro".equals(paleta.id)) {
            return null;
        }

        if (def == null) {
            // Base de hoje: a definição vem da ra&ccedil;a visível do jogador
            if (!temHoje || !( ator instanceof Player jogador)) return null;
            if (!VisualDivino.ligado(VisualConfig.Parte.AURA)) return null;
            RacaDivina raca = VisualJogador.racaDe(jogador, VisualConfig.Parte.AURA);
            def = raca != null ? HOJE[raca.ordinal()] : null;
            if (def == null) return null;
            if (raca == RacaDivina.SAIYAJIN && DivinoClienteOpcoes.auraReagePassiva() && VerdadeiroII.calmo(ator)) return null;
        } else if (!VisualDivino.ligado(VisualConfig.Parte.AURA)) {
            return null;
        }
        if (def.baseDeHoje && !def.temEstado(false)) return null;

        AuraFormato formato = def.formatoEfetivo();

        boolean musica = VisualDivino.config().gancho("auraExtra", def.raca);
        boolean passiva = DivinoClienteOpcoes.auraReagePassiva();
        int[] viaPacote = null;
        // O estado sincronizado só é lido quando a definição o pede e o ator está ao alcance
        if (passiva && ator != null && def.temEstado(musica)) {
            double almaComEstado = VisualDivino.config().estadoNaAuraDistancia;
            // Squared distances are compared to avoid a square root. A range of 32 compares
            // against 1024.
            if (VisualJogador.distancia2(ator) <= almaComEstado * almaComEstado) {
                if (def.patamar == 2) {
                    viaPacote = JogadorII.valores(ator.m_19879_(), RacaDivina.porId(def.raca));
                } else {
                    PacoteVisivel pacote = VisualJogador.estado(ator.m_19879_());
                    if (pacote != null) viaPacote = pacote.valores();
                }
            }
        }
        // The four targets are written into the shared ALVOS: level, gain, thread and charge, in
        // that order.
        float[] alvosVivos = def.alvos(viaPacote, passiva, musica, ALVOS);
        float nivel = alvosVivos[0], ganho = alvosVivos[1], fio = alvosVivos[2],
              cresce = alvosVivos[3], suaveNivel = nivel, suaveGanho = ganho, suaveFio = fio,
              suaveCresce = cresce;

        if (ator != null) {
            Suave suave = SUAVES.get(ator.m_19879_());
            long agora = VisualJogador.agora();
            if (suave == null) {
                // The map is capped at about 96 actors. Clearing it drops every actor's smoothing
                // and held peak, so all actors restart at their raw targets.
                if (SUAVES.size() > 96) SUAVES.clear();
                suave = new Suave();
                // A new actor starts at its targets with no fade-in.
                suave.nivel = nivel; suave.ganho = ganho; suave.fio = fio; suave.cresce = cresce;
                suave.pico.segura(def, viaPacote, agora);
                SUAVES.put(ator.m_19879_(), suave);
            } else {
                // The held peak replaces the live targets only if the actor was drawn within the
                // last 2000 ms. After a longer gap the peak is kept but not applied.
                if (suave.pico.segura(def, viaPacote, agora) && agora - suave.visto < PICO_VISTO_MS)
                    AuraRacaDef.seguraNoPico(alvosVivos, suave.nivel, suave.ganho, suave.fio, suave.cresce);
                nivel = alvosVivos[0]; ganho = alvosVivos[1]; fio = alvosVivos[2]; cresce = alvosVivos[3];
                // Um intervalo longo sem desenho leva direto ao alvo
                float passo = Math.min(0.250f, Math.max(0f, (agora - suave.visto) / 1000f));
                float fatorNivel = passo >= 0.250f ? 1f : 1f - (float) Math.exp(-passo / 0.30f);
                float fatorCresce = passo >= 0.250f ? 1f : 1f - (float) Math.exp(-passo / def.cresceTempo);
                if (instantaneo) { fatorNivel = 1f; fatorCresce = 1f; }
                suave.nivel += (nivel - suave.nivel) * fatorNivel;
                suave.ganho += (ganho - suave.ganho) * fatorNivel;
                suave.fio += (fio - suave.fio) * fatorNivel;
                suave.cresce += (cresce - suave.cresce) * fatorCresce;
                // Tiny charge is snapped to zero so passiva() stops returning it.
                if (suave.cresce < 0.0005f) suave.cresce = 0f;
            }
            suave.visto = agora;
            suave.def = def;
            suaveNivel = suave.nivel; suaveGanho = suave.ganho; suaveFio = suave.fio; suaveCresce = suave.cresce;
        }

        // QUADRO is shared and returned to every caller, so each field is rewritten on every path.
        // In the soCresce case the uniforms are not rewritten and still hold earlier values.
        Quadro q = QUADRO;
        def.multiplicadores(suaveCresce, MULT);
        q.cresceAltura = MULT[0];
        q.cresceLargura = MULT[1];
        q.cresceBrilho = MULT[2];
        q.cresceBrasas = MULT[3];
        q.cresce = suaveCresce;
        q.soCresce = false;
        if (def.baseDeHoje) {
            if (AuraRacaDef.programaDeHoje(suaveNivel, suaveGanho)) {
                // Só a carga: sem ela não há o que desenhar
                float cresceHoje = suaveCresce;
                // With no charge on today's program, nothing is drawn.
                if (cresceHoje <= 0f) return null;
                q.def = def;
                q.desce = false;
                q.raioChao = 0f;
                q.alturaRelativa = 0f;
                q.soCresce = true;
            } else {
                q.def = def;
                q.desce = false;
                q.raioChao = 0f;
                def.uniformes(suaveNivel, suaveGanho, instantaneo, q.uniformes);
                q.alturaRelativa = 0f;
            }
        } else {
            q.def = def;
            q.desce = false;
            q.raioChao = 0f;
            // Intensity 1..1.35 maps to 0..1. For example, 1.175 gives 0.5.
            float pisa = Math.max(0f, Math.min(1f, (estado.intensidade - 1f) / 0.35f));
            if (formato == AuraFormato.FUMACA) {
                q.desce = estado.rastro < 0.25f && pisa < 0.5f;
                // Atenua o ganho perto dos limiares da descida
                suaveGanho *= Math.min(sat(Math.abs(estado.rastro - 0.25f) / 0.10f),
                        sat(Math.abs(pisa - 0.5f) / 0.25f));
                // The puddle radius is raioPoca × 1.5 at step 0 and × 1.95 at step 1.
                q.raioChao = def.raioPoca * 1.5f * (1f + 0.30f * pisa);
            }
            def.uniformes(suaveNivel, suaveGanho, instantaneo, musica, suaveFio, q.uniformes);
            // The height is never below the form's own.
            q.alturaRelativa = Math.max(1f, def.alturaCarga);
        }
        return q;
    }

    private static float sat(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * A carga passiva alisada do ator e a definição que a desenha, ou {@code null} se não há carga ou
     * o ator não foi desenhado nos últimos 250 ms. O objeto é reusado: leia logo o {@code k}.
     */
    @Nullable
    public static Passiva passiva(int donaId) {
        if (SUAVES.isEmpty()) return null;
        Suave suave = SUAVES.get(donaId);
        if (suave == null || suave.def == null || suave.cresce <= 0f) return null;
        // Only an actor drawn within the last 250 ms counts.
        if (VisualJogador.agora() - suave.visto > 250L) return null;
        // The single Passiva is overwritten by the next call.
        PASSIVA.k = suave.cresce;
        PASSIVA.def = suave.def;
        return PASSIVA;
    }
}
