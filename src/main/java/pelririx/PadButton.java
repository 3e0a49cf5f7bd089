/*
 * Value type for one controller button, built from a name and a number and stored as one id string
 * that parse reads back. The constructor trims the name and turns ';' into ',' and '|' into '/'.
 * So a parsed id yields the same id again, and two objects are equal exactly when their stored
 * strings match.
 */
package pelririx;

/**
 * Identifies a timing button as "button B of controller C" (a game controller or foot
 * pedal). The storage form is a single string {@code "pad:<controller>|<button>"}.
 */
public final class PadButton {

    /** The controller's name, and the button's number on it (counted from 1). */
    public final String controller;
    public final int button;

    /** equals and hashCode use only this string, as in DeviceKey. */
    private final String id;            // "pad:<controller>|<button>" — also the storage form

    public PadButton(String controller, int button) {
        // PlungeKeys joins entries with ';' and parse splits on the last '|', so neither may
        // appear in the controller part.
        this.controller = controller == null ? "" : controller.trim().replace(';', ',').replace('|', '/');
        this.button = button;
        this.id = "pad:" + this.controller + '|' + button;
    }

    /** Storage string for this button. */
    public String id() { return id; }

    /** Parse a {@code "pad:<controller>|<button>"} string, or null if it isn't one. */
    public static PadButton parse(String s) {
        if (s == null || !s.startsWith("pad:")) return null;
        // For pad:Pedal|2, bar is 9, giving controller Pedal and button 2. For pad:|2, bar is 4
        // and the string is refused.
        int bar = s.lastIndexOf('|');
        // Rejects an empty controller part, as DeviceKey.parse does.
        if (bar < 5) return null;
        try {
            return new PadButton(s.substring(4, bar), Integer.parseInt(s.substring(bar + 1)));
        } catch (NumberFormatException e) {
            // A button part that isn't an int, such as pad:Pedal|x, makes the whole string
            // unreadable.
            return null;
        }
    }

    /** Human description: the button plus its controller. */
    public String describe() {
        return "Button " + button + " on " + controller;
    }

    @Override public boolean equals(Object o) {
        return o instanceof PadButton && ((PadButton) o).id.equals(id);
    }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return id; }
}
