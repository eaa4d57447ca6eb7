/*
 * Concatenates, orders and filters org.json arrays. sort and filter first pass through
 * toObjectList, so any strings, numbers or nulls in the input are dropped from their results.
 * append and join keep every item, whatever its type. All methods read items by index with the opt
 * family, so no method throws on an item of an unexpected type.
 */
package org.welnedor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.util.func.Predicate;

/**
 * Helpers over JSONArray. sort, filter and join return new arrays and leave their inputs as they
 * were; append adds to the array it is given.
 */
public class JSONUtil {

    /** Adds every item of {@code more} to the end of {@code target}, and returns target. */
    public static JSONArray append(JSONArray target, JSONArray more) {
        for (int i = 0; i < more.length(); i++) {
            // Items are added in order with their type unchanged; an empty more leaves target as
            // it was.
            target.put(more.opt(i));
        }
        return target;
    }

    /** A new array with the objects of {@code array} in the comparator's order (a stable sort). */
    public static JSONArray sort(JSONArray array, Comparator<JSONObject> comparator) {
        List<JSONObject> list = toObjectList(array);
        // Collections.sort is stable, so objects the comparator ranks equal keep their input
        // order: [a, b] with compare(a, b) == 0 stays [a, b].
        Collections.sort(list, comparator);
        return new JSONArray(list);
    }

    /** A new array with the objects of {@code array} that pass the predicate, in their order. */
    public static JSONArray filter(JSONArray array, Predicate<JSONObject> predicate) {
        JSONArray result = new JSONArray();
        // Non-object items never reach the predicate, so it need not check types.
        for (JSONObject object : toObjectList(array)) {
            if (predicate.test(object)) {
                result.put(object);
            }
        }
        return result;
    }

    /** A new array holding the items of each array in turn. */
    public static JSONArray join(JSONArray... arrays) {
        JSONArray result = new JSONArray();
        for (JSONArray array : arrays) {
            // Each input is appended to the one fresh result, so the arguments are never modified;
            // with no arguments an empty array comes back.
            append(result, array);
        }
        return result;
    }

    /** The items of {@code array} as strings. */
    public static ArrayList<String> toArrayList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optString turns numbers and booleans into text, so an item 5 becomes "5".
            list.add(array.optString(i));
        }
        return list;
    }

    /** The items of {@code array} that are objects; other items are skipped. */
    private static List<JSONObject> toObjectList(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for any item that is not an object, and that is how such
            // items get skipped.
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }
}
