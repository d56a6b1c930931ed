/*
 * Keeps a set as a list, rejecting an element that equals one already held. Lookups are linear,
 * order is insertion order, and removal goes through the list's own iterator.
 */
package workshop.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A small set kept in insertion order in an array list.
 */
public class ArraySet extends AbstractSet
{
    private final List _items = new ArrayList();

    public ArraySet()
    {
    }

    public boolean add(Object o)
    {
        if (_items.contains(o))
            return false;
        return _items.add(o);
    }

    public boolean contains(Object o)
    {
        return _items.contains(o);
    }

    public Iterator iterator()
    {
        return _items.iterator();
    }

    public int size()
    {
        return _items.size();
    }
}
