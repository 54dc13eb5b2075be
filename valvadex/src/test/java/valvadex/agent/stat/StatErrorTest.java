/*
 * addError must return the same nonzero id for the same exception and message whatever the
 * service, and a different id for another message. It keeps one ErrorRec per service with its own
 * count, and sends one snapshot per period until clear starts the next period.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Enumeration;

import org.junit.Test;

import valvadex.lang.pack.ErrorRec;
import valvadex.lang.step.Step;

public class StatErrorTest {
	/**
	 * Scans the table for the record of one service, and returns null when none matches.
	 */
	private static ErrorRec rec(StatError stat, int service) {
		Enumeration<ErrorRec> en = stat.table.values();
		while (en.hasMoreElements()) {
			ErrorRec r = en.nextElement();
			if (r.service == service)
				return r;
		}
		return null;
	}

	@Test
	public void sameErrorSameIdCountedWithOneSnapPerPeriod() {
		StatError stat = new StatError();
		Exception e = new IllegalStateException("boom");
		long id = stat.addError(e, "boom", 11, (Step[]) null, (byte) 1, 0);
		assertNotEquals(0, id);
		assertEquals(id, stat.addError(e, "boom", 11, (Step[]) null, (byte) 1, 0));
		assertEquals(id, stat.addError(e, "boom", 12, (Step[]) null, (byte) 1, 0));
		assertNotEquals(id, stat.addError(e, "other", 11, (Step[]) null, (byte) 1, 0));

		ErrorRec a = rec(stat, 11), b = rec(stat, 12);
		assertEquals(2, a.count);
		assertEquals(1, b.count);
		// the second service found the snapshot of the first: only one was sent
		assertNotEquals(0, a.snap_seq);
		assertEquals(a.snap_seq, b.snap_seq);

		// a new period sends a new snapshot
		stat.clear();
		stat.addError(e, "boom", 11, (Step[]) null, (byte) 1, 0);
		assertNotEquals(a.snap_seq, rec(stat, 11).snap_seq);
	}
}
