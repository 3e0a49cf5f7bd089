/*
 * Shows a queue of bib strings in a JList backed by a BibQueueModel and lets the mouse reorder or
 * delete rows. A press in a row's right-hand DELETE_WIDTH pixels removes that row; a press
 * elsewhere starts a drag, and each drag event moves the row to the row under the pointer. The row
 * being dragged is tracked in dragIndex, which the Renderer reads to highlight it. On release the
 * drag ends and afterMouse runs. A list data listener keeps the count label in step with every
 * model change, and addBib and popNext scroll the list to the row they affect.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Queue of racers waiting, as a visual list — one row per bib in a
 * bigger font; rows can be dragged to change the order and each has a delete button.
 * The top row is the next racer.
 */
public class BibQueuePanel extends JPanel {

    private final BibQueueModel model = new BibQueueModel();
    private final JList<String> list = new JList<>(model);
    private final JLabel countLabel = new JLabel();
    /**
     * The Clear Queue button also runs this.
     */
    private final Runnable afterMouse;       // run after the user changes the queue

    /**
     * Index of the row being dragged, or -1 when none. The Renderer paints this row in DRAG_BG, so
     * every reset to -1 is followed by a repaint.
     */
    private int dragIndex = -1;

    private static final Color DRAG_BG = new Color(0xBB, 0xDE, 0xFB);
    private static final Color NEXT_BG = new Color(0xFF, 0xF5, 0x9D);

    public BibQueuePanel(Runnable afterMouse) {
        super(new BorderLayout(0, 4));
        this.afterMouse = afterMouse;

        JLabel title = new JLabel("Queue (next racer at top):");
        title.setFont(new Font("Dialog", Font.BOLD, 12));
        JPanel head = new JPanel(new BorderLayout());
        head.add(title, BorderLayout.WEST);
        head.add(countLabel, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        list.setCellRenderer(new Renderer());
        list.setToolTipText("Drag a bib up or down to change the order. Click X to delete it.");

        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // indexAt is used instead of plain locationToIndex because JList returns the
                // nearest row even for a point in the empty area below the last row. With indexAt,
                // a click there does nothing.
                int i = indexAt(e.getPoint());
                if (i < 0) return;
                if (onDeleteButton(i, e.getPoint())) {
                    model.remove(i);
                    // Cleared so that a drag which continues after a delete press does not move
                    // some other row.
                    dragIndex = -1;
                } else {
                    dragIndex = i;                 // start dragging this row
                    list.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
                list.repaint();
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (dragIndex < 0) return;
                // Plain locationToIndex is used on purpose here: a point below the last row snaps
                // to the last index. For example, dragging row 1 below the end of a 3-row list
                // moves it to index 2.
                int target = list.locationToIndex(e.getPoint());
                if (target >= 0 && target != dragIndex) {
                    model.move(dragIndex, target);
                    // The index follows the moved row, so the next drag event moves it on from its
                    // new place.
                    dragIndex = target;
                    list.ensureIndexIsVisible(target);
                }
            }
            @Override public void mouseReleased(MouseEvent e) {
                dragIndex = -1;
                list.setCursor(Cursor.getDefaultCursor());
                list.repaint();
                // Runs on every release, including after a delete press or a click that moved
                // nothing.
                afterMouse.run();
            }
            @Override public void mouseMoved(MouseEvent e) {
                int i = indexAt(e.getPoint());
                boolean del = i >= 0 && onDeleteButton(i, e.getPoint());
                list.setCursor(Cursor.getPredefinedCursor(del ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);

        add(new JScrollPane(list), BorderLayout.CENTER);

        JButton clear = new JButton("Clear Queue");
        clear.setFocusable(false);
        clear.addActionListener(e -> { model.clear(); afterMouse.run(); });
        add(clear, BorderLayout.SOUTH);

        model.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e)   { updateCount(); }
            @Override public void intervalRemoved(ListDataEvent e) { updateCount(); }
            @Override public void contentsChanged(ListDataEvent e) { updateCount(); }
        });
        updateCount();
    }

    public BibQueueModel getModel() { return model; }

    public boolean addBib(String bib) {
        boolean added = model.addBib(bib);
        // Scrolls to the last row, so a newly added bib stays in view.
        if (added) list.ensureIndexIsVisible(model.size() - 1);
        return added;
    }

    /** Pull the next bib off the top. */
    public String popNext() {
        String b = model.popNext();
        // Scrolls back to the new top row, but only when rows remain after the pop.
        if (!model.isEmpty()) list.ensureIndexIsVisible(0);
        return b;
    }

    private void updateCount() { countLabel.setText(model.size() + " waiting"); }

    private static final int DELETE_WIDTH = 40;

    /** Index of the row under the point, or -1 if not over a row. */
    private int indexAt(Point p) {
        int i = list.locationToIndex(p);
        if (i < 0) return -1;
        Rectangle b = list.getCellBounds(i, i);
        return b != null && b.contains(p) ? i : -1;
    }

    /** True if the point (over row i) is on that row's delete button. */
    private boolean onDeleteButton(int i, Point p) {
        Rectangle b = list.getCellBounds(i, i);
        // The delete zone is the rightmost DELETE_WIDTH pixels of the cell. For a cell at x=0 with
        // width 300, that is any x of 260 or more, which matches the width of the renderer's X
        // label.
        return b != null && p.x >= b.x + b.width - DELETE_WIDTH;
    }

    /** Renders a queue row: position, large bib, and a delete button at the right. */
    private class Renderer extends JPanel implements ListCellRenderer<String> {
        private final JLabel pos = new JLabel();
        private final JLabel bib = new JLabel();
        private final JLabel del = new JLabel("X", SwingConstants.CENTER);
        /**
         * A single Renderer instance paints every row, so each call must set every property that
         * differs between rows.
         */
        Renderer() {
            super(new BorderLayout(8, 0));
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xDC, 0xDC, 0xDC)),
                BorderFactory.createEmptyBorder(2, 6, 2, 0)));
            pos.setFont(new Font("Dialog", Font.PLAIN, 12));
            pos.setPreferredSize(new Dimension(44, 10));
            bib.setFont(new Font("Dialog", Font.BOLD, 28));
            del.setFont(new Font("Dialog", Font.BOLD, 18));
            del.setForeground(new Color(0xC6, 0x28, 0x28));
            del.setPreferredSize(new Dimension(DELETE_WIDTH, 10));
            del.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(0xDC, 0xDC, 0xDC)));
            add(pos, BorderLayout.WEST);
            add(bib, BorderLayout.CENTER);
            add(del, BorderLayout.EAST);
        }
        @Override public java.awt.Component getListCellRendererComponent(
                JList<? extends String> l, String v, int i, boolean sel, boolean focus) {
            // Shows a 1-based position: index 0 shows "NEXT", and index 2 shows "3.".
            pos.setText(i == 0 ? "NEXT" : (i + 1) + ".");
            // The font is reset on every call because the shared label would otherwise keep the
            // bold style from an earlier NEXT row.
            pos.setFont(new Font("Dialog", i == 0 ? Font.BOLD : Font.PLAIN, 12));
            bib.setText(v);
            // The drag highlight takes precedence over the NEXT highlight, and any other row uses
            // the list's own background.
            setBackground(i == dragIndex ? DRAG_BG : (i == 0 ? NEXT_BG : l.getBackground()));
            // A JPanel paints its background only when opaque, so without this the colours above
            // would not appear.
            setOpaque(true);
            return this;
        }
    }
}
