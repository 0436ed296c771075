// Sustituto del juego (brigadier): solo lo que KeroCraft llama.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Picks literal-then-argument children as brigadier does, but has no redirects or forks: execution
 * runs only the command on the last parsed node, once.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // dos registros con el mismo literal se funden en un solo nodo
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.reader.canRead()) {
            if (parse.exceptions.size() == 1) throw parse.exceptions.values().iterator().next();
            throw new CommandSyntaxException(parse.nodes.isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1).getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown command");
        return command.run(new CommandContext<>(parse.source, parse.arguments));
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new ParseResults<>(source, new LinkedHashMap<>(), List.of(), 0, 0, reader, Map.of()));
    }

    // prueba cada hijo que el origen puede usar; gana el que lee toda la entrada sin errores
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, ParseResults<S> sofar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int start = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(sofar.source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(sofar.arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> nodes = new ArrayList<>(sofar.nodes);
            nodes.add(child);
            ParseResults<S> found = new ParseResults<>(sofar.source, arguments, nodes, start, reader.getCursor(), reader, Map.of());
            if (reader.canRead(2)) {
                reader.skip();
                found = parseNodes(child, reader, found);
            }
            potentials.add(found);
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(sofar.source, sofar.arguments, sofar.nodes, sofar.start, sofar.end, original, errors);
        }
        potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.reader.canRead()).thenComparing(p -> !p.exceptions.isEmpty()));
        return potentials.get(0);
    }

    // sugiere para la palabra final: si la entrada termina en un nodo leido, sus hermanos; si no, sus hijos
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.reader.getString();
        int n = parse.nodes.size();
        boolean touching = n > 0 && parse.end == input.length();
        int parentIndex = touching ? n - 2 : n - 1;
        CommandNode<S> parent = parentIndex < 0 ? root : parse.nodes.get(parentIndex);
        int start = touching ? parse.start : n == 0 ? 0 : parse.end + 1;
        CommandContext<S> context = new CommandContext<>(parse.source, parse.arguments);
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) continue;
            try {
                all.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException ignored) {
                // un hijo que no sabe sugerir no aporta nada
            }
        }
        // Suggestions are joined in child order, while real brigadier merges them, dropping
        // duplicates and sorting them.
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
