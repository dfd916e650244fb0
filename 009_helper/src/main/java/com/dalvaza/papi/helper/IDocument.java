package com.dalvaza.papi.helper;

import java.util.List;

/**
 * Document contract shared by push requests: metas, parts, stamp, URI, forced id and slice, and
 * custom directives, each also reachable through its container.
 */
public interface IDocument
{
    /** Add a meta to the Document */
    public abstract void addMeta(Meta m);

    /** Add a meta to the Document */
    public abstract void addMeta(String name, String value);

    /** Delete meta. */
    public abstract void deleteMeta(String name);

    /** Delete metas. */
    public abstract void deleteMetas();

    /** Add a part to the Document */
    public abstract void addPart(Part p);

    /** Delete part. */
    public abstract void deletePart(String name);

    /** Delete parts. */
    public abstract void deleteParts();

    /** Get the stamp. */
    public abstract String getStamp();

    /** Set the stamp. */
    public abstract void setStamp(String s);

    /** Get the URI. */
    public abstract String getUri();

    /** Set the URI. */
    public abstract void setUri(String u);

    /** Get the document's identifier. */
    public abstract String getForcedDid();

    /** Set the document's identifier. */
    public abstract void setForcedDid(String did);

    /** Get the document's slice. */
    public abstract String getForcedSlice();

    /** Set the document's slice. */
    public abstract void setForcedSlice(String slice);

    /** Add a custom directive. */
    public abstract void addCustomDirective(String key, String value);

    /** Set the custom directive. */
    public abstract void setCustomDirective(String key, String value);

    /** Set the custom directives. */
    public abstract void setCustomDirectives(String key, List<String> values);

    /** Delete custom directives. */
    public abstract void deleteCustomDirectives();

    /** Get the parts container. */
    public abstract PartContainer getPartContainer();

    /** Get the metas container. */
    public abstract MetaContainer getMetaContainer();

    /** Get the directive container. */
    public abstract KeyValuesContainer<String, String> getDirectiveContainer();

    /**
     * Redeclaring toString here does not oblige implementations to override it, because the
     * version inherited from Object already satisfies the interface.
     */
    @Override
    public abstract String toString();

}
