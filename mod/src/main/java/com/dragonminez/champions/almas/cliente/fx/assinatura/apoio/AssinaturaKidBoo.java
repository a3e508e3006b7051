/*
 * Draws Kid Buu's summon signature, active only for scenes of type 0; any other type keeps every
 * default. clipe and cor give the clip name and pink tint, aoMarco adds sparks, a sound and a
 * shake at the fire and impact milestones, and luz picks phases by scene time u: droplets fly from
 * u = 1.5 until the hit at U_GOLPE, then mass rings, steam and a target burst follow. Effect-only
 * scenes draw only a ring at the author's feet and skip the milestone effects.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>Assinatura — chamado do Kid Buu.</h2>
 *
 * <p>Gotas rosadas voam do duplo até o peito do autor, anéis de massa sobem
 * pelo corpo, vapor sai da cabeça do duplo e um estouro marca o alvo.</p>
 */
final class AssinaturaKidBoo implements AlmaAssinatura {

    private static final int ROSA = 0xFF7AC8;
    private static final int ROSA_ESCURO = 0xD8489A;
    private static final int ROSA_CLARO = 0xFFD9EE;
    /** Quantidade de gotas lançadas antes do golpe. */
    private static final int GOTAS = 12;

    private static boolean chamado(AlmaCenaInfo c) {
        return c.tipo() == 0;
    }

    @Override
    public String clipe(AlmaCenaInfo c) {
        return chamado(c) ? "almas.kid_buu_chamado" : null;
    }

    @Override
    public int cor(AlmaCenaInfo c) {
        // Full alpha is forced onto the pink so the tint is never 0, which would mean no tint of
        // its own.
        return chamado(c) ? 0xFF000000 | ROSA : 0;
    }

    @Override
    public void aoMarco(Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
        if (!chamado(c) || c.soEfeito()) return;
        Vec3 o = c.ondeDuplo();
        if (o == null) return;
        if (m == Marco.DISPARO) {
            fx.faiscas(o.m_82520_(0, 1, 0), 8, ROSA, 0.26f);
        } else if (m == Marco.IMPACTO) {
            Entity autor = c.autor();
            if (autor != null) {
                fx.som("almas.chamado_guarda", autor.m_20182_(), 0.4f, 0.7f);
                fx.faiscas(ApoioCena.peito(autor, 1f), 16, ROSA, 0.3f);
            }
            if (c.alvo() != null) fx.faiscas(c.alvo(), 10, ROSA_CLARO, 0.26f);
            if (!fx.reduzido()) fx.tranco(0.2f);
        }
    }

    @Override
    public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
        if (!chamado(c) || c.ondeDuplo() == null) return;
        Entity autor = c.autor();
        if (autor == null) return;
        DsDesenho.Pincel pincel = fx.luz();
        Vec3 peito = ApoioCena.peito(autor, pt);

        // Cena só de efeito: apenas um anel aos pés do autor.
        if (c.soEfeito()) {
            // The ring follows a sine bell from u = 8 to 16, brightest at 12 and absent outside
            // that span.
            float k = ApoioCurvas.sino(u, 8, 16);
            if (k > 0) pincel.anel(autor.m_20318_(pt).m_82520_(0, 0.1, 0), ApoioCena.CIMA,
                    0.5, 0.8, DsDesenho.argb(0.7f * k, ROSA), DsDesenho.argb(0, ROSA), 24);
            return;
        }

