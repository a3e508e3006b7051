/*
 * Draws the show's actor models each frame, in either a sky pass or a ground pass, and records
 * where their effect bones end up. desenhar walks the frame state's actors and looks up a cached
 * Def for each through def, which checks the scene block before the show's current block. It
 * registers the model's asset folder and sets the shared LUZ light and a per-actor material from
 * the frame curves. It then hands everything to AmReinoModelos.desenhar, with a callback that
 * scales hidden bones to zero. Effect-bone positions land in OSSOS, which inicioDoQuadro empties
 * and osso reads. faixaCeu applies the same actor filter to the sky actors to get a depth range.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmReinoModelos;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.combate.NsImpactoChefe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public final class NsAtores {

    private NsAtores() {}

    /**
     * ceu picks the sky pass, ocultar lists bones to hide, so lists the only bones to keep, and
     * pasta names the asset folder under geo, animations and textures.
     */
    record Def(boolean ceu, Set<String> ocultar, Set<String> so, String pasta) {}

    /**
     * Keyed by "bloco|cena|id" and valid only for the AmShow held in defsDe; def drops every entry
     * when a different show instance arrives.
     */
    private static final Map<String, Def> DEFS = new HashMap<>();
    private static AmShow defsDe;
    /**
     * Keyed by model name plus the printed ocultar and so sets, so two Defs with equal sets share
     * one entry.
     */
    private static final Map<String, Set<String>> ZERAR = new HashMap<>();
    /**
     * Memoizes resource lookups, failures included, until limpar runs.
     */
    private static final Map<String, Boolean> EXISTE = new HashMap<>();
    /**
     * limpar does not clear this set, so each model name is registered once per session and the
     * first folder seen wins.
     */
    private static final Set<String> REGISTRADOS = new HashSet<>();

    /**
     * Keyed by "actorId.boneName", holding x, y, z taken from the bone's pose matrix during the
     * current frame's drawing.
     */
    private static final Map<String, double[]> OSSOS = new HashMap<>();

    /**
     * Passed to every model draw as the bones whose poses the Anexo callback should receive.
     */
    static final String[] OSSOS_DE_EFEITO = {"palma_d", "palma_e", "olhos", "coracao", "boca"};

    static void limpar() {
        DEFS.clear();
        defsDe = null;
        ZERAR.clear();
        EXISTE.clear();
        OSSOS.clear();
    }
    /**
     * Must run before drawing so that actors skipped this frame leave no stale bone positions.
     */
    static void inicioDoQuadro() { OSSOS.clear(); }
    /**
     * Returns null when the actor did not draw this frame or its model has no such bone.
     */
    public static double[] osso(String ator, String nome) { return OSSOS.get(ator + "." + nome); }

    /**
     * Defaults are cached as well: an actor found in neither block gets a non-sky Def with no
     * hidden bones and no folder. A null cena only adds "null" to the key.
     */
    static Def def(AmShow show, String son, String cena, String id) {
        if (defsDe != show) { DEFS.clear(); defsDe = show; }
        String chave = son + "|" + cena + "|" + id;
        Def feito = DEFS.get(chave);
        if (feito != null) return feito;
        // The scene's own entry overrides the one in the show's current block.
        JsonObject ator = achar(show, cena, id);
        if (ator == null) ator = achar(show, son, id);
        Def def = ator == null ? new Def(false, Set.of(), Set.of(), null) : new Def(
                ator.has("ceu") && ator.get("ceu").isJsonPrimitive() && ator.get("ceu").getAsBoolean(),
                nomes(ator, "ocultar"), nomes(ator, "so"),
                ator.has("pasta") && ator.get("pasta").isJsonPrimitive() ? ator.get("pasta").getAsString() : null);
        DEFS.put(chave, def);
        return def;
    }

    /**
     * Returns the first object in the block's "atores" array whose "id" equals id, skipping
     * non-object entries. It returns null when the block is null, missing, or has no such array.
     */
    static JsonObject achar(AmShow show, String bloco, String id) {
        AmShow.Bloco b = bloco == null ? null : show.bloco(bloco);
        if (b == null || b.cru == null || !b.cru.has("atores") || !b.cru.get("atores").isJsonArray()) return null;
        for (JsonElement el : b.cru.getAsJsonArray("atores")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (o.has("id") && o.get("id").isJsonPrimitive() && id.equals(o.get("id").getAsString())) return o;
        }
        return null;
    }

    /**
     * Missing or non-array fields give an empty set, non-primitive entries are skipped, and
     * duplicates collapse.
     */
    static Set<String> nomes(JsonObject o, String campo) {
        Set<String> nomes = new HashSet<>();
        if (o.has(campo) && o.get(campo).isJsonArray())
            for (JsonElement el : o.getAsJsonArray(campo)) if (el.isJsonPrimitive()) nomes.add(el.getAsString());
        return nomes;
    }

    /**
     * With pasta "x" and modelo "m" this registers "geo/x/m.geo.json",
     * "animations/x/m.animation.json" and the texture base "textures/x/m". A null, empty or
     * "evento" folder registers nothing.
     */
    static void registrarFonte(String modelo, String pasta) {
        if (pasta == null || pasta.isEmpty() || "evento".equals(pasta)) return;
        if (!REGISTRADOS.add(modelo)) return;
        AmReinoModelos.registrar(modelo, new AmReinoModelos.Fonte(
                "geo/" + pasta + "/" + modelo + ".geo.json",
                "animations/" + pasta + "/" + modelo + ".animation.json",
                "textures/" + pasta + "/" + modelo, null));
    }

    /**
     * Asks the client resource manager for the path in the dragonminez namespace; a
     * RuntimeException counts as absent and is cached that way.
     */
    static boolean existe(String caminho) {
        return EXISTE.computeIfAbsent(caminho, c -> {
            try {
                return Minecraft.m_91087_().m_91098_().m_213713_(new ResourceLocation("dragonminez", c)).isPresent();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    /**
     * Returns the bones to scale to zero. It maps each baked bone to its parent, asks NsCalc for
     * the hidden set, spares the ancestors of kept bones, then reduces the set to its topmost
     * members. If the model is not baked yet, the empty result is not cached, so the next frame
     * tries again.
     */
    static Set<String> zerar(String modelo, Def d) {
        if (d.ocultar().isEmpty() && d.so().isEmpty()) return Set.of();
        String chave = modelo + "|" + d.ocultar() + "|" + d.so();
        Set<String> feito = ZERAR.get(chave);
        if (feito != null) return feito;
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(new ResourceLocation("dragonminez", AmReinoModelos.fonte(modelo).geo()));
        if (baked == null) return Set.of();
        Map<String, String> pai = new HashMap<>();
        for (GeoBone raiz : baked.topLevelBones()) arvore(raiz, null, pai);
        Set<String> alvo = NsCalc.ossosEscondidos(pai, d.so(), d.ocultar());
        if (!d.so().isEmpty()) {
            // os ancestrais dos ossos mantidos não podem ser zerados
            for (String s : d.so()) {
                String corrente = pai.get(s);
                int guarda = 0;
                // guarda stops the climb after 64 steps, which bounds the loop on very deep or
                // looping parent chains.
                while (corrente != null && guarda++ < 64) { alvo.remove(corrente); corrente = pai.get(corrente); }
            }
        }
        // Only the roots are needed because a GeckoLib bone's scale carries down to its children.
        Set<String> zerar = NsCalc.raizesEscondidas(pai, alvo);
        ZERAR.put(chave, zerar);
        return zerar;
    }

    /**
     * Roots map to a null parent; a repeated bone name keeps the parent from the last visit.
     */
    static void arvore(GeoBone o, String pai, Map<String, String> mapa) {
        mapa.put(o.getName(), pai);
        for (GeoBone f : o.getChildBones()) arvore(f, o.getName(), mapa);
    }

    /**
     * One shared light, fully reconfigured for each actor before its draw, so every branch must
     * reset every value the other branch sets.
     */
    private static final AmReinoModelos.Luz LUZ = new AmReinoModelos.Luz();
    /**
     * Reused across actors; each actor starts from copiar(PADRAO), so no settings carry over from
     * the previous actor.
     */
    private static final AmReinoModelos.Mat MAT = new AmReinoModelos.Mat();

    /**
     * Returns how many actors actually drew; the sky flag selects which actors this pass takes.
     */
    public static int desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource src, boolean ceu) {
        if (q.est == null || !NsChaves.ligado("atores")) return 0;
        if (ceu && !NsChaves.ligado("ceu")) return 0;
        AmShow show = AmShow.get();
        if (show == null) return 0;
        String cena = q.est.parte == null ? null : q.est.parte.id();
        // Curves are clamped to 0..1; rei defaults to 1 and the sky curves to 0 when absent.
        double rei = NsCalc.clamp(q.curva("nt.rei.olhos", 1), 0, 1);
        double rosto = NsCalc.clamp(q.curva("nt.ceu.rosto", 0), 0, 1);
        double ceuDia = NsCalc.clamp(q.curva("nt.ceu.dia", 0), 0, 1);
        double ceuEscuro = NsCalc.clamp(q.curva("nt.ceu.escuro", 0), 0, 1);
        double segundos = NsMundo.relogio();
        int desenhados = 0;
        for (AmMotor.AtorS ator : q.est.atores.values()) {
            // Actors with no model, near-zero visibility or near-zero scale are skipped before any
            // lookup.
            if (ator.modelo == null || ator.vis <= 0.01 || ator.esc <= 1.0e-5) continue;
            Def def = def(show, q.est.bloco, cena, ator.id);
            if (def.ceu() != ceu) continue;
            registrarFonte(ator.modelo, def.pasta());
            boolean boreal = ator.modelo.startsWith("rei_boreal");
            double vis = Math.min(1, ator.vis);
            double brilho = Math.max(0, ator.brilho);

            AmReinoModelos.Mat mat = MAT.copiar(PADRAO);
            if (ceu) {
                // Actors whose id contains "mao" use a fixed 0.8 strength instead of the rosto
                // curve.
                double pStar = ator.id.contains("mao") ? 0.8 : rosto;
                // flick swings between 0 and 1 with a period of 2π/0.35, about 18 seconds.
                double flick = 0.5 + 0.5 * Math.sin(segundos * 0.35);
                double[] star = {NsCalc.mix(0.1, 0.5, flick), NsCalc.mix(0.95, 0.34, flick), NsCalc.mix(0.62, 1.0, flick)};
                LUZ.sol(0.2, 0.6, 0.75)
                        .solCor(0.12 + 0.35 * (1.0 - pStar), 0.2 + 0.42 * (1.0 - pStar), 0.25 + 0.6 * (1.0 - pStar))
                        .ceu(NsCalc.mix(0.16, 0.55, pStar), NsCalc.mix(0.2, 0.35, pStar), NsCalc.mix(0.34, 1.0, pStar))
                        .chao(NsCalc.mix(0.07, 0.15, pStar), NsCalc.mix(0.09, 1.0, pStar), NsCalc.mix(0.16, 0.62, pStar));

                LUZ.nevoa(0.03, 0.05, 0.1, 0.004 * pStar);
                // These overwrite values that nevoa just set and scale with actor size: with esc 2
                // the height offset gains 40 and nevoa[2] becomes 44.
                LUZ.nevoa[1] = ator.pos[1] - q.origemShow[1] + 20.0 * ator.esc;
                LUZ.nevoa[2] = 22.0 * ator.esc;
                LUZ.nevoa[3] = pStar;
                mat.levanta(0.3 * pStar).dessat(0.55 * pStar)
                        .tinge(NsCalc.mix(1, 0.2 + star[0] * 1.6, pStar), NsCalc.mix(1, 0.2 + star[1] * 1.6, pStar), NsCalc.mix(1, 0.2 + star[2] * 1.6, pStar))
                        .rim(NsCalc.mix(0.35, 1.7, pStar), NsCalc.mix(0.55, 0.45, pStar), NsCalc.mix(0.85, 1, pStar), NsCalc.mix(1, 0.85, pStar));
                mat.emis(star[0] * 0.07 * pStar, star[1] * 0.07 * pStar, star[2] * 0.07 * pStar);
                mat.env(0.6).opac(vis * NsCalc.mix(1, 0.86, pStar));
            } else {
                // Full darkness scales the ground light down to 0.6 of its daylight mix.
                double escNoite = 1 - 0.4 * ceuEscuro;
                LUZ.sol(-0.25, 0.75, 0.55)
                        .solCor(NsCalc.mix(0.42, 0.9, ceuDia) * escNoite, NsCalc.mix(0.52, 0.95, ceuDia) * escNoite, NsCalc.mix(0.78, 1.05, ceuDia) * escNoite)
                        .ceu(NsCalc.mix(0.2, 0.42, ceuDia) * escNoite, NsCalc.mix(0.27, 0.52, ceuDia) * escNoite, NsCalc.mix(0.46, 0.72, ceuDia) * escNoite)
                        .chao(0.16 * escNoite, 0.2 * escNoite, 0.28 * escNoite);
                LUZ.nevoa(0.05, 0.08, 0.15, 0.0);
                // Clears the sky pass's overrides, since LUZ is shared between passes.
                LUZ.nevoa[1] = 0.0; LUZ.nevoa[2] = 0.0; LUZ.nevoa[3] = 0.0;
                mat.rim(boreal ? 0.55 : 0.3, 0.55, 0.85, 1.0).opac(vis);
            }
            // Boreal glow ranges from 0.25 with rei at 0 to full strength with rei at 1; with
            // brilho 2, vis 1 and rei 0, emis is 0.5.
            double emis = brilho * vis * (boreal ? 0.25 + 0.75 * rei : 1.0);

            // Both effects are per-actor curves and apply only while the "casca" switch is on.
            double estatua = NsChaves.ligado("casca") ? NsCalc.clamp(q.curva("nt.estatua." + ator.id, 0), 0, 1) : 0;
            double caminho = NsChaves.ligado("casca") ? NsCalc.clamp(q.curva("nt.racha." + ator.id, 0), 0, 1) : 0;
            // The statue look applies only on the ground pass and fades the glow to zero at full
            // strength.
            if (estatua > 0.001 && !ceu) {
                mat.dessat(NsCalc.mix(0, 0.92, estatua))
                        .tinge(NsCalc.mix(1, 0.86, estatua), NsCalc.mix(1, 0.93, estatua), NsCalc.mix(1, 1.04, estatua))
                        .levanta(0.22 * estatua)
                        .rim(NsCalc.mix(boreal ? 0.55 : 0.3, 1.25, estatua), 0.85, 0.95, 1.0)
                        .esp(0.55 * estatua, 22.0);
                emis *= 1 - estatua;
            }
            if (caminho > 0.001) {
                // With vis 1 and caminho 0.5, esp is 0.8, adding 2.08, 1.44 and 0.56 to the glow
                // channels.
                double esp = vis * caminho * 1.6;
                mat.glow(1.2 * emis + 2.6 * esp, 1.7 * emis + 1.8 * esp, 2.1 * emis + 0.7 * esp);
            } else {
                mat.glow(1.2 * emis, 1.7 * emis, 2.1 * emis);
            }

            String textura = ator.variante;
            // Uses the eyeless texture only for the exact rei_boreal model, with rei below 0.5, no
            // variant chosen, and the texture present.
            if (boreal && "rei_boreal".equals(ator.modelo) && rei < 0.5
                    && (textura == null || textura.isEmpty()) && existe("textures/evento/rei_boreal_semolhos.png"))
                textura = "semolhos";

            Set<String> zerar = zerar(ator.modelo, def);
            // No pose callback is passed when nothing is hidden.
            AmReinoModelos.Posar posar = zerar.isEmpty() ? null
                    : (bone, nome) -> {
                if (zerar.contains(nome)) { bone.setScaleX(0f); bone.setScaleY(0f); bone.setScaleZ(0f); }
            };

            double[] p = q.doShow(ator.pos);
            double tempoAnim = ator.tl;
            double pitch = ator.pitch;
            // The boss-impact reaction is applied on the ground pass only and changes animation
            // time, material, position and pitch.
            if (!ceu && NsImpactoChefe.reagindo(ator.id)) {
                tempoAnim = NsImpactoChefe.tempo(tempoAnim);
                NsImpactoChefe.material(mat);
                NsImpactoChefe.deslocar(q, p);
                pitch += NsImpactoChefe.inclinacao(ator.yaw);
            }
            String id = ator.id;
            // Records world position by transforming the origin through the bone's pose matrix.
            AmReinoModelos.Anexo anexo = (nome, pose) -> {
                Vector3f v = new Matrix4f(pose).transformPosition(new Vector3f());
                OSSOS.put(id + "." + nome, new double[]{v.x, v.y, v.z});
            };
            try {
                if (AmReinoModelos.desenhar(q, src, "nt_" + ator.id, ator.modelo, textura, ator.clipe,
                        tempoAnim, p[0], p[1], p[2],
                        AmPalcoQuadro.rotAtor(ator.yaw, pitch, ator.rolo), ator.esc, LUZ, mat, posar,
                        anexo, OSSOS_DE_EFEITO))
                    desenhados++;
            } catch (RuntimeException | LinkageError e) {
                // AVISOS limits the warning to once per model; catching LinkageError as well keeps
                // one broken model from stopping the other actors.
                if (AVISOS.add(ator.modelo))
                    AmCliente.LOG.warn("[NatalShow] o ator {} ({}) não desenhou: {}", ator.id, ator.modelo, e.toString());
            }
        }
        return desenhados;
    }

    /**
     * Returns near and far planes from NsCalc over every sky actor's depth band. It returns null
     * if there are no sky actors or if any one band fails faixaNaVista, and it uses the raw pitch
     * with no impact reaction.
     */
    static double[] faixaCeu(AmPalcoQuadro q) {
        if (q.est == null || !NsChaves.ligado("atores") || !NsChaves.ligado("ceu")) return null;
        AmShow show = AmShow.get();
        if (show == null) return null;
        String cena = q.est.parte == null ? null : q.est.parte.id();
        double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
        double[] pz = new double[2];
        boolean algum = false;
        for (AmMotor.AtorS ator : q.est.atores.values()) {
            if (ator.modelo == null || ator.vis <= 0.01 || ator.esc <= 1.0e-5) continue;
            Def def = def(show, q.est.bloco, cena, ator.id);
            if (!def.ceu()) continue;
            registrarFonte(ator.modelo, def.pasta());
            double[] p = q.doShow(ator.pos);
            if (!AmReinoModelos.faixaNaVista(q, ator.modelo, p[0], p[1], p[2],
                    AmPalcoQuadro.rotAtor(ator.yaw, ator.pitch, ator.rolo), ator.esc, 0.25, pz)) return null;
            zMin = Math.min(zMin, pz[0]);
            zMax = Math.max(zMax, pz[1]);
            algum = true;
        }
        return algum ? NsCalc.planosDoCeu(zMin, zMax) : null;
    }

    /**
     * Never changed here; it is the default state each actor's material is copied from.
     */
    private static final AmReinoModelos.Mat PADRAO = new AmReinoModelos.Mat();
    /**
     * Models already warned about, never cleared, so each model logs at most once.
     */
    private static final Set<String> AVISOS = new HashSet<>();
}
