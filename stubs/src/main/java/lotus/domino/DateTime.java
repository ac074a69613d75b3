/* Stand-in for part of IBM Notes (lotus.domino): see README.md. */
package lotus.domino;

import java.util.Date;

public class DateTime {

	private final Date date;

	DateTime(Date date) {
		this.date = date;
	}

	public Date toJavaDate() {
		return date;
	}

	/** Seconds from the given time to this one. */
	public int timeDifference(DateTime other) {
		return (int) ((date.getTime() - other.date.getTime()) / 1000);
	}
}
