package si.fenrelor.next.sync

import java.net.HttpURLConnection

/**
 * Android's HttpURLConnection sends PATCH (the Directus update the sync makes); the JVM's refuses
 * the method name. Tests of the sync let the JVM's connection send it as Android's does, in place
 * of TRACE, which nothing here sends.
 */
internal fun allowHttpPatchAsOnAndroid() {
    val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
    val unsafe = unsafeField.get(null) as sun.misc.Unsafe
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}
