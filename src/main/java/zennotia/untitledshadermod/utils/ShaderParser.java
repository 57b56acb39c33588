/*
 * Splits shader source into whole function definitions and the remaining non-blank lines.
 * `findFunctions` locates each function header by regex and then counts braces forward to find the
 * body's matching close. The text between functions, plus whatever follows the last one, is
 * gathered and split into lines as globals. Both public lists accumulate across calls rather than
 * being cleared.
 */
package zennotia.untitledshadermod.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Splits shader source into function definitions and global lines.
 *
 * WARNING: Does not handle comments properly.
 */
public final class ShaderParser {
    public List<String> functions = new ArrayList<>();
    public List<String> globals = new ArrayList<>();

    public static String extractFunctionBody(@NotNull String function) {
        // Takes the text between the first "{" and the last "}"; for example, "void f(){ x; }"
        // yields " x; ".
        return function.substring(function.indexOf("{") + 1, function.lastIndexOf("}"));
    }

    public void findFunctions(@NotNull String source) {
        // The (?!else) lookahead keeps "else if (...) {" from matching as a header, which needs a
        // word, a name, parentheses and then "{".
        Pattern functionPattern = Pattern.compile("\\b(?!else)(\\S+)\\b\\s+\\b\\S+\\b\\s*\\(.*\\)\\s*[{]");
        Matcher matcher = functionPattern.matcher(source);

        StringBuilder noFuncBuilder = new StringBuilder();
        int lastClosing = 0;

        while (matcher.find()) {
            // This is the index of the header's "{", so the scan below starts there and begins at
            // depth 1.
            int end = matcher.end() - 1;
            int braces = 0;

            int globalStart = Math.min(source.length(), lastClosing + 1);
            // These bounds run from just past the previous closing brace to one character before
            // the header; with a previous close at 40 and a header at 50, characters 41 to 48 are
            // appended.
            int globalEnd = Math.max(0, matcher.start() - 1);

            if (globalEnd > globalStart) {
                noFuncBuilder.append(source, lastClosing == 0 ? 0 : globalStart, globalEnd);
            }
            // If no "}" is ever found, `lastClosing` stays at the "{" and the stored body below is
            // empty.
            lastClosing = end;
            // Walk forward to the brace closing this function's body
            for (int i = end; i < source.length(); i++) {
                char c = source.charAt(i);
                if (c == '{') {
                    braces++;
                } else if (c == '}') {
                    braces--;
                    lastClosing = i;
                }
                if (braces == 0) {
                    break;
                }
            }
            functions.add(matcher.group() + source.substring(end + 1, lastClosing + 1));
        }
        // The text after the last function's closing brace (or all of it, with no function) holds globals too.
        noFuncBuilder.append(source, lastClosing == 0 ? 0 : lastClosing + 1, source.length());
        // Lines are split on "\n", and blank ones are dropped.
        for (String string : noFuncBuilder.toString().split("\n")) {
            if (!StringUtils.isBlank(string)) {
                globals.add(string);
            }
        }
    }
}
