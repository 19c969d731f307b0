/*
 * A unit of account work: compute returns a value or throws on cancellation, failure or I/O error.
 */
package com.htc.lib2.opensense.social;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface AccountWork<V>
  {
    V compute() throws OperationCanceledException, OperationFailedException, IOException;
  }
