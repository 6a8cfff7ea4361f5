package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

@kotlin.Metadata(a = {1, 1, 16}, b = {"kotlinx/coroutines/BuildersKt__BuildersKt", "kotlinx/coroutines/BuildersKt__Builders_commonKt"})
public final class BuildersKt {
    // The mask and marker overloads pass both values through untouched.
    public static al a(ae receiver, CoroutineContext context, CoroutineStart coroutineStart, Function2 block, int mask, Object marker) {
        return e.b(receiver, context, coroutineStart, block, mask, marker);
    }

    // The Continuation comes last, so the returned Object may be a suspension marker rather than a
    // T.
    public static final <T> Object a(CoroutineContext context, Function2<? super ae, ? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> continuation) {
        return e.a(context, block, continuation);
    }

    // Each public overload keeps the generic types that its raw mask and marker twin drops.
    public static final <T> al<T> a(ae receiver, CoroutineContext context, CoroutineStart coroutineStart, Function2<? super ae, ? super Continuation<? super T>, ? extends Object> block) {
        return e.b(receiver, context, coroutineStart, block);
    }

    public static final bo b(ae receiver, CoroutineContext context, CoroutineStart coroutineStart, Function2<? super ae, ? super Continuation<? super Unit>, ? extends Object> block) {
        return e.a(receiver, context, coroutineStart, block);
    }

    public static bo b(ae receiver, CoroutineContext context, CoroutineStart coroutineStart, Function2 block, int mask, Object marker) {
        return e.a(receiver, context, coroutineStart, block, mask, marker);
    }
}
