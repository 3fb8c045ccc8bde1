/**
 * A short value with an int counter; GameState.reset() zeroes both.
 */
public class Cell
{
	short value;
	int counter;
}
