package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.google.common.util.concurrent.ForwardingFuture;

import java.util.concurrent.Future;

/**
 * A {@link Future} carrying the name of the task it waits for, so reports and logs can tell them apart.
 */
public class NamedFuture<V> extends ForwardingFuture.SimpleForwardingFuture<V> {
   private final String name;

   public NamedFuture(final Future<V> delegate, final String name) {
      // Every Future call goes to the delegate; the name only labels it and changes nothing.
      super(delegate);
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
