/*
 * A Callable whose call always throws IllegalStateException; it keeps its owner but never yields a
 * value.
 */
package com.htc.lib2.opensense.social;

import java.util.concurrent.Callable;

class ThrowingCallable
  implements Callable
{
  ThrowingCallable(AccountFutureBase owner)
  {
    this.owner = owner;
  }

  @Override
  public Object call() {
    throw new IllegalStateException("this should never be called");
  }

final AccountFutureBase owner;
}
