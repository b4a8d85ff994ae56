// Stand-in for the host: literal text contents.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return text.isEmpty() ? Optional.empty() : consumer.accept(text);
    }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}
