package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.client.aura.ChampionsAuraRenderer;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfJson;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Duble da transformação: monta cópias visuais do personagem com a aparência de cada forma da
 * cena ({@code duble.etapas} no JSON), reproduz a animação nelas e desenha a etapa cuja janela
 * contém o instante atual da sessão, com altura, largura, olhos, cores e crescimento do cabelo
 * lidos das curvas da etapa.
 *
 * <p><b>Ciclo.</b> {@link #criar} ao abrir a sessão sobre a entidade real, {@link #tick} a cada
 * tick, {@link #altura} e {@link #substitui} nas consultas do renderizador e {@link #soltar} ao
 * encerrar.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoDuble {

    /**
     * Dubles por sessão. {@code AVALIADAS} guarda as sessões já lidas, para não varrer o JSON de
     * novo.
     */
    private static final Map<Long, Duble> DUBLES = new HashMap<>();
    private static final Set<Long> AVALIADAS = new HashSet<>();
    /**
     * The last oculto value seen for each session, used to detect when it turns false.
     */
    private static final Map<Long, Boolean> OCULTO_ANTES = new HashMap<>();

    private TransformacaoDuble() {
    }

    public static boolean ehDuble(Entity entidade) {
        return entidade instanceof Corpo;
    }

    private static final String[] CORES = {"corpo1", "corpo2", "corpo3", "cabelo"};

    /** As etapas de uma sessão, a altura da entidade real e a última etapa prevista no tick. */
    private static final class Duble {
        final List<Etapa> etapas;
        final double hBase;
        /**
         * -2 is a sentinel that no etapaEm result can equal.
         */
        int prevista = -2;

        Duble(List<Etapa> etapas, double hBase) {
            this.etapas = etapas;
            this.hBase = hBase;
        }
    }

    /** Uma forma do percurso e o miolo que a exibe. */
    private static final class Etapa {
        final Corpo corpo;
        final JsonObject spec;
        final double hModelo;
        final String olho1;
        final String olho2;
        final String[] cor0;
        String olhoAtual = "";
        /**
         * Entries start as null, so the first computed color never equals them and is always
         * written.
         */
        final String[] corAtual = new String[CORES.length];
        /** Último clipe pedido a este miolo, e a velocidade com que rodava. */
        String clipe;
        float clipeVel = 1;
        /** Instante da sessão no tick anterior; detecta saltos no tempo. */
        double tAntes = Double.NaN;

        Etapa(Corpo corpo, JsonObject spec, double hModelo, String olho1, String olho2) {
            this.corpo = corpo;
            this.spec = spec;
            this.hModelo = hModelo;
            this.olho1 = olho1;
            this.olho2 = olho2;
            cor0 = new String[CORES.length];
        }
    }

    /** Índice da etapa a desenhar, ou -1 se nenhuma está ativa ou a entidade real não existe. */
    private static int visivel(TransformacaoClient.Sessao sessao, Duble duble, float ptt) {
        if (sessao.corpoSolto || sessao.encerrada) {
            return -1;
        }
        int etapa = etapaEm(sessao, duble, sessao.t(ptt));
        if (etapa < 0) {
            return -1;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Returns -1 when there is no level or the session entity is not found in it.
        return (level == null ? null : level.m_6815_(sessao.entidade)) == null ? -1 : etapa;
    }

    // ── Etapas e janelas ─────────────────────────────────────────────────────────────

    /** Etapa cuja janela contém {@code t}; em sobreposição vence a de índice maior. */
    private static int etapaEm(TransformacaoClient.Sessao sessao, Duble duble, double t) {
        // The loop scans from the last stage backwards, so when windows overlap the higher index
        // wins. A window is half-open: t equal to ate already belongs to the next stage.
        for (int i = duble.etapas.size() - 1; i >= 0; i--) {
            Janela j = janela(sessao, duble.etapas.get(i));
            if (j != null && t >= j.de && t < j.ate) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Janela de uma etapa, calculada por {@link TransformacaoDubleTempo}; nula se não houver ou se
     * o cálculo falhar.
     */
    private @Nullable static Janela janela(TransformacaoClient.Sessao sessao, Etapa etapa) {
        // Any RuntimeException is caught here, including the cast failing when the loaded motor is
        // not a TransformacaoInterprete, and it is treated as having no window.
        try {
            TransformacaoDubleTempo.Janela j = TransformacaoDubleTempo.janela(
                    ((TransformacaoInterprete) TransformacaoCenas.atual()).cena(sessao.cena), etapa.spec,
                    sessao.modoMundo, sessao.origem, sessao.R());
            return j == null ? null : new Janela(j.de(), j.ate());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Intervalo {@code [de, ate)} da etapa no tempo da sessão. */
    private record Janela(double de, double ate) {
    }

    /** Valor da curva no instante {@code t}; cúbica entre os pontos, com o último valor ao final. */
    private static double curva(JsonObject spec, String chave, double t, double padrao) {
        JsonArray pontos = TfJson.lista(spec, chave);
        if (pontos == null || pontos.isEmpty()) {
            return padrao;
        }
        double tAnterior = Double.NaN;
        double vAnterior = padrao;
        for (JsonElement ponto : pontos) {
            if (!ponto.isJsonArray() || ponto.getAsJsonArray().size() < 2) {
                continue;
            }
            double ti = ponto.getAsJsonArray().get(0).getAsDouble();
            double vi = ponto.getAsJsonArray().get(1).getAsDouble();
            // Before the first valid point, the curve holds that point's value. Elements that are
            // not arrays of at least two entries are skipped.
            if (Double.isNaN(tAnterior)) {
                if (t <= ti) {
                    return vi;
                }
                tAnterior = ti;
                vAnterior = vi;
                continue;
            }
            if (t <= ti) {
                // Points are read in array order and must be sorted by time. When two points sit
                // within 1e-6 of each other, x is forced to 1 and the value jumps to the later one
                // instead of dividing by zero.
                double x = ti - tAnterior <= 1e-6 ? 1 : (t - tAnterior) / (ti - tAnterior);
                // Cubic ease (smoothstep). For example, x = 0.25 gives s = 0.15625 and x = 0.5
                // gives s = 0.5, so the value is flat at both ends of each segment.
                double s = x * x * (3 - 2 * x);
                return vAnterior + (vi - vAnterior) * s;
            }
            tAnterior = ti;
            vAnterior = vi;
        }
        return vAnterior;
    }

    // ── Consultas do renderizador ────────────────────────────────────────────────────

    /**
     * Altura da etapa em que o instante cai: um número fixo em {@code camera}, ou a curva
     * {@code altura} desde o início da janela, multiplicada pela altura da entidade real. Sem etapa
     * ativa, devolve {@code emPe}.
     */
    static double altura(TransformacaoClient.Sessao sessao, double emPe) {
        Duble duble = DUBLES.get(sessao.id);
        if (duble == null || sessao.corpoSolto || sessao.encerrada) {
            return emPe;
        }
        double t = sessao.t(1);
        int etapa = etapaEm(sessao, duble, t);
        if (etapa < 0) {
            return emPe;
        }
        Etapa atual = duble.etapas.get(etapa);
        // A numeric camera value overrides the altura curve. It is also scaled by the real
        // entity's height and floored at 0.2.
        if (TfJson.ehNumero(TfJson.get(atual.spec, "camera"))) {
            return Math.max(0.2, TfJson.numOu(atual.spec, "camera", 1) * duble.hBase);
        }
        Janela j = janela(sessao, atual);
        if (j == null) {
            return emPe;
        }
        // The curve time is measured from the start of the window, the same basis desenhar uses.
        return Math.max(0.2, curva(atual.spec, "altura", t - j.de, 1) * duble.hBase);
    }

    /**
     * Fator de crescimento do cabelo deste miolo, lido da curva {@code cresce} da sua etapa desde o
     * início da janela. Qualquer outra entidade, ou etapa sem curva ou sem janela, devolve 1.
     */
    public static float cabeloCresce(Entity entidade, float ptt) {
        if (!(entidade instanceof Corpo) || DUBLES.isEmpty()) {
            return 1;
        }
        for (TransformacaoClient.Sessao sessao : TransformacaoClient.sessoes()) {
            Duble duble = DUBLES.get(sessao.id);
            if (duble == null) {
                continue;
            }
            for (Etapa etapa : duble.etapas) {
                if (etapa.corpo != entidade || TfJson.lista(etapa.spec, "cresce") == null) {
                    continue;
                }
                Janela j = janela(sessao, etapa);
                if (j == null) {
                    return 1;
                }
                // Only the first stage that belongs to this body and has a cresce curve counts.
                // Its value is clamped to [0, 1].
                return (float) Math.max(0, Math.min(1, curva(etapa.spec, "cresce", sessao.t(ptt) - j.de, 1)));
            }
        }
        return 1;
    }

    /** A sessão a que pertence este miolo; nula se não é duble. */
    static @Nullable TransformacaoClient.Sessao sessaoDoDuble(
            net.minecraft.world.entity.Entity entidade) {
        if (!(entidade instanceof Corpo) || DUBLES.isEmpty()) {
            return null;
        }
        for (TransformacaoClient.Sessao sessao : TransformacaoClient.sessoes()) {
            Duble duble = DUBLES.get(sessao.id);
            if (duble == null) {
                continue;
            }
            for (Etapa etapa : duble.etapas) {
                if (etapa.corpo == entidade) {
                    return sessao;
                }
            }
        }
        return null;
    }

    /** True quando o duble existe e há uma etapa a desenhar no lugar do jogador real. */
    static boolean substitui(TransformacaoClient.Sessao sessao, float ptt) {
        Duble duble = DUBLES.get(sessao.id);
        return duble != null && visivel(sessao, duble, ptt) >= 0;
    }

    /**
     * Monta os miolos uma vez por sessão a partir do jogador real: cada etapa recebe a aparência do
     * jogador e a forma pedida; etapas inválidas ou de outra raça são puladas.
     */
    static void criar(TransformacaoClient.Sessao sessao, @Nullable Entity entidade) {
        // The session is marked as evaluated before any check. A session whose first call finds no
        // player, no stats or no usable stage is not tried again until soltar or limpar clears the
        // mark.
        if (DUBLES.containsKey(sessao.id) || !AVALIADAS.add(sessao.id)) {
            return;
        }
        try {
            JsonObject raiz = spec(sessao);
            JsonArray etapas = raiz == null ? null : TfJson.lista(raiz, "etapas");
            if (etapas == null || etapas.isEmpty() || !(entidade instanceof AbstractClientPlayer real)) {
                return;
            }
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, entidade).orElse(null);
            ClientLevel world = Minecraft.m_91087_().f_91073_;
            if (dados == null || world == null) {
                return;
            }
            String raca = dados.getCharacter().getRaceName();
            // Uma leitura da aparência para todas as etapas.
            CompoundTag esculpido = CharacterSlotSummaries.appearance(dados);
            List<Etapa> lista = new ArrayList<>();
            int indice = 0;
            for (JsonElement elemento : etapas) {
                // The counter advances before anything is skipped, so it is the element's 1-based
                // position in the array. For example, the third element gets 3 even when earlier
                // ones were dropped, which keeps each stage's UUID tied to its position.
                indice++;
                if (!elemento.isJsonObject()) {
                    continue;
                }
                JsonObject spec = elemento.getAsJsonObject();
                // Forma da etapa: "base" sem forma; "origem" a forma de origem da sessão;
                // senão "raça/linhagem/forma".
                String ref = TfJson.textoOu(spec, "forma", "origem");
                String linhagem;
                String forma;
                if ("base".equalsIgnoreCase(ref)) {
                    linhagem = "";
                    forma = "";
                } else if ("origem".equalsIgnoreCase(ref)) {
                    // The origin is split at the first slash. For "x/y/z", linhagem is "x" and
                    // forma is "y/z". A null origin or one without a slash leaves both empty,
                    // which means no form.
                    int barra = sessao.origem == null ? -1 : sessao.origem.indexOf('/');
                    linhagem = barra < 0 ? "" : sessao.origem.substring(0, barra);
                    forma = barra < 0 ? "" : sessao.origem.substring(barra + 1);
                } else {
                    String[] p = ref.split("/");
                    // Only exactly three parts are accepted, and the race must match
                    // case-insensitively.
                    if (p.length != 3 || !p[0].equalsIgnoreCase(raca)) {
                        continue; // forma que este personagem não alcança
                    }
                    linhagem = p[1];
                    forma = p[2];
                }
                // This is a name-based UUID, so the same entity, session and position always
                // produce the same id.
                UUID id = UUID.nameUUIDFromBytes(("dragonminez-tf-duble:" + entidade.m_20148_()
                        + ":" + sessao.id + ":" + indice).getBytes(StandardCharsets.UTF_8));
                Corpo corpo = ClientOnlyEntityIds.assign(
                        new Corpo(world, new GameProfile(id, real.m_36316_().getName()), real));
                // A stage whose appearance or form fails to apply is dropped and its body released.
                if (!corpo.aplicar(esculpido, linhagem, forma, TfJson.verdade(spec, "cauda"))) {
                    corpo.soltar();
                    continue;
                }
                // Olhos e cores de partida: os do miolo já com a forma aplicada.
                Character ch = corpo.dados.getCharacter();
                // hModelo is floored at 0.3, so the scale division in desenhar always divides by
                // at least 0.3.
                Etapa e = new Etapa(corpo, spec, Math.max(0.3, corpo.m_20206_()),
                        ch.getEye1Color(), ch.getEye2Color());
                for (int i = 0; i < CORES.length; i++) {
                    e.cor0[i] = cor(corpo, i);
                }
                lista.add(e);
                // This flag is set back to false in soltar and limpar.
                FightAnimator.manterSoCliente(corpo.m_19879_(), true);
            }
            if (lista.isEmpty()) {
                return;
            }
            // hBase is floored at 0.3, and the stage list is stored as an immutable copy.
            DUBLES.put(sessao.id, new Duble(List.copyOf(lista), Math.max(0.3, entidade.m_20206_())));
        } catch (RuntimeException falha) {
            LogUtil.error(Env.CLIENT, "Transformation cutscene double failed: {}", falha.toString());
        }
    }

    /**
     * Zera o clipe da sessão quando o jogador deixa de estar oculto, ou quando a etapa atual do
     * duble está prestes a terminar sem outra em seguida.
     */
    static void ressincronizar(TransformacaoClient.Sessao sessao) {
        boolean oculto = sessao.oculto;
        Boolean antes = OCULTO_ANTES.put(sessao.id, oculto);
        // The clip is reset only on a change from hidden to shown. On the first call antes is
        // null, so nothing is reset.
        if (Boolean.TRUE.equals(antes) && !oculto) {
            sessao.clipe = null;
        }
        Duble duble = DUBLES.get(sessao.id);
        if (duble == null || sessao.corpoSolto || sessao.encerrada) {
            return;
        }
        double t = sessao.t(1);
        int atual = etapaEm(sessao, duble, t);
        // Reset when the current stage has no stage after it within the next tick's lookahead.
        if (atual >= 0 && etapaEm(sessao, duble, t + 0.06) < 0) {
            sessao.clipe = null;
        }
    }

    /** Uma sessão acabou: solta todos os miolos dela. */
    static void soltar(TransformacaoClient.Sessao sessao) {
        // Clearing AVALIADAS lets the same session id be evaluated again by criar.
        OCULTO_ANTES.remove(sessao.id);
        AVALIADAS.remove(sessao.id);
        Duble duble = DUBLES.remove(sessao.id);
        if (duble != null) {
            for (Etapa etapa : duble.etapas) {
                FightAnimator.release(etapa);
                FightAnimator.manterSoCliente(etapa.corpo.m_19879_(), false);
                etapa.corpo.soltar();
            }
        }
    }

    /** Descarrega tudo que ainda estiver montado. */
    static void limpar() {
        // The loop runs over a snapshot of the values; the maps are cleared after every body is
        // released.
        for (Duble duble : List.copyOf(DUBLES.values())) {
            for (Etapa etapa : duble.etapas) {
                FightAnimator.release(etapa);
                FightAnimator.manterSoCliente(etapa.corpo.m_19879_(), false);
                etapa.corpo.soltar();
            }
        }
        DUBLES.clear();
        AVALIADAS.clear();
        OCULTO_ANTES.clear();
    }

    // ── Aparência do miolo ───────────────────────────────────────────────────────────

    /**
     * Cores da etapa: cada grupo de {@code cores} vai da cor de partida à {@code cor} pedida no
     * intervalo {@code de..ate}, com suavização cúbica.
     */
    private static void cores(Etapa etapa, double t) {
        JsonObject cores = TfJson.obj(etapa.spec, "cores");
        if (cores == null) {
            return;
        }
        for (int i = 0; i < CORES.length; i++) {
            JsonObject individual = TfJson.obj(cores, CORES[i]);
            if (individual == null) {
                continue;
            }
            String alvo = TfJson.textoOu(individual, "cor", "");
            if (!alvo.matches("#[0-9a-fA-F]{6}")) {
                continue;
            }
            double de = TfJson.numOu(individual, "de", 0);
            double ate = TfJson.numOu(individual, "ate", de);
            // An interval of length ≤ 1e-6 becomes a step at de. Otherwise progress is clamped to
            // [0, 1], so times before de and after ate hold the endpoint colors.
            double x = ate - de <= 1e-6 ? t >= de ? 1 : 0 : Math.max(0, Math.min(1, (t - de) / (ate - de)));
            double durezaCor = x * x * (3 - 2 * x);
            String atual = mistura(etapa.cor0[i], alvo, durezaCor);
            // The setter is called only when the mixed hex string changes.
            if (!atual.equals(etapa.corAtual[i])) {
                etapa.corAtual[i] = atual;
                definirCor(etapa.corpo, i, atual);
            }
        }
    }

    /** Cor atual de um grupo ({@code corpo1/2/3} e {@code cabelo}), ponto de partida da interpolação. */
    private static String cor(Corpo corpo, int indice) {
        Character ch = corpo.dados.getCharacter();
        return switch (indice) {
            case 0 -> ch.getBodyColor();
            case 1 -> ch.getBodyColor2();
            case 2 -> ch.getBodyColor3();
            default -> ch.getHairColor();
        };
    }

    private static void definirCor(Corpo corpo, int indice, String hex) {
        Character ch = corpo.dados.getCharacter();
        switch (indice) {
            case 0 -> ch.setBodyColor(hex);
            case 1 -> ch.setBodyColor2(hex);
            case 2 -> ch.setBodyColor3(hex);
            default -> ch.setHairColor(hex);
        }
    }

    /** Interpola do hex {@code de} para {@code para}; devolve {@code para} se {@code de} não for hex válido. */
    private static String mistura(String de, String para, double k) {
        int a = hex(de);
        int b = hex(para);
        // Callers always pass a target that matches the hex pattern, so only the start value can
        // be invalid here.
        if (a < 0) {
            return para;
        }
        // Channels are mixed separately and rounded. For example, #000000 to #FF0000 at k = 0.5
        // gives 127.5 for red, which rounds to 128, so the result is #800000.
        int ra = (int) Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * k);
        int ga = (int) Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * k);
        int ba = (int) Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * k);
        return String.format(Locale.ROOT, "#%02X%02X%02X", ra, ga, ba);
    }

    private static int hex(String hex) {
        // Valid values fall in 0..0xFFFFFF, so -1 cannot collide with a real color.
        return hex == null || !hex.matches("#[0-9a-fA-F]{6}") ? -1 : Integer.parseInt(hex.substring(1), 16);
    }

    /** Olhos: interpolação linear até a {@code cor} pedida no intervalo {@code de..ate}. */
    private static void olhos(Etapa etapa, double t) {
        JsonObject olhos = TfJson.obj(etapa.spec, "olhos");
        if (olhos == null) {
            return;
        }
        String alvo = TfJson.textoOu(olhos, "cor", "");
        if (!alvo.matches("#[0-9a-fA-F]{6}")) {
            return;
        }
        double de = TfJson.numOu(olhos, "de", 0);
        double ate = TfJson.numOu(olhos, "ate", de);
        // Eyes use this x directly (linear), unlike cores(), which eases it.
        double x = ate - de <= 1e-6 ? t >= de ? 1 : 0 : Math.max(0, Math.min(1, (t - de) / (ate - de)));
        String atual1 = mistura(etapa.olho1, alvo, x);
        String atual2 = mistura(etapa.olho2, alvo, x);
        // Both eyes' mixes are compared together. Both eyes are written together when either changes.
        String ambos = atual1 + atual2;
        if (ambos.equals(etapa.olhoAtual)) {
            return;
        }
        etapa.olhoAtual = ambos;
        Character ch = etapa.corpo.dados.getCharacter();
        ch.setEye1Color(atual1);
        ch.setEye2Color(atual2);
    }

    /** O bloco {@code duble} da cena da sessão, vindo do interpretador carregado; nulo se não houver. */
    private static JsonObject spec(TransformacaoClient.Sessao sessao) {
        return TransformacaoCenas.atual() instanceof TransformacaoInterprete motor
                ? TfJson.obj(motor.cena(sessao.cena), "duble") : null;
    }

    /** Jogador de cliente que exibe uma etapa, com {@link StatsData} e capability próprios. */
    static final class Corpo extends RemotePlayer implements ChampionsAuraRenderer.Contida {
        final StatsData dados;
        private final LazyOptional<StatsData> cap;
        private final AbstractClientPlayer dono;
        private float auraAlfa = 1;
        /** Tamanho do invólucro da aura. */
        private float auraTamanho = 1;

        Corpo(ClientLevel world, GameProfile profile, AbstractClientPlayer dono) {
            super(world, profile);
            this.dados = new StatsData(this);
            this.cap = LazyOptional.of(() -> this.dados);
            this.dono = dono;
            this.m_20124_(Pose.STANDING);
            this.m_6853_(true);
        }

        /** Aplica a aparência do jogador e a forma da etapa; false se falhar. */
        boolean aplicar(CompoundTag esculpido, String linhagem, String forma, boolean cauda) {
            try {
                if (!CharacterSlotSummaries.applyAppearance(dados, esculpido)) {
                    // Sem aparência aplicada: marca o personagem como criado e vivo.
                    dados.getStatus().setHasCreatedCharacter(true);
                    dados.getStatus().setAlive(true);
                }
                dados.getStatus().setActionCharging(false);
                dados.getStatus().setBlocking(false);
                dados.getSkills().setSkillActive("fly", false);
                Character ch = dados.getCharacter();
                ch.clearActiveForm();
                ch.clearActiveStackForm();
                // A form is applied only when both parts are present; "base" and an origin without
                // a slash leave the body with no active form.
                if (!linhagem.isEmpty() && !forma.isEmpty()) {
                    ch.setActiveForm(linhagem, forma);
                }
                if (cauda) {
                    ch.setHasSaiyanTail(true);
                }
                m_6210_();
                return true;
            } catch (RuntimeException falha) {
                return false;
            }
        }

        /** Liga a aura do jogo neste miolo; {@code tamanho} dimensiona o invólucro da aura. */
        void aura(float alfa, float tamanho, boolean carregando) {
            auraAlfa = alfa;
            // The aura size is floored at 0.2. The aura counts as active only above an alpha of
            // 0.02.
            auraTamanho = Math.max(0.2f, tamanho);
            try {
                dados.getStatus().setAuraActive(alfa > 0.02f);
                dados.getStatus().setChargingKi(carregando);
            } catch (RuntimeException ignorado) {
                // a aura some; não derruba a cena por causa disso
            }
        }

        /** Invalida a capability deste miolo. */
        void soltar() {
            try {
                cap.invalidate();
            } catch (RuntimeException ignorado) {
            }
        }

        @Override public float auraContidaAlfa() { return auraAlfa; }
        @Override public float auraContidaTamanho() { return auraTamanho; }

        // Skin e modelo do dono.
        @Override public String m_108564_() { return dono == null ? "default" : dono.m_108564_(); }
        @Override public ResourceLocation m_108560_() {
            return dono == null ? DefaultPlayerSkin.m_118626_() : dono.m_108560_();
        }
        public boolean m_6052_() { return false; }

        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability,
                                                          @Nullable Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                // The superclass constructor runs before cap and dados are assigned, so a
                // capability query made during construction sees a null cap and gets an empty
                // result.
                return cap == null ? LazyOptional.empty() : cap.cast();
            }
            return super.getCapability(capability, side);
        }
    }

    // ── Animação e desenho ───────────────────────────────────────────────────────────

    /**
     * Reproduz nos miolos o clipe pedido pela sessão neste tick, reiniciando-o quando o clipe, a
     * velocidade ou o tempo mudam de forma brusca.
     */
    static void tick(TransformacaoClient.Sessao sessao, Entity entidade) {
        Duble duble = DUBLES.get(sessao.id);
        if (duble == null) {
            return;
        }
        TransformacaoCenas.Corpo corpoPedido;
        try {
            corpoPedido = sessao.amostraTick(entidade).corpo();
        } catch (RuntimeException falha) {
            return;
        }
        // A blank clip name is treated the same as no clip.
        String clipe = corpoPedido == null || corpoPedido.clipe() == null || corpoPedido.clipe().isBlank()
                ? null : corpoPedido.clipe();
        float tickPct = FightClock.tick();
        // A etapa que estará ativa logo adiante começa sem clipe, para recebê-lo de novo.
        double t = sessao.t(1);
        // 0.06 s is a little more than one tick (0.05 s), so this finds the stage that will be
        // active on the next tick.
        int futura = etapaEm(sessao, duble, t + 0.06);
        // prevista starts at -2, which etapaEm never returns, so the first tick always records the
        // prediction. A stage's clip is cleared once, when it first becomes the predicted one.
        if (futura != duble.prevista) {
            if (futura >= 0) {
                duble.etapas.get(futura).clipe = null;
            }
            duble.prevista = futura;
        }
        for (Etapa etapa : duble.etapas) {
            etapa.corpo.f_19797_ = entidade.f_19797_;
            if (clipe == null) {
                if (etapa.clipe != null) {
                    // stop is only called when this stage actually had a clip playing.
                    FightAnimator.stop(etapa.corpo.m_19879_(), etapa, tickPct);
                }
                etapa.clipe = null;
                continue;
            }
            // Salto no tempo da sessão: o avanço neste tick difere muito de um tick.
            double tAntes = etapa.tAntes;
            // tAntes is updated before the same-clip check, so it tracks every tick on which a
            // clip is requested. It does not change on ticks without a clip.
            etapa.tAntes = t;
            // A jump is any advance that is not close to one tick (t is in seconds, 20 ticks per
            // second): Δt of 0.2 s gives |4 − 1| = 3 > 2, so the clip restarts. Going back more
            // than one tick also counts. The second test keeps a zero advance, as when time is
            // paused, from counting as a jump.
            boolean segurado = !Double.isNaN(tAntes) && Math.abs((t - tAntes) * 20 - 1) > 2
                    && Math.abs(t - tAntes) * 20 > 1e-6;
            // A non-positive speed is read as normal speed.
            float vel = (float) (corpoPedido.velocidade() > 0 ? corpoPedido.velocidade() : 1);
            // The clip is restarted only when the clip name changes, time jumps, or speed moves by
            // more than 0.01.
            if (clipe.equals(etapa.clipe) && !segurado && Math.abs(vel - etapa.clipeVel) <= 0.01f) {
                continue; // mesma animação, mantém o clipe
            }
            // A stage with no previous clip gets the longer fade of 4.
            int fade = etapa.clipe == null ? 4 : 2; // entrada lisa na primeira, troca curta depois
            FightAnimator.Clip animacao = FightAnimator.clip(clipe, corpoPedido.laco(), fade);
            if (Math.abs(vel - 1) > 0.001) {
                animacao = animacao.faster(vel);
            }
            double inicioTick = corpoPedido.tempo();
            double tmaxTicks = corpoPedido.laco() && corpoPedido.periodo() > 0
                    ? corpoPedido.periodo() * 20.0 : 0;
            // Start position in ticks, including the fade. For example, tempo 1.5 s with fade 2
            // gives 32 ticks; with a 1 s loop period that wraps to 32 % 20 = 12. Positions at or
            // below 0.5 tick play from the start.
            double playTicks = Math.max(0, inicioTick) * 20.0 + fade;
            if (tmaxTicks > 0) {
                playTicks %= tmaxTicks;
            }
            if (playTicks > 0.5) {
                animacao = animacao.at((float) playTicks);
            }
            FightAnimator.play(etapa.corpo.m_19879_(), etapa, 9, tickPct, animacao);
            etapa.clipe = clipe;
            etapa.clipeVel = vel;
        }
    }

    /** Desenha, depois das entidades, a etapa visível de cada sessão com duble. */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent evento) {
        // Only the AFTER_ENTITIES stage draws, so each double is drawn once per frame.
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || DUBLES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        float ptt = evento.getPartialTick();
        for (TransformacaoClient.Sessao sessao : TransformacaoClient.sessoes()) {
            Duble duble = DUBLES.get(sessao.id);
            if (duble == null) {
                continue;
            }
            int etapa = visivel(sessao, duble, ptt);
            if (etapa < 0) {
                continue;
            }
            Entity alvo = minecraft.f_91073_.m_6815_(sessao.entidade);
            if (alvo == null) {
                continue;
            }
            desenhar(minecraft, sessao, duble, duble.etapas.get(etapa), alvo, evento, ptt);
        }
    }

    private static void desenhar(Minecraft minecraft, TransformacaoClient.Sessao sessao, Duble duble,
                                 Etapa palco, Entity alvo, RenderLevelStageEvent evento, float ptt) {
        Janela janela = janela(sessao, palco);
        if (janela == null) {
            return;
        }
        double t = sessao.t(ptt) - janela.de;
        Vec3 camera = evento.getCamera().m_90583_();
        PoseStack poses = evento.getPoseStack();
        Vec3 ponto = alvo.m_20318_(ptt);
        double x = ponto.f_82479_;
        double y = ponto.f_82480_;
        double z = ponto.f_82481_;
        float yaw = sessao.yaw;
        Corpo corpo = palco.corpo;
        corpo.m_6034_(x, y, z);
        corpo.f_19854_ = x;
        corpo.f_19855_ = y;
        corpo.f_19856_ = z;
        corpo.f_19790_ = x;
        corpo.f_19791_ = y;
        corpo.f_19792_ = z;
        corpo.m_146922_(yaw);
        corpo.f_19859_ = yaw;
        corpo.f_20883_ = yaw;
        corpo.f_20884_ = yaw;
        corpo.f_20885_ = yaw;
        corpo.f_20886_ = yaw;
        // Cabeça em neutro.
        corpo.m_146926_(0);
        corpo.f_19860_ = 0;
        corpo.m_20256_(Vec3.f_82478_);
        corpo.m_6853_(true);
        semPassos(corpo);
        if (corpo.m_21223_() < corpo.m_21233_()) {
            corpo.m_21153_(corpo.m_21233_());
        }
        // Aura com os valores da entidade real.
        corpo.aura(TransformacaoClient.auraAlfa(alvo, ptt), TransformacaoClient.auraTamanho(alvo, ptt),
                TransformacaoClient.auraCarregando(alvo, ptt));
        olhos(palco, t);
        cores(palco, t);
        // Altura pela curva da etapa, relativa à altura da entidade real.
        double altura = Math.max(0.2, curva(palco.spec, "altura", t, 1) * duble.hBase);
        // Largura pela curva da etapa (padrão 1), aplicada sobre a escala da altura em X e Z.
        double largura = Math.max(0.2, curva(palco.spec, "largura", t, 1));
        // Scale is the wanted height over the body's own height, and width multiplies it on X and
        // Z. For example, hBase 1.8 and altura 1.2 give 2.16; with hModelo 1.8 that is escalaH
        // 1.2, and largura 0.9 makes escalaL 1.08.
        float escalaH = (float) (altura / palco.hModelo);
        float escalaL = (float) (escalaH * largura);
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        // Light is sampled one block above the feet.
        int luz = LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274561_(x, y + 1, z));
        poses.m_85836_();
        // m_85849_ runs in finally, so it pairs with m_85836_ even when rendering throws.
        // m_109911_ is called on both the normal and the failure path.
        try {
            poses.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
            poses.m_85841_(escalaL, escalaH, escalaL);
            minecraft.m_91290_().m_114384_(corpo, 0, 0, 0, yaw, ptt, poses, bufferSource, luz);
            bufferSource.m_109911_();
        } catch (RuntimeException falha) {
            bufferSource.m_109911_();
        } finally {
            poses.m_85849_();
        }
    }

    @SubscribeEvent
    public static void semNome(RenderNameTagEvent evento) {
        if (evento.getEntity() instanceof Corpo) {
            // Bodies never show a name tag.
            evento.setResult(Event.Result.DENY);
        }
    }

    /** Os miolos e o dono de um corpo em cena são desenhados sem animação de caminhada. */
    @SubscribeEvent
    public static void semPassos(RenderLivingEvent.Pre<?, ?> evento) {
        LivingEntity entidade = evento.getEntity();
        if (entidade instanceof Corpo || TransformacaoClient.donoDoCorpo(entidade)) {
            semPassos(entidade);
        }
    }

    private static void semPassos(LivingEntity entidade) {
        entidade.f_267362_.m_267771_(0); // posição andada
        entidade.f_267362_.m_267566_(0, 1); // velocidade de animação a zero
    }
}
