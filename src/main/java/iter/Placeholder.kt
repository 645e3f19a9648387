/*
 * Declares an empty class that is visible only inside this file.
 */
package iter

private class Placeholder
