/*
 * Collects selection keys into the active array, doubling it when full. flip returns the filled
 * array, with a null written after its last key, and resets the other array's count. Only add,
 * size and flip do work: contains and remove return false and iteration throws.
 */
package com.wd.jni;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Iterator;

// Double-buffered key set: keys are added to the active array, flip() hands it out and switches to the other one.
final class SelectedKeySet extends AbstractSet<SelectionKey>
{
    private SelectionKey[] keysFirst;
    private SelectionKey[] keysSecond;
    private boolean useFirst;
    private int firstSize;
    private int secondSize;

    SelectedKeySet()
    {
        useFirst = true;
        keysFirst = new SelectionKey[1024];
        // The clone is a separate array of the same length 1024, so the two buffers never share
        // storage.
        keysSecond = keysFirst.clone();
    }

    @Override
    public final boolean contains(Object o)
    {
        return false;
    }

    @Override
    public final boolean add(SelectionKey selectionKey) {
        if (selectionKey == null)
        {
            return false;
        }
        if (useFirst) {
            int i = firstSize;
            keysFirst[i] = selectionKey;
            firstSize = (++i);
            // Growth happens right after the array fills, keeping a free slot for flip's null; for
            // example, the 1024th key fills index 1023, and the array then doubles to 2048,
            // leaving index 1024 free.
            if (i == keysFirst.length) {
                SelectionKey[] grown = new SelectionKey[keysFirst.length << 1];
                System.arraycopy(keysFirst, 0, grown, 0, i);
                keysFirst = grown;
            }

        }
        else
        {
            int i = secondSize;
            keysSecond[i] = selectionKey;
            secondSize = (++i);
            if (i == keysSecond.length) {
                SelectionKey[] grown = new SelectionKey[keysSecond.length << 1];
                System.arraycopy(keysSecond, 0, grown, 0, i);
                keysSecond = grown;
            }

        }

        return true;
    }

    @Override
    public final boolean remove(Object o)
    {
        return false;
    }

    @Override
    public final Iterator<SelectionKey> iterator()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size()
    {
        if (useFirst) {
            return firstSize;
        }

        return secondSize;
    }

    final SelectionKey[] flip()
    {
        if (useFirst)
        {
            useFirst = false;
            // Readers stop at this null; slots past it may hold keys from an earlier round.
            keysFirst[firstSize] = null;
            // Resetting the other count makes the next adds overwrite that array from index 0.
            secondSize = 0;
            return keysFirst;
        }

        useFirst = true;
        keysSecond[secondSize] = null;
        firstSize = 0;

        return keysSecond;
    }
}
