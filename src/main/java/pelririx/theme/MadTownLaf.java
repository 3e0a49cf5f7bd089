/*
 * Supplies the window icons: a one-element list holding one image loaded from the class path.
 */
package pelririx.theme;

import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The client's look.
 */
public final class MadTownLaf {

    private MadTownLaf() { }

    /** The window icons (blank placeholder art for now). */
    public static List<Image> appIcons() {
        return List.of(new ImageIcon(MadTownLaf.class.getResource("/pelririx/resources/blank.png")).getImage());
    }
}
