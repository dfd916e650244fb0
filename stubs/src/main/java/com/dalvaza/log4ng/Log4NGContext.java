/* Stand-in for the platform's logging library: the context stack is log4j's nested diagnostic context. */
package com.dalvaza.log4ng;

import org.apache.log4j.NDC;

/** A per-thread stack of logging contexts. */
public class Log4NGContext {
    public static void push(String context) {
        NDC.push(context);
    }

    public static void pop() {
        NDC.pop();
    }
}
