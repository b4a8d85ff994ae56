// Stand-in for the host: a one-line text field; keeps its text and tells the responder of changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    /**
     * Always appends at the end because there is no cursor or selection, whereas the game's field
     * inserts at the cursor and replaces any selected text.
     */
    public void insertText(String text) {
        String next = value + text;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        if (filter.test(next)) {
            value = next;
            changed();
        }
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && editable;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width
                && mouseY < getY() + height;
        setFocused(inside);
        return inside;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Backspace and Delete both drop the last character, and the arrow, Home and End keys are
        // accepted but move nothing; the game edits at the cursor and also handles copy, paste and
        // select-all.
        if ((keyCode == 259 || keyCode == 261) && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            changed();
            return true;
        }
        return keyCode == 259 || keyCode == 261 || keyCode == 262 || keyCode == 263 || keyCode == 268
                || keyCode == 269;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '§') {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only non-empty text is drawn, and the border, cursor and hint that the game's field
        // draws are skipped.
        if (!value.isEmpty()) {
            graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
