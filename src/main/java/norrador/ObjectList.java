package norrador;

/**
 * Lightweight ObjectList class.
 *
 * A lightweight extensible array list for J2ME.
 */ 
 public class ObjectList
 {
    // The array of objects.
    private Object[] items;
    
    // The number of elements in the ArrayList. This is less
    // than or equal to the internal arrays length.
    private int size;

    /**
     * Initalize the internal array.
     * The internal array is initialized to a
     * default size of 5 elements.
     */
    public ObjectList()
    {
        //Initialize the array of objects.
        items = new Object[5];
        
        // New arrays already hold nulls, so this loop has no effect.
        for(int x = 0;x < items.length; x++)
        {
            items[x] = null;
        }
        
        //Initialize the size of the list.
        size = 0;
    }

    /**
     * Initalize the internal array.
     * The internal array is initialized to a
     * user supplied size.
     * @param _defaultSize The default size of the array.
     */
    public ObjectList(int _defaultSize)
    {
        //Initialize the array of objects.
        items = new Object[_defaultSize];
        
        // A default size of 0 makes add() double 0 to 0 and then fail with an index error, so
        // callers must pass at least 1.
        for(int x = 0;x < items.length; x++)
        {
            items[x] = null;
        }
        
        //Initialize the size of the list.
        size = 0;
    }

    /**
     * Return the size of the list.
     */
    public final int getSize()
    {
        return size;
    }

    /**
     * Add an object to the list.
     * The item specified to this method
     * is placed at the end of the internal
     * object array. If there is not enough
     * space in the array, the array is expanded.
     * @param _item Object to be added to the end of the array.
     */
    public final void add(Object _item)
    {
        //Do I need to expand the array.
        if(size == items.length)
        {
            //Create a new array that is double
            //the size of the current array. This
            //will make room for other elements to be
            //appended to the array.
            Object[]expanded = new Object[items.length<<1];
            
            //Copy the two arrays.
            System.arraycopy(items,0,expanded,0,items.length);
            
            //Last. Update the internal reference of the array.
            items = expanded;
        }
        
        //Add the reference to the array.
        items[size] = _item;
        size++;
    }

    /**
     * Retrieve an element from the list.
     *
     * This method looks up an element
     * in the list, and returns a reference to it.
     *
     * @param _index The index to lookup.
     * @return The element stored in the list.
     * @exception NullPointerException Thrown when the list element was not initialized.
     */
    public final Object get(int _index) throws ArrayIndexOutOfBoundsException, NullPointerException
    {
        Object object = null;
        
        if(_index >= 0 && _index < size)
        {
            // A stored null counts as an error on get() even though add() and set() accept null.
            if(items[_index] != null)
            {
                object = items[_index];
            }
            else
            {
                throw new NullPointerException("a["+_index+" is null");
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("a["+_index+"] is out of " +
                                                     "bounds (max " +
                                                     size+")");
        }
            
        return object;
    }

    /**
     * Update an element in the list.
     *
     * This method looks up an element
     * in the list, and updates it.
     *
     * @param _index The index to lookup.
     * @param _object The object to insert.
     */
    public final void set(int _index, Object _object) throws ArrayIndexOutOfBoundsException
    {

        if(_index >= 0 && _index < size)
        {
            items[_index] = _object;
            
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("a["+_index+"] is out of " +
                                                     "bounds (max " +
                                                     size+")");
        }
    }

    /**
     * Clear the list of elements.
     *
     * This method resets the
     * list into an initial state. The
     * elements are all removed, as well
     * as the internal array is reset.
     */
    public final void clear()
    {
        for(int x = 0;x < items.length; x++)
        {
            items[x] = null;
        }
        
        // The capacity goes back to 5, so clearing a large list also frees its array.
        items = new Object[5];
        
        size = 0;
    }

    /**
     * Copy the contents of the Object List
     * @return A copy of the current ObjectList.
     */
    public final ObjectList copy()
    {
        // copy() adds the same object references. The items themselves are not duplicated. The
        // copy's array has room for at least one item, as add() cannot grow an empty array.
        ObjectList objectList = new ObjectList(size + 1);
        
        for(int x = 0; x < size; x++)
        {
            objectList.add(items[x]);
        }
        
        return objectList;
    }

    /**
     * Remove the first element in the list. This method shifts
     * the other elements towards the beginning of the list. This
     * method will delete the first element in the list.
     *
     */
    public final void removeFirst() throws ArrayIndexOutOfBoundsException
    {
        if(size > 0)
        {
            if(size == 1)
            {
                clear();
            }
            else
            {
                //Create a new array that is the size of the previous
                //array - 1. This line of code is essentially throws
                //out the first element.
                Object[] expanded = new Object[size - 1];
                
                //Copy from element element 1-N.
                System.arraycopy(items,1,expanded,0,size - 1);
            
                //Last. Update the internal reference of the array.
                items = expanded;
            
                //Update the size.
                size--;
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("a[] is out of " +
                                                     "bounds (max " +
                                                     size+")");
        }
    }

    /**
     * Remove the last element in the list. This method shifts
     * the other elements end of the list. This
     * method will delete the last element in the list.
     *
     */
    public final void removeLast() throws ArrayIndexOutOfBoundsException
    {
        if(size > 0)
        {
            if(size == 1)
            {
                clear();
            }
            else
            {
                //Create a new array that is the size of the previous
                //array - 1. This line of code is essentially throws
                //out the last element.
                Object[] expanded = new Object[size - 1];
                
                //Copy from element 0-(N-1).
                System.arraycopy(items,0,expanded,0,size - 1);
            
                //Last. Update the internal reference of the array.
                items = expanded;
            
                //Update the size.
                size--;
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("a[] is out of " +
                                                     "bounds (max " +
                                                     size+")");
        }
    }

    /**
     * Find the index of an object that matches the object
     * as seen by the Object.equals() method.
     * @param _object The object to match.
     * @return Integer[0-N] found or -1 when the object was not found.
     */
    public final int indexOf(Object _object)
    {
        int found = -1;
        
        if(size > 0)
        {
            for(int x = 0; x < size; x++)
            {
                // Elements are compared with equals() on the stored item; a null stored in the
                // list matches nothing.
                if((items[x] != null) && items[x].equals(_object))
                {
                    found = x;
                    x = size;
                }
            }
        }
        
        return found;
    }

    /**
     * Add an object to the start of the ObjectList.
     * This operation must be performed very judicously.
     * @param _object Element to add.
     */
    public final void addFirst(Object _object)
    {
        //Create a new array that is the size of the previous
        //array + 1. This line of code is essentially the opposite
        //of a removeFirst operation.
        Object[] expanded = new Object[size + 1];

        //Copy from element element 0-N.
        System.arraycopy(items,0,expanded,1,size);
        
        //Update the class' size.
        size++;
        
        //Insert the new object.
        expanded[0] = _object;
        
        //Last. Update the internal reference of the array.
        items = expanded;
    }

    /**
     * Move data from one position to another in the object list
     * @param _startPos Start position to shift from.
     * @param _shiftPos Position to shift to.
     * @param _shiftLen Shift length to shift over.
     * @param _move Null out the elements from the start position up to the shift position.
     */
    public final void shift(int _startPos,
                            int _shiftPos,
                            int _shiftLen,
                            boolean _move)
    {
        Object[] temp;
        boolean allGood = false;
        
        //Validate the input parameters.
        if(size >= _shiftPos + _shiftLen)
        {
            // size is never negative, so this check always passes.
            if(size >= 0)
            {
                allGood = true;
            }
        }

        if(allGood)
        {
            //Validate the start position.
            if(_startPos >= 0 && _startPos <= size)
            {
                //Validate the end position.
                if(_shiftPos >= 0 && _shiftPos <= size)
                {
                    if(_shiftLen > 0)
                    {
                        //Copy the segment through a temporary array
                        //to its new location.
                        temp = new Object[_shiftLen];
                        // Copying through temp keeps the data right when the source and target
                        // ranges overlap.
                        System.arraycopy(items,_startPos,temp,0,_shiftLen);
                        System.arraycopy(temp,0,items,_shiftPos,_shiftLen);

                        //Null out the elements from the start position
                        //up to the shift position.
                        if(_move)
                        {
                            // Nothing is cleared when _shiftPos is not greater than _startPos,
                            // which is the case when moving toward the front.
                            for(int shift = _startPos; shift < _shiftPos; shift++)
                            {
                                items[shift] = null;
                            }
                        }
                    }
                    else
                    {
                        throw new ArrayIndexOutOfBoundsException("Invalid Shif Lenght" +
                                                                 " (" +
                                                                 Integer.toString(_shiftLen)+")");
                    }
                }
                else
                {
                    throw new ArrayIndexOutOfBoundsException("Invalid Shift Position" +
                                                             " (" +
                                                             Integer.toString(_shiftPos)+")");
                }
            }
            else
            {
                throw new ArrayIndexOutOfBoundsException("Invalid start Position" +
                                                         " (" +
                                                         Integer.toString(_startPos)+")");
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException("a[] will be out of " +
                                                     "bounds (max " +
                                                     Integer.toString(size)+")");
        }
    }
}
