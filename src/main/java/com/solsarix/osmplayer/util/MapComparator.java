/*
 * Compares row maps by one key for sorting lists such as the favorites. Key and order are fixed at
 * construction, and nothing else is stored.
 */
package com.solsarix.osmplayer.util;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders maps by the value under key; "dsc" sorts descending, anything else ascending. The
 * favorites store System.currentTimeMillis() strings under "time", so numbers compare as numbers;
 * other values compare as strings.
 */
public class MapComparator implements Comparator<HashMap<String, String>> {
    private final String key;
    private final String order;

    public MapComparator(String key, String order) {
        this.key = key;
        this.order = order;
    }

    @Override
    public int compare(HashMap<String, String> first, HashMap<String, String> second) {
        String firstValue = first.get(key);
        String secondValue = second.get(key);
        int result;
        try {
            // Comparing as numbers first keeps "9" before "10", while as strings "10" would come
            // before "9".
            result = Long.compare(Long.parseLong(firstValue), Long.parseLong(secondValue));
        } catch (NumberFormatException e) {
            // If either value fails to parse, both are compared as strings.
            result = firstValue.compareTo(secondValue);
        }
        // Negating the result reverses the order for "dsc".
        return "dsc".equals(order) ? -result : result;
    }
}
