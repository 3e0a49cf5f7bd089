package pelririx;

/**
 * Identifies a timing button as "key K from device D". The wire format is a
 * single string {@code "dev:<device>|<vkCode>"}. This class builds and parses
 * those keys and turns raw Windows key codes and device paths into readable text.
 */
public final class DeviceKey {

    /** Raw device path and the Windows virtual-key code. */
    public final String device;
    public final int vk;

    /**
     * equals and hashCode use only this string, so keys with the same cleaned device and vk are
     * equal.
     */
    private final String id;            // "dev:<device>|<vk>" — also the wire/storage form

    public DeviceKey(String device, int vk) {
        // Null becomes "". '|' and ';' are replaced, so the device part never contains either
        // character.
        this.device = device == null ? "" : device.trim().replace(';', ',').replace('|', '/');
        this.vk = vk;
        this.id = "dev:" + this.device + '|' + vk;
    }

    /** Per-device identity: the first two '#' parts of the path, without any &COL suffix, upper-cased. */
    public static String deviceId(String path) {
        if (path == null) return "";
        String s = path;
        // Drops a 4-character "\\?\" or "\??\" prefix. For example,
        // "\\?\HID#VID_1234&PID_5678&Col02#7&ab&0#{x}" becomes "HID#VID_1234&PID_5678".
        if (s.startsWith("\\\\?\\") || s.startsWith("\\??\\")) s = s.substring(4);
        String[] parts = s.split("#");
        // A path with no '#' is kept whole.
        String id = parts.length >= 2 ? parts[0] + "#" + parts[1] : s;
        return id.replaceAll("(?i)&col[0-9a-f]+", "").toUpperCase();
    }

    /** Storage/wire string for this key. */
    public String id() { return id; }

