/*
 * Mutable holder for two stream endpoints in public fields, unchecked.
 */
package app.wrap;

import stream.Endpoint;

public final class Endpoints {
    public Endpoint first;
    public Endpoint second;
}
