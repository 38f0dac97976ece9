/*
 * Turns a criterion string into a predicate over drive entries in two passes. The constructor
 * splits the text into tokens and marks those that came from quotes, so a quoted "and" or "("
 * stays a value. Then or, and and unary descend recursively, each consuming tokens through the
 * shared cursor mNext by way of word and take. Each comparison becomes a lambda that reads the
 * attribute when it is tested. Leftover tokens, a missing token or parenthesis, or an unknown
 * attribute or operator raise a 400 failure.
 */
package host.cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The search and filter criteria of the cloud service's storage calls (searchcrit, filtercrit), as
 * the stand-in understands them: comparisons such as {@code name = "a.txt"}, {@code type="0"} or
 * {@code name containsSuffix ".txt"}, joined with and / or (and binds first), negated with not,
 * grouped with parentheses. Operators: =, !=, &lt;, &gt;, &lt;=, &gt;=, contains, containsPrefix,
 * containsSuffix (the three contains ignore case). Attributes are those of
 * {@link CloudDrive#attribute}. An empty criterion matches everything; one that does not parse
 * answers 400.
 */
class Criteria {
	private final List<String> mTokens = new ArrayList<>();
	private final List<Boolean> mQuoted = new ArrayList<>();
	private int mNext;

	/** The test the criterion stands for. */
	static Predicate<CloudDrive.Entry> parse(String criterion) throws CloudHost.Failure {
		if (criterion == null || criterion.trim().isEmpty()) {
			return entry -> true;
		}
		Criteria parser = new Criteria(criterion);
		Predicate<CloudDrive.Entry> test = parser.or();
		if (parser.mNext < parser.mTokens.size()) {
			throw parser.fail();
		}
		return test;
	}

	private Criteria(String criterion) throws CloudHost.Failure {
		int i = 0;
		while (i < criterion.length()) {
			char c = criterion.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				add(String.valueOf(c), false);
				i++;
			} else if (c == '"') {
				StringBuilder value = new StringBuilder();
				i++;
				while (i < criterion.length() && criterion.charAt(i) != '"') {
					if (criterion.charAt(i) == '\\' && i + 1 < criterion.length()) {
						i++;
					}
					value.append(criterion.charAt(i++));
				}
				if (i >= criterion.length()) {
					throw new CloudHost.Failure(400, "Unterminated string in " + criterion, null, null);
				}
				i++;
				add(value.toString(), true);
			} else if ("=!<>".indexOf(c) >= 0) {
				int start = i;
				while (i < criterion.length() && "=!<>".indexOf(criterion.charAt(i)) >= 0) {
					i++;
				}
				add(criterion.substring(start, i), false);
			} else {
				int start = i;
				while (i < criterion.length() && !Character.isWhitespace(criterion.charAt(i))
						&& "()\"=!<>".indexOf(criterion.charAt(i)) < 0) {
					i++;
				}
				add(criterion.substring(start, i), false);
			}
		}
	}

	private void add(String token, boolean quoted) {
		mTokens.add(token);
		mQuoted.add(quoted);
	}

	private boolean word(String word) {
		if (mNext < mTokens.size() && !mQuoted.get(mNext) && mTokens.get(mNext).equalsIgnoreCase(word)) {
			mNext++;
			return true;
		}
		return false;
	}

	private String take() throws CloudHost.Failure {
		if (mNext >= mTokens.size()) {
			throw fail();
		}
		return mTokens.get(mNext++);
	}

	private CloudHost.Failure fail() {
		return new CloudHost.Failure(400, "Cannot read criteria " + String.join(" ", mTokens), null, null);
	}

	private Predicate<CloudDrive.Entry> or() throws CloudHost.Failure {
		Predicate<CloudDrive.Entry> test = and();
		while (word("or")) {
			test = test.or(and());
		}
		return test;
	}

	private Predicate<CloudDrive.Entry> and() throws CloudHost.Failure {
		Predicate<CloudDrive.Entry> test = unary();
		while (word("and")) {
			test = test.and(unary());
		}
		return test;
	}

	private Predicate<CloudDrive.Entry> unary() throws CloudHost.Failure {
		if (word("not")) {
			return unary().negate();
		}
		if (word("(")) {
			Predicate<CloudDrive.Entry> test = or();
			if (!word(")")) {
				throw fail();
			}
			return test;
		}
		String attribute = take();
		if (!CloudDrive.ATTRIBUTES.contains(attribute)) {
			throw new CloudHost.Failure(400, "Unknown attribute " + attribute, null, null);
		}
		String operator = take();
		String value = take();
		return comparison(attribute, operator, value);
	}

	private Predicate<CloudDrive.Entry> comparison(String attribute, String operator, String value) throws CloudHost.Failure {
		switch (operator.toLowerCase(Locale.ROOT)) {
			case "=":
			case "==":
				return e -> value.equals(CloudDrive.attribute(e, attribute));
			case "!=":
			case "<>":
				return e -> !value.equals(CloudDrive.attribute(e, attribute));
			case "contains":
				return e -> lower(CloudDrive.attribute(e, attribute)).contains(lower(value));
			case "containsprefix":
				return e -> lower(CloudDrive.attribute(e, attribute)).startsWith(lower(value));
			case "containssuffix":
				return e -> lower(CloudDrive.attribute(e, attribute)).endsWith(lower(value));
			case "<":
				return e -> compare(CloudDrive.attribute(e, attribute), value) < 0;
			case ">":
				return e -> compare(CloudDrive.attribute(e, attribute), value) > 0;
			case "<=":
				return e -> compare(CloudDrive.attribute(e, attribute), value) <= 0;
			case ">=":
				return e -> compare(CloudDrive.attribute(e, attribute), value) >= 0;
			default:
				throw new CloudHost.Failure(400, "Unknown operator " + operator, null, null);
		}
	}

	private static String lower(String text) {
		return text == null ? "" : text.toLowerCase(Locale.ROOT);
	}

	/** Numbers compare as numbers, anything else as text. */
	private static int compare(String actual, String value) {
		if (actual == null) {
			return -1;
		}
		try {
			return Long.compare(Long.parseLong(actual), Long.parseLong(value));
		} catch (NumberFormatException notNumbers) {
			return actual.compareTo(value);
		}
	}
}
