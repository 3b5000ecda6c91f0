/*
 * Holds one shared integer constant whose value is zero.
 */
package unnamed;

public class Constants {
	public static final int ZERO = 0;
}
