/*
 * Gson factory for LinesDTO and its subtypes. Writing falls back to Gson's regular adapter, while
 * reading builds the DTO from the keys of a JSON object, each key holding one Line as JSON text.
 */
package pt.pelnonex.move_me3.util.serialization.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pt.pelnonex.move_me3.datatypes.Line;
import pt.pelnonex.move_me3.datatypes.LinesDTO;

public class LinesDTOTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so other factories are
        // tried.
        if (!LinesDTO.class.isAssignableFrom(type.getRawType())){
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<LinesDTO>(){

            @Override
            public void write(JsonWriter out, LinesDTO value) throws IOException {
                // getDelegateAdapter skips this factory, so writing does not call back into this
                // same adapter.
                gson.getDelegateAdapter(LinesDTOTypeAdapterFactory.this, TypeToken.get(LinesDTO.class)).write(out, value);
            }

            @Override
            public LinesDTO read(JsonReader in) throws IOException {
                JsonElement json = gson.getAdapter(JsonElement.class).read(in);
                Set<String> keySet = json.getAsJsonObject().keySet();
                List<Line> lines = new ArrayList<>();
                // Only the keys are used, each parsed as a full Line JSON, so an object with three
                // keys yields three Lines whatever its values hold. Input that is not an object
                // makes getAsJsonObject throw.
                for (String key : keySet) {
                    lines.add(gson.fromJson(key, Line.class));
                }
                return new LinesDTO(lines);
            }
        };
    }
}
