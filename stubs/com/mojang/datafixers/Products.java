// Sustituto del juego (DataFixerUpper): solo lo que KeroCraft llama; cada apply aplica la función campo por campo.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.util.Function5;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only arities 1, 2 and 5 exist here; DataFixerUpper's Products goes up to sixteen fields.
 */
public interface Products {

    record P1<F, T1>(App<F, T1> t1) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.ap(instance.point(function), t1);
        }
    }

    record P2<F, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            Function<T1, Function<T2, R>> f = a -> b -> function.apply(a, b);
            return instance.ap(instance.ap(instance.point(f), t1), t2);
        }
    }

    record P5<F, T1, T2, T3, T4, T5>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            Function<T1, Function<T2, Function<T3, Function<T4, Function<T5, R>>>>> f =
                    a -> b -> c -> d -> e -> function.apply(a, b, c, d, e);
            return instance.ap(instance.ap(instance.ap(instance.ap(instance.ap(instance.point(f), t1), t2), t3), t4), t5);
        }
    }
}
