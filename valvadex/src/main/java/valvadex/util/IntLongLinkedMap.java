package valvadex.util;

public class IntLongLinkedMap extends LinkedTable<Integer, Long, LinkedTable.Node<Integer, Long>> {
	public IntLongLinkedMap() {
		super(16, 0.75f);
	}

	@Override
	public IntLongLinkedMap setMax(int max) {
		super.setMax(max);
		return this;
	}

	/** Returns the previous value, 0 if none. */
	public synchronized long put(int key, long value) {
		Long old = put(Integer.valueOf(key), Long.valueOf(value));
		return old == null ? 0 : old;
	}
}
