/*
 * Wraps a JSON list response as a Collection of typed entries that also keeps the response's
 * paging fields. Parsing runs member by member through a(JsonObject.Member): "order" becomes
 * BoxOrder objects, the numeric fields go into c as they are, and "entries" fills the inner list
 * a. Every insertion path into a first calls a(), so c gains the "entries" key holding the live
 * list only once something is added or parsed. Writing back out, a(Map.Entry) turns that list into
 * a JsonArray. Every Collection method here works on a alone.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoxList<E extends BoxJsonObject> extends BoxJsonObject implements Collection {

    private static final long serialVersionUID = 8036181424029520417L;

    /**
     * Collection of entries. Attached to the cache map under "entries" on the first insertion.
     */
    protected final Collection<E> a = new ArrayList<E>() {
        // All add variants route through addEntry or call a() themselves, so no insertion can skip
        // putting the list into c.
        public void addEntry(int index, E object) {
            BoxList.this.a();
            super.add(index, object);
        }

        public boolean addEntry(E object) {
            BoxList.this.a();
            return super.add(object);
        }

        // The raw Object argument is cast to the erased type E, so no element type is checked at
        // runtime.
        @Override
        public void add(int index, Object object) {
            addEntry(index, (E) object);
        }

        @Override
        public boolean add(Object object) {
            return addEntry((E) object);
        }

        @Override
        public boolean addAll(int index, Collection<? extends E> collection) {
            BoxList.this.a();
            return super.addAll(index, collection);
        }

        @Override
        public boolean addAll(Collection<? extends E> collection) {
            BoxList.this.a();
            return super.addAll(collection);
        }
    };

    /**
     * Being transient, this flag reads false after deserialization, so the next insertion puts a
     * into c again.
     */
    protected transient boolean b = false;
    /**
     * Builds one BoxOrder per array element, in array order, and hands each element's object to
     * c(); a value that is not an array makes asArray throw.
     */
    private ArrayList<BoxOrder> parseOrders(JsonValue values) {
        JsonArray array = values.asArray();
        ArrayList<BoxOrder> orders = new ArrayList<BoxOrder>(array.size());
        for (JsonValue value: array) {
            BoxOrder order = new BoxOrder();
            order.c(value.asObject());
            orders.add(order);
        }
        return orders;
    }

    @Override
    protected JsonValue a(Map.Entry<String, Object> entry) {
        if (entry.getKey().equals("entries")) {
            JsonArray array = new JsonArray();
            Collection<BoxJsonObject> entries = (Collection<BoxJsonObject>) entry.getValue();
            for (BoxJsonObject object: entries) {
                array.add(object.i());
            }
            return array;
        } else {
            return super.a(entry);
        }
    }

    /**
     * Running it twice puts nothing twice, because b stays true after the first put.
     */
    protected void a() {
        if (!b) {
            c.put("entries", a);
            b = true;
        }
    }

    @Override
    protected void a(JsonObject.Member field) {
        String name = field.getName();
        JsonValue value = field.getValue();

        if (name.equals("order")) {
            c.put("order", parseOrders(value));
        } else if (name.equals("total_count")) {
            c.put("total_count", value.h());
        } else if (name.equals("offset")) {
            c.put("offset", value.h());
        } else if (name.equals("limit")) {
            c.put("limit", value.h());
        } else if (name.equals("entries")) {
            // This call runs before the loop, so even an empty "entries" array registers the key
            // in c.
            a();
            for (JsonValue val : value.asArray()) {
                JsonObject jsonObject = val.asObject();
                // Each element is built from its own object by BoxEntity.b and added through the
                // overriding add, whose repeat call to a() does nothing.
                a.add((E) BoxEntity.b(jsonObject));
            }
        } else  {
            super.a(field);
        }
    }

    /**
     * This is the typed insertion that add(Object) delegates to.
     */
    public boolean a(E item){
        return a.add(item);
    }

    @Override
    public boolean add(Object object) {
        return a((E)object);
    }

    @Override
    public boolean addAll(Collection collection) {
        return a.addAll(collection);
    }

    @Override
    public void clear() {
        a.clear();
    }

    @Override
    public boolean contains(Object object) {
        return a.contains(object);
    }

    @Override
    public boolean containsAll(Collection collection) {
        return a.containsAll(collection);
    }

    @Override
    public boolean equals(Object object) {
        // Only the entries take part; two lists whose paging fields differ still compare equal,
        // matching hashCode below.
        return object instanceof BoxList && a.equals(((BoxList) object).a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return a.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return a.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return a.remove(object);
    }

    @Override
    public boolean removeAll(Collection collection) {
        return a.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        return a.retainAll(collection);
    }

    @Override
    public int size() {
        return a.size();
    }

    @Override
    public Object[] toArray() {
        return a.toArray();
    }

    @Override
    public Object[] toArray(Object[] objects) {
        return a.toArray(objects);
    }
}
