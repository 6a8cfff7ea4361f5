package kotlin.text;

/**
 * Declares nothing itself; every member is inherited from CharsKt__CharKt.
 */
@kotlin.Metadata(a = {1, 1, 16}, b = {"kotlin/text/CharsKt__CharJVMKt", "kotlin/text/CharsKt__CharKt"}, d = 1)
public final class CharsKt extends CharsKt__CharKt {
}
