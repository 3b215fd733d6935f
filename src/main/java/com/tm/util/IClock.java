/*
 * Declares three clock readings, each returned as a long, for implementations to supply.
 */
package com.tm.util;

public interface IClock {
  public long elapsedRealtime();

  public long currentTimeMillis();

  public long currentThreadTimeMillis();

}
