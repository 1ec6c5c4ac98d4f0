/*
 * Maps names to string values with case-insensitive keys, optionally tied to the Route that
 * produced it. Route.match fills one with placeholder values, and RouteBuilder uses route-less
 * ones for defaults and restriction patterns. Every Map operation except get(Object) delegates
 * straight to a case-insensitive TreeMap.
 */
package org.xx.armory.rpc.routing;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The route data, it's a Map of {@code String}:{@code String}, where key is place holder name.
 *
 */
public final class RouteData implements Map<String, String> {
	/**
	 * Because of CASE_INSENSITIVE_ORDER, "ID" and "id" are the same entry, and iteration runs in
	 * case-insensitive sorted order.
	 */
	private final TreeMap<String, String> innerData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Route route;

	public RouteData(Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * Returns default_ when the key is absent or mapped to null; Route's constructor passes null
	 * here to detect a missing default or restriction.
	 */
	@SuppressWarnings("unused")
	public String get(String key, String default_) {
		String v = this.innerData.get(key);
		return v == null ? default_ : v;
	}

	@Override
	public int size() {
		return innerData.size();
	}

	@Override
	public boolean isEmpty() {
		return innerData.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return innerData.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return innerData.containsValue(value);
	}

	/**
	 * Gives "" rather than null for an absent key; use containsKey or get(key, null) to tell
	 * absence from an empty value.
	 */
	@Override
	public String get(Object key) {
		String ret = innerData.get(key);
		return ret != null ? ret : "";
	}

	@Override
	public String put(String key, String value) {
		return innerData.put(key, value);
	}

	@Override
	public String remove(Object key) {
		return innerData.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		innerData.putAll(map);
	}

	@Override
	public void clear() {
		innerData.clear();
	}

	@Override
	public Set<String> keySet() {
		return innerData.keySet();
	}

	@Override
	public Collection<String> values() {
		return innerData.values();
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		return innerData.entrySet();
	}
}
