package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter embedding's ExclusiveAppComponent (shortened name); used as a type only.
 */
public interface b_2<T> {
}
