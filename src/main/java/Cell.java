/**
 * A bag or equipment entry: an item id (-1 when empty) and a count; GameState.reset() zeroes both.
 */
public class Cell
{
	short count;
	int itemId;
}
