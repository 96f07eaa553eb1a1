/*
 * Generic array helpers for typed allocation and range checks.
 */
package arrays

@Suppress("UNCHECKED_CAST")
fun <T> copyOfArrayOfNulls(reference: Array<T>, size: Int): Array<T> =
    java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>

fun checkRangeBounds(toIndex: Int, size: Int) {
    // A toIndex equal to size passes, since it is an exclusive end.
    if (toIndex > size)
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
