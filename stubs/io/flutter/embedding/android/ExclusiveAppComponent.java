package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter embedding's ExclusiveAppComponent; used as a type only.
 */
public interface ExclusiveAppComponent<T> {
}
