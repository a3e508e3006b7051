/*
 * Client side of a boss encounter. The server sends JSON packets, and this code keeps their state
 * in static fields: boss status, an intro cutscene, a list of timed world effects, eclipse and
 * moon windows in the sky, and a result panel. receber parses each packet and routes it by type:
 * status refreshes estado, a cutscene claims camera and screen under DONO, effects go to fx, and
 * results go to fim. tick runs once per client tick to skip or end the cutscene, fire its timed
 * sounds, ease the shown health and drop stale status. mundo, hud, altura and resultado read the
 * same fields when asked to draw. mundo also prunes expired effects, and limpar resets everything
 * on logout.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.colheita.criatura.cliente.ColheitaCriaturaRender;
import com.dragonminez.champions.colheita.rede.ColheitaChefeS2C;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * O cliente do chefe da Colheita e do Natal: painel do chefe no HUD, aviso e
 * cena de entrada, foices, orbes e lanternas em voo, estouros, o eclipse e a
 * Lua, e o painel final.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ColheitaChefeCliente {

    /**
     * The class holds only static state and helpers, so it is never instantiated.
     */
    private ColheitaChefeCliente() {
    }

    /** Dono do palco no recurso camera/tela. */
    static final Object DONO = new Object();
    /** Prioridade na camera e na tela. */
    static final int PRIORIDADE = 56;
    /**
     * Width in GUI pixels of the boss panel; hud centres it with (largura - W) / 2 and makes the
     * health bar W - 16 wide.
     */
    static final int W = 248;

    /**
     * Opaque ARGB colours with alpha byte FF. Particle calls that want plain RGB mask them with &
     * 0xFFFFFF.
     */
    static final int VIOLETA = 0xFFB48CFF;
    static final int OURO = 0xFFFFC857;
    static final int BRASA = 0xFFFF8A2B;
    static final int ALMA = 0xFF9FE8FF;
    static final int VERDE = 0xFF7FE08A;

    /**
     * Shared random source used only to pick sound variants and jitter their pitch.
     */
    private static final Random RND = new Random();

    // ────────── estado ──────────

    static JsonObject estado;
    /**
     * Client time in seconds when the last status packet arrived. tick drops estado six seconds
     * later, and hud subtracts the elapsed time from sobeMs and restanteMs so countdowns keep
     * moving between packets.
     */
    static double estadoT;
    /** A vida que a barra MOSTRA, perseguindo o servidor, e o "dano fantasma". */
    static double vidaVista = 1;
    /**
     * Trailing health fraction drawn as the pale strip behind the live bar. It never sits below
     * vidaVista and falls 0.006 per tick toward it, so a drop from 0.80 to 0.62 takes about 30
     * ticks to close.
     */
    static double rastro = 1;

    // ────────── a cena e o recurso da camera ──────────

    static JsonObject cena;
    /**
     * Start time of the cutscene in agora() seconds; plano, pintarCena and tick all measure
     * elapsed time from it.
     */
    static double cenaT0;
    /**
     * Cutscene length in seconds, from the packet's "dur" in milliseconds; the default 7600 gives
     * 7.6 s.
     */
    static double cenaDur;
    /**
     * Set once when the player skips. plano then returns null and PINTOR reports inactive, but the
     * timed sounds keep playing until the scene ends.
     */
    static boolean cenaPulada;
    /**
     * Sneak key state seen on the previous tick. Skipping needs a press edge, and seeding it at
     * cutscene start means a key already held does not skip.
     */
    static boolean shiftAntes;
    /**
     * Bitmask of the four timed cutscene sounds already played, with bit i for cue i, so each
     * plays once per cutscene.
     */
    static int sonsCena;

    /** Efeitos no mundo, cada um com a sua duracao. */
    static final List<Fx> FX = new ArrayList<>();

    /**
     * Start and end times of the eclipse; -9 makes janela return 0. An "off" effect can pull the
     * end time earlier, and drawing continues 1.6 s past the end for the fade-out.
     */
    static double eclipseT0 = -9, eclipseFim = -9;
    /**
     * Start and end times of the moon, with the same -9 sentinel and early-end handling as the
     * eclipse.
     */
    static double luaT0 = -9, luaFim = -9;
    /**
     * Arena centre, overwritten from the "pos" field of every packet type, not only status
     * packets.
     */
    static Vec3 arena = Vec3.ZERO;
    /**
     * Sky point where the eclipse and moon are drawn; receber recomputes it from arena on each
     * packet.
     */
    static Vec3 ceu = Vec3.ZERO;

    /**
     * Name of the last move announced; hud shows it as a title for 1.6 s after gritoT0.
     */
    static String grito = "";
    /**
     * Boss that used the announced move; it picks the Christmas or harvest translation path for
     * the title.
     */
    static String gritoChefe = "";
    /**
     * Server-sent label used as the fallback text for a Christmas move title.
     */
    static String gritoDica = "";
    static double gritoT0 = -9;
    static double atordoadoT0 = -9;
    static double furiaT0 = -9;
    /**
     * Throttles the lantern-rain sound to at most once per second, however many lanterns arrive.
     */
    static double ultimoSomLanterna = -9;

    /** O resultado, que aguenta no painel por oito segundos. */
    static JsonObject fim;
    /**
     * Arrival time of the result; resultado fades it in over 0.25 s and clears it after eight
     * seconds.
     */
    static double fimT0 = -99;

    /**
     * One timed effect in the world. tipo picks its drawer in mundo, and de is its position or
     * start point. ate is a sickle's turning point, t0 and dur its start and life in seconds, ida
     * and volta a sickle's outward and return legs, raio a ring's radius, and cor an ARGB tint.
     */
    static final class Fx {
        String tipo = "";
        Vec3 de = Vec3.ZERO, ate = Vec3.ZERO;
        double t0, dur, ida, volta;
        float raio;
        int cor;
    }

    /**
     * Monotonic seconds from System.nanoTime. Only differences between readings mean anything,
     * which is why every stored time is compared with a fresh agora().
     */
    static double agora() {
        return System.nanoTime() / 1.0e9;
    }

    /**
     * Returns def when the object is null, the key is missing or JSON null, or the value can't be
     * read as a number, for example a word or an object. Callers can then pass partial packets
     * without checks.
     */
    static double num(JsonObject o, String k, double def) {
        try {
            return o == null || !o.has(k) || o.get(k).isJsonNull() ? def : o.get(k).getAsDouble();
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * String counterpart of num: it returns "" on any missing or unreadable value, so callers can
     * call equals on the result without a null check.
     */
    static String str(JsonObject o, String k) {
        try {
            return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Reads a JSON array of at least three numbers into a Vec3, and returns Vec3.ZERO when the key
     * is absent or not an array.
     */
    static Vec3 vec(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) return Vec3.ZERO;
        JsonArray a = o.getAsJsonArray(k);
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** A cor de cada chefe, em ARGB. */
    static int cor(String chefe) {
        // A null boss maps to "", so null and unknown names both get violet.
        return switch (chefe == null ? "" : chefe) {
            case "lorde" -> BRASA;
            case "granizo" -> 0xFF8ED8FF;
            case "nevasca" -> 0xFFC9A8FF;
            case "rei" -> ALMA;
            default -> VIOLETA;
        };
    }

    /** Os chefes de Natal. */
    static boolean natal(String chefe) {
        // Only these three ids count as Christmas bosses. Every other id, including "lorde" and
        // "", uses the harvest texts and keys.
        return "granizo".equals(chefe) || "nevasca".equals(chefe) || "rei".equals(chefe);
    }

    /**
     * Portuguese fallback names for Christmas bosses. Any id other than nevasca or rei falls to
     * Granizo's name, so callers only use it for Christmas bosses.
     */
    static String nomePt(String chefe) {
        return switch (chefe) {
            case "nevasca" -> "Nevasca, a Arqueira da Aurora";
            case "rei" -> "Rei Boreal";
            default -> "Granizo, o Sentinela da Avalanche";
        };
    }

    /** Texto da Colheita, ou do Natal com texto reserva em portugues. */
    static Component tn(String chefe, String colheitaKey, String natalKey, String natalFallback, Object... args) {
        // Harvest bosses go through ColheitaHud.tx with the harvest key. Christmas bosses use
        // translatableWithFallback, so a missing key still shows the Portuguese text, and then
        // copy the style of an empty ColheitaHud.tx so both paths look the same. Christmas-only
        // callers pass "" as colheitaKey.
        if (!natal(chefe)) return ColheitaHud.tx(colheitaKey, args);
        return Component.translatableWithFallback(natalKey, natalFallback, args)
                .withStyle(ColheitaHud.tx("").getStyle());
    }

    static Component nomeChefe(String chefe) {
        // Keys are built from the id, for example "colheita.chefe.lorde" or "natal.chefe.rei"; the
        // Portuguese name is used only as the Christmas fallback.
        return tn(chefe, "colheita.chefe." + chefe, "natal.chefe." + chefe, nomePt(chefe));
    }

    /**
     * Upper-case medal labels used when the translation key is missing; an unknown medal shows
     * "-".
     */
    static String medalhaPt(String medal) {
        return switch (medal) {
            case "ouro" -> "OURO";
            case "prata" -> "PRATA";
            case "bronze" -> "BRONZE";
            default -> "-";
        };
    }

    /**
     * Text colour for each medal tier; unknown tiers get the muted grey used elsewhere for
     * secondary text.
     */
    static int corMedalha(String medal) {
        return switch (medal) {
            case "ouro" -> OURO;
            case "prata" -> 0xFFD6E2EE;
            case "bronze" -> 0xFFD08A4E;
            default -> 0xFF8C9DAC;
        };
    }

    // ────────── entrada do pacote ──────────

    public static void receber(ColheitaChefeS2C pacote) {
        // A packet whose JSON is malformed or not an object is dropped with no state change,
        // because the parser and getAsJsonObject both throw runtime exceptions.
        JsonObject j;
        try {
            j = JsonParser.parseString(pacote.json()).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        arena = vec(j, "pos");
        ceu = ceuDe(arena);

        // Packet kinds: 0 is status, 1 starts the cutscene, 2 is a world effect and 3 is the final
        // result. Other values are ignored after arena and sky have been updated.
        switch (pacote.tipo()) {
            case 0 -> {
                /** Chefe novo: a barra comeca na vida que veio. */
                if (estado == null || !str(estado, "id").equals(str(j, "id"))) {
                    // Status for the same id keeps vidaVista and rastro, so tick eases the bar
                    // toward the new value instead of jumping.
                    vidaVista = num(j, "vida", 1);
                    rastro = vidaVista;
                }
                estado = j;
                estadoT = agora();
            }
            case 1 -> comecarCena(j);
            case 2 -> fx(j);
            case 3 -> {
                fim = j;
                fimT0 = agora();
                // A missing "venceu" counts as a loss.
                boolean venceu = j.has("venceu") && j.get("venceu").getAsBoolean();
                // A win plays the bell and then the organ sting. A loss plays only the blackout
                // sound, quieter and lower.
                ColheitaSom.ui(venceu ? "halloween_sino" : "halloween_blackout", venceu ? 0.9f : 0.5f, venceu ? 1.0f : 0.8f);
                if (venceu) ColheitaSom.ui("halloween_orgao_stinger_1", 0.6f, 1.0f);
            }
            default -> {
            }
        }
    }

    /** O ceu do eclipse fica alem da arena, vista de onde o jogador esta. */
    static Vec3 ceuDe(Vec3 centro) {
        // Example: arena at (0,64,0) and player at (0,64,30) give d = (0,0,-30), which normalises
        // to (0,0,-1), so the sky point is (0,112,-75), beyond the arena from the viewer. Viewers
        // within two blocks horizontally, or no player at all, fall back to the -Z side.
        Minecraft mc = Minecraft.getInstance();
        Vec3 ol = mc.player == null ? centro.add(0, 0, 30) : mc.player.position();
        Vec3 d = new Vec3(centro.x - ol.x, 0, centro.z - ol.z);
        if (d.lengthSqr() < 4) d = new Vec3(0, 0, -1);
        return centro.add(d.normalize().scale(75)).add(0, 48, 0);
    }

    /**
     * On logout all boss state is cleared, so nothing from one server carries into the next
     * session.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        limpar();
    }

    /**
     * Both camera and screen claims are released under DONO. The eased health and move-title
     * fields are left as they are, but hud shows them only once a new status arrives.
     */
    static void limpar() {
        estado = null;
        cena = null;
        fim = null;
        FX.clear();
        luaFim = luaT0 = -9;
        eclipseFim = eclipseT0 = -9;
        FightCamera.release(DONO);
        FightScreen.release(DONO);
    }

    // ────────── a cena: o recurso da camera ──────────

    /** A camera da cena segue a opcao da camera de transformacao. */
    static boolean cameraLigada() {
        // The cutscene camera follows the user's transformation-camera setting, and falls back to
        // on if reading the config throws.
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Does nothing without a player. The cena fields are set before camera and screen are claimed,
     * so plano and PINTOR read the new scene on their first call.
     */
    static void comecarCena(JsonObject j) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        cena = j;
        cenaT0 = agora();
        // "dur" arrives in milliseconds and is stored in seconds.
        cenaDur = num(j, "dur", 7600) / 1000.0;
        cenaPulada = false;
        sonsCena = 0;
        // Seeding from the current key state stops a sneak already held from skipping the new
        // scene.
        shiftAntes = mc.options.keyShift.isDown();

        /** So toma a camera de quem esta perto da arena. */
        boolean perto = mc.player.position().distanceToSqr(arena) < 140 * 140;
        // 140 * 140 is compared with a squared distance, so players within 140 blocks get the
        // directed camera if the setting allows. The screen painter is registered for everyone,
        // but letterbox bars and the skip hint appear only while FightCamera.claims() holds.
        if (perto && cameraLigada()) FightCamera.direct(DONO, PRIORIDADE, ColheitaChefeCliente::plano);
        FightScreen.paint(DONO, PRIORIDADE, PINTOR);
    }

    /**
     * Only the camera is released here. The screen claim stays until tick drops the scene, and
     * PINTOR already reports inactive once cenaPulada is set.
     */
    static void soltarCena() {
        FightCamera.release(DONO);
    }

    /** A entidade do chefe, se o cliente a tem. */
    static Entity boss() {
        // Uses the cutscene's entity id while a cutscene is stored, and otherwise the status id.
        // It returns null with no level, no id (default -1) or an entity the client hasn't loaded.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        int ent = (int) num(cena != null ? cena : estado, "ent", -1);
        return ent < 0 ? null : mc.level.getEntity(ent);
    }

    /** O roteiro da camera na cena, em tres tomadas. */
    static FightCamera.Plan plano(float ptt, float partial) {
        // Returning null hands the camera back: there is no scene, the player skipped, or the time
        // ran out. Otherwise the elapsed time selects one of three shots, at 0–2.6 s, 2.6–5.2 s
        // and 5.2 s to the end.
        if (cena == null || cenaPulada) return null;
        double decorrido = agora() - cenaT0;
        if (decorrido > cenaDur) return null;

        // face follows the game's yaw convention, where yaw 0 looks toward +Z; ao_lado is the
        // horizontal perpendicular to it.
        double yaw = Math.toRadians(num(cena, "yaw", 0));
        Vec3 face = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)); /** direcao que o chefe olha */
        Vec3 ao_lado = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 cima = new Vec3(0, 1, 0);
        Entity vivo = boss();
        // Without a loaded entity, the second and third shots frame the arena centre instead.
        Vec3 alvo = vivo != null ? vivo.getPosition(partial) : arena;

        /** Entra e sai em fade. */
        float coberta = (float) (Math.min(1, decorrido / 0.5) * Math.min(1, (cenaDur - decorrido) / 0.6));
        String chefe = str(cena, "chefe");

        // coberta ramps up over the first 0.5 s and down over the last 0.6 s; at 0.25 s into a 7.6
        // s scene it is 0.5 × 1 = 0.5.
        if (decorrido < 2.6) {
            /** Primeira tomada: de longe e do alto, aproximando da arena. */
            double p = decorrido / 2.6;
            // p runs from 0 to 1 across the first shot, so the camera moves from 26 ahead, 14 up
            // and 9 aside to 19, 10 and 4, always looking 3 blocks above the arena centre.
            Vec3 cam = arena.add(face.scale(26 - 7 * p)).add(cima.scale(14 - 4 * p)).add(ao_lado.scale(9 - 5 * p));
            return new FightCamera.Plan(cam, arena.add(0, 3, 0), 1.0f, 1, coberta, 0);
        }
        if (decorrido < 5.2) {
            /** Segunda tomada: de perto no chefe; Lorde e Granizo tremem no comeco. */
            double p = (decorrido - 2.6) / 2.6;
            // The camera closes in one block along face while rising 0.8 blocks, and the look
            // point climbs from 3.6 to 5.0 blocks above the boss.
            Vec3 cam = alvo.add(face.scale(9.5 - p)).add(cima.scale(1.2 + 0.8 * p)).add(ao_lado.scale(1.8));
            // The heavier value applies only during the first 0.6 s of the second shot, and only
            // for lorde and granizo.
            float tremor = ("lorde".equals(chefe) || "granizo".equals(chefe)) && decorrido < 3.2 ? 0.25f : 0.05f;
            return new FightCamera.Plan(cam, alvo.add(0, 3.6 + 1.4 * p, 0), 0.85f, 2, coberta, tremor);
        }
        /** Terceira tomada: recuada, ao lado do chefe. */
        double p = (decorrido - 5.2) / Math.max(0.1, cenaDur - 5.2);
        // Math.max(0.1, ...) keeps the divisor positive even for short scenes. The camera stays 12
        // out and 5 up while sliding sideways from -6 to -3.5.
        Vec3 cam = alvo.add(face.scale(12)).add(cima.scale(5)).add(ao_lado.scale(-6 + 2.5 * p));
        return new FightCamera.Plan(cam, alvo.add(0, 4.2, 0), 0.95f, 3, coberta, 0);
    }

    /**
     * Screen overlay for the cutscene, bound to the same timing and skip flag as plano.
     */
    static final FightScreen.Painter PINTOR = new FightScreen.Painter() {

        @Override
        public boolean active(float ptt) {
            // Active only for an unskipped scene still inside its duration.
            return cena != null && !cenaPulada && agora() - cenaT0 < cenaDur;
        }

        @Override
        public boolean takesOver(float ptt) {
            /** So assume a tela enquanto a cena tem a camera. */
            return cena != null && !cenaPulada && FightCamera.claims();
        }

        @Override
        public void paint(GuiGraphics g, float ptt, int largura, int altura) {
            // All drawing is in pintarCena, which reads cena directly.
            pintarCena(g, largura, altura);
        }
    };

    /** A tela da cena: barras, o nome entrando e o aviso de pular. */
    static void pintarCena(GuiGraphics g, int largura, int altura) {
        // env eases in over 0.6 s and out over the last 0.5 s. At full strength each letterbox bar
        // is 11% of the screen height, so 480 px gives 53 px bars.
        double decorrido = agora() - cenaT0;
        String chefe = str(cena, "chefe");
        int cor = cor(chefe);
        float env = ColheitaHud.ease((float) Math.min(1, decorrido / 0.6))
                * ColheitaHud.ease((float) Math.min(1, (cenaDur - decorrido) / 0.5));
        int barra = Math.round(altura * 0.11f * env);
        // Letterbox bars are drawn only while FightCamera.claims() holds, so far-away players see
        // the title card without them.
        if (FightCamera.claims() && barra > 0) {
            g.fill(0, 0, largura, barra, 0xFF000000);
            g.fill(0, altura - barra, largura, altura, 0xFF000000);
        }

        /** O titulo entra depois de 4,9 s. */
        if (decorrido > 4.9) {
            // p spans from 4.9 s to the end. The alpha min(1, 5p, 4(1-p)) fades in over the first
            // fifth and out over the last quarter: a 7.6 s scene gives a 2.7 s window and a 0.54 s
            // fade-in. The title scale settles from 2.9 to 2.6 during the first third.
            double p = (decorrido - 4.9) / Math.max(0.1, cenaDur - 4.9);
            float alfa = (float) Math.min(1, Math.min(p * 5, (1 - p) * 4));
            float tit = (float) (2.9 - 0.3 * ColheitaCalc2.easeOut(Math.min(1, p * 3)));
            float y = altura * 0.6f;
            // A dark band behind the title, at most 45% opaque and scaled by the title's alpha.
            g.fill(0, (int) (y - 14), largura, (int) (y + 44), ChampionsMenuTheme.alpha(0x05030A, alfa * 0.45f));
            ChampionsTitleText.titleCentered(g, nomeChefe(chefe), largura / 2f, y, 0xFFFFFFFF, alfa, tit, cor);
            // rei gets its own Christmas key and fallback subtitle. Harvest bosses ignore the
            // Christmas arguments and use "colheita.chefe.sub".
            Component sub = tn(chefe, "colheita.chefe.sub",
                    "rei".equals(chefe) ? "natal.chefe.sub.rei" : "natal.chefe.sub",
                    "rei".equals(chefe) ? "O senhor do inverno · todos contra um"
                            : "General do Rei Boreal · todos contra um");
            g.drawString(Minecraft.getInstance().font, sub,
                    (largura - Minecraft.getInstance().font.width(sub)) / 2, (int) (y + 30),
                    FadeAlpha.text(0xFFE4EDF3, alfa), false);
        }

        // The hint appears after 1 s, just after skipping becomes possible at 0.8 s. With bars
        // over 14 px it sits inside the bottom bar, for example 31 px up with 53 px bars;
        // otherwise it sits 26 px above the bottom edge.
        if (decorrido > 1.0 && FightCamera.claims()) {
            Component pular = ColheitaHud.tx("colheita.chefe.pular");
            Font f = Minecraft.getInstance().font;
            g.drawString(f, pular, largura - f.width(pular) - 10,
                    altura - Math.max(barra, 12) + (barra > 14 ? (barra - 8) / 2 : -14), 0xA0A9B6C2, false);
        }
    }

    // ────────── o relogio: cena, sons e a barra de vida ──────────

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        // Running only on the END phase makes this once per client tick. All rates below, such as
        // 0.35 and 0.006, are per tick.
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (cena != null) {
            double decorrido = agora() - cenaT0;
            /** SHIFT, sem tela aberta, pula a cena depois de 0,8 s. */
            boolean segura = mc.options.keyShift.isDown() && mc.screen == null;
            // A skip needs a fresh press, with no screen open, after 0.8 s, and happens at most
            // once per scene.
            if (segura && !shiftAntes && decorrido > 0.8 && !cenaPulada) {
                cenaPulada = true;
                soltarCena();
            }
            shiftAntes = segura;

            // Sounds keep firing after a skip because cena stays set until the scene's time runs
            // out.
            sonsDaCena(decorrido);
            // A 0.3 s grace past the duration lets the fade finish; then the scene is dropped and
            // both claims are released.
            if (decorrido > cenaDur + 0.3) {
                cena = null;
                soltarCena();
                FightScreen.release(DONO);
            }
        }

        /** A barra persegue o servidor; o "dano fantasma" some devagar atras dela. */
        if (estado != null) {
            // vidaVista closes 35% of the remaining gap each tick, so a drop from 1.0 to 0.5 reads
            // 0.825, then 0.711, then 0.637.
            double alvo = num(estado, "vida", 1);
            vidaVista += (alvo - vidaVista) * 0.35;
            // rastro only ever moves down toward vidaVista, and it snaps to vidaVista when the
            // health rises.
            rastro = rastro > vidaVista ? Math.max(vidaVista, rastro - 0.006) : vidaVista;
            /** Sem pulso por seis segundos, o painel some. */
            if (agora() - estadoT > 6) estado = null;
        }
    }

    /** Os sons de cada entrada, cada um no seu tempo. */
    static void sonsDaCena(double d) {
        // Each boss has four cue times. The default branch covers any other id, including "". If
        // several cue times pass between ticks, all those cues fire on the same tick.
        String chefe = str(cena, "chefe");
        double[] quando;
        String[] quais;
        if ("lorde".equals(chefe)) {
            quando = new double[]{0.0, 1.0, 1.75, 5.0};
            quais = new String[]{"halloween_lua_sangue", "halloween_passo_colossal", "halloween_risada_gigante", "halloween_titulo_impacto"};
        } else if ("granizo".equals(chefe)) {
            quando = new double[]{0.0, 1.0, 1.75, 5.0};
            quais = new String[]{"halloween_vento_rajada", "halloween_passo_colossal", "halloween_vidro_trinca_grande", "halloween_titulo_impacto"};
        } else if ("nevasca".equals(chefe)) {
            quando = new double[]{0.0, 0.4, 2.3, 5.0};
            quais = new String[]{"halloween_vento_rajada", "halloween_vortice", "halloween_brilho_magico", "halloween_titulo_impacto"};
        } else if ("rei".equals(chefe)) {
            quando = new double[]{0.0, 1.0, 2.3, 5.0};
            quais = new String[]{"halloween_ceu_transformacao", "halloween_vidro_trinca_grande", "halloween_onda_choque", "halloween_titulo_impacto"};
        } else {
            quando = new double[]{0.0, 0.4, 2.3, 5.0};
            quais = new String[]{"halloween_vortice", "halloween_corvos_revoada", "halloween_foice_corte", "halloween_titulo_impacto"};
        }
        for (int i = 0; i < quando.length; i++) {
            // The bit check makes each cue fire only once. Cue 3, the title impact at 5.0 s, plays
            // slightly quieter at 0.8 than the others at 0.9.
            if (d >= quando[i] && (sonsCena & (1 << i)) == 0) {
                sonsCena |= 1 << i;
                ColheitaSom.ui(quais[i], i == 3 ? 0.8f : 0.9f, 1.0f);
                // The camera jolt is tied to cue 1, the footstep at 1.0 s, and happens only for
                // lorde and granizo.
                if (("lorde".equals(chefe) || "granizo".equals(chefe)) && i == 1) {
                    FightCamera.kick(1.2f, 0.04f, 10); /** Lorde e Granizo sacodem a camera no passo. */
                }
            }
        }
    }

    // ────────── os efeitos: na mao e no ar ──────────

    static void fx(JsonObject j) {
        // The packet carries "fx" (effect kind), "d" (payload), "ent" and "chefe". A missing or
        // non-object "d" becomes an empty object, so every field read from it falls to its
        // default.
        String tipo = str(j, "fx");
        JsonObject d = j.has("d") && j.get("d").isJsonObject() ? j.getAsJsonObject("d") : new JsonObject();
        Minecraft mc = Minecraft.getInstance();
        double agora = agora();

        Entity chefe = null;
        if (mc.level != null && j.has("ent")) chefe = mc.level.getEntity(j.get("ent").getAsInt());
        // Effects anchor on the boss entity if it is loaded, and otherwise on the arena centre.
        Vec3 mao = chefe == null ? arena : chefe.position();

        switch (tipo) {
            case "golpe" -> {
                /** O nome do golpe aparece no painel, com a dica que veio do servidor. */
                grito = str(j, "g");
                // gritoT0 starts the 1.6 s window in which hud shows the move title.
                gritoT0 = agora;
                gritoChefe = str(j, "chefe");
                gritoDica = str(d, "gt");
                // Christmas bosses get the wind sound and the rune and return early, skipping the
                // harvest move sounds below.
                if (natal(gritoChefe)) {
                    ColheitaSom.em("halloween_vento_rajada", mao.x, mao.y + 3, mao.z, 1.3f, 1.15f);
                    if (chefe != null) ColheitaCriaturaFx.runa(mao.add(0, 0.05, 0), 3.2f, cor(gritoChefe) & 0xFFFFFF, 1.1f);
                    return;
                }
                // Harvest moves pick a sound by move name; moves not listed play no sound.
                String gx = switch (grito) {
                    case "marca" -> "halloween_pressagio_sussurro";
                    case "giro", "arremesso" -> "halloween_vento_rajada";
                    case "lanternas" -> "halloween_vela_acende";
                    case "chicote" -> "halloween_correntes";
                    default -> "";
                };
                if (!gx.isEmpty()) ColheitaSom.em(gx, mao.x, mao.y + 3, mao.z, 1.4f, 1.0f);
                // The rune is drawn only when the boss entity is loaded.
                if (chefe != null) ColheitaCriaturaFx.runa(mao.add(0, 0.05, 0), 3.2f, cor(str(j, "chefe")) & 0xFFFFFF, 1.1f);
            }
            case "foice" -> {
                Fx f = new Fx();
                f.tipo = "foice";
                f.de = vec(d, "de");
                f.ate = vec(d, "ate");
                f.t0 = agora;
                // Outward and return times arrive in milliseconds; the defaults of 300 and 280
                // give a 0.58 s flight.
                f.ida = num(d, "ida", 300) / 1000.0;
                f.volta = num(d, "volta", 280) / 1000.0;
                f.dur = f.ida + f.volta;
                FX.add(f);
                ColheitaSom.em("halloween_foice_corte", f.de.x, f.de.y, f.de.z, 1.6f, 1.15f);
            }
            case "orbe", "lanterna" -> {
                Fx f = new Fx();
                f.tipo = tipo;
                f.de = vec(d, "em");
                f.t0 = agora;
                // Fall time defaults to 1.2 s. Lanterns are drawn twice in mundo, once as a model
                // and once as a glow.
                f.dur = num(d, "ms", 1200) / 1000.0;
                FX.add(f);
                // A volley of many lanterns plays the rain sound at most once per second, 8 blocks
                // above the first lantern.
                if (tipo.equals("lanterna") && agora - ultimoSomLanterna > 1.0) {
                    ultimoSomLanterna = agora;
                    ColheitaSom.em("halloween_chuva_lanternas", f.de.x, f.de.y + 8, f.de.z, 1.2f, 1.0f);
                }
            }
            // Both burst sizes store an "onda" ring. Big rings last 0.8 s and small ones 0.45 s.
            case "estouro", "estouro_grande" -> {
                Vec3 em = vec(d, "em");
                float raio = (float) num(d, "r", 3);
                boolean grande = tipo.equals("estouro_grande");
                String origem = str(d, "de");
                Fx f = new Fx();
                f.tipo = "onda";
                f.de = em;
                f.t0 = agora;
                f.dur = grande ? 0.8 : 0.45;
                f.raio = raio;
                // Colour is chosen in order: a Christmas boss uses its own colour; otherwise a
                // lantern source gives ember, an orb source gives soul blue, a big lorde burst
                // gives ember, and anything else gives violet.
                f.cor = natal(str(j, "chefe")) ? cor(str(j, "chefe"))
                        : "lanterna".equals(origem) ? BRASA
                        : "orbe".equals(origem) ? ALMA : grande && "lorde".equals(str(j, "chefe")) ? BRASA : VIOLETA;
                FX.add(f);
                // The particle burst follows the same colour order as the ring, using RGB values.
                ColheitaCriaturaFx.estouro(em, raio,
                        natal(str(j, "chefe")) ? cor(str(j, "chefe")) & 0xFFFFFF
                        : "lanterna".equals(origem) || (grande && "lorde".equals(str(j, "chefe"))) ? 0xFF8A2B
                        : "orbe".equals(origem) ? 0x8FE6FF : 0xB070FF, grande, false);
                if ("lanterna".equals(origem)) ColheitaCriaturaFx.doces(em.x, em.y, em.z, 10);
                // Small bursts pick one of three sound variants at random, pitch 1.0–1.2. Lantern
                // bursts and big bursts have fixed sounds.
                String som = grande ? "halloween_onda_choque"
                        : "lanterna".equals(origem) ? "halloween_explosao_lanternas"
                        : "halloween_alma_estoura_" + "abc".charAt(RND.nextInt(3));
                ColheitaSom.em(som, em.x, em.y, em.z, grande ? 1.8f : 0.9f, grande ? 0.9f : 1.0f + RND.nextFloat() * 0.2f);
                // Only players within 30 blocks of a big burst get the camera jolt.
                if (grande && mc.player != null && mc.player.position().distanceToSqr(em) < 30 * 30) {
                    FightCamera.kick(1.6f, 0.06f, 12);
                }
            }
            case "corte" -> {
                // The slash follows the boss's facing, so it needs a loaded entity, but the sound
                // plays either way.
                if (chefe != null) ColheitaCriaturaFx.ceifa(mao, chefe.getYRot(), 9f);
                ColheitaSom.em("halloween_foice_corte", mao.x, mao.y + 2, mao.z, 1.6f, 0.9f);
            }
            case "chicote" -> {
                Vec3 a = vec(d, "de"), b = vec(d, "ate");
                ColheitaCriaturaFx.chicote(a, b);
                ColheitaSom.em("halloween_correntes_arrebentam", mao.x, mao.y + 2, mao.z, 1.6f, 1.0f);
                ColheitaSom.em("halloween_tapa_gigante", b.x, b.y, b.z, 1.2f, 1.1f);
            }
            case "anel_fogo" -> {
                Vec3 em = vec(d, "em");
                // Ring radius defaults to 7.
                ColheitaCriaturaFx.anelFogo(em, (float) num(d, "r", 7));
                ColheitaSom.em("halloween_dragao_fogo", em.x, em.y + 1, em.z, 0.9f, 1.2f);
            }
            case "eclipse" -> {
                // A missing or false "on" counts as off.
                if (d.has("on") && d.get("on").getAsBoolean()) {
                    eclipseT0 = agora;
                    // "ms" defaults to 10000, so the eclipse lasts 10 s.
                    eclipseFim = agora + num(d, "ms", 10000) / 1000.0;
                    ColheitaSom.ui("halloween_ceu_transformacao", 0.7f, 0.9f);
                    ColheitaSom.ui("halloween_lua_sangue", 0.6f, 0.8f);
                } else if (eclipseFim > agora) eclipseFim = agora; /** desligado: o eclipse acaba agora. */
            }
            case "lua" -> {
                if (d.has("on") && d.get("on").getAsBoolean()) {
                    luaT0 = agora;
                    // The moon defaults to 7.6 s.
                    luaFim = agora + num(d, "ms", 7600) / 1000.0;
                    ColheitaSom.ui("halloween_lua_sangue", 0.8f, 1.0f);
                } else if (luaFim > agora) luaFim = agora; /** desligada: a Lua acaba agora. */
            }
            case "atordoado" -> {
                atordoadoT0 = agora;
                ColheitaSom.em("halloween_vidro_trinca_grande", mao.x, mao.y + 3, mao.z, 1.4f, 1.0f);
            }
            case "furia" -> {
                furiaT0 = agora;
                ColheitaSom.em("halloween_rugido_dragao_fantasma", mao.x, mao.y + 3, mao.z, 1.8f, 0.9f);
                if (chefe != null) ColheitaCriaturaFx.furia(mao, cor(str(j, "chefe")) & 0xFFFFFF);
            }
            case "morte" -> {
                // Death particles and sounds sit 3 blocks above the boss, while the 16-block
                // ground ring spreads from the boss position over 1.2 s.
                Vec3 topo = mao.add(0, 3, 0);
                ColheitaCriaturaFx.morteChefe(topo, cor(str(j, "chefe")) & 0xFFFFFF);
                ColheitaSom.em("halloween_alma_grande_estoura", topo.x, topo.y, topo.z, 2.0f, 0.9f);
                ColheitaSom.em("halloween_sino", topo.x, topo.y, topo.z, 2.0f, 1.0f);
                Fx f = new Fx();
                f.tipo = "onda";
                f.de = mao;
                f.t0 = agora;
                f.dur = 1.2;
                f.raio = 16;
                f.cor = cor(str(j, "chefe"));
                FX.add(f);
            }
            case "recuo" -> {
                ColheitaCriaturaFx.recuo(mao, cor(str(j, "chefe")) & 0xFFFFFF);
                ColheitaSom.em("halloween_fenda_fecha", mao.x, mao.y + 2, mao.z, 1.6f, 1.0f);
            }
            // Both hit kinds share acerto; salva_acerto sets its salva flag.
            case "acerto", "salva_acerto" -> acerto(j, d, chefe, mao, "salva_acerto".equals(tipo), agora);
            case "fxg" -> fxg(j, d, agora);
            default -> {
            }
        }
    }

    /** Quando chegou o ultimo acerto, para o clarao na barra. */
    static double barraAcertoT0 = -9;
    /** O som de acerto toca no maximo a cada 80 ms. */
    static double ultimoSomAcerto = -9;

    /**
     * Every hit nudges the entity renderer's flash: 1.0 for strong hits and 0.7 for normal ones. A
     * salva hit always counts as strong.
     */
    static void acerto(JsonObject j, JsonObject d, Entity chefe, Vec3 mao, boolean salva, double agora) {
        /** O ponto do golpe: o que veio no pacote, ou acima do chefe. */
        Vec3 onde = d.has("em") ? vec(d, "em") : mao.add(0, 3, 0);
        // A volley hit is always strong, whatever "forte" says.
        boolean forte = salva || (d.has("forte") && d.get("forte").getAsBoolean());
        int cor = cor(str(j, "chefe")) & 0xFFFFFF;
        if (chefe != null) ColheitaCriaturaRender.acertou(chefe.getId(), forte ? 1.0f : 0.7f);

        if (salva) {
            /** Acerto da salva: clarao dourado e onda, maior quando quebra. */
            boolean execucao = d.has("quebra") && d.get("quebra").getAsBoolean();
            // Volley hits always use gold and always play their sound, resetting the hit-sound
            // throttle. The ring reaches radius 7 instead of 5 when "quebra" is set.
            ColheitaCriaturaFx.impacto(onde, 0xFFC857, 2.4f);
            ColheitaCriaturaFx.clarao(onde, 3.2f, 0xFFF4D0, 0.3f);
            ColheitaCriaturaFx.faiscas(onde.x, onde.y, onde.z, 18, 0xFFC857, 4.5f);
            ColheitaCriaturaFx.onda(onde, 0.4f, execucao ? 7 : 5, 0xFFC857, 0.5f, 0.9f);
            ColheitaSom.em("halloween_revelacao_impacto", onde.x, onde.y, onde.z, 1.6f, execucao ? 0.9f : 1.05f);
            ultimoSomAcerto = agora;
        } else {
            /** Acerto comum: o impacto na cor do chefe. */
            ColheitaCriaturaFx.impacto(onde, cor, forte ? 1.7f : 1.15f);
            // Normal hits use the boss colour, with a larger impact and flash when strong.
            ColheitaCriaturaFx.clarao(onde, forte ? 2.2f : 1.5f, 0xFFFFFF, 0.12f);
            // At most one thud every 80 ms, picked at random from two variants with pitch
            // 1.25–1.5, so rapid hits don't stack sounds.
            if (agora - ultimoSomAcerto > 0.08) {
                ultimoSomAcerto = agora;
                ColheitaSom.em(RND.nextBoolean() ? "halloween_pouso_baque_a" : "halloween_pouso_baque_b",
                        onde.x, onde.y, onde.z, forte ? 0.9f : 0.6f, 1.25f + RND.nextFloat() * 0.25f);
            }
        }

        // The health shown only changes when the hit carries "v" and belongs to the current boss
        // id. The value can only go down, so a late packet can't raise the bar. The bar flash
        // restarts even when the value is not lower.
        if (d.has("v") && estado != null && str(estado, "id").equals(str(j, "id"))) {
            double novo = num(d, "v", num(estado, "vida", 1));
            if (novo < num(estado, "vida", 1)) estado.addProperty("vida", novo);
            barraAcertoT0 = agora;
        }
    }

    /** Ha efeito ou ceu para desenhar no mundo? */
    static boolean temMundo() {
        // The 1.6 s margin after a sky window ends covers janela's 1.5 s fade-out.
        double agora = agora();
        return !FX.isEmpty() || eclipseFim > agora - 1.6 || luaFim > agora - 1.6;
    }

    /** Desenha no mundo as lanternas, o ceu e os efeitos em voo. */
    static void mundo(Minecraft mc, MultiBufferSource.BufferSource bufs, Vec3 pos, double t) {
        // pos is the camera position, and everything is drawn relative to it. The method returns
        // early only when no effect is queued and no sky is fading.
        double agora = agora();
        boolean ceuVivo = eclipseFim > agora - 1.6 || luaFim > agora - 1.6;
        if (FX.isEmpty() && !ceuVivo) return;

        /** As lanternas caem como modelo de verdade, balancando. */
        boolean ha = false;
        // The model pass is entered only if some lantern is still falling.
        for (Fx x : FX) if (x.tipo.equals("lanterna") && agora - x.t0 < x.dur) { ha = true; break; }
        if (ha) {
            // Depth writing is on for the lantern models and off again after endBatch, so the
            // sprites drawn afterwards don't write depth.
            ColheitaDraw.fim();
            RenderSystem.depthMask(true);
            for (Fx f : FX) {
                if (!f.tipo.equals("lanterna")) continue;
                double r = (agora - f.t0) / f.dur;
                if (r < 0 || r >= 1) continue;
                // Each lantern starts 26 blocks above its landing point and falls as (1-r)^1.7.
                // Halfway through (r = 0.5) it is about 8 blocks up.
                Vec3 em = f.de.add(0, 26 * Math.pow(1 - r, 1.7), 0);
                // The sway angle grows 2.2 rad/s, offset by the lantern's x, so lanterns in one
                // volley don't swing in step.
                double balanco = (agora - f.t0) * 2.2 + f.de.x;
                double c = Math.cos(balanco), s = Math.sin(balanco);
                /** rotacao no eixo Y */
                double[] rotacao = {c, 0, -s,
                        0, 1, 0,
                        s, 0, c};
                // The model's animation time wraps every 2.4 s.
                EvAtores.Inst lanterna = new EvAtores.Inst("colheita_lant", "lanterna", "dourada",
                        "lanterna.balanca", (agora - f.t0) % 2.4,
                        new double[]{0, 0, 0}, rotacao, new double[]{1.1, 1.1, 1.1}, 1.6,
                        "palco", "evento", false, null);
                PoseStack pilha = new PoseStack();
                Matrix4f v = ColheitaDraw.vista;
                pilha.last().pose().set(v);
                // The normal matrix takes the upper 3x3 of the view matrix, so lighting matches
                // the model's orientation.
                pilha.last().normal().set(new Matrix3f(v));
                pilha.translate(em.x - pos.x, em.y - pos.y, em.z - pos.z);
                // A render failure, runtime or linkage, skips that lantern without stopping the
                // others.
                try { EvAtoresRender.desenharAvulso(pilha, bufs, lanterna); } catch (RuntimeException | LinkageError e) { /** sem o modelo, segue sem esta lanterna */ }
            }
            bufs.endBatch();
            RenderSystem.depthMask(false);
        }

        /** Ceu: o eclipse e a Lua. */
        ceuDesenho(pos, agora);

        /** Efeitos: cada um no seu lugar; os vencidos saem da lista. */
        Iterator<Fx> it = FX.iterator();
        // Effects are removed 0.05 s after their duration ends, and only here, so the list shrinks
        // only while mundo is being called.
        while (it.hasNext()) {
            Fx f = it.next();
            double tf = agora - f.t0;
            if (tf > f.dur + 0.05) {
                it.remove();
                continue;
            }
            switch (f.tipo) {
                case "foice" -> foice(f, tf, pos, agora);
                case "orbe" -> orbe(f, tf, pos, agora);
                // Lanterns also get this glow and light beam, on top of the model drawn above.
                case "lanterna" -> brilhoQueda(f, tf, pos);
                case "onda" -> onda(f, tf, pos);
                case "queda" -> queda(f, tf, pos);
                default -> {
                }
            }
        }
    }

    /** O ceu: o eclipse com raios e anel girando; a Lua laranja. */
    static void ceuDesenho(Vec3 pos, double agora) {
        // Both sky layers fade in over 2 s and out over 1.5 s; below 0.001 they are skipped.
        double a = janela(agora, eclipseT0, eclipseFim, 2.0, 1.5);
        double b = janela(agora, luaT0, luaFim, 2.0, 1.5);
        if (a <= 0.001 && b <= 0.001) return;
        Vec3 c = ceu.subtract(pos);
        float tam = 16;

        if (a > 0.001) {
            /** o disco escuro com o brilho, os raios e o anel girando atras dele */
            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            // Eclipse layers in order: a purple glow, then ten rays, then the spinning ring, then
            // the dark disc drawn last.
            ColheitaDraw.sprite((float) c.x, (float) c.y, (float) c.z, tam * 2.8f, 0.6f, 0.35f, 1.0f, (float) (0.85 * a));
            ColheitaDraw.tex(ColheitaArte.RAIO, true);
            for (int i = 0; i < 10; i++) {
                // The rays are spaced 36° apart, turn 0.15 rad/s, and run from 0.9 to 2.6 disc
                // sizes out, along ColheitaDraw's right and up axes.
                double ang = agora * 0.15 + i * Math.PI * 2 / 10;
                float co = (float) Math.cos(ang);
                float si = (float) Math.sin(ang);
                float dx = ColheitaDraw.direita.x * co + ColheitaDraw.cima.x * si;
                float dy = ColheitaDraw.direita.y * co + ColheitaDraw.cima.y * si;
                float dz = ColheitaDraw.direita.z * co + ColheitaDraw.cima.z * si;
                ColheitaDraw.faixa((float) c.x + dx * tam * 0.9f, (float) c.y + dy * tam * 0.9f, (float) c.z + dz * tam * 0.9f,
                        (float) c.x + dx * tam * 2.6f, (float) c.y + dy * tam * 2.6f, (float) c.z + dz * tam * 2.6f,
                        2.4f, 0.75f, 0.5f, 1.0f, (float) (0.4 * a));
            }
            ColheitaDraw.tex(ColheitaArte.ANEL, true);
            // The ring turns at 0.2 rad/s, slightly wider than the disc.
            ColheitaDraw.sprite((float) c.x, (float) c.y, (float) c.z, tam * 1.08f, tam * 1.08f, (float) (agora * 0.2), 0, 0, 1, 1, 0.85f, 0.75f, 1.0f, (float) (0.9 * a));
            ColheitaDraw.tex(ColheitaArte.DISCO, false);
            ColheitaDraw.sprite((float) c.x, (float) c.y, (float) c.z, tam, 1, 1, 1, (float) a);
        }
        if (b > 0.001) {
            /** a Lua laranja gigante, descendo no comeco */
            float queda = (float) (1.0 - ColheitaHud.ease((float) Math.min(1, (agora - luaT0) / 2.5)));
            // The moon starts 30 blocks above its place and settles there with ease over 2.5 s.
            float y = (float) c.y + queda * 30;
            ColheitaDraw.tex(ColheitaArte.BRILHO, true);
            ColheitaDraw.sprite((float) c.x, y, (float) c.z, tam * 3.2f, 1, 0.55f, 0.2f, (float) (0.8 * b));
            ColheitaDraw.tex(ColheitaArte.LUA, false);
            ColheitaDraw.sprite((float) c.x, y, (float) c.z, tam * 1.1f, 1, 1, 1, (float) b);
        }
    }

    /**
     * Returns 0 before the start, and for the -9 sentinel; otherwise it returns the smaller of the
     * fade-in ramp and the fade-out. With t0 = 10, fim = 20, entra 2 and sai 1.5: 0.5 at 11, 1 at
     * 15, 0.5 at 20.75 and 0 from 21.5 on.
     */
    static double janela(double agora, double t0, double fim, double entra, double sai) {
        if (t0 < 0 || agora < t0) return 0;
        return Math.max(0, Math.min(Math.min(1, (agora - t0) / entra), fim > agora ? 1 : Math.max(0, 1 - (agora - fim) / sai)));
    }

    /** A foice vai e volta girando, com rastro. */
    static void foice(Fx f, double t, Vec3 c, double agora) {
        // The sickle moves from de to ate over ida and back over volta, and draws nothing once dur
        // has passed.
        Vec3 p;
        if (t < f.ida) p = f.de.lerp(f.ate, t / f.ida);
        else if (t < f.dur) p = f.ate.lerp(f.de, (t - f.ida) / f.volta);
        else return;
        Vec3 e = p.subtract(c);
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        ColheitaDraw.sprite((float) e.x, (float) e.y, (float) e.z, 4.2f, 0.55f, 0.92f, 1, 0.55f);
        ColheitaDraw.tex(ColheitaArte.FOICE, false);
        // Four copies are drawn oldest first, 25 ms apart. The current one is fully opaque; the
        // older ones get 0.28/i, that is 0.28, 0.14 and about 0.09. Each spins at -26 rad/s.
        for (int i = 3; i >= 0; i--) {
            double ti = t - i * 0.025;
            // The clamps keep trail copies from before launch at de and from after return at its
            // end.
            Vec3 pi = ti < f.ida ? f.de.lerp(f.ate, Math.max(0, ti) / f.ida) : f.ate.lerp(f.de, Math.min(1, (ti - f.ida) / f.volta));
            pi = pi.subtract(c);
            float alfa = i == 0 ? 1.0f : 0.28f / i;
            ColheitaDraw.sprite((float) pi.x, (float) pi.y, (float) pi.z, 1.9f, 1.9f, (float) (-ti * 26), 0, 0, 1, 1, 1, 1, 1, alfa);
        }
    }

    /** A orbe desce do alto ate o ponto marcado. */
    static void orbe(Fx f, double t, Vec3 c, double agora) {
        // The orb drops from 24 blocks above, easing as (1-r)^1.6. It ends 0.6 blocks above the
        // marked point, with a beam 4.5 blocks above it.
        double r = t / f.dur;
        if (r < 0 || r > 1) return;
        Vec3 em = f.de.add(0, 24 * Math.pow(1 - r, 1.6) + 0.6, 0).subtract(c);
        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        ColheitaDraw.faixa((float) em.x, (float) em.y, (float) em.z, (float) em.x, (float) em.y + 4.5f, (float) em.z, 1.1f, 0.55f, 0.9f, 1, 0.55f);
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        ColheitaDraw.sprite((float) em.x, (float) em.y, (float) em.z, 3.2f, 0.55f, 0.92f, 1, 0.75f);
        ColheitaDraw.tex(ColheitaArte.ALMA, true);
        ColheitaDraw.sprite((float) em.x, (float) em.y + 0.2f, (float) em.z, 0.9f, 1.35f, 0, 0, 0, 1, 1, 0.8f, 0.95f, 1, 1);
    }

    /** O brilho da lanterna caindo, com um feixe de luz quente. */
    static void brilhoQueda(Fx f, double t, Vec3 c) {
        // The glow follows the same path as the lantern model, offset 0.8 blocks up.
        double r = t / f.dur;
        if (r < 0 || r > 1) return;
        Vec3 em = f.de.add(0, 26 * Math.pow(1 - r, 1.7) + 0.8, 0).subtract(c);
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        ColheitaDraw.sprite((float) em.x, (float) em.y, (float) em.z, 3.4f, 1, 0.65f, 0.25f, 0.7f);
        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        ColheitaDraw.faixa((float) em.x, (float) em.y, (float) em.z, (float) em.x, (float) em.y + 5, (float) em.z, 1.0f, 1, 0.6f, 0.2f, 0.45f);
    }

    /** Algo caindo do alto ate o ponto marcado, na cor do golpe. */
    static void queda(Fx f, double t, Vec3 c) {
        // For falls, fxg stores the radius field as the duration in seconds, at least 0.3.
        double r = t / f.dur;
        if (r < 0 || r > 1) return;
        // The ARGB colour is unpacked to 0–1 floats for red, green and blue; alpha is ignored.
        float cr = ((f.cor >> 16) & 0xFF) / 255f, cg = ((f.cor >> 8) & 0xFF) / 255f, cb = (f.cor & 0xFF) / 255f;
        double ease = Math.pow(1 - r, 1.6);
        Vec3 em = f.de.add(0, 24 * ease + 0.6, 0).subtract(c);
        ColheitaDraw.tex(ColheitaArte.RAIO, true);
        ColheitaDraw.faixa((float) em.x, (float) em.y, (float) em.z, (float) em.x, (float) em.y + 5, (float) em.z, 0.9f, cr, cg, cb, 0.55f);
        ColheitaDraw.tex(ColheitaArte.BRILHO, true);
        ColheitaDraw.sprite((float) em.x, (float) em.y, (float) em.z, 2.6f, cr, cg, cb, 0.8f);
        // A small white core is drawn on top of the tinted glow.
        ColheitaDraw.sprite((float) em.x, (float) em.y, (float) em.z, 1.0f, 1, 1, 1, 0.9f);
    }

    /** A onda do estouro se expande achatada no chao, decaindo. */
    static void onda(Fx f, double t, Vec3 c) {
        // The radius grows from 25% to 100% along a cubic ease-out while alpha falls from 0.9 to
        // 0. At half time the ring is at about 91% of raio and alpha 0.45.
        double prog = Math.min(1, t / f.dur);
        float raio = (float) (f.raio * (0.25 + 0.75 * (1 - Math.pow(1 - prog, 3))));
        float alfa = (float) ((1 - prog) * 0.9);
        Vec3 em = f.de.subtract(c);
        int cor = f.cor;
        // The quad spans the X and Z axes, so the ring lies flat 0.15 blocks above its point.
        ColheitaDraw.tex(ColheitaArte.ANEL, true);
        /** o anel achatado no chao, olhando pra cima. */
        ColheitaDraw.quad((float) em.x, (float) em.y + 0.15f, (float) em.z,
                1, 0, 0, 0, 0, 1, raio, raio, 0, 0, 1, 1,
                ((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f, alfa);
    }

    /** Efeitos genericos dos chefes, escolhidos pelo campo "k". */
    static void fxg(JsonObject j, JsonObject d, double agora) {
        // Payload fields: "k" (kind), "a" and "b" (points, with b defaulting to a), "r" (radius,
        // default 3) and "cor" (colour, masked to RGB). Kinds not listed draw nothing.
        String kind = str(d, "k");
        Vec3 a = vec(d, "a");
        Vec3 b = d.has("b") ? vec(d, "b") : a;
        float raio = (float) num(d, "r", 3);
        int cor = (int) num(d, "cor", 0x9FE8FF) & 0xFFFFFF;
        /** Alguns sons so tocam para quem esta perto. */
        Minecraft m = Minecraft.getInstance();
        // Squared distance against 48 blocks.
        boolean perto = m.player != null && m.player.position().distanceToSqr(a) < 48 * 48;

        switch (kind) {
            case "feixe" -> {
                ColheitaCriaturaFx.feixe(a, b, Math.max(0.4f, raio), cor, 0.45f);
                // A thinner near-white core is laid over the coloured beam.
                ColheitaCriaturaFx.feixe(a, b, Math.max(0.2f, raio * 0.35f), 0xF2FCFF, 0.3f);
                ColheitaCriaturaFx.faiscas(b.x, b.y, b.z, 12, cor, 4f);
                ColheitaCriaturaFx.clarao(b, 2.2f, cor, 0.16f);
                ColheitaSom.em("halloween_onda_choque", b.x, b.y, b.z, 0.9f, 1.3f);
            }
            case "flecha" -> {
                ColheitaCriaturaFx.feixe(a, b, Math.max(0.15f, raio), cor, 0.3f);
                ColheitaCriaturaFx.feixe(a, b, Math.max(0.08f, raio * 0.4f), 0xFFFFFF, 0.22f);
                ColheitaCriaturaFx.estrelas(b.x, b.y, b.z, 6, cor, 0.6f);
                /** O assobio da flecha. */
                if (perto) ColheitaSom.em("halloween_vento_rajada", a.x, a.y, a.z, 0.8f, 1.6f);
            }
            case "corte" -> {
                Vec3 dirv = b.subtract(a);
                // Turns the slash direction into a yaw in degrees: atan2 times 180/π, minus 90 for
                // the game's yaw convention.
                float yl = (float) (Mth.atan2(dirv.z, dirv.x) * 57.2957763671875) - 90;
                ColheitaCriaturaFx.corte(a.add(0, 1.3, 0), yl, raio * 0.6f, cor, 0.35f, false);
                // A second, wider slash, set 8° further around and half a block higher, in
                // near-white.
                ColheitaCriaturaFx.corte(a.add(0, 1.8, 0), yl + 8, raio * 0.8f, 0xF2FCFF, 0.42f, false);
                ColheitaCriaturaFx.onda(a.add(0, 0.1, 0), 1f, raio, cor, 0.5f, 0.5f);
                ColheitaSom.em("halloween_foice_corte", a.x, a.y + 2, a.z, 1.4f, 1.2f);
            }
            case "onda" -> {
                ColheitaCriaturaFx.onda(a.add(0, 0.1, 0), raio * 0.25f, raio, cor, 0.55f, 0.9f);
                ColheitaCriaturaFx.estrelas(a.x, a.y + 0.3, a.z, 10, cor, raio * 0.6f);
            }
            case "onda_cresce" -> {
                /** Cresce no chao devagar, conforme o raio. */
                ColheitaCriaturaFx.onda(a.add(0, 0.12, 0), 2f, raio, cor, raio / 12f, 0.95f);
                // A second near-white ring at 96% of the radius sits just above the first.
                ColheitaCriaturaFx.onda(a.add(0, 0.14, 0), 1.5f, raio * 0.96f, 0xF2FCFF, raio / 12f, 0.5f);
                ColheitaSom.em("halloween_onda_choque", a.x, a.y, a.z, 2f, 0.8f);
            }
            case "estouro" -> {
                ColheitaCriaturaFx.estouro(a, raio, cor, false, true);
                ColheitaSom.em("halloween_vidro_trinca", a.x, a.y, a.z, 0.8f,
                        1.1f + RND.nextFloat() * 0.2f);
            }
            case "estouro_grande" -> {
                ColheitaCriaturaFx.estouro(a, raio, cor, true, true);
                ColheitaSom.em("halloween_vidro_trinca_grande", a.x, a.y, a.z, 1.8f, 0.9f);
                Fx f = new Fx();
                f.tipo = "onda";
                f.de = a;
                f.t0 = agora;
                f.dur = 0.8;
                f.raio = raio;
                // cor was masked to RGB above, so opaque alpha is restored for the stored ring.
                f.cor = 0xFF000000 | cor;
                FX.add(f);
            }
            case "queda" -> {
                Fx f = new Fx();
                f.tipo = "queda";
                f.de = a;
                f.t0 = agora;
                // Here "r" is read as the fall time in seconds, not as a size.
                f.dur = Math.max(0.3, raio);
                f.cor = 0xFF000000 | cor;
                FX.add(f);
            }
            case "pilar" -> {
                ColheitaCriaturaFx.feixe(a, a.add(0, 6, 0), Math.max(0.8f, raio * 0.7f), cor, 0.6f);
                ColheitaCriaturaFx.estouro(a, raio, cor, false, true);
                ColheitaSom.em("halloween_vidro_trinca_grande", a.x, a.y, a.z, 1.2f, 1.2f);
            }
            case "avalanche" -> {
                ColheitaCriaturaFx.fumaca(a.x, a.y + 0.4, a.z, 6, 0xEAF6FF, raio * 0.8f, 1.6f, 0.4f);
                ColheitaCriaturaFx.estrelas(a.x, a.y + 0.5, a.z, 8, cor, raio);
                if (perto) ColheitaSom.em("halloween_passo_colossal", a.x, a.y, a.z, 0.7f, 1.4f);
            }
            case "aurora" -> {
                ColheitaCriaturaFx.onda(a.add(0, 0.1, 0), raio * 0.4f, raio, cor, 0.45f, 0.7f);
                ColheitaCriaturaFx.estrelas(a.x, a.y + 0.6, a.z, 8, cor, raio * 0.7f);
            }
            case "gelo_caido" -> {
                ColheitaCriaturaFx.clarao(a.add(0, 1, 0), 2f, 0x9FE8FF, 0.3f);
                ColheitaCriaturaFx.estrelas(a.x, a.y + 1, a.z, 14, 0xBFEFFF, 0.8f);
            }
            case "gelo_quebra" -> {
                ColheitaCriaturaFx.faiscas(a.x, a.y + 1, a.z, 18, 0xE8F8FF, 4f);
                ColheitaSom.em("halloween_vidro_trinca", a.x, a.y + 1, a.z, 1f, 1.3f);
            }
            case "tremor" -> {
                /** So treme a camera de quem esta dentro do raio. */
                if (m.player != null && m.player.position().distanceToSqr(a) < raio * raio) {
                    // The tremor radius comes from "r", compared with a squared distance.
                    FightCamera.kick(1.4f, 0.05f, 10);
                }
            }
            default -> {
            }
        }
    }

    // ────────── o painel: barra, aviso, golpe e resultado ──────────

    /** O painel no HUD; devolve o y seguinte. */
    static int hud(GuiGraphics g, Font f, int largura, int altura, int y, double agora) {
        // Draws the sky tint and then the boss panel by stage, and returns the y where the next
        // HUD element should start. Nothing is drawn, and y is returned unchanged, without status
        // or in the "fim" stage.
        Minecraft mc = Minecraft.getInstance();
        /** So quem esta perto da arena ve a tinta do ceu e o painel cheio. */
        boolean perto = mc.player != null && estado != null
                && mc.player.position().distanceToSqr(arena) < (num(estado, "raio", 40) + 40) * (num(estado, "raio", 40) + 40);

        /** Tinta do eclipse e da Lua sobre a tela. */
        double eclipse = janela(agora, eclipseT0, eclipseFim, 2.0, 1.5);
        // The tints need status and nearness, so players far from the arena don't see them.
        double lua = janela(agora, luaT0, luaFim, 2.0, 1.5);
        // Purple gradient, 10% strength at the top and 32% at the bottom at full eclipse.
        if (perto && eclipse > 0.01) {
            g.fillGradient(0, 0, largura, altura, ChampionsMenuTheme.alpha(0x1A0A2E, (float) (0.10 * eclipse)),
                    ChampionsMenuTheme.alpha(0x0A0414, (float) (0.32 * eclipse)));
        }
        // Rust-coloured gradient for the moon, 8% to 24%.
        if (perto && lua > 0.01) {
            g.fillGradient(0, 0, largura, altura, ChampionsMenuTheme.alpha(0x3A1404, (float) (0.08 * lua)),
                    ChampionsMenuTheme.alpha(0x2A0A02, (float) (0.24 * lua)));
        }

        if (estado == null) return y;
        String etapa = str(estado, "etapa");
        String chefe = str(estado, "chefe");

        // Both "fim" and a missing stage hide the panel.
        if (etapa.equals("fim") || etapa.isEmpty()) return y;

        int cor = cor(chefe);
        int px = (largura - W) / 2;
        Component tit = nomeChefe(chefe);
        // Pulses between 0 and 1 at 5 rad/s; the blinking elements use it.
        float pulso = (float) (0.5 + 0.5 * Math.sin(agora * 5.0));

        if (etapa.equals("aviso")) {
            /** Aviso: o chefe ainda vai surgir, com contagem regressiva. */
            long quanto = Math.max(0, (long) num(estado, "sobeMs", 0) - (long) ((agora - estadoT) * 1000));
            // The countdown counts down locally from the packet time: sobeMs 95000 received 5 s
            // ago shows 1:30.
            int ay = y;
            int h = 26;
            ChampionsMenuTheme.panel(g, px, ay, W, h, cor, 1f);
            /** o ponto pulsando antes do nome. */
            g.fill(px + 8, ay + 9, px + 12, ay + 13, ChampionsMenuTheme.alpha(cor, 0.5f + 0.5f * pulso));
            // Minutes, then seconds padded to two digits.
            String o_quanto = String.format(Locale.ROOT, "%d:%02d", quanto / 60000, (quanto / 1000) % 60);
            Component onde = ColheitaHud.tx("colheita.chefe.surge_em", o_quanto);
            g.drawString(f, tit, px + 18, ay + 4, cor, false);
            g.drawString(f, onde, px + W - 8 - f.width(onde), ay + 4, 0xFFE4EDF3, false);
            // Christmas arena names go through tn with an empty fallback; harvest arenas use
            // "colheita.arena." plus the arena id.
            Component arena_s = natal(chefe)
                    ? tn(chefe, "", "natal.arena." + str(estado, "arena"), "")
                    : ColheitaHud.tx("colheita.arena." + str(estado, "arena"));
            g.drawString(f, ChampionsMenuTheme.fit(f, arena_s, W - 26), px + 18, ay + 15, 0xFF8C9DAC, false);
            return ay + h + 4;
        }

        // The eased health is clamped to 0–1 for drawing, because vidaVista can briefly lie
        // outside that range.
        double vida = Math.max(0, Math.min(1, vidaVista));
        if (!perto) {
            /** Longe da arena: so uma linha. */
            int h = 14;
            // The far-away form is a single 14 px line showing name, whole-percent health and
            // arena, fitted to W - 16.
            ChampionsMenuTheme.panel(g, px, y, W, h, cor, 0.85f);
            g.drawString(f, ChampionsMenuTheme.fit(f, Component.empty().append(tit)
                    .append(ColheitaHud.lit("  ·  " + Math.round(vida * 100) + "%  ·  "))
                    .append(natal(chefe) ? tn(chefe, "", "natal.arena." + str(estado, "arena"), "")
                    : ColheitaHud.tx("colheita.arena." + str(estado, "arena"))), W - 16), px + 8, y + 3, 0xFFE4EDF3, false);
            return y + h + 4;
        }

        /** Perto: o painel cheio, com a barra de vida. */
        int h = 46;
        // The full panel is 46 px high: title row, health bar, contribution line and contribution
        // strip.
        ChampionsMenuTheme.panel(g, px, y, W, h, cor, 1f);
        g.drawString(f, tit, px + 8, y + 4, cor, false);
        Component esq;
        int corEsq;
        // Stunned counts when the field is a positive number or boolean true; num returns 0 for a
        // boolean. Right-side text priority: stunned, then phase two, then "cena" stage, then
        // percent and time.
        if (num(estado, "atordoado", 0) > 0.0 || (estado.has("atordoado") && estado.get("atordoado").getAsBoolean())) {
            /** ATORDOADO: o aviso pisca. */
            esq = ColheitaHud.tx("colheita.chefe.atordoado");
            // The stunned text blinks in gold with alpha between 0.55 and 1.
            corEsq = ChampionsMenuTheme.alpha(OURO, 0.55f + 0.45f * pulso);
        } else if ((int) num(estado, "fase", 1) >= 2) {
            esq = ColheitaHud.tx("colheita.chefe.fase2");
            corEsq = BRASA;
        } else if (etapa.equals("cena")) {
            esq = ColheitaHud.tx("colheita.chefe.surgindo");
            corEsq = 0xFF8C9DAC;
        } else {
            // Remaining time counts down locally from restanteMs, the same way as the warning
            // countdown.
            long restante = Math.max(0, (long) num(estado, "restanteMs", 0) - (long) ((agora - estadoT) * 1000));
            // The format uses a decimal point and then turns it into a comma: health 0.4237 with
            // 125 s left gives "42,4%  ·  2:05".
            esq = ColheitaHud.lit(String.format(Locale.ROOT, "%.1f%%  ·  %d:%02d", vida * 100,
                    restante / 60000, (restante / 1000) % 60).replace('.', ','));
            corEsq = 0xFFE4EDF3;
        }
        g.drawString(f, esq, px + W - 8 - f.width(esq), y + 4, corEsq, false);

        int bx = px + 8, by = y + 16, bw = W - 16, bh = 7;
        g.fill(bx, by, bx + bw, by + bh, 0xFF0A1018);
        /** o rastro do dano recente: o pedaco claro que fica pra tras. */
        g.fill(bx, by, bx + (int) Math.round(bw * Math.max(0, Math.min(1, rastro))), by + bh, 0xCCF2F2F2);
        // The pale trail is drawn first, so the live bar covers all of it except the recently lost
        // part.
        int cheio = (int) Math.round(bw * vida);
        int base = "lorde".equals(chefe) ? 0xFF8A2C08
                : natal(chefe) ? ChampionsMenuTheme.mix(0xFF0A1428, cor, 0.35f) : 0xFF3E1F78;
        // Each pixel column is coloured by its position across the full bar width, so the gradient
        // stays fixed as the bar shrinks.
        for (int i = 0; i < cheio; i++) {
            g.fill(bx + i, by, bx + i + 1, by + bh, ChampionsMenuTheme.mix(base, cor, i / (float) Math.max(1, bw)));
        }
        g.fill(bx, by, bx + cheio, by + 1, 0x40FFFFFF); /** o brilho no topo da barra. */

        /** O clarao de acerto na barra. */
        double desdeAcerto = agora - barraAcertoT0;
        // For 0.35 s after a hit, a white flash fades at the bar's edge, 3 px either side, with a
        // faint wash over the filled part.
        if (desdeAcerto >= 0 && desdeAcerto < 0.35) {
            float a = (float) (1.0 - desdeAcerto / 0.35);
            g.fill(bx + Math.max(0, cheio - 3), by - 1, bx + Math.min(bw, cheio + 3), by + bh + 1,
                    ChampionsMenuTheme.alpha(0xFFFFFF, 0.9f * a));
            g.fill(bx, by, bx + cheio, by + bh, ChampionsMenuTheme.alpha(0xFFFFFF, 0.18f * a));
        }

        /** As marcas na barra; o servidor pode mandar as suas. */
        double[] marcas = "lorde".equals(chefe) ? new double[]{0.55, 0.50, 0.20} : new double[]{0.62, 0.50, 0.25};
        // Server marks, as fractions of the bar, replace the defaults completely. A mark at
        // exactly 0.5 is drawn near-white, all others gold.
        if (estado.has("marcas") && estado.get("marcas").isJsonArray()) {
            JsonArray arr = estado.getAsJsonArray("marcas");
            marcas = new double[arr.size()];
            for (int i = 0; i < arr.size(); i++) marcas[i] = arr.get(i).getAsDouble();
        }
        for (int i = 0; i < marcas.length; i++) {
            int x = bx + (int) Math.round(bw * marcas[i]);
            g.fill(x, by - 1, x + 1, by + bh + 1,
                    Math.abs(marcas[i] - 0.5) < 1e-6 ? 0xFFE7EDF3 : ChampionsMenuTheme.alpha(OURO, 0.9f));
        }

        /** Abaixo: a tua contribuicao contra o minimo e o teto. */
        double meus = num(estado, "meus", 0);
        // Contribution counts only when it reaches "min" (default 10) and presence reaches
        // "presencaMin" (default 45); counting turns the text and strip green.
        double piso = num(estado, "min", 10);
        boolean conta = meus >= piso && num(estado, "presenca", 0) >= num(estado, "presencaMin", 45);
        String tMeus = String.format(Locale.ROOT, "%.1f", meus).replace('.', ',');
        Component linhaMeus;
        int corMeus = conta ? VERDE : 0xFF8C9DAC;
        if (natal(chefe)) {
            String medal = str(estado, "medalha");
            long caido = (long) num(estado, "caido", -1);
            // A "caido" value of zero or more shows the frozen countdown, which takes priority
            // over the medal text.
            if (caido >= 0) {
                /** Caido: a contagem ate ser liberto. */
                linhaMeus = tn(chefe, "", "natal.chefe.congelado",
                        "CONGELADO · um aliado ao lado te liberta · %ss", caido);
                corMeus = ChampionsMenuTheme.alpha(ALMA, 0.6f + 0.4f * pulso);
            } else if (conta && !medal.isEmpty()) {
                linhaMeus = tn(chefe, "", "natal.chefe.meus_ok",
                        "Contribuição: %s · medalha %s", tMeus,
                        Component.translatableWithFallback("natal.medalha." + medal, medalhaPt(medal)));
                corMeus = corMedalha(medal);
            } else {
                linhaMeus = tn(chefe, "", "natal.chefe.meus",
                        "Contribuição: %s · bronze em %s", tMeus, Math.round(piso));
            }
        } else {
            linhaMeus = ColheitaHud.tx(conta ? "colheita.chefe.meus_ok" : "colheita.chefe.meus",
                    tMeus, Math.round(piso));
        }
        // The contribution line is cut to 168 px to leave room for the fighter count on the right.
        g.drawString(f, ChampionsMenuTheme.fit(f, linhaMeus, 168), px + 8, y + 28, corMeus, false);
        Component quemLobo = ColheitaHud.tx("colheita.chefe.lado", (int) num(estado, "lutadores", 0));
        g.drawString(f, quemLobo, px + W - 8 - f.width(quemLobo), y + 28, 0xFF8C9DAC, false);
        /** A barrinha fina da contribuicao, com o risco do minimo. */
        double cheioTeto = Math.max(1, num(estado, "cheio", 42));
        // cheio (default 42, never below 1) is the strip's full scale. With meus 21 the strip is
        // half filled, and the min mark for 10 sits at about 24%.
        int ty = y + 39;
        int faixa = W - 16;
        g.fill(px + 8, ty, px + 8 + faixa, ty + 2, 0xFF0A1018);
        g.fill(px + 8, ty, px + 8 + (int) Math.round(faixa * Math.min(1, meus / cheioTeto)), ty + 2,
                conta ? VERDE : ALMA);
        int risco = px + 8 + (int) Math.round(faixa * Math.min(1, piso / cheioTeto));
        g.fill(risco, ty - 1, risco + 1, ty + 3, 0xFFE7EDF3);
        // A silver mark is added only for Christmas bosses whose status carries "prata".
        if (natal(chefe) && estado.has("prata")) {
            int riscoPrata = px + 8 + (int) Math.round(faixa * Math.min(1, num(estado, "prata", 45) / cheioTeto));
            g.fill(riscoPrata, ty - 1, riscoPrata + 1, ty + 3, 0xFFD6E2EE);
        }

        int yy = y + h + 4;
        double desdeGrito = agora - gritoT0;
        // The move title fades in over 1/6 s and out over the last 1/3 s of its 1.6 s. Christmas
        // titles fall back to the server label, or else the move name in upper case.
        if (!grito.isEmpty() && desdeGrito < 1.6) {
            float alfa = (float) Math.min(1, Math.min(desdeGrito * 6, (1.6 - desdeGrito) * 3));
            ChampionsTitleText.titleCentered(g, natal(gritoChefe)
                            ? Component.translatableWithFallback("natal.golpe." + gritoChefe + "." + grito,
                            gritoDica.isEmpty() ? grito.toUpperCase(Locale.ROOT) : gritoDica)
                            : ColheitaHud.tx("colheita.golpe." + grito),
                    largura / 2f, yy + 2, 0xFFFFFFFF, alfa, 1.3f, cor);
            yy += 18;
        }
        return yy;
    }

    /** Quanto o painel quer de altura. */
    static int altura() {
        if (estado == null) return 0;
        String etapa = str(estado, "etapa");
        if (etapa.equals("fim") || etapa.isEmpty()) return 0;
        if (etapa.equals("aviso")) return 30;
        /** Perto: o painel cheio e, se houver, a linha do golpe; longe: uma linha. */
        Minecraft mc = Minecraft.getInstance();
        // Uses the same nearness radius as hud, the arena radius plus 40 with a default of 80, so
        // space reserved matches what is drawn.
        double raio = num(estado, "raio", 40) + 40;
        boolean perto = mc.player != null && mc.player.position().distanceToSqr(arena) < raio * raio;
        return perto ? 50 + (agora() - gritoT0 < 1.6 ? 18 : 0) : 18;
    }

    // ────────── o resultado: o seu lugar e a conta ──────────

    static void resultado(GuiGraphics g, Font f, int largura, int altura, double agora) {
        // The result shows for eight seconds and is then cleared here. Alpha ramps in over 0.25 s
        // and out over the last 0.67 s.
        if (fim == null) return;
        double t = agora - fimT0;
        if (t > 8) { fim = null; return; }
        float alfa = (float) Math.min(1, Math.min(t * 4, (8 - t) * 1.5));
        String chefe = str(fim, "chefe");
        boolean venceu = fim.has("venceu") && fim.get("venceu").getAsBoolean();
        int corT = venceu ? OURO : 0xFF8C9DAC;

        int w = 300;
        // The overlay frame places a 300×74 box, preferring the centre at 20% of the screen
        // height. A null box means no room, and nothing is drawn that frame.
        OverlayPacking.Box caixa = ChampionsOverlayFrame.placeEvento("chefe_fim", w, 74,
                (largura - w) / 2, (int) (altura * 0.20), EventoHudLugar.Direcao.PERTO, (largura - w) / 2, false, true);
        if (caixa == null) return;
        int x = caixa.x(), y = caixa.y();
        ChampionsMenuTheme.panel(g, x, y, w, 74, venceu ? cor(chefe) : 0xFF6F8494, alfa);
        ChampionsTitleText.titleCentered(g, natal(chefe)
                        ? tn(chefe, "",
                        venceu ? "natal.chefe.fim_venceu" : "natal.chefe.fim_recuou",
                        venceu ? "%s CAIU!" : "%s RECUOU", nomeChefe(chefe))
                        : ColheitaHud.tx(venceu ? "colheita.chefe.fim_venceu" : "colheita.chefe.fim_recuou",
                        ColheitaHud.tx("colheita.chefe." + chefe)),
                largura / 2f, y + 6, 0xFFFFFFFF, alfa, 1.35f, venceu ? cor(chefe) : 0xFF6F8494);

        // Contribution points use one decimal with a comma.
        String golpes = String.format(Locale.ROOT, "%.1f", num(fim, "golpes", 0)).replace('.', ',');
        Component suaLinha = natal(chefe)
                ? tn(chefe, "", "natal.chefe.fim_eu",
                "Você: %sº lugar · %s pontos de contribuição",
                (int) num(fim, "pos", 0), golpes)
                : ColheitaHud.tx("colheita.chefe.fim_eu", (int) num(fim, "pos", 0), golpes);
        g.drawString(f, suaLinha,
                (largura - f.width(suaLinha)) / 2, y + 26, FadeAlpha.text(0xFFE4EDF3, alfa), false);

        // Branch order: eligible Christmas player with a prize, then ineligible Christmas player
        // with a reason, then eligible player with a harvest prize, then the harvest reason for
        // presence or hits.
        boolean conta = fim.has("elegivel") && fim.get("elegivel").getAsBoolean();
        if (conta && fim.has("premio") && natal(chefe)) {
            JsonObject p = fim.getAsJsonObject("premio");
            String medal = str(p, "medalha");
            long lascas = (long) num(p, "lascas", 0);
            Component nomeMedalha = Component.translatableWithFallback("natal.medalha." + medal, medalhaPt(medal));
            // Shards above zero show the medal plus shards. Otherwise the "limite" flag shows the
            // daily-limit text, and without it the medal alone.
            Component premio = lascas > 0
                    ? tn(chefe, "", "natal.chefe.fim_medalha", "Medalha de %s · +%s Lascas",
                    nomeMedalha, ColheitaHud.fmt(lascas))
                    : (p.has("limite") && p.get("limite").getAsBoolean()
                    ? tn(chefe, "", "natal.chefe.fim_limite",
                    "Medalha de %s · o limite de medalhas pagas hoje já foi", nomeMedalha)
                    : tn(chefe, "", "natal.chefe.fim_medalha_so", "Medalha de %s", nomeMedalha));
            g.drawString(f, ChampionsMenuTheme.fit(f, premio, w - 16),
                    (largura - Math.min(w - 16, f.width(premio))) / 2, y + 40,
                    FadeAlpha.text(corMedalha(medal), alfa), false);
        } else if (!conta && natal(chefe)) {
            // Unknown or missing reasons fall to the "not enough for bronze" text.
            Component motivo = switch (str(fim, "motivo")) {
                case "presenca" -> tn(chefe, "", "natal.chefe.fim_sem_presenca",
                        "Sem medalha: fique mais tempo na luta (sem ficar parado).");
                case "acao" -> tn(chefe, "", "natal.chefe.fim_sem_acao",
                        "Sem medalha: bata no chefe ou liberte um aliado.");
                case "ip" -> tn(chefe, "", "natal.chefe.fim_sem_ip",
                        "Sem medalha: o limite de contas desta conexão já recebeu.");
                default -> tn(chefe, "", "natal.chefe.fim_sem_pontos",
                        "Sem medalha: a sua contribuição não chegou ao bronze.");
            };
            g.drawString(f, ChampionsMenuTheme.fit(f, motivo, w - 16),
                    (largura - Math.min(w - 16, f.width(motivo))) / 2, y + 40,
                    FadeAlpha.text(BRASA, alfa), false);
        } else if (conta && fim.has("premio")) {
            JsonObject p = fim.getAsJsonObject("premio");
            MutableComponent premio = Component.empty();
            // Souls and candy always show, defaulting to 0. TP and each extra prize are added only
            // when present.
            premio.append(ColheitaHud.tx("colheita.chefe.fim_almas", ColheitaHud.fmt((long) num(p, "almas", 0))));
            premio.append(ColheitaHud.lit("   "));
            premio.append(ColheitaHud.tx("colheita.premio.doces", ColheitaHud.fmt((long) num(p, "doces", 0))));
            if (p.has("tp")) premio.append(ColheitaHud.lit("   TP +" + str(p, "tp")));
            if (p.has("extras")) {
                for (JsonElement e : p.getAsJsonArray("extras")) {
                    premio.append(ColheitaHud.lit("   "));
                    premio.append(ColheitaTexto.premioC(e.getAsJsonObject()));
                }
            }
            g.drawString(f, premio, (largura - f.width(premio)) / 2, y + 40, FadeAlpha.text(corT, alfa), false);
        } else {
            Component conta2 = ColheitaHud.tx(str(fim, "motivo").equals("presenca")
                    ? "colheita.chefe.fim_sem_presenca" : "colheita.chefe.fim_sem_golpes");
            g.drawString(f, ChampionsMenuTheme.fit(f, conta2, w - 16),
                    (largura - Math.min(w - 16, f.width(conta2))) / 2, y + 40, FadeAlpha.text(BRASA, alfa), false);
        }

        // Each "top" entry is an array whose first element is a name. Names are numbered from 1,
        // joined by three spaces and cut to the panel width.
        if (fim.has("top")) {
            StringBuilder sb = new StringBuilder();
            int n = 1;
            for (JsonElement e : fim.getAsJsonArray("top")) {
                JsonArray a = e.getAsJsonArray();
                if (sb.length() > 0) sb.append("   ");
                sb.append(n++).append(". ").append(a.get(0).getAsString());
            }
            Component top = ChampionsMenuTheme.fit(f, ColheitaHud.lit(sb.toString()), w - 16);
            g.drawString(f, top, (largura - f.width(top)) / 2, y + 56, FadeAlpha.text(0xFF8C9DAC, alfa), false);
        }
    }

    // ────────── leitura de fora ──────────

    /** O centro da arena do chefe atual. */
    public static Vec3 arenaAtual() {
        // The last "pos" received, or Vec3.ZERO before any packet.
        return arena;
    }

    /**
     * One-line text with boss, stage, health and own contribution, or "sem chefe" when no status
     * is held.
     */
    public static String auditInfo() {
        return estado == null ? "sem chefe"
                : str(estado, "chefe") + " " + str(estado, "etapa") + " vida " + num(estado, "vida", 1)
                + " meus " + num(estado, "meus", 0);
    }

    /** Suavizacao cubica de saida. */
    static final class ColheitaCalc2 {
        /**
         * p is clamped to 0–1 and eased as 1 - (1-p)^3, so 0.5 gives 0.875.
         */
        static double easeOut(double p) {
            return 1 - Math.pow(1 - Math.max(0, Math.min(1, p)), 3);
        }
    }
}
