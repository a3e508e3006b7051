package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.net.BossFightS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente das lutas de chefe: guarda o estado do encontro em curso, distribui os pacotes
 * do servidor e prende o jogador durante as cenas.
 */
@Mod.EventBusSubscriber(modid =  "dragonminez", value =  Dist.CLIENT)
public final class BossFightClient {

    private BossFightClient() {}

    /** Dono das animações tocadas por pacote. */
    static final Object DONO_GOLPE = new Object();
    static final int PRIORIDADE_GOLPE = 27;

    /** O encontro em curso, como o servidor o descreveu. */
    record Estado(int enc, String def, int boss, String quest, int fase, int fases, String faseNome,
                  String estado, String musica) {}

    private static Estado estado;

    /** Estado atual do encontro (null = nenhum). */
    static Estado estado() { return estado; }

    static BossFightDef def() { return estado == null ? null : BossFightDefs.porId(estado.def()); }

    static int boss() { return estado == null ? -1 : estado.boss(); }

    /** Resumo legível do estado atual, para auditoria. */
    public static String auditEstado() {
        Estado e = estado;
        return e == null ? "sem encontro"
                : "enc=" + e.enc() + " def=" + e.def() + " boss=" + e.boss() + " fase=" + e.fase() + "/" + e.fases()
                + " estado=" + e.estado() + " musica=" + e.musica()
                + " cena=" + BossCena.auditCena() + " t=" + Math.round(BossCena.auditTempo())
                + " tocando=" + BossFightMusica.tocando();
    }

    /** A entidade {@code id} é o chefe do encontro em curso da quest {@code quest}? */
    public static boolean marcaChefe(String quest, int id) {
        Estado e = estado;
        return e != null && e.boss() == id && e.quest() != null && e.quest().equals(quest);
    }

    // ===================== recepção dos pacotes S2C =====================

    public static void receber(BossFightS2C m) {
        JsonObject c = m.corpo();
        // A runtime failure in any packet is logged at debug level and the packet is dropped,
        // instead of propagating.
        try {
            switch (m.tipo()) {
                case 1 -> { // estado do encontro
                    // The music sees the raw packet before the new state is stored, and the
                    // resulting state right after.
                    BossFightMusica.doServidor(c);
                    Estado anterior = estado;
                    // Missing or non-primitive fields become -1 or the empty string.
                    estado = new Estado(i(c, "enc"), s(c, "def"), i(c, "boss"), s(c, "quest"),
                            i(c, "fase"), i(c, "fases"), s(c, "faseNome"), s(c, "estado"),
                            s(c, "musica"));
                    // encontro novo ou troca de fase
                    if (anterior == null || anterior.enc() != estado.enc()
                            || anterior.fase() != estado.fase()) {
                        // Only a new encounter or a phase change notifies the HUD; repeated status
                        // packets for the same phase do not.
                        com.dragonminez.champions.bossfight.client.BossHud.novaFase(estado);
                    }
                    BossFightMusica.estado(estado);
                }

                case 2 -> { // começo de cena
                    BossFightMusica.doServidor(c);
                    BossFightMusica.cenaDaSaga(c);
                    // The encounter's animations are registered before the scene starts.
                    clipesDoPublico(c);
                    BossCena.comecar(c);
                }

                case 3 -> BossCena.fimDoServidor(i(c, "seq")); // fim de cena

                case 4 -> { // troca do chefe
                    // Only the boss id changes; every other field of the state is kept.
                    BossCena.troca(i(c, "seq"), i(c, "boss"));
                    if (estado != null) {
                        estado = new Estado(estado.enc(), estado.def(), i(c, "boss"), estado.quest(),
                                estado.fase(), estado.fases(), estado.faseNome(), estado.estado(),
                                estado.musica());
                    }
                }

                case 5 -> com.dragonminez.champions.bossfight.client.BossHud.fala(BossFightDefs.porId(s(c, "def")), s(c, "fala"), i(c, "boss"), false);

                case 7 -> { // golpe
                    clipesDoPublico(c);
                    BossFx.golpe(c);
                }

                case 8 -> { // fim do encontro
                    // An end carrying a different encounter id is ignored, so it cannot clear the
                    // current encounter.
                    if (estado != null && estado.enc() == i(c, "enc"))
                        limpar(true);
                }

                case 9 -> anim(c); // animação

                case 10 -> {
                    clipesDoPublico(c);
                    BossFx.aberto(c);
                }

                // Unknown types, including 6, are ignored.
                default -> {
                }
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ bossfight] pacote {} falhou: {}", m.tipo(), e.toString());
        }
    }

