// Stand-in for DataFixerUpper's Codec: encodes values to Gson's JsonElement and decodes them back.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Works only on Gson JSON elements, while DataFixerUpper's Codec is an interface that encodes
 * through any DynamicOps.
 */
public final class Codec<A> {
    public static final Codec<String> STRING = new Codec<>(JsonPrimitive::new, JsonElement::getAsString);
    public static final Codec<Long> LONG = new Codec<>(JsonPrimitive::new, JsonElement::getAsLong);

    private final Function<A, JsonElement> encoder;
    private final Function<JsonElement, A> decoder;

    // the decoder throws on a missing or bad value; decode turns that into an error result
    public Codec(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /**
     * Returns the JSON directly and lets encoder exceptions escape; DataFixerUpper's encodeStart
     * wraps the result in a DataResult.
     */
    public JsonElement encode(A value) {
        return encoder.apply(value);
    }

    A read(JsonElement json) {
        return decoder.apply(json);
    }

    public DataResult<A> decode(JsonElement json) {
        try {
            return DataResult.success(read(json));
        } catch (RuntimeException exception) {
            return DataResult.error(() -> String.valueOf(exception.getMessage()));
        }
    }

    public <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return new Codec<S>(value -> encode(from.apply(value)), json -> to.apply(decoder.apply(json)).getOrThrow());
    }

    public Codec<List<A>> listOf() {
        return new Codec<>(list -> {
            JsonArray array = new JsonArray();
            list.forEach(element -> array.add(encode(element)));
            return array;
        }, json -> {
            List<A> list = new ArrayList<>();
            json.getAsJsonArray().forEach(element -> list.add(decoder.apply(element)));
            return list;
        });
    }

    public MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(this, name, false, null);
    }

    public MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(this, name, true, defaultValue);
    }
}
