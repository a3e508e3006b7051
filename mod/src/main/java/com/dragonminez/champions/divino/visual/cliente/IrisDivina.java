package com.dragonminez.champions.divino.visual.cliente;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.IrisDef;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.DadosII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.NosIICliente;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmOlhosFechados;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.player.Player;

/** Íris dos jogadores divinos, só no cliente. */
public final class IrisDivina {
    private IrisDivina() {}

    /**
     * de returns the single shared instance. The next de call rewrites every field.
     */
    public static final class Olhos {
        IrisDef def = IrisDef.NENHUMA;
        @Nullable AparenciaDivina.Raca estado;
        @Nullable int[] visivel;      // valores visíveis do alvo; null = sem filtro
        public float entrada = 1F;
        public int luzes;
        /**
         * Two buffers selected by indice & 1, so the results for both eyes of one frame do not
         * overwrite each other.
         */
        private final float[][] tmpEstado = new float[2][3];
        private final float[][] tmpCor = new float[2][3];
        private final float[] tmpCabelo = new float[3];

        public float[] olho(float[] base, int indice) {
            float[] tom = base;
            if (tom == null || tom.length < 3) return base;
            // The race appearance changes the tone first. The def tints that result.
            if (estado != null) tom = estado.iris(tom, visivel, tmpEstado[indice & 1]);
            return def.cor(tom, entrada, tmpCor[indice & 1]);
        }

        public float[] cabelo(float[] escuro, float[] base) {
            return estado == null || base == null ? base
                    : estado.cabelo(escuro, base, visivel, tmpCabelo); }
    }

    private static final Olhos OLHOS = new Olhos();

    private static final IrisDef[] DEFS = new IrisDef[RacaDivina.values().length];
    /**
     * -1 forces a fill on the first call.
     */
    private static int versaoVista = -1;

    public static IrisDef def(RacaDivina raca) {
        int v = VisualRecursos.versao();
        // A new resource version drops every cached def, and they are reread lazily.
        if (v != versaoVista) { Arrays.fill(DEFS, null); versaoVista = v; }
        IrisDef d = DEFS[raca.ordinal()];
        if (d == null) DEFS[raca.ordinal()] = d = IrisDef.ler(VisualRecursos.secao(raca.id, "marcas"));
        return d;
    }

    @Nullable
    public static Olhos de(@Nullable Player player, @Nullable StatsData d) {
        if (player == null || !VisualDivino.ligado(VisualConfig.Parte.MARCAS)) return null;
        // Os dois ganchos, separados: íris e aparência.
        boolean cor = VisualDivino.config().gancho("iris");
        boolean recuo = VisualDivino.config().gancho("aparencia");
        if (!cor && !recuo) return null;
        RacaDivina raca = VisualJogador.racaDe(d, VisualConfig.Parte.MARCAS);
        // With no divine race in the marks, only a patamar II form can supply eyes.
        if (raca == null) return deII(player, d, cor, recuo);

        IrisDef def = !cor || !VisualDivino.config().gancho("iris", raca.id)
                ? IrisDef.NENHUMA : def(raca);
        // A cor da íris tem o seu próprio gancho (irisCor) por raça.
        if (def.cor() >= 0 && !VisualDivino.config().gancho("irisCor", raca.id)) def = semCor(raca, def);
        AparenciaDivina.Raca estado = recuo ? AparenciaDivina.de(raca) : null;
        // Nothing to draw: no valid def and no appearance.
        if (!def.vale() && estado == null) return null;

        Olhos o = OLHOS;
        o.def = def;
        o.estado = estado;
        // Visible values are fetched only when an appearance will read them.
        o.visivel = estado == null ? null : AparenciaDivina.visivel(player);
        // Without a fade-in time, the eyes start fully in.
        o.entrada = def.vale() && def.entraMs() > 0
                ? def.entrada(msNaForma(player.m_19879_())) : 1F;
        // A bitmask of IRIS, ESCLERA and UNICO, read by luz. It is 0 when the def is not lit.
        o.luzes = def.acesa()
                ? (IRIS | (def.esclera() ? ESCLERA : 0) | (def.unico() ? UNICO : 0)) : 0;
        return o;
    }

