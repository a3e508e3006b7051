/*
 * Connects the bosses to the rest of the Space fauna by filling the sockets of ChefesPonte when
 * the server is about to start. Those sockets are the key, species check, config section, body
 * factory, effect sender, reward listener and payer, budget hooks, and the place catalog. If any
 * step throws, the key socket is replaced by one that is always off. Sockets already filled stay
 * as they are, but ChefesPonte.ligada reports off. Separately, during common setup, each boss's
 * rule is registered in Regras; a failure there is only logged. The LUGARES catalog derives boss
 * places and weaver spots from ChefesServico.lugaresVistos on every call.
 */
package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.FaunaPremiosGancho;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.comportamento.Regras;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.Orcamento;
import com.dragonminez.champions.fauna.espaco.pop.Regioes;
import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaRede;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.LoggerFactory;

/**
 * Liga os Chefes a ponte: chave, especies, config, fabrica do corpo, efeito,
 * ganchos de premios, orcamento de lutas e o catalogo de lugares. Se a ligacao
 * falhar, a chave da ponte fica desligada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChefesLigacao {

    private ChefesLigacao() {}

    /**
     * High priority makes the wiring run before normal-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void subir(ServerAboutToStartEvent e) {
        try {
            ligar();
        } catch (RuntimeException | LinkageError falha) {
            LoggerFactory.getLogger("DMZ/Fauna").error(
                    "[Fauna c4] liga\u00e7\u00e3o dos chefes falhou; os chefes ficam desligados: {}",
                    falha.toString(), falha);
            ChefesPonte.chave(() -> false);
        }
    }

    /**
     * Registra a regra de cada chefe no corpo do c3 durante o setup comum.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NoCorpo {
        private NoCorpo() {}

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent e) {
            // enqueueWork runs the rule registration on the main thread after the parallel setup
            // phase.
            e.enqueueWork(ChefesLigacao::registrarRegras);
        }
    }

    static void registrarRegras() {
        try {
            for (String id : ChefeDef.IDS) {
                // Each id gets a rule built by CorpoFauna.RegraChefe::new and a loop that calls
                // LutaChefe.laco with that same id, which the lambda captures per iteration.
                Regras.registrar(
                        id,
                        CorpoFauna.RegraChefe::new,
                        estado -> LutaChefe.laco(id, estado));
            }
        } catch (RuntimeException | LinkageError falha) {
            // Unlike subir, this failure leaves the key untouched; only the log records that the
            // bosses will not spawn.
            LoggerFactory.getLogger("DMZ/Fauna").error(
                    "[Fauna c4] a regra dos chefes n\u00e3o entrou no corpo do c3; os chefes n\u00e3o nascem: {}",
                    falha.toString());
        }
    }

    static void ligar() {
        // The default for the "chefes" section is registered before the config socket, which reads
        // that section, is installed.
        FaunaEspacoConfig.padraoDaSecao("chefes", ChefesLigacao::padrao);

        // Key and species are passed as method references, so every query reads their current
        // state rather than a value fixed at startup.
        ChefesPonte.chave(FaunaEspacoChave::ligada);
        ChefesPonte.especie(id -> FaunaEspacoChave.habilitada(Especies.porId(id)));
        ChefesPonte.config(() -> FaunaEspacoConfig.secao("chefes"));
        FaunaEspacoConfig.aoRecarregar(ChefesServico::recarregar);
        // ChefesPonte.ligada needs both a true key and a non-null factory, so the bosses stay off
        // until this line has run.
        ChefesPonte.fabrica(CorpoFauna.INSTANCIA);

        ChefesPonte.efeito((nivel, perto, raio, nome, especie, corpo, x, y, z, a, b, c) -> {
            EspecieDef d = Especies.porId(especie);
            // An unknown species is still sent, with index -1; the timestamp is wall-clock time.
            FaunaRede.eventoPerto(nivel, new Vec3(perto.x(), perto.y(), perto.z()), raio,
                    new FaunaEventoS2C("fx", d == null ? -1 : d.indice(), corpo, x, y, z, a, b, c,
                            System.currentTimeMillis(), nome));
        });

        /* Eventos da jornada para os ganchos de premios: "viu" e "revelou"
         * contam como avistamento; todo evento alem de "viu" segue para
         * aoEvento. Cada gancho roda isolado. */
        ChefesPonte.ouvinte((p, especie, evento) -> {
            EspecieDef d = Especies.porId(especie);
            // Events for an unknown species reach no hook at all.
            if (d == null) {
                return;
            }
            for (FaunaPremiosGancho g : FaunaEspaco.premios()) {
                try {
                    // "revelou" goes to both aoVer and aoEvento, "viu" goes only to aoVer, and
                    // every other event goes only to aoEvento.
                    if ("viu".equals(evento) || "revelou".equals(evento)) {
                        g.aoVer(p, d, System.currentTimeMillis());
                    }
                    if (!"viu".equals(evento)) {
                        g.aoEvento(p, d, evento);
                    }
                } catch (RuntimeException | LinkageError falha) {
                    LoggerFactory.getLogger("DMZ/Fauna").warn("[Fauna c4] gancho {}: {}",
                            evento, falha.toString());
                }
            }
        });

        /* A entrega da luta grande: as partes da ponte viram partes do gancho
         * e cada gancho de premios recebe a luta. */
        ChefesPonte.pagador((especie, lugar, partes, agoraMs) -> {
            EspecieDef d = Especies.porId(especie);
            if (d == null) {
                return;
            }
            // Each Premio is copied field by field into a Parte. List.copyOf then gives every hook
            // the same unmodifiable list.
            List<FaunaPremiosGancho.Parte> ps = new ArrayList<>();
            for (ChefesPonte.Premio p : partes) {
                ps.add(new FaunaPremiosGancho.Parte(p.jogador(), p.conta(), p.nome(),
                        p.medalha(), p.golpes(), p.ativoMs(), p.cheio()));
            }
            FaunaPremiosGancho.LutaGrande l = new FaunaPremiosGancho.LutaGrande(
                    d, lugar, List.copyOf(ps), agoraMs);
            for (FaunaPremiosGancho g : FaunaEspaco.premios()) {
                try {
                    g.aoLutaGrande(l);
                } catch (RuntimeException | LinkageError falha) {
                    LoggerFactory.getLogger("DMZ/Fauna").error(
                            "[Fauna c4] aoLutaGrande falhou em {}: {}", lugar, falha.toString());
                }
            }
        });

        /* Os tetos pelo orcamento: modo reduzido, permissao para abrir a luta
         * na regiao da posicao e o aviso de que a luta fechou. */
        ChefesPonte.reduzido(() -> {
            Orcamento o = FaunaEspacoServico.orcamento();
            // Without a budget, the mode counts as not reduced.
            return o != null && o.modoReduzido();
        });
        ChefesPonte.podeAbrir((lugar, pos) -> {
            Orcamento o = FaunaEspacoServico.orcamento();
            // Without a budget, no fight may open; the neutral default in ChefesPonte allows every
            // opening.
            if (o == null) {
                return false;
            }
            Regiao r = Regioes.de(pos.x(), pos.y(), pos.z());
            // The budget key is "chefe:" plus the place, the same key fechou uses, so each opening
            // and closing match the same entry.
            return r != null && o.abrirLuta("chefe:" + lugar, r);
        });
        ChefesPonte.fechou(lugar -> {
            Orcamento o = FaunaEspacoServico.orcamento();
            if (o != null) {
                o.fecharLuta("chefe:" + lugar);
            }
        });

        // The catalog is registered last, after every socket it relies on is in place.
        FaunaEspaco.lugar(LUGARES);
    }

    /**
     * Default section: at most 3 fights, a damage factor of 0.35, and an empty object for each
     * boss id so every boss has its own subsection.
     */
    static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("maxLutas", 3);
        j.addProperty("danoFator", 0.35);
        // uma secao vazia por chefe.
        for (String id : ChefeDef.IDS) {
            j.add(id, new JsonObject());
        }
        return j;
    }

    /**
     * O catalogo de lugares dos Chefes: os lugares vistos pelo servico dentro
     * do raio e, ao redor de cada Mae Tear, as vagas de fiandeira.
     */
    static final LugarFauna LUGARES = new LugarFauna() {
        @Override public String nome() { return "chefes"; }

        @Override public List<LugarFauna.Lugar> lista(ServerLevel nivel, double x, double y, double z,
                double raio, long agoraMs) {
            List<LugarFauna.Lugar> r = new ArrayList<>();
            for (ChefesServico.LugarVisto l : ChefesServico.lugaresVistos()) {
                // The check compares squared distances; a radius of 100 keeps places within a
                // squared distance of 10000.
                if (l.pos().dist2(new V3(x, y, z)) > raio * raio) {
                    continue;
                }
                r.add(new LugarFauna.Lugar("chefe:" + l.id(), l.especie(),
                        l.pos().x(), l.pos().y(), l.pos().z(), (float) l.yaw(),
                        1f, 0, 2048, l.estado(), 0));
            }
            return r;
        }

        @Override public List<LugarFauna.Lugar> vagas(ServerLevel nivel, double x, double y, double z,
                double raio, long agoraMs) {
            // duas vagas de fiandeira, uma de cada lado de cada Mae Tear.
            List<LugarFauna.Lugar> r = new ArrayList<>();
            for (ChefesServico.LugarVisto l : ChefesServico.lugaresVistos()) {
                if (!"mae_tear".equals(l.especie())) {
                    continue;
                }
                for (int k = 0; k < 2; k++) {
                    // Side k = 0 is at yaw + 90 degrees and 12 above; k = 1 is at yaw + 270 and 12
                    // below. Both are 96 away horizontally. With yaw 0 the offsets are (0, 12, 96)
                    // and (0, -12, -96).
                    double ang = Math.toRadians(l.yaw() + 90 + k * 180);
                    V3 p = l.pos().mais(new V3(Math.cos(ang) * 96, 12 - k * 24, Math.sin(ang) * 96));
                    // Each spot is filtered on its own, so only one of the pair may appear near
                    // the edge of the radius.
                    if (p.dist2(new V3(x, y, z)) > raio * raio) {
                        continue;
                    }
                    // The spot id "ninho:<boss place>:<k>" stays the same from call to call as
                    // long as the boss place keeps its id.
                    r.add(new LugarFauna.Lugar("ninho:" + l.id() + ":" + k, "fiandeira",
                            p.x(), p.y(), p.z(), (float) l.yaw(), 1f, 3, 0, 0, 0));
                }
            }
            return r;
        }
    };
}
