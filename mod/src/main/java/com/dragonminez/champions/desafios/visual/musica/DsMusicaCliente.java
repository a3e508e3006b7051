package com.dragonminez.champions.desafios.visual.musica;

import com.dragonminez.champions.api.musica.MusicaCenaS2C;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.visual.DsVisualDados;
import com.dragonminez.champions.desafios.visual.fx.DsOrcamento;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Música do cliente, organizada por dono: {@link #TOCANDO} mapeia dono → faixa
 * viva, {@link #PENDENTES} guarda a próxima entrada agendada de cada dono e
 * {@link #SAINDO} as faixas em fade-out.
 *
 * <p>Estados que só abafam não trocam de faixa: mudam o volume da faixa base
 * que já toca, mantendo a posição no arquivo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsMusicaCliente {

    /** Dono da música dos Desafios. */
    public static final String DONO = "desafios";

    /** Cruzada padrão entre duas entradas. */
    static final float CRUZADA = 1.5f;
    /** Corte seco, usado quando a nova entrada é a mesma faixa. */
    static final float CORTE = 0.06f;
    /** Entrada sem faixa anterior. */
    static final float ENTRADA_SECA = 1.0f;
    /** Rampa do abafo da cena e das mudanças de volume da base. */
    static final float ABAFAR_RAMPA = 0.6f;
    /** Saída de tudo quando os Desafios terminam. */
    static final float SAIDA_FIM = 2.5f;

    private DsMusicaCliente() {}

    private static final Map<String, Faixa> TOCANDO = new HashMap<>();
    private static final List<Faixa> SAINDO = new ArrayList<>();
    private static final Map<String, Pendente> PENDENTES = new HashMap<>();

    private static String estadoAtual = "";
    /** Alvo do abafo da cena atual (1 sem abafo; 0.3 nas fases abafadas). */
    private static float abafoCena = 1f;
    private static long ultimoStinger = -100_000_000_000L;

    /** Enquanto verdadeiro, só a derrota troca o estado da música. */
    public static BooleanSupplier cenaSegura = () -> false;

    private record Pendente(DsMusicaDef def, long quandoNanos, float fadeIn, boolean seek, float volume,
            boolean soltaAbafo) {
        Pendente(DsMusicaDef def, long quandoNanos, float fadeIn, boolean seek, float volume) {
            this(def, quandoNanos, fadeIn, seek, volume, false);
        }
    }

    public static void estado(DsEstado antes, DsEstado agora) {
        if (!agora.ativa()) {
            if (antes.ativa()) pararTudo(SAIDA_FIM);
            estadoAtual = "";
            abafoCena = 1f;
            return;
        }
        DsFase f = agora.fase();
        if (f != antes.fase()) {
            // Passagem, saída e fase de chefe: abafa a cena abaixo da base.
            abafar(DONO, f == DsFase.PASSAGEM || f == DsFase.SAIDA || f == DsFase.CHEFE_FASE ? 0.3f : 1f, ABAFAR_RAMPA);
        }
        String pedido = idDe(agora);
        if (pedido.equals(estadoAtual)) return;
        // estadoAtual is left unchanged on purpose, so the same request is retried on every call
        // and applies once cenaSegura turns false.
        if (cenaSegura.getAsBoolean() && !pedido.equals("derrota")) return;
        estadoAtual = pedido;

        if (pedido.isEmpty()) {
            parar(DONO, CRUZADA); // sem música pedida: a faixa atual sai em fade-out
            return;
        }
        // Já agendado ou tocando esse estado → só segue.
        Pendente p = PENDENTES.get(DONO);
        // A repeated request for a state that is already queued or playing must not restart the
        // track.
        if (p != null && p.def().estado().equals(pedido)) {
            PENDENTES.put(DONO, new Pendente(p.def(), p.quandoNanos(), p.fadeIn(), p.seek(),
                    p.def().volume(), p.soltaAbafo()));
            return;
        }
        Faixa f0 = TOCANDO.get(DONO);
        if (f0 != null && f0.def.estado().equals(pedido)) {
            f0.volumeBase(f0.def.volume(), ABAFAR_RAMPA);
            return;
        }

        tocarEstado(pedido, false);
    }

    public static String idDe(DsEstado e) {
        String m = e.musica() == null ? "" : e.musica();
        if (m.equals("vitoria")) return e.rift() ? "vitoria_rift" : "vitoria_ls";
        return m;
    }

    /**
     * Toca ou cruza para um estado. Se o estado só abafa, muda apenas o volume
     * da faixa base quando ela já toca; senão agenda a base com o volume
     * reduzido pela razão de mix.
     */
    public static void tocarEstado(String id, boolean seco) {
        DsMusicaDef def = DsVisualDados.musica().get(id);
        if (def == null) return;
        if (def.soAbafa()) {
            DsMusicaDef base = DsVisualDados.musica().get(def.abafa());
            if (base == null) return;
            Faixa f = TOCANDO.get(DONO);
            if (f != null && f.def.faixa().equals(base.faixa())) {
                f.volumeBase(base.volume() * razao(def, base), ABAFAR_RAMPA);
            } else {
                programar(DONO, base, seco, base.volume() * razao(def, base));
            }
            return;
        }
        Faixa f = TOCANDO.get(DONO);
        // Returning to the state that already plays, for example after a muffle-only state, only
        // ramps the volume back to the definition's level.
        if (f != null && f.def.estado().equals(def.estado())) {
            f.volumeBase(def.volume(), ABAFAR_RAMPA);
            return;
        }
        programar(DONO, def, seco, def.volume());
    }

    /** Fração que o volume do alvo mantém sobre o volume da base (razão de mix). */
    private static float razao(DsMusicaDef abafado, DsMusicaDef base) {
        // With base mix 0.5 and muffled mix 0.2, the ratio is 0.4. The result is capped at 1, so a
        // muffle never raises the volume. A base mix of 0 or less falls back to half.
        return base.mix() <= 0 ? 0.5f : Math.min(1f, abafado.mix() / base.mix());
    }

    /**
     * Agenda um estado para daqui a {@code segundos}, soltando o abafo da cena.
     * Estados que só abafam são ignorados.
     */
    public static void tocarEm(String id, float segundos) {
        DsMusicaDef def = DsVisualDados.musica().get(id);
        if (def == null || def.soAbafa()) return;
        Faixa f = TOCANDO.get(DONO);
        if (f != null && f.def.estado().equals(id)) return;
        // This sets estadoAtual first, so a later estado() asking for the same id returns early
        // instead of rescheduling.
        estadoAtual = id;
        boolean seek = f != null && f.def.faixa().equals(def.faixa());
        PENDENTES.put(DONO, new Pendente(def, System.nanoTime() + (long) (Math.max(0, segundos) * 1e9),
                seek ? CORTE : 0.25f, seek, def.volume(), true));
    }

    /** Programa a entrada de uma faixa num dono: cruza no próximo tempo-1 da faixa atual. */
    private static void programar(String dono, DsMusicaDef def, boolean seco, float volume) {
        Faixa atual = TOCANDO.get(dono);
        long agora = System.nanoTime();
        // A dry request, or a request with no current track, is due right away. The fade is 1 s
        // when nothing plays and CRUZADA when it replaces a track, with no seek.
        if (atual != null && !seco) {
            boolean seek = atual.def.faixa().equals(def.faixa());
            float espera = atual.esperaProximoUm();
            PENDENTES.put(dono, new Pendente(def, agora + (long) (espera * 1e9),
                    seek ? CORTE : CRUZADA, seek, volume));
        } else {
            PENDENTES.put(dono, new Pendente(def, agora, atual == null ? 1f : CRUZADA, false, volume));
        }
    }

    /** Comando de cena recebido por pacote S2C. */
    public static void comando(MusicaCenaS2C p) {
        if (p == null) return;
        String dono = p.dono().isEmpty() ? "skript" : p.dono();
        switch (p.acao()) {
            case 0 -> {
                if (!p.faixaValida()) return;
                // This is four beats per bar. At 120 bpm the bar is 2.0 s. A bpm of 0 or less
                // gives 0, which turns the grid off.
                float compasso = p.bpm() > 0 ? 240f / p.bpm() : 0f;
                // mix is 1 and abafa is empty, so a scene track is never a muffle-only state.
                // fadeOut arrives in ticks: 40 becomes 2 s.
                DsMusicaDef def = new DsMusicaDef("api:" + p.faixa() + "@" + p.de(), p.faixa(),
                        p.de(), p.ate(), p.lacoDe(), p.lacoAte(), 0.02f,
                        Math.max(0f, Math.min(1f, p.volume())), 1f, p.bpm(), compasso,
                        p.faseGrade(), p.fadeOut() / 20f, "");
                Faixa atual = TOCANDO.get(dono);
                long agora = System.nanoTime();
                // bpm>0 → alinha na batida; bpm<=0 → entra no próximo tick.
                float espera = atual != null && p.bpm() > 0 ? atual.esperaProximoUm() : 0f;
                boolean seek = atual != null && atual.def.faixa().equals(def.faixa());
                // fadeIn is in ticks (20 per second). A value of 0 or less falls back to the
                // default entry fade.
                float fade = p.fadeIn() > 0 ? p.fadeIn() / 20f : (atual == null ? 1f : CRUZADA);
                PENDENTES.put(dono, new Pendente(def, agora + (long) (espera * 1e9),
                        seek ? CORTE : fade, seek, def.volume()));
            }
            case 1 -> {
                if (p.faixaValida()) {
                    // For a stinger, de is reused as the pitch. A value of 0 or less means normal
                    // pitch 1.
                    stinger(p.faixa(), p.volume(), p.de() <= 0 ? 1f : p.de(), false);
                }
            }
            case 2 ->
                    parar(dono, Math.max(0.05f, p.fadeOut() / 20f));
            case 3 ->
                    abafar(dono, Math.max(0f, Math.min(1f, p.volume())), Math.max(0.05f, p.fadeIn() / 20f));
            default -> { }
        }
    }

    /**
     * Abafa a faixa de um dono. Para o dono dos Desafios também guarda o alvo
     * como abafo da cena, aplicado às faixas que entrarem depois.
     */
    public static void abafar(String dono, float alvo, float rampa) {
        // The target is stored even when no track plays, so the next track for DONO starts already
        // muffled (see comecar).
        if (DONO.equals(dono)) abafoCena = alvo;
        Faixa f = TOCANDO.get(dono);
        if (f != null) f.abafo(alvo, rampa);
    }

    /** Para um dono, com saída de fade-out. */
    public static void parar(String dono, float saida) {
        // The pending entry is dropped too, otherwise a scheduled entry would start after the
        // stop.
        PENDENTES.remove(dono);
        Faixa f = TOCANDO.remove(dono);
        if (f != null) {
            f.sair(saida);
            SAINDO.add(f);
        }
    }

    /** Descarta os pendentes e tira todas as faixas com fade-out. */
    public static void pararTudo(float saida) {
        PENDENTES.clear();
        for (Faixa f : TOCANDO.values()) {
            f.sair(saida);
            SAINDO.add(f);
        }
        TOCANDO.clear();
    }

    /** Há faixa tocando ou agendada? */
    public static boolean tocando() {
        return !TOCANDO.isEmpty() || !PENDENTES.isEmpty();
    }

    /** O estado da faixa que toca para os Desafios; vazio se nenhuma. */
    public static String estadoTocando() {
        Faixa f = TOCANDO.get(DONO);
        return f == null ? "" : f.def.estado();
    }

    /** Posição real no arquivo (segundos) da faixa dos Desafios; -1 se nenhuma. */
    public static float posicao() {
        Faixa f = TOCANDO.get(DONO);
        return f == null ? -1f : f.posArquivo();
    }

    /**
     * Stinger pontual com intervalo mínimo. Com {@code forcado} ignora o
     * intervalo e não marca o último.
     */
    public static boolean stinger(String som, float volume, float tom, boolean forcado) {
        if (som == null || !som.startsWith("dragonminez:")) return false;
        long agora = System.nanoTime();
        float intervalo = 4.0f;
        // A malformed stingerIntervalo keeps the 4 s default.
        try { if (DsVisualDados.trocaMusica().has("stingerIntervalo")) intervalo = DsVisualDados.trocaMusica().get("stingerIntervalo").getAsFloat(); } catch (RuntimeException ignored) {}
        if (!forcado && agora - ultimoStinger < (long) (intervalo * 1e9)) {
            DsOrcamento.descartou(DsOrcamento.Item.STINGER);
            return false;
        }
        ResourceLocation id = ResourceLocation.m_135820_(som);
        if (id == null) return false;
        // A forced stinger does not reset the interval for the unforced ones.
        if (!forcado) ultimoStinger = agora;
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(id, SoundSource.PLAYERS,
                volume, tom, RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        DsOrcamento.contou(DsOrcamento.Item.STINGER);
        return true;
    }

    /** Som do namespace dragonminez tocado na cena, sem intervalo nem contagem de orçamento. */
    public static void somCena(String som, float volume, float tom) {
        ResourceLocation id = som == null ? null : ResourceLocation.m_135820_(som);
        if (id == null || !"dragonminez".equals(id.m_135827_())) return;
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(id, SoundSource.PLAYERS,
                volume, tom, RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            if (!TOCANDO.isEmpty() || !SAINDO.isEmpty()) pararTudo(0.05f);
            return;
        }
        long agora = System.nanoTime();
        if (!PENDENTES.isEmpty()) {
            // The iterator removes the entry before comecar runs. comecar touches TOCANDO and
            // SAINDO only, never PENDENTES, so the iteration stays valid.
            var it = PENDENTES.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                Pendente p = en.getValue();
                if (agora < p.quandoNanos()) continue;
                it.remove();
                comecar(en.getKey(), p);
            }
        }
        SAINDO.removeIf(f -> f.m_7801_() || f.acabou);
        // This frees the owner of a track that ended on its own, so tocando() and estadoTocando()
        // report nothing for it.
        TOCANDO.values().removeIf(f -> f.acabou);
    }

    private static void comecar(String dono, Pendente p) {
        Minecraft mc = Minecraft.m_91087_();
        // Substituição: a velha sai com corte seco (mesma faixa) ou cruzada.
        Faixa velha = TOCANDO.remove(dono);
        if (velha != null) {
            // The outgoing track uses the short cut when the same file resumes, so the two copies
            // do not overlap audibly.
            velha.sair(p.seek() ? CORTE : CRUZADA);
            SAINDO.add(velha);
        }
        ResourceLocation id = ResourceLocation.m_135820_(p.def().faixa());
        // Only the dragonminez namespace is played. Otherwise the owner is left without a track.
        if (id == null || !"dragonminez".equals(id.m_135827_())) return;
        // A faixa toca na categoria RECORDS (slider de Jukebox/Note Blocks).
        Faixa f = new Faixa(p.def(), SoundEvent.m_262824_(id), p.def().de(), p.fadeIn(), p.volume());
        if (DONO.equals(dono)) {
            if (p.soltaAbafo()) abafoCena = 1f;
            // The 0.01 s ramp makes the scene muffle apply almost on the first tick, so no
            // unmuffled peak is heard.
            f.abafo(abafoCena, 0.01f);
        }
        mc.m_91397_().m_120186_(); // para a música vanilla antes da nova faixa
        mc.m_91106_().m_120367_(f);
        TOCANDO.put(dono, f);
        DsOrcamento.contou(DsOrcamento.Item.TROCA_MUSICA);
    }

    // Enquanto alguma faixa nossa toca, a música vanilla (categoria MUSIC) é descartada.
    @SubscribeEvent
    public static void calarVanilla(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        // Our own Faixa instances are exempt so they never silence each other.
        if (s != null && !TOCANDO.isEmpty()
                && s.m_8070_() == SoundSource.MUSIC
                && !(s instanceof Faixa)) {
            e.setSound(null);
        }
    }

    /** Desconectou do servidor: para tudo na hora. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        PENDENTES.clear();
        // Sem fade-out: as faixas param imediatamente.
        for (Faixa f : TOCANDO.values()) f.stopNow();
        for (Faixa f : SAINDO) f.stopNow();
        TOCANDO.clear();
        SAINDO.clear();
        estadoAtual = "";
        abafoCena = 1f;
    }

    /**
     * A faixa: volume-base com rampa exponencial, abafo multiplicativo com rampa
     * própria, smootherstep na entrada e saída quadrática por comando.
     */
    static final class Faixa extends AbstractTickableSoundInstance {
        final DsMusicaDef def;
        private final float inicio;
        private final long nanos0;

        private float base; private float baseAlvo; private float baseRampa = 1f;
        private float abafo = 1f; private float abafoAlvo = 1f; private float abafoRampa = 0.6f;
        private float entrada; private float entradaDur;
        private float saidaDe = -1f; private float saidaDur = 1f;
        boolean acabou;

        Faixa(DsMusicaDef def, SoundEvent ev, float inicio, float fadeIn, float volumeBase) {
            super(ev, SoundSource.RECORDS, SoundInstance.m_235150_());
            this.def = def;
            this.inicio = inicio;
            this.nanos0 = System.nanoTime();
            this.baseAlvo = volumeBase;
            // base starts at its target so that only the entry fade shapes the start. Otherwise
            // the start would be attenuated twice.
            this.base = volumeBase; // a entrada é feita pelo fade, não pela rampa da base
            // The 0.01 s floor keeps the division in the entry fraction away from zero.
            this.entradaDur = Math.max(0.01f, fadeIn);
            this.f_119578_ = false; this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119577_ = 0; this.f_119576_ = 0; this.f_119575_ = 0; this.f_119579_ = 0;
            this.f_119573_ = 0.0001f;
        }

        float segundos() { return (System.nanoTime() - nanos0) / 1e9f; }

        /** Posição real do arquivo agora (dobrando no laço). */
        float posArquivo() { return def.posArquivo(inicio, segundos()); }

        /** Prazo (s) até o próximo tempo-1 a partir da posição do arquivo. */
        float esperaProximoUm() { return def.esperaProximoUm(posArquivo()); }

        void volumeBase(float alvo, float rampa) { this.baseAlvo = alvo; this.baseRampa = Math.max(0.05f, rampa); }
        void abafo(float alvo, float rampa) { this.abafoAlvo = alvo; this.abafoRampa = Math.max(0.01f, rampa); }

        void sair(float s) {
            // Only the first call counts. Later calls cannot lengthen or shorten an exit already
            // in progress.
            if (saidaDe < 0) { saidaDe = segundos(); saidaDur = Math.max(0.02f, s); }
        }

        /** Para a faixa na hora e a marca como acabada. */
        void stopNow() {
            m_119609_();
            acabou = true;
        }

        @Override public boolean m_7784_() { return true; }

        @Override
        public void m_7788_() {
            float t = segundos();
            // The ramps assume one call per tick. The entry and exit fades use real elapsed time
            // instead.
            float dt = 0.05f; // 50 ms fixos: um tick do cliente
            // With a 0.6 s ramp, each tick closes about 22% of the gap (1 − e^−0.25). After one
            // ramp length about 95% is covered (e^−3 ≈ 0.05).
            base += (baseAlvo - base) * (1f - (float) Math.exp(-dt * 3f / baseRampa));
            abafo += (abafoAlvo - abafo) * (1f - (float) Math.exp(-dt * 3f / abafoRampa));
            entrada = Math.min(1f, t / entradaDur);
            float sai = 1f;
            if (saidaDe >= 0) {
                // u is the fraction of the exit already done. At u = 0.5 the gain is 0.25.
                float u = Math.min(1f, (t - saidaDe) / saidaDur);
                sai = (1f - u) * (1f - u); // fade-out na curva
            }
            // Sem laço e com 'ate': fade-out antes do fim da janela e para logo depois.
            if (!def.temLaco() && def.ate() > 0) {
                // fim is measured in elapsed seconds, because inicio is the file start. With de =
                // 10 and ate = 40, fim = 30 and the default 0.3 s fade runs from 29.7; the track
                // stops after 30.1.
                float fim = def.ate() - inicio;
                // Duração do fade final: 'saida' da definição ou 0,3s.
                float s = def.saida() > 0 ? def.saida() : 0.3f;
                if (t > fim - s) sai = Math.min(sai, Math.max(0f, (fim - t) / s));
                if (t > fim + 0.1f) { m_119609_(); acabou = true; return; }
            }
            f_119573_ = Math.max(0.0001f, base * abafo * smoother(entrada) * sai);
            if (saidaDe >= 0 && t > saidaDe + saidaDur) {
                m_119609_(); // para só no fim da rampa de saída
                acabou = true;
            }
        }

        private static float smoother(float x) {
            // Smootherstep has zero slope at both ends, and x = 0.5 gives 0.5.
            x = Math.max(0, Math.min(1, x)); return x * x * x * (x * (x * 6 - 15) + 10);
        }

        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary library, Sound sound, boolean looping) {
            return library.m_120204_(sound.m_119790_(), looping).thenApply(in -> {
                try {
                    // The stream is given the file position one tick (0.05 s) ahead. A loop end of
                    // −1 tells it there is no loop.
                    return new DsMusicaStream(in,
                            () -> inicio + segundos() + 0.05,
                            def.temLaco() ? def.lacoDe() : -1.0, def.lacoAte(), def.emenda());
                } catch (IOException e) {
                    return in; // sem emenda nem laço, mas sem perder a faixa
                }
            });
        }
    }
}
