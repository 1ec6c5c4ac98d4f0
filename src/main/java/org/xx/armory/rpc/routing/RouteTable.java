/*
 * An ordered list of routes backed by an ArrayList. find returns the first route, in list order,
 * whose match succeeds, so position decides which of several matching routes wins. The add and
 * addAll methods skip routes equal to one already present, meaning the same verb and pattern. The
 * collection constructor and set store routes without that check.
 */
package org.xx.armory.rpc.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcVerb;

/**
 * The route table implementation.
 *
 */
public final class RouteTable implements List<Route> {
	private final List<Route> innerData = new ArrayList<>();

	public RouteTable() {
	}

	/**
	 * A null collection gives an empty table.
	 */
	public RouteTable(Collection<Route> c) {
		if (c != null) {
			this.innerData.addAll(c);
		}
	}

	/**
	 * Requires a non-blank URL and a non-null verb, then scans the list linearly and returns null
	 * when no route matches. Route.match throws for a URL that does not start with "/" or that
	 * ends with "/", so find throws too.
	 */
	public MatchResult find(String url, RpcVerb httpMethod) {
		url = Validators.notBlank(url, "url").trim();
		Validators.notNull(httpMethod, "httpMethod");
		for (Route route : this.innerData) {
			RouteData routeData = route.match(url, httpMethod);
			if (routeData != null) {
				return new MatchResult(route, routeData);
			}
		}
		return null;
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
	public boolean contains(Object o) {
		return innerData.contains(o);
	}

	@Override
	public Iterator<Route> iterator() {
		return innerData.iterator();
	}

	@Override
	public Object[] toArray() {
		return innerData.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return innerData.toArray(a);
	}

	/**
	 * Returns false and leaves the list unchanged when an equal route exists; the contains check
	 * is linear, so loading n routes costs quadratic time.
	 */
	@Override
	public boolean add(Route route) {
		return !innerData.contains(route) && innerData.add(route);
	}

	@Override
	public boolean remove(Object o) {
		return innerData.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return innerData.containsAll(c);
	}

	/**
	 * Returns true if at least one route was added; duplicates inside c are filtered too, since
	 * each add sees the earlier insertions.
	 */
	@Override
	public boolean addAll(Collection<? extends Route> c) {
		boolean ret = false;
		for (Route route : c) {
			if (this.add(route)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The insertion index advances only for routes actually inserted, so new routes stay
	 * contiguous. With index 1 and c = [A, duplicate, B], A lands at 1 and B at 2.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends Route> c) {
		boolean ret = false;
		for (Route route : c) {
			if (!innerData.contains(route)) {
				innerData.add(index++, route);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return innerData.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return innerData.retainAll(c);
	}

	@Override
	public void clear() {
		innerData.clear();
	}

	@Override
	public Route get(int index) {
		return innerData.get(index);
	}

	@Override
	public Route set(int index, Route route) {
		return innerData.set(index, route);
	}

	/**
	 * An equal route already present means nothing is inserted, and no exception is raised.
	 */
	@Override
	public void add(int index, Route route) {
		if (!innerData.contains(route)) {
			innerData.add(index, route);
		}
	}

	@Override
	public Route remove(int index) {
		return innerData.remove(index);
	}

	@Override
	public int indexOf(Object route) {
		return innerData.indexOf(route);
	}

	@Override
	public int lastIndexOf(Object route) {
		return innerData.lastIndexOf(route);
	}

	@Override
	public ListIterator<Route> listIterator() {
		return innerData.listIterator();
	}

	@Override
	public ListIterator<Route> listIterator(int index) {
		return innerData.listIterator(index);
	}

	@Override
	public List<Route> subList(int fromIndex, int toIndex) {
		return innerData.subList(fromIndex, toIndex);
	}

	/**
	 * Pairs the matched route with its captured values; the private constructor means only find
	 * creates it.
	 */
	public static final class MatchResult {
		private final Route route;
		private final RouteData routeData;

		private MatchResult(Route route, RouteData routeData) {
			Validators.notNull(route, "route");
			Validators.notNull(routeData, "routeData");
			this.route = route;
			this.routeData = routeData;
		}

		public final Route getRoute() {
			return route;
		}

		public final RouteData getRouteData() {
			return routeData;
		}
	}
}
