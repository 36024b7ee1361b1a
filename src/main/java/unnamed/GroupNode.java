/*
 * A ChatPanel that keeps a list of child panels, optionally sorted by sort order and then sort key
 * using an insertion sort run after additions and when sorting is turned on. removeChild also
 * searches nested GroupNode children.
 */
package unnamed;

import java.util.Vector;

public abstract class GroupNode extends ChatPanel
{
  public boolean sortEnabled;
  private final Vector children;

  public GroupNode()
  {
    sortEnabled = false;
    children = new Vector();
  }

  public final boolean isSortEnabled()
  {
    return sortEnabled;
  }

  public final void setSortEnabled(boolean sort)
  {
    sortEnabled = sort;
    // Turning sorting off keeps the current order; turning it on sorts at once.
    if(sortEnabled)
      sortChildren();
  }

  public final int getChildCount()
  {
    return children.size();
  }

  public final ChatPanel getChild(int i)
  {
    return (ChatPanel)children.elementAt(i);
  }

  public final synchronized void addChild(ChatPanel node)
  {
    // Duplicates are skipped here but not in addChildren, which appends nodes in reverse of their
    // order in the given vector.
    if(!children.contains(node))
      children.addElement(node);
    if(sortEnabled)
      sortChildren();
  }

  public final synchronized void addChildren(Vector nodes)
  {
    for(int i = nodes.size() - 1; i >= 0; i--)
      children.addElement(nodes.elementAt(i));

    if(sortEnabled)
      sortChildren();
  }

  public final void clearChildren()
  {
    children.removeAllElements();
  }

  public final synchronized boolean removeChild(ChatPanel node)
  {
    int len;
    // Direct children are checked first, then nested groups in order, stopping at the first
    // removal.
    if((len = getChildCount()) > 0 && children.removeElement(node))
      return true;
    for(int i = 0; i < len; i++)
    {
      ChatPanel child;
      if((child = getChild(i)) instanceof GroupNode)
        if(((GroupNode)child).removeChild(node))
          return true;
    }

    return false;
  }

  private static int compareNodes(ChatPanel node1, ChatPanel node2)
  {
    int result;
    // Equal sort orders fall back to comparing sort keys with Codec.compare.
    if((result = node1.getSortOrder() - node2.getSortOrder()) == 0)
      result = Codec.compare(node1.getSortKey(), node2.getSortKey());
    return result;
  }

  private void sortChildren()
  {
    for(int i = 1; i < children.size(); i++)
    {
      ChatPanel node = (ChatPanel)children.elementAt(i);
      int slot;
      for(slot = i - 1; slot >= 0; slot--)
      {
        ChatPanel temp = (ChatPanel)children.elementAt(slot);
        // Stopping on equality keeps equal nodes in their existing order, so the sort is stable.
        if(compareNodes(temp, node) <= 0)
          break;
        children.setElementAt(temp, slot + 1);
      }

      if(slot + 1 != i)
        children.setElementAt(node, slot + 1);
    }

  }
}
