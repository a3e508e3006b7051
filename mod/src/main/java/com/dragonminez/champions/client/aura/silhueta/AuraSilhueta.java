package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.npc.NpcFormaRef;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Estado visual da aura por silhueta de cada personagem.
 *
 * <p>Decide se a aura aparece, suaviza as grandezas que alimentam os shaders e devolve
 * tudo num {@link Estado}.
 */
public final class AuraSilhueta {

    /** Matriz de projecao zerada, com m33 = -1. */
    public static Matrix4f projecaoSoRegistro() {
        return new Matrix4f().zero().m33(-1.0F);
    }

    /** Grandezas do efeito de um ator neste quadro. */
    public static final class Estado {
        /** Paleta do quadro, misturada durante a troca. */
        public AuraSilhuetaPaleta paleta;
        public float intensidade;
        public boolean contorno;
        public boolean aro;
        public boolean calor;
        public boolean faiscas;
        public boolean substitui;
        /** Se ha um alvo ativo neste quadro (e nao so a aura apagando). */
        public boolean alvoAtivo;
        /** Brilho do corpo suavizado. */
        public float brilhoCorpo;
        /** Tempo do efeito em segundos, com volta a cada 1200 s. */
        public float tempo;
        /** Surto periodico do arco, desfasado por ator pela semente. */
        public float surto;
        /** Pulso do golpe do ator (0 a 1). */
        public float pulso;
        /** Semente por ator, derivada do id. */
        public float semente;
        /** Velocidade do ator em blocos por segundo, suavizada. */
        public final float[] velocidade = new float[3];
        /** Direcao suavizada do cometa (normalizada). */
        public final float[] dir = {0.0F, 1.0F, 0.0F};
        /** Forca do rastro do cometa, suavizada. */
        public float rastro;
        /** Velocidade suavizada, usada na estica. */
        public float vel;
        /** Estica do arco na direcao do movimento (1 parado). */
        public float estica = 1.0F;
        /** Relogio do fluxo: acelera com a carga e com o rastro. */
        public float fluxo;
        /** Fases do cometa, avancadas pelo mesmo passo do fluxo. */
        public final AuraSilhuetaFaseCometa faseCometa = new AuraSilhuetaFaseCometa();
        /** Desenho do arco divino. */
        public float desenho;
        /** Escuridao em torno do corpo, 0 no claro a 1 no escuro. */
        public float noite = 1.0F;
        /** 1 quando o formato e a ponta, suavizado. */
        public float ponta;
        /** Passo do quadro em segundos. */
        public float dt;
        /** 1 quando o formato e coluna, suavizado. */
        public float coluna;
        /** Opacidade do efeito 0..1. */
        public float opacidade = 1.0F;
        /** Transicao suavizada da intensidade. */
        public AuraSilhuetaTransicao transicao;
        /** Corte do chao 0..1 do ator de cena. */
        public float chao;
        /** Base do cometa, transportada junto da direcao. */
        public final float[] base1 = {1.0F, 0.0F, 0.0F};
        boolean temBase;
        /** Peso suavizado do cometa 0..1. */
        public float cometa;
        boolean temCometa;
        boolean temDir;
        boolean temNoite;
        boolean temVista;
        float vistaUlt;
        double vistaCont;

        /** Luz do efeito sobre o corpo. */
        public float luz;
        public float luzTinta = 1.0F;
        public float luzBrilho = 1.0F;
        public float luzFrente = -1.0F;
        /** Relogio proprio da luz. */
        public float luzTempo;
        public float luzDentro = 1.0F, luzFrenteBracos = -2.0F;
        public final float[] luzCores = new float[12];
    }

    /** O que se quer desenhar neste frame para um ator. */
    private record Alvo(String paletaId, AuraSilhuetaPaleta paleta, float intensidade,
                        boolean contorno, boolean aro, boolean calor, boolean faiscas,
                        boolean substitui, float brilhoCorpo, @Nullable String formato) {
    }

    /** Estado vivo de um ator: o que esta na tela agora e o destino da transicao. */
    private static final class Vivo {
        final Estado estado = new Estado();
        final long inicioNs;
        long ultimoNs;
        float intensidade;
        float brilho;
        Vivo() {
            this(System.nanoTime());
        }

        Vivo(long agora) {
            this.ultimoNs = agora;
            this.inicioNs = agora;
        }
        /**
         * Smoothing state for AuraSilhuetaTransicao.suavizar; index 0 is read back as the
         * intensity.
         */
        final double[] suave = new double[2];
        String paraId;
        AuraSilhuetaPaleta de;
        AuraSilhuetaPaleta para;
        /**
         * k starts at 1, so a new actor shows its palette with no crossfade.
         */
        float k = 1.0F;
        Alvo ultimo;
        /** Se o formato deste ator ja foi aplicado: o primeiro quadro assenta direto. */
        boolean formatoVisto;
        String formatoLog;
    }

    /**
     * Keyed by entity id. Entries leave when a fade ends in avancar, in esquecer, or in limpar.
     */
    private static final Map<Integer, Vivo> VIVOS = new ConcurrentHashMap<>();
    /** Constante de tempo da suavizacao do brilho do corpo, em segundos. */
    private static final float TAU_INTENSIDADE = 0.35F;
    /** Troca entre paletas: 0.8 s, sem corte seco de cor. */
    private static final float TROCA_PALETA = 0.8F;

