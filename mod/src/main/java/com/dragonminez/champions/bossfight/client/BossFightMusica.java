package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.trilhasaga.cliente.TrilhaSagaCliente;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Motor da trilha. Uma faixa governante por vez, num canal próprio: enquanto toca, a música do mundo fica no silêncio. Na troca, a faixa que sai cai aos poucos enquanto a nova entra. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossFightMusica extends AbstractTickableSoundInstance {

    /** O que está soando agora. */
    private static BossFightMusica atual;
    /** Uma faixa que ficou tocando até o fim depois do encontro. */
    private static BossFightMusica solta;

    /** Abafamento da trilha, valendo até o instante {@code abafarAte} do relógio da luta. */
    private static float abafarAlvo = 1.0F;
    private static float abafarAte;

    // --- Trilha definida pelo SERVIDOR ---

    /** Músicas do servidor. Quando não-nulo, valem para a definição {@code servidorDef}. */
    private static Map<String, BossFightDef.Musica> servidor;
    private static String servidorDef = "";
    private static boolean ligada = true;
    private static boolean complementos = true;
    private static float corte = 0.8F;

    private final BossFightDef.Musica spec;
    /** Instante (nanoTime) em que esta faixa começou. */
    private final long nasceu = System.nanoTime();
    /** Em que segundo desta faixa a queda começou (-1 enquanto não sai). */
    private float sairEm = -1;
    private float sairDur = 2.5F;
    /** Em que segundo DO ARQUIVO esta faixa começa a soar. */
    private final float inicioArquivo;
    /** Ganho suavizado do abafar/recuperar. */
    private float ganho = 1.0F;

    private BossFightMusica(BossFightDef.Musica spec, SoundEvent ev, float comecoArquivo) {
        super(ev, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.spec = spec;
        // Offset in the file: the spec's start plus the caller's offset, never below 0. For
        // example, inicio 4 and an offset of 10 start at second 14.
        this.inicioArquivo = (float) Math.max(0.0, spec.inicio() + comecoArquivo);
        this.f_119578_ = false; // uma vez; o loop é streaming, não replay do vanilla
        this.f_119582_ = true; // não fica presa à posição de quem ouve
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119577_ = 0;
        this.f_119576_ = 0;
        this.f_119575_ = 0;
        this.f_119579_ = 0; // sem atraso de partida
        this.f_119573_ = 0;
    }

    // --- Trilha definida pelo SERVIDOR ---

    /** Recebe a trilha que o servidor mandou: a definição dona, as chaves de ligação e as músicas. */
    static void doServidor(JsonObject trilha) {
        if (trilha == null || !trilha.has("trilha") || !trilha.get("trilha").isJsonObject()) return;
        JsonObject o = trilha.getAsJsonObject("trilha");
        try {
            servidorDef = BossFightClient.s(trilha, "def");
            ligada = !o.has("ligada") || o.get("ligada").getAsBoolean();
            complementos = !o.has("complementos") || o.get("complementos").getAsBoolean();
            // Missing keys default to on. A cut below 0.05 is raised to 0.05, and an absent cut is
            // 0.8.
            corte = o.has("corte") ? Math.max(0.05F, o.get("corte").getAsFloat()) : 0.8F;
            servidor = BossFightDef.musicas(o.has("musicas") && o.get("musicas").isJsonObject()
                ? o.getAsJsonObject("musicas") : new JsonObject());
        } catch (RuntimeException ignored) {
            servidor = null;
            ligada = true;
            complementos = true;
        }
    }

    static boolean trilhaLigada() { return ligada; }

    /** Diz se um elemento marcado com "t5" e/ou "trilha" vale para o estado atual da trilha. */
    static boolean vale(BossFightDef.Json json) {
        if (json == null) return true;
        // A "t5" element applies only when its flag equals (ligada && complementos). For example,
        // t5=false shows only when the track or the add-ons are off.
        if (json.raw.has("t5") && json.b("t5", true) != (ligada && complementos)) return false;
        if (!json.raw.has("trilha")) return true;
        return json.b("trilha", true) == ligada;
    }

    /**
     * Passa à saga o "corte" da trilha que o servidor mandou. Sem o módulo da saga não acontece
     * nada.
     */
    static void cenaDaSaga(JsonObject trilha) {
        if (trilha == null || !trilha.has("trilha")) return;
        // LinkageError is also swallowed, so the fight runs even when the saga classes are absent.
        try { TrilhaSagaCliente.lutaComecou(corte); } catch (RuntimeException | LinkageError ignored) {}
    }

    private static BossFightDef.Musica cue(BossFightDef d, String chave) {
        // A trilha do servidor manda na definição que ele usou. Outra definição não é atropelada.
        if (servidor != null && d.id.equals(servidorDef)) return servidor.get(chave);
        return d.musicas.get(chave);
    }

    /** Liga a faixa da chave no offset dado. Não faz nada se já é a que vale. */
    static void tocar(BossFightDef def, String chave, float comecoArquivo) {
        if (def == null || chave == null || chave.isEmpty()) return;
        BossFightDef.Musica m = cue(def, chave);
        if (m == null || m.som().isEmpty()) return;

        // A faixa que já governa continua. Reentrar nela jogaria a música fora sem motivo.
        if (atual != null && atual.sairEm < 0 && (atual.spec == m || atual.spec.mesmaFaixa(m))) return;
        ResourceLocation rl = ResourceLocation.m_135820_(m.som());
        if (rl == null) return;

        // A atual SAI (não corta) e a nova entra ao mesmo tempo.
        parar(0.9F);
        soltar(0.9F);
        BossFightMusica n = new BossFightMusica(m, SoundEvent.m_262824_(rl), comecoArquivo);
        atual = n;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91397_().m_120186_();
        mc.m_91106_().m_120367_(n);

        // Se a trilha for a do servidor, a saga é avisada com o corte padrão.
        if (servidor != null && def.id.equals(servidorDef)) {
            try { TrilhaSagaCliente.lutaComecou(0.8F); } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /** Toca a música pedida pelo estado, fora de cena. */
    static void estado(BossFightClient.Estado st) {
        // During a scene the state does not override the music.
        if (st == null || BossCena.ativa()) return;
        if (st.musica() == null || st.musica().isEmpty()) return;
        tocar(BossFightClient.def(), st.musica(), 0);
    }

    /** Pede a saída da faixa governante. {@code sair} em segundos; 0 é corte seco. */
    static void parar(float sair) {
        if (atual == null) return;
        // A zero or negative duration stops the track immediately.
        if (sair <= 0) {
            Minecraft.m_91087_().m_91106_().m_120399_(atual);
            atual = null;
            return;
        }
        // Only the first exit request sets the fade start and length; a later request neither
        // restarts nor shortens it. The instance keeps fading after it is dropped here and stops
        // itself in the tick.
        if (atual.sairEm < 0) { atual.sairEm = atual.segundos(); atual.sairDur = sair; }
        atual = null;
    }

    /**
     * Fim oficial do encontro. Uma faixa que segue e não faz laço fica solta tocando até o fim;
     * senão a atual sai em {@code sair} segundos. A trilha do servidor é esquecida.
     */
    static void fimDoEncontro(float sair) {
        // A track qualifies only if it continues, does not loop and is not already leaving. Any
        // earlier loose track fades first, so only one is kept.
        if (atual != null && atual.spec.segue() && !atual.spec.laco() && atual.sairEm < 0) {
            soltar(0.9F);
            solta = atual;
            atual = null;
        } else {
            parar(sair);
        }
        servidor = null;
        servidorDef = "";
        ligada = true;
        complementos = true;
    }

    static void pararTudo() {
        parar(0);
        if (solta != null) { Minecraft.m_91087_().m_91106_().m_120399_(solta); solta = null; }
        servidor = null;
        servidorDef = "";
        ligada = true;
        complementos = true;
    }

    private static void soltar(float sair) {
        if (solta == null) return;
        if (solta.sairEm < 0) { solta.sairEm = solta.segundos(); solta.sairDur = sair; }
        solta = null;
    }

    /** Abaixa a trilha para {@code nivel} (1 = normal) durante {@code segundos} do relógio da luta. */
    static void abafar(float nivel, float segundos) {
        abafarAlvo = nivel;
        // The deadline is compared with FightClock.tick(). Once it passes, the target returns to
        // 1.
        abafarAte = FightClock.tick() + segundos;
    }

    static boolean tocando() { return atual != null || solta != null; }

    private float segundos() { return (System.nanoTime() - nasceu) / 1_000_000_000f; }

    @Override public boolean m_7784_() { return true; }

    @Override
    public void m_7788_() {
        float t = segundos();

        // Sem laço e com fim marcado: começa a sair a tempo de terminar no fim marcado.
        if (sairEm < 0 && spec.ate() > 0 && !spec.laco()
                && inicioArquivo + t >= spec.ate() - Math.max(0.3F, spec.sai())) {
            sairEm = t;
            sairDur = Math.max(0.3F, spec.sai());
        }

        // Sobe em `entra` segundos e cai em `sairDur`.
        float subida = smoother(t / Math.max(0.05F, spec.entra()));
        float descida = sairEm < 0 ? 1f : down(t, sairEm, sairDur);
        // O ganho rampa por tick até o alvo do abafamento.
        float alvo = FightClock.tick() < abafarAte ? abafarAlvo : 1f;
        // The gain moves 18% of the remaining distance each tick. Going from 1 toward 0.3, it is
        // 0.874 after one tick.
        ganho += (alvo - ganho) * 0.18f;

        this.f_119573_ = Math.max(0f, spec.vol() * subida * descida * ganho);

        // The instance stops itself only after its fade has fully run out.
        if ((sairEm >= 0 && t > sairEm + sairDur)) {
            this.m_119609_();
        }
    }

    private static float down(float t, float quando, float dur) {
        if (t <= quando) return 1;
        float u = Math.min(1f, (t - quando) / Math.max(0.05F, dur));
        // Halfway through the fade (u = 0.5) the level is 0.25.
        return (1 - u) * (1 - u); // quadrática
    }

    /** Curva suave de 0 a 1 (smootherstep). */
    private static float smoother(float x) {
        float v = Math.max(0f, Math.min(1f, x));
        // 6v^5 - 15v^4 + 10v^3. With x = 0.5 this gives 0.5.
        return v * v * v * (v * (v * 6 - 15) + 10);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean loop) {
        return loader.m_120204_(sound.m_119790_(), loop)
            .thenApply(real -> {
                try {
                    // Seamless looping uses a 0.02 s crossfade at the turn point.
                    return (AudioStream) new BossMusicStream(real, inicioArquivo, spec.lacoDe(), spec.lacoAte(), 0.02);
                } catch (IOException e) {
                    return real; // sem trilha seamless, tocar inteira é melhor que cair no silêncio
                }
            });
    }

    /** Música que chega pelo canal comum não compete com a trilha enquanto ela toca. */
    @SubscribeEvent
    public static void calarMusicaDoJogo(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        // Game music is muted only while a track or a loose track exists.
        if (s == null || (atual == null && solta == null)) return;
        if (s.m_8070_() != SoundSource.MUSIC) return;
        if (s instanceof BossFightMusica) return;
        e.setSound(null);
    }

    /** Rede de segurança: esquece faixas que pararam de tocar e para tudo sem jogador. */
    @SubscribeEvent
    public static void tickCliente(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || (atual == null && solta == null)) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nos primeiros 3s o canal pode ainda não ter a faixa; só depois disso ela conta como morta.
        if (atual != null && System.nanoTime() - atual.nasceu > 3_000_000_000L
            && !mc.m_91106_().m_120403_(atual)) atual = null;
        if (solta != null && System.nanoTime() - solta.nasceu > 3_000_000_000L
            && !mc.m_91106_().m_120403_(solta)) solta = null;
        // Se a música do desafio começou, a faixa solta sai.
        if (solta != null && solta.sairEm < 0 && DsMusicaCliente.tocando()) soltar(1.5F);
        // With no player, everything stops and the server track is forgotten.
        if (mc.f_91074_ == null) pararTudo();
    }
}
