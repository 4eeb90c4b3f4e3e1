/*
 * Implements Mapper over one Gson built in the constructor, with LinesDTOTypeAdapterFactory
 * registered and fields marked @Exclude skipped separately for each direction. Every conversion
 * method delegates to that single instance, so the same rules apply to all calls on one mapper.
 */
package pt.pelnonex.move_me3.util.serialization.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import pt.pelnonex.move_me3.util.serialization.Exclude;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class GsonMapper implements Mapper {

    private final Gson gson;

    public GsonMapper() {
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(new LinesDTOTypeAdapterFactory())
                .addSerializationExclusionStrategy(new ExcludeStrategy(true))
                .addDeserializationExclusionStrategy(new ExcludeStrategy(false))
                .create();
    }

    @Override
    public <T> String toJson(T src) {
        return gson.toJson(src);
    }

    @Override
    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    @Override
    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    @Override
    public <T> List<T> fromJsonArray(String json, Class<T> classOfT) {
        // an ArrayList, so callers may sort it in place
        return gson.fromJson(json, TypeToken.getParameterized(List.class, classOfT).getType());
    }

    private static class ExcludeStrategy implements ExclusionStrategy {

        private final boolean serialize;

        ExcludeStrategy(boolean serialize) {
            this.serialize = serialize;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Exclude exclude = f.getAnnotation(Exclude.class);
            // A field is skipped only when it carries @Exclude and the flag for this strategy's
            // direction is true; with serialize() true and deserialize() false it is left out of
            // output but still read from input.
            return exclude != null && (serialize ? exclude.serialize() : exclude.deserialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
