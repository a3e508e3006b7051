package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.EcoChefeEntity;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.npc.DsClonePonte;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A fábrica dos chefes: monta a entidade a partir da definição do retrato e do perfil do clone
 * ({@link DsClonePonte}). Se o clone não existe, segue com os números de reserva e avisa uma vez
 * por chefe e clone.
 */
public final class FabricaChefes implements RegistroConteudo.FabricaChefe {

    public static final FabricaChefes INSTANCIA = new FabricaChefes();

    /** Um aviso por (chefe, clone ausente). */
    private static final Set<String> AVISADOS = new HashSet<>();

    private FabricaChefes() {
    }

    /**
     * O multiplicador de vida e o papel pedidos para o próximo chefe, definidos por {@link #proximo}
     * e lidos e zerados dentro de {@link #criar}. Papel negativo = decidir pelo tipo da sala.
     */
    static final ThreadLocal<Double> MULT_VIDA = ThreadLocal.withInitial(() -> 1.0);
    /**
     * These are ThreadLocal, so proximo must run on the same thread just before criar. A request
     * made on another thread is never seen.
     */
    static final ThreadLocal<Byte> PAPEL = ThreadLocal.withInitial(() -> (byte) -1);

    public static void proximo(double multVida, int papel) {
        MULT_VIDA.set(multVida);
        // The role is cast to byte. A value outside the byte range wraps, and if it becomes
        // negative the room type decides.
        PAPEL.set((byte) papel);
    }

    @Nullable
    @Override
    public LivingEntity criar(SalaCtx ctx, String chefeId, String clone,
                              @Nullable DsClonePonte.Perfil perfil, Vec3 onde) {
        try {
            // O pedido vale só para este chefe: lido e zerado.
            double multVida = MULT_VIDA.get();
            // The request is read and reset first thing. Even if creation fails further down, the
            // next boss does not inherit these values.
            byte papelPedido = PAPEL.get();
            MULT_VIDA.set(1.0);
            PAPEL.set((byte) -1);

            ServerLevel nivel = ctx.nivel();
            ChefeDef def = def(ctx, chefeId);

            byte papel = papelPedido >= 0 ? papelPedido : papelDe(ctx.tipoSala(), def);

            // The pair is remembered for the lifetime of the set, so a missing clone is reported
            // once no matter how many times it is spawned.
            if (perfil == null && AVISADOS.add(chefeId + "|" + clone)) {
                LogUtils.getLogger().warn("[Desafios/B] chefe '{}': o clone '{}' não existe no Mob Cloner; usando os números de reserva",
                        chefeId, clone);
            }

            // Papel 3 = eco do chefe.
            ChefeDesafioEntity e = papel == 3
                    ? new EcoChefeEntity(DsEntidades.ECO, nivel)
                    : new ChefeDesafioEntity(DsEntidades.CHEFE, nivel);

            ChefeConfig cfg = new ChefeConfig(def, chefeId, clone, papel, !ctx.corrida().rift(),
                    ctx.tier(), ctx.jogadoresEscala(), multVida, perfil);

            if (def.usarModeloDoClone && perfil != null) {
                // modeloDoClone may return null. The form's own model and texture are then used.
                cfg.modeloClone = modeloDoClone(nivel, perfil.modelo());
            }

            // O eco leva metade do dano.
            if (papel == 3) {
                // This is set on cfg before e.config(cfg), so the entity receives the halved
                // factor.
                cfg.fatorDano = 0.5;
            }
            e.definirChefe(cfg.chefeId, papel);
            e.config(cfg);

            // A entidade nasce com a forma da primeira fase.
            String primeira = cfg.sequencia.isEmpty() ? "" : cfg.sequencia.get(0);
            ChefeDef.FaseDef f = def.fase(primeira);
            // A null form here throws, is caught below, and the boss is not created.
            ChefeDef.FormaDef forma = def.forma(f == null ? "" : f.forma);
            // Com modelo do clone, ele manda no modelo e na textura.
            String modelo = cfg.modeloClone != null ? cfg.modeloClone[0] : forma.modelo;
            String textura = cfg.modeloClone != null ? cfg.modeloClone[1] : forma.texturaOuModelo();
            e.definirForma(f == null ? "" : f.forma, modelo, textura,
                    forma.largura, forma.altura, cfg.cor);
            e.botoesNativos(forma.escala, ChefeDef.cor(forma.aura, cfg.cor), forma.estiloDbz, forma.velocidade,
                    forma.voa, cfg.ritmo);
            e.definirFlag(8, true);

            e.m_7678_(onde.f_82479_, onde.f_82480_, onde.f_82481_, 0.0F, 0.0F);
            return e;
        } catch (RuntimeException falha) {
            // Uma definição quebrada não derruba a sala; o log guarda a causa.
            LogUtils.getLogger().error("[Desafios/B] não deu para criar o chefe '{}'", chefeId, falha);
            // The caller receives null and must go on without this boss.
            return null;
        }
    }

