package typecapture;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A {@link Type} capturing helper. For example, to capture the type of {@code
 * List<String>}: 
 * <pre>{@code
 * TypeCapture<List<String>> empty = new TypeCapture<List<String>>() {};
 * }</pre>
 * <p>
 * It provides an additional {@link #getRawType} method to return
 * the raw type you can continue with, if needed.
 */
public class TypeCapture<T> {
  final Type type;
  final Class<? super T> rawType;
  final int hash;

  /**
   * Constructs a new type capture, capturing the type represented
   * by the type parameter.
   *
   * <p>For example: <pre>{@code
   *   TypeCapture<List<String>> list = new TypeCapture<List<String>>() {};
   * }</pre>
   */
  protected TypeCapture() {
    // Reads the type argument from the anonymous subclass created by the caller, so this
    // constructor only works through a subclass such as new TypeCapture<List<String>>() {}.
    type = capture(getClass());
    @SuppressWarnings("unchecked")  // Type guaranteed to be compatible.
    Class<? super T> raw = (Class<? super T>) $Gson$Types.getRawType(type);
    rawType = raw;
    // The hash is computed once here, and hashCode always returns this value.
    hash = type.hashCode();
  }

  @SuppressWarnings("unchecked")  // Type guaranteed to be compatible.
  public static <T> TypeCapture<T> of(Class<T> clazz) {
    return new TypeCapture<T>(clazz);
  }

  public static TypeCapture<?> ofType(Type type) {
    // The static type is a wildcard because the capture's type argument cannot be checked against
    // an arbitrary Type.
    return new TypeCapture<Object>(type);
  }

  /**
   * Capture the actual type from the class's generic superclass.
   * 
   * @param subclass class whose generic superclass holds the type
   * @return actual type being held
   */
  static Type capture(Class<?> subclass) {
    // Only the direct superclass is inspected, so the type argument must be given on the class
    // that extends TypeCapture itself.
    Type superclass = subclass.getGenericSuperclass();
    if (superclass instanceof Class<?>) {
      // A raw subclass, or a subclass of a non-generic subclass, has a plain Class here and
      // carries no type argument.
      throw new RuntimeException("Missing type parameter.");
    }
    Type targetType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    // Both construction paths canonicalize the type, so equals and hashCode compare the same form.
    return $Gson$Types.canonicalize(targetType);  
  }

  /**
   * Returns the type captured by this capture instance.
   * 
   * @return the type held by the capture
   */
  public final Type getType() {
    return type;
  }

  /**
   * Returns the raw class captured by this capture instance.
   * 
   * @return the class held by the capture
   */
  public final Class<? super T> getRawType() {
    return rawType;
  }

  /**
   * Returns {@code true} if the captured type is equal to another capture's type.
   */
  @Override
  public final boolean equals(Object o) {
    return o instanceof TypeCapture
        && ($Gson$Types.equals(type, ((TypeCapture) o).type));
  }

  @Override
  public final int hashCode() {
    return this.hash;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(type);
  }

  /**
   * Package-private constructor.
   * @param type associated with this capture instance.
   */
  TypeCapture(Type type) {
    // Also canonicalized so captures built from a Type match captures built by subclassing.
    this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
    @SuppressWarnings("unchecked")  // Type guaranteed to be compatible.
    Class<? super T> raw = (Class<? super T>) $Gson$Types.getRawType(this.type);
    rawType = raw;
    hash = this.type.hashCode();
  }

}