    /**
     * Pacotes com {@code publico} ou {@code avisoId}: registra as animações do encontro {@code def}.
     */
    private static void clipesDoPublico(JsonObject c) {
        // Only packets carrying publico or avisoId register animations, and an unknown def is
        // skipped.
        if (!c.has("publico") && !c.has("avisoId")) return;
        BossFightDef d = BossFightDefs.porId(s(c, "def"));
        if (d == null) return;
        for (String a : d.animacoes) {
            ResourceLocation rl = ResourceLocation.m_135820_(a);
            if (rl != null) FightAnimator.registerAnimations(rl);
        }
    }

    /** Toca ou para (clipe vazio) uma animação na entidade {@code ent}. */
    private static void anim(JsonObject c) {
        int ent = i(c, "ent");
        String clip = s(c, "clip");
        float tick = FightClock.tick();
        // A missing clip also reads as empty, so it stops the animation too.
        if (clip.isEmpty()) {
            FightAnimator.stop(ent, DONO_GOLPE, tick);
            return;
        }
        // The defaults are no loop and a transition of 3.
        FightAnimator.Clip cl = FightAnimator.clip(clip, c.has("laco") && c.get("laco").getAsBoolean(),
                c.has("tr") ? c.get("tr").getAsInt() : 3);
        if (c.has("vel")) cl = cl.faster(c.get("vel").getAsFloat());
        // Every packet animation shares one owner, so limpar releases them all at once.
        FightAnimator.play(ent, DONO_GOLPE, PRIORIDADE_GOLPE, tick, cl);
    }

    /** Encerra o encontro no cliente; com {@code musicaSai} a música termina em fade, senão para na hora. */
    static void limpar(boolean musicaSai) {
        estado = null;
        BossCena.terminar();
        com.dragonminez.champions.bossfight.client.BossHud.limpar();
        BossFx.limpar();
        // A normal end fades the music over 2.5; logging out stops it immediately.
        if (musicaSai) {
            BossFightMusica.fimDoEncontro(2.5F);
        } else {
            BossFightMusica.pararTudo();
        }
        FightAnimator.release(DONO_GOLPE);
    }

    // ===================== prender o jogador no lugar =====================

    /** Durante a cena, zera o movimento do jogador. */
    @SubscribeEvent(priority =  EventPriority.LOW)
    public static void movimento(MovementInputUpdateEvent event) {
        // Low priority runs this after normal-priority listeners, so their changes to the input
        // are overwritten.
        if (!com.dragonminez.champions.bossfight.client.BossCena.prende()) return;
        Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
    }

    /** Durante a cena, cancela ataque e uso sem balançar a mão. */
    @SubscribeEvent(priority =  EventPriority.HIGH)
    public static void clique(InputEvent.InteractionKeyMappingTriggered event) {
        if (!com.dragonminez.champions.bossfight.client.BossCena.prende()) return;
        // High priority cancels the click before normal-priority listeners receive it.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** Ao sair do servidor, limpa tudo e para a música. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar(false);
    }

    // ===================== leitura do JSON =====================

    static int i(JsonObject c, String k) {
        // A non-numeric primitive makes getAsInt throw; inside receber, that is caught and logged.
        return c.has(k) && c.get(k).isJsonPrimitive() ? c.get(k).getAsInt() : -1;
    }

    static String s(JsonObject c, String k) {
        return c.has(k) && c.get(k).isJsonPrimitive() ? c.get(k).getAsString() : "";
    }

    static Minecraft mc() { return Minecraft.m_91087_(); }
}
