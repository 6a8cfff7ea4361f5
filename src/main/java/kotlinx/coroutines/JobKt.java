package kotlinx.coroutines;

import java.util.concurrent.Future;

@kotlin.Metadata(a = {1, 1, 16}, b = {"kotlinx/coroutines/JobKt__FutureKt", "kotlinx/coroutines/JobKt__JobKt"})
public final class JobKt {
    // Every method here passes its arguments through unchanged and keeps no state.
    public static r a(bo source, int mask, Object marker) {
        return bt.a(source, mask, marker);
    }

    public static final void a(i<?> target, Future<?> future) {
        bs.a(target, future);
    }

    // Same forwarding as the three-argument overload, without mask or marker.
    public static final r a(bo source) {
        return bt.a(source);
    }
}
