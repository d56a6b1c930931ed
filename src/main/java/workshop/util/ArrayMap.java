/*
 * Stores a map as two parallel lists, where index i of _keys pairs with index i of _values, so
 * entries iterate in insertion order. Lookups are linear and use equals through indexOf. Entries
 * handed out by the iterator write setValue through to the list, and iterator removal deletes from
 * both lists.
 */
package workshop.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A small map kept in insertion order in two array lists; it can be serialized.
 */
public class ArrayMap extends AbstractMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList _keys = new ArrayList();
    private final ArrayList _values = new ArrayList();

    public ArrayMap()
    {
    }

    public Object put(Object key, Object value)
    {
        // Replacing an existing key keeps its position and returns the old value.
        int i = _keys.indexOf(key);
        if (i >= 0)
            return _values.set(i, value);
        _keys.add(key);
        _values.add(value);
        return null;
    }

    public Object get(Object key)
    {
        int i = _keys.indexOf(key);
        return i < 0 ? null : _values.get(i);
    }

    public Set entrySet()
    {
        return new AbstractSet() {
            public int size()
            {
                return _keys.size();
            }

            public Iterator iterator()
            {
                return new Iterator() {
                    private int _next;

                    public boolean hasNext()
                    {
                        return _next < _keys.size();
                    }

                    public Object next()
                    {
                        final int i = _next++;
                        // The entry remembers its index i, so setValue updates both the entry and
                        // _values and returns the list's old value.
                        return new SimpleEntry(_keys.get(i), _values.get(i)) {
                            public Object setValue(Object value)
                            {
                                super.setValue(value);
                                return _values.set(i, value);
                            }
                        };
                    }

                    public void remove()
                    {
                        // Removes the pair that next just returned and steps _next back so the
                        // following pair is not skipped. For example, after next returned index 2,
                        // that pair is removed and _next is 2 again.
                        _keys.remove(--_next);
                        _values.remove(_next);
                    }
                };
            }
        };
    }
}
