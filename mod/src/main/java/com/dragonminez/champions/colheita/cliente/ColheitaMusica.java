package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Música do evento Colheita, tocada no canal RECORDS do sistema de som vanilla. A faixa desejada vem
 * da ficha pessoal ("musica"; o prefixo "pre:" marca o prelúdio, mais baixo) e do momento Marco;
 * trocas de faixa e reinícios perto do fim são feitos com crossfade.
 *
 * <p>A música abaixa (duck) enquanto outra faixa MUSIC/RECORDS do jogo toca ou enquanto o HUD local
 * está oculto ({@link ChampionsCinematicClientState#isLocalHudHidden()}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaMusica {

    private ColheitaMusica() {}

    // ==================== CATÁLOGO ====================

    /** Chave → duração da faixa em segundos. */
    static final Map<String, Double> DURACAO = Map.of(
            "praca", 408.0, "caos", 210.0, "marco", 120.0, "abobora", 153.0, "cemiterio", 265.0);

    /** Duração do crossfade em segundos. */
    static final double FADE = 3.0;

    /** Segundos antes do fim em que a faixa é reiniciada com crossfade. */
    static final double LOOP_ANTES = 4.0;

    /** Faixa tocável: ajusta o volume a cada tick e se encerra ao fim do fade de saída. */
    static final class Faixa extends AbstractTickableSoundInstance {
        final String chave;
        /**
         * Real-time start mark. idade() compares it with the track length to restart LOOP_ANTES
         * seconds before the end, so "praca" (408 s) is replaced at 404 s.
         */
        final long inicioNs = System.nanoTime();
        /** fator: rampa de crossfade [0..1]; alvo: volume final. */
        float fator, alvo;
        boolean saindo;

        Faixa(String chave) {
            super(SoundEvent.m_262824_(new ResourceLocation("dragonminez", "colheita_musica_" + chave)),
                    SoundSource.RECORDS, SoundInstance.m_235150_());
            this.chave = chave;
            this.f_119578_ = false;   // sem loop: o reinício é feito por troca de faixa
            this.f_119579_ = 0;
            this.f_119582_ = true;    // relativo ao tocador: 2D, sem attenuation
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts almost silent and m_7788_ raises it as fator ramps up, so a new track always
            // fades in.
            this.f_119573_ = 0.0001F;
        }

        /** Idade real em segundos desde a criação da faixa. */
        double idade() {
            return (System.nanoTime() - inicioNs) / 1e9;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // Step per tick at 20 ticks per second: 1 / (3 × 20) = 1/60, so a full fade in or out
            // takes 60 ticks, about 3 s.
            float passo = (float) (1F / (FADE * 20F));
            fator = saindo ? Math.max(0F, fator - passo) : Math.min(1F, fator + passo);
            // curva suave (smoothstep) em vez de rampa linear
            float k = fator * fator * (3F - 2F * fator);
            // Smoothstep example: fator 0.25 gives k ≈ 0.156 and fator 0.5 gives 0.5. The volume
            // never goes below 0.0001, even at the bottom of the fade.
            this.f_119573_ = Math.max(0.0001F, k * alvo);
            // Only an instance told to stop ends itself. A track fading in stays at fator 1 until
            // parar() is called.
            if (saindo && fator <= 0F) {
                m_119609_();
            }
        }

        float atual() {
            return f_119573_;
        }

        void parar() {
            saindo = true;
        }

        boolean acabou() {
            return m_7801_();
        }
    }

    private static Faixa atual;
    /**
     * Tracks fading out after being replaced or stopped. They keep getting volume updates until
     * acabou() reports them done.
     */
    private static final List<Faixa> SAINDO = new ArrayList<>();

    // ==================== SENSOR: OUTRA MÚSICA NO AR ====================

    /** Outras faixas MUSIC/RECORDS vistas no PlaySoundEvent; as inativas são removidas em outraMusica(). */
    private static final Set<SoundInstance> OUTRAS = java.util.Collections.newSetFromMap(new WeakHashMap<>());

    /** Fim do momento Marco (ms). */
    private static long marcoAteMs;

    @SubscribeEvent
    public static void tocou(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        // Our own tracks are excluded so the duck never lowers this music because of itself.
        if (s == null || s instanceof Faixa) {
            return;
        }
        SoundSource src = s.m_8070_();
        if (src == SoundSource.MUSIC || src == SoundSource.RECORDS) {
            OUTRAS.add(s);
        }
    }

    /** Há outra faixa no ar agora, ou o HUD local está oculto? (nossas próprias faixas ficam fora
     *  pelo instanceof acima: o duck da música não pode abaixar a própria) */
    static boolean outraMusica() {
        net.minecraft.client.sounds.SoundManager sm =
                net.minecraft.client.Minecraft.m_91087_().m_91106_();
        // Iterates a copy because inactive entries are removed from OUTRAS inside the loop.
        // Entries also vanish once the sound instance is no longer referenced, since the keys are
        // weak.
        for (SoundInstance s : new ArrayList<>(OUTRAS)) {
            if (sm.m_120403_(s)) {
                return true;
            }
            OUTRAS.remove(s);
        }
        try {
            return ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    // ==================== MASTER ====================

    /** Fator de duck suavizado [0..1]. */
    private static float duck = 1f;

    static com.dragonminez.common.config.GeneralUserConfig opcoes() {
        try {
            return com.dragonminez.common.config.ConfigManager.getUserConfig();
        } catch (RuntimeException | LinkageError opcoesIndisponiveis) {
            // Null means options are unavailable, and tick() then keeps the music on at volume
            // 0.7.
            return null;
        }
    }

    /** Marco: ativa o momento por musicaMarcoSegundos (padrão 75 s) a partir de agora. */
    static void momento() {
        double s = ColheitaCliente.dbl(ganhos(), "musicaMarcoSegundos");
        // A non-positive value falls back to 75 s, giving marcoAteMs = now + 75000.
        marcoAteMs = System.currentTimeMillis() + (long) ((s > 0 ? s : 75) * 1000);
    }

    /** Bloco "ganhos" das definições do evento, ou um objeto vazio. */
    static JsonObject ganhos() {
        JsonObject d = ColheitaCliente.defs();
        // A fresh empty object when the block is missing, so every lookup falls back to its
        // default.
        return d.has("ganhos") && d.get("ganhos").isJsonObject() ? d.getAsJsonObject("ganhos") : new JsonObject();
    }

    // ==================== TICK ====================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        try {
            // With no local player the wish is empty and any playing track fades out.
            String desejo = mc.f_91074_ == null ? "" : ColheitaCliente.str(
                    ColheitaCliente.pessoal(), "musica");
            // volume base da faixa (padrão 0.55)
            float base = (float) ColheitaCliente.dbl(ganhos(), "musicaVolume");
            // Written as !(base > 0) so zero, negative and NaN values all fall back to 0.55.
            if (!(base > 0F)) {
                base = 0.55F;
            }
            // The prelude takes precedence over the Marco moment. "pre:praca" plays "praca" at
            // 0.55 × 0.6 = 0.33 before the user volume is applied.
            if (desejo.startsWith("pre:")) {
                // PRELÚDIO: toca mais baixo, escalado por musicaPreVolume (padrão 0.6)
                desejo = desejo.substring(4);
                float pv = (float) ColheitaCliente.dbl(ganhos(), "musicaPreVolume");
                base *= (pv > 0F ? pv : 0.6F);
            } else if (!desejo.isEmpty() && System.currentTimeMillis() < marcoAteMs) {
                // momento Marco: troca pela faixa musicaMarco (padrão "marco")
                String m = ColheitaCliente.str(ganhos(), "musicaMarco");
                // The Marco track must also be a DURACAO key, or the check below silences it.
                desejo = m.isEmpty() ? "marco" : m;
            }
            com.dragonminez.common.config.GeneralUserConfig c = opcoes();
            boolean ligada = c == null || c.getEventoMusica();   // fallback: ligada
            float vol = c == null ? 0.7F : c.getEventoMusicaVolume().floatValue();
            if (!ligada || vol <= 0.001F || !DURACAO.containsKey(desejo)) {
                // desligada, sem volume ou faixa desconhecida: sem música
                desejo = "";
            }

            // MASTER: o duck desce rápido enquanto outra música toca ou o HUD está oculto, e volta devagar
            float duckAlvo = outraMusica() ? 0f : 1f;
            // Per-tick exponential approach. Falling closes 12% of the gap (1 → 0.88 after one
            // tick) and rising closes 3%, so recovering 95% takes about 100 ticks (5 s). duck
            // nears its target but never reaches it exactly.
            duck += (duckAlvo - duck) * (duckAlvo < duck ? 0.12f : 0.03f);
            // Example with defaults and no duck: 0.55 × 0.7 × 1 = 0.385.
            float alvo = base * vol * duck;

            net.minecraft.client.sounds.SoundManager sm = mc.m_91106_();

            if (desejo.isEmpty()) {
                if (atual != null) {
                    atual.parar();
                    SAINDO.add(atual);
                    atual = null;
                }
            } else {
                double dur = DURACAO.get(desejo);
                // Restart when the wish changes, when the instance has ended, or when it is within
                // LOOP_ANTES of its length. The old track fades out while the new one fades in.
                boolean trocar = atual == null || !atual.chave.equals(desejo) || atual.acabou()
                        || atual.idade() >= dur - LOOP_ANTES;   // perto do fim: recomeça com crossfade
                if (trocar) {
                    if (atual != null) {
                        atual.parar();
                        SAINDO.add(atual);
                    }
                    atual = new Faixa(desejo);
                    sm.m_120367_(atual);
                }
            }

            // as faixas saindo seguem o mesmo volume alvo durante o fade
            if (atual != null) {
                atual.alvo = alvo;
            }
            // Fading tracks share the current target, so ducking and volume changes also reach
            // them.
            for (Faixa f : SAINDO) {
                f.alvo = alvo;
            }
            // Finished instances are dropped only after their volume has been set this tick.
            SAINDO.removeIf(Faixa::acabou);
        } catch (RuntimeException f) {
            // A failure skips only this tick, and the next tick retries from the same state.
            ColheitaCliente.LOG.warn("[Colheita] music tick failed: {}", f.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        net.minecraft.client.sounds.SoundManager sm = net.minecraft.client.Minecraft.m_91087_().m_91106_();
        // Logging out stops everything at once with no fade. It also clears the Marco deadline so
        // it cannot carry into the next session.
        if (atual != null) {
            sm.m_120399_(atual);
        }
        for (Faixa f : SAINDO) {
            sm.m_120399_(f);
        }
        atual = null;
        SAINDO.clear();
        OUTRAS.clear();
        marcoAteMs = 0;
    }

    /** Resumo do que a música está fazendo agora, para diagnóstico. */
    public static String auditInfo() {
        return atual == null ? "musica=-"
                : String.format(java.util.Locale.ROOT, "musica=%s vol=%.2f idade=%.0f duck=%.2f",
                atual.chave, atual.atual(), atual.idade(), duck);
    }
}
