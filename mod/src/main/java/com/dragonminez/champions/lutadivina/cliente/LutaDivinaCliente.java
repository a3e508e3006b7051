package com.dragonminez.champions.lutadivina.cliente;

import com.dragonminez.champions.armas.cliente.ArmasCliente;
import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.armas.cliente.ArmasPrevisao;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.fight.EmLutaRegras;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.EmLuta;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.champions.lutadivina.LutaDivinaEstado;
import com.dragonminez.champions.lutadivina.cliente.fx.LutaDivinaFx;
import com.dragonminez.champions.lutadivina.patamar2.AlcanceII;
import com.dragonminez.champions.lutadivina.patamar2.GolpesII;
import com.dragonminez.champions.lutadivina.patamar2.LutaDivinaII;
import com.dragonminez.champions.lutadivina.patamar2.NosLutaII;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.common.config.LutaDivinaConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Lado cliente da guarda da luta divina. Registra os arquivos de clipes no FightAnimator
 * e expõe o estilo de luta efetivo de cada lutador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LutaDivinaCliente {
    private LutaDivinaCliente() {
    }

    public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/luta_divina.animation.json");
    public static final ResourceLocation ARQUIVO_F3 = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/luta_divina_f3.animation.json");
    /** Clipes da árvore dupla, em namespace próprio ("combat.ld2_"). */
    public static final ResourceLocation ARQUIVO_II = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/luta_divina_ii.animation.json");

    /** Camada usada pelos slots de estado e de saída no animator. */
    public static final int CAMADA = 4;
    /** Ticks de fade-out do slot de saída. */
    public static final int SAIDA = 4;
    /** Mistura de entrada na guarda/porte, em ms. */
    public static final double ENTRADA_MS = 200.0;
    /** Mistura curta na troca entre guarda e porte, em ms. */
    public static final double PORTE_MS = 150.0;
    /** Limiares de velocidade (blocos/segundo) com histerese. */
    static final double ANDA_LIGA = 1.2;
    static final double ANDA_DESLIGA = 0.6;
    static final double CORRE = 5.2;
    /** Ticks que um clipe pendente espera para entrar. */
    static final int ESPERA_ESTADO = 20;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent evento) {
            // The registrations and the static hooks below run inside enqueueWork rather than
            // directly on the setup event.
            evento.enqueueWork(() -> {
                FightAnimator.registerAnimations(LutaDivinaCliente.ARQUIVO);
                FightAnimator.registerAnimations(LutaDivinaCliente.ARQUIVO_F3);
                FightAnimator.registerAnimations(LutaDivinaCliente.ARQUIVO_II);
                FightClientNet.register(52, LutaDivinaCliente::aoGolpeSolto);
                LutaDivinaII.modoCliente = LutaDivinaCliente::modo;
                LutaDivinaEstado.visivelCliente = LutaDivinaCliente::visiveis;
                AlcanceII.clausulaCliente = LutaDivinaCliente::temClausula;
                LutaDivinaEstado.circuloCliente = LutaDivinaCliente::noProprioCirculo;
                // Uma escuta por raça divina distinta entre as formas.
                Set<String> racas = new HashSet<>();
                // Several forms can share one divine race; the set gives each race exactly one
                // listener.
                for (LutaDivinaDados.Forma forma : LutaDivinaDados.atual().formas) {
                    racas.add(forma.racaDivina);
                }
                for (String raca : racas) {
                    DivinoCliente.ouvirVisivel(raca, LutaDivinaCliente::aoVisivel);
                }
            });
        }
    }

    /** Primeiro valor do pacote visível ativo, ou -1. */
    static int visivel(LivingEntity entidade) {
        // Returns -1 when the entity is null, when it has no visible state, or when its packet is
        // inactive.
        DivinoCliente.EstadoVisivel visivel = entidade == null ? null : DivinoCliente.visivelDe(entidade.m_19879_());
        return visivel != null && visivel.pacote() != null && visivel.pacote().ativo() ? visivel.pacote().valor(0) : -1;
    }

    /** Valores do pacote visível ativo, ou null. */
    static int[] visiveis(LivingEntity entidade) {
        DivinoCliente.EstadoVisivel visivel = entidade == null ? null : DivinoCliente.visivelDe(entidade.m_19879_());
        return visivel != null && visivel.pacote() != null && visivel.pacote().ativo() ? visivel.pacote().valores()
                : null;
    }

    /** Alguma marca do pacote visível (raça "demon", esquema 2) é cláusula para o alvo? */
    static boolean temClausula(LivingEntity entidade, Integer alvo) {
        // A null entity or a null target gives false without a lookup.
        DivinoCliente.EstadoVisivel visivel = entidade != null && alvo != null
                ? DivinoCliente.visivelDe(entidade.m_19879_()) : null;
        if (visivel == null || visivel.pacote() == null || !visivel.pacote().ativo()
                || !"demon".equals(visivel.pacote().raca()) || visivel.pacote().esquema() != 2) {
            return false;
        }
        for (PacoteVisivel.MarcaRede marca : visivel.pacote().marcas()) {
            if (AlcanceII.ehClausula(marca.forma(), marca.id(), marca.bits(), marca.faltaMs(), alvo)) {
                return true;
            }
        }
        return false;
    }

    /** A entidade está dentro de um círculo (forma 1) marcado no próprio pacote visível? */
    static boolean noProprioCirculo(LivingEntity entidade) {
        DivinoCliente.EstadoVisivel visivel = entidade == null ? null : DivinoCliente.visivelDe(entidade.m_19879_());
        if (visivel == null || visivel.pacote() == null || !visivel.pacote().ativo()) {
            return false;
        }
        for (PacoteVisivel.MarcaRede marca : visivel.pacote().marcas()) {
            // Only marks with form 1 are tested, against the entity's own position.
            if (marca.forma() == 1 && LutaDivinaEstado.dentro(entidade.m_20185_(), entidade.m_20189_(), marca.x(),
                    marca.z(), marca.raio())) {
                return true;
            }
        }
        return false;
    }

    /** Estilo cacheado e máquina de estado por corpo. */
    private static final class Corpo {
        /**
         * Long.MIN_VALUE never equals a real tick, so the first lookup always computes the style.
         */
        long tick = Long.MIN_VALUE;
        String estilo;

        // Porte: histerese de andar/parado.
        boolean andando;
        long tickPorte = Long.MIN_VALUE;

        // Estado do golpe visto por terceiros.
        int[] visto;
        String pendente;
        long pendenteAte;
        /**
         * Starts far in the past so a new body never counts as being in state.
         */
        float estadoFim = -1000f;

        final EstadoDono dono;
        final SaidaDono saida;

        Corpo(int entidade) {
            this.dono = new EstadoDono(entidade);
            this.saida = new SaidaDono(entidade);
        }
    }

    /** Dono do slot de estado no animator. */
    record EstadoDono(int entidade) {
    }

    /** Dono do slot de saída no animator. */
    record SaidaDono(int entidade) {
    }

    /**
     * Keyed by the entity's m_19879_() value; entries are created lazily by corpo() and removed by
     * the periodic sweep or by limpar.
     */
    private static final Int2ObjectOpenHashMap<Corpo> CORPOS = new Int2ObjectOpenHashMap<>();
    private static volatile LutaDivinaDados metaDe;

    private static Corpo corpo(int entidade) {
        return CORPOS.computeIfAbsent(entidade, Corpo::new);
    }

    /**
     * Estilo visto do jogador, ou null = sem guarda divina. Com corpo de armas ativo vale o estilo
     * do corpo; senão, de mãos vazias, o estilo do estado divino. Cacheado por tick.
     */
    public static String estilo(LivingEntity entidade) {
        if (!(entidade instanceof Player)) {
            return null; // não-player nunca tem estilo
        }
        long tick = FightClock.tick();
        Corpo corpo = corpo(entidade.m_19879_());
        // The style is cached per body and recomputed at most once per FightClock tick.
        if (corpo.tick != tick) {
            corpo.tick = tick;
            ArmasCorpo corpoAcao = ArmasCliente.corpo(entidade.m_19879_());
            if (corpoAcao != null && corpoAcao.L != null) {
                corpo.estilo = estiloDoCorpo(entidade);
            } else {
                // Without an active weapon body, a style exists only when m_21205_().m_41619_() is
                // true; otherwise the result is null.
                corpo.estilo = entidade.m_21205_().m_41619_() ? LutaDivinaEstado.estilo(entidade) : null;
            }
        }
        return corpo.estilo;
    }

    /** O estilo ativo do lutador é divino? */
    public static boolean divino(Lutador lutador) {
        if (lutador == null) {
            return false;
        }
        String estilo = ArmasCliente.estiloId(ArmasCliente.indiceAtivo(lutador));
        return estilo.startsWith("divino_");
    }

    /** Estilo divino do corpo de armas, se houver forma para ele; senão null. */
    static String estiloDoCorpo(LivingEntity entidade) {
        ArmasCorpo corpoAcao = ArmasCliente.corpo(entidade.m_19879_());
        if (corpoAcao == null || corpoAcao.L == null) {
            return null;
        }
        String estilo = ArmasCliente.estiloId(ArmasCliente.indiceAtivo(corpoAcao.L));
        // A "divino_" style with no form in the current data still counts as no style.
        return estilo.startsWith("divino_")
                && LutaDivinaDados.atual().formaDoEstilo(estilo) != null ? estilo : null;
    }

    /**
     * Clipe de guarda/porte a desenhar para o lutador. Devolve o {@code padrao} para estilos sem
     * forma divina, null quando a guarda não se aplica (em estado, fora de luta, em voo de busca),
     * ou o clipe de guarda ou de porte conforme a situação.
     */
    public static String guardaDoDesenho(Entity entidade, Lutador lutador, String padrao) {
        if (!(entidade instanceof LivingEntity vivo)) {
            return padrao;
        }
        LutaDivinaDados dados = LutaDivinaDados.atual();
        String estilo = ArmasCliente.estiloId(ArmasCliente.indiceAtivo(lutador));
        LutaDivinaDados.Forma forma = dados.formaDoEstilo(estilo);
        // Styles with no divine form return padrao before any state or combat check, so their
        // drawing is never suppressed.
        if (forma == null) {
            return padrao;
        }
        String variante = dados.varianteDoEstilo(estilo);
        // null here suppresses guard and stance entirely, which is different from returning
        // padrao.
        if (LutaDivinaCliente.emEstado(entidade)) {
            return null; // golpe em andamento: o clipe de estado assume
        }
        // Com guardaEmLuta ligado, guarda/porte só contam enquanto o combate está engatado.
        LutaDivinaConfig config = LutaDivinaConfig.atual();
        if (config.guardaEmLuta() && !LutaDivinaCliente.emLuta(entidade, config)) {
            return null;
        }
        if (entidade instanceof Player jogador && ArmasPorte.vooBusca(jogador)) {
            return null;
        }
        // Fora do chão, ou em voo com porte: guarda.
        boolean emGuarda = !lutador.noChao || entidade instanceof Player jogador && ArmasPorte.vooComPorte(jogador);
        if (emGuarda) {
            String guarda = LutaDivinaTrocaRegra.guarda(forma, variante, true);
            return guarda != null ? guarda : padrao;
        }
        String porte = porteAgora(vivo, forma, variante);
        return porte != null ? porte : padrao;
    }

    /** Porte por velocidade (blocos/seg) com histerese: parado → andar_f → correr. */
    static String porteAgora(LivingEntity entidade, LutaDivinaDados.Forma forma, String variante) {
        Corpo corpo = LutaDivinaCliente.corpo(entidade.m_19879_());
        long tick = FightClock.tick();
        double dx = entidade.m_20185_() - entidade.f_19854_;
        double dz = entidade.m_20189_() - entidade.f_19856_;
        // Horizontal displacement since the previous position, times 20 ticks per second: moving
        // 0.1 blocks in a tick gives 2.0 blocks/s, which is above ANDA_LIGA.
        double vel = Math.sqrt(dx * dx + dz * dz) * 20.0;
        // The walking flag moves at most once per tick, however many times the same body is drawn
        // in that tick.
        if (corpo.tickPorte != tick) {// 1 passo de histerese por tick
            corpo.tickPorte = tick;
            // Hysteresis: walking starts only above 1.2 blocks/s and stops only at or below 0.6,
            // so speeds in between keep the previous state.
            corpo.andando = corpo.andando ? vel > ANDA_DESLIGA : vel > ANDA_LIGA;
        }
        if (!corpo.andando) {
            return null;
        }
        // If the form has no "correr" clip, this falls through to andar_f.
        if (entidade.m_20142_() || vel > CORRE) {
            String correr = LutaDivinaTrocaRegra.porte(forma, variante, "correr");
            if (correr != null) {
                return correr;
            }
        }
        return LutaDivinaTrocaRegra.porte(forma, variante, "andar_f");
    }

    /**
     * Lutador em luta: golpeou ou levou golpe faz até {@code emLutaMs}. Para o player local
     * também contam os motivos TRAVADO, SESSAO e ACAO de {@code EmLutaRegras}.
     */
    public static boolean emLuta(Entity entidade, LutaDivinaConfig config) {
        if (entidade == null) {
            return false;
        }
        long desde = EmLuta.msDesdeGolpe(entidade);
        // A negative value means there is no recorded hit; only 0..emLutaMs inclusive counts.
        if (desde >= 0 && desde <= config.emLutaMs()) {
            return true;
        }
        // The TRAVADO, SESSAO and ACAO reasons apply only to the local player, f_91074_.
        if (entidade != Minecraft.m_91087_().f_91074_) {
            return false;
        }
        EmLutaRegras.Motivo motivo = EmLuta.motivoLocal();
        return motivo == EmLutaRegras.Motivo.TRAVADO || motivo == EmLutaRegras.Motivo.SESSAO
                || motivo == EmLutaRegras.Motivo.ACAO;
    }

    /** Há um clipe de estado pendente ou tocando para a entidade? */
    public static boolean emEstado(Entity entidade) {
        if (entidade == null || CORPOS.isEmpty()) {
            return false;
        }
        Corpo corpo = CORPOS.get(entidade.m_19879_());
        if (corpo == null) {
            return false;
        }
        // A pending clip takes precedence: the body counts as in state until its window closes,
        // even before the clip is playing.
        if (corpo.pendente != null) {
            return FightClock.tick() <= corpo.pendenteAte;
        }
        // Both must hold: the end time not yet reached, and the state slot still present in the
        // animator.
        return FightClock.now() < corpo.estadoFim && FightAnimator.has(entidade.m_19879_(), corpo.dono);
    }

    /**
     * Um clipe de guarda/porte foi solto: toca o estado pendente, se houver; senão, sem outro
     * clipe tocando, faz a saída para a base atual pelo slot de saída.
     */
    public static void aoSoltar(int entidade, String parar, float inicioTick) {
        // Only guard or stance clips, as categorised in the JSON, trigger the state clip or the
        // exit.
        if (parar == null || !guardaOuPorte(parar)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Entity entidadeNivel = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entidade);
        if (!(entidadeNivel instanceof LivingEntity vivo) || !vivo.m_6084_()) {
            return;
        }
        Corpo corpo = corpo(entidade);
        if (corpo.pendente != null) {
            tocarEstado(vivo, corpo, inicioTick);
            return;
        }
        if (FightAnimator.clipFor(entidadeNivel) != null) {
            return; // outro clipe está tocando: não sobrepõe a saída
        }
        // Releases any earlier exit, plays the base loop, and stops it SAIDA (4) ticks later as a
        // short fade.
        FightAnimator.release(corpo.saida);
        FightAnimator.play(entidade, corpo.saida, LutaDivinaCliente.CAMADA, inicioTick,
                FightAnimator.loop(alvoDaSaida(vivo), LutaDivinaCliente.CAMADA));
        FightAnimator.stop(entidade, corpo.saida, inicioTick + LutaDivinaCliente.SAIDA);
    }

    /** Clipe base que a saída mira: o "base." tocando agora, ou idle/fly_idle. */
    static String alvoDaSaida(LivingEntity vivo) {
        // Only a clip starting with "base." is kept as the target; otherwise the choice depends on
        // m_20096_().
        String base = vivo instanceof IPlayerAnimatable ap ? ap.dragonminez$getCurrentPlayingAnimation() : null;
        if (base != null && base.startsWith("base.")) {
            return base;
        }
        return vivo.m_20096_() ? "base.idle" : "base.fly_idle";
    }

    /** Mistura na troca de clipe: entrada na guarda/porte, ou curta entre guarda e porte. */
    public static double misturaDaGuarda(String auAntes, String depois, boolean entrada) {
        if (depois == null || !guardaOuPorte(depois)) {
            return 0.0;
        }
        // With no previous clip known, the change is treated as an entry.
        if (entrada || auAntes == null) {
            return LutaDivinaCliente.ENTRADA_MS;
        }
        // Re-entering the same clip, or arriving from a clip that is not guard or stance, gives no
        // blend.
        return !depois.equals(auAntes) && guardaOuPorte(auAntes) ? LutaDivinaCliente.PORTE_MS : 0.0;
    }

    // ------------------------------------------------------------------
    // Metadados do JSON: categoria e laco por clipe.
    // ------------------------------------------------------------------

    private static volatile java.util.Set<String> guardasEPortes = java.util.Set.of();
    private static volatile java.util.Map<String, Boolean> lacos = java.util.Map.of();
    public static final float PISO_BRACO = 1.0F;

    /** Relê os metadados quando os dados atuais mudam. */
    private static void meta() {
        LutaDivinaDados dados = LutaDivinaDados.atual();
        // Compared by identity: the metadata is rebuilt only when LutaDivinaDados.atual() returns
        // a different object.
        if (dados == metaDe) {
            return;
        }
        java.util.Set<String> guardas = new java.util.HashSet<>();
        java.util.Map<String, Boolean> laços = new java.util.HashMap<>();
        // A missing or non-object "clipes" is read as an empty object, which leaves no guard,
        // stance or loop clips.
        JsonObject clipes = dados.metadados.has("clipes") && dados.metadados.get("clipes").isJsonObject()
                ? dados.metadados.getAsJsonObject("clipes") : new JsonObject();
        for (Map.Entry<String, JsonElement> entrada : clipes.entrySet()) {
            if (!entrada.getValue().isJsonObject()) {
                continue;
            }
            JsonObject clipe = entrada.getValue().getAsJsonObject();
            // A missing or non-primitive "categoria" becomes "", which matches neither category.
            String categoria = clipe.has("categoria") && clipe.get("categoria").isJsonPrimitive()
                    ? clipe.get("categoria").getAsString() : "";
            if ("guarda".equals(categoria) || "porte".equals(categoria)) {
                guardas.add(entrada.getKey());
            }
            if (clipe.has("laco") && clipe.get("laco").isJsonPrimitive()) {
                laços.put(entrada.getKey(), clipe.get("laco").getAsBoolean());
            }
        }
        // Both maps are fully built before being published, and metaDe is set last, so a reader
        // that sees the new metaDe also sees the matching maps.
        guardasEPortes = guardas;
        lacos = laços;
        metaDe = dados;
    }

    /** O clipe tem categoria "guarda" ou "porte"? */
    public static boolean guardaOuPorte(String clipe) {
        meta();
        return clipe != null && guardasEPortes.contains(clipe);
    }

    /** Em clipe "combat.ld_" de guarda/porte, os braços não encolhem abaixo da escala Y 1. */
    public static void pisoDoBraco(Entity entidade, AnimationProcessor<?> animator) {
        if (entidade == null || animator == null) {
            return;
        }
        String clipe = FightAnimator.clipName(entidade);
        // Only "combat.ld_" clips get the floor; "combat.ld2_" clips are left as they are.
        if (clipe == null || !clipe.startsWith("combat.ld_") || !guardaOuPorte(clipe)) {
            return;
        }
        piso(animator.getBone("right_arm"));
        piso(animator.getBone("left_arm"));
    }

    private static void piso(CoreGeoBone braco) {
        // The scale is only ever raised to 1, never lowered.
        if (braco != null && braco.getScaleY() < 1F) {
            braco.setScaleY(1F);
        }
    }

    /** O clipe está marcado como laço no JSON? */
    public static boolean laco(String clipe) {
        meta();
        return clipe != null && Boolean.TRUE.equals(lacos.get(clipe));
    }

    /** Duração do clipe no JSON; 0 = desconhecida. */
    public static double duracaoMs(String clipe) {
        Double ms = clipe == null ? null : LutaDivinaDados.atual().duracoes.get(clipe);
        return ms == null ? 0.0 : ms;
    }

    /** Clipe do nosso arquivo (prefixos combat.ld_/ld2_ e presente no JSON). */
    public static boolean clipeDivino(String clipe) {
        return clipe != null && (clipe.startsWith("combat.ld_") || clipe.startsWith("combat.ld2_"))
                && LutaDivinaDados.atual().duracoes.containsKey(clipe);
    }

    /** Mudança do pacote visível: agenda o clipe de troca de estado, ou zera o corpo se inativo. */
    static void aoVisivel(DivinoCliente.EstadoVisivel visivel) {
        if (visivel == null || visivel.pacote() == null) {
            return;
        }
        int entidade = visivel.pacote().entidade();
        Minecraft minecraft = Minecraft.m_91087_();
        if (visivel.pacote().ativo() && minecraft.f_91073_ != null) {
            if (!(minecraft.f_91073_.m_6815_(entidade) instanceof LivingEntity vivo)) {
                return;
            }
            Corpo corpo = corpo(entidade);
            // Setting tick to Long.MIN_VALUE can never match FightClock.tick(), so the next estilo
            // call recomputes.
            corpo.tick = Long.MIN_VALUE; // força reavaliar o estilo
            int[] antes = corpo.visto;
            int[] agora = visivel.pacote().valores();
            corpo.visto = agora;
            // The first active packet only records a baseline, because a transition needs both the
            // old and the new values.
            if (antes == null || !LutaDivinaConfig.atual().trocaDeClipes()) {
                return;
            }
            String estilo = estilo(vivo);
            LutaDivinaDados dados = LutaDivinaDados.atual();
            LutaDivinaDados.Forma forma = estilo == null ? null : dados.formaDoEstilo(estilo);
            if (forma == null || !forma.racaDivina.equalsIgnoreCase(visivel.pacote().raca())
                    || LutaDivinaII.ehII(forma)) {
                return;
            }
            String clipe = LutaDivinaTrocaRegra.clipeDoVisivel(forma, antes, agora,
                    LutaDivinaConfig.atual().instintoPleno());
            if (clipe == null) {
                return;
            }
            // The change is dropped while a state plays; visto has already been updated, so this
            // transition is not replayed later.
            if (FightClock.now() < corpo.estadoFim && FightAnimator.has(entidade, corpo.dono)) {
                return; // um estado ainda está tocando
            }
            corpo.pendente = clipe;
            // The clip waits up to ESPERA_ESTADO ticks for the slot to free up before onClientTick
            // discards it.
            corpo.pendenteAte = FightClock.tick() + ESPERA_ESTADO;
            if (FightAnimator.clipFor(vivo) == null) {
                tocarEstado(vivo, corpo, FightClock.now());
            }
            return;
        }
        Corpo corpo = CORPOS.get(entidade);
        if (corpo != null) {
            corpo.visto = null;
            corpo.pendente = null;
        }
    }

    /** Cena de golpe solto: valores ≥ 1000 são modos; os demais indicam o clipe do golpe. */
    static void aoGolpeSolto(FightSceneS2C cena) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (cena.value() >= 1000) {
            aoModo(cena);
            return;
        }
        String clipe = GolpesII.clipeDoIndice(cena.value());
        if (clipe == null || minecraft.f_91073_ == null || !clipeDivino(clipe)
                || !(minecraft.f_91073_.m_6815_(cena.a()) instanceof Player jogador) || !jogador.m_6084_()) {
            return;
        }
        Corpo corpo = corpo(jogador.m_19879_());
        corpo.pendente = clipe;
        // The wait window is extra clamped to 1..20 ticks: an extra of 0 waits 1 tick, and 35
        // waits 20.
        corpo.pendenteAte = FightClock.tick() + Math.max(1, Math.min(20, cena.extra()));
        // Plays at once when nothing is playing, or when the playing clip is this body's own state
        // or exit slot, so a new strike cuts off the previous one.
        if (FightAnimator.clipFor(jogador) == null || FightAnimator.has(jogador.m_19879_(), corpo.dono)
                || FightAnimator.has(jogador.m_19879_(), corpo.saida)) {
            tocarEstado(jogador, corpo, FightClock.now());
        }
    }

    /** entidade → tick final do modo "sem_as_maos". */
    private static final Int2LongOpenHashMap SEM_MAOS = new Int2LongOpenHashMap();
    /** Até quando o player local segura os nós da luta II. */
    private static long seguraAte = Long.MIN_VALUE;

    /** "sem_as_maos" enquanto o modo vigora para a entidade; senão null. */
    static String modo(LivingEntity e) {
        // The end tick is inclusive: the mode still holds on the tick equal to the stored end.
        return e == null || SEM_MAOS.isEmpty() || !SEM_MAOS.containsKey(e.m_19879_())
                || FightClock.tick() > SEM_MAOS.get(e.m_19879_()) ? null : "sem_as_maos";
    }

    /** Cena de modo (valor ≥ 1000). */
    private static void aoModo(FightSceneS2C cena) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        int slot = cena.value();
        // Negative extra becomes 0, which for slot 1002 removes the mode instead of setting it.
        int ticks = Math.max(0, Math.min(400, cena.extra())); // no máximo 20 s
        if (slot == 1002) { // sem as mãos
            if (ticks > 0) {
                SEM_MAOS.put(cena.a(), FightClock.tick() + ticks);
            } else {
                SEM_MAOS.remove(cena.a());
            }
            Corpo corpo = CORPOS.get(cena.a());
            if (corpo != null) {
                corpo.tick = Long.MIN_VALUE; // força reavaliar o estilo
            }
            return;
        }
        // Slot 1002 applies to any entity; the slots below are ignored for anyone but f_91074_.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != cena.a()) {
            return; // os demais modos só valem para o player local
        }
        if (slot == 1000) { // segurando
            seguraAte = FightClock.tick() + ticks;
        } else if (slot == 1001) { // fecha os nós
            seguraAte = Long.MIN_VALUE;
            // ticks > 0 is passed through as the flag for NosLutaII.fechar.
            NosLutaII.fechar(ArmasPrevisao.local(), ticks > 0);
        }
    }

    /**
     * Toca o clipe pendente no slot dono (hold) e agenda a volta para a base atual ao fim da
     * duração do clipe.
     */
    private static void tocarEstado(LivingEntity vivo, Corpo corpo, float tick) {
        String clipe = corpo.pendente;
        if (clipe == null) {
            return;
        }
        int entidade = vivo.m_19879_();
        // Converts the JSON duration to ticks at 50 ms each, with a floor of one tick: 800 ms
        // gives 16 ticks, and 30 ms or an unknown duration (0) gives 1.
        float ticks = (float) Math.max(1.0, duracaoMs(clipe) / 50.0);
        // Both slots are released first so a leftover exit or earlier state cannot stack under the
        // new clip.
        FightAnimator.release(corpo.saida);
        FightAnimator.release(corpo.dono);
        FightAnimator.play(entidade, corpo.dono, CAMADA, tick, FightAnimator.hold(clipe, 3));
        // If the hold did not take the slot, the pending clip is kept, so onClientTick retries it
        // until pendenteAte passes.
        if (!FightAnimator.has(entidade, corpo.dono)) {
            return; // o clipe não entrou: continua pendente
        }
        corpo.pendente = null;
        // estadoFim is later compared with FightClock.now(), so the tick passed in must be on that
        // same clock.
        corpo.estadoFim = tick + ticks;
        if (clipe.startsWith("combat.ld2_")) {
            LutaDivinaFx.clipeDeLinhaFixa(entidade, clipe);
        }
        // Queues the loop back to the current base on the same owner, starting exactly when the
        // state clip ends, then stops that owner SAIDA ticks later.
        FightAnimator.play(entidade, corpo.dono, CAMADA, tick + ticks, FightAnimator.loop(alvoDaSaida(vivo), CAMADA));
        FightAnimator.stop(entidade, corpo.dono, tick + ticks + SAIDA);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (seguraAte != Long.MIN_VALUE) {
            if (minecraft.f_91073_ != null && FightClock.tick() <= seguraAte) {
                // segurar is reapplied every tick until seguraAte passes or f_91073_ becomes null.
                NosLutaII.segurar(ArmasPrevisao.local());
            } else {
                seguraAte = Long.MIN_VALUE;
            }
        }
        if (CORPOS.isEmpty()) {
            // limpar is not reached when CORPOS is empty, so SEM_MAOS must be cleared here on its
            // own.
            if (minecraft.f_91073_ == null) {
                SEM_MAOS.clear();
            }
            return;
        }
        if (minecraft.f_91073_ == null) {
            limpar();
            return;
        }
        // Estados pendentes: tocam assim que o slot fica livre, ou caem quando a janela vence.
        long tick = FightClock.tick();
        for (Int2ObjectMap.Entry<Corpo> entrada : CORPOS.int2ObjectEntrySet()) {
            Corpo corpo = entrada.getValue();
            if (corpo.pendente == null) {
                continue;
            }
            Entity entidade = minecraft.f_91073_.m_6815_(entrada.getIntKey());
            // A pending clip is dropped once its entity is missing or not alive (m_6084_), or once
            // its window has passed.
            if (!(entidade instanceof LivingEntity vivo) || !vivo.m_6084_() || tick > corpo.pendenteAte) {
                corpo.pendente = null;
                continue;
            }
            if (FightAnimator.clipFor(entidade) == null) {
                tocarEstado(vivo, corpo, FightClock.now());
            }
        }
        // The sweep runs only when the tick is a multiple of 100, so lookups for vanished entities
        // are not made every tick.
        if (tick % 100 == 0) {
            // Remove corpos de entidades que sumiram do nível.
            CORPOS.int2ObjectEntrySet().removeIf(e -> minecraft.f_91073_.m_6815_(e.getIntKey()) == null);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut evento) {
        limpar();
    }

    /** Solta todos os slots e zera o estado. */
    private static void limpar() {
        // Every body's slots are released in the animator before the map is cleared.
        for (Corpo corpo : CORPOS.values()) {
            FightAnimator.release(corpo.dono);
            FightAnimator.release(corpo.saida);
        }
        CORPOS.clear();
        SEM_MAOS.clear();
        seguraAte = Long.MIN_VALUE;
    }
}