    private AuraSilhueta() {
    }

    /** Se os shaders subiram e a opcao esta ligada. */
    public static boolean disponivel() {
        if (AuraSilhuetaRender.quebrado() || !AuraSilhuetaShaders.prontos()) {
            return false;
        }
        // A null setting counts as off.
        return Boolean.TRUE.equals(ConfigManager.getUserConfig().getChampionsAuraV2());
    }

    /** Se a aura por silhueta substitui a aura classica deste jogador. */
    public static boolean substituiAuraClassica(net.minecraft.world.entity.player.Player jogador,
                                                float partial) {
        // Any runtime failure is reported to AuraSilhuetaRender.falhou and treated as no aura.
        try {
            if (jogador == null || !disponivel()) {
                return false;
            }
            return AuraSilhuetaQuadro.substitui(jogador.m_19879_());
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /** Devolve o ator para a aura classica. */
    public static boolean recomecarClassica(int entidade) {
        try {
            return AuraSilhuetaQuadro.recomecarClassica(entidade);
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /**
     * Se existe algo para desenhar para este jogador: um alvo, uma aura ainda apagando,
     * a luz de corpo ou a furia.
     */
    static boolean quer(net.minecraft.world.entity.player.Player jogador, float partial) {
        try {
            if (alvo(jogador, partial) != null) {
                return true;
            }
            Vivo v = VIVOS.get(jogador.m_19879_());
            // A fading aura still counts until its intensity drops below the removal threshold.
            if (v != null && v.intensidade >= 0.01F) {
                return true;
            }
            return AuraSilhuetaCorpoLuz.quer(jogador, partial)
                    || AuraSilhuetaFuria.quer(jogador, partial);
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /** Estado do efeito para o renderizador desenhar este ator, ou nulo sem aura. */
    @Nullable
    public static Estado estado(net.minecraft.world.entity.player.Player jogador, float partial) {
        if (jogador == null || !disponivel()) {
            return null;
        }
        // A luz de corpo se junta ao estado da aura; sem as duas, vale a furia.
        Estado juntos = AuraSilhuetaCorpoLuz.juntar(jogador, partial, estadoDaAura(jogador, partial));
        return juntos != null ? juntos : AuraSilhuetaFuria.estado(jogador, partial);
    }

    /**
     * Estado para qualquer corpo do mundo: jogador, ou o efeito pedido no corpo via
     * {@link AuraSilhuetaApi}.
     */
    @Nullable
    public static Estado estado(Entity corpo, float partial) {
        // The Player check comes first; null fails it and is caught by the next check.
        if (corpo instanceof Player jogador) {
            return estado(jogador, partial);
        }
        if (corpo == null || !disponivel()) {
            return null;
        }
        return estadoDaAura(corpo, partial);
    }

    /** Se existe algo para desenhar no ator: mesma regra do {@link #quer(net.minecraft.world.entity.player.Player, float)} para jogadores. */
    static boolean quer(Entity corpo, float partial) {
        if (corpo instanceof Player jogador) {
            return quer(jogador, partial);
        }
        try {
            if (corpo == null) {
                return false;
            }
            if (alvoPedido(corpo) != null) {
                return true;
            }
            Vivo v = VIVOS.get(corpo.m_19879_());
            return v != null && v.intensidade >= 0.01F;
        } catch (RuntimeException erro) {
            AuraSilhuetaRender.falhou(erro);
            return false;
        }
    }

    /** Ids com aura viva. */
    static Set<Integer> vivos() {
        // A read-only live view: it follows later additions and removals.
        return Collections.unmodifiableSet(VIVOS.keySet());
    }

    @Nullable
    private static Alvo alvoPedido(Entity corpo) {
        AuraSilhuetaPedido p = AuraSilhuetaApi.ativo(corpo.m_19879_());
        if (p == null) {
            return null;
        }
        if (NpcFormaRef.eh(p.paleta)) {
            return alvoDaForma(corpo.m_19879_(), p.paleta, p.intensidade, p.formato,
                    AuraFormaNpc.carregando(corpo));
        }
        // A negative cor means the request carries no colour.
        float[] cor = p.cor >= 0 ? corDoPedido(p.cor) : null;
        AuraSilhuetaPaleta pp = AuraSilhuetaPaletas.resolver(p.paleta, cor);
        if (pp.ehDivina() && !AuraSilhuetaShaders.divinaPronta()) {
            return null;
        }
        return alvoDe(corpo.m_19879_(), p.paleta, pp, p.intensidade, p.contorno, p.aro,
                p.calor, p.faiscas, p.substituiAuraClassica, p.brilhoCorpo, p.formato);
    }

    /** Alvo da aura NPC por forma; nulo sem configuracao ou sem intensidade. */
    @Nullable
    private static Alvo alvoDaForma(int id, String texto, float intensidade,
                                    @Nullable String formato, boolean carregando) {
        NpcFormaRef r = AuraFormaNpc.ref(texto);
        AuraSilhuetaFormas.Config c = AuraFormaNpc.config(r);
        if (c == null) {
            return null;
        }
        // r.carga() applies only while charging.
        float i = c.intensidade() * intensidade * (carregando ? r.carga() : 1.0F);
        if (i <= 0.001F) {
            return null;
        }
        float[] cor = c.cor() != null ? c.cor() : AuraFormaNpc.cor(r);
        AuraSilhuetaPaleta pf = AuraSilhuetaPaletas.resolver(
                c.ajustes() != null ? c.ajustes().paleta(c.paleta(), cor) : c.paleta(), cor);
        if (pf.ehDivina()) {
            if (!AuraSilhuetaShaders.divinaPronta()) {
                return null;
            }
            pf = c.ajustes() != null ? c.ajustes().aplicar(pf) : pf;
        }
        // A non-empty shape on the request wins over the config; an empty string counts as none.
        String f = formato != null && !formato.isEmpty() ? formato
                : c.formato() != null
                ? AuraSilhuetaPaleta.normalizarFormato(c.formato(), null) : null;
        return alvoDe(id, c.paleta(), pf, i, c.contorno(), c.aro(), c.calor(), c.faiscas(),
                c.substitui(), c.brilhoCorpo(), f);
    }

    /**
     * Estado para o ator de cena: mesma maquina de suavizacao do ator de mundo, com o
     * relogio e a velocidade da cena.
     * @return o estado, ou nulo quando a aura do ator apagou.
     */
    @Nullable
    static Estado estadoCena(int id, AuraSilhuetaCena.Corpo k) {
        AuraSilhuetaCena.visto(id);
        Alvo a = null;
        if (k.paleta() != null && k.intensidade() > 0.001F) {
            if (com.dragonminez.champions.aura.npc.NpcFormaRef.eh(k.paleta())) {
                // Forma NPC na cena.
                a = alvoDaForma(id, k.paleta(), k.intensidade(), k.formato(), false);
            } else {
                AuraSilhuetaPaleta pp = AuraSilhuetaPaletas.resolver(k.paleta(), null);
                if (!pp.ehDivina() || AuraSilhuetaShaders.divinaPronta()) {
                    a = alvoDe(id, k.paleta(), pp, k.intensidade(), true, true,
                            true, true, false, 0.0F, k.formato());
                }
            }
        }
        // The scene has no partial tick, so 1.0 is passed.
        Estado e = avancar(id, a, null, k, 1.0F);
        if (e != null) {
            // The script's opacity and floor cut are clamped to 0..1 before use.
            e.opacidade *= Math.max(0.0F, Math.min(1.0F, k.opacidade()));
            e.chao = Math.max(0.0F, Math.min(1.0F, k.chao()));
        }
        return e;
    }

    @Nullable
    private static Estado estadoDaAura(Entity jogador, float partial) {
        return avancar(jogador.m_19879_(),
                jogador instanceof Player pj ? alvo(pj, partial) : alvoPedido(jogador),
                jogador, null, partial);
    }

    /** Maquina de suavizacao compartilhada por jogador, NPC por forma e atores de cena. */
    @Nullable
    private static Estado avancar(int id, @Nullable Alvo a, @Nullable Entity jogador,
                                  @Nullable AuraSilhuetaCena.Corpo cena, float partial) {
        Vivo v = VIVOS.get(id);
        if (a == null && v == null) {
            return null;
        }
        if (v == null) {
            // Primeiro frame vivo: ja assenta no destino.
            // No ator de cena o relogio segue a linha do tempo da cena.
            v = cena == null ? new Vivo()
                    : new Vivo((long) (cena.segundos() * 1_000_000_000D));
            // a is non-null here: the a == null && v == null case returned above.
            v.de = v.para = a.paleta;
            v.paraId = a.paletaId;
            VIVOS.put(id, v);
        }
        long agora = cena == null ? System.nanoTime()
                : (long) (cena.segundos() * 1_000_000_000D);
        // dt is clamped to 0..0.1 s, so a long pause or a scene clock that jumps back never makes
        // one huge or negative step; a 250 ms gap counts as 0.1 s.
        float dt = Math.max(0.0F, Math.min(0.1F, (agora - v.ultimoNs) / 1_000_000_000.0F));
        v.ultimoNs = agora;
        float alvoI = a != null ? a.intensidade : 0.0F;
        float suav = 1.0F - (float) Math.exp(-dt / TAU_INTENSIDADE);
        // Tipo da paleta que decide a escala da transicao.
        AuraSilhuetaPaleta tipoI = a != null ? a.paleta : v.para;
        AuraSilhuetaTransicao.suavizar(v.suave, alvoI, dt, true);
        v.intensidade = (float) v.suave[0];
        v.brilho += ((a != null ? a.brilhoCorpo : 0.0F) - v.brilho) * suav;
        if (a != null) {
            // "forma" e a divina trocam de paleta mesmo com o id igual.
            if (!a.paletaId.equals(v.paraId)
                    || a.paleta != v.para && ("forma".equals(a.paletaId) || a.paleta.ehDivina())) {
                // Only an id change restarts the crossfade. The blend on screen right now becomes
                // the new "de", so the colour does not jump back. A same-id swap only replaces
                // "para" and keeps k.
                if (!a.paletaId.equals(v.paraId)) {
                    v.de = AuraSilhuetaPaleta.mistura(v.de, v.para, suave(v.k));
                    v.k = 0.0F;
                }
                v.para = a.paleta;
                v.paraId = a.paletaId;
            }
            v.ultimo = a;
        }
        // k keeps advancing even with no target. At 0.8 s per swap and dt 0.05 s, a crossfade
        // takes 16 frames.
        v.k = Math.min(1.0F, v.k + dt / TROCA_PALETA);
        // Same 0.01 threshold as in quer, so once the entry is removed quer also stops asking for
        // this actor.
        if (a == null && v.intensidade < 0.01F) {
            VIVOS.remove(id);
            return null;
        }
        // While the aura fades (a null), the flags and shape come from the last target. v.ultimo
        // is set on the first frame, because a Vivo is only created with a non-null target.
        Alvo base = a != null ? a : v.ultimo;
        Estado e = v.estado;
        e.paleta = AuraSilhuetaPaleta.mistura(v.de, v.para, suave(v.k));
        e.opacidade = opacidadeDaTroca(v.de, v.para, suave(v.k));
        // Na cena a opacidade vem do roteiro.
        if (cena == null) {
            // jogador is non-null here, because only the scene path passes a null entity.
            e.opacidade *= AuraNoPlanoFechado.daCena(jogador, e.paleta, partial);
        }
        e.intensidade = v.intensidade;
        // Non-divine palettes feed the transition through escalaUI; divine ones pass the raw
        // intensity.
        double iTr = tipoI != null && !tipoI.ehDivina()
                ? AuraSilhuetaTransicao.escalaUI(v.intensidade)
                : v.intensidade;
        // The first frame creates the transition at the current value, so nothing ramps in from
        // zero.
        if (e.transicao == null) {
            e.transicao = AuraSilhuetaTransicao.nova(iTr);
        } else {
            e.transicao.passo(iTr, dt);
        }
        e.contorno = base.contorno;
        e.aro = base.aro;
        e.calor = base.calor;
        e.faiscas = base.faiscas;
        e.substitui = base.substitui;
        e.alvoAtivo = a != null;
        e.brilhoCorpo = v.brilho;
        // Movimento reduzido: surto e pulso param.
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // Tempo desde o inicio do ator, com volta a cada 1200 s.
        float t = (Math.max(0L, agora - v.inicioNs) / 1_000_000_000.0F) % 1200.0F;
        e.tempo = t;
        // Semente derivada do id (razao aurea).
        e.semente = (float) (id * 0.6180339887 % 1.0) * 10.0F;
        e.surto = reduzido ? 0.0F : surto(t + e.semente);
        float golpe = jogador instanceof LivingEntity vivo ? vivo.m_21324_(partial) : 0.0F;
        // golpe is clamped to 0..1 and goes through sin(pi*x): 0 and 1 give 0, 0.5 gives 1.
        e.pulso = reduzido ? 0.0F : (float) Math.sin(Math.PI * Math.max(0.0F, Math.min(1.0F, golpe)));
        // Escuridao em torno do corpo, alisada em 0.5 s.
        float alvoNoite;
        // The scene path passes a null entity, so the light lookup is never reached there.
        if (cena != null) {
            // Ator de cena: mantem a escuridao atual.
            alvoNoite = e.noite;
        } else {
            try {
                int bruto = jogador.m_9236_().m_46803_(BlockPos.m_274561_(
                        jogador.m_20185_(), jogador.m_20188_(), jogador.m_20189_()));
                // A raw value of 3 or less gives noite 1, 12 or more gives 0, and 7.5 gives 0.5.
                alvoNoite = 1.0F - Math.max(0.0F, Math.min(1.0F, (bruto - 3.0F) / 9.0F));
            } catch (RuntimeException ignorado) {
                alvoNoite = e.noite;
            }
        }
        // The first frame snaps to the target. After that it eases with a 0.5 s time constant.
        e.noite = e.temNoite
                ? e.noite + (alvoNoite - e.noite) * (1.0F - (float) Math.exp(-dt / 0.5F))
                : alvoNoite;
        e.temNoite = true;
        e.dt = dt;
        // Formato: o do pedido ou da forma, senao o padrao da paleta.
        String formato = base.formato() != null ? base.formato() : e.paleta.formato;
        float pontaAlvo = "ponta".equals(formato) ? 1.0F : 0.0F;
        // Logs only when the resolved shape changes, not every frame.
        if (!formato.equals(v.formatoLog)) {
            v.formatoLog = formato;
            LogUtil.debug(Env.CLIENT,
                    "Aura de silhueta: {} no formato {} ({}, paleta {})",
                    jogador != null ? jogador.m_7755_().getString() : "ator de cena", formato,
                    base.formato() != null ? "pedido ou forma" : "padr\u00E3o da paleta", e.paleta.id);
        }
        // Primeiro quadro: ponta e coluna assentam direto no alvo.
        e.ponta = e.temNoite && v.formatoVisto
                ? e.ponta + (pontaAlvo - e.ponta) * (1.0F - (float) Math.exp(-dt / 0.30F))
                : pontaAlvo;
        float colunaAlvo = "coluna".equals(formato) ? 1.0F : 0.0F;
        // On the first frame formatoVisto is false, so ponta and coluna start at their targets
        // instead of easing in from 0.
        e.coluna = v.formatoVisto
                ? e.coluna + (colunaAlvo - e.coluna) * (1.0F - (float) Math.exp(-dt / 0.5F))
                : colunaAlvo;
        v.formatoVisto = true;
        // Velocidade: delta de posicao por segundo, alisado em 0.25 s.
        float sv = 1.0F - (float) Math.exp(-dt / 0.25F);
        if (cena != null) {
            Vec3 vc = cena.velocidade() == null ? Vec3.f_82478_ : cena.velocidade();
            e.velocidade[0] += ((float) vc.f_82479_ - e.velocidade[0]) * sv;
            e.velocidade[1] += ((float) vc.f_82480_ - e.velocidade[1]) * sv;
            e.velocidade[2] += ((float) vc.f_82481_ - e.velocidade[2]) * sv;
            // The scene uses its own velocity and has no entity, so it returns before the
            // position-based code.
            return e;
        }
        // The position difference times 20 is scaled to per second, matching the blocks per second
        // noted on Estado.
        e.velocidade[0] += ((float) (jogador.m_20185_() - jogador.f_19854_) * 20.0F - e.velocidade[0]) * sv;
        e.velocidade[1] += ((float) (jogador.m_20186_() - jogador.f_19855_) * 20.0F - e.velocidade[1]) * sv;
        e.velocidade[2] += ((float) (jogador.m_20189_() - jogador.f_19856_) * 20.0F - e.velocidade[2]) * sv;
        return e;
    }

    /** Carga de poder (0..1): so a intensidade acima de 1 acende. */
    static float cargaDe(float i) {
        // Intensity 1.175 gives 0.5, and 1.35 gives 1. A config intensity of 1 while charging
        // (times 1.35) reaches full charge.
        return Math.max(0.0F, Math.min(1.0F, (i - 1.0F) / 0.35F));
    }

    /** Smoothstep entre a e b. */
    private static float suaveDe(float a, float b, float x) {
        // a must differ from b. The callers here pass fixed distinct bounds.
        float k = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
        return k * k * (3.0F - 2.0F * k);
    }

    /** Rastro do cometa pela velocidade: comeca em 2, satura em 10 (maximo 0.85). */
    static float rastroDe(float vel) {
        // vel 6 gives smoothstep 0.5, so the trail is 0.425. vel 10 or more gives the 0.85 cap.
        return 0.85F * suaveDe(2.0F, 10.0F, vel);
    }

    /** Eixos do arco por {@code ponta} 0..1. */
    static float[] forma(float ponta) {
        return forma(ponta, new float[4]);
    }

    /** Eixos do arco num buffer reutilizavel. */
    static float[] forma(float ponta, float[] out) {
        out[0] = ponta;
        // ponta 0 gives axes 0.28, 0.50, 1.25; ponta 1 gives 0.50, 0.25, 1.00.
        out[1] = 0.28F + 0.22F * ponta;
        out[2] = 0.50F - 0.25F * ponta;
        out[3] = 1.25F - 0.25F * ponta;
        return out;
    }

    /**
     * Opacidade durante uma troca de paletas. Entre divina e nao divina a aura apaga ate a
     * metade da troca e volta; nos outros casos fica 1.
     */
    static float opacidadeDaTroca(AuraSilhuetaPaleta de, AuraSilhuetaPaleta para, float k) {
        if (de == null || para == null || de.ehDivina() == para.ehDivina() || k >= 1.0F) {
            return 1.0F;
        }
        // With k already smoothed by the caller, 0.25 gives 0.5, 0.5 gives 0 (fully hidden at the
        // swap), and 0.75 gives 0.5.
        return k < 0.5F ? 1.0F - 2.0F * k : 2.0F * k - 1.0F;
    }

    /**
     * Eixos da forma divina: a coluna cresce com a carga e a respiracao cai a metade no
     * movimento reduzido.
     */
    static float[] formaDivina(float ponta, float coluna, float intensidade, float colunaDaCarga,
                               float respira, boolean reduzido, float opacidade) {
        return formaDivina(ponta, coluna, intensidade, colunaDaCarga, respira, reduzido,
                opacidade, new float[4]);
    }

    /** Eixos da divina num buffer reutilizavel. */
    static float[] formaDivina(float ponta, float coluna, float intensidade, float colunaDaCarga,
                               float respira, boolean reduzido, float opacidade, float[] out) {
        out[0] = ponta;
        out[1] = Math.max(coluna, colunaDaCarga * cargaDe(intensidade));
        out[2] = reduzido ? 0.5F * respira : respira;
        out[3] = Math.max(0.0F, Math.min(1.0F, opacidade));
        return out;
    }

    /**
     * Traco da divina. No movimento reduzido a cadencia fica limitada a 6, o terceiro termo
     * vai a 1 e o quarto cai para 60%.
     */
    static float[] cadencia(float[] traco, boolean reduzido) {
        return cadencia(traco, reduzido, new float[4]);
    }

    /** Traco da divina num buffer reutilizavel. */
    static float[] cadencia(float[] traco, boolean reduzido, float[] c) {
        c[0] = traco[0];
        c[1] = traco[1];
        c[2] = traco[2];
        c[3] = traco[3];
        if (reduzido) {
            c[0] = Math.min(c[0], 6.0F);
            c[2] = 1.0F;
            c[3] *= 0.6F;
        }
        return c;
    }

    /**
     * Quanto o fluxo avanca por segundo: cresce com a carga e com o rastro, mais lento no
     * movimento reduzido.
     */
    static float fatorFluxo(float i, boolean reduzido, float rastro) {
        // The maximum is 1.6 * 1.85 (with the trail at its 0.85 cap) = 2.96; reduced motion brings
        // it to 1.776.
        return (1.0F + 0.6F * cargaDe(i)) * (1.0F + 0.8F * rastro) * (reduzido ? 0.6F : 1.0F);
    }

    /** Presenca: 1 em baixa intensidade, caindo suave entre 0.4 e 0.95. */
    static float presencaDe(float i) {
        // Intensity 0.675 gives k 0.5 and presence 0.5. At 0.95 and above, presence is 0.
        float k = Math.max(0.0F, Math.min(1.0F, (i - 0.40F) / 0.55F));
        return 1.0F - k * k * (3.0F - 2.0F * k);
    }

    /**
     * Atualiza a direcao, o rastro, a estica e o cometa, e avanca o fluxo e o desenho
     * da divina.
     */
    static void atualizarFluxo(Estado e, @Nullable float[] eixo, boolean reduzido) {
        // Reduzido: velocidade considerada zero.
        float vx = reduzido ? 0.0F : e.velocidade[0];
        float vy = reduzido ? 0.0F : e.velocidade[1];
        float vz = reduzido ? 0.0F : e.velocidade[2];
        float sp = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        float k = rastroDe(sp);
        // Parte de cima e e puxada contra a velocidade conforme o rastro.
        float dx = 0.0F, dy = 1.0F, dz = 0.0F;
        if (k > 0.0F && sp > 0.0001F) {
            // Because the trail is capped at 0.85, the top keeps at least 15% of straight up while
            // moving fast.
            dx += (-vx / sp - dx) * k;
            dy += (-vy / sp - dy) * k;
            dz += (-vz / sp - dz) * k;
        }
        if (k > 0.0F && eixo != null) {
            // O eixo do corpo tambem puxa a direcao, menos quando ele esta em pe.
            float b = 0.35F * k * (1.0F - Math.abs(eixo[1]));
            dx += (-eixo[0] - dx) * b;
            dy += (-eixo[1] - dy) * b;
            dz += (-eixo[2] - dz) * b;
        }
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Mistura quase nula: usa so a velocidade; sem ela, para cima.
        if (l < 0.25F) {
            float s = Math.max(sp, 1.0e-4F);
            dx = -vx / s;
            dy = -vy / s;
            dz = -vz / s;
            l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1.0e-5F) {
                dx = 0.0F;
                dy = 1.0F;
                dz = 0.0F;
                l = 1.0F;
            }
        }
        dx /= l;
        dy /= l;
        dz /= l;
        // Na primeira vez a direcao assenta direto.
        float a = e.temDir ? 1.0F - (float) Math.exp(-Math.min(e.dt, 0.25F) / 0.30F) : 1.0F;
        float nx = e.dir[0] + (dx - e.dir[0]) * a;
        float ny = e.dir[1] + (dy - e.dir[1]) * a;
        float nz = e.dir[2] + (dz - e.dir[2]) * a;
        // Quase oposto: desvia um pouco para a normalizacao nao degenerar.
        if (Math.sqrt(nx * nx + ny * ny + nz * nz) < 0.2) {
            nx += 0.05F;
        }
        float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        e.dir[0] = nx / n;
        e.dir[1] = ny / n;
        e.dir[2] = nz / n;
        e.rastro += (k - e.rastro) * a;
        e.vel += (sp - e.vel) * a;
        // At rest the stretch is 1. The maximum is 1 + 0.6 * 0.85 + 0.5 = 2.01.
        e.estica = 1.0F + 0.6F * e.rastro + 0.5F * suaveDe(10.0F, 24.0F, e.vel);
        e.temDir = true;
        // A base do cometa acompanha a nova direcao.
        float[] base1 = e.base1;
        AuraSilhuetaCometa.transportarBase(base1, e.temBase, e.dir);
        e.temBase = true;
        float alvoK = AuraSilhuetaCometa.pesoCometa(e.rastro);
        e.cometa = e.temCometa
                ? AuraSilhuetaCometa.suavizar(e.cometa, alvoK, Math.min(e.dt, 0.25F)) : alvoK;
        e.temCometa = true;
        boolean divina = e.paleta != null && e.paleta.ehDivina() && e.paleta.divina != null;
        float avancoFluxo = e.dt * (divina
                ? (float) AuraSilhuetaTransicao.taxaFluxoDivina(
                e.paleta.divina.bandas[0], e.paleta.divina.luz[0], e.intensidade, reduzido, e.rastro)
                : fatorFluxo(e.intensidade, reduzido, e.rastro));
        // The step is kept in avancoFluxo so the comet phases advance by exactly the same amount.
        e.fluxo += avancoFluxo;
        // As fases do cometa usam o mesmo avanco do fluxo, com a cadencia da divina.
        double cadencia = divina ? e.paleta.divina.traco[0] : 1.0;
        // Outside the divine palette, or in reduced motion, the phases are always fused.
        boolean fundidos = !divina || reduzido || e.paleta.divina.traco[2] > 0.5F;
        // Reduzido: cadencia limitada a 6.
        e.faseCometa.passo(avancoFluxo, e.cometa, divina,
                reduzido ? Math.min(cadencia, 6.0) : cadencia, fundidos);
        if (divina) {
            // Desenho do arco divino, com volta em -1200.
            e.desenho -= e.dt * (float) (1.0 - AuraSilhuetaTransicao.taxaDesenho(e.intensidade));
            if (e.desenho < -1200.0F) {
                e.desenho += 1200.0F;
            }
        }
        // Wrapping keeps the float small, so precision holds over long sessions.
        if (e.fluxo > 3600.0F) {
            e.fluxo -= 3600.0F;
        }
    }

    /**
     * Angulo de visao da camera em torno do ator, desenrolado para nao saltar na volta
     * de +-pi.
     */
    static float vista(Estado e, double camX, double camZ, double x, double z) {
        float v = (float) Math.atan2(camX - x, camZ - z);
        if (!e.temVista) {
            e.vistaCont = v;
        } else {
            double d = v - e.vistaUlt;
            // The step is reduced to about -pi..pi. Going from 3.1 to -3.1 adds about +0.083, not
            // -6.2.
            d -= Math.round(d / (2.0 * Math.PI)) * 2L * Math.PI;
            e.vistaCont += d;
        }
        e.vistaUlt = v;
        e.temVista = true;
        // Mantem o angulo acumulado limitado.
        if (Math.abs(e.vistaCont) > 1000.0) {
            // IEEEremainder keeps the same angle mod 2pi, within -pi..pi; the accumulated value
            // jumps once by a multiple of 2pi.
            e.vistaCont = Math.IEEEremainder(e.vistaCont, 2.0 * Math.PI);
        }
        return (float) e.vistaCont;
    }

    /** Libera o estado de um ator que saiu. */
    public static void esquecer(int id) {
        VIVOS.remove(id);
        AuraSilhuetaCorpoLuz.esquecer(id);
    }

    /** Zera todo o estado. */
    public static void limpar() {
        VIVOS.clear();
        AuraSilhuetaCorpoLuz.limpar();
        AuraSilhuetaQuadro.limpar();
        AuraFormaNpc.limpar();
        AuraSilhuetaCena.limpar();
    }

    /** O que se quer desenhar para este jogador neste frame, ou nulo sem aura. */
    @Nullable
    private static Alvo alvo(net.minecraft.world.entity.player.Player jogador, float partial) {
        AuraSilhuetaPedido p = AuraSilhuetaApi.ativo(jogador.m_19879_());
        if (p != null) {
            // Forma NPC pedida no proprio jogador.
            if (NpcFormaRef.eh(p.paleta)) {
                return alvoDaForma(jogador.m_19879_(), p.paleta, p.intensidade, p.formato, false);
            }
            // Sem cor no pedido vale a cor da forma do jogador.
            float[] cor = p.cor >= 0 ? corDoPedido(p.cor) : AuraSilhuetaFormas.corDaForma(jogador);
            AuraSilhuetaPaleta paleta = AuraSilhuetaPaletas.resolver(p.paleta, cor);
            if (paleta.ehDivina() && !AuraSilhuetaShaders.divinaPronta()) {
                return null;
            }
            return alvoDe(jogador.m_19879_(), p.paleta, paleta, p.intensidade,
                    p.contorno, p.aro, p.calor, p.faiscas, p.substituiAuraClassica, p.brilhoCorpo,
                    p.formato);
        }
        AuraSilhuetaFormas.Config c = AuraSilhuetaFormas.daForma(jogador);
        if (c == null) {
            // Sem forma configurada: aura do cosmetico.
            return alvoCosmetico(jogador, partial);
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (stats == null) {
            return null;
        }
        boolean carregando = stats.getStatus().isChargingKi() || stats.getStatus().isActionCharging();
        // Aura acesa, carga, camera de transformacao ou cinematica ligam a aura; sem elas,
        // so a presenca com a forma marcada como sempre.
        boolean ligada = stats.getStatus().isAuraActive()
                || stats.getStatus().isPermanentAura()
                || stats.getStatus().isChargingKi()
                || TransformationCamera.finishingAura(jogador)
                || ChampionsCinematicClientState.auraBoost(jogador, partial) > 0.001F;
        // Charging multiplies by 1.35. Without any trigger, only a form marked sempre with aura
        // presence on shows, at intensidadeParado.
        float i = ligada
                ? c.intensidade() * (carregando ? 1.35F : 1.0F)
                : c.sempre() && stats.getStatus().isAuraPresence() ? c.intensidadeParado() : 0.0F;
        if (i <= 0.001F) {
            return null;
        }
        float[] cor = c.cor() != null ? c.cor() : AuraSilhuetaFormas.corDaForma(jogador);
        AuraSilhuetaPaleta pf = AuraSilhuetaPaletas.resolver(
                c.ajustes() != null ? c.ajustes().paleta(c.paleta(), cor) : c.paleta(), cor);
        if (pf.ehDivina()) {
            if (!AuraSilhuetaShaders.divinaPronta()) {
                return null;
            }
            pf = c.ajustes() != null ? c.ajustes().aplicar(pf) : pf;
        }
        return alvoDe(jogador.m_19879_(), c.paleta(), pf, i,
                c.contorno(), c.aro(), c.calor(), c.faiscas(), c.substitui(), c.brilhoCorpo(),
                c.formato() != null
                        ? AuraSilhuetaPaleta.normalizarFormato(c.formato(), null) : null);
    }

    /**
     * Aura do cosmetico no estilo silhueta, com a aura ligada ou permanente. Nulo sem
     * cosmetico desenhavel.
     */
    @Nullable
    private static Alvo alvoCosmetico(net.minecraft.world.entity.player.Player jogador, float partial) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (stats == null) {
            return null;
        }
        Status st = stats.getStatus();
        if (!st.isAuraActive() && !st.isPermanentAura()) {
            return null;
        }
        // Cinematicas, cenas de transformacao e travessia ficam sem o cosmetico.
        if (ChampionsCinematicClientState.auraBoost(jogador, partial) > 0.001F
                || TransformationCamera.finishingAura(jogador)
                || TransformacaoClient.inScene(jogador)
                || TravessiaClient.auraBoost(jogador, partial) > 0.001F) {
            return null;
        }
        AuraSilhuetaCosmetica.Aura cos = AuraSilhuetaCosmetica.de(jogador);
        // So o estilo SILHUETA usa esta aura.
        if (cos == null || cos.estilo() != AuraSilhuetaCosmetica.Estilo.SILHUETA) {
            return null;
        }
        AuraSilhuetaPaleta pc = AuraSilhuetaPaletas.resolver(cos.paleta(),
                AuraSilhuetaFormas.corDaForma(jogador));
        if (pc.ehDivina() && !AuraSilhuetaShaders.divinaPronta()) {
            return null;
        }
        // The same 1.35 charging boost as the form path.
        float i = cos.intensidade() * (st.isActionCharging() || st.isChargingKi() ? 1.35F : 1.0F);
        return alvoDe(jogador.m_19879_(), cos.paleta(), pc, i,
                true, true, true, true, true, 0.0F, cos.formato());
    }

    private static Alvo alvoDe(int id, String paletaId, AuraSilhuetaPaleta paleta, float intensidade,
                               boolean contorno, boolean aro, boolean calor, boolean faiscas,
                               boolean substitui, float brilhoCorpo, @Nullable String formato) {
        Vivo v = VIVOS.get(id);
        Alvo u = v != null ? v.ultimo : null;
        // Returns the same Alvo instance when nothing changed, so no new record is made per frame.
        // The identity checks on the palette in avancar see a stable object.
        if (u != null && u.paleta == paleta && Objects.equals(u.paletaId, paletaId)
                && Float.compare(u.intensidade, intensidade) == 0
                && u.contorno == contorno && u.aro == aro
                && u.calor == calor && u.faiscas == faiscas && u.substitui == substitui
                && Float.compare(u.brilhoCorpo, brilhoCorpo) == 0
                && Objects.equals(u.formato, formato)) {
            return u;
        }
        return new Alvo(paletaId, paleta, intensidade, contorno, aro, calor, faiscas, substitui, brilhoCorpo, formato);
    }

    /** Cache circular das cores RGB de pedido convertidas para 0..1. */
    private static final int[] COR_PEDIDO_RGB = new int[8];
    private static final float[][] COR_PEDIDO = new float[8][];
    private static int proximaCorPedido;

    static float[] corDoPedido(int rgb) {
        // Calls from several threads share the ring; up to 8 colours stay cached, and a new one
        // overwrites the oldest slot. The returned array is shared, so callers must not write to
        // it.
        synchronized (COR_PEDIDO) {
            for (int i = 0; i < COR_PEDIDO.length; i++) {
                if (COR_PEDIDO[i] != null && COR_PEDIDO_RGB[i] == rgb) {
                    return COR_PEDIDO[i];
                }
            }
            // 0xFF8000 gives 1.0, about 0.502, and 0.0.
            float[] c = {((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F};
            COR_PEDIDO[proximaCorPedido] = c;
            COR_PEDIDO_RGB[proximaCorPedido] = rgb;
            proximaCorPedido = (proximaCorPedido + 1) % COR_PEDIDO.length;
            return c;
        }
    }

    /** Surto do arco num ciclo de 3.2 s: sobe rapido no inicio e depois cai. */
    static float surto(float t) {
        // The rise takes 0.19 of the 3.2 s cycle (0.608 s) up to 1. The cosine falls to 0 at 0.56
        // of the cycle (1.792 s), and it stays 0 for the rest.
        float ciclo = (t % 3.2F) / 3.2F;
        if (ciclo < 0.19F) {
            return (float) Math.sin(ciclo / 0.19F * Math.PI / 2.0);
        }
        return Math.max(0.0F, (float) Math.cos((ciclo - 0.19F) / 0.37F * Math.PI / 2.0));
    }

    private static float suave(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    /** Se o jogador e o jogador local em primeira pessoa. */
    static boolean primeiraPessoaLocal(net.minecraft.world.entity.player.Player jogador) {
        Minecraft mc = Minecraft.m_91087_();
        // True only for the local player in first person.
        return jogador == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
    }
}
