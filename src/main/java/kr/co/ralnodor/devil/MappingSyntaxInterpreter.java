/*
 * Evaluates a small expression language against Rhino NativeObject data. Paths such as
 * "list>0>name" walk nested objects and arrays; interpret turns a term into a string, whether a
 * quoted literal, a digit string, a path value, a "/"-prefixed concatenation or a function call.
 * ifexpression splits a condition at top-level "&&" and "||" and evaluates each unit as a string
 * comparison, an empty or digit test, or a numeric EQ, NE, LT, GT, LE or GE test. Function calls
 * derive values such as grouped digits, array lengths, selected positions and URL-encoded text.
 * Every method is static and only the constant keys are shared.
 */
package kr.co.ralnodor.devil;

import java.net.URLEncoder;

import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class MappingSyntaxInterpreter
{
	public static final String TAG = "MappingSyntaxInterpreter";

	/**
	 * Key whose value the this_index function returns from the current data object.
	 */
	public static final String WC_INDEX = "WC_INDEX";
	/**
	 * An array item whose value under this key is "Y" is the one selected_index reports.
	 */
	public static final String WC_SELECTED = "WC_SELECTED";

	/**
	 * Splits the path at every ">", e.g. "a>b>0" becomes ["a","b","0"], and walks from the first
	 * segment.
	 */
	public static Object getJsonWithPath(Object json, String path)
	{
		return getJsonFromString(json, path.split(">"), 0);
	}

	/**
	 * Consumes one segment per call and returns the current value once segments run out; a null
	 * value, a value that is neither an object nor an array, or a non-digit segment on an array
	 * gives null.
	 */
	public static Object getJsonFromString(Object json, String[] path, int index)
	{
		if (json == null) return null;
		if (path.length <= index) return json;

		if (json instanceof NativeObject)
		{
			NativeObject jo = (NativeObject)json;
			return getJsonFromString(jo.get(path[index]), path, index+1);
		}

		if (json instanceof NativeArray)
		{
			// Only digit segments index an array, e.g. "items>x" on an array ends in null.
			if (path[index].matches("^[0-9]*$"))
			{
				NativeArray jarry = (NativeArray)json;
				int idx = Integer.parseInt(path[index]);
				return getJsonFromString(jarry.get(idx), path, index+1);
			}
		}

		return null;
	}

	/**
	 * Splits a condition at top-level "&&" and "||", each later part keeping its leading operator,
	 * e.g. "a==1 && (b==2 || c==3)" gives ["a==1", "&& (b==2 || c==3)"].
	 */
	public static String[] devideSyntax(String expression)
	{
		// Scratch slots for up to ten parts, copied into an exactly sized array at the end.
		String[] result = new String[10];

		if (expression != null) expression = expression.trim();

		int ifdepth = 0;

		// Strip enclosing parentheses, at most 10 levels, only where the first "(" closes at the end.
		while (expression.startsWith("(") && closingParenthesis(expression) == expression.length() - 1)
		{
			if (ifdepth >= 10) break;

			expression = expression.substring(1, expression.lastIndexOf(")"));
			expression = expression.trim();

			ifdepth++;
		}

		int resultIndex = 0;
		char characters[] = expression.toCharArray();

		int position = 0;
		char current;
		// navi is the parenthesis depth, so operators inside a group stay part of that group.
		int navi = 0;
		char previous = 0;

		for (int i = 0; i < characters.length; i++)
		{
			current = characters[i];

			if (current == '(') navi++;
			else if (current == ')') navi--;
			else if (navi == 0 && current == '|' && previous != '|')
			{
				String match = expression.substring(position, i).trim();

				// Empty text before an operator is not stored, e.g. when the condition starts with
				// "&&".
				if (! WildCardUtil.isEmpty(match)) result[resultIndex++] = match;

				position = i;
			}
			else if (navi == 0 && current == '&' && previous != '&')
			{
				String match = expression.substring(position, i).trim();

				if (! WildCardUtil.isEmpty(match)) result[resultIndex++] = match;

				position = i;
			}

			previous = characters[i];
		}

		// The last part is always stored, even when empty.
		String match = expression.substring(position, characters.length).trim();
		result[resultIndex++] = match;

		String[] result2 = new String[resultIndex];

		for (int i = 0; i < resultIndex; i++)
		result2[i] = result[i];

		return result2;
	}

	public static boolean ifexpression(String s, NativeObject data)
	{
		return ifexpressionRecur(s, data, false);
	}

	public static boolean ifexpression(String s, NativeObject data, boolean exceptionVal)
	{
		return ifexpressionRecur(s, data, exceptionVal);
	}

	/**
	 * Evaluates parts left to right without precedence. An "&&" part returns false at once when
	 * the result so far is false, and an "||" part returns true at once when it is true, ending
	 * the whole evaluation; e.g. with a false, "a && b || c" is false whatever c is.
	 */
	protected static boolean ifexpressionRecur(String s, NativeObject data, boolean exceptionVal)
	{
			String[] parts = devideSyntax(s);
			boolean result = true;

			if (parts != null)
			{
				if (parts.length == 1)
				{
					// A single part has already lost its enclosing parentheses in devideSyntax, so
					// it is evaluated as one unit.
					result = ifexpressionUnit(parts[0], data, exceptionVal);
				}
				else
				{
					for (int i = 0; parts != null && i < parts.length; i++)
					{
						if (i > 0)
						{
							String str = parts[i];

							if (str.startsWith("&&"))
							{
								if (! result) return result;

								if (result && ifexpressionUnit(str.replace("&&", "").trim(), data, exceptionVal))
							result = true;
								else result = false;
							}
							else if (str.startsWith("||"))
							{
								if (result) return result;

								if (! result && ifexpressionUnit(str.replace("||", "").trim(), data, exceptionVal))
							result = true;
								else result = false;
							}
				}
			else result = ifexpressionUnit(parts[i], data, exceptionVal);
		}
	}
		}

		return result;
	}

	/**
	 * exceptionVal only decides the result when WildCardUtil.isEmpty reports s empty; every other
	 * path overwrites it.
	 */
	public static boolean ifexpressionUnit(String s, NativeObject data, boolean exceptionVal)
	{
		boolean directionTrue = true;

		if (! WildCardUtil.isEmpty(s))
		{
				// 부정 연산 처리를 여기서 수행한다.

			if (s.startsWith("!"))
			{
				s = s.replace("!", "");
				directionTrue = false;
			}

			// A part in enclosing parentheses is a condition of its own, e.g. "(b==2)" of
			// "(a==1) && (b==2)".
			if (s.startsWith("(") && closingParenthesis(s) == s.length() - 1)
			{
				// Recursing lets devideSyntax strip the parentheses and split the inner condition.
				boolean group = ifexpressionRecur(s, data, exceptionVal);
				return directionTrue ? group : ! group;
			}

			int judgment = s.indexOf("!=");

			// Both sides go through interpret; a missing left value counts as not equal, so
			// "missing != 'x'" is true.
			if (judgment >= 0)
			{
				String left = s.substring(0, judgment);
				judgment = judgment + 2;
				String right = s.substring(judgment, s.length());
				left = interpret(left, data);
				right = interpret(right, data);
				exceptionVal = (left == null? true: (left.equals(right) ? false : true));
			}
			else
			{
				// Every remaining form is false unless its condition holds.
				exceptionVal = false;

				int judgment2 = s.indexOf("==");

				// Values compare as strings, but interpret prints whole numbers without ".0", so a
				// stored 1.0 equals '1'.
				if (judgment2 >= 0)
				{
					String left = s.substring(0, judgment2);
					judgment2 = judgment2 + 2;
					String right = s.substring(judgment2, s.length());
					left = interpret(left, data);
					right = interpret(right, data);
					exceptionVal = (left == null? false: (left.equals(right) == true? true : false));
				}
				else if (s.startsWith("empty"))
				{
					// True when the value is missing, an empty string, or the text "{}" or "[]".
					String arg = getArgument(s);
					String left = interpret(arg, data);
					if (left == null || left.equals("") || left.equals("{}") || left.equals("[]")) exceptionVal = true;
				}
				else if (s.startsWith("number"))
				{
					String arg = getArgument(s);
					String left = interpret(arg, data);
					// True for a missing value or unsigned digits only, e.g. "12" passes but "-3"
					// and "1.5" do not.
					if (left == null || left.matches("[0-9]+")) exceptionVal = true;
				}
				else if (s.startsWith("EQ"))
				{
					// EQ(path,literal): the path value has commas removed and is parsed as a
					// float, with missing or empty values counting as 0, e.g. "1,234" becomes
					// 1234; the second argument is parsed as a number without interpret.
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f == Float.parseFloat(args[1])) exceptionVal = true;
				}
				else if (s.startsWith("NE"))
				{
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f != Float.parseFloat(args[1])) exceptionVal = true;
				}
				else if (s.startsWith("LT"))
				{
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f < Float.parseFloat(args[1])) exceptionVal = true;
				}
				else if (s.startsWith("GT"))
				{
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f > Float.parseFloat(args[1])) exceptionVal = true;
				}
				else if (s.startsWith("LE"))
				{
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f <= Float.parseFloat(args[1])) exceptionVal = true;
				}
				else if (s.startsWith("GE"))
				{
					String arg = getArgument(s);
					String[] args = arg.split(",");
					String left = interpret(args[0], data);
					float f = 0f;

					if (left != null && ! left.equals("")) f = Float.parseFloat(left.replaceAll(",", ""));
					
					if (f >= Float.parseFloat(args[1])) exceptionVal = true;
	}
			}
		}

		// Negation is applied after the test, so "!empty(a)" is true when a has a value.
		if (! directionTrue) exceptionVal = (! exceptionVal);

		return exceptionVal;
	}

	/**
	 * Takes the text between the first "(" and the last ")", so "empty(len(a))" gives "len(a)".
	 */
	public static String getArgument(String s)
	{
		return s.substring(s.indexOf("(")+1, s.lastIndexOf(")"));
	}

	/**
	 * "true" and "false" pass through; a quoted literal loses every quote; a "/" prefix builds a
	 * concatenation; digit strings pass through; anything else is a function call or a path value,
	 * which is null when missing.
	 */
	public static String interpret(String s, NativeObject data)
	{
		String expression = s.trim();

		if ("true".equals(expression) || "false".equals(expression))
		{
			return expression;
		}
		if (expression.startsWith("'") && expression.endsWith("'"))
		{
			expression = expression.replaceAll("'", "");
		}
		else if (expression.startsWith("/"))
		{
			// A leading "/" builds a string from "+"-joined parts: quoted parts are literal,
			// others are paths or functions, and missing paths or values add nothing.
			expression = expression.replaceFirst("/", "");

			// Splitting at every "+" means a quoted part cannot itself contain "+".
			String[] parts = expression.split("\\+");

			String joined = "";

			for (int i = 0; i < parts.length; i++)
			{
				parts[i] = parts[i].trim();

				if (parts[i].startsWith("'"))
				{
					String pathProvided = parts[i].replaceAll("'", "");

					// A "%" literal is appended only while the text so far is all digits, e.g.
					// "/count+'%'" gives "15%" for 15 but drops it after letters.
					if (pathProvided.equals("%"))
					{
						if (joined.matches("^[0-9]*$"))
						{
							joined = joined + pathProvided;
						}
					}
					else joined = joined + pathProvided;
				}
				else
				{
					if (parts[i].contains("("))
					{
						String fv = getfunctionValue(parts[i], data);
						if (fv != null) joined = joined + fv;
					}
					else
					{
						Object value = getJsonWithPath(data, parts[i]);

						if (value instanceof String)
						{
							joined = joined + value;
						}
						else if (value instanceof Double && (Double) value - (int) ((Double) value).doubleValue() == 0)
						{
							joined = joined + (int) ((Double) value).doubleValue();
						}
						else if (value != null)
						{
							joined = joined + value;
						}
					}
				}
			}

			expression = joined;
		}
		else if (expression.matches("[0-9]+"))
		{
			return expression;
		}
		else
		{
			String str = null;

			if (expression.contains("("))
			{
				str = getfunctionValue(expression, data);
			}
			else
			{
				Object value = getJsonWithPath(data, expression);

				if (value instanceof String)
				{
					str = (String)value;
				}
				else if (value instanceof Double)
				{
					Double v = (Double)value;

					// Whole numbers print without a fraction, e.g. 42.0 gives "42".
					if (v - (int)v.doubleValue() == 0)
					{
						str = String.valueOf((int)v.doubleValue());
					}
					else
					{
						str = String.valueOf(value);
					}
				}
				else if (value != null)
				{
					str = String.valueOf(value);
				}
			}

			return str;
		}

		return expression;
	}

	/**
	 * The name is the text before the first "(" and the argument the text after it with every ")"
	 * removed; unknown names give null, as does comma when its value is missing.
	 */
	public static String getfunctionValue(String expression, NativeObject data)
	{
		String[] split = expression.split("\\(");
		String functionName = split[0];
		String pathProvided = split[1];
		pathProvided = pathProvided.replaceAll("\\)", "");

		String value = "";

		if (functionName.equals("comma"))
		{
			value = interpret(pathProvided, data);

			if (value != null)
			{
				// Groups digits, e.g. "1234567" becomes "1,234,567".
				value = commaInEvery3Digit(value);
				return value;
			}
		}
		else if (functionName.equals("len"))
		{
			// Array length as text, or "0" when the path is missing.
			NativeArray array = (NativeArray)getJsonWithPath(data, pathProvided);

			if (array == null) value = "0";
			else value = String.valueOf(array.getLength());

			return value;
		}
		else if (functionName.equals("replace"))
		{
			// replace(path,search,replacement): search and replacement go through interpret, so
			// quoted literals or paths work, and the search acts as a regular expression; a
			// missing source gives "".
			String[] rep = pathProvided.split(",");
			String source = (String)getJsonWithPath(data, rep[0]);

			String search_what = interpret(rep[1], data);
			String replace_to = interpret(rep[2], data);

			if (source != null) value = source.replaceAll(search_what, replace_to);

			return value;
		}
		else if (functionName.equals("selected_index"))
		{
			// 1-based position of the first item marked "Y" under WC_SELECTED; with none marked or
			// no array the result is "1", e.g. a mark on index 2 gives "3".
			NativeArray cjo = (NativeArray)getJsonWithPath(data, pathProvided);
			int idx = 0;

			for (int i = 0; cjo != null && i < cjo.getLength(); i++)
			{
				if (!(cjo.get(i) instanceof NativeObject)) continue;
				NativeObject jo = (NativeObject)cjo.get(i);

				if ("Y".equals(JevilUtil.getString(jo, WC_SELECTED)))
				{
					idx = i;
					break;
				}
			}

			value = String.valueOf(idx+1);

			return value;
		}
		else if (functionName.equals("this_index"))
		{
			return JevilUtil.getString(data, WC_INDEX);
		}
		else if (functionName.equals("enc"))
		{
			// enc(path,'charset') URL-encodes the path value, using utf-8 when no charset is
			// given; a missing value or an encoding failure gives "".
			String[] pathProvide = pathProvided.split(",");
			String path = pathProvide[0];
			String encoding = "utf-8";
			encoding = (pathProvide.length > 1? pathProvide[1].replaceAll("'", "") : encoding);

			String source = (String)getJsonWithPath(data, path);

			if (source != null)
			{
				try
				{
					value = URLEncoder.encode(source, encoding);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return value;
		}

		return null;
	}

	/**
	 * Returns the index of the ")" that closes the first "(", or -1; e.g. "(a)&&(b)" gives 2,
	 * which tells callers the outer parentheses do not wrap everything.
	 */
	private static int closingParenthesis(String expression)
	{
		int depth = 0;

		for (int i = 0; i < expression.length(); i++)
		{
			if (expression.charAt(i) == '(') depth++;
			else if (expression.charAt(i) == ')' && --depth == 0) return i;
		}

		return -1;
	}

	public static String commaInEvery3Digit(String str)
	{
		if (str == null) return null;

		// Text that already contains a comma is returned unchanged.
		if (str.contains(","))
		{
			return str;
		}

		boolean neg = false;

		if (str.startsWith("-"))
		{
			str = str.replace("-", "");
			neg = true;
		}

		// The fraction, dot included, is set aside so only integer digits are grouped.
		String fraction = str.contains(".") ? str.substring(str.indexOf(".")) : "";
		str = str.substring(0, str.length() - fraction.length());
		String out = "";
		int count = 1;

		for (int i = str.length()-1; i >= 0; i--)
		{
			char ch = str.charAt(i);
			out = ch + out;
			// Groups the integer digits in threes from the right, e.g. "-1234567.89" gives "-1,234,567.89".
			if (count%3 == 0 && i != 0) out = "," + out;
			count++;
		}

		out = out + fraction;

		if (neg) out = "-" + out;

		return out;
	}
}
