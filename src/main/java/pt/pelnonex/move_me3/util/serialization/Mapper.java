/*
 * Contract for JSON conversion: an object to a string, and a string to an object by class, by
 * reflected type or as a list.
 */
package pt.pelnonex.move_me3.util.serialization;

import java.lang.reflect.Type;
import java.util.List;

public interface Mapper {

    <T> String toJson(T src);

    <T> T fromJson(String json, Class<T> classOfT);

    <T> T fromJson(String json, Type typeOfT);

    <T> List<T> fromJsonArray(String json, Class<T> classOfT);

}