    /** Parse a {@code "dev:<device>|<vk>"} string, or null if it isn't one. */
    public static DeviceKey parse(String s) {
        if (s == null || !s.startsWith("dev:")) return null;
        int bar = s.lastIndexOf('|');
        // Rejects an empty device part: in "dev:|5" the bar sits at index 4.
        if (bar < 5) return null;
        try {
            // Goes through the constructor, so parse(k.id()) equals k whenever k's device part is
            // non-empty.
            return new DeviceKey(s.substring(4, bar), Integer.parseInt(s.substring(bar + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Map a Windows virtual-key code to a {@link java.awt.event.KeyEvent} VK constant
     * that Swing/AWT can recognise. Unrecognised codes yield 0.
     */
    public static int javaKeyCode(int vk) {
        // These ranges are returned unchanged because the Windows codes and the Java codes share
        // these values.
        if (vk >= 'A' && vk <= 'Z') return vk;          // KeyEvent.VK_A..VK_Z == 'A'..'Z'
        if (vk >= '0' && vk <= '9') return vk;          // KeyEvent.VK_0..VK_9 == '0'..'9'
        if (vk >= 0x60 && vk <= 0x69) return vk;        // numpad 0..9
        if (vk >= 0x70 && vk <= 0x7B) return vk;        // F1..F12
        // Java's F13..F24 are 0xF000..0xF00B; its 0x7C..0x87 are other keys (0x7F is Delete).
        if (vk >= 0x7C && vk <= 0x87) return java.awt.event.KeyEvent.VK_F13 + vk - 0x7C;
        switch (vk) {
            case 0x20: return java.awt.event.KeyEvent.VK_SPACE;
            case 0x1B: return java.awt.event.KeyEvent.VK_ESCAPE;
            case 0x09: return java.awt.event.KeyEvent.VK_TAB;
            case 0x0D: return java.awt.event.KeyEvent.VK_ENTER;
            case 0x08: return java.awt.event.KeyEvent.VK_BACK_SPACE;
            case 0x2E: return java.awt.event.KeyEvent.VK_DELETE;
            case 0x2D: return java.awt.event.KeyEvent.VK_INSERT;
            case 0x24: return java.awt.event.KeyEvent.VK_HOME;
            case 0x23: return java.awt.event.KeyEvent.VK_END;
            case 0x21: return java.awt.event.KeyEvent.VK_PAGE_UP;
            case 0x22: return java.awt.event.KeyEvent.VK_PAGE_DOWN;
            case 0x25: return java.awt.event.KeyEvent.VK_LEFT;
            case 0x26: return java.awt.event.KeyEvent.VK_UP;
            case 0x27: return java.awt.event.KeyEvent.VK_RIGHT;
            case 0x28: return java.awt.event.KeyEvent.VK_DOWN;
            case 0x13: return java.awt.event.KeyEvent.VK_PAUSE;
            case 0x6A: return java.awt.event.KeyEvent.VK_MULTIPLY;
            case 0x6B: return java.awt.event.KeyEvent.VK_ADD;
            case 0x6D: return java.awt.event.KeyEvent.VK_SUBTRACT;
            case 0x6E: return java.awt.event.KeyEvent.VK_DECIMAL;
            case 0x6F: return java.awt.event.KeyEvent.VK_DIVIDE;
            case 0xBA: return java.awt.event.KeyEvent.VK_SEMICOLON;
            case 0xBB: return java.awt.event.KeyEvent.VK_EQUALS;
            case 0xBC: return java.awt.event.KeyEvent.VK_COMMA;
            case 0xBD: return java.awt.event.KeyEvent.VK_MINUS;
            case 0xBE: return java.awt.event.KeyEvent.VK_PERIOD;
            case 0xBF: return java.awt.event.KeyEvent.VK_SLASH;
            case 0xC0: return java.awt.event.KeyEvent.VK_BACK_QUOTE;
            case 0xDB: return java.awt.event.KeyEvent.VK_OPEN_BRACKET;
            case 0xDC: return java.awt.event.KeyEvent.VK_BACK_SLASH;
            case 0xDD: return java.awt.event.KeyEvent.VK_CLOSE_BRACKET;
            case 0xDE: return java.awt.event.KeyEvent.VK_QUOTE;
            case 0x90: return java.awt.event.KeyEvent.VK_NUM_LOCK;
            case 0x91: return java.awt.event.KeyEvent.VK_SCROLL_LOCK;
            case 0x14: return java.awt.event.KeyEvent.VK_CAPS_LOCK;
            case 0x2C: return java.awt.event.KeyEvent.VK_PRINTSCREEN;   // Print Screen
            case 0x2F: return java.awt.event.KeyEvent.VK_HELP;          // Help
            default:   return 0;
        }
    }

    private static final java.util.regex.Pattern VIDPID =
            java.util.regex.Pattern.compile("(?i)VID_([0-9A-F]{4}).*?PID_([0-9A-F]{4})");

    /** A readable name for a Windows virtual-key code. */
    public static String keyName(int vk) {
        int awt = javaKeyCode(vk);
        // Any mapped code gets AWT's own name; the switch below covers only codes with no mapping.
        if (awt != 0) return java.awt.event.KeyEvent.getKeyText(awt);
        switch (vk) {                                   // common buttons with no readable VK name
            case 0xAD: return "Volume Mute";
            case 0xAE: return "Volume Down";
            case 0xAF: return "Volume Up";
            case 0xB0: return "Next Track";
            case 0xB1: return "Previous Track";
            case 0xB3: return "Play/Pause";
            // Pads to at least two hex digits: vk 5 gives "Key 0x05".
            default:   return String.format("Key 0x%02X", vk);
        }
    }

    /** A short readable name for a raw device path (vendor plus VID/PID). */
    public static String deviceName(String path) {
        // The lazy match takes the first PID after the VID. "HID#VID_1234&PID_ABCD" with no vendor
        // entry gives "device VID_1234 PID_ABCD".
        java.util.regex.Matcher m = VIDPID.matcher(path);
        if (!m.find()) {
            return path.startsWith("ACPI#") ? "built-in keyboard (" + path + ")" : path;
        }
        // Upper-cased so lowercase hex in a path still matches the switch labels.
        String vid = m.group(1).toUpperCase();
        String vendor;
        switch (vid) {
            case "046D": vendor = "Logitech "; break;
            case "045E": vendor = "Microsoft "; break;
            case "05AC": vendor = "Apple "; break;
            case "413C": vendor = "Dell "; break;
            case "17EF": vendor = "Lenovo "; break;
            case "03F0": vendor = "HP "; break;
            case "1D57": vendor = "Xenta "; break;
            case "2571": vendor = "Kensington "; break;
            case "047D": vendor = "Kensington "; break;
            default:     vendor = ""; break;
        }
        return vendor + "device VID_" + vid + " PID_" + m.group(2).toUpperCase();
    }

    /** Human description: the key plus its device. */
    public String describe() {
        return keyName(vk) + " on " + deviceName(device);
    }

    @Override public boolean equals(Object o) {
        return o instanceof DeviceKey && ((DeviceKey) o).id.equals(id);
    }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return id; }
}
