// Stand-in for the platform: sorts a list of models by the value of one property (its getter), "asc" or "desc".
package com.evvalio.bpms.util;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;

public class UtilListSort<T> {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort(List<T> list, String property, String order) {
        String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Comparator<T> c = Comparator.comparing(o -> {
            try {
                Method m = o.getClass().getMethod(getter);
                return (Comparable) m.invoke(o);
            } catch (Exception e) {
                throw new IllegalArgumentException(getter, e);
            }
        }, Comparator.nullsFirst(Comparator.naturalOrder()));
        list.sort("desc".equalsIgnoreCase(order) ? c.reversed() : c);
    }
}
