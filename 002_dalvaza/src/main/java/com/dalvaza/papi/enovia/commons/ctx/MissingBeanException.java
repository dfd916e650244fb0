/*
 * Checked exception that carries the name of a bean the context could not supply, plus an optional
 * scope. ObjectHolder throws it with only a name when a named bean field or constructor argument
 * has no matching entry in the context.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.ctx.annotations.BeanScope;

/**
 * Exception thrown when a needed bean is missing. Kind of NullPointerException...
 */
public class MissingBeanException extends Exception
{

    private static final long serialVersionUID = 1L;

    private final String beanName;

    private final BeanScope scope;

    public MissingBeanException(String message, String beanName, BeanScope scope)
    {
        super(message);
        this.beanName = beanName;
        this.scope = scope;
    }

    public MissingBeanException(String message, String beanName)
    {
        super(message);
        this.beanName = beanName;
        // The two-argument form leaves scope null, so getScope returns null and toString prints
        // "scope=null".
        this.scope = null;
    }

    public String getBeanName()
    {
        return beanName;
    }

    public BeanScope getScope()
    {
        return scope;
    }

    /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString()
    {
        return "MissingBeanException [beanName=" + beanName + ", scope=" + scope + "] : " + super.toString();
    }

}
