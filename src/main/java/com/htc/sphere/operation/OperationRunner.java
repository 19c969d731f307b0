/*
 * Runs an operation chosen by a string key with the given parameters and returns the outcome as a
 * Message.
 */
package com.htc.sphere.operation;

import android.os.Message;

public abstract class OperationRunner {

   public abstract Message runOperation(String key,Object params);
      
}
