/*
 * Permission name constants scoped to this app's package, one for C2D messages and one for maps.
 */
package com.ralronia.app_29529_32071;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE
        = "com.ralronia.app_29529_32071.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE
        = "com.ralronia.app_29529_32071.permission.MAPS_RECEIVE";
  }
}
