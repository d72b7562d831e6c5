// Stand-in of the host (Minecraft 1.21.1): a translation key with arguments, formatted from Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    /** "%s", "%2$s", "%%"; any other conversion (or a lone % at the end) is a format error. */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() {
        return key;
    }

    /** The arguments as passed in (Components, Strings, numbers...). */
    public Object[] getArgs() {
        return args;
    }

    /**
     * The translation (or the fallback, or the key when neither exists) with its placeholders filled:
     * Component arguments give their getString(), others String.valueOf. A malformed pattern or a
     * missing argument leaves the whole translation unformatted, as the game does.
     */
    @Override
    public String getString() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return format(format);
        } catch (IllegalArgumentException e) {
            return format;
        }
    }

    private String format(String format) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            out.append(format, end, matcher.start());
            end = matcher.end();
            String conversion = matcher.group(2);
            String whole = format.substring(matcher.start(), matcher.end());
            if ("%".equals(conversion) && "%%".equals(whole)) {
                out.append('%');
            } else if ("s".equals(conversion)) {
                String index = matcher.group(1);
                int argIndex = index != null ? Integer.parseInt(index) - 1 : next++;
                out.append(argument(argIndex));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
            }
        }
        if (end < format.length()) {
            out.append(format, end, format.length());
        }
        return out.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Argument " + index + " out of range for " + key);
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
