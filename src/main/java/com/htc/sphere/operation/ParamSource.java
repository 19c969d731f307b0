/*
 * Supplies extra string-to-string parameters for an operation run.
 */
package com.htc.sphere.operation;

import java.util.HashMap;

public abstract class ParamSource {

    public abstract HashMap<String, String> buildParams();

}