        DsDesenho.Pincel veu = fx.veu();
        Vec3 onde = c.ondeDuplo(), frente = ApoioCena.frente(c, pt), direita =
                ApoioCena.direita(frente);
        // Gotas em voo até o golpe.
        if (u >= 1.5f && u < ApoioCurvas.U_GOLPE)
            gotas(veu, pincel, onde, peito, frente, direita, u);
        // Anéis de massa subindo pelo autor após o golpe.
        if (u >= ApoioCurvas.U_GOLPE && u <= 18) massa(veu, pincel, autor, pt, u);
        // Vapor saindo da cabeça do duplo.
        if (u >= ApoioCurvas.U_GOLPE && u <= 16) vapor(pincel, onde, direita, u);
        // Estouro no alvo.
        if (c.alvo() != null && u >= ApoioCurvas.U_GOLPE && u <= 15) {
            // The burst's progress runs from 0 at U_GOLPE to 1 at u = 15, so it has fully faded
            // when this window closes.
            Vec3 dir = c.alvo().m_82546_(onde);
            ApoioCena.estouro(pincel, c.alvo(), dir, (u - ApoioCurvas.U_GOLPE) / 6f,
                    1.5, ROSA, ROSA_CLARO, 8);
        }
    }

    /** Cada gota é solta num instante sorteado e percorre uma curva do duplo
     *  até o peito do autor, com rastro e brilho voltados para a câmera. */
    private static void gotas(DsDesenho.Pincel veu, DsDesenho.Pincel pincel, Vec3 onde, Vec3 peito,
                              Vec3 frente, Vec3 direita, float u) {
        Vec3 de = onde.m_82520_(0, 0.95, 0);
        Vec3 olho = pincel.camera();
        for (int i = 0; i < GOTAS; i++) {
            // Release times are stable per droplet and spread over u from 1.5 to 4.7, so each
            // droplet leaves at the same moment on every frame.
            float solta = 1.5f + 3.2f * ApoioCurvas.sorteio(i, 1);
            if (u < solta) continue;

            // s eases from 0 at release to 1 at U_GOLPE, so every droplet reaches the chest
            // exactly at the hit; e.g. released at 3, at u = 6 the ramp is 0.5 and s is 0.5.
            float s = ApoioCurvas.gota(u, solta);
            float lat = (ApoioCurvas.sorteio(i, 2) - 0.5f) * 2f;
            float alto = 1.1f + 1.3f * ApoioCurvas.sorteio(i, 5);
            // The control point sits above the midpoint, shifted sideways and forward by lat in
            // [-1, 1] and lifted 1.1 to 2.4, giving each droplet its own arc.
            Vec3 meio = de.m_165921_(peito, 0.5)
                    .m_82549_(direita.m_82490_(lat * 1.2))
                    .m_82549_(frente.m_82490_(lat * 0.5))
                    .m_82520_(0, alto, 0);
            Vec3 aqui = ApoioCena.curva(de, meio, peito, s);
            Vec3 atras = ApoioCena.curva(de, meio, peito, Math.max(0, s - 0.1));
            // Base radius 0.09 to 0.2 is scaled by 0.7 at both ends of the flight and by 1.2 at
            // its middle.
            double r = (0.09 + 0.11 * ApoioCurvas.sorteio(i, 6)) * (0.7 + 0.5 * Math.sin(Math.PI * s));
            // Rastro da gota.
            veu.fita(new Vec3[]{atras, atras.m_165921_(aqui, 0.6), aqui},
                    new float[]{0.01f, (float) (r * 1.3), (float) (r * 2.0)},
                    new int[]{DsDesenho.argb(0.2f, ROSA_ESCURO), DsDesenho.argb(0.9f, ROSA),
                            DsDesenho.argb(1f, ROSA)},
                    false);
            // Corpo e brilho da gota, voltados para a câmera.
            Vec3 normal = aqui.m_82546_(olho);
            // The normal runs from the camera to the droplet so both discs face the viewer; the
            // highlight is nudged 0.01 toward the camera so it draws over the body.
            veu.disco(aqui, normal, r, DsDesenho.argb(1f, ROSA), DsDesenho.argb(1f, ROSA_ESCURO),
                    14);
            veu.disco(aqui.m_82520_(0, r * 0.35, 0).m_82549_(normal.m_82541_().m_82490_(-0.01)), normal,
                    r * 0.34, DsDesenho.argb(0.9f, ROSA_CLARO), DsDesenho.argb(0, ROSA_CLARO), 10);
        }
    }

    /** Três anéis ondulantes que sobem pelo corpo do autor e se apagam. */
    private static void massa(DsDesenho.Pincel veu, DsDesenho.Pincel pincel, Entity autor,
                              float pt, float u) {
        Vec3 pes = autor.m_20318_(pt);
        float h = autor.m_20206_();
        // The rings widen with an ease-out between u = 9 and 11 and fade from u = 13 to 18.
        float entra = ApoioCurvas.saida(ApoioCurvas.rampa(u, ApoioCurvas.U_GOLPE, 11f));
        float so = ApoioCurvas.apaga(u, 13f, 18f);
        for (int i = 0; i < 3; i++) {
            // Each ring starts rising one unit after the previous one; at u = 18 the rings end at
            // 0.68, 0.84 and 1.0 of the usable height, and each radius shrinks from 0.82 to 0.6.
            float sobe = ApoioCurvas.rampa(u, ApoioCurvas.U_GOLPE + i, 18f);
            double y = 0.15 + (h - 0.1) * (0.2 + 0.8 * sobe * (0.6 + 0.2 * i));
            double raio = (0.82 - 0.22 * sobe) * entra;
            float fase = u * 0.55f + i * 2.1f;
            Vec3 c = pes.m_82520_(0, y, 0);
            ApoioCena.aroVivo(veu, c, raio, 0.075, fase, 0.16f,
                    DsDesenho.argb(0.82f * so, ROSA), 32);
            ApoioCena.aroVivo(pincel, c, raio, 0.075, fase, 0.05f,
                    DsDesenho.argb(0.55f * so, ROSA_CLARO), 32);
        }
    }

    private static void vapor(DsDesenho.Pincel pincel, Vec3 onde, Vec3 direita, float u) {
        // Steam grows over 1.5 units after the hit and fades from u = 12 to 16, the same end as
        // the window luz draws it in.
        float k = ApoioCurvas.rampa(u, ApoioCurvas.U_GOLPE, ApoioCurvas.U_GOLPE + 1.5f);
        float so = ApoioCurvas.apaga(u, ApoioCurvas.U_GOLPE + 3, ApoioCurvas.U_DISPARO + 9);
        // One plume on each side of the double's head, 0.16 to either side at height 1.86.
        for (int lado = -1; lado <= 1; lado += 2) {
            Vec3 base = onde.m_82520_(0, 1.86, 0).m_82549_(direita.m_82490_(0.16 * lado));
            Vec3[] pontos = new Vec3[6];
            float[] larguras = new float[6];
            int[] cores = new int[6];
            for (int i = 0; i < 6; i++) {
                // Along each six-point plume, t from 0 to 1 lifts up to 0.95 times the growth,
                // flares outward with t squared, widens from 0.05 to 0.25 and fades to zero alpha
                // at the tip.
                float t = i / 5f;
                double y = t * 0.95 * k;
                double abre = t * t * 0.2 * lado;
                double onda = Math.sin(u * 0.8 + i * 1.4 + lado) * 0.04 * t;
                pontos[i] = base.m_82549_(direita.m_82490_(abre + onda)).m_82520_(0, y, 0);
                larguras[i] = 0.05f + 0.2f * t;
                cores[i] = DsDesenho.argb(0.55f * so * (1f - t), ROSA_CLARO);
            }
            pincel.fita(pontos, larguras, cores, true);
        }
    }
}
