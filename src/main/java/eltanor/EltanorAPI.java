package eltanor;

/**
 * The toolkit as seen by formatters.
 */
public interface EltanorAPI {
}
