/*
 * Keeps a running count, minimum, maximum and total of long samples under the object's lock, and
 * snapshot copies the four into an immutable Snapshot that prints them with the mean.
 */
package oracle.dbtools.common.util;

/**
 * Collects measurements (timings, sizes) and summarises them.
 */
public class Sampler {

	public synchronized void add(long sample) {
		min = count == 0 ? sample : Math.min(min, sample);
		max = count == 0 ? sample : Math.max(max, sample);
		total += sample;
		count++;
	}

	public synchronized Snapshot snapshot() {
		return new Snapshot(count, min, max, total);
	}

	private long count;
	private long min;
	private long max;
	private long total;

	/**
	 * The summary of the samples at one moment.
	 */
	public static final class Snapshot {

		private Snapshot(long count, long min, long max, long total) {
			this.count = count;
			this.min = min;
			this.max = max;
			this.total = total;
		}

		@Override
		public String toString() {
			// The mean is integer division, so samples 3 and 4 give 7 / 2 = 3; with no samples
			// every figure prints as 0.
			return "count=" + count + ", min=" + min + ", max=" + max + ", mean=" + (count == 0 ? 0 : total / count);
		}

		private final long count;
		private final long min;
		private final long max;
		private final long total;
	}
}
