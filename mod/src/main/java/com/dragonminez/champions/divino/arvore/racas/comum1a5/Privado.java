package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Alcança um alvo privado (método, construtor ou campo), uma vez, para todo mundo usar.
 *
 * <p>
 * Qualquer falha ao buscar o alvo é silenciada: o resultado é um {@code Privado} vazio, que
 * {@link #existe()} reconhece e {@link #chamar} trata como ausência.
 */
public final class Privado {

  /**
   * At most one of these is set, and none in an empty handle; chamar checks them in this order.
   */
  private final Method metodo;
  private final Constructor<?> construtor;
  private final Field campo;

  private Privado(Method metodo, Constructor<?> construtor, Field campo) {
    this.metodo = metodo;
    this.construtor = construtor;
    this.campo = campo;
  }

  /** O método declarado, pelo nome e pelo tipo dos parâmetros. */
  public static Privado metodo(Class<?> dono, String nome, Class<?>... parametros) {
    try {
      Method metodo = dono.getDeclaredMethod(nome, parametros);
      metodo.setAccessible(true);
      return new Privado(metodo, null, null);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
      return new Privado(null, null, null);
    }
  }

  /** O primeiro método declarado não sintético com esse nome e essa aridade. */
  public static Privado metodo(Class<?> dono, String nome, int aridade) {
    try {
      // getDeclaredMethods has no fixed order, so if several overloads share the name and arity,
      // which one is taken is not defined.
      for (Method metodo : dono.getDeclaredMethods()) {
        if (metodo.getName().equals(nome) && metodo.getParameterCount() == aridade
            && !metodo.isSynthetic()) {
          metodo.setAccessible(true);
          return new Privado(metodo, null, null);
        }
      }
      return new Privado(null, null, null);
    } catch (RuntimeException | LinkageError erro) {
      return new Privado(null, null, null);
    }
  }

  /** O construtor declarado, pelo tipo dos parâmetros. */
  public static Privado construtor(Class<?> dono, Class<?>... parametros) {
    try {
      Constructor<?> construtor = dono.getDeclaredConstructor(parametros);
      construtor.setAccessible(true);
      return new Privado(null, construtor, null);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
      return new Privado(null, null, null);
    }
  }

  /** O campo declarado, pelo nome. */
  public static Privado campo(Class<?> dono, String nome) {
    try {
      Field campo = dono.getDeclaredField(nome);
      campo.setAccessible(true);
      return new Privado(null, null, campo);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
      return new Privado(null, null, null);
    }
  }

  /** Se o alvo foi encontrado. */
  public boolean existe() {
    return metodo != null || construtor != null || campo != null;
  }

  /**
   * Chama o método, cria pelo construtor ou lê o campo; {@code null} se nada foi encontrado. Exceções
   * do alvo sobem sem embrulho quando não checadas.
   */
  public Object chamar(Object alvo, Object... argumentos) {
    try {
      if (metodo != null) {
        // For a static method alvo is ignored, so callers pass null.
        return metodo.invoke(alvo, argumentos);
      }
      if (construtor != null) {
        return construtor.newInstance(argumentos);
      }
      return campo == null ? null : campo.get(alvo);
    } catch (InvocationTargetException erro) {
      // Unchecked exceptions and Errors from the target are rethrown as they are. Checked ones are
      // wrapped in IllegalStateException.
      if (erro.getCause() instanceof RuntimeException r) {
        throw r;
      }
      if (erro.getCause() instanceof Error e) {
        throw e;
      }
      throw new IllegalStateException(erro.getCause());
    } catch (IllegalAccessException | InstantiationException erro) {
      throw new IllegalStateException(erro);
    }
  }

  /** Grava o campo. Nada faz se não há campo. */
  public void por(Object alvo, Object valor) {
    // Writes through an empty handle are silently dropped, matching chamar returning null.
    if (campo == null) {
      return;
    }
    try {
      campo.set(alvo, valor);
    } catch (IllegalAccessException erro) {
      throw new IllegalStateException(erro);
    }
  }
}
