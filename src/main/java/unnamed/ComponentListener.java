/*
 * Callbacks through which a CursorImpl reports clicks, entry and exit to a component.
 */
package unnamed;

public interface ComponentListener
{

  public abstract boolean handleClick(CursorImpl cursor, int paramInt1, int paramInt2, int paramInt3);

  public abstract void onEnter(CursorImpl cursor);

  public abstract void onExit(CursorImpl cursor);
}
