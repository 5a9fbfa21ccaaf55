/* Stand-in for the native face library libfacerec.so: Dart uses the real one through FFI and
 * Java only loads it, so this is empty. */
