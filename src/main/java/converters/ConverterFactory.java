package converters;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns Date query parameters into text in the same date format as the JSON bodies.
 */
public class ConverterFactory extends Converter.Factory {
    private final Gson gson;

    public ConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != Date.class) {
            return null;
        }
        return (Converter<Date, String>) value -> gson.toJsonTree(value).getAsString();
    }
}
