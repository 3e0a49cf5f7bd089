/*
 * Builds a modal About dialog over the given frame: a bold title, the ClientVersion.VERSION line,
 * and a Close button in a row beneath them.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help → About: the program's title and version.
 */
public class PelriRixAboutBox extends JDialog {

    public PelriRixAboutBox(Frame parent) {
        super(parent, "About", true);
        // These names let a lookup by component name, like the tests' find, reach the dialog and
        // its version label.
        setName("aboutBox");
        JLabel title = new JLabel("MadTown Timing Remote Client");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        JLabel version = new JLabel("Version " + ClientVersion.VERSION);
        version.setName("versionLabel");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        // As the default button, Close also answers Enter; either way it disposes the dialog.
        getRootPane().setDefaultButton(close);

        JPanel text = new JPanel(new BorderLayout(0, 6));
        text.add(title, BorderLayout.NORTH);
        text.add(version, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(text, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }
}
