package com.gardetix.modelo;

import java.lang.reflect.Array;

/**
 * Static helpers for cached empty arrays and for rounding array sizes up to fixed steps.
 */
public abstract class ArrayUtils {

  private static Object[] emptyArray = new Object[0];
  private static Object[] arrayCache = new Object[73];

  /**
   * Return the unique empty array for the given element class.
   */
  public static Object[] arrayForClass(Class clazz) {
    if (clazz == Object.class)
      return emptyArray;
    int hashCode = System.identityHashCode(clazz);
    // The mask clears the sign bit, so the modulo always gives a slot from 0 to 72.
    hashCode = ((hashCode / 8) & 0x7fffffff) % arrayCache.length;
    Object result = arrayCache[hashCode];
    // Each slot holds one class at a time; two classes sharing a slot replace each other's array.
    if (result == null || result.getClass().getComponentType() != clazz) {
      result = Array.newInstance(clazz, 0);
      arrayCache[hashCode] = result;
    }
    return (Object[]) result;
  }

  // Smallest value of the form 2^n - 12 (n from 4 to 31) that holds the requested size.
  public static int idealByteArraySize(int need) {
    int shift = 4;
    while (true) {
      if (shift >= 32)
        break;
      int size = (1 << shift) - 12;
      if (need <= size) {
        need = size;
        break;
      }
      shift++;
    }
    return need;
  }

  public static int idealObjectArraySize(int i) {
    // Works in 4-byte units: 3 elements need 12 bytes, which rounds up to 20, giving 5.
    return idealByteArraySize(4 * i) / 4;
  }

}
