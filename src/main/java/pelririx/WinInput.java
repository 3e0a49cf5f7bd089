/*
 * Declares the JNA interfaces, structures and constants for receiving Windows Raw Input from
 * keyboards on a message-only window, plus two helpers that decode it. readRawKey turns a WM_INPUT
 * lParam into the key, its up or down state and the device handle. deviceName turns that handle
 * into the device path, so separate keyboards can be told apart. Both helpers make a first call
 * for the size and a second into memory of that size. user32 and kernel32 load only when User32 or
 * Kernel32 is first touched.
 */
package pelririx;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA bindings of Windows Raw Input, just what RawKeyboard uses. Loaded only on Windows.
 */
final class WinInput {

    private WinInput() { }

    /** The parent that makes a window message-only. */
    static final Pointer HWND_MESSAGE = new Pointer(-3);

    static final int RID_INPUT = 0x10000003;
    static final int RIDI_DEVICENAME = 0x20000007;
    static final int RIM_TYPEKEYBOARD = 1;
    static final int RI_KEY_BREAK = 1;

    interface User32 extends StdCallLibrary {
        // The Unicode options map CreateWindowEx, GetMessage and DispatchMessage to their W
        // functions and strings to UTF-16.
        User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.UNICODE_OPTIONS);

        Pointer CreateWindowEx(int exStyle, WString className, WString windowName, int style,
                               int x, int y, int width, int height, Pointer parent, Pointer menu,
                               Pointer instance, Pointer param);

        boolean RegisterRawInputDevices(RAWINPUTDEVICE[] devices, int count, int size);

        int GetMessage(MSG msg, Pointer hwnd, int filterMin, int filterMax);

        boolean TranslateMessage(MSG msg);

        Pointer DispatchMessage(MSG msg);

        boolean DestroyWindow(Pointer hwnd);

        boolean PostThreadMessage(int threadId, int msg, Pointer wParam, Pointer lParam);

        int GetRawInputData(Pointer rawInput, int command, Pointer data, IntByReference size,
                            int headerSize);

        int GetRawInputDeviceInfo(Pointer device, int command, Pointer data, IntByReference size);
    }

    interface Kernel32 extends StdCallLibrary {
        /**
         * The current thread id is what PostThreadMessage takes to reach that thread's message
         * queue.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

        int GetCurrentThreadId();
    }

    /** RAWINPUTDEVICE: USHORT usUsagePage, USHORT usUsage, DWORD dwFlags, HWND hwndTarget. */
    @Structure.FieldOrder({"usUsagePage", "usUsage", "dwFlags", "hwndTarget"})
    public static class RAWINPUTDEVICE extends Structure {
        // JNA lays these fields out in the FieldOrder order, which must match the native struct;
        // the shorts carry the USHORT bits unchanged.
        public short usUsagePage;
        public short usUsage;
        public int dwFlags;
        public Pointer hwndTarget;
    }

    /**
     * MSG: HWND hwnd, UINT message, WPARAM wParam, LPARAM lParam, DWORD time, POINT pt,
     * DWORD lPrivate. The POINT's two LONGs stand as ptX and ptY.
     */
    @Structure.FieldOrder({"hwnd", "message", "wParam", "lParam", "time", "ptX", "ptY", "lPrivate"})
    public static class MSG extends Structure {
        // GetMessage fills these fields by position, so their order and types must stay as
        // declared.
        public Pointer hwnd;
        public int message;
        public Pointer wParam;
        public Pointer lParam;
        public int time;
        public int ptX;
        public int ptY;
        public int lPrivate;
    }

    /** One key event from one keyboard. */
    static final class RawKey {
        /**
         * vkey is the virtual-key code, device is the raw device handle that deviceName resolves,
         * and up is true when the key is released.
         */
        final int vkey;
        final Pointer device;
        final boolean up;

        RawKey(int vkey, Pointer device, boolean up) {
            this.vkey = vkey;
            this.device = device;
            this.up = up;
        }
    }

    /**
     * RAWINPUTHEADER is DWORD dwType, DWORD dwSize, HANDLE hDevice, WPARAM wParam: 16 bytes on
     * 32-bit Windows, 24 on 64-bit.
     */
    private static final int HEADER_SIZE = 8 + 2 * Native.POINTER_SIZE;

    /** The keyboard event of a WM_INPUT message, or null for any other device. */
    static RawKey readRawKey(Pointer lParam) {
        User32 u32 = User32.INSTANCE;
        IntByReference size = new IntByReference();
        // With null data, the call only reports the needed size and returns 0. Any other return,
        // or a size of 0, means there is nothing to read.
        if (u32.GetRawInputData(lParam, RID_INPUT, null, size, HEADER_SIZE) != 0 || size.getValue() <= 0) {
            return null;
        }
        Memory data = new Memory(size.getValue());
        // The second call returns the number of bytes copied, and its unsigned error value reads
        // as -1 here, so anything not positive is refused. dwType at offset 0 must say keyboard.
        if (u32.GetRawInputData(lParam, RID_INPUT, data, size, HEADER_SIZE) <= 0
                || data.getInt(0) != RIM_TYPEKEYBOARD) {
            return null;
        }
        // RAWKEYBOARD follows the header: USHORT MakeCode, USHORT Flags, USHORT Reserved,
        // USHORT VKey, UINT Message, ULONG ExtraInformation.
        int flags = data.getShort(HEADER_SIZE + 2) & 0xFFFF;
        // Both USHORTs are masked to stay unsigned. On 64-bit Windows the header is 24 bytes, so
        // Flags sits at offset 26 and VKey at 30.
        int vkey = data.getShort(HEADER_SIZE + 6) & 0xFFFF;
        // hDevice follows the two DWORDs at offset 8; a set RI_KEY_BREAK bit marks the key going
        // up.
        return new RawKey(vkey, data.getPointer(8), (flags & RI_KEY_BREAK) != 0);
    }

    /** The device's path, such as {@code \\?\HID#VID_1234&PID_5678#...}. */
    static String deviceName(Pointer device) {
        User32 u32 = User32.INSTANCE;
        IntByReference chars = new IntByReference();
        // The first call gives the length in characters, the terminating null included.
        if (u32.GetRawInputDeviceInfo(device, RIDI_DEVICENAME, null, chars) != 0 || chars.getValue() <= 0) {
            return "";
        }
        // Two bytes per UTF-16 character: a 60-character count, null included, needs 120 bytes.
        Memory name = new Memory(chars.getValue() * 2L);
        if (u32.GetRawInputDeviceInfo(device, RIDI_DEVICENAME, name, chars) <= 0) {
            return "";
        }
        // getWideString stops at the terminating null, so the null is not part of the result.
        return name.getWideString(0);
    }
}
