package androidx.lifecycle;

/**
 * Stand-in for AndroidX Lifecycle (shortened name); used as a type only.
 */
public abstract class j_2 {
}
