/*
 * Holds two public, mutable endpoint references, first and second, with no checks.
 */
package adapter;

import model.Endpoint;

public final class EndpointPair {

    public Endpoint first;

    public Endpoint second;

}
