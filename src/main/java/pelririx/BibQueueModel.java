/*
 * Backs a Swing list of bib strings waiting to be timed: addBib appends at the bottom, popNext
 * takes from the top, and remove, move and clear edit rows by hand. Each change fires the matching
 * ListDataEvent, so an attached JList repaints just the rows touched. A duplicate add changes
 * nothing and fires nothing.
 */
package pelririx;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The bibs waiting for a time, top row first. A bib is queued at most once.
 */
public class BibQueueModel extends AbstractListModel<String> {

    private final List<String> bibs = new ArrayList<>();

    @Override
    public int getSize() {
        return bibs.size();
    }

    @Override
    public String getElementAt(int index) {
        return bibs.get(index);
    }

    public int size() {
        return bibs.size();
    }

    public boolean isEmpty() {
        return bibs.isEmpty();
    }

    /** Appends the bib as the last row; false, and nothing added, when it is already queued. */
    public boolean addBib(String bib) {
        // The duplicate check is a linear scan using String.equals.
        if (bibs.contains(bib)) {
            return false;
        }
        bibs.add(bib);
        fireIntervalAdded(this, bibs.size() - 1, bibs.size() - 1);
        return true;
    }

    /** Removes and returns the top row, or null when the queue is empty. */
    public String popNext() {
        if (bibs.isEmpty()) {
            return null;
        }
        String bib = bibs.remove(0);
        fireIntervalRemoved(this, 0, 0);
        return bib;
    }

    public void remove(int index) {
        bibs.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    /** Moves the bib at {@code from} so that it ends up at {@code to}. */
    public void move(int from, int to) {
        // Removing first shifts later rows up, so to counts in the shortened list: move(0, 2) on
        // [101, 102, 103] takes 101 out and inserts it at 2, giving [102, 103, 101].
        bibs.add(to, bibs.remove(from));
        fireContentsChanged(this, Math.min(from, to), Math.max(from, to));
    }

    public void clear() {
        // last is -1 for an empty queue, and then no event is fired.
        int last = bibs.size() - 1;
        if (last < 0) {
            return;
        }
        bibs.clear();
        fireIntervalRemoved(this, 0, last);
    }
}
