/*
 * Starts a piece of account work; how and on which thread is up to the implementer.
 */
package com.htc.lib2.opensense.social;

public interface TaskLauncher<V>
  {
    void start(AccountWork<V> work);
  }
