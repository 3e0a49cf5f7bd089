/*
 * Drives one BibQueueModel through add, duplicate add, move in both directions, remove, pop and
 * clear. It checks the rows after each step and the exact sequence of list events fired.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class BibQueueModelTest {

    private static List<String> rows(BibQueueModel m) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            out.add(m.getElementAt(i));
        }
        return out;
    }

    @Test
    public void queueRules() {
        BibQueueModel m = new BibQueueModel();
        // Only event types are recorded, so the last assertion proves which calls fired events and
        // which stayed silent.
        List<Integer> events = new ArrayList<>();
        m.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { events.add(e.getType()); }
            @Override public void intervalRemoved(ListDataEvent e) { events.add(e.getType()); }
            @Override public void contentsChanged(ListDataEvent e) { events.add(e.getType()); }
        });
        // Popping an empty queue returns null and fires nothing.
        assertNull(m.popNext());
        assertTrue(m.addBib("101"));
        assertTrue(m.addBib("102"));
        assertTrue(m.addBib("103"));
        assertFalse(m.addBib("102"));
        assertEquals(List.of("101", "102", "103"), rows(m));
        // The dragged bib ends up at the target row, downwards and upwards.
        m.move(0, 2);
        assertEquals(List.of("102", "103", "101"), rows(m));
        m.move(2, 0);
        assertEquals(List.of("101", "102", "103"), rows(m));
        // Removing row 1 drops 102, so the pop takes 101 and leaves only 103.
        m.remove(1);
        assertEquals("101", m.popNext());
        assertEquals(List.of("103"), rows(m));
        m.clear();
        assertTrue(m.isEmpty());
        // The rejected duplicate and the empty pop add no events. Each move adds one change, and
        // remove, pop and clear add one removal each.
        assertEquals(List.of(ListDataEvent.INTERVAL_ADDED, ListDataEvent.INTERVAL_ADDED,
                ListDataEvent.INTERVAL_ADDED, ListDataEvent.CONTENTS_CHANGED, ListDataEvent.CONTENTS_CHANGED,
                ListDataEvent.INTERVAL_REMOVED, ListDataEvent.INTERVAL_REMOVED, ListDataEvent.INTERVAL_REMOVED),
                events);
    }
}