    /** A definição do chefe no retrato da corrida, com id garantido e fases de reserva se não houver nenhuma. */
    static ChefeDef def(SalaCtx ctx, String chefeId) {
        JsonObject j = ctx.corrida().retrato().chefe(chefeId);
        ChefeDef def = ChefeDef.de(j);
        // A blank id is replaced by the requested chefeId, or by "chefe" when that is null.
        if (def.id.isBlank()) def.id = chefeId == null ? "chefe" : chefeId;
        if (def.fases.isEmpty()) reserva(def);
        return def;
    }

    /** Uma fase mínima com investida e feixe, para um chefe sem fases definidas. */
    private static void reserva(ChefeDef def) {
        // Fallback moves: a charge up to distance 12 and a beam from 5 to 40, both with weight 2.
        // Between 5 and 12 either can be drawn, below 5 only the charge, and above 12 only the
        // beam.
        ChefeDef.GolpeDef inv = new ChefeDef.GolpeDef();
        inv.id = "investida";
        inv.tipo = "investida";
        inv.combo = "BASIC";
        inv.aviso = 12;
        inv.execucao = 34;
        inv.alcance = 10;
        inv.distMax = 12;
        inv.recarga = 160;
        inv.peso = 2;
        inv.som = "dragonminez:champions_dash_comet";
        ChefeDef.GolpeDef fx = new ChefeDef.GolpeDef();
        fx.id = "onda";
        fx.tipo = "feixe";
        fx.skill = "GENERIC_KI_WAVE";
        fx.aviso = 26;
        fx.execucao = 40;
        fx.distMin = 5;
        fx.distMax = 40;
        fx.recarga = 200;
        fx.peso = 2;
        fx.som = "dragonminez:ki_beam_charge";
        def.golpes.put(inv.id, inv);
        def.golpes.put(fx.id, fx);
        ChefeDef.FaseDef f = new ChefeDef.FaseDef();
        f.id = "f1";
        // Uses the first key in the forms map's iteration order, or an empty form id when there
        // are no forms.
        f.forma = def.formas.isEmpty() ? "" : def.formas.keySet().iterator().next();
        f.fatia = 1;
        f.golpes.add(inv.id);
        f.golpes.add(fx.id);
        def.fases.add(f);
        // Normalised only after the moves and the phase are added.
        def.normalizar();
    }

    /**
     * O papel do chefe (0 = chefe, 1 = guardião, 2 = minichefe): o tipo da sala decide quando é
     * guardião, chefe, último da onda ou minichefe da onda; nos outros vale o papel do JSON.
     */
    static byte papelDe(DsTipo t, ChefeDef def) {
        // The room type overrides the JSON role. The JSON role is read only for other room types,
        // and any unknown string becomes 0.
        if (t == DsTipo.GUARDIAO) return 1;
        if (t == DsTipo.CHEFE || t == DsTipo.ONDA_ULTIMO) return 0;
        if (t == DsTipo.ONDA_MINICHEFE) return 2;
        return switch (def.papel) {
            case "guardiao" -> 1;
            case "minichefe" -> 2;
            default -> 0;
        };
    }

    /**
     * A {@link ChefeConfig} de uma entidade já existente: a mesma montagem, sem clone nem perfil e
     * com multiplicador de vida 1.
     */
    static ChefeConfig configPadrao(SalaCtx ctx, ChefeDesafioEntity e) {
        ChefeDef def = def(ctx, e.chefeId());
        // Uses def.id, which can differ from the entity's chefeId when the JSON sets its own id.
        return new ChefeConfig(def, def.id, "", e.papel(), !ctx.corrida().rift(), ctx.tier(),
                ctx.jogadoresEscala(), 1.0, null);
    }

    /**
     * O modelo do clone quando ele é uma entidade de saga: cria uma amostra da entidade para ler o
     * modelo GeckoLib e a descarta em seguida.
     *
     * @return [modelo, textura, largura, altura] ou null (não é entidade de saga / não existe / falhou)
     */
    @Nullable
    static String[] modeloDoClone(ServerLevel nivel, @Nullable String id) {
        if (id == null || id.isBlank()) return null;
        // An id without a namespace is read as "dragonminez:". A null result ends here.
        ResourceLocation rl = ResourceLocation.m_135820_(id.contains(":") ? id : "dragonminez:" + id);
        // Only paths starting with "saga_" are considered.
        if (rl == null || !rl.m_135815_().startsWith("saga_")) return null;
        EntityType<?> tipo = ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (tipo == null) return null;
        Entity amostra = null;
        try {
            // The sample exists only so its model name can be read. The finally block always
            // discards it, whether the method returns or throws.
            amostra = tipo.m_20615_(nivel);
            if (!(amostra instanceof DBSagasEntity d)) return null;
            // Holds the GeckoLib model name, the registry path used as the texture, and the type's
            // width and height as text.
            return new String[]{d.getGeckolibModelName(), rl.m_135815_(),
                    Float.toString(tipo.m_20678_()), Float.toString(tipo.m_20679_())};
        } catch (RuntimeException ignorado) {
            return null;
        } finally {
            if (amostra != null) amostra.m_146870_();
        }
    }
}
