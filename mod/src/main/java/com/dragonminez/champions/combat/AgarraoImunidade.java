/*
 * Decides on the server whether a living entity may be grabbed. It gathers four boolean signals
 * and lets AgarraoRegra return the first matching reason in fixed order. Players get only the
 * scene signal; other entities are checked for boss, scene, show and visible boss bar. Each call
 * into another service catches RuntimeException and LinkageError, so a failure falls to a fixed
 * default instead of breaking the grab. Boss bar fields are found by reflection once per class and
 * cached.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.bosses.coro.CoroCorpoEntity;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.Tags;

/** Agarrao nao encosta em boss, chefe de evento e em quem ta em cena ou no show. */
public final class AgarraoImunidade {

    private AgarraoImunidade() {}

    // Propriedade de sistema pra desligar a regra. Padrao ligado.
    private static final boolean LIGADA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.agarrao.imunidade", "true"));

    public static boolean podeSerAgarrado(LivingEntity alvo) {
        return motivo(alvo) == AgarraoRegra.Motivo.LIVRE;
    }

    public static AgarraoRegra.Motivo motivo(LivingEntity alvo) {
        // Null targets, client-side entities or a disabled rule are always free.
        if (!LIGADA || alvo == null || alvo.m_9236_().m_5776_()) return AgarraoRegra.Motivo.LIVRE;
        return AgarraoRegra.motivo(sinais(alvo));
    }

    static AgarraoRegra.Sinais sinais(LivingEntity alvo) {
        if (alvo instanceof Player jogador) {
            // Players are never treated as boss, show or boss bar; only a scene protects them.
            return new AgarraoRegra.Sinais(false, jogadorEmCena(jogador), false, false);
        }
        return new AgarraoRegra.Sinais(chefeEvento(alvo), emCena(alvo),
                doShow(alvo), barraChefe(alvo));
    }

    // Chefes: criatura da Colheita que nao e lacaio comum, corpos de chefe, tag de bosses e chefe de encontro.
    static boolean chefeEvento(LivingEntity alvo) {
        if (alvo instanceof ColheitaCriatura cria) {
            try {
                // A Colheita creature is a boss unless it is a plain lacaio with estado 0 and not
                // an NPC. If reading that fails, it counts as a boss.
                return !cria.lacaio() || cria.estado() != 0
                        || cria.npc();
            } catch (RuntimeException | LinkageError erro) { return true; } // em duvida, nao da agarrao.
        }
        if (alvo.getPersistentData().m_128441_("dmz_boss_corpo")) return true;
        if (alvo instanceof LeviataCorpoEntity
                || alvo instanceof CoroCorpoEntity
                || alvo instanceof ExecutorVazioEntity
                || alvo instanceof RecorteCorpoEntity
                || alvo instanceof RelojoeiroCorpoEntity
                || alvo instanceof VigiliaCorpoEntity
                || alvo instanceof ChefeDesafioEntity
                || alvo instanceof DragonWishEntity
                || alvo instanceof EnderDragon
                || alvo instanceof WitherBoss) return true;
        try {
            // A failing tag check is ignored and the encounter check still runs; a failure there
            // means not a boss.
            if (alvo.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return true;
        } catch (RuntimeException | LinkageError ignorado) {}
        try { return BossFightService.chefeDeEncontro(alvo); }
        catch (RuntimeException | LinkageError erro) { return false; }
    }

    // Protegido por cena de chefe, cinematica galactica ou evento ao vivo.
    static boolean emCena(LivingEntity alvo) {
        // The first service that answers true wins. A failing service only moves on to the next
        // one, and a failure in the last gives false.
        try { if (BossFightService.protegidoNaCena(alvo)) return true; }
        catch (RuntimeException | LinkageError ignorado) {}
        try { if (GalacticCinematicService.barraAlvo(alvo)) return true; }
        catch (RuntimeException | LinkageError ignorado) {}
        try { return EvProtecoes.protegido(alvo); } catch (RuntimeException | LinkageError erro) { return false; }
    }

    // Jogador em cena (Amanhecer ou chefe) ou no show ao vivo.
    static boolean jogadorEmCena(Player jogador) {
        if (jogador instanceof ServerPlayer sp) {
            try { if (AmanhecerServico.emCena(sp)) return true; }
            catch (RuntimeException | LinkageError ignorado) {}
            try { if (BossFightService.emCena(sp)) return true; }
            catch (RuntimeException | LinkageError ignorado) {}
            // An exception here is swallowed and execution falls through to the final false.
            try { return EvProtecoes.noShow(sp); }
            catch (RuntimeException | LinkageError ignorado) {}
        }
        return false;
    }

    // Marcas de show nas tags ou nos dados persistentes; entidade invulneravel tambem conta.
    static boolean doShow(LivingEntity alvo) {
        // Both entity tags and persistent-data keys are lowercased before matching MARCAS, so a
        // key "DMZ_Show" still counts.
        if (AgarraoRegra.marcado(alvo.m_19880_())) return true;
        if (AgarraoRegra.marcado(alvo.getPersistentData().m_128431_())) return true;
        // An invulnerable entity counts as a show entity even without any mark.
        return alvo.m_20147_();
    }

    // Campos nao estaticos de ServerBossEvent da classe e das superclasses ate Entity, guardados por classe.
    private static final ClassValue<Field[]> BARRAS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> tipo) {
            List<Field> barras = new ArrayList<>();
            // The walk climbs superclasses but stops before Entity and Object, so fields declared
            // on those two are never scanned.
            for (Class<?> classe = tipo;
                 classe != null && classe != Entity.class && classe != Object.class;
                 classe = classe.getSuperclass()) {
                Field[] campos;
                // A class whose fields cannot be listed is skipped; continue still climbs to its
                // superclass.
                try { campos = classe.getDeclaredFields(); }
                catch (RuntimeException | LinkageError ignorado) { continue; }
                for (Field campo : campos) {
                    if (Modifier.isStatic(campo.getModifiers())) continue;
                    if (!ServerBossEvent.class.isAssignableFrom(campo.getType())) continue;
                    // A field that cannot be made accessible is left out rather than failing the
                    // whole scan.
                    try { campo.setAccessible(true); barras.add(campo); }
                    catch (RuntimeException ignorado) {}
                }
            }
            return barras.toArray(new Field[0]);
        }
    };

    // Barra de chefe visivel = chefe. Barra escondida nao conta.
    static boolean barraChefe(LivingEntity alvo) {
        for (Field campo : BARRAS.get(alvo.getClass())) {
            try {
                Object valor = campo.get(alvo);
                // A null field or a hidden bar does not count; any read error also just moves on
                // to the next field.
                if (valor instanceof ServerBossEvent barra && barra.m_8323_()) return true;
            } catch (IllegalAccessException | RuntimeException ignorado) {}
        }
        return false;
    }
}
