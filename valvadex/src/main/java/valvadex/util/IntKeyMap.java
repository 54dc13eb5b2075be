package valvadex.util;

public class IntKeyMap<V> extends LinkedTable<Integer, V, LinkedTable.Node<Integer, V>> {
	public IntKeyMap() {
		super(16, 0.75f);
	}

	@Override
	public IntEnumer keys() {
		return new IntEnumer(super.keys());
	}
}
