// Stand-in for the host: a piece of laid-out text (its plain characters).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }

    static FormattedCharSequence composite(java.util.List<FormattedCharSequence> parts) {
        return () -> String.join("", parts.stream().map(FormattedCharSequence::text).toList());
    }
}
