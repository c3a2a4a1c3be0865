/*
 * Holds one shared Random and maps its next int to a small index.
 */
package com.tt365.util;

import java.util.Random;

public final class RandomUtil
{
  public static Random random = new Random();

  public static int randomIndex(int n) {
    int i = random.nextInt();
    if (i < 0) {
      i = -i;
    }

    return i % 9;
  }
}
