package com.ixnorel.lib.nat.traversal;

/**
 *
 * Observable/Observer pattern
 *
 * @param <T> - Type of data updated by the observable that must be processed by the observer
 */
public interface Observer<T> {
  public void update(Observable<T> sender, T arg);
}
