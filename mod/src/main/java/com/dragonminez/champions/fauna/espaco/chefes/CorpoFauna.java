package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades;
import com.dragonminez.champions.fauna.espaco.FaunaNivel;
import com.dragonminez.champions.fauna.espaco.comportamento.RegraCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.CorpoDef;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaPontoFraco;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Fábrica de corpos de chefe baseada na {@link FaunaEspacoEntity}: o corpo do chefe é uma entidade da fauna com os
 * pontos fracos do chefe e a {@link RegraChefe}.
 */
final class CorpoFauna implements FabricaCorpo {
    static final CorpoFauna INSTANCIA = new CorpoFauna();

    @Override
    public CorpoChefe criar(ServerLevel nivel, String especie, V3 pos, double yaw, List<ChefeDef.PontoFraco> pontos) {
        // A species without a fauna entity type gets no body.
        EntityType<Mob> tipo = FaunaEspacoEntidades.tipo(especie);
        if (tipo == null) {
            return null;
        }
        // The created mob may be of a class outside the fauna. That case is discarded further
        // down.
        Mob m = tipo.m_20615_(nivel);
        if (m instanceof FaunaEspacoEntity c) {
            // O corpo precisa ter os mesmos pontos fracos do chefe e a regra do chefe; senão não nasce.
            if (c.corpo().pontos().size() != pontos.size() || !(c.regra() instanceof RegraChefe)) {
                LoggerFactory.getLogger("DMZ/Fauna").error(
                        "[Fauna c4] {}: o corpo do c3 não tem os {} pontos fracos ou a regra do chefe ({} pontos, regra {});"
                                + " não nasce", especie, pontos.size(), c.corpo().pontos().size(),
                        c.regra() == null ? "?" : c.regra().getClass().getSimpleName());
                // Discarded before returning, so the mismatched entity is not left in the level.
                c.m_146870_();
                return null;
            }
            // The level number comes from the spawn position, and the body is always prepared as
            // "elite".
            int lv = FaunaNivel.nivel(pos.x(), pos.y(), pos.z(), nivel.m_7328_());
            c.preparar(pos.x(), pos.y(), pos.z(), (float) yaw, lv, "elite");
            if (!nivel.m_7967_(c)) {
                return null;
            }
            c.intencao().regra();
            // The name present at spawn is kept so that nomeVisivel(true) can restore it after it
            // was hidden.
            return new Corpo(c, c.m_7770_());
        }
        // Espécie que não é da fauna: descarta a entidade criada.
        if (m != null) {
            m.m_146870_();
        }
        return null;
    }

    /** O clipe sem o prefixo até o primeiro ponto: `fx.mao` vira `mao`. */
    static String semPrefixo(String clipe) {
        if (clipe == null) {
            return "";
        }
        // Only the first dot counts: "a.b.c" gives "b.c". A clip with no dot comes back unchanged,
        // and "fx." gives an empty string, which clipe then does not play.
        int i = clipe.indexOf('.');
        return i >= 0 ? clipe.substring(i + 1) : clipe;
    }

    /** O corpo vivo do chefe: a própria {@link FaunaEspacoEntity} e o nome com que nasceu. */
    record Corpo(FaunaEspacoEntity c, Component nome) implements CorpoChefe {
        @Override
        public LivingEntity entidade() {
            return c;
        }

        @Override
        public boolean vivo() {
            return c.m_6084_() && !c.m_213877_();
        }

        @Override
        public void pose(V3 pos, double yaw) {
            Vec3 pes = new Vec3(pos.x(), pos.y(), pos.z());
            c.intencao().regra();
            c.colocar(pes, pes.m_82546_(c.m_20182_()));
            c.virar((float) yaw, 360f);
        }

        @Override
        public void estado(int estado) {
            c.estado(estado);
        }

        @Override
        public void clipe(String clipe) {
            String s = semPrefixo(clipe);
            if (!s.isEmpty()) {
                c.tocar(s);
            }
        }

        @Override
        public void nomeVisivel(boolean sim) {
            // Mostra o nome guardado, ou o troca por um nome vazio.
            Component atual = c.m_7770_();
            if (sim) {
                // Sets the name only when it differs, so repeated calls do not rewrite it.
                if (nome != null && !nome.equals(atual)) {
                    c.m_6593_(nome);
                }
            } else if (atual == null || !atual.getString().isEmpty()) {
                c.m_6593_(Component.m_237119_());
            }
        }

        @Override
        public V3 pontoNoModelo(int indice) {
            List<CorpoDef.Ponto> ps = c.corpo().pontos();
            // Out-of-range indices give null, as the interface default does.
            if (indice < 0 || indice >= ps.size()) {
                return null;
            }
            CorpoDef.Ponto p = ps.get(indice);
            return new V3(p.x(), p.y(), p.z());
        }

        @Override
        public int pontoDe(Entity e) {
            // The main entity maps to its viaAtual, and any negative value becomes -1.
            if (e == c) {
                int via = c.viaAtual();
                return via >= 0 ? via : -1;
            }
            // A weak-point entity counts only if it belongs to this same body.
            return e instanceof FaunaPontoFraco p && p.corpo() == c ? p.indice() : -1;
        }

        @Override
        public void pontoAtivo(int indice, boolean ativo) {
            // Sem efeito: a atividade dos pontos vem de RegraChefe.pontoAtivo.
        }

        @Override
        public void remover() {
            c.sumir();
        }
    }

    /** A regra de corpo dos chefes: pontos ativos e multiplicadores vêm do {@link ChefesServico}. */
    static final class RegraChefe implements RegraCorpo {
        @Override
        public void passo(FaunaEspacoEntity c, long agoraMs) {
            c.intencao().regra();
        }

        @Override
        public boolean pontoAtivo(FaunaEspacoEntity c, int ponto) {
            return ChefesServico.pontoAtivo(c, ponto);
        }

        @Override
        public double multiplicador(FaunaEspacoEntity c, int ponto, LivingEntity atacante,
                                    DamageSource fonte) {
            return ChefesServico.multiplicador(c, ponto, atacante);
        }

        @Override
        public boolean podeMorrer(FaunaEspacoEntity c) {
            // O corpo do chefe nunca morre pela regra do corpo.
            return false;
        }

        @Override
        public String clipeMorte(FaunaEspacoEntity c) {
            return "quebra";
        }
    }
}
