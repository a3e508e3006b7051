// Stand-in for the command library (Brigadier): holds the command tree; parses typed lines, runs them and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Only registering, parsing and running are here; Brigadier's dispatcher also gives usage text,
 * completion suggestions, node paths and ambiguity checks.
 */
public class CommandDispatcher<S> {
	public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

	private final RootCommandNode<S> root;
	/**
	 * No setter exists here, so this consumer always stays the do-nothing default; Brigadier's
	 * dispatcher lets setConsumer replace it.
	 */
	private ResultConsumer<S> consumer = (c, success, result) -> { };

	public CommandDispatcher(RootCommandNode<S> root) {
		this.root = root;
	}

	public CommandDispatcher() {
		this(new RootCommandNode<>());
	}

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> build = command.build();
		root.addChild(build);
		return build;
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(new StringReader(input), source);
	}

	public int execute(StringReader input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	/** Runs a parsed line; fails with the parse error when the line was not read to its end or names no command. */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		if (parse.getReader().canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			if (parse.getContext().getRange().isEmpty()) {
				throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
			}
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
		}
		String command = parse.getReader().getString();
		CommandContext<S> original = parse.getContext().build(command);
		List<CommandContext<S>> contexts = Collections.singletonList(original);
		List<CommandContext<S>> next = null;
		int result = 0;
		int successfulForks = 0;
		boolean forked = false;
		boolean foundCommand = false;
		while (contexts != null) {
			for (CommandContext<S> context : contexts) {
				CommandContext<S> child = context.getChild();
				if (child != null) {
					forked |= context.isForked();
					if (!child.hasNodes()) continue;
					foundCommand = true;
					RedirectModifier<S> modifier = context.getRedirectModifier();
					if (next == null) next = new ArrayList<>();
					if (modifier == null) {
						next.add(child.copyFor(context.getSource()));
					} else {
						try {
							for (S source : modifier.apply(context)) next.add(child.copyFor(source));
						} catch (CommandSyntaxException e) {
							consumer.onCommandComplete(context, false, 0);
							if (!forked) throw e;
						}
					}
				} else if (context.getCommand() != null) {
					foundCommand = true;
					try {
						int value = context.getCommand().run(context);
						result += value;
						consumer.onCommandComplete(context, true, value);
						successfulForks++;
					} catch (CommandSyntaxException e) {
						consumer.onCommandComplete(context, false, 0);
						if (!forked) throw e;
					}
				}
			}
			contexts = next;
			next = null;
		}
		if (!foundCommand) {
			consumer.onCommandComplete(original, false, 0);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
		}
		return forked ? successfulForks : result;
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(new StringReader(command), source);
	}

	public ParseResults<S> parse(StringReader command, S source) {
		CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
		return parseNodes(root, command, context);
	}

	/** Tries each usable child at the reader's position and keeps the best reading: whole line read, then fewest errors. */
	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = null;
		List<ParseResults<S>> potentials = null;
		int cursor = originalReader.getCursor();
		for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
			if (!child.canUse(source)) continue;
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(originalReader);
			try {
				try {
					child.parse(reader, context);
				} catch (RuntimeException e) {
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException().createWithContext(reader, e.getMessage());
				}
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
					throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
				}
			} catch (CommandSyntaxException e) {
				if (errors == null) errors = new LinkedHashMap<>();
				errors.put(child, e);
				reader.setCursor(cursor);
				continue;
			}
			context.withCommand(child.getCommand());
			int needed = child.getRedirect() == null ? 2 : 1;
			if (reader.canRead(needed)) {
				reader.skip();
				if (child.getRedirect() != null) {
					CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
					ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
					context.withChild(parse.getContext());
					return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
				}
				ParseResults<S> parse = parseNodes(child, reader, context);
				if (potentials == null) potentials = new ArrayList<>(1);
				potentials.add(parse);
			} else {
				if (potentials == null) potentials = new ArrayList<>(1);
				potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
			}
		}
		if (potentials != null) {
			if (potentials.size() > 1) {
				potentials.sort((a, b) -> {
					if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
					if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
					if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
					if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
					return 0;
				});
			}
			return potentials.get(0);
		}
		return new ParseResults<>(contextSoFar, originalReader, errors == null ? Collections.emptyMap() : errors);
	}
}
