/*
 * A Runnable that, when run, hands its future work to that work's own launcher to start it.
 */
package com.htc.lib2.opensense.social;

class CompletionRunnable
  implements Runnable
{
  CompletionRunnable(AccountFutureBase.FutureWork future)
  {
    this.future = future;
  }

  @Override
  public void run() {
    this.future.launcher.start(this.future);
  }

final AccountFutureBase.FutureWork future;
}
