// Stand-in for the game's class (Minecraft 1.21.1): a one-line text field; typing appends at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    /** Cuts to the maximum length and tells the responder, as the game does. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }

    /**
     * This is ignored here, while in the game it turns the drawn border and its inset on or off.
     */
    public void setBordered(boolean bordered) {}

    // Control characters and the § sign are refused, like in chat.
    @Override public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ' || c == 127 || c == '§') return false;
        if (value.length() < maxLength) setValue(value + c);
        return true;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace (259) is handled, and it drops the last character; the game also handles
        // Delete, the arrows and the editing shortcuts at its cursor.
        if (!visible || !isFocused() || keyCode != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    /**
     * The stub has no cursor, so a click does nothing; in the game it moves the cursor.
     */
    @Override public void onClick(double mouseX, double mouseY) {}

    @Override public String describe() {
        String shown = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : "\"" + value + "\"";
        return "editbox \"" + getMessage().getString() + "\" = " + shown
                + (suggestion != null && !suggestion.isEmpty() ? " suggestion \"" + suggestion + "\"" : "");
    }
}
