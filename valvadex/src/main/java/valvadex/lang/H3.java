/*
 * A callback taking three arguments and returning nothing.
 */
package valvadex.lang;

public interface H3<K, V, T> {
	void process(K k, V v, T t);
}
