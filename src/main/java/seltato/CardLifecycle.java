/*
 * Declares an open and close pair for implementations to provide.
 */
package seltato;

public interface CardLifecycle {

	void open();

	void close();
}
