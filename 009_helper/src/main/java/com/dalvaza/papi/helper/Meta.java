/*
 * One name/value pair; equals and hashCode both compare name and value with nulls allowed, so
 * equal metas collapse in hash sets and maps.
 */
package com.dalvaza.papi.helper;

/**
 * A document meta: a name and its value.
 */
public class Meta
{
    protected String name;
    protected String value;

    public Meta(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Meta))
            return false;
        Meta other = (Meta) obj;
        return (name == null ? other.name == null : name.equals(other.name))
            && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode()
    {
        // name hash times 31 plus value hash, null counting as 0, consistent with equals.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString()
    {
        // Prints as name=value; a null side prints as null.
        return name + "=" + value;
    }
}
