/*
 * Restricts a Sequence to children of type T: the untyped add is disabled, addOf appends through
 * the inherited add, and get casts each child to T unchecked.
 */
package com.welrelix.asn1;

public class SequenceOf<T extends Quantum> extends Sequence
{

    public SequenceOf()
    {
    }
    
    public SequenceOf(Sequence sequence)
    {
        super(sequence);
    }

    @Override
    @Deprecated
    public void add(Quantum quantum)
    {
        throw new UnsupportedOperationException();
    }
    
    public void addOf(T quantum)
    {
        super.add(quantum);
    }
    
    @Override
    public T get(int index)
    {
        return (T)super.get(index);
    }
    
}
