/*
 * A separate frame of three large centred labels stacked in a grid, filled by SetRunnerInfo with a
 * runner's name, bib and amount. Closing it only hides it, so the labels keep their text for the
 * next showing.
 */
package pelririx;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the latest runner's name, bib and amount in large type.
 */
public class ResultsViewWindow extends JFrame {

    private final JLabel name = new JLabel(" ", SwingConstants.CENTER);
    private final JLabel bib = new JLabel(" ", SwingConstants.CENTER);
    private final JLabel amount = new JLabel(" ", SwingConstants.CENTER);

    public ResultsViewWindow() {
        super("Results View");
        JPanel content = new JPanel(new GridLayout(3, 1, 0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        for (JLabel l : new JLabel[]{name, bib, amount}) {
            l.setFont(new Font("Dialog", Font.BOLD, 48));
            content.add(l);
        }
        setContentPane(content);
        // Closing only hides it; Show Results View brings it back.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(600, 360);
    }

    /** The runner who just passed. */
    public void SetRunnerInfo(String runnerName, String runnerBib, String runnerAmount) {
        // Swing labels are meant to be set on the event thread. A null runnerBib shows as Bib null
        // through string concatenation.
        name.setText(runnerName);
        bib.setText("Bib " + runnerBib);
        amount.setText(runnerAmount);
    }
}