    /**
     * Olhos das formas do patamar II, para quem não tem raça divina nas marcas.
     */
    @Nullable
    private static Olhos deII(Player player, @Nullable StatsData d, boolean cor, boolean recuo) {
        FormaII forma = JogadorII.formaDe(d, VisualConfig.Parte.MARCAS);
        if (forma == null || !RecorteII.visual().aparencia()) return null;
        RacaDivina raca = forma.raca;
        int degrau = JogadorII.degrau(player.m_19879_(), raca);

        IrisDef def = !cor || !VisualDivino.config().gancho("iris", raca.id)
                ? IrisDef.NENHUMA : DadosII.aparencia(raca.id).iris(degrau);
        if (def.cor() >= 0 && !VisualDivino.config().gancho("irisCor", raca.id)) def = semCor(raca, def);
        // Na raça saiyan, a mente clara clareia a íris.
        if (cor && VisualDivino.config().gancho("iris", raca.id)
                && raca == com.dragonminez.champions.divino.RacaDivina.SAIYAJIN) {
            def = com.dragonminez.champions.divino.visual.cliente.IrisDivina
                    .mente(def, degrau, NosIICliente.menteClara(player.m_19879_()));
        }
        // An appearance is attached only when this step's hair strength is above zero.
        AparenciaDivina.Raca estado = recuo && VisualDivino.config().gancho("aparencia", raca.id)
                && DadosII.aparencia(raca.id).cabelo(degrau) > 0F ? AparenciaDivina.deII(raca, degrau) : null;
        if (!def.vale() && estado == null) return null;

        Olhos o = OLHOS;
        o.def = def;
        o.estado = estado;
        // The patamar II appearance ignores visible values.
        o.visivel = null;
        o.entrada = def.vale() && def.entraMs() > 0
                ? def.entrada(msNaForma(player.m_19879_())) : 1F;
        o.luzes = def.acesa()
                ? (IRIS | (def.esclera() ? ESCLERA : 0) | (def.unico() ? UNICO : 0)) : 0;
        return o;
    }

    /** Defs da mente em cache, por degrau e estágio. */
    private static final IrisDef[][] MENTE = new IrisDef[4][4]; // [degrau][estágio]
    private static final IrisDef[] MENTE_DE = new IrisDef[4];

    /**
     * Clareia a íris conforme a mente {@code t}, em {@link #MENTE_PASSOS} estágios: a cor se
     * mistura ao branco pela fração do estágio, e a esclera acende acima de 0,6.
     */
    static IrisDef mente(IrisDef def, int degrau, float t) {
        // Mente quase nula, ou degrau fora da tabela: fica a def de sempre.
        if (t <= 0.02F || degrau < 0 || degrau >= MENTE.length) return def;
        // Definição mudou (recurso novo): reconstrói os estágios
        if (MENTE_DE[degrau] != def) {
            // Compared by identity. A new def instance for the same step drops that step's stages.
            MENTE_DE[degrau] = def;
            java.util.Arrays.fill(MENTE[degrau], null);
        }
        // Example: t = 0.3 gives ceil(1.2) = 2, so stage 1 and clarity 0.5. t = 0.03 gives stage 0
        // and clarity 0.25. Any t above 1 caps at stage 3 and clarity 1.0.
        int estagio = Math.max(1, Math.min(MENTE_PASSOS, (int) Math.ceil(t * MENTE_PASSOS))) - 1;
        IrisDef pronto = MENTE[degrau][estagio];
        if (pronto == null) {
            float clareza = (estagio + 1) / (float) MENTE_PASSOS;
            // Mistura a cor da íris ao branco pela clareza; sem cor, fica branco
            int fundo = def.temCor() ? com.dragonminez.champions.divino.visual.logica.Cor.mix(
                    def.cor(), 0xFFFFFF, clareza) : 0xFFFFFF;
            // The sclera lights only from clarity 0.75, which means stages 2 and 3.
            MENTE[degrau][estagio] = pronto = new IrisDef(true, true, fundo,
                    // A mistura nunca fica abaixo da que a def já tinha
                    def.temCor() ? Math.max(def.mistura(), clareza) : clareza,
                    def.esclera() || clareza > 0.6F, def.unico(), 0);
        }
        return pronto;
    }

