// Stand-in for the command library (Brigadier): builds a command node: then, executes, requires, redirect, fork.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.SingleRedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final RootCommandNode<S> arguments = new RootCommandNode<>();
	private Command<S> command;
	private Predicate<S> requirement = s -> true;
	/**
	 * No redirect, fork or forward setter exists here, so target, modifier and forks stay null,
	 * null and false; Brigadier's builder sets them through those calls.
	 */
	private CommandNode<S> target;
	private RedirectModifier<S> modifier;
	private boolean forks;

	protected abstract T getThis();

	public T then(ArgumentBuilder<S, ?> argument) {
		if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
		arguments.addChild(argument.build());
		return getThis();
	}

	public T then(CommandNode<S> argument) {
		if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
		arguments.addChild(argument);
		return getThis();
	}

	public Collection<CommandNode<S>> getArguments() {
		return arguments.getChildren();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public Command<S> getCommand() {
		return command;
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	public CommandNode<S> getRedirect() {
		return target;
	}

	public RedirectModifier<S> getRedirectModifier() {
		return modifier;
	}

	public boolean isFork() {
		return forks;
	}

	public abstract CommandNode<S> build();
}
