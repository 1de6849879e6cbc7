// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from 3, 5 or 7 named fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void write(JsonObject object, O value) {
        field.write(object, getter.apply(value));
    }

    public static final class Instance<O> {
        /**
         * Accepts only three, five or seven fields; DataFixerUpper's Instance.group takes from one
         * to sixteen.
         */
        public <A, B, C> Group<O, A, B, C, Void, Void, Void, Void> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new Group<>(List.of(a, b, c));
        }

        public <A, B, C, D, E> Group<O, A, B, C, D, E, Void, Void> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new Group<>(List.of(a, b, c, d, e));
        }

        public <A, B, C, D, E, F, G> Group<O, A, B, C, D, E, F, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
                RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g) {
            return new Group<>(List.of(a, b, c, d, e, f, g));
        }
    }

    @SuppressWarnings("unchecked")
    public static final class Group<O, A, B, C, D, E, F, G> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Group(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is unused here; in DataFixerUpper the product applies the function
         * through that instance.
         */
        public Codec<O> apply(Instance<O> instance, Function3<A, B, C, O> function) {
            return build(v -> function.apply((A) v[0], (B) v[1], (C) v[2]));
        }

        public Codec<O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> function) {
            return build(v -> function.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4]));
        }

        public Codec<O> apply(Instance<O> instance, Function7<A, B, C, D, E, F, G, O> function) {
            return build(v -> function.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6]));
        }

        private Codec<O> build(Function<Object[], O> constructor) {
            return new Codec<>(value -> {
                JsonObject object = new JsonObject();
                fields.forEach(field -> field.write(object, value));
                return object;
            }, json -> constructor.apply(fields.stream().map(field -> field.field.read(json.getAsJsonObject())).toArray()));
        }
    }

    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    public interface Function7<A, B, C, D, E, F, G, R> {
        R apply(A a, B b, C c, D d, E e, F f, G g);
    }
}
