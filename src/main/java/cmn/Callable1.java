/*
 * Callback with one method that receives a single value of type T and returns nothing.
 */
package cmn;

public interface Callable1<T> {
	public void call(T value);
}
