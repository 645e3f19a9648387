/*
 * Four visibility levels reported through Callable.visibility, which may be null.
 */
package reflection

public enum class Visibility {
    PUBLIC,
    
    PROTECTED,

    INTERNAL,

    PRIVATE
}
