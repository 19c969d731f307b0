// Stand-in for an outside library's debug-log switch, which TwitterAccountUtils.DebugLog reads.
package com.htc.debug;

public class DebugFlag { public static boolean enabled = true; }
