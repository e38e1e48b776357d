/*
 * Broadcasts values to listeners that each hold a Key with its own queue. setValue appends the
 * value to every registered queue and notifies the thread waiting on it. A listener blocks in lock
 * until its queue has a value, then takes one and runs its action. A value set before a listener
 * first waits stays queued and is not lost. listen runs until an exception, such as an interrupt
 * of the thread from listenAsync, and then removes its key; the conditional form also stops once
 * the condition is false.
 */
package dev.dralaria.framework;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Locker<V> {

	private Map<Key, BlockingQueue<V>> map ;

	/**
	 * Compared by identity, so each new Key names a separate queue.
	 */
	public static class Key {}

	public Locker() {
		map = new ConcurrentHashMap<>() ;
	}

	public void init(Key key) {
		map.put(key, new LinkedBlockingQueue<>()) ;
	}

	public void remove(Key key) {
		map.remove(key) ;
	}

	private BlockingQueue<V> get(Key key) {
		return map.get(key) ;
	}

	public void setValue(V value) {
		for(Map.Entry<Key, BlockingQueue<V>> entry: map.entrySet()) {
			entry.getValue().add(value) ;
			unlock(entry.getKey()) ;
		}
	}

	public V getValue(Key key) {
		BlockingQueue<V> queue = get(key) ;
		if(queue.isEmpty()) return null ;
		return queue.poll() ;
	}

	public void lock(Key key) throws InterruptedException {
		BlockingQueue<V> queue = get(key) ;
		synchronized(queue) {
			// checked under the lock that unlock takes, so no value's notify comes before the wait
			while(queue.isEmpty()) queue.wait() ;
		}
	}

	public void unlock(Key key) {
		BlockingQueue<V> queue = get(key) ;
		// a listener that ended since setValue saw its key has no queue left
		if(queue == null) return ;
		synchronized(queue) {
			queue.notify() ;
		}
	}

	public void listen(Consumer<V> action) {
		Key key = new Key() ;
		init(key) ;
		try {
			while(true) {
				lock(key) ;
				V value = getValue(key) ;
				action.accept(value) ;
			}
		} catch(Exception e) {
			remove(key) ;
		}
	}

	public void listen(Supplier<Boolean> condition, Consumer<V> action) {
		Key key = new Key() ;
		init(key) ;
		try {
			while(condition.get()) {
				lock(key) ;
				V value = getValue(key) ;
				action.accept(value) ;
			}
		} catch(Exception e) {
		}
		remove(key) ;
	}

	public Thread listenAsync(Consumer<V> action) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				listen(action) ;
			}
		}) ;
		thread.start();
		return thread ;
	}

	public Thread listenAsync(Supplier<Boolean> condition,Consumer<V> action) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				listen(condition, action) ;
			}
		}) ;
		thread.start();
		return thread ;
	}

}
