/*
 * An empty public class with no fields or methods.
 */
package synetia.connection.api;

public class Constants {
}
