/*
 * Holds a list of observers that subclasses notify through notifyObservers, which passes this
 * instance and the argument to each one.
 */
package com.ixnorel.lib.nat.traversal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class Observable<T> {

	protected static final Logger LOGGER = Logger.getLogger("global");

	public Observable() {
	}

	/**
	 * Copy-on-write lets observers be added or removed during notification; each loop iterates a
	 * snapshot.
	 */
	private List<Observer<T>> mObservers = new CopyOnWriteArrayList<>();

	public void addObserver(Observer<T> observer) {
		mObservers.add(observer);
	}

	public void removeObserver(Observer<T> observer) {
		if (!mObservers.remove(observer)) {
			LOGGER.info("Observer not present on the list " + observer);
		}
	}

	protected void notifyObservers(T arg) {
		for (Observer<T> observer : mObservers) {
			// A failing observer only prints its stack trace, so later observers are still
			// notified.
			try {
				observer.update(this, arg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
