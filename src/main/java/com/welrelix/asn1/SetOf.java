/*
 * Restricts a Set to children of type T. It disables the untyped add and set and offers addOf and
 * setOf, which write straight to the list.
 */
package com.welrelix.asn1;

import java.util.ArrayList;
import java.util.Arrays;

public class SetOf<T extends Quantum> extends Set
{
    
    public SetOf()
    {
        super();
        
        prefix.type = SET;
    }
    
    public SetOf(int size)
    {
        super();
        
        prefix.type = SET;
        // Fills the list with size nulls so setOf can place values at indexes 0 to size-1. Unset
        // slots are skipped when serializing, so SetOf(3) with only setOf(1, x) encodes just x.
        set = new ArrayList<>(Arrays.asList(new Quantum[size]));
    }
    
    public SetOf(Set set)
    {
        super(set);
    }

    @Override
    @Deprecated
    public void add(Quantum quantum)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    @Deprecated
    public void set(int index, Quantum quantum)
    {
        throw new UnsupportedOperationException();
    }
    
    public void addOf(T val)
    {
        set.add(val);
    }
    
    public void setOf(int index, T quantum)
    {
        set.set(index, quantum);
    }

}
