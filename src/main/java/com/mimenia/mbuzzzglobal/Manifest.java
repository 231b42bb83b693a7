/*
 * String constants holding the custom permission names, so code can refer to them without
 * repeating the literal text.
 */
package com.mimenia.mbuzzzglobal;

public final class Manifest {
  public static final class permission {

    public static final String CONFIGURE_SIP_MBUZZZ = "android.permission.com.mimenia.mbuzzzglobal.CONFIGURE_SIP_MBUZZZ";

    public static final String USE_SIP_MBUZZZ = "android.permission.com.mimenia.mbuzzzglobal.USE_SIP_MBUZZZ";

    public static final String C2D_MESSAGE = "com.mimenia.mbuzzzglobal.permission.C2D_MESSAGE";
  }
}