    // Cache da def sem cor por raça; refeito quando a def-base muda.
    private static final IrisDef[] SEM_COR = new IrisDef[RacaDivina.values().length];
    private static IrisDef semCor(RacaDivina raca, IrisDef base) {
        IrisDef c = SEM_COR[raca.ordinal()];
        // Compared flag by flag, not by identity, so an equal new base reuses the cached def.
        if (c == null || c.acesa() != base.acesa() || c.esclera() != base.esclera()
                || c.unico() != base.unico() || c.entraMs() != base.entraMs())
            SEM_COR[raca.ordinal()] = c = base.semCor();
        return c;
    }

    @Nullable
    public static Olhos de(@Nullable Player player) {
        if (player == null || !VisualDivino.ligado(VisualConfig.Parte.MARCAS)) return null;
        return de(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    /** Há quantos ms o alvo está nesta forma (0 = acabou de entrar). Poda as saídas. */
    private static final Int2ObjectOpenHashMap<long[]> ENTRADAS = new Int2ObjectOpenHashMap<>();
    private static long ultimaPoda;

    /**
     * Each entry holds {entry time, last look}, in ms.
     */
    private static long msNaForma(int alvo) {
        long agora = VisualJogador.agora();
        // Entries unseen for over 5 s are swept at most every 5 s, not on every look.
        if (agora - ultimaPoda > 5_000L) { // varre quem saiu do mapa, não a cada olhar
            ultimaPoda = agora;
            ENTRADAS.int2ObjectEntrySet().removeIf(e -> agora - e.getValue()[1] > 5_000L);
        }
        long[] e = ENTRADAS.get(alvo);
        if (e == null) ENTRADAS.put(alvo, e = new long[]{agora, agora});
        else if (agora - e[1] > 1_000L) e[0] = agora; // um segundo sem olhar = partiu e voltou
        e[1] = agora;
        return agora - e[0];
    }


    public static final int IRIS = 1;
    public static final int ESCLERA = 2;
    public static final int UNICO = 4;
    /** Número de estágios da mente. */
    static final int MENTE_PASSOS = 4;

    private static final Map<String, Integer> CLASSES = new HashMap<>();
    /**
     * Kept apart from classes 1 and 2, which the checks below treat differently.
     */
    private static final int CLASSE_UNICO = 100; // classe própria do olho único

    /**
     * Luz da textura de olho {@code caminho}, dada a luz limpa {@code nu} e as luzes
     * {@code escolhida} dos olhos. Texturas que não acendem mantêm {@code nu}.
     */
    public static int luz(String caminho, int nu, int escolhida, float T, boolean jogadorOculto) {
        if (escolhida == 0 || jogadorOculto || caminho == null) return nu;
        Integer cached = CLASSES.get(caminho);
        if (cached == null) {
            // Bounded memoization only for real texture paths. Null paths return before here and are never cached.
            if (CLASSES.size() > 2048) CLASSES.clear();
            int c = TmOlhosFechados.classe(caminho);
            // Estas texturas da classe 1 contam como olho único.
            if (c == 1 && (caminho.endsWith("eyes_calm.png") || caminho.endsWith("eyes_feline.png") || caminho.endsWith("eyes_pupilless.png")))
                c = CLASSE_UNICO;
            CLASSES.put(caminho, cached = c);
        }
        int classe = cached;
        // A classe 2 acende sempre; a 1 só com ESCLERA; o olho único com ESCLERA ou UNICO.
        if (classe != 2 && (classe != 1 || (escolhida & ESCLERA) == 0)
                && (classe != CLASSE_UNICO || (escolhida & (ESCLERA | UNICO)) == 0))
            return nu;
        return acesa(nu, T);
    }

    /**
     * Aproxima a luz {@code nu} do máximo pela fração {@code T}, canal a canal (bloco e céu).
     */
    public static int acesa(int nu, float T) {
        // Near 1, it goes straight to full bright and skips the rounding.
        if (T >= 0.999F) return FULL_BRIGHT;
        if (T <= 0F) return nu;
        int b = LightTexture.m_109883_(nu);
        int s = LightTexture.m_109894_(nu);
        // Example: block 3, sky 15, T = 0.5 gives block 3 + round(6) = 9, and sky stays 15.
        return LightTexture.m_109885_(b + Math.round((15 - b) * T), s + Math.round((15 - s) * T));
    }

    /** Luz máxima de bloco e de céu. */
    private static final int FULL_BRIGHT = 240 | (240 << 16);

    /** A cor de cabelo do próprio personagem. */
    public static float[] cabeloDoPersonagem(com.dragonminez.common.stats.character.Character stats) {
        return stats.getRgbHairColor();
    }
}
