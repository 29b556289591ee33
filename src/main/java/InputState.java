/**
 * The keys the player holds this tick, filled by component 0: bit 0 (1) Left, bit 1 (2) Right.
 */
public class InputState {
	public int bits;
}
