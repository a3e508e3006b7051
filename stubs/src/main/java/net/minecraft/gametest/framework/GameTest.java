// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the game's rotationSteps and setupTicks elements.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
	int timeoutTicks() default 100;

	String batch() default "defaultBatch";

	boolean required() default true;

	String template() default "";

	String templateNamespace() default "";
}
