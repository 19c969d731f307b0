// Stand-in for an outside library's debug-log switch, which TwitterAccountUtils.DebugLog reads.
package com.htc.b.b;

public class a { public static boolean a = true; }
