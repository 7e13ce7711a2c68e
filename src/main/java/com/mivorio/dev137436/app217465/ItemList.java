/*
 * Holds a ListItem array with a separate count, and defines equality, hashing and a text dump over
 * them. Two lists are equal when they have the same runtime class, equal counts and
 * element-by-element equal arrays. Hashing mixes the count, offset by 851, with the array.
 */
package com.mivorio.dev137436.app217465;

import java.util.Arrays;

public final class ItemList implements Marker {
    private ListItem[] items;
    private int size;
    private int capacity;

    public ItemList()
    {
        // The no-argument form uses a capacity of 10.
        this(10);
    }

    public ItemList(int capacity)
    {
        this.capacity = capacity;
    }

    @Override
    public final boolean equals(Object other)
    {
        return other == this || other != null && this.getClass().equals(other.getClass()) && (Equality.areEqual(this.size, ((ItemList)other).size) && Arrays.equals(this.items, ((ItemList)other).items));
    }

    @Override
    public final int hashCode()
    {
        return HashCodes.combine(this.size + 851, this.items);
    }

    @Override
    public final String toString()
    {
        String text = this.getClass().getName() + "{";

        // Only the first size slots are printed, so a list of size 2 holding A and null gives the
        // class name followed by {0:A, 1:null}.
        for(int index = 0; index < this.size; ++index)
        {
            if (index > 0)
            {
                text = text + ", ";
            }

            if (this.items[index] == null)
            {
                text = text + index + ":null";
            }
            else
            {
                text = text + index + ":" + this.items[index].toString();
            }
        }

        return text + "}";
    }
}
