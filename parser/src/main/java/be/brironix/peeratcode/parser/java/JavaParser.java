/*
 * Turns Java source text into JavaElement objects in two stages. An anonymous Tokenizer splits
 * each line into NAME, STRING and one-character DELIMITER tokens. A grammar of linked StateTree
 * nodes, built once in the constructor, then walks those tokens. Each piece of the grammar (types,
 * expressions, statements, methods, fields, annotations, type declarations, imports) is its own
 * tree, and pieces reuse each other through RedirectStateTree, whose callback copies the
 * sub-tree's bag (local) into the caller's bag (global). Builders passed to end() read the
 * collected bag keys and attach Class, Function, Variable, Annotation, import and package data to
 * the parent element.
 */
package be.brironix.peeratcode.parser.java;

import be.brironix.peeratcode.parser.Bag;
import be.brironix.peeratcode.parser.Parser;
import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.TokenType;
import be.brironix.peeratcode.parser.TokenValidator;
import be.brironix.peeratcode.parser.Tokenizer;
import be.brironix.peeratcode.parser.java.Annotation.AnnotableBuffer;
import be.brironix.peeratcode.parser.java.Function.FunctionContainer;
import be.brironix.peeratcode.parser.java.Variable.VariableContainer;
import be.brironix.peeratcode.parser.state.BuilderStateTree;
import be.brironix.peeratcode.parser.state.InitialStateTree;
import be.brironix.peeratcode.parser.state.RedirectStateTree;
import be.brironix.peeratcode.parser.state.StateTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public class JavaParser extends Parser<JavaElement> {

	/**
	 * Start time for the millisecond figures printed to standard output. It is set when the class
	 * loads, and main resets it just before constructing the parser. As a result, the
	 * constructor's print shows how long building the grammar took, and main's final print covers
	 * grammar building, parsing and the element listing.
	 */
	public static long time = System.currentTimeMillis();

	/**
	 * Builds the whole grammar eagerly and reads no input. Trees are created first and wired up
	 * afterwards, so a tree can be referenced (as value_container is inside value_list) before its
	 * own branches exist. This is how the recursion between types, expressions, statements and
	 * class bodies is expressed. The tokenizer and the root tree are installed only at the very
	 * end.
	 */
	public JavaParser() {
		super();

		// Tokens carry a 1-based line number and a 1-based column (index + 1). Every character
		// that is not part of a name, string, comment or whitespace becomes its own DELIMITER
		// token, so multi-character operators reach the grammar split up. For example, 'a == b'
		// yields NAME a, '=', '=', NAME b, and '->' yields '-' then '>'. The grammar therefore
		// matches such operators one character at a time.
		Tokenizer tokenizer = new Tokenizer() {
			@Override
			public void parse(BufferedReader reader) throws Exception {
				int lineNumber = 0;
				// Carries block-comment state across lines. Once it is set, characters are
				// skipped, including on later lines, until a '*' directly followed by '/' is seen.
				boolean longCommentary = false;
				String line;

				while ((line = reader.readLine()) != null) {
					lineNumber++;
					for (int i = 0; i < line.length(); i++) {

						char c = line.charAt(i);

						if (longCommentary) {
							if (c == '*' && i < line.length() - 1 && line.charAt(i + 1) == '/') {
								longCommentary = false;
								// Skips the '/' of the closing pair so that it is not read as a
								// delimiter.
								i++;
							}
						} else {

							Token token;
							// Digits count as name characters, so number literals come out as NAME
							// tokens. '42' is one NAME, while '3.14' becomes NAME 3, DELIMITER
							// '.', NAME 14.
							if (isNameValid(c)) {
								String value = "";
								int j;
								for (j = i; j < line.length(); j++) {
									c = line.charAt(j);
									if (!isNameValid(c)) {
										break;
									}
									value += c;
								}
								token = new Token(lineNumber, i + 1, value, TokenType.NAME);
								// Moves i to the last name character; the for loop's i++ then
								// lands on the first character after the name. For 'int x' with i
								// = 0, the inner loop stops at j = 3, so i becomes 2 and the next
								// pass reads the space.
								i = j - 1;

							} else if (Character.isWhitespace(c)) {
								// Whitespace never produces a token, so the char literal ' '
								// reaches the grammar as two adjacent quote tokens.
								continue;

							} else if (c == '"' && (i == 0 || "'\\".indexOf(line.charAt(i - 1)) < 0)) {
								// Opens a string, unless it follows a single quote or a backslash:
								// that is the char literal '"' or '\"', left to the delimiters below.
								String value = "\"";
								int j;
								// The token value keeps both surrounding quotes. A string left
								// unclosed on its line takes the rest of that line, because this
								// loop simply runs out of characters.
								for (j = i + 1; j < line.length(); j++) {
									c = line.charAt(j);
									if (c == '"') {
										value += c;
										// Steps past the closing quote, so that i = j - 1 below
										// leaves the outer loop on the character right after it.
										j++;
										break;
									} else if (c == '\\') {
										// keep the escape sequence as written
										value += "" + c + line.charAt(++j);
									} else {
										value += c;
									}
								}
								token = new Token(lineNumber, i + 1, value, TokenType.STRING);
								i = j - 1;
								System.out.println(token);

							} else if (c == '/' && i < line.length() - 1 && line.charAt(i + 1) == '/') {
								// A line comment drops the rest of the line, and the outer while
								// loop then reads the next line.
								break;

							} else if (c == '/' && i < line.length() - 1 && line.charAt(i + 1) == '*') {
								// The continue moves on to the next character with comment mode
								// already on, so nothing inside the comment is tokenized.
								longCommentary = true;
								continue;

							} else {
								token = new Token(lineNumber, i + 1, c + "", TokenType.DELIMITER);
							}
							// Only the name, string and delimiter branches reach this line;
							// whitespace and comments leave earlier through continue or break.
							getTokens().add(token);
						}
					}
				}
			}

			// Any Unicode letter or digit, '_' and '$' make up names and keywords alike. Keywords
			// such as 'class' or 'return' are told apart later, when the grammar compares token
			// values.
			private boolean isNameValid(char c) {
				if (Character.isAlphabetic(c)) {
					return true;
				}
				if (Character.isDigit(c)) {
					return true;
				}
				if (c == '_' || c == '$') {
					return true;
				}
				return false;
			}
		};

		// Matches a run of one or more modifier keywords and leaves their sum in the bag's default
		// slot. The java.lang.reflect.Modifier constants are distinct bits, so for distinct
		// keywords the sum equals their bitwise OR: 'public static final' gives 1 + 8 + 16 = 25.
		// The lambda returns false when the first token is not a modifier, so at least one keyword
		// is needed.
		StateTree<JavaElement> modifier = new StateTree<>();
		modifier.then(validator -> {
			boolean mod = false;
			// Each successful validate consumes its token, so the loop runs until the next token's
			// getModifier value is 0.
			while (validator.validate(token -> getModifier(token.getValue()) > 0, (bag, token) -> {
				int m = getModifier(token.getValue());
				Integer current = bag.get();
				bag.set(current == null ? m : current + m);
			})) {
				mod = true;
			}
			return mod;
		}).end();

		// Shared accumulator for type tokens. The first token seen is stored as it is, and each
		// later one is merged into it with Token.concat, so a qualified or generic type ends up as
		// a single Token in the default slot.
		BiConsumer<Bag, Token> concat = (bag, token) -> {
			Token value = bag.get();
			if (value == null) {
				bag.set(token);
			} else {
				bag.set(value.concat(token));
			}
		};

		// Type grammar: a NAME, optionally continued by '.' and another NAME (type_ loops back to
		// itself), then an optional generic argument list and any number of '[' ']' pairs. For
		// 'java.util.Map' the path is NAME java, '.', NAME util, '.', NAME Map, each concatenated
		// into one Token. The accepting states are the plain name, the end of the generic list and
		// the end of an array suffix.
		StateTree<JavaElement> type = new StateTree<>();

		StateTree<JavaElement> type_ = type
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), concat));

		type_.then(validator -> validator.validate(token -> token.getValue().equals("."), concat)).then(type_);

		// The generic argument list is kept as its own tree so that method type parameters
		// (function_generic) can reuse it without a leading name.
		StateTree<JavaElement> gen = new StateTree<>();
		type_.then(gen);

		StateTree<JavaElement> type_begin = gen
				.then(validator -> validator.validate(token -> token.getValue().equals("<"), concat));

		// Each argument is parsed by recursing into the whole type tree, so nesting such as
		// 'Map<String, List<Integer>>' works. The callback concatenates the inner type onto the
		// Token already in the caller's slot; the preceding '<' guarantees that slot is not null.
		StateTree<JavaElement> type_generic = type_begin.then(new RedirectStateTree(type,
				(global, local) -> global.set(((Token) global.get()).concat(local.get()))));

		StateTree<JavaElement> type_generic_end = type_generic
				.then(validator -> validator.validate(token -> token.getValue().equals(">"), concat));
		StateTree<JavaElement> type_generic_split = type_generic
				.then(validator -> validator.validate(token -> token.getValue().equals(","), concat));
		type_generic_split.then(type_generic);
		// A '>' straight after '<' accepts the diamond form '<>'.
		type_begin.then(type_generic_end);

		// Wildcards take three forms: '?' alone, '? extends T' or '? super T'. Each form may be
		// followed by '>' or by ',' and another argument.
		StateTree<JavaElement> type_generic_unknow = type_begin
				.then(validator -> validator.validate(token -> token.getValue().equals("?"), concat));
		type_generic_unknow.then(type_generic_end);
		type_generic_split.then(type_generic_unknow);
		type_generic_unknow.then(type_generic_split);

		StateTree<JavaElement> type_generic_unknow_extends = type_generic_unknow
				.then(validator -> validator.validate(token -> token.getValue().equals("extends"), concat))
				.then(new RedirectStateTree(type,
						(global, local) -> global.set(((Token) global.get()).concat(local.get()))));
		type_generic_unknow_extends.then(type_generic_end);
		type_generic_unknow_extends.then(type_generic_split);

		StateTree<JavaElement> type_generic_unknow_super = type_generic_unknow
				.then(validator -> validator.validate(token -> token.getValue().equals("super"), concat))
				.then(new RedirectStateTree(type,
						(global, local) -> global.set(((Token) global.get()).concat(local.get()))));
		type_generic_unknow_super.then(type_generic_end);
		type_generic_unknow_super.then(type_generic_split);

		// Bounded type parameters such as 'T extends Comparable<T>' in a declaration; the bound is
		// concatenated like any other argument.
		StateTree<JavaElement> type_generic_named_extends = type_generic
				.then(validator -> validator.validate(token -> token.getValue().equals("extends"), concat))
				.then(new RedirectStateTree(type,
						(global, local) -> global.set(((Token) global.get()).concat(local.get()))));
		type_generic_named_extends.then(type_generic_end);
		type_generic_named_extends.then(type_generic_split);

		StateTree<JavaElement> type_generic_named_super = type_generic
				.then(validator -> validator.validate(token -> token.getValue().equals("super"), concat))
				.then(new RedirectStateTree(type,
						(global, local) -> global.set(((Token) global.get()).concat(local.get()))));
		type_generic_named_super.then(type_generic_end);
		type_generic_named_super.then(type_generic_split);

		// Array brackets are matched without the concat consumer, so 'int[][]' leaves only 'int'
		// in the slot. The method-parameter grammar has its own bracket states that do append '['
		// and ']'.
		StateTree<JavaElement> type_array_begin = type_.then(validator -> validator.validate(token -> token.getValue().equals("[")));
		StateTree<JavaElement> type_array_end = type_array_begin.then(validator -> validator.validate(token -> token.getValue().equals("]")));
		type_array_end.then(type_array_begin);

		type_array_end.end();
		type_.end();
		type_generic_end.end();

		// One member of a class body; a lone ';' is accepted as an empty member. Its other
		// branches (methods, fields, initializer blocks, nested types) are attached further down,
		// once those trees exist.
		StateTree<JavaElement> clazz_container = new StateTree<>();
		clazz_container.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		// Contents of a brace pair after a 'new' expression: either class members, as in an
		// anonymous class body, or a comma-separated list of values. Its branches are added after
		// the expression grammar is built.
		StateTree<JavaElement> braces_container = new StateTree<>();

		// One statement inside a block; ';' alone is an empty statement. The statement and
		// local-declaration branches are linked in further down.
		StateTree<JavaElement> function_container = new StateTree<>();
		function_container.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		// Builder for the binary, postfix and conditional operator branches. It returns null and
		// creates no element, so those branches produce only what their bag holds.
		BiFunction<JavaElement, Bag, JavaElement> value_builder = (parent, bag) -> {
			return null;
		};

		// Stores the right-hand operand. The nested value_container run keeps its result under
		// 'left', and this callback copies it to 'right' in the caller's bag. For 'a + b' the
		// outer bag ends with left = a's value, action '+' and right = b's value.
		BiConsumer<Bag, Bag> value_right = (global, local) -> global.set("right", local.get("left"));

		// value is a single operand: a char or string literal, a 'new' expression, or a name with
		// its suffixes. value_container is a full expression: prefix operators, parentheses,
		// casts, lambdas, an operand and any trailing binary operator.
		StateTree<JavaElement> value = new StateTree<>();
		StateTree<JavaElement> value_container = new StateTree<>();

		// Comma-separated expressions for an array initializer. Each element's default slot is
		// appended to a List, created on first use in the caller's default slot, so 'new int[] {1,
		// 2}' leaves a two-element list.
		StateTree<JavaElement> value_list = new StateTree<>();
		StateTree<JavaElement> value_list_element = value_list.then(new RedirectStateTree(value_container, (global, local) -> {
			List<Value> list = global.get();
			if (list == null) {
				list = new ArrayList<>();
				global.set(list);
			}
			list.add(local.get());
		}));
		value_list_element.end();
		value_list_element.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(value_list_element);

		// Char literal: a quote, an optional backslash, then either a second quote or one token
		// followed by a quote. 'a' reads quote, NAME a, quote, and '\n' reads quote, backslash,
		// NAME n, quote. ' ' arrives as two quotes because the tokenizer drops the space, and the
		// direct second-quote test accepts it.
		value.then(validator -> {
			if (validator.validate(token -> token.getValue().equals("'"))) {
				validator.validate(token -> token.getValue().equals("\\"));
				if ((validator.validate(token -> token.getValue().equals("'")) || (validator.validate(token -> !token.getValue().equals("'"))
						&& validator.validate(token -> token.getValue().equals("'"))))) {
					return true;
				}
			}
			return false;
		}).end();
		// A STRING token is kept in the default slot and then wrapped in a Value by the builder.
		// The builder returns null, so no element is attached.
		value.then(validator -> validator.validate(token -> {
			System.out.println("string? " + token);
			return token.getType().equals(TokenType.STRING);
		}, (bag, token) -> bag.set(token))).end((parent, bag) -> {
			bag.set(new Value(bag.get()));
			return null;
		});
		StateTree<JavaElement> value_instance = value
				.then(validator -> validator.validate(token -> token.getValue().equals("new")));

		StateTree<JavaElement> value_name = new StateTree<>();
		// Links to the entry state of value_name, as it stands before the reassignment below.
		value.then(value_name);

		// After 'new', the name and its suffixes are parsed and then discarded by clearing the
		// slot. An optional brace block may follow, routed through braces_container for anonymous
		// class bodies and value lists.
		value_instance.then(new RedirectStateTree(value_name, (global, local) -> {
			global.set(null);
		})).end((parent, bag) -> parent).then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent)
				.multiple(braces_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		// From here on, value_name refers to the state after the type redirect, so every suffix
		// branch below ('::', '.', '[', '(', '<') hangs off a name already read. The links made
		// above still point at the entry state. Reusing the type tree means a name like 'a.b.c' is
		// read as one dotted Token.
		value_name = value_name.then(new RedirectStateTree(type,	(global, local) -> global.set(local.get())));
		value_name.end((parent, bag) -> {
			bag.set(new Value(bag.get()));
			return null;
		});
		// Method reference: '::' arrives as two ':' delimiter tokens, followed by the method NAME.
		value_name.then(validator -> validator.validate(token -> token.getValue().equals(":")) && validator.validate(token -> token.getValue().equals(":")))
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME))).end((parent, bag) -> parent);
		
		// Member access: after '.', the chain can stop or continue with another name and its
		// suffixes, so 'a.b().c[0]' is read one piece at a time.
		StateTree<JavaElement> value_call = value_name.then(validator -> validator.validate(token -> token.getValue().equals(".")));
		value_call.end((parent, bag) -> parent);
		value_call.then(value_name);
		
		// Array suffix: '[' with an optional index expression, stored as the nested bag under
		// 'inside', then ']'. After ']' a brace initializer may follow, as in 'new int[] {1, 2}'.
		// The suffix can also repeat for 'x[i][j]' or continue with '.'.
		StateTree<JavaElement> value_array_begin = value_name.then(validator -> validator.validate(token -> token.getValue().equals("[")));
		StateTree<JavaElement> value_array_end = value_array_begin.then(validator -> validator.validate(token -> token.getValue().equals("]")));
		value_array_begin.then(new RedirectStateTree(value_container, (global, local) -> global.set("inside", local))).then(value_array_end);
		value_array_end.end((parent, bag) -> parent)
		.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent)
		.multiple(value_list)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		
		value_array_end.then(value_call);
		value_array_end.then(value_array_begin);
		
		
		// Argument list: '(' followed directly by ')', or by comma-separated expressions and then
		// ')'. Afterwards the chain may continue with '.' or '['.
		StateTree<JavaElement> value_arg_begin = value_name.then(validator -> validator.validate(token -> token.getValue().equals("(")));
		StateTree<JavaElement> value_arg_end = value_arg_begin.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		value_arg_end.end((parent, bag) -> parent);
		value_arg_end.then(value_call);
		value_arg_end.then(value_array_begin);
		
		// Explicit type arguments after a name: '<', then names separated by commas with nested
		// '<' allowed, then '>'. An argument list can follow the closing '>'.
		StateTree<JavaElement> value_generic_begin = value_name.then(validator -> validator.validate(token -> token.getValue().equals("<")));
		StateTree<JavaElement> value_generic_name = value_generic_begin.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));
		StateTree<JavaElement> value_generic_split = value_generic_name.then(validator -> validator.validate(token -> token.getValue().equals(",")));
		StateTree<JavaElement> value_generic_end = value_generic_begin.then(validator -> validator.validate(token -> token.getValue().equals(">")));
		value_generic_end.then(value_arg_begin);
		value_generic_end.then(value_generic_name);
		value_generic_end.then(value_generic_split);
		value_generic_name.then(value_generic_begin);
		value_generic_name.then(value_generic_end);
		value_generic_split.then(value_generic_name);
		
		// Each argument's nested bag is stored under 'arg0', 'arg1' and so on, with 'args' holding
		// the count, which starts at 0 when the key is absent. For 'f(a, b)' the bag ends with
		// arg0, arg1 and args = 2.
		StateTree<JavaElement> value_arg = value_arg_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			Integer count = global.get("args");
			if (count == null) {
				count = 0;
			}
			global.set("arg" + count, local);
			global.set("args", count + 1);
			System.out.println("ah " + local);
		}));
		value_arg.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(value_arg);
		value_arg.then(value_arg_end);
		
		
		
		// value_left is the point after an operand, where the binary operators and the
		// lone-operand builder hang. A '(' opens one of three forms, tried as separate branches: a
		// cast '(Type) expr', a lambda parameter list, or a parenthesised expression.
		StateTree<JavaElement> value_left = new StateTree<>();
		StateTree<JavaElement> value_parenthesis = value_container.then(validator -> validator.validate(token -> token.getValue().equals("(")));
		// Cast: the type and the cast expression are both parsed and then discarded by setting the
		// slot to null. The chain then continues into the binary operators through value_left.
		StateTree<JavaElement> value_cast = value_parenthesis.then(new RedirectStateTree(type, (global, local) -> global.set(null)))
				.then(validator -> validator.validate(token -> token.getValue().equals(")")))
				.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)));
		
		value_cast.then(value_left);
		
		// Lambda parameters are names separated by commas, then ')' and the arrow, which arrives
		// as '-' and '>' tokens. '(a, b) -> a + b' takes NAME a, ',', NAME b and then moves to
		// value_lambda. '() ->' goes straight from '(' to value_lambda.
		StateTree<JavaElement> value_lambda_arg = value_parenthesis.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));
		value_lambda_arg.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(value_lambda_arg);
		StateTree<JavaElement> value_lambda = value_parenthesis.then(validator -> validator.validate(token -> token.getValue().equals(")")) && validator.validate(token -> token.getValue().equals("-")) && validator.validate(token -> token.getValue().equals(">")));
		// Block body: '{', any number of statements, then '}'. The other branch below takes a
		// single expression as the body.
		value_lambda.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent).end((parent, bag) -> parent)
		.multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		value_lambda.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		})).end((parent, bag) -> parent);
		value_lambda_arg.then(value_lambda);
		
		// Parenthesised expression: the inner result's default slot becomes this bag's 'left', so
		// in '(a + b) * c' the group is the left operand of '*'.
		StateTree<JavaElement> value_parenthesis_end = value_parenthesis.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set("left", local.get());
		})).then(validator -> validator.validate(token -> token.getValue().equals(")")));
		
		value_parenthesis_end.end();
		value_parenthesis_end.then(value_call);
		value_parenthesis_end.then(value_left);
		
		// Prefix operators recurse into value_container, so '!-x' is read as '!', then '-', then
		// x. Since each '+' is its own token, '++x' is read as two '+' prefixes.
		value_container.then(validator -> validator.validate(token -> token.getValue().equals("!"))).then(value_container);
		value_container.then(validator -> validator.validate(token -> token.getValue().equals("-"))).then(value_container);
		value_container.then(validator -> validator.validate(token -> token.getValue().equals("+"))).then(value_container);
		value_container.then(validator -> validator.validate(token -> token.getValue().equals("~"))).then(value_container);

		// Captures the operand's default slot as 'left', which value_left's builder and every
		// binary branch read.
		StateTree<JavaElement> value_inside = value_container.then(new RedirectStateTree(value, (global, local) -> {
			System.out.println("captured "+ local);
			global.set("left", local.get());
		}));

		// Index after a plain operand, as in 'a[i] + 1'; the index value is discarded.
		value_inside.then(validator -> validator.validate(token -> token.getValue().equals("["))).then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}))
		.then(validator -> validator.validate(token -> token.getValue().equals("]"))).then(value_left);

		value_inside.then(value_left);
		// Handles a lone operand with no operator. If nothing filled the default slot, 'left' is
		// copied there, so a caller reading get() sees the operand's value; for 'x' alone, the
		// slot becomes x's value.
		value_left.end((parent, bag) -> {
			if (bag.get() == null) {
				bag.set(bag.get("left"));
			}
			return null;
		});

		// '=' sets action to '=', and a second '=' right after it overwrites action with '=='.
		// Assignment and equality share this state because both start with the same
		// single-character token.
		StateTree<JavaElement> value_equals = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "=")));

		value_equals.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_equals.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "=="))).then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// '<' and '>' record the provisional actions '<?' and '>?', and a following '=' turns them
		// into '<?=' and '>?='. Both of these states are marked with loop().
		StateTree<JavaElement> value_less = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("<"), (bag, token) -> bag.set("action", "<?"))).loop();
		value_less.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_less.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "<?=")))
				.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		StateTree<JavaElement> value_greater = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals(">"), (bag, token) -> bag.set("action", ">?"))).loop();
		value_greater.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_greater.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", ">?=")))
				.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// '!=' needs both tokens in one step; a lone '!' after an operand is not an operator here.
		value_left.then(validator -> validator.validate(token -> token.getValue().equals("!")) && validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "!=")))
				.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// '|' alone, '||' and '|=' all branch from the same first token, and action is overwritten
		// as more tokens match. The '&' branch below follows the same pattern.
		StateTree<JavaElement> value_or = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("|"), (bag, token) -> bag.set("action", "|")));
		value_or.then(validator -> validator.validate(token -> token.getValue().equals("|"), (bag, token) -> bag.set("action", "||")))
				.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_or.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "|=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_or.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		StateTree<JavaElement> value_and = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("&"), (bag, token) -> bag.set("action", "&")));
		value_and.then(validator -> validator.validate(token -> token.getValue().equals("&"), (bag, token) -> bag.set("action", "&&")))
				.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_and.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "&=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_and.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// '+' may be binary, '+=' or the postfix '++'; the postfix form ends without a right
		// operand. The '-' branch below is handled the same way.
		StateTree<JavaElement> value_plus = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("+"), (bag, token) -> bag.set("action", "+")));
		value_plus.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_plus.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "+=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_plus.then(validator -> validator.validate(token -> token.getValue().equals("+"), (bag, token) -> bag.set("action", "++"))).end(value_builder);

		StateTree<JavaElement> value_min = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("-"), (bag, token) -> bag.set("action", "-")));
		value_min.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_min.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "-=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_min.then(validator -> validator.validate(token -> token.getValue().equals("-"), (bag, token) -> bag.set("action", "--"))).end(value_builder);

		StateTree<JavaElement> value_div = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("/"), (bag, token) -> bag.set("action", "/")));
		value_div.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_div.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "/=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		StateTree<JavaElement> value_mod = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("%"), (bag, token) -> bag.set("action", "%")));
		value_mod.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_mod.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "%=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		StateTree<JavaElement> value_xor = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("^"), (bag, token) -> bag.set("action", "^")));
		value_xor.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_xor.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "^=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		StateTree<JavaElement> value_mult = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("*"), (bag, token) -> bag.set("action", "*")));
		value_mult.then(new RedirectStateTree(value_container, value_right)).end(value_builder);
		value_mult.then(validator -> validator.validate(token -> token.getValue().equals("="), (bag, token) -> bag.set("action", "*=")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// Conditional: after '?' comes the middle expression, then ':' sets action to '?:',
		// followed by the last expression. Both parts go through value_right.
		value_left.then(validator -> validator.validate(token -> token.getValue().equals("?")))
		.then(new RedirectStateTree(value_container, value_right))
		.then(validator -> validator.validate(token -> token.getValue().equals(":"), (bag, token) -> bag.set("action", "?:")))
		.then(new RedirectStateTree(value_container, value_right)).end(value_builder);

		// instanceof takes a type rather than an expression on its right. It can be followed by
		// more operators through value_left, as in 'x instanceof A && y'.
		StateTree<JavaElement> value_instanceof = value_left
				.then(validator -> validator.validate(token -> token.getValue().equals("instanceof"), (bag, token) -> bag.set("action", "instanceof")))
				.then(new RedirectStateTree(type, value_right));
		value_instanceof.end(value_builder);
		value_instanceof.then(value_left);
		
		
		
		

		// Inside braces after 'new', the content is first tried as a class body. Otherwise it is a
		// comma-separated list of expressions whose results are discarded.
		braces_container.then(clazz_container);
		
		StateTree<JavaElement> braces_array = braces_container.then(new RedirectStateTree(value_container, (global, local) -> {
			global.set(null);
		}));
		braces_array.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(braces_array);
		
		braces_array.end((parent, bag) -> parent);

		// Enum constants: names separated by ',', each with optional '(' arguments ')', optionally
		// ended by ';'. 'A, B(1, 2);' reads NAME A, ',', NAME B, '(', 1, ',', 2, ')' and ';'.
		StateTree<JavaElement> enum_value = new StateTree<>();
		StateTree<JavaElement> enum_name = enum_value.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));

		enum_name.end((parent, bag) -> parent);
		enum_name.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		enum_name.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(enum_name);

		StateTree<JavaElement> enum_arg = enum_name.then(validator -> validator.validate(token -> token.getValue().equals("(")))
				.then(new RedirectStateTree(value_container, (global, local) -> {
					global.set(null);
				}));

		StateTree<JavaElement> enum_end = enum_arg.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		enum_end.end((parent, bag) -> parent);
		enum_end.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		enum_arg.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(enum_arg);
		enum_end.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(enum_name);

		// Annotation use: '@' not followed by 'interface', since that form is an annotation type
		// declaration handled by def_annos. A dotted name follows and is accumulated under 'name'.
		StateTree<JavaElement> annotation = new StateTree<>();
		StateTree<JavaElement> annotation_name = annotation
				.then(validator -> validator.validate(token -> token.getValue().equals("@"))
						&& !validator.validate(token -> token.getValue().equals("interface")))
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
					Token name = bag.get("name");
					if (name == null) {
						bag.set("name", token);
					} else {
						bag.set("name", name.concat(token));
					}
				}));

		annotation_name.then(validator -> validator.validate(token -> token.getValue().equals("."), (bag, token) -> {
			Token name = bag.get("name");
			if (name == null) {
				bag.set("name", token);
			} else {
				bag.set("name", name.concat(token));
			}
		})).then(annotation_name);

		// Marker annotation without parentheses. The Annotation is buffered on the parent when the
		// parent is an AnnotableBuffer, where variable_builder and function_builder later read the
		// buffer. The builder returns null rather than a new element.
		annotation_name.end((parent, bag) -> {
			Annotation result = new Annotation(bag.get("name"));
			bag.set(result);
			if (parent instanceof AnnotableBuffer) {
				((AnnotableBuffer) parent).addAnnotationBuffer(result);
			}
			return null;
		});

		StateTree<JavaElement> annotation_begin = annotation_name.then(validator -> validator.validate(token -> token.getValue().equals("(")));
		StateTree<JavaElement> annotation_end = annotation_begin.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		annotation_end.end((parent, bag) -> {
			Annotation result = new Annotation(bag.get("name"), bag.get("values"));
			bag.set(result);
			if (parent instanceof AnnotableBuffer) {
				((AnnotableBuffer) parent).addAnnotationBuffer(result);
			}
			return null;
		});

		// Named arguments 'key = value'. Each is stored in a LinkedHashMap under 'values', keyed
		// by the name Token, so declaration order is kept; 'index' holds the key until its value
		// arrives. The value is parsed by the single-operand tree, not by a full expression.
		StateTree<JavaElement> annotation_var = annotation_begin
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> bag.set("index", token)));
		StateTree<JavaElement> annotation_value = annotation_var.then(validator -> validator.validate(token -> token.getValue().equals("=")))
				.then(new RedirectStateTree(value, (global, local) -> {
					Map<Token, Value> map = global.get("values");
					if (map == null) {
						map = new LinkedHashMap<>();
						global.set("values", map);
					}
					map.put(global.get("index"), local.get());
				}));
		annotation_value.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(annotation_var);
		annotation_value.then(annotation_end);

		// A single unnamed argument, as in @SuppressWarnings("unchecked"), is a full expression
		// stored under a null key.
		annotation_begin.then(new RedirectStateTree(value_container, (global, local) -> {
			Map<Token, Value> map = global.get("values");
			if (map == null) {
				map = new LinkedHashMap<>();
				global.set("values", map);
			}
			map.put(null, local.get());
		})).then(annotation_end);
		
		// Creates one Variable per declared name, all sharing the modifier sum (0 when absent),
		// the type Token and the parent's buffered annotations. 'int a = 1, b;' gives vars {a:
		// value of 1, b: null} and so two Variables. Each one is added to the parent when it is a
		// VariableContainer and also set in the default slot, where the last one remains. Every
		// path into this builder passes variable_name first, so 'vars' is set.
		BiFunction<JavaElement, Bag, JavaElement> variable_builder = (parent, bag) -> {
			Integer mod = bag.get("mod");
			Token vtype = bag.get("type");

			Variable result;

			Map<Token, Value> vars = bag.get("vars");
			for (Entry<Token, Value> vars_ : vars.entrySet()) {
				
				List<Annotation> annotations = null;
				if (parent instanceof AnnotableBuffer) {
					annotations = ((AnnotableBuffer) parent).getAnnotationBuffer();
				}
				
				result = new Variable(annotations, mod == null ? 0 : mod, vtype, vars_.getKey(), false, vars_.getValue());

				bag.set(result);
				if (parent instanceof VariableContainer) {
					((VariableContainer) parent).addVariable(result);
				}
			}
			return null;
		};

		// Field or local declaration: leading annotations, optional modifiers, a type, then one or
		// more names with optional initializers.
		InitialStateTree<JavaElement> variable = new InitialStateTree<>();
		variable.multiple(annotation);
		StateTree<JavaElement> variable_mod = variable.then(new RedirectStateTree(modifier, (global, local) -> global.set("mod", local.get())));
		StateTree<JavaElement> variable_type = variable.then(new RedirectStateTree(type, (global, local) -> global.set("type", local.get())));
		variable_mod.then(variable_type);

		// Each name is entered into 'vars' with a null value and remembered as 'last', so a
		// following '=' knows which entry to fill.
		StateTree<JavaElement> variable_name = variable_type.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
			Map<Token, Value> map = bag.get("vars");
			if (map == null) {
				map = new LinkedHashMap<>();
				bag.set("vars", map);
			}
			bag.set("last", token);
			map.put(token, null);
		}));
		variable_name.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end(variable_builder);

		StateTree<JavaElement> variable_split = variable_name.then(validator -> validator.validate(token -> token.getValue().equals(",")));
		variable_split.then(variable_name);

		// The value is kept for the name just read. A call or an array access leaves its Token
		// rather than a Value, so it is wrapped in one.
		StateTree<JavaElement> variable_value = variable_name.then(validator -> validator.validate(token -> token.getValue().equals("="))).then(new RedirectStateTree(value_container, (global, local) -> {
			Object result = local.get();
			global.<Map<Token, Value>>get("vars").put(global.get("last"), result instanceof Token ? new Value((Token) result) : (Value) result);
		}));
		variable_value.then(variable_split);
		variable_value.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end(variable_builder);
		// Accepting without ';' lets a declaration end right after its initializer, as it must
		// inside a try-with-resources header before ')'.
		variable_value.end(variable_builder);

		// One statement that is not a declaration. Nested expressions are parsed and then
		// discarded (the callbacks set null), and the builders return parent, so statements create
		// no elements.
		StateTree<JavaElement> operation = new StateTree<>();
		
		// Expression statement: an expression followed by ';', or by '=', a second expression and
		// ';'. Call chains are also spelled out through the '.', '(' and ',' states below.
		StateTree<JavaElement> operation_name = operation.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)));
		operation_name.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		operation_name.then(validator -> validator.validate(token -> token.getValue().equals("=")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		StateTree<JavaElement> operation_call = operation_name.then(validator -> validator.validate(token -> token.getValue().equals(".")));
		operation_call.then(operation_name);

		StateTree<JavaElement> operation_begin = operation_name.then(validator -> validator.validate(token -> token.getValue().equals("(")));
		StateTree<JavaElement> operation_end = operation_begin.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		operation_end.then(operation_call);
		operation_end.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		StateTree<JavaElement> operation_value = operation_begin.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)));
		operation_value.then(operation_end);
		operation_value.then(validator -> validator.validate(token -> token.getValue().equals(",")))
		.then(operation_value);

		// 'return' with a value before ';', or directly followed by ';'.
		StateTree<JavaElement> operation_return = operation.then(validator -> validator.validate(token -> token.getValue().equals("return")));
		
		operation_return.then(new RedirectStateTree(value_container,	(global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		operation_return.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		operation.then(validator -> validator.validate(token -> token.getValue().equals("throw"))).then(new RedirectStateTree(value_container,	(global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		
		// do followed by a block. The 'while (cond);' after the block is matched as a separate
		// statement by operation_while's ';' branch.
		operation.then(validator -> validator.validate(token -> token.getValue().equals("do")))
		.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		
		// 'else' is a statement of its own, so it can follow any statement. It takes either
		// another statement (which covers 'else if') or a block, and the builder right after
		// 'else' also lets the branch end there.
		StateTree<JavaElement> operation_else = operation.then(validator -> validator.validate(token -> token.getValue().equals("else"))).end((parent, bag) -> parent);
		operation_else.then(operation);
		operation_else.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		

		// try, with an optional resource declaration in parentheses, then a block, zero or more
		// catch clauses and an optional finally.
		StateTree<JavaElement> operation_try = operation.then(validator -> validator.validate(token -> token.getValue().equals("try")));
		StateTree<JavaElement> operation_try_base = operation_try.then(validator -> validator.validate(token -> token.getValue().equals("{")));
		operation_try.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(variable, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")"))).then( operation_try_base);
		
		
		StateTree<JavaElement> operation_try_end = operation_try_base.end((parent,	bag) -> parent).multiple(function_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		StateTree<JavaElement> operation_finally = operation_try_end.then(validator -> validator.validate(token -> token.getValue().equals("finally")));
		operation_finally.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		
		StateTree<JavaElement> operation_catch_base = operation_try_end.then(validator -> validator.validate(token -> token.getValue().equals("catch")));
		// Multi-catch: types separated by '|', then the variable name.
		StateTree<JavaElement> operation_catch_named = operation_catch_base
		.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(type, (global, local) -> global.set(null)));
		operation_catch_named.then(validator -> validator.validate(token -> token.getValue().equals("|"))).then(operation_catch_named);
		
		StateTree<JavaElement> operation_catch = operation_catch_named.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")")))
		.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		operation_catch.then(operation_finally);
		operation_catch.then(operation_catch_base);
		
		operation.then(validator -> validator.validate(token -> token.getValue().equals("continue")))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		operation.then(validator -> validator.validate(token -> token.getValue().equals("break")))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);
		
		
		
		// if (cond) followed by a single statement or a block; any else arrives as its own
		// statement.
		StateTree<JavaElement> operation_if = operation.then(validator -> validator.validate(token -> token.getValue().equals("if")))
		.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")"))).end((parent, bag) -> parent);
		operation_if.then(operation);
		operation_if.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		
		
		// switch cases: one or more 'case value:' labels, or 'default:', each followed by any
		// number of statements.
		StateTree<JavaElement> switch_cases = new StateTree<>();
		StateTree<JavaElement> switch_case_begin = switch_cases.then(validator -> validator.validate(token -> token.getValue().equals("case")));
		StateTree<JavaElement> switch_case = switch_case_begin.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(":")));
		
		switch_case.then(switch_case_begin);
		switch_case.end((parent, bag) -> parent).multiple(function_container);
		switch_cases.then(validator -> validator.validate(token -> token.getValue().equals("default")))
		.then(validator -> validator.validate(token -> token.getValue().equals(":"))).end((parent, bag) -> parent).multiple(function_container);
		
		operation.then(validator -> validator.validate(token -> token.getValue().equals("switch")))
		.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")")) && validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent)
		.multiple(switch_cases)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		
		// for header, classic form: 'for (int i = 0; i < n; i++)' goes through the type redirect
		// for int, NAME i, '=' and 0, then ';' into operation_for_first_part, the condition, ';',
		// the update 'i++', and ')'. Enhanced form: 'for (String s : list)' takes the type, NAME
		// s, then ':' and the expression straight to ')'. Empty parts, as in 'for (;;)', follow
		// the bare ';' branches.
		StateTree<JavaElement> operation_for = operation.then(validator -> validator.validate(token -> token.getValue().equals("for")))
		.then(validator -> validator.validate(token -> token.getValue().equals("(")));
		
		StateTree<JavaElement> operation_for_first_part = operation_for.then(validator -> validator.validate(token -> token.getValue().equals(";")));
		
		// Leading modifiers such as 'final' can repeat before the type.
		StateTree<JavaElement> operation_for_modifier = operation_for.then(validator -> validator.validate(token -> getModifier(token.getValue()) > 0));
		operation_for_modifier.then(operation_for_modifier);
		
		StateTree<JavaElement> operation_for_type = operation_for.then(new RedirectStateTree(type, (global, local) -> global.set(null)));
		operation_for_modifier.then(operation_for_type);
		
		StateTree<JavaElement> operation_for_assign = operation_for.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));
		operation_for_modifier.then(operation_for_assign);
		operation_for_type.then(operation_for_assign);
		
		StateTree<JavaElement> operation_for_assign_end = operation_for_assign.then(validator -> validator.validate(token -> token.getValue().equals("=")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)));
		operation_for_assign.then(operation_for_assign);
		operation_for_assign.then(operation_for_first_part);
		operation_for_assign_end.then(validator -> validator.validate(token -> token.getValue().equals(",")))
		.then(operation_for_assign);
		operation_for_assign_end.then(operation_for_first_part);
		
		StateTree<JavaElement> operation_for_second_part = operation_for_first_part.then(validator -> validator.validate(token -> token.getValue().equals(";")));
		operation_for_first_part.then(new RedirectStateTree(value_container, (global, local) -> global.set(null))).then(operation_for_second_part);
		
		// After ')', the loop is either followed by a block or ends through the builder.
		StateTree<JavaElement> operation_for_end = operation_for_second_part.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		operation_for_end.end((parent, bag) -> parent);
		operation_for_end.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		operation_for_assign.then(validator -> validator.validate(token -> token.getValue().equals(":")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(operation_for_end);
		
		// Update expressions are separated by commas, as in 'i++, j--'.
		StateTree<JavaElement> operation_for_update = operation_for_second_part.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)));
		operation_for_update.then(operation_for_end);
		operation_for_update.then(validator -> validator.validate(token -> token.getValue().equals(",")))
		.then(operation_for_update);
		

		// while (cond) followed by a block, a single statement, or ';'. The ';' form also closes a
		// do-while.
		StateTree<JavaElement> operation_while = operation.then(validator -> validator.validate(token -> token.getValue().equals("while")))
		.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		operation_while.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		operation_while.then(new RedirectStateTree(operation, (global, local) -> global.set(null))).end((parent,	bag) -> parent);
		operation_while.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end((parent, bag) -> parent);

		// synchronized (lock) followed by a block; the lock expression is discarded.
		operation.then(validator -> validator.validate(token -> token.getValue().equals("synchronized")))
		.then(validator -> validator.validate(token -> token.getValue().equals("(")))
		.then(new RedirectStateTree(value_container, (global, local) -> global.set(null)))
		.then(validator -> validator.validate(token -> token.getValue().equals(")")))
		.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent,	bag) -> parent).multiple(function_container)
		.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		// A body statement is either an operation or a local declaration.
		function_container.then(operation);
		function_container.then(variable);

		// Finishes a method. buildVariable first turns a pending last parameter into a Variable,
		// because the ',' handler only builds the parameters before it. The Function then gets the
		// modifiers (0 when absent), 'generic', the return 'type', 'name', the 'param' list and
		// the 'throws' list. It is added to a FunctionContainer parent and returned.
		BiFunction<JavaElement, Bag, JavaElement> function_builder = (parent, bag) -> {

			buildVariable(bag);

			Integer mod = bag.get("mod");

			List<Annotation> annotations = null;
			if (parent instanceof AnnotableBuffer) {
				annotations = ((AnnotableBuffer) parent).getAnnotationBuffer();
			}
			

			Function result = new Function(annotations, mod == null ? 0 : mod, bag.get("generic"), bag.get("type"),
					bag.get("name"), bag.get("param"), bag.get("throws"));

			if (parent instanceof FunctionContainer) {
				((FunctionContainer) parent).addFunction(result);
			}
			return result;
		};

		// Method, constructor or static initializer, after any annotations.
		InitialStateTree<JavaElement> function = new InitialStateTree<>();
		function.multiple(annotation);
		
		// Static initializer 'static {'. Both tokens are required in one step, so 'static' used as
		// a modifier falls through to function_mod. The parent is cast to AnnotableBuffer without
		// a check, so it must be one here.
		BuilderStateTree<JavaElement, JavaElement> function_static = function.then(validator -> validator.validate(token -> token.getValue().equals("static")) && validator.validate(token -> token.getValue().equals("{")))
		.end((parent, bag) -> {
			Function build = new Function(((AnnotableBuffer) parent).getAnnotationBuffer(), Modifier.STATIC, null, null);
			if (parent instanceof FunctionContainer) {
				((FunctionContainer) parent).addFunction(build);
			}
			return build;
		});
		function_static.multiple(function_container);
		function_static.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end();

		// Modifier runs are added together under 'mod'. function_mod also loops to itself, so each
		// run's sum adds to the total.
		StateTree<JavaElement> function_mod = function.then(new RedirectStateTree(modifier, (global, local) -> {
			Integer mod = global.get("mod");
			if (mod == null) {
				global.set("mod", local.get());
			} else {
				global.set("mod", mod + (Integer) local.get());
			}
		}));
		// Method type parameters such as '<T>' come from the gen tree and sit between the
		// modifiers and the return type.
		StateTree<JavaElement> function_generic = function.then(new RedirectStateTree(gen, (global, local) -> global.set("generic", local.get())));

		StateTree<JavaElement> function_type = function.then(new RedirectStateTree(type, (global, local) -> global.set("type", local.get())));
		function_mod.then(function_mod);
		function_mod.then(function_generic);
		function_mod.then(function_type);
		function_generic.then(function_type);

		// A NAME directly at the start, or right after modifiers with no type before it, is taken
		// as the name. This is the constructor path, as in 'public Foo('.
		StateTree<JavaElement> function_name = function.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
			bag.set("name", token);
		}));
		function_type.then(function_name);
		function_mod.then(function_name);

		StateTree<JavaElement> function_begin = function_name.then(validator -> validator.validate(token -> token.getValue().equals("(")));

		StateTree<JavaElement> function_end = function_begin.then(validator -> validator.validate(token -> token.getValue().equals(")")));
		// Body form: the Function is built when '{' is read, before its statements, and statements
		// then run until '}'.
		function_end.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end(function_builder).multiple(function_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end();
		// A ';' after the parameter list ends the declaration through end() without
		// function_builder.
		function_end.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end();
		
		// 'default value;' after the parameters, as in annotation type members; the value is
		// parsed but not kept.
		function_end.then(validator -> validator.validate(token -> token.getValue().equals("default")))
		.then(new RedirectStateTree(value_container, (global, local) -> {
			System.out.println("TODO DEFAULT IN FUNCTION");
		}))
		.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end(function_builder);

		// Each thrown type is appended to the 'throws' list, created on first use, and ',' loops
		// back for more.
		StateTree<JavaElement> function_throws = function_end.then(validator -> validator.validate(token -> token.getValue().equals("throws")))
				.then(new RedirectStateTree(type, (global, local) -> {
					List<Token> throwables = global.get("throws");
					if (throwables == null) {
						throwables = new ArrayList<>();
						global.set("throws", throwables);
					}
					throwables.add(local.get());
				}));
		BuilderStateTree<JavaElement, JavaElement> function_start_throws = function_throws.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end(function_builder);
		
		function_start_throws.multiple(function_container);
		function_start_throws.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end();
		
		function_throws.then(validator -> validator.validate(token -> token.getValue().equals(",")))
				.then(function_throws);
		function_throws.then(validator -> validator.validate(token -> token.getValue().equals(";"))).end(function_builder);

		// Parameters: an optional 'final' (stored as Modifier.FINAL under 'arg_mod') and a type
		// under 'arg_type'. Then come optional bracket pairs appended to that Token, or '...' read
		// as three '.' tokens and recorded as 'arg_elips'. The name is stored under 'arg_name'.
		StateTree<JavaElement> function_arg_mod = function_begin
				.then(validator -> validator.validate(token -> token.getValue().equals("final"), (bag, token) -> bag.set("arg_mod", Modifier.FINAL)));
		StateTree<JavaElement> function_arg_type = function_begin.then(new RedirectStateTree(type, (global, local) -> global.set("arg_type", local.get())));
		function_arg_mod.then(function_arg_type);

		StateTree<JavaElement> function_arg_type_array_begin = function_arg_type
				.then(validator -> validator.validate(token -> token.getValue().equals("["), (bag, token) -> {
					bag.set("arg_type", ((Token) bag.get("arg_type")).concat(token));
				}));
		StateTree<JavaElement> function_arg_type_array_end = function_arg_type_array_begin
				.then(validator -> validator.validate(token -> token.getValue().equals("]"), (bag, token) -> {
					bag.set("arg_type", ((Token) bag.get("arg_type")).concat(token));
				}));
		function_arg_type_array_end.then(function_arg_type_array_begin);

		StateTree<JavaElement> function_arg_name = function_arg_type
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME), (bag, token) -> {
					bag.set("arg_name", token);
				}));
		function_arg_type_array_end.then(function_arg_name);

		function_arg_type
				.then(validator -> validator.validate(token -> token.getValue().equals("."))
						&& validator.validate(token -> token.getValue().equals("."))
						&& validator.validate(token -> token.getValue().equals("."), (bag, token) -> {
							bag.set("arg_elips", true);
						}))
				.then(function_arg_name);

		// A ',' closes the parameter before it: buildVariable moves the arg_* keys into a Variable
		// and clears them. Trace for '(final int[] a, String... b)': a is built here with modifier
		// 16, and b stays pending until function_builder calls buildVariable.
		StateTree<JavaElement> function_arg_split = function_arg_name.then(validator -> validator.validate(token -> token.getValue().equals(","), (bag, token) -> {
			buildVariable(bag);
		}));
		function_arg_split.then(function_arg_mod);
		function_arg_split.then(function_arg_type);

		function_arg_name.then(function_end);

		// Class body members: methods, fields, instance initializer blocks and, through clazz_,
		// nested type declarations.
		clazz_container.then(function);
		clazz_container.then(variable);
		clazz_container.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent).multiple(function_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		// Entry for a type declaration: optional modifiers, then class, interface, enum or
		// @interface. Each modifier redirect keeps the whole modifier bag under 'modifier'.
		StateTree<JavaElement> clazz_ = new StateTree<>();
		StateTree<JavaElement> clazz = new StateTree<>();
		clazz_container.then(clazz_);

		// 'class' is followed by a type, so generic parameters such as 'Box<T>' become part of the
		// name Token.
		StateTree<JavaElement> clazz_base = clazz.then(validator -> validator.validate(token -> token.getValue().equals("class")))
				.then(new RedirectStateTree(type, (global, local) -> {
					global.set("name", local.get());
				}));

		// The Class is created when '{' is read, added to a ClassContainer parent and returned.
		// The parent must be an AnnotableBuffer, since the cast is unchecked.
		clazz_base.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> {
			Class current = new Class(((AnnotableBuffer) parent).getAnnotationBuffer(), bag.get("name"));
			if (parent instanceof ClassContainer) {
				((ClassContainer) parent).addClass(current);
			}
			return current;
		}).multiple(clazz_container).unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		// implements list: the type Tokens and the ',' tokens between them are concatenated into
		// one 'implement' Token. For 'class A extends B implements C, D {' the bag holds name A,
		// extend B, and implement as C, ',' and D merged.
		StateTree<JavaElement> clazz_implement = clazz_base.then(validator -> validator.validate(token -> token.getValue().equals("implements")));
		StateTree<JavaElement> clazz_implement_name = clazz_implement.then(new RedirectStateTree(type, (global, local) -> {
			Token token = global.get("implement");
			if (token == null) {
				global.set("implement", local.get());
			} else {
				global.set("implement", token.concat(local.get()));
			}
		}));
		clazz_implement_name.then(validator -> validator.validate(token -> token.getValue().equals(","), (bag, token) -> {
			bag.set("implement", ((Token) bag.get("implement")).concat(token));
		})).then(clazz_implement_name);

		clazz_implement_name.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> {
			Class current = new Class(((AnnotableBuffer) parent).getAnnotationBuffer(), bag.get("name"), bag.get("extend"), bag.get("implement"));
			if (parent instanceof ClassContainer) {
				((ClassContainer) parent).addClass(current);
			}
			return current;
		}).multiple(clazz_container).unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		StateTree<JavaElement> clazz_extend = clazz_base.then(validator -> validator.validate(token -> token.getValue().equals("extends")))
				.then(new RedirectStateTree(type, (global, local) -> global.set("extend", local.get())));

		clazz_extend.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> {
			Class current = new Class(((AnnotableBuffer) parent).getAnnotationBuffer(), bag.get("name"), bag.get("extend"), bag.get("implement"));
			if (parent instanceof ClassContainer) {
				((ClassContainer) parent).addClass(current);
			}
			return current;
		}).multiple(clazz_container).unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);
		clazz_extend.then(clazz_implement);

		StateTree<JavaElement> clazz_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> global.set("modifier", local)));
		clazz_.then(clazz);
		clazz_mod.then(clazz);

		// interface declarations are matched and their bodies parsed, but the builders return
		// parent, so no Class is made for them; enum and @interface below work the same way.
		StateTree<JavaElement> interfaces = new StateTree<>();
		StateTree<JavaElement> interface_base = interfaces.then(validator -> validator.validate(token -> token.getValue().equals("interface")))
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));

		StateTree<JavaElement> interface_start = interface_base.then(validator -> validator.validate(token -> token.getValue().equals("{")));
		interface_start.end((parent, bag) -> parent).multiple(clazz_container).unique(validator -> validator.validate(token -> token.getValue().equals("}")))
				.end((parent, bag) -> parent);
		interface_base.then(validator -> validator.validate(token -> token.getValue().equals("extends"))).then(new RedirectStateTree(type, (global, local) -> global.set(null))).then(interface_start);

		StateTree<JavaElement> interface_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> global.set("modifier", local)));
		clazz_.then(interfaces);
		interface_mod.then(interfaces);

		// Zero or more class members, used after an enum's constants.
		InitialStateTree<JavaElement> mult_clazz_container = new InitialStateTree<>();
		mult_clazz_container.multiple(clazz_container);
		mult_clazz_container.end((parent, bag) -> parent);

		StateTree<JavaElement> enums = new StateTree<>();
		StateTree<JavaElement> enum_base = enums.then(validator -> validator.validate(token -> token.getValue().equals("enum")))
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));

		StateTree<JavaElement> enum_start = enum_base.then(validator -> validator.validate(token -> token.getValue().equals("{")));
		// An enum body is its constants, then its members, then '}'.
		enum_start.end((parent, bag) -> parent).unique(enum_value).unique(mult_clazz_container).unique(validator -> validator.validate(token -> token.getValue().equals("}")))
				.end((parent, bag) -> parent);

		StateTree<JavaElement> enum_implement = enum_base.then(validator -> validator.validate(token -> token.getValue().equals("implements")));
		StateTree<JavaElement> enum_implement_name = enum_implement.then(new RedirectStateTree(type, (global, local) -> {
			Token token = global.get("implement");
			if (token == null) {
				token = local.get();
			} else {
				token = token.concat(local.get());
			}
			global.set("implement", token);
		}));
		enum_implement_name.then(validator -> validator.validate(token -> token.getValue().equals(","))).then(enum_implement_name);
		enum_implement_name.then(enum_start);

		StateTree<JavaElement> enum_extend = enum_base.then(validator -> validator.validate(token -> token.getValue().equals("extends")))
				.then(new RedirectStateTree(type, (global, local) -> global.set("extend", local.get())));

		enum_extend.then(enum_start);
		enum_extend.then(enum_implement);

		StateTree<JavaElement> enum_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> global.set("modifier", local)));
		clazz_.then(enums);
		enum_mod.then(enums);

		// Annotation type declaration '@interface Name { ... }', whose members are parsed like a
		// class body.
		StateTree<JavaElement> def_annos = new StateTree<>();
		StateTree<JavaElement> def_anno_base = def_annos
				.then(validator -> validator.validate(token -> token.getValue().equals("@")) && validator.validate(token -> token.getValue().equals("interface")))
				.then(validator -> validator.validate(token -> token.getType().equals(TokenType.NAME)));

		def_anno_base.then(validator -> validator.validate(token -> token.getValue().equals("{"))).end((parent, bag) -> parent).multiple(clazz_container)
				.unique(validator -> validator.validate(token -> token.getValue().equals("}"))).end((parent, bag) -> parent);

		StateTree<JavaElement> def_anno_mod = clazz_.then(new RedirectStateTree(modifier, (global, local) -> global.set("modifier", local)));
		clazz_.then(def_annos);
		def_anno_mod.then(def_annos);

		// 'import', optional 'static', then every token up to ';' collected in order into a
		// LinkedList in the default slot. 'import java.util.List;' collects java, '.', util, '.',
		// List. 'static' is recorded only as a 'static' key set to null, and the whole bag goes to
		// JavaFile.addImport.
		StateTree<JavaElement> importState = new StateTree<>();
		importState.then(validator -> {
			if (validator.validate(token -> token.getValue().equals("import"), (bag, token) -> bag.set(new LinkedList<Token>()))) {
				validator.validate(token -> token.getValue().equals("static"), (bag, token) -> bag.set("static", null));
				// The loop body is empty because each call consumes one non-';' token and appends
				// it.
				while (validator.validate(token -> !token.getValue().equals(";"), (bag, token) -> ((List<Token>) bag.get()).add(token))) {
				}
				return validator.validate(token -> token.getValue().equals(";"));
			}
			return false;
		}).end((parent, bag) -> {
			((JavaFile) parent).addImport(bag);
			return parent;
		});

		// Root of the grammar: package declaration, imports, annotations and type declarations,
		// each through multiple(). The package and import builders cast the parent to JavaFile, so
		// parsing must start from one, as main does.
		InitialStateTree<JavaElement> main = new InitialStateTree<>();
		StateTree<JavaElement> pack = main.then(validator -> {
			if (validator.validate(token -> token.getValue().equals("package"), (bag, token) -> bag.set(new LinkedList<Token>()))) {
				while (validator.validate(token -> !token.getValue().equals(";"), (bag, token) -> ((List<Token>) bag.get()).add(token))) {
				}
				return validator.validate(token -> token.getValue().equals(";"));
			}
			return false;
		}).end((parent, bag) -> {
			((JavaFile) parent).setPackage(bag);
			return parent;
		});

		main.multiple(pack);
		main.multiple(importState);
		main.multiple(annotation);
		main.multiple(clazz_);

		// Prints the milliseconds since 'time'; when called from main, this is the grammar build
		// time.
		System.out.println(System.currentTimeMillis() - time + "ms");

		this.setTokenizer(tokenizer);
		this.setStateTree(main);
		System.out.println("init");
	}

	/**
	 * Turns the pending parameter keys into a Variable appended to 'param', which is created on
	 * first use. Returns early when no 'arg_name' is present, as for '()'. arg_elips is compared
	 * by reference with Boolean.TRUE, which matches because bag.set("arg_elips", true) autoboxes
	 * to that cached instance. The keys are then removed so the next parameter starts empty.
	 */
	private static void buildVariable(Bag bag) {
		if (!bag.has("arg_name")) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Variable> parameters = bag.get("param");
		if (parameters == null) {
			parameters = new ArrayList<>();
			bag.set("param", parameters);
		}

		Integer mod = bag.get("arg_mod");

		Variable variable = new Variable(null, mod == null ? 0 : mod, bag.get("arg_type"), bag.get("arg_name"),
				bag.get("arg_elips") == Boolean.TRUE);
		
		bag.remove("arg_name");
		bag.remove("arg_mod");
		bag.remove("arg_type");
		bag.remove("arg_name");
		bag.remove("arg_elips");

		parameters.add(variable);
	}

	/**
	 * Maps a keyword to its java.lang.reflect.Modifier bit, 'default' to JavaElement.DEFAULT, and
	 * anything else to 0. Callers test '> 0' to decide whether a token is a modifier.
	 */
	public static int getModifier(String modifier) {
		switch (modifier) {
		case "public":
			return Modifier.PUBLIC;
		case "protected":
			return Modifier.PROTECTED;
		case "private":
			return Modifier.PRIVATE;
		case "static":
			return Modifier.STATIC;
		case "final":
			return Modifier.FINAL;
		case "synchronized":
			return Modifier.SYNCHRONIZED;
		case "volatile":
			return Modifier.VOLATILE;
		case "transient":
			return Modifier.TRANSIENT;
		case "native":
			return Modifier.NATIVE;
		case "abstract":
			return Modifier.ABSTRACT;
		case "strictfp":
			return Modifier.STRICT;
		case "default":
			return JavaElement.DEFAULT;
		}
		return 0;
	}

	/**
	 * Parses the file named by args[0] into a JavaFile and prints each element handed to find's
	 * callback. It then prints the elapsed time and TokenValidator's counters, and writes the
	 * parser's output to the file named by args[1].
	 */
	public static void main(String[] args) throws Exception {

		File file = new File(args[0]);
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		time = System.currentTimeMillis();

		Parser<JavaElement> parser = new JavaParser();

		JavaFile jFile = new JavaFile();

		parser.parse(reader, jFile);
		System.out.println();
		// The callback returns false for every element it prints.
		jFile.find(e -> {
			System.out.println(e);
			return false;
		});
		System.out.println(System.currentTimeMillis() - time + "ms");

		System.out.println((TokenValidator.MAX_VALIDATE + " / " + TokenValidator.TOKENS));

		parser.build(new BufferedWriter(new FileWriter(new File(args[1]))));
	}
}
