/*
 * Holds three package-private, non-final static boolean flags, each initialized to true.
 */
package com.symbol.mxmf.csp.ekbmgr;

public class MXDebug {
    static boolean D = true;
    static boolean I = true;
    static boolean E = true;
}
