package com.rennolin.inviterewards.lib.trove.strategy;

import java.io.Serializable;

/**
 * Interface to support pluggable hashing strategies in maps and sets. Implementors can use this
 * class to alter the default hashing algorithm used by object, map and set implementations.
 */
public interface HashingStrategy<T> extends Serializable {

  /**
   * Interface fields are implicitly public static final, so this is one shared constant.
   * Implementations must keep computeHashCode consistent with equals: objects equal under this
   * strategy must get the same hash code.
   */
  long serialVersionUID = 5674097166776615540L;

  /**
   * Computes a hash code for the specified object. Implementors can use the object's own {@link
   * Object#hashCode} method or any other algorithm they see fit.
   *
   * @param object the object for which to get a hash code
   * @return the hash code for the specified object
   * @see Object#hashCode()
   */
  int computeHashCode(T object);

  /**
   * Compares o1 and o2 for equality. Strategy implementors may use the objects' own equals()
   * methods, compare object references, or implement some other equality mechanism.
   *
   * @param o1 an <code>Object</code> value
   * @param o2 an <code>Object</code> value
   * @return true if the objects are equal according to this strategy.
   * @see Object#equals(Object)
   */
  boolean equals(T o1, T o2);
}
