/*
 * Carries one checkpoint as a name/value pair, together with the CheckpointInfoIterator it came
 * from and a flag telling whether it is synced. The flag is set only through the four-argument
 * constructor and has no setter.
 */
package com.dalvaza.papi.helper;

public class CheckpointInfo
{
    protected String name;

    protected String value;

    protected CheckpointInfoIterator parentIterator;

    protected boolean synced;

    public CheckpointInfo()
    {
        this(null, null, null);
    }

    public CheckpointInfo(CheckpointInfoIterator parentIterator)
    {
        this(null, null, parentIterator);
    }

    public CheckpointInfo(String name, String value, CheckpointInfoIterator parentIterator)
    {
        this.name = name;
        this.value = value;
        this.parentIterator = parentIterator;
    }

    public CheckpointInfo(String name, String value, boolean synced, CheckpointInfoIterator parentIterator)
    {
        this(name, value, parentIterator);
        this.synced = synced;
    }

    /** Whether the checkpoint's value is synchronized with the index. */
    public boolean isSynced()
    {
        return synced;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public Object clone()
    {
        // The copy shares the same parent iterator reference. It goes through the three-argument
        // constructor, so its synced flag is false whatever this one holds.
        return new CheckpointInfo(this.name, this.value, this.parentIterator);
    }

    public CheckpointInfoIterator getParentIterator()
    {
        return parentIterator;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CheckpointInfo)
        {
            CheckpointInfo check = (CheckpointInfo) obj;
            // Only name and value are compared, so entries from different iterators or with
            // different sync flags count as equal. This entry's name and value must be non-null,
            // or a NullPointerException is thrown.
            return name.equals(check.name) && value.equals(check.value);
        }
        else
            return false;
    }
}
